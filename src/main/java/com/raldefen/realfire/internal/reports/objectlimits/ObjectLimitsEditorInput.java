/*
 * Editor input that opens the object limits report for one connection and object, titled "Object
 * Limits Report" and shown with the report icon.
 */
package com.raldefen.realfire.internal.reports.objectlimits;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ObjectLimitsEditorInput extends WidgetedConnectionEditorInput {
    private String objectName;

    public ObjectLimitsEditorInput(SalesforceConnection conn, String obj) {
        super(conn, "Object Limits Report");
        this.objectName = obj;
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
        // Passing true makes the widget wrap itself in a connection panel. A blank object name
        // makes the widget offer an object picker instead of a single-object view.
        return new ObjectLimitsWidget(comp, conn, objectName, true);
    }

}
