/*
 * Editor input for the roles management view of one Salesforce connection: the superclass gets the
 * connection and the title, and createWidget fills the given parent with a RolesWidget.
 */
package com.raldefen.realfire.internal.rolesmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Editor input for roles management.
 *
 */
public class RolesManagementInput extends WidgetedConnectionEditorInput {
	
	public RolesManagementInput(SalesforceConnection conn) {
		super(conn, "Roles Management");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("userrole.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite parent) {
		// A new widget is built on each call and shares the connection held by the superclass.
		return new RolesWidget(parent, conn);
	}

}
