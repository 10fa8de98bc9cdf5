package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;

/**
 * A COBOL primitive value represents a value of a primitive Java data type (bool, byte, char, double, float,
 * int, long, short, void) in a running application.
 */
public interface ICobolPrimitiveValue extends IJavaPrimitiveValue, ICobolValue {

	/**
	 * Returns the Java primitive value this COBOL value wraps.
	 */
	public IJavaPrimitiveValue getJavaPrimitiveValue();

}
