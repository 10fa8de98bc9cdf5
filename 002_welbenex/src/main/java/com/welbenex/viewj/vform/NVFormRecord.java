package com.welbenex.viewj.vform;

/**
 * Wrapper for record type N (save field names). Layout: id 1 byte, 15 unused, count word at byte
 * 16, then one 16-byte slot per save field (name in 15 bytes), in K record order.
 */
public class NVFormRecord extends VFormRecord {
	static final int COUNT = 16;
	static final int NAMES_START = 18;
	static final int NAME_LEN = 15;
	static final int NAME_SLOT_LEN = 16;

	public NVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}

	public String[] getSaveFieldNames() {
		// This is the same slot layout as the M record, and a negative count gives no names.
		int n = Math.max(0, getWord(COUNT));
		String[] names = new String[n];
		for (int i = 0; i < n; ++i) {
			// Example: index 1 is read from bytes 34 to 48 and then trimmed.
			names[i] = getText(NAMES_START + i * NAME_SLOT_LEN, NAME_LEN).trim();
		}
		return names;
	}

	public String toString() {
		return "Record ID: N" + System.getProperty("line.separator") + "Save field names: "
				+ String.join(", ", getSaveFieldNames());
	}
}
