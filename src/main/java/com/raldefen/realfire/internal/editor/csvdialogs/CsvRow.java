/*
 * Holds one CSV record as a list of CellState objects, together with row-level flags, notes, a key
 * and a stored hash. The cell readers go through cellAt, which returns null for any column outside
 * the list, so those getters answer null or false instead of throwing. insertCell, removeCell,
 * moveCell and setCellValue index the list directly. computeHash joins the cell values and stores
 * the result in rowHash.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CsvRow implements Comparable{

    private List<CellState> cells = new ArrayList<>();
    private boolean selected;
    private boolean highlighted;
    private boolean marked;
    private String rowHash;
    private String key;
    private List<String> notes = new ArrayList<>();

    /**
     * Creates length cells, each holding null, so every column of the new row reads as missing.
     */
    public CsvRow(int length) {
        List<CellState> tmpCells = new ArrayList<>();
        for(int val =0; val  < length; val++ )  {
            tmpCells.add(new CellState(null));
        }
        cells = tmpCells;
    }

    public CsvRow(List<String> values) {
        // Creates one cell per value in the same order; a value's position in the list is its
        // column index.
        this.cells = values.stream().map(value -> new CellState(value)).collect(Collectors.toList());
    }

    public String getValue(int col) {
        CellState cell = cellAt(col);
        if(cell == null) return null;

        return cell.getValue();
    }

    public int compareRows(CsvRow annotations) {
        return 0;
    }

    public CsvRow insertCell(int col, String value) {
        // The new cell is flagged pending, which isCellInserted later reports. Cells at col and
        // beyond shift one position to the right.
        cells.add(col, new CellState(value).setPending(true));
        return this;
    }

    public void setValue(int col, String value) {
        cellAt(col).setValue(value);
    }

    public boolean getSelected() {
        return this.selected;
    }

    public CsvRow setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }

    public boolean getHighlighted() {
        return highlighted;
    }

    public boolean isCellEdited(int col) {
        CellState cell = cellAt(col);
        if(cell == null) return false;

        return cell.isModified();

    }

    public boolean isCellInserted(int col) {
        CellState cell = cellAt(col);
        if(cell == null) return false;

        return cell.isPending();

    }

    private CellState cellAt(int col) {
        if(col < 0 || col >= cells.size()) return null;

        return cells.get(col);
    }


    public boolean isCellHighlighted(int col) {
        CellState cell = cellAt(col);
        if(cell == null) return false;

        return cell.isDeleted();
    }

    public void removeCell(int index) {
        cells.remove(index);
    }

    // true when no cell has a non-blank value
    public boolean isBlankRow() {
        // A row with no cells at all also counts as blank.
        return !this.cells.stream().filter(cell -> Dtils.isNotBlank(cell.getValue())).findFirst().isPresent();
    }

    public boolean isMissingCell(int col) {
        // A column beyond the end of the row also counts as missing, because getValue returns null
        // for it.
        if(getValue(col) == null) return true;

        return false;
    }

    public void mark() {
        this.marked = true;
    }

    public boolean getMarked() {
        return this.marked;
    }

    public boolean isCellDeleted(int col) {
        CellState cell = cellAt(col);
        if(cell == null) return false;

        return cell.isMismatch();
    }

    public void clearMarks() {
        this.marked = false;
        // Clears the row's marked flag and the mismatch state of each cell.
        this.cells.forEach(cell -> cell.clearMismatch());
    }

    public void moveCell(int fromIndex, int toIndex) {
        // The cell is removed before it is inserted, so toIndex refers to positions after the
        // removal. Moving index 0 to 2 in [a,b,c,d] gives [b,c,a,d].
        CellState item = cells.remove(fromIndex);
        cells.add(toIndex, item);
    }

    public List<String> getValues() {
        return this.cells.stream().map(cell -> cell.getValue()).collect(Collectors.toList());
    }

    public void reset() {
        this.selected = false;
        this.highlighted = false;
        this.cells.forEach(cell -> cell.reset());
    }

    public void setAllCells(String cellValue) {
        // Calls checkUpdated with the same value on every cell.
        this.cells.forEach(cell -> cell.checkUpdated(cellValue));
    }

    public void setCellValue(int columnIndex, String fieldName) {
        CellState cell  = cells.get(columnIndex);
        if(cell == null) return;

        cell.checkUpdated(fieldName);
    }


    public String computeHash() {
        StringBuilder sb = new StringBuilder();
        // Cell values are concatenated with no separator, and a null cell becomes the text null,
        // before the string is hashed with Dtils.getMd5Hash. The result is also kept in rowHash.
        this.cells.forEach(cell -> sb.append(String.valueOf(cell.getValue())));
        this.rowHash = Dtils.getMd5Hash(sb.toString());
        return this.rowHash;
    }


    public List<String> getNotes() {
        return notes;
    }

    public CsvRow setNotes(List<String> notes) {
        // Keeps the caller's list itself rather than a copy, so addNote and clearNotes then change
        // that list.
        this.notes = notes;
        return this;
    }

    public void addNote(String notes) {
        this.notes.add(notes);
    }

    public boolean hasNotes() {
        return !notes.isEmpty();
    }

    public String getKey() {
        return this.key;
    }

    public CsvRow setKey(String key) {
        this.key = key;
        return this;
    }

    public void clearNotes() {
        this.notes.clear();
    }

    @Override
    public int compareTo(Object row2) {
        // Casts its argument to CsvRow, so comparing with an object of any other type throws
        // ClassCastException.
        return compareRows((CsvRow)row2);
    }

 }
