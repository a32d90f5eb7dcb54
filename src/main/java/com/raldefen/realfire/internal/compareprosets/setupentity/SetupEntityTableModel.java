/*
 * Presents the assignment model's visible entities as a single fixed-width, left-aligned column of
 * UI labels. Row count and values are read from the model on every call, so entity filtering there
 * is reflected here without copying.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class SetupEntityTableModel implements DatagridDataProvider {
	private ProsetAssignmentModel setupEntityModel;

	public SetupEntityTableModel(ProsetAssignmentModel setupEntityModel) {
		this.setupEntityModel = setupEntityModel;
	}

	public int getRowCount() {
		return setupEntityModel.getVisibleEntities().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnWidth(int col) {
		return 300;
	}

	@Override
	public Object getDataValue(int col, int row) {
		return  setupEntityModel.getVisibleEntities().get(row).getUILabel();
	}
	
	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}
}
