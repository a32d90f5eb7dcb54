/*
 * Editor input for the org limits report over a list of connections. createWidget builds an
 * OrgLimitsPanel and calls execute on it right away, so the toolbar and table are built, and
 * limits are loaded if any connections exist, as soon as the editor content is created.
 * singleConnection is passed through and hides the connection picker and the connection column.
 */
package com.raldefen.realfire.internal.reports.orglimits;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedEditorInput;

import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class OrgLimitsEditorInput extends WidgetedEditorInput {
	private List<SalesforceConnection> connections;
	private boolean singleConnection;
	
	public OrgLimitsEditorInput(List<SalesforceConnection> connections, boolean singleConnection) {
		this.connections = connections;
		this.singleConnection = singleConnection;
	}

	@Override
	public Image getImage() {
		return UIResources.getImage("report.png");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		OrgLimitsPanel panel = new OrgLimitsPanel(comp, connections, singleConnection);
		panel.execute();
		return panel;
	}

	@Override
	public String getName() {
		return "Org Limits Report";
	}

}
