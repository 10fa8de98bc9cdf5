package com.welbenex.jcl.exception;

/**
 * A DD statement could not be connected to its dataset.
 */
public class DDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public DDException(String message, Throwable cause) {
		super(message, cause);
	}
}
