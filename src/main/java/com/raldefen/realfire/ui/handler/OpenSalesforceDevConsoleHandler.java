/*
 * If nothing is selected in the explorer, it shows a prompt and moves focus to the explorer. If no
 * connection can be found from the selection, it shows an error. Otherwise
 * ExplorerActions.openApexDebugPage receives the connection.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Opens the Developer Console of the connection that owns the object selected in the explorer.
 */
public class OpenSalesforceDevConsoleHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        // The selection comes only from the explorer view, not from the workbench selection
        // service.
        Object selObject = ExplorerView.getDefault().getSelectedObject();
        if(selObject == null) {
            MessageDialog.openInformation(UiUtils.getShell(), "Select Object", "Please select a object in the explorer to open the Salesforce URL.");
            // Focus moves to the explorer so the user can make the selection the message asks for.
            ExplorerView.getDefault().setFocus();
            return;
        }
        
        SalesforceConnection connection = ConnectionService.instance.getConnectionFrom(selObject);
        if(connection == null) {
            UiUtils.showError("Open Developer Console", "Could not identify Connection based on the selection!");
            return;
        }

        ExplorerActions.instance.openApexDebugPage(connection);
    }
}
