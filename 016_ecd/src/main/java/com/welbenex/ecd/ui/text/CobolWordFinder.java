package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

/**
 * Finds the COBOL word around an offset of a document.
 */
public class CobolWordFinder {

	private CobolWordFinder() {
	}

	/** A character of a COBOL word: letters, digits, hyphen and underscore. */
	public static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '-' || c == '_';
	}

	/**
	 * Returns the region of the word at the offset (the offset may be inside the word or just
	 * behind it), or null when there is none.
	 *
	 * @param nameOnly true for the bare word; false for the whole data reference the word starts:
	 *            the word, its subscript in parentheses and any qualification by
	 *            <code>OF</code>/<code>IN</code> names, for example <code>ITEM (I) OF REC</code>
	 */
	public static IRegion findWord(IDocument document, int offset, boolean nameOnly) {
		try {
			int length = document.getLength();
			int start = offset;
			// The offset may sit just behind the word, so the backward scan checks the character
			// before it.
			while (start > 0 && isWordPart(document.getChar(start - 1))) {
				start--;
			}
			int end = offset;
			while (end < length && isWordPart(document.getChar(end))) {
				end++;
			}
			// a hyphen does not start or end a word
			while (start < end && document.getChar(start) == '-') {
				start++;
			}
			while (end > start && document.getChar(end - 1) == '-') {
				end--;
			}
			// There is no word when no word character touches the offset, or when only hyphens do.
			if (start >= end) {
				return null;
			}
			if (!nameOnly) {
				end = extendReference(document, end);
			}
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			return null;
		}
	}

	/** The end of a data reference whose first word ends at <code>end</code>. */
	private static int extendReference(IDocument document, int end) throws BadLocationException {
		int length = document.getLength();
		end = skipSubscript(document, end);
		while (true) {
			int p = skipBlanks(document, end);
			int q = p;
			// The qualifier keyword is read as letters only. Example: "OFFSET" reads as one word
			// and ends the reference.
			while (q < length && Character.isLetter(document.getChar(q))) {
				q++;
			}
			String word = document.get(p, q - p);
			// Anything other than OF or IN, in any case, ends the reference. So does the absence
			// of any letter.
			if (!(word.equalsIgnoreCase("OF") || word.equalsIgnoreCase("IN")) || q == p) { //$NON-NLS-1$ //$NON-NLS-2$
				return end;
			}
			int r = skipBlanks(document, q);
			// OF or IN must be followed by a blank. Example: "OF-X" ends the reference before OF.
			if (r == q) {
				return end;
			}
			int s = r;
			while (s < length && isWordPart(document.getChar(s))) {
				s++;
			}
			// Without a name after OF or IN, the reference ends before the keyword.
			if (s == r) {
				return end;
			}
			// Each qualifier may carry its own subscript. The loop then looks for a further OF or
			// IN.
			end = skipSubscript(document, s);
		}
	}

	/** Skips a parenthesised subscript right after the offset (blanks allowed before it). */
	private static int skipSubscript(IDocument document, int end) throws BadLocationException {
		int p = skipBlanks(document, end);
		if (p < document.getLength() && document.getChar(p) == '(') {
			// Nested parentheses are counted. Example: "(I (J))" ends after the outer ')'.
			int depth = 0;
			for (int i = p; i < document.getLength(); i++) {
				char c = document.getChar(i);
				if (c == '(') {
					depth++;
				} else if (c == ')') {
					if (--depth == 0) {
						return i + 1;
					}
				} else if (c == '\n' || c == '\r') {
					// A subscript not closed on its line is not taken, so "ITEM (I" yields just
					// ITEM.
					break;
				}
			}
		}
		return end;
	}

	private static int skipBlanks(IDocument document, int p) throws BadLocationException {
		while (p < document.getLength() && (document.getChar(p) == ' ' || document.getChar(p) == '\t')) {
			p++;
		}
		return p;
	}
}
