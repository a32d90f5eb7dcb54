/*
 * Opens a query editor once the license allows another one. If the event data is a
 * QueryEditorInput, that input is used as is. Otherwise a new, uniquely named workspace file backs
 * a fresh input, and the connection selected in the workbench (if any) is bound to it. After the
 * editor opens, an EditorFiles_Updated event is fired. createNewFileStore is public and static, so
 * it can be called without a handler instance.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.bindvariable.QueryEditorInput;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NewQueryEditorHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireQueryEditorsWithinLimit();
        
        UiUtils.prepareEditor("com.raldefen.realfire.ui.editor.restexp.RestExplorer");
        UiUtils.prepareEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");
        UiUtils.prepareEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");

        // A null event is accepted: it gives null data, which leads to a new file-backed input.
        Object eventData = event == null ? null : event.getEventData();
        QueryEditorInput input = eventData instanceof QueryEditorInput ? (QueryEditorInput) eventData : null;

        if(input == null) {
            SalesforceConnection connection = null;

            // Only the first element of a structured selection is checked, and only a
            // SalesforceConnection is kept; in every other case the new input gets a null
            // connection.
            ISelection selection = UiUtils.getSelectionService().getSelection();
            if(selection instanceof IStructuredSelection) {
                Object selObj = ((IStructuredSelection)selection).getFirstElement(); 
                if(selObj instanceof SalesforceConnection) {
                    connection = (SalesforceConnection) selObj;
                } 
            }

            // Null contents are passed, so the new file starts with whatever createUniqueFile
            // writes for null.
            input = new QueryEditorInput(null, createNewFileStore(null));
            input.setConnection(connection);
        }
        
        // Both the supplied input and the new input open through openEditor2.
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", input);
        
        // Fires after openEditor2 returns, on both the supplied-input path and the new-file path.
        EventService.instance.fire(EventType.EditorFiles_Updated);
    }

    public static IFileStore createNewFileStore(String contents) {
        // createUniqueFile returns a path string built from the "realfire-query" prefix and the
        // "sfsql" extension, and the contents are passed to it unchanged.
        File file = new File(WorkspaceManager.instance.createUniqueFile("realfire-query", null, "sfsql", contents));
        return new LocalFile(file);
    }
}
