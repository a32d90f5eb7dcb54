package com.raldefen.realfire.ui.editor.csveditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;

/** D4: New CSV File opens the CSV editor on the file chosen (not yet there); an existing CSV opens with its rows. */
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
		waitFor("the new file's editor", () -> editorNamed("fresh.csv") != null);
		assertTrue(editorNamed("fresh.csv") instanceof CsvEditor);

		File existing = new File(dir, "accounts.csv");
		Files.writeString(existing.toPath(), "Name,Industry\nAcme,Technology\nGlobex,Energy\n");
		ui(() -> UiUtils.openFileInEditor2(existing.getAbsolutePath()));
		waitFor("the existing file's editor", () -> editorNamed("accounts.csv") != null);
		assertEquals(CsvEditor.class, editorNamed("accounts.csv").getClass());
		assertEquals(false, ui(() -> editorNamed("accounts.csv").isDirty()));
	}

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
