/*
 * Shared RGB colors for panels, notes and borders.
 */
package com.raldefen.realfire.internal.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public interface SwtColors {
	/**
	 * Interface fields are static and are created once, on first access, with the Display of
	 * whichever thread first touches the interface.
	 */
	Color panelBackground = new Color(Display.getCurrent(), 244, 246, 249);
	Color noteBackground = new Color(Display.getCurrent(), 250, 255, 189);
	Color borderColor = new Color(Display.getCurrent(), 224, 229, 238);

}
