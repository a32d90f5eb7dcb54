/*
 * Builds a question dialog whose text depends on whether the update is installed by hand or by
 * Realfire itself.
 */
package com.raldefen.realfire.internal.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to close the application now to install the downloaded update. Returns 0 from open
 * when the user agrees.
 */
public class ConfirmInstallDialog extends MessageDialog {

	public ConfirmInstallDialog(Shell parentShell, boolean manual) {
		// Default index 0 makes Close and Install the default button, and open returns 1 for
		// Cancel.
		super(parentShell, "Install Update", null, message(manual), MessageDialog.QUESTION,
				0, "Close and Install", IDialogConstants.CANCEL_LABEL);
	}

	private static String message(boolean manual) {
		// The manual text has the user install from the opened folder, while the other text has
		// Realfire restart itself after installing.
		if (manual) {
			return "The update has been downloaded.\n\nRealfire will close and the folder with the downloaded update will open, "
					+ "so that you can install it. Do you want to close Realfire now?";
		}
		return "The update has been downloaded.\n\nRealfire will close, install the update and start again. "
				+ "Do you want to close Realfire and install the update now?";
	}
}
