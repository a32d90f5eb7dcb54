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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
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
public class CustomLabelsIT extends InWorkbench {

	/** The rows of the editor's table whose first column is the given one, its cells joined with |. */
	private static List<String> rows(String firstColumn) throws Exception {
		return ui(() -> {
			Table table = find(page().getWorkbenchWindow().getShell(), Table.class,
					t -> t.getColumnCount() > 1 && firstColumn.equals(t.getColumn(0).getText()));
			List<String> rows = new ArrayList<>();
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

	private MetadataFilters filters;
	private List<MetadataType> shown;

	@Override
	public void cleanUp() throws Exception {
		if (filters != null) {
			Preferences.setExplorerMetadataFilters(filters.setMetadataTypes(shown));
		}
		super.cleanUp();
	}

	/**
	 * Opens the custom labels editor from the Explorer's labels node (the Explorer's metadata
	 * filter takes in the custom labels, as its Metadata Filters dialog does); atOnce runs on the
	 * UI thread in the same turn as the editor opens.
	 */
	private void openFromTheNode(Runnable atOnce) throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		filters = Preferences.getExplorerMetadataFilters();
		shown = new ArrayList<>(filters.getMetadataTypes());
		Preferences.setExplorerMetadataFilters(filters.setMetadataTypes(
				Stream.concat(shown.stream(), Stream.of(MetadataType.CustomLabels)).collect(Collectors.toList())));
		connection();
		TreeViewer viewer = explorer();
		node(viewer, "standin", "Metadata");
		call(ExplorerView.getDefault(), "refreshMetadataList");
		// the node's item is rebuilt while the metadata list reloads: it is looked up at each try
		waitFor("the custom labels editor opened from the node", () -> ExplorerMenus.check(() -> ui(() -> {
			TreeItem labels = listedNode(viewer, "standin", "Metadata", "labels");
			MenuItem open = labels == null ? null : menuItem(viewer, labels, "Open Custom Labels Editor");
			if (open != null) {
				select(open);
			}
			if (!(page().getActiveEditor() instanceof CustomLabelsEditor)) {
				return false;
			}
			atOnce.run();
			return true;
		})));
	}

	@Test
	void theOrgsLabelsOpenFromTheCustomLabelsNodeWithTheirTranslationsAndAreValidated() throws Exception {
		openFromTheNode(() -> {});
		List<String> overview = rows("Full Name");
		assertEquals(List.of("Greeting|Hello", "Farewell|Goodbye"), overview.stream().map(r -> String.join("|", Arrays.asList(r.split("\\|", -1)).subList(0, 2))).collect(Collectors.toList()));

		// the Translations page lists a column per language of the org, a missing translation blank
		waitFor("the translations", () -> ExplorerMenus.check(() -> !rows("Key").isEmpty()));
		assertEquals(List.of("Key", "Default Value", "German (de)", "French (fr)"), ui(() -> {
			Table t = find(page().getWorkbenchWindow().getShell(), Table.class, x -> x.getColumnCount() > 1 && "Key".equals(x.getColumn(0).getText()));
			return Arrays.stream(t.getColumns()).map(TableColumn::getText).collect(Collectors.toList());
		}));
		assertEquals(List.of("Greeting|Hello|Hallo|Bonjour", "Farewell|Goodbye|Auf Wiedersehen|"), rows("Key"));

		// Validate Custom Labels marks the label with a missing translation
		command("com.raldefen.realfire.ui.command.ValidateCustomLabels");
		waitFor("the validation's marker", () -> ExplorerMenus.check(() -> markers().size() > 0));
		assertEquals(List.of("Some Translations are missing for key Farewell|CUSTOM_LABELS"), markers());
	}

	/**
	 * A label selected on the Labels page goes along to the Translations page while the
	 * translations still load (their table is not built yet): the switch logs no error (the
	 * workbench logs an exception from the page-changed listener and goes on), and the table comes
	 * once they are loaded.
	 */
	@Test
	void switchingToTranslationsWithALabelSelectedWhileTheyLoadLogsNoError() throws Exception {
		List<String> errors = new CopyOnWriteArrayList<>();
		ILogListener log = (status, plugin) -> {
			if (status.matches(IStatus.ERROR)) {
				errors.add(status.getMessage() + ": " + status.getException());
			}
		};
		String[] translationsPage = new String[1];
		// at once, on the UI thread the loaded translations wait for: the first label clicked on
		// Labels, then the Translations tab
		openFromTheNode(() -> {
			Table table = find(window(), Table.class, t -> t.getColumnCount() > 1 && "Full Name".equals(t.getColumn(0).getText()));
			table.setSelection(0);
			table.notifyListeners(SWT.Selection, new Event());
			CTabFolder tabs = find(window(), CTabFolder.class, f -> f.getItemCount() == 2 && "Translations".equals(f.getItem(1).getText()));
			Event click = new Event();
			click.item = tabs.getItem(1);
			tabs.setSelection(1);
			Platform.addLogListener(log);
			try {
				tabs.notifyListeners(SWT.Selection, click);
			} finally {
				Platform.removeLogListener(log);
			}
			Label status = find(window(), Label.class, l -> l.getText().startsWith("Loading Translations"));
			translationsPage[0] = status == null ? null : status.getText();
		});
		assertEquals("Loading Translations...", translationsPage[0]);
		assertEquals(List.of(), errors);
		waitFor("the translations", () -> ExplorerMenus.check(() -> !rows("Key").isEmpty()));
	}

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
