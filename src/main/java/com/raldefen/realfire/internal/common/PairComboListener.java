/*
 * Passes each selection event of a PairCombo to its handleSelection through the adapter's
 * rfeWidgetSelected hook.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class PairComboListener extends CheckedSelectionAdapter {
	final PairCombo combo;

	PairComboListener(PairCombo _combo) {
		combo = _combo;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		combo.handleSelection(e);
	}
}
