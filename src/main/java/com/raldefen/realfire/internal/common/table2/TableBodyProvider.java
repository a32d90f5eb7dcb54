/*
 * Serves the data table's body. Rows come from the model's visible rows and columns from the
 * definition, so values, edits and tooltips all turn an index pair into a column and a row and
 * hand them to the model. accumulateConfigLabels attaches the style labels that BodyStyleConfig
 * and the theme key on: the column label, CRUD status, labels from providers, alignment, boolean
 * state and search highlight.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.realfire.internal.common.datatable.Alignment;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;

public class TableBodyProvider<T> implements RowDataDefaults {
    private final DatatableConfig<T> definition;
    private DatatableModel<T> model;

    public TableBodyProvider(DatatableConfig<T> definition, DatatableModel<T> model) {
        this.definition = definition;
        this.model = model;
    }

    public int getRowCount() {
        // The count follows the visible rows, so rows filtered out by the search are not counted.
        return model.getVisibleRows().size();
    }

    @Override
    public Object getDataValue(int colIndex, int rowIndex) {
        return model.formatValue(getColumn(colIndex), getRow(rowIndex));
    }

    private T getRow(int rowIndex) {
        return this.model.getVisibleRows().get(rowIndex);
    }

    private DataTableColumn<T> getColumn(int colIndex) {
        return definition.getColumns().get(colIndex);
    }

    @Override
    public int getColumnCount() {
        return this.definition.getColumns().size();
    }

    @Override
    public void setDataValue(int colIndex, int rowIndex, Object newValue) {
        // Edits go through model.setValue and reach it only for cells that CellEditableRule
        // allows.
        model.setValue(getColumn(colIndex), getRow(rowIndex), newValue);
    }


    @Override
    public String getCellText(int columnIndex, int rowIndex) {
        // The cell text returned here is the model's tooltip for the cell.
        return model.getTooltip(getColumn(columnIndex), getRow(rowIndex));
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnPosition, int rowPosition) {
        // The positions are used directly as indexes into the visible rows and the definition's
        // columns.
        T row = getRow(rowPosition);
        DataTableColumn<T> column = getColumn(columnPosition);

        // and always add the column label
        configLabels.addLabel("COL_" + column.getUILabel());


        // Status labels apply only when the header is visible and the row implements
        // CrudStatusProvider. Errored comes first, then deleted, then new, then updated. For
        // example, a row that is both new and updated gets only the new label. The updated check
        // is made per column, and only for enabled or frozen columns.
        if (this.definition.isHeaderVisible() && row instanceof CrudStatusProvider) {
            CrudStatusProvider item = (CrudStatusProvider) row;

            if (item.isErrored()) {
                configLabels.addLabel("REALFIRE_ERROR_ROW");
            } else if (item.isDeleted()) {
                configLabels.addLabel("REALFIRE_DELETED2");
            } else if (item.isNew()) {
                configLabels.addLabel("REALFIRE_NEW");
            } else if (column.isEnabled() || column.isFrozen()) {
                if (item.isUpdated(column.getUILabel())) {
                    configLabels.addLabel("REALFIRE_UPDATED");
                }
            }
        }

        if (this.definition.getColumnNamesProvider() != null) {
            // A null list from the provider is treated as empty.
            List<String> names = UiUtils.nullToEmptyList(this.definition.getColumnNamesProvider().apply(row));
            names.forEach(c -> configLabels.addLabel(c));
        }

        if (column.getOptionsProvider() != null) {
            List<String> values = column.getOptionsProvider().apply(row);
            if (!values.isEmpty()) {
                configLabels.addLabel("REALFIRE_ERROR_ROW");
            }
        }

        // Boolean columns are always centered and ignore the column's own alignment; when the
        // value converts to true, the true label is added as well.
        if (column.isBooleanType()) {
            configLabels.addLabel(Alignment.center.getStyleLabel());
            if (TypeUtils.toBoolean(column.getValueProvider().apply(row))) {
                configLabels.addLabel("REALFIRE_BOOLEAN_TRUE");
            }
        } else {
            configLabels.addLabel(column.getAlignment().getStyleLabel());

            // The highlight label is added only while a search is active and this column's value
            // matches it.
            if (!model.isSearchEmpty() && this.model.matchesColumn(column, row)) {
                configLabels.addLabel("REALFIRE_HIGHLIGHT");
            }

            if (column.getListProvider() != null) {
                List<String> labels = UiUtils.nullToEmptyList(column.getListProvider().apply(row));
                labels.forEach(l -> configLabels.addLabel(l));
            }

            if (column.getEnabledProvider() != null && column.getEnabledProvider().apply(row)) {
                configLabels.addLabel("REALFIRE_UPDATED");
            }
        }
    }
}
