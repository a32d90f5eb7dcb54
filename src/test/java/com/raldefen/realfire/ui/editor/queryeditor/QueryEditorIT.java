package com.raldefen.realfire.ui.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.test.InWorkbench;

/** Q1 + Q2: a new query editor from its command, a query run from its toolbar, the records in the results grid. */
public class QueryEditorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/** Opens a new query editor through its command, bound to the stand-in and holding the text. */
	public static QueryEditor openEditor(String text) throws Exception {
		SalesforceConnection connection = connection();
		int before = ui(() -> page().getEditorReferences().length);
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.NewQueryEditor", null));
		waitFor("the query editor", () -> count() > before);
		return ui(() -> {
			IEditorPart part = page().getActiveEditor();
			QueryEditor editor = (QueryEditor) part;
			editor.setConnection(connection);
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set(text);
			return editor;
		});
	}

	private static int count() {
		try {
			return ui(() -> page().getEditorReferences().length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Clicks a toolbar item (by its text) of the workbench window asynchronously, as the user does. */
	public static void click(String text) throws Exception {
		ToolItem item = ui(() -> {
			Composite shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			ToolBar bar = find(shell, ToolBar.class,
					b -> Arrays.stream(b.getItems()).anyMatch(i -> text.equals(i.getText())));
			return Arrays.stream(bar.getItems()).filter(i -> text.equals(i.getText())).findFirst().get();
		});
		Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
	}

	/** The values of a field in the loaded results grid. */
	public static List<Object> gridValues(String field) throws Exception {
		SoqlDataGrid[] grid = new SoqlDataGrid[1];
		waitFor("the results grid", () -> {
			try {
				grid[0] = ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						SoqlDataGrid.class, g -> g.isQueryLoaded() && !g.isQueryRunning()));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return grid[0] != null;
		});
		return ui(() -> grid[0].getQueryState().getRecords().stream().map(r -> r.getValue(field))
				.collect(Collectors.toList()));
	}

	@Test
	void runsSoqlFromTheEditorToolbarIntoTheResultsGrid() throws Exception {
		openEditor("select Id, Name, Account.Name from Contact");
		click("Execute");
		Thread.sleep(3000);
		ui(() -> { for (org.eclipse.swt.widgets.Shell sh : Display.getDefault().getShells()) { System.out.println("SHELL " + sh.getText() + " " + sh.isVisible());
			find(sh, org.eclipse.swt.widgets.Label.class, l -> { System.out.println("  LABEL " + l.getText()); return false; }); } });
		List<Object> names = gridValues("Name");
		assertEquals(List.of("Road Runner", "Wile Coyote", "Hank Scorpio", "Peter Gibbons"), names);
		List<Object> accounts = gridValues("Account.Name");
		assertTrue(accounts.contains("Acme Corporation") && accounts.contains("Initech Bank"), accounts.toString());
		assertTrue(ui(() -> page().findViewReference(
				"com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView", "1") != null), "results view");
	}
}
