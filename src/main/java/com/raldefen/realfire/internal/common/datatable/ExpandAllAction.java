/*
 * Action that expands every node of the owning data table's tree viewer when run, whatever is
 * selected.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class ExpandAllAction extends Action {
	final DatatableViewer owner;

	ExpandAllAction(DatatableViewer datatableViewer, String string, ImageDescriptor imageDescriptor) {
		super(string, imageDescriptor);
		owner = datatableViewer;
	}

	public void run() {
		owner.viewer.expandAll();
	}
}
