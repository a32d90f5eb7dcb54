/*
 * Puts the export and import option panels in two tabs of one dialog, both reading and writing the
 * same Properties object. On OK only the import panel is validated. If it passes, the import
 * values and then the export values are saved, and the dialog closes.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.widgets.ContentTabFolder;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcImportExportDialog  extends PropertiesDialog {
	private SalesforceConnection connection;
	
	private Properties<?> properties;

	private SfdcExportOptionsPanel exportPanel;

	private SfdcImportOptionsPanel importPanel;

	public SfdcImportExportDialog(Shell parentShell, SalesforceConnection connection, Properties<?> properties) {
		super(parentShell, "SfdcImportExportOptionsDialog", properties);

		this.connection = connection;
		this.properties = properties;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		MarginDisposableComposite container = new MarginDisposableComposite(dialogArea);
		setTitle("Sfdc Export/Import Options");

		ContentTabFolder folder = new ContentTabFolder(container);

		// Each panel uses the tab folder as its parent and is stored in its field inline. Both
		// load from the same properties, including the api_type key they share.
		folder.addTab("Export", "memoryreset_tsk copy.gif", exportPanel = new SfdcExportOptionsPanel(folder, properties));
		folder.addTab("Import", "memoryreset_tsk copy.gif", importPanel = new SfdcImportOptionsPanel(folder, connection, properties));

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
		// Only the import tab has validation. Export values are never checked before saving.
		if(!importPanel.isValid(this)) {
			return;
		}
		
		importPanel.saveToProperties();
		// Runs after the import save. Both panels write api_type, so the API type chosen on the
		// export tab is the one left in the properties.
		exportPanel.saveToProperties();
		
		super.okPressed();
	}
}
