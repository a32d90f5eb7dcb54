package com.raldefen.realfire.ui.editor.objecteditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.columns.ParentFieldsPanel;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.test.InWorkbench;

/** The object editor of Account (tabs by edition, fields, child relationships, record count, closing). */
class ObjectEditorIT extends InWorkbench {

	/**
	 * Polls until the active editor is an ObjectEditor, then returns the visible tab folder that
	 * has a Record Count tab, which sets it apart from other tab folders in the window; it returns
	 * null if no folder matches.
	 */
	private CTabFolder open(SalesforceConnection con, String object) throws Exception {
		ui(() -> ExplorerActions.instance.openObject(con, object));
		waitFor("the object editor", () -> {
			try {
				return ui(() -> page().getActiveEditor() instanceof ObjectEditor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return ui(() -> find(page().getWorkbenchWindow().getShell(), CTabFolder.class,
				f -> f.isVisible() && Arrays.stream(f.getItems()).anyMatch(i -> i.getText().equals("Record Count"))));
	}

	/**
	 * setSelection alone fires no event, so a Selection event whose item is the tab is also sent;
	 * listeners that fill a page on a click then run too. get() throws if no tab has the label.
	 */
	private static Composite tab(CTabFolder folder, String label) throws Exception {
		return ui(() -> {
			CTabItem item = Arrays.stream(folder.getItems()).filter(i -> i.getText().equals(label)).findFirst().get();
			folder.setSelection(item);
			Event e = new Event();
			e.item = item;
			folder.notifyListeners(SWT.Selection, e);
			return (Composite) item.getControl();
		});
	}

	private static List<String> rows(Composite page) throws Exception {
		return ui(() -> {
			List<String> texts = new ArrayList<>();
			List<Tree> trees = new ArrayList<>();
			// ArrayList.add always returns true, so the predicate is always false: find walks the
			// whole page, collects every Tree and returns null.
			find(page, Tree.class, t -> !trees.add(t));
			for (Tree t : trees) {
				for (TreeItem i : t.getItems()) {
					// A tree without columns reports zero columns but still has text at index 0,
					// so each item gives at least one entry; with three columns, each top-level
					// item gives three. Nested items are not read.
					for (int c = 0; c < Math.max(1, t.getColumnCount()); c++) {
						texts.add(i.getText(c));
					}
				}
			}
			return texts;
		});
	}

	@Test
	void accountEditorShowsFieldsChildRelationshipsAndAccurateRecordCount() throws Exception {
		SalesforceConnection con = connection();
		CTabFolder folder = open(con, "Account");
		assertEquals("Overview, Fields, Parent/Child, Record Count, View Data",
				ui(() -> Arrays.stream(folder.getItems()).map(CTabItem::getText).collect(Collectors.joining(", "))));

		Composite fields = tab(folder, "Fields");
		waitFor("Account's fields", () -> {
			try {
				return rows(fields).containsAll(List.of("Industry", "AnnualRevenue", "ParentId"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		Composite parentChild = tab(folder, "Parent/Child");
		waitFor("Account's child relationships", () -> {
			try {
				List<String> r = rows(parentChild);
				return r.stream().anyMatch(s -> s.contains("Contact")) && r.stream().anyMatch(s -> s.contains("Opportunit"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});

		int accounts = con.querySoql("select Id from Account", new NullProgressMonitor()).getRecords().size();
		Composite count = tab(folder, "Record Count");
		ui(() -> {
			// The button is matched by its text or either tooltip form; get() fails the test if
			// none matches.
			ToolItem accurate = Arrays.stream(find(count, ToolBar.class, t -> true).getItems())
					.filter(i -> "Refresh Accurate".equals(i.getText()) || "Refresh Accurate".equals(i.getToolTipText())
							|| (i.getToolTipText() != null && i.getToolTipText().startsWith("Refresh accurate")))
					.findFirst().get();
			accurate.notifyListeners(SWT.Selection, new Event());
		});
		Text text = ui(() -> find(count, Text.class, t -> true));
		// The count is filled in after a background query, so the text is polled until it starts
		// with the fixed prefix.
		waitFor("the record count", () -> {
			try {
				return ui(() -> text.getText()).startsWith("Object has ");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// For example, with 5 accounts the text must start with "Object has 5 records".
		assertTrue(ui(() -> text.getText()).startsWith("Object has " + accounts + " records"), ui(() -> text.getText()));

		// closing the editor drops the subscriptions of the panels inside its pages too
		List<?> ids = (List<?>) field(field(ui(() -> find(parentChild, ParentFieldsPanel.class, p -> true)), "subs"), "ids");
		closeEditorUnsubscribes(ids, EventType.Sobject_Refreshed);
	}

	@Test
	void paidEditionsAddTheirTabs() throws Exception {
		SalesforceConnection con = connection();
		// The enterprise edition is set before opening so the editor builds its extra tabs.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		CTabFolder folder = open(con, "Contact");
		assertEquals("Overview, Fields, Parent/Child, Record Count, View Data, Search Data, List Views, Object Limits, "
				+ "Record Types, Triggers, Validation Rules, Page Layouts",
				ui(() -> Arrays.stream(folder.getItems()).map(CTabItem::getText).collect(Collectors.joining(", "))));
	}
}
