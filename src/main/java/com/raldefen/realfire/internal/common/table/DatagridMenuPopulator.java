/*
 * Has a single method, so a lambda taking the request can serve as a populator.
 */
package com.raldefen.realfire.internal.common.table;

/**
 * Fills the grid's context menu each time it opens.
 */
@FunctionalInterface
public interface DatagridMenuPopulator {

	void populateMenu(DatagridMenuBuilderRequest request);
}
