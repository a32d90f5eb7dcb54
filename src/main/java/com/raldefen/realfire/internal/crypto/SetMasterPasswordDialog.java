/*
 * Collects a new master password, typed twice, in a titled dialog. In reset mode it offers Cancel.
 * For first-time setup it offers Exit App, which ends the JVM, and close refuses until a password
 * is recorded, so the dialog cannot be dismissed without one. okPressed checks the fields and
 * stores the password before letting JFace close the dialog; getPassword returns null after a
 * cancel.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CloseableDialog;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class SetMasterPasswordDialog extends CloseableDialog {

	private Text passwordField;
	private String password = null;
	private Text confirmField;
	/**
	 * True when replacing an existing master password; it selects the Cancel button and allows
	 * closing without a password.
	 */
	private boolean resetMode;

	public SetMasterPasswordDialog(Shell parentShell, boolean resetMode) {
		super(parentShell, "SetMasterPasswordDialog");
		this.resetMode = resetMode;
	}

	/**
	 * Create contents of the dialog.
	 */

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage(
				"Master password is one main password which would be used to encrypt all other saved passwords. "
						+ "This ensures the security and usability of the application. If you forget your master password, "
						+ "you will not be able to recover any saved passwords.");
		setTitle("Set Master Password");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/public_key.png"));
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPassword = new Label(composite, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");

		passwordField = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblConfirmPassword = new Label(composite, SWT.NONE);
		lblConfirmPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblConfirmPassword.setText("Confirm Password");

		confirmField = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		confirmField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		focusPasswordField();
		return container;
	}

	private void focusPasswordField() {
		passwordField.setFocus();
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);

		if (resetMode) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		} else {
			// Id 999 is a custom button id, and ExitSetupListener handles the press.
			createButton(parent, 999, "Exit App", false).addSelectionListener(new ExitSetupListener(this));
		}
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(490, 293);
	}

	@Override
	protected void okPressed() {

		// An empty field or a mismatch with the confirmation keeps the dialog open and moves focus
		// to the field that needs correcting.
		if (StringUtils.isEmpty(passwordField.getText())) {
			setErrorMessage("Please enter password and try again.");
			passwordField.setFocus();
			return;
		} else if (!passwordField.getText().equals(confirmField.getText())) {
			setErrorMessage("Password and confirmation doesn't match. Please try again.");
			confirmField.setFocus();
			return;
		}
		// Must be set before super.okPressed, which calls close; in setup mode close would refuse
		// while password is still null.
		password = passwordField.getText();

		super.okPressed();
	}

	public String getPassword() {
		return password;
	}

	@Override
	public boolean close() {

		// Returning false keeps the window open, which during first-time setup also blocks the
		// window-close button and Escape.
		if (resetMode == false && Dtils.isBlank(password)) {
			return false;
		}

		return super.close();
	}
}
