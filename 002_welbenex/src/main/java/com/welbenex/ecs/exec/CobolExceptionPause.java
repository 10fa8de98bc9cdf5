package com.welbenex.ecs.exec;

/**
 * Created by a program's exception handler when an error is caught; a debugger stops on its
 * construction.
 */
public class CobolExceptionPause {
	/**
	 * Does nothing; only constructing the object matters.
	 */
	public CobolExceptionPause() {
	}
}
