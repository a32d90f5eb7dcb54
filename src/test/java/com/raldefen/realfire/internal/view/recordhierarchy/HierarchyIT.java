/*
 * Runs a query for one Account and opens the grid row's View Hierarchy of item for the Account's
 * ParentId field. It catches the resulting HierarchyJob with a job-change listener. It then checks
 * the job's name and that the job ended in an error thrown from HierarchyBuilder.buildHierarchy.
 * The QueryEditorIT helpers open the editor and drive the grid, and cleanUp closes their result
 * views before the shared cleanup.
 */
package com.raldefen.realfire.internal.view.recordhierarchy;

import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.click;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.closeResultViews;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.grid;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.gridMenu;
import static com.raldefen.realfire.ui.editor.queryeditor.QueryEditorIT.openEditor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;

/**
 * The results grid's "View Hierarchy of" item builds the record hierarchy by running hierarchy-builder.apex
 * anonymously and reading its debug lines. The stand-in echoes System.debug arguments unevaluated, so the job
 * ends where the code parses those lines.
 */
public class HierarchyIT extends InWorkbench {

	@Override
	public void cleanUp() throws Exception {
		closeResultViews();
		super.cleanUp();
	}

	@Test
	void hierarchyFromTheGridMenuRunsTheApexAndParsesItsLog() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise); // the item is paid
		SalesforceConnection connection = connection();
		String soql = "select Id, Name from Account where Id = '0015g00000ACMEEUAA'";
		click(openEditor(soql), "Execute");
		// The submenu label is built from the cached field label plus the API name in parentheses,
		// the same text the grid menu shows, so the label is not hard-coded.
		String item = connection.getCachedObjectDetails("Account").getField("ParentId").getLabel() + " (ParentId)";
		// The one-element array lets the anonymous listener, which runs on a job thread, hand the
		// finished job back to the test.
		HierarchyJob[] job = new HierarchyJob[1];
		IJobChangeListener done = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob() instanceof HierarchyJob) {
					job[0] = (HierarchyJob) event.getJob();
				}
			}
		};
		// The listener is added before the menu click, so a fast job cannot finish unseen. It is
		// removed in finally, so it does not outlive the test.
		Job.getJobManager().addJobChangeListener(done);
		try {
			gridMenu(grid(soql), 0, "View Hierarchy of", item);
			waitFor("the hierarchy job", () -> job[0] != null);
		} finally {
			Job.getJobManager().removeJobChangeListener(done);
		}
		// getResult is read only after done was reported, so it is the final status, not null.
		IStatus result = job[0].getResult();
		// The job name ends with the field and the record id, which proves that the selected row
		// and the chosen field reached the job.
		assertTrue(job[0].getName().endsWith("ParentId field for record id 0015g00000ACMEEUAA"), job[0].getName());
		assertEquals(IStatus.ERROR, result.getSeverity());
		// the job stops while buildHierarchy reads the debug lines of the log
		assertTrue(Arrays.stream(result.getException().getStackTrace()).anyMatch(
				e -> e.getClassName().equals(HierarchyBuilder.class.getName()) && e.getMethodName().equals("buildHierarchy")),
				result.toString());
	}
}
