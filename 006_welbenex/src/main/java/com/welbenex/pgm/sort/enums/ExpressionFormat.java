package com.welbenex.pgm.sort.enums;

/**
 * Data formats of sort, sum and condition fields: character, alternate-sequence character,
 * binary, fixed-point, packed and zoned decimal, signed/unsigned free form, and the two-digit
 * year format Y2C.
 */
public enum ExpressionFormat {
	/**
	 * Codes are parsed with valueOf after trim and upper-casing, so renaming a constant rejects
	 * its code.
	 */
	CH, AQ, BI, FI, PD, ZD, SFF, UFF, Y2C
}
