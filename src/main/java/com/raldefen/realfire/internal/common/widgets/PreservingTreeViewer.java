/*
 * Tree viewer that, while its flag is false, skips the whole selection-preserving update,
 * including the update code passed in.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

public class PreservingTreeViewer extends TreeViewer {

    private boolean preserveSelection = true;

    public PreservingTreeViewer(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    protected void preservingSelection(Runnable updateCode) {
        if (!preserveSelection) return;

        super.preservingSelection(updateCode);
    }
}
