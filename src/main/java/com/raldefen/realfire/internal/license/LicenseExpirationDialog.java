/*
 * Shows a license expiration reminder as a dialog. The message is read-only text in a source
 * editor, and there are three buttons: acknowledge, contact support, and buy. The message is
 * stored at construction and written into the editor when createDialogArea builds the contents.
 * buttonPressed maps the button ids assigned in createButtonsForButtonBar to their actions, and
 * only the OK button closes the dialog.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.support.ContactSupportDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.SWTResourceManager;

public class LicenseExpirationDialog extends BaseDialog {
	private String message;

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 */
	public LicenseExpirationDialog(Shell parentShell, String message) {
		super(parentShell, "LicenseExpirationReminderDialog", true);
		this.message = message;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle("License Expiration Reminder");
		// The base dialog area is the parent for the composite that holds the editor.
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		SourceEditor sourceEditor = new SourceEditor(composite, true, true, false);
		sourceEditor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		sourceEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		sourceEditor.setText(message);

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Ids 999 and 998 are local codes, and the switch in buttonPressed must use the same
		// values.
		createButton(parent, IDialogConstants.OK_ID, "Ok, Got it", true);
		createButton(parent, 999, "Contact Support", false);
		createButton(parent, 998, "Buy", false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
			case IDialogConstants.OK_ID:
				super.okPressed();
				break;
			// Support and Buy leave this dialog open; the support dialog is parented on the modal
			// shell.
			case 999:
				new ContactSupportDialog(UiUtils.getModalShell()).open();
				break;
			case 998:
				UiUtils.openUrl(RealfireUrls.instance.buyUrl());
				break;
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size in pixels: 600 wide by 350 high.
		return new Point(600, 350);
	}
}
