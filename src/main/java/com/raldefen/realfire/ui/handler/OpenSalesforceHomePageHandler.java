/*
 * Opens the Salesforce home page, through ExplorerActions.openHomePage, for the connection that
 * owns the object selected in the explorer view. With no selection it shows a prompt and focuses
 * the explorer. If no connection can be found from the selection, it shows an error and stops.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import org.eclipse.jface.dialogs.MessageDialog;

public class OpenSalesforceHomePageHandler extends RfeHandler{

    @Override
    public void execute(RfeExecutionEvent event) {
        Object selObject = ExplorerView.getDefault().getSelectedObject();
        if(selObject == null) {
            MessageDialog.openInformation(UiUtils.getShell(), "Select Object", "Please select a object in the explorer to open the Salesforce URL.");
            ExplorerView.getDefault().setFocus();
            return;
        }
        
        // getConnectionFrom maps the selected explorer object to its connection; null means no
        // connection could be found.
        SalesforceConnection connection = ConnectionService.instance.getConnectionFrom(selObject);
        if(connection == null) {
            UiUtils.showError("Open Home Page", "Could not identify Connection based on the selection!");
            return;
        }
        
        ExplorerActions.instance.openHomePage(connection);
    }

}
