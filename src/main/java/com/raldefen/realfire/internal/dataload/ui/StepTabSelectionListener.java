/*
 * Forwards tab selections in the editor dialog's step folder to onTabChanged, which keeps the
 * single-step and multi-step editors in step with each other.
 */
package com.raldefen.realfire.internal.dataload.ui;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class StepTabSelectionListener extends CheckedSelectionAdapter {
    final DataloadEditorDialog editor;

    StepTabSelectionListener(DataloadEditorDialog editor) {
        this.editor = editor;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        editor.onTabChanged();
    }
}
