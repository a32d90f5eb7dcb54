/*
 * Immutable carrier, built when the context menu opens and passed to
 * DatagridMenuPopulator.populateMenu. Populators read the anchor cell and the selection and add
 * entries through the builder. The selection is never null, so populators can call hasSelection
 * without checks.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.common.MenuBuilder;

/**
 * What a menu populator gets when the grid's context menu opens: the cell under the pointer, the
 * current selection and the builder of the menu.
 */
public class DatagridMenuBuilderRequest {

	private final int anchorRow;
	private final int anchorColumn;
	private final DatagridSelection selection;
	private final MenuBuilder menuBuilder;

	public DatagridMenuBuilderRequest(int anchorRow, int anchorColumn, DatagridSelection selection,
			MenuBuilder menuBuilder) {
		this.anchorRow = anchorRow;
		this.anchorColumn = anchorColumn;
		// Null becomes an empty selection, so getSelection and hasSelection never fail on a
		// missing one.
		this.selection = selection == null ? new DatagridSelection() : selection;
		this.menuBuilder = menuBuilder;
	}

	/**
	 * Row index under the pointer; negative when no row is there.
	 */
	public int getAnchorRow() {
		return anchorRow;
	}

	/**
	 * Column index under the pointer; negative when no column is there.
	 */
	public int getAnchorColumn() {
		return anchorColumn;
	}

	public DatagridSelection getSelection() {
		return selection;
	}

	/**
	 * Needs at least one row and one column, so a row-only selection with no columns reports
	 * false.
	 */
	public boolean hasSelection() {
		return selection.hasSelection();
	}

	/**
	 * Returns the MenuBuilder given at construction.
	 */
	public MenuBuilder getSelectionUtils() {
		return menuBuilder;
	}
}
