/*
 * Rebuilds the sort dialog's item list each time its Sort Fields checkbox is toggled, by calling
 * the dialog's refreshItems.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SortToggleListener extends CheckedSelectionAdapter {
    final SortColumnsDialog dialog;

    SortToggleListener(SortColumnsDialog sortColumnsDialog) {
        this.dialog = sortColumnsDialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        dialog.refreshItems();
    }
}
