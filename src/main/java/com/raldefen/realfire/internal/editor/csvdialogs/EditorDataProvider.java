/*
 * Adapts a DataGrid to NatTable's data-provider calls. Reads and writes go straight to the grid
 * rows by index, and accumulateConfigLabels picks one style label for each cell. Row state is
 * checked first (selected, highlighted, marked), then cell state (deleted, inserted, edited,
 * highlighted, missing), and only the first match is added, so a selected row hides any cell-level
 * state.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class EditorDataProvider implements RowDataDefaults {

    private final DataGrid grid;

    public EditorDataProvider(DataGrid grid) {
        this.grid = grid;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        CsvRow row = grid.getRow(rowIndex);
        return row.getValue(columnIndex);
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
        // The value is cast to String for the grid; note that setCellValue takes the row before
        // the column, the reverse of this method's parameters.
        grid.setCellValue(rowIndex, columnIndex, (String)newValue);
    }

    @Override
    public int getColumnCount() {
        // The column count comes from the number of column names in the grid.
        return grid.getColumnNames().size();
    }

    public int getRowCount() {
        return grid.getRowCount();
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        // The column and row positions are used directly as grid indexes.
        CsvRow row = grid.getRow(rowPosition);
        if (row.getSelected()) {
            configLabels.addLabel("REALFIRE_NEW");
        }
        else if (row.getHighlighted()) {
            configLabels.addLabel("REALFIRE_DELETED");
        }
        else if (row.getMarked()) {
            configLabels.addLabel("REALFIRE_HIGHLIGHT");
        }
        else if (row.isCellDeleted(columnPosition)) {
            configLabels.addLabel("REALFIRE_HIGHLIGHT");
        }
        else if (row.isCellInserted(columnPosition)) {
            configLabels.addLabel("REALFIRE_NEW");
        }
        else if (row.isCellEdited(columnPosition)) {
            configLabels.addLabel("REALFIRE_UPDATED");
        }
        else if (row.isCellHighlighted(columnPosition)) {
            configLabels.addLabel("REALFIRE_DELETED");
        }
        else if (row.isMissingCell(columnPosition)) {
            configLabels.addLabel("REALFIRE_NULL");
        }
    }
}
