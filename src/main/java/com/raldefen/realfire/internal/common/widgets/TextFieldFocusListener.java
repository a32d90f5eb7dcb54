/*
 * Lets the owning picker report a changed single-line path when the text field loses focus.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class TextFieldFocusListener extends FocusAdapter {
	final FilePathPicker owner;

	TextFieldFocusListener(FilePathPicker owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.fireChangeIfChanged();
	}
}
