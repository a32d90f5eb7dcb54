/*
 * Background job that refreshes one component group through its connection. On success it runs the
 * loaded callback synchronously on the UI thread; if the refresh throws, it hands the failed
 * callback to the UI thread. The constructor starts the group's retrieval and the finally block in
 * run ends it, so a created job is expected to be scheduled.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.connection.ConnectionSchedulingRule;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.model.ComponentGroup;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class ListRetrievalJob extends Job {
	private final ComponentGroup group;
	private final Runnable onLoaded;
	private final Runnable onFailed;
	private boolean forceRefresh;

	public ListRetrievalJob(final ComponentGroup group, Runnable onLoaded, Runnable onFailed, boolean forceRefresh) {
		super("Retrieving list of " + group.getType().getLabel());
		this.forceRefresh = forceRefresh;
		group.startDetailsRetrieval();

		this.group = group;
		this.onLoaded = onLoaded;
		this.onFailed = onFailed;
		this.setPriority(Job.SHORT);
		this.setUser(false);
		this.setRule(new ConnectionSchedulingRule(group.getConnection()));
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			group.getConnection().refreshGroup(group, forceRefresh);
			if (onLoaded != null) {
				UiUtils.getDisplay2().syncExec(onLoaded);
			}
			return Status.OK_STATUS;
		} catch (final Exception ex) {
			UiUtils.runOnUiThread(onFailed);
			// The failure is rethrown after onFailed is queued, so the job ends with an exception
			// instead of returning a status.
			throw new SystemException(ex.getMessage(), ex);
		} finally {
			group.endDetailsRetrieval();
		}
	}
}
