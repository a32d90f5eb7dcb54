/*
 * Job that refreshes record counts, either accurate or approximate, for the named objects on one
 * connection and then displays them. Any error is passed to UiUtils.handleError, and the job
 * always returns OK, so the job framework never reports a failure of its own.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job for getting the record counts. Handles both accurate or estimated counts
 */
public class RecordCountJob extends Job {

    private final SalesforceConnection connection;
    private final List<String> objectNames;
    private boolean accurate;

    public RecordCountJob(SalesforceConnection connection, List<String> objectNames, boolean accurate) {
        super((("Getting " + (accurate ? "accurate" : "approximate") + " record count of " + objectNames)));
        this.connection = connection;
        this.objectNames = objectNames;
        this.accurate = accurate;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            connection.refreshRecordCounts(objectNames, accurate, monitor);
            // Runs only when the refresh has not thrown, so counts are never shown after a failed
            // refresh.
            connection.showRecordCounts(objectNames);
        } catch (Exception e) {
            UiUtils.handleError(e);
        }
        return Status.OK_STATUS;
    }

}
