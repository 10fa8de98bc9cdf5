package com.welbenex.ecd.ui.text;

import org.eclipse.search.ui.text.Match;

/**
 * A reference found by {@link CobolReferenceQuery}: its line and the columns it takes.
 */
public class CobolReferenceMatch extends Match {

	/**
	 * @param line the line element holding the match
	 * @param lineNumber 1-based line number
	 * @param column 0-based column in the line where the match starts
	 * @param length length of the match
	 */
	public CobolReferenceMatch(LineElement line, int lineNumber, int column, int length) {
		// The offset given to Match is the column within the line element, counted in characters,
		// not a document offset.
		super(line, UNIT_CHARACTER, column, length);
	}

	public LineElement getLineElement() {
		return (LineElement) getElement();
	}
}
