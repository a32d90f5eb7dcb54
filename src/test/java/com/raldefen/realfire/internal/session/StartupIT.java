/*
 * Checks start-up and shutdown behaviour in a running workbench. It covers the retry of the
 * no-internet warning and its link to the network preferences. It checks that closing the main
 * window and running File > Exit both ask before exiting. It also migrates a workspace laid out
 * with the older common/ and connections/ folders. Modal dialogs are opened through later, and the
 * test then finds their shells by class or title and presses their buttons. The migration test
 * moves the current settings file aside and puts it back in finally, so later tests see the
 * workspace as it was.
 */
package com.raldefen.realfire.internal.session;

import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.error;
import static com.raldefen.realfire.test.Dialogs.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.upgrade.MigrationService;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.preferences.NetworkPreferencePage;
import com.raldefen.realfire.ui.preferences.Preferences;

/** Workspace migration; the no-internet warning at start; closing the window and File > Exit ask for confirmation. */
class StartupIT extends InWorkbench {

	@Test
	void noInternetWarningRetriesAndOpensTheNetworkPreferences() throws Exception {
		// Without this precondition the Try Again below would succeed and the error text would
		// never appear.
		assertFalse(NetworkConnectionErrorDialog.isInternetAvailable(), "the licence server's connect check refuses here");
		// The dialog is opened through later so this thread can go on to find and drive it while
		// it is open.
		later(() -> new NetworkConnectionErrorDialog(UiUtils.getModalShell()).open());
		Shell shell = dialog(NetworkConnectionErrorDialog.class);
		press(shell, "Try Again");
		// Any exception while reading the error counts as not yet, so the wait ends only on the
		// exact retry message.
		waitFor("the check's answer", () -> {
			try {
				return "Still not able to connect to Internet".equals(error(shell));
			} catch (Exception e) {
				return false;
			}
		});
		// The selection event goes through later, so the preference dialog it opens does not hold
		// up this thread.
		later(() -> find(shell, Button.class, b -> "Network Config".equals(b.getText())).notifyListeners(SWT.Selection, new Event()));
		Shell prefs = dialog(PreferenceDialog.class);
		// A JFace dialog's shell holds the dialog as its data, and the dialog tells which page is
		// selected.
		assertTrue(ui(() -> ((PreferenceDialog) prefs.getData()).getSelectedPage() instanceof NetworkPreferencePage));
		press(prefs, "Cancel");
		assertFalse(ui(() -> shell.isDisposed()), "the warning stays until the internet is reachable");
	}

	@Test
	void closingTheWindowAndFileExitAskFirstAndNoKeepsItOpen() throws Exception {
		// Confirmation is switched on first so both close paths ask, whatever an earlier test left
		// set.
		Preferences.setExitConfirmation(true);
		assertTrue(Preferences.getExitConfirmation());
		Shell main = ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// close() is sent through later because the Exit? question it raises is modal.
		later(() -> main.close());
		Shell ask = shell("Exit?");
		press(ask, "No");
		// The window stayed open: File > Exit asks the same question, once, and No keeps it open.
		boolean[] ended = new boolean[1];
		later(() -> {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.exit", null);
			ended[0] = true;
		});
		press(shell("Exit?"), "No");
		// If a second Exit? question appeared, this wait would not be met, because the command
		// would still be blocked on it.
		waitFor("File > Exit to end without asking again", () -> ended[0]);
		assertFalse(ui(() -> main.isDisposed()));
		// A count of one window shows the cancelled exit neither closed the workbench window nor
		// opened another.
		assertEquals(1, (int) ui(() -> PlatformUI.getWorkbench().getWorkbenchWindowCount()));
		assertTrue(Preferences.getExitConfirmation(), "a cancelled exit saves nothing");
	}

	/** A 4.x workspace of the old layout (common/, connections/) is migrated, as preStartup does, and keeps its connections. */
	@Test
	void anOldLayoutWorkspaceIsMigratedAndKeepsItsConnections() throws Exception {
		File ws = new File(UiUtils.getWorkspacePath());
		File settings = new File(ws, "rfcommon/settings/app_settings.json");
		// The current settings file is moved aside, and the finally block always moves it back,
		// even when an assertion fails.
		File kept = File.createTempFile("app_settings", ".json");
		Files.move(settings.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			Files.createDirectories(ws.toPath().resolve("connections/old445"));
			Files.createDirectories(ws.toPath().resolve("common"));
			// A version of 4.4.5 in common/ gives the migration an old-layout workspace to act on.
			Files.writeString(ws.toPath().resolve("common/app_settings.json"), "{\"version\" : \"4.4.5\"}");
			Files.writeString(ws.toPath().resolve("connections/old445/connection.json"), "{\"name\" : \"old445\", \"orgType\" : \"production\"}");
			MigrationService.INSTANCE.migrate();
			assertTrue(new File(ws, "old445/connection.json").exists(), "the connection stands at the workspace root");
			// Neither the old connections folder nor a copy of it under rfcommon/misc may remain
			// after the migration.
			assertFalse(new File(ws, "connections").exists() || new File(ws, "rfcommon/misc/connections").exists());
		} finally {
			Files.move(kept.toPath(), settings.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The migrated connection folder is deleted so the extra connection does not appear in
			// later tests.
			Dtils.deleteDirQuietly(new File(ws, "old445"));
		}
	}
}
