/*
 * Modal dialog that asks for one Salesforce Id and stays open until the entered text passes
 * UiUtils.isSalesforceId. Callers open it and read getId afterwards; on success okPressed stores
 * the trimmed text just before the dialog closes.
 */
package com.raldefen.realfire.ui.editor.ideditor;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;

public class EnterSalesforceIdDialog extends BaseDialog {
	private Text text;
	/**
	 * Stays null until OK is pressed; see okPressed for what it holds after a rejected attempt.
	 */
	private String id = null;

	public EnterSalesforceIdDialog(Shell parentShell) {
		super(parentShell, "EnterSalesforceIdDialog", true);
		setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.PRIMARY_MODAL);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Enter Salesforce Id");
		setMessage("");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/login_wiz.png"));
		
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		GridData gd_composite = new GridData(GridData.FILL_BOTH);
		gd_composite.heightHint = 33;
		composite.setLayoutData(gd_composite);
		
		text = new Text(composite, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(465, 188);
	}

	public String getId() {
		return id;
	}

	@Override
	protected void okPressed() {
		// id is assigned before validation, so after a rejected attempt getId returns the raw text
		// that failed; only the success path below replaces it with the trimmed value.
		id = text.getText();
		if (id == null) {
			setErrorMessage("Please enter Salesforce Id");
			return;
		}
		else if (!UiUtils.isSalesforceId(text.getText())) {
			setErrorMessage("Please enter a valid Salesforce Id");
			// Selecting the rejected input and refocusing lets the user overwrite it at once;
			// returning without super.okPressed keeps the dialog open.
			text.selectAll();
			text.setFocus();
			return;
		}
		id = text.getText().trim();
		super.okPressed();
	}
	
	
}
