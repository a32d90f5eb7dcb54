/*
 * The style int goes to the Action constructor, and run passes the Runnable to UiUtils.runSafely,
 * giving an action with a chosen style.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.action.Action;

class StyledRunnableActionAlt extends Action {
	private final Runnable runnable;

	StyledRunnableActionAlt(String name, int style, Runnable runnable) {
		super(name, style);
		this.runnable = runnable;
	}
	
	public void run() {
		UiUtils.runSafely(() -> this.runnable.run());
	}
}
