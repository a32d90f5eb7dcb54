/*
 * Opens the Picklist Values Report for a connection as an editor, shown with the report image.
 */
package com.raldefen.realfire.internal.reports.picklistvalues;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PicklistValueReportEditorInput extends WidgetedConnectionEditorInput {

	public PicklistValueReportEditorInput(SalesforceConnection connection) {
		super(connection, "Picklist Values Report");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// A null object name leaves the report with no objects selected until the user picks some.
		return new PicklistValueReport(comp, conn, null);
	}
}
