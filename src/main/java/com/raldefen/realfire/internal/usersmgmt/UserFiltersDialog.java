/*
 * Dialog that edits a caller-owned UserFilter in place. The form is filled from the filter when
 * the dialog area is built, and only pressing OK copies the licenses text and status choice back,
 * so Cancel leaves the filter unchanged. The name filter is never read or written here.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.MappedCombo;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class UserFiltersDialog extends BaseDialog {

	private UserFilter filters;

	private Text licensesText;
	private MappedCombo statusCombo;

	public UserFiltersDialog(Shell parent, UserFilter filters) {
		super(parent, "UserFiltersDialog", true);
		this.filters = filters;
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle("User Filters");

		Composite composite = (Composite) super.createDialogArea(parent);

		Composite contentComp = new Composite(composite, SWT.NONE);
		// Two-column grid: each field has a title row with its hint, then a row whose first cell
		// is an empty label and whose second cell holds the input.
		contentComp.setLayout(new GridLayout(2, false));
		contentComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL));

		Label label = new Label(contentComp, SWT.NONE);
		label.setText("Licenses");

		CLabel clabel = new CLabel(contentComp, SWT.NONE);
		clabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));
		clabel.setText("Comma separated list of License type patterns to include");
		
        new Label(contentComp, SWT.NONE);
		licensesText = new Text(contentComp, SWT.BORDER);
		licensesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		label = new Label(contentComp, SWT.NONE);
		label.setText("User Status");

		label = new Label(contentComp, SWT.NONE);
		label.setText("Select the User Status to check for.");
		
		label = new Label(contentComp, SWT.NONE);

		// The combo maps status keys to display labels and receives the filter's current status as
		// its starting value.
		statusCombo = new MappedCombo(contentComp, Dtils.mapOf("both", "Active and Inactive",
				"active_only", "Active Only", "inactive_only", "Inactive Only"), filters.getStatus());
		
		populateFields();
		
		return composite;
	}
	
	
	private void populateFields() {
		licensesText.setText(Dtils.toCsv(filters.getLicenses()));
		// A blank status falls back to "both", shown as Active and Inactive.
		statusCombo.setText(Dtils.firstNotBlank(filters.getStatus(), "both"));
	}
	
	private void applyFilters() {
		// The comma-separated text is parsed into a new list that replaces the filter's licenses.
		filters.setLicenses(Dtils.fromCsv(licensesText.getText()));
		filters.setStatus(statusCombo.getText());
	}

	@Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }


	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		// Values are copied before the superclass closes the dialog, while the widgets still
		// exist.
		applyFilters();
		super.okPressed();
	}
	
}
