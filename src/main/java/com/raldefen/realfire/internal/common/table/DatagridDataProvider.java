/*
 * Lets a row-header source implement only getDataValue and getRowCount, with defaults for the rest
 * of IDataProvider and IConfigLabelAccumulator.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

/**
 * Row-header source of a TablePanel: one column by default, left aligned, read-only and without
 * extra labels.
 */
public interface DatagridDataProvider extends IDataProvider, IConfigLabelAccumulator {

	@Override
	default int getColumnCount() {
		return 1;
	}

	default int getColumnWidth(int columnIndex) {
		// Returns the same width for every column index, whatever index is passed.
		return 100;
	}

	default HorizontalAlignmentEnum getDefaultAlignment() {
		return HorizontalAlignmentEnum.LEFT;
	}

	default HorizontalAlignmentEnum getHorizontalAlignment() {
		// Follows getDefaultAlignment, so overriding that one method changes both.
		return getDefaultAlignment();
	}

	/**
	 * Ignores new values, so nothing is written back through this method.
	 */
	@Override
	default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
	}

	/**
	 * Adds no labels and leaves the stack as it was passed in.
	 */
	@Override
	default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
	}
}
