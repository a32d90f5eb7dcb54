/*
 * Hosts an editable CSV grid inside an SWT composite. A File source is read in the background into
 * a DataGrid, while a DataGrid source is shown directly; a TablePanel then displays the grid
 * through providers built around it. Most row and column edits follow the same order: a license
 * check, a guard that refuses while the background read is unfinished, an optional confirmation
 * dialog, the grid change (under a progress dialog above 1000 rows), and a table refresh. The
 * modified state lives in the DataGrid and reaches the outside through the change listener taken
 * from TableOptions.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Disposable;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.TextEditDialog;
import com.raldefen.realfire.internal.common.table.CellEdit;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.SortState;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CsvEditor extends Composite implements Disposable {
	/**
	 * After each sortRows call this holds a single entry for the sorted column; it is exposed
	 * through getSortSpecs and emptied by clearSortSpecs.
	 */
	private List<SortState> sortSpecs = new ArrayList<>();
	private DataGrid grid;
	private TablePanel table;
	/**
	 * Either a File or a DataGrid, kept so reload can call setSource again with the same input;
	 * any other type leaves grid unset.
	 */
	private Object source;
	private CsvFileReader loader;
	private Consumer<Boolean> changeListener;
	private Composite tableHost;
	private Runnable refreshCallback;
	private ProgressPanel loadingDialog;
	private TableOptions settings;
	private boolean reloadPending;

	/**
	 * The listener and the refresh action are copied from options before setSource runs, because
	 * loadSource hands changeListener to the new DataGrid and createTable passes refreshCallback
	 * into the table config.
	 */
	public CsvEditor(Composite parent, Object source, TableOptions options) {
		super(parent, SWT.NONE);
		this.settings = options;
		this.source = source;
		this.changeListener = options.getSelectionCallback();
		this.refreshCallback = options.getRefreshAction();
		setSource(source, this.changeListener);
	}

	/**
	 * Data is loaded first so that grid exists before createTable wires the providers to it. A
	 * previous tableHost is disposed, so a reload replaces the old table instead of stacking a
	 * second one beside it.
	 */
	private void setSource(Object source, Consumer<Boolean> changeListener) {
		loadSource(source);
		// load contents

		GridLayout grid = new GridLayout(1, false);
		grid.verticalSpacing = 0;
		grid.marginWidth = 0;
		grid.marginHeight = 0;
		setLayout(grid);

		// if already used, dispose
		if (tableHost != null)
			tableHost.dispose();

		tableHost = new Composite(this, SWT.NONE);
		tableHost.setLayout(new GridLayout(1, false));
		tableHost.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		table = createTable();
		// Column moves reported by the table are applied to the grid's rows and headers, which
		// keeps the model order in step with the visual order.
		table.setMoveListener(e -> applyEdit(e));

		// The progress panel is created only while the reader is still running. During the first
		// load onLoadFinished therefore sees a null panel and returns early; only a read that ends
		// later disposes the panel.
		if (loader != null && !loader.isCloseWhenDone())
			loadingDialog = new ProgressPanel(tableHost, "Reading", null);
	}

	/**
	 * A non-empty file gets a reader capped at settings.getSelectedRow() records, and its field
	 * names become the columns. Each record is appended as it arrives. An empty file gives a grid
	 * with no columns. A DataGrid source is reused and only has its listener rebound.
	 */
	private void loadSource(Object source) {
		if (source instanceof File) {
			File f = (File) source;
			if (!UiUtils.isFileEmpty(f)) {
				loader = new CsvFileReader(f).setMaxRecords(settings.getSelectedRow());
				grid = new DataGrid(loader.getFieldNames(), changeListener);
				loader.readInBackground(r -> {
					grid.addRow(r);
					// Once the row count reaches the license maximum, the guard is invoked through
					// runSafely and false is returned, so no further records are added.
					if (grid.getRowCount() >= LicenseGuard.instance.getMaxCsvRows()) {
						// enforce row limit
						UiUtils.runSafely((CheckedRunnable) () -> LicenseGuard.instance.requireCsvRowsWithinLimit(grid.getRowCount()));
						return false;
					}
					return true;
				}, this::onLoadFinished);
				// A short pause lets the reader make progress; if it has already finished by the
				// check below, onLoadFinished is called directly.
				Dtils.sleepMs(50);
				if (loader.isCloseWhenDone())
					onLoadFinished();
			} else {
				grid = new DataGrid(Dtils.listOf(new String[0]), changeListener);
			}
		} else if (source instanceof DataGrid) {
			grid = (DataGrid) source;
			grid.setChangeListener(changeListener);
		}
	}

	/**
	 * The resizable value taken from settings.getEditable() is replaced by the license check just
	 * below before the panel is built.
	 */
	private TablePanel createTable() {
		DatagridConfig hc = new DatagridConfig()
				.setDataProvider(new EditorDataProvider(grid))
				.setColumnSource(new GridDataProvider(grid))
				.setMenuPopulator(new ColumnMenuContributor(this, settings))
				.setSortModel(new SortStateProvider(this))
				.setResizable(settings.getEditable())
				.setRefreshAction(refreshCallback);
		hc.setResizable(LicenseGuard.instance.isCsvEditingAllowed());
		return new TablePanel(tableHost, hc);
	}

	/**
	 * Sets reloadPending and returns early when there is no panel, it is already disposed, or
	 * there is no grid. Otherwise it suspends grid notification, so any row added after this marks
	 * the grid modified, and posts the panel disposal and relayout through runOnUiThread.
	 */
	private void onLoadFinished() {
		reloadPending = true;
		if (loadingDialog == null || loadingDialog.isDisposed() || grid == null) {
			return;
		}
		grid.suspendNotify();
		if (loadingDialog != null)
			UiUtils.runOnUiThread(() -> {
				UiUtils.disposeControl((Control) loadingDialog);
				tableHost.layout(true);
			});
	}

	/**
	 * The grid columns are moved first and the table is refreshed afterwards, so the redraw reads
	 * the new column order.
	 */
	private void applyEdit(CellEdit sp) {
		grid.moveColumn(sp.getFromIndex(), sp.getToIndex());
		table.refreshTable();
	}

	protected void checkSubclass() {
	}

	@Override
	public void dispose() {
		// The reader is closed before the grid rows it appends to are cleared and the references
		// are released.
		cancelLoad();
		table.dispose();
		table = null;
		sortSpecs = null;
		grid.clearRows();
		grid = null;
		loader = null;
		changeListener = null;
		tableHost.dispose();
		super.dispose();
	}

	public void cancelLoad() {
		if (loader != null)
			loader.close();
	}

	/**
	 * Returns true as soon as a reader exists, even while it is still reading; a grid built
	 * without a reader gives false.
	 */
	public boolean isLoaded() {
		if (loader != null)
			return true;
		else
			return false;
	}

	/**
	 * An unfinished reader is closed and given 100 ms to stop. With unsaved changes the user must
	 * confirm the discard. A reload rebuilds the table through setSource, lays out the composite
	 * again and reports an unmodified state to the listener.
	 */
	public void reload() {
		if (!loader.isCloseWhenDone()) {
			loader.close();
			Dtils.sleepMs(100);
		}
		boolean reloaded = false;
		if (hasChanges()) {
			if (UiUtils.askQuestion("Discard changes?", "Changes have been made. "
					+ "Do you wish to discard the changes and reload the file?")) {
				reloaded = true;
			}
		} else
			reloaded = true;
		if (reloaded) {
			setSource(source, changeListener);
			this.layout();
			changeListener.accept(false);
		}
	}

	private boolean ensureLoaded() {
		if (!isReadComplete()) {
			UiUtils.showWarning("Still Loading", "File is still being read hence this operation cannot be performed at this time");
			return false;
		}
		return true;
	}

	/**
	 * A missing reader counts as complete, so grids built from a DataGrid or from an empty file
	 * never block edits.
	 */
	private boolean isReadComplete() {
		return loader == null || loader.isCloseWhenDone();
	}

	public boolean hasChanges() {
		return grid.isModified();
	}

	@Override
	public boolean setFocus() {
		if (table != null && table.getControl() != null)
			UiUtils.setFocusQuietly(table.getControl());
		return true;
	}

	/**
	 * Clears the modified state on the grid and on each row, then refreshes so the table shows it.
	 */
	public void markSaved() {
		grid.resetModified();
		table.refreshTable();
	}

	/**
	 * Builds a new list of the rows whose indices are not selected and swaps it in, which marks
	 * the grid modified. For example, with 5 rows and rows 1 and 3 selected, rows 0, 2 and 4
	 * remain.
	 */
	public void deleteSelectedRows(DatagridSelection s) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		if (s == null)
			return;
		List<CsvRow> target = new ArrayList<>();
		for (int k = 0; k < grid.getRowCount(); k++) {
			if (!s.getSelectedRows().contains(k))
				target.add(grid.getRow(k));
		}
		grid.setRows(target);
		table.refreshTable();
	}

	/**
	 * The column is deleted by name, and the grid's equalsIgnoreCase scan removes the first column
	 * that matches it.
	 */
	public void deleteColumn(int targetField) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		String field = grid.getColumnName(targetField);
		if (!UiUtils.askQuestion("Delete Column?", "Are you sure you want to delete column '" + field + "'?"))
			return;
		runLongOperation("Deleting column " + field,
				() -> grid.deleteColumn(field));
		table.refreshTable();
	}

	/**
	 * The selected row index is used as a column index to pick the default anchor column for the
	 * dialog, but only when it falls inside the column range. The column is added only when the
	 * dialog returns zero; the table is refreshed either way.
	 */
	public void addColumn() {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		String anchor = null;
		int selected = table.getSelectedRowIndex();
		if (selected >= 0 && selected < grid.getColumnNames().size()) {
			anchor = grid.getColumnNames().get(selected);
		}
		NewColumnDialog dialog = new NewColumnDialog(UiUtils.getModalShell(), grid.getColumnNames(), anchor, false);
		if (UiUtils.isZero(dialog.open()))
			runLongOperation("Adding column " + dialog.getColumnName(),
					() -> grid.addColumn(dialog.getSelectedPosition(), dialog.getColumnName(), dialog.getDefaultValue()));
		table.refreshTable();
	}

	public void addRowAt(int rowIndex) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		runLongOperation("Adding new row at Row# " + (1 + rowIndex),
				() -> grid.insertEmptyRow(rowIndex));
		table.refreshTable();
	}

	/**
	 * Every row is inserted at the same index, so each one pushes the earlier ones down. A numRows
	 * of zero or less inserts nothing, and a negative idx appends the rows at the end.
	 */
	public void addRows(int idx, int numRows) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		runLongOperation("Adding " + numRows + " Rows...",
				() -> IntStream.range(0, numRows).forEach(k -> grid.insertEmptyRow(idx)));
		table.refreshTable();
	}

	/**
	 * The copy is inserted at targetColumn, taking each row's own value from that column, so the
	 * original shifts one place right. An out-of-range index or a blank name stops with a warning
	 * before the dialog opens.
	 */
	public void duplicateColumn(int targetColumn) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		String copy = null;
		if (targetColumn >= 0 && targetColumn < grid.getColumnNames().size()) {
			copy = grid.getColumnNames().get(targetColumn);
		}
		if (Dtils.isBlank(copy)) {
			UiUtils.showWarning("No field", "Could not identify the field to duplicate of.");
			return;
		}
		NewColumnDialog dialog = new NewColumnDialog(UiUtils.getModalShell(), grid.getColumnNames(), copy, true);
		if (!UiUtils.isZero(dialog.open()))
			return;
		runLongOperation("Duplicating column " + copy + " as " + dialog.getColumnName(),
				() -> grid.insertColumn(targetColumn, dialog.getColumnName()));
		table.refreshTable();
	}

	/**
	 * The refresh is posted with runOnUiThread because, above 1000 rows, the work runs inside the
	 * progress runner.
	 */
	public void duplicateRowAt(int existingRow) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		runLongOperation("Duplicating Row#..." + (1 + existingRow),
				() -> {
					grid.duplicateRow(existingRow);
					UiUtils.runOnUiThread(this::refreshView);
				});
	}

	/**
	 * This marks the blank rows but does not refresh the table itself.
	 */
	public void highlightBlankRows() {
		runLongOperation("Highlighting blank rows",
				() -> grid.forEachRow((index, row) -> {
					if (row.isBlankRow())
						row.mark();
				}));
	}

	public void clearHighlights() {
		runLongOperation("Clearing Highlights",
				() -> {
					grid.clearHighlights();
					UiUtils.runOnUiThread(() -> table.refreshTable());
				});
	}

	public void highlightRow(int rowIndex) {
		grid.getRow(rowIndex).mark();
		table.refreshTable();
	}

	private void refreshView() {
		table.refreshTable();
	}

	/**
	 * Copies one header name per line; copyHeadersCsv joins the names with commas instead.
	 */
	public void copyHeaders() {
		UiUtils.copyToClipboard(grid.getColumnNames().stream().collect(Collectors.joining("\n")));
	}

	public List<SortState> getSortSpecs() {
		return this.sortSpecs;
	}

	public void clearSortSpecs() {
		this.sortSpecs.clear();
	}

	/**
	 * Input is split first on newlines and then on commas, and each non-blank piece becomes a new
	 * column at the end. For example, "a,b" then "c" on the next line adds a, b and c in that
	 * order. The pieces are not trimmed.
	 */
	public void addColumns() {
		LicenseGuard.instance.requireCsvEditing();
		TextEditDialog td = new TextEditDialog(UiUtils.getModalShell(), "Enter Column Names",
				"Enter new columns one per each line or comma separated", null, true);
		if (!UiUtils.isZero(td.open())) return;
		final String[] lines = td.getText().split("\n");
		runLongOperation("Adding new columns...", () -> {
			for (String nl : lines) {
				String[] names = nl.split(",");
				for (String name : names) {
					if (!Dtils.isBlank(name))
						grid.addColumn("<end>", name, null);
				}
			}
		});
		table.refreshTable();
	}

	/**
	 * The rename does not go through setModified, so the change listener is not told and
	 * hasChanges does not change.
	 */
	public void renameColumn(int col) {
		LicenseGuard.instance.requireCsvEditing();
		if (col < 0)
			return;
		String newName = UiUtils.askText("New Column Name",
				"What you want to rename column \"" + grid.getColumnName(col) + "\" to?",
				grid.getColumnName(col));
		if (Dtils.isBlank(newName))
			return;
		grid.renameColumn(col, newName);
		table.redrawTable();
	}

	public void copyHeadersCsv() {
		UiUtils.copyToClipboard(grid.getColumnNames().stream().collect(Collectors.joining(",")));
	}

	public void runRefresh() {
		if (refreshCallback != null)
			refreshCallback.run();
	}

	/**
	 * The whole clipboard text is trimmed, then each line becomes one column at the end; the
	 * individual lines are not trimmed.
	 */
	public void pasteColumnsFromLines() {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		String text = UiUtils.getClipboardText();
		if (Dtils.isBlank(text)) {
			UiUtils.showStatusError2("There is no valid text in the clipboard or is empty!");
			return;
		}
		List<String> fields = Arrays.asList(text.trim().split("\n"));
		if (fields.isEmpty()) {
			UiUtils.showStatusError2("There is no valid text in the clipboard or is empty!");
			return;
		}
		if (!UiUtils.askQuestion("Add " + fields.size() + " columns?",
				"Add total " + fields.size() + " columns " + fields + "?"))
			return;
		runLongOperation("Adding " + fields.size() + " columns...",
				() -> fields.forEach(h -> grid.addColumn("<end>", h, null)));
		table.refreshTable();
	}

	/**
	 * Works like pasteColumnsFromLines but splits on commas and trims each name, so "a, b" gives
	 * columns a and b.
	 */
	public void pasteColumnsFromCsv() {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		String text = UiUtils.getClipboardText();
		if (Dtils.isBlank(text)) {
			UiUtils.showStatusError2("There is no valid text in the clipboard or is empty!");
			return;
		}
		List<String> fields = Arrays.asList(text.trim().split(","));
		if (fields.isEmpty()) {
			UiUtils.showStatusError2("There is no valid text in the clipboard or is empty!");
			return;
		}
		if (!UiUtils.askQuestion("Add " + fields.size() + " columns?",
				"Add total " + fields.size() + " columns " + fields + "?"))
			return;
		runLongOperation("Adding " + fields.size() + " columns...",
				() -> fields.forEach(h -> grid.addColumn("<end>", h.trim(), null)));
		table.refreshTable();
	}

	/**
	 * Indices are turned into names before any deletion, because removing by index would shift the
	 * later indices. For example, deleting indices 1 and 2 by name still removes the two columns
	 * that were selected.
	 */
	public void deleteColumns(List<Integer> selectedColumns) {
		LicenseGuard.instance.requireCsvEditing();
		if (!ensureLoaded())
			return;
		List<String> names = new ArrayList<>();
		selectedColumns.forEach(i -> names.add(grid.getColumnName(i)));
		if(names.isEmpty()) {
			UiUtils.showStatusError2("No columns selected!");
			return;
		}
		if(!UiUtils.askQuestion("Delete " + names.size() + " Columns?",
				"Are you sure you want to delete totlal " + names.size() + " columns " + names + "?"))
			return;
		runLongOperation("Deleting " + names.size() + " columns ",
				() -> names.forEach(name -> grid.deleteColumn(name)));
		table.refreshTable();
	}

	public void showCellContents(int row, int col) {
		if (row < 0 || col < 0)
			return;
		UiUtils.showInfo("Contents of field " + grid.getColumnName(col),
				grid.getRow(row).getValue(col));
	}

	public void selectColumn() {
		SortColumnsDialog pd = new SortColumnsDialog(UiUtils.getModalShell(),
				grid.getColumnNames());
		if (UiUtils.isZero(pd.open()))
			table.selectColumn(grid.columnIndexOf(pd.getSelectedColumn()));
	}

	/**
	 * The input is 1-based. Non-numeric text parses to zero and becomes -1, which the range check
	 * rejects, as it does any number beyond the row count.
	 */
	public void gotoRow() {
		if(grid.getRowCount() <= 0)
			return;
		String pos = UiUtils.askInput("Row#?", "Enter the row number to goto (between 1-" + grid.getRowCount() + ")");
		if(Dtils.isBlank(pos)) return;
		int rownum = Dtils.parseIntOrZero(pos) - 1;
		if(rownum < 0 || rownum >= grid.getRowCount()) return;
		table.selectRowInViewport(rownum);
	}

	/**
	 * Puts the name of column col on the clipboard.
	 */
	public void copyCellValue(int col) {
		if(col < 0) return;
		UiUtils.copyToClipboard(grid.getColumnName(col));
	}

	/**
	 * Writes the value at (row, col) into every cell of every row through copyCellToColumn, then
	 * redraws.
	 */
	public void highlightMatchingCells(int row, int col) {
		runLongOperation("Highlighting Matching Cells",
				() -> {
					grid.copyCellToColumn(row, col);
					table.redrawTable();
				});
	}

	/**
	 * Writes the value at (row, col) into every cell of that one row.
	 */
	public void highlightMatchingRowCells(int row, int col) {
		runLongOperation("Highlighting Matching Cells in Row",
				() -> {
					grid.copyCellInRow(row, col);
					table.redrawTable();
				});
	}

	/**
	 * Writes the value at (row, col) into column col of every row.
	 */
	public void highlightMatchingColumnCells(int row, int col) {
		runLongOperation("Highlighting Matching Cells in Column",
				() -> {
					grid.copyCellToRow(row, col);
					table.redrawTable();
				});
	}

	/**
	 * Every row whose hash is shared by two or more rows is marked, including the first
	 * occurrence.
	 */
	public void highlightDuplicateRows() {
		runLongOperation("Highlighting Duplicate Rows",
				() -> {
					grid.markDuplicates();
					table.redrawTable();
				});
	}

	/**
	 * Calls hideRow with the current index of each marked row, then refreshes the table.
	 */
	public void showOnlyHighlightedRows() {
		runLongOperation("Showing only Highlighted Rows",
				() -> {
					grid.forEachRow((index, row) -> {
						if (row.getMarked()) table.hideRow(index);
					});
					table.refreshTable();
				});
	}

	/**
	 * A NONE direction sorts the grid ascending, while the recorded sort state keeps NONE. When
	 * CSV editing isn't allowed, markSaved clears the modified flag that sorting set, so a sort
	 * alone leaves no unsaved changes.
	 */
	public void sortRows(int col, SortDirectionEnum sort, boolean canonical) {
		if(!ensureLoaded())
			return;
		runLongOperation("Sorting Rows...",
				() -> {
					grid.sortByColumn(col, sort == SortDirectionEnum.NONE ? SortDirectionEnum.ASC : sort);
					sortSpecs.clear();
					sortSpecs.add(new SortState(col, sort));
				});
		if(!LicenseGuard.instance.isCsvEditingAllowed())
			markSaved();
	}

	/**
	 * Only grids with more than 1000 rows run the command inside UiUtils.runWithProgress with msg
	 * as the task name; smaller grids run it directly on the calling thread.
	 */
	private void runLongOperation(String msg, Runnable command) {
		if (grid.getRowCount() > 1000)
			UiUtils.runWithProgress(msg, -1, (m) -> {
				m.beginTask(msg, -1);
				command.run();
			});
		else
			command.run();
	}

}
