/*
 * Runs the list view tool end to end under the enterprise edition. It opens the panel from the
 * connection's Tools menu, fires the panel's Refresh tool item, and polls until a table whose rows
 * are list view entries appears. It then checks the one row's fields against the org's data. The
 * shared cleanUp runs after each test.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** List views retrieved as metadata, each joined to its ListView record. */
class ListViewsIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@SuppressWarnings("unchecked")
	@Test
	void refreshListsTheListViewsWithTheirRecords() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ExplorerMenus.click(connection, "Tools", "Listviews");
		// The always-true predicate accepts the first ListViewPanel found, so the test assumes
		// only one is open.
		waitFor("the list view panel", () -> ExplorerMenus.check(() -> find(window(), ListViewPanel.class, p -> true) != null));
		// Notifying the Selection listeners directly runs the Refresh handler without pointer
		// input; the empty Event carries no item or state.
		ui(() -> ExplorerMenus.toolItem(find(window(), ListViewPanel.class, p -> true), "Refresh")
				.notifyListeners(SWT.Selection, new Event()));
		// The one-element array lets the polling lambda hand the found table back out, because a
		// lambda may only capture effectively final locals. Creating the generic array needs the
		// raw type, hence the unchecked suppression.
		DataTable<ListViewMgmtEntry>[] table = new DataTable[1];
		waitFor("the list views", () -> ExplorerMenus.check(() -> {
			// Requiring a non-empty table whose first row is a list view entry skips other
			// DataTables in the window and the empty table shown before the fetch returns.
			table[0] = find(window(), DataTable.class, t -> !t.getVisibleRows().isEmpty()
					&& t.getVisibleRows().get(0) instanceof ListViewMgmtEntry);
			return table[0] != null;
		}));
		List<ListViewMgmtEntry> rows = ui(() -> table[0].getVisibleRows());
		assertEquals(1, rows.size());
		ListViewMgmtEntry all = rows.get(0);
		assertEquals("Account", all.getSobject());
		assertEquals("AllAccounts", all.getName());
		assertEquals("All Accounts", all.getLabel());
		assertEquals("Account.AllAccounts", all.getFullName());
		assertEquals("00B5g00000AllAcAAA", all.getId());
	}
}
