package com.welbenex.ecd.ui.text;

/**
 * Reference search result node: a project.
 */
public class ProjectElement {

	private final String project;

	/**
	 * This is the root of the reference result tree.
	 */
	public ProjectElement(String project) {
		this.project = project;
	}

	public String getProject() {
		return project;
	}
}
