/*
 * Builds the right-click menu for a CSV grid, where each entry is an action that forwards to the
 * CsvEditor using the request's anchor row, anchor column or selection. Entries that change rows
 * or columns, and Save Changes, are added only when the TableOptions report the grid as editable.
 * Refresh is added only once the editor reports it is loaded. Copy, scroll and the Highlight
 * submenu are added in every case. Each lambda reads the request when it is clicked, not when the
 * menu is built, so the anchor values are whatever the request returns at click time.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

/**
 * Holds the editor that every action acts on and the options that gate the edit entries. The
 * options object is read on each populateMenu call, so a change to its editable flag shows up the
 * next time the menu is built.
 */
public class ColumnMenuContributor implements DatagridMenuPopulator {
    private final CsvEditor table;
    private TableOptions options;

    public ColumnMenuContributor(CsvEditor table, TableOptions options) {
        this.table = table;
        this.options = options;
    }

    @Override
    public void populateMenu(DatagridMenuBuilderRequest context) {
        // The request supplies the MenuBuilder, and it receives every entry below in the order it
        // is added, separators included.
        MenuBuilder menu = context.getSelectionUtils();

        menu.addAction(UiUtils.createAction("View Value", () -> table.showCellContents(
                context.getAnchorRow(), context.getAnchorColumn())));

        menu.addContribution(new Separator());

        // A grid that is not editable gets only the view, refresh, copy, scroll and highlight
        // entries, with no way to change rows or columns.
        if (options.getEditable()) {
            menu.addAction(UiUtils.createAction("Add Row",  () -> table.addRowAt(context.getAnchorRow())));
            menu.addAction(UiUtils.createAction("Add Rows",  () -> {
                // The prompt shows the anchor row counted from one, while addRows receives the
                // zero-based index. For example, anchor row 4 is shown as Row#5, and addRows gets
                // 4 plus the parsed count.
                int count = Dtils.parseIntOrZero(UiUtils.askInput("How many rows?",
                        "How many rows you would like to add at Row#" + (context.getAnchorRow() +1)));
                table.addRows(context.getAnchorRow(), count);
            }));

            // Duplicating needs a concrete row, so the entry appears only for a non-negative
            // anchor row.
            if (context.getAnchorRow() >= 0) {
                menu.addAction(UiUtils.createAction("Duplicate Row", () -> table.duplicateRowAt(context.getAnchorRow())));
            }

            // Deleting acts on the whole selection rather than on the anchor cell, so the entry is
            // offered only when a selection exists.
            if (context.hasSelection()) {
                menu.addAction(UiUtils.createAction("Delete Row(s)", () -> table.deleteSelectedRows(
                        context.getSelection())));
            }

            menu.addContribution(new Separator());

            menu.addAction(UiUtils.createAction("Add Column", () -> table.addColumn()));
            menu.addAction(UiUtils.createAction("Add Columns", () -> table.addColumns()));
            menu.addAction(UiUtils.createAction("Add Columns from Clipboard Lines", () -> table.pasteColumnsFromLines()));
            menu.addAction(UiUtils.createAction("Add Columns from Clipboard CSV", () -> table.pasteColumnsFromCsv()));

            // Column-specific entries need a concrete column, so they appear only for a
            // non-negative anchor column.
            if (context.getAnchorColumn() >= 0) {
                menu.addAction(UiUtils.createAction("Duplicate Column",  () -> table.duplicateColumn(context.getAnchorColumn())));
                menu.addAction(UiUtils.createAction("Rename Column",  () -> table.renameColumn(context.getAnchorColumn())));
                menu.addAction(UiUtils.createAction("Delete Column",  () -> table.deleteColumn(context.getAnchorColumn())));
            }

            // Removes every column covered by the selection, not just the anchor column.
            if (context.hasSelection()) {
                menu.addAction(UiUtils.createAction("Delete Columns",  () -> table.deleteColumns(
                        context.getSelection().getColumns())));
            }

            menu.addContribution(new Separator());

            menu.addAction(UiUtils.createAction("Save Changes", () -> table.runRefresh()));
        }

        menu.addContribution(new Separator());
        // Reloading is offered only after the editor reports its content as loaded.
        if (table.isLoaded()) {
            menu.addAction(UiUtils.createAction("Refresh", () -> table.reload()));
        }

        menu.addContribution(new Separator());

        // Only the anchor column index is passed; the anchor row plays no part in what is copied.
        menu.addAction(UiUtils.createAction("Copy Column Name", () -> table.copyCellValue(
                context.getAnchorColumn())));
        menu.addAction(UiUtils.createAction("Copy Column Names as Lines", () -> table.copyHeaders()));
        menu.addAction(UiUtils.createAction("Copy Column Names as CSV", () -> table.copyHeadersCsv()));

        menu.addContribution(new Separator());

        menu.addAction(UiUtils.createAction("Scroll to Column",  () -> table.selectColumn()));
        menu.addAction(UiUtils.createAction("Scroll to Row", () -> table.gotoRow()));

        menu.addContribution(new Separator());

        // The highlight entries go into a submenu, which is attached to the main menu last, after
        // the final separator.
        MenuManager highlightMenu = new MenuManager("Highlight");

        highlightMenu.add(UiUtils.createAction("All Matching Cells",
                () -> table.highlightMatchingCells(context.getAnchorRow(), context.getAnchorColumn())));
        highlightMenu.add(UiUtils.createAction("All Matching Cells in Row",
                () -> table.highlightMatchingRowCells(context.getAnchorRow(), context.getAnchorColumn())));
        highlightMenu.add(UiUtils.createAction("All Matching Cells in Column",
                () -> table.highlightMatchingColumnCells(context.getAnchorRow(), context.getAnchorColumn())));

        highlightMenu.add(new Separator());
        highlightMenu.add(UiUtils.createAction("Blank Rows", () -> table.highlightBlankRows()));
        highlightMenu.add(UiUtils.createAction("Duplicate Rows", () -> table.highlightDuplicateRows()));

        // Highlighting one row needs a non-negative anchor row, matching the guard on Duplicate
        // Row.
        if (context.getAnchorRow() >= 0) {
            highlightMenu.add(UiUtils.createAction("Selected Row", () -> table.highlightRow(context.getAnchorRow())));
        }

        highlightMenu.add(new Separator());
        highlightMenu.add(UiUtils.createAction("Show only Highlighted Rows", () -> table.showOnlyHighlightedRows()));
        highlightMenu.add(new Separator());
        highlightMenu.add(UiUtils.createAction("Clear All Highlights", () -> table.clearHighlights()));

        menu.addContribution(highlightMenu);
    }

}
