package com.welbenex.ecd.debug.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;

/**
 * A COBOL line breakpoint suspends execution of a COBOL thread when a COBOL line is executed.
 */
public interface ICobolLineBreakpoint extends ICobolBreakpoint, ILineBreakpoint {

	/**
	 * Returns the Java line breakpoint that corresponds to this COBOL breakpoint.
	 * 
	 * @return the Java line breakpoint that corresponds to this COBOL breakpoint.
	 */
	IJavaLineBreakpoint getJavaLineBreakpoint() throws CoreException;

	/**
	 * Links this COBOL breakpoint to the Java line breakpoint that actually suspends the program.
	 */
	void setJavaLineBreakpoint(IJavaLineBreakpoint breakpoint) throws CoreException;

	/**
	 * The line in the generated Java source, as opposed to the COBOL line of the marker.
	 */
	int getJavaLineNumber() throws CoreException;

	boolean supportsCondition();

	String getCondition() throws CoreException;

	void setCondition(String condition) throws CoreException;

	boolean isConditionEnabled() throws CoreException;

	void setConditionEnabled(boolean enabled) throws CoreException;
}
