/*
 * Check-box listener that flips the owning dialog's showDetails flag and then refreshes its
 * content panel, so the panel switches between the message and the details text.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class DetailsToggleListener extends CheckedSelectionAdapter {
	final MessageDisplayDialog dialog;

	DetailsToggleListener(MessageDisplayDialog messageDisplayDialog) {
		dialog = messageDisplayDialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		dialog.showDetails = !dialog.showDetails;

		// This must run after the flip, because getDisplayedText reads showDetails to pick the
		// text.
		dialog.contentPanel.setText(dialog.getDisplayedText());
	}
}
