/*
 * Carries one job output queue entry and its step assign rows. The constructor fills the scalar
 * fields: id, name, return code, message class, last message, status, spool flag, last completed
 * step and creation time.
 */
package com.welbenex.persistence.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The dto to store a job output (queue entry) into persistence stores like RDBs
 */
public class JobOutputDTO {

    public Integer outQId;
    public String outQName;
    /**
     * An Integer, so an output with no return code can carry null.
     */
    public Integer outQReturnCode;
    public String outQMessageClass;
    public String outQLastMessage;
    public String status;
    public boolean isSpoolFile;
    public String outQlastCompletedStep;
    public Date outQCreateTimestamp;
    /**
     * The constructor does not set generatedID or jobInputGeneratedID, so both start as 0 until
     * assigned directly.
     */
    public long generatedID;
    public long jobInputGeneratedID;
    /**
     * Starts as an empty list, so addStepAssign can append at once. Rows keep the order in which
     * they were added, and duplicates are kept.
     */
    public List<StepAssignDTO> stepAssigns = new ArrayList<>();

    public JobOutputDTO(Integer outQId, String outQName, Integer outQReturnCode, String outQMessageClass, String outQLastMessage, String status, boolean isSpoolFile, String outQlastCompletedStep, Date outQCreateTimestamp) {
        this.outQId = outQId;
        this.outQName = outQName;
        this.outQReturnCode = outQReturnCode;
        this.outQMessageClass = outQMessageClass;
        this.outQLastMessage = outQLastMessage;
        this.status = status;
        this.isSpoolFile = isSpoolFile;
        this.outQlastCompletedStep = outQlastCompletedStep;
        this.outQCreateTimestamp = outQCreateTimestamp;
    }

    public void addStepAssign(StepAssignDTO stepAssign) {
        stepAssigns.add(stepAssign);
    }
}
