/*
 * Exports the Org Limits table through its Export All... menu entry and the export dialog, then
 * reads the file that was written. exportDialogOfTheOrgLimits opens the table, waits for its rows,
 * and gives the dialog a destination path without an extension. Each test keeps or picks a format,
 * presses OK, and waits for that path with the format's extension added.
 */
package com.raldefen.realfire.internal.common.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** A table's rows exported from its menu through the export dialog. */
class ExportIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void exportsAllRowsOfATableAsJson() throws Exception {
		// A new temporary folder for each test means that no file from another run can end the
		// wait.
		File target = new File(Files.createTempDirectory("export").toFile(), "limits");
		Shell dialog = exportDialogOfTheOrgLimits(target);
		ui(() -> {
			Combo format = find(dialog, Combo.class, c -> List.of(c.getItems()).stream().anyMatch(i -> i.contains("JSON")));
			// Selects the first entry naming JSON by its index. SWT's select does not notify
			// listeners, so the Selection event is sent by hand for the dialog to see the change.
			format.select(List.of(format.getItems()).indexOf(List.of(format.getItems()).stream().filter(i -> i.contains("JSON")).findFirst().get()));
			format.notifyListeners(SWT.Selection, new Event());
		});
		press(dialog, "OK");

		File json = new File(target.getAbsolutePath() + ".json");
		waitFor("the export", json::isFile);
		String text = Files.readString(json.toPath());
		// Either a JSON array or an object is accepted; the two limit names show that rows were
		// written.
		assertTrue(text.trim().startsWith("[") || text.trim().startsWith("{"), text);
		assertTrue(text.contains("Daily Api Requests") && text.contains("Data Storage MB"), text);
	}

	/** CSV, the format the dialog starts with, writes the .csv it names, separated by commas. */
	@Test
	void exportsAllRowsOfATableAsCsv() throws Exception {
		File target = new File(Files.createTempDirectory("export").toFile(), "limits");
		press(exportDialogOfTheOrgLimits(target), "OK");

		File csv = new File(target.getAbsolutePath() + ".csv");
		waitFor("the export", csv::isFile);
		// Checks that no second extension was appended to the name that already ends in .csv.
		assertFalse(new File(csv.getAbsolutePath() + ".tsv").exists(), "no .csv.tsv beside it");
		List<String> lines = Files.readAllLines(csv.toPath());
		assertTrue(lines.stream().anyMatch(l -> l.contains("Daily Api Requests,")), lines.toString());
		// Every line must hold a comma and no tab, so no line was written tab-separated.
		assertTrue(lines.stream().allMatch(l -> l.contains(",") && !l.contains("\t")), lines.toString());
	}

	/** The export dialog of the Org Limits table (Tools > Org Limits, Export Other > Export All...), its destination set. */
	@SuppressWarnings("unchecked")
	private Shell exportDialogOfTheOrgLimits(File target) throws Exception {
		var connection = connection();
		LicenseService.instance.setEdition(ProductEdition.professional);
		ExplorerMenus.click(connection, "Tools", "Org Limits");
		// Waiting for at least four rows makes sure the table has loaded before the export reads
		// it.
		DatatableViewer<Object> table = waitForControl("the limits", DatatableViewer.class, t -> t.getItemCount() >= 4);

		ExplorerMenus.clickLater(table.getTree(), "Export Other", "Export All...");
		Shell dialog = Dialogs.dialog(ExportDataDialog.class);
		ui(() -> find(dialog, FilePathPicker.class, p -> true).setPath(target.getAbsolutePath()));
		return dialog;
	}
}
