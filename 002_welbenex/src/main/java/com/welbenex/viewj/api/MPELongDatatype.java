package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

/**
 * An HP 3000 64-bit LONG real at an offset inside another item: sign bit, 9-bit exponent biased by
 * 256, 54-bit fraction with a hidden leading 1.
 */
public class MPELongDatatype extends MPEBinaryDatatype {
	private static final int FRACTION_BITS = 54;

	public MPELongDatatype(IDatatype buffer, int offset) {
		super(buffer, offset, 8);
	}

	public double toDouble() {
		// The 54-bit fraction plus the hidden 1 exceeds a double's precision, so the lowest bits
		// may round.
		return MPERealDatatype.decode(getBits(), FRACTION_BITS);
	}

	public void fromDouble(double value) {
		setBits(MPERealDatatype.encode(value, FRACTION_BITS));
	}

	@Override
	public int toInt() {
		// Math.round rounds halves up: 2.5 gives 3, -2.5 gives -2.
		return (int) Math.round(toDouble());
	}

	@Override
	public void fromInt(int value) {
		fromDouble(value);
	}

	@Override
	public String toText() {
		return Double.toString(toDouble());
	}

	@Override
	public void fromText(String text) {
		fromDouble(Double.parseDouble(text.trim()));
	}
}
