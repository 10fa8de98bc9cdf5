package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentRewriteSession;
import org.eclipse.jface.text.DocumentRewriteSessionType;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;

/**
 * Target of the renumber action: rewrites the sequence area (columns 1-6) of the source lines.
 */
public interface IRenumberTarget {

	/** Largest number the six-digit sequence area holds. */
	int MAX_SEQUENCE_NUMBER = 999999;

	/** Whether the source has a sequence area (fixed or variable format). */
	boolean canRenumber();

	/**
	 * Numbers the lines start, start + increment, ... in columns 1-6.
	 *
	 * @return the number of lines renumbered
	 */
	int renumber(int start, int increment) throws BadLocationException;

	/**
	 * Writes start, start + increment, ... as six zero-padded digits into columns 1-6 of every
	 * line; a line shorter than six characters gets the number in place of what it holds. An
	 * empty last line (after the final line break) is left alone.
	 *
	 * @return the number of lines renumbered
	 * @throws IllegalArgumentException if the numbers do not fit in six digits
	 */
	static int renumberLines(IDocument document, int start, int increment) throws BadLocationException {
		int lines = document.getNumberOfLines();
		// A final line break leaves an empty last line, which gets no number. An empty document
		// has one empty line, so lines becomes 0.
		if (lines > 0 && document.getLineLength(lines - 1) == 0) {
			lines--;
		}
		if (start < 0 || increment <= 0 || (long) start + (long) increment * (lines - 1) > MAX_SEQUENCE_NUMBER) {
			throw new IllegalArgumentException("Sequence numbers from " + start + " by " + increment //$NON-NLS-1$ //$NON-NLS-2$
					+ " do not fit in columns 1-6 for " + lines + " lines"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		DocumentRewriteSession session = null;
		if (document instanceof IDocumentExtension4) {
			// One sequential rewrite session lets document listeners handle the whole batch at
			// once instead of line by line.
			session = ((IDocumentExtension4) document).startRewriteSession(DocumentRewriteSessionType.SEQUENTIAL);
		}
		try {
			for (int i = 0; i < lines; i++) {
				// The offset is fetched per line because short lines grow when their number is
				// written.
				int offset = document.getLineOffset(i);
				String delimiter = document.getLineDelimiter(i);
				// The length excludes the delimiter, so a short line's number never overwrites its
				// line break.
				int length = document.getLineLength(i) - (delimiter == null ? 0 : delimiter.length());
				String number = String.format("%06d", start + i * increment); //$NON-NLS-1$
				// At most 6 characters are replaced: "ABC" becomes "000100", and a longer line
				// keeps column 7 onward unchanged.
				document.replace(offset, Math.min(6, length), number);
			}
		} finally {
			if (session != null) {
				((IDocumentExtension4) document).stopRewriteSession(session);
			}
		}
		return lines;
	}
}
