package com.raldefen.realfire.internal.deployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.diffviewer.DiffViewerService;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.test.InWorkbench;

/** M4: Tools > View Metadata lists an org's components by type; X1: Tools > Compare Metadata, and its diff page server. */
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
		String label = ui(() -> find(panel, ComponentTreePane.class, p -> true).getSelection().getApexLabels().stream()
				.filter(l -> l.contains("Class")).findFirst().get());
		Method setFilters = DeploymentComponentsPanel.class.getDeclaredMethod("setFilters", List.class);
		setFilters.setAccessible(true);
		ui(() -> setFilters.invoke(panel, List.of(new ComponentNode(label))));
		DatatableViewer<MetadataResource> table = ui(() -> find(panel, DatatableViewer.class, v -> true));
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
		List<String> names = listApexClasses(2).stream().map(MetadataResource::getFullName).collect(Collectors.toList());
		assertTrue(names.containsAll(List.of("HelloWorld", "HelloWorldTest")), names.toString());
	}

	@Test
	void comparesAConnectionsMetadataAndServesTheDiffPage() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		ui(() -> ExplorerActions.instance.compareConnections(connection, connection));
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

		DiffViewerService.INSTANCE.startServer();
		String url = DiffViewerService.INSTANCE.publishDiff(DiffViewerService.INSTANCE.getDiffFileName(), "left text",
				"right text", "text/plain");
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("left text") && page.body().contains("right text"), page.body());
		HttpResponse<String> monaco = http.send(HttpRequest.newBuilder(URI.create(url.replaceAll("files/.*", "lib/min/vs/loader.js"))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, monaco.statusCode());
	}
}
