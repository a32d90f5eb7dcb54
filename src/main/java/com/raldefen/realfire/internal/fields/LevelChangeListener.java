/*
 * Selection handler for the parent-level combo in FieldPickerDialog2 that reloads the field list
 * for the newly chosen depth through refreshFields.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class LevelChangeListener extends CheckedSelectionAdapter {
	final FieldPickerDialog2 dialog;

	LevelChangeListener(FieldPickerDialog2 dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.refreshFields();
	}
}
