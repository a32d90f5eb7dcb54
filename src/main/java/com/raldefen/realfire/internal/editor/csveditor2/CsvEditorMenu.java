/*
 * Fills the grid's context menu each time it opens, based on the request's anchor cell and
 * selection, and delegates every entry to the editor. View Value appears when cells are selected;
 * record and field entries appear when canEdit allows, with some needing an anchor row or column.
 * Refresh, Save Changes and a Copy submenu follow; the submenu copies selected values, or column
 * names and column data joined by tab, newline or comma.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridMenuPopulator;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;

public class CsvEditorMenu implements DatagridMenuPopulator {

    private CsvEditor editor;
    private CsvOptions options;

    public CsvEditorMenu(CsvEditor editor, CsvOptions options) {
        this.editor = editor;
        this.options = options;
    }

    @Override
    public void populateMenu(DatagridMenuBuilderRequest req) {
        MenuBuilder builder = req.getSelectionUtils();

        // View Value shows the cell under the anchor row and column of the request.
        if (editor.hasSelectedCells()) {
            builder.addAction(
                    UiUtils.createAction("View Value", (Runnable) () -> editor.showCellValue(req.getAnchorRow(), req.getAnchorColumn())));
            builder.addSeparator();
        }

        if (canEdit()) {
            builder.addAction(UiUtils.createAction("Add Record", (Runnable) () -> editor.addRecord()));
            builder.addAction(UiUtils.createAction("Add Record", (Runnable) () -> editor.addRecords()));

            // Duplicating needs an anchor row; the field actions below likewise need an anchor
            // column.
            if (req.getAnchorRow() >= 0) {
                builder.addAction(
                        UiUtils.createAction("Duplicate Records", (Runnable) () -> editor.duplicateRecords()));
            }
            if (req.hasSelection()) {
                builder.addAction(
                        UiUtils.createAction("Delete Records", (Runnable) () -> editor.deleteRecords()));
            }

            builder.addSeparator();
            builder.addAction(UiUtils.createAction("Add Fields", (Runnable) () -> editor.addFields()));
            if (req.getAnchorColumn() >= 0) {
                builder.addAction(UiUtils.createAction("Rename Field", (Runnable) () -> editor.renameField()));
                builder.addAction(
                        UiUtils.createAction("Duplicate Fields", (Runnable) () -> editor.duplicateFields()));
                builder.addAction(
                        UiUtils.createAction("Delete Fields", (Runnable) () -> editor.deleteFields()));
            }
        }

        // grid panel context menu
        builder.addSeparator();
        builder.addAction(UiUtils.createAction("Refresh", (Runnable) () -> editor.reload()));

        if (canEdit()) {
            builder.addAction(
                    UiUtils.createAction("Save Changes", (Runnable) () -> editor.saveFile((IProgressMonitor) null)));
        }

        builder.addSeparator();
        // A nested menu whose manager is added to the main menu as a contribution.
        MenuBuilder copyBuilder = new MenuBuilder("Copy", null);
        builder.addContribution(copyBuilder.getManager());
        copyBuilder.addItem("Copy Values", () -> editor.copySelection());

        copyBuilder.addSeparator();
        // The same names are copied three ways: tab-joined on one line, one per line, or
        // comma-separated.
        copyBuilder.addItem("Copy Column Names", () -> editor.copyColumnNames("\t"));
        copyBuilder.addItem("Copy Column Names as Lines", () -> editor.copyColumnNames("\n"));
        copyBuilder.addItem("Copy Column Names as CSV", () -> editor.copyColumnNames(","));
        copyBuilder.addSeparator();

        copyBuilder.addItem("Copy Columns", () -> editor.copyData("\t"));
        copyBuilder.addItem("Copy Columns as CSV", () -> editor.copyData(","));
    }

    private boolean canEdit() {
        if (options.isReadOnly()) {
            return LicenseGuard.instance.isCsvEditingAllowed();
        }

        return false;
    }

}
