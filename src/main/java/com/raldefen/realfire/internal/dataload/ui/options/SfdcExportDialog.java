/*
 * Dialog that hosts an SfdcExportOptionsPanel over a shared Properties object, with OK and Cancel
 * buttons. The panel loads its values when it is created. Only the OK path copies the widget
 * values back into the properties before the parent's okPressed runs.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SfdcExportDialog  extends PropertiesDialog {
	private Properties<?> properties;

	private SfdcExportOptionsPanel exportPanel;

	public SfdcExportDialog(Shell parentShell, Properties<?> properties) {
		super(parentShell, "SfdcExportOptionsDialog", properties);
		this.properties = properties;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		MarginDisposableComposite container = new MarginDisposableComposite(dialogArea);
		setTitle("Sfdc Export Options");

		// Created in createDialogArea, so exportPanel is null until the dialog area is built.
		// okPressed relies on that having happened.
		exportPanel = new SfdcExportOptionsPanel(container, properties);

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
		// There is no validation step. Values are saved as entered, before super.okPressed closes
		// the dialog and disposes the widgets they are read from.
		exportPanel.saveToProperties();
		super.okPressed();
	}
}
