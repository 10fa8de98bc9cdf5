package com.welbenex.ecs.exec;

/**
 * Zoned decimal with the ASCII sign convention (see {@link Display}).
 */
public class DisplayP extends Display {

	public DisplayP() {
	}

	/** The value as a signed zoned item just wide enough for its digits. */
	public DisplayP(long value) {
		// Writes the same bytes as Display, e.g. -12 is stored as '1','r'.
		super(value);
	}
}
