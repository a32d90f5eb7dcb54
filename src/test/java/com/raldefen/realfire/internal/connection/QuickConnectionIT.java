/*
 * Tests the quick-connection commands. A Sandbox credentials quick connection asks again after a
 * bad password, then has its name set and is saved. A production OAuth quick connection must end
 * in an error dialog with no connection added. The tests reuse message and shown from
 * NewConnectionIT, and start every step that opens a dialog with later so the test thread can
 * answer the next one.
 */
package com.raldefen.realfire.internal.connection;

import static com.raldefen.realfire.internal.connection.NewConnectionIT.message;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.shown;
import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.Dialogs.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.test.InWorkbench;

/** Quick connections; a wrong password asks again; OAuth stops at the licence server's refusal. */
class QuickConnectionIT extends InWorkbench {

	/**
	 * Types the user into the first non-password Text and the password into the first password
	 * Text. OK is then pressed later, because it opens the next dialog: the retry prompt or the
	 * rename.
	 */
	private static void credentials(Shell shell, String user, String password) throws Exception {
		ui(() -> {
			type(find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0), user);
			type(find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0), password);
		});
		later(() -> press(shell, "OK"));
	}

	@Test
	void quickSandboxCredentialsConnectionAsksAgainOnAWrongPasswordThenIsAdded() throws Exception {
		standIn();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.NewQuickSandboxCredConnection");
		credentials(dialog(CredentialsDialog.class), STAND_IN_USER, "wrong-password");
		Shell again = dialog(CredentialsDialog.class);
		// The retry dialog can appear before the login's answer reaches it, so the test waits for
		// the ERROR-prefixed message before reading it.
		waitFor("the login error in the dialog", () -> {
			try {
				String m = message(again);
				return m != null && m.startsWith("ERROR");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Either wording is accepted because the text comes from the login reply, not from the
		// dialog.
		assertTrue(message(again).contains("INVALID_LOGIN") || message(again).toLowerCase().contains("password"), message(again));
		credentials(again, STAND_IN_USER, STAND_IN_PASSWORD);
		// Only after a successful login does a RenameConnectionDialog ask for the name, and only
		// once it is accepted can "quick" be found.
		Shell rename = dialog(RenameConnectionDialog.class);
		ui(() -> find(rename, Text.class, t -> true).setText("quick"));
		later(() -> press(rename, "OK"));
		waitFor("the quick connection", () -> ConnectionService.instance.findConnectionByName("quick") != null);
		SalesforceConnection quick = ConnectionService.instance.findConnectionByName("quick");
		assertEquals(OrgType.sandbox, quick.getConfig().getOrgType());
		assertEquals(STAND_IN_USER, quick.getConfig().getUsername());
		// The password is checked as the service stores it for the config, not as typed.
		assertEquals(STAND_IN_PASSWORD, ConnectionService.instance.getPassword(quick.getConfig()));
		// cleanUp removes the connection this test added
	}

	@Test
	void quickOAuthConnectionStopsAtTheRefusingLicenceServer() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// Counting first lets the test prove the failed OAuth attempt added nothing; the anyMatch
		// below also rules out an OAuth config saved in place of another.
		int before = ConnectionService.instance.getConnections().size();
		command("com.raldefen.realfire.ui.command.NewQuickProdOAuthConnection");
		String text = shown(dialog(RfeMessageDialog.class));
		// The error text may name either cause, so both are accepted.
		assertTrue(text.contains("RSA public key is not usable") || text.contains("localhost:1"), text);
		assertEquals(before, ConnectionService.instance.getConnections().size());
		assertFalse(ConnectionService.instance.getConnections().stream().anyMatch(c -> c.getConfig().isOAuth()));
	}
}
