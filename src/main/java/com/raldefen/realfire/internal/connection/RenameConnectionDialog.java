/*
 * Dialog that asks for a connection name, either to name a new connection or to rename an existing
 * one. Each edit of the text field re-runs validateName, which rejects an unchanged name when
 * renaming and otherwise defers to ConnectionService. okPressed validates again; for a rename, it
 * also asks the user to confirm, renames through ConnectionService and saves the updated config
 * before closing. getNewName returns the trimmed name once OK succeeds.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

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

public class RenameConnectionDialog extends BaseDialog {
	
	private SalesforceConnection connection;

	private Text nameText;

	/**
	 * True when naming a new connection: the unchanged-name check is skipped and no Cancel button
	 * is shown.
	 */
	private boolean creating;

	private String newName;

	public RenameConnectionDialog(Shell shell, SalesforceConnection connection, boolean creating) {
		super(shell, "RenameConnectionDialog", true);
		this.connection = connection;
		this.creating = creating;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle(creating ? "Specify Connection Name" : ("Rename Connection " + connection.getName()));
		Composite comp = (Composite) super.createDialogArea(parent);
		
		Composite container = new Composite(comp, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label infoLabel = new Label(container, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		if(creating) {
			infoLabel.setText("Specify a name for new connection. \n\n" + 
					"* it cannot be 'rfcommon' or 'common'. \n" + 
					"* Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars.");
		} else {
			infoLabel.setText("Specify a new name for connection. \n\n" + 
					"* It cannot be same as current one\n" + 
					"* it cannot be 'rfcommon' or 'common'. \n" + 
					"* Name can only contain alpha numeric, @, dot (.), dash (-), underscore (_) or space ( ) chars.");
		}
		
		// Two empty labels fill one row of the two-column grid, spacing the info text from the
		// name field.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("New Name");
		
		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The text is set before the listener is added, so no validation runs until the user edits
		// it.
		nameText.setText(connection.getName());
		nameText.addModifyListener(UiUtils.createModifyListener(s-> validateName()));
		
		return comp;
	}
	
	private boolean validateName() {
		String oldName = connection.getName();
		String newName = nameText.getText().trim();
		// The comparison uses trimmed text, so "Prod " against the current "Prod" counts as
		// unchanged.
		if(!creating && oldName.equals(newName)) {
			setErrorMessage("New name is same as old name!");
			return false;
		}
		return ConnectionService.instance.validateName(connection.getConfig(), nameText.getText(), false, this);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if(!creating) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		if(!validateName()) return;
		
		newName = nameText.getText().trim();
		
		if(!creating) {
			String oldName = connection.getName();
			// Declining the confirmation, or a failed rename, returns without calling
			// super.okPressed and leaves the dialog open.
			if(!UiUtils.askQuestion("Rename connection?", 
					UiUtils.formatMessage("Are you sure you want to rename connection from [{0}] to [{1}]?\n\n"
							+ "Associated connection folder will be renamed along with paths inside the files.", oldName, newName))) {
				return;
			}

			if(!ConnectionService.instance.renameConnection(connection.getConfig(), newName)) {
				return;
			}
			
			ConnectionService.instance.updateConnection(connection.getConfig());
		} 
		super.okPressed();
	}
	
	/**
	 * Set only after validation passes in okPressed. When creating, the dialog itself applies no
	 * change to the connection.
	 */
	public String getNewName() {
		return newName;
	}
}
