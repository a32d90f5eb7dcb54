/*
 * Passes each selection event of a MappedCombo to its handleSelection through the adapter's
 * rfeWidgetSelected hook.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class MappedComboListener extends CheckedSelectionAdapter {
	final MappedCombo combo;

	MappedComboListener(MappedCombo _combo) {
		combo = _combo;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		combo.handleSelection(e);
	}
}
