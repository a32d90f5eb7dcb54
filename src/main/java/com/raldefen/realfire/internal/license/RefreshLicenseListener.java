/*
 * Listener for LicenseDialog's Refresh License button that chooses between two package-private
 * dialog actions by the modifier keys held during the click.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

class RefreshLicenseListener extends CheckedSelectionAdapter {
	final LicenseDialog dialog;
	
	RefreshLicenseListener(LicenseDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// Alt-click shows the stored license text instead of refreshing
		if ((e.stateMask & SWT.ALT) > 0) {
			dialog.showLicenseText();
		}
		else {
			dialog.refreshLicense();
		}
	}
}
