package com.welbenex.viewj.vform;

/**
 * A record of a VPLUS forms file: the raw bytes after the record's length word. The first byte is
 * the record type letter; subclasses give access to the fields of the record types callers read.
 */
public class VFormRecord {
	/**
	 * The array may be null, and every accessor checks for that. The array passed in is kept as it
	 * is, not copied.
	 */
	protected byte[] bytes;

	public VFormRecord() {
		this.bytes = null;
	}

	public VFormRecord(byte[] recordBytes) {
		this.bytes = recordBytes;
	}

	public void setRecordBytes(byte[] recordBytes) {
		this.bytes = recordBytes;
	}

	/**
	 * Big-endian signed 16-bit word at a byte offset, 0 when the record is shorter.
	 */
	protected int getWord(int offset) {
		// Reading past the end yields 0 rather than an exception, so a record that is too short
		// reads as zero counts and zero lengths.
		if (bytes == null || offset + 2 > bytes.length) {
			return 0;
		}
		return VFormReader.getInteger(bytes, offset);
	}

	/**
	 * Text at a byte offset, one char per byte, cut at the end of the record.
	 */
	protected String getText(int offset, int length) {
		if (bytes == null || offset >= bytes.length) {
			return "";
		}
		// Example: offset 10 and length 15 on a 20-byte record give 10 chars.
		if (offset + length > bytes.length) {
			length = bytes.length - offset;
		}
		return VFormReader.getStringFromByteArray(bytes, offset, length);
	}

	/**
	 * Bytes at an offset, cut at the end of the record.
	 */
	protected byte[] getBytes(int offset, int length) {
		// The result is always a fresh array and never null, so callers may change it freely.
		if (bytes == null || offset >= bytes.length || length <= 0) {
			return new byte[0];
		}
		if (offset + length > bytes.length) {
			length = bytes.length - offset;
		}
		byte[] b = new byte[length];
		System.arraycopy(bytes, offset, b, 0, length);
		return b;
	}

	public String toString() {
		if (bytes == null) {
			return "Record (empty)";
		}
		String cr = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("Record type: ").append(bytes.length > 0 ? (char) (bytes[0] & 0xFF) : ' ');
		sb.append(", length: ").append(bytes.length).append(cr);
		for (int i = 0; i < bytes.length; i += 16) {
			StringBuilder text = new StringBuilder();
			for (int j = i; j < i + 16; ++j) {
				if (j < bytes.length) {
					int b = bytes[j] & 0xFF;
					// Each line shows 16 bytes in hex, padded with spaces on the last line. It
					// then shows the same bytes as text, with '.' for anything outside printable
					// ASCII.
					sb.append(String.format("%02x ", b));
					text.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append(cr);
		}
		return sb.toString();
	}
}
