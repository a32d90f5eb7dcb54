/*
 * Editor input named "Debug Logs" for a connection, with the debug_persp.png image. Its widget is
 * a DebugLogsPanel built on the inherited connection each time createWidget is called.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DebugLogsEditorInput extends WidgetedConnectionEditorInput {

	public DebugLogsEditorInput(SalesforceConnection conn) {
		super(conn, "Debug Logs");
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("debug_persp.png");
	}

	@Override
	public Control createWidget(Composite parent) {
		return new DebugLogsPanel(parent, conn);
	}
}
