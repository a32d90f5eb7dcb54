/*
 * SWT panel for browsing and editing a connection's list views. When the license guard disables
 * the feature, the constructor adds only a notice. Otherwise it builds the toolbar and a
 * placeholder message, and the table is created on the first refresh result. Refresh fetches
 * entries from the connection's ListViewManager inside a progress run and shows them on the UI
 * thread. Label and name are edited in the table, while delete and revert act on the rows from
 * table.getRows(). Save splits pending rows into updates and deletes, asks for confirmation and
 * passes both to the manager.
 */
package com.raldefen.realfire.internal.listviewmgmt;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.PairConsumer;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.listviewmgmt.model.ListViewMgmtEntry;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class ListViewPanel extends DisposableComposite {
    private SalesforceConnection connection;
    /**
     * Objects chosen in the picker; an empty list makes the manager fetch list views for all
     * objects.
     */
    private List<SobjectSummary> sobjects = new ArrayList<>();
    /**
     * Stays null until the first fetch result arrives; most actions return early while it is null.
     */
    private DataTable<ListViewMgmtEntry> table;
    /**
     * Holds the toolbar and also the status label that receives table messages.
     */
    private ActionToolBar objectPicker;
    private Composite contentArea;
    /**
     * Runs refresh and save as long tasks with a progress display.
     */
    private Refresher progressRunner = new Refresher();

    public ListViewPanel(Composite parent, SalesforceConnection connection, String objectName, boolean showConnectionPanel) {
        super(parent);
        this.connection = connection;

        // When the feature is disabled, only the notice is added, and the toolbar, content area
        // and table stay null.
        if (!LicenseGuard.instance.isRestExplorerEnabled()) {
            new TitledPanel(this, "List Views Management feature is available in Enterprise Edition");
            return;
        }
        // With the connection panel, the toolbar and content are placed inside it; otherwise they
        // are placed directly in this panel.
        Composite root = showConnectionPanel ? new ConnectionPanel(this, connection): this;

        buildToolbar(root);

        contentArea = new MarginDisposableComposite(root);

        // Placeholder text; showEntries adds the table to contentArea once data arrives.
        new LabelledPanel(contentArea, "Please refresh to fetch all list views. If you want to manage listviews of select set of objects, please select those objects and try again.");
    }

    private void buildTable(Composite parent) {
        DatatableConfig<ListViewMgmtEntry> config = new DatatableConfig<>();
        config.setName(getClass().getCanonicalName());
        config.setResizable(false);
        // Table messages go to the toolbar status label.
        config.setMessageSink(message -> objectPicker.setStatusMessage(message));
        // Row markers come from rowStatuses and the row label from errorText, so an errored row
        // shows its error text.
        config.setColumnNamesProvider(this::rowStatuses);
        config.setRowLabeler(this::errorText);

        config.setHeaderVisible(true);
        config.setLocked(true);
        config.setResizeColumns(false);
        config.setActionHandler(this::addContextMenuItems);
        config.getSizing().setAction(this::saveChanges);

        config.addColumn("Sobject", ColumnType.text, 150, entry -> entry.getSobject());
        DataTableColumn labelColumn = config.addColumn("Label", ColumnType.text, 150, entry -> entry.getLabel());
        // Label and Name are the only editable columns. An edit goes through the converter into
        // the entry, and the list provider returns "REALFIRE_UPDATED" once the value differs so
        // the cell can be marked.
        labelColumn.setEnabled(true);
        labelColumn.setConverter((PairConsumer<ListViewMgmtEntry, Object>) (entry, value) -> entry.setLabel(TypeUtils.toString(value)));
        labelColumn.setListProvider((Function<ListViewMgmtEntry, List>) entry -> entry.isLabelChanged() ? Dtils.listOf("REALFIRE_UPDATED") : null);
        DataTableColumn nameColumn = config.addColumn("Name", ColumnType.text, 150, entry -> entry.getName());
        nameColumn.setEnabled(true);
        nameColumn.setConverter((PairConsumer<ListViewMgmtEntry, Object>) (entry, value) -> entry.setName(TypeUtils.toString(value)));
        nameColumn.setListProvider((Function<ListViewMgmtEntry, List>) entry -> entry.isNameChanged() ? Dtils.listOf("REALFIRE_UPDATED") : null);
        config.addColumn("Scope", ColumnType.text, 150, entry -> entry.getScope());
        config.addColumn("Advanced Filter", ColumnType.text, 150, entry -> entry.getAdvancedFilter());
        config.addColumn("Division", ColumnType.text, 150, entry -> entry.getFiltersCount());
        config.addColumn("Queue", ColumnType.text, 150, entry -> entry.getQueue());
        config.addColumn("Language", ColumnType.text, 150, entry -> entry.getLanguage());
        config.addColumn("Fields Count", ColumnType.integer, 150, entry -> entry.getFieldsCount());
        config.addColumn("Filters Count", ColumnType.integer, 150, entry -> entry.getFiltersCount());
        config.addColumn("Created By", ColumnType.text, 150, entry -> entry.getCreatedBy());
        config.addColumn("Created Date", ColumnType.datetime, 200, entry -> entry.getCreatedDate());
        config.addColumn("Modified By", ColumnType.text, 150, entry -> entry.getModifiedBy());
        config.addColumn("Modified Date", ColumnType.datetime, 200, entry -> entry.getModifiedDate());

        table = new DataTable<>(parent, config);
    }

    private void addContextMenuItems(MenuBuilder parent) {
        // The menu item is offered only while rows are selected.
        if(table.hasSelection()) {
            parent.addItem("Open Salesorce UI", this::openInSalesforce);
        }
    }

    private void openInSalesforce() {
        // Opens one FilterEditPage per entry from table.getRows(), using the entry's record Id.
        table.getRows().forEach(entry -> connection.openUrl("/ui/list/FilterEditPage?id="+entry.getId()));
    }

    private String errorText(ListViewMgmtEntry entry) {
        // Null when the entry has no errors, otherwise "Errors: " followed by the errors joined by
        // Dtils.toSpacedCsv.
        return entry.getErrors().isEmpty() ? null : "Errors: " + Dtils.toSpacedCsv(entry.getErrors());
    }

    private List<String> rowStatuses(ListViewMgmtEntry entry) {
        List<String> columnNames = new ArrayList<>();
        // The error marker wins: a deleted row with errors gets only REALFIRE_ERROR_ROW, so a
        // failed delete shows as an error.
        if (! entry.getErrors().isEmpty()) {
            columnNames.add("REALFIRE_ERROR_ROW");
        } else {
            if (entry.isDeleted()) {
                columnNames.add("REALFIRE_DELETED");
            }
        }
        return columnNames;
    }

    private void buildToolbar(Composite root) {
        objectPicker = new ActionToolBar(root);
        // The picker reads the current choice through the supplier, and a new choice goes to
        // setSobjects, which refetches.
        objectPicker.addObjectPicker(connection, new ObjectPickerOptions(), () -> sobjects, this::setSobjects);
        objectPicker.addReloadItem(this::refresh);
        objectPicker.addSeparator();
        objectPicker.addDataSearch(this::applyFilter);
        objectPicker.addSeparator();

        objectPicker.addDeleteItem(this::deleteSelected);
        objectPicker.addRevertItem(this::revertChanges);
        objectPicker.addSaveItem(this::saveChanges);


        objectPicker.addSeparator();
        objectPicker.addBlankStatusLabel();
    }

    private void revertChanges() {
        if (table == null) {
            return;
        }
        List<ListViewMgmtEntry> selected = table.getRows();
        if (selected.isEmpty()) {
            UiUtils.showStatusError2("Please select records to revert changes and try again");
            return;
        }
        // Each entry undoes its own edits; nothing is sent to the org.
        for (ListViewMgmtEntry entry : selected) {
            entry.revertChanges();
        }
        table.clearSelection();

    }

    private void saveChanges() {
        if (table == null) {
            return;
        }

        // Pending entries are visible rows whose isUpdated is true, including rows marked deleted.
        List<ListViewMgmtEntry> updates = getUpdatedEntries();
        if (updates.isEmpty()) {
            UiUtils.showError("No Changes!",
                    "No changes have been made to Listviews!");
            return;
        }
        // First part holds the deleted entries, second the remaining updates
        List<List<ListViewMgmtEntry>> split = Dtils.splitLists(updates, ListViewMgmtEntry::isDeleted);
        List<ListViewMgmtEntry> deletes = split.get(0);
        // Despite its name, inserts holds the edited entries that are not deleted; they are passed
        // to the manager as updates.
        List<ListViewMgmtEntry> inserts = split.get(1);

        // For example, 3 edited and 1 deleted entries report 4 changes and list "3 updates" and "1
        // deletes"; an empty group contributes an empty string.
        if (!UiUtils.askQuestion("Save changes?",
                "You have made " + updates.size() + " changes (" + Dtils.toSpacedCsv(
                        Dtils.listOf(inserts.isEmpty() ? "" : inserts.size() + " updates", deletes.isEmpty() ? "" : deletes.size() + " deletes")) + ")." +
                        "\n\nAre you sure you want to go ahead and save the changes to " + connection.getName() + "?")) {
            return;
        }
        progressRunner.run(this, "Saving changes. It may take a while. Please wait...", progressMonitor -> {
            // Old errors are cleared first so that isErrored afterwards reflects only this save.
            updates.forEach(entry -> entry.clearErrors());
            connection.getListViewManager().saveChanges(inserts, deletes, progressMonitor);

            // Table changes must run on the UI thread, not inside the progress task.
            UiUtils.runOnUiThread(() -> {
            List<ListViewMgmtEntry> rows = table.getVisibleRows();
            // Only successful updates are marked saved; failed ones keep their edits and show
            // their errors.
            inserts.stream().filter(entry -> !entry.isErrored()).forEach(entry -> entry.changesSaved());
            deletes.forEach(entry -> {
                // A deleted row leaves the table only if its delete succeeded; a failed one stays
                // with its error marker.
                if (!entry.isErrored()) {
                    rows.remove(entry);
                }
            });
            // Passing the changed list back to the table shows the removals.
            table.setRows(rows);
            });
        });

    }

    private List<ListViewMgmtEntry> getUpdatedEntries() {
        if (table == null) {
            return new ArrayList<>();
        }
        return table.getVisibleRows().stream().filter(ListViewMgmtEntry::isUpdated).collect(Collectors.toList());
    }

    private void deleteSelected() {
        if (table == null) {
            return;
        }
        List<ListViewMgmtEntry> selected = table.getRows();
        if (selected.isEmpty()) {
            UiUtils.showStatusError2("Please select records to delete and try again");
            return;
        }
        for (ListViewMgmtEntry entry : selected) {
            // Marks entries only; the delete reaches the org on the next save.
            entry.setDeleted(true);
        }
        table.clearSelection();
    }

    private void setSobjects(List<SobjectSummary> sobjects) {
        this.sobjects = sobjects;
        // Changing the object set refetches at once, which may prompt about pending changes.
        refresh();
    }

    private void applyFilter(String filterString) {
        if (table == null) {
            return;
        }
        table.filterRows(filterString);
    }

    public void refresh() {
        if (table == null){
            // Before the first fetch, focus moves to the content area where the table will appear.
            UiUtils.setFocusQuietly(contentArea);
        }
        // Declining the question keeps the current rows and their unsaved edits.
        if (!getUpdatedEntries().isEmpty()) {
            if (!UiUtils.askQuestion("Pending Changes", "There are some pending changes. If you refresh those changes will be disarded.\n\nAre you sure you want to continue?")) {
                return;
            }
        }
        progressRunner.run(contentArea, "Refreshing List Views...", monitor -> {
            // The names of the picked objects limit the fetch; an empty list fetches all objects.
            List<ListViewMgmtEntry> result = connection.getListViewManager().fetchListViews(Dtils.mapValues(sobjects, SobjectSummary::getName), monitor);
            UiUtils.runOnUiThread(() -> showEntries(result));
        });
    }

    private void showEntries(List<ListViewMgmtEntry> result) {
        if (table == null) {
            // The table is built on the first result, so it exists only after a refresh has
            // finished.
            buildTable(contentArea);
        }
        table.setRows(result);
    }

    public void commitChanges(IProgressMonitor monitor) {
        // saveChanges runs its own progress task instead of using this monitor, and it still asks
        // for confirmation.
        saveChanges();
    }
}
