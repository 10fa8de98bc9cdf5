/*
 * Carries the settings of one job class to and from a database: its name, type and partition name,
 * and the CPU, memory, network, file and wall-time limits as nullable Integers.
 */
package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto to store a job class into persistence stores like RDBs
 */
public class JobClassPersistenceDTO {

    public String jobClass;
    public String jobType;
    public Integer jobMaxCPUTime;
    public Integer jobMaxMemorySize;
    public Integer jobMaxNetworkSize;
    public Integer jobMaxFileSize;
    public Integer jobMaxWallTime;
    public String partitionname;
    public Date jobCreate;
    /**
     * The constructor does not set generatedID or nodeID, so they start as 0 and null and must be
     * assigned directly afterwards.
     */
    public long generatedID;
    public String nodeID;

    public JobClassPersistenceDTO(String jobClass, String jobType, Integer jobMaxCPUTime, Integer jobMaxMemorySize, Integer jobMaxNetworkSize, Integer jobMaxFileSize, Integer jobMaxWallTime, String partitionname, Date jobCreate) {
        this.jobClass = jobClass;
        this.jobType = jobType;
        this.jobMaxCPUTime = jobMaxCPUTime;
        this.jobMaxMemorySize = jobMaxMemorySize;
        this.jobMaxNetworkSize = jobMaxNetworkSize;
        this.jobMaxFileSize = jobMaxFileSize;
        this.jobMaxWallTime = jobMaxWallTime;
        this.partitionname = partitionname;
        this.jobCreate = jobCreate;
    }
}
