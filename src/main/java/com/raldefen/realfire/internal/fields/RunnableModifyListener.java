/*
 * Adapts a Runnable to an SWT ModifyListener, running it on every text modification event.
 */
package com.raldefen.realfire.internal.fields;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

class RunnableModifyListener implements ModifyListener {
	private final Runnable action;

	RunnableModifyListener(Runnable action) {
		this.action = action;
	}

	@Override
	public void modifyText(ModifyEvent e) {
		action.run();
	}
}
