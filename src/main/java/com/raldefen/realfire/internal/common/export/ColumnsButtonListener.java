/*
 * Handles a click on the export dialog's Select Columns button by calling its selectColumns, which
 * may replace the set of columns to export.
 */
package com.raldefen.realfire.internal.common.export;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ColumnsButtonListener extends CheckedSelectionAdapter {
    final ExportDataDialog dialog;

    ColumnsButtonListener(ExportDataDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        dialog.selectColumns();
    }
}
