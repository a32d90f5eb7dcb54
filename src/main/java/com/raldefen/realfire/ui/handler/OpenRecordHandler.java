/*
 * Shows a single Salesforce record in the SOQL results view. openSalesforceId looks for a
 * connection in order: the active editor, then the explorer selection, then a selection dialog. It
 * looks for the id in order: the argument, then the selected text if it is a valid id, then an id
 * dialog. If the connection is not yet connected, the method schedules itself to run again once it
 * connects and returns false at once.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.ConnectionSelectionDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.ui.editor.ConnectionProvider;
import com.raldefen.realfire.ui.editor.ideditor.EnterSalesforceIdDialog;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;
import com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class OpenRecordHandler extends AbstractHandler {

    /**
     * Starts with no id, so the id comes from the selected text or from the dialog.
     */
    public Object execute(ExecutionEvent event) {
        return openSalesforceId(null);
    }
    
    public Object openSalesforceId(String salesforceId) {
        return openSalesforceId(null, salesforceId);
    }

    public Object openSalesforceId(SalesforceConnection connection, String salesforceId) {
        if(connection == null) {
            IEditorPart editor = UiUtils.getActiveEditor(); 
            if(editor instanceof ConnectionProvider) {
                ConnectionProvider provider = (ConnectionProvider) editor;
                connection = provider.getConnection();
            }
        }
        
        if(connection == null) {
            // Reached only when the active editor is not a ConnectionProvider or gives a null
            // connection.
            connection = ConnectionService.instance.getConnectionFrom(ExplorerView.getDefault().getSelectedObject());
        }
        
        if(connection == null) {
            ConnectionSelectionDialog dialog = new ConnectionSelectionDialog(UiUtils.getShell());
            // Cancelling the dialog returns null and opens nothing.
            if(!UiUtils.isOk(dialog.open())) return null;
            connection = dialog.getSelectedConnection();
        }
        
        // Connect first and retry once the connection is established
        if(!connection.isConnected()) {
            // The anonymous Runnable can capture only final or effectively final locals.
            // connection and salesforceId may have been reassigned, so final copies are taken.
            final SalesforceConnection localConnection = connection; 
            final String localId = salesforceId;
            localConnection.runWhenConnected(new Runnable() {
                @Override
                public void run() {
                    openSalesforceId(localConnection, localId);
                }
            }, null);
            
            // This path returns Boolean false while the others return null. The retried call's
            // result never reaches this caller.
            return false;
        }
        
        if(salesforceId == null) {
            ISelection selection = UiUtils.getSelectionService().getSelection();
            if(selection instanceof ITextSelection) {
                String sel = ((ITextSelection)selection).getText();
                // A selection that is not a valid id is ignored, which leaves the id null for the
                // dialog step.
                if(UiUtils.isSalesforceId(sel)) salesforceId = sel;
            }
        }
        
        if(salesforceId == null) {
            EnterSalesforceIdDialog dialog = new EnterSalesforceIdDialog(UiUtils.getShell());
            // Cancelling leaves the id null, so no view is shown and the method still returns
            // null.
            if(UiUtils.isOk(dialog.open())) {
                salesforceId = dialog.getId();
            }
        }

        if(salesforceId != null) {
            try {
                // The id is passed as the view's secondary id, so each record gets its own
                // SoqlResultsView instance, and showing the same id again returns that same
                // instance.
                SoqlResultsView tableView = (SoqlResultsView)UiUtils.getActivePage().showView("com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView", salesforceId, IWorkbenchPage.VIEW_ACTIVATE);
                UiUtils.getActivePage().activate(tableView);
                // A null query string is passed together with the record id.
                tableView.setNewInput(connection, (String)null, salesforceId);
                tableView.setFocus();
            } catch (PartInitException e) {
                throw new SystemException("Exception while trying to initialize SoqlResultsView for record id " + salesforceId, e);
            }
        }

        return null;
    }

}
