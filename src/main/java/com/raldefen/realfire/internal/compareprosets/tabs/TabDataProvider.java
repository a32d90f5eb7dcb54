/*
 * Supplies the row headers of the tab grid: one row per tab the model currently shows, labelled
 * with that tab's UI label, in a single left-aligned column 300 wide.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class TabDataProvider implements DatagridDataProvider {

	private TabSecurityModel model;

	public TabDataProvider(TabSecurityModel model) {
		this.model = model;
	}

	public int getRowCount() {
		return model.getVisibleTabs().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return 300;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		TabRecord entity = model.getVisibleTabs().get(rowIndex);
		return entity.getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}

}
