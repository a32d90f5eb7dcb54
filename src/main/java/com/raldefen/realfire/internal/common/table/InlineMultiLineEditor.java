/*
 * Multi-line text editor that opens inside the cell, not in a dialog, whatever the config labels
 * are; the boolean is passed straight to the parent editor.
 */
package com.raldefen.realfire.internal.common.table;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.edit.editor.MultiLineTextCellEditor;

class InlineMultiLineEditor extends MultiLineTextCellEditor {

	InlineMultiLineEditor(ThemeConfiguration owner, boolean multiLine) {
		super(multiLine);
		this.owner = owner;
	}

	final ThemeConfiguration owner;

	@Override
	public boolean openInline(IConfigRegistry configRegistry,
							  List<String> configLabels) {
		return true;
	}
}
