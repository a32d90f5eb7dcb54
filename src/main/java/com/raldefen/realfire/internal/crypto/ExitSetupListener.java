/*
 * Ends the whole JVM with exit status -1 when the Exit App button of the first-time
 * master-password setup dialog is selected.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ExitSetupListener extends CheckedSelectionAdapter {

	final SetMasterPasswordDialog dialog;

	ExitSetupListener(SetMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		System.exit(-1);
	}
}
