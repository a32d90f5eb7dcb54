/*
 * Button handler that turns clipboard text into new untyped profile entries, one per name, then
 * redraws the table; a blank clipboard shows an error in the panel instead.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class PasteEntriesListener extends CheckedSelectionAdapter {
    final DataEditorPanel dialog;

    PasteEntriesListener(DataEditorPanel dialog) {
        this.dialog = dialog;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        var text = UiUtils.getClipboardText();
        if (!Dtils.isBlank(text)) {
            var names = text.split("\n");
            // Only single-line text is split on commas: "id,name" gives two entries, while
            // "id\nname,email" gives "id" and "name,email".
            if (names.length == 1) names = names[0].split(",");
            for (var name : names) {
                dialog.profile.add(name, null);
            }
            dialog.table.refresh();
        } else {
            dialog.setErrorMessage("There is no content in the clipboard!");
        }
    }
}
