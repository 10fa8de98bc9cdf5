/*
 * Holds one step assignment, with its flags, names, return code and writer, plus the queue cards
 * gathered for it through addQueueCard. Ids and dates are not constructor arguments and are filled
 * in afterwards.
 */
package com.welbenex.persistence.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The dto to store a step assignment (DD of a step) of a job output
 */
public class StepAssignDTO {

    public boolean failure;
    public boolean stepInput;
    public boolean stepAppend;
    public boolean stepClean;
    public String stepName;
    public String stepDDName;
    public String stepMsgClass;
    public String stepWriter;
    public int stepRC;
    public String stepDatasetName;
    public String stepForm;
    public String stepCommentName;
    /**
     * Both ids are left at 0 by the constructor and are set later.
     */
    public long generatedID;
    public long jobOutputGeneratedID;
    /**
     * Starts as an empty list rather than null, so addQueueCard can append without a check. As a
     * public field, callers may also read or change it directly.
     */
    public List<QueueCardDTO> queueCardDTOs = new ArrayList<>();
    /**
     * Start and end dates stay null until their setters are called.
     */
    public Date stepStartDate;
    public Date stepEndDate;

    public StepAssignDTO(boolean failure, boolean stepInput, boolean stepAppend, boolean stepClean, String stepName, String stepDDName, String stepMsgClass, String stepWriter, int stepRC, String stepDatasetName, String stepForm, String stepCommentName) {
        this.failure = failure;
        this.stepInput = stepInput;
        this.stepAppend = stepAppend;
        this.stepClean = stepClean;
        this.stepName = stepName;
        this.stepDDName = stepDDName;
        this.stepMsgClass = stepMsgClass;
        this.stepWriter = stepWriter;
        this.stepRC = stepRC;
        this.stepDatasetName = stepDatasetName;
        this.stepForm = stepForm;
        this.stepCommentName = stepCommentName;
    }

    public void addQueueCard(QueueCardDTO queueCard) {
        queueCardDTOs.add(queueCard);
    }

    public long getJobOutputGeneratedID() {
        return jobOutputGeneratedID;
    }

    public Date getStepStartDate() {
        return stepStartDate;
    }

    public void setStepStartDate(Date stepStartDate) {
        this.stepStartDate = stepStartDate;
    }

    public Date getStepEndDate() {
        return stepEndDate;
    }

    public void setStepEndDate(Date stepEndDate) {
        this.stepEndDate = stepEndDate;
    }
}
