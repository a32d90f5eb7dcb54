/*
 * Holds the settings for inserting columns: their names, where they go, and an optional fill
 * value.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds new columns at a position (a column name to insert after, $start or $end), optionally filling
 * every record with a default value.
 */
public class AddFields extends CsvAction {

	private List<String> columns = new ArrayList<>();
	private String position;
	/**
	 * Null when no default value was set.
	 */
	private String defaultValue;

	public List<String> getColumns() {
		return columns;
	}

	public AddFields setColumns(List<String> columns) {
		// The list is stored as given rather than copied, so the caller's later changes show up in
		// the action.
		this.columns = columns;
		return this;
	}

	public String getPosition() {
		return position;
	}

	public AddFields setPosition(String position) {
		this.position = position;
		return this;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public AddFields setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
}
