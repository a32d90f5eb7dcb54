/*
 * Supplies the editor input for the mass assigner. It passes the connection and the title "Mass
 * Assigner" to its parent and shows the assigner.png icon.
 */
package com.raldefen.realfire.internal.massassigner;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class MassAssignerEditorInput extends WidgetedConnectionEditorInput{
	
	public MassAssignerEditorInput(SalesforceConnection conn) {
		super(conn, "Mass Assigner");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("assigner.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}
		
	@Override
	public Control createWidget(Composite comp) {
		return new MassAssignerWidget(comp, conn);
	}
}
