/*
 * Action that collapses the currently selected node of the owning viewer together with all of its
 * descendants, since ALL_LEVELS is passed.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;

class CollapseToLevelAction extends Action {
	final DatatableViewer owner;

	CollapseToLevelAction(DatatableViewer datatableViewer, String string, ImageDescriptor imageDescriptor) {
		super(string, imageDescriptor);
		owner = datatableViewer;
	}

	public void run() {
		owner.viewer.collapseToLevel(owner.getSelectedItem(), TreeViewer.ALL_LEVELS);
	}
}
