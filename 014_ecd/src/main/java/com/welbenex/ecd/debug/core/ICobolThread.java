package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * A COBOL thread represents a single stream of COBOL execution in a COBOL debug target.
 */
public interface ICobolThread extends IJavaThread {

	/**
	 * Returns the Java thread this COBOL thread wraps.
	 */
	public IJavaThread getJavaThread();

}
