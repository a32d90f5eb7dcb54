/*
 * Menu action that asks the user for a column title through SelectColumnDialog and scrolls the
 * viewer horizontally to that column. It acts only on a TableViewer or a TreeViewer; for any other
 * ColumnViewer it does nothing after the dialog closes.
 */
package com.raldefen.realfire.internal.common.columns;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ScrollToColumnAction extends Action {
	private final ColumnViewer viewer;

	public ScrollToColumnAction(final ColumnViewer viewer) {
		super("Scroll to Column...", null);
		this.viewer = viewer;
	}

	@Override
	public void run() {
		SelectColumnDialog dialog = new SelectColumnDialog(UiUtils.getModalShell(), this.viewer);
		// open() returns 0 (Window.OK in JFace) only after SelectColumnDialog.okPressed has
		// accepted a non-null column.
		if (UiUtils.isZero(dialog.open())) {
			String column = dialog.getSelectedColumn();
			if (viewer instanceof TableViewer) {
				Table table = ((TableViewer) this.viewer).getTable();
				for (TableColumn tc : table.getColumns()) {
					// The match ignores case and stops at the first hit, so titles differing only
					// in case resolve to the leftmost one.
					if (tc.getText().equalsIgnoreCase(column)) {
						table.showColumn(tc);
						break;
					}
				}
			} else if (viewer instanceof TreeViewer) {
				Tree table = ((TreeViewer) this.viewer).getTree();
				for (TreeColumn tc : table.getColumns()) {
					if (tc.getText().equalsIgnoreCase(column)) {
						table.showColumn(tc);
						break;
					}
				}
			}
		}
	}
}
