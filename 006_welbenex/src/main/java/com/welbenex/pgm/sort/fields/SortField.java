/*
 * Builds a sort key from a parsed SortExpression by copying its start, length, format and order
 * field by field.
 */
package com.welbenex.pgm.sort.fields;

import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.SortExpression;

/**
 * A sort key: 1-based start, length, format and order.
 */
public class SortField {
	public int start;
	public int length;
	public ExpressionFormat format;
	public boolean isAscending;

	public SortField(SortExpression expression) {
		this.start = expression.start;
		// SortExpression keeps the key length in fieldOffset, so it is copied as is and no end
		// position is worked out.
		this.length = expression.fieldOffset;
		this.format = expression.format;
		this.isAscending = expression.isAscending;
	}
}
