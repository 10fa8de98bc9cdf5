package com.welbenex.ecd.ui.text;

/**
 * Reference search result node: a line of a file holding one or more matches.
 */
public class LineElement {

	private final FileElement file;
	private final String line;
	private final int lineNumber;

	/**
	 * @param lineNumber 1-based line number
	 */
	public LineElement(FileElement file, String line, int lineNumber) {
		// The line text is kept for display. Match columns count from its first character.
		this.file = file;
		this.line = line;
		this.lineNumber = lineNumber;
	}

	public FileElement getFile() {
		return file;
	}

	public String getLine() {
		return line;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
