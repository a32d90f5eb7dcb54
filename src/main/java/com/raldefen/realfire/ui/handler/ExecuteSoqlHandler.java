/*
 * Runs the query in the active query editor, passing false to executeQuery; when no query editor
 * is active, nothing happens.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

public class ExecuteSoqlHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        QueryEditor editor = UiUtils.getActiveQueryEditor();

        if (editor != null) {
            editor.executeQuery(false);
        }
    }
}
