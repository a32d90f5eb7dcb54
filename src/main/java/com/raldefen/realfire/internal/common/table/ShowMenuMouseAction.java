/*
 * Opens the body context menu at a mouse press. Before showing the menu, it tells the menu model
 * which row and column index lay under the pointer, so menu items can act on that cell.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.ui.action.IMouseAction;
import org.eclipse.swt.events.MouseEvent;

public class ShowMenuMouseAction implements IMouseAction {

	private DatagridContextMenu menuModel;
	
	public ShowMenuMouseAction(DatagridContextMenu menuModel) {
		this.menuModel = menuModel;
	}
	
	@Override
	public void run(NatTable natTable, MouseEvent event) {
        // Pixel coordinates become table positions, and positions become underlying indexes, so
        // the anchor names the same data after scrolling, hiding or reordering.
        int columnPosition = natTable.getColumnPositionByX(event.x);
        int columnIndex = natTable.getColumnIndexByPosition(columnPosition);

        int rowPosition = natTable.getRowPositionByY(event.y);
        int rowIndex = natTable.getRowIndexByPosition(rowPosition);
        
		ILayerCell cell = natTable.getCellByPosition(columnPosition, rowPosition);
		if(cell != null && cell.getDisplayMode() != null) {
			cell.getDisplayMode().equals("SELECT");
		}
		
		
		// The anchor must be set before the menu becomes visible so that items read the clicked
		// cell, not a previous one.
		menuModel.setAnchorRow(rowIndex);
		menuModel.setAnchorColumn(columnIndex);
		
		// The raw NatTable event data travels on the menu under the natEventData key, where item
		// handlers can read it back.
		menuModel.getMenu().setData("natEventData", event.data);
		menuModel.getMenu().setVisible(true);
	}

}
