package com.welbenex.pgm.sort.enums;

/**
 * Relational operators of INCLUDE/OMIT conditions (BZ: bits zero).
 */
public enum ComparissonOperator {
	/**
	 * EQ to LE are the six relational comparisons; BZ is the only bit test.
	 */
	EQ, NE, GT, GE, LT, LE, BZ
}
