/*
 * Opens the org's custom labels from the Explorer and checks what their editor shows. It checks
 * the overview table of names and default values, the Translations table with a column per org
 * language, and the problem marker that Validate Custom Labels puts on a label missing a
 * translation. Tables are read through rows, which finds a table by its first column header and
 * joins each row's cells with |. The Explorer's metadata filter is a stored preference: it is
 * widened to include CustomLabels for the test and restored in finally.
 */
package com.raldefen.realfire.ui.editor.customlabels;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.ExplorerMenus.explorer;
import static com.raldefen.realfire.test.ExplorerMenus.listedNode;
import static com.raldefen.realfire.test.ExplorerMenus.menuItem;
import static com.raldefen.realfire.test.ExplorerMenus.node;
import static com.raldefen.realfire.test.ExplorerMenus.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

/** The org's custom labels open in their editor from the Explorer's CustomLabels node, with their translations, and are validated. */
class CustomLabelsIT extends InWorkbench {

	/** The rows of the editor's table whose first column is the given one, its cells joined with |. */
	private static List<String> rows(String firstColumn) throws Exception {
		return ui(() -> {
			Table table = find(page().getWorkbenchWindow().getShell(), Table.class,
					t -> t.getColumnCount() > 1 && firstColumn.equals(t.getColumn(0).getText()));
			List<String> rows = new ArrayList<>();
			// With no matching table yet, the loop runs over an empty array and returns an empty
			// list instead of failing, so callers can poll until the table appears.
			for (TableItem i : table == null ? new TableItem[0] : table.getItems()) {
				List<String> cells = new ArrayList<>();
				for (int c = 0; c < table.getColumnCount(); c++) {
					cells.add(i.getText(c));
				}
				rows.add(String.join("|", cells));
			}
			return rows;
		});
	}

	@Test
	void theOrgsLabelsOpenFromTheCustomLabelsNodeWithTheirTranslationsAndAreValidated() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		// the Explorer's metadata filter takes in the custom labels, as its Metadata Filters dialog does
		MetadataFilters filters = Preferences.getExplorerMetadataFilters();
		List<MetadataType> shown = new ArrayList<>(filters.getMetadataTypes());
		// CustomLabels is appended to the types already shown; the original list kept in shown is
		// written back in finally.
		Preferences.setExplorerMetadataFilters(filters.setMetadataTypes(
				Stream.concat(shown.stream(), Stream.of(MetadataType.CustomLabels)).collect(Collectors.toList())));
		try {
			connection();
			TreeViewer viewer = explorer();
			node(viewer, "standin", "Metadata");
			// refreshMetadataList is invoked by name through call, making the Metadata node reload
			// its children.
			call(ExplorerView.getDefault(), "refreshMetadataList");
			// the node's item is rebuilt while the metadata list reloads: it is looked up at each try
			waitFor("the custom labels editor opened from the node", () -> ExplorerMenus.check(() -> ui(() -> {
				TreeItem labels = listedNode(viewer, "standin", "Metadata", "labels");
				// A missing node or menu item just fails that try; once the item is found and
				// selected, the wait ends when a CustomLabelsEditor is the active editor.
				MenuItem open = labels == null ? null : menuItem(viewer, labels, "Open Custom Labels Editor");
				if (open != null) {
					select(open);
				}
				return page().getActiveEditor() instanceof CustomLabelsEditor;
			})));
			List<String> overview = rows("Full Name");
			// Only the first two cells of each overview row are compared. Splitting with limit -1
			// keeps empty trailing cells, so subList(0, 2) stays in range; for example
			// Greeting|Hello|x becomes Greeting|Hello.
			assertEquals(List.of("Greeting|Hello", "Farewell|Goodbye"), overview.stream().map(r -> String.join("|", Arrays.asList(r.split("\\|", -1)).subList(0, 2))).collect(Collectors.toList()));

			// the Translations page lists a column per language of the org, a missing translation blank
			waitFor("the translations", () -> ExplorerMenus.check(() -> !rows("Key").isEmpty()));
			// Header order is key, default value, then one column per org language, here German
			// before French.
			assertEquals(List.of("Key", "Default Value", "German (de)", "French (fr)"), ui(() -> {
				Table t = find(page().getWorkbenchWindow().getShell(), Table.class, x -> x.getColumnCount() > 1 && "Key".equals(x.getColumn(0).getText()));
				return Arrays.stream(t.getColumns()).map(TableColumn::getText).collect(Collectors.toList());
			}));
			// Farewell has no French translation, so its row ends with an empty cell after the
			// last |.
			assertEquals(List.of("Greeting|Hello|Hallo|Bonjour", "Farewell|Goodbye|Auf Wiedersehen|"), rows("Key"));

			// Validate Custom Labels marks the label with a missing translation
			command("com.raldefen.realfire.ui.command.ValidateCustomLabels");
			waitFor("the validation's marker", () -> ExplorerMenus.check(() -> markers().size() > 0));
			// Exactly one Translations marker is expected, for Farewell, matched on its message
			// and component type.
			assertEquals(List.of("Some Translations are missing for key Farewell|CUSTOM_LABELS"), markers());
		} finally {
			Preferences.setExplorerMetadataFilters(filters.setMetadataTypes(shown));
		}
	}

	/**
	 * Collects every problem marker in the workspace, subtypes included, whose message type
	 * attribute is Translations, each formatted as message|component type; markers from other
	 * checks are left out.
	 */
	private static List<String> markers() throws Exception {
		List<String> found = new ArrayList<>();
		for (IMarker m : ResourcesPlugin.getWorkspace().getRoot().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			if ("Translations".equals(m.getAttribute("MARKER_ATT_MESSAGE_TYPE", null))) {
				found.add(m.getAttribute(IMarker.MESSAGE, "") + "|" + m.getAttribute("MARKER_ATT_COMPONENT_TYPE", ""));
			}
		}
		return found;
	}
}
