/*
 * Runs the reset-master-password command by id through UiUtils.executeCommand2 when the entry
 * dialog's Forgot Password? button is selected; the listener does not close the dialog itself.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class ResetMasterPasswordListener extends CheckedSelectionAdapter {

	final EnterMasterPasswordDialog dialog;

	ResetMasterPasswordListener(EnterMasterPasswordDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		UiUtils.executeCommand2("com.raldefen.realfire.ui.command.ResetMasterPasswordHandler");
	}
}
