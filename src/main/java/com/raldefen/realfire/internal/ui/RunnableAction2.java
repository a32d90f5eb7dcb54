/*
 * JFace action whose run executes the given runnable through UiUtils.runSafely.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.jface.action.Action;

class RunnableAction2 extends Action {

    private final Runnable runnable;

    RunnableAction2(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        UiUtils.runSafely(() -> runnable.run());
    }
}
