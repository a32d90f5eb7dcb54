/*
 * Supplies the single, fixed-width name column of a NatTable comparison grid. It reads the row
 * count and labels from the shared ObjectPermissions instance.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.common.table.TableDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ObjectNameDataProvider implements TableDataProvider {
	private ObjectPermissions objectPermissions;

	public ObjectNameDataProvider(ObjectPermissions objectPermissions) {
		this.objectPermissions = objectPermissions;
	}

	public int getRowCount() {
		// Counts the filtered visible list, so the row count changes after each setFilter call.
		return objectPermissions.getVisibleObjects().size();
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
		// The column index is passed as fileNum, which getObjectLabel ignores. Only the row
		// selects the object.
		return objectPermissions.getObjectLabel(columnIndex, rowIndex);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.CENTER;
	}

	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {}
}
