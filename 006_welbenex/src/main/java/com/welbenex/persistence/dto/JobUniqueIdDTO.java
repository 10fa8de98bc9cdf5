package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto to store a job id reservation into persistence stores like RDBs
 */
public class JobUniqueIdDTO {

    public String usedBy;
    public String state;
    public int uniqueId;
    public long currentJobId;
    public Boolean isAvailable;
    public Date updateAt;
    /**
     * Not set by the constructor, so it stays 0 until it is assigned.
     */
    public long generatedID;

    public JobUniqueIdDTO(String usedBy, String state, int uniqueId, long currentJobId, Boolean isAvailable, Date updateAt) {
        this.usedBy = usedBy;
        this.state = state;
        this.uniqueId = uniqueId;
        this.currentJobId = currentJobId;
        this.isAvailable = isAvailable;
        this.updateAt = updateAt;
    }
}
