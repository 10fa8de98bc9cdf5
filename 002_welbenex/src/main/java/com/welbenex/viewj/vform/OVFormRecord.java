package com.welbenex.viewj.vform;

/**
 * Wrapper for record type O (a numbered message of a form). Layout: id 1 byte, form name 15,
 * message number word at byte 16, text length word at byte 18, text from byte 20.
 */
public class OVFormRecord extends VFormRecord {
	static final int FORM_NAME_START = 1;
	static final int NAME_LEN = 15;
	static final int MESSAGE_NUMBER = 16;
	static final int MESSAGE_LENGTH = 18;
	static final int MESSAGE_START = 20;

	public OVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}

	public String getFormName() {
		return getText(FORM_NAME_START, NAME_LEN);
	}

	public int getMessageNumber() {
		return getWord(MESSAGE_NUMBER);
	}

	public String getMessage() {
		// A negative length word is treated as 0. A length past the record end is cut there, so
		// the text can be shorter than the length word says.
		return getText(MESSAGE_START, Math.max(0, getWord(MESSAGE_LENGTH)));
	}

	public String toString() {
		return "Record ID: O" + System.getProperty("line.separator") + "Form name: " + getFormName()
				+ System.getProperty("line.separator") + "Message " + getMessageNumber() + ": " + getMessage();
	}
}
