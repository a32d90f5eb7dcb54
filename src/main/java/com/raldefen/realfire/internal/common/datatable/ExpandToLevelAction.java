/*
 * Action that expands the currently selected node of the owning viewer and all levels below it,
 * since ALL_LEVELS is passed.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;

class ExpandToLevelAction extends Action {
	final DatatableViewer owner;

	ExpandToLevelAction(DatatableViewer datatableViewer, String string, ImageDescriptor imageDescriptor) {
		super(string, imageDescriptor);
		owner = datatableViewer;
	}

	public void run() {
		owner.viewer.expandToLevel(owner.getSelectedItem(), TreeViewer.ALL_LEVELS);
	}
}
