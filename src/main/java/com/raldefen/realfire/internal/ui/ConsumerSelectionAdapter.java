/*
 * Forwards selection events to a consumer through CheckedSelectionAdapter's rfeWidgetSelected
 * hook, so whatever handling the base class puts around that hook applies here too; only this hook
 * is overridden.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class ConsumerSelectionAdapter extends CheckedSelectionAdapter {
    private final Consumer consumer;

    ConsumerSelectionAdapter(Consumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        consumer.accept(e);
    }
}
