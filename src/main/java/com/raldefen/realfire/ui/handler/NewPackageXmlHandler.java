/*
 * Opens the package XML editor on a FileStoreEditorInput taken from the triggering SWT event's
 * data. When no input is given, it uses a new, uniquely named file in the workspace instead.
 * Everything runs inside runSafely, after the package XML license check.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class NewPackageXmlHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) {

        UiUtils.runSafely((CheckedRunnable) () -> {
            LicenseGuard.instance.requirePackageXmlEditing();

            FileStoreEditorInput input = null;

            if (event != null && event.getTrigger() != null) {
                // The trigger must be an SWT Event whose data is a FileStoreEditorInput or null;
                // any other type fails the cast.
                input = (FileStoreEditorInput) ((Event) event.getTrigger()).data;
            }

            if (input == null) {
                // The name is built from the realfire-metadata prefix, the -package suffix and the
                // xml extension, and the file gets null contents.
                File file = new File(WorkspaceManager.instance.createUniqueFile("realfire-metadata", "-package", "xml", null));
                input = new FileStoreEditorInput(new LocalFile(file));
            }
            UiUtils.getActivePage2().openEditor(input, "com.raldefen.realfire.ui.editor.packagexmleditor.PackageXmlEditor");
        });

        return null;
    }
}
