/*
 * Closes the given JFace dialog and then runs a caller-supplied action when its widget is
 * selected. The owning ConnectionTypeDialog is kept in a package-visible field.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.SelectionEvent;

class CloseDialogSelectionListener extends CheckedSelectionAdapter {
	final ConnectionTypeDialog owner;
	private final Dialog dialog;
	private final Runnable action;

	CloseDialogSelectionListener(ConnectionTypeDialog owner, Dialog dialog, Runnable action) {
		super();
		this.owner = owner;
		this.dialog = dialog;
		this.action = action;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		// The dialog is closed first, so the action runs after the dialog has been dismissed.
		dialog.close();
		action.run();
	}
}
