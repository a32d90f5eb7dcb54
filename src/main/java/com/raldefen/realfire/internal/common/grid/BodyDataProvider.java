/*
 * Serves the grid body by mapping a column index and row index to the model's current column and
 * row objects, then asking the options' CellDataSource for that cell's value, display text and
 * style labels. Row and column counts come from the model, so the body always follows the model's
 * filtered lists.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class BodyDataProvider<R, C> implements RowDataDefaults, IConfigLabelAccumulator {
    private GridModel<R, C> model;

    public BodyDataProvider(GridModel<R, C> model) {
        this.model = model;
    }

    public int getRowCount() {
        return this.model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return this.model.getColumnCount();
    }

    @Override
    public Object getDataValue(int colIndex, int rowIndex) {
        // Indexes point into the model's current lists, which filterRows and filterColumns
        // replace, so an index from before a filter can point at a different object or past the
        // end.
        return this.model.getOptions().getDataSource().getValue(this.model.getRow(rowIndex), this.model.getColumn(colIndex));
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
        List<String> labels = this.model.getOptions().getDataSource().getLabels(this.model.getRow(rowIndex), this.model.getColumn(colIndex));

        // A data source that keeps the default getLabels returns null, so the cell simply gets no
        // extra labels.
        if(labels == null || labels.isEmpty()) {
            return;
        }

        for (String label : labels) {
            configLabels.addLabel(label);
        }
    }

    @Override
    public String getCellText(int columnIndex, int rowIndex) {
        return model.getOptions().getDataSource().getText(this.model.getRow(rowIndex), this.model.getColumn(columnIndex));
    }
}
