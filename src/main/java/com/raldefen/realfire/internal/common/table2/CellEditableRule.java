/*
 * Decides whether a table cell may be edited using the definition alone: a cell is editable when
 * the definition's header is visible and the column at its index is enabled. Neither the model nor
 * the row index is consulted, so every row in a column gets the same answer.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;

public class CellEditableRule<T> implements IEditableRule {
    private DatatableModel<T> model;
    private DatatableConfig<T> config;

    public CellEditableRule(DatatableModel<T> model, DatatableConfig<T> config) {
        this.model = model;
        this.config = config;
    }

    @Override
    public boolean isEditable(ILayerCell cell, IConfigRegistry configRegistry) {
        // NatTable cell indexes are underlying indexes, not screen positions, so hidden or moved
        // columns still map to the right definition column.
        return isEditable(cell.getColumnIndex(), cell.getRowIndex());
    }

    @Override
    public boolean isEditable(int columnIndex, int rowIndex) {
        if (config.isHeaderVisible() && config.getColumnAt(columnIndex).isEnabled()) {
            return true;
        }

        return false;
    }
}
