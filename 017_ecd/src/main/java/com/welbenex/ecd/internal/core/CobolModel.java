package com.welbenex.ecd.internal.core;

import org.eclipse.core.resources.IWorkspace;

/**
 * The root of the COBOL model, handed out by CobolModelManager.getCobolModel: the workspace
 * holding the COBOL projects.
 */
public class CobolModel {

	/**
	 * Fixed at construction, so the model stays bound to this workspace.
	 */
	private final IWorkspace workspace;

	public CobolModel(IWorkspace workspace) {
		this.workspace = workspace;
	}

	public IWorkspace getWorkspace() {
		return workspace;
	}
}
