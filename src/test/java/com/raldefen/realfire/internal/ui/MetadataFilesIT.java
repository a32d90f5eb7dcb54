/*
 * Checks the metadata files of the standin connection through ExplorerActions and the Explorer's
 * menus. The tests cover fetching and opening a class, leaving a local copy as it is and
 * refreshing from the editor. They also cover fetching a folder's missing files, copying its
 * package.xml, searching the files and comparing two of them. Files live under the explorer view's
 * metadata directory, so tests delete or write files there to set up each case. waitForEditor
 * waits until the active editor's title contains the given text, and cleanUp runs after every
 * test.
 */
package com.raldefen.realfire.internal.ui;

import static com.raldefen.realfire.test.Dialogs.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.apexeditor.MetadataClassEditor;

/**
 * A metadata file of the org fetched into the connection's project and opened, as the explorer's
 * "Open" / "Open in <connection>" do, and kept in the recent metadata files; it opens in the metadata
 * file editor, whose Refresh reads it again.
 */
class MetadataFilesIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	static IEditorPart waitForEditor(String title) throws Exception {
		waitFor("an editor " + title, () -> {
			try {
				// Exceptions from ui are rethrown unchecked because the wait's condition cannot
				// throw checked ones.
				return ui(() -> page().getActiveEditor() != null && page().getActiveEditor().getTitle().contains(title));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The active editor is read again after the wait, because only now is it known to be the
		// one asked for.
		return ui(() -> page().getActiveEditor());
	}

	@Test
	void fetchesOpensKeepsLocalAndRefreshes() throws Exception {
		SalesforceConnection connection = connection();
		File file = new File(connection.getExplorerView().getMetadataDir(), "classes/HelloWorld.cls");
		// The file is deleted first, so refreshFiles has to fetch it from the org instead of
		// opening a local copy.
		file.delete();
		ui(() -> ExplorerActions.instance.refreshFiles(connection, List.of("classes/HelloWorld.cls")));
		IEditorPart editor = waitForEditor("HelloWorld.cls");
		assertTrue(Files.readString(file.toPath()).contains("public class HelloWorld"));
		assertTrue(editor instanceof MetadataClassEditor, editor.getClass().getName());
		// The title joins the file name and the connection name, for example HelloWorld.cls -
		// standin.
		assertEquals("HelloWorld.cls - standin", editor.getTitle());
		// The opened file is in the connection's recent metadata files
		assertTrue(com.raldefen.realfire.internal.view.recentmetadata.RecentMetadataManager.instance
				.hasEntry(connection.getConfigId(), "classes/HelloWorld.cls"));

		// a file already on disk opens as it is, with no new read
		Files.writeString(file.toPath(), "// local edit\n");
		// closeAllEditors(false) closes without saving, so the open editor cannot write over the
		// local edit.
		ui(() -> page().closeAllEditors(false));
		ui(() -> ExplorerActions.instance.refreshFiles(connection, List.of("classes/HelloWorld.cls")));
		IEditorPart again = waitForEditor("HelloWorld.cls");
		// The local edit survives, which shows that refreshFiles opened the file on disk without
		// fetching it.
		assertEquals("// local edit\n", Files.readString(file.toPath()));

		// the editor's Refresh reads it from the org again and shows it
		ui(() -> click(again.getAdapter(Control.class), "Refresh"));
		MetadataClassEditor shown = (MetadataClassEditor) again;
		// The document must hold the org's class text again, which means it replaced the local
		// edit.
		waitFor("the file read again in the editor", () -> {
			try {
				return ui(() -> shown.getDocumentProvider().getDocument(shown.getEditorInput()).get())
						.contains("public class HelloWorld");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * On the Explorer's classes folder, Refresh Other > Fetch Missing Files fetches only the one file missing
	 * locally, and Copy Other > Copy Package.xml copies a package of the folder's files.
	 */
	@Test
	void fetchesAFoldersMissingFileAndCopiesItsPackageXml() throws Exception {
		// the Explorer's Metadata node is Professional and above
		LicenseService.instance.setEdition(ProductEdition.professional);
		SalesforceConnection connection = connection();
		TreeViewer viewer = ExplorerMenus.explorer();
		// disconnected and connected again, the connection's node is read again under that edition
		TreeItem standin = ExplorerMenus.node(viewer, "standin");
		ui(() -> ExplorerMenus.select(ExplorerMenus.menuItem(viewer, standin, "Disconnect")));
		waitFor("disconnected", () -> !connection.isConnected());
		ui(() -> ExplorerMenus.select(ExplorerMenus.menuItem(viewer, standin, "Connect")));
		waitFor("connected", connection::isConnected);
		ExplorerMenus.node(viewer, "standin", "Metadata", "classes", "HelloWorld.cls");
		TreeItem classes = ExplorerMenus.node(viewer, "standin", "Metadata", "classes");
		// every file of the folder is local but one
		List<String> files = connection.getMetadataList(List.of(new MetadataListReq(MetadataType.ApexClass)), true)
				.getComponents().stream().map(c -> c.getFileName()).toList();
		// Every ApexClass file the org lists is fetched first, so after the deletion below exactly
		// one file is missing.
		connection.getExplorerView().fetchMissingFiles(files, new org.eclipse.core.runtime.NullProgressMonitor());
		File file = new File(connection.getExplorerView().getMetadataDir(), "classes/HelloWorld.cls");
		assertTrue(file.delete());

		ui(() -> ExplorerMenus.select(ExplorerMenus.menuItem(viewer, classes, "Refresh Other", "Fetch Missing Files")));
		Shell fetched = messageDialog("missing files fetched");
		// The count of 1 matches the single file deleted above; any other number means more files
		// were fetched or none.
		assertEquals("1 missing files fetched", ui(() -> find(fetched, Label.class, l -> l.getText().endsWith("missing files fetched")).getText()));
		press(fetched, "Close");
		assertTrue(file.exists());

		ui(() -> ExplorerMenus.select(ExplorerMenus.menuItem(viewer, classes, "Copy Other", "Copy Package.xml")));
		String pkg = ui(() -> (String) new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance()));
		// The package read from the clipboard must list HelloWorld as a member of type ApexClass.
		assertTrue(pkg.contains("<members>HelloWorld</members>") && pkg.contains("<name>ApexClass</name>"), pkg);
	}

	/** Search Metadata finds text in the connection's metadata files, and keeps the request in its history. */
	@Test
	void searchesTheConnectionsMetadata() throws Exception {
		SalesforceConnection connection = connection();
		// a metadata file of the connection's project (a local one, so no fetch rewrites it meanwhile)
		File file = new File(connection.getExplorerView().getMetadataDir(), "classes/SearchedLocally.cls");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "public class SearchedLocally {\n    // searchable-marker\n}\n");
		// working sets of earlier searches are dropped, as the start does
		com.raldefen.realfire.internal.metadata.search.MetadataSearchService.instance.cleanupWorkingSets();
		// the file was changed outside the workbench: its project is refreshed as the user would
		com.raldefen.realfire.internal.workspace.ProjectService.instance.refreshProject("standin", new org.eclipse.core.runtime.NullProgressMonitor());
		var request = new com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest()
				.setSearchText("searchable-marker").setConnections(List.of("standin"));
		com.raldefen.realfire.internal.metadata.search.MetadataSearchService.instance.runSearchInBackground(request,
				new org.eclipse.core.runtime.NullProgressMonitor());
		org.eclipse.search.ui.ISearchQuery[] query = new org.eclipse.search.ui.ISearchQuery[1];
		waitFor("the search to finish", () -> {
			// The query is picked from all of the search view's queries by its label, which
			// contains the search text.
			query[0] = java.util.Arrays.stream(org.eclipse.search.ui.NewSearchUI.getQueries())
					.filter(q -> q.getSearchResult().getLabel().contains("searchable-marker")).findFirst().orElse(null);
			// the query is listed before it starts, so a finished one has its match
			return query[0] != null && !org.eclipse.search.ui.NewSearchUI.isQueryRunning(query[0])
					&& ((org.eclipse.search.ui.text.AbstractTextSearchResult) query[0].getSearchResult()).getMatchCount() > 0;
		});
		var result = (org.eclipse.search.ui.text.AbstractTextSearchResult) query[0].getSearchResult();
		// Exactly one match is expected, because the marker is written once, in
		// SearchedLocally.cls only.
		assertEquals(1, result.getMatchCount());
		assertEquals("SearchedLocally.cls", ((org.eclipse.core.resources.IFile) result.getElements()[0]).getName());
		assertTrue(com.raldefen.realfire.internal.metadata.search.MetadataSearchService.instance.getHistoryEntries()
				.stream().anyMatch(r -> "searchable-marker".equals(r.getSearchText())));
		// Deleted so the local file does not show up in later searches.
		file.delete();
	}

	/** Two metadata files compared with each other ("Compare With" > each other) in a compare editor. */
	@Test
	void comparesTwoMetadataFiles() throws Exception {
		SalesforceConnection connection = connection();
		// The Explorer's model nodes are built directly, the way the Explorer would pass a
		// selection of two files.
		var node = new com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection(connection);
		var files = List.of(new com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile(node, "classes/HelloWorld.cls"),
				new com.raldefen.realfire.internal.view.explorer.model.ExplorerMetadataFile(node, "classes/HelloWorldTest.cls"));
		ui(() -> ExplorerActions.instance.compareMetadataFiles(files));
		waitFor("the compare editor", () -> {
			try {
				return ui(() -> page().getActiveEditor() != null
						&& page().getActiveEditor().getEditorInput() instanceof com.raldefen.realfire.ui.compare.RfeResourceCompareInput);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		var input = (org.eclipse.compare.CompareEditorInput) ui(() -> page().getActiveEditor().getEditorInput());
		// getCompareResult stays null until the compare input has worked out the differences.
		waitFor("the differences", () -> input.getCompareResult() != null);
		assertTrue(new File(connection.getExplorerView().getMetadataDir(), "classes/HelloWorldTest.cls").exists(), "fetched before the compare");
	}
}
