/*
 * Editor input for a user comparison: it gives a fixed title and user icon, and when the editor
 * asks for its control it builds a CompareUsersView on the given parent from the user records
 * passed to the constructor.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompareUsersEditorInput extends WidgetedEditorInput {

	private SalesforceConnection connection;
	private List<UserRecord> users;

	public CompareUsersEditorInput(SalesforceConnection connection, List<UserRecord> users) {
		this.connection = connection;
		this.users = users;
	}

	@Override
	public String getName() {
		return "Compare Users";
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("user.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		// The view gets the same list reference stored at construction and is returned directly as
		// the editor's control.
		CompareUsersView view = new CompareUsersView(comp, users);
		return view;
	}

}
