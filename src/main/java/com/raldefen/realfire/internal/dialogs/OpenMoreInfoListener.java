/*
 * Opens the more-info URL from the dialog's version-check response when its widget is selected;
 * the response is read at click time, not at construction.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class OpenMoreInfoListener extends CheckedSelectionAdapter {

	final NewVersionDialog dialog;
	
	OpenMoreInfoListener(NewVersionDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		UiUtils.openUrl(dialog.response.getMoreInfoUrl());
	}

}
