/*
 * Enables the OK button of a CheckedTreeDialog while at least one element is checked, and disables
 * it for a null or empty selection. It reaches the button through the dialog's getButton override,
 * which makes that method visible in this package.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

class SelectionValidator implements ISelectionStatusValidator {
	final CheckedTreeDialog dialog;

	SelectionValidator(CheckedTreeDialog checkedTreeDialog) {
		this.dialog = checkedTreeDialog;
	}

	@Override
	public IStatus validate(Object[] selection) {
		if (selection == null || selection.length == 0) {
			dialog.getButton(IDialogConstants.OK_ID).setEnabled(false);
		} else {
			dialog.getButton(IDialogConstants.OK_ID).setEnabled(true);
		}
		
		return Status.CANCEL_STATUS;
	}
}
