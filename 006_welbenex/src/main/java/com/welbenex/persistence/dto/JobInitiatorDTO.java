/*
 * Carries one initiator's row: its id, class name, start and stop times, state text and the id of
 * the job it is running, which can be null.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto to store an initiator into persistence stores like RDBs
 */
public class JobInitiatorDTO {

    public Integer initiatorId;
    public String initiatorClassName;
    public Date initStartAt;
    public Date initStopAt;
    public String state;
    public Integer currentJobId;
    public long generatedID;
    /**
     * The constructor sets every field except nodeID, which stays null until assigned directly.
     */
    public String nodeID;

    public JobInitiatorDTO(Integer initiatorId, String initiatorClassName, Date initStartAt, Date initStopAt, String state, Integer currentJobId, long generatedID) {
        this.initiatorId = initiatorId;
        this.initiatorClassName = initiatorClassName;
        this.initStartAt = initStartAt;
        this.initStopAt = initStopAt;
        this.state = state;
        this.currentJobId = currentJobId;
        this.generatedID = generatedID;
    }
}
