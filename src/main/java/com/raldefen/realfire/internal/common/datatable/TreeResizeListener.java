/*
 * Saves the owning viewer's column layout whenever the watched control is moved or resized, so
 * each such change triggers a layout save.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

class TreeResizeListener extends ControlAdapter {
	final DatatableViewer owner;

	TreeResizeListener(DatatableViewer datatableViewer) {
		owner = datatableViewer;
	}

	public void controlMoved(ControlEvent e) {
		owner.saveColumnLayout();
	}

	public void controlResized(ControlEvent e) {
		owner.saveColumnLayout();
	}
}
