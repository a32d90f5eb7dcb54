/*
 * After the schema database license check, reopens the most recently modified .sql file under the
 * common files directory in the metadata database editor. The directory is searched recursively,
 * and when no file is found the new SQL editor handler runs instead.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Comparator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class ShowMetadataDbEditorHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        LicenseGuard.instance.requireSchemaDbAccess();

        var sqlFilesDir = new File(WorkspaceManager.instance.getCommonFilesDir());
        var sqlFiles = FileUtils.listFiles(sqlFilesDir, new SuffixFileFilter(".sql"), TrueFileFilter.INSTANCE);
        Comparator<File> sort = (file1, file2) -> {
            return Long.compare(file1.lastModified(), file2.lastModified());
        };
        // Newest first: files modified at times 100 and 250 sort as 250, 100, so the file at 250
        // opens.
        var latestFileOpt = sqlFiles.stream().sorted(sort.reversed()).findFirst();

        if (!latestFileOpt.isPresent()) {
            Dtils.runQuietly(() -> new NewMetadataDbSqlEditorHandler().execute(event));
            return;
        }

        // Unlike the Apex and query handlers, this one takes no connection from the event.
        var input = new FileStoreEditorInput(new LocalFile(latestFileOpt.get()));
        UiUtils.openEditor2("com.raldefen.realfire.ui.editor.metadatadb.MetadataDbEditor", input);
    }
}
