package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

/**
 * One field of SUM FIELDS=: 0-based start, end (exclusive) and format.
 */
public class SumExpression {
	public int start;
	/**
	 * The end is exclusive: a 4-byte field at start 10 has end 14.
	 */
	public int end;
	public ExpressionFormat format;

	public void setFormat(String format) {
		this.format = ExpressionFormat.valueOf(format.trim().toUpperCase());
	}
}
