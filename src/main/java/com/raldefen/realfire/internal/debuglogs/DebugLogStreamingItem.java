/*
 * Editor input for one connection's log streaming view. Its name and tooltip are built from the
 * connection's name, while equality and hashing rest only on the connection's config id.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.common.AbstractEditorInput;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class DebugLogStreamingItem extends AbstractEditorInput {

	private SalesforceConnection connection;

	private String key;

	public DebugLogStreamingItem(SalesforceConnection connection) {
		this.connection = connection;
		// The config id is copied once, so equality keeps following the id the connection had at
		// construction.
		this.key = connection.getConfigId();
	}

	@Override
	public String getName() {
		return "Log Streaming - " + connection.getName();
	}

	@Override
	public String getToolTipText() {
		return "Log Streaming - " + connection.getName();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the key, matching equals; a null key hashes to 0.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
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
		DebugLogStreamingItem other = (DebugLogStreamingItem) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}
}
