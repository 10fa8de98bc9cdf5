package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * An IF/THEN, ELSE or ENDIF statement, and the JCS "IF ... THEN", "GOTO" and label statements.
 * The statements between THEN and ELSE (or ENDIF) are embedded in the IF card; those between ELSE
 * and ENDIF in the ELSE card, which refers to its IF card. Statements after a JCS GOTO up to its
 * label are embedded in the GOTO card. The condition is evaluated once, when the first
 * statement depending on it is reached.
 */
public class IfThenElseCard extends Statement {

	public enum Kind { IF, ELSE, GOTO, LABEL }

	public Kind kind;
	public String name;
	public Expression condition;
	/** For an ELSE card: its IF card. */
	public IfThenElseCard ifCard;
	/** For a GOTO card: the label it goes to. */
	public IfThenElseCard gotoLabel;
	/** JCS: IF and THEN on one card (the THEN applies to the next statement only). */
	public boolean ifThenSameCard;
	private String label;
	private String currentContext;
	/**
	 * The cached condition value; null means not yet evaluated.
	 */
	private Boolean result;

	public IfThenElseCard(IfThenElseCard in, Kind kind) {
		super(in);
		this.kind = kind;
	}

	public IfThenElseCard(IfThenElseCard copy) {
		super(copy);
		kind = copy.kind;
		name = copy.name;
		condition = copy.condition;
		ifCard = copy.ifCard;
		gotoLabel = copy.gotoLabel;
		ifThenSameCard = copy.ifThenSameCard;
		label = copy.label;
		// The cached result is not copied, so a copy evaluates its condition afresh.
		currentContext = copy.currentContext;
	}

	/** Whether the statements embedded in this card run (the card itself is assumed reached). */
	public boolean admits(NameValue symbols) {
		switch (kind) {
			case IF:
				return test(symbols);
			case ELSE:
				// An ELSE admits only when its IF card was reached and its condition is false.
				// test() caches, so both branches see the same value.
				return ifCard != null && ifCard.isExecutable(symbols) && !ifCard.test(symbols);
			case GOTO:
				// the GOTO is taken when it runs; what follows it up to the label is then skipped
				return !isExecutable(symbols);
			default:
				return true;
		}
	}

	/** The condition's value, computed once until {@link #resetResults()}. */
	public boolean test(NameValue symbols) {
		if (result == null) {
			// A missing condition counts as true, so the embedded statements run.
			result = condition == null || condition.evaluate(symbols);
		}
		return result;
	}

	public void resetResults() {
		result = null;
	}

	public boolean isIfThen() {
		return kind == Kind.IF && ifThenSameCard;
	}

	public boolean isGoto() {
		return kind == Kind.GOTO;
	}

	/** The label of a GOTO or of a label statement. */
	public String label() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGotoLabel(IfThenElseCard target) {
		gotoLabel = target;
	}

	public void setCurrentContext(String context) {
		currentContext = context;
	}

	public String getCurrentContext() {
		return currentContext;
	}

	public void generate(PrintStream ps, boolean asJCL) {
		switch (kind) {
			case IF: ps.println("//" + (name == null ? "" : name) + " IF (" + condition + ") THEN"); break;
			case ELSE: ps.println("//" + (name == null ? "" : name) + " ELSE"); break;
			case GOTO: ps.println("// GOTO " + label); break;
			default: ps.println("/. " + label); break;
		}
	}

	@Override
	public String toString() {
		// An IF shows its condition; every other kind shows its label.
		return kind + " Card: " + (kind == Kind.IF ? String.valueOf(condition) : String.valueOf(label));
	}
}
