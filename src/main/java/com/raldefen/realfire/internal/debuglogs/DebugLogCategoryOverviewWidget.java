/*
 * Shows one table that summarizes a debug log by category, with the category name, time spent in
 * milliseconds and that time's share as a percentage. Rows are read from the content's category
 * overview whenever the table is populated, which happens once at construction and again on each
 * reload.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogCategoryOverviewSummaryItem;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DebugLogCategoryOverviewWidget extends DisposableComposite {

    private DataTable<DebugLogCategoryOverviewSummaryItem> overviewTable;
    private DebugLogContent content;

    public DebugLogCategoryOverviewWidget(Composite parent, DebugLogContent content) {
        super(parent, SWT.NONE);

        this.content = content;

        DatatableConfig<DebugLogCategoryOverviewSummaryItem> tableConfig = new DatatableConfig<>();
        // Each column is given a title, a type, a width and a getter on the summary item.
        tableConfig.addColumn("Category", ColumnType.text, 200, i -> i.getCategory());
        tableConfig.addColumn("Time Spent (ms)", ColumnType.number, 100, i -> i.getExecutionTimeMs());
        tableConfig.addColumn("Time Spend %", ColumnType.percent, 100, i -> i.getExecutionTimePern());

        overviewTable = new DataTable<DebugLogCategoryOverviewSummaryItem>(this, tableConfig);
        populateTable();

    }

    private void populateTable() {
        // With null content the table is given an empty list rather than left unset, so
        // construction and reload both work without content.
        overviewTable
                .setRows(content == null ? new ArrayList<>() : content.getCategoryOverview().getSummaryItems());
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public void reload() {
        // Reads the category overview of the same content object again, so it picks up any summary
        // items that changed since the last populate.
        populateTable();
    }
}
