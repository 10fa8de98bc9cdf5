package com.welbenex.viewj.vform;

/**
 * Wrapper for record type M (field names of a form). Layout: id 1 byte, form name 15, count word
 * at byte 16, then one 16-byte slot per field (name in 15 bytes), in field description order.
 */
public class MVFormRecord extends VFormRecord {
	static final int FORM_NAME_START = 1;
	static final int NAME_LEN = 15;
	static final int COUNT = 16;
	static final int NAMES_START = 18;
	static final int NAME_SLOT_LEN = 16;

	public MVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}

	public String getFormName() {
		return getText(FORM_NAME_START, NAME_LEN);
	}

	public String[] getFieldNames() {
		// A negative count word reads as no names.
		int n = Math.max(0, getWord(COUNT));
		String[] names = new String[n];
		for (int i = 0; i < n; ++i) {
			// Slots are 16 bytes long but names only 15, so the last byte of each slot is skipped
			// and trim drops the padding. Example: index 2 starts at 18 + 2 * 16 = 50.
			names[i] = getText(NAMES_START + i * NAME_SLOT_LEN, NAME_LEN).trim();
		}
		return names;
	}

	public String toString() {
		return "Record ID: M" + System.getProperty("line.separator") + "Form name: " + getFormName()
				+ System.getProperty("line.separator") + "Field names: " + String.join(", ", getFieldNames());
	}
}
