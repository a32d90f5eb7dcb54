/*
 * Presents a query's fields as rows, one row per field, in columns of a fixed width of 200. Each
 * row is labelled the same way FieldGridDataProvider labels column headers. The fields are read
 * from the query on every call, so later changes to them appear.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

public class FieldListDataProvider implements DatagridDataProvider {

	private SoqlQueryState query;
	private SoqlDataGrid grid;

	public FieldListDataProvider(SoqlDataGrid grid, SoqlQueryState query) {
		this.grid = grid;
		this.query = query;
	}

	public int getRowCount() {
		return query.getFields().size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return 200;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The row index picks the field; its grid column name is then looked up on the query's
		// object.
		String soqlGridColumnName = query.getFields().get(rowIndex).getSoqlGridColumnName();
		SobjectField field = query.getSobject().getField(soqlGridColumnName);
		if (field != null && grid.isShowFieldInfo()) {
			return field.getName() + " (" + field.getFieldInfoString() + ")";
		}
		return soqlGridColumnName;
	}

}
