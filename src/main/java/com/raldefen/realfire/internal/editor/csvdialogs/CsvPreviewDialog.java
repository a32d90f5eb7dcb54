/*
 * Shows CSV data in a dialog that wraps a CsvEditor built with editing turned off, and offers a
 * single button labelled Close. The data object is handed to the editor unchanged. The editor is
 * created when the dialog area is built, not in the constructor, so the table field stays null
 * until then.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.realfire.internal.common.BaseDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CsvPreviewDialog extends BaseDialog {

    private CsvEditor table;
    private String title;
    private Object data;

    public CsvPreviewDialog(Shell parentShell, String title, Object data) {
        super(parentShell, "CsvPreviewDialog", true);
        this.title = title;
        this.data = data;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle(title);

        // The editor sits in a one-column grid composite that fills the dialog area, and the
        // editor itself fills that cell in both directions.
        Composite container = (Composite) super.createDialogArea(parent);
        Composite area = new Composite(container, 0);
        final GridLayout gridLayout = new GridLayout(1, false);
        area.setLayout(gridLayout);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));

        this.table = new CsvEditor(area, data, new TableOptions().
                setEditable(false).setSelectedRow(1000));
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created and relabelled Close, so pressing it returns the OK code.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true).setText("Close");
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(900, 600);
    }
}
