package com.welbenex.ecd.debug.core;

import org.eclipse.jdt.debug.core.IJavaArray;

/**
 * A COBOL array, exposed like a Java array.
 */
public interface ICobolArray extends IJavaArray {
}
