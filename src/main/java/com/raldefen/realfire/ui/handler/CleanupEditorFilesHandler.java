/*
 * When the command runs, it calls the explorer action that merges editor files.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;

public class CleanupEditorFilesHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        ExplorerActions.instance.mergeEditorFiles();
    }
}
