/*
 * Checks that the connection editor's API usage tab counts calls. One query is made before the
 * editor opens, so today's count cannot be zero. The test then opens the editor, selects the usage
 * tab, and waits for its table. It records the summed count as a baseline, makes two more queries,
 * and polls the same viewer until the sum has risen by at least two. This relies on the tab
 * updating its existing viewer rather than replacing it.
 */
package com.raldefen.realfire.internal.metadata.apiusage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ApiUsageEntry;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** The connection editor's API usage tab counts the calls made today and follows new ones. */
class ApiUsageIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@SuppressWarnings("unchecked")
	@Test
	void countsTodaysCallsAndFollowsNewOnes() throws Exception {
		SalesforceConnection connection = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// Without this call the table could hold no usage for today, and the assertion that the
		// count is above zero would fail.
		connection.querySoql("select Id from Account", new NullProgressMonitor());
		ExplorerMenus.click(connection, "Open");
		// The folder is found by the presence of a tab with this exact title, since the editor
		// holds other tab folders as well.
		waitFor("the connection editor", () -> ExplorerMenus.check(() -> find(window(), ContentTabFolder.class,
				f -> List.of(f.getItems()).stream().anyMatch(i -> i.getText().equals("Realfire Api Usage"))) != null));
		ui(() -> {
			ContentTabFolder tabs = find(window(), ContentTabFolder.class,
					f -> List.of(f.getItems()).stream().anyMatch(i -> i.getText().equals("Realfire Api Usage")));
			CTabItem usage = List.of(tabs.getItems()).stream().filter(i -> i.getText().equals("Realfire Api Usage")).findFirst().orElseThrow();
			// In SWT, setSelection alone does not fire Selection listeners. The event below is
			// sent by hand, with its item set to the tab, so the listener knows which tab was
			// chosen.
			tabs.setSelection(usage);
			Event click = new Event();
			click.item = usage;
			tabs.notifyListeners(SWT.Selection, click);
		});
		// The predicate tolerates a null item list while the tab is still loading, and checks the
		// row type so that other viewers do not match.
		DatatableViewer<ApiUsageEntry> table = waitForControl("today's usage", DatatableViewer.class, t -> t.getAllItems() != null && !t.getAllItems().isEmpty()
					&& t.getAllItems().get(0) instanceof ApiUsageEntry);
		// The baseline is the sum of every entry's count, not the number of rows.
		long before = ui(() -> total(table.getAllItems()));
		assertTrue(before > 0);
		assertTrue(ui(() -> table.getAllItems().stream().allMatch(e -> e.getDate().equals(LocalDate.now()))));

		connection.querySoql("select Id from Contact", new NullProgressMonitor());
		connection.querySoql("select Id from Opportunity", new NullProgressMonitor());
		// The test waits for at least the baseline plus two, so further calls counted meanwhile do
		// not make it fail. For example, a baseline of 5 waits until the sum reaches 7 or more.
		waitFor("the two new calls", () -> ExplorerMenus.check(() -> total(table.getAllItems()) >= before + 2));
	}

	/**
	 * Adds up the counts as a long; an empty list gives 0.
	 */
	private static long total(List<ApiUsageEntry> entries) {
		return entries.stream().mapToLong(ApiUsageEntry::getCount).sum();
	}
}
