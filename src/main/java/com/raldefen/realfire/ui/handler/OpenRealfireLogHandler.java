/*
 * Opens the Realfire log file. Its path is the workspace directory string joined directly to the
 * log path from WorkspaceManager.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

public class OpenRealfireLogHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        UiUtils.openFile(String.valueOf(UiUtils.getWorkspaceDir()) + WorkspaceManager.instance.getRealfireLogPath());
    }

}
