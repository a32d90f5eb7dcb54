/*
 * Adds copy and export entries to a grid's context menu. Rows come from two suppliers, all rows
 * and selected rows. Each is called once while the menu is built, to decide which entries appear,
 * and again when an entry runs, so an entry acts on the rows at click time. Clipboard entries
 * format rows into a string with DataExportWriter. File entries ask for a target file, write to
 * it, and open it in an editor.
 */
package com.raldefen.realfire.internal.common.table2;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.export.DataExportWriter;
import com.raldefen.realfire.internal.common.export.ExportAction;
import com.raldefen.realfire.internal.common.export.ExportFormat;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.function.Supplier;

public class ExportMenuBuilder<T> {
    private void exportToFile(DatatableConfig<T> definition, List<T> rows, ExportFormat format, String sep) {
        // The suggested name includes the current time, so repeated exports propose different
        // names.
        String baseFilename = "data-export-" + UiUtils.formatFilenameDatetime(ZonedDateTime.now());
        String filename = UiUtils.chooseSaveFile(baseFilename, Dtils.listOf("csv"));
        // A cancelled or blank choice returns before anything is written.
        if (Dtils.isBlank(filename)) {
            return;
        }

        // Columns come from the definition in its own order, so a file includes every defined
        // column, even ones hidden in the panel by filterColumns.
        DataExportWriter<T> ew = new DataExportWriter<T>(rows, definition.getColumns());
        ew.export(format, sep, LineSeparatorType.NATIVE, filename);
        UiUtils.openFileInEditor2(filename);
    }

    private void copyToClipboard(DatatableConfig<T> definition, List<T> rows, ExportFormat format, String sep) {
        DataExportWriter<T> ew = new DataExportWriter<>(rows, definition.getColumns());
        ew.exportToString(format, sep, LineSeparatorType.NATIVE, true);
    }

    public void buildMenu(DatagridMenuBuilderRequest req, DatatableConfig<T> definition, Supplier<List<T>> allRowsSupplier, Supplier<List<T>> selectedRowsSupplier) {
        MenuBuilder menu = req.getSelectionUtils();
        // The last constructor argument is true for the two copy actions and false for the two
        // export actions; all four are created even when they are not added.
        ExportAction<T> copySelectedActions = new ExportAction<T>("Copy Selected...", selectedRowsSupplier, definition.getColumns(), true);
        ExportAction<T> copyAllAction = new ExportAction<T>("Copy All...", allRowsSupplier, definition.getColumns(), true);

        ExportAction<T> exportSelectedAction = new ExportAction<T>("Export Selected...", selectedRowsSupplier, definition.getColumns(), false);
        ExportAction<T> exportAllAction = new ExportAction<T>("Export All...", allRowsSupplier, definition.getColumns(), false);
        // Both suppliers are called here, so the selected-rows supplier must not be null; an empty
        // selection hides every "Selected" entry.
        boolean selectedRowsAvailable = !selectedRowsSupplier.get().isEmpty();
        boolean allRowsAvailable = !allRowsSupplier.get().isEmpty();

        if (selectedRowsAvailable) {
            // The top-level copy uses a tab separator, the same output as "Copy Selected as Tsv".
            menu.addAction(UiUtils.createAction("Copy Rows", () -> copyToClipboard(definition, selectedRowsSupplier.get(), ExportFormat.CSV, "\t")));
        }

        MenuBuilder otherActionsMenu = menu.addSubmenu("Grid Actions");
        // The count text is built once while the menu is built, for example "Records: 120, Fields:
        // 8", and the null runnable gives the item no action.
        otherActionsMenu.addItem("Records: " + allRowsSupplier.get().size() + ", Fields: " + definition.getColumns().size(), (Runnable) null);
        otherActionsMenu.addSeparator();

        if (selectedRowsAvailable) {
            otherActionsMenu.addItem("Copy Selected as Csv", () -> copyToClipboard(definition, selectedRowsSupplier.get(), ExportFormat.CSV, ","));
            otherActionsMenu.addItem("Copy Selected as Tsv", () -> copyToClipboard(definition, selectedRowsSupplier.get(), ExportFormat.CSV, "\t"));
            otherActionsMenu.addAction(copySelectedActions);
        }
        if (allRowsAvailable) {
            otherActionsMenu.addItem("Copy All as Csv", () -> copyToClipboard(definition, allRowsSupplier.get(), ExportFormat.CSV, ","));
            otherActionsMenu.addItem("Copy All as Tsv", () -> copyToClipboard(definition, allRowsSupplier.get(), ExportFormat.CSV, "\t"));
            otherActionsMenu.addAction(copyAllAction);
        }

        // This separator is always added, even when no export entries follow it.
        otherActionsMenu.addSeparator();
        if (selectedRowsAvailable) {
            // Csv and Tsv entries both use ExportFormat.CSV and differ only in the separator, ","
            // or a tab.
            otherActionsMenu.addItem("Export Selected as Csv", () -> exportToFile(definition, selectedRowsSupplier.get(), ExportFormat.CSV, ","));
            otherActionsMenu.addItem("Export Selected as Tsv", () -> exportToFile(definition, selectedRowsSupplier.get(), ExportFormat.CSV, "\t"));
            otherActionsMenu.addAction(exportSelectedAction);
        }
        if (allRowsAvailable) {
            otherActionsMenu.addItem("Export All as Csv", () -> exportToFile(definition, allRowsSupplier.get(), ExportFormat.CSV, ","));
            otherActionsMenu.addItem("Export All as Tsv", () -> exportToFile(definition, allRowsSupplier.get(), ExportFormat.CSV, "\t"));
            otherActionsMenu.addAction(exportAllAction);
        }

    }
}
