/*
 * Adapts the toggler model to a ten-column table. Each row index is resolved to an
 * ActionToggleItem through the model, cell values come from that item's fields, and style labels
 * mark each row's state. The row count follows the model's visible items, while values, labels and
 * cell text all look rows up through getItem, so both must agree on indexing.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class ActionTableModel implements RowDataDefaults, IConfigLabelAccumulator {

    private ActionsTogglerModel model;

    public ActionTableModel(ActionsTogglerModel model) {
        this.model = model;
    }

    public int getRowCount() {
        return model.getVisibleItems().size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases handled in getDataValue, 0 to 9; any other index falls through to
        // an empty string.
        return 10;
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        ActionToggleItem item = rowAt(rowIndex);

        switch(columnIndex) {
            case 0:
                // Column 0 shows no text; its look comes only from the active or inactive labels
                // added in accumulateConfigLabels.
                return "";
            case 1:
                // The enum constant's name is passed through title casing for display.
                return UiUtils.toTitleCase(item.getType().name());
            case 2:
                return item.getObjectName();
            case 3:
                return item.getLabel();
            case 4:
                return item.getName();
            case 5:
                return item.getDescription();
            case 6:
                return item.getCreatedByName();
            case 7:
                return item.getCreatedDate();
            case 8:
                return item.getLastModifiedByName();
            case 9:
                return item.getLastModifiedDate();
            default:
                return "";
        }
    }

    @Override
    public void setDataValue(int columnIndex, int rowIndex, Object newValue) {
    }

    private ActionToggleItem rowAt(int i) {
        return this.model.getItem(i);
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int columnIndex, int rowIndex) {

        ActionToggleItem item = rowAt(rowIndex);

        if(columnIndex == 0) {
            if (item.isActive()) {
                configLabels.addLabel("REALFIRE_ACTIVE");
            } else {
                configLabels.addLabel("REALFIRE_INACTIVE");
            }

            configLabels.addLabel("REALFIRE_HALIGN_CENTER");
        }

        // The reference check wins over the change check, so a changed row that has references is
        // shown only as an error row.
        if(item.hasReferences()) {
            configLabels.addLabel("REALFIRE_ERROR_ROW");
        } else if(this.model.isItemChanged(rowIndex)) {
            configLabels.addLabel("REALFIRE_HIGHLIGHT2");
        }


    }

    @Override
    public String getCellText(int columnIndex, int rowIndex) {
        // Ignores the column, so every cell in a row yields the same item label.
        return this.model.getItemLabel(rowIndex);
    }
}
