/*
 * Runs the Search Schema command through the handler service and works the editor that opens. The
 * test picks the connection, types "Name" into the second history combo, starts the search
 * asynchronously and confirms the retrieve-details prompt. It then polls the result table until
 * fields from two objects appear. A second test sets the free edition and expects a licence dialog
 * and no search editor.
 */
package com.raldefen.realfire.ui.editor.searchfields;

import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.MessageDisplayDialog;
import com.raldefen.realfire.test.InWorkbench;

/** Search Schema finds fields across the stand-in's objects; a paid feature. */
class SearchSchemaIT extends InWorkbench {

	/**
	 * The command id used by both tests.
	 */
	private static final String COMMAND = "com.raldefen.realfire.ui.command.SearchSchema";

	/**
	 * Returns whatever executeCommand returns; the tests do not use the result.
	 */
	private static Object run() throws Exception {
		return ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(COMMAND, null));
	}

	@Test
	void findsFieldsByApiNameAcrossObjects() throws Exception {
		SalesforceConnection con = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		run();
		// The editor area is taken as the parent of the first visible ConnectionCombo in the
		// window.
		Composite editor = ui(() -> (Composite) find(page().getWorkbenchWindow().getShell(), ConnectionCombo.class,
				c -> c.isVisible()).getParent());
		ui(() -> {
			find(editor, ConnectionCombo.class, c -> true).setSelectedConnection(con);
			List<Combo> combos = new ArrayList<>();
			// ArrayList.add returns true, so the predicate is always false and find visits every
			// combo, collecting them all.
			find(editor, Combo.class, c -> !combos.add(c) && false);
			// skip(1) picks the second HistoryCombo, which receives the text "Name".
			combos.stream().filter(c -> c.getClass().getSimpleName().equals("HistoryCombo")).skip(1).findFirst().get()
					.setText("Name");
		});
		// more than ten objects to describe: the editor asks first
		later(() -> find(editor, Button.class, b -> "Search".equals(b.getText())).notifyListeners(SWT.Selection, new Event()));
		press(shell("Retrieve Details?"), "Yes");
		Table table = ui(() -> find(editor, Table.class, t -> true));
		List<String> found = new ArrayList<>();
		waitFor("matched fields", () -> {
			try {
				return ui(() -> {
					found.clear();
					// The list is cleared at each poll, so it holds only the table's current rows.
					for (TableItem i : table.getItems()) {
						// Columns 1 and 4 combine as object.field, for example "Account.Name".
						found.add(i.getText(1) + "." + i.getText(4));
					}
					return found.contains("Account.Name") && found.contains("Opportunity.Name");
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Account.Industry must be absent, which shows fields that do not match "Name" were left
		// out.
		assertFalse(found.stream().anyMatch(f -> f.equals("Account.Industry")), found.toString());
	}

	@Test
	void freeEditionRefusesSearchSchema() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.free);
		// The command is run later, because the licence dialog it opens would otherwise block the
		// press that follows.
		later(() -> run());
		press(dialog(MessageDisplayDialog.class), "Close");
		// The assertion passes when no editor is active, or when the active one is not a
		// SearchFieldsEditor.
		assertTrue(ui(() -> page().getActiveEditor() == null || !(page().getActiveEditor() instanceof SearchFieldsEditor)));
	}
}
