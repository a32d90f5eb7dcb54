/*
 * Dialog that lists the metadata types described for a connection by placing a MetadataTypesTable
 * in its dialog area and loading it at once. Only a close button is offered.
 */
package com.raldefen.realfire.internal.metadatacomponents;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MetadataTypesDialog extends BaseDialog {
	private SalesforceConnection connection;

	public MetadataTypesDialog(Shell shell, SalesforceConnection connection) {
		super(shell, "MetadataTypesDialog", true);
		this.connection = connection;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		Composite con = new Composite(container, SWT.NONE);
		con.setLayout(new GridLayout(1, false));
		con.setLayoutData(new GridData(GridData.FILL_BOTH));
		// execute runs right away, so the types load while the dialog area is built; the null
		// callback means selecting a row does nothing.
		new MetadataTypesTable(con, connection, null).execute();
		setTitle("Supported Metadata Types - " + this.connection.getName());
		setMessage("Below table shows the all supported Metadata types in this org and its associated information");
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The single button carries the OK id with a Close label, so pressing it ends the dialog
		// the way OK does.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point (800, 600);
	}
}
