package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.AbstractQueryExecutorCallback;
import com.raldefen.realfire.internal.connection.model.query.QueryExecutor;
import com.raldefen.realfire.internal.connection.model.query.RecordGroup;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class ViewRecordsCountHandler extends AbstractHandler {

	/**
	 * Reads the "connection" and "objectName" command parameters, or without them (the main menu)
	 * takes the object selected in the Explorer, runs a count() query for that object in a
	 * background job, and shows the result on the status line. It always returns null.
	 */
	public Object execute(ExecutionEvent event) {
		Object selected = ExplorerView.getDefault().getSelectedObject();
		ExplorerObject object = selected instanceof ExplorerObject ? (ExplorerObject) selected : null;
		String connectionName = Dtils.firstNotBlank(event.getParameter("connection"), object == null ? null : object.getConnection().getName());
		String objectName = Dtils.firstNotBlank(event.getParameter("objectName"), object == null ? null : object.getSobject().getName());
		
		SalesforceConnection connection = ConnectionService.instance.findConnectionByName(connectionName);
		// With no object selected the command does nothing.
		if (connection == null || objectName == null) {
			return null;
		}
		
		final QueryExecutor executor = new QueryExecutor(connection, "select count() from " + objectName, false);
		executor.setCallback(new AbstractQueryExecutorCallback() {
			@Override
			public void queryExecutionCompleted(RecordGroup recordGroup, long sfdcStatementTime) {
				if (recordGroup != null) {
					// The count is the size of the returned group. A null group shows no message.
					UiUtils.showStatusMessage(objectName + " has " + recordGroup.getSize() + " records.");	
				}
			}
		});
		
		UiUtils.runJob(executor);
		
		return null;
	}

}
