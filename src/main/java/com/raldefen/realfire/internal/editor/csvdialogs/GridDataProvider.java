/*
 * Exposes the grid's header names as column data, returning the name at columnIndex whatever
 * rowIndex is.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

public class GridDataProvider implements ColumnDataDefaults {
	private final DataGrid grid;

	public GridDataProvider(DataGrid grid) {
		this.grid = grid;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return grid.getColumnNames().get(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return grid.getColumnNames().size();
	}
}
