/*
 * Handles clicks on the wrap check box by making the dialog rebuild the editor with wrapping
 * flipped.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class WrapToggleListener extends CheckedSelectionAdapter {

	final TextEditDialog owner;

	WrapToggleListener(TextEditDialog owner) {
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		owner.toggleWrap();
		// Targets the new check box, since toggleWrap replaced the one that was clicked.
		owner.wrapCheck.setSelection(owner.wrapText);
	}
}
