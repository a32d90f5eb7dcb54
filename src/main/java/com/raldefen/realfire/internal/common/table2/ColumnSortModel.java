/*
 * Adapts a datatable model's list of sort states to the DatagridSortModel interface. Every query
 * reads the model's current sort states again, so nothing is cached here. Sort requests are passed
 * to the model's sortByColumn, and `NONE` is first turned into ascending.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.table.DatagridSortModel;
import com.raldefen.realfire.internal.common.table.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class ColumnSortModel<T> implements DatagridSortModel {
    private final DatatableConfig<T> table;
    private DatatableModel<T> sortState;

    public ColumnSortModel(DatatableConfig<T> table, DatatableModel<T> sortModel) {
        this.table = table;
        this.sortState = sortModel;
    }

    @Override
    public List<Integer> getSortedColumnIndexes() {
        // Indexes come back in the order the model lists its sort states, as a new list on each
        // call.
        return sortState.getSortStates().stream().map(SortState::getColumnIndex).collect(Collectors.toList());
    }

    @Override
    public boolean isColumnIndexSorted(int columnIndex) {
        return findSortEntry(columnIndex).isPresent();
    }

    private Optional<SortState> findSortEntry(int columnIndex) {
        // If a column appears in several sort states, findAny may return any one of them.
        return sortState.getSortStates().stream().filter(se -> se.getColumnIndex() == columnIndex).findAny();
    }

    @Override
    public SortDirectionEnum getSortDirection(int columnIndex) {
        // A column with no sort state reports NONE, read from a temporary SortState that is never
        // stored.
        return findSortEntry(columnIndex).orElse(new SortState().setSortDirection(SortDirectionEnum.NONE)).getSortDirection();
    }

    @Override
    public int getSortOrder(int index) {
        return 1;
    }

    @Override
    public List<Comparator> getComparatorsForColumnIndex(int columnIndex) {
        return null;
    }

    @Override
    public Comparator<?> getColumnComparator(int columnIndex) {
        return null;
    }

    @Override
    public void sort(int columnIndex, SortDirectionEnum direction, boolean accumulate) {
        // NONE is replaced with ASC, so the model never receives NONE from this method. For
        // example, sort(3, NONE, false) becomes sortByColumn(3, ASC, false).
        if(direction == SortDirectionEnum.NONE) {
            direction = SortDirectionEnum.ASC;
        }
        sortState.sortByColumn(columnIndex, direction, accumulate);
    }

    @Override
    public void clear() {

    }
}
