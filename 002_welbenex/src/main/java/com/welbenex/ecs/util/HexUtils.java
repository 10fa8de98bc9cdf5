/*
 * Turns bytes into uppercase hex text, two digits a byte with the high nibble first, and parses
 * such text back in either letter case.
 */
package com.welbenex.ecs.util;

/**
 * Hexadecimal text to and from bytes.
 */
public final class HexUtils {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtils() {
	}

	public static String printHexBinary(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask keeps sign extension out of the index, so byte -1 gives "FF".
			sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
		}
		return sb.toString();
	}

	public static byte[] parseHexBinary(String s) {
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			// Character.digit gives -1 for a non-hex character, so one bad pair rejects the whole
			// string.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
