/*
 * Modal dialog for typing or building a Soql query. It places a SoqlEditorComposite inside a
 * ConnectionPanel for the given connection and starts it with the given query. Pressing OK copies
 * the editor's query text into soql and closes the dialog only when that text is not blank.
 * getSoql then returns the accepted query, or the starting one if the dialog was cancelled.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SoqlPickerDialog extends BaseDialog {
    private SalesforceConnection connection;
    private SoqlEditorComposite builder;
    private boolean editable;
    private String soql;


    public SoqlPickerDialog(Shell modalShell, SalesforceConnection connection, boolean editable, String soql) {
        super(modalShell, "SoqlPickerDialog", true);
        this.connection = connection;
        this.editable = editable;
        this.soql = soql;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));

        ConnectionPanel panel = new ConnectionPanel(container, connection);

        builder = new SoqlEditorComposite(panel, connection, soql, this);
        // The editable flag is passed on as the editor's open-results setting.
        builder.setOpenResults(editable);
        setTitle("Enter/Build Soql - " + connection.getName());

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }


    @Override
    protected void okPressed() {
        soql = builder.getQueryText();

        // A blank query shows an error and keeps the dialog open; at this point soql already holds
        // the blank text.
        if (Dtils.isBlank(soql)) {
            setErrorMessage("Please specify a valid soql");
            return;
        }

        super.okPressed();
    }

    public String getSoql() {
        return soql;
    }


    /**
     * Initial size of 800 by 600 pixels, handed to the base dialog.
     */
    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 600);
    }
}
