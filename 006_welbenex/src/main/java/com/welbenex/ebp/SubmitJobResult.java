package com.welbenex.ebp;

/**
 * The outcome of a job submission and the message to show for it.
 */
public class SubmitJobResult {

	public final String submitMessage;
	private final boolean failiure;

	/**
	 * Built only through the two factories, so the flag is fixed by which one is called.
	 */
	private SubmitJobResult(String submitMessage, boolean failiure) {
		this.submitMessage = submitMessage;
		this.failiure = failiure;
	}

	public static SubmitJobResult createSuccessfulResult(String submitMessage) {
		return new SubmitJobResult(submitMessage, false);
	}

	public static SubmitJobResult createFailiureResult(String submitMessage) {
		return new SubmitJobResult(submitMessage, true);
	}

	public boolean isFailiure() {
		return failiure;
	}
}
