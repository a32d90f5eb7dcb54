package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Opens the connection of the object selected in the explorer in the browser, passing an empty
 * path.
 */
public class OpenSalesforceDevConsoleHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        Object selObject = ExplorerView.getDefault().getSelectedObject();
        if(selObject == null) {
            MessageDialog.openInformation(UiUtils.getShell(), "Select Object", "Please select a object in the explorer to open the Salesforce URL.");
            ExplorerView.getDefault().setFocus();
            return;
        }
        
        ConnectionService.instance.getConnectionFrom(selObject).openUrl("");
    }
}
