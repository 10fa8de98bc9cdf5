package com.welbenex.jcl;

public class StepConditionCheck {
	public final String stepName;
	public final ConditionCheck conditionCheck;
	public final Condition condition;
	public final int rangeLower;
	public final int rangeUpper;
	
	private static enum ConditionCheck {
		DIRECT_RC, RANGE_RC
	};

	private static enum Condition {
		EQ, NE, GT, GE, LT, LE
	};

	private StepConditionCheck(String stepName, ConditionCheck conditionCheck,
			Condition condition, int rangeLower, int rangeUpper) {
		this.stepName = stepName;
		this.condition = condition;
		this.conditionCheck = conditionCheck;
		this.rangeLower = rangeLower;
		this.rangeUpper = rangeUpper;
	}

	/**
	 * Creates a check of a step return code against a range of codes.
	 */
	public static StepConditionCheck createRangeSCC(String stepName, 
			String condtion, int rangeLower, int rangeUpper) {
		// Condition.valueOf throws IllegalArgumentException unless the text is exactly one of the
		// enum names, in upper case.
		return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, 
			Condition.valueOf(condtion), rangeLower, rangeUpper);
	}
	
	/**
	 * Creates a check of a step return code against a single code.
	 */
	public static StepConditionCheck createDirectSCC(String stepName, 
			String condtion, int rc) {
		// A single code is stored as both bounds, so directCheck can read rangeUpper alone.
		return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, 
			Condition.valueOf(condtion), rc, rc);
	}
	
	public boolean evaluateCondition(String stepName, int stepRC) {
		// Step names match case-insensitively; a check for any other step is always false.
		if (stepName.equalsIgnoreCase(this.stepName)) {
			if (ConditionCheck.DIRECT_RC == conditionCheck) {
				return directCheck(stepRC);
			} else if (ConditionCheck.RANGE_RC == conditionCheck) {
				return rangeCheck(stepRC);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Tests the step return code against the range; only EQ is supported.
	 */
	private boolean rangeCheck(int stepRC) {
		switch (condition) {
		case EQ:
			// Both bounds are inclusive, so a range of 4-8 matches return codes 4 and 8.
			return (stepRC >= rangeLower && stepRC <= rangeUpper);
		default:
				return false;
		}
	}

	/**
	 * Tests the configured code against the step return code, using the
	 * condition as the operator.
	 */
	private boolean directCheck(int stepRC) {
		switch (condition) {
		case EQ:
			return (stepRC == rangeUpper);
		case NE:
			return (stepRC != rangeUpper);
		case GT:
			// Operands are reversed: GT holds when the configured code is greater than the step
			// return code, e.g. code 4 with step RC 2 is true.
			return (rangeUpper > stepRC);
		case GE:
			return (rangeUpper >= stepRC);
		case LT:
			return (rangeUpper < stepRC);
		case LE:
			return (rangeUpper <= stepRC);
		default:
			return false;
		}
	}

	@Override
	public String toString() {
		if (conditionCheck == ConditionCheck.DIRECT_RC) {
			return "#SCC,COND=(" + rangeUpper + "," + condition.name()
				+ "," + stepName + ")";
		} else {
			return "#SCC,COND=(" + rangeLower + "-" + rangeUpper + "," + condition.name()
				+ "," + stepName + ")";
		}
	}

}
