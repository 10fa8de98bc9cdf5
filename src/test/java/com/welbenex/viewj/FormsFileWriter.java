/*
 * Collects form and field definitions through chained builder calls, then build() turns them into
 * a byte image of a forms file. Each record is stored under a 20-character space-padded key in a
 * TreeMap, so records and keys come out sorted by key. The file is a header block, one root key
 * block giving each key its record's block number, and then the records, each padded to whole
 * 512-byte blocks. Every number is written as a big-endian 16-bit word. sample() builds the
 * three-form file the forms tests open.
 */
package com.welbenex.viewj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes a small VPLUS forms file in the layout VFormReader reads: a KA header block, one key
 * block (the B-tree root) and the K, L, M, N, O and P records of the forms (record layouts as in
 * the record classes of com.welbenex.viewj.vform).
 */
public class FormsFileWriter {
	/**
	 * The block size counted in 16-bit words; BLOCK is the same size in bytes, 512.
	 */
	static final int BLOCK_WORDS = 256;
	static final int BLOCK = BLOCK_WORDS * 2;
	static final int KEY_LENGTH = 20;
	static final String ESC = "\033";

	/** Data types: 0 CHAR, 1 DMY, 2 MDY, 3 YMD, 4 DIG, 5 NUM, 6 NUMn, 7 IMPn. Kinds: 0 O, 1 D, 2 R, 3 P. */
	public static class FieldDef {
		/**
		 * The field number, which can differ from the field's screen order (its position in the
		 * form's list).
		 */
		int number;
		String name;
		/**
		 * bufferPosition is filled in by FormDef.field, not by the constructor.
		 */
		int row, column, length, bufferPosition, type, decimals, kind;
		String initialValue = "";

		public FieldDef(int number, String name, int row, int column, int length, int type, int decimals, int kind) {
			this.number = number;
			this.name = name;
			this.row = row;
			this.column = column;
			this.length = length;
			this.type = type;
			this.decimals = decimals;
			this.kind = kind;
		}

		public FieldDef initial(String value) {
			this.initialValue = value;
			return this;
		}
	}

	public static class FormDef {
		final String name;
		/**
		 * The form number is the 1-based order of the form() calls.
		 */
		final int number;
		String nextForm = "";
		/**
		 * Both options are written unchanged into the L record and stay 0 unless assigned.
		 */
		int repeatOption, nextFormOption;
		final List<FieldDef> fields = new ArrayList<FieldDef>();
		final List<String> labels = new ArrayList<String>();
		/**
		 * Keyed by message number, so a second message with the same number replaces the first.
		 */
		final TreeMap<Integer, String> messages = new TreeMap<Integer, String>();
		/**
		 * Stays null unless keyLabels() is called; a null value means no P record for this form.
		 */
		String[] keyLabels;

		FormDef(String name, int number) {
			this.name = name;
			this.number = number;
		}

		public FormDef next(String name) {
			this.nextForm = name;
			return this;
		}

		/** A label at a line and column. */
		public FormDef label(int row, int column, String text) {
			// Stored as "row:column:text"; screen() splits with limit 3, so the text may itself
			// contain colons.
			labels.add(row + ":" + column + ":" + text);
			return this;
		}

		/** Fields are added in screen order; their data buffer positions follow each other. */
		public FormDef field(FieldDef f) {
			int pos = 0;
			for (FieldDef g : fields) {
				// Each field starts where the earlier ones end; for ORDER this gives CUSTNO 0,
				// NAME 6, ODATE 26, AMOUNT 34 and NOTE 42.
				pos += g.length;
			}
			f.bufferPosition = pos;
			fields.add(f);
			return this;
		}

		public FormDef message(int number, String text) {
			messages.put(number, text);
			return this;
		}

		public FormDef keyLabels(String... labels) {
			this.keyLabels = labels;
			return this;
		}

		int bufferLength() {
			int n = 0;
			for (FieldDef f : fields) {
				n += f.length;
			}
			return n;
		}

