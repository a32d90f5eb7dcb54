/*
 * Selection handler for the Show Parent Fields check box that reloads FieldPickerDialog2's field
 * list, which also enables or disables the level combo.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ShowParentsListener extends CheckedSelectionAdapter {
	final FieldPickerDialog2 dialog;

	ShowParentsListener(FieldPickerDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.refreshFields();
	}
}
