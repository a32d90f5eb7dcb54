/*
 * Creates, edits and uses a field group for Account through the explorer's Query Object submenu.
 * The group is named in the dialog's text field, and its fields are entered one per line. The
 * final check expects Indus* to bring in Industry. After the edit adds AnnualRevenue, choosing the
 * group opens a query editor whose SOQL must contain all the fields.
 */
package com.raldefen.realfire.internal.fieldgroup;

import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.ExplorerMenus.explorer;
import static com.raldefen.realfire.test.ExplorerMenus.menuItem;
import static com.raldefen.realfire.test.ExplorerMenus.node;
import static com.raldefen.realfire.test.ExplorerMenus.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fieldgroup.model.FieldGroupEditorDialog;
import com.raldefen.realfire.test.InWorkbench;

/** A field group made and edited from the object's Query Object menu is offered there and queries its fields. */
class FieldGroupsIT extends InWorkbench {

	@Test
	void fieldGroupMadeAndEditedInTheQueryObjectMenuQueriesItsFields() throws Exception {
		SalesforceConnection con = connection();
		TreeViewer viewer = explorer();
		TreeItem account = node(viewer, "standin", "Objects", "Account");
		// later is used because the menu action opens a modal dialog.
		later(() -> select(menuItem(viewer, account, "Query Object", "New Field Group")));
		Shell shell = dialog(FieldGroupEditorDialog.class);
		ui(() -> {
			// The first Text takes the group name, and the SourceEditor holds one field pattern
			// per line.
			find(shell, Text.class, t -> true).setText("Key fields");
			find(shell, SourceEditor.class, t -> true).setText("Name\nIndus*");
		});
		press(shell, "OK");
		// Once OK is pressed, the manager must list the group for this connection and object.
		assertTrue(FieldGroupManager.INSTANCE.listFieldGroups(con, "Account").stream()
				.anyMatch(g -> g.getName().equals("Key fields")));

		later(() -> select(menuItem(viewer, account, "Query Object", "Edit Field Group", "Key fields")));
		Shell edit = dialog(FieldGroupEditorDialog.class);
		// The edit dialog opens with the stored lines unchanged.
		assertEquals("Name\nIndus*", ui(() -> find(edit, SourceEditor.class, t -> true).getText2()));
		ui(() -> find(edit, SourceEditor.class, t -> true).setText("Name\nIndus*\nAnnualRevenue"));
		press(edit, "OK");

		// Choosing the group by name opens the query editor, and the wait below polls until an
		// editor is active.
		ui(() -> select(menuItem(viewer, account, "Query Object", "Key fields")));
		waitFor("the query editor", () -> {
			try {
				return ui(() -> page().getActiveEditor() != null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		IEditorPart editor = ui(() -> page().getActiveEditor());
		assertEquals("QueryEditor", editor.getClass().getSimpleName());
		org.eclipse.jface.text.IDocument doc = ui(() -> ((org.eclipse.ui.texteditor.ITextEditor) editor).getDocumentProvider()
				.getDocument(editor.getEditorInput()));
		// Runs of whitespace collapse to single spaces so the pattern matches across the editor's
		// line breaks.
		String soql = doc.get().replaceAll("\\s+", " ");
		assertTrue(soql.matches("(?i).*select .*Name.* from Account.*") && soql.contains("Industry") && soql.contains("AnnualRevenue"), soql);
	}
}
