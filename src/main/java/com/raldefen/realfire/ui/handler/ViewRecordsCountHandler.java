package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.AbstractQueryExecutorCallback;
import com.raldefen.realfire.internal.connection.model.query.QueryExecutor;
import com.raldefen.realfire.internal.connection.model.query.RecordGroup;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class ViewRecordsCountHandler extends AbstractHandler {

	/**
	 * Reads the "connection" and "objectName" command parameters, runs a count() query for that
	 * object in a background job, and shows the result on the status line. It always returns null.
	 */
	public Object execute(ExecutionEvent event) {
		String connectionName = event.getParameter("connection");
		String objectName = event.getParameter("objectName");
		
		SalesforceConnection connection = ConnectionService.instance.findConnectionByName(connectionName);
		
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
