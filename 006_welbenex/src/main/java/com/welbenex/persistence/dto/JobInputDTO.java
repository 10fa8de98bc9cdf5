/*
 * Holds one job's queue and run data as a flat record for storing in a relational store, with
 * every field set once by the constructor except persistID and jobFileName, which stay assignable.
 * getJobDataSetPath is its only behaviour: it turns the stored dataset name into an absolute
 * canonical path.
 */
package com.welbenex.persistence.dto;

import com.welbenex.ebp.EBP;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The dto to store the input/job ref data into persistence stores like RDBs
 */
public class JobInputDTO {

    /**
     * Not set by the constructor, so it holds 0 until assigned.
     */
    public long persistID;

    public final int jobQId;
    public final String jobQName;
    public final String jobQClass;
    public final String jobQType;
    public final String jobQMsgClass;
    public final Integer jobQTime;
    public final String jobQDataset;

    public final String status;
    public String jobFileName;
    public final boolean isSpoolFileJob;
    public final String jobDisposition;
    public final Integer jobDebugPort;
    public final String jobOwnerUser;
    public final String jobOwnerGroups;
    public final Date jobQSubmitTimestamp;
    public final Date jobQInitiatedTimestamp;
    public final Date jobQCompletedTimestamp;
    public final String jobQLastMessage;
    public final String currentJobStep;

    public final Integer jobPriority;
    public final String nodeID;

    public JobInputDTO(
            int jobQId,
            String jobQName,
            String jobQClass,
            String jobQType,
            String jobQMsgClass,
            Integer jobQTime,
            String jobQDataset,
            String status,
            boolean isSpoolFileJob,
            String jobDisposition,
            Integer jobDebugPort,
            String jobOwnerUser,
            String jobOwnerGroups,
            Date jobQSubmitTimestamp,
            Date jobQInitiatedTimestamp,
            Date jobQCompletedTimestamp,
            String jobQLastMessage,
            String currentJobStep,
            String jobFileName,
            Integer jobPriority,
            String nodeID) {
        this.jobQId = jobQId;
        this.jobQName = jobQName;
        this.jobQClass = jobQClass;
        this.jobQType = jobQType;
        this.jobQMsgClass = jobQMsgClass;
        this.jobQTime = jobQTime;
        this.jobQDataset = jobQDataset;
        this.status = status;
        this.isSpoolFileJob = isSpoolFileJob;
        this.jobDisposition = jobDisposition;
        this.jobDebugPort = jobDebugPort;
        this.jobOwnerUser = jobOwnerUser;
        this.jobOwnerGroups = jobOwnerGroups;
        this.jobQSubmitTimestamp = jobQSubmitTimestamp;
        this.jobQInitiatedTimestamp = jobQInitiatedTimestamp;
        this.jobQCompletedTimestamp = jobQCompletedTimestamp;
        this.jobQLastMessage = jobQLastMessage;
        this.currentJobStep = currentJobStep;
        this.jobFileName = jobFileName;
        this.jobPriority = jobPriority;
        this.nodeID = nodeID;
    }

    /**
     * Treats jobQDataset as absolute when it starts with '/' or its second char is ':', as in
     * "C:\data"; anything else, such as "in/a.dat", is placed under EBP.getHome(). jobQDataset
     * must be non-null and, unless it starts with '/', at least two chars long, or charAt throws.
     */
    public String getJobDataSetPath() {
        String fn;
        if (jobQDataset.charAt(0) != '/' && jobQDataset.charAt(1) != ':') {
            fn = EBP.getHome() + File.separator + jobQDataset;
        } else {
            fn = jobQDataset;
        }

        // Canonicalising resolves "." and ".." parts; if that fails with IOException, the joined
        // but uncanonical path is returned instead.
        final File f = new File(fn);
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return fn;
        }
    }

}
