/*
 * Supplies the grid's column headers: one column per filtered user, each labelled by the model's
 * text for that user, right-aligned and 200 pixels wide.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class UserColumnProvider implements ColumnDataDefaults
{
	private CompareUsersModel model;
	
	public UserColumnProvider(CompareUsersModel model) {
		this.model = model;
	}
	@Override
	public int getColumnCount() {
		return model.getFilteredUsers().size();
	}

	@Override
	public Object getDataValue(int colIndex, int rowIndex) {
		// The row index is ignored; a header's text depends only on its column's user.
		return model.getUserLabel(model.getUser(colIndex));
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}
	
	@Override
	public int getColumnWidth(int colIndex) {
		return 200;
	}

}
