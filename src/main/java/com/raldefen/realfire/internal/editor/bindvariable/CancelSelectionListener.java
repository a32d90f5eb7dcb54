/*
 * Forwards a selection of the progress stop item to ProgressComposite.cancel through the
 * rfeWidgetSelected method of its base adapter.
 */
package com.raldefen.realfire.internal.editor.bindvariable;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class CancelSelectionListener extends CheckedSelectionAdapter {
	final ProgressComposite owner;

	CancelSelectionListener(ProgressComposite progressComposite) {
		owner = progressComposite;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		owner.cancel();
	}
}
