/*
 * Holds a SalesforceConnection together with a list of names, with setters that return this so
 * calls can be chained; names starts as an empty list, but setNames may replace it with any list,
 * including null.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class ExplorerSelection {
	
	private SalesforceConnection connection;
	private List<String> names=new ArrayList<>();

	public SalesforceConnection getConnection() {
		return connection;
	}
	public ExplorerSelection setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}
	public List<String> getNames() {
		return names;
	}
	public ExplorerSelection setNames(List<String> names) {
		this.names = names;
		return this;
	}
}
