/*
 * Eclipse job that runs a SOSL query through the query state's connection away from the UI thread.
 * It hands the outcome to one of two callbacks on the UI thread.
 */
package com.raldefen.realfire.internal.view.sosl;

import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoslQueryJob extends Job {

    private SoslQueryState query;
    private Consumer<Exception> onError;
    private Consumer<SoslQueryState> onResult;

    public SoslQueryJob(SoslQueryState query, Consumer<SoslQueryState> onResult, Consumer<Exception> onError) {
        super("Executing Sosl...");
        this.query = query;
        this.onResult = onResult;
        this.onError = onError;
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        try {
            SoslQueryState queryState = query.getConnection().querySoslState(query, monitor);
            if (onResult != null) {
                UiUtils.runOnUiThread(() -> onResult.accept(queryState));
            }
        } catch (Exception e) {
            // Failures are logged and passed to onError; either consumer may be null, and a null
            // one is skipped.
            UiUtils.logError(e);
            if (onError != null) {
                UiUtils.runOnUiThread(() -> onError.accept(e));
            }
        }
        // OK is returned even after a failure, so errors show up only in the log and through
        // onError, not in the job status.
        return Status.OK_STATUS;
    }
}
