/*
 * Reopens the most recently modified .apex file under the common files directory in the Apex
 * editor. When there is no such file, it starts a new editor instead.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.apexeditor.ApexEditorInput;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;

public class ShowApexEditorHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        var apexFilesDir = new File(WorkspaceManager.instance.getCommonFilesDir());
        // TrueFileFilter as the directory filter makes the search go through subdirectories at
        // every depth.
        var apexFiles = FileUtils.listFiles(apexFilesDir, new SuffixFileFilter(".apex"), TrueFileFilter.INSTANCE);
        Comparator<File> sort = (file1, file2) -> {
            return Long.compare(file1.lastModified(), file2.lastModified());
        };
        // The reversed comparator puts the newest modification time first, e.g. times 100 and 250
        // give the file at 250.
        var latestFileOpt = apexFiles.stream().sorted(sort.reversed()).findFirst();

        if (!latestFileOpt.isPresent()) {
            // With no file found, the new-editor handler runs with the same event through
            // Dtils.runQuietly.
            Dtils.runQuietly(() -> new NewApexEditorHandler().execute(event));
            return;
        }

        var input = new ApexEditorInput(null, new LocalFile(latestFileOpt.get()));
        // A null event leaves the input with no connection.
        input.setConnection(event == null ? null : event.getParam("connection"));
        UiUtils.openEditor2("com.raldefen.ui.editor.apexeditor.ApexEditor", input);
    }
}
