/*
 * Supplies column header labels for a SoqlDataGrid built from a query state. Column names are
 * captured once in the constructor from the query's fields, so later changes to those fields are
 * not seen. A count query shows a single column labelled Count.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.List;
import java.util.stream.Collectors;

public class FieldGridDataProvider implements ColumnDataDefaults {
	private SoqlQueryState query;
	private List<String> columnNames;
	private SoqlDataGrid grid;

	public FieldGridDataProvider(SoqlDataGrid grid, SoqlQueryState query) {
		this.grid = grid;
		this.query = query;
		columnNames = query.getFields().stream().map(p -> p.getSoqlGridColumnName()).collect(Collectors.toList());
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {

		if (query.isCountQuery()) {
			return "Count";
		}

		String soqlGridColumnName = columnNames.get(columnIndex);
		SobjectField field = query.getSobject() == null ? null : query.getSobject().getField(soqlGridColumnName);

		// When the grid shows field info, a column that matches an object field is shown as its
		// name followed by its info string in brackets. Any other column shows its raw grid column
		// name.
		if (field != null && grid.isShowFieldInfo()) {
			return field.getName() + " (" + field.getFieldInfoString() + ")";
		}

		return soqlGridColumnName;
	}

	@Override
	public int getColumnCount() {
		if (query.isCountQuery()) {
			return 1;
		}
		return columnNames.size();
	}

}
