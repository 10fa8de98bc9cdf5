package com.welbenex.ecs.exec;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A runtime error of a COBOL program, and the runtime's reporting of errors.
 */
public class CobolException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CobolException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Reports an internal error of a program and ends it. */
	public static void runtimeError(Context context, String message, Exception cause) {
		// The program name is added only when a context is given, e.g. "bad key" becomes "bad key
		// (PGM1)".
		throw new CobolException(message + (context == null ? "" : " (" + context.getProgramName() + ")"), cause);
	}

	/** Ends the program with an error that reached its outermost run(). */
	public static void runtimeError(Context context, Throwable cause) {
		if (context != null) {
			context.setThrowable(cause);
		}
		// Unchecked throwables are rethrown as they are, so callers see the original type; only a
		// checked one is wrapped.
		if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		}
		if (cause instanceof Error) {
			throw (Error) cause;
		}
		throw new CobolException(String.valueOf(cause), cause);
	}

	public static void runtimeError(String message, Throwable cause) {
		throw new CobolException(message, cause);
	}

	/** Whether the error asks for a transaction dump (abends raised by the runtime do not). */
	public static boolean isDumpRequested(Throwable t) {
		// An ExitProgramException is a normal end of a program, so it never asks for a dump.
		return !(t instanceof CobolException) && !(t instanceof ExitProgramException);
	}

	/** The text a dump of the error carries. */
	public static String getDumpMessage(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Reports an error that ended a batch program on standard error. */
	public static void dumpError(Object program, Throwable t, boolean dump) {
		System.err.println("Program " + (program == null ? "?" : program.getClass().getName()) + " ended with " + t);
		// A CobolException without a requested dump prints only its cause's trace, and nothing
		// more when it has no cause.
		if (dump || !(t instanceof CobolException)) {
			t.printStackTrace();
		} else if (t.getCause() != null) {
			t.getCause().printStackTrace();
		}
	}
}
