/*
 * Shows two checkboxes for a RetrieveOptions object, empty target folder and ignore warnings, each
 * with a wrapped explanation underneath. createDialogArea builds the grid and then loads the
 * checkbox states from the options; OK writes them back into that same object, which getOptions
 * returns, while Cancel leaves it untouched.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.sfdc.model.RetrieveOptions;
import com.raldefen.realfire.internal.common.BaseDialog;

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

public class RetrieveOptionsDialog extends BaseDialog {
	private Button emptyTargetButton;
	private Button ignoreWarningsButton;
	private RetrieveOptions options;

	public RetrieveOptionsDialog(Shell shell, RetrieveOptions options) {
		super(shell, RetrieveOptionsDialog.class.getSimpleName(), true);
		this.options = options;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Deploy Options");
		Composite p = (Composite) super.createDialogArea(parent);
		Composite body = new Composite(p, SWT.NONE);
		// Two columns: labels aligned right in the first, checkbox or description text in the
		// second.
		body.setLayout(new GridLayout(2, false));
		body.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label emptyLabel = new Label(body, SWT.NONE);
		emptyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		emptyLabel.setText("Empty Target Folder");

		emptyTargetButton = new Button(body, SWT.CHECK);

		// Blank labels fill the first column so each description sits under its checkbox, and the
		// next pair of blank labels forms an empty spacer row between the two options.
		new Label(body, SWT.NONE);
		Label emptyLabel2 = new Label(body, SWT.WRAP);
		emptyLabel2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		emptyLabel2.setText(
				"If checked, target directory contents will be emptied before retrieve. Otherwise, only the retrieved files will be overwritten.");

		new Label(body, SWT.NONE);
		new Label(body, SWT.NONE);

		Label ignoreLabel = new Label(body, SWT.NONE);
		ignoreLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		ignoreLabel.setText("Ignore Warnings");

		ignoreWarningsButton = new Button(body, SWT.CHECK);
		// This default is overwritten by loadOptions before the dialog shows, so the stored option
		// decides the state.
		ignoreWarningsButton.setSelection(true);

		new Label(body, SWT.NONE);
		Label ignoreLabel2 = new Label(body, SWT.WRAP);
		ignoreLabel2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		ignoreLabel2.setText(
				"If checked, any warnings will not fail the retrieve operation. Otherwise, any warnings will fail the Retrieve operation.");

		loadOptions();

		return p;
	}

	/**
	 * Must run after both buttons exist, which is why createDialogArea calls it last.
	 */
	private void loadOptions() {
		ignoreWarningsButton.setSelection(options.isIgnoreWarnings());
		emptyTargetButton.setSelection(options.isEmptyTargetDir());
	}

	private void saveOptions() {
		// Mutates the passed options in place rather than building a new object, and runs only
		// from okPressed.
		options.setIgnoreWarnings(ignoreWarningsButton.getSelection());
		options.setEmptyTargetDir(emptyTargetButton.getSelection());
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 400);
	}

	@Override
	protected void okPressed() {
		saveOptions();

		super.okPressed();
	}

	public RetrieveOptions getOptions() {
		return options;
	}

}
