/*
 * Defaults for row-oriented data providers: no cell text, no labels, no row objects and writes
 * that do nothing. An implementer supplies only the data value and the row and column counts.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.data.IRowDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public interface RowDataDefaults extends IDataProvider, IRowDataProvider, IConfigLabelAccumulator {
    default String getCellText(int columnIndex, int rowIndex) {
        return null;
    }

    @Override
    default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        
    }

    @Override
    default Object getRowObject(int rowIndex) {
        return null;
    }

    @Override
    default int indexOfRowObject(Object rowObject) {
        // Every object maps to row 0, since there are no row objects to search.
        return 0;
    }

    @Override
    default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        
    }
}
