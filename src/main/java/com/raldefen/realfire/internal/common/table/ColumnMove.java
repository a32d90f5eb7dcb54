/*
 * Adds nothing to CellEdit except the type, which marks the move as a column move.
 */
package com.raldefen.realfire.internal.common.table;

/**
 * A column dragged from one position to another.
 */
public class ColumnMove extends CellEdit {

	public ColumnMove(int fromIndex, int toIndex) {
		super(fromIndex, toIndex);
	}
}
