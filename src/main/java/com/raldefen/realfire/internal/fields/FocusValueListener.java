/*
 * Moves keyboard focus to a condition row's value box when a selection is reported; it is attached
 * to the operator list, so the user can type the value next.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class FocusValueListener extends CheckedSelectionAdapter {
	final ConditionRow row;

	FocusValueListener(ConditionRow row) {
		this.row = row;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		row.valueText.setFocus();
	}
}