		/** Screen text: labels, and each field as an underlined blank area. */
		String screen() {
			// The line count is the highest row used by any field or label, plus one.
			int lines = 0;
			for (FieldDef f : fields) {
				lines = Math.max(lines, f.row + 1);
			}
			for (String l : labels) {
				lines = Math.max(lines, Integer.parseInt(l.split(":", 3)[0]) + 1);
			}
			StringBuilder sb = new StringBuilder();
			for (int row = 0; row < lines; ++row) {
				// Cells are sorted by column; a field put at the same column as a label replaces
				// that label's text.
				TreeMap<Integer, String> cells = new TreeMap<Integer, String>();
				for (String l : labels) {
					String[] p = l.split(":", 3);
					if (Integer.parseInt(p[0]) == row) {
						cells.put(Integer.parseInt(p[1]), p[2]);
					}
				}
				for (FieldDef f : fields) {
					if (f.row == row) {
						cells.put(f.column, ESC + "&dD" + " ".repeat(f.length) + ESC + "&d@");
					}
				}
				int col = 0;
				for (Integer c : cells.keySet()) {
					// Spaces fill the gap up to the cell's column; overlapping cells get no filler
					// and run on.
					sb.append(" ".repeat(Math.max(0, c - col)));
					String t = cells.get(c);
					sb.append(t);
					// The escape markers take no screen columns, so they are stripped before
					// measuring; for example "Customer:" at column 2 leaves col at 11, so 3 spaces
					// come before the field at 14.
					col = c + t.replace(ESC + "&dD", "").replace(ESC + "&d@", "").length();
				}
				// Each line ends with CR LF and has no trailing spaces.
				sb.append("\r\n");
			}
			return sb.toString();
		}
	}

	private final List<FormDef> forms = new ArrayList<FormDef>();
	private String headForm;
	private String terminal = "2392A";
	private int windowLine = 22;
	private char errorEnhancement = 'I';
	private char windowEnhancement = 'H';
	private String[] defaultKeyLabels;

	public FormsFileWriter(String headForm) {
		this.headForm = headForm;
	}

	public FormDef form(String name) {
		FormDef f = new FormDef(name, forms.size() + 1);
		forms.add(f);
		return f;
	}

	public FormsFileWriter defaultKeyLabels(String... labels) {
		this.defaultKeyLabels = labels;
		return this;
	}

	// ---- record building

