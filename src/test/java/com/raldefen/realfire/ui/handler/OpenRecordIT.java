/*
 * Opens records by id three ways, from the clipboard, from the id prompt and from the results
 * grid's menu, and checks each in a SOQL results view keyed by the record id. Helpers from
 * QueryEditorIT open a query editor, whose connection the commands use, and read grid values.
 * cleanUp closes the results views before the base cleanup, so views from one test cannot satisfy
 * the next.
 */
package com.raldefen.realfire.ui.handler;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.showing;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeResultViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.grid;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridMenu;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridValues;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.test.InWorkbench;

/** A record opened by its id (from the clipboard, typed into the prompt, or the grid's View Record) in its own results view. */
public class OpenRecordIT extends InWorkbench {
	/**
	 * Opened with the record id as its secondary id, so each record gets its own view.
	 */
	private static final String SOQL_RESULTS = "com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView";

	@Override
	public void cleanUp() throws Exception {
		// Results views are closed first, before the base cleanup runs.
		closeResultViews();
		super.cleanUp();
	}

	@Test
	void opensTheRecordWhoseIdIsOnTheClipboard() throws Exception {
		openEditor(""); // the active editor gives the connection
		ui(() -> {
			Clipboard clipboard = new Clipboard(Display.getDefault());
			// The clipboard holds more than the id, so the command has to pick the id out of the
			// surrounding text.
			clipboard.setContents(new Object[] { "x, 0035g00000WILEAAAA" }, new Transfer[] { TextTransfer.getInstance() });
			clipboard.dispose();
		});
		command("com.raldefen.realfire.ui.command.OpenRecordFromClipboard");
		assertEquals(List.of("Wile Coyote"), gridValues("0035g00000WILEAAAA", "Name"));
		// The view must be the one keyed by this record's id.
		assertNotNull(ui(() -> page().findViewReference(SOQL_RESULTS, "0035g00000WILEAAAA")));
	}

	/** The results grid's right-click menu on a reference value offers "View Record <id>", which opens that record. */
	@Test
	void gridMenuOpensTheReferencedRecord() throws Exception {
		String soql = "select Id, Name, OwnerId from Account where Id = '0015g00000ACMEAAAA'";
		click(openEditor(soql), "Execute");
		// Row 0 is the only row; the menu item names the OwnerId value.
		gridMenu(grid(soql), 0, "View Record 0055g00000SALESAAA"); // on the OwnerId cell
		assertEquals(List.of("Sam Sales"), gridValues("0055g00000SALESAAA", "Name"));
	}

	@Test
	void asksForTheIdAndRejectsOneThatIsNoSalesforceId() throws Exception {
		openEditor("");
		command("com.raldefen.realfire.ui.command.OpenRecord");
		Shell prompt = showing("Enter Salesforce Id");
		// An invalid id first: the prompt stays open with an error, so the same shell takes the
		// corrected id.
		ui(() -> find(prompt, Text.class, t -> true).setText("not-an-id"));
		press(prompt, "OK");
		showing("Please enter a valid Salesforce Id");
		ui(() -> find(prompt, Text.class, t -> true).setText("0015g00000INITAAAA"));
		press(prompt, "OK");
		assertEquals(List.of("Initech Bank"), gridValues("0015g00000INITAAAA", "Name"));
	}
}
