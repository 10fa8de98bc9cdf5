package com.welbenex.pgm.sort;

import com.welbenex.pgm.HSORT;

/**
 * Test launcher of one sort step behind the licence check: runs the code HSORT.main calls once
 * the licence is granted, with the same -D DD properties and SYSIN on standard input.
 */
public class SortStep {

	/**
	 * Arguments are passed to HSORT.runStep as they are.
	 */
	public static void main(String[] args) throws Exception {
		HSORT.runStep(args);
	}
}
