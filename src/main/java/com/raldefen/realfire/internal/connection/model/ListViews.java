package com.raldefen.realfire.internal.connection.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The list views of one object.
 */
public class ListViews {
	private List<ListView> listViews = new ArrayList<>();
	private transient SalesforceConnection connection;

	public List<ListView> getListViews() {
		return listViews;
	}

	public ListViews setListViews(List<ListView> listViews) {
		this.listViews = listViews;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public ListViews setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	/**
	 * Whether these are the list views of the object (any case). The object is read from the views'
	 * URLs (.../sobjects/{object}/listviews/...); an empty list matches no object.
	 */
	public boolean isForSobject(String sobjectName) {
		return listViews.stream().map(v -> StringUtils.substringBetween(v.getUrl() != null ? v.getUrl() : v.getDescribeUrl(),
				"/sobjects/", "/listviews")).anyMatch(name -> name != null && name.equalsIgnoreCase(sobjectName));
	}
}
