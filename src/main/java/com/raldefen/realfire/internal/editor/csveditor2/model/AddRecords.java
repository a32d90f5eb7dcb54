/*
 * Holds the row after which blank records go and how many are added.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

/**
 * Inserts count blank records after the visible row rowIndex (appends for an index out of range).
 */
public class AddRecords extends CsvAction {

	/**
	 * Starts at -1, which is below every valid row index, and count starts at 1, so a new action
	 * adds one record.
	 */
	private int rowIndex = -1;
	private int count = 1;

	public int getRowIndex() {
		return rowIndex;
	}

	public AddRecords setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		return this;
	}

	public int getCount() {
		return count;
	}

	public AddRecords setCount(int count) {
		this.count = count;
		return this;
	}
}
