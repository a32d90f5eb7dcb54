/*
 * An immutable pair of indices.
 */
package com.raldefen.realfire.internal.common.table;

/**
 * A move within the grid, from one index to another.
 */
public class CellEdit {

	private final int fromIndex;
	private final int toIndex;

	public CellEdit(int fromIndex, int toIndex) {
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
	}

	public int getFromIndex() {
		return fromIndex;
	}

	public int getToIndex() {
		return toIndex;
	}

	@Override
	public String toString() {
		// For example, a move from 2 to 5 prints as "2 -> 5".
		return fromIndex + " -> " + toIndex;
	}
}
