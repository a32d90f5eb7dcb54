/*
 * A JFace action with a label and an image; its run passes the supplied Runnable through
 * UiUtils.runSafely.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class ImageRunnableAction extends Action {
	private final Runnable runnable;
	
	ImageRunnableAction(String name, ImageDescriptor descriptor, Runnable runnable) {
		super(name, descriptor);
		this.runnable = runnable;
	}
	
	public void run() {
		UiUtils.runSafely(() -> this.runnable.run());
	}
}
