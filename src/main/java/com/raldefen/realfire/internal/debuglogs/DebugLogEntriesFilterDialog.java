/*
 * Dialog that edits a debug log entries filter made of two comma-separated pattern strings, one
 * for types to include and one for types to exclude. The text boxes are filled from the filter
 * when the dialog area is built. Their contents are written back into that same filter object only
 * when OK is pressed, so Cancel leaves it as it was. getFilter returns the instance the caller
 * passed in.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;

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

public class DebugLogEntriesFilterDialog extends BaseDialog {
	private Text includeTypesText;
	private Text excludeTypesText;
	private DebugLogEntriesFilter filter;

	public DebugLogEntriesFilterDialog(Shell shell, DebugLogEntriesFilter filter) {
		super(shell, "DebugLogEntriesFilterDialog", true);
		this.filter = filter;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Set the filters to show/hide debug log entries as appropriate. These settings are persisted and will be applied automatically.");
		setTitle("Debug Log Entries Filter");
		Composite outerContainer = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(outerContainer, SWT.NONE);
		// Three columns: labels on the left, and each hint and text box spans the two remaining
		// columns.
		container.setLayout(new GridLayout(3, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label includeTypesLabel = new Label(container, SWT.NONE);
		// This label spans two rows, so it sits in the first column beside both the include hint
		// and the include text box.
		includeTypesLabel.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false, 1, 2));
		includeTypesLabel.setText("Include Types");

		Label includeTypesFilterLabel = new Label(container, SWT.WRAP);
		includeTypesFilterLabel.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		includeTypesFilterLabel.setText("Comma separated list of types patterns to include. Blank includes all.");

		includeTypesText = new Text(container, SWT.BORDER);
		includeTypesText.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label excludeTypesLabel = new Label(container, SWT.NONE);
		// This label spans only one row, which is why a blank filler label comes before the
		// exclude text box to keep it in columns two and three.
		excludeTypesLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		excludeTypesLabel.setText("Exclude Types");

		Label excludetypesFilterLabel = new Label(container, SWT.WRAP);
		excludetypesFilterLabel
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		excludetypesFilterLabel
				.setText("Comma separated list of type patterns to exclude. Blank excludes none.");

		// Fills the first column of the row
		new Label(container, SWT.NONE);

		excludeTypesText = new Text(container, SWT.BORDER);
		excludeTypesText.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		populateFields();

		return outerContainer;
	}

	private void populateFields() {
		// A null pattern is shown as empty text.
		includeTypesText.setText(Dtils.emptyIfNull(filter.getIncludeTypes()));
		excludeTypesText.setText(Dtils.emptyIfNull(filter.getExcludeTypes()));
	}

	private void collectFields() {
		// Empty text is stored as null, so a cleared box and a pattern that was never set look the
		// same in the filter.
		filter.setExcludeTypes(Dtils.nullIfEmpty(excludeTypesText.getText()));
		filter.setIncludeTypes(Dtils.nullIfEmpty(includeTypesText.getText()));
	}

	@Override
	protected void okPressed() {
		// The boxes are read first because in JFace, handling OK closes the dialog and disposes
		// its widgets.
		collectFields();
		super.okPressed();
	}

	public DebugLogEntriesFilter getFilter() {
		return filter;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only OK and Cancel are offered, and OK is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		// The dialog opens 500 pixels wide and 400 pixels high.
		return new Point(500, 400);
	}
}
