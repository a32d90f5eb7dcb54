/*
 * Checks that resources loaded at run time are found by the calls that load them. These are images
 * from the class path and from the plug-in bundle, text resources for the migration scripts,
 * object documentation and an Apex template, the metadata database built from its schema, and the
 * static files of the diff viewer's local web server. Each test calls the loader directly and
 * looks for a fragment of the expected content, so a null or empty result fails.
 */
package com.raldefen.realfire.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wb.swt.ResourceManager;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.docs.ObjectDocs;
import com.raldefen.realfire.internal.diffviewer.DiffViewerService;
import com.raldefen.realfire.internal.metadatadb.LocalDatabase;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;

/** The resources the code loads are found where its loading calls look for them. */
class ResourcesIT extends InWorkbench {

	@Test
	void imagesLoadFromTheClassPathAndThePlugin() throws Exception {
		assertNotNull(ui(() -> UIResources.getImage(UIResources.SavedScript)));
		assertNotNull(ui(() -> UIResources.getImage(UiUtils.getLanguageFlag("de"))));
		assertNotNull(ui(() -> ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/refresh.png")));
	}

	@Test
	void migrationScriptsObjectDocsAndApexTemplateAreFound() throws Exception {
		// Each text check looks for a fragment of the expected content, so an empty string or a
		// wrong file fails instead of passing on a non-null result.
		assertTrue(UiUtils.readResourceText("com/raldefen/realfire/internal/migration/migrate-to-new-workspace-structure.xml").contains("<project"));
		assertTrue(UiUtils.readResourceText("com/raldefen/realfire/internal/migration/migrate-from-realforce-to-realfire.xml").contains("<project"));
		assertTrue(ObjectDocs.INSTANCE.getObjectDoc("Account").startsWith("An organization"));
		assertTrue(new com.raldefen.realfire.internal.view.recordhierarchy.HierarchyBuilder(null).loadApexScript().contains("${ParentField}"));
	}

	@Test
	void theMetadataDatabaseIsCreatedFromItsSchema() throws Exception {
		// Initializing builds the database from its schema; the query on the field table then only
		// succeeds if that table exists, and it must return zero records.
		LocalDatabase.instance.initialize(new NullProgressMonitor());
		assertEquals(0, LocalDatabase.instance.executeQuery("select * from field", new NullProgressMonitor()).getRecords().size());
	}

	@Test
	void theDiffViewerIsServedWithMonaco() throws Exception {
		DiffViewerService viewer = DiffViewerService.INSTANCE;
		viewer.startServer();
		// publishDiff returns the URL of a page for the two texts; its body must hold the diff
		// editor call and the left text inside a textarea.
		String url = viewer.publishDiff(viewer.getDiffFileName(), "a", "b", "application/xml");
		HttpClient http = HttpClient.newHttpClient();
		String page = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(page.contains("createDiffEditor") && page.contains(">a</textarea>"), page);
		// The loader script is fetched from the same server by replacing the /files/ part of the
		// URL with the library path, so a missing Monaco bundle shows as a status other than 200.
		HttpResponse<String> loader = http.send(HttpRequest.newBuilder(URI.create(url.replaceFirst("/files/.*", "/lib/min/vs/loader.js"))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, loader.statusCode());
	}
}
