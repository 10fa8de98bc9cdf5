package com.welbenex.jcl;

import java.util.LinkedList;

/**
 * A procedure (PROC ... PEND in-stream, or a member of a procedure library), also used for the
 * contents of an INCLUDE member.
 */
public class ProcCard extends Statement {

	public String procLabel;
	public JobCard inJob;
	/** Default values of the symbolic parameters (PROC statement). */
	public NameValue procSymbols;
	public LinkedList<StepCard> procSteps = new LinkedList<>();
	public LinkedList<IncludeCard> procIncludes;
	public LinkedList<SetCard> procSets;
	public LinkedList<OutputCard> procOutputs;

	public ProcCard(IfThenElseCard in, String label) {
		super(in);
		procLabel = label;
	}

	public void add(StepCard sc) {
		procSteps.add(sc);
		// The step takes inJob as it is now, so inJob must be set before steps are added.
		sc.inJob = inJob;
		sc.setContainedIn(this);
	}

	public void add(NameValue symbol) {
		if (symbol == null) return;
		procSymbols = procSymbols == null ? symbol : procSymbols.append(symbol);
	}

	public void add(IncludeCard ic) {
		if (procIncludes == null) procIncludes = new LinkedList<>();
		procIncludes.add(ic);
		ic.setContainedIn(this);
	}

	public void add(SetCard sc) {
		if (procSets == null) procSets = new LinkedList<>();
		procSets.add(sc);
		sc.setContainedIn(this);
	}

	public void add(OutputCard oc) {
		if (procOutputs == null) procOutputs = new LinkedList<>();
		procOutputs.add(oc);
		oc.setContainedIn(this);
	}

	/** The symbols assigned by the procedure's SET statements, evaluated against the given symbols. */
	public NameValue execute(NameValue symbols) {
		NameValue result = null;
		if (procSets == null) return NameValue.emptyList();
		for (SetCard set : procSets) {
			// Each SET sees the values of the earlier SETs before the given symbols.
			NameValue scope = result == null ? symbols : new NameValue(result, symbols);
			NameValue values = set.execute(scope);
			// Later values are put first, so a later assignment hides an earlier one of the same
			// name.
			if (values != null) result = result == null ? values : values.append(result);
		}
		// Never null: a procedure without SETs gives an empty list.
		return result == null ? NameValue.emptyList() : result;
	}

	@Override
	public String toString() {
		return "PROC Card: NAME=" + procLabel;
	}
}
