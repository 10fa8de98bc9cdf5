/*
 * Carries one operator message and its reply to and from the database. It holds the job id,
 * message text, reply text, both timestamps, the descriptor and routing codes, and a reply-wanted
 * flag.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto to store an operator message (and its reply) into persistence stores like RDBs
 */
public class OperatorMessageDTO {

    public int jobId;
    public String messageContent;
    public String operatorResponse;
    public Date messageTimestamp;
    public Date responseTimestamp;
    public String descriptorCode;
    public String routingCode;
    /**
     * A Boolean, so it can be null as well as true or false.
     */
    public Boolean shouldReply;
    /**
     * The constructor does not set this field, so it starts as 0. It is the only field with a
     * getter; the others are read directly.
     */
    public long generatedID;

    public OperatorMessageDTO(int jobId, String messageContent, String operatorResponse, Date messageTimestamp, Date responseTimestamp, String descriptorCode, String routingCode, Boolean shouldReply) {
        this.jobId = jobId;
        this.messageContent = messageContent;
        this.operatorResponse = operatorResponse;
        this.messageTimestamp = messageTimestamp;
        this.responseTimestamp = responseTimestamp;
        this.descriptorCode = descriptorCode;
        this.routingCode = routingCode;
        this.shouldReply = shouldReply;
    }

    public long getGeneratedID() {
        return generatedID;
    }
}
