/*
 * Checks the preferences dialog and the developer settings dialog. The first test opens
 * preferences through ExplorerActions, confirms it starts on the Realfire page with the expected
 * child pages, selects the General page, types a value and checks it reaches the preference store.
 * The second opens developer settings, checks the edition choices without a licence, that a
 * missing data loader path is refused, and that a valid form stores the environment, which the
 * finally block resets.
 */
package com.raldefen.realfire.ui.preferences;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.settings.DevSettingsDialog;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.common.core.network.Environment;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.test.InWorkbench;

/** P1: the preferences dialog with the Realfire pages; P2: developer settings. */
class PreferencesIT extends InWorkbench {

	private static void pressFirst(Shell shell, String... labels) throws Exception {
		ui(() -> {
			// The & mnemonic marker is removed before matching, and any of the labels counts, so
			// one call covers dialogs that label their button "Apply and Close" or "OK".
			Button b = find(shell, Button.class, x -> Arrays.asList(labels).contains(x.getText().replace("&", "")));
			b.notifyListeners(SWT.Selection, new Event());
		});
	}

	@Test
	void preferencesOpenOnTheRealfirePagesAndStoreAValue() throws Exception {
		// Through later because openPreferences blocks while the modal dialog is open.
		later(() -> ExplorerActions.instance.openPreferences(null));
		Shell shell = dialog(PreferenceDialog.class);
		// A JFace window stores itself as its shell's data, which is how the dialog object is
		// reached.
		PreferenceDialog dialog = (PreferenceDialog) ui(() -> shell.getData());
		assertTrue(ui(() -> dialog.getSelectedPage()) instanceof RealfirePreferencePage);
		List<String> ids = new ArrayList<>();
		IPreferenceNode realfire = ui(() -> dialog.getPreferenceManager().find("com.raldefen.ui.preferences.Realfire"));
		for (IPreferenceNode n : realfire.getSubNodes()) {
			ids.add(n.getId());
		}
		assertTrue(ids.containsAll(List.of("com.raldefen.ui.preferences.GeneralPreference", "com.raldefen.ui.preferences.Soql",
				"com.raldefen.ui.preferences.StartupShutdown", "com.raldefen.realfire.ui.preferences.DebugLogPreferencePage",
				"com.raldefen.realfire.ui.preferences.NetworkPreferencePage", "com.raldefen.ui.preferences.Datetime",
				"com.raldefen.ui.preferences.Metadata", "com.raldefen.ui.preferences.Notifications",
				"com.raldefen.ui.preferences.ObjectDetails", "com.raldefen.ui.preferences.Updates",
				"org.eclipse.debug.ui.ConsolePreferencePage")), ids.toString());
		// Selecting the node in the tree with reveal true makes the dialog show that page.
		ui(() -> dialog.getTreeViewer().setSelection(
				new StructuredSelection(realfire.findSubNode("com.raldefen.ui.preferences.GeneralPreference")), true));
		assertTrue(ui(() -> dialog.getSelectedPage()) instanceof GeneralPreferencePage);
		// The first Text on the General page holds the popup close delay in seconds.
		ui(() -> find((Composite) ((GeneralPreferencePage) dialog.getSelectedPage()).getControl(), Text.class, t -> true)
				.setText("17"));
		pressFirst(shell, "Apply and Close", "OK");
		assertEquals(17, Preferences.getPreferenceStore().getInt("general.messagePopup.closeDelaySecs"));
	}

	@Test
	void developerSettingsCheckThePathAndOfferOnlyTheLicensedEditions() throws Exception {
		command("com.raldefen.realfire.ui.command.ViewDevSettings");
		Shell shell = dialog(DevSettingsDialog.class);
		try {
			List<Text> texts = new ArrayList<>();
			List<Combo> combos = new ArrayList<>();
			ui(() -> {
				// Only editable Text fields are collected, in order, since each predicate is
				// false; the combos are collected the same way.
				find(shell, Text.class, t -> (t.getStyle() & SWT.READ_ONLY) == 0 && !texts.add(t));
				find(shell, Combo.class, c -> !combos.add(c));
			});
			// The third combo lists the editions; with no licence it offers free only.
			assertEquals(List.of("free"), ui(() -> Arrays.asList(combos.get(2).getItems())), "no licence, free only");
			// The last editable text is the data loader path.
			Text path = texts.get(texts.size() - 1);
			ui(() -> path.setText("/no/such/dataloader.jar"));
			// OK with a missing path keeps the dialog open and sets its error message.
			pressFirst(shell, "OK");
			assertTrue(ui(() -> ((DevSettingsDialog) shell.getData()).getErrorMessage())
					.contains("/no/such/dataloader.jar doesn't exist"));
			ui(() -> {
				path.setText("");
				// An empty path skips the check, and the first combo picks the environment.
				combos.get(0).setText("dev");
			});
			pressFirst(shell, "OK");
			assertEquals(Environment.dev, SettingsService.INSTANCE.getEnvironment());
		} finally {
			// Reset so the dev environment does not carry into other tests.
			SettingsService.INSTANCE.setEnvironment(null);
		}
	}
}
