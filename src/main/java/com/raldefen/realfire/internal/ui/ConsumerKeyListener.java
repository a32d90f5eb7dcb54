/*
 * Forwards each key-press event to a consumer and ignores key releases; the call is made directly,
 * not through UiUtils.runSafely, so exceptions from the consumer reach SWT.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

class ConsumerKeyListener implements KeyListener {
    private final Consumer consumer;

    ConsumerKeyListener(Consumer consumer) {
        this.consumer = consumer;
    }

    public void keyPressed(KeyEvent e) {
        consumer.accept(e);
    }

    public void keyReleased(KeyEvent e) {
    }
}
