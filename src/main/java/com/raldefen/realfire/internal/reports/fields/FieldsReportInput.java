/*
 * Editor input titled "Fields Report" that opens a FieldsPanel for one named object on the given
 * connection. It supplies the report image and no tooltip.
 */
package com.raldefen.realfire.internal.reports.fields;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FieldsReportInput extends WidgetedConnectionEditorInput {
	private String sobjectName;

	public FieldsReportInput(SalesforceConnection conn, String sobjectName) {
		super(conn, "Fields Report");

		this.sobjectName = sobjectName;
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
	public Control createWidget(Composite parent) {
		// conn is inherited from the superclass. A blank sobjectName still yields picker mode,
		// because the panel decides the mode from the name.
		return new FieldsPanel(parent, conn, sobjectName, true);
	}



}
