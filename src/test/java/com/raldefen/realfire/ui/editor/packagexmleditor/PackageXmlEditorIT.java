/*
 * Opens a package.xml from disk through the local file handler and checks which editor the edition
 * gives. Under professional it is the package.xml editor; with no edition set it is the metadata
 * XML editor. In the paid case it reaches the editor's inner widget by reflection, adds a member,
 * saves, and reads the file back from disk. It also checks the NewPackageXml command both ways:
 * refused with a dialog and no new editor when free, and opening a new, error-free package.xml
 * editor under enterprise.
 */
package com.raldefen.realfire.ui.editor.packagexmleditor;

import static com.raldefen.realfire.test.Dialogs.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.metadataxmleditor.MetadataXmlEditor;
import com.raldefen.realfire.ui.handler.RealfireOpenLocalFileHandler;

/** A package.xml opened (paid: package.xml editor, free: metadata XML editor), edited and saved; New package.xml. */
class PackageXmlEditorIT extends InWorkbench {
	/**
	 * Runs the base cleanUp after every test, so editors and dialogs a test left open do not reach
	 * the next one.
	 */
	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/**
	 * Reads the private field "widget" of the UI editor through the base class's field helper. The
	 * inner editor shares the outer one's simple name, so it is written fully qualified.
	 */
	static com.raldefen.realfire.internal.packagexml.PackageXmlEditor widget(PackageXmlEditor editor) throws Exception {
		return (com.raldefen.realfire.internal.packagexml.PackageXmlEditor) field(editor, "widget");
	}

	@Test
	void paidEditionEditsAndSavesThePackageXml() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.professional);
		File file = packageXml();
		IEditorPart editor = ui(() -> {
			new RealfireOpenLocalFileHandler().openFileInEditor(file.getPath(), false);
			return page().getActiveEditor();
		});
		assertTrue(editor instanceof PackageXmlEditor, editor.getClass().getName());
		var widget = widget((PackageXmlEditor) editor);
		// The resource index is keyed as type, hyphen, member. "ApexClass-HelloWorld" is the
		// member already in the file from packageXml().
		assertTrue(ui(() -> widget.getResourceIndex().containsKey("ApexClass-HelloWorld")));
		ui(() -> widget.addResource("ApexClass", "HelloWorldTest", true));
		// The addition must mark the editor dirty before the save, or doSave would have nothing to
		// write.
		assertTrue(ui(() -> editor.isDirty()));
		ui(() -> editor.doSave(new NullProgressMonitor()));
		// The file is read from disk, not from the editor, so the check proves the save reached
		// the file and kept the old member.
		String saved = Files.readString(file.toPath());
		assertTrue(saved.contains("<members>HelloWorld</members>") && saved.contains("<members>HelloWorldTest</members>"), saved);
	}

	@Test
	void freeEditionOpensTheMetadataXmlEditorAndRefusesNew() throws Exception {
		// No edition is set, so the file is expected to open in the metadata XML editor, not the
		// package.xml editor.
		File file = packageXml();
		IEditorPart editor = ui(() -> {
			new RealfireOpenLocalFileHandler().openFileInEditor(file.getPath(), false);
			return page().getActiveEditor();
		});
		assertTrue(editor instanceof MetadataXmlEditor, editor.getClass().getName());
		// The number of open editors is taken before the command, so the end of the test can prove
		// that none was added.
		int before = ui(() -> page().getEditorReferences().length);
		command("com.raldefen.realfire.ui.command.NewPackageXml");
		// the licence refusal is shown in a dialog of its own and no editor opens
		waitFor("the refusal dialog", () -> {
			try {
				// Any visible shell other than the workbench window counts as the refusal dialog.
				return ui(() -> java.util.Arrays.stream(org.eclipse.swt.widgets.Display.getDefault().getShells())
						.filter(s -> s.isVisible() && s != window()).count()) > 0;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals(before, (int) ui(() -> page().getEditorReferences().length));
	}

	@Test
	void newPackageXmlOpensANewFile() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.NewPackageXml");
		waitFor("the new package.xml editor", () -> {
			try {
				return ui(() -> page().getActiveEditor() instanceof PackageXmlEditor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		IEditorPart editor = ui(() -> page().getActiveEditor());
		// a new file starts empty, with no error shown
		assertEquals(0L, (long) ui(() -> java.util.Arrays.stream(org.eclipse.swt.widgets.Display.getDefault().getShells())
				.filter(s -> s.isVisible() && find(s, org.eclipse.swt.custom.StyledText.class,
						t -> t.getText().contains("Could not read Package")) != null).count()));
		assertTrue(editor instanceof PackageXmlEditor, editor.getClass().getName());
		// The title of a new file only has to contain "package"; the full name is not checked.
		assertTrue(editor.getTitle().contains("package"), editor.getTitle());
	}
}
