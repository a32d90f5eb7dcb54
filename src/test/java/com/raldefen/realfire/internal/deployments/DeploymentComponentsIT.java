/*
 * Integration tests for the metadata components panel, opened either to view one org's components
 * or to compare two connections. listApexClasses is the shared step: it finds the panel, takes the
 * Apex class label from the type tree's selection, applies it as the only filter through the
 * private setFilters method, and waits for enough rows. The compare test compares a connection
 * with itself, so every class should be reported the same. It then switches the diff editor
 * preference to the browser, presses Enter on a row and reads the diff page; the preference is
 * reset in a finally block.
 */
package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.preferences.Preferences;

/** Tools > View Metadata lists an org's components by type; Tools > Compare Metadata, and its diff page. */
class DeploymentComponentsIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/** The panel's components for the Apex classes node, picked as a click on the type tree does. */
	@SuppressWarnings("unchecked")
	static List<MetadataResource> listApexClasses(int expected) throws Exception {
		DeploymentComponentsPanel panel = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				DeploymentComponentsPanel.class, p -> true));
		// The first Apex label containing "Class" is used; get() throws if the tree offers none.
		String label = ui(() -> find(panel, ComponentTreePane.class, p -> true).getSelection().getApexLabels().stream()
				.filter(l -> l.contains("Class")).findFirst().get());
		// setFilters is private, so it is reached by reflection, and setAccessible is needed or
		// invoke throws IllegalAccessException.
		Method setFilters = DeploymentComponentsPanel.class.getDeclaredMethod("setFilters", List.class);
		setFilters.setAccessible(true);
		ui(() -> setFilters.invoke(panel, List.of(new ComponentNode(label))));
		DatatableViewer<MetadataResource> table = ui(() -> find(panel, DatatableViewer.class, v -> true));
		// At least, not exactly, the expected count is awaited, because the org may hold more
		// classes than the two the tests rely on.
		waitFor("the Apex classes", () -> {
			try {
				return ui(() -> table.getAllItems().size()) >= expected;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return ui(() -> table.getAllItems());
	}

	@Test
	void viewsTheOrgsComponents() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		ui(() -> ExplorerActions.instance.openMetadataComponents(connection));
		// Only the presence of both names is required; the failure message lists every name found.
		List<String> names = listApexClasses(2).stream().map(MetadataResource::getFullName).collect(Collectors.toList());
		assertTrue(names.containsAll(List.of("HelloWorld", "HelloWorldTest")), names.toString());
	}

	@Test
	void comparesAConnectionsMetadataAndServesTheDiffPage() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		// Comparing the connection with itself means both sides hold identical metadata, so each
		// class should end with the status "same".
		ui(() -> ExplorerActions.instance.compareConnections(connection, connection));
		// Statuses can arrive after the rows, so the whole list is fetched again on each poll
		// until no row has a null status.
		waitFor("the diff statuses", () -> {
			try {
				return listApexClasses(2).stream().allMatch(r -> r.getDiffStatus() != null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Map<String, String> status = listApexClasses(2).stream()
				.collect(Collectors.toMap(MetadataResource::getFullName, r -> String.valueOf(r.getDiffStatus())));
		assertEquals("same", status.get("HelloWorld"), status.toString());

		// Enter on the compared row, once the panel has loaded the selection, shows its diff page in
		// the embedded browser (the diff editor the user picks in the preferences).
		DeploymentComponentsPanel panel = ui(() -> find(window(), DeploymentComponentsPanel.class, p -> true));
		// The panel's private progress runner is read so the test can wait until its loading is
		// done before pressing keys.
		Refresher loading = (Refresher) field(panel, "progressRunner");
		waitFor("the panel's loading", () -> !loading.isBusy());
		try {
			// The preference is set inside the try so the finally block resets it to its default
			// even when an assertion fails.
			Preferences.getPreferenceStore().setValue(Preferences.DIFF_EDITOR_TYPE, "browser"); // General > Diff Editor: Browser Based
			DatatableViewer<MetadataResource> table = ui(() -> find(panel, DatatableViewer.class, v -> true));
			ui(() -> table.setSelectedItem(table.getAllItems().stream().filter(r -> r.getFullName().equals("HelloWorld")).findFirst().get()));
			// A key pressed while the panel is busy is dropped, as for a user, who presses it again.
			waitFor("the diff fetched", () -> ExplorerMenus.check(() -> ui(() -> {
				// Enter is sent only while the panel is idle and no browser exists yet, so no
				// further Enter follows once the diff page is shown.
				if (!loading.isBusy() && find(panel, Browser.class, b -> true) == null) {
					Event enter = new Event();
					enter.keyCode = SWT.CR;
					table.getTree().notifyListeners(SWT.KeyDown, enter);
				}
				return find(panel, Browser.class, b -> true) != null;
			})));
			// The page is read through the panel's diff editor and must hold the compared class's
			// source.
			assertTrue(browserPage(panel, "createDiffEditor").contains("public class HelloWorld {"));
		} finally {
			Preferences.getPreferenceStore().setToDefault(Preferences.DIFF_EDITOR_TYPE);
		}
	}
}
