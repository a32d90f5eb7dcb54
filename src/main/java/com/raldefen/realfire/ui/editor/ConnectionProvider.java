/*
 * Lets a UI part report the Salesforce connection it works with.
 */
package com.raldefen.realfire.ui.editor;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

public interface ConnectionProvider {
	public SalesforceConnection getConnection();
}
