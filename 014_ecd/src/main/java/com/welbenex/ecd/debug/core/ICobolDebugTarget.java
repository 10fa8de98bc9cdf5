package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaDebugTarget;

/**
 * Represents a COBOL debug target.
 */
public interface ICobolDebugTarget extends IJavaDebugTarget {

	/**
	 * Returns the Java debug target this COBOL target wraps.
	 */
	IJavaDebugTarget getJavaDebugTarget();
}
