/*
 * Carries the member name of an INCLUDE statement, optionally nested in an IF card; the copy
 * constructor duplicates that member name.
 */
package com.welbenex.jcl;

/**
 * An INCLUDE MEMBER= statement.
 */
public class IncludeCard extends Statement {

	public String member;

	public IncludeCard(IfThenElseCard in, String member) {
		super(in);
		this.member = member;
	}

	public IncludeCard(IncludeCard copy) {
		super(copy);
		member = copy.member;
	}

	@Override
	public String toString() {
		return "INCLUDE Card: MEMBER=" + member;
	}
}
