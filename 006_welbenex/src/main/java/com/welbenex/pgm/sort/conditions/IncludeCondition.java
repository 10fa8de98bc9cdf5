/*
 * Wraps one comparison expression and tells whether it opens or closes any bracket group.
 */
package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.expressions.ComplexExpression;

/**
 * One comparison of an INCLUDE/OMIT COND= statement.
 */
public class IncludeCondition {
	public ComplexExpression expression = new ComplexExpression();

	public boolean hasNoOpeningBrackets() {
		return expression.numOpeningBrackets == 0;
	}

	public boolean hasNoClosingBrackets() {
		return expression.numClosingBrackets == 0;
	}
}
