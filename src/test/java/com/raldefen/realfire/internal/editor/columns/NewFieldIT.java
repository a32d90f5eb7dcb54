package com.raldefen.realfire.internal.editor.columns;

import static com.raldefen.realfire.internal.connection.NewConnectionIT.explorer;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.item;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.menuItem;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.select;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.shown;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;

/** O4: a field added in the New Fields dialog is deployed to the stand-in and shows in Account's describe. */
class NewFieldIT extends InWorkbench {

	@Test
	void newTextFieldIsDeployedAndDescribed() throws Exception {
		SalesforceConnection con = connection();
		TreeViewer viewer = explorer();
		TreeItem[] account = new TreeItem[1];
		waitFor("Account in the Explorer", () -> {
			try {
				account[0] = ui(() -> {
					TreeItem c = item(viewer.getTree().getItems(), "standin");
					viewer.expandToLevel(c.getData(), 1);
					TreeItem objects = item(c.getItems(), "Objects");
					if (objects == null) {
						return null;
					}
					viewer.expandToLevel(objects.getData(), 1);
					return item(objects.getItems(), "Account");
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return account[0] != null;
		});
		assertNull(ui(() -> menuItem(viewer, account[0], "New Fields")), "New Fields is Professional and above");

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		later(() -> select(menuItem(viewer, account[0], "New Fields")));
		Shell shell = dialog(NewFieldDialog.class);
		ui(() -> {
			@SuppressWarnings("unchecked")
			DataTable<CustomFieldBuilder> table = find(shell, DataTable.class, t -> true);
			CustomFieldBuilder row = table.getVisibleRows().get(0);
			// as the table's cell editors set them
			row.setAttribute("Type", "Text");
			row.setAttribute("Label", "Region");
			row.setAttribute("Length", 40);
		});
		later(() -> press(shell, "Add Fields"));
		Shell done = dialog(RfeMessageDialog.class);
		assertEquals("Field has been created successfully", shown(done));
		press(done, "Close");

		SobjectField region = con.getCachedObjectDetails("Account").getFields().stream()
				.filter(f -> f.getName().equals("Region__c")).findFirst().orElse(null);
		assertEquals("Region", region.getLabel());
		assertEquals(40, region.getLength());
		assertEquals(con.querySoql("select Id from Account", new NullProgressMonitor()).getRecords().size(),
				con.querySoql("select Id, Region__c from Account", new NullProgressMonitor()).getRecords().size());
	}
}
