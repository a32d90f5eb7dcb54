/*
 * Single-row data provider over a list of strings with one value per column. Widths come from an
 * optional list, and the settings' default width is used for any missing entry.
 */
package com.raldefen.realfire.internal.common.table;

import java.util.List;

public class ListDataProvider implements ColumnDataDefaults {
	
	private final List<String> values;

	private DatagridConfig settings;
	private List<Integer> widths;
	
	public ListDataProvider(DatagridConfig settings, List<String> values, List<Integer> widths) {
	    this.settings = settings;
		this.values = values;
		this.widths = widths;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// An index past the end of the list gives null instead of throwing.
		if (columnIndex < values.size()) {
			return values.get(columnIndex);
		} else {
			return null;
		}
	}

	@Override
	public int getColumnCount() {
		return values.size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
	    // Example: with widths [80, 120], column 1 gets 120 and column 2 falls back to the default
	    // width; a null list always gives the default.
	    if (widths != null && columnIndex < widths.size()) {
            return widths.get(columnIndex);
	    } else {
	        return settings.getDefaultWidth();
	    }
	}

}
