/*
 * Modify handler that runs the given callback on every text change and ignores the event itself;
 * LimitOffsetPanel attaches it to its limit box.
 */
package com.raldefen.realfire.internal.fields;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class TextChangeListener implements ModifyListener {
	final LimitOffsetPanel panel;
	private final Runnable action;

	TextChangeListener(LimitOffsetPanel panel, Runnable action) {
		this.panel = panel;
		this.action = action;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		action.run();
	}
}
