package com.raldefen.realfire.ui.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import com.raldefen.realfire.internal.ui.UiUtils;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fieldgroup.FieldGroupManager;
import com.raldefen.realfire.ui.action.QueryFieldsAction;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.soqlexplain.SoqlExplainView2;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.internal.view.sosl.SoslDatagrid;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.preferences.Preferences;

/**
 * Query editor jobs: a new editor from its command, SOQL run from its toolbar into the results grid (and grid
 * edits saved), SOSL, explain plan, bind variables and the explorer's "Query Object" items. Shared helpers
 * for the other query/record tests.
 */
public class QueryEditorIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		closeResultViews();
		super.cleanUp();
	}

	/** Closes the result views a test opened, so the next finds only its own. */
	public static void closeResultViews() throws Exception {
		ui(() -> {
			for (IViewReference view : page().getViewReferences()) {
				if (view.getId().contains("soqlresult") || view.getId().contains("soslresult")
						|| view.getId().contains("soqlexplain")) {
					page().hideView(view);
				}
			}
		});
	}

	/** Closes the views a test showed (they hold tables other tests could take for theirs). */
	public static void closeViews(String... ids) throws Exception {
		ui(() -> {
			for (IViewReference view : page().getViewReferences()) {
				if (Arrays.asList(ids).contains(view.getId())) {
					page().hideView(view);
				}
			}
		});
	}

	/** Opens a new query editor through its command, bound to the stand-in and holding the text. */
	public static QueryEditor openEditor(String text) throws Exception {
		closeResultViews(); // Free allows one results view at a time
		SalesforceConnection connection = connection();
		int before = ui(() -> page().getEditorReferences().length);
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.NewQueryEditor", null));
		waitFor("the query editor", () -> count() > before);
		QueryEditor result = ui(() -> {
			IEditorPart part = page().getActiveEditor();
			QueryEditor editor = (QueryEditor) part;
			editor.setConnection(connection);
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(text);
			return editor;
		});
		waitFor("the editor's connection", () -> {
			try {
				return ui(() -> result.getConnection() == connection);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result;
	}

	private static int count() {
		try {
			return ui(() -> page().getEditorReferences().length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks the nearest toolbar item (by its text) around the editor's text, asynchronously, as the user does. */
	public static void click(IWorkbenchPart editor, String text) throws Exception {
		ToolItem item = ui(() -> {
			for (Composite c = editor.getAdapter(Control.class).getParent(); c != null; c = c.getParent()) {
				ToolBar bar = find(c, ToolBar.class, b -> Arrays.stream(b.getItems()).anyMatch(i -> text.equals(i.getText())));
				if (bar != null) {
					return Arrays.stream(bar.getItems()).filter(i -> text.equals(i.getText())).findFirst().get();
				}
			}
			throw new AssertionError("No toolbar item " + text);
		});
		Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	/** The values of a field in the loaded results grid of a query (part of its text, or the id of the record it shows). */
	public static List<Object> gridValues(String query, String field) throws Exception {
		SoqlDataGrid grid = waitForUi("the results of " + query, () -> find(window(), SoqlDataGrid.class,
				g -> g.isQueryLoaded() && !g.isQueryRunning() && (Dtils.emptyIfNull(g.getQueryState().getSoql()).contains(query)
						|| query.equals(g.getQueryState().getId()))));
		return ui(() -> IntStream.range(0, grid.getQueryState().getRecords().size())
				.mapToObj(row -> grid.getQueryState().getValue(row, field)).collect(Collectors.toList()));
	}

	/** The loaded results grid of a query (part of its text). */
	public static SoqlDataGrid grid(String query) throws Exception {
		gridValues(query, "Id");
		return ui(() -> find(window(), SoqlDataGrid.class, g -> Dtils.emptyIfNull(g.getQueryState().getSoql()).contains(query)));
	}

	/**
	 * Left-clicks a row of the results grid (on its last column), right-clicks it and clicks the item at the path
	 * of the context menu that opens, later on the UI thread's queue (a dialog it opens does not block).
	 */
	public static void gridMenu(SoqlDataGrid grid, int row, String... path) throws Exception {
		Menu[] shown = new Menu[1];
		Listener catcher = e -> shown[0] = e.widget instanceof Menu && shown[0] == null ? (Menu) e.widget : shown[0];
		ui(() -> {
			NatTable table = find(grid, NatTable.class, t -> true);
			int x = table.getStartXOfColumnPosition(table.getColumnCount() - 1) + 2;
			int position = 0;
			while (table.getRowIndexByPosition(position) != row
					|| !table.getRegionLabelsByXY(x, table.getStartYOfRowPosition(position) + 2).hasLabel(GridRegion.BODY)) {
				position++;
			}
			Display.getDefault().addFilter(SWT.Show, catcher);
			for (int button : new int[] { 1, 3 }) {
				Event click = new Event();
				click.x = x;
				click.y = table.getStartYOfRowPosition(position) + 2;
				click.button = button;
				click.count = 1;
				table.notifyListeners(SWT.MouseDown, click);
				if (button == 1) {
					table.notifyListeners(SWT.MouseUp, click);
				}
			}
		});
		try {
			waitFor("the grid's context menu", () -> shown[0] != null);
		} finally {
			ui(() -> Display.getDefault().removeFilter(SWT.Show, catcher));
		}
		ui(() -> {
			Menu menu = shown[0];
			for (int i = 0; i < path.length; i++) {
				menu.notifyListeners(SWT.Show, new Event());
				String text = path[i];
				MenuItem item = Arrays.stream(menu.getItems()).filter(m -> text.equals(m.getText().replace("&", "").replaceAll("\\t.*", "")))
						.findFirst().orElseThrow(() -> new AssertionError("No item " + text + " in the grid's menu"));
				if (i < path.length - 1) {
					menu = item.getMenu();
				} else {
					shown[0].setVisible(false);
					Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
				}
			}
		});
	}

	/** Copy Other > Copy selected Records as CSV, Copy and Copy Other > Copy as Text Table from the grid's menu copy the selected row only. */
	@Test
	void gridMenuCopiesTheSelectedRecords() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise); // Copy Other is paid
		String soql = "select Id, Name from Contact";
		click(openEditor(soql), "Execute");
		List<Object> names = gridValues(soql, "Name");
		List<Object> ids = gridValues(soql, "Id");
		gridMenu(grid(soql), 2, "Copy Other", "Copy selected Records as CSV");
		waitFor("the selected record as CSV", () -> ("Id,Name\n" + ids.get(2) + "," + names.get(2)).equals(clipboard().trim()));
		gridMenu(grid(soql), 1, "Copy");
		waitFor("the selected cell", () -> names.get(1).equals(clipboard().trim()));
		gridMenu(grid(soql), 2, "Copy Other", "Copy as Text Table");
		waitFor("the selected cell as a text table", () -> clipboard().contains((String) names.get(2)) && !clipboard().contains((String) ids.get(0)));
	}

	private static String clipboard() {
		try {
			return Dtils.emptyIfNull(ui(() -> UiUtils.getClipboardText())).replace("\r\n", "\n");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void runsSoqlFromTheEditorToolbarIntoTheResultsGrid() throws Exception {
		QueryEditor editor = openEditor("select Id, Name, Account.Name from Contact");
		click(editor, "Execute");
		List<Object> names = gridValues("select Id, Name, Account.Name from Contact", "Name");
		assertEquals(List.of("Road Runner", "Wile Coyote", "Hank Scorpio", "Peter Gibbons"), names);
		List<Object> accounts = gridValues("select Id, Name, Account.Name from Contact", "Account.Name");
		assertTrue(accounts.contains("Acme Corporation") && accounts.contains("Initech Bank"), accounts.toString());
	}

	/** The value a probe of the window's widgets gives once it is not null (background jobs fill them). */
	public static <T> T waitForUi(String what, java.util.concurrent.Callable<T> probe) throws Exception {
		Object[] found = new Object[1];
		waitFor(what, () -> {
			try {
				found[0] = ui(probe);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		@SuppressWarnings("unchecked")
		T value = (T) found[0];
		return value;
	}

	@Test
	void runsSoslIntoOneTabPerReturnedObject() throws Exception {
		QueryEditor editor = openEditor("find {acme} returning Account(Id, Name), Contact(Id, Name)");
		click(editor, "Execute");
		List<String> tabs = waitForUi("the sosl result tabs", () -> {
			SoslDatagrid grid = find(window(), SoslDatagrid.class, g -> !g.isExecuting());
			CTabFolder folder = grid == null ? null : find(grid, CTabFolder.class, f -> f.getItemCount() > 0);
			return folder == null ? null
					: Arrays.stream(folder.getItems()).map(CTabItem::getText).collect(Collectors.toList());
		});
		assertEquals(List.of("Account (2 Rows)", "Contact (2 Rows)"), tabs);
		// the editor's next search reuses its results view, where the edition would let a second one open
		LicenseService.instance.setEdition(ProductEdition.professional);
		click(editor, "Execute");
		assertEquals(1L, (long) ui(() -> Arrays.stream(page().getViewReferences()).filter(v -> v.getId().contains("soslresult")).count()));
		waitForUi("the search run again", () -> find(window(), SoslDatagrid.class, g -> !g.isExecuting()));
	}

	@Test
	void explainsTheQueryPlanOfTheEditorsSoql() throws Exception {
		QueryEditor editor = openEditor("select Id from Contact where Email like '%acme%'");
		Display.getDefault().asyncExec(() -> editor.executeQueryExplain());
		String[] row = waitForUi("the query plan", () -> {
			SoqlExplainView2 view = find(window(), SoqlExplainView2.class, v -> !v.isLoading());
			Tree tree = view == null ? null : find(view, Tree.class, t -> t.getItemCount() > 0);
			if (tree == null) {
				return null;
			}
			TreeItem item = tree.getItem(0);
			return IntStream.range(0, tree.getColumnCount()).mapToObj(item::getText).toArray(String[]::new);
		});
		assertEquals("Contact", row[row.length - 1], Arrays.toString(row));
		assertEquals("2", row[1], "cardinality: " + Arrays.toString(row));
		// the object's cardinality counts every contact, at least the org's 4
		assertTrue(Integer.parseInt(row[row.length - 2]) >= 4, "object cardinality: " + Arrays.toString(row));
	}

	@Test
	void bindVariablesAreAskedForAndPutIntoTheQuery() throws Exception {
		// a paid feature; set as the toolbar's Options > Bind Variables item sets it
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		Preferences.setSoqlQueryOptions(Preferences.getSoqlQueryOptions().setBindVars(true));
		try {
			// :last is also the start of :lastü, which keeps its own value.
			QueryEditor editor = openEditor("select Id, Name from Contact where LastName in (:last, :lastü)");
			click(editor, "Execute");
			Shell dialog = shell("Specify the Bind Values");
			ui(() -> {
				assertEquals(":last", find(dialog, Label.class, l -> true).getText());
				find(dialog, Combo.class, c -> true).setText("'Coyote'");
				find(dialog, Combo.class, c -> c.getText().isEmpty()).setText("'Runner'");
			});
			press(dialog, "OK");
			assertEquals(List.of("Road Runner", "Wile Coyote"), gridValues("select Id, Name from Contact where LastName in ('Coyote', 'Runner')", "Name"));
		} finally {
			Preferences.setSoqlQueryOptions(Preferences.getSoqlQueryOptions().setBindVars(false));
		}
	}

	/** Hank Scorpio's phone as the stand-in holds it. */
	private static Object storedPhone(SalesforceConnection connection) {
		SoqlQueryState state = new SoqlQueryState(connection, "select Phone from Contact where Id = '0035g00000HANKAAAA'");
		return connection.queryAllSoqlState(state, new NullProgressMonitor()).getRecords().get(0).getValue("Phone");
	}

	@Test
	void gridEditsAreSavedToTheOrgAndBlankTextClearsAField() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise); // editing is paid
		SalesforceConnection connection = connection();
		String soql = "select Id, Name, Phone from Contact where Id = '0035g00000HANKAAAA'";
		click(openEditor(soql), "Execute");
		gridValues(soql, "Name");
		SoqlDataGrid grid = ui(() -> find(window(), SoqlDataGrid.class, g -> soql.equals(g.getQueryState().getSoql())));
		for (String phone : new String[] { "555-0142", " " }) {
			ui(() -> grid.updateFieldValue(0, "Phone", phone)); // as the cell editor commits
			Display.getDefault().asyncExec(() -> grid.saveChanges(new NullProgressMonitor(), true)); // Save
			press(shell("Save changes?"), "Yes");
			waitFor("the saved phone " + phone, () -> java.util.Objects.equals(phone.isBlank() ? null : phone, storedPhone(connection)));
		}
	}

	/** Closing a results view with unsaved edits, Save, then No to the server save: the view stays open with its edits. */
	@Test
	void resultsViewWithUnsavedEditsStaysOpenWhenItsSaveIsDeclined() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise); // editing is paid
		String soql = "select Id, Name, Phone from Contact where Id = '0035g00000HANKAAAA'";
		click(openEditor(soql), "Execute");
		gridValues(soql, "Name");
		SoqlDataGrid grid = ui(() -> find(window(), SoqlDataGrid.class, g -> soql.equals(g.getQueryState().getSoql())));
		ui(() -> grid.updateFieldValue(0, "Phone", "555-0199")); // as the cell editor commits
		IViewReference view = ui(() -> Arrays.stream(page().getViewReferences()).filter(v -> v.getId().contains("soqlresult")).findFirst().get());
		java.util.concurrent.atomic.AtomicBoolean closing = new java.util.concurrent.atomic.AtomicBoolean(true);
		Display.getDefault().asyncExec(() -> { PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(view); closing.set(false); }); // the view's close button
		press(shell("Save Resource"), "Save");
		press(shell("Save changes?"), "No");
		waitFor("the close to end", () -> !closing.get());
		assertTrue(ui(() -> Arrays.asList(page().getViewReferences()).contains(view) && grid.isDirty()), "the unsaved edits were closed");
		ui(() -> grid.revertChanges());
	}

	@Test
	void queryObjectMenuPutsTheFieldGroupsQueryIntoAnEditor() throws Exception {
		SalesforceConnection connection = connection();
		// the explorer's "Query Object > All Custom Fields" item on Invoice__c
		ui(() -> new QueryFieldsAction("All Custom Fields", connection.getSobjectSummary("Invoice__c"),
				FieldGroupManager.allCustomFields).run());
		QueryEditor editor = waitForUi("the query editor", () -> page().getActiveEditor() instanceof QueryEditor
				? (QueryEditor) page().getActiveEditor() : null);
		waitFor("the query", () -> {
			try {
				return ui(() -> editor.getText()).contains("from Invoice__c");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("select Account__c, Due_Date__c, Status__c, Total__c from Invoice__c;", ui(() -> editor.getText().trim()));
	}

	@Test
	void showQueryEditorReopensTheLatestQueryFile() throws Exception {
		QueryEditor first = openEditor("select Id from Opportunity");
		String file = ui(() -> first.getTitle());
		ui(() -> {
			first.doSave(new NullProgressMonitor());
			page().closeAllEditors(false);
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.ShowQueryEditor", null);
		});
		QueryEditor reopened = waitForUi("the reopened editor", () -> page().getActiveEditor() instanceof QueryEditor
				? (QueryEditor) page().getActiveEditor() : null);
		assertEquals(file, ui(() -> reopened.getTitle()));
		assertEquals("select Id from Opportunity", ui(() -> reopened.getText()));
	}
}
