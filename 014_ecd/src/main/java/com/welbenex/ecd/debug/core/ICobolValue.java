package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * A COBOL value represents a value of a COBOL instance variable
 */
public interface ICobolValue extends IJavaValue {

	/**
	 * Returns the underlying Java value.
	 * 
	 * @return the underlying Java value.
	 */
	public IJavaValue getJavaValue();

	ICobolVariable getCobolVariable();

	/**
	 * True when the value's type belongs to a compiled COBOL application package.
	 */
	public boolean isCobolPackage() throws DebugException;
}
