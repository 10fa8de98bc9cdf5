package com.welbenex.jcl;

import java.util.LinkedList;

/**
 * A CNTL ... ENDCNTL group: the label and the program control statements between them.
 */
public class CNTLGroup extends Statement {

	public String cntlLabel;
	/**
	 * Starts empty; cards are added in input order.
	 */
	public LinkedList<String> cntlCards = new LinkedList<>();

	public CNTLGroup(IfThenElseCard in, String label) {
		super(in);
		cntlLabel = label;
	}

	public CNTLGroup(CNTLGroup copy) {
		super(copy);
		cntlLabel = copy.cntlLabel;
		// A new list, so cards added to the copy leave the original alone. The strings themselves
		// are shared.
		cntlCards = new LinkedList<>(copy.cntlCards);
	}
}
