/*
 * Opens two views through their workbench commands and checks what they show. The editor files
 * list must name a newly opened query editor by its title, and the standard scripts command must
 * produce its view. show hides any existing instance first, so the command builds a fresh view
 * under the current edition. cleanUp closes both views before the base cleanup runs.
 */
package com.raldefen.realfire.internal.editorfiles;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

/** The editor files list and the standard scripts view, as their commands show them. */
public class EditorFilesIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		closeViews("com.raldefen.realfire.ui.view.editorfiles.EditorFilesView", "com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView");
		super.cleanUp();
	}

	private static IViewPart show(String command, String view) throws Exception {
		return ui(() -> {
			IViewReference old = page().findViewReference(view); // one made before under Free shows a notice only
			if (old != null) {
				page().hideView(old);
			}
			// The command is run with no event, and findView then gives the view, or null if the
			// command did not open it.
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(command, null);
			return page().findView(view);
		});
	}

	@Test
	void editorFilesListShowsTheNewQueryFile() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise); // Essential+
		// The title of the new editor is the name expected in the list.
		QueryEditor editor = openEditor("select Id from Account");
		String file = ui(() -> editor.getTitle());
		IViewPart view = show("com.raldefen.realfire.ui.command.ShowEditorFilesView", "com.raldefen.realfire.ui.view.editorfiles.EditorFilesView");
		waitForUi("the file " + file + " in the list", () -> {
			// The search starts from the site's shell, and the poll returns null until some row's
			// first column equals the title.
			EditorFilesView files = find((Composite) view.getSite().getShell(), EditorFilesView.class, v -> true);
			Tree tree = files == null ? null : find(files, Tree.class, t -> true);
			return tree != null && Arrays.stream(tree.getItems()).anyMatch(i -> i.getText(0).equals(file)) ? tree : null;
		});
	}

	@Test
	void standardScriptsCommandShowsItsView() throws Exception {
		assertNotNull(show("com.raldefen.realfire.ui.command.ShowStandardScripts",
				"com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView"));
	}
}
