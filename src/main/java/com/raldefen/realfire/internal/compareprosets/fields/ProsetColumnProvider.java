/*
 * Supplies the column headers of the field grid: one column per visible proset in the shared
 * FieldPermissionModel, labelled with the model's description of that proset. Headers are
 * right-aligned and every column is 150 pixels wide.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ProsetColumnProvider implements ColumnDataDefaults {

	private FieldPermissionModel model;

	public ProsetColumnProvider(FieldPermissionModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// rowIndex is not used; the header value depends only on the column.
		Proset p = model.getVisibleProsets().get(columnIndex);
		return model.describe(p);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return 150;
	}
}
