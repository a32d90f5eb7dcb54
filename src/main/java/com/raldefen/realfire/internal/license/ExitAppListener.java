/*
 * Selection listener that ends the whole application when the register dialog's Exit App button is
 * pressed.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class ExitAppListener extends CheckedSelectionAdapter {
	final RegisterLicenseDialog dialog;
		
	ExitAppListener(RegisterLicenseDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// Status -1 terminates the JVM directly, so the dialog never closes normally and returns
		// no result.
		System.exit(-1);
	}
}
