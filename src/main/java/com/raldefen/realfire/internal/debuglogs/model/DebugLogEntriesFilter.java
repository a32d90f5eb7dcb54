/*
 * Holds two raw pattern strings with fluent setters and is serialized through JsonSerializable.
 * Both stay null until set, and no matching happens here.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * Comma separated event type patterns to show or hide, kept in the preferences as JSON.
 */
public class DebugLogEntriesFilter implements JsonSerializable {

	/**
	 * Keeps the comma separated text unsplit; splitting it into patterns happens where the filter
	 * is applied.
	 */
	private String includeTypes;
	private String excludeTypes;

	public String getIncludeTypes() {
		return includeTypes;
	}

	public DebugLogEntriesFilter setIncludeTypes(String includeTypes) {
		this.includeTypes = includeTypes;
		return this;
	}

	public String getExcludeTypes() {
		return excludeTypes;
	}

	public DebugLogEntriesFilter setExcludeTypes(String excludeTypes) {
		this.excludeTypes = excludeTypes;
		return this;
	}
}
