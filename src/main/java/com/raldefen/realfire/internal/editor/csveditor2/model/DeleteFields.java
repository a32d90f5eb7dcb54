/*
 * Holds the names of the columns to remove.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the named columns and their values.
 */
public class DeleteFields extends CsvAction {

	private List<String> columns = new ArrayList<>();

	public List<String> getColumns() {
		return columns;
	}

	public DeleteFields setColumns(List<String> columns) {
		// Stored as given, so later changes to the caller's list affect the action.
		this.columns = columns;
		return this;
	}
}
