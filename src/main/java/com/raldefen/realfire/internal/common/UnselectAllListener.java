/*
 * Handles Unselect All in CheckedItemsDialog. It removes the currently filtered items from the
 * selected set and clears every check in the tree, so items hidden by the filter stay selected.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class UnselectAllListener extends CheckedSelectionAdapter  {
	final CheckedItemsDialog dialog;

	UnselectAllListener(CheckedItemsDialog checkedItemsDialog) {
		this.dialog = checkedItemsDialog;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		dialog.selectedItems.removeAll(dialog.filteredItems);
		dialog.treeViewer.setCheckedElements(new Object[] {});
	}
}
