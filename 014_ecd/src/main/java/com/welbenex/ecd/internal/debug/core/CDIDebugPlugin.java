package com.welbenex.ecd.internal.debug.core;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpointListener;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.osgi.framework.BundleContext;

/**
 * Activator of the com.welbenex.ecd.debug bundle, the COBOL debug model. Its identifier is also
 * the debug model identifier, so it is a constant available before the bundle starts.
 */
public class CDIDebugPlugin extends Plugin {

	private static final String PLUGIN_ID = "com.welbenex.ecd.debug"; //$NON-NLS-1$

	/** preference keys, also used as launch attributes */
	public static final String PREF_ALLOW_DATA_WATCHPOINTS = PLUGIN_ID + ".allowDataWatchpoints"; //$NON-NLS-1$
	public static final String PREF_CONTEXTVIEW_ON_TOP = PLUGIN_ID + ".contextViewOnTop"; //$NON-NLS-1$
	public static final String PREF_SESSION_LIST = PLUGIN_ID + ".sessionList"; //$NON-NLS-1$
	public static final String PREF_SNAP_TRACE = PLUGIN_ID + ".snapTrace"; //$NON-NLS-1$
	public static final String PREF_USE_SNAPSHOT = PLUGIN_ID + ".useSnapshot"; //$NON-NLS-1$

	private static CDIDebugPlugin plugin;

	public CDIDebugPlugin() {
		// Set when the framework creates the activator; until then getDefault returns null.
		plugin = this;
	}

	private CobolLineBreakpointListener breakpointListener;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// COBOL conditions on the Java breakpoints of COBOL line breakpoints get their vote here
		breakpointListener = new CobolLineBreakpointListener();
		// Registered after super.start and removed in stop before super.stop, so the listener
		// lives only while the bundle is started.
		JDIDebugModel.addJavaBreakpointListener(breakpointListener);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		JDIDebugModel.removeJavaBreakpointListener(breakpointListener);
		super.stop(context);
	}

	/**
	 * The data item a COBOL name stands for in the program the frame runs: the runtime's
	 * _debug_getCobolHoverVariable called on the program object in the debuggee. Null when the
	 * thread cannot be queried.
	 */
	public static IJavaValue getCobolHoverVariable(String name, String access, String logString, CDIStackFrame frame,
			IJavaObject program) {
		try {
			// Name and JVM signature must match the runtime method exactly: two Strings in, Object
			// out. The arguments are created in the frame's own debug target.
			return frame.getCDIDebugTarget().sendMessageIDE(logString, frame, program, "_debug_getCobolHoverVariable", //$NON-NLS-1$
					"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", //$NON-NLS-1$
					new IJavaValue[] { frame.getCDIDebugTarget().newValue(name), frame.getCDIDebugTarget().newValue(access) });
		} catch (RuntimeException e) {
			// Only runtime exceptions are logged and turned into null.
			log(e);
			return null;
		}
	}

	public static CDIDebugPlugin getDefault() {
		return plugin;
	}

	public static String getUniqueIdentifier() {
		return PLUGIN_ID;
	}

	public static void log(IStatus status) {
		// Without an activator instance, status goes to standard error.
		if (plugin != null) {
			plugin.getLog().log(status);
		} else {
			System.err.println(status);
		}
	}

	public static void log(Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Internal error in the COBOL debug model", t)); //$NON-NLS-1$
	}
}
