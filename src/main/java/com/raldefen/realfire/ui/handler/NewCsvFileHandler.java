/*
 * Opens the CSV editor, either on a file store input carried in the triggering SWT event's data or
 * on a file the user picks in a save dialog. The whole body runs inside runSafely, with the CSV
 * editing license check first. createNewFileStore is a separate helper that makes a uniquely named
 * CSV file in the workspace with a single header line.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewCsvFileHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {

        // The cast to CheckedRunnable picks that overload of runSafely for the lambda.
        UiUtils.runSafely((CheckedRunnable) () -> {
            LicenseGuard.instance.requireCsvEditing();

            FileStoreEditorInput input = null;
            // The trigger must be an SWT Event whose data is a FileStoreEditorInput or null; any
            // other data type fails the cast.
            if (event != null && event.getTrigger() != null) {
                // the input may be passed in the triggering event's data
                input = (FileStoreEditorInput) ((Event) event.getTrigger()).data;
            }

            // no input given, ask for a new CSV file
            if (input == null) {
                String path = UiUtils.chooseSaveFile("csv-file.csv", Dtils.listOf("csv"));
                // A null or blank path ends the command without opening an editor.
                if (Dtils.isBlank(path)) {
                    // nothing chosen
                    return;
                }

                File file = new File(path);
                // An existing file at the chosen path is deleted first, so the editor starts
                // without that file on disk.
                if (file.exists()) {
                    // delete the file if it already exists
                    file.delete();
                }

                input = new FileStoreEditorInput(new LocalFile(new File(path)));
            }

            UiUtils.getActivePage2().openEditor(input, "com.raldefen.realfire.ui.editor.csveditor.CsvEditor");
        });

        return null;
    }

    public static IFileStore createNewFileStore(String contents) {
        // The unique file is built from the prefix csv-file and the csv extension, and its content
        // is the single line column1.
        return new LocalFile(new File(
                WorkspaceManager.instance.createUniqueFile("csv-file", null, "csv", "column1\n")));
    }
}
