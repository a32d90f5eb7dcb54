/*
 * Picker dialog that embeds an ExecutionHistoryView2 limited to SOQL history and returns the
 * chosen entry. The view's selection callback calls okPressed, so a selection event from the table
 * closes the dialog the same way the Select button does. okPressed reads the view's current
 * selection and keeps the dialog open with an error message when there is none. Callers read
 * getSelectedItem after the dialog closes.
 */
package com.raldefen.realfire.internal.view.executionhistory;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ExecutionHistoryDialog extends BaseDialog {
    private ExecutionHistoryView2 historyView;
    private ExecutionHistoryItem selectedItem;

    public ExecutionHistoryDialog(Shell parentShell) {
        super(parentShell, "ExecutionHistoryDialog", true);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Execution History");
        Composite container = (Composite) super.createDialogArea(parent);
        Composite mainPanel = new Composite(container, SWT.None);
        mainPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
        mainPanel.setLayout(UiUtils.createGridLayout(1, 5, 5));
        // Passing ScriptType.soql makes the view list only SOQL entries; the item given to the
        // callback is ignored because okPressed reads the selection again.
        historyView = new ExecutionHistoryView2(mainPanel, ScriptType.soql, (item) -> okPressed());
        historyView.setLayoutData(UiUtils.createFillGridData());
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button keeps its id so okPressed still runs when it is pressed, but its label is
        // changed to Select.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true).setText("Select");
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(1060, 518);
    }

    @Override
    protected void okPressed() {
        ExecutionHistoryItem item = historyView.getSelectedItem();
        if (item == null) {
            setErrorMessage("Please select an item and try again");
            return;
        }
        // Stored before super.okPressed closes the dialog, because the view's widgets are disposed
        // with the dialog and can no longer be queried.
        this.selectedItem = item;
        super.okPressed();
    }

    /**
     * Stays null until a selection has been confirmed, including after Cancel.
     */
    public ExecutionHistoryItem getSelectedItem() {
        return selectedItem;
    }
}
