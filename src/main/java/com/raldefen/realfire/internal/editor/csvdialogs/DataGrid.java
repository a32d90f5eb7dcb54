/*
 * Holds a CSV table in memory as an ordered list of column names plus a list of CsvRow objects.
 * Every column change keeps each row's cells lined up with the header list. Most mutators call
 * setModified, which stores the flag and forwards it to the optional change listener. Name lookups
 * use equalsIgnoreCase scans or two lazily built maps, and every column-changing method discards
 * those maps. Two reserved columns carry each row's status key and notes into the table data and
 * back out again.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class DataGrid {
	private static final String STATUS_COLUMN = "realfire_status";
	private static final String ERROR_COLUMN = "realfire_errors";

	/**
	 * Starts true; once suspendNotify clears it, each addRow also marks the grid modified.
	 */
	private boolean notifying = true;
	private List<String> columnNames = new ArrayList<>();
	/**
	 * Name-to-index map built on demand by getColumnIndexCache and set to null on every column
	 * change, so it is rebuilt from columnNames.
	 */
	private Map<String, Integer> columnIndexCache;
	private List<CsvRow> rows = new ArrayList<>();
	private boolean modified;
	private Consumer<Boolean> changeListener;
	private Map<String, String> nameCache;

	public DataGrid(List<String> columns, Consumer<Boolean> changeListener) {
		this.changeListener = changeListener;
		columnNames = new ArrayList<>(columns);
	}

	public DataGrid(List<String> columns) {
		this(columns, null);
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public List<CsvRow> getRows() {
		return rows;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes to that list show in the
	 * grid.
	 */
	public DataGrid setRows(List<CsvRow> rows) {
		this.rows = rows;
		setModified(true);
		return this;
	}

	public DataGrid addRow(CsvRow row) {
		rows.add(row);
		if (!notifying)
			setModified(true);
		return this;
	}

	/**
	 * newPos is resolved to an index. Each row gets a cell there holding defaultVal, or null when
	 * defaultVal is blank, and then the name is inserted at the same position so cells and headers
	 * stay aligned.
	 */
	public DataGrid addColumn(String newPos, String newVal, String defaultVal) {
		int col = resolveColumnIndex(newPos);
		String defVal2 = Dtils.isBlank(defaultVal) ? null : defaultVal;
		rows.forEach(r -> r.insertCell(col, defVal2));
		columnNames.add(col, newVal);
		nameCache = null;
		columnIndexCache = null;
		setModified(true);
		return this;
	}

	/**
	 * "<start>" gives 0 and "<end>" gives the column count. An existing column name gives its
	 * index, so the new column lands before it, and an unknown name falls back to the end. For
	 * example, with columns a, b, c the name b gives 1 and x gives 3.
	 */
	protected int resolveColumnIndex(String newPos) {
		int col;
		if ("<start>".equalsIgnoreCase(newPos)) {
			col = 0;
		} else if ("<end>".equalsIgnoreCase(newPos)) {
			col = columnNames.size();
		} else {
			col = columnIndexOf(newPos);
			if (col == -1)
				col = columnNames.size();
		}
		return col;
	}

	public boolean isModified() {
		return modified;
	}

	public DataGrid setModified(boolean modified) {
		this.modified = modified;
		if (changeListener != null) {
			changeListener.accept(modified);
		}
		return this;
	}

	public CsvRow getRow(int row) {
		return rows.get(row);
	}

	/**
	 * The name is removed before it is reinserted, so to is an index into the list after removal.
	 * For example, moving 0 to 2 in a, b, c gives b, c, a.
	 */
	public DataGrid moveColumn(int from, int to) {
		rows.forEach(r -> r.moveCell(from, to));
		String moved = columnNames.remove(from);
		columnNames.add(to, moved);
		nameCache = null;
		columnIndexCache = null;
		setModified(true);
		return this;
	}

	public void resetModified() {
		rows.forEach(r -> r.reset());
		setModified(false);
	}

	public String getColumnName(int index) {
		return columnNames.get(index);
	}

	private DataGrid deleteColumnAt(int index) {
		rows.forEach(r -> r.removeCell(index));
		columnNames.remove(index);
		nameCache = null;
		columnIndexCache = null;
		setModified(true);
		return this;
	}

	/**
	 * Returns the first match, so among duplicate names the leftmost is found, or -1 when nothing
	 * matches.
	 */
	private int findColumn(String columnName) {
		for (int i = 0; i < columnNames.size(); i++) {
			if (columnNames.get(i).equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A missing name shows a status error and leaves the grid and its modified flag unchanged.
	 */
	public DataGrid deleteColumn(String columnName) {
		int i = findColumn(columnName);
		if (i < 0) {
			UiUtils.showStatusError2("Specified column doesn't exist " + columnName);
			return this;
		}
		return deleteColumnAt(i);
	}

	/**
	 * The new row has one null cell per column and is marked selected; a negative index appends it
	 * at the end.
	 */
	public DataGrid insertEmptyRow(int rowIndex) {
		CsvRow row = new CsvRow(padWithNulls(new ArrayList<String>(), columnNames.size()));
		row.setSelected(true);
		if (rowIndex < 0)
			rows.add(row);
		else
			rows.add(rowIndex, row);
		setModified(true);
		return this;
	}

	private List<String> padWithNulls(List<String> vals, int max) {
		IntStream.range(0, max).forEach(k -> vals.add(null));
		setModified(true);
		return vals;
	}

	/**
	 * Each row gets a copy of its own value at k inserted at k, so the copy sits to the left of
	 * the original.
	 */
	public DataGrid insertColumn(int k, String newColumn) {
		rows.forEach(r -> r.insertCell(k, r.getValue(k)));
		columnNames.add(k, newColumn);
		nameCache = null;
		columnIndexCache = null;
		setModified(true);
		return this;
	}

	public void duplicateRow(int k) {
		CsvRow row = rows.get(k);
		CsvRow clonedRow = new CsvRow(new ArrayList<>(row.getValues()));
		clonedRow.setSelected(true);
		rows.add(k + 1, clonedRow);
		setModified(true);
	}

	/**
	 * Rows are compared by their value in col, ignoring case, with null rows first. Only DESC
	 * reverses the order, so null or NONE sorts ascending. List.sort is stable, so rows with equal
	 * values keep their relative order.
	 */
	public void sortByColumn(int col, SortDirectionEnum direction) {
		Comparator<CsvRow> comparator = Comparator.nullsFirst(
				(x, y) -> Dtils.compareStringsIgnoreCase(x.getValue(col), y.getValue(col)));

		if (direction != null && direction == SortDirectionEnum.DESC) {
			comparator = comparator.reversed();
		}
		rows.sort(comparator);
		setModified(true);
	}

	public void clearRows() {
		rows.clear();
	}

	public void setCellValue(int rowIndex, int colIndex, String newValue) {
		getRows().get(rowIndex).setValue(colIndex, Dtils.nullIfEmpty(newValue));
		setModified(true);
	}

	public void renameColumn(int col, String newName) {
		columnNames.set(col, newName);
		nameCache = null;
		columnIndexCache = null;
	}

	/**
	 * When two names map to the same key, the later index is kept, because building the map
	 * overwrites earlier entries.
	 */
	public int columnIndexOf(String name) {
		if (getColumnIndexCache().containsKey(name))
			return getColumnIndexCache().get(name);
		else
			return -1;
	}

	public void suspendNotify() {
		this.notifying = false;
	}

	public void clearHighlights() {
		getRows().forEach(row -> row.clearMarks());
	}

	public int getRowCount() {
		return getRows().size();
	}

	public DataGrid forEachRow(BiConsumer<Integer, CsvRow> consumer) {
		if (consumer == null)
			return this;
		for (int i = 0; i < getRowCount(); i++) {
			consumer.accept(i, getRow(i));
		}
		return this;
	}

	public String getCellValue(int rowIndex, int colIndex) {
		return getRow(rowIndex).getValue(colIndex);
	}

	public String getRowValue(CsvRow row, String key) {
		return row.getValue(columnIndexOf(key));
	}

	/**
	 * Writes the value from (rowIndex, colIndex) into all cells of every row through setAllCells;
	 * this does not set the modified flag.
	 */
	public void copyCellToColumn(int rowIndex, int colIndex) {
		String value = getCellValue(rowIndex, colIndex);
		getRows().forEach(row -> row.setAllCells(value));
	}

	public void copyCellToRow(int rowIndex, int colIndex) {
		String value = getCellValue(rowIndex, colIndex);
		getRows().forEach(row -> row.setCellValue(colIndex, value));
	}

	public void copyCellInRow(int rowIndex, int colIndex) {
		String value = getCellValue(rowIndex, colIndex);
		getRow(rowIndex).setAllCells(value);
	}

	/**
	 * Rows are grouped by computeHash. Every row in a group of two or more is marked, while a hash
	 * seen only once leaves its row unmarked.
	 */
	public void markDuplicates() {
		Multimap<String, CsvRow> hashes = HashMultimap.create();
		getRows().forEach(row -> hashes.put(row.computeHash(), row));
		hashes.keySet().forEach(name -> {
			Collection<CsvRow> rows = hashes.get(name);
			if (rows.size() > 1) {
				rows.forEach(row -> row.mark());
			}
		});
	}

	public DataGrid setChangeListener(Consumer<Boolean> changeListener) {
		this.changeListener = changeListener;
		return this;
	}

	public boolean hasColumn(String name) {
		return getNameCache().containsKey(name);
	}

	private Map<String, String> getNameCache() {
		if (nameCache == null) {
			nameCache = Dtils.newMapIgnoreCase();
			columnNames.forEach(name -> nameCache.put(name, name));
		}
		return nameCache;
	}

	private Map<String, Integer> getColumnIndexCache() {
		if (columnIndexCache == null) {
			columnIndexCache = Dtils.newMapIgnoreCase();
			for (int i = 0; i < columnNames.size(); i++) {
				columnIndexCache.put(columnNames.get(i), i);
			}
		}
		return columnIndexCache;
	}

	public void setRowValue(CsvRow row, String statusCol, String value) {
		row.setValue(columnIndexOf(statusCol), Dtils.nullIfEmpty(value));
		setModified(true);
	}

	/**
	 * Any earlier status and error columns are removed first, then both are added at the front.
	 * Because the error column is added before the status column, status ends up at index 0 and
	 * errors at index 1. Rows with notes get their key or "error" plus the deduplicated notes;
	 * other rows get their key or "success" and an empty error cell.
	 */
	public void writeStatusColumns() {
		if (hasColumn(STATUS_COLUMN))
			deleteColumn(STATUS_COLUMN);
		if (hasColumn(ERROR_COLUMN))
			deleteColumn(ERROR_COLUMN);
		addColumn("<start>", ERROR_COLUMN, null);
		addColumn("<start>", STATUS_COLUMN, null);
		for (CsvRow row : rows) {
			if (row.hasNotes()) {
				setRowValue(row, STATUS_COLUMN, Dtils.firstNotBlank(row.getKey(), "error"));
				setRowValue(row, ERROR_COLUMN, Dtils.toSpacedCsv(Dtils.dedupe(row.getNotes())));
			} else {
				setRowValue(row, STATUS_COLUMN, Dtils.firstNotBlank(row.getKey(), "success"));
				setRowValue(row, ERROR_COLUMN, null);
			}
		}
	}

	/**
	 * Returns at once when neither column exists. Otherwise each row's key and notes are read from
	 * the two columns, and then both columns are deleted.
	 */
	public void readStatusColumns() {
		if (!hasColumn(STATUS_COLUMN) && !hasColumn(ERROR_COLUMN))
			return;
		for (CsvRow row : rows) {
			row.setKey(getRowValue(row, STATUS_COLUMN));
			row.setNotes(Dtils.fromCsv(getRowValue(row, ERROR_COLUMN)));
		}
		deleteColumn(STATUS_COLUMN);
		deleteColumn(ERROR_COLUMN);
	}

	public void clearStatus() {
		for (CsvRow row : rows) {
			row.setKey(null);
			row.clearNotes();
		}
	}

	public List<CsvRow> getErrorRows() {
		return this.rows.stream().filter(r -> r.hasNotes()).collect(Collectors.toList());
	}
}
