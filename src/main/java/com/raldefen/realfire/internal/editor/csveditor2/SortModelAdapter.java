/*
 * Exposes a CsvEditor's list of sort states to NatTable through the DatagridSortModel interface.
 * Queries filter that list by column index, while sort and clear requests pass straight back to
 * the editor, which owns the state.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.realfire.internal.common.table.DatagridSortModel;
import com.raldefen.realfire.internal.common.table.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class SortModelAdapter implements DatagridSortModel {
    private final CsvEditor sortModel;

    /**
     * This class is used as model for NatTable actions.
     */
    public SortModelAdapter(CsvEditor SortModel) {
        this.sortModel = SortModel;
    }

    @Override
    public List<Integer> getSortedColumnIndexes() {
        // Indexes follow the order of the editor's sort states.
        return sortModel.getSortStates().stream().map(sort -> sort.getColumnIndex()).collect(Collectors.toList());
    }

    @Override
    public boolean isColumnIndexSorted(final int columnIndex) {
        return findSort(columnIndex).isPresent();
    }

    private Optional<SortState> findSort(final int columnIndex) {
        return sortModel.getSortStates().stream().filter(sort -> sort.getColumnIndex() == columnIndex).findAny();
    }

    @Override
    public SortDirectionEnum getSortDirection(final int columnIndex) {
        // A column without a sort state reports NONE, read from a SortState built only to supply
        // that default.
        return findSort(columnIndex)
                .orElse(new SortState().setSortDirection(SortDirectionEnum.NONE))
                .getSortDirection();
    }

    @Override
    public int getSortOrder(final int columnIndex) {
        // Every column reports order 1, whatever its place among the sorted columns.
        return 1;
    }

    @Override
    public List<Comparator> getComparatorsForColumnIndex(final int columnIndex) {
        // No per-column comparators are provided; callers get null here and from
        // getColumnComparator.
        return null;
    }

    @Override
    public Comparator<?> getColumnComparator(final int columnIndex) {
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void sort(final int columnIndex, final SortDirectionEnum sortDirection, final boolean accumuate) {
        // A request to remove sorting is treated as ascending sort
        SortDirectionEnum dir = sortDirection != SortDirectionEnum.NONE ? sortDirection: SortDirectionEnum.ASC;
        // The accumulate flag passes through unchanged, e.g. a NONE request on column 2 becomes
        // sortByColumn(2, ASC, accumuate).
        sortModel.sortByColumn(columnIndex, dir, accumuate);
    }

    @Override
    public void clear() {
        sortModel.clearSortStates();
    }
}
