/*
 * Defaults for column-oriented data providers: a single row, writes and label accumulation that do
 * nothing, a 200-pixel column width and centred alignment. An implementer supplies only the data
 * value and the column count.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public interface ColumnDataDefaults extends IDataProvider, IConfigLabelAccumulator {
    default int getRowCount() {
        return 1;
    }

    /**
     * Edits are discarded because this write does nothing.
     */
    @Override
    default void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        
    }

    default int getColumnWidth(int columnIndex) {
        return 200;
    }

    default HorizontalAlignmentEnum getHorizontalAlignment() {
        return HorizontalAlignmentEnum.CENTER;
    }

    @Override
    default void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        
    }
}
