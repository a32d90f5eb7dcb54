/*
 * Runs licence-related commands and dialogs and checks that each stops at its own input checks, or
 * shows the refusal or error, without storing anything. fill types values into editable text
 * fields in order, and note sets the SourceEditor text. Modal dialogs are opened through later,
 * pressLater or command and found with dialog or showing. error reads a dialog's error message.
 */
package com.raldefen.realfire.internal.license;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.error;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.Dialogs.pressLater;
import static com.raldefen.realfire.test.Dialogs.showing;
import static com.raldefen.realfire.test.Dialogs.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.about.AboutDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.review.ReviewDialog;
import com.raldefen.realfire.internal.support.ReferFriendsDialog;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.test.InWorkbench;

/**
 * The jobs that talk to the licence server or the vendor's pages. Their
 * requests are refused here (the request's encryption key is not usable, the server is at
 * localhost:1), so each test goes as far as the code's own refusal or error shows.
 */
class LicenceJobsIT extends InWorkbench {

	/** Types the values into the editable text fields under the composite, in their order. */
	private static void fill(Composite parent, String... values) throws Exception {
		ui(() -> {
			// A one-element array counts the filled fields inside the lambda; values are used in
			// order, and fields beyond them stay untouched.
			int[] i = { 0 };
			find(parent, Text.class, t -> {
				// Read-only and disabled fields are skipped, so the values line up with the fields
				// a user can type in.
				if ((t.getStyle() & SWT.READ_ONLY) == 0 && t.isEnabled() && i[0] < values.length) {
					t.setText(values[i[0]++]);
				}
				// Returning false makes find visit every Text instead of stopping at the first
				// one.
				return false;
			});
		});
	}

	private static void note(Shell shell, String text) throws Exception {
		ui(() -> find(shell, SourceEditor.class, e -> true).setText(text));
	}

	@Test
	void registeringALicenceAtStartIsRefusedAndNoLicenceIsStored() throws Exception {
		NewLicense newLicense = new NewLicense();
		// Activation is wired to LicenseService.activateLicense on the same NewLicense the form
		// fills.
		later(() -> new RegisterLicenseDialog(UiUtils.getModalShell(), newLicense,
				() -> LicenseService.instance.activateLicense(newLicense), () -> "trial not asked").open());
		Shell shell = dialog(RegisterLicenseDialog.class);
		ui(() -> {
			Button trial = find(shell, Button.class, b -> "Trial".equals(b.getText()));
			Button licence = find(shell, Button.class, b -> "License".equals(b.getText()));
			// Changing the radio selection by code sends no event, so Selection is fired by hand
			// for the dialog to react to the License choice.
			trial.setSelection(false);
			licence.setSelection(true);
			licence.notifyListeners(SWT.Selection, new Event());
		});
		press(shell, "Activate");
		// With every field empty, the first check to fail is the first name.
		assertEquals("Please enter First Name", error(shell));
		fill(ui(() -> find(shell, ActivationForm.class, f -> true)), "Ann", "Tester", "ann@example.test", "KEY-1", "ACT-1");
		// pressLater is used because the failure comes in a modal message dialog, which dialog
		// then waits for.
		pressLater(shell, "Activate");
		dialog(RfeMessageDialog.class);
		assertTrue(ui(() -> !shell.isDisposed()), "the registration stays open");
		// The absent licence file and the Free edition show that the refused activation stored
		// nothing.
		assertFalse(new File(WorkspaceManager.instance.getLicenseFilePath()).exists());
		assertEquals(ProductEdition.free, LicenseService.instance.getEdition());
		// Convert to Free asks the same server.
		assertThrows(RuntimeException.class, () -> LicenseService.instance.requestNewLicense(newLicense));
	}

	@Test
	void buyAndReportBugOpenTheirPagesInTheBrowser() throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// printed collects the output written while both commands run, so the pages they open are
		// checked through its Opening lines.
		String printed = printed(() -> {
			ui(() -> handlers.executeCommand("com.raldefen.realfire.ui.command.BuyRenew", null));
			ui(() -> handlers.executeCommand("com.raldefen.realfire.ui.command.ReportBugOrEnhancement", null));
		});
		// The buy page address is built on the realfire.webBaseUrl system property.
		assertTrue(printed.contains("Opening " + System.getProperty("realfire.webBaseUrl") + "/products/realfire/buy?"), printed);
		assertTrue(printed.contains("Opening https://tracker.example/issues/new"), printed);
	}

	@Test
	void aboutShowsTheEditionAndLeadsToReferrals() throws Exception {
		command("com.raldefen.realfire.ui.command.AboutProduct");
		Shell about = dialog(AboutDialog.class);
		// With no licence stored the edition is Free, so the about text names it.
		assertTrue(ui(() -> texts(about)).contains("Realfire Free"), ui(() -> texts(about)));
		press(about, "Refer Friends");
		dialog(ReferFriendsDialog.class);
	}

	@Test
	void manualUpdateCheckShowsTheServersRefusal() throws Exception {
		command("com.raldefen.realfire.ui.command.CheckForUpdates");
		Shell shell = showing("Could not check for updates.");
		// The refusal comes in the product's message dialog, found by its text.
		assertTrue(ui(() -> shell.getData() instanceof RfeMessageDialog));
	}

	@Test
	void backupsNeedAPaidEditionAndThenAskTheServer() throws Exception {
		command("com.raldefen.realfire.ui.command.ManageBackups");
		// Under Free the command is refused before any request, and closing this shell leaves the
		// second run's dialog as the one found.
		Shell refused = showing("Free edition does not have [Backup and Restore] feature enabled.");
		ui(() -> refused.close());
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.ManageBackups");
		Shell error = dialog(RfeMessageDialog.class);
		// Under Enterprise the command passes the edition check, and its request then fails with a
		// not usable message.
		assertTrue(ui(() -> texts(error)).contains("not usable"), "the backup list request is refused");
	}

	@Test
	void referralIsRefusedAndTheDialogStaysOpen() throws Exception {
		command("com.raldefen.realfire.ui.command.ReferFriends");
		Shell shell = dialog(ReferFriendsDialog.class);
		fill(shell, "Ann", "ann@example.test");
		press(shell, "OK");
		// A name and an email alone fail the check that needs at least one referral email.
		assertEquals("Please enter one or more referral emails", error(shell));
		note(shell, "friend@example.test");
		press(shell, "OK");
		// The send finishes later, so the test polls until error shows a message other than a
		// Please prompt; an exception while reading counts as not yet.
		waitFor("the refusal", () -> {
			try {
				String e = error(shell);
				return e != null && !e.startsWith("Please");
			} catch (Exception x) {
				return false;
			}
		});
	}

	@Test
	void reviewNeedsCommentsAndShowsTheServersRefusal() throws Exception {
		command("com.raldefen.realfire.ui.command.ReviewRealfire");
		Shell shell = dialog(ReviewDialog.class);
		// Submitting with nothing typed stops at the comments check before anything is sent.
		press(shell, "Submit");
		assertEquals("Please enter your comments", error(shell));
		// Three values fill the editable fields in order, the last going into the comments.
		fill(shell, "Ann", "ann@example.test", "Useful");
		press(shell, "Submit");
		showing("Error Sending Review");
	}
}
