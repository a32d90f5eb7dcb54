/*
 * Shows a checkbox tree over a given element list with some elements pre-checked;
 * SelectionValidator keeps OK enabled only while something is checked. okPressed reads the checked
 * elements from the viewer. Until then getSelectedItems returns the list passed in as selected,
 * which may be null.
 */
package com.raldefen.realfire.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.CheckedTreeSelectionDialog;

public class CheckedTreeDialog<T> extends CheckedTreeSelectionDialog {
	
	private List<T> selectedItems;
	
	public CheckedTreeDialog(Shell parent, String title, String message, List<T> elements, List<T> selected) {
		super(parent, new ColumnContentProvider(), new ColumnContentProvider());
		
		this.selectedItems = selected;
		setInput(elements);
		// A null selection becomes an empty array, so nothing starts checked.
		setInitialSelections(selected == null ? new ArrayList<T>().toArray() : selected.toArray());
		setContainerMode(true);
		// elements must not be null here.
		setExpandedElements(elements.toArray());
		setValidator(new SelectionValidator(this));
		setTitle(title);
		setMessage(message);
	}
	
	@Override
	protected void okPressed() {
		this.selectedItems = UiUtils.addAllTo(new ArrayList(), getTreeViewer().getCheckedElements());
		super.okPressed();
	}
	
	// Makes the button lookup reachable for the selection validator in this package
	@Override
	protected Button getButton(int id) {
		return super.getButton(id);
	}
	
	public List<T> getSelectedItems() {
		return selectedItems;
	}
	
	
}
