/*
 * Adapts the sort states held by a SoqlDataGrid to the DatagridSortModel interface. Every lookup
 * reads model.getSortStates() again instead of caching, so answers follow the grid's current
 * state. Sort and clear requests are passed back to the grid, which does the actual sorting.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.table.DatagridSortModel;
import com.raldefen.realfire.internal.common.table.SortState;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;

public class ColumnSortState implements DatagridSortModel {
	
	/**
	 * Grid whose sort-state list is read on every query and which performs sorting.
	 */
	private final SoqlDataGrid model;

	public ColumnSortState(SoqlDataGrid model) {
		this.model = model;
	}
	
	@Override
	public List<Integer> getSortedColumnIndexes() {
		// Order follows the grid's sort-state list; a column with several states appears once per
		// state.
		return model.getSortStates().stream().map(s -> s.getColumnIndex()).collect(Collectors.toList());
	}
	
	@Override
	public boolean isColumnIndexSorted(int columnIndex) {
		return findSortState(columnIndex).isPresent();
	}

	/**
	 * Linear scan over the grid's states; empty when the column has no sort state.
	 */
	private Optional<SortState> findSortState(int columnIndex) {
		return model.getSortStates().stream()
				.filter(s -> s.getColumnIndex() == columnIndex)
				.findAny();
	}
	
	@Override
	public SortDirectionEnum getSortDirection(int columnIndex) {
		// Unsorted columns fall back to a throwaway SortState set to NONE, so callers never
		// receive null here.
		return (findSortState(columnIndex)
				.orElse(new SortState().setSortDirection(SortDirectionEnum.NONE)))
				.getSortDirection();
	}
	

	@Override
	public int getSortOrder(int columnIndex) {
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
	public void sort(int columnIndex, SortDirectionEnum sortDirection, boolean accumulate) {
		// NONE is turned into ASC, so a request to unsort a column ends up sorting it ascending.
		if(sortDirection == SortDirectionEnum.NONE){
			sortDirection = SortDirectionEnum.ASC;
		}
		this.model.sortByColumn(columnIndex, sortDirection, accumulate);
	}
	
	@Override
	public void clear() {
		// Clearing is left to the grid's refresh hook rather than editing the sort-state list
		// here.
		this.model.onRefreshHook();
	}
	
}
