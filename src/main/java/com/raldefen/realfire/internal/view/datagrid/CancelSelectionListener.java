/*
 * Handles a click on the progress panel's stop button by disabling that button, showing a cancel
 * message on the panel and then running the given cancel action.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class CancelSelectionListener extends CheckedSelectionAdapter {
	 final ProgressPanel owner;
	private final Runnable cancelAction;

	CancelSelectionListener(ProgressPanel owner, Runnable cancelAction) {
		super();
		this.owner = owner;
		this.cancelAction = cancelAction;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		owner.stopItem.setEnabled(false);
		owner.setMessage("Cancel Requested");
		cancelAction.run();
	}
}
