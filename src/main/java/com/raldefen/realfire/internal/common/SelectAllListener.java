/*
 * Handles Select All in CheckedItemsDialog. It adds every item that passes the current filter to
 * the dialog's selected set and checks exactly those items in the tree, while items hidden by the
 * filter keep their state.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SelectAllListener extends CheckedSelectionAdapter {
	final CheckedItemsDialog dialog;

	SelectAllListener(CheckedItemsDialog checkedItemsDialog) {
		this.dialog = checkedItemsDialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.selectedItems.addAll(dialog.filteredItems);
		dialog.treeViewer.setCheckedElements(dialog.filteredItems.toArray());
	}
}
