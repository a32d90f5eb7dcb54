/*
 * Converts in both directions between a SelectionLayer's selected cells and a DatagridSelection of
 * model indexes. Reading collapses the cells into one set of rows and one set of columns. Applying
 * rebuilds cells as every pairing of those rows and columns, so a round trip can select more cells
 * than before. Positions change when rows or columns are reordered or hidden, which is why indexes
 * are stored and converted back to positions at apply time.
 */
package com.raldefen.realfire.internal.common.table;

import java.util.List;
import java.util.TreeSet;

import org.eclipse.nebula.widgets.nattable.coordinate.PositionCoordinate;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectCellCommand;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;

/**
 * Reads and applies a DatagridSelection on a selection layer, converting between the layer's
 * positions and the underlying row and column indexes.
 */
public class DatagridSelectionUtils {

	private DatagridSelectionUtils() {
	}

	public static DatagridSelection getSelection(SelectionLayer selectionLayer) {
		// TreeSets sort the indexes and drop repeats; without them a row with several selected
		// cells would appear once per cell.
		TreeSet<Integer> rows = new TreeSet<>();
		TreeSet<Integer> columns = new TreeSet<>();
		if (selectionLayer != null) {
			for (PositionCoordinate cell : selectionLayer.getSelectedCellPositions()) {
				int rowIndex = selectionLayer.getRowIndexByPosition(cell.getRowPosition());
				int columnIndex = selectionLayer.getColumnIndexByPosition(cell.getColumnPosition());
				// A negative index means the position maps to no row, so it is left out.
				if (rowIndex >= 0) {
					rows.add(rowIndex);
				}
				if (columnIndex >= 0) {
					columns.add(columnIndex);
				}
			}
		}
		// For cells at (row 2, column 5) and (row 4, column 1) the result is rows [2, 4] and
		// columns [1, 5]; applying it back selects four cells.
		return new DatagridSelection(List.copyOf(rows), List.copyOf(columns));
	}

	/**
	 * Clears the layer and selects every cell of the given rows and columns. Without columns the
	 * rows are selected whole, and without rows the columns are.
	 */
	public static void applySelection(SelectionLayer selectionLayer, DatagridSelection selection) {
		// Clearing first means a null or empty selection leaves nothing selected, instead of
		// keeping the previous selection.
		selectionLayer.clear();
		if (selection == null) {
			return;
		}
		List<Integer> rows = selection.getSelectedRows();
		List<Integer> columns = selection.getSelectedColumns();
		// Rows without columns are selected whole by one SelectRowsCommand, with no shift or ctrl,
		// anchored at the last position.
		if (columns.isEmpty() && !rows.isEmpty()) {
			int[] rowPositions = toRowPositions(selectionLayer, rows).stream().mapToInt(Integer::intValue).toArray();
			// Indexes with no position in the layer are dropped, so if none remain the layer stays
			// cleared.
			if (rowPositions.length > 0) {
				selectionLayer.doCommand(new SelectRowsCommand(selectionLayer, 0, rowPositions, false, false,
						rowPositions[rowPositions.length - 1]));
			}
			return;
		}
		if (rows.isEmpty() && columns.isEmpty()) {
			return;
		}
		// Only the first cell is sent without ctrl, so it replaces the selection; the rest carry
		// ctrl and are added. Each cell costs one command, so 100 rows by 10 columns send 1000
		// commands.
		boolean first = true;
		// When there are columns but no rows, the empty row list expands to every row position, so
		// whole columns are selected cell by cell.
		for (int rowPosition : toRowPositions(selectionLayer, rows)) {
			for (int columnPosition : toColumnPositions(selectionLayer, columns)) {
				selectionLayer.doCommand(
						new SelectCellCommand(selectionLayer, columnPosition, rowPosition, false, !first));
				first = false;
			}
		}
	}

	private static List<Integer> toRowPositions(SelectionLayer layer, List<Integer> rowIndexes) {
		if (rowIndexes.isEmpty()) {
			// Empty means every row, not none; callers have already returned when both lists are
			// empty.
			return range(layer.getRowCount());
		}
		// Each index is mapped back to its current position, and -1 results are filtered out.
		return rowIndexes.stream().map(layer::getRowPositionByIndex).filter(p -> p >= 0).toList();
	}

	private static List<Integer> toColumnPositions(SelectionLayer layer, List<Integer> columnIndexes) {
		if (columnIndexes.isEmpty()) {
			return range(layer.getColumnCount());
		}
		return columnIndexes.stream().map(layer::getColumnPositionByIndex).filter(p -> p >= 0).toList();
	}

	/**
	 * For example, range(3) gives [0, 1, 2].
	 */
	private static List<Integer> range(int count) {
		return java.util.stream.IntStream.range(0, count).boxed().toList();
	}
}
