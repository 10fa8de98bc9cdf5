package com.welbenex.pgm.sort.conditions;

import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SortExpression;

/**
 * A sort key as used by the database sort: field position, format and order.
 */
public class SortCondition {
	public ComplexExpression expression;
	public boolean isAscending;

	public SortCondition(SortExpression sortExpression) {
		// fieldOffset is passed where the query builder expects the field length.
		this.expression = new ComplexExpression(sortExpression.start, sortExpression.fieldOffset, sortExpression.format);
		this.isAscending = sortExpression.isAscending;
	}
}
