/*
 * Overrides getText to ask the RowDataDefaults for a per-cell text first. It falls back to
 * NatTableContentTooltip's own text when there is no provider, no cell under the pointer, or no
 * text for that cell.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.grid.GridRegion;
import org.eclipse.nebula.widgets.nattable.tooltip.NatTableContentTooltip;
import org.eclipse.swt.widgets.Event;

/**
 * Body tooltips: the cell text the body source gives for the cell, or else the cell's content
 * when it does not fit.
 */
public class DatagridTooltipProvider extends NatTableContentTooltip {

	private final RowDataDefaults textProvider;

	public DatagridTooltipProvider(NatTable natTable, RowDataDefaults textProvider) {
		super(natTable, GridRegion.BODY);
		this.textProvider = textProvider;
	}

	@Override
	protected String getText(Event event) {
		if (textProvider != null) {
			// The pointer's pixel coordinates become NatTable positions and then model indexes, so
			// the provider sees the same cell regardless of scrolling or column order.
			int col = natTable.getColumnPositionByX(event.x);
			int row = natTable.getRowPositionByY(event.y);
			int colIndex = natTable.getColumnIndexByPosition(col);
			int rowIndex = natTable.getRowIndexByPosition(row);
			// Outside the body cells a lookup gives -1, and the default text is used.
			if (colIndex >= 0 && rowIndex >= 0) {
				String text = textProvider.getCellText(colIndex, rowIndex);
				// Only a null text falls back to the default.
				if (text != null) {
					return text;
				}
			}
		}
		return super.getText(event);
	}
}
