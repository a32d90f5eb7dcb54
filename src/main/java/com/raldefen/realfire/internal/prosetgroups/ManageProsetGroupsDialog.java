/*
 * A dialog that lists the proset groups for one connection in a datatable, with Add, Edit and
 * Delete buttons. The connection's prosets are loaded once in the constructor and are offered as
 * choices to every EditProsetGroupDialog it opens. Add opens that dialog with no group. On OK it
 * stamps the connection's config id on the result, gives it to the shared ProsetGroupManager and
 * reloads the table. Edit runs the same dialog on the selected group, which is changed in place,
 * and refreshes its row. Delete asks for confirmation, removes the selection through the manager
 * and reloads. Changes are applied as each button runs, not when the dialog's OK is pressed.
 */
package com.raldefen.realfire.internal.prosetgroups;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ManageProsetGroupsDialog extends BaseDialog {

    private DatatableViewer<ProsetGroup> table;
    private SalesforceConnection connection;
    private List<Proset> proSets = new ArrayList<>();
    private ProsetGroupManager groupManager = ProsetGroupManager.instance;

    public ManageProsetGroupsDialog(Shell parentShell, SalesforceConnection connection) {
        super(parentShell, "ManageMetadataListFiltersDialog", true);
        this.connection = connection;
        setHelpAvailable(false);
        // Prosets are fetched before any widget exists and are reused for every add or edit while
        // the dialog is open.
        loadProsets(connection);
    }

    private void loadProsets(SalesforceConnection connection) {
        proSets = connection.getFavoritesManager().getAllProsets();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setTitle("Manage Profile/Permission Set Groups");
        Composite mainArea = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(mainArea, SWT.NONE);
        // Three columns, so the table can span the full width above while the three buttons share
        // the single row below it.
        container.setLayout(new GridLayout(3, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        DatatableConfig<ProsetGroup> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        // The rows list passed in is ignored. editSelectedGroup reads the current selection from
        // the table itself.
        config.setRowsListener((Consumer<List<ProsetGroup>>) items -> {
            editSelectedGroup();
        });

        config.addColumn("Name", ColumnType.text, 275, (Function<ProsetGroup, Object>) i -> i.getName());
        // This column shows how many prosets a group holds, e.g. 4 for a group with four items.
        config.addColumn("# of Profiles/Permsets", ColumnType.text, 275, (Function<ProsetGroup, Object>) i -> i.getItems().size());

        table = new DatatableViewer<>(container, config);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        Button addBtn = new Button(container, SWT.NONE);
        addBtn.setText("Add");
        addBtn.addSelectionListener(UiUtils.createSelectionListener((Consumer<SelectionEvent>) event -> addGroup()));

        Button editBtn = new Button(container, SWT.NONE);
        editBtn.setText("Edit");
        editBtn.addSelectionListener(UiUtils.createSelectionListener((Consumer<SelectionEvent>) event -> editSelectedGroup()));

        Button deleteBtn = new Button(container, SWT.NONE);
        deleteBtn.setText("Delete");
        deleteBtn.addSelectionListener(UiUtils.createSelectionListener((Consumer<SelectionEvent>) event -> deleteSelectedGroups()));

        // Only groups whose connection id matches this connection's config id (ignoring case) are
        // listed.
        table.setItems(ProsetGroupManager.instance.getGroupsForConnection(connection.getConfigId()));

        return mainArea;
    }

    private void editSelectedGroup() {
        // With nothing selected, Edit does nothing.
        if (table.getSelectedItems().isEmpty())
            return;

        // Only one group is edited, even when several rows are selected.
        ProsetGroup group = table.getSelectedItem();
        EditProsetGroupDialog dialog = new EditProsetGroupDialog(UiUtils.getModalShell(), group, proSets);
        int result = dialog.open();
        // In JFace, Window.OK is 0, so any other result means the dialog was cancelled or closed,
        // and the row is left alone.
        if (!UiUtils.isZero(result))
            return;

        // The edit dialog changed this same object, so refreshing its row is enough and the table
        // is not rebuilt.
        table.refreshItem(group);
    }

    private void deleteSelectedGroups() {
        if (table.getSelectedItems().isEmpty())
            return;

        // The prompt includes the count, e.g. "delete selected 2 groups?".
        boolean confirmed = UiUtils.askQuestion("Delete Groups", "Are you sure you want to delete selected " + table.getSelectedItems().size() + " groups?");
        if (!confirmed)
            return;

        groupManager.removeGroups(table.getSelectedItems());
        // The table is rebuilt from the manager so the removed rows disappear.
        table.setItems(groupManager.getGroupsForConnection(connection.getConfigId()));
    }

    private void addGroup() {
        EditProsetGroupDialog dialog = new EditProsetGroupDialog(UiUtils.getModalShell(), null, proSets);
        int result = dialog.open();
        if (!UiUtils.isZero(result))
            return;

        ProsetGroup group = dialog.getGroup();
        // getGroupsForConnection dereferences each group's connection id, so the id has to be set
        // before the group reaches the manager, and it decides which table the group shows in.
        group.setConnectionId(connection.getConfigId());
        groupManager.addGroup(group);
        // The list is reloaded so the new group takes its sorted place.
        table.setItems(groupManager.getGroupsForConnection(connection.getConfigId()));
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
}
