/*
 * Drives the upload manifest command end to end. It builds a temporary folder of mixed files,
 * switches to the Enterprise edition, fills the dialog's folder, parent id and extension fields,
 * and presses OK. It then checks the CSV written into that folder and the editor that opens it.
 * Quotes are stripped and the rows are sorted before the comparison, so neither quoting nor the
 * order the generator writes rows in affects the result.
 */
package com.raldefen.realfire.internal.upload;

import static com.raldefen.realfire.test.Dialogs.command;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/**
 * The upload manifest generator writes upload-files.csv for the folder's files that match the
 * extensions and opens it in the CSV editor.
 */
class FileUploadManifestIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void writesTheManifestOfTheMatchingFilesAndOpensIt() throws Exception {
		File folder = Files.createTempDirectory("manifest").toFile();
		Files.writeString(new File(folder, "invoice.pdf").toPath(), "pdf");
		Files.writeString(new File(folder, "Logo.PNG").toPath(), "png");
		Files.writeString(new File(folder, "notes.txt").toPath(), "txt");
		Files.writeString(new File(folder, ".hidden.pdf").toPath(), "hidden");
		new File(folder, "sub").mkdir();
		Files.writeString(new File(folder, "sub/scan.pdf").toPath(), "pdf");

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// The command is queued on the UI thread, so the edition set above is already in force
		// when it runs, and the dialog is then waited for by its class.
		command("com.raldefen.realfire.ui.command.GenerateFileUploadManifestFile");
		Shell dialog = Dialogs.dialog(FileUploadManifestDialog.class);
		ui(() -> {
			find(dialog, FilePathPicker.class, p -> true).setPath(folder.getAbsolutePath());
			// the parent id and the extensions, the texts after the folder picker
			List<Text> texts = new ArrayList<>();
			// The predicate is always false, because add returns true and is negated. So find
			// never reports a match and passes over every Text outside the picker, collecting them
			// into texts in widget order.
			find(dialog, Text.class, t -> !(t.getParent() instanceof FilePathPicker) && !texts.add(t));
			texts.get(0).setText("001000000000001AAA");
			// The leading blank, the upper-case PDF and the missing dot are deliberate: the
			// expected rows still hold .pdf and .PNG files, so the list must be trimmed, matched
			// without case and accepted with or without dots.
			texts.get(1).setText(" .PDF, png");
		});
		press(dialog, "OK");

		File manifest = new File(folder, "upload-files.csv");
		// The file may appear only after the press returns, so it is polled for rather than read
		// at once.
		waitFor("the manifest", manifest::isFile);
		List<String> lines = Files.readAllLines(manifest.toPath());
		assertEquals("Id,Name,ContentType,Body,ParentId", lines.get(0).replace("\"", ""));
		// Sorting uses String order, where upper case comes before lower case. That puts
		// ",Logo.PNG" ahead of ",invoice.pdf" and ",scan.pdf" in the expected list.
		List<String> rows = lines.subList(1, lines.size()).stream().map(l -> l.replace("\"", "")).sorted().collect(Collectors.toList());
		assertEquals(List.of(",Logo.PNG,image/png,Logo.PNG,001000000000001AAA", ",invoice.pdf,application/pdf,invoice.pdf,001000000000001AAA",
				",scan.pdf,application/pdf,sub/scan.pdf,001000000000001AAA"), rows);

		// The editor is matched by both its editor id and its tab name, read on the UI thread
		// through check.
		waitFor("the manifest in the CSV editor", () -> ExplorerMenus.check(() -> {
			for (IEditorReference ref : page().getEditorReferences()) {
				if (ref.getId().equals("com.raldefen.realfire.ui.editor.csveditor.CsvEditor") && ref.getName().equals("upload-files.csv")) {
					return true;
				}
			}
			return false;
		}));
	}
}
