/*
 * Ties a JFace MenuManager to the NatTable. The anchor setters store cell coordinates, and each
 * time the menu opens the listener passes them, together with the current selection and a
 * MenuBuilder, to the populator.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.common.MenuBuilder;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.swt.widgets.Menu;

/**
 * The body's context menu. It is emptied and filled anew by the populator each time it opens,
 * for the cell last set as anchor.
 */
public class DatagridContextMenu {

	private final MenuManager menuManager;
	private final Menu menu;
	/**
	 * Stays -1 until a setter runs, so a menu opened before any anchor is set reports row and
	 * column -1.
	 */
	private int anchorRow = -1;
	private int anchorColumn = -1;

	public DatagridContextMenu(NatTable natTable, SelectionLayer selectionLayer, DatagridMenuPopulator menuPopulator) {
		menuManager = new MenuManager();
		// Clears the previous items before every showing, so the populator always starts from an
		// empty menu.
		menuManager.setRemoveAllWhenShown(true);
		menu = menuManager.createContextMenu(natTable);
		menuManager.addMenuListener(manager -> {
			// With a null populator the menu stays empty.
			if (menuPopulator != null) {
				menuPopulator.populateMenu(new DatagridMenuBuilderRequest(anchorRow, anchorColumn,
						DatagridSelectionUtils.getSelection(selectionLayer), new MenuBuilder(manager, menu)));
			}
		});
		// Disposing the manager together with the table releases the menu it created.
		natTable.addDisposeListener(e -> menuManager.dispose());
	}

	public Menu getMenu() {
		return menu;
	}

	public void setAnchorRow(int anchorRow) {
		this.anchorRow = anchorRow;
	}

	public void setAnchorColumn(int anchorColumn) {
		this.anchorColumn = anchorColumn;
	}
}
