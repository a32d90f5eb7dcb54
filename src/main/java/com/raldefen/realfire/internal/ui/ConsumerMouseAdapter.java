/*
 * Passes only double-click events to a consumer, running it through UiUtils.runSafely; other mouse
 * events keep MouseAdapter's empty handlers.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ConsumerMouseAdapter extends MouseAdapter {
    private final Consumer consumer;

    ConsumerMouseAdapter(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        UiUtils.runSafely(() -> consumer.accept(e));
    }
}
