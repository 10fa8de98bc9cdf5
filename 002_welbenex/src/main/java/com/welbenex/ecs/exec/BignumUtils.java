/*
 * Parses a numeric literal to BigDecimal after trimming surrounding whitespace; a malformed
 * literal throws NumberFormatException.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;

/**
 * Numeric literals of arithmetic statements.
 */
public final class BignumUtils {
	private BignumUtils() {
	}

	public static BigDecimal newBignum(String literal) {
		return new BigDecimal(literal.trim());
	}
}
