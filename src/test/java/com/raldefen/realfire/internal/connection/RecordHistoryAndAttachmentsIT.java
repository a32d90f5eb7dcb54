/*
 * Runs a single-Account query in the query editor, then opens record history, attachments and
 * notes from the result grid's context menu and reads the resulting grids through QueryEditorIT
 * helpers. acme() switches to Enterprise before executing, so every test using it runs in a paid
 * edition. The free-edition check calls the service directly instead. cleanUp closes the result
 * views before the inherited clean-up so one test's grids aren't read by the next.
 */
package com.raldefen.realfire.internal.connection;

import static com.raldefen.realfire.test.Dialogs.dialogMessage;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeResultViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.grid;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridMenu;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridValues;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.attachments.AttachmentExportDialog;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;

/**
 * Record history, and attachments and notes, from the "Actions Other" items of the results grid's
 * right-click menu (paid), on the stand-in's history, attachment and note rows of Acme Corporation.
 */
public class RecordHistoryAndAttachmentsIT extends InWorkbench {
	/**
	 * The Id filter leaves exactly one row in the grid, which is why every menu below targets row
	 * 0.
	 */
	private static final String SOQL = "select Id, Name from Account where Id = '0015g00000ACMEAAAA'";

	@Override
	public void cleanUp() throws Exception {
		closeResultViews();
		super.cleanUp();
	}

	/** Acme Corporation's row in the results grid, as the user queries it in a paid edition. */
	private static SoqlDataGrid acme() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		click(openEditor(SOQL), "Execute");
		return grid(SOQL);
	}

	@Test
	void recordHistoryIsPaid() throws Exception {
		SalesforceConnection connection = connection();
		// The action opens a modal message, so it runs through asyncExec. dialogMessage then waits
		// for the text that refuses the feature, since no edition is set here.
		Display.getDefault().asyncExec(() -> UiUtils.createAction("View Record History",
				() -> ConnectionService.instance.showRecordHistory(connection, "Account", List.of("0015g00000ACMEAAAA"))).run());
		dialogMessage("edition does not have \"View Record History\" feature enabled");
	}

	@Test
	void recordHistoryShowsTheRecordsFieldChangesNewestFirst() throws Exception {
		gridMenu(acme(), 0, "Actions Other", "View Record History");
		// gridValues reads the Field column of the grid whose query contains "from
		// AccountHistory".
		List<Object> fields = gridValues("from AccountHistory", "Field");
		// The set comparison ignores order; the list check then pins OwnerId first and "created"
		// last of the four entries.
		assertEquals(Set.of("OwnerId", "Industry", "AnnualRevenue", "created"), Set.copyOf(fields));
		assertEquals(List.of("OwnerId", "created"), List.of(fields.get(0), fields.get(3)));
	}

	@Test
	void attachmentsAndNotesAreShownAndAttachmentsExported() throws Exception {
		SoqlDataGrid grid = acme();
		gridMenu(grid, 0, "Actions Other", "View Attachments");
		assertEquals(List.of("contract.txt", "prices.csv"), gridValues("from Attachment", "Name"));
		gridMenu(grid, 0, "Actions Other", "View Notes");
		assertEquals(List.of("Call with Road Runner"), gridValues("from Note", "Title"));

		// A fresh temporary folder means the file checked below can only come from this export.
		File folder = Files.createTempDirectory("attachments").toFile();
		gridMenu(grid, 0, "Actions Other", "Export Attachments");
		Shell dialog = Dialogs.dialog(AttachmentExportDialog.class);
		ui(() -> find(dialog, FilePathPicker.class, p -> true).setPath(folder.getPath()));
		press(dialog, "OK");
		File contract = new File(folder, "contract.txt");
		// The export finishes after OK returns, so the test waits until contract.txt has content
		// before reading it.
		waitFor("the exported attachment", () -> contract.length() > 0);
		assertEquals("Contract between Acme Corporation and Stand-in Org.\n", Files.readString(contract.toPath()));
	}
}
