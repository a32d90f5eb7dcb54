/*
 * Checks, in a running workbench, that objects opened through ExplorerActions show in the Recent
 * Objects view's tree with the latest on top. It sets the enterprise edition and hides the view,
 * then builds it again through its command. It finds the tree by its column headers, opens two
 * objects in turn and waits until the newer one leads the list. Every widget access is wrapped in
 * ui(...).
 */
package com.raldefen.realfire.ui.view.recentobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.IViewPart;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.test.InWorkbench;

/** Objects opened in the object editor show first in the Recent Objects view. */
class RecentObjectsIT extends InWorkbench {

	@Test
	void openedObjectsAreListedMostRecentFirst() throws Exception {
		SalesforceConnection con = connection();
		// a paid feature: the view built at start in the free edition holds only a notice, so it is reopened
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ui(() -> page().hideView(page().findView(RecentObjectsView.ID)));
		ui(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.raldefen.realfire.ui.command.ShowRecentObjects", null));
		IViewPart view = ui(() -> page().findView(RecentObjectsView.ID));
		// The tree is picked by its "Last Accessed" header, not by its position among the shell's
		// widgets.
		Tree tree = ui(() -> find(view.getSite().getShell(), Tree.class,
				t -> java.util.Arrays.stream(t.getColumns()).anyMatch(c -> "Last Accessed".equals(c.getText()))));
		// The Object column's index comes from its header text, so the view's column order may
		// change. If no header reads "Object", get() throws and the test fails.
		int col = ui(() -> java.util.Arrays.asList(tree.getColumns()).indexOf(java.util.Arrays.stream(tree.getColumns())
				.filter(c -> "Object".equals(c.getText())).findFirst().get()));
		// Invoice__c is opened last, so it must be the first row and Opportunity the second.
		for (String object : new String[] { "Opportunity", "Invoice__c" }) {
			ui(() -> ExplorerActions.instance.openObject(con, object));
		}
		waitFor("Invoice first in the recent objects", () -> {
			try {
				// The item-count check keeps getItem(0) from failing while the tree is still
				// short. It also makes sure the getItem(1) after the wait has a row to read.
				return ui(() -> tree.getItemCount() >= 2 && tree.getItem(0).getText(col).equals("Invoice (Invoice__c)"));
			} catch (Exception e) {
				// The condition lambda cannot throw the checked exception that ui declares, so it
				// is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		TreeItem second = ui(() -> tree.getItem(1));
		// Rows read as the label, then the API name in parentheses; for Opportunity the two are
		// the same.
		assertEquals("Opportunity (Opportunity)", ui(() -> second.getText(col)));
		// The column right after Object is read by its position, not by its header.
		assertEquals("standin", ui(() -> second.getText(col + 1)));
	}
}
