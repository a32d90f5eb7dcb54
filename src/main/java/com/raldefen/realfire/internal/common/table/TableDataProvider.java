package com.raldefen.realfire.internal.common.table;

/**
 * Older name of a row-header source; the same as DatagridDataProvider.
 */
public interface TableDataProvider extends DatagridDataProvider {
}
