/*
 * Tests the Profiles/Permsets and Roles tools reached from a connection's Tools menu, both under
 * the enterprise edition. Each test waits for a DatatableViewer whose rows are of the expected
 * model type, reads the row objects, and checks their fields and user counts. The roles test then
 * switches the view to the tree layout. It checks that the same record objects are linked as
 * parent and child, which is why it compares by identity rather than by value.
 */
package com.raldefen.realfire.internal.profiles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** Profiles/Permsets and Roles from a connection's Tools menu. */
class ProfilesAndRolesIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/** A permission set owned by a profile stands for the profile; users are counted per profile and permission set. */
	@SuppressWarnings("unchecked")
	@Test
	void profilesAndPermsetsWithTheirAssignedUsers() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Profiles/Permsets");
		// Waiting for exactly three items keeps the test from reading a half-filled table; the
		// type check excludes other viewers.
		DatatableViewer<Proset> table = waitForControl("the profiles", DatatableViewer.class, t -> t.getItemCount() == 3 && t.getAllItems().get(0) instanceof Proset);
		// Collectors.toMap throws IllegalStateException on a repeated key, so this also requires
		// the three labels to differ.
		Map<String, Proset> byLabel = ui(() -> table.getAllItems()).stream().collect(Collectors.toMap(Proset::getLabel, p -> p));
		Proset admin = byLabel.get("System Administrator");
		assertEquals("Admin", admin.getName());
		assertTrue(admin.isProfile());
		assertEquals("00e5g00000ADMINAAA", admin.getId());
		assertEquals(1, admin.getAssignedUsers());
		// Standard User is expected to have two users against the administrator's one; these are
		// counts of users per profile.
		assertEquals(2, byLabel.get("Standard User").getAssignedUsers());
		Proset builder = byLabel.get("Report Builder");
		// The third row is a plain permission set, so its user count comes from permission set
		// assignments rather than from a profile.
		assertTrue(builder.isPermset());
		assertEquals("Report_Builder", builder.getName());
		assertEquals(1, builder.getAssignedUsers());
		assertEquals("Salesforce", byLabel.get("Standard User").getLicense());
	}

	/** Roles as a tree under their parents, with the users of each role counted. */
	@SuppressWarnings("unchecked")
	@Test
	void rolesWithTheirParentsAndUsers() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Roles");
		DatatableViewer<UserRoleRecord> table = waitForControl("the roles", DatatableViewer.class, t -> t.getAllItems() != null && !t.getAllItems().isEmpty()
					&& t.getAllItems().get(0) instanceof UserRoleRecord);
		List<UserRoleRecord> roles = ui(() -> table.getAllItems());
		// orElseThrow fails the test with NoSuchElementException if the role is missing, before
		// any count is compared.
		var ceo = roles.stream().filter(r -> r.getName().equals("CEO")).findFirst().orElseThrow();
		var sales = roles.stream().filter(r -> r.getName().equals("Sales Manager")).findFirst().orElseThrow();
		// In the flat list both roles are top-level rows.
		assertEquals(2, roles.size());
		assertEquals(1, ceo.getAssignedUsers());
		assertEquals(1, sales.getAssignedUsers());

		// the tree layout shows the top role with the other under it
		ui(() -> {
			// The toggle is found by its label. Its selection is set before notifying, because
			// notifyListeners does not change the check state itself.
			ToolItem tree = ExplorerMenus.toolItem(window(), "Show the roles as Tree or List");
			tree.setSelection(true);
			tree.notifyListeners(SWT.Selection, new Event());
		});
		// The old viewer may be disposed and replaced, so the poll searches afresh. It waits for a
		// live viewer with a single top-level item that is the very CEO object read earlier.
		waitFor("the role tree", () -> ExplorerMenus.check(() -> find(window(), DatatableViewer.class,
				t -> !t.isDisposed() && t.getAllItems() != null && t.getAllItems().size() == 1 && t.getAllItems().get(0) == ceo) != null));
		// Comparing with the earlier objects shows that the tree layout links the existing records
		// rather than copying them.
		assertEquals(List.of(sales), ceo.getChildren());
		// The cumulative count is 1 here because the only child has no children of its own.
		assertEquals(1, ceo.getCumulativeChildrenCount());
	}
}
