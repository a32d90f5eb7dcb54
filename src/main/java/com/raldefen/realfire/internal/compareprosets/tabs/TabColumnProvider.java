/*
 * Supplies NatTable column headers with one column per visible profile, each titled with the
 * model's multi-line profile label, right-aligned and fixed at 150 pixels wide.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.common.table.ColumnDataDefaults;

import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;

public class TabColumnProvider implements ColumnDataDefaults {
    private TabSecurityModel model;

    public TabColumnProvider(TabSecurityModel model) {
        this.model = model;
    }

    @Override
    public int getColumnCount() {
        return model.getVisibleProfiles().size();
    }

    @Override
    public Object getDataValue(int columnIndex, int rowIndex) {
        // The row index is ignored; every header row of a column shows the same label.
        return model.getProfileLabelAt(columnIndex);
    }


    @Override
    public HorizontalAlignmentEnum getHorizontalAlignment() {
        return HorizontalAlignmentEnum.RIGHT;
    }

    @Override
    public int getColumnWidth(int columnIndex) {
        return 150;
    }
}
