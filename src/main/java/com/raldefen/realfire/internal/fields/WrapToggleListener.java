/*
 * Wrap checkbox handler: copies the checkbox state into the dialog's wrapSql and rebuilds the
 * editor, because the wrap flag is only passed when recreateSqlEditor constructs the viewer.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class WrapToggleListener extends CheckedSelectionAdapter {
	final SoqlBuilderDialog dialog;

	WrapToggleListener(SoqlBuilderDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.wrapSql = dialog.wrapButton.getSelection();
		dialog.recreateSqlEditor();
	}
}
