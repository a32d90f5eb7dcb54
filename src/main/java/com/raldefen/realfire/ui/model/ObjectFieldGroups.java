/*
 * Wraps an object component and supplies its connection by asking that component, so code that
 * takes a connection provider can use it.
 */
package com.raldefen.realfire.ui.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

public class ObjectFieldGroups implements ConnectionProvider {
	public ObjectComponent object = null;

	public ObjectFieldGroups(ObjectComponent objectComponent) {
		this.object = objectComponent;
	}

	public ObjectComponent getObject() {
		return object;
	}

	public SalesforceConnection getConnection() {
		return object.getConnection();
	}
}
