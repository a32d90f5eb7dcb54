/*
 * Supplies column headers for the permission grid from the same ObjectPermissions matrix. There is
 * one column per visible proset, labelled with the matrix's description of that proset, at a fixed
 * width of 200.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ProsetColumnProvider implements ColumnDataDefaults {

	private ObjectPermissions matrix;

	public ProsetColumnProvider(ObjectPermissions matrix) {
		this.matrix = matrix;
	}

	@Override
	public int getColumnCount() {
		return matrix.getVisibleProsets().size();
	}

	/**
	 * Columns index into getVisibleProsets, which PermissionRowProvider also uses for its column
	 * count.
	 */
	@Override
	public Object getDataValue(int columnIndex, int rowIndex) {
		Proset proset = matrix.getVisibleProsets().get(columnIndex);
		return matrix.describe(proset);
	}

	@Override
	public HorizontalAlignmentEnum getHorizontalAlignment() {
		return HorizontalAlignmentEnum.RIGHT;
	}

	@Override
	public int getColumnWidth(int index) {
		return 200;
	}

	/**
	 * Every header cell gets the centre-alignment label, whatever its position.
	 */
	@Override
	public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
		configLabels.addLabel("REALFIRE_HALIGN_CENTER");
	}

}
