/*
 * Check-box listener that asks the dialog to toggle wrapping and rebuild its contents.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class WrapTextListener extends CheckedSelectionAdapter {
	final MessageDisplayDialog dialog;

	WrapTextListener(MessageDisplayDialog messageDisplayDialog) {
		dialog = messageDisplayDialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		dialog.toggleWrap();
		// toggleWrap recreates wrapButton, so this call sets the new box, not the one that was
		// clicked.
		dialog.wrapButton.setSelection(dialog.wrapText);
	}
}
