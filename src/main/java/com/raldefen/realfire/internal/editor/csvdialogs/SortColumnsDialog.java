/*
 * Lets the user pick one column from a read-only combo whose items are shown either sorted
 * ignoring case or in their given order, as chosen by a checkbox. SortToggleListener calls
 * refreshItems on each toggle, which rebuilds the items while keeping the current choice.
 * okPressed stores the chosen text for getSelectedColumn, which is null until OK is pressed.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SortColumnsDialog extends Dialog {

    private List<String> columns;
    private Combo columnCombo;
    private Button sortButton;
    private String selectedColumn;
    private List<String> originalColumns;

    public SortColumnsDialog(Shell parentShell, List<String> columns) {
        super(parentShell);
        setShellStyle(SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
        // A working copy is sorted in place, while the caller's list is kept so the given order
        // can be restored.
        this.columns = new ArrayList<>(columns);
        this.originalColumns = columns;
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(3, false));

        Label label = new Label(container, 0);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText("Column");

        columnCombo = new Combo(container, SWT.READ_ONLY);
        columnCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        sortButton = new Button(container, SWT.CHECK);
        sortButton.addSelectionListener(new SortToggleListener(this));
        // Setting the selection in code does not fire the selection listener, so refreshItems is
        // called directly and the first fill shows the sorted list.
        sortButton.setSelection(true);
        sortButton.setText("Sort Fields");
        refreshItems();

        return container;
    }

    protected void refreshItems() {
        if (sortButton.getSelection()) {
            this.columns.sort((m1, m2) -> Dtils.compareStringsIgnoreCase(m1, m2));
        } else {
            this.columns = new ArrayList<>(originalColumns);
        }
        // Keeps the current combo text if it is not blank. On the first call the combo is empty,
        // so the first name in the list becomes the selection, which requires the list to hold at
        // least one name.
        String currSelected = Dtils.firstNotBlank(columnCombo.getText(),columns.get(0));
        columnCombo.setItems(columns.toArray(new String[columns.size()]));
        columnCombo.setText(currSelected);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getInitialSize() {
        return new Point(466, 216);
    }

    @Override
    protected void okPressed() {
        // The combo text is read before super.okPressed disposes the widget.
        selectedColumn = columnCombo.getText();
        super.okPressed();
    }

    public String getSelectedColumn() {
        return selectedColumn;
    }
}
