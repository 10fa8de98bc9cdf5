package com.welbenex.ecd.ui.text;

import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Splits COBOL source into partitions. In fixed format, columns 1-6 (sequence area) and 73 on
 * (identification area) are the ignore area, a '*' or '/' in column 7 makes the rest of the line a
 * comment, and the program text is columns 8-72. In free format the whole line is program text.
 * In both, "*&gt;" starts a comment to the end of the line and quoted literals are strings.
 */
public class CobolPartitionScanner implements IPartitionTokenScanner {

	public static final String COBOL_IGNORE_AREA = "__cobol_ignore_area"; //$NON-NLS-1$
	public static final String COBOL_SINGLE_LINE_COMMENT = "__cobol_single_line_comment"; //$NON-NLS-1$
	public static final String COBOL_STRING = "__cobol_string"; //$NON-NLS-1$
	/** The partition types, in addition to the default one. */
	public static final String[] COBOL_PARTITION_TYPES = {COBOL_IGNORE_AREA, COBOL_SINGLE_LINE_COMMENT, COBOL_STRING};

	/** Source format: the editor's FORMAT_* values (0 auto, 1 fixed, 2 free, 3 variable). */
	public static final int FORMAT_AUTO = 0;
	public static final int FORMAT_FIXED = 1;
	public static final int FORMAT_FREE = 2;
	public static final int FORMAT_VARIABLE = 3;

	/** A free-format directive among the first lines switches auto format to free. */
	private static final Pattern FREE_DIRECTIVE = Pattern.compile(
			"(>>\\s*SOURCE\\s+(FORMAT\\s+)?(IS\\s+)?FREE)|(SOURCEFORMAT\\s*[(\"']+\\s*FREE)", //$NON-NLS-1$
			Pattern.CASE_INSENSITIVE);

	private static final IToken DEFAULT = new Token(null);
	private static final IToken IGNORE = new Token(COBOL_IGNORE_AREA);
	private static final IToken COMMENT = new Token(COBOL_SINGLE_LINE_COMMENT);
	private static final IToken STRING = new Token(COBOL_STRING);

	private final int format;
	private IDocument document;
	private boolean free;
	private int pos;
	private int end;
	private int tokenOffset;
	private int tokenLength;

	public CobolPartitionScanner(int format) {
		this.format = format;
	}

	/** Whether the document is laid out in free format, given the requested format. */
	public static boolean isFreeFormat(IDocument document, int format) {
		if (format == FORMAT_FREE) {
			return true;
		}
		if (format != FORMAT_AUTO) {
			return false;
		}
		// Only the first 30 lines are checked. A directive further down leaves auto format as
		// fixed, and so does a line that cannot be read.
		int lines = Math.min(document.getNumberOfLines(), 30);
		try {
			for (int i = 0; i < lines; i++) {
				String line = document.get(document.getLineOffset(i), document.getLineLength(i));
				if (FREE_DIRECTIVE.matcher(line).find()) {
					return true;
				}
			}
		} catch (BadLocationException e) {
			// keep fixed
		}
		return false;
	}

	public void setRange(IDocument document, int offset, int length) {
		this.document = document;
		// The format is worked out again for every range, so adding or removing a directive takes
		// effect on the next scan.
		this.free = isFreeFormat(document, format);
		this.pos = offset;
		this.end = offset + length;
	}

	public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
		// every partition start is a point where scanning may resume: a line start, a column
		// boundary, a quote or a comment start
		int start = partitionOffset >= 0 && partitionOffset < offset ? partitionOffset : offset;
		// A negative partition offset, or one not before the offset, resumes scanning at the
		// offset itself.
		setRange(document, start, offset + length - start);
	}

	public int getTokenOffset() {
		return tokenOffset;
	}

	public int getTokenLength() {
		return tokenLength;
	}

	private char charAt(int i) {
		try {
			return document.getChar(i);
		} catch (BadLocationException e) {
			// Reading outside the document acts as a line end, which stops every scanning loop.
			return '\n';
		}
	}

	private int column(int offset) {
		try {
			// Columns are 0-based: column 6 here is COBOL column 7, the indicator, and 72 is
			// column 73.
			return offset - document.getLineOffset(document.getLineOfOffset(offset));
		} catch (BadLocationException e) {
			return 0;
		}
	}

	/** End of the line holding the offset, before its delimiter. */
	private int lineEnd(int offset) {
		int i = offset;
		// The scan also stops at the range end, so no token goes past the range.
		while (i < end && charAt(i) != '\n' && charAt(i) != '\r') {
			i++;
		}
		return i;
	}

	public IToken nextToken() {
		tokenOffset = pos;
		if (pos >= end) {
			tokenLength = 0;
			return Token.EOF;
		}
		IToken token = scan();
		tokenLength = pos - tokenOffset;
		return token;
	}

	private IToken scan() {
		char c = charAt(pos);
		if (c == '\n' || c == '\r') {
			// A run of line delimiters, in any mix of CR and LF, makes one default token.
			while (pos < end && (charAt(pos) == '\n' || charAt(pos) == '\r')) {
				pos++;
			}
			return DEFAULT;
		}
		int eol = lineEnd(pos);
		int col = column(pos);
		int codeEnd = eol;
		if (!free) {
			if (col < 6) {
				// Sequence area. Example: at column 2 the token takes 4 characters up to column 6,
				// or ends sooner at a short line's end.
				pos = Math.min(eol, pos + 6 - col);
				return IGNORE;
			}
			// Variable format has no identification area: program text runs to the line end.
			if (format != FORMAT_VARIABLE) {
				// Example: at column 10, areaEnd is 62 characters on, the start of column 73.
				int areaEnd = pos + 72 - col;
				if (col >= 72) {
					pos = eol;
					return IGNORE;
				}
				codeEnd = Math.min(eol, areaEnd);
			}
			// Only column 7 is the indicator. A '*' elsewhere is program text unless it starts
			// "*>".
			if (col == 6 && (c == '*' || c == '/')) {
				pos = codeEnd;
				return COMMENT;
			}
		}
		if (c == '*' && pos + 1 < codeEnd && charAt(pos + 1) == '>') {
			// The comment stops at codeEnd, so in fixed format the identification area remains an
			// ignore partition.
			pos = codeEnd;
			return COMMENT;
		}
		// A doubled quote stays inside the literal. An unclosed literal ends at codeEnd, the line
		// end or column 72.
		if (c == '"' || c == '\'') {
			int i = pos + 1;
			while (i < codeEnd) {
				if (charAt(i) == c) {
					if (i + 1 < codeEnd && charAt(i + 1) == c) {
						i += 2; // doubled quote inside the literal
						continue;
					}
					i++;
					break;
				}
				i++;
			}
			pos = i;
			return STRING;
		}
		int i = pos;
		while (i < codeEnd) {
			char d = charAt(i);
			// The scan stops before a quote or "*>", so these open their own partition on the next
			// call.
			if (d == '"' || d == '\'' || (d == '*' && i + 1 < codeEnd && charAt(i + 1) == '>')) {
				break;
			}
			i++;
		}
		// The scanner always moves on by at least one character, so it cannot loop on the same
		// offset.
		pos = i == pos ? pos + 1 : i;
		return DEFAULT;
	}
}
