/*
 * Default NatTable styling in which every cell is painted as text inside a line border.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.config.DefaultNatTableStyleConfiguration;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.decorator.LineBorderDecorator;

class CellStyleConfiguration extends DefaultNatTableStyleConfiguration {
	final TablePanel table;

	CellStyleConfiguration(TablePanel table) {
		this.table = table;
		
		// The TextPainter arguments turn text wrapping off, turn background painting on, set 5
		// pixels of spacing and enable size calculation.
		cellPainter = new LineBorderDecorator(new TextPainter(false, true, 5, true));
		
		
	}

}
