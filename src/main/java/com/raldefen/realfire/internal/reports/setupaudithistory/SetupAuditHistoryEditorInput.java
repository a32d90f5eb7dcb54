/*
 * Opens the Setup Audit History report for a connection as an editor, shown with the report image.
 */
package com.raldefen.realfire.internal.reports.setupaudithistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SetupAuditHistoryEditorInput extends WidgetedConnectionEditorInput {

	public SetupAuditHistoryEditorInput(SalesforceConnection connection) {
		super(connection, "Setup Audit History");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		// A null user means no user filter, so entries from all users are queried; true wraps the
		// report in a ConnectionPanel title bar.
		return new SetupAuditHistoryReport(comp, conn, null, true);
	}
}
