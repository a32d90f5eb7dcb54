/*
 * A mouse listener that runs a Runnable on double-click only; press and release events are
 * ignored.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class DoubleClickRunner implements MouseListener {
	private final Runnable runnable;
	
	DoubleClickRunner(Runnable runnable) {
		this.runnable = runnable;
	}
	
	public void mouseUp(MouseEvent e) {
	}

	public void mouseDown(MouseEvent e) {
	}

	public void mouseDoubleClick(MouseEvent e) {
		// Runs on the thread that delivers the event, with no exception handling here.
		this.runnable.run();
	}
}
