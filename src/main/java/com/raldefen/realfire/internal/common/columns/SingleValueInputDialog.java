/*
 * Dialog with one text field whose title and message come from the caller. OK refuses empty input;
 * otherwise it stores the raw text in value. Callers read value with getValue after open()
 * returns, and it stays null if the dialog was cancelled.
 */
package com.raldefen.realfire.internal.common.columns;

import com.raldefen.realfire.internal.common.BaseDialog;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class SingleValueInputDialog extends BaseDialog {
	private final String title;
	private final String message;
	private Text textField;
	private String value;

	/**
	 * Title and message are only kept here; createDialogArea applies them once the shell exists.
	 */
	public SingleValueInputDialog(Shell parentShell, String title, String message) {
		super(parentShell, SingleValueInputDialog.class.getSimpleName(), false);
		this.setHelpAvailable(false);
		this.title = title;
		this.message = message;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/single_value_input.png"));
		setTitle(title);
		setMessage(message);

		Composite c = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(c, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		textField = new Text(container, SWT.BORDER);
		textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return c;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/accept.png"));
		Button cancelButton = createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		cancelButton.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/delete.png"));
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 184);
	}

	@Override
	protected void okPressed() {
		// isEmpty rejects only null or zero-length text. Whitespace such as "  " passes and is
		// stored untrimmed.
		if (StringUtils.isEmpty(textField.getText())) {
			setErrorMessage("Please enter value.");
			textField.setFocus();
			return;
		}
		// value is assigned only after validation, just before super.okPressed closes the dialog
		// with the OK code.
		value = textField.getText();
		
		super.okPressed();
	}

	/**
	 * Returns null unless OK was accepted.
	 */
	public String getValue() {
		return value;
	}
	
}
