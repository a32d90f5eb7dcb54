/*
 * Connects a field, its selection config and a CheckedItemsDialog. Each press copies the field's
 * selection into the config, opens the dialog, and writes the result back only on OK.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Select button of a ListSelectionField: opens a checkbox dialog over the config's items, starting
 * from the field's current selection, and puts the checked items into the field on OK.
 */
public class SelectButtonListener<T> extends SelectionAdapter {

	private final ListSelectionField<T> field;
	private final SelectionConfig<T> config;

	public SelectButtonListener(ListSelectionField<T> field, SelectionConfig<T> config) {
		this.field = field;
		this.config = config;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Refreshed on every press, so the dialog opens with what the field holds now; this call
		// changes the shared config object.
		config.setInitialSelection(field.getSelectedItems());
		CheckedItemsDialog<T> dialog = new CheckedItemsDialog<>(field.getShell(), config);
		if (config.getTitle() != null) {
			dialog.setTitle(config.getTitle());
		}
		if (config.getMessage() != null) {
			dialog.setMessage(config.getMessage());
		}
		// Cancelling or closing the dialog leaves the field's selection as it was.
		if (dialog.open() == Window.OK) {
			field.setSelectedItems(dialog.getSelectedItems());
		}
	}
}
