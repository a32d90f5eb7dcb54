/*
 * Prompts for an existing master password in a titled dialog with one masked field and OK, Exit
 * App and Forgot Password? buttons. The caller can pass an error text, which is shown when the
 * dialog area is built, so a retry loop can open a fresh dialog that carries the previous failure.
 * OK closes the dialog only after the field passes the blank check, and getPassword then returns
 * the typed text; until then it stays null.
 */
package com.raldefen.realfire.internal.crypto;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CloseableDialog;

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

public class EnterMasterPasswordDialog extends CloseableDialog {

	private Text passwordField;

	private String password = null;

	private final String message;

	private final String title;

	/**
	 * Held until createDialogArea displays it; the overridden setErrorMessage only updates this
	 * field.
	 */
	private String errorMessage;

	public EnterMasterPasswordDialog(Shell parentShell, String title, String message, String errorMessage) {
		super(parentShell, "EnterMasterPasswordDialog");
		this.title = title;
		this.message = message;
		this.errorMessage = errorMessage;
		setHelpAvailable(false);
	}

	/**
	 * Create contents
	 *
	 * @wbp.parser.entryPoint
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblPassword = new Label(composite, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password");

		passwordField = new Text(composite, SWT.BORDER | SWT.PASSWORD);
		passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setMessage(message);
		setTitle(title);
		// Calls the superclass directly because this class's setErrorMessage override only stores
		// the text and would show nothing.
		super.setErrorMessage(errorMessage);
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/public_key.png"));
		
		passwordField.setFocus();
		return container;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		// 998 and 999 are custom button ids whose listeners do the work; there is no Cancel
		// button.
		createButton(parent, 998, "Exit App", false).addSelectionListener(new ExitAppListener(this));
		createButton(parent, 999, "Forgot Password?", false)
				.addSelectionListener(new ResetMasterPasswordListener(this));		
	}

	@Override
	protected void okPressed() {

		// A blank field keeps the dialog open with the password still null; super.setErrorMessage
		// is used so the message appears at once.
		if (Dtils.isBlank(passwordField.getText())) {
			super.setErrorMessage("Please enter password and try again.");
			passwordField.setFocus();
			return;
		}
		password = passwordField.getText();

		super.okPressed();
	}

	public String getPassword() {
		return password;
	}

	@Override
	public void setErrorMessage(String newErrorMessage) {
		this.errorMessage = newErrorMessage;
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}
}
