/*
 * Runs the code in the active Apex editor; when no such editor is active, nothing happens.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditor;

public class ExecuteApexHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {

        ApexEditor editor = UiUtils.getActiveApexEditor();

        if (editor != null) {
            editor.execute();
        }

    }

}
