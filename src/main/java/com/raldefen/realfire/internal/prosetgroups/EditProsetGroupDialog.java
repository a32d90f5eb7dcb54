/*
 * A dialog that creates or edits a ProsetGroup. It shows a name field and a checkable, filterable
 * tree of the offered prosets. A null group puts it in create mode with nothing checked. Otherwise
 * the group's current items start out checked. On OK it requires a non-blank name and at least one
 * checked item. It then writes the name and the checked items onto the group object, which is the
 * caller's own instance when editing, and closes. getGroup hands that object back. Cancel leaves
 * the group untouched.
 */
package com.raldefen.realfire.internal.prosetgroups;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EditProsetGroupDialog extends BaseDialog {

    private Text nameText;
    private ProsetGroup group;
    private List<Proset> availableProsets;
    private List<Proset> selectedProsets;
    private boolean isNew;
    private CheckableFilterTree<Proset> proSetSelector;

    public EditProsetGroupDialog(Shell parentShell, ProsetGroup group, List<Proset> proSets) {
        super(parentShell, "EditProsetGroupDialog", false);
        // isNew must be computed from the argument before the field below replaces a null group
        // with a fresh one.
        this.isNew = group == null;
        this.group = Dtils.firstNotNull(group, new ProsetGroup());
        this.availableProsets = proSets;
        // For a new group the checked list starts empty. Otherwise it starts from the group's
        // current items.
        this.selectedProsets = group == null ? new ArrayList<>() : Dtils.listOf(group.getItems());
    }


    @Override
    protected Control createDialogArea(Composite parent) {
        Composite mainArea = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(mainArea, SWT.NONE);
        // Two columns: a label on the left and its control on the right, for both rows.
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label nameLabel = new Label(container, SWT.NONE);
        nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        nameLabel.setText("Name");

        nameText = new Text(container, SWT.BORDER);
        nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        // SWT Text.setText rejects null, so a new group's missing name is shown as an empty
        // string.
        nameText.setText(Dtils.emptyIfNull(group.getName()));

        Label itemsLabel = new Label(container, SWT.NONE);
        itemsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
        itemsLabel.setText("Items");
        
        // The label function flattens multi-line proset labels into a single tree row by turning
        // newlines into spaces.
        proSetSelector = new CheckableFilterTree<>(container, availableProsets, selectedProsets,
                p -> p.getUILabel().replace("\n", " "));
        proSetSelector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        
        // Edit mode puts the existing name in the title. New groups have no name yet, so they get
        // a separate title.
        setTitle(isNew ? "Add new Profile/Permset Group" : "Edit Profile/Permset Group - " + group.getName());
        return mainArea;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Point getRfeInitialSize() {
        return new Point(600, 400);
    }

    @Override
    protected void okPressed() {
        // Returning early keeps the dialog open with its error shown, because super.okPressed is
        // never reached.
        if (!validateInput())
            return;

        // The group is changed only after validation passes, so a rejected OK leaves the caller's
        // object unchanged.
        group.setName(nameText.getText());
        group.setItems(proSetSelector.getSelectedItems());
        super.okPressed();
    }

    private boolean validateInput() {
        // The dialog is treated as a TitleAreaDialog so UiUtils can report a blank name in its
        // title area.
        if (!UiUtils.validateNotBlank((TitleAreaDialog) this, nameText, "Please specify a name")) {
            return false;
        }

        // An empty selection is rejected: a group must hold at least one Profile/Permset.
        if(proSetSelector.getSelectedItems().isEmpty()) {
            setErrorMessage("Please select at least one Profile/Permset");
            return false;
        }

        return true;
    }

    public ProsetGroup getGroup() {
        return group;
    }

}
