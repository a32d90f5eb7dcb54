/*
 * Label provider for a row-number column that fills whole cells rather than giving per-element
 * text.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Shows the 1-based row number of each tree item.
 */
class RowNumberLabelProvider extends ColumnLabelProvider {
	final DatatableViewer owner;

	RowNumberLabelProvider(DatatableViewer datatableViewer) {
		owner = datatableViewer;
	}

	public void update(ViewerCell cell) {
		// Tree.indexOf counts only top-level items, so a nested item gets -1 and shows 0, while
		// the second top-level item shows 2.
		cell.setText(String.valueOf(owner.viewer.getTree().indexOf((TreeItem) cell.getItem()) + 1));
		cell.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
	}
}
