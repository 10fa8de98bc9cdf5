/*
 * Reads and writes packed-decimal items in the shared storage block: decode joins every nibble but
 * the last into a digit string and applies the sign nibble, while encode pads or cuts the
 * magnitude to the available nibbles and writes the sign last.
 */
package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * COMP-3 / PACKED-DECIMAL: two digits a byte, the last nibble the sign (C plus, D minus, F
 * unsigned; B is read as minus too).
 */
public class PackedDecimalI extends BignumType {

	public PackedDecimalI() {
	}

	@Override
	int defaultDigits(int len) {
		return len * 2 - 1;
	}

	@Override
	BigInteger decode() {
		byte[] b = getBytes();
		if (b.length == 0) {
			return BigInteger.ZERO;
		}
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			int hi = (b[i] >> 4) & 0xF;
			int lo = b[i] & 0xF;
			// A nibble above 9 in a digit position is read as 0.
			sb.append((char) ('0' + (hi > 9 ? 0 : hi)));
			if (i < b.length - 1) {
				sb.append((char) ('0' + (lo > 9 ? 0 : lo)));
			}
		}
		BigInteger v = new BigInteger(sb.toString());
		int sign = b[b.length - 1] & 0xF;
		return sign == 0xD || sign == 0xB ? v.negate() : v;
	}

	@Override
	void encode(BigInteger unscaled) {
		int n = avail();
		String s = unscaled.abs().toString();
		int nibbles = n * 2 - 1;
		StringBuilder sb = new StringBuilder(nibbles);
		for (int i = s.length(); i < nibbles; i++) {
			sb.append('0');
		}
		sb.append(s);
		// Only the rightmost digits are kept: with 3 bytes (5 digits), signed 123456 is stored as
		// bytes 23 45 6C.
		String d = sb.substring(sb.length() - nibbles);
		int sign = !isSigned() ? 0xF : unscaled.signum() < 0 ? 0xD : 0xC;
		for (int i = 0; i < n; i++) {
			int hi = d.charAt(2 * i) - '0';
			int lo = 2 * i + 1 < nibbles ? d.charAt(2 * i + 1) - '0' : sign;
			memory.bytes[offset + i] = (byte) ((hi << 4) | lo);
		}
	}
}
