/*
 * Checks the explorer's paid record tools by opening each one through ExplorerActions and driving
 * its widgets. View Records picks record ids out of free text, Search Data lists its matches per
 * object, and the parent/child browser lists the root records. Each test sets the enterprise
 * edition and takes the connection first. enter types into the tool's first Text and sends Enter.
 * Result lookups return null until the widgets are filled, which keeps waitForUi waiting.
 */
package com.raldefen.realfire.internal.ui;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridValues;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.globalsearch.GlobalSearchWidget;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.parentchildbrowser.ParentChildTreeView;
import com.raldefen.realfire.internal.recordview.RecordIdsPanel;
import com.raldefen.realfire.internal.view.sosl.SoslDatagrid;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** The explorer's record tools (paid): View Records, Search Data, Browse Parents/Children. */
public class RecordToolsIT extends InWorkbench {

	/** Types into the tool's text field and presses Enter there. */
	private static void enter(Composite tool, String text) throws Exception {
		ui(() -> {
			// The tool's first Text is taken as its input field.
			Text field = find(tool, Text.class, t -> true);
			field.setText(text);
			// The KeyDown carries both keyCode SWT.CR and character '\r', so a listener that
			// checks either one sees Enter.
			Event e = new Event();
			e.keyCode = SWT.CR;
			e.character = '\r';
			field.notifyListeners(SWT.KeyDown, e);
		});
	}

	@Test
	void viewRecordsShowsTheRecordsOfTheIdsInPastedTextByObject() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		ui(() -> ExplorerActions.instance.openSecuritySettings(connection)); // the "View Records" item
		RecordIdsPanel panel = waitForUi("the View Records editor", () -> find(window(), RecordIdsPanel.class, p -> true));
		// The ids sit among ordinary words and punctuation, so they must be picked out of the
		// text; the grids below are matched by the text of their queries.
		enter(panel, "Road 0035g00000ROADAAAA, his firm 0015g00000ACMEAAAA.");
		assertEquals(List.of("Road Runner"), gridValues("from Contact where id in", "Name"));
		assertEquals(List.of("Acme Corporation"), gridValues("from Account where id in", "Name"));
	}

	@Test
	void searchDataShowsTheSoslMatchesByObject() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		ui(() -> ExplorerActions.instance.openKeySettings(connection)); // the "Search Data" item
		GlobalSearchWidget widget = waitForUi("the Search Data editor", () -> find(window(), GlobalSearchWidget.class, p -> true));
		enter(widget, "acme");
		// Tabs read as Object (n Rows) and are sorted, so the order in which they open does not
		// matter.
		assertEquals(List.of("Account (2 Rows)", "Contact (2 Rows)"), resultTabs(widget));

		// Account picked, then the picker opened again and confirmed unchanged: the search keeps to Account
		pickSearchObjects("Account");
		// Called with no names, which must leave the earlier pick of Account in place when OK is
		// pressed.
		pickSearchObjects();
		enter(widget, "acme");
		assertEquals(List.of("Account (2 Rows)"), resultTabs(widget));
	}

	private static List<String> resultTabs(GlobalSearchWidget widget) throws Exception {
		return waitForUi("the search results", () -> {
			SoslDatagrid grid = find(widget, SoslDatagrid.class, g -> true);
			// A null at any step means the grid or its tabs are not there yet, so the wait goes
			// on.
			CTabFolder folder = grid == null ? null : find(grid, CTabFolder.class, f -> f.getItemCount() > 0);
			return folder == null ? null
					: Arrays.stream(folder.getItems()).map(CTabItem::getText).sorted().collect(Collectors.toList());
		});
	}

	/** Opens the Search Objects picker from its tool item, checks the objects and presses OK, as the user does. */
	private static void pickSearchObjects(String... names) throws Exception {
		ToolItem select = ui(() -> ExplorerMenus.toolItem(window(), "Search Objects"));
		// The selection is sent asynchronously because the picker it opens is modal; this thread
		// then finds the dialog by its class.
		ui(() -> Display.getDefault().asyncExec(() -> select.notifyListeners(SWT.Selection, new Event())));
		Shell picker = Dialogs.dialog(ObjectPickerDialog.class);
		// The picker fills its tree after it opens, so the checks wait for a tree that has items.
		waitFor("the objects to pick", () -> ExplorerMenus.check(() -> find(picker, Tree.class, t -> t.getItemCount() > 0) != null));
		ui(() -> ExplorerMenus.checkItems(find(picker, Tree.class, t -> t.getItemCount() > 0), names));
		press(picker, "OK");
	}

	@Test
	void parentChildBrowserShowsTheRootRecords() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		// as the grid's "Browse Parents/Children" passes the selected records
		ui(() -> ExplorerActions.instance.openParentChildBrowser(connection, List.of("0015g00000ACMEAAAA")));
		Tree tree = waitForUi("the root group", () -> {
			ParentChildTreeView view = find(window(), ParentChildTreeView.class, v -> true);
			return view == null ? null : find(view, Tree.class, t -> t.getItemCount() > 0);
		});
		// Root records are grouped under a node named with a plural label and the object name.
		assertEquals("Accounts (Account)", ui(() -> tree.getItem(0).getText()));
		ui(() -> { // the user opens the group
			// setExpanded does not itself send SWT.Expand, so the event a user's click would send
			// is raised by hand first.
			Event e = new Event();
			e.item = tree.getItem(0);
			tree.notifyListeners(SWT.Expand, e);
			tree.getItem(0).setExpanded(true);
		});
		String records = waitForUi("the root record", () -> {
			String texts = Arrays.stream(tree.getItem(0).getItems()).map(TreeItem::getText).collect(Collectors.joining("|"));
			// Blank labels or a Loading... entry mean the children are not in yet, and the null
			// result keeps the wait going.
			return texts.replace("|", "").isEmpty() || texts.contains("Loading...") ? null : texts;
		});
		assertTrue(records.contains("Acme Corporation"), records);
	}
}
