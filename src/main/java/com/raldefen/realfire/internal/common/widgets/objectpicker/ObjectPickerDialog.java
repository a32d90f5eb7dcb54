/*
 * A dialog that hosts ObjectPickerComposite. createDialogArea points the options' double-click
 * action at okPressed, builds the picker, and sets the title and message from the options.
 * okPressed checks the selection against the options' empty and maximum rules. On failure it sets
 * an error message and keeps the dialog open. On success it copies the selection into a field,
 * which getSelected returns after closing and which stays null after Cancel.
 */
package com.raldefen.realfire.internal.common.widgets.objectpicker;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ObjectPickerDialog extends BaseDialog {
    private SalesforceConnection connection;
    private ObjectPickerComposite pickerComposite;
    private ObjectPickerOptions options;
    private List<SobjectSummary> selected;

    public ObjectPickerDialog(Shell shell, SalesforceConnection connection, ObjectPickerOptions options) {
        super(shell, "ObjectPickerDialog2", true);
        this.connection = connection;
        this.options = options;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite)super.createDialogArea(parent);
        MarginDisposableComposite composite = new MarginDisposableComposite(container);
        // Must be set before the composite is built, because its constructor reads the action into
        // the tree configuration. This also overwrites any action the caller put in the options
        // object.
        options.setDoubleClickAction(() -> this.okPressed());
        pickerComposite = new ObjectPickerComposite(composite, connection, options);
        // Blank titles and messages are replaced by defaults from ObjectPickerOptions.
        setTitle(options.getTitle());
        setMessage(this.options.getMessage());
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(800, 800);
    }

    public List<SobjectSummary> getSelected() {
        return selected;
    }

    @Override
    protected void okPressed() {
        if (!validateSelection()) {
            return;
        }

        // Copied before super.okPressed closes the dialog and disposes the picker.
        selected = pickerComposite.getSelected();
        super.okPressed();
    }

    private boolean validateSelection() {
        List<SobjectSummary> selected = pickerComposite.getSelected();

        // For example, in single-select mode with empty selections not allowed and nothing
        // checked, the message asks the user to select an Object.
        if (!options.isAllowEmpty() && selected.isEmpty()) {
            if (options.isMultiSelect()) {
                setErrorMessage("Please select one or more Objects and try again");
            } else {
                setErrorMessage("Please select an Object and try again");
            }
            return false;
        }

        // Only a positive maximum is enforced, so 0 means no limit. With a maximum of 3 and 5
        // objects selected, the message reports [5] and 3.
        if ((options.getMaxSelection() > 0) && (selected.size() > options.getMaxSelection())) {
            setErrorMessage("Current Objects selection count [" + selected.size() + "] exceeds maximum allowed Objects " +
                    "selection count of " + options.getMaxSelection() + ". Please unselect some Objects and try again.");
            return false;
        }

        return true;
    }
}
