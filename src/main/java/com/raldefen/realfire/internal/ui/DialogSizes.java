/*
 * Shared width-by-height SWT Point presets for sizing dialogs, from 400 by 300 up to 1200 by 600.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.graphics.Point;

public class DialogSizes {

	public static final Point smallSize = new Point(400, 300);
	public static final Point mediumSize = new Point(600, 400);
	public static final Point largeSize = new Point(800, 600);
	public static final Point wideSize = new Point(1200, 600);
}
