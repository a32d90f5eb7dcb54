/*
 * Connects NatTable's sort model to a CsvEditor. Sort state is read from the editor's sort specs
 * on every call, and sort and clear requests are forwarded to the editor, so no sort state is kept
 * here. The comparator methods return null.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.realfire.internal.common.table.DatagridSortModel;
import com.raldefen.realfire.internal.common.table.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SortStateProvider implements DatagridSortModel {

    private final CsvEditor source;

    public SortStateProvider(CsvEditor source) {
        this.source = source;
    }

    public List<Integer> getSortedColumnIndexes() {
        // Returns the column indexes in the order of the specs.
        return source.getSortSpecs().stream().map(s -> s.getColumnIndex()).collect(Collectors.toList());
    }

    public boolean isColumnIndexSorted(int columnIndex) {
        return findSortEntry(columnIndex).isPresent();
    }

    private Optional<SortState> findSortEntry(int columnIndex) {
        // If a column appears in several specs, findAny may return any one of them.
        return source.getSortSpecs().stream()
            .filter(s -> s.getColumnIndex() == columnIndex)
            .findAny();
    }

    public SortDirectionEnum getSortDirection(int columnIndex) {
        // An unsorted column reports NONE through a new SortState.
        return findSortEntry(columnIndex).orElse(new SortState().setSortDirection(SortDirectionEnum.NONE)).getSortDirection();
    }

    public int getSortOrder(int columnIndex) {
        // Returns 1 for every column, whatever the specs hold.
        return 1;
    }

    public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
        return null;
    }

    public Comparator<?> getColumnComparator(int columnIndex) {
        return null;
    }

    public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
        // A NONE request is forwarded as ASC; sort state is removed through clear.
        if (sortDirection == SortDirectionEnum.NONE) {
            sortDirection = SortDirectionEnum.ASC;
        }
        source.sortRows(columnIndex, sortDirection, accumulate);
    }

    public void clear() {
        source.clearSortSpecs();
    }
}
