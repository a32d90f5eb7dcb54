/*
 * Feeds the grid's column header: each header cell shows the model's label for the column object
 * at that index, centered. Every column takes the options' default width, so the header does not
 * size columns one by one.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class ColumnHeaderProvider<R, C> implements ColumnDataDefaults {
    private GridModel<R, C> model;

    public ColumnHeaderProvider(GridModel<R, C> model) {
        this.model = model;
    }

    @Override
    public int getColumnCount() {
        return this.model.getColumnCount();
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        // rowIndex is ignored, so the text depends only on the column; a null column object gives
        // a null label.
        return this.model.labelOf(this.model.getColumn(columnIndex));
    }

    @Override
    public HorizontalAlignmentEnum getHorizontalAlignment() {
        return HorizontalAlignmentEnum.CENTER;
    }

    @Override
    public int getColumnWidth(int columnIndex) {
        return this.model.getOptions().getDefaultWidth();
    }
}
