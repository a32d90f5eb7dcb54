/*
 * Passes the tree's current selection to the options' activate handler on each selection event.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class TreeSelectionListener extends CheckedSelectionAdapter {
    final TreeTableComposite owner;

    TreeSelectionListener(TreeTableComposite owner) {
        this.owner = owner;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        // The handler gets the full selection list, and it is skipped when no activate handler is
        // set.
        if (owner.options.getActivateHandler() != null) {
            owner.options.getActivateHandler().accept(owner.getSelectedItems());
        }
    }
}
