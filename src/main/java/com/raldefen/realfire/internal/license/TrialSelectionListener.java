/*
 * Radio-button listener that switches the register dialog into trial mode when the Trial option is
 * selected.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class TrialSelectionListener extends CheckedSelectionAdapter {
	final RegisterLicenseDialog dialog;
	
	TrialSelectionListener(RegisterLicenseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// Delegates to the dialog, which toggles both forms and moves focus.
		dialog.showTrialMode();
	}
}
