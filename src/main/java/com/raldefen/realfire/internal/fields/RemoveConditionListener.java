/*
 * Forwards a selection on a row's remove tool item to the remove callback, passing the key fixed
 * at construction so the owner can find that row and then dispose or reset it.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class RemoveConditionListener extends CheckedSelectionAdapter {
	final ConditionRow row;
	private final Consumer action;
	private final String key;

	RemoveConditionListener(ConditionRow composite, Consumer onRemove, String key) {
		row = composite;
		this.action = onRemove;
		this.key = key;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		action.accept(key);
	}
}
