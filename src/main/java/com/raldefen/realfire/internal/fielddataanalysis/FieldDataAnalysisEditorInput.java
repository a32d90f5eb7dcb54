/*
 * Editor input titled "Field Data Analysis" for one connection. It shows the report.png icon and
 * no tooltip, and its widget is a FieldDataAnalysisPanel bound to that connection.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FieldDataAnalysisEditorInput extends WidgetedConnectionEditorInput {
    
    public FieldDataAnalysisEditorInput(SalesforceConnection conn) {
        super(conn, "Field Data Analysis");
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
        // conn is the connection held by the superclass from the constructor call.
        return new FieldDataAnalysisPanel(comp, conn);
    }

}
