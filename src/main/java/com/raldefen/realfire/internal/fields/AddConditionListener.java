/*
 * Forwards a selection on a row's add tool item to the callback given at construction, passing the
 * row key fixed at construction so the receiver can tell which row asked for a new condition.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;

class AddConditionListener extends CheckedSelectionAdapter {
	final ConditionRow row;
	private final Consumer action;
	private final String key;

	AddConditionListener(ConditionRow composite, Consumer onAdd, String key) {
		row = composite;
		this.action = onAdd;
		this.key = key;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		action.accept(key);
	}
}
