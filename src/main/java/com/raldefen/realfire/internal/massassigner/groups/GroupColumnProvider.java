/*
 * Supplies the column headers of the group grid: one right-aligned, 150-wide column per filtered
 * group, labelled with the group's display label.
 */
package com.raldefen.realfire.internal.massassigner.groups;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class GroupColumnProvider implements ColumnDataDefaults {
	
	private GroupAssignmentModel model;
	
	public GroupColumnProvider(GroupAssignmentModel model) {
		this.model = model;
	}
	
	@Override
	public int getColumnCount() {
		return model.getFilteredGroups().size();
	}

	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		// Reads the live filtered list on each call, so headers follow the model's filter changes.
		return model.getFilteredGroups().get(columnIndex).getDisplayLabel();
	}
	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getColumnWidth(int i) {
		return 150;
	}
}
