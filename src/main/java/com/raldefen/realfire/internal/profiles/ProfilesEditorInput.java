/*
 * Editor input bound to a connection. It gives the editor a fixed title and icon, no tooltip, and
 * a new ProfilesWidget on that connection as its content.
 */
package com.raldefen.realfire.internal.profiles;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ProfilesEditorInput extends WidgetedConnectionEditorInput {
	
	public ProfilesEditorInput(SalesforceConnection conn) {
		super(conn, "Manage Profiles/Permsets");
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("deadlock_view.gif");
	}
	
	@Override
	public String getToolTipText() {
		// Returning null means the input supplies no tooltip text.
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// Builds a new widget on each call, bound to the input's connection.
		return new ProfilesWidget(comp, conn);
	}

}
