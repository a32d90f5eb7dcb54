/*
 * Supplies table column headers from the document's visible column names, so the headers follow
 * the same column filter the body provider uses.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

public class CsvHeaderDataProvider implements ColumnDataDefaults {

	private final CsvDocument document;

	public CsvHeaderDataProvider(final CsvDocument document) {
		this.document = document;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The row index is not used.
		return document.getVisibleColumnName(columnIndex);
	}

	@Override
	public int getColumnCount() {
		return document.getVisibleColumnNames().size();
	}

}
