/*
 * Handles a click on the remove tool item of a SortPanel2 row by passing the field name captured
 * at construction to the creator's consumer, which performs the removal.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class RemoveSortListener extends CheckedSelectionAdapter {
	final SortPanel2 panel;
	private final Consumer consumer;
	private final String fieldName;

	RemoveSortListener(SortPanel2 panel, Consumer consumer, String fieldName) {
		this.panel = panel;
		this.consumer = consumer;
		this.fieldName = fieldName;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		consumer.accept(fieldName);
	}
}
