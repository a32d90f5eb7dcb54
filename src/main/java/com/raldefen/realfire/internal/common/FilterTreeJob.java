/*
 * UI-thread job that applies the owner tree's filter text and then expands the matching items. It
 * sets the pattern, or clears it when the text equals the initial text, then refreshes the viewer
 * with redraw turned off. It then walks the items depth-first and expands each one the predicate
 * accepts. Cancelling through the monitor stops the walk at once, and after about a screenful of
 * items the walk stops once 200 ms have passed. Redraw, the scroll position and the toolbar state
 * are restored on the paths that reach them, including a cancelled walk.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.progress.WorkbenchJob;

class FilterTreeJob extends WorkbenchJob {

	private boolean restoreSelection;

	final FilterableTree owner;

	FilterTreeJob(FilterableTree tree, String title) {
		super(title);
		owner = tree;
	}
	
	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		// The tree may be disposed before the scheduled job runs.
		if (owner.getViewer().getControl().isDisposed()) {
			return Status.CANCEL_STATUS;
		}
		String text = owner.getFilterString();
		if (text == null) {
			return Status.OK_STATUS;
		}
		// Text equal to the initial placeholder counts as no filter.
		final boolean initial = owner.getInitialText() != null
				&& owner.getInitialText().equals(text);
		if (initial) {
			owner.filter.setPattern(null);
		}
		else if (text != null) {
			owner.filter.setPattern(text);
		}

		Control redrawControl = owner.getTreeComposite() != null ? owner.getTreeComposite() : owner.getViewer().getControl();
		
		try {
			// Redraw stays off during expansion so the tree repaints once; the finally block turns
			// it back on even when the job cancels.
			redrawControl.setRedraw(false);
			
			// Until the owner is ready, expanded top-level items are collapsed, so the filtered
			// view starts from a collapsed tree.
			if (!owner.ready) {
				TreeItem[] items = owner.getViewer().getTree().getItems();
				for (TreeItem item : items) {
					if (item.getExpanded()) {
						owner.getViewer().setExpandedState(item.getData(), false);
					}
				}
			}
			owner.getViewer().refresh(true);
			boolean cancel = false;
			if (text.length() > 0 && !initial) {
				TreeItem[] items = owner.getViewer().getTree().getItems();
				// Number of rows that fit in the visible tree; a 400-pixel tree with 20-pixel rows
				// gives 20.
				int elementLimit = owner.getViewer().getTree().getBounds().height / owner.getViewer().getTree().getItemHeight();

				// Time budget for expansion once the visible rows have been handled.
				final long cutoff = System.currentTimeMillis() + 200;
				if (items.length > 0) {
					cancel = expandMatchingItems(items, monitor, cutoff, new int[] { elementLimit });
				}
				owner.updateToolbar(true);
				if (cancel) {
					return Status.CANCEL_STATUS;
				}
				
			} else {
				owner.updateToolbar(false);
			}
		}finally {
			TreeItem[] items = owner.getViewer().getTree().getItems();
			// With no selection, the view scrolls back to the first item.
			if(items.length > 0 && owner.getViewer().getTree().getSelectionCount() == 0) {
				owner.getViewer().getTree().setTopItem(items[0]);
			}
			if (restoreSelection) {
				owner.updateTreeSelection(false);
			}
			redrawControl.setRedraw(true);
		}

		return Status.OK_STATUS;
		
	}

	private boolean expandMatchingItems(final TreeItem[] items, IProgressMonitor monitor, final long cutoff, final int[] elementLimit) {
		boolean cancel = false;
		for (int i = 0; !cancel && i < items.length; i++) {
			TreeItem item = items[i];
			// The counter lives in a one-element array so the recursive calls share it. With a
			// limit of 20, the first 21 items visited are always handled, and later ones only
			// until the cutoff passes.
			boolean withinLimit = elementLimit[0]-- >= 0;
			
			if (monitor.isCanceled() || (!withinLimit && System.currentTimeMillis() > cutoff)) {
				cancel = true;
			} else {
				Object data = item.getData();
				if (data != null) {
					boolean select = true; // by default select everything just in case there is no filter predicate
					if (owner.textProvider.getFilterPredicate() != null) {
						select = (boolean) owner.textProvider.getFilterPredicate().apply(data);
					}
					
					if (select) {
						if (!item.getExpanded()) {
							owner.getViewer().setExpandedState(data, true);
						}
						TreeItem[] children = item.getItems();
						if (items.length > 0) {
							cancel = expandMatchingItems(children, monitor, cutoff, elementLimit);
						}
					}
				}
			}
		}
		return cancel;
	}

}
