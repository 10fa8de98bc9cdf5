/*
 * Checks the COBOL editor's text handling on plain JFace documents. `cobol` attaches the editor's
 * partitioner so that partition and content-assist lookups see the same content types as the
 * editor. The tests cover dialect word lists, fixed- and free-format partitions, completion
 * context at a caret, word finding and sequence-number renumbering. Offsets in these tests are
 * counted from fixed-format columns: 0 to 5 is the sequence area, 6 is the indicator, and 72
 * onward is the ignore area.
 */
package com.welbenex.ecd.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.IRenumberTarget;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor;
import com.welbenex.ecd.ui.contentassist.CobolCompletionProcessor.Kind;
import com.welbenex.ecd.ui.text.CobolPartitionScanner;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.junit.jupiter.api.Test;

/** The COBOL editor's text rules: reserved words, partitions, content assist context, words, renumbering. */
class EcdUiTextTest {

	/**
	 * The partitioner must be connected to the document before it is set, or it has no partitions
	 * to report.
	 */
	private static IDocument cobol(String text) {
		Document doc = new Document(text);
		IDocumentPartitioner p = new CobolTextTools().createDocumentPartitioner();
		p.connect(doc);
		doc.setDocumentPartitioner(p);
		return doc;
	}

	/**
	 * Returns null when no word is found at the offset.
	 */
	private static String word(IDocument doc, int offset, boolean nameOnly) throws Exception {
		IRegion r = CobolWordFinder.findWord(doc, offset, nameOnly);
		return r == null ? null : doc.get(r.getOffset(), r.getLength());
	}

	@Test
	void reservedWordsPerDialect() {
		// The look-ups ignore case: "perform" and "Push-Button" match.
		assertTrue(ICobolReservedWords.Cobol85Words.contains("perform"));
		assertFalse(ICobolReservedWords.Cobol85Words.contains("GOBACK"));
		assertTrue(ICobolReservedWords.CobolStandardWords.contains("GOBACK"));
		assertTrue(ICobolReservedWords.IBMWords.contains("READY"));
		assertFalse(ICobolReservedWords.CobolStandardWords.contains("READY"));
		assertTrue(ICobolReservedWords.ACUGTWords.contains("Push-Button"));
		assertTrue(ICobolReservedWords.VaxWords.contains("DEFERRED-WRITE"));
		assertTrue(CobolPlugin.isReservedWord("BEEP"));
		assertFalse(CobolPlugin.isReservedWord("WS-TOTAL"));
	}

	@Test
	void fixedFormatPartitions() throws Exception {
		IDocument doc = cobol("000100 MOVE 'A*>B' TO X. *> note                                     SEQ00001\n"
				+ "000200* whole line comment\n");
		IDocumentPartitioner p = doc.getDocumentPartitioner();
		// Offset 2 is in the sequence columns; offset 14 is the '*' inside the quoted literal,
		// which stays a string and does not start a comment.
		assertEquals(CobolPartitionScanner.COBOL_IGNORE_AREA, p.getContentType(2));
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, p.getContentType(8));
		assertEquals(CobolPartitionScanner.COBOL_STRING, p.getContentType(14));
		// Offset 28 is in the text after the '*>' that follows the statement.
		assertEquals(CobolPartitionScanner.COBOL_SINGLE_LINE_COMMENT, p.getContentType(28));
		// Offset 75 is past column 72, which belongs to the ignore area even behind an inline
		// comment.
		assertEquals(CobolPartitionScanner.COBOL_IGNORE_AREA, p.getContentType(75));
		int second = doc.getLineOffset(1);
		// The '*' in column 7 makes the whole second line a comment.
		assertEquals(CobolPartitionScanner.COBOL_SINGLE_LINE_COMMENT, p.getContentType(second + 10));
		// editing keeps the partitions right
		doc.replace(8, 4, "ADD ");
		assertEquals(CobolPartitionScanner.COBOL_STRING, doc.getDocumentPartitioner().getContentType(14));
		// a free-format directive switches auto format to free: no sequence area
		IDocument free = cobol(">>SOURCE FORMAT FREE\nMOVE A TO B.\n");
		// In fixed format the start of a line would be sequence area; after the directive it is
		// ordinary code.
		assertEquals(IDocument.DEFAULT_CONTENT_TYPE, free.getDocumentPartitioner().getContentType(free.getLineOffset(1)));
	}

	@Test
	void contentAssistContext() throws Exception {
		String text = "       $SET \n           MOVE WS-TO\n      * MOVE WS-\n           DISPLAY 'WS-\n";
		IDocument doc = cobol(text);
		// Offset 12 is the caret after "$SET ", which asks for compiler directives.
		assertEquals(Kind.DIRECTIVE, CobolCompletionProcessor.analyse(doc, 12, 0).kind);
		int move = text.indexOf("WS-TO") + 5;
		CobolCompletionProcessor.Context c = CobolCompletionProcessor.analyse(doc, move, 0);
		assertEquals(Kind.DATA_NAME, c.kind);
		assertEquals("WS-TO", c.prefix);
		// The prefix starts at the beginning of WS-TO, five characters before the caret.
		assertEquals(move - 5, c.prefixOffset);
		// indexOf finds the commented line, because the first line's "WS-TO" is not followed by a
		// newline; a comment line and a literal both give no completion.
		assertEquals(Kind.NONE, CobolCompletionProcessor.analyse(doc, text.indexOf("WS-\n") + 3, 0).kind);
		assertEquals(Kind.NONE, CobolCompletionProcessor.analyse(doc, text.lastIndexOf("WS-") + 3, 0).kind);
		// Column 4 of a line is in the sequence area.
		assertEquals(Kind.NONE, CobolCompletionProcessor.analyse(doc, doc.getLineOffset(1) + 3, 0).kind);
	}

	@Test
	void wordAtCaret() throws Exception {
		IDocument doc = new Document("           MOVE WS-TOTAL (IDX) OF REC-A IN FILE-B TO X-1.");
		int inWord = doc.get().indexOf("TOTAL");
		assertEquals("WS-TOTAL", word(doc, inWord, true));
		// Without nameOnly the subscript and the OF and IN qualifiers are part of the word.
		assertEquals("WS-TOTAL (IDX) OF REC-A IN FILE-B", word(doc, inWord, false));
		// A caret right after a word, here on the period, still finds that word.
		assertEquals("X-1", word(doc, doc.get().indexOf('.'), true));
		assertEquals("MOVE", word(doc, doc.get().indexOf("MOVE") + 4, false));
		// Offset 2 is inside leading blanks, where there is no word.
		assertNull(word(doc, 2, true));
	}

	@Test
	void renumbersSequenceArea() throws Exception {
		IDocument doc = new Document("000001 IDENTIFICATION DIVISION.\n       PROGRAM-ID. A.\nX\n");
		// Returns the number of lines changed; every line gets a six-digit number in columns 1 to
		// 6, replacing whatever is there, including the X of the last line.
		assertEquals(3, IRenumberTarget.renumberLines(doc, 100, 10));
		assertEquals("000100 IDENTIFICATION DIVISION.\n000110 PROGRAM-ID. A.\n000120\n", doc.get());
		// From 999990 the second number would need seven digits, so it throws, and the check below
		// shows the document was left as it was.
		assertThrows(IllegalArgumentException.class, () -> IRenumberTarget.renumberLines(doc, 999990, 10));
		assertEquals("000100 IDENTIFICATION DIVISION.\n000110 PROGRAM-ID. A.\n000120\n", doc.get());
	}
}
