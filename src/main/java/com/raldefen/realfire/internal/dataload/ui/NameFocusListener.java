/*
 * Copies the dialog's name text into the single-step editor as its default name when the name
 * field loses focus, skipping this until that editor exists.
 */
package com.raldefen.realfire.internal.dataload.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class NameFocusListener extends FocusAdapter {
    final DataloadEditorDialog editor;

    NameFocusListener(DataloadEditorDialog editor) {
        this.editor = editor;
    }

    public void focusLost(FocusEvent e) {
        if (editor.singleStepEditor != null)
            editor.singleStepEditor.setDefaultName(editor.nameText.getText());
    }
}
