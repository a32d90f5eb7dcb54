/*
 * Listener for the editor's Credentials radio button; it calls applyAuthSelection(false) to select
 * Credentials and clear OAuth.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class CredentialsSelectionListener extends CheckedSelectionAdapter {

	private final ConnectionEditorDialog dialog;

	CredentialsSelectionListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.applyAuthSelection(false);
	}
	
}
