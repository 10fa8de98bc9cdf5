package com.welbenex.pgm.sort.expressions;

import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

/**
 * One comparison of an INCLUDE/OMIT condition: the field (1-based start, length, format), the
 * operator, and either a constant (value and its type C or X) or a second field; plus the
 * connector to the next comparison and the brackets opened before and closed after it.
 */
public class ComplexExpression {
	/**
	 * start is 1-based, and fieldOffset is the field length rather than an end position.
	 */
	public int start;
	public int fieldOffset;
	public ExpressionFormat format;
	public ComparissonOperator comparrisonOP;
	public int comparisonStart;
	public int comparisonOffset;
	public String comparisonValue;
	/**
	 * A constant counts as character (C) unless it is set to X.
	 */
	public String comparisonValueType = "C";
	public ConditionOperators conditionOP;
	public int numOpeningBrackets;
	public int numClosingBrackets;

	public ComplexExpression() {
	}

	public ComplexExpression(int start, int fieldOffset, ExpressionFormat format) {
		this.start = start;
		this.fieldOffset = fieldOffset;
		this.format = format;
	}

	/**
	 * An unknown code throws from valueOf and a null one from trim; the format is never left unset
	 * silently.
	 */
	public void setFormat(String format) {
		this.format = ExpressionFormat.valueOf(format.trim().toUpperCase());
	}
}
