/*
 * Dialog letting the user choose which metadata types the actions toggler manages. It builds a
 * checkable tree that offers every default type, with the current filter types pre-checked. On OK
 * it writes the checked types back into the same ActionFilters instance it was given, so the
 * caller sees the change through its own reference as well as through getFilters.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ActionsTogglerFiltersDialog extends BaseDialog {

    // Variables --------------------------------------------------------------

    private ActionFilters filters;
    private CheckableFilterTree<MetadataType> typeList;

    public ActionsTogglerFiltersDialog(Shell parentShell, ActionFilters filters) {
        super(parentShell, "ActionsTogglerFiltersDialog", true);
        this.filters = filters;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label newLabel = new Label(container, SWT.NONE);
        // Spans two rows of the two-column grid.
        newLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));
        newLabel.setText("New Label");

        Label hintLabel = new Label(container, SWT.NONE);
        hintLabel.setText("Select Actions which you want to manage the enablement for");

        // DEFAULT_TYPES supplies every option shown, and filters.getTypes() supplies which of them
        // start checked.
        typeList = new CheckableFilterTree<MetadataType>(container, ActionFilters.DEFAULT_TYPES, filters.getTypes());

        setTitle("Actions Toggler Filters");


        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(450, 300);
    }

    @Override
    protected void okPressed() {
        // An empty selection keeps the dialog open with an error, so this dialog never stores an
        // empty type list; for example, unchecking all four types and pressing OK leaves the
        // previous types in place.
        if(typeList.getSelectedItems().isEmpty()) {
            setErrorMessage("Please select at least one type");
            return;
        }
        // Filters are changed only here, after the selection has passed validation.
        filters.setTypes(typeList.getSelectedItems());
        super.okPressed();
    }


    // New Methods ------------------------------------------------------------

    public ActionFilters getFilters() {
        return filters;
    }
}
