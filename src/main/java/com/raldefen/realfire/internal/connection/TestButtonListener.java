/*
 * Listener for the editor's Test button; it calls testConnection, which validates the input and
 * runs a login test.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class TestButtonListener extends CheckedSelectionAdapter {

	private final ConnectionEditorDialog dialog;

	TestButtonListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.testConnection();
	}
	
}
