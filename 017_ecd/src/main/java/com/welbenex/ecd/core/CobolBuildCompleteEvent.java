package com.welbenex.ecd.core;

import org.eclipse.core.resources.IResource;

/**
 * The COBOL file a build has just compiled.
 */
public class CobolBuildCompleteEvent {

	/**
	 * Set once when built; the event carries nothing else.
	 */
	private final IResource builtResource;

	public CobolBuildCompleteEvent(IResource builtResource) {
		this.builtResource = builtResource;
	}

	public IResource getBuiltResource() {
		return builtResource;
	}
}
