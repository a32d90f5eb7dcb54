/*
 * Fills the column header with one right-aligned column, 150 wide, for each proset currently
 * visible in the shared matrix, using the matrix's multi-line proset label. The column count
 * therefore follows the latest proset filter.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

@SuppressWarnings("restriction")
public class PermissionsColumnProvider implements ColumnDataDefaults {

	private PermissionsMatrix model;
	
	public PermissionsColumnProvider(PermissionsMatrix model) {
		this.model = model;
	}
	
	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int pos, int rowIndex) {
		// The row index is ignored; pos indexes the filtered list of visible prosets.
		return model.getProsetLabel(model.getProset(pos));
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}
	
	@Override
	public int getColumnWidth(int columnIndex)
	{
		return 150;
	}

}
