/*
 * Sends both ordinary and default selection events, the latter usually a double click or Enter, to
 * the same consumer, each time through UiUtils.runSafely, so a handler registered once reacts to
 * both gestures.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class ConsumerSelectionListener implements SelectionListener {
    private final Consumer consumer;

    ConsumerSelectionListener(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        UiUtils.runSafely(() -> consumer.accept(e));
    }

    public void widgetDefaultSelected(SelectionEvent e) {
        UiUtils.runSafely(() -> consumer.accept(e));
    }
}
