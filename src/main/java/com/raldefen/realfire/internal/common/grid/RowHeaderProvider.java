/*
 * Feeds the grid's row header as a single column whose cells show the model's label for each row
 * object, left-aligned through a fixed style label. The row count follows the model's current,
 * possibly filtered, row list.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.table.DatagridDataProvider;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class RowHeaderProvider<R, C> implements DatagridDataProvider {
    private GridModel<R, C> model;

    public RowHeaderProvider(GridModel<R, C> model) {
        this.model = model;
    }

    public int getRowCount() {
        return this.model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        // With one header column, getDataValue ignores columnIndex and resolves only the row.
        return 1;
    }

    @Override
    public int getColumnWidth(int columnIndex) {
        return this.model.getOptions().getDefaultHeight();
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        return this.model.labelOf(this.model.getRow(rowIndex));
    }

    @Override
    public HorizontalAlignmentEnum getDefaultAlignment() {
        return HorizontalAlignmentEnum.LEFT;
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        // Every header cell gets this same label, whatever its position.
        configLabels.addLabel("REALFIRE_HALIGN_LEFT");
    }
}
