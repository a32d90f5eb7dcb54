/*
 * Deletes the workspace caches only after the user confirms the cleanup question; if the user
 * declines, nothing happens.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;

public class CleanupLogsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        if (UiUtils.askQuestion("Cleanup Logs?",
                "Are you sure you want to cleanup logs? Please note that it is suggested you restart Realfire after cleaning up.")) {
            ExplorerActions.instance.deleteWorkspaceCaches();
        }
    }
}
