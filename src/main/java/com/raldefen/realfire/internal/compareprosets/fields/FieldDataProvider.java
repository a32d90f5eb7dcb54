/*
 * Supplies the single, left-aligned label column of the field-permission grid, with one row per
 * field currently visible in the shared model, so the row count follows whatever filters the model
 * has applied.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.compareprosets.fields.model.SecurityField;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Renders the fields column in the matrix
 *
 */
public class FieldDataProvider implements DatagridDataProvider {
	private FieldPermissionModel model;

	public FieldDataProvider(FieldPermissionModel model) {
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
	public int getColumnWidth(int columnIndex) {
		return 300;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		SecurityField field = model.getField(rowIndex);
		if (model.getObjectCount() == 1)
			return field.getFieldUILabel();
		return field.getUILabel();
	}

	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		configLabels.addLabel("REALFIRE_HALIGN_LEFT");
	}
}
