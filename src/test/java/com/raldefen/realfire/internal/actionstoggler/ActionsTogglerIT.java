/*
 * Drives the Actions Toggler through a running workbench. It sets the edition, opens the tool from
 * the connection's Tools menu, fires Refresh, and waits for a text containing "Fetched " before
 * checking that Apex Trigger and Flow Definition rows are shown. It then saves a state through the
 * State Mgmt drop-down and checks that Load State offers it.
 */
package com.raldefen.realfire.internal.actionstoggler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/**
 * Refresh fetches the triggers (retrieved as metadata) and the flows (queried) with their
 * enablement; State Mgmt saves that state and offers it again.
 */
class ActionsTogglerIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void refreshFetchesTriggersAndFlowsWhoseStateIsSavedAndOfferedAgain() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Actions Toggler");
		// The view is looked up again on each try, because find returns null until the menu action
		// has opened it.
		waitFor("the toggler", () -> ExplorerMenus.check(() -> find(window(), ActionsTogglerView.class, v -> true) != null));
		ui(() -> ExplorerMenus.toolItem(find(window(), ActionsTogglerView.class, v -> true), "Refresh")
				.notifyListeners(SWT.Selection, new Event()));
		waitFor("the enablements", () -> ExplorerMenus.check(() -> Dialogs.texts(window()).contains("Fetched ")));
		String shown = ui(() -> Dialogs.texts(find(window(), ActionsTogglerView.class, v -> true)));
		assertTrue(shown.contains("Apex Trigger") && shown.contains("Flow Definition"), shown);

		ToolItem states = ui(() -> ExplorerMenus.toolItem(find(window(), ActionsTogglerView.class, v -> true), "State Mgmt"));
		ExplorerMenus.clickDropDown(states, "Save State");
		Shell name = Dialogs.dialog(InputDialog.class);
		ui(() -> find(name, Text.class, t -> true).setText("Before release"));
		press(name, "OK");
		ExplorerMenus.clickDropDown(states, "Load State");
		Shell picker = Dialogs.dialog(ListPickerDialog.class);
		String offered = ui(() -> Arrays.stream(find(picker, Tree.class, t -> true).getItems()).map(TreeItem::getText).collect(Collectors.joining(",")));
		// The picker's entries are joined with commas, so startsWith checks the first entry: the
		// saved name followed by its creation note.
		assertTrue(offered.startsWith("Before release (created "), offered);
		// Cancel closes the picker without loading the state.
		press(picker, "Cancel");
	}
}
