package com.welbenex.ecs.exec;

/**
 * Ends the running program: GOBACK / EXIT PROGRAM, the fall-through past the last paragraph, or a
 * resume after a handled error. Thrown as shared instances, so it carries no stack trace.
 */
public class ExitProgramException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public static final ExitProgramException EXIT_DEFAULT = new ExitProgramException("EXIT DEFAULT");
	public static final ExitProgramException EXIT_GOBACK = new ExitProgramException("GOBACK");
	public static final ExitProgramException EXIT_RESUME = new ExitProgramException("EXIT RESUME");

	private ExitProgramException(String kind) {
		// No stack trace and no suppressed exceptions, because the same three instances are thrown
		// again and again; tell them apart by identity.
		super(kind, null, false, false);
	}
}
