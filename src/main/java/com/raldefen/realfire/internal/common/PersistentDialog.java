/*
 * Resizable, maximizable, application-modal JFace dialog. Its bounds are stored in a settings
 * section named after the concrete class, so each subclass keeps its own size and position.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.ui.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class PersistentDialog extends Dialog {

	public PersistentDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.APPLICATION_MODAL);
	}

	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// With no plug-in instance there is nowhere to store bounds, and returning null makes
		// JFace skip bounds persistence.
		if (Activator.getDefault() == null) {
			return null;
		}

		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		IDialogSettings section = settings.getSection(this.getClass().getName());
		if (section == null) {
			section = settings.addNewSection(this.getClass().getName());
		}
		return section;
	}

	/**
	 * Reports whether bounds were stored earlier by looking up the class-named section without
	 * creating it.
	 */
	protected boolean hasSettings() {
		IDialogSettings settings = Activator.getDefault().getDialogSettings();
		if (settings.getSection(this.getClass().getName()) != null) {
			return true;
		}
		return false;
	}

}
