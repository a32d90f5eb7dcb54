/*
 * Selection handler for SortPanel2's Asc radio button that runs the row's onChange callback, so
 * switching direction counts as a change.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SortAscListener extends CheckedSelectionAdapter {
	final SortPanel2 panel;
	private final Runnable action;

	SortAscListener(SortPanel2 panel, Runnable action) {
		this.panel = panel;
		this.action = action;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		action.run();
	}
}
