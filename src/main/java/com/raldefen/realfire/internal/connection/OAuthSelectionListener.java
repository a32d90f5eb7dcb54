/*
 * Listener for the editor's OAuth radio button; it calls applyAuthSelection(true) to select OAuth
 * and clear Credentials.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class OAuthSelectionListener extends CheckedSelectionAdapter {
	private final ConnectionEditorDialog dialog;

	OAuthSelectionListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.applyAuthSelection(true);
	}
}
