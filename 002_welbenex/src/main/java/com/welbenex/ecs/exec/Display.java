package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * Zoned decimal (numeric DISPLAY): one digit a byte, the sign carried by the last byte. Written
 * with the ASCII sign convention: a plus or unsigned last digit is the plain digit, a minus one is
 * 0x70 + digit ('p'..'y'). Read also accepts the host overpunch characters ('{', 'A'..'I' plus;
 * '}', 'J'..'R' minus); spaces count as zeros.
 */
public class Display extends BignumType {

	public Display() {
	}

	/** An item just wide enough for the value, signed. */
	Display(long value) {
		// The width is the digit count of the absolute value, e.g. -1234 gives a 4-byte item.
		String s = Long.toString(Math.abs(value));
		bindStandalone(s.length());
		setValue(java.math.BigDecimal.valueOf(value));
	}

	void bindStandalone(int len) {
		memory = declMemory = new Memory(new byte[len]);
		length = len;
		digits = len;
		flags = FLAG_NUMERIC | FLAG_SIGNED;
	}

	@Override
	BigInteger decode() {
		byte[] b = getBytes();
		// A zero-length item reads as zero.
		if (b.length == 0) {
			return BigInteger.ZERO;
		}
		StringBuilder sb = new StringBuilder(b.length);
		boolean negative = false;
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xFF;
			int d;
			if (c >= '0' && c <= '9') {
				d = c - '0';
			} else if (i == b.length - 1 && c >= 0x70 && c <= 0x79) {
				d = c - 0x70;
				negative = true;
			} else if (i == b.length - 1 && c == '{') {
				d = 0;
			} else if (i == b.length - 1 && c >= 'A' && c <= 'I') {
				d = c - 'A' + 1;
			} else if (i == b.length - 1 && c == '}') {
				d = 0;
				negative = true;
			} else if (i == b.length - 1 && c >= 'J' && c <= 'R') {
				d = c - 'J' + 1;
				negative = true;
			} else if (c == ' ') {
				d = 0;
			} else {
				// Other bytes keep their low nibble, and a nibble above 9 reads as 0, e.g. 0xF3
				// gives 3 and 0x3C gives 0.
				d = c & 0x0F;
				d = d > 9 ? 0 : d;
			}
			sb.append((char) ('0' + d));
		}
		BigInteger v = new BigInteger(sb.toString());
		// A minus sign is dropped when the item is unsigned.
		return negative && isSigned() ? v.negate() : v;
	}

	@Override
	void encode(BigInteger unscaled) {
		byte[] digitsImage = displayImageOf(unscaled);
		int n = avail();
		// Only the rightmost n digits are kept, so 12345 in a 3-byte item stores "345".
		System.arraycopy(digitsImage, digitsImage.length - n, memory.bytes, offset, n);
		// The sign is applied after the copy by rewriting the last byte, e.g. -7 becomes 0x77
		// ('w').
		if (n > 0 && isSigned()) {
			int d = memory.bytes[offset + n - 1] - '0';
			memory.bytes[offset + n - 1] = signedLastDigit(d, unscaled.signum() < 0);
		}
	}

	/** The last byte of a signed item. */
	byte signedLastDigit(int digit, boolean negative) {
		return (byte) (negative ? 0x70 + digit : '0' + digit);
	}

	private byte[] displayImageOf(BigInteger unscaled) {
		String s = unscaled.abs().toString();
		// At least one digit, so a zero-length item still gets a valid image and the copy start
		// stays in range.
		int width = Math.max(avail(), 1);
		StringBuilder sb = new StringBuilder(width);
		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}
		sb.append(s);
		return sb.substring(sb.length() - width).getBytes(CHARSET);
	}
}
