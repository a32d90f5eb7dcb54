/*
 * Opens WidgetedEditor on an editor input passed as the data of the command's triggering SWT
 * event.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor;

import org.eclipse.ui.IEditorInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the command that carries WidgetedEditor's id: UiUtils.executeCommandWithData passes
 * the editor input as the data of the triggering event, and this opens WidgetedEditor on it.
 */
public class OpenWidgetedEditorHandler extends RfeHandler {
    private static final Logger log = LoggerFactory.getLogger(OpenWidgetedEditorHandler.class);

    @Override
    public void execute(RfeExecutionEvent event) {
        // The data is null when the command was not triggered by an SWT Event.
        Object data = event.getEventData();
        if (!(data instanceof IEditorInput)) {
            // Any other data is logged and the command does nothing.
            log.warn("Command " + WidgetedEditor.ID + " run without an editor input as event data: " + data);
            return;
        }

        UiUtils.openEditor2(WidgetedEditor.ID, (IEditorInput) data);
    }
}
