/*
 * Asks the user for a 1-based row number in SingleValueInputDialog and scrolls the table or tree
 * so that item is shown.
 */
package com.raldefen.realfire.internal.common.columns;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class ScrollToRowAction extends Action {
	private final ColumnViewer viewer;

	public ScrollToRowAction(final ColumnViewer viewer) {
		super("Scroll to Row...", null);
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// The upper bound in the prompt is the item count taken when the dialog opens.
		SingleValueInputDialog dialog = new SingleValueInputDialog(UiUtils.getModalShell(),
				"Enter Row Number", "Enter positive integer between 1 and "+UiUtils.getItemCount(viewer)+" to scroll to that row");
		if (UiUtils.isZero(dialog.open())) {
			int pos = -1;
			// Non-numeric text makes parseInt throw, and an index out of range makes getItem
			// throw. Both go to the catch and are logged, leaving the view unscrolled.
			try {
				pos = Integer.parseInt(dialog.getValue());
				
				if (viewer instanceof TableViewer) {
					Table table = ((TableViewer) this.viewer).getTable();
					// Converts to a 0-based index, so entering 1 shows item 0.
					table.showItem(table.getItem(pos -1));
				} else if (viewer instanceof TreeViewer) {
					Tree table = ((TreeViewer) this.viewer).getTree();
					// Tree.getItem(int) indexes only top-level items, so child rows cannot be
					// reached by number.
					table.showItem(table.getItem(pos -1));
				}
			} catch(Throwable e) {
				UiUtils.logError(e);
			}
		}
	}
}
