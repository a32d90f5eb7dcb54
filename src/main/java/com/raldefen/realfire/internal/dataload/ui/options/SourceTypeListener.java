/*
 * A selection listener for the type combo of DataSourceComposite; each type change rebuilds the
 * details area, which also fires the change callback.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import org.eclipse.swt.events.SelectionEvent;

class SourceTypeListener extends CheckedSelectionAdapter {
	final DataSourceComposite owner;

	SourceTypeListener(DataSourceComposite owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		this.owner.rebuildDetails();
	}
}
