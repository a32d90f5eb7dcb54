/*
 * Editor input for the debug logs of one connection, with a flag marking local logs. equals and
 * hashCode both use the connection and the flag. Two inputs with the same connection and flag
 * count as equal, and Eclipse compares inputs this way to reuse an editor that is already open.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import com.raldefen.realfire.internal.common.AbstractEditorInput;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class DebugLogsEditorInput extends AbstractEditorInput {
	
	private SalesforceConnection connection = null;
	private boolean localLogs = false;

	public DebugLogsEditorInput(SalesforceConnection connection, boolean localLogs) {
		this.connection = connection;
		this.localLogs = localLogs;
	}

	public boolean isLocalLogs() {
		return localLogs;
	}
	
	public void setLocalLogs(boolean localLogs) {
		this.localLogs = localLogs;
	}
	
	public SalesforceConnection getConnection() {
		return connection;
	}
	
	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
	}

	@Override
	public String getName() {
		return "Debug Logs";
	}

	@Override
	public String getToolTipText() {
		// Needs a non-null connection, unlike equals and hashCode.
		return "Debug Logs (" + connection.getName() + ")";
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connection == null) ? 0 : connection.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (localLogs ? 1231 : 1237);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DebugLogsEditorInput other = (DebugLogsEditorInput) obj;
		if (connection == null) {
			if (other.connection != null)
				return false;
		} else if (!connection.equals(other.connection))
			return false;
		if (localLogs != other.localLogs)
			return false;
		
		return true;
	}

}
