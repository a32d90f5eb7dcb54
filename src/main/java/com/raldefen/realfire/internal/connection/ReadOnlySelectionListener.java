/*
 * Selection listener on the editor dialog's Read Only checkbox. saveConnection reads the checkbox
 * state directly when storing the config.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ReadOnlySelectionListener extends CheckedSelectionAdapter {

	private final ConnectionEditorDialog dialog;

	ReadOnlySelectionListener(ConnectionEditorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		
	}
	
}
