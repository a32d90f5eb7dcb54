/*
 * Checkbox cell editor that can be started by a click anywhere in the cell; it keeps a reference
 * to the theme configuration that created it.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.edit.editor.CheckBoxCellEditor;

class ActivatingCheckBoxEditor extends CheckBoxCellEditor {

	ActivatingCheckBoxEditor(ThemeConfiguration owner) {
		this.owner = owner;
	}

	final ThemeConfiguration owner;

	@Override
	public boolean activateAtAnyPosition() {
		return true;
	}
}
