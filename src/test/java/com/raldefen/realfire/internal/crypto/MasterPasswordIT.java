/*
 * Drives the master password manager singleton through its dialogs: unlocking with a retry after a
 * wrong entry, resetting to a new password after a mismatched confirmation, and removing the
 * password only after Yes. Blocking calls and commands are started with later or command, so this
 * thread can find the dialog shells, fill their password fields with enter and press their
 * buttons. Tests that change the password call restore in finally, so the tests after them start
 * from TEST_PASSWORD again.
 */
package com.raldefen.realfire.internal.crypto;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.Dialogs.showing;
import static com.raldefen.realfire.test.Dialogs.texts;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

/** The master password unlocked at start, reset and removed (saved passwords cleared both times). */
class MasterPasswordIT extends InWorkbench {
	private static final String TEST_PASSWORD = "test-master-password";
	private final MasterPasswordManager manager = MasterPasswordManager.INSTANCE;

	/**
	 * Fills the password-style Text fields in the order find visits them, one value each. For the
	 * values new-master and other, the first field gets new-master and the second gets other;
	 * fields beyond the number of values are left alone. The predicate always returns false, so
	 * find visits every Text instead of stopping at the first. The counter sits in an array
	 * because a lambda can only capture effectively final locals.
	 */
	private void enter(Shell shell, String... values) throws Exception {
		ui(() -> {
			int[] i = { 0 };
			find(shell, Text.class, t -> {
				if ((t.getStyle() & SWT.PASSWORD) != 0 && i[0] < values.length) {
					t.setText(values[i[0]++]);
				}
				return false;
			});
		});
	}

	/** Back to the password the test launcher set, and the stand-in's saved password if it was cleared. */
	private void restore() throws Exception {
		manager.setMasterPassword(TEST_PASSWORD);
		SalesforceConnection standin = ConnectionService.instance.findConnectionByName("standin");
		// If no connection has that name, only the master password is set back.
		if (standin != null) {
			ConnectionService.instance.setPassword(standin, STAND_IN_PASSWORD);
		}
	}

	@Test
	void unlockAsksAgainAfterAWrongPasswordAndAppliesTheRightOne() throws Exception {
		boolean[] unlocked = new boolean[1];
		// unlock stays in its dialogs until a correct password is given, so it runs asynchronously
		// and its result is polled at the end of the test.
		later(() -> unlocked[0] = manager.unlock());
		Shell first = dialog(EnterMasterPasswordDialog.class);
		enter(first, "wrong-password");
		press(first, "OK");
		Shell again = showing("Invalid Password. Please try again.");
		// The retry dialog, found by its error text, must be the same dialog class as the first
		// one.
		assertTrue(ui(() -> again.getData() instanceof EnterMasterPasswordDialog));
		enter(again, TEST_PASSWORD);
		press(again, "OK");
		waitFor("unlock to return", () -> unlocked[0]);
	}

	@Test
	void resetSetsTheNewPasswordAndClearsSavedPasswords() throws Exception {
		ConnectionConfig config = new ConnectionConfig().setName("mp-reset").setOrgType(OrgType.production)
				.setAuthType(AuthType.credentials).setUsername("someone@example.test").setVersion("58.0");
		ConnectionService.instance.setPassword(config, "secret-1");
		ConnectionService.instance.addConnection(config);
		SalesforceConnection added = ConnectionService.instance.findConnectionByName("mp-reset");
		try {
			command("com.raldefen.realfire.ui.command.ResetMasterPasswordHandler");
			press(shell("Reset Master Password"), "Yes");
			Shell set = dialog(SetMasterPasswordDialog.class);
			enter(set, "new-master", "other");
			press(set, "OK");
			// A mismatched confirmation keeps the dialog open with this message, so the same shell
			// is refilled and confirmed again.
			assertTrue(ui(() -> texts(set)).contains("Password and confirmation doesn't match"));
			enter(set, "new-master", "new-master");
			press(set, "OK");
			waitFor("the new master password", () -> manager.verifyPassword("new-master"));
			assertFalse(manager.verifyPassword(TEST_PASSWORD));
			// Resetting also clears the password saved for the connection added above.
			assertNull(ConnectionService.instance.getPassword(added.getConfig()), "saved password cleared");
		} finally {
			restore();
			ConnectionService.instance.removeConnection(added, new NullProgressMonitor());
		}
	}

	@Test
	void removeClearsTheMasterPasswordOnlyWhenConfirmed() throws Exception {
		SalesforceConnection standin = connection();
		try {
			command("com.raldefen.realfire.ui.command.RemoveMasterPassword");
			press(shell("Remove Master Password?"), "No");
			command("com.raldefen.realfire.ui.command.RemoveMasterPassword");
			Shell again = shell("Remove Master Password?");
			// The first run has ended (commands run one at a time on the UI thread): No kept the password.
			assertTrue(manager.verifyPassword(TEST_PASSWORD), "the master password still opens");
			press(again, "Yes");
			waitFor("no master password", () -> !manager.hasMasterPassword());
			assertNull(ui(() -> ConnectionService.instance.getPassword(standin.getConfig())), "saved password removed");
		} finally {
			restore();
		}
	}
}
