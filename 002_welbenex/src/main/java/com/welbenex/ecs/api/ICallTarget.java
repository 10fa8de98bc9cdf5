package com.welbenex.ecs.api;

/**
 * A program or library routine that a COBOL {@code CALL} can reach. {@code byRef[i]} says whether
 * argument i was passed (BY REFERENCE); the arguments are the caller's data items.
 */
public interface ICallTarget {
	/**
	 * Returns the routine's result. Any throwable it raises passes to the caller.
	 */
	Object call(boolean[] byRef, Object[] args) throws Throwable;
}
