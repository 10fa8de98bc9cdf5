package com.welbenex.ecs.exec;

/**
 * A GO TO that leaves the range of the current PERFORM; the enclosing perform resumes at the
 * paragraph it names.
 */
public class PerformUnwindException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final int paraId;

	public PerformUnwindException(int paraId) {
		// There is no stack trace or suppression, so this is cheap to throw as control flow.
		super("unwind to paragraph " + paraId, null, false, false);
		this.paraId = paraId;
	}

	public int getUnwindParaID() {
		return paraId;
	}
}
