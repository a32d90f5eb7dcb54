/*
 * Mutable holder for a sort column index and direction; the no-argument constructor leaves the
 * index at 0 and the direction null.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SortState {
	
	private int columnIndex;
	private SortDirectionEnum sortDirection;
	
	public SortState() {
	}
	
	public SortState(int columnIndex, SortDirectionEnum sortDirection) {
		this.columnIndex = columnIndex;
		this.sortDirection = sortDirection;
	}

	public int getColumnIndex() {
		return columnIndex;
	}
	public SortDirectionEnum getSortDirection() {
		return sortDirection;
	}
	/**
	 * Returns this, so the direction can be changed inside an expression or a call chain.
	 */
	public SortState setSortDirection(SortDirectionEnum sortDirection) {
		this.sortDirection = sortDirection;
		return this;
	}

}
