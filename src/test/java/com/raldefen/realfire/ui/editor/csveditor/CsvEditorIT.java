/*
 * Checks the CSV editor in two ways: opening files, and duplicating a record while a search
 * filters the grid. A new file is opened through the NewCsvFile command and an existing one
 * through openFileInEditor2. Open editors are found by their tab name through editorNamed. The
 * grid's data model is reached by reflection through its dataModel field, so the test can watch
 * all rows and visible rows directly. The enterprise edition is set at the start of each test.
 */
package com.raldefen.realfire.ui.editor.csveditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import java.util.List;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.editor.csveditor2.CsvDocument;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** New CSV File opens the CSV editor on the file chosen (not yet there); an existing CSV opens with its rows. */
class CsvEditorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void newAndExistingCsvFilesOpenInTheCsvEditor() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		File dir = Files.createTempDirectory("csv").toFile();
		File fresh = new File(dir, "fresh.csv");
		// what the command does after the save dialog gave this path
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.command.NewCsvFile", new FileStoreEditorInput(new LocalFile(fresh))));
		// The editor may appear after the command returns, so its tab is polled by name before the
		// type is checked.
		waitFor("the new file's editor", () -> editorNamed("fresh.csv") != null);
		assertTrue(editorNamed("fresh.csv") instanceof CsvEditor);

		File existing = new File(dir, "accounts.csv");
		Files.writeString(existing.toPath(), "Name,Industry\nAcme,Technology\nGlobex,Energy\n");
		ui(() -> UiUtils.openFileInEditor2(existing.getAbsolutePath()));
		waitFor("the existing file's editor", () -> editorNamed("accounts.csv") != null);
		assertEquals(CsvEditor.class, editorNamed("accounts.csv").getClass());
		// A freshly opened existing file must not be dirty: reading its header and two rows must
		// not count as a change.
		assertEquals(false, ui(() -> editorNamed("accounts.csv").isDirty()));
	}

	/** A record duplicated while a search shows only it is saved right beside it, not at the top of the file. */
	@Test
	void aRecordDuplicatedInASearchIsSavedBesideIt() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		File file = new File(Files.createTempDirectory("csv").toFile(), "dup.csv");
		Files.writeString(file.toPath(), "Name,Industry\nAcme,Technology\nGlobex,Energy\nInitech,Software\n");
		ui(() -> UiUtils.openFileInEditor2(file.getAbsolutePath()));
		waitFor("the file's editor", () -> editorNamed("dup.csv") != null);
		var grid = waitForControl("the grid", com.raldefen.realfire.internal.editor.csveditor2.CsvEditor.class, g -> true);
		// The grid's data model is read from its field; getRows holds all records and
		// getVisibleRows only those the search lets through.
		CsvDocument doc = (CsvDocument) field(grid, "dataModel");
		// Three rows for the three data lines; the header line is not counted as a record.
		waitFor("the rows", () -> doc.getRows().size() == 3);
		ui(() -> Dialogs.type(find(grid, Text.class, t -> "Search".equals(t.getMessage())), "Globex"));
		// Typing Globex in the Search box leaves one visible row, so row 0 of the grid is Globex,
		// not the file's first record.
		waitFor("the search", () -> doc.getVisibleRows().size() == 1);
		ui(() -> ((TablePanel) field(grid, "grid")).selectRow(0));
		ui(() -> ExplorerMenus.toolItem(grid, "Duplicates selected records").notifyListeners(SWT.Selection, new Event()));
		// The row count grows from 3 to 4 once the copy is added.
		waitFor("the copy", () -> doc.getRows().size() == 4);
		ui(() -> page().saveEditor(editorNamed("dup.csv"), false));
		waitFor("the save", () -> !doc.isDirty());
		// The copy must sit directly after Globex; a copy placed at the top would put
		// Globex,Energy before Acme,Technology instead.
		assertEquals(List.of("Name,Industry", "Acme,Technology", "Globex,Energy", "Globex,Energy", "Initech,Software"),
				Files.readAllLines(file.toPath()));
	}

	/**
	 * Finds an open editor by its tab name, restoring it if needed through getEditor(true), and
	 * returns null when none matches, which the waits take to mean not yet open. Checked
	 * exceptions are wrapped unchecked so the method can be called inside waitFor lambdas.
	 */
	private static IEditorPart editorNamed(String name) {
		try {
			return ui(() -> {
				for (var ref : page().getEditorReferences()) {
					if (ref.getName().equals(name)) {
						return ref.getEditor(true);
					}
				}
				return null;
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
