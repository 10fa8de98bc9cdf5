package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

import java.nio.charset.StandardCharsets;

/**
 * A fixed-length byte buffer (a PIC X item): text is one char per byte (ISO-8859-1), padded with
 * blanks.
 */
public class StringDatatype implements IDatatype {
	private final byte[] data;

	public StringDatatype(int length) {
		// A negative length gives an empty buffer; a new buffer is all blanks.
		data = new byte[Math.max(0, length)];
		java.util.Arrays.fill(data, (byte) ' ');
	}

	@Override
	public int getLength() {
		return data.length;
	}

	@Override
	public String toText() {
		return new String(data, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void fromText(String text) {
		if (text == null) {
			text = "";
		}
		for (int i = 0; i < data.length; ++i) {
			// Each char keeps only its low 8 bits, matching ISO-8859-1 for U+0000 to U+00FF; text
			// past the length is cut, shorter text is blank-padded.
			data[i] = (i < text.length()) ? (byte) text.charAt(i) : (byte) ' ';
		}
	}

	/**
	 * @return the value of the text (blanks ignored), 0 if it is not a number.
	 */
	@Override
	public int toInt() {
		try {
			// Any text that is not a whole int, such as "12 34" or "1.5", reads as 0.
			return Integer.parseInt(toText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Writes the value right-justified with leading zeros (a PIC 9 item).
	 */
	@Override
	public void fromInt(int value) {
		// The sign is dropped and only the rightmost digits fit: -123 in 2 bytes writes "23".
		String s = Integer.toString(Math.abs(value));
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < data.length; ++i) {
			sb.append('0');
		}
		sb.append(s);
		String t = sb.toString();
		fromText(t.substring(t.length() - data.length));
	}

	@Override
	public byte[] toByteArray() {
		// A copy, so changes by the caller do not reach the buffer.
		return data.clone();
	}

	/**
	 * Copies the buffer into dst at offset, at most length bytes.
	 */
	@Override
	public void toByteArray(byte[] dst, int offset, int length) {
		System.arraycopy(data, 0, dst, offset, Math.min(length, data.length));
	}

	/**
	 * Fills the buffer from src at offset, at most length bytes.
	 */
	@Override
	public void fromByteArray(byte[] src, int offset, int length) {
		// Bytes past length or the buffer size are left unchanged.
		System.arraycopy(src, offset, data, 0, Math.min(length, data.length));
	}

	@Override
	public Object[] getElements() {
		return new Object[] { this };
	}
}
