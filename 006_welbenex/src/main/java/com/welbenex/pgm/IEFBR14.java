package com.welbenex.pgm;

/**
 * The null program: does nothing and ends with return code 0. A step running it only has its
 * DD statements allocated and disposed of by the interpreter (create, catalog, delete datasets).
 */
public class IEFBR14 {

	public static void main(String[] argv) {
		// System.exit stops the whole JVM with return code 0, not only this step.
		System.exit(0);
	}
}
