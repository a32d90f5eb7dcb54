/*
 * Action that collapses every node of the owning data table's tree viewer when run.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class CollapseAllAction extends Action {
	final DatatableViewer owner;

	CollapseAllAction(DatatableViewer datatableViewer, String string, ImageDescriptor imageDescriptor) {
		super(string, imageDescriptor);
		owner = datatableViewer;
	}

	public void run() {
		owner.viewer.collapseAll();
	}
}
