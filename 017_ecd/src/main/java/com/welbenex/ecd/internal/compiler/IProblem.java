package com.welbenex.ecd.internal.compiler;

/**
 * One compiler diagnostic: its message, source line and severity.
 */
public interface IProblem {

	String getMessage();

	/** 1-based line in the compiled source, 0 when the compiler gave none */
	int getSourceLineNumber();

	/**
	 * isError and isWarning both false means information.
	 */
	boolean isError();

	boolean isWarning();
}
