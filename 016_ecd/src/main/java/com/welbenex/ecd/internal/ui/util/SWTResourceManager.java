package com.welbenex.ecd.internal.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * Cache of fonts created by name, size and style; each font is made once and shared.
 */
public class SWTResourceManager {

	private static final Map<String, Font> fontMap = new HashMap<String, Font>();

	private SWTResourceManager() {
	}

	/**
	 * Returns the font of the given name, height and style (SWT.NORMAL, SWT.BOLD, SWT.ITALIC).
	 */
	public static synchronized Font getFont(String name, int height, int style) {
		// Example key "Courier|10|1". The separator keeps name and height apart, so "A1" at 0 and
		// "A" at 10 get different keys.
		String key = name + '|' + height + '|' + style;
		Font font = fontMap.get(key);
		// A cached font that was disposed elsewhere is created again; fonts are never disposed
		// here.
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getDefault(), new FontData(name, height, style));
			fontMap.put(key, font);
		}
		return font;
	}
}
