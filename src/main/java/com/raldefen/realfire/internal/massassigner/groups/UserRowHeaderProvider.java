/*
 * Supplies the row header of the group grid. It is a single 300-wide, left-aligned column with one
 * row per filtered user, showing the model's two-line user label. It reads the model on every
 * call, so a user filter change only needs a table refresh.
 */
package com.raldefen.realfire.internal.massassigner.groups;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class UserRowHeaderProvider implements DatagridDataProvider {

	private GroupAssignmentModel model;
	
	public UserRowHeaderProvider(GroupAssignmentModel model) {
		this.model = model;
	}
	
	@Override
	public int getRowCount() {
		return model.getFilteredUsers().size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnWidth(int i) {
		return 300;
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		UserRecord user = model.getFilteredUsers().get(rowIndex);
		return model.getUserLabel(user);
	}
	
	@Override
	public HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}
	/**
	 * Adds no labels, so header cells keep the table's default style.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}

}
