/*
 * Check-box state for the owning viewer's rows: checked follows the model's enabled rule, and no
 * row is ever grayed.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.ICheckStateProvider;

class ColumnCheckStateProvider implements ICheckStateProvider {
	final DatatableViewer owner;

	ColumnCheckStateProvider(DatatableViewer datatableViewer) {
		owner = datatableViewer;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isGrayed(Object element) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isChecked(Object element) {
		// Unboxing means the rule must return a non-null Boolean.
		return (boolean) owner.model.getEnabledRule().apply(element);
	}
}
