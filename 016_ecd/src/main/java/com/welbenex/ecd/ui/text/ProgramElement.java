package com.welbenex.ecd.ui.text;

/**
 * Reference search result node: a program (main source) of a project.
 */
public class ProgramElement {

	private final ProjectElement project;
	private final String program;

	/**
	 * The parent node is the project, one level above the files.
	 */
	public ProgramElement(ProjectElement project, String program) {
		this.project = project;
		this.program = program;
	}

	public ProjectElement getProject() {
		return project;
	}

	public String getProgram() {
		return program;
	}
}
