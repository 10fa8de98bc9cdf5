package com.welbenex.ecd.debug.core;

import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;

/**
 * Defines properties specific to Cobol breakpoints.
 */
public interface ICobolBreakpoint extends IBreakpoint {

	/* COBOL breakpoint attributes */
	public static final String ATTR_STOP_IN_MAIN = CDIDebugPlugin.getUniqueIdentifier() + ".STOP_IN_MAIN"; //$NON-NLS-1$
	/**
	 * Each attribute key is prefixed with the plug-in identifier so the marker attributes do not
	 * clash with those of other plug-ins.
	 */
	public static final String ATTR_EXCEP_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".EXCEP_PAUSE"; //$NON-NLS-1$
	public static final String ATTR_BREAK_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".BREAK_PAUSE"; //$NON-NLS-1$
	public static final String ATTR_RUN_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_LINE"; //$NON-NLS-1$
	public static final String ATTR_WATCHPOINT_BREAK = CDIDebugPlugin.getUniqueIdentifier()
			+ ".WATCHPOINT_BREAK"; //$NON-NLS-1$
	/**
	 * The constant name and the key suffix differ: ATTR_SQL_BREAK is stored under "RUN_TO_SQL".
	 * Changing the suffix would orphan attributes already saved on markers.
	 */
	public static final String ATTR_SQL_BREAK = CDIDebugPlugin.getUniqueIdentifier() + ".RUN_TO_SQL"; //$NON-NLS-1$
	public static final String ATTR_SKIP_TO_LINE = CDIDebugPlugin.getUniqueIdentifier() + ".SKIP_TO_LINE"; //$NON-NLS-1$
	public static final String ATTR_COBOL = CDIDebugPlugin.getUniqueIdentifier() + ".COBOL"; //$NON-NLS-1$
	public static final String ATTR_CICS_HANDLE_CONDITION = CDIDebugPlugin.getUniqueIdentifier()
			+ ".HANDLE_CONDITION"; //$NON-NLS-1$
	public static final String ATTR_NEXT_SENTENCE = CDIDebugPlugin.getUniqueIdentifier() + ".NEXT_SENTENCE"; //$NON-NLS-1$
	public static final String ATTR_ABEND_PAUSE = CDIDebugPlugin.getUniqueIdentifier() + ".ABEND_PAUSE"; //$NON-NLS-1$

	/**
	 * Returns the JAVA breakpoint that corresponds to this breakpoint.
	 * 
	 * @return the JAVA breakpoint that corresponds to this breakpoint.
	 */
	IJavaBreakpoint getJavaBreakpoint() throws CoreException;

	/**
	 * Trigger state, hit count and suspend policy follow the matching properties of the underlying
	 * Java breakpoint model.
	 */
	boolean isTriggerPoint() throws CoreException;

	void setTriggerPoint(boolean triggerPoint) throws CoreException;

	boolean isInstalled() throws CoreException;

	String getTypeName() throws CoreException;

	int getHitCount() throws CoreException;

	void setHitCount(int hitCount) throws CoreException;

	void setSuspendPolicy(int policy) throws CoreException;

	int getSuspendPolicy() throws CoreException;

	/**
	 * Adds a thread filter to this breakpoint such that the breakpoint will only suspend when encountered by
	 * specified thread.
	 * 
	 * @param thread the thread to filter on
	 * @exception CoreException if unable to set the property on the underlying marker. This exception is also
	 *                          thrown when this breakpoint has been deleted.
	 * @see #getThreadFilter(ICobolDebugTarget)
	 */
	void setThreadFilter(ICobolThread thread) throws CoreException;

	/**
	 * Removes the thread filter of this breakpoint for the given debug target.
	 * 
	 * @param debugTarget the debug target to remove the thread filter for
	 * @exception CoreException if an exception occurs in the underlying target
	 */
	void removeThreadFilter(ICobolDebugTarget debugTarget) throws CoreException;

	/**
	 * Returns the thread this breakpoint is filtered to, or <code>null</code> if this breakpoint is not
	 * filtered to a particular thread.
	 * 
	 * @param debugTarget target to consider
	 * @return the thread this breakpoint is filtered to, or <code>null</code> if this breakpoint is not
	 *         filtered to a particular thread.
	 */
	ICobolThread getThreadFilter(ICobolDebugTarget debugTarget) throws CoreException;

	/**
	 * Returns the list of thread filters
	 * 
	 * @return Array of ICobolThread
	 */
	ICobolThread[] getThreadFilters() throws CoreException;
}
