/*
 * Holds a CSV table in memory as an ordered list of column names plus a list of CsvRecord rows
 * keyed by column name. Two views sit on top of these: visibleColumnNames, produced by a column
 * filter, and visibleRows, produced by a row search. Indices coming from the table refer to these
 * visible lists. Structural edits arrive as CsvAction objects through applyAction, and every edit
 * sets dirty, which notifies the change listener. save writes all rows in column order and commits
 * them. load replaces the columns and rows from a file, and search returns early while a load is
 * running.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CheckedRunnable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvExporter2;
import com.raldefen.realfire.internal.editor.csvdialogs.CsvFileReader;
import com.raldefen.realfire.internal.editor.csveditor2.model.AddFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.AddRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.CsvAction;
import com.raldefen.realfire.internal.editor.csveditor2.model.DeleteFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.DeleteRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.DuplicateFields;
import com.raldefen.realfire.internal.editor.csveditor2.model.DuplicateRecords;
import com.raldefen.realfire.internal.editor.csveditor2.model.RenameField;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class CsvDocument {
	/**
	 * This is the master column order; saving, the index cache and every insert position follow
	 * this list.
	 */
	private List<String> columnNames = new ArrayList<>();
	/**
	 * This is either the very same list object as columnNames, when no filter is active, or a
	 * separate filtered list rebuilt by filter2.
	 */
	private List<String> visibleColumnNames = new ArrayList<>();
	/**
	 * Holds all records in master order. visibleRows holds the same record objects, possibly a
	 * subset or in a different order, so an edit through a visible row also changes the master
	 * record.
	 */
	private List<CsvRecord> rows = new ArrayList<>();
	private List<CsvRecord> visibleRows = new ArrayList<>();
	private Consumer<Boolean> changeListener;
	private boolean dirty;
	private boolean loadCancelled;
	/**
	 * Maps each column name to its position in columnNames. It is set to null whenever the column
	 * list changes and rebuilt on the next lookup.
	 */
	private Map<String, Integer> columnIndexCache;
	/**
	 * Set while load reads rows; search and searchRows return early in the meantime.
	 */
	private AtomicBoolean loading = new AtomicBoolean();

	private SearchQuery filterState = new SearchQuery(false);
	private SearchQuery searchState = new SearchQuery(true);
	private AtomicBoolean saving = new AtomicBoolean();
	/**
	 * Records whether the progress listener stopped the last save, which decides whether save
	 * commits.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean();

	public CsvDocument() {
		this(null, null);
	}

	public CsvDocument(List<String> columnNames) {
		this(columnNames, null);
	}

	public CsvDocument(List<String> columnNames, Consumer<Boolean> changeListener) {
		this.changeListener = changeListener;
		this.columnNames = UiUtils.nullToEmptyList(columnNames);
		// The two fields share one list, so column changes made in place show up in the visible
		// columns until a filter creates a separate list.
		this.visibleColumnNames = this.columnNames;
	}

	public List<String> getColumnNames() {
		return Collections.unmodifiableList(this.columnNames);
	}

	public List<CsvRecord> getRows() {
		return this.rows;
	}

	/**
	 * The row is appended to both lists, so it is visible even while a search is active.
	 */
	public CsvDocument addRow(CsvRecord row) {
		this.rows.add(row);
		this.visibleRows.add(row);
		setDirty(true);
		return this;
	}

	/**
	 * Returns the index at which new columns go: 0 for $start, the current size for $end (both
	 * matched ignoring case), and otherwise the slot just after the named column. For example,
	 * with [A,B,C] the name 'B' gives 2.
	 */
	protected int findInsertPosition(String columnName) {
		if ("$start".equalsIgnoreCase(columnName)) {
			return 0;
		}
		if ("$end".equalsIgnoreCase(columnName)) {
			return this.columnNames.size();
		}

		int pos = indexOfColumn(columnName) + 1;
		if (pos < 0 || pos > this.columnNames.size()) {
			pos = this.columnNames.size();
		}

		return pos;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Every mutation ends up here, so the listener receives each new flag value.
	 */
	public CsvDocument setDirty(boolean dirty) {
		this.dirty = dirty;
		if (changeListener != null) {
			changeListener.accept(dirty);
		}
		return this;
	}

	/**
	 * The index points into visibleRows, not into the master list.
	 */
	public CsvRecord getRow(int rowIndex) {
		return this.visibleRows.get(rowIndex);
	}

	/**
	 * The result is a new CsvRecord holding the source's values. It is not added to any list here
	 * and is not marked dirty.
	 */
	private CsvRecord copyRow(int rowIndex) {
		CsvRecord row = this.visibleRows.get(rowIndex);
		CsvRecord newRow = new CsvRecord();
		newRow.setValues(row.getValues());
		return newRow;
	}

	/**
	 * The cache is cleared after the removal so that findInsertPosition works on the shortened
	 * list. For example, with [A,B,C], moving A next to C first gives [B,C]; C is then at index 1,
	 * so A is inserted at 2, giving [B,C,A].
	 */
	public CsvDocument moveColumn(String movedColumn, String neighbourColumn) {
		int idx = this.indexOfColumn(movedColumn);
		this.columnNames.remove(idx);
		this.columnIndexCache = null;
		int pos = this.findInsertPosition(neighbourColumn);
		this.columnNames.add(pos, movedColumn);
		this.refresh();
		setDirty(true);
		return this;
	}

	public String getColumnName(int colIndex) {
		return this.columnNames.get(colIndex);
	}

	public String getVisibleColumnName(int colIndex) {
		return this.visibleColumnNames.get(colIndex);
	}

	/**
	 * Empty strings are stored as null, so a cleared cell becomes absent rather than blank.
	 */
	public void setValue(int rowIndex, String columnName, Object value) {
		CsvRecord row = this.getRow(rowIndex);
		if (value instanceof String) {
			value = Dtils.nullIfEmpty((String) value);
		}
		row.setValue(columnName, value);
		setDirty(true);
	}

	public int indexOfColumn(String columnName) {
		if (this.getColumnIndexMap().containsKey(columnName)) {
			return this.getColumnIndexMap().get(columnName);
		}
		return -1;
	}

	public Object getValue(int rowIndex, String columnName) {
		CsvRecord row = this.getRow(rowIndex);
		return row.getValue(columnName);
	}

	public CsvDocument setChangeListener(Consumer<Boolean> changeListener) {
		this.changeListener = changeListener;
		return this;
	}

	public boolean hasColumn(String columnName) {
		return this.getColumnIndexMap().containsKey(columnName);
	}

	/**
	 * The map is built lazily from columnNames. If a name appears twice, the later index wins
	 * because put overwrites.
	 */
	private Map<String, Integer> getColumnIndexMap() {
		if (columnIndexCache == null) {
			columnIndexCache = Dtils.newMapIgnoreCase();
			for (int i = 0; i < this.columnNames.size(); i++) {
				columnIndexCache.put(this.columnNames.get(i), i);
			}
		}
		return columnIndexCache;
	}

	/**
	 * The column index points into visibleColumnNames and the row index into visibleRows, which
	 * matches the coordinates of the table body.
	 */
	public Object getCell(int rowIndex, int columnIndex) {
		return this.getValue(rowIndex, this.visibleColumnNames.get(columnIndex));
	}

	public void setCell(int rowIndex, int columnIndex, Object newCellValue) {
		this.setValue(rowIndex, this.visibleColumnNames.get(columnIndex), newCellValue);
	}

	/**
	 * Dispatches on the concrete action type; an action of any type not listed here does nothing.
	 */
	public void applyAction(CsvAction action) {
		CsvRecord row = new CsvRecord();
		row.setDirty(true);
		if (action instanceof AddRecords) {
			addRecords((AddRecords) action);
		} else if (action instanceof DuplicateRecords) {
			duplicateRows((DuplicateRecords) action);
		} else if (action instanceof DeleteRecords) {
			deleteRows((DeleteRecords) action);
		} else if (action instanceof AddFields) {
			addColumns((AddFields) action);
		} else if (action instanceof RenameField) {
			renameColumn((RenameField) action);
		} else if (action instanceof DuplicateFields) {
			duplicateColumns((DuplicateFields) action);
		} else if (action instanceof DeleteFields) {
			deleteColumns((DeleteFields) action);
		}
	}

	/**
	 * Each source column gets a unique name based on 'X Copy', and the copies are placed together
	 * right after the last listed source. For example, with [A,B,C], duplicating A and B gives
	 * [A,B,A Copy,B Copy,C]. Each copy then takes its values from the source at the same list
	 * position.
	 */
	private void duplicateColumns(DuplicateFields action) {
		List<String> tempChoices = action.getColumns().stream().map(x -> {
			return this.uniqueColumnName(x + " Copy");
		}).collect(Collectors.toList());
		if (tempChoices.isEmpty()) {
			return;
		}
		int pos = indexOfColumn(Dtils.lastOrNull(action.getColumns())) + 1;
		int offset = 0;
		for (String x : tempChoices) {
			this.columnNames.add(pos + offset, x);
			offset++;
		}

		// refresh drops the stale index cache and re-applies the column filter so that the new
		// names appear.
		this.refresh();
		this.rows.forEach(row -> {
			for (int i = 0; i < tempChoices.size(); i++) {
				row.setValue(tempChoices.get(i), row.getValue(action.getColumns().get(i)));
			}
		});
		setDirty(true);
	}

	/**
	 * columnNames is cleared and refilled in place rather than replaced. This keeps
	 * visibleColumnNames, which is the same list when no filter is active, pointing at the updated
	 * columns. Values under the removed names are then dropped from every row.
	 */
	private void deleteColumns(DeleteFields action) {
		List<String> newColumns = this.columnNames.stream().filter(c -> !action.getColumns().contains(c)).collect(Collectors.toList());
		this.columnNames.clear();
		this.columnNames.addAll(newColumns);
		this.refresh();
		this.rows.forEach(row -> {
			row.removeKeys(action.getColumns());
		});
		setDirty(true);
	}

	/**
	 * Blank rows are inserted one at a time, each right after the same visible row. Dirty is set
	 * only once, at the end.
	 */
	private CsvDocument addRecords(AddRecords action) {
		IntStream.range(0, action.getCount()).forEach(x -> {
			this.insertRow(action.getRowIndex(), true);
		});
		setDirty(true);
		return this;
	}

	private CsvDocument addColumns(AddFields action) {
		int pos = this.findInsertPosition(action.getPosition());
		if (pos < 0) {
			pos = this.findInsertPosition("$end");
		}

		// An empty default counts as no default, so rows get no value for the new columns.
		String defaultValue = Dtils.nullIfEmpty(action.getDefaultValue());

		int offset = 0;
		// Names are inserted consecutively in the given order. For example, adding X and Y after A
		// in [A,B] gives [A,X,Y,B].
		for (String x : action.getColumns()) {
			this.columnNames.add(pos + offset, x);
			offset++;
		}
		if (defaultValue != null) {
			// The default is written to every record in rows, including records hidden by a
			// search.
			this.rows.forEach(row -> {
				action.getColumns().forEach(x -> {
					row.setValue(x, defaultValue);
				});
			});
		}

		setDirty(true);
		this.refresh();
		return this;
	}

	/**
	 * The new name goes in at the old name's index, which pushes the old name to i + 1, where it
	 * is removed; the column keeps its position. Each row then moves its value to the new key.
	 */
	private void renameColumn(RenameField action) {
		int i = this.indexOfColumn(action.getOldColumn());
		this.columnNames.add(i, action.getNewColumn());
		this.columnNames.remove(i + 1);
		this.refresh();
		setDirty(true);
		this.rows.forEach(row -> {
			row.renameKey(action.getOldColumn(), action.getNewColumn());
		});
	}

	/**
	 * All copies are made before any insert, so the indices refer to the unchanged visible view.
	 * Repeated indices collapse into one map entry.
	 */
	private CsvDocument duplicateRows(DuplicateRecords action) {
		Map<Integer, CsvRecord> copies = new HashMap<>();
		action.getRowIndices().forEach(x -> {
			copies.put(x, copyRow(x));
		});

		List<Integer> keys = Dtils.listOf(copies.keySet());
		// Working from the highest index down keeps the lower visible indices valid while copies
		// are inserted. Each copy lands just before its source in both lists: in rows at the
		// source's master position, found by row id, and in visibleRows at the source's visible
		// index.
		keys.sort(TypeUtils.compareReverse(x -> x));
		for (Integer i : keys) {
			this.rows.add(this.indexOfRowId(this.visibleRows.get(i).getRowId()), copies.get(i));
			this.visibleRows.add(i, copies.get(i));
		}

		return setDirty(true);
	}

	/**
	 * New rows are marked dirty, which gives them the REALFIRE_NEW style. A valid visible index
	 * places the row right after that row in both lists, locating it in rows by row id because the
	 * two views may differ. Any other index, such as -1, appends the row to both lists.
	 * dontSetDirty lets addRecords set the flag once for a whole batch.
	 */
	private CsvDocument insertRow(int rowIndex, boolean dontSetDirty) {
		CsvRecord row = new CsvRecord();
		row.setDirty(true);
		if (rowIndex >= 0 && rowIndex < visibleRows.size()) {
			int pos = this.indexOfRowId(visibleRows.get(rowIndex).getRowId());
			if (pos < 0) {
				rows.add(row);
			} else {
				rows.add(pos + 1, row);
			}
			this.visibleRows.add(rowIndex + 1, row);
		} else {
			this.rows.add(row);
			this.visibleRows.add(row);
		}

		if (!dontSetDirty) {
			setDirty(true);
		}

		return this;
	}

	/**
	 * This is a linear scan, so each call costs time proportional to the number of rows.
	 */
	private int indexOfRowId(long rowId) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).getRowId() == rowId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Indices are clamped into range, deduplicated and sorted. For example, with 5 visible rows,
	 * [7,1,1] becomes [1,4]. Removing index 4 before index 1 keeps the remaining index valid, and
	 * the removed ids are then filtered out of rows into a new list.
	 */
	private void deleteRows(DeleteRecords action) {
		List<Integer> idx = UiUtils.nullToEmptyList(action.getRowIndices()).stream().map(x -> {
			return this.clampRowIndex(x);
		}).filter(x -> x >= 0).distinct().sorted().collect(Collectors.toList());

		if (idx.isEmpty()) {
			return;
		}

		List<Long> rowIds = new ArrayList<>();
		for (int i = idx.size(); i > 0; i--) {
			Integer r = idx.get(i - 1);

			CsvRecord deleted = this.visibleRows.remove(r.intValue());
			rowIds.add(deleted.getRowId());
		}

		this.rows = rows.stream().filter(r -> !rowIds.contains(r.getRowId())).collect(Collectors.toList());

		setDirty(true);
	}

	/**
	 * Returns -1 only when no rows are visible, which makes the caller drop every index. Otherwise
	 * negative values become 0 and values that are too large become the last index.
	 */
	private int clampRowIndex(Integer x) {
		if (this.visibleRows.isEmpty()) {
			return -1;
		}
		int rowIndex = x.intValue();
		if (rowIndex < 0) {
			rowIndex = 0;
		}
		if (rowIndex >= this.visibleRows.size()) {
			rowIndex = this.visibleRows.size() - 1;
		}
		return rowIndex;
	}

	/**
	 * Appends 1, 2 and so on to the base until no column has that name. For example, if 'A Copy'
	 * and 'A Copy1' both exist, 'A Copy' yields 'A Copy2'.
	 */
	public String uniqueColumnName(String str) {
		String proposed = str;
		int suffix = 1;
		while (hasColumn(proposed)) {
			proposed = str + (suffix++);
		}
		return proposed;
	}

	public CsvDocument save(File file) {
		return save(file, new CsvOptions(), null);
	}

	/**
	 * Writes every record in rows, ignoring the search, with one value per entry in columnNames in
	 * that order; a missing key gives null from Map.get. The listener receives the zero-based
	 * index of each written row and returns false to stop. A stopped save skips commit and leaves
	 * the document dirty.
	 */
	public CsvDocument save(File file, CsvOptions options, Function<Integer, Boolean> progressListener) {
		CsvExporter2 exporter = new CsvExporter2(file, this.columnNames);
		saving.set(true);
		cancelled.set(false);
		try {
			AtomicInteger counter = new AtomicInteger();
			for (CsvRecord row : rows) {
				List<String> values = new ArrayList<>();
				Map<String, String> enc = row.getStringValues();
				for (String c : this.columnNames) {
					values.add(enc.get(c));
				}
				exporter.writeRow(values);

				counter.incrementAndGet();
				if (progressListener != null) {
					Boolean cont = progressListener.apply(counter.get() - 1);
					if (!cont) {
						cancelled.set(true);
						break;
					}
				}
			}
		} finally {
			saving.set(false);
			// The exporter is closed in finally, so this also happens when a write throws.
			Dtils.runQuietly(() -> exporter.close());
		}

		if (!cancelled.get()) {
			this.commit();
		}
		return this;
	}

	public CsvDocument load(File file) {
		return load(file, new CsvOptions(), null, null);
	}

	/**
	 * Column names come from the file and refresh runs before any row is read, so the loaded
	 * callback can set up columns first. Rows are gathered in visibleRows and copied into rows at
	 * the end.
	 */
	public CsvDocument load(File file, CsvOptions options, Runnable loaded, Function<Integer, Boolean> progressListener) {
		CsvFileReader csvReader = new CsvFileReader(file, options);
		this.columnNames = csvReader.getFieldNames();
		this.refresh();
		if (loaded != null) {
			loaded.run();
		}

		AtomicBoolean cancelLoad = new AtomicBoolean();
		loading.set(true);
		this.visibleRows.clear();
		this.rows.clear();

		try {
		csvReader.processRows((row) -> {
			// Once the row limit is reached, the limit check runs through runSafely, cancelLoad is
			// set, and returning false stops the reading.
			if (this.visibleRows.size() >= LicenseGuard.instance.getMaxCsvRows()) {
				UiUtils.runSafely((CheckedRunnable) () -> LicenseGuard.instance.requireCsvRowsWithinLimit(rows.size()));
				cancelLoad.set(true);
				this.rows.addAll(this.visibleRows);
				return false;
			}
			CsvRecord csv = new CsvRecord();
			for (int i = 0; i < this.columnNames.size(); i++) {
				// Empty values are not stored, so a record holds only non-empty cells. intern
				// makes equal strings share one instance across rows.
				String v = Dtils.nullIfEmpty(row.getValue(i));
				if (v == null) {
					continue;
				}
				v = v.intern();
				csv.setValue(this.columnNames.get(i), v);
			}
			this.visibleRows.add(csv);
			int count = this.visibleRows.size();
			// When a listener is given, its answer decides whether reading continues, and the
			// throttling below is skipped.
			if (progressListener != null) {
				Boolean cont = progressListener.apply(count - 1);
				if (!cont) {
					cancelLoad.set(true);
				}
				return cont;
			}

			// throttle very large loads so the UI stays responsive
			if (count > 100000 && (count % 10000 == 0)) {
				// For example, the load pauses at rows 110000, 120000 and so on, and never at
				// 100000 or below.
				Dtils.sleepMs(250);
			}

			Thread.yield();
			return true;

		});
		} finally {
			loading.set(false);
		}
		// A cancelled load keeps the rows read so far.
		this.loadCancelled = cancelLoad.get();
		this.rows.clear();
		this.rows.addAll(this.visibleRows);
		return this;
	}

	public boolean wasLoadCancelled() {
		return this.loadCancelled;
	}

	public void clear() {
		this.rows.clear();
		this.columnNames.clear();
		refresh();
	}

	/**
	 * The stored query is cleared first because filter2 returns early for an unchanged query. This
	 * forces visibleColumnNames to be rebuilt from the current columnNames.
	 */
	private void refresh() {
		this.columnIndexCache = null;
		String query = this.filterState.getQuery();
		this.filterState.setQuery(null);
		filter2(query);
	}

	/**
	 * A blank query shows every column by sharing columnNames. Any other query keeps only the
	 * matching names, in a separate list.
	 */
	public void filter2(String filterQuery) {
		if (Dtils.isBlank(filterQuery)) {
			this.filterState.setQuery(null);
			this.visibleColumnNames = this.columnNames;
		} else {
			if (!this.filterState.isChanged(filterQuery)) {
				return;
			}

			this.filterState.setQuery(filterQuery);
			this.visibleColumnNames = this.columnNames.stream().filter(x -> this.filterState.isEmpty() || this.filterState.matches(x))
					.collect(Collectors.toList());
		}
	}

	public List<String> getVisibleColumnNames() {
		return this.visibleColumnNames;
	}

	/**
	 * The results replace visibleRows only if the monitor was not cancelled, so a cancelled search
	 * leaves the previous view in place.
	 */
	public void search(String query, Consumer<Integer> progressListener, IProgressMonitor monitor) {
		if (loading.get()) {
			return;
		}
		List<CsvRecord> filteredRows = searchRows(query, progressListener, monitor);
		if (monitor.isCanceled()) {
			return;
		}
		this.visibleRows.clear();
		this.visibleRows.addAll(filteredRows);
	}

	private List<CsvRecord> searchRows(String searchQuery, Consumer<Integer> progressListener, IProgressMonitor monitor) {
		if (loading.get()) {
			return new ArrayList<>();
		}

		long start = System.currentTimeMillis();
		// A blank query clears the flags on the visible rows and returns rows itself, so search
		// restores the full list into visibleRows.
		if (Dtils.isBlank(searchQuery)) {
			this.searchState.setQuery(searchQuery);

			for (CsvRecord row : this.visibleRows) {
				if (monitor.isCanceled()) {
					break;
				}
				row.clearFlags();
			}
			System.out.println("Clear search took " + (System.currentTimeMillis() - start));
			return rows;
		}

		this.searchState.setQuery(searchQuery);

		List<CsvRecord> matched = new ArrayList<>();
		// All rows are scanned, not just the visible ones. flagMatching is called on each row, and
		// its result decides whether the row is included.
		for (int i = 0; i < rows.size(); i++) {
			if (monitor.isCanceled()) {
				System.out.println("#### cancelling search");
				break;
			}
			CsvRecord row = rows.get(i);
			if (row.flagMatching(this.searchState)) {
				matched.add(row);
			}
			int count = i % 1000;
		}
		return matched;
	}

	public void resetVisibleRows() {
		this.visibleRows.clear();
		this.visibleRows.addAll(this.rows);
	}

	/**
	 * Both lists are sorted with the same comparator. Sorting sets dirty because save writes rows
	 * in their current order.
	 */
	public void sortByColumn(int columnIndex, SortDirectionEnum sortDirection) {
		String col = getColumnName(columnIndex);
		Comparator<CsvRecord> comp = Comparator.nullsFirst((o1, o2) -> {
			return TypeUtils.compare(o1.getValue(col), o2.getValue(col));
		});

		if ((sortDirection != null) && (sortDirection == SortDirectionEnum.DESC)) {
			comp = comp.reversed();
		}

		this.rows.sort(comp);
		this.visibleRows.sort(comp);
		setDirty(true);
	}

	/**
	 * Resets the change state of every record, which clears the styles that depend on it, and then
	 * clears dirty.
	 */
	public void commit() {
		this.rows.forEach(x -> {
			x.reset();
		});

		setDirty(false);

	}

	public String getCellText(int rowIndex, int colIndex) {
		Object val = getCell(rowIndex, colIndex);
		return TypeUtils.toString(val);
	}

	public List<CsvRecord> getVisibleRows() {
		return this.visibleRows;
	}
}
