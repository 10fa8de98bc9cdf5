/*
 * Holds one step condition, a return-code test tied to a step name or to an exclusion list, and
 * decides whether it applies to a given step and whether that step's return code passes it.
 * Instances come only from the two factory methods, since the constructor is private. Callers may
 * then set isGlobalExclusion and fill excludedStepNames, after which stepNameHasSCC and
 * evaluateCondition match steps against that list instead of the stored name.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

public class StepConditionCheck {

    private enum ConditionCheck {
        DIRECT_RC,
        RANGE_RC
    }

    private enum Condition {
        EQ, // Equal
        NE, // Not Equal
        GT, // Greater Than
        GE, // Greater than or Equal
        LT, // Less Than
        LE // Less Than or Equal
    }

    public final String stepName;
    public final ConditionCheck conditionCheck;
    public final Condition condition;
    /**
     * A direct check stores its one return code in both bounds, and directCheck reads only
     * rangeUpper.
     */
    public final int rangeLower;
    public final int rangeUpper;
    public boolean isGlobalExclusion;
    public List<String> excludedStepNames = new ArrayList<String>();

    private StepConditionCheck(String stepName,
                               ConditionCheck conditionCheck,
                               Condition condition,
                               int rangeLower,
                               int rangeUpper){
        this.stepName = stepName;
        this.condition = condition;
        this.conditionCheck = conditionCheck;
        this.rangeLower = rangeLower;
        this.rangeUpper = rangeUpper;
        isGlobalExclusion = false;
    }

    /**
     * Condition.valueOf throws IllegalArgumentException unless the text is exactly one of the six
     * names, upper case included.
     */
    public static StepConditionCheck createRangeSCC(String stepName, String condtion, int rangeLower, int rangeUpper){
        return new StepConditionCheck(stepName, ConditionCheck.RANGE_RC, Condition.valueOf(condtion), rangeLower, rangeUpper);
    }

    public static StepConditionCheck createDirectSCC(String stepName, String condtion, int rc){
        return new StepConditionCheck(stepName, ConditionCheck.DIRECT_RC, Condition.valueOf(condtion),rc, rc);
    }

    /**
     * With isGlobalExclusion set, the stored name is ignored and any step not on the exclusion
     * list counts as having this condition.
     */
    public boolean stepNameHasSCC(String stepName){
        boolean stepNameIsSame = stepName.equalsIgnoreCase(this.stepName);
        if(isGlobalExclusion){
            return !globalSCCContains(stepName);
        }
        return stepNameIsSame;
    }

    public boolean evaluateCondition(String stepName, int stepRC){
        // Check that this condition applies to the step first
        if ((isGlobalExclusion == false && stepName.equalsIgnoreCase(this.stepName)) ||
            (isGlobalExclusion == true && !globalSCCContains(stepName))) {
          if ( ConditionCheck.DIRECT_RC == conditionCheck ) {
            return directCheck(stepRC);
          } else if ( ConditionCheck.RANGE_RC == conditionCheck) {
            return rangeCheck(stepRC);
          } else  //Failsafe
          return false;
        } else {
         return false;
        }
    }

    /**
     * Names with equally many dots must match ignoring case; otherwise the step name must end with
     * the excluded name, case-sensitively. For example, "JOB.STEP1" (one dot) against "STEP1"
     * (none) matches by suffix. An empty list never matches.
     */
    public boolean globalSCCContains(String stepName) {
        for (String excludedStepName: excludedStepNames) {
            int stepNameDotCount = stepName.length() - stepName.replace(".", "").length();
            int excludedStepDotCount = excludedStepName.length() - excludedStepName.replace(".", "").length();
            if(stepNameDotCount == excludedStepDotCount){
                if(stepName.equalsIgnoreCase(excludedStepName)){
                    return true;
                }
            }else{
                if(stepName.endsWith(excludedStepName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only EQ is tested for ranges: return code 4 with bounds 0 and 8 gives true, and every other
     * condition gives false.
     */
    private boolean rangeCheck(int stepRC) {
        switch (condition){
            case EQ:
                return stepRC >= rangeLower && stepRC <= rangeUpper;
            default:
                return false;
        }
    }

    /**
     * The stored code is the left operand, so GT is true when the stored code exceeds the step's,
     * e.g. stored 8 and step 4 gives true.
     */
    private boolean directCheck(int stepRC){
        switch (condition){
            case EQ:
                return stepRC == rangeUpper;
            case NE:
                return stepRC != rangeUpper;
            case GT:
                return rangeUpper  > stepRC;
            case GE:
                return rangeUpper  >= stepRC;
            case LT:
                return rangeUpper  < stepRC;
            case LE:
                return rangeUpper  <= stepRC;
                default:
                    return false;
        }
    }

    @Override
    public String toString() {
        // The direct form prints one code and the range form prints lower-upper; the "*-" prefix
        // marks a global exclusion.
        if(conditionCheck == ConditionCheck.DIRECT_RC){
            return "#SCC,COND=(" + rangeUpper + "," + condition.name() + ", " + (isGlobalExclusion ? "*-" : "") + stepName + ")";
        }else{
            return "#SCC,COND=(" + rangeLower + "-" + rangeUpper + "," + condition.name() + "," + (isGlobalExclusion ? "*-" : "") + stepName + ")";
        }
    }

}
