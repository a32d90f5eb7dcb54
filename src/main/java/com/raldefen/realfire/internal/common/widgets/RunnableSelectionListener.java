/*
 * Runs a given action when a menu item is selected; a null action does nothing.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends CheckedSelectionAdapter {
	final FilePathPicker owner;
	private final Runnable action;

	RunnableSelectionListener(FilePathPicker owner, Runnable action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		if(null != action)
			action.run();
	}
}
