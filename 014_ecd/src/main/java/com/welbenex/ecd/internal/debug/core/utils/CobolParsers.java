/*
 * Holds class-wide static state: an invalid-expression flag starting false, a title string for
 * breakpoint conditional expressions, and a current stack frame that starts null.
 */
package com.welbenex.ecd.internal.debug.core.utils;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

public class CobolParsers implements ICobolRuntime {

    static boolean                invalidExpr = false;
    static String                 breakpointCondTitle = "COBOL Breakpoint Conditional Expression"; //$NON-NLS-1$
    static CDIStackFrame  _currentframe = null;

    }
