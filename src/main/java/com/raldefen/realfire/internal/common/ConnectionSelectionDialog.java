/*
 * Dialog that asks the user to choose one connection from a ConnectionCombo. OK is refused with an
 * error message while nothing is selected. Once a connection is selected, it is copied into a
 * field and the dialog closes, so callers read getSelectedConnection after open returns. The
 * default size is 500 by 200, which BaseDialog scales on Windows.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class ConnectionSelectionDialog extends BaseDialog {

	private ConnectionCombo connectionList;
	/**
	 * Stays null until OK succeeds, so a cancelled dialog yields null.
	 */
	private SalesforceConnection selectedConnection;

	public ConnectionSelectionDialog(Shell parentShell) {
		super(parentShell, "SelectConnectionDialog", true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage("Select the Connection to complete the Operation");
		setTitle("Select Connection");
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core","icons/connection_wiz.gif"));
		Composite composite = (Composite) super.createDialogArea(parent);

		// Single-column container that fills the dialog area and holds the connection combo.
		Composite container = new Composite(composite, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		connectionList = new ConnectionCombo(container);
		connectionList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(500, 200);
	}

	public SalesforceConnection getSelectedConnection() {
		return this.selectedConnection;
	}

	@Override
	protected void okPressed() {
		// Keeps the dialog open and shows an error, which BaseDialog clears after a minute.
		if (connectionList.getSelectedConnection() == null) {
			setErrorMessage("Please select a connection or if there are no connections, create one from Manage Connections screen.");
			return;
		}
		// Copied into a field so getSelectedConnection still answers after the dialog has closed.
		this.selectedConnection = connectionList.getSelectedConnection();
		super.okPressed();
	}

}
