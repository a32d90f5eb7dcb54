package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.sort.ISortModel;

/**
 * Sort model of a TablePanel's column header.
 */
public interface DatagridSortModel extends ISortModel {
}
