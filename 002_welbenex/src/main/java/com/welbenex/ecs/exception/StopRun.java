package com.welbenex.ecs.exception;

/**
 * Ends the run unit (STOP RUN raised by the runtime, e.g. on a fatal open failure).
 */
public class StopRun extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through program code that declares no exceptions.
	 */
	public StopRun(String message) {
		super(message);
	}
}
