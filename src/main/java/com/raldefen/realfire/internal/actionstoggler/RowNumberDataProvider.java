/*
 * Supplies the single row-number column, with one row per visible model item showing its 1-based
 * position, so numbering follows the current filter rather than the full list.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class RowNumberDataProvider implements DatagridDataProvider {

	private ActionsTogglerModel model;

	public RowNumberDataProvider(ActionsTogglerModel model) {
		this.model = model;
	}
	
	public int getRowCount() {
		return model.getVisibleItems().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return rowIndex + 1;
	}
	
	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}


	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}
	
}
