/*
 * Mouse handler for FieldPickerText: a double click always opens the picker, while a single press
 * opens it only when the text is blank, so changing an existing value needs a double click.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

	class PickerMouseListener extends MouseAdapter {
		final FieldPickerText picker;

		PickerMouseListener(FieldPickerText picker) {
			this.picker = picker;
		}

		@Override
		public void mouseDoubleClick(MouseEvent e) {
			picker.openPicker();
		}

		@Override
		public void mouseDown(MouseEvent e) {
			if (Dtils.isBlank(picker.text.getText())) {
				picker.openPicker();
			}
		}
	}
