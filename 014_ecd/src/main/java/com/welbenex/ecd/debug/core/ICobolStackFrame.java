package com.welbenex.ecd.debug.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * COBOL representation of a Java stack frame. Provides access to local variables and line number information.
 * Provides access to breakpoint instances triggered in this frame. The frame contains COBOL translated from
 * Java or is COBOL debug module.
 */
public interface ICobolStackFrame extends IJavaStackFrame {

	/**
	 * Returns the Java stack frame this COBOL frame wraps; line mapping runs against its line
	 * number.
	 */
	public IJavaStackFrame getJavaStackFrame();

	/**
	 * Returns the COBOL thread in which this stack frame is contained.
	 * 
	 * @return COBOL thread
	 */
	public ICobolThread getCobolThread();

	/**
	 * Returns the SMAP file index associated with the stack frame.
	 * 
	 * @throws DebugException
	 */
	public int getFileId() throws DebugException;

	/**
	 * Test the existence of a SMAP mapping to determine if the stack frame is a COBOL source line.
	 */
	public boolean isCobolSource();

	/**
	 * Returns the SMAP source path for the stack frame.
	 * 
	 * @return the SMAP source path
	 */
	public String getSMAPSourcePath();

}
