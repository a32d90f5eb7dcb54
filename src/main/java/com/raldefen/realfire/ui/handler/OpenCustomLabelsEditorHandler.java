/*
 * Opens the custom labels editor for the ComponentGroup carried in the trigger Event's data field,
 * wrapped in a CustomLablesEditorInput.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.ui.editor.customlabels.CustomLablesEditorInput;
import com.raldefen.realfire.ui.model.ComponentGroup;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenCustomLabelsEditorHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) {
        IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
        Event trigger = (Event) event.getTrigger();
        // The trigger must be an SWT Event that carries a ComponentGroup. There are no null
        // checks, so a missing trigger throws before any editor opens.
        ComponentGroup group = (ComponentGroup) trigger.data;
        CustomLablesEditorInput editorInput = new CustomLablesEditorInput(group);
        
        try {
            page.openEditor(editorInput, "com.raldefen.ui.editor.customlabels.CustomLabelsEditor");
        } catch (PartInitException e) {
            // PartInitException is wrapped in the unchecked SystemException.
            throw new SystemException(e);
        }

        return null;
    }

}
