/*
 * Saves the dialog's auto-download checkbox state to the preferences each time it is selected or
 * cleared, reading the button through the shared NewVersionDialog reference.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.events.SelectionEvent;

class AutoUpdateListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;
	
	AutoUpdateListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}
	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		Preferences.setAutoDownloadUpdates(dialog.autoDownloadButton.getSelection());
	}

}
