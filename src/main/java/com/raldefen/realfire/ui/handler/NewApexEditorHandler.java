/*
 * Opens an Apex editor, either on an input passed as event data or on a new numbered file in the
 * workspace's common files directory. Before that, it checks the Apex editor license limit and
 * reopens the last query, REST and Apex editors. For a new file, the connection comes from the
 * current selection when its first element is a connection. After the editor opens, an event
 * reports that the editor files changed.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;
import com.raldefen.realfire.ui.editor.restexp.RestExplorer;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class NewApexEditorHandler extends RfeHandler {

    /**
     * Shared by every call in the JVM. It starts at 0, so the first name tried ends in 1, and it
     * is never reset.
     */
    private static AtomicInteger counter = new AtomicInteger();

    @Override
    public void execute(RfeExecutionEvent exevent) {
        LicenseGuard.instance.requireApexEditorsWithinLimit();

        UiUtils.openLastEditor("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor");
        UiUtils.openLastEditor(RestExplorer.ID);
        UiUtils.openLastEditor("com.raldefen.ui.editor.apexeditor.ApexEditor");

        // A null event, or data of any other type, leads to a new file being created.
        Object data = (exevent == null ? null : exevent.getEventData());
        ApexEditorInput input = (data instanceof ApexEditorInput ? (ApexEditorInput) data : null);

        if (input == null) {
            SalesforceConnection connection = null;

            // Only the first selected element is checked; if it is not a connection, connection
            // stays null.
            ISelection service = UiUtils.getSelectionService2().getSelection();
            if (service instanceof IStructuredSelection) {
                Object element = ((IStructuredSelection) service).getFirstElement();
                if (element instanceof SalesforceConnection) {
                    connection = (SalesforceConnection) element;
                }
            }

            // The new file is created on disk before the editor is opened on it.
            input = new ApexEditorInput(null, createNewFileStore(null));
            input.setConnection(connection);
        }

        UiUtils.openEditor2("com.raldefen.ui.editor.apexeditor.ApexEditor", input);

        EventService.instance.fire(EventType.EditorFiles_Updated);
    }

    public static IFileStore createNewFileStore(String contents) {
        return new LocalFile(new File(cretateNewFile(contents)));
    }

    public static String cretateNewFile(String contents) {
        File newFile = null;
        String newFilePath = null;

        // Example: with realfire-apex1.apex and realfire-apex2.apex already present and the
        // counter at 0, the loop tries 1, then 2, and settles on 3. The counter moves past every
        // number tried.
        do {
            newFilePath = WorkspaceManager.instance.getCommonFilesDir() + "/realfire-apex" + counter.incrementAndGet() + ".apex";
            newFile = new File(newFilePath);
        } while (newFile.exists());

        // Written at once, so the file exists when the editor opens it.
        Dtils.writeFile(newFile, contents);

        return newFilePath;
    }
}
