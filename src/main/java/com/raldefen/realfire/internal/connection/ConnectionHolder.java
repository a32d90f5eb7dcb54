/*
 * Holds a SalesforceConnection reference; release() does nothing, so the connection is left
 * untouched.
 */
package com.raldefen.realfire.internal.connection;

public class ConnectionHolder {

	private SalesforceConnection connection;

	public ConnectionHolder(SalesforceConnection connection) {
		this.connection = connection;
	}

	public void release() {
		// Nothing to release
	}

}
