/*
 * Editor input that opens the page layout comparison for one object on a given connection, under
 * the title "Compare Page Layouts". The view is built only when createWidget is called, from the
 * stored object name and the connection and title callback that the base class holds.
 */
package com.raldefen.realfire.internal.comparepagelayouts;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ComparePageLayoutsEditorInput extends WidgetedConnectionEditorInput {

	private String objectName;

	public ComparePageLayoutsEditorInput(SalesforceConnection conn, String objectName) {
		super(conn, "Compare Page Layouts");
		this.objectName = objectName;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
	public String getToolTipText() {
		// No tooltip is supplied for this editor.
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new ComparePageLayoutsView(comp, conn, objectName, titleCallback);
	}
}
