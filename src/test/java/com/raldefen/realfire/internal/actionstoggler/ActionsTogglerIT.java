package com.raldefen.realfire.internal.actionstoggler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** U6: Refresh fetches the triggers (retrieved as metadata) and the flows (queried) with their enablement. */
class ActionsTogglerIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void refreshFetchesTriggersAndFlows() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Actions Toggler");
		waitFor("the toggler", () -> ExplorerMenus.check(() -> find(window(), ActionsTogglerView.class, v -> true) != null));
		ui(() -> ExplorerMenus.toolItem(find(window(), ActionsTogglerView.class, v -> true), "Refresh")
				.notifyListeners(SWT.Selection, new Event()));
		waitFor("the enablements", () -> ExplorerMenus.check(() -> Dialogs.texts(window()).contains("Fetched ")));
		String shown = ui(() -> Dialogs.texts(find(window(), ActionsTogglerView.class, v -> true)));
		assertTrue(shown.contains("Apex Trigger") && shown.contains("Flow Definition"), shown);
	}
}
