/*
 * Opens the picker of the FieldPickerText it was built with whenever a selection is reported on
 * the widget it is attached to.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends CheckedSelectionAdapter {
	final FieldPickerText picker;

	ResetSelectionListener(FieldPickerText picker) {
		this.picker = picker;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		picker.openPicker();
	}
}
