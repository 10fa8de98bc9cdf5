package com.welbenex.pgm.sort.enums;

/**
 * Logical connectors between INCLUDE/OMIT conditions.
 */
public enum ConditionOperators {
	/**
	 * Held per comparison as the connector to the comparison after it.
	 */
	AND, OR
}
