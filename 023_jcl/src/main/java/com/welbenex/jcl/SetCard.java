package com.welbenex.jcl;

import java.io.PrintStream;

/**
 * A SET statement: symbol assignments that take effect from the statement on.
 */
public class SetCard extends Statement {

	public NameValue setSymbols;

	public SetCard(IfThenElseCard in) {
		super(in);
	}

	public SetCard(SetCard copy) {
		super(copy);
		setSymbols = copy.setSymbols == null ? null : copy.setSymbols.duplicate();
	}

	public void add(NameValue nv) {
		if (nv == null) return;
		setSymbols = setSymbols == null ? nv : setSymbols.append(nv);
	}

	/** The assignments with their values evaluated against the given symbols. */
	public NameValue execute(NameValue symbols) {
		NameValue result = null;
		if (setSymbols == null) return NameValue.emptyList();
		for (NameValue nv : setSymbols) {
			// Each value is evaluated now and stored as a string, so the result does not follow
			// later changes to the symbols.
			NameValue copy = new NameValue(nv.symType, nv.name).set(nv.evaluate(symbols));
			result = result == null ? copy : result.append(copy);
		}
		// Null when the list yields no symbols, unlike the empty list returned above.
		return result;
	}

	/** Whether the assignments are made (an IF/THEN/ELSE around the SET may prevent them). */
	public boolean executeSetStatements(NameValue symbols) {
		return isExecutable(symbols);
	}

	/** As {@link #isExecutable(NameValue)}, but a condition that cannot be decided yet counts as true. */
	public boolean isExecutable2(NameValue symbols) {
		try {
			return isExecutable(symbols);
		} catch (IllegalArgumentException e) {
			// An undecidable condition is signalled by IllegalArgumentException.
			return true;
		}
	}

	public void generate(PrintStream ps, boolean asJCL) {
		if (setSymbols == null) return;
		StringBuilder b = new StringBuilder("// SET ");
		for (NameValue nv : setSymbols) {
			// The prefix is 7 characters long, so a comma goes before every assignment but the
			// first.
			if (b.length() > 7) b.append(',');
			b.append(nv.name).append("='").append(nv.evaluate(null)).append('\'');
		}
		ps.println(b);
	}

	@Override
	public String toString() {
		return "SET Card: " + setSymbols;
	}
}
