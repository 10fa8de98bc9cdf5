package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ExpressionFormat;

/**
 * One key of SORT/MERGE FIELDS= (or JOINKEYS, DUPKEYS): 1-based start, length, format and order.
 */
public class SortExpression {
	public int start;
	/**
	 * Holds the key length; SortField copies it into its length.
	 */
	public int fieldOffset;
	public ExpressionFormat format;
	/**
	 * Keys default to ascending.
	 */
	public boolean isAscending = true;

	/** Sets the format from its control-statement code; an unknown code is an error. */
	public void setFormat(String format) {
		this.format = ExpressionFormat.valueOf(format.trim().toUpperCase());
	}
}
