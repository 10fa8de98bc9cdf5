package com.welbenex.ecd.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Rules of the record editor that its dialogs rest on: keys built for a DCB, the stored DCB table
 * look-up, the record search and the saved record bytes.
 */
class RecordEditorRulesTest {

	@Test
	void keyBuilding() {
		// the DCB dialogs split an entry on '[', ':' and ']' into {dups, offset, length}
		String key = KeyBuilder.keyPart("Y", 10, 5);
		assertEquals("Y[10:5]", key);
		// The closing ']' leaves a trailing empty part, which split drops, so exactly three parts
		// remain.
		assertArrayEquals(new String[] { "Y", "10", "5" }, key.split("[\\[:\\]]"));

		// null means valid. Blanks around the numbers are accepted, and offset 0 with length 80
		// exactly fills an 80-byte record.
		assertNull(KeyBuilder.validate(" 0", "80 ", 80));
		assertNull(KeyBuilder.validate("100", "4", 0), "no record length known: any place");
		// 78 + 4 = 82, past the 80-byte record.
		assertNotNull(KeyBuilder.validate("78", "4", 80), "a key ending beyond the record");
		// A zero length, a negative offset and a non-number are each rejected.
		assertNotNull(KeyBuilder.validate("0", "0", 80));
		assertNotNull(KeyBuilder.validate("-1", "2", 80));
		assertNotNull(KeyBuilder.validate("a", "2", 80));
	}

	@Test
	void dcbTableLookupRoundTrip() {
		String[] table = DCBTableDialog.toTable(new String[] { "jdbc:postgresql://127.0.0.1/dcb", "dcbuser", "secret", "DCBTAB",
				"org.postgresql.Driver", "/opt/jdbc/postgresql.jar" }, "/data/a" + File.pathSeparator + " /data/b " + File.pathSeparator);
		// Folders are trimmed, the empty part after the trailing separator is dropped, and the
		// list becomes the seventh element in Arrays.toString form.
		assertEquals("[/data/a, /data/b]", table[6]);
		// callers store Arrays.toString of the answer and split it again on ", "
		String stored = Arrays.toString(table);
		// The round trip holds even though the seventh element itself contains ", ".
		assertArrayEquals(table, DCBTableDialog.parseTable(stored));
		assertArrayEquals(new String[] { "/data/a", "/data/b" }, DCBTableDialog.folders(DCBTableDialog.parseTable(stored)[6]));
		// No folders gives an empty array, not one empty name.
		assertEquals(0, DCBTableDialog.folders(DCBTableDialog.toTable(new String[6], "")[6]).length);
		// a .dcb file is no table
		assertNull(DCBTableDialog.parseTable("/data/a/.dcb"));
		// an older look-up with six settings gets an empty folder list
		assertEquals("[]", DCBTableDialog.parseTable("[u, n, p, t, d, j]")[6]);
	}

	@Test
	void searchWithinRange() {
		byte[] rec = "0001ALICE     0002ALICE".getBytes(StandardCharsets.US_ASCII);
		byte[] what = "ALICE".getBytes(StandardCharsets.US_ASCII);
		assertEquals(4, RecordEditorView.indexOf(rec, what, 0, rec.length));
		// Starting at 5 skips the first match and finds the second at 18.
		assertEquals(18, RecordEditorView.indexOf(rec, what, 5, rec.length));
		// The match at 4 ends at 9, beyond the range end of 8.
		assertEquals(-1, RecordEditorView.indexOf(rec, what, 0, 8), "the match must end inside the range");
		// A start past the last possible match, and an end past the array, give -1.
		assertEquals(-1, RecordEditorView.indexOf(rec, what, 19, 100));
	}

	@Test
	void editedRecordKeepsItsLengthAndCharset() throws Exception {
		byte[] rec = RecordEditorView.toRecord("AB", "IBM037", 4);
		assertArrayEquals(new byte[] { (byte) 0xC1, (byte) 0xC2, 0x40, 0x40 }, rec, "padded with EBCDIC spaces");
		// Longer text is cut to the record length.
		assertEquals("ABC", new String(RecordEditorView.toRecord("ABCDE", "US-ASCII", 3), StandardCharsets.US_ASCII));
		List<String> codes = Arrays.asList("IBM037", "Cp1047", "IBM-500");
		for (String cs : codes) {
			// The set holds each code number with IBM-, IBM or CP removed, written as " number,".
			// IBM037 gives " 037,", Cp1047 gives " 1047," and IBM-500 gives " 500,".
			assertEquals(true, RecordEditorView.ebcidicCodeSets.contains(" " + cs.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "") + ","), cs);
		}
		assertEquals(false, RecordEditorView.ebcidicCodeSets.contains(" " + "ISO-8859-1".replaceFirst("(IBM-)|(IBM)|(CP)", "") + ","));
	}
}
