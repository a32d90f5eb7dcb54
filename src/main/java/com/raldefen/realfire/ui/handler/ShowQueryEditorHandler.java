/*
 * Reopens the most recently modified .sfsql file under the common files directory, searched at
 * every depth, in the query editor. The editor is bound to the connection carried by the event,
 * and the new-query handler runs when no such file exists. Query editors already open on that
 * input are switched to the same connection before the open call.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.bindvariable.QueryEditorInput;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.queryeditor.QueryEditor;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;

public class ShowQueryEditorHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {

        var sqlFilesDir = new File(WorkspaceManager.instance.getCommonFilesDir());
        // Only the .sfsql suffix counts here; .sql files belong to the metadata database handler.
        var sqlFiles = FileUtils.listFiles(sqlFilesDir, new SuffixFileFilter(".sfsql"), TrueFileFilter.INSTANCE);
        Comparator<File> sort = (file1, file2) -> {
            return Long.compare(file1.lastModified(), file2.lastModified());
        };
        // The reversed comparator puts the newest modification time first, so findFirst returns
        // the latest file.
        var latestFileOpt = sqlFiles.stream().sorted(sort.reversed()).findFirst();

        if (!latestFileOpt.isPresent()) {
            Dtils.runQuietly(() -> new NewQueryEditorHandler().execute(event));
            return;
        }

        var input = new QueryEditorInput(null, new LocalFile(latestFileOpt.get()));
        // A null event gives a null connection, and that null is also set on any editors that are
        // already open.
        SalesforceConnection connection = event == null ? null : event.getParam("connection");
        input.setConnection(connection);

        // Editors already open for this input are switched to the selected connection
        var editors = UiUtils.findEditors("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", input);
        if (editors != null && !editors.isEmpty()) {
            editors.forEach(editor -> ((QueryEditor) editor).setConnection(connection));
        }

        // Called after the open editors are updated, so a matching editor has the new connection
        // before it is opened or activated.
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.queryeditor.QueryEditor", input);
    }
}
