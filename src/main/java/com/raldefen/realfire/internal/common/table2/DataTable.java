/*
 * Builds a TablePanel from a DatatableConfig. The constructor creates a DatatableModel, and
 * buildGrid wires the editable rule, styling, sorting, context menu and body provider, all sharing
 * that model and definition. Row filtering runs the model's search; column filtering hides panel
 * columns whose labels fail the model's exclude test. Selected row indexes from the panel are
 * turned back into row objects through the model.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.datatable.DatatableSettingsManager;
import com.raldefen.realfire.internal.common.datatable.TableColumnSetting;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

/**
 * Composite wrapping a TablePanel built from a DatatableConfig; the table's state is saved when it
 * is disposed and restored when a table of the same name is built.
 */
public class DataTable<T> extends DisposableComposite {
    /**
     * A shared instance that can write stored default settings into the definition before the grid
     * is built.
     */
    private DatatableSettingsManager defaults = DatatableSettingsManager.instance;
    private DatatableConfig<T> definition;
    private TablePanel table;
    private DatatableModel<T> dataModel;
    private List<TableColumnSetting> columnHeaders;

    public DataTable(Composite parent, DatatableConfig<T> definition) {
        super(parent);

        this.definition = definition;
        this.dataModel = new DatatableModel<>(definition);

        buildColumnHeaders();
        setUp();
    }

    private void buildColumnHeaders() {
        this.columnHeaders = definition.getColumns().stream()
                .map(c -> new TableColumnSetting(c.getUILabel(), c.getWidth()))
                .collect(Collectors.toList());
    }

    @Override
    public void dispose() {
        // State is read before super.dispose, while the panel's controls still exist, and is
        // stored under this definition so a later table built from it can reload it.
        Properties tableProps = this.table.saveState();
        TableSettingsManager.INSTANCE.setTableSettings(this.definition, tableProps);
        super.dispose();
    }

    private void setUp() {
        buildGrid();
    }


    private void buildGrid() {
        // Defaults are applied only when the license guard allows it and dialog settings are not
        // ignored. This must happen before the definition's values are read below.
        if (LicenseGuard.instance.isAdvancedCsvEnabled() && !SettingsService.INSTANCE.isIgnoreDialogSettings()) {
            defaults.applyDefaultSettings(definition);
        }

        DatagridConfig config = Dtils.firstNotNull(definition.getSizing(), new DatagridConfig());
        config.setRowHeight(definition.getRowHeight());
        config.setResizable(definition.isHeaderVisible());
        config.setSingleClickEdit(definition.isLocked());
        config.setEditableRule(new CellEditableRule<>(dataModel, definition));
        config.setCellStyler(new BodyStyleConfig<>(dataModel, definition));
        config.setConnection(definition.getConnection());

        // Labels and widths are collected in definition order, so header i matches definition
        // column i, the same indexing TableBodyProvider and filterColumns use.
        List<String> labels = definition.getColumns().stream().map(c -> c.getUILabel()).collect(Collectors.toList());
        List<Integer> widths = definition.getColumns().stream().map(c -> c.getWidth()).collect(Collectors.toList());

        // The selection handler is registered only when a rows listener exists; handleSelection
        // checks for it again at call time.
        if (definition.getRowsListener() != null) {
            config.setRowSelectHandler(this::handleSelection);
        }

        MenuPopulator<T> menuPopulator = new MenuPopulator<>(definition, dataModel);
        config.setMenuPopulator(menuPopulator);

        config.setSortModel(new ColumnSortModel<>(definition, dataModel));


        config.setColumnHeaders(labels, widths);

        config.setDataProvider(new TableBodyProvider<>(definition, dataModel));

        // Until this call the populator's selected-rows supplier is null, and buildMenu calls that
        // supplier directly, so the supplier must be set before any menu is shown.
        this.table = new TablePanel(this, config);

        menuPopulator.setRowsSupplier(() -> getRows());

        setLayoutData(UiUtils.createFillGridData());

        // State saved by an earlier dispose for this definition is applied last, once the panel
        // exists.
        Properties settings = TableSettingsManager.INSTANCE.getTableSettings(this.definition);
        if (settings != null) {
            this.table.loadState(settings);
        }
    }

    private void handleSelection(DatagridSelection selection) {
        // The selection argument is not used; the listener receives the selected rows read again
        // from the panel.
        if (this.definition.getRowsListener() != null) {
            this.definition.getRowsListener().accept(getRows());
        }
    }

    @Override
    protected void checkSubclass() {
    }

    public void setRows(List<T> items) {
        // Once the panel's control is disposed, the call does nothing.
        if (UiUtils.isDisposedOrNull(table.getControl())) {
            return;
        }

        // A null list becomes empty, and the search runs again with the current text, so new rows
        // are filtered the same way as the old ones.
        this.dataModel.setRows(UiUtils.nullToEmptyList(items));
        this.dataModel.search(this.dataModel.getSearchText());
        refresh();
    }

    public void refresh() {
        if (UiUtils.isDisposedOrNull(table.getControl())) {
            return;
        }
        table.refreshTable();
    }

    @Override
    public boolean setFocus() {
        return super.setFocus();
    }

    /**
     * Each selected index is looked up through the model's getRow, in the order the selection
     * returns them; an empty selection gives an empty list.
     */
    public List<T> getRows() {
        return this.table.getSelection().getSelectedRows()
                .stream().map(r -> dataModel.getRow(r)).collect(Collectors.toList());
    }

    public void clearSelection() {
        // An empty index list clears the selection; the table is redrawn rather than refreshed,
        // because only the highlight changes.
        this.table.setSelection(new DatagridSelection(new ArrayList<>(), null));
        this.table.redrawTable();
    }

    public void filterRows(String query) {
        // The search is applied before the refresh, so the table reads the filtered rows.
        this.dataModel.search(query);
        this.table.showAllRows2();
        refresh();
    }

    public void filterColumns(String query) {
        // show all columns first
        this.table.showAllColumns2();

        // The exclude text is set even for a blank query, so a blank query clears the earlier
        // exclusion after all columns have been shown again.
        this.dataModel.exclude(query);
        if (Dtils.isBlank(query)) {
            return;
        }

        // select columns to hide
        List<Integer> toHide = new ArrayList<>();
        // i is the definition's column index, matching the header order from buildGrid; with
        // columns A, B and C where only B fails the exclude test, toHide is [1].
        for (int i = 0; i < this.definition.getColumns().size(); i++) {
            DataTableColumn<T> column = this.definition.getColumns().get(i);
            if (!this.dataModel.passesExclude(column.getUILabel())) {
                toHide.add(i);
            }
        }
        this.table.hideColumns(toHide);
    }

    public void onRowSelected(T item) {
    }

    public TablePanel getTable() {
        return this.table;
    }

    public boolean hasSelection() {
        return this.table.getSelection().hasSelection();
    }

    /**
     * id is used as a row index for the new selection; unlike clearSelection, no redraw follows.
     */
    public void selectRow(int id) {
        this.table.setSelection(new DatagridSelection(Dtils.listOf(id), null));
    }

    public T getFirstRow() {
        return Dtils.firstOrNull(getRows());
    }

    /**
     * Returns the model's current rows, which do not depend on the selection.
     */
    public List<T> getVisibleRows() {
        return this.dataModel.getRows();
    }
}
