package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

/**
 * An HP 3000 32-bit REAL at an offset inside another item: sign bit, 9-bit exponent biased by 256,
 * 22-bit fraction with a hidden leading 1 (value = 1.f * 2^(e-256)); all zero bits are 0.0.
 */
public class MPERealDatatype extends MPEBinaryDatatype {
	private static final int FRACTION_BITS = 22;

	public MPERealDatatype(IDatatype buffer, int offset) {
		super(buffer, offset, 4);
	}

	/**
	 * @return the value of the bits of an HP 3000 floating point number with the given fraction
	 *         width (22 for REAL, 54 for LONG).
	 */
	public static double decode(long bits, int fractionBits) {
		// For REAL, the fraction is bits 0 to 21, the exponent bits 22 to 30 and the sign bit 31.
		long fraction = bits & ((1L << fractionBits) - 1);
		int exponent = (int) ((bits >>> fractionBits) & 0x1FF);
		boolean negative = ((bits >>> (fractionBits + 9)) & 1) != 0;
		// A set sign bit alone, with zero exponent and fraction, also reads as 0.0.
		if (exponent == 0 && fraction == 0) {
			return 0.0;
		}
		double mantissa = 1.0 + (double) fraction / (double) (1L << fractionBits);
		// Exponent 257 with fraction 0 is 2.0; exponent 256 with the top fraction bit set is 1.5.
		double v = Math.scalb(mantissa, exponent - 256);
		return negative ? -v : v;
	}

	/**
	 * @return the bits of an HP 3000 floating point number (values out of range are clamped to
	 *         the largest exponent, tiny values become 0).
	 */
	public static long encode(double value, int fractionBits) {
		if (value == 0.0 || Double.isNaN(value)) {
			return 0L;
		}
		long sign = value < 0 ? 1L : 0L;
		double a = Math.abs(value);
		// getExponent gives floor(log2), so the mantissa is in [1, 2): 6.0 has e 2, mantissa 1.5
		// and stored exponent 258.
		int e = Math.getExponent(a);
		double mantissa = a / Math.scalb(1.0, e);
		long fraction = Math.round((mantissa - 1.0) * (1L << fractionBits));
		// Rounding can lift the mantissa to 2.0, which carries into the exponent.
		if (fraction >= (1L << fractionBits)) {
			fraction = 0;
			++e;
		}
		int exponent = e + 256;
		// Values below 2^-255, subnormal doubles included, encode as 0.
		if (exponent <= 0) {
			return 0L;
		}
		// Infinity and values too large get the largest exponent and an all-ones fraction.
		if (exponent > 0x1FF) {
			exponent = 0x1FF;
			fraction = (1L << fractionBits) - 1;
		}
		return (sign << (fractionBits + 9)) | ((long) exponent << fractionBits) | fraction;
	}

	public double toDouble() {
		// The mask drops the sign extension from getBits, leaving the 32 stored bits.
		return decode(getBits() & 0xFFFFFFFFL, FRACTION_BITS);
	}

	public void fromDouble(double value) {
		setBits(encode(value, FRACTION_BITS));
	}

	@Override
	public int toInt() {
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
