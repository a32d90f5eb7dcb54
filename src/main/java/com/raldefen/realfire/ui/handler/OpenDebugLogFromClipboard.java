/*
 * Opens the clipboard text as an Apex debug log. The text is written to a new temporary file with
 * the prefix "realfire-apex-" and the suffix ".log", and that file is passed to DebugLogService.
 * The debug log license check runs first.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.license.check.LicenseGuard;

import java.io.File;

public class OpenDebugLogFromClipboard extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireDebugLogs();
        
        final String clipboard = UiUtils.getClipboardText();
        // Blank clipboard text shows an error and returns before any temporary file is created.
        if(Dtils.isBlank(clipboard)) {
            UiUtils.showError("Open Debug Log", "Clipboard is empty!");
            return;
        }
        
        File tempFile = Dtils.createTempFile("realfire-apex-", ".log");
        Dtils.writeFile(tempFile, clipboard);
        DebugLogService.instance.openFile(tempFile);
    }

}
