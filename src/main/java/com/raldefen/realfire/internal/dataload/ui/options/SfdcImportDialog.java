/*
 * Dialog that shows an SfdcImportOptionsPanel for a Salesforce connection and a Properties object,
 * with OK and Cancel buttons. On OK it first asks the panel to validate, passing the dialog itself
 * as the error handler. If that fails, the dialog stays open and nothing is saved. Otherwise the
 * panel writes into the properties and the dialog closes.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcImportDialog extends PropertiesDialog {
	private SalesforceConnection connection;
	private Properties<?> properties;
	private SfdcImportOptionsPanel importPanel;
	
	public SfdcImportDialog(Shell parentShell, SalesforceConnection connection, Properties<?> properties) {
		super(parentShell, "SfdcImportOptionsDialog", properties);

		this.connection = connection;
		this.properties = properties;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		MarginDisposableComposite container = new MarginDisposableComposite(dialogArea);
		setTitle("Sfdc Import Options");
		// The panel needs the connection for its assignment rule selector. It is created here, so
		// importPanel is null until the dialog area is built.
		importPanel = new SfdcImportOptionsPanel(container, connection, properties);

		return dialogArea;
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
		// The dialog is passed as the Consumer<StatusMessage>, so validation messages go to it.
		// Returning early skips both saving and closing.
		if(!importPanel.isValid(this)) {
			return;
		}
		
		// Saving happens before super.okPressed, because closing disposes the widgets the panel
		// reads.
		importPanel.saveToProperties();
		
		super.okPressed();
	}
}
