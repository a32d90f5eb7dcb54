package com.raldefen.realfire.internal.session;

import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.error;
import static com.raldefen.realfire.test.Dialogs.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.preferences.NetworkPreferencePage;
import com.raldefen.realfire.ui.preferences.Preferences;

/** S7: the no-internet warning at start; S13: exit asks for confirmation. */
class StartupIT extends InWorkbench {

	@Test
	void noInternetWarningRetriesAndOpensTheNetworkPreferences() throws Exception {
		assertFalse(NetworkConnectionErrorDialog.isInternetAvailable(), "the licence server's connect check refuses here");
		later(() -> new NetworkConnectionErrorDialog(UiUtils.getModalShell()).open());
		Shell shell = dialog(NetworkConnectionErrorDialog.class);
		press(shell, "Try Again");
		waitFor("the check's answer", () -> {
			try {
				return "Still not able to connect to Internet".equals(error(shell));
			} catch (Exception e) {
				return false;
			}
		});
		later(() -> find(shell, Button.class, b -> "Network Config".equals(b.getText())).notifyListeners(SWT.Selection, new Event()));
		Shell prefs = dialog(PreferenceDialog.class);
		assertTrue(ui(() -> ((PreferenceDialog) prefs.getData()).getSelectedPage() instanceof NetworkPreferencePage));
		press(prefs, "Cancel");
		assertFalse(ui(() -> shell.isDisposed()), "the warning stays until the internet is reachable");
	}

	@Test
	void closingTheWindowAsksFirstAndNoKeepsItOpen() throws Exception {
		Preferences.setExitConfirmation(true);
		assertTrue(Preferences.getExitConfirmation());
		Shell main = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		later(() -> main.close());
		Shell ask = shell("Exit?");
		press(ask, "No");
		Thread.sleep(300);
		assertFalse(ui(() -> main.isDisposed()));
		assertEquals(1, (int) ui(() -> PlatformUI.getWorkbench().getWorkbenchWindowCount()));
		assertTrue(Preferences.getExitConfirmation(), "a cancelled exit saves nothing");
	}
}
