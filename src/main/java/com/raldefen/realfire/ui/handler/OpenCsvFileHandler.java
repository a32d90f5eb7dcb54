/*
 * Opens a CSV file in the CSV editor. The path comes from the trigger Event's data field; if there
 * is none, the user picks a file from a chooser filtered to "csv". openFile is public, so callers
 * that already have a path can skip the event.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.internal.filesystem.local.LocalFile;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class OpenCsvFileHandler extends AbstractHandler {

    public Object execute(ExecutionEvent event) {
        String filePath = null;
        
        if(event != null && event.getTrigger() != null) {
            Event trigger = (Event) event.getTrigger();
            filePath = (String) trigger.data;
        }
        
        // Also reached when the event or its trigger is null, not only when the data is missing.
        if(filePath == null) {
            filePath = UiUtils.selectFile(null, "csv");
        }
        
        return openFile(filePath);
    }

    public Object openFile(String filePath) {
        try {
            UiUtils.getActivePage().openEditor(new FileStoreEditorInput(new LocalFile(new File(filePath))), "com.raldefen.realfire.ui.editor.csveditor.CsvEditor");
        } catch (PartInitException e) {
            // A failure to open the editor surfaces as the unchecked SystemException.
            throw new SystemException(e);
        }
        
        return null;
    }

}
