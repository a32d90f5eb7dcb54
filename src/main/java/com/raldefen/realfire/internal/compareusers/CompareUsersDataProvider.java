/*
 * Exposes the model's filtered items to the datagrid as a single 450-pixel column, with one row
 * per filtered item showing that item's display text. Row count and cell values both read the
 * model's current filtered list, so a filter change on the model shows up when the grid next asks
 * for data.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.common.datatable.Alignment;
import com.raldefen.realfire.internal.common.table.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class CompareUsersDataProvider implements DatagridDataProvider {

	private CompareUsersModel model;

	public CompareUsersDataProvider(CompareUsersModel model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getFilteredItems().size();
	}
	
	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return 450;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		return model.getItem(rowIndex).getDisplayText();
	}

	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}
	
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	    configLabels.addLabel(Alignment.right.getConfigLabel());
	}

}
