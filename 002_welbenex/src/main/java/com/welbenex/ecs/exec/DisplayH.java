package com.welbenex.ecs.exec;

/**
 * Zoned decimal with the host overpunch sign: the last digit of a signed item is written as
 * '{', 'A'..'I' when plus and '}', 'J'..'R' when minus.
 */
public class DisplayH extends Display {

	public DisplayH() {
	}

	/** The value as a signed zoned item just wide enough for its digits. */
	public DisplayH(long value) {
		super(value);
	}

	@Override
	byte signedLastDigit(int digit, boolean negative) {
		if (negative) {
			// E.g. -125 ends in 'N' and +125 in 'E'; Display.decode reads both back.
			return (byte) (digit == 0 ? '}' : 'J' + digit - 1);
		}
		return (byte) (digit == 0 ? '{' : 'A' + digit - 1);
	}
}
