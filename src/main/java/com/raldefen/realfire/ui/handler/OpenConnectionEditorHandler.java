/*
 * Opens the connection editor for a connection and tab passed in with the triggering event. If an
 * editor for that input is already open, it is activated and switched to the tab instead. The data
 * arrives as an RfeCommandParams in the SWT Event's data field, under the keys "connection" and
 * "tab".
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionEditor;
import com.raldefen.realfire.ui.editor.ConnectionEditorInput;
import com.raldefen.realfire.ui.editor.ConnectionTab;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

public class OpenConnectionEditorHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) {
        IWorkbenchPage page = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage();
        // The trigger must be an SWT Event whose data is an RfeCommandParams. Any other trigger
        // fails these casts with a ClassCastException, and a null trigger fails with a
        // NullPointerException.
        Event trigger = (Event) event.getTrigger();
        RfeCommandParams params = (RfeCommandParams) trigger.data;
        ConnectionTab tabName = (ConnectionTab) params.get("tab");
        ConnectionEditorInput editorInput = new ConnectionEditorInput((SalesforceConnection)params.get("connection"), tabName);
        
        try {
            // The lookup uses the same input that would be opened, so whether an editor matches
            // depends on how ConnectionEditorInput compares. Only the first match is reused.
            List refs = UiUtils.findEditors("com.raldefen.ui.editor.ConnectionEditor", editorInput);
            if(refs.isEmpty()) {
                page.openEditor(editorInput, "com.raldefen.ui.editor.ConnectionEditor");
            } else {
                ConnectionEditor editor= (ConnectionEditor) refs.get(0);
                page.activate(editor);
                editor.setTab(tabName);
            }
        } catch (PartInitException e) {
            // PartInitException is wrapped in the unchecked SystemException, so execute declares
            // no checked exception.
            throw new SystemException(e);
        }

        return null;
    }
}
