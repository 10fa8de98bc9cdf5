package com.welbenex.ecd.ui.text;

/**
 * Reference search result node: a source or copy file (its path) scanned for a program.
 */
public class FileElement {

	private final ProgramElement program;
	private final String file;
	/** Set when the file holds the definition of the searched name. */
	public boolean isDefinitionSrc;

	/**
	 * The parent node is the program. The tree runs project, program, file, line.
	 */
	public FileElement(ProgramElement program, String file) {
		this.program = program;
		this.file = file;
	}

	public ProgramElement getProgram() {
		return program;
	}

	public String getFile() {
		return file;
	}
}
