/*
 * Editor input for a "Login History" editor with the report icon. Its widget is a
 * LoginHistoryPanel covering every user, wrapped in a connection panel.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LoginHistoryEditorInput extends WidgetedConnectionEditorInput {

	public LoginHistoryEditorInput(SalesforceConnection conn) {
		super(conn, "Login History");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
    public Control createWidget(Composite parent) {
        // The null user selection means the query has no UserId condition, and true adds the
        // ConnectionPanel wrapper.
        return new LoginHistoryPanel(parent, conn, null, true);
    }

}
