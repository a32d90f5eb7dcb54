/*
 * Checks in a running workbench that the Compare Profiles/Permsets and Compare Users editors build
 * their tabbed content for the Enterprise edition but show only a titled notice for Professional.
 * It also checks that searching and filtering inside those editors narrow what their models show.
 * Each test sets the license edition, takes the connection from the base class and opens an editor
 * by running the widgeted-editor command with an input. It then finds widgets by type under the
 * active shell and reads private fields by name to reach panels and models. Widget access happens
 * inside ui(...), and anything built later is awaited with waitFor or waitForControl.
 */
package com.raldefen.realfire.internal.compareprosets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.compareprosets.permissions.PermissionsMatrix;
import com.raldefen.realfire.internal.compareprosets.permissions.PermissionsPanel;
import com.raldefen.realfire.internal.compareprosets.setupentity.ProsetAssignmentModel;
import com.raldefen.realfire.internal.compareprosets.setupentity.SetupEntitySecurityPanel;
import com.raldefen.realfire.internal.compareusers.CompareUsersEditorInput;
import com.raldefen.realfire.internal.compareusers.CompareUsersModel;
import com.raldefen.realfire.internal.compareusers.CompareUsersPanel;
import com.raldefen.realfire.internal.compareusers.CompareUsersView;
import com.raldefen.realfire.internal.compareusers.SobjectItem;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** Tools > Compare/Edit Profiles/Permsets and Compare Users open their tabs in the Enterprise edition only. */
class CompareProsetsIT extends InWorkbench {

	/**
	 * JUnit runs this after every test, passed or failed, so the inherited cleanUp still runs
	 * after a test whose assertion threw.
	 */
	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/**
	 * Takes the first CTabFolder found under the composite (the predicate accepts any) and returns
	 * its tab titles in folder order, or an empty list when there is no folder. Callers run it
	 * inside ui(...) because it reads SWT widgets. On an empty list, the subList(0, 3) or get(0)
	 * below fails with an index exception rather than a null pointer.
	 */
	static List<String> tabs(org.eclipse.swt.widgets.Composite in) {
		CTabFolder folder = find(in, CTabFolder.class, f -> true);
		return folder == null ? List.of() : Arrays.stream(folder.getItems()).map(CTabItem::getText).collect(Collectors.toList());
	}

