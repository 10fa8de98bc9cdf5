/*
 * Decides, for a Java breakpoint hit in a COBOL debug session, whether the thread should suspend.
 * Only breakpointHit does any work: it looks up the COBOL line breakpoint behind a Java line
 * breakpoint and reads its condition from the marker. With no condition it returns 1, which equals
 * IJavaBreakpointListener.SUSPEND. With a condition it finds the launch's CDIDebugTarget, reads
 * the top variable of the top stack frame, and returns 0. installingBreakpoint always returns 0,
 * and the other callbacks do nothing.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;

public class CobolLineBreakpointListener implements IJavaBreakpointListener {

	public void addingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
		// nothing to do here.
	}

	public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint, Message[] messages) {
		// nothing to do here.
	}

	public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint, DebugException e) {
	}

	/**
	 * Breakpoints that are not line breakpoints return 1, as do line breakpoints without an
	 * enabled, non-empty condition. Any exception is logged and gives 0.
	 */
	public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
		try {
			final String condition;
			if (breakpoint instanceof IJavaLineBreakpoint) {
				ICobolLineBreakpoint cobolLineBreakpoint = CDIDebugModel
						.getExistingCobolBreakpoint((IJavaLineBreakpoint) breakpoint);

				if (cobolLineBreakpoint != null && cobolLineBreakpoint.isConditionEnabled()) {
					condition = cobolLineBreakpoint.getMarker()
							.getAttribute(CobolLineBreakpoint.CONDITION, null);
				} else {
					condition = "";
				}

				// A COBOL breakpoint with its condition enabled but no CONDITION attribute gives
				// null and is treated as unconditional.
				if (condition == null || condition.isEmpty()) {
					return 1;
				} else {
					// find the CDI debug target of this launch
					IDebugTarget[] debugTargets = thread.getDebugTarget().getLaunch().getDebugTargets();
					CDIDebugTarget target = null;
					// The first CDIDebugTarget among the launch's targets is used. If there is
					// none, the hit returns 0.
					for (int i = 0; i < debugTargets.length; i++) {
						IDebugTarget current = debugTargets[i];
						if (current instanceof CDIDebugTarget) {
							target = (CDIDebugTarget) current;
							break;
						}
					}
					if (target == null) {
						return 0;
					}

					// findThread maps the JDT thread to its CDI thread. A failed cast here, or any
					// other exception, ends in the catch below.
					CDIStackFrame stackFrame = (CDIStackFrame) target.findThread(thread).getTopStackFrame();
					CDIVariable topLevel = (CDIVariable) stackFrame.getTopVariable();
					IJavaObject valuelva = (IJavaObject) topLevel.getValue();
					
					return 0;
				}
			}
			return 1;
		} catch (Exception e) {
			CDIDebugPlugin.log(e);
		}
		return 0;
	}

	public void breakpointInstalled(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
		// nothing to do here.
	}

	public void breakpointRemoved(IJavaDebugTarget target, IJavaBreakpoint breakpoint) {
		// nothing to do here.
	}

	public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint, IJavaType type) {
		return 0;
	}

}
