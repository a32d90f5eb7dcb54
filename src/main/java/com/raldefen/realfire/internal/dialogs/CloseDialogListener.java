/*
 * Closes the NewVersionDialog it was built with whenever its widget is selected; the dialog is
 * held so the handler can reach it.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class CloseDialogListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;
	
	CloseDialogListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.close();
	}

}
