/*
 * Records where the mouse was last pressed by writing the coordinates into the Point passed in, so
 * any holder of that object sees the latest press position.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

class MouseDownPointListener extends MouseAdapter {
	final DatatableViewer owner;
	private final Point point;

	MouseDownPointListener(DatatableViewer datatableViewer, Point point) {
		owner = datatableViewer;
		this.point = point;
	}

	public void mouseDown(MouseEvent e) {
		point.x = e.x;
		point.y = e.y;
	}
}
