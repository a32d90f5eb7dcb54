/*
 * Key handler on the dialog's filter box that moves keyboard focus into the field list when the
 * down arrow is pressed and ignores every other key.
 */
package com.raldefen.realfire.internal.fields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class SearchKeyListener extends KeyAdapter {
	final FieldPickerDialog2 dialog;

	SearchKeyListener(FieldPickerDialog2 dialog) {
		this.dialog = dialog;
	}

	public void keyPressed(KeyEvent e) {
		if (e.keyCode == SWT.ARROW_DOWN) {
			dialog.fieldList.setFocus();
		}
	}
}
