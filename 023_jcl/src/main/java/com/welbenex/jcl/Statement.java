package com.welbenex.jcl;

/**
 * Base of the JCL statements. Every statement has a card number (its place in the job's cards),
 * the statement that contains it (job, step, procedure, DD) and the IF/THEN/ELSE (or JCS GOTO)
 * that decides whether it runs.
 */
public class Statement {

	/** Order given to statements built without a card number. */
	private static int cardOrder = 0;

	private int cardNumber;
	private Statement containedIn;
	private IfThenElseCard embeddedIn;

	public Statement() {
		synchronized (Statement.class) {
			// The counter is shared by the statements of all jobs, hence the lock.
			cardNumber = cardOrder++;
		}
	}

	public Statement(IfThenElseCard in) {
		this();
		embeddedIn = in;
	}

	public Statement(Statement copy) {
		if (copy == null) {
			synchronized (Statement.class) {
				cardNumber = cardOrder++;
			}
			return;
		}
		// A copy keeps the card number of its original. Only a null source draws a new number.
		cardNumber = copy.cardNumber;
		containedIn = copy.containedIn;
		embeddedIn = copy.embeddedIn;
	}

	/** Starts the card order again (one job at a time). */
	public static void resetCardOrder() {
		synchronized (Statement.class) {
			cardOrder = 0;
		}
	}

	public int cardNumber() {
		return cardNumber;
	}

	public void cardNumber(int number) {
		cardNumber = number;
	}

	public Statement getContainedIn() {
		return containedIn;
	}

	public void setContainedIn(Statement statement) {
		containedIn = statement;
	}

	public IfThenElseCard getEmbeddedIn() {
		return embeddedIn;
	}

	public void setEmbeddedIn(IfThenElseCard in) {
		embeddedIn = in;
	}

	public boolean isEmbedded() {
		return embeddedIn != null;
	}

	/**
	 * Whether the IF/THEN/ELSE around this statement lets it run with the given symbols (the
	 * RC, RUN and ABEND values of the earlier steps).
	 */
	public boolean isExecutable(NameValue symbols) {
		if (embeddedIn == null) return true;
		// Both the condition and admits() must allow the statement.
		return embeddedIn.isExecutable(symbols) && embeddedIn.admits(symbols);
	}
}
