/*
 * Runs a RecordCountRefreshJob for the default connection with the flag set to false; the accurate
 * handler passes true instead. It does nothing when there is no default connection.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RecordCountRefreshJob;
import com.raldefen.realfire.internal.ui.UiUtils;

public class RefreshApproxRecordCountsHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        var connection = ConnectionService.instance.getDefaultConnection();
        if (connection == null) {
            return;
        }

        UiUtils.runJob(new RecordCountRefreshJob(connection, false));
    }
}
