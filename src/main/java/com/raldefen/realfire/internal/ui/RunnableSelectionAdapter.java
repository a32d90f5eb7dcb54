/*
 * Runs a runnable on selection through CheckedSelectionAdapter's rfeWidgetSelected hook and
 * ignores the event itself, so the same callback can serve widgets that need no event details.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionAdapter extends CheckedSelectionAdapter {

    private final Runnable runnable;

    RunnableSelectionAdapter(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        runnable.run();
    }
}
