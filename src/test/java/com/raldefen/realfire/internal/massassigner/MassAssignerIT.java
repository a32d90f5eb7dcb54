/*
 * Covers the two ways into the permission set mass assigner and its Refresh drop-down. Both tests
 * set the enterprise edition first and then poll until a PermAssignmentPanel exists. One test runs
 * the Admin command by id and checks the editor's title. The other opens the panel from the Tools
 * menu, picks "All Permsets" from Refresh, and waits for the panel's status text to report what
 * was fetched.
 */
package com.raldefen.realfire.internal.massassigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.massassigner.permsets.PermAssignmentPanel;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** The mass assigner, opened from Tools or Admin > Assign Permission Sets, fetches the users and the permission sets (not the profiles' own) on Refresh. */
class MassAssignerIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/** Admin > Assign Permission Sets opens the mass assigner on the connection in use. */
	@Test
	void assignPermissionSetsOpensTheMassAssigner() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// The command is run by its id, so the test reaches the handler behind the Admin entry
		// without walking a menu.
		Dialogs.command("com.raldefen.realfire.ui.command.AssignPermSets");
		waitFor("the mass assigner", () -> ExplorerMenus.check(() -> find(window(), PermAssignmentPanel.class, p -> true) != null));
		// The title is the fixed prefix plus the connection's name; for a connection named "dev"
		// it would read "Mass Assigner - dev".
		assertEquals("Mass Assigner - " + connection.getName(), ui(() -> page().getActiveEditor().getEditorInput().getName()));
	}

	@Test
	void refreshFetchesUsersAndPermissionSets() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Mass Assigner");
		PermAssignmentPanel[] panel = new PermAssignmentPanel[1];
		waitFor("the permission set tab", () -> ExplorerMenus.check(() -> {
			// More than one PermAssignmentPanel may be open, so the predicate keeps the one that
			// carries a Refresh tool item.
			panel[0] = find(window(), PermAssignmentPanel.class, p -> ExplorerMenus.toolItem(p, "Refresh") != null);
			return panel[0] != null;
		}));
		// The drop-down choice, not a plain press of Refresh, decides what is fetched.
		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(panel[0], "Refresh")), "All Permsets");
		// The wait only looks for the "Fetched " prefix, so it ends as soon as any summary is
		// shown; the exact counts are checked afterwards.
		waitFor("the assignments", () -> ExplorerMenus.check(() -> Dialogs.texts(panel[0]).contains("Fetched ")));
		String shown = ui(() -> Dialogs.texts(panel[0]));
		// Passing the shown text as the message puts the panel's actual summary into the failure
		// report.
		assertTrue(shown.contains("Fetched 3 Users/1 Permsets"), shown);
	}
}
