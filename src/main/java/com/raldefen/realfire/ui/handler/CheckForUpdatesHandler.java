/*
 * Starts an update check as a background job and marks it as started by the user.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.dialogs.UpdateCheckJob;
import com.raldefen.realfire.ui.Application;

public class CheckForUpdatesHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        // The global flag is set before the job is scheduled, so it is already in place when the
        // job runs.
        Application.MANUAL_UPDATE_TRIGGERED = true;

        UpdateCheckJob job = new UpdateCheckJob(true);
        job.schedule();
    }
}
