/*
 * Holds the names of the columns to copy.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a copy of each named column (named "&lt;name&gt; Copy") after the last of them.
 */
public class DuplicateFields extends CsvAction {

	private List<String> columns = new ArrayList<>();

	public List<String> getColumns() {
		return columns;
	}

	public DuplicateFields setColumns(List<String> columns) {
		// Stored as given, so later changes to the caller's list affect the action.
		this.columns = columns;
		return this;
	}
}
