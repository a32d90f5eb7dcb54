/*
 * Writes the coordinates of each mouse-down into a Point shared with TreeTableComposite's
 * context-menu setup.
 */
package com.raldefen.realfire.internal.common.tree;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

class TreeMouseListener extends MouseAdapter {
    final TreeTableComposite owner;
    private final Point point;

    TreeMouseListener(TreeTableComposite owner, Point point) {
        this.owner = owner;
        this.point = point;
    }

    public void mouseDown(MouseEvent e) {
        // Mutates the shared Point in place, so its holder always sees the latest press position.
        point.x = e.x;
        point.y = e.y;
    }
}
