/*
 * Editor input for the objects and fields summary report of a connection, titled "Objects/Fields
 * Summary Report" and shown with the report icon.
 */
package com.raldefen.realfire.internal.reports.objectsfieldshtml;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ObjectsFieldsEditorInput extends WidgetedConnectionEditorInput {

    public ObjectsFieldsEditorInput(SalesforceConnection conn) {
        super(conn, "Objects/Fields Summary Report");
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
        // The view builds its own connection panel, so the connection is passed straight through.
        return new ObjectsFieldsReportView(comp, conn);
    }

}
