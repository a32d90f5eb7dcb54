/*
 * Dialog that hosts a FieldSelectionPanel for one Salesforce object and hands back the field names
 * the user picked. The constructor may wire the options' cancel callback to okPressed.
 * createDialogArea builds the panel and words the title by single or multiple mode. okPressed
 * checks that a selection exists and copies the field names and the panel's object details into
 * fields that the getters expose once the dialog has closed.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FieldPickerDialog extends BaseDialog {
	private SalesforceConnection connection;
	private SobjectDetails sobject;
	private FieldPickerOptions options;
	private List<String> selectedFields;
	private FieldSelectionPanel fieldsPanel;

	public FieldPickerDialog(Shell parentShell, SalesforceConnection connection, SobjectDetails sobject,
			FieldPickerOptions options) {
		super(parentShell, "FieldPickerDialog", true);
		this.connection = connection;
		this.sobject = sobject;
		this.options = options;
		// Without a caller-supplied cancel callback, the one in the options runs this dialog's
		// okPressed, so the usual selection check and capture happen.
		if (options.getOnCancel() == null) {
			options.setOnCancel(this::okPressed);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		fieldsPanel = new FieldSelectionPanel(container, connection, options);
		fieldsPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fieldsPanel.setSobjectDetails(sobject);

		if (options.isMultiple()) {
			setTitle("Select Fields");
			setMessage("Select one or more Fields and click Ok");
		} else {
			setTitle("Select Field");
			setMessage("Select a Field and click Ok");
		}

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// On an empty selection the panel is asked to checkSelectedFields, and the list is read
		// again by the test below.
		if (fieldsPanel.getSelectedFieldNames().isEmpty()) {
			fieldsPanel.checkSelectedFields();
		}
		// The error appears only when the options report no selection made and the list is still
		// empty; the wording says "one or more Fields" or "a Field" depending on multiple mode.
		if (!options.isSelectionMade() && fieldsPanel.getSelectedFieldNames().isEmpty()) {
			setErrorMessage("Please select " + (options.isMultiple() ? "one or more Fields" : "a Field")
					+ " and try again.");
			return;
		}
		// Values are captured before closing because callers read them through the getters
		// afterwards; the object is read back from the panel instead of keeping the one given to
		// the constructor.
		selectedFields = fieldsPanel.getSelectedFieldNames();
		sobject = fieldsPanel.getSobjectDetails();
		super.okPressed();
	}

	public List<String> getSelectedFields() {
		return selectedFields;
	}

	public SobjectDetails getSobject() {
		return sobject;
	}
}
