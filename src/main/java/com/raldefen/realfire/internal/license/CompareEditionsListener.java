/*
 * Selection listener for the message dialog's Compare Editions button that opens the pricing URL
 * from RealfireUrls whenever the button is selected.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionEvent;

class CompareEditionsListener extends CheckedSelectionAdapter {
	final MessageDisplayDialog dialog;

	CompareEditionsListener(MessageDisplayDialog messageDisplayDialog) {
		dialog = messageDisplayDialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent event) {
		UiUtils.openUrl(RealfireUrls.instance.pricingUrl());
	}
}
