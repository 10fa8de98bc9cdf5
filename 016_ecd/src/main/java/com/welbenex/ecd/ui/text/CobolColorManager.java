/*
 * Caches one SWT Color per RGB on the default display and maps the CobolTextTools color keys to
 * fixed RGB values. getColor(String) resolves the key, then uses the RGB cache. dispose frees
 * every cached color and empties the cache, so later calls create fresh ones.
 */
package com.welbenex.ecd.ui.text;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Creates each color once and disposes them all together.
 */
class CobolColorManager implements IColorManager {

	private final Map<RGB, Color> colors = new HashMap<RGB, Color>();
	/**
	 * A key not listed here makes getColor(String) return null.
	 */
	private final Map<String, RGB> keys = new HashMap<String, RGB>();

	CobolColorManager() {
		keys.put(CobolTextTools.COLOR_KEYWORD, new RGB(127, 0, 85));
		keys.put(CobolTextTools.COLOR_COMMENT, new RGB(63, 127, 95));
		keys.put(CobolTextTools.COLOR_STRING, new RGB(42, 0, 255));
		keys.put(CobolTextTools.COLOR_NUMBER, new RGB(0, 0, 192));
		keys.put(CobolTextTools.COLOR_IGNORE, new RGB(160, 160, 160));
		keys.put(CobolTextTools.COLOR_DEFAULT, new RGB(0, 0, 0));
	}

	/**
	 * Synchronized so concurrent callers cannot create two Colors for the same RGB.
	 */
	public synchronized Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = new Color(Display.getDefault(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}

	public Color getColor(String key) {
		RGB rgb = keys.get(key);
		return rgb == null ? null : getColor(rgb);
	}

	public synchronized void dispose() {
		for (Color c : colors.values()) {
			c.dispose();
		}
		colors.clear();
	}
}
