/*
 * Shows a dialog that lets the user change a list view's label and API name for one sobject, with
 * both fields prefilled from the current list view. On OK, both fields must be non-blank and at
 * least one must differ from the original. The old developer name, the new API name and the new
 * label are then passed to the connection's metadata action under a progress display, and the
 * dialog closes.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameListviewDialog extends BaseDialog {

	private Text LabelField;
	private Text ApiNameField;

	private SalesforceConnection connection;
	private ListView listView;
	private SobjectSummary sobject;

	public RenameListviewDialog(Shell parentShell, SalesforceConnection connection, SobjectSummary sobject, ListView listView) {
		super(parentShell, "RenameListviewDialog", true);
		this.connection = connection;
		this.sobject = sobject;
		this.listView = listView;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The title shows the list view's label as it was when the dialog opened, not any edited
		// value.
		setTitle("Rename Listview - " + listView.getLabel());
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label2 = new Label(composite, SWT.NONE);
		label2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label2.setText("Label");

		LabelField = new Text(composite, SWT.BORDER);
		LabelField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label label1 = new Label(composite, SWT.NONE);
		label1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label1.setText("API Name");

		ApiNameField = new Text(composite, SWT.BORDER);
		ApiNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Both fields start with the current values, which lets okPressed spot an unchanged pair
		// by comparing the text against these originals.
		LabelField.setText(listView.getLabel());
		ApiNameField.setText(listView.getDeveloperName());

		return container;
	}

	@Override
	protected void okPressed() {
		// When a field is blank, validateInput has already shown a message, and returning without
		// super.okPressed keeps the dialog open.
		if (!validateInput()) {
			return;
		}
		String label = LabelField.getText();
		String newApiName = ApiNameField.getText();

		// A rename goes ahead if either value differs under exact, case-sensitive comparison. For
		// example, changing the label from 'All' to 'All Open' with the API name untouched still
		// runs the action, and so does changing only letter case.
		if (!label.equals(listView.getLabel()) || !newApiName.equals(listView.getDeveloperName())) {
			// The old developer name identifies the list view to change; the new API name and
			// label follow it in the call.
			UiUtils.runWithProgress("Renaming Listview...", -1, (IProgressMonitor m) -> {
				this.connection.runMetadataAction(this.sobject.getName(), this.listView.getDeveloperName(), newApiName, label);
			});
		} else {
			// Returning here skips super.okPressed, so the user can edit again or cancel.
			setErrorMessage("New details are same as old!");
			return;
		}
		super.okPressed();
	}

	/**
	 * The label is checked before the API name, so only the first blank field's message is shown.
	 */
	private boolean validateInput() {
		if (!UiUtils.validateNotBlank((TitleAreaDialog) this, LabelField, "Please enter label")) {
			return false;
		}
		if (!UiUtils.validateNotBlank((TitleAreaDialog) this, ApiNameField, "Please enter API Name")) {
			return false;
		}
		return true;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

}
