/*
 * Asks the user to confirm deleting the listed paths. A checkbox, checked by default, chooses
 * whether contents on disk are deleted too. The dialog area shows the message, the checkbox and a
 * read-only list of the paths, one per line. "Yes, Delete" is the default button and "No" cancels.
 * okPressed copies the checkbox state into deleteContents before closing, so getDeleteContents
 * returns the user's choice after OK and false otherwise.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class DeleteConfirmDialog extends BaseDialog {

	private String message;
	private Button deleteContentsButton;
	private boolean deleteContents;
	private List<String> paths;
	private Text pathsText;
	private String title;

	public DeleteConfirmDialog(Shell shell, String title, String message, List<String> paths) {
		super(shell, "DeleteFileFolderDialog", true);
		this.title = title;
		this.message = message;
		this.paths = paths;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		CLabel lblNewLabel = new CLabel(composite, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		lblNewLabel.setText(message);

		deleteContentsButton = new Button(composite, SWT.CHECK);
		// Starts checked, so pressing Yes without touching it also deletes contents.
		deleteContentsButton.setSelection(true);
		deleteContentsButton.setText("Delete contents on the disk (cannot be undone)");

		pathsText = new Text(composite, SWT.READ_ONLY | SWT.MULTI | SWT.V_SCROLL);
		pathsText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		pathsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		pathsText.setText(Dtils.join(paths, "\n"));
		// Leaves the path text unhighlighted when the dialog opens.
		pathsText.clearSelection();

		setTitle(title);
		return composite;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {		
		createButton(parent, OK, "Yes, Delete", true);
		createButton(parent, CANCEL, "No", false);
	}
	
	@Override
	protected void okPressed() {
		// Read before super.okPressed, because the checkbox widget is disposed once the dialog
		// closes.
		deleteContents = deleteContentsButton.getSelection();		
		super.okPressed();
	}

	public boolean getDeleteContents() {
		return deleteContents;
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// Fixed starting size in pixels, supplied through BaseDialog's size hook.
		return new Point(694, 237);
	}
}
