/*
 * Holds the search hits as a list of maps, one map per record; the list starts empty, and the
 * fluent setter stores the caller's list itself rather than a copy.
 */
package com.raldefen.realfire.internal.connection.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of a REST SOSL search: the hits of all objects, each with its "attributes" entry.
 */
public class SoslResponse {
	private List<Map<String, Object>> searchRecords = new ArrayList<>();

	public List<Map<String, Object>> getSearchRecords() {
		return searchRecords;
	}

	public SoslResponse setSearchRecords(List<Map<String, Object>> searchRecords) {
		this.searchRecords = searchRecords;
		return this;
	}
}
