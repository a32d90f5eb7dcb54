/*
 * Button handler for a DataEditorPanel: on selection it adds a new entry to the panel's profile,
 * then refreshes the panel.
 */
package com.raldefen.realfire.internal.testdatagenerator;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class NewButtonListener extends CheckedSelectionAdapter {
    final DataEditorPanel owner;

    NewButtonListener(DataEditorPanel owner) {
        this.owner = owner;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        owner.profile.addNew();
        owner.refresh();
    }
}
