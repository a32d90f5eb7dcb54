/*
 * Runs DML statements typed into a query editor and checks them against the org's records,
 * DmlJobManager's job list and the DML Executions view. Tests create Contact records with LastName
 * Dmljob through PartnerApi. execute then runs a statement and waits for the newest job's dataload
 * run to finish as completed. The contacts are then queried back as FirstName=value strings. The
 * job list is newest first, so get(0) is the job just made. cleanUp deletes the remaining Dmljob
 * contacts so each test starts without them.
 */
package com.raldefen.realfire.internal.dmljobs;

import static com.raldefen.realfire.test.Dialogs.dialogMessage;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.waitForUi;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewReference;
import org.junit.jupiter.api.Test;

import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.api.PartnerApi;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.test.InWorkbench;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;

/** DML statements from the query editor become DML jobs, run by the dataloader (the stand-in, stubs/dataloader). */
public class DmlJobsIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		closeViews("com.raldefen.realfire.ui.view.dml.DmlExecutionsView");
		super.cleanUp();
		// the contacts a test added go, so other tests see the stock data
		SalesforceConnection con = connection();
		// querySoql leaves out deleted records, so only live Dmljob contacts are removed here.
		List<String> ids = con.querySoql("select Id from Contact where LastName = 'Dmljob'", new NullProgressMonitor()).getRecords().stream()
				.map(SfdcRecord::getId).collect(Collectors.toList());
		// The delete call is skipped when no contacts remain.
		if (!ids.isEmpty()) {
			new PartnerApi(con, con.getSession()).delete(ids);
		}
	}

	@Test
	void updateStatementRunsAsADmlJobAndChangesTheSelectedRecords() throws Exception {
		// the view shows its table only when made under Enterprise: one made before (Free) goes
		ui(() -> {
			IViewReference old = page().findViewReference("com.raldefen.realfire.ui.view.dml.DmlExecutionsView");
			if (old != null) {
				page().hideView(old);
			}
		});
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		contacts("Ann", "Bob");
		// The count taken before lets the view's tree be recognised once it holds more items than
		// there were jobs.
		int before = DmlJobManager.instance.getJobs().size();
		// The SET expression joins '555-' to each row's FirstName with &, so a contact with
		// FirstName X gets Phone 555-X.
		String sql = "update Contact set Phone = '555-' & FirstName where LastName = 'Dmljob'";
		execute(sql);
		assertEquals(List.of("Ann=555-Ann", "Bob=555-Bob"), contacts("Phone", false));
		// the DML Executions view lists the job (newest first) with its status, counts and statement
		String row = waitForUi("the finished job in the DML view", () -> {
			// Any piece may not exist yet; a missing panel or tree gives an empty string, and the
			// poll returns null to keep waiting.
			DmlJobsPanel panel = find(window(), DmlJobsPanel.class, p -> true);
			Tree tree = panel == null ? null : find(panel, Tree.class, t -> t.getItemCount() > before);
			// Columns 2, 3, 4, 6, 7 and 9 of the first, newest row are joined with "|". For this
			// update they read DML Update, Completed, 2, 2, 0 and the statement.
			String text = tree == null ? "" : IntStream.of(2, 3, 4, 6, 7, 9).mapToObj(c -> tree.getItem(0).getText(c)).collect(Collectors.joining("|"));
			// Returning null until the text contains Completed keeps waitForUi polling while the
			// job is still running.
			return text.contains("Completed") ? text : null;
		});
		assertEquals("DML Update|Completed|2|2|0|" + sql, row);
	}

	/** Item 9 of the stand-in org: undelete brings the deleted records back; purge takes them out of the recycle bin for good. */
	@Test
	void undeleteAndPurgeActOnTheDeletedRecords() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection con = connection();
		// The ids are kept so that both deletes below act on the same two records.
		List<String> ids = contacts("Ann", "Bob");
		new PartnerApi(con, con.getSession()).delete(ids);
		execute("undelete Contact where LastName = 'Dmljob'");
		// IsDeleted reads false for both, showing the undelete made them live again.
		assertEquals(List.of("Ann=false", "Bob=false"), contacts("IsDeleted", false));
		new PartnerApi(con, con.getSession()).delete(ids);
		execute("purge from Contact where LastName = 'Dmljob'");
		// queryAllSoql would still list records sitting in the recycle bin, so an empty result
		// shows the purge removed them.
		assertEquals(List.of(), contacts("IsDeleted", true));
		// the jobs are numbered in turn
		assertEquals(DmlJobManager.instance.getJobs().get(1).getDmlNum() + 1, (int) DmlJobManager.instance.getJobs().get(0).getDmlNum());
	}

	/** Adds contacts named Dmljob with these first names; gives their ids. */
	private static List<String> contacts(String... firstNames) throws Exception {
		SalesforceConnection con = connection();
		// Each first name becomes one Contact whose LastName Dmljob is the marker that cleanUp and
		// the queries select on.
		List<SObject> records = Stream.of(firstNames).map(n -> {
			SObject so = new SObject("Contact");
			so.setField("FirstName", n);
			so.setField("LastName", "Dmljob");
			return so;
		}).collect(Collectors.toList());
		return new PartnerApi(con, con.getSession()).create(records).stream().map(SaveResult::getId).collect(Collectors.toList());
	}

	/** FirstName=field of the contacts named Dmljob, the deleted ones too when all. */
	private static List<String> contacts(String field, boolean all) throws Exception {
		// Ordering by FirstName keeps the list in a fixed order so assertEquals can compare it
		// with a literal list.
		String soql = "select Id, FirstName, " + field + " from Contact where LastName = 'Dmljob' order by FirstName";
		// all switches to queryAllSoql so deleted records are included.
		SoqlQueryState state = all ? connection().queryAllSoql(soql, new NullProgressMonitor()) : connection().querySoql(soql, new NullProgressMonitor());
		return state.getRecords().stream().map(r -> r.getValue("FirstName") + "=" + r.getValue(field)).collect(Collectors.toList());
	}

	/** Executes the statement from a query editor, as the user does, and waits for its DML job's run to complete. */
	private static void execute(String sql) throws Exception {
		// Until the list grows past this size, get(0) is an older job and must not be taken as
		// this statement's job.
		int before = DmlJobManager.instance.getJobs().size();
		click(openEditor(sql), "Execute");
		waitFor("the DML job of " + sql, () -> {
			DmlJob job = DmlJobManager.instance.getJobs().size() > before ? DmlJobManager.instance.getJobs().get(0) : null;
			// A job can exist before its dataload run id is set, so findRun is called only once
			// the id is there.
			DataloadRun run = job == null || job.getDataloadRunId() == null ? null : DmlJobManager.instance.findRun(job);
			return run != null && run.getStatus().isFinished();
		});
		DataloadRun run = DmlJobManager.instance.findRun(DmlJobManager.instance.getJobs().get(0));
		// On failure the run's message is reported, giving the dataloader's reason when the status
		// is not completed.
		assertEquals(RunStatus.completed, run.getStatus(), run.getMessage());
	}

	@Test
	void dmlIsRefusedOutsideEnterpriseAndInvalidUpdatesNeverRun() throws Exception {
		int before = DmlJobManager.instance.getJobs().size();
		// Runs under the default edition, so the statement is refused with a dialog. cleanUp is
		// then called midway to clear it before the edition changes.
		click(openEditor("delete from Contact where LastName = 'Coyote'"), "Execute");
		dialogMessage("available in Enterprise edition");
		cleanUp();

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// An update with nothing between set and where is rejected before a job is made, as the
		// unchanged job count shows.
		click(openEditor("update Contact set where Id = '1'"), "Execute");
		assertTrue(dialogMessage("Invalid update statement").contains("update Contact set where"));
		assertEquals(before, DmlJobManager.instance.getJobs().size());
	}
}
