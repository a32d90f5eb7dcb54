/*
 * Stand-in for WindowBuilder's org.eclipse.wb.swt.SWTResourceManager (not served by Maven Central):
 * only the members this project calls - shared, cached system/RGB colours and fonts.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Colours and fonts handed out here are shared and cached per display; callers must not dispose
 * them. Use from the UI thread.
 */
public class SWTResourceManager {

	private static final Map<RGB, Color> colorMap = new HashMap<>();
	private static final Map<String, Font> fontMap = new HashMap<>();

	/**
	 * Off the UI thread this falls back to the default display, whereas WindowBuilder's class uses
	 * Display.getCurrent() alone, which is null there.
	 */
	protected static Display getDisplay() {
		Display display = Display.getCurrent();
		return display != null ? display : Display.getDefault();
	}

	/** A system colour (SWT.COLOR_*), owned by the display. */
	public static Color getColor(int systemColorID) {
		return getDisplay().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		return getColor(new RGB(r, g, b));
	}

	public static Color getColor(RGB rgb) {
		Color color = colorMap.get(rgb);
		if (color == null || color.isDisposed()) {
			color = new Color(getDisplay(), rgb);
			colorMap.put(rgb, color);
		}
		return color;
	}

	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = fontMap.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), new FontData(name, height, style));
			fontMap.put(key, font);
		}
		return font;
	}

	/** Frees the cached colours and fonts; later calls create fresh ones. */
	public static void dispose() {
		for (Color color : colorMap.values()) {
			color.dispose();
		}
		colorMap.clear();
		for (Font font : fontMap.values()) {
			if (!font.isDisposed()) {
				font.dispose();
			}
		}
		fontMap.clear();
	}
}
