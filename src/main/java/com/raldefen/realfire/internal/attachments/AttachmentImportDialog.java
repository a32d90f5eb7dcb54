/*
 * Modal dialog that asks for a folder of attachment files to upload and whether a matching file
 * name should overwrite an existing attachment. createDialogArea lays out a two-column grid with a
 * folder picker, a separator and an overwrite check box, each followed by wrapped help text.
 * okPressed runs validateFolder and only on success copies the path and check state into fields.
 * So getFolder and isOverwrite reflect the user's choice only after OK; before that getFolder is
 * null and isOverwrite is false.
 */
package com.raldefen.realfire.internal.attachments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;

import java.io.File;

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

public class AttachmentImportDialog extends BaseDialog {

	private FilePathPicker folderChooser;

	private Text folderDescription;
	private Text overwriteDescription;
	/**
	 * Read only by createDialogArea, which shows it as the header title when it is not blank.
	 */
	private String initialFolder;
	private Button overwriteCheck;
	private String folder;
	private boolean overwrite;

	public AttachmentImportDialog(Shell parentShell, String initialFolder) {
		super(parentShell, "ImportAttachmentsDialog", true);
		this.initialFolder = initialFolder;
	}

	protected Control createDialogArea(Composite parent) {

		setTitle(Dtils.firstNotBlank(initialFolder, "Import Attachments"));

		Composite c = (Composite) super.createDialogArea(parent);

		Composite container = new Composite(c, SWT.NONE);

		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label lblFolder = new Label(container, SWT.NONE);
		lblFolder.setText("Folder");

		folderChooser = new FilePathPicker(container,
				new FilePickerOptions().setMode(DialogMode2.open).setTarget(PickTarget.folder));

		folderChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Empty left cell so the folder description lands under the picker in the right column.
		new Label(container, SWT.NONE);

		folderDescription = new Text(container, SWT.WRAP);
		folderDescription.setText("This is the folder, which contains all attachments, which needs to be uploaded");
		folderDescription.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		folderDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		Label lblSeparator = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL);
		// Spans both columns so the rule runs the full width of the grid.
		lblSeparator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Empty left cell keeps the check box in the input column.
		new Label(container, SWT.NONE);
		overwriteCheck = new Button(container, SWT.CHECK);
		overwriteCheck.setText("Overwrite if File Name Matches");
		// Overwrite starts on here, whereas the export dialog's check box starts off.
		overwriteCheck.setSelection(true);

		new Label(container, SWT.NONE);
		overwriteDescription = new Text(container, SWT.WRAP);
		overwriteDescription.setText(
				"If checked, existing attachment will be overwritten with new content if File Name matches. If unchecked, then new attachment will be created with same name.");
		overwriteDescription.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		overwriteDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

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
		// A failed check returns without super, leaving the dialog open with the error shown.
		if (!validateFolder()) {
			return;
		}

		// Copied before super.okPressed closes the dialog and disposes the picker and check box.
		folder = folderChooser.getPath();
		overwrite = overwriteCheck.getSelection();
		super.okPressed();
	}

	/**
	 * Rejects a blank path first with its own message. After that, a missing path, a path that is
	 * not a directory and an empty directory all share the second message, and every failure
	 * refocuses the picker. Subdirectories count as entries, so a folder holding only subfolders
	 * still passes.
	 */
	private boolean validateFolder() {
		String path = folderChooser.getPath();
		if (Dtils.isBlank(path)) {
			setErrorMessage("Please specify the directory containing attachments");
			folderChooser.setFocus();
			return false;
		}

		File f = new File(path);
		// listFiles() is null when the path is not a directory
		File[] files = f.listFiles();
		if (!f.exists() || files == null || files.length == 0) {
			setErrorMessage("Specified path doesn't exist or doesn't contain any files");
			folderChooser.setFocus();
			return false;
		}
		return true;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isOverwrite() {
		return overwrite;
	}
}
