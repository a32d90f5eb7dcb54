/*
 * Modal dialog that collects a target folder, a file name pattern and an overwrite flag for
 * exporting attachments. createDialogArea builds a two-column grid in which each input sits on the
 * right with its wrapped help text beneath it. okPressed validates the inputs and only then copies
 * the widget values into plain fields before the base class closes the dialog. So getDirectory,
 * getPattern and isOverwrite reflect the user's choices only after a successful OK; until then
 * getDirectory is null, isOverwrite is false and getPattern returns the constructor's pattern.
 */
package com.raldefen.realfire.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;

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
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class AttachmentExportDialog extends BaseDialog {

	private FilePathPicker folderChooser;

	/**
	 * Shown as the header title through Dtils.firstNotBlank, with the fixed default used when this
	 * is blank.
	 */
	private String title;
	private boolean overwrite;
	private String directory;
	private Text patternText;
	/**
	 * Seeds the pattern text box and, after a successful OK, holds what the user typed instead.
	 */
	private String pattern;
	private Button overwriteCheck;

	public AttachmentExportDialog(Shell parentShell, String title, String pattern) {
		super(parentShell, "ImportAttachmentsDialog", true);
		this.title = title;
		this.pattern = pattern;
	}

	protected Control createDialogArea(Composite parent) {

		setTitle(Dtils.firstNotBlank(title, "Import Attachments"));

		Composite c = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(c, SWT.NONE);

		// Two columns: labels or empty placeholders on the left, inputs and their help text on the
		// right.
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblFolder = new Label(container, SWT.NONE);
		lblFolder.setText("Folder");

		folderChooser = new FilePathPicker(container,
				new FilePickerOptions().setMode(DialogMode2.open).setTarget(PickTarget.folder));

		folderChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Empty placeholder fills the left cell so the help text lands in the right column,
		// directly under the folder picker.
		new Label(container, SWT.NONE);

		Text folderText = new Text(container, SWT.WRAP);
		folderText.setText("Attachments will be exported to this folder");
		folderText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		folderText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblPattern = new Label(container, SWT.NONE);
		lblPattern.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPattern.setText("File Name Pattern");

		patternText = new Text(container, SWT.BORDER);
		patternText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// A null pattern shows as an empty box, which validate then rejects until the user types
		// one.
		patternText.setText(Dtils.emptyIfNull(pattern));

		// Placeholder again, keeping the pattern help aligned under the pattern box.
		new Label(container, SWT.NONE);

		Text patternHelpText = new Text(container, SWT.WRAP);
		patternHelpText.setText(
				"The pattern to use to construct the file names. You can use variables ${parent_id}, ${attachment_id} and ${file_name} to construct the pattern");
		patternHelpText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		patternHelpText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblOverwrite = new Label(container, SWT.NONE);

		lblOverwrite.setText("Overwrite Files");
		// An SWT check box starts unselected, so overwrite stays false unless the user ticks it.
		overwriteCheck = new Button(container, SWT.CHECK);

		// Placeholder so the overwrite help sits under the check box.
		new Label(container, SWT.NONE);
		Text overwriteHelpText = new Text(container, SWT.WRAP);
		overwriteHelpText
				.setText("If checked, file will be overwritten if an existing file already exists in the directory");
		overwriteHelpText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		overwriteHelpText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return c;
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
		// Returning without calling super keeps the dialog open with the error message visible.
		if (!validate()) {
			return;
		}

		// The values are read here, before super.okPressed closes the dialog and disposes the
		// widgets, so the getters still work afterwards.
		directory = folderChooser.getPath();
		pattern = patternText.getText();
		overwrite = overwriteCheck.getSelection();
		super.okPressed();
	}

	/**
	 * Checks the folder first and the pattern second, stopping at the first blank one. On failure
	 * it sets the error message, moves focus to that field and returns false; for example, with
	 * both fields blank only the folder message appears.
	 */
	private boolean validate() {
		if (Dtils.isBlank(folderChooser.getPath())) {
			setErrorMessage("Please specify the directory containing attachments");
			folderChooser.setFocus();
			return false;
		}

		if (Dtils.isBlank(patternText.getText())) {
			setErrorMessage("Please specify the File Name Pattern");
			patternText.setFocus();
			return false;
		}

		return true;
	}

	public String getDirectory() {
		return directory;
	}

	public String getPattern() {
		return pattern;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
}
