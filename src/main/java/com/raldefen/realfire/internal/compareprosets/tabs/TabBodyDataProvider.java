/*
 * Serves the tab-security grid body to NatTable: rows are the model's visible tabs and columns are
 * its visible profiles. Each cell value is the TabAssignType the model reports for that pair.
 * Edits are parsed into a TabAssignType and passed back to the model. accumulateConfigLabels picks
 * style labels for each cell from its availability, errors, modification, row conflict and
 * assignment type.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.table.RowDataDefaults;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.layer.LabelStack;
import org.eclipse.nebula.widgets.nattable.layer.cell.IConfigLabelAccumulator;

public class TabBodyDataProvider implements RowDataDefaults, IConfigLabelAccumulator {
    private TabSecurityModel model;
    private TablePanel handler;

    /**
     * Defaults to true; it affects only the row-conflict label, not the error or modified labels.
     */
    private boolean highlightEnabled = true;

    public TabBodyDataProvider(TabSecurityModel model) {
        this.model = model;
    }

    public int getRowCount() {
        return model.getVisibleTabs().size();
    }

    @Override
    public int getColumnCount() {
        return model.getVisibleProfiles().size();
    }

    @Override
    public Object getDataValue(int colIndex, int rowIndex) {
        return getAssignType(colIndex, rowIndex);
    }

    @Override
    public void setDataValue(int colIndex, int rowIndex, Object newValue) {
        // A blank value clears the cell to unassigned; anything else must be an exact constant
        // name such as DefaultOn. When parsing yields null the cell beeps and the model is left
        // unchanged.
        TabAssignType newType = Dtils.isBlank(newValue) ? TabAssignType.unassigned
                : Dtils.tryOf(() -> TabAssignType.valueOf(newValue.toString())).orElse(null);
        if (newType == null) {
            UiUtils.beep2();
            return;
        }

        model.setAssignType(colIndex, rowIndex, newType);
    }

    private TabAssignType getAssignType(int colIndex, int rowIndex) {
        return model.getAssignType(colIndex, rowIndex);
    }

    @Override
    public void accumulateConfigLabels(LabelStack configLabels, int colIndex, int rowIndex) {
        // Cells whose tab does not exist in the profile's connection get this single label and
        // nothing else, not even the alignment or type labels.
        if (!model.isAvailable(colIndex, rowIndex)) {
            configLabels.addLabel("REALFIRE_NULL3");
            return;
        }

        // Only one of error, modified and conflict applies, in that order of priority. For
        // example, an edited cell in a conflicting row shows as modified.
        if (model.hasErrors(colIndex, rowIndex)) {
            configLabels.addLabel("REALFIRE_ERROR_ROW");
        } else if (model.isModified(colIndex, rowIndex)) {
            configLabels.addLabel("REALFIRE_HIGHLIGHT2");
        } else if (highlightEnabled && model.isConflictingRow(rowIndex)) {
            configLabels.addLabel("REALFIRE_HIGHLIGHT3");
        }

        configLabels.addLabel("REALFIRE_HALIGN_CENTER");
        // Cannot be null here, because the model returns null only for unavailable cells and those
        // returned above.
        TabAssignType type = getAssignType(colIndex, rowIndex);
        if (type == TabAssignType.unassigned) {
            configLabels.addLabel("REALFIRE_UNASSIGNED");
        } else {
            configLabels.addLabel(type.isDefaultOn() ? "REALFIRE_ASSIGNED" : "REALFIRE_ASSIGNED_DISABLED");
        }

    }

    @Override
    public String getCellText(int colIndex, int rowIndex) {
        // The cell text is the model's error message: a missing-tab message, the error list, or
        // null.
        return model.getErrorMessage(colIndex, rowIndex);
    }

    public TabBodyDataProvider setHandler(TablePanel handler) {
        this.handler = handler;
        return this;
    }

    public void setHighlightEnabled(Boolean highlightMismatches) {
        this.highlightEnabled = highlightMismatches;
    }
}
