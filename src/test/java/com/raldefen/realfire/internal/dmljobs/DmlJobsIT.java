package com.raldefen.realfire.internal.dmljobs;

import static com.raldefen.realfire.test.Dialogs.dialogMessage;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.test.InWorkbench;

/** Q5: DML statements from the query editor become DML jobs, run by the dataloader (absent here). */
public class DmlJobsIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		closeViews("com.raldefen.realfire.ui.view.dml.DmlExecutionsView");
		super.cleanUp();
	}

	@Test
	void deleteStatementBecomesADmlJobUpToTheMissingDataloaderJar() throws Exception {
		// the view shows its table only when made under Enterprise: one made before (Free) goes
		ui(() -> {
			IViewReference old = page().findViewReference("com.raldefen.realfire.ui.view.dml.DmlExecutionsView");
			if (old != null) {
				page().hideView(old);
			}
		});
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		int before = DmlJobManager.instance.getJobs().size();
		click(openEditor("delete from Contact where LastName = 'Coyote'"), "Execute");
		assertTrue(dialogMessage("Dataloader jar file doesn't exist").contains("Please download dataloader"));
		assertEquals(before + 1, DmlJobManager.instance.getJobs().size());
		// the DML Executions view lists the job (newest first) with its statement
		String statement = waitForUi("the job in the DML view", () -> {
			DmlJobsPanel panel = find(window(), DmlJobsPanel.class, p -> true);
			Tree tree = panel == null ? null : find(panel, Tree.class, t -> t.getItemCount() > before);
			if (tree == null) {
				return null;
			}
			TreeItem row = tree.getItem(0);
			return row.getText(2) + "|" + row.getText(9);
		});
		assertEquals("DML Delete|delete from Contact where LastName = 'Coyote'", statement);
	}

	@Test
	void dmlIsRefusedOutsideEnterpriseAndInvalidUpdatesNeverRun() throws Exception {
		int before = DmlJobManager.instance.getJobs().size();
		click(openEditor("delete from Contact where LastName = 'Coyote'"), "Execute");
		dialogMessage("available in Enterprise edition");
		cleanUp();

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		click(openEditor("update Contact set where Id = '1'"), "Execute");
		assertTrue(dialogMessage("Invalid update statement").contains("update Contact set where"));
		assertEquals(before, DmlJobManager.instance.getJobs().size());
	}
}
