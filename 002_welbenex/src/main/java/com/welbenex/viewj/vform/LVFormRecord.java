package com.welbenex.viewj.vform;

/**
 * Wrapper for record type L (one form for one terminal type). Layout: id 1 byte, form name 15,
 * terminal name 8 at byte 16, next form name 15 at byte 24, 16-bit words from byte 40 (see the
 * offsets below), then the field descriptions in screen order (18 bytes each), the screen order of
 * each field number (one word per field number), the processing spec code, the screen text and
 * the initial values buffer.
 */
public class LVFormRecord extends VFormRecord {
	/**
	 * Offsets count from the record id at byte 0. The form name spans 1-15 and the terminal name
	 * 16-23. The next form name reuses NAME_LEN and spans 24-38, and byte 39 is not read.
	 */
	static final int FORM_NAME_START = 1;
	static final int NAME_LEN = 15;
	static final int TERMINAL_NAME_START = 16;
	static final int TERMINAL_NAME_LEN = 8;
	static final int NEXT_FORM_NAME_START = 24;
	static final int FORM_NUMBER = 40;
	static final int NUM_FIELDS = 42;
	static final int HIGHEST_FIELD_NUMBER = 44;
	static final int NUM_LINES = 46;
	static final int DATA_BUFFER_LENGTH = 48;
	static final int REPEAT_OPTION = 50;
	static final int NEXT_FORM_OPTION = 52;
	static final int INIT_INDEX = 54;
	static final int FIELD_INDEX = 56;
	static final int FINISH_INDEX = 58;
	static final int CODE_LENGTH = 60;
	static final int SCREEN_LENGTH = 62;
	static final int INIT_VALUES_LENGTH = 64;
	/**
	 * Field description: field number, row, column, length, data buffer position, initial value
	 * position and length (words), data type, decimal places, field type and one unused byte.
	 */
	static final int FIELDS_START = 66;
	static final int FIELD_DESC_LEN = 18;

	public LVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}

	public String getFormName() {
		return getText(FORM_NAME_START, NAME_LEN);
	}

	public String getTerminalName() {
		return getText(TERMINAL_NAME_START, TERMINAL_NAME_LEN);
	}

	public String getNextFormName() {
		return getText(NEXT_FORM_NAME_START, NAME_LEN);
	}

	public int getFormNumber() {
		return getWord(FORM_NUMBER);
	}

	public int getNumberOfFields() {
		return getWord(NUM_FIELDS);
	}

	public int getHighestFieldNumber() {
		return getWord(HIGHEST_FIELD_NUMBER);
	}

	public int getNumberOfLines() {
		return getWord(NUM_LINES);
	}

	public int getDataBufferLength() {
		return getWord(DATA_BUFFER_LENGTH);
	}

	/**
	 * @return repeat option: 0 N(one), 1 A(ppend), 2 R(epeat).
	 */
	public int getCurrentFormOptionNumber() {
		return getWord(REPEAT_OPTION);
	}

	/**
	 * @return next form option: 0 C(lear), 1 A(ppend), 2 F(reeze).
	 */
	public int getNextFormOptionNumber() {
		return getWord(NEXT_FORM_OPTION);
	}

	public int getIndexIntoINITPhaseCodeRecord() {
		return getWord(INIT_INDEX);
	}

	public int getIndexIntoFIELDPhaseCodeRecord() {
		return getWord(FIELD_INDEX);
	}

	public int getIndexIntoFINISHPhaseCodeRecord() {
		return getWord(FINISH_INDEX);
	}

	/**
	 * Each section starts where the previous one ends, so a wrong count word shifts every later
	 * section. Example: 4 fields put the screen orders at 66 + 4 * 18 = 138.
	 */
	private int getScreenOrdersStart() {
		return FIELDS_START + Math.max(0, getNumberOfFields()) * FIELD_DESC_LEN;
	}

	private int getCodeStart() {
		// This section holds one word per field number up to the highest, not one per field.
		// Example: a highest field number of 6 takes 12 bytes even if the form has only 4 fields.
		return getScreenOrdersStart() + Math.max(0, getHighestFieldNumber()) * 2;
	}

	private int getScreenStart() {
		// Negative length words are clamped to 0 so that a bad word cannot move a later start
		// backwards.
		return getCodeStart() + Math.max(0, getWord(CODE_LENGTH));
	}

	private int getInitialValuesStart() {
		return getScreenStart() + Math.max(0, getWord(SCREEN_LENGTH));
	}

	public byte[] getCode() {
		// A length of 0 or less gives an empty array, and a length past the record end is cut
		// there.
		return getBytes(getCodeStart(), getWord(CODE_LENGTH));
	}

	public byte[] getScreen() {
		return getBytes(getScreenStart(), getWord(SCREEN_LENGTH));
	}

	public byte[] getInitialValuesBuffer() {
		return getBytes(getInitialValuesStart(), getWord(INIT_VALUES_LENGTH));
	}

	public FieldDescription[] getFieldDescriptions() {
		int n = Math.max(0, getNumberOfFields());
		FieldDescription[] fd = new FieldDescription[n];
		for (int i = 0; i < n; ++i) {
			int p = FIELDS_START + i * FIELD_DESC_LEN;
			// Bytes 14-16 hold data type, decimal places and field type, and byte 17 is not read.
			// Bytes missing from a record that is too short read as 0, just as missing words do.
			byte[] d = getBytes(p + 14, 3);
			fd[i] = new FieldDescription(getWord(p), getWord(p + 2), getWord(p + 4), getWord(p + 6),
					getWord(p + 8), getWord(p + 10), getWord(p + 12),
					d.length > 0 ? d[0] & 0xFF : 0, d.length > 1 ? d[1] & 0xFF : 0, d.length > 2 ? d[2] & 0xFF : 0);
		}
		return fd;
	}

	/**
	 * @return the screen order of each field, indexed by field number - 1.
	 */
	public int[] getFieldScreenOrders() {
		// Example: with a highest field number of 5 the array has 5 entries, and the entry for
		// field number 5 is orders[4]. A negative word gives an empty array.
		int n = Math.max(0, getHighestFieldNumber());
		int[] orders = new int[n];
		int p = getScreenOrdersStart();
		for (int i = 0; i < n; ++i) {
			orders[i] = getWord(p + 2 * i);
		}
		return orders;
	}

	public String toString() {
		String cr = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("Record ID: L").append(cr);
		sb.append("Form name: ").append(getFormName()).append(" (number ").append(getFormNumber())
				.append("), terminal: ").append(getTerminalName()).append(cr);
		sb.append("Next form: ").append(getNextFormName()).append(", repeat option: ")
				.append(getCurrentFormOptionNumber()).append(", next form option: ").append(getNextFormOptionNumber())
				.append(cr);
		sb.append("Lines: ").append(getNumberOfLines()).append(", data buffer length: ")
				.append(getDataBufferLength()).append(cr);
		FieldDescription[] fd = getFieldDescriptions();
		for (int i = 0; i < fd.length; ++i) {
			sb.append("  ").append(fd[i]).append(cr);
		}
		// ESC bytes are shown as <ESC> so that terminal escape sequences in the screen text print
		// as text instead of acting on the output.
		String screen = VFormReader.getStringFromByteArray(getScreen());
		sb.append("Screen:").append(cr).append(screen.replace("\033", "<ESC>")).append(cr);
		return sb.toString();
	}
}
