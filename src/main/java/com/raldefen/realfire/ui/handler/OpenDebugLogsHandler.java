/*
 * Reuses the local-file opening handler after a debug log license check. isDebugLog returns true,
 * so every chosen file is treated as a debug log.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.license.check.LicenseGuard;

import java.io.File;

public class OpenDebugLogsHandler extends RealfireOpenLocalFileHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireDebugLogs();
        super.execute(event);
    }

    @Override
    protected boolean isDebugLog(File file) {
        return true;
    }
}
