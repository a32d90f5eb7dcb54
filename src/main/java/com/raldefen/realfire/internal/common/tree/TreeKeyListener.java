/*
 * Passes the tree's current selection to the options' selection handler when the Enter key is
 * pressed.
 */
package com.raldefen.realfire.internal.common.tree;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class TreeKeyListener extends KeyAdapter {
    final TreeTableComposite owner;

    TreeKeyListener(TreeTableComposite owner) {
        this.owner = owner;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Only SWT.CR triggers the handler. The handler gets the whole selection, which may be
        // empty.
        if (e.keyCode == SWT.CR && owner.options.getSelectionHandler() != null) {
            owner.options.getSelectionHandler().accept(owner.getSelectedItems());
        }
    }
}
