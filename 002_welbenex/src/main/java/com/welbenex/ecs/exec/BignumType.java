package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * A numeric data item. Values are stored with the item's scale; a value that does not fit loses
 * its extra decimal places and its high-order digits, as a COBOL MOVE does.
 */
public abstract class BignumType extends Variable {

	@Override
	boolean isNumeric() {
		return true;
	}

	boolean isSigned() {
		// An item without FLAG_NUMERIC counts as signed. With it, only FLAG_SIGNED makes the item
		// signed.
		return (flags & FLAG_NUMERIC) == 0 || (flags & FLAG_SIGNED) != 0;
	}

	/** The stored value as an unscaled integer. */
	abstract BigInteger decode();

	/** Stores an unscaled integer that already fits the item. */
	abstract void encode(BigInteger unscaled);

	@Override
	public BigDecimal getBigDecimal() {
		return new BigDecimal(decode(), scale);
	}

	@Override
	void setValue(BigDecimal value) {
		// Extra decimals are cut toward zero, not rounded: 12.349 at scale 2 gives 1234, and
		// -12.349 gives -1234.
		BigInteger unscaled = value.setScale(scale, RoundingMode.DOWN).unscaledValue();
		if (digits > 0) {
			BigInteger limit = BigInteger.TEN.pow(digits);
			// High-order digits are dropped and the sign is kept: 12345 with 4 digits becomes
			// 2345, and -12345 becomes -2345.
			BigInteger abs = unscaled.abs().mod(limit);
			unscaled = unscaled.signum() < 0 ? abs.negate() : abs;
		}
		if (!isSigned()) {
			// An unsigned item keeps only the magnitude: -5 is stored as 5.
			unscaled = unscaled.abs();
		}
		encode(unscaled);
	}

	@Override
	public void move(String text) {
		try {
			setValue(new BigDecimal(text.trim()));
		} catch (NumberFormatException e) {
			// Text that is not a number is moved as alphanumeric.
			super.move(text);
		}
	}

	@Override
	public void move(long value) {
		setValue(BigDecimal.valueOf(value));
	}

	@Override
	public void move(BigDecimal value) {
		setValue(value);
	}

	@Override
	public void fromText(String text) {
		move(text);
	}

	/** Unsigned digits, as the item shows when used as alphanumeric. */
	@Override
	byte[] displayImage() {
		String s = decode().abs().toString();
		// Padded with zeros to the digit count, keeping the low-order digits: 42 with 5 digits
		// shows 00042. With no digit count, the value's own length is used.
		int width = digits > 0 ? digits : s.length();
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(s);
		return sb.substring(sb.length() - width).getBytes(CHARSET);
	}

	/** The value as DISPLAY shows it: sign, integer digits, decimal point and decimals. */
	@Override
	public String toText() {
		BigInteger v = decode();
		String s = new String(displayImage(), CHARSET);
		// The point goes scale digits from the right: 01234 at scale 2 shows 012.34. It is left
		// out when scale exceeds the image length.
		if (scale > 0 && scale <= s.length()) {
			s = s.substring(0, s.length() - scale) + "." + s.substring(s.length() - scale);
		}
		return v.signum() < 0 ? "-" + s : s;
	}
}
