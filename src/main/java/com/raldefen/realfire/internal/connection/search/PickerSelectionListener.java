/*
 * Forwards a user's pick in the picker's read-only combo to SobjectPicker.select, which stores it,
 * notifies the picker's consumer and applies it to the viewer again.
 */
package com.raldefen.realfire.internal.connection.search;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import org.eclipse.swt.events.SelectionEvent;

class PickerSelectionListener extends CheckedSelectionAdapter
{
    final SobjectPicker picker;

    PickerSelectionListener(SobjectPicker picker)
    {
        this.picker = picker;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e)
    {
        // An empty viewer selection gives null, which select treats as clearing the selection.
        picker.select((SobjectSummary) picker.viewer.getStructuredSelection().getFirstElement());
    }
}
