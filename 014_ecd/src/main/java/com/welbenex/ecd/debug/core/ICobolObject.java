package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaObject;

/**
 * A COBOL object represents an instance of an COBOL PROGRAM-ID in a running application.
 */
public interface ICobolObject extends IJavaObject, ICobolValue {

	/**
	 * Returns the Java object this COBOL object wraps.
	 */
	public IJavaObject getJavaObject();

}
