package com.welbenex.ecs.exec;

/**
 * A transaction-monitor command that transfers control away from the program (RETURN, XCTL, ...),
 * identified by its EIBFN code.
 */
public class UnwindException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** EIBFN of EXEC CICS RETURN. */
	public static final int RETURN = 3592;

	private final int eibfn;

	public UnwindException(int eibfn) {
		// There is no stack trace or suppression, so the throw is cheap.
		super("unwind " + eibfn, null, false, false);
		this.eibfn = eibfn;
	}

	/**
	 * Resolves the transfer for the program that raised it. A RETURN ends the program (GOBACK);
	 * no other transfer is resolvable inside the program, so it passes on to the caller.
	 */
	public int unwind(Context context, Object program) {
		if (eibfn == RETURN) {
			// The shared GOBACK instance is thrown.
			throw ExitProgramException.EXIT_GOBACK;
		}
		// Rethrows this instance, so the caller sees the same EIBFN. This method never returns
		// normally.
		throw this;
	}
}
