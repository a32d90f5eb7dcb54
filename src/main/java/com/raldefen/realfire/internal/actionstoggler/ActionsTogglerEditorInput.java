/*
 * Opens the actions toggler for one connection under the title "Actions Toggler", supplies its
 * image and, when the editor builds its widget, creates an ActionsTogglerView bound to the same
 * connection.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ActionsTogglerEditorInput extends WidgetedConnectionEditorInput {

	public ActionsTogglerEditorInput(SalesforceConnection conn) {
		super(conn, "Actions Toggler");
	}
	
	@Override
	public Image getImage() {
		return UIResources.getImage("det_pane_under.gif");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public Control createWidget(Composite comp) {
		return new ActionsTogglerView(comp, conn);
	}

}
