/*
 * Holds the row indices of the records to copy.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies the records at the given visible row indices, each copy above its original.
 */
public class DuplicateRecords extends CsvAction {

	private List<Integer> rowIndices = new ArrayList<>();

	public List<Integer> getRowIndices() {
		return rowIndices;
	}

	public DuplicateRecords setRowIndices(List<Integer> rowIndices) {
		// Stored as given, so later changes to the caller's list affect the action.
		this.rowIndices = rowIndices;
		return this;
	}
}
