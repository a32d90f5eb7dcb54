/*
 * Editor input that opens an "Email Logs" editor with the report icon for one connection; its
 * content is built when createWidget is called, which passes the inherited conn to a new
 * EmailLogView.
 */
package com.raldefen.realfire.internal.reports.emaillog;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class EmailLogEditorInput extends WidgetedConnectionEditorInput {

	public EmailLogEditorInput(SalesforceConnection connection) {
		super(connection, "Email Logs");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
	public Control createWidget(Composite comp) {
		return new EmailLogView(comp, conn);
	}

}
