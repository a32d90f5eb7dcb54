/*
 * A selection listener for the name combo of DataSourceComposite; picking a name only fires the
 * composite's change callback and rebuilds nothing.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SourceValueListener extends CheckedSelectionAdapter {
	final DataSourceComposite owner;

	SourceValueListener(DataSourceComposite owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		this.owner.notifyChanged();
	}
}
