/*
 * Reads this plug-in's own declarations from the Eclipse extension registry and checks that each
 * one works in the running workbench. Every declared view must open as its declared class, and
 * every command must have a handler that can be created and be defined in the command service.
 * Sample files must open in the editor registered for their names, and the widgeted-editor command
 * must open the input handed to it. Each registry test filters by the plug-in's namespace, so
 * contributions from other bundles to the same extension points are ignored.
 */
package com.raldefen.realfire.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.formula.PlaygroundEditorInput;
import com.raldefen.realfire.test.InWorkbench;

/** plugin.xml joins every view, editor and command of the plug-in to the workbench. */
class PluginRegistryIT extends InWorkbench {
	/**
	 * Namespace identifier a declaration must carry to be checked; elements contributed by other
	 * bundles are skipped by comparing against it.
	 */
	private static final String PLUGIN = "com.raldefen.realfire.core";

	private static IConfigurationElement[] declared(String point) {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(point);
	}

	@Test
	void everyDeclaredViewOpens() throws Exception {
		int opened = 0;
		for (IConfigurationElement view : declared("org.eclipse.ui.views")) {
			// Only this plug-in's view elements are opened; category and other child elements of
			// the views point have no view class and would fail the checks below.
			if (!view.getNamespaceIdentifier().equals(PLUGIN) || !view.getName().equals("view")) {
				continue;
			}
			String id = view.getAttribute("id");
			// Views that allow several instances are opened under a secondary id, because Eclipse
			// accepts a secondary id only for such views; the others pass null.
			String secondary = Boolean.parseBoolean(view.getAttribute("allowMultiple")) ? "registry-test" : null;
			IViewPart part = ui(() -> page().showView(id, secondary, IWorkbenchPage.VIEW_CREATE));
			assertNotNull(part, id);
			// A view whose class fails to load is replaced by an error view, so a non-null part
			// alone proves little; comparing class names catches the failure.
			assertEquals(view.getAttribute("class"), part.getClass().getName(), id + " shows its own class, not an error view");
			opened++;
		}
		// The count pins the number of declared views, so adding or removing one in plugin.xml
		// means changing this number too.
		assertEquals(21, opened);
	}

	@Test
	void everyDeclaredCommandHasAHandler() throws Exception {
		Set<String> handled = new HashSet<>();
		// First pass: each handler class is created, so one that cannot be instantiated fails with
		// its command id, and the handled command ids are collected.
		for (IConfigurationElement handler : declared("org.eclipse.ui.handlers")) {
			if (handler.getNamespaceIdentifier().equals(PLUGIN)) {
				assertNotNull(handler.createExecutableExtension("class"), handler.getAttribute("commandId"));
				handled.add(handler.getAttribute("commandId"));
			}
		}
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		for (IConfigurationElement command : declared("org.eclipse.ui.commands")) {
			if (command.getNamespaceIdentifier().equals(PLUGIN) && command.getName().equals("command")) {
				String id = command.getAttribute("id");
				assertTrue(handled.contains(id), "no handler for " + id);
				// A command declared without a handler fails the first assertion with its id; the
				// second requires it to be defined in the command service.
				assertTrue(commands.getCommand(id).isDefined(), id);
			}
		}
	}

	@Test
	void filesOpenInTheEditorsDeclaredForThem() throws Exception {
		Path dir = Files.createTempDirectory("registry-test");
		// File name mapped to the editor id expected for it; the extension, or the whole name for
		// package.xml, picks the editor.
		Map<String, String> editors = Map.of(
				"q.sfsql", "com.raldefen.realfire.ui.editor.queryeditor.QueryEditor",
				"a.apex", "com.raldefen.ui.editor.apexeditor.ApexEditor",
				"d.csv", "com.raldefen.realfire.ui.editor.csveditor.CsvEditor",
				"s.sql", "com.raldefen.realfire.ui.editor.metadatadb.MetadataDbEditor",
				"package.xml", "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor");
		for (var file : editors.entrySet()) {
			// XML files get a minimal package manifest, CSV files a header and one row, and all
			// the others a one-line query, so each editor opens on content of its own kind.
			Path path = Files.writeString(dir.resolve(file.getKey()), file.getKey().endsWith(".xml")
					? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"http://soap.sforce.com/2006/04/metadata\"><version>58.0</version></Package>\n"
					: file.getKey().endsWith(".csv") ? "Id,Name\n1,Acme\n" : "select Id from Account\n");
			// Opened through a local file system store rather than a workspace resource, the way
			// files outside the workspace are opened.
			IEditorPart editor = ui(() -> IDE.openEditorOnFileStore(page(), EFS.getLocalFileSystem().getStore(path.toUri())));
			assertEquals(file.getValue(), ui(() -> editor.getSite().getId()), file.getKey());
		}
	}

	@Test
	void theWidgetedEditorCommandOpensItsInput() throws Exception {
		PlaygroundEditorInput input = new PlaygroundEditorInput();
		ui(() -> {
			// The input reaches the handler in the event's data field; the assertion then expects
			// the active editor to hold that same input object.
			Event event = new Event();
			event.data = input;
			PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", event);
		});
		assertEquals(input, ui(() -> page().getActiveEditor().getEditorInput()));
	}
}
