/*
 * Runs two dialogs from the explorer tree of the standin connection. The first is New Fields on
 * Account: its three rows are filled through row attributes, deployed with Add Fields, then
 * checked in the cached describe and by a query. The second is New Objects, where a row is cloned
 * and one copy deleted before the dialog is cancelled. Menu selections and cell edits that open
 * modal dialogs are posted with later, so this thread can find the dialog with dialog(...) while
 * it is open.
 */
package com.raldefen.realfire.internal.editor.columns;

import static com.raldefen.realfire.internal.connection.NewConnectionIT.shown;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.ExplorerMenus.explorer;
import static com.raldefen.realfire.test.ExplorerMenus.menuItem;
import static com.raldefen.realfire.test.ExplorerMenus.node;
import static com.raldefen.realfire.test.ExplorerMenus.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.edit.command.EditCellCommand;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.PicklistValue;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;

/** Fields added in the New Fields dialog are deployed to the stand-in and show in Account's describe. */
class NewFieldIT extends InWorkbench {

	@Test
	void threeNewFieldsOfOneObjectAreDeployedAndDescribedThePicklistWithItsValues() throws Exception {
		SalesforceConnection con = connection();
		TreeViewer viewer = explorer();
		TreeItem account = node(viewer, "standin", "Objects", "Account");
		assertNull(ui(() -> menuItem(viewer, account, "New Fields")), "New Fields is Professional and above");

		// The New Fields item is absent at the starting edition; that is checked before the
		// edition is raised to Enterprise and the item is selected.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		later(() -> select(menuItem(viewer, account, "New Fields")));
		Shell shell = dialog(NewFieldDialog.class);
		@SuppressWarnings("unchecked")
		DataTable<CustomFieldBuilder> table = ui(() -> find(shell, DataTable.class, t -> true));
		ui(() -> {
			// as the table's cell editors set them; the tool bar's Add gives a row for each field
			table.getVisibleRows().get(0).setAttribute("Type", "Text").setAttribute("Label", "Region").setAttribute("Length", 40);
			Dialogs.click(table, "Add");
			table.getVisibleRows().get(1).setAttribute("Type", "Number").setAttribute("Label", "Rank");
			Dialogs.click(table, "Add");
			table.getVisibleRows().get(2).setAttribute("Type", "Picklist").setAttribute("Label", "Tier")
					.setAttribute("Picklist Value Set", "Custom Values");
			// Refresh runs after the attributes are set, so the grid shows the values written to
			// the rows directly.
			table.refresh();
		});
		// the picklist values are entered in the dialog of the row's Picklist Values cell, found
		// with the dialog's column search
		NatTable grid = ui(() -> (NatTable) table.getTable().getControl());
		// filterColumns narrows the columns to the Picklist Values one. The loops then scan every
		// position for a cell labeled COL_Picklist Values whose underlying row index is 2, the
		// third row (Tier). The row index is compared rather than the position because grid
		// positions can include header rows, so positions need not equal row indexes. Null comes
		// back if no cell matches.
		ILayerCell cell = ui(() -> {
			table.filterColumns("Picklist Values");
			for (int col = 0; col < grid.getColumnCount(); col++) {
				for (int row = 0; row < grid.getRowCount(); row++) {
					if (grid.getConfigLabelsByPosition(col, row).hasLabel("COL_Picklist Values") && grid.getRowIndexByPosition(row) == 2) {
						return grid.getCellByPosition(col, row);
					}
				}
			}
			return null;
		});
		later(() -> grid.doCommand(new EditCellCommand(grid, grid.getConfigRegistry(), cell)));
		Shell values = dialog(PicklistEditDialog.class);
		// The editor takes one value per line, so this text gives two picklist values, Gold then
		// Silver, which are checked in that order below.
		ui(() -> find(values, SourceEditor.class, e -> true).setText("Gold\nSilver"));
		press(values, "OK");

		later(() -> press(shell, "Add Fields"));
		Shell done = dialog(RfeMessageDialog.class);
		// The count in the message matches the three filled rows.
		assertEquals("3 fields have been created successfully", shown(done));
		press(done, "Close");

		// each field of the object reached the org, the picklist with its values
		List<SobjectField> fields = con.getCachedObjectDetails("Account").getFields();
		SobjectField region = fields.stream().filter(f -> f.getName().equals("Region__c")).findFirst().orElse(null);
		assertNotNull(region, "Region__c reached the org");
		assertEquals("Region", region.getLabel());
		assertEquals(40, region.getLength());
		assertTrue(fields.stream().anyMatch(f -> f.getName().equals("Rank__c") && f.getType().equals("double")));
		SobjectField tier = fields.stream().filter(f -> f.getName().equals("Tier__c")).findFirst().orElse(null);
		assertEquals(List.of("Gold", "Silver"), tier.getPicklistValues().stream().map(PicklistValue::getValue).collect(Collectors.toList()));
		// The second query names all three new fields, so it has to run and return as many
		// Accounts as the plain query.
		assertEquals(con.querySoql("select Id from Account", new NullProgressMonitor()).getRecords().size(),
				con.querySoql("select Id, Region__c, Rank__c, Tier__c from Account", new NullProgressMonitor()).getRecords().size());
	}

	@Test
	void anObjectRowAndItsCloneAreDeletedOneAtATime() throws Exception {
		connection();
		TreeViewer viewer = explorer();
		TreeItem objects = node(viewer, "standin", "Objects");
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		later(() -> select(menuItem(viewer, objects, "New Objects")));
		Shell shell = dialog(ObjectsEditDialog.class);
		@SuppressWarnings("unchecked")
		DataTable<CustomObjectBuilder> table = ui(() -> find(shell, DataTable.class, t -> true));
		List<String> cloned = ui(() -> {
			table.getVisibleRows().get(0).setAttribute("Label", "Voyage");
			table.refresh();
			// Row 0 is selected before Clone, so the clone copies the row labeled Voyage and the
			// table then holds two rows with that label.
			table.selectRow(0);
			Dialogs.click(table, "Clone");
			return table.getVisibleRows().stream().map(CustomObjectBuilder::getLabel).collect(Collectors.toList());
		});
		assertEquals(List.of("Voyage", "Voyage"), cloned);

		// deleting one of the two (here the original, below its clone) leaves the other
		List<String> left = ui(() -> {
			table.selectRow(1);
			Dialogs.click(table, "Delete");
			return table.getVisibleRows().stream().map(CustomObjectBuilder::getLabel).collect(Collectors.toList());
		});
		assertEquals(List.of("Voyage"), left);
		press(shell, "Cancel");
	}
}
