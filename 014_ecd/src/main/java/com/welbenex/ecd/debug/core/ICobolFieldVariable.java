package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaFieldVariable;

/**
 * A COBOL field variable represents a field of a COBOL object in a running application.
 */
public interface ICobolFieldVariable extends ICobolVariable, IJavaFieldVariable {
}
