/*
 * Lets the owning picker report a changed multi-line path when the field loses focus.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class PathFieldFocusListener extends FocusAdapter {
	final FilePathPicker owner;

	PathFieldFocusListener(FilePathPicker owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.fireChangeIfChanged();
	}
}
