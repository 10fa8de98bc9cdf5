/*
 * Reacts to Java breakpoint hits by checking whether the hit belongs to a COBOL line breakpoint
 * with an enabled, non-empty COBOL condition. Other breakpoints and hits without such a condition
 * return SUSPEND. For conditioned hits it locates the launch's CDIDebugTarget and reads the top
 * frame's top variable, returning 0 in every remaining path. The other callbacks take no action,
 * and installingBreakpoint returns 0.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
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

public class CobolLineBreakpointListener
            implements IJavaBreakpointListener {

    public CobolLineBreakpointListener() {
    }

    public void addingBreakpoint(IJavaDebugTarget javadebugtarget,
                                 IJavaBreakpoint ijavabreakpoint) {
    }

    public void breakpointHasCompilationErrors(IJavaLineBreakpoint
                            ijavalinebreakpoint, Message[] amessage) {
    }

    public void breakpointHasRuntimeException(IJavaLineBreakpoint
                            ijavalinebreakpoint,
                            DebugException debugexception) {
    }

    /**
     * Suspends unless the matching COBOL line breakpoint
     * has an enabled, non-empty condition.
     */
    public int breakpointHit(IJavaThread ijavathread,
                             IJavaBreakpoint ijavabreakpoint) {
        try {
            String condition = "";
            // Only line breakpoints are matched to COBOL breakpoints; any other kind suspends.
            if (!(ijavabreakpoint instanceof IJavaLineBreakpoint)) {
                return IJavaBreakpointListener.SUSPEND;
            }
            IJavaLineBreakpoint javaLineBreakpoint = (IJavaLineBreakpoint) ijavabreakpoint;
            // The COBOL breakpoint is found from the Java one. When there is none, or its
            // condition is disabled, condition stays empty.
            ICobolLineBreakpoint cobolLineBreakpoint = CDIDebugModel.getExistingCobolBreakpoint(javaLineBreakpoint);
            if (cobolLineBreakpoint != null && cobolLineBreakpoint.isConditionEnabled()) {
                condition = (String) cobolLineBreakpoint.getMarker().getAttribute(CobolLineBreakpoint.CONDITION,null);
            }
            // A null from getAttribute, meaning no condition was stored, is treated like an empty
            // one.
            if (condition == null || condition.isEmpty()) {
                return IJavaBreakpointListener.SUSPEND;
            }
            // Takes the first CDIDebugTarget among the launch's debug targets; when there is none,
            // 0 is returned.
            IDebugTarget[] debugTargets = ijavathread.getDebugTarget().getLaunch().getDebugTargets();
            CDIDebugTarget target = null;
            for (int i = 0; i < debugTargets.length; i++) {
                IDebugTarget it = debugTargets[i];
                if (it instanceof CDIDebugTarget) {
                    target = (CDIDebugTarget) it;
                    break;
                }
            }
            if (target == null) {
                return 0;
            }
            // The Java thread is looked up in that target to reach its top CDIStackFrame and the
            // value of its top variable. A failed lookup or cast goes to the catch, which prints
            // the stack trace, and 0 is still returned.
            CDIStackFrame frame = (CDIStackFrame) target.findThread(ijavathread).getTopStackFrame();
            IJavaObject thisObj = (IJavaObject) ((CDIVariable) ((CDIStackFrame) frame).getTopVariable()).getValue();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void breakpointInstalled(IJavaDebugTarget javadebugtarget,
                                    IJavaBreakpoint ijavabreakpoint) {
    }

    public void breakpointRemoved(IJavaDebugTarget javadebugtarget,
                                    IJavaBreakpoint ijavabreakpoint) {
    }

    /**
     * Returns 0 for every breakpoint and type, without inspecting either.
     */
    public int installingBreakpoint(IJavaDebugTarget javadebugtarget,
            IJavaBreakpoint ijavabreakpoint, IJavaType ijavatype) {
        return 0;
    }
}
