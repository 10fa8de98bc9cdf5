package com.welbenex.ecs.exception;

/**
 * Carries a checked throwable out of program code that declares none.
 */
public class EcObject extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * An unchecked wrapper; the carried throwable is its cause.
	 */
	public EcObject(Throwable cause) {
		super(cause);
	}
}
