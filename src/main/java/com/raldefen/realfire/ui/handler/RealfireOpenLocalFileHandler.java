/*
 * Lets the user pick local files and opens each one in an editor chosen by its type, then lists
 * the files that could not be opened in a single error dialog. execute passes a running miss count
 * and a shared name buffer into each openFileInEditor call, and each call returns the updated
 * count. openFile sends debug logs to the log service and package manifests to an XML editor
 * picked by edition. Every other file goes to the workbench's default editor for its file store.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;

import java.io.File;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

public class RealfireOpenLocalFileHandler extends RfeHandler {
    public void execute(RfeExecutionEvent event) {
        var window = UiUtils.getActiveWindow();
        List<String> files = UiUtils.chooseFiles(null, null, null, DialogMode2.open);
        // An empty selection opens nothing and shows no dialog.
        if (files.isEmpty()) {
            return;
        }

        int numberOfFilesNotFound = 0;
        var notFound = new StringBuffer();
        for (String file : files) {
            // The count returned by each call becomes the input to the next, and the buffer is
            // shared across calls, so missing names build up in selection order.
            numberOfFilesNotFound = openFileInEditor(window, numberOfFilesNotFound, notFound, file, true);
        }

        if (numberOfFilesNotFound > 0) {
            // The count decides between the singular and plural message, e.g. missing a.txt and
            // b.txt give "a.txt\nb.txt" bound into the plural text.
            String message = (numberOfFilesNotFound == 1)
                    ? NLS.bind(
                            IDEWorkbenchMessages.OpenLocalFileAction_message_fileNotFound,
                            notFound.toString())
                    : NLS.bind(
                            IDEWorkbenchMessages.OpenLocalFileAction_message_filesNotFound,
                            notFound.toString());
            MessageDialog.open(MessageDialog.ERROR, window.getShell(), IDEWorkbenchMessages.OpenLocalFileAction_title, message,
                    SWT.SHEET);
        }

    }

    /**
     * Single-path entry that starts from zero misses and a fresh buffer, so it returns 1 when the
     * path is absent or a directory and 0 otherwise; the missing name is not shown anywhere.
     */
    public int openFileInEditor(String file, boolean addToRecentFiles) {
        return openFileInEditor(UiUtils.getActiveWindow(), 0, new StringBuffer(), file, addToRecentFiles);
    }

    public int openFileInEditor(IWorkbenchWindow window, int numberOfFilesNotFound, StringBuffer notFound, String file,
            boolean addToRecentFiles) {
        // The license check runs before the recent-files entry and before the existence check.
        LicenseGuard.instance.requireFileTypeLimits(file);

        if (addToRecentFiles) {
            // The path is added to recent files before its existence is checked, so an absent path
            // or a directory is still recorded.
            RecentFiles.instance.add(file);
        }

        var fileSystemStore = EFS.getLocalFileSystem().getStore(new Path(file));
        var fileInfo = fileSystemStore.fetchInfo();
        // A directory counts as not found, the same as an absent path.
        if (fileInfo.isDirectory() || !fileInfo.exists()) {
            numberOfFilesNotFound++;
            // A newline goes before every name but the first; this relies on the incoming count
            // matching the names already in the buffer.
            if (numberOfFilesNotFound > 1) {
                notFound.append('\n');
            }
            notFound.append(fileSystemStore.getName());
            return numberOfFilesNotFound;
        }

        openFile(window, fileSystemStore, new File(file));
        return numberOfFilesNotFound;
    }

    protected void openFile(IWorkbenchWindow window, IFileStore fileStore, File file) {

        // The debug-log route needs the license flag; without it, a log file goes on to the
        // package check and then the default editor.
        if (LicenseGuard.instance.isDebugLogsEnabled() && isDebugLog(file)) {
            DebugLogService.instance.openInput(new DebugLogEditorInput(file, new OpenDebugLogsOptions()));
        } else if (isPackageXml(file)) {
            // The paid edition gets the dedicated package editor, and other editions open the same
            // file in the general metadata XML editor.
            if (LicenseService.instance.isPaidEdition()) {
                UiUtils.openEditor2("com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor",
                        new FileStoreEditorInput(fileStore));
            } else {
                UiUtils.openEditor2("com.raldefen.realfire.ui.editor.metadataxmleditor.MetadataXmlEditor",
                        new FileStoreEditorInput(fileStore));
            }
        } else {
            FileTypesService.instance.remove(file);
            IWorkbenchPage page = window.getActivePage();
            try {
                // An editor that fails to open is reported through UiUtils.handleError instead of
                // being thrown, so the loop in execute moves on to the next file.
                IDE.openEditorOnFileStore(page, fileStore);
            } catch (PartInitException e) {
                UiUtils.handleError(e);
            }
        }
    }

    protected boolean isPackageXml(File file) {
        // The service's classification is checked first, and the name is only a fallback; the
        // match is by suffix, so "mypackage.xml" also counts.
        if (FileTypesService.instance.isPackageXml(file)) {
            return true;
        }

        if (file.getName().endsWith("package.xml") || file.getName().endsWith("destructiveChanges.xml")) {
            return true;
        }

        return false;
    }

    protected boolean isDebugLog(File file) {
        if (FileTypesService.instance.isDebugLog(file)) {
            return true;
        }

        // String.matches needs the whole name to match, so "apex-1.log" passes and
        // "apex-1.log.bak" does not.
        if (file.getName().matches("apex-.*\\.log") || file.getName().matches("realfire-apex-.*\\.log")) {
            return true;
        }

        return false;
    }
}
