/*
 * Reads the K record's values straight from its bytes on every call, through the inherited
 * getText, getWord and getBytes helpers at the fixed offsets declared below; nothing is cached.
 * The save field count at byte 22 drives the variable part: getSaveFieldDescriptions walks that
 * many 8-byte descriptors from byte 50, and getSaveFieldBuffer starts right after them and reads
 * getSaveFieldBufferLength bytes. toString joins the header values into a multi-line summary.
 */
package com.welbenex.viewj.vform;

/**
 * Wrapper for record type K (forms file globals, save field descriptions and initial values).
 * Layout: id 1 byte, head form name 15 bytes, then 16-bit words from byte 16 (see the offsets
 * below), the save field descriptions (8 bytes each) and the save field buffer.
 */
public class KVFormRecord extends VFormRecord {
	static final int HEAD_FORM_NAME_START = 1;
	static final int HEAD_FORM_NAME_LEN = 15;
	/**
	 * The header values are 16-bit words two bytes apart, from byte 16 up to byte 48, so
	 * SAVE_FIELDS_START at 50 is the first byte after them.
	 */
	static final int ERROR_ENH = 16;
	static final int WINDOW_ENH = 18;
	static final int WINDOW_LINE = 20;
	static final int NUM_SAVE_FIELDS = 22;
	static final int MAX_FIELDS = 24;
	static final int MAX_FIELD_NUMBER = 26;
	static final int LARGEST_FORM_LENGTH = 28;
	static final int LARGEST_DATA_BUFFER = 30;
	static final int LARGEST_INPUT_BUFFER = 32;
	static final int SAVE_FIELD_BUFFER_LENGTH = 34;
	static final int VERSION_CALENDAR = 36;
	static final int VERSION_CLOCK = 38;
	static final int NUM_FK_LABELS = 40;
	static final int MAX_LINES = 42;
	static final int NUM_FORMS = 44;
	static final int LANGUAGE_ID = 46;
	static final int FORMS_FILE_VERSION = 48;
	/** Save field descriptions: length, buffer position (words), data type, decimals (bytes), edit flags (word). */
	static final int SAVE_FIELDS_START = 50;
	/**
	 * Within a descriptor, bytes 0-1 hold the length, 2-3 the buffer position, 4 the data type, 5
	 * the decimal places and 6-7 the edit flags.
	 */
	static final int SAVE_FIELD_DESC_LEN = 8;

	public KVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}

	public String getHeadFormName() {
		return getText(HEAD_FORM_NAME_START, HEAD_FORM_NAME_LEN);
	}

	public int getErrorEnhancementChar() {
		// The mask keeps only the low byte of the word; toString prints that byte as a character.
		return getWord(ERROR_ENH) & 0xFF;
	}

	public int getWindowEnhancementChar() {
		return getWord(WINDOW_ENH) & 0xFF;
	}

	/**
	 * @return the line of the status window, 255 if there is none.
	 */
	public int getWindowLineNumber() {
		return getWord(WINDOW_LINE) & 0xFF;
	}

	public int getNumSaveFields() {
		return getWord(NUM_SAVE_FIELDS);
	}

	public int getMaxFields() {
		return getWord(MAX_FIELDS);
	}

	public int getMaxFieldNumber() {
		return getWord(MAX_FIELD_NUMBER);
	}

	public int getLargestFormLength() {
		return getWord(LARGEST_FORM_LENGTH);
	}

	public int getLargestDataBufferLength() {
		return getWord(LARGEST_DATA_BUFFER);
	}

	public int getLargestInputBufferLength() {
		return getWord(LARGEST_INPUT_BUFFER);
	}

	public int getSaveFieldBufferLength() {
		return getWord(SAVE_FIELD_BUFFER_LENGTH);
	}

	public int getVersionCalendar() {
		return getWord(VERSION_CALENDAR);
	}

	public int getVersionClock() {
		return getWord(VERSION_CLOCK);
	}

	public int getNumberOfFunctionKeyLabels() {
		return getWord(NUM_FK_LABELS);
	}

	public int getMaxLinesInAnyForm() {
		return getWord(MAX_LINES);
	}

	public int getNumberOfForms() {
		return getWord(NUM_FORMS);
	}

	public int getFormsFileLanguageID() {
		return getWord(LANGUAGE_ID);
	}

	public int getFormsFileVersion() {
		return getWord(FORMS_FILE_VERSION);
	}

	public SaveFieldDescription[] getSaveFieldDescriptions() {
		// A negative count is treated as 0, which gives an empty array.
		int n = Math.max(0, getNumSaveFields());
		SaveFieldDescription[] sfd = new SaveFieldDescription[n];
		for (int i = 0; i < n; ++i) {
			// For example, descriptor i = 2 starts at 50 + 2 * 8 = 66. Its type is at byte 70, its
			// decimals at 71 and its flags word at 72.
			int p = SAVE_FIELDS_START + i * SAVE_FIELD_DESC_LEN;
			byte[] d = getBytes(p, SAVE_FIELD_DESC_LEN);
			// If getBytes returns fewer than 8 bytes, the length checks stop an index error, and a
			// missing type or decimals byte becomes 0.
			int type = d.length > 4 ? d[4] & 0xFF : 0;
			int decimals = d.length > 5 ? d[5] & 0xFF : 0;
			sfd[i] = new SaveFieldDescription(getWord(p), getWord(p + 2), type, decimals, getWord(p + 6));
		}
		return sfd;
	}

	public byte[] getSaveFieldBuffer() {
		// The buffer begins right after the last descriptor. With 3 save fields it starts at 50 +
		// 3 * 8 = 74; with a count of 0 or less it starts at 50.
		int start = SAVE_FIELDS_START + Math.max(0, getNumSaveFields()) * SAVE_FIELD_DESC_LEN;
		return getBytes(start, getSaveFieldBufferLength());
	}

	public String toString() {
		// The platform line separator is used, so the text breaks lines the way the running system
		// does.
		String cr = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("Record ID: K").append(cr);
		sb.append("Head form: ").append(getHeadFormName()).append(cr);
		sb.append("Forms: ").append(getNumberOfForms()).append(", max fields: ").append(getMaxFields())
				.append(", max field number: ").append(getMaxFieldNumber()).append(cr);
		sb.append("Largest form/data buffer/input buffer: ").append(getLargestFormLength()).append('/')
				.append(getLargestDataBufferLength()).append('/').append(getLargestInputBufferLength()).append(cr);
		sb.append("Window line: ").append(getWindowLineNumber()).append(", error enhancement: ")
				.append((char) getErrorEnhancementChar()).append(", window enhancement: ")
				.append((char) getWindowEnhancementChar()).append(cr);
		sb.append("Language: ").append(getFormsFileLanguageID()).append(", version: ").append(getFormsFileVersion())
				.append(", function key labels: ").append(getNumberOfFunctionKeyLabels()).append(cr);
		sb.append("Save fields: ").append(getNumSaveFields()).append(cr);
		return sb.toString();
	}
}
