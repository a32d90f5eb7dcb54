/*
 * Shows the code units of a debug log in one of two tables, chosen by a Summarize checkbox on the
 * toolbar. One is an aggregate table with run counts, time statistics and total rows per unit, and
 * the other is a flat call stack table with each step's type, unit, duration and rows. Switching
 * modes disposes the tables, builds the table for the new mode and reapplies the toolbar's search
 * text. Search and status go through applyFilter, which narrows the entries of the visible table
 * and writes a summary into the toolbar's status label.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogCallStackEntry;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogCodeUnitAggregateEntry;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DebugLogViewerWidget extends DisposableComposite implements Executable {
    private DebugLogContent content;
    private DatatableViewer<DebugLogCallStackEntry> callStackTable;
    /**
     * True selects the aggregate table, and this default decides which table the constructor
     * builds first.
     */
    private boolean groupByUnit = true;

    private DatatableViewer<DebugLogCodeUnitAggregateEntry> aggregateTable;
    private List<DebugLogCallStackEntry> callStackEntries;
    private List<DebugLogCodeUnitAggregateEntry> aggregateEntries;
    private boolean initialized;
    private ActionToolBar toolbar;

    public DebugLogViewerWidget(Composite parent, DebugLogContent content) {
        super(parent, SWT.NONE);
        this.content = content;

        setLayout(new GridLayout(1, false));
        setLayoutData(UiUtils.createFillGridData());

        // The toolbar is built before any table exists, so a setGroupByUnit call made before
        // rebuildTables finds both table fields null and returns early.
        createToolbar();
        rebuildTables();
        // Because a table now exists, this disposes it, builds the table for the same mode again
        // and runs a first filter with the toolbar's current text.
        setGroupByUnit(groupByUnit);
    }

    private void createToolbar() {
        toolbar = new ActionToolBar(this);

        toolbar.addDefaultSearch(this::applyFilter);
        // The Summarize checkbox starts checked and calls setGroupByUnit when it changes; its
        // string key is handed to the toolbar together with the item.
        toolbar.addSpacer()
                .addCheckboxItem(null, "Summarize", "Summarizes the Execution Units", true, "debugLogViewer.summarizeExecutionUnits",
                        this::setGroupByUnit)
                .addStatusLabel("Initializing...");
    }

    private void setGroupByUnit(boolean groupBy) {
        this.groupByUnit = groupBy;
        if (callStackTable == null && aggregateTable == null) {
            return;
        }

        // Both fields are disposed because either may hold the last built table; the field for the
        // other mode can still point to an older table that was already disposed.
        UiUtils.disposeControl((Control) callStackTable);
        UiUtils.disposeControl((Control) aggregateTable);
        rebuildTables();
        // Lays out the composite again so the new table takes the space of the old one.
        layout();
        applyFilter(toolbar.getDefaultText());
    }

    private void rebuildTables() {
        if (groupByUnit) {
            createAggregateTable();
        } else {
            createCallStackTable();
        }
    }

    private void createCallStackTable() {
        DatatableConfig<DebugLogCallStackEntry> dtableConfig = new DatatableConfig<>();
        dtableConfig.setResizable(false);
        dtableConfig.setName(getClass().getCanonicalName());
        // The flat view has one row per step, showing its event number, duration in milliseconds
        // and row count.
        dtableConfig.addColumn("Step#", ColumnType.integer, 100, e -> e.getEventNum());
        dtableConfig.addColumn("Type", ColumnType.text, 225, e -> e.getCodeUnitType());
        dtableConfig.addColumn("Unit", ColumnType.text, 400, e -> e.getCodeUnitName());
        dtableConfig.addColumn("Duration (ms)", ColumnType.number, 125,
                e -> e.getUnitExecutionTimeMs());
        dtableConfig.addColumn("Rows", ColumnType.number, 125, e -> e.getRows());

        callStackTable = new DatatableViewer<>(this, dtableConfig);
        callStackTable.setLayoutData(UiUtils.createFillGridData());
    }

    private void createAggregateTable() {
        DatatableConfig<DebugLogCodeUnitAggregateEntry> dtableConfig = new DatatableConfig<>();
        dtableConfig.setResizable(false);
        dtableConfig.setName(getClass().getCanonicalName());
        dtableConfig.addColumn("Type", ColumnType.text, 225, e -> e.getType());
        dtableConfig.addColumn("Unit", ColumnType.text, 700, e -> e.getName());
        dtableConfig.addColumn("Executions", ColumnType.integer, 125,
            e -> e.getTimeStats().getCount());
        dtableConfig.addColumn("Total Time (ms)", ColumnType.number, 125,
            e -> UiUtils.toMegabytes(e.getTimeStats().getSum()));
        dtableConfig.addColumn("Max Time (ms)", ColumnType.number, 125,
            e -> UiUtils.toMegabytes(e.getTimeStats().getMax()));
        // The average is cast to long before it is passed on, dropping any fraction, e.g. 12.7
        // becomes 12.
        dtableConfig.addColumn("Avg Time (ms)", ColumnType.number, 125,
            e -> UiUtils.toMegabytes((long) e.getTimeStats().getAverage()));
        dtableConfig.addColumn("Min Time (ms)", ColumnType.number, 125,
            e -> UiUtils.toMegabytes(e.getTimeStats().getMin()));
        dtableConfig.addColumn("Total Rows", ColumnType.number, 125,
                e -> e.getRowsStats().getSum());
        aggregateTable = new DatatableViewer<>(this, dtableConfig);
        aggregateTable.setLayoutData(UiUtils.createFillGridData());
    }

    /**
     * Filters the entries of the visible table by the given search text; blank
     * text shows all entries.
     */
    private void applyFilter(String filterText) {
        // Only the table for the current mode is touched, which is the one rebuildTables created
        // last.
        if (groupByUnit) {
            if (Dtils.isBlank(filterText)) {
                this.aggregateEntries = content.getCodeUnitAggregates();
            } else {
                // The search text is trimmed and lowercased, e.g. "  Trigger " becomes "trigger",
                // and an entry is kept if its search key contains that text.
                final String key = filterText.trim().toLowerCase();
                this.aggregateEntries = content.getCodeUnitAggregates().stream()
                        .filter(e -> e.getSearchKey().contains(key)).collect(Collectors.toList());
            }

            // The status message compares the shown entries with the full list, and it is written
            // for blank text as well.
            toolbar.setStatusMessage(DebugLogSummaries.summarize(aggregateEntries, content.getCodeUnitAggregates()));
            aggregateTable.setItems(aggregateEntries);
        } else {
            if (Dtils.isBlank(filterText)) {
                this.callStackEntries = content.getCodeUnits();
            } else {
                // The call stack mode narrows the content's code units in the same way the
                // aggregate branch does.
                final String key = filterText.trim().toLowerCase();
                this.callStackEntries = content.getCodeUnits().stream()
                        .filter(e -> e.getSearchKey().contains(key)).collect(Collectors.toList());
            }
            toolbar.setStatusMessage(DebugLogSummaries.summarize(callStackEntries, content.getCodeUnits()));
            callStackTable.setItems(callStackEntries);
        }
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    @Override
    public void execute() {
        if (initialized) {
            return;
        }
        initialized = true;

        // The first execute shows every entry because null counts as blank, so any text already in
        // the search box is not applied here.
        applyFilter(null);
    }

    public void refresh() {
        // Reapplies the search box's current text to the table for the current mode, reading the
        // content's entries again.
        applyFilter(toolbar.getDefaultText());
    }
}
