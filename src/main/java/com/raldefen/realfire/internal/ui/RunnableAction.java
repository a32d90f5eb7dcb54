/*
 * A text-only JFace action that runs its Runnable through UiUtils.runSafely when triggered.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.action.Action;

class RunnableAction extends Action {
	private final Runnable runnable;
	
	RunnableAction(String name, Runnable runnable) {
		super(name);
		this.runnable = runnable;
	}
	
	public void run() {
		UiUtils.runSafely(() -> this.runnable.run());
	}
}
