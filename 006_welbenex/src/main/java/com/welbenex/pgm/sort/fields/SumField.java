package com.welbenex.pgm.sort.fields;

import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * A SUM field of the database sort: 1-based start, length and format.
 */
public class SumField {
	public ComplexExpression expression;

	public SumField(int start, int length, ExpressionFormat format) {
		// Stored as a ComplexExpression, so SUM fields share the layout of condition fields.
		this.expression = new ComplexExpression(start, length, format);
	}
}
