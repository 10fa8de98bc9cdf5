package com.welbenex.pgm.exception;

/**
 * A SUM total that does not fit its field.
 */
public class SumOverflowException extends RuntimeException {

	/**
	 * Unchecked, so it passes through callers without a throws clause.
	 */
	public SumOverflowException(String message) {
		super(message);
	}
}
