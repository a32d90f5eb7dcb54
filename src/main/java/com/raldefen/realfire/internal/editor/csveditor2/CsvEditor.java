/*
 * Hosts an editable grid over CSV data, with a toolbar above it. The constructor builds the
 * toolbar, then the grid over a CsvDocument model, then loads the source. A File source is read in
 * a cancelable background progress task, and the grid and status are refreshed on the UI thread as
 * rows arrive; a CsvDocument source is used directly. Each edit builds a model action object and
 * hands it to the document's applyAction, going through runOperation or runSimpleOperation, which
 * check the license and refuse to run while the loading flag is set. The loading and
 * cancelRequested flags are shared by load, save and dispose.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SilentProgressMonitor;
import com.raldefen.realfire.internal.common.table.CellEdit;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.SortState;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.editor.csveditor2.model.AddFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.AddRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.DeleteFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.DeleteRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.DuplicateFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.DuplicateRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.RenameField;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("unchecked")
public class CsvEditor extends MarginDisposableComposite {

    /**
     * Either a File, which is read and saved, or a CsvDocument, which is shown directly; for any
     * other value loadFile only updates the status line.
     */
    private Object source;
    private CsvOptions options;
    private ActionToolBar toolBar;

    private CsvDocument dataModel;
    private TablePanel grid;
    /**
     * True while a file is being read or saved; ensureNotLoading checks it to block edits during
     * that time.
     */
    private AtomicBoolean loading = new AtomicBoolean();
    /**
     * Set by dispose and by the progress dialog's cancel hook; the load and save row callbacks
     * return false once it is set.
     */
    private AtomicBoolean cancelRequested = new AtomicBoolean();

    private AtomicInteger loadedRows = new AtomicInteger();
    private Consumer<Boolean> changeListener;
    private Runnable completionCallback;
    private List<SortState> sortStates = new ArrayList<>();
    private CsvBodyDataProvider dataNavigator;
    /**
     * Monitors of searches still running; pushed and popped inside the search task so a new search
     * can cancel older ones first.
     */
    private Stack<IProgressMonitor> activeMonitors = new Stack<>();

    public CsvEditor(Composite parent, Object source, CsvOptions options) {
        super(parent, SWT.NONE);
        this.source = source;
        this.options = options;
        // Missing listeners are replaced by no-op lambdas, so later code can call them without
        // null checks.
        this.changeListener = (Consumer<Boolean>) Dtils.firstNotNull(options.getChangeListener(),
                (Consumer<Boolean>) ev -> {
                });
        this.completionCallback = (Runnable) Dtils.firstNotNull(options.getCompletionListener(), (Runnable) () -> {
        });

        // The toolbar and grid must exist before loadFile, because its status update writes to the
        // toolbar and its load callbacks refresh the grid.
        buildToolBar();
        initGrid();
        loadFile();
    }

    @Override
    public void dispose() {
        // Raised before disposing, so background load or save callbacks see it and return false
        // rather than keep driving widgets that are going away.
        cancelRequested.set(true);
        super.dispose();
    }

    private void buildToolBar() {
        toolBar = new ActionToolBar(this);

        toolBar.addReloadItem((Runnable) this::reload);
        toolBar.addSeparator();
        toolBar.addDataSearch(str -> applySearch());
        toolBar.addFieldsSearch(str -> applyOption());

        // The editing and save buttons are only added when the license allows CSV editing;
        // otherwise the toolbar has only reload, the two search boxes and the status label.
        if (LicenseGuard.instance.isCsvEditingAllowed()) {
            toolBar.addSeparator();
            toolBar.addNamedItem("table_row_add.png", "Adds a record below the current selection", this::addRecord);
            toolBar.addNamedItem("table_row_add_multiple.png", "Adds multiple records below the current selection",
                    this::addRecords);
            toolBar.addNamedItem("table_duplicate_row.png", "Duplicates selected records", this::duplicateRecords);
            toolBar.addNamedItem("table_row_delete.png", "Deletes selected records", this::deleteRecords);

            toolBar.addSeparator();
            toolBar.addNamedItem("table_column_add.png", "Adds one or more fields", this::addFields);
            toolBar.addNamedItem("table_column_edit.png", "Rename selected field", this::renameField);
            toolBar.addNamedItem("table_duplicate_column.png", "Duplicates selected fields", this::duplicateFields);
            toolBar.addNamedItem("table_column_delete.png", "Deletes selected fields", this::deleteFields);

            toolBar.addSeparator();
            toolBar.addSaveItem(() -> saveFile((IProgressMonitor) null));
            toolBar.addSeparator();
        }

        toolBar.addBlankStatusLabel();
    }

    private void initGrid() {
        // The initial model is the CsvDocument source if there is one; otherwise it has no source
        // and loadFile fills it from a File.
        this.dataModel = source instanceof CsvDocument ? (CsvDocument) source : new CsvDocument(null, changeListener);
        // loadFile later reassigns dataModel for a CsvDocument source, but to the same object
        // chosen here, so these providers and the editor keep pointing at one model.
        dataNavigator = new CsvBodyDataProvider(dataModel);

        DatagridConfig gridConfig = new DatagridConfig().setDataProvider(dataNavigator)
                .setColumnSource(new CsvHeaderDataProvider(dataModel))
                .setMenuPopulator(new CsvEditorMenu(this, options))
                .setSortModel(new SortModelAdapter(this))
                .setResizable(options.isReadOnly() && LicenseGuard.instance.isCsvEditingAllowed())
                .setRefreshAction(completionCallback)
                .setNullText("");

        grid = new TablePanel(this, gridConfig);
        // Column drags in the grid are turned into model column moves.
        grid.setMoveListener(cellEdit -> {
            moveColumn(cellEdit);
        });
    }

    /**
     * Turns a grid drop position into the name of the column to insert after. Example with 10
     * columns: dragging from 1 to 4 gives target 4-2=2, so the column goes after column 2;
     * dragging from 5 to 2 gives 2-1=1, after column 1. A drop at 0 uses "$start" and a drop at 9
     * (the last index) uses "$end", whatever the adjusted target is.
     */
    private void moveColumn(CellEdit cellEdit) {

        var colIndex = cellEdit.getFromIndex();
        var targetColIndex = cellEdit.getToIndex();

        // Dropping a column onto its own position is a no-op.
        if (colIndex == targetColIndex) {
            return;
        }
        if (colIndex < targetColIndex) {
            targetColIndex -= 2;
        } else {
            targetColIndex -= 1;
        }

        String afterColumn = null;
        if (cellEdit.getToIndex() == 0) {
            afterColumn = "$start";
        } else if (cellEdit.getToIndex() == dataModel.getColumnNames().size() - 1) {
            afterColumn = "$end";
        } else {
            afterColumn = dataModel.getColumnName(targetColIndex);
        }

        // The moved column's name is read before the move, while the from-index still points at
        // it.
        String column = dataModel.getColumnName(cellEdit.getFromIndex());
        dataModel.moveColumn(column, afterColumn);
        refreshView();
    }

    /**
     * Empty files are not read at all, but the status line is still updated at the end.
     */
    private void loadFile() {
        if (source instanceof File) {
            var f = (File) source;
            if (!UiUtils.isFileEmpty(f)) {
                loading.set(true);
                cancelRequested.set(false);

                // The last argument is the cancel hook; it only raises cancelRequested, and the
                // row callback below turns that into a false return.
                UiUtils.runWithCancelableProgress(this, "Reading file...", (monitor) -> {
                    loadedRows.set(0);
                    // The row callback gets the running row count and returns false once
                    // cancellation is requested, true otherwise.
                    dataModel.load(f, options, () -> refreshView(), (Integer count) -> {
                        if (cancelRequested.get()) {
                            return false;
                        }
                        // Fires once, at exactly 1000 rows, so the first screen of data shows
                        // without waiting for the whole file.
                        if (count == 1000) {
                            UiUtils.runOnUiThread((Runnable) this::refreshView);
                            loadedRows.set(count);
                        }

                        // Every 10000 rows the task name and status are updated. The grid row
                        // display is only refreshed up to 100000 rows, so at 110000 only the
                        // status line changes.
                        if (count % 10000 == 0) {
                            monitor.setTaskName("Reading file (" + UiUtils.formatLong(count) + " rows completed)...");
                            if (count <= 100000) {
                                UiUtils.runOnUiThread((Runnable) grid::showAllRows2);
                            }
                            UiUtils.runOnUiThread((Runnable) this::updateStatus);
                        }

                        return true;
                    });

                    // If the editor was closed during the read, no further UI work is scheduled.
                    if (UiUtils.isDisposedOrNull(this)) {
                        return;
                    }

                    // A cancelled load is marked by tinting the editor background.
                    if (dataModel.wasLoadCancelled()) {
                        UiUtils.runOnUiThread(
                                (Runnable) () -> setBackground(UIResources.getColor("#fffde1")));
                    }

                    // Final refresh, so the rows read after the last 10000 boundary also show.
                    UiUtils.runOnUiThread((Runnable) () -> {
                        grid.showAllRows2();
                        updateStatus();
                    });
                    loading.set(false);
                }, (Runnable) () -> cancelRequested.set(true));
            }

        } else if (source instanceof CsvDocument) {
            // A CsvDocument source gets the editor's change listener attached.
            this.dataModel = (CsvDocument) source;
            dataModel.setChangeListener(changeListener);
        }

        updateStatus();
    }

    /**
     * A File source is cleared first so the re-read starts from an empty model; a CsvDocument
     * source is not cleared and only gets its listener re-attached.
     */
    public void reload() {
        if (source instanceof File) {
            dataModel.clear();
        }
        loadFile();
    }

    /**
     * Any searches still running are cancelled before a new search starts.
     */
    private void applySearch() {
        if (!activeMonitors.isEmpty()) {
            for (IProgressMonitor mon : (List<IProgressMonitor>) (List) Dtils.listOf(activeMonitors)) {
                mon.setCanceled(true);
            }
        }

        final var text = Dtils.emptyIfNull(toolBar.getDataText());
        if (text.startsWith("#")) { // text starting with '#' selects rows instead of searching
            dataModel.resetVisibleRows();
            grid.selectRowsFromText(text);
            refreshView();
        } else {
            String msg = Dtils.isBlank(text) ? "Clearing Search..." : "Searching records for [" + text + "]";
            // Goes through runOperation for the license and loading checks. The task returns
            // false, so runOperation does not refresh; the finally block refreshes on the UI
            // thread instead, even when the search is cancelled or throws.
            runOperation(msg, (monitor) -> {
                activeMonitors.push(monitor);
                try {
                    dataModel.search(text, (totalMatches) -> {
                        // While searching, the table is redrawn at every 1000th match.
                        if (totalMatches % 1000 == 0) {
                            UiUtils.runOnUiThread((Runnable) () -> grid.refreshTable());
                        }
                    }, monitor);

                    System.out.println("Search matched " + dataModel.getVisibleRows().size());
                    return false;
                } finally {
                    activeMonitors.pop();
                    UiUtils.runOnUiThread((Runnable) this::refreshView);
                }
            });
        }
    }

    private void refreshView() {
        grid.refreshTable();
        updateStatus();
    }

    private void applyOption() {
        dataModel.filter2(toolBar.getFieldsText());
        refreshView();
    }

    /**
     * A negative index means no anchor cell, so nothing is shown.
     */
    public void showCellValue(int rowIndex, int colIndex) {
        if (rowIndex < 0 || colIndex < 0) {
            return;
        }
        UiUtils.showInfo("Value - Row# " + rowIndex + " and Column# " + dataModel.getColumnName(colIndex),
                dataModel.getCell(rowIndex, colIndex));
    }

    /**
     * Warns the user and throws UserCanceledException, which aborts the calling operation before
     * any change is made.
     */
    private void ensureNotLoading() {
        if (loading.get()) {
            UiUtils.showWarning("Still Loading", "File is still being read hence this operation cannot be performed at this time");
            throw new UserCanceledException();
        }
    }

    /**
     * SWT normally refuses subclasses of its widgets; an empty checkSubclass allows this Composite
     * subclass.
     */
    @Override
    protected void checkSubclass() {
    }

    public void addFields() {
        runOperation("Adding fields", pm -> {
            return addFieldNames(null);
        });
    }

    /**
     * The dialog runs through callOnUiThread, because this method may be called from a progress
     * worker thread. A dialog result other than zero, or no usable names, yields null and false.
     * Names are split on newlines, with blanks and duplicates removed, so "a\n\na\nb" gives [a,
     * b].
     */
    private boolean addFieldNames(List<String> selectedFields) {

        var addFields = UiUtils.callOnUiThread(() -> {
            var dlg = new CsvAddColumnDialog(UiUtils.getModalShell(), dataModel.getColumnNames(),
                    getSelectedColumn(), selectedFields, false);
            if (!UiUtils.isZero(dlg.open())) {
                return null;
            }

            var names = Arrays.asList(dlg.getColumns().split("\n")).stream()
                    .filter(Dtils::isNotBlank)
                    .distinct()
                    .collect(Collectors.toList());
            if (names.isEmpty()) {
                return null;
            }

            return new AddFields().setColumns(names).setPosition(dlg.getPosition()).setDefaultValue(dlg.getDefaultValue());
        });

        if (addFields == null) {
            return false;
        }

        dataModel.applyAction(addFields);
        return true;
    }

    /**
     * The last selected column, or null when no column is selected.
     */
    private String getSelectedColumn() {
        return (String) Dtils.lastOrNull(getSelectedColumns());
    }

    private List<String> getSelectedColumns() {
        return grid.getSelection().getSelectedColumns().stream().map(idx -> dataModel.getColumnName(idx))
                .collect(Collectors.toList());
    }

    public void addRecord() {
        runOperation("Adding records", (monitor) -> {
            var rowIdx = getInsertRowIndex();
            dataModel.applyAction(new AddRecords().setRowIndex(rowIdx));
            return true;
        });
    }

    /**
     * With a single-axis selection, the insert point is the end of the visible rows (50 for 50
     * visible rows); otherwise it is the last selected row index.
     */
    private int getInsertRowIndex() {
        DatagridSelection selection = grid.getSelection();
        var lastIndex = selection.isSingleAxis() ? dataModel.getVisibleRows().size()
                : (Integer) Dtils.lastOrNull(selection.getSelectedRows());
        return lastIndex;
    }

    public void addRecords() {
        runOperation("Adding records", (monitor) -> {
            var lastRowIdx = getInsertRowIndex();
            var countText = UiUtils.askInput("How many rows?", "How many rows you would like to add at Row#" + (lastRowIdx + 1));
            // Non-numeric input parses to 0, so nothing is added and runOperation skips the
            // refresh.
            var count = Dtils.parseIntOrZero(countText);
            if (count > 0) {
                dataModel.applyAction(new AddRecords().setRowIndex(lastRowIdx).setCount(count));
                return true;
            }
            return false;
        });
    }

    public void deleteRecords() {
        runOperation("Deleting records", (monitor) -> {
            var rows = grid.getSelection().getSelectedRows();
            if (rows.isEmpty()) {
                return false;
            }

            // Declining the confirmation returns false, which leaves the model and view untouched.
            if (!UiUtils.askQuestion("Delete records",
                    "Are you sure you want to delete selected " + UiUtils.formatLong(rows.size()) + " records?")) {
                return false;
            }

            dataModel.applyAction(new DeleteRecords().setRowIndices(rows));
            return true;
        });
    }

    public void duplicateRecords() {
        runOperation("Duplicating records", (monitor) -> {
            var rows = grid.getSelection().getSelectedRows();
            if (rows.isEmpty()) {
                return false;
            }

            dataModel.applyAction(new DuplicateRecords().setRowIndices(rows));
            return true;
        });
    }

    /**
     * Checks the license and the loading flag, then runs the operation. Above 10000 total rows it
     * runs under a progress dialog; otherwise it runs directly on the calling thread with a silent
     * monitor. The view is refreshed only when the operation returns true.
     */
    private void runOperation(String label, Function<IProgressMonitor, Boolean> operation) {
        LicenseGuard.instance.requireCsvEditing();
        ensureNotLoading();

        var success = new AtomicBoolean();
        if (dataModel.getRows().size() > 10000) {
            // The AtomicBoolean carries the result out of the lambda.
            UiUtils.runWithProgress(this, label, (pm) -> success.set(operation.apply(pm)));
        } else {
            success.set(operation.apply(new SilentProgressMonitor()));
        }

        if (success.get()) {
            refreshView();
        }
    }

    /**
     * Unlike runOperation, this always runs in a cancelable progress task, with no cancel hook,
     * and the refresh is posted to the UI thread when the operation returns true.
     */
    private void runSimpleOperation(String message, Supplier<Boolean> operation) {
        LicenseGuard.instance.requireCsvEditing();
        ensureNotLoading();

        UiUtils.runWithCancelableProgress(this, message, (pm) -> {
            if (operation.get()) {
                UiUtils.runOnUiThread((Runnable) this::refreshView);
            }
        }, null);
    }

    public void deleteFields() {
        runSimpleOperation("Deleting Fields...", () -> {
            DatagridSelection selection = grid.getSelection();
            // A single-axis selection returns false, so no fields are deleted.
            if (selection.isSingleAxis()) {
                return false;
            }

            var names = selection.getSelectedColumns().stream().map(idx -> dataModel.getColumnName(idx))
                    .collect(Collectors.toList());
            var msg = Dtils.join(names, "\n");

            if (!UiUtils.askQuestion("Delete Fields?",
                    "Are you sure you want to delete following fields?\n\n" + msg)) {
                return false;
            }

            dataModel.applyAction(new DeleteFields().setColumns(names));
            return true;
        });
    }

    /**
     * The dialog is opened before runSimpleOperation, on the caller's thread; the method returns
     * quietly when no column is selected or the dialog is not confirmed.
     */
    public void renameField() {
        var column = getSelectedColumn();
        if (Dtils.isBlank(column)) {
            return;
        }

        RenameColumnDialog dlg = new RenameColumnDialog(UiUtils.getModalShell(), dataModel.getColumnNames(),
                column);
        if (!UiUtils.isZero(dlg.open())) {
            return;
        }
        String newName = dlg.getNewName();

        runSimpleOperation("Renaming Field...", () -> {
            dataModel.applyAction(new RenameField().setOldColumn(column).setNewColumn(newName));
            return true;
        });
    }

    public void duplicateFields() {
        runSimpleOperation("Duplicate Fields...", () -> {
            var columns = getSelectedColumns();
            if (columns.isEmpty()) {
                return false;
            }

            dataModel.applyAction(new DuplicateFields().setColumns(columns));
            return true;
        });
    }

    /**
     * Builds text such as "Showing 40 of 200 Records, 5 of 8 Fields"; the "of" form is dropped
     * when all rows or fields are visible, and also when there are no rows. It is posted to the UI
     * thread because background tasks call it too.
     */
    private void updateStatus() {
        var message = "";
        if (dataModel.getVisibleRows().size() == dataModel.getRows().size() || dataModel.getRows().isEmpty()) {
            message = "Showing " + UiUtils.formatLong(dataModel.getVisibleRows().size()) + " Records";
        } else {
            message = "Showing " + UiUtils.formatLong(dataModel.getVisibleRows().size()) + " of "
                    + UiUtils.formatLong(dataModel.getRows().size()) + " Records";
        }

        String colStr = dataModel.getVisibleColumnNames().size() == dataModel.getColumnNames().size()
                ? dataModel.getColumnNames().size() + " Fields"
                : dataModel.getVisibleColumnNames().size() + " of " + dataModel.getColumnNames().size() + " Fields";

        var finalText = message + ", " + colStr;

        UiUtils.runOnUiThread((Runnable) () -> toolBar.setStatusMessage(finalText));
    }

    public List<SortState> getSortStates() {
        return sortStates;
    }

    public void clearSortStates() {
        sortStates.clear();
    }

    /**
     * The model sorts NONE as ascending, but the recorded sort state keeps the direction as
     * passed. Only one sort state is kept, whatever additive says.
     */
    public void sortByColumn(int columnIndex, SortDirectionEnum sd, boolean additive) {
        dataModel.sortByColumn(columnIndex, sd == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sd);

        sortStates.clear();
        sortStates.add(new SortState(columnIndex, sd));
        refreshView();

        LicenseGuard.instance.isCsvEditingAllowed();
    }

    /**
     * Commits the model's current state as its new baseline, then redraws.
     */
    public void clearChanges() {
        dataModel.commit();
        refreshView();
    }

    public boolean hasChanges() {
        return dataModel.isDirty();
    }

    /**
     * Only File sources are saved. The loading flag blocks edits during the save, and the finally
     * block clears it even if the save throws.
     */
    public void saveFile(IProgressMonitor parentMonitor) {
        if (!(source instanceof File)) {
            return;
        }

        final var f = (File) source;
        loading.set(true);
        cancelRequested.set(false);

        UiUtils.runWithCancelableProgress(this, "Saving file...", (monitor) -> {

            try {
                dataModel.save(f, options, (Integer count) -> {
                    if (cancelRequested.get()) {
                        return false;
                    }
                    // Every 10000 written rows the progress text shows the count.
                    if (count % 10000 == 0) {
                        monitor.setTaskName("Saving file (" + UiUtils.formatLong(count) + " rows completed)...");
                    }

                    return true;
                });
            } finally {
                loading.set(false);
            }

            if (UiUtils.isDisposedOrNull(this)) {
                return;
            }
        }, (Runnable) () -> cancelRequested.set(true));

    }

    public void copySelection() {
        grid.copySelection();
    }

    public void copyColumnNames(String separator) {
        ArrayList<String> colList = new ArrayList<>();
        grid.getSelection().getSelectedColumns().forEach(col -> {
            colList.add(dataModel.getColumnName(col));
        });

        UiUtils.copyToClipboard(Dtils.join(colList, separator));
    }

    /**
     * For each visible row index, the cell text of each selected column is joined with the
     * separator, null becoming empty, and the rows are joined with newlines. With two columns and
     * "," this gives "a,b\nc,d".
     */
    public void copyData(String separator) {
        List<String> outerList = new ArrayList<String>();

        for (int row = 0; row < dataModel.getVisibleRows().size(); ++row) {
            List<String> colList = new ArrayList<>();
            for (int col = 0; col < grid.getSelection().getSelectedColumns().size(); ++col) {
                colList.add(Dtils.emptyIfNull(dataModel.getCellText(row, grid.getSelection().getSelectedColumns().get(col))));
            }

            outerList.add(Dtils.join(colList, separator));
        }

        UiUtils.copyToClipboard(Dtils.join(outerList, "\n"));
    }

    public boolean hasSelectedCells() {
        return grid.getSelection().hasSelection();
    }

    /**
     * The grid is null if focus is requested during construction, before initGrid has run.
     */
    @Override
    public boolean setFocus() {
        if (grid == null) {
            return super.setFocus();
        }

        return grid.focusTable();
    }

    /**
     * Only replaces the reference; loading it is left to a later reload.
     */
    public CsvEditor setSource(Object source) {
        this.source = source;
        return this;
    }

}
