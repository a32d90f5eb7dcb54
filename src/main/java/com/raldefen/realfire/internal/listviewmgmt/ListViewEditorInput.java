/*
 * Editor input that opens list view management for one connection under the title "List Views
 * Management". createWidget builds a ListViewPanel with its connection panel shown, and save
 * forwards to that panel's commitChanges. save therefore depends on createWidget having run first,
 * since panel is only assigned there.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ListViewEditorInput extends WidgetedConnectionEditorInput {
    private String objectName;
    private ListViewPanel panel;

    public ListViewEditorInput(SalesforceConnection connection, String objectName) {
        super(connection, "List Views Management");
        this.objectName = objectName;
    }

    @Override
    public Image getImage() {
        return UIResources.getImage("glyph1.gif");
    }

    @Override
    public String getToolTipText() {
        return null;
    }

    @Override
    public Control createWidget(Composite parent) {
        // conn comes from the parent input; the panel is kept so save can reach it later.
        panel = new ListViewPanel(parent, conn, objectName, true);
        return panel;
    }

    @Override
    public void save(IProgressMonitor progressMonitor) {
        panel.commitChanges(progressMonitor);
    }
}