	@Test
	void enterpriseOpensTheSecurityTabs() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareProsetsEditorInput(connection, null)));
		CompareProsetsWidget prosets = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				CompareProsetsWidget.class, w -> true));
		// Only the first three titles are compared, in this order, so any tabs after Apex Classes
		// do not affect the result.
		assertEquals(List.of("Objects", "Fields", "Apex Classes"), ui(() -> tabs(prosets).subList(0, 3)));

		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareUsersEditorInput(connection, null)));
		CompareUsersView users = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				CompareUsersView.class, w -> true));
		assertEquals("Details", ui(() -> tabs(users).get(0)));
	}

	@Test
	void professionalGetsTheNoticeOnly() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareProsetsEditorInput(connection, null)));
		CompareProsetsWidget prosets = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				CompareProsetsWidget.class, w -> true));
		// For Professional the editor holds a TitledPanel and no tab folder at all, so none of the
		// tabs checked in the Enterprise test exist.
		assertNotNull(ui(() -> find(prosets, TitledPanel.class, t -> true)));
		assertNull(ui(() -> find(prosets, CTabFolder.class, t -> true)));
	}

	@Test
	void prosetSearchWithCapitalsKeepsTheMatchingColumns() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		// The input carries every profile and permset the favorites manager returns, so the search
		// has a full set of columns to narrow.
		List<Proset> prosets = connection.getFavoritesManager().getAllProsets();
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareProsetsEditorInput(connection, prosets)));
		PermissionsPanel panel = waitForControl("the permissions tab", PermissionsPanel.class, p -> true);
		// Execute, type and refresh run in one UI call, so the search text is in place before the
		// panel refreshes. "System" begins with a capital letter, and the single System
		// Administrator column expected below shows that the match keeps it.
		ui(() -> {
			panel.execute();
			find(panel, Text.class, t -> "Search Profiles/Permsets".equals(t.getMessage())).setText("System");
			panel.refresh();
		});
		// The grid field is filled only once the panel has built its grid, so the test polls for
		// it before reading the model.
		waitFor("the permissions grid", () -> ExplorerMenus.check(() -> field(panel, "gridViewer") != null));
		PermissionsMatrix model = (PermissionsMatrix) field(panel, "model");
		assertEquals(List.of("System Administrator"), ui(() -> model.getVisibleProsets().stream().map(Proset::getLabel)
				.collect(Collectors.toList())));

		// The Apex Classes panel is a private field of the editor widget, found again through
		// waitForControl, and it gets the same execute, search and refresh steps as the
		// permissions panel.
		SetupEntitySecurityPanel classes = (SetupEntitySecurityPanel) field(
				waitForControl("the editor", CompareProsetsWidget.class, w -> true), "apexClassPanel");
		ui(() -> {
			classes.execute();
			find(classes, Text.class, t -> "Search Profiles/Permsets".equals(t.getMessage())).setText("System");
			classes.refresh();
		});
		waitFor("the Apex Classes grid", () -> ExplorerMenus.check(() -> field(classes, "assignmentGrid") != null));
		ProsetAssignmentModel assignments = (ProsetAssignmentModel) field(classes, "assignmentModel");
		assertEquals(List.of("System Administrator"), ui(() -> assignments.getVisibleProsets().stream().map(Proset::getLabel)
				.collect(Collectors.toList())));
	}

	@Test
	void compareUsersWithAnyAccessKeepsTheObjectsTheUserCanRead() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		// Narrows the active users to the one with this username, so the comparison holds a single
		// user.
		List<UserRecord> sales = connection.getUsersManager().getActiveUsers(new NullProgressMonitor()).stream()
				.filter(u -> "sales@standin.test".equals(u.getUsername())).collect(Collectors.toList());
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new CompareUsersEditorInput(connection, sales)));
		CompareUsersView view = waitForControl("the Compare Users view", CompareUsersView.class, w -> true);
		CompareUsersPanel objects = (CompareUsersPanel) field(view, "objectsPane");
		// The Objects tab is selected before the pane executes, and the Refresh tool item gets a
		// Selection event, as a click would send.
		ui(() -> {
			((ContentTabFolder) field(view, "typePanel")).selectTab("Objects");
			objects.execute();
			ExplorerMenus.toolItem(objects, "Refresh").notifyListeners(SWT.Selection, new Event());
		});
		waitFor("the objects grid", () -> ExplorerMenus.check(() -> field(objects, "grid") != null));

		// Sam Sales reads all four objects of the stand-in through the Standard User profile.
		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(objects, "View")), "With Any Access");
		waitFor("the With Any Access filter", () -> ExplorerMenus.check(() -> field(objects, "viewFilter") == CompareMode.anyaccess));
		// The model is read once and reused after the next filter change, so the final assertion
		// relies on the pane keeping this same model object.
		CompareUsersModel model = (CompareUsersModel) field(objects, "userDetails");
		assertEquals(List.of("Account", "Contact", "Invoice__c", "Opportunity"), ui(() -> model.getFilteredItems().stream()
				.map(SobjectItem::getName).collect(Collectors.toList())));

		ExplorerMenus.clickDropDown(ui(() -> ExplorerMenus.toolItem(objects, "View")), "With No Access");
		waitFor("the With No Access filter", () -> ExplorerMenus.check(() -> field(objects, "viewFilter") == CompareMode.noaccess));
		// With every object readable, the No Access filter leaves nothing.
		assertEquals(List.of(), ui(() -> model.getFilteredItems()));
	}
}
