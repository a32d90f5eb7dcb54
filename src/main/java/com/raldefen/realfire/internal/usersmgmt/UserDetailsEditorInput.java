/*
 * Editor input for the details of selected users on one connection: name and tooltip come from the
 * selection, createWidget passes connection and selection to UserDetailsWidget, and equality rests
 * on connection name plus selected ids.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class UserDetailsEditorInput extends WidgetedEditorInput {

	private UserRecordSet userSelection;
	private SalesforceConnection connection;
	
	public UserDetailsEditorInput(SalesforceConnection con, UserRecordSet userSelection) {
		this.connection = con;
		this.userSelection = userSelection;
	}

	@Override
	public String getName() {
		// One selected user shows that user's name, e.g. "User Details - Ann Lee"; otherwise the
		// count is shown, e.g. three users give "User Details - 3 Users".
		if(userSelection.getUsers().size() == 1)
			return "User Details - " + ((UserRecord) userSelection.getUsers().get(0)).getName();
		return "User Details - " + userSelection.getUsers().size() + " Users";
	}

	@Override
	public String getToolTipText() {
		return connection.getName() + " - " + getName();
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("user.png");
	}

    @Override
    public Control createWidget(Composite comp) {
        return new UserDetailsWidget(comp, connection, userSelection);
    }

    @Override
    public int hashCode() {
        return (connection.getName()+userSelection.getIds()).hashCode();
    }
    
	@Override
	public boolean equals(Object obj) {
		if(obj == null)
			return false;
		if(this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		// Inputs of this class are equal when their hashes match; hashCode hashes the connection
		// name joined with the string form of the ids, so the same connection and id selection
		// compare equal.
		if(hashCode() == obj.hashCode())
			return true;
		return false;
	}

	
}