	private static void word(ByteArrayOutputStream out, int v) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the high byte and
		// then the low byte; bits above 16 are lost.
		out.write(v >> 8);
		out.write(v);
	}

	private static void text(ByteArrayOutputStream out, String s, int len) {
		for (int i = 0; i < len; ++i) {
			// Pads with spaces to len and cuts longer text; each char is written as its low byte.
			out.write(i < s.length() ? s.charAt(i) : ' ');
		}
	}

	private byte[] kRecord() {
		// File-wide maxima taken over all forms and fields, for the K record.
		int maxFields = 0, maxNumber = 0, largestBuffer = 0, maxLines = 0;
		for (FormDef f : forms) {
			maxFields = Math.max(maxFields, f.fields.size());
			for (FieldDef d : f.fields) {
				maxNumber = Math.max(maxNumber, d.number);
				maxLines = Math.max(maxLines, d.row + 1);
			}
			largestBuffer = Math.max(largestBuffer, f.bufferLength());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "K", 1);
		text(out, headForm, 15);
		word(out, errorEnhancement);
		word(out, windowEnhancement);
		word(out, windowLine);
		word(out, 0); // save fields
		word(out, maxFields);
		word(out, maxNumber);
		// The screen size in characters, 24 lines of 80.
		word(out, 24 * 80);
		word(out, largestBuffer);
		word(out, largestBuffer);
		word(out, 0); // save field buffer
		word(out, (125 << 9) | 100); // version date
		word(out, 1200); // version time
		word(out, 8);
		word(out, maxLines);
		word(out, forms.size());
		word(out, 0); // language
		word(out, 3); // version
		return out.toByteArray();
	}

	private byte[] lRecord(FormDef f) {
		int highest = 0;
		for (FieldDef d : f.fields) {
			highest = Math.max(highest, d.number);
		}
		// Initial values of all fields, concatenated in screen order.
		StringBuilder init = new StringBuilder();
		String screen = f.screen();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "L", 1);
		text(out, f.name, 15);
		text(out, terminal, 8);
		text(out, f.nextForm, 16);
		word(out, f.number);
		word(out, f.fields.size());
		word(out, highest);
		int lines = 0;
		for (FieldDef d : f.fields) {
			lines = Math.max(lines, d.row + 1);
		}
		word(out, lines);
		word(out, f.bufferLength());
		word(out, f.repeatOption);
		word(out, f.nextFormOption);
		word(out, 0);
		word(out, 0);
		word(out, 0);
		word(out, 0); // code length
		word(out, screen.length());
		int initLength = 0;
		for (FieldDef d : f.fields) {
			initLength += d.initialValue.length();
		}
		word(out, initLength);
		for (FieldDef d : f.fields) {
			word(out, d.number);
			word(out, d.row);
			word(out, d.column);
			word(out, d.length);
			word(out, d.bufferPosition);
			// Taken before the append, so this is the offset of this field's initial value in the
			// concatenated text.
			word(out, init.length());
			word(out, d.initialValue.length());
			out.write(d.type);
			out.write(d.decimals);
			out.write(d.kind);
			// A pad byte brings each field entry to 9 whole words.
			out.write(0);
			init.append(d.initialValue);
		}
		// Maps each field number from 1 to the highest to its 1-based screen order, writing 0 for
		// numbers no field uses.
		for (int n = 1; n <= highest; ++n) {
			int order = 0;
			for (int i = 0; i < f.fields.size(); ++i) {
				if (f.fields.get(i).number == n) {
					order = i + 1;
				}
			}
			word(out, order);
		}
		// The screen text and the initial values follow the tables, with their lengths already
		// written above.
		text(out, screen, screen.length());
		text(out, init.toString(), init.length());
		return out.toByteArray();
	}

	private static byte[] mRecord(FormDef f) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "M", 1);
		text(out, f.name, 15);
		word(out, f.fields.size());
		for (FieldDef d : f.fields) {
			// One 16-character name per field, in screen order.
			text(out, d.name, 16);
		}
		return out.toByteArray();
	}

	private static byte[] nRecord() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "N", 16);
		word(out, 0);
		return out.toByteArray();
	}

	private static byte[] oRecord(FormDef f, int number, String message) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "O", 1);
		text(out, f.name, 15);
		word(out, number);
		word(out, message.length());
		text(out, message, message.length());
		return out.toByteArray();
	}

	private static byte[] pRecord(String formName, String[] labels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		text(out, "P", 1);
		text(out, formName, 15);
		for (int i = 0; i < 8; ++i) {
			// Always writes 8 labels of 16 characters; missing or null labels become blanks, and
			// any past the eighth are ignored.
			text(out, labels != null && i < labels.length ? labels[i] : "", 16);
		}
		text(out, "00000000", 8);
		return out.toByteArray();
	}

	/** @return the file's bytes. */
	public byte[] build() {
		// Sorted keys fix the order of the records in the file and in the key block.
		TreeMap<String, byte[]> records = new TreeMap<String, byte[]>();
		records.put(key("K"), kRecord());
		records.put(key("N"), nRecord());
		// The file-wide labels are stored under the bare key "P"; a form's own labels are stored
		// under "P" plus the form name.
		records.put(key("P"), pRecord("", defaultKeyLabels));
		for (FormDef f : forms) {
			// For example, form 1 gets the key "L2392A   0001" padded to 20 characters.
			records.put(key("L" + String.format("%-8s%04d", terminal, f.number)), lRecord(f));
			records.put(key("M" + f.name), mRecord(f));
			for (Integer n : f.messages.keySet()) {
				records.put(key("O" + String.format("%-15s%04d", f.name, n)), oRecord(f, n, f.messages.get(n)));
			}
			if (f.keyLabels != null) {
				records.put(key("P" + f.name), pRecord(f.name, f.keyLabels));
			}
		}
		// Each key entry takes 2 + 20 + 2 + 2 = 26 bytes and the block has 10 bytes of framing, so
		// one block holds (512 - 10) / 26 = 19 keys; the sample uses 11.
		if (records.size() > (BLOCK - 10) / (KEY_LENGTH + 6)) {
			throw new IllegalStateException("too many records for one key block");
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// block 0: header
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// The first word holds 34 and is followed by 64 data bytes; 30, 32 and 44 hold the block
		// words, the record count and the key length.
		int headWords = 34;
		word(head, headWords);
		byte[] data = new byte[(headWords - 2) * 2];
		data[0] = 'K';
		data[1] = 'A';
		put(data, 22, 0);
		put(data, 24, 1);
		put(data, 30, BLOCK_WORDS);
		put(data, 32, records.size());
		put(data, 36, 1);
		put(data, 38, 1);
		put(data, 44, KEY_LENGTH);
		head.write(data, 0, data.length);
		block(file, head.toByteArray());
		// records from block 2, each on as many blocks as it needs
		List<Integer> recordBlocks = new ArrayList<Integer>();
		ByteArrayOutputStream recs = new ByteArrayOutputStream();
		int next = 2;
		for (byte[] r : records.values()) {
			recordBlocks.add(next);
			ByteArrayOutputStream rec = new ByteArrayOutputStream();
			// Each record is prefixed with a length word that counts itself, so it holds r.length
			// + 2.
			word(rec, r.length + 2);
			rec.write(r, 0, r.length);
			// A record longer than one block takes several, and next advances by the number of
			// blocks used.
			int blocks = block(recs, rec.toByteArray());
			next += blocks;
		}
		// block 1: root key block
		ByteArrayOutputStream keys = new ByteArrayOutputStream();
		// Four header words (the second holds the key count), then per key a zero word, the key,
		// its record's block and 1, and a closing zero word.
		word(keys, 0);
		word(keys, records.size());
		word(keys, 0);
		word(keys, 0);
		int i = 0;
		for (String k : records.keySet()) {
			word(keys, 0);
			text(keys, k, KEY_LENGTH);
			// recordBlocks was filled by iterating the same TreeMap, so its i-th entry belongs to
			// the i-th key.
			word(keys, recordBlocks.get(i++));
			word(keys, 1);
		}
		word(keys, 0);
		block(file, keys.toByteArray());
		byte[] r = recs.toByteArray();
		file.write(r, 0, r.length);
		return file.toByteArray();
	}

	private static String key(String k) {
		// String.format pads to 20 characters but does not cut a longer key; text() cuts it only
		// when the key is written to the key block.
		return String.format("%-" + KEY_LENGTH + "s", k);
	}

	private static void put(byte[] b, int offset, int v) {
		b[offset] = (byte) (v >> 8);
		b[offset + 1] = (byte) v;
	}

	/** Writes bytes padded to whole blocks; @return the number of blocks. */
	private static int block(ByteArrayOutputStream out, byte[] b) {
		// Math.max(1, ...) makes even empty input take one zeroed block; for example 600 bytes
		// take 2 blocks, the second padded with 424 zeros.
		int blocks = Math.max(1, (b.length + BLOCK - 1) / BLOCK);
		out.write(b, 0, b.length);
		for (int i = b.length; i < blocks * BLOCK; ++i) {
			out.write(0);
		}
		return blocks;
	}

	public void write(Path file) throws IOException {
		Files.write(file, build());
	}

	/**
	 * The forms file of the tests and tries: ORDER (head form) with a required digits field, a
	 * name, an MDY date, an amount with 2 implied decimals and a display-only note; ITEMS and
	 * REVIEW to move between.
	 */
	public static FormsFileWriter sample() {
		FormsFileWriter w = new FormsFileWriter("ORDER");
		// Eight labels, one per function key; keys 3 to 7 are blank.
		w.defaultKeyLabels("  HELP  ", "  NEXT  ", "", "", "", "", "", "  EXIT  ");
		// CUSTNO is DIG and required (kind 2), AMOUNT is IMPn with 2 decimals, and NOTE is
		// display-only (kind 1) with initial value "NEW".
		w.form("ORDER").next("ITEMS")
				.label(0, 30, "ORDER ENTRY")
				.label(2, 2, "Customer:").field(new FieldDef(1, "CUSTNO", 2, 14, 6, 4, 0, 2))
				.label(3, 2, "Name:").field(new FieldDef(2, "NAME", 3, 14, 20, 0, 0, 0))
				.label(4, 2, "Date:").field(new FieldDef(3, "ODATE", 4, 14, 8, 2, 0, 0))
				.label(5, 2, "Amount:").field(new FieldDef(4, "AMOUNT", 5, 14, 8, 7, 2, 0))
				.label(6, 2, "Note:").field(new FieldDef(5, "NOTE", 6, 14, 10, 0, 0, 1).initial("NEW"))
				.message(1, "Customer number is missing")
				.keyLabels("  HELP  ", "  ITEMS ", "", "", "", "", "", "  DONE  ");
		w.form("ITEMS").next("REVIEW")
				.label(0, 30, "ORDER ITEMS")
				.label(2, 2, "Item:").field(new FieldDef(1, "ITEM", 2, 14, 10, 0, 0, 2))
				.label(3, 2, "Quantity:").field(new FieldDef(2, "QTY", 3, 14, 5, 5, 0, 0));
		// REVIEW's next form is "$RETURN" rather than a form name.
		w.form("REVIEW").next("$RETURN")
				.label(0, 30, "REVIEW")
				.label(2, 2, "Total:").field(new FieldDef(1, "TOTAL", 2, 14, 10, 6, 2, 0));
		return w;
	}
}
