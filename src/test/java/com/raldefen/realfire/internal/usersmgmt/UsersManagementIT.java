/*
 * Exercises the Users tool against a connected org. Each test opens the table through usersTable,
 * picks a row by username with select, and drives the table's context menu through
 * ExplorerMenus.clickLater. It confirms each change both in the org, through the SOQL query in
 * isActive, and in the table. Menu clicks are queued, so the confirmation dialogs they open are
 * answered with press afterwards. Every test changes shared org data and then puts it back, so
 * each test starts from the same three users with the same activation states.
 */
package com.raldefen.realfire.internal.usersmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.sforce.soap.partner.sobject.SObject;

/** Tools > Users lists the org's users; a user is inactivated, users are imported and opened from the table's menu. */
class UsersManagementIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void listsUsersAndInactivatesOne() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.professional);
		// This check runs under Professional, before usersTable switches to Enterprise, and item
		// returns null when the built menu does not offer the entry at all.
		assertNull(ExplorerMenus.item(connection, "Tools", "Users"), "Users is an enterprise tool");
		DatatableViewer<UserRecord> table = usersTable(connection);
		UserRecord sales = select(table, "sales@standin.test");
		ExplorerMenus.clickLater(table.getTree(), "Inactivate");
		press(shell("Inactivate Users"), "Yes");

		// Both the org and the UserRecord found before the change are polled. The row object
		// itself must end up inactive, not just a reloaded copy.
		waitFor("the user inactive in the org", () -> !isActive(connection, "sales@standin.test"));
		waitFor("the row inactive", () -> !sales.getActive());
		// put the org back for the other tests
		connection.getUsersManager().setUsersActive(true, java.util.List.of(sales.getId()), new NullProgressMonitor());
		// The assertion proves the restore reached the org before the next test relies on the user
		// being active.
		assertEquals(true, isActive(connection, "sales@standin.test"));
	}

	/** An inactive user is offered Activate, and a password reset of only inactive users is refused before asking. */
	@Test
	void inactiveUserCanBeActivatedButNotReset() throws Exception {
		SalesforceConnection connection = connection();
		DatatableViewer<UserRecord> table = usersTable(connection);
		UserRecord former = select(table, "former@standin.test");
		ExplorerMenus.clickLater(table.getTree(), "Reset Password");
		Shell refused = Dialogs.dialog(RfeMessageDialog.class);
		String shown = ui(() -> Dialogs.texts(refused));
		assertTrue(shown.contains("Password can be reset only for active users"), shown);
		// Closed on the UI thread so the message dialog is gone before the next menu click is
		// queued.
		ui(() -> refused.close());

		ExplorerMenus.clickLater(table.getTree(), "Activate");
		press(shell("Activate Users"), "Yes");
		waitFor("the user active in the org", () -> isActive(connection, "former@standin.test"));
		// Returns the user to inactive, the state that the refusal at the start of this test
		// depends on.
		connection.getUsersManager().setUsersActive(false, java.util.List.of(former.getId()), new NullProgressMonitor());
	}

	/** An update imported from a CSV shows in the table; Open shows the user's details in an editor. */
	@Test
	void importedUpdateShowsInTheTableAndOpenShowsTheDetails() throws Exception {
		SalesforceConnection connection = connection();
		DatatableViewer<UserRecord> table = usersTable(connection);
		File csv = new File("target/users-import.csv").getAbsoluteFile();
		// The CSV sets only Title for the row with that Id. The wait below expects the row whose
		// first column is Sam Sales to show it in column 2.
		Files.writeString(csv.toPath(), "Id,Title\n0055g00000SALESAAA,Imported Title\n");
		ExplorerMenus.clickLater(table.getTree(), "Import Users");
		Shell dialog = Dialogs.dialog(UsersImportDialog.class);
		ui(() -> {
			// The mode is set to update here, while the insert test leaves the combo as it opens.
			find(dialog, MappedCombo.class, c -> true).setText("update");
			find(find(dialog, FilePathPicker.class, p -> true), Text.class, t -> true).setText(csv.getPath());
		});
		press(dialog, "Import Users");
		// The table refreshes after the import, so its items are read again on each poll on the UI
		// thread.
		waitFor("the title in the table", () -> ExplorerMenus.check(() -> Arrays.stream(table.getTree().getItems())
				.anyMatch(i -> i.getText(0).equals("Sam Sales") && i.getText(2).equals("Imported Title"))));
		// put the org back for the other tests
		SObject untitled = new SObject("User");
		untitled.setId("0055g00000SALESAAA");
		// setFieldsToNull names the fields the update clears, so Title returns to empty while
		// every other field of the user stays as it is.
		untitled.setFieldsToNull(new String[] {"Title"});
		new PartnerApi(connection, connection.getSession()).update(java.util.List.of(untitled));

		select(table, "sales@standin.test");
		ExplorerMenus.clickLater(table.getTree(), "Open");
		waitFor("the details", () -> ExplorerMenus.check(() -> {
			// The details widget and its grid appear later. The grid must exist, have a non-zero
			// height and show 1 Records, all checked on the UI thread.
			UserDetailsWidget details = find(window(), UserDetailsWidget.class, w -> true);
			SoqlDataGrid grid = details == null ? null : find(details, SoqlDataGrid.class, g -> true);
			return grid != null && grid.getSize().y > 0 && Dialogs.texts(grid).contains("1 Records");
		}));
	}

	/** A user inserted from a CSV is active and shows in the table, Refresh All still lists all the users with it, and its password can be reset. */
	@Test
	@SuppressWarnings("unchecked")
	void insertedUserIsActiveShowsWhenTheListIsReloadedAndCanBeReset() throws Exception {
		SalesforceConnection connection = connection();
		DatatableViewer<UserRecord> table = usersTable(connection);
		File csv = new File("target/users-insert.csv").getAbsoluteFile();
		// Id, Alias and ManagerId are empty and the profile and role are given by name, yet the
		// test requires the insert to produce an active user.
		Files.writeString(csv.toPath(), "Id,FirstName,LastName,Email,Username,Alias,ProfileId,UserRoleId,ManagerId\n"
				+ ",Nina,New,nina@standin.test,nina@standin.test,,Standard User,Sales Manager,\n");
		ExplorerMenus.clickLater(table.getTree(), "Import Users");
		Shell dialog = Dialogs.dialog(UsersImportDialog.class);
		ui(() -> find(find(dialog, FilePathPicker.class, p -> true), Text.class, t -> true).setText(csv.getPath()));
		// The press is queued, so the test learns that the import finished from the dialog being
		// disposed.
		Dialogs.pressLater(dialog, "Import Users");
		waitFor("the import done", dialog::isDisposed);
		// The list is written from the event callback while waitFor reads it from the test thread.
		// A CopyOnWriteArrayList keeps those reads consistent.
		List<Object> messages = new CopyOnWriteArrayList<>();
		String subscription = EventService.instance.subscribe(EventType.Toolbar_InfoMessage, e -> messages.add(e.getData()));
		try {
			assertTrue(isActive(connection, "nina@standin.test"), "an inserted user is active");
			ExplorerMenus.clickLater(table.getTree(), "Refresh All");
			DatatableViewer<UserRecord> reloaded = waitForControl("the reloaded table with the new user", DatatableViewer.class, t -> t != table && !t.isDisposed() && t.getItemCount() == 4
					&& ((DatatableViewer<UserRecord>) t).getAllItems().stream().anyMatch(u -> "nina@standin.test".equals(u.getUsername())));
			// the new user's password can be reset
			select(reloaded, "nina@standin.test");
			ExplorerMenus.clickLater(reloaded.getTree(), "Reset Password");
			press(shell("Reset Password"), "Yes");
			// The toolbar info message, not a dialog, is how the success of the reset is observed.
			waitFor("the password reset", () -> messages.contains("1 User's password reset successfully"));
		} finally {
			// The finally block also runs when an assertion fails, so the listener is removed and
			// the inserted user is deleted either way.
			EventService.instance.unsubscribe(subscription);
			// put the org back for the other tests
			new PartnerApi(connection, connection.getSession()).delete(java.util.List.of(connection.querySoql(
					"select Id from User where Username = 'nina@standin.test'", new NullProgressMonitor()).getRecords().get(0).getId()));
			// Users are fetched again after the delete, so the next usersTable can find its three
			// rows.
			connection.getUsersManager().getUsers(true, new NullProgressMonitor());
		}
	}

	/** Opens Tools > Users in the Enterprise edition and waits for its table of the org's three users. */
	@SuppressWarnings("unchecked")
	private static DatatableViewer<UserRecord> usersTable(SalesforceConnection connection) throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Users");
		// Three is the org's user count with no test user added. The instanceof check keeps a
		// different DatatableViewer that also has three rows from matching.
		return waitForControl("the users table", DatatableViewer.class, t -> !t.isDisposed() && t.getItemCount() == 3 && t.getAllItems().get(0) instanceof UserRecord);
	}

	/** Selects the user with the username in the table. */
	private static UserRecord select(DatatableViewer<UserRecord> table, String username) throws Exception {
		// orElseThrow fails the test with NoSuchElementException when no row has the username.
		UserRecord user = ui(() -> table.getAllItems().stream().filter(u -> username.equals(u.getUsername())).findFirst().orElseThrow());
		ui(() -> table.setSelectedItem(user));
		return user;
	}

	/**
	 * Reads the flag from the org, not from the table. The username is placed inside quotes in the
	 * SOQL, so it must contain no quote, and get(0) throws when no user has that username.
	 */
	static boolean isActive(SalesforceConnection connection, String username) {
		return connection.querySoql("select IsActive from User where Username = '" + username + "'", new NullProgressMonitor())
				.getRecords().get(0).getBoolean("IsActive");
	}
}
