/*
 * Ends the whole JVM with exit status -1 when the Exit App button of the master-password entry
 * dialog is selected.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ExitAppListener extends CheckedSelectionAdapter {

	final EnterMasterPasswordDialog dialog;

	ExitAppListener(EnterMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		System.exit(-1);
	}
}
