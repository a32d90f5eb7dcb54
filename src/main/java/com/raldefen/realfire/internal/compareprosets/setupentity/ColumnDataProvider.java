/*
 * Supplies the column-header row for the assignment grid: one header per visible proset, labelled
 * by the model, right-aligned and of fixed width.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ColumnDataProvider implements ColumnDataDefaults {

	private ProsetAssignmentModel model;

	public ColumnDataProvider(ProsetAssignmentModel model) {
		this.model = model;
	}

	@Override
	public int getColumnCount() {
		return model.getVisibleProsets().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// The row index is ignored, so every header row of a column shows the same proset label.
		return model.getProsetLabelAt(columnIndex);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		// Every column is 150 wide, whatever its label length.
		return 150;
	}
}
