/*
 * Selection handler for the dialog's extra Add button that forwards every click to
 * FieldPickerDialog2.addSelectedFields and ignores the event details.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class AddButtonListener extends CheckedSelectionAdapter {
	final FieldPickerDialog2 dialog;

	AddButtonListener(FieldPickerDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.addSelectedFields();
	}
}
