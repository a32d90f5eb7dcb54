/*
 * Editor input titled "Manage Users" for one connection; createWidget builds a UsersManagementView
 * over the connection held by the superclass, and the tooltip is left null.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ManageUsersEditorInput extends WidgetedConnectionEditorInput {

	
	public ManageUsersEditorInput(SalesforceConnection conn) {
		super(conn, "Manage Users");
	}


	@Override
	public Image getImage() {
		return UIResources.getImage("users.png");
	}


	@Override
	public String getToolTipText() {
		return null;
	}


	@Override
	public Control createWidget(Composite comp) {
		return new UsersManagementView(comp, conn);
	}

}
