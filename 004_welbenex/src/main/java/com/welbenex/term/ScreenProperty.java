package com.welbenex.term;

import java.awt.Color;

/**
 * The terminal's colour palette: the int colours of {@link ScreenHandler} (16 CGA colours, 0 black,
 * 2 green, 3 turquoise, 4 red, 6 yellow, 7 white, 9 blue, 13 pink, 15 bright white).
 */
public class ScreenProperty {
	private static final Color[] PALETTE = {
		new Color(0, 0, 0), new Color(0, 0, 170), new Color(0, 170, 0), new Color(0, 170, 170),
		new Color(170, 0, 0), new Color(170, 0, 170), new Color(170, 170, 0), new Color(170, 170, 170),
		new Color(85, 85, 85), new Color(85, 85, 255), new Color(85, 255, 85), new Color(85, 255, 255),
		new Color(255, 85, 85), new Color(255, 85, 255), new Color(255, 255, 85), new Color(255, 255, 255)
	};

	private ScreenProperty() {
	}

	public static Color getColorObject(int paletteIndex) {
		// Masking with 15 maps any int onto the 16 entries: 17 gives entry 1, -1 gives entry 15.
		return PALETTE[paletteIndex & 15];
	}

	/**
	 * @return the palette index of the colour nearest to c.
	 */
	public static int getColorIndex(Color c) {
		// Uses squared RGB distance, and on a tie the lower index wins. For (180,180,180), entry 7
		// is nearest at distance 300.
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < PALETTE.length; ++i) {
			int dr = PALETTE[i].getRed() - c.getRed();
			int dg = PALETTE[i].getGreen() - c.getGreen();
			int db = PALETTE[i].getBlue() - c.getBlue();
			int d = dr * dr + dg * dg + db * db;
			if (d < bestDistance) {
				bestDistance = d;
				best = i;
			}
		}
		return best;
	}
}
