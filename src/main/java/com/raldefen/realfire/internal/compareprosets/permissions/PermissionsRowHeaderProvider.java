/*
 * Fills the row header with a single left-aligned column, 450 wide, showing the UI label of each
 * visible field in the shared matrix, so the row count and labels follow the current field filter.
 * accumulateConfigLabels adds no labels, so header cells get no extra styling.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

@SuppressWarnings("restriction")
public class PermissionsRowHeaderProvider implements DatagridDataProvider {

	private PermissionsMatrix model;

	public PermissionsRowHeaderProvider(PermissionsMatrix model) {
		this.model = model;
	}
	
	public int getRowCount() {
		return model.getVisibleFields().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnWidth(int columnIndex)
	{
		return 450;
	}
	
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The column index is ignored because there is only one column.
		return model.getField(rowIndex).getUILabel();
	}
	
	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}
}
