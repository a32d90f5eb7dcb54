/*
 * Runs the change callback stored at construction when the And radio button of a condition group
 * reports a selection, so the owner can react to the join switching to and.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class AndSelectedListener extends CheckedSelectionAdapter {
	final ConditionGroup group;
	private final Runnable onChange;

	AndSelectedListener(ConditionGroup group, Runnable onChange) {
		this.group = group;
		this.onChange = onChange;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		onChange.run();
	}
}
