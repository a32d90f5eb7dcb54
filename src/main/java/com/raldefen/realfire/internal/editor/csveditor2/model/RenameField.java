/*
 * Holds the old and new names of the column to rename.
 */
package com.raldefen.realfire.internal.editor.csveditor2.model;

/**
 * Renames a column, keeping its position and values.
 */
public class RenameField extends CsvAction {

	/**
	 * Both names stay null until they are set.
	 */
	private String oldColumn;
	private String newColumn;

	public String getOldColumn() {
		return oldColumn;
	}

	public RenameField setOldColumn(String oldColumn) {
		this.oldColumn = oldColumn;
		return this;
	}

	public String getNewColumn() {
		return newColumn;
	}

	public RenameField setNewColumn(String newColumn) {
		this.newColumn = newColumn;
		return this;
	}
}
