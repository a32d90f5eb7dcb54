package com.raldefen.realfire.internal.usersmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** U1: Tools > Users lists the org's users; a user is inactivated from the table's menu. */
class UsersManagementIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@SuppressWarnings("unchecked")
	@Test
	void listsUsersAndInactivatesOne() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.professional);
		assertNull(ExplorerMenus.item(connection, "Tools", "Users"), "Users is an enterprise tool");
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Users");

		DatatableViewer<UserRecord>[] table = new DatatableViewer[1];
		waitFor("the users table", () -> ExplorerMenus.check(() -> {
			table[0] = find(window(), DatatableViewer.class, t -> !t.isDisposed() && t.getItemCount() == 3 && t.getAllItems().get(0) instanceof UserRecord);
			return table[0] != null;
		}));
		UserRecord sales = ui(() -> table[0].getAllItems().stream().filter(u -> "sales@standin.test".equals(u.getUsername()))
				.findFirst().orElseThrow());
		ui(() -> table[0].setSelectedItem(sales));
		ExplorerMenus.clickLater(table[0].getTree(), "Inactivate");
		press(shell("Inactivate Users"), "Yes");

		waitFor("the user inactive in the org", () -> !isActive(connection, "sales@standin.test"));
		waitFor("the row inactive", () -> !sales.getActive());
		// put the org back for the other tests
		connection.getUsersManager().setUsersActive(true, java.util.List.of(sales.getId()), new NullProgressMonitor());
		assertEquals(true, isActive(connection, "sales@standin.test"));
	}

	/** An inactive user is offered Activate, and a password reset of only inactive users is refused before asking. */
	@SuppressWarnings("unchecked")
	@Test
	void inactiveUserCanBeActivatedButNotReset() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Users");
		DatatableViewer<UserRecord>[] table = new DatatableViewer[1];
		waitFor("the users table", () -> ExplorerMenus.check(() -> {
			table[0] = find(window(), DatatableViewer.class, t -> !t.isDisposed() && t.getItemCount() == 3 && t.getAllItems().get(0) instanceof UserRecord);
			return table[0] != null;
		}));
		UserRecord former = ui(() -> table[0].getAllItems().stream().filter(u -> "former@standin.test".equals(u.getUsername()))
				.findFirst().orElseThrow());
		ui(() -> table[0].setSelectedItem(former));
		ExplorerMenus.clickLater(table[0].getTree(), "Reset Password");
		Shell refused = Dialogs.dialog(RfeMessageDialog.class);
		String shown = ui(() -> Dialogs.texts(refused));
		assertTrue(shown.contains("Password can be reset only for active users"), shown);
		ui(() -> refused.close());

		ExplorerMenus.clickLater(table[0].getTree(), "Activate");
		press(shell("Activate Users"), "Yes");
		waitFor("the user active in the org", () -> isActive(connection, "former@standin.test"));
		connection.getUsersManager().setUsersActive(false, java.util.List.of(former.getId()), new NullProgressMonitor());
	}

	static boolean isActive(SalesforceConnection connection, String username) {
		return connection.querySoql("select IsActive from User where Username = '" + username + "'", new NullProgressMonitor())
				.getRecords().get(0).getBoolean("IsActive");
	}
}
