/*
 * Reacts to a new format choice in the export dialog: the delimiter field is enabled and focused
 * for TEXT and disabled for every other format, including CSV, whose delimiter okPressed fixes to
 * a comma.
 */
package com.raldefen.realfire.internal.common.export;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class FormatSelectionListener extends CheckedSelectionAdapter {
    final ExportDataDialog dialog;

    FormatSelectionListener(ExportDataDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        if (UiUtils.getSelectedElement(dialog.formatViewer) == ExportFormat.TEXT) {
            dialog.delimiterText.setEnabled(true);
            dialog.delimiterText.setFocus();
        } else
            dialog.delimiterText.setEnabled(false);
    }
}
