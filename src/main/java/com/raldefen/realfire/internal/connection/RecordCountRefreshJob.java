/*
 * Background job that refreshes a connection's record counts, in accurate or approximate mode, and
 * then reopens that connection's editor to show them.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RecordCountRefreshJob extends Job {
	
	private SalesforceConnection connection;
	private boolean accurate;

	public RecordCountRefreshJob(SalesforceConnection connection, boolean accurate) {
		super("Refreshing " + (accurate ? "accurate": "approximate") + " Record Counts in " + connection.getName());
		this.connection = connection;
		this.accurate = accurate;
		// The license check runs when the job is constructed, before it can be scheduled.
		LicenseGuard.instance.requireRecordCountViewing();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {	
		connection.refreshAllRecordCounts(accurate, monitor);
		// Opening the editor touches widgets, so it is posted to the UI thread instead of running
		// on the job thread. The job then reports OK.
		UiUtils.runOnUiThread(()-> {
			UiUtils.openConnectionEditor(connection, false);	
		});
		return Status.OK_STATUS;
	}

}
