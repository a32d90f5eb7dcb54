/*
 * Runs a runnable on a mouse double click only, calling it directly rather than through
 * UiUtils.runSafely; mouse up and mouse down do nothing.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class RunnableMouseListener implements MouseListener {
    private final Runnable runnable;

    RunnableMouseListener(Runnable runnable) {
        this.runnable = runnable;
    }

    public void mouseUp(MouseEvent e) {
    }

    public void mouseDown(MouseEvent e) {
    }

    public void mouseDoubleClick(MouseEvent e) {
        runnable.run();
    }
}
