package com.welbenex.persistence.dto;

/**
 * The dto to store the condition check result of a step of a job output
 */
public class StepConditionCheckDTO {

    public long jobOutputGeneratedID;
    public String stepName;
    public String stepConditionCheck;
    public long generatedID;

    /**
     * generatedID is not taken here and stays 0 until assigned.
     */
    public StepConditionCheckDTO(long jobOutputGeneratedID, String stepName, String stepConditionCheck) {
        this.jobOutputGeneratedID = jobOutputGeneratedID;
        this.stepName = stepName;
        this.stepConditionCheck = stepConditionCheck;
    }

    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }
}
