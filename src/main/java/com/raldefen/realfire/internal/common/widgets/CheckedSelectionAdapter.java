/*
 * Base selection listener that sends both plain and default selection to one abstract handler,
 * called through UiUtils.runSafely.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public abstract class CheckedSelectionAdapter extends SelectionAdapter {
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Handle this as a standard click
		this.widgetSelected(e);
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		UiUtils.runSafely(() -> rfeWidgetSelected(e));
	}

	/**
	 * Subclasses put their logic here instead of overriding widgetSelected.
	 */
	public abstract void rfeWidgetSelected(SelectionEvent event);
}
