/*
 * Runs on the UI thread after the filter text changes. It applies the pattern to the owner's
 * filter, refreshes the tree and, when real filter text is present, expands nodes that may hold
 * matches. It reads package-visible state on the owning tree: patternFilter, and the
 * filterNarrowed flag set by textChanged. Expansion is limited to the visible row count plus a
 * time budget. Redraw is switched off during the work and switched back on in the finally block,
 * which also keeps the first item in view and may restore the selection.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.view.explorer.model.ExplorerChildField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerParentField;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.WorkbenchJob;

class ExplorerFilterRefreshJob extends WorkbenchJob {
    final ExplorerFilteredTree owner;
    /**
     * When true, the finally block re-applies the tree selection without taking focus.
     */
    private boolean expandSelectionAfter;

    ExplorerFilterRefreshJob(ExplorerFilteredTree filteredTree, String name) {
        super(name);
        this.owner = filteredTree;
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        // If the tree control is disposed, the job cancels so it never touches a disposed widget.
        if (owner.getViewer().getControl().isDisposed()) { return Status.CANCEL_STATUS; }

        String text = owner.getFilterString();
        if (text == null) { return Status.OK_STATUS; }

        // Text equal to the initial prompt means no filter, so the pattern is cleared instead of
        // being matched against the prompt.
        boolean initial =
                owner.getInitialText() != null &&
                        owner.getInitialText().equals(text);
        if (initial) {
            owner.patternFilter.setPattern(null);
        } else if (text != null) {
            owner.patternFilter.setPattern(text);
        }

        Control redrawFalseControl = owner.getTreeComposite() != null ? owner.getTreeComposite() : owner.getViewer().getControl();
        try {
            // try and avoid flashing the bar scroll bar
            redrawFalseControl.setRedraw(false);
            // If the new text does not extend the previous text, top-level nodes are collapsed
            // first so that earlier expansions do not remain.
            if (!owner.filterNarrowed) {
                // collapse all
                TreeItem[] items = owner.getViewer().getTree().getItems();
                for (TreeItem ti : items) {
                    if (ti.getExpanded()) {
                        owner.getViewer().setExpandedState(ti.getData(), false);
                    }
                }
            }
            owner.getViewer().refresh(true);

            if (text.length() > 0 && !initial) {
                // need to expand the contents to reveal them
                TreeItem[] items = owner.getViewer().getTree().getItems();

                int height = owner.getViewer().getTree().getBounds().height;
                // This is the number of visible rows. For example, a tree 400 px high with 20 px
                // items gives 20 rows. A one-element array is used so every recursive call shares
                // and decrements the same counter.
                int rows = height / owner.getViewer().getTree().getItemHeight();
                int[] rowsRemaining = { rows };
                long delay = 200;

                boolean cancelled = false;
                // Once the free rows are used up, expansion only continues until 200 ms after this
                // point.
                long timeCutoff = System.currentTimeMillis() + delay;
                if (items.length > 0) cancelled = expandMatchingItems(items, monitor, timeCutoff, rowsRemaining);
                owner.updateToolbar(true);
                // The job returns a cancelled status, but the finally block still runs.
                if (cancelled)

                { return Status.CANCEL_STATUS; }

            } else {
                owner.updateToolbar(false);
            }

        } finally {
            // keep the first item in view when nothing is selected
            TreeItem[] items = owner.getViewer().getTree().getItems();
            // When nothing is selected, the tree scrolls back to its first item.
            if (items.length > 0 && owner.getViewer().getTree().getSelectionCount() == 0) {
                owner.getViewer().getTree().setTopItem(items[0]);
            }
            if (expandSelectionAfter) {
                owner.updateTreeSelection(false);
            }
            // Redraw is restored on every path, including the early cancelled return.
            redrawFalseControl.setRedraw(true);
        }
        return Status.OK_STATUS;
    }

    /* recursively expands displayed tree items that may hold matches; returns true when cancelled or out of time */
    private boolean expandMatchingItems(TreeItem[] tcItems, IProgressMonitor monitor, long timeCutoff, int[] rowsRemaining) {
        boolean cancelled = false;
        for (int i = 0; !cancelled && i < tcItems.length; i++) {
            TreeItem item = tcItems[i];
            // items within the visible row count are expanded regardless of the time cutoff
            boolean allowedToTest = rowsRemaining[0]-- >= 0;
            boolean timedOut = !allowedToTest && System.currentTimeMillis() > timeCutoff;
            if (monitor.isCanceled() || timedOut) {
                return true;
            }
            Object data = item.getData();
            if (data == null) continue;
            boolean matchedChildren = true;
            // Disconnected connections, objects whose children are still null, and parent or child
            // relationship fields stay collapsed. Every other node with data is expanded.
            if (data instanceof ExplorerConnection) {
                if (!((ExplorerConnection) data).getConnection().isConnected()) matchedChildren = false;
            } else if (data instanceof ExplorerObject) {
                if (((ExplorerObject) data).getChildrenWithoutCheck() == null) matchedChildren = false;
            } else if (data instanceof ExplorerParentField || data instanceof ExplorerChildField) {
                matchedChildren = false;
            }
            // set expanded and recurse through children
            if (matchedChildren) {
                if (!item.getExpanded()) {
                    owner.getViewer().setExpandedState(data, true);
                }
                TreeItem[] children = item.getItems();
                // The recursive call shares the cutoff and row counter. A true result ends this
                // loop and is passed up to the caller.
                if (tcItems.length > 0) cancelled = expandMatchingItems(children, monitor, timeCutoff, rowsRemaining);
            }
        }
        return cancelled;
    }

}
