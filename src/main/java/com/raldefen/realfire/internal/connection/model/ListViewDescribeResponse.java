/*
 * Mutable holder of a list view describe, with chained setters: the list view id, the object it
 * belongs to and the SOQL query behind it.
 */
package com.raldefen.realfire.internal.connection.model;

/**
 * Describe of one list view (REST /sobjects/{object}/listviews/{id}/describe); query is the SOQL
 * the list view runs.
 */
public class ListViewDescribeResponse {
	private String id;
	private String query;
	private String sobjectType;

	public String getId() {
		return id;
	}

	public ListViewDescribeResponse setId(String id) {
		this.id = id;
		return this;
	}

	public String getQuery() {
		return query;
	}

	public ListViewDescribeResponse setQuery(String query) {
		this.query = query;
		return this;
	}

	public String getSobjectType() {
		return sobjectType;
	}

	public ListViewDescribeResponse setSobjectType(String sobjectType) {
		this.sobjectType = sobjectType;
		return this;
	}
}
