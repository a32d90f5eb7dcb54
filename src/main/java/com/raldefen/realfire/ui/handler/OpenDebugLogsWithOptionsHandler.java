package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.license.check.LicenseGuard;

import java.util.List;

public class OpenDebugLogsWithOptionsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireDebugLogs();
        // The cast to List types the null argument of openDebugLogFiles.
        ExplorerActions.instance.openDebugLogFiles((List) null);
    }

}
