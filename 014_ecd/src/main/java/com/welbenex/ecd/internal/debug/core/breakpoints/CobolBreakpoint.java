package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * A COBOL breakpoint: a marker on the COBOL source paired with the Java breakpoint that stops the
 * generated program. Hit count, suspend policy and thread filters are those of the Java breakpoint.
 */
public abstract class CobolBreakpoint extends Breakpoint implements ICobolBreakpoint {

	/** type name of the generated class, set with the Java line */
	protected static final String TYPE_NAME = "com.welbenex.ecd.debug.core.typeName"; //$NON-NLS-1$

	private IJavaBreakpoint javaBreakpoint;

	public String getModelIdentifier() {
		return CDIDebugPlugin.getUniqueIdentifier();
	}

	public String getTypeName() throws CoreException {
		// ensureMarker throws DebugException when the marker is gone; a marker without the
		// attribute gives null.
		return ensureMarker().getAttribute(TYPE_NAME, null);
	}

	/**
	 * The paired Java breakpoint; when none is paired yet (a breakpoint restored from its marker),
	 * it is looked up through initJavaBreakpoint.
	 */
	public IJavaBreakpoint getJavaBreakpoint() throws CoreException {
		// Retried on every call while no Java breakpoint is paired, and only while the marker
		// still exists.
		if (javaBreakpoint == null && getMarker() != null && getMarker().exists()) {
			initJavaBreakpoint(getMarker().getResource());
		}
		return javaBreakpoint;
	}

	protected void setJavaBreakpoint(IJavaBreakpoint breakpoint) {
		javaBreakpoint = breakpoint;
	}

	/** Looks up the Java breakpoint of a breakpoint restored from its marker; none by default. */
	protected void initJavaBreakpoint(IResource cobolFile) throws CoreException {
	}

	/** Adds this breakpoint to the breakpoint manager, or only marks it unregistered. */
	protected void register(boolean register) throws CoreException {
		if (register) {
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
		} else {
			// The breakpoint is not added to the manager, only flagged unregistered.
			setRegistered(false);
		}
	}

	protected void run(IWorkspaceRunnable wr) throws DebugException {
		// Runs under the marker's scheduling rule, so marker changes are not interleaved with
		// other workspace changes.
		run(getMarkerRule(), wr);
	}

	public boolean isInstalled() throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		// Without a Java breakpoint it counts as not installed.
		return jb != null && jb.isInstalled();
	}

	public void setHitCount(int hitCount) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		// Without a paired Java breakpoint the setting is silently dropped.
		if (jb != null) {
			jb.setHitCount(hitCount);
		}
	}

	public void setSuspendPolicy(int policy) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.setSuspendPolicy(policy);
		}
	}

	@Override
	public void setEnabled(boolean enabled) throws CoreException {
		// The COBOL marker is set first; the Java breakpoint is changed only when it differs,
		// sparing a redundant marker change.
		super.setEnabled(enabled);
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null && jb.isEnabled() != enabled) {
			jb.setEnabled(enabled);
		}
	}

	public void setThreadFilter(ICobolThread thread) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.setThreadFilter(thread.getJavaThread());
		}
	}

	public void removeThreadFilter(ICobolDebugTarget debugTarget) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		if (jb != null) {
			jb.removeThreadFilter(debugTarget.getJavaDebugTarget());
		}
	}

	public ICobolThread getThreadFilter(ICobolDebugTarget debugTarget) throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		IJavaThread thread = jb == null ? null : jb.getThreadFilter(debugTarget.getJavaDebugTarget());
		// Null both when there is no filter and when the Java thread has no COBOL thread.
		return thread == null ? null : cobolThread(thread);
	}

	public ICobolThread[] getThreadFilters() throws CoreException {
		IJavaBreakpoint jb = getJavaBreakpoint();
		List<ICobolThread> threads = new ArrayList<ICobolThread>();
		if (jb != null) {
			for (IJavaThread thread : jb.getThreadFilters()) {
				ICobolThread t = cobolThread(thread);
				// Java threads without a COBOL thread are dropped, so the array can be shorter
				// than the Java filter list.
				if (t != null) {
					threads.add(t);
				}
			}
		}
		return threads.toArray(new ICobolThread[threads.size()]);
	}

	/** The COBOL thread wrapping a Java thread, from the COBOL targets of the thread's launch. */
	private static ICobolThread cobolThread(IJavaThread thread) {
		// The first COBOL target of the thread's launch that knows the thread gives the answer.
		for (IDebugTarget target : thread.getLaunch().getDebugTargets()) {
			if (target instanceof CDIDebugTarget) {
				CDIThread t = ((CDIDebugTarget) target).findThread(thread);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
