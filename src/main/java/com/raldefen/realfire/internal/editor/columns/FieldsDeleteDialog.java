/*
 * Confirmation dialog for deleting a set of fields from one object, with an option to purge them.
 * It lists the fields and, on confirm, deploys them as custom field metadata under a progress
 * monitor. okPressed runs deleteFields through the progress runner and treats the returned string
 * as an error message. A blank result shows a success message and closes the dialog; otherwise the
 * error is shown and the dialog stays open. After a successful deploy, the object's details are
 * reloaded without the cache.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class FieldsDeleteDialog extends BaseDialog {

	private SalesforceConnection connection;

	private String objectName;

	private List<SobjectField> fields;

	private SourceEditor fieldsPanel;

	private Button purgeButton;

	public FieldsDeleteDialog(Shell parentShell, SalesforceConnection connection, String objectName,
			List<SobjectField> fields) {

		super(parentShell, "FieldsDeleteDialog", true);

		this.connection = connection;
		this.objectName = objectName;
		this.fields = fields;
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		Composite container = (Composite) super.createDialogArea(parent);

		ConnectionPanel panel = new ConnectionPanel(container, connection);
		panel.setLayout(new GridLayout(1, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label label = new Label(panel, 0);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Please check the list of fields, set options and confirm to delete.");

		// Text control
		fieldsPanel = new SourceEditor(panel, true, true, false);

		purgeButton = new Button(panel, SWT.CHECK);
		purgeButton.setText("Purge Deleted Fields");

		setTitle("Delete Fields - " + objectName + " @ " + connection.getName());
		setMessage("Check and confirm to delete fields");

		// Must come after fieldsPanel is created, because it writes the list into that editor.
		refreshFieldList();

		return container;
	}

	private void refreshFieldList() {
		// Labels are sorted and put one per line, so fields labelled "B" and "A" show as "A\nB";
		// an empty list gives empty text.
		String text = fields.stream().map(f -> f.getUILabel()).sorted()
				.collect(Collectors.joining("\n"));
		fieldsPanel.setText(text);
	}

	@Override
	protected void okPressed() {

		// deleteFields runs under the progress runner; a null or blank return means success, and
		// any other string is the error text.
		String error = UiUtils.runWithProgressResult("Deleting " + fields.size() + " fields from " + objectName, -1,
				this::deleteFields);

		if (Dtils.isBlank(error)) {

			// Only the wording changes between one field and many; both paths then close the
			// dialog.
			if (fields.size() == 1) {
				UiUtils.showInfoDialog("Field Deleted", "Field has been deleted successfully");
			} else {
				UiUtils.showInfoDialog("Fields Deleted", fields.size() + " fields have been deleted successfully");
			}
			// Closing happens only on success, so after an error the user can change the purge
			// option and retry, or cancel.
			super.okPressed();

		} else {
			UiUtils.showError("Error Deleting Fields", error);
		}
	}

	private String deleteFields(IProgressMonitor monitor) {

		// Metadata full names take the form Object.Field, so field Region__c on Account becomes
		// "Account.Region__c".
		List<String> fileNames = fields.stream().map(f -> objectName + "." + f.getName()).collect(Collectors.toList());

		DeployOptions option = new DeployOptions();
		// With rollback on error, one failing field leaves all the others in place rather than
		// deleting only some.
		option.setRollbackOnError(true);
		option.setSinglePackage(true);
		// The checkbox is read through callOnUiThread because SWT widgets may only be touched on
		// the UI thread, and this method runs under the progress runner.
		option.setPurgeOnDelete(UiUtils.callOnUiThread(()->purgeButton.getSelection()));

		DeployResult result = connection.getMetadataManager().deploy(MetadataType.CustomField, fileNames, option,
				monitor);

		if (!result.isSuccess()) {
			return result.getErrorDetails();
		}

		// Refetches the object's details bypassing the cache, so later views no longer list the
		// deleted fields; the result itself is not used.
		connection.getObjectDetailsNoCache(objectName, true);

		return null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The confirm button takes the OK id and is the default, so pressing Enter starts the
		// delete.
		createButton(parent, OK, "Yes, Delete", true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 500);
	}
}
