/*
 * Value holder that reduces a selection to two independent lists, row indexes and column indexes,
 * with no record of which cells pair up. The constructor copies the given lists but keeps their
 * order and any duplicates. DatagridSelectionUtils.getSelection is what supplies sorted, distinct
 * lists. The getters return the internal lists, so a caller that changes them changes this
 * selection.
 */
package com.raldefen.realfire.internal.common.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Selected row and column indexes of a TablePanel, in ascending order.
 */
public class DatagridSelection {

	private final List<Integer> selectedRows;
	private final List<Integer> selectedColumns;

	public DatagridSelection() {
		this(null, null);
	}

	/**
	 * Null lists stand for no rows or no columns.
	 */
	public DatagridSelection(List<Integer> selectedRows, List<Integer> selectedColumns) {
		// Copying means later changes to the caller's lists do not reach this object.
		this.selectedRows = selectedRows == null ? new ArrayList<>() : new ArrayList<>(selectedRows);
		this.selectedColumns = selectedColumns == null ? new ArrayList<>() : new ArrayList<>(selectedColumns);
	}

	public List<Integer> getSelectedRows() {
		return selectedRows;
	}

	/**
	 * Same list as getSelectedRows.
	 */
	public List<Integer> getRows() {
		return getSelectedRows();
	}

	public List<Integer> getSelectedColumns() {
		return selectedColumns;
	}

	public List<Integer> getColumns() {
		return getSelectedColumns();
	}

	/**
	 * Also true for a row-only selection, unlike hasSelection.
	 */
	public boolean hasRows() {
		return !selectedRows.isEmpty();
	}

	/**
	 * True when at least one cell is selected, that is, some row and some column.
	 */
	public boolean hasSelection() {
		return !selectedRows.isEmpty() && !selectedColumns.isEmpty();
	}

	/**
	 * True when the selection spans only one axis or none: rows without columns, columns without
	 * rows, or nothing at all.
	 */
	public boolean isSingleAxis() {
		return !hasSelection();
	}

	public boolean containsRow(int rowIndex) {
		// Scans the list linearly; the int is boxed, so values are compared with equals.
		return selectedRows.contains(rowIndex);
	}

	public boolean containsColumn(int columnIndex) {
		return selectedColumns.contains(columnIndex);
	}

	@Override
	public String toString() {
		// For example, rows [1, 3] and columns [0] give "rows [1, 3], columns [0]".
		return "rows " + selectedRows + ", columns " + selectedColumns;
	}
}
