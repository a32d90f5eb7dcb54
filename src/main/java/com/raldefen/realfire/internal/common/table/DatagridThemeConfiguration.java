/*
 * Starts from NatTable's modern theme and replaces its font fields in the constructor, before the
 * theme is applied to a table.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.nebula.widgets.nattable.style.theme.ModernNatTableThemeConfiguration;
import org.eclipse.swt.graphics.Font;

/**
 * The grid's theme: NatTable's modern theme in the application's grid font.
 */
public class DatagridThemeConfiguration extends ModernNatTableThemeConfiguration {

	public DatagridThemeConfiguration() {
		Font gridFont = UiUtils.getGridFont();
		// Without a grid font, the theme keeps its own fonts.
		if (gridFont != null) {
			defaultFont = gridFont;
			cHeaderFont = gridFont;
			rHeaderFont = gridFont;
			cornerFont = gridFont;
		}
	}
}
