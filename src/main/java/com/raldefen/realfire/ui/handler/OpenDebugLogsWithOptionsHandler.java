package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.workbench.UiActions;
import com.raldefen.realfire.internal.license.check.LicenseChecker;

import java.util.List;

public class OpenDebugLogsWithOptionsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseChecker.INSTANCE.checkDebugLogs();
        // The cast to List picks the List overload of openDebugLogs for the null argument.
        UiActions.INSTANCE.openDebugLogs((List) null);
    }

}
