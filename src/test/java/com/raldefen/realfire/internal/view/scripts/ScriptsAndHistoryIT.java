/*
 * Covers three script views. A script is saved through the Add Saved Script dialog and run on its
 * connection. A query recorded in the execution history is reopened with Enter and executed from
 * the row menu. A standard script is opened with Enter. enterOn serves the last two tests, and
 * gridValues waits for the result grid of SOQL, which lists one opportunity, Tractors. cleanUp
 * closes the results and both views so that later tests start without them.
 */
package com.raldefen.realfire.internal.view.scripts;

import static com.raldefen.realfire.test.Dialogs.showing;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeResultViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridValues;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.view.executionhistory.ExecutionHistoryView2;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

/** Saved scripts (saved through their dialog, run per connection), execution history (re-open and execute a past script), standard scripts. */
public class ScriptsAndHistoryIT extends InWorkbench {
	private static final String SOQL = "select Id, Name from Opportunity where StageName = 'Prospecting'";

	@Override
	public void cleanUp() throws Exception {
		closeResultViews();
		closeViews("com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView", StandardScriptsView.ID);
		super.cleanUp();
	}

	@Test
	void savedScriptRunsOnItsConnection() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		// createScript opens a modal dialog, so it is queued with asyncExec, and the test then
		// finds the dialog by its title instead of waiting on the call.
		Display.getDefault().asyncExec(() -> SavedScriptManager.instance.createScript(connection, SOQL)); // "Save as Script"
		Shell dialog = showing("Add Saved Script");
		ui(() -> find(dialog, Text.class, t -> true).setText("Prospects"));
		press(dialog, "OK");
		// The script exists only after OK is handled. waitForUi polls the manager's list for the
		// connection on the UI thread until one named Prospects appears.
		SavedScript script = waitForUi("the saved script", () -> SavedScriptManager.instance.getScriptsForConnection(connection)
				.stream().filter(s -> "Prospects".equals(s.getName())).findFirst().orElse(null));
		assertEquals(SOQL, script.getText());
		// The object is taken from the from clause of the saved text, so this query gives
		// Opportunity.
		assertEquals("Opportunity", script.getSobject());
		// the explorer's "Run Saved Scripts > Prospects" item
		ui(() -> ExplorerActions.instance.openSavedScripts(connection, List.of(script)));
		assertEquals(List.of("Tractors"), gridValues(SOQL, "Name"));
	}

	@Test
	void executionHistoryReopensAPastQueryInAnEditor() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		connection();
		ExecutionHistoryService.instance.addExecution("standin", SOQL); // as running it records it
		ui(() -> { // the view made at start (Free) shows a notice only
			IViewReference old = page().findViewReference("com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView");
			// The old view is hidden first, so the command creates a fresh view under the
			// Enterprise edition set above.
			if (old != null) {
				page().hideView(old);
			}
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.ShowExecutionHistory", null);
		});
		IViewPart view = ui(() -> page().findView("com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView"));
		Tree tree = waitForUi("the history", () -> {
			// The view is reached through its shell and the ExecutionHistoryView2 widget inside
			// it. The tree counts only once it has at least one row.
			ExecutionHistoryView2 history = find((Composite) view.getSite().getShell(), ExecutionHistoryView2.class, h -> true);
			return history == null ? null : find(history, Tree.class, t -> t.getItemCount() > 0);
		});
		// Column 4 of the history tree holds the script text, so the row is found by the full
		// SOQL.
		QueryEditor editor = enterOn(tree, 4, SOQL);
		assertTrue(ui(() -> editor.getText()).contains(SOQL));

		ExplorerMenus.clickLater(tree, "Execute"); // the row's context menu runs it on the item's connection
		assertEquals(List.of("Tractors"), gridValues(SOQL, "Name"));
	}

	/** Selects the row whose column shows the text, presses Enter on it and gives the query editor it opens. */
	private static QueryEditor enterOn(Tree tree, int column, String text) throws Exception {
		ui(() -> {
			// get throws NoSuchElementException when no row shows the text, which fails the test.
			tree.setSelection(Arrays.stream(tree.getItems()).filter(i -> i.getText(column).equals(text)).findFirst().get());
			// setSelection alone notifies no listener, so a Selection event is sent by hand before
			// the Enter key. That way the key handler sees the row as selected.
			tree.notifyListeners(SWT.Selection, new Event());
			Event enter = new Event();
			enter.keyCode = SWT.CR;
			tree.notifyListeners(SWT.KeyDown, enter);
		});
		// The editor opens afterwards, so the wait returns the active editor only once it is a
		// QueryEditor.
		return waitForUi("the query editor", () -> page().getActiveEditor() instanceof QueryEditor
				? (QueryEditor) page().getActiveEditor() : null);
	}

	/** Query > Standard Scripts lists the scripts shipped with the app; Enter on one opens it in its editor. */
	@Test
	void standardScriptOpensInItsEditor() throws Exception {
		connection();
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.ShowStandardScripts", null));
		IViewPart view = ui(() -> page().findView(StandardScriptsView.ID));
		// The tree counts only once an Active Users row is listed, because the view may show
		// before its scripts are loaded.
		Tree tree = waitForUi("the standard scripts", () -> find((Composite) view.getSite().getShell(), Tree.class,
				t -> Arrays.stream(t.getItems()).anyMatch(i -> i.getText(0).equals("Active Users"))));
		QueryEditor editor = enterOn(tree, 0, "Active Users");
		// The editor's text is polled on the UI thread, since its content may arrive after the
		// editor has been returned.
		waitFor("the script in the editor", () -> ExplorerMenus.check(() -> editor.getText().contains("from User where IsActive = true")));
	}
}
