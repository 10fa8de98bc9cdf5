package com.welbenex.api.enums;

/**
 * Outcome of purging jobs by name.
 */
public enum PurgeJobEnum {
    /**
     * JOB_NAME_NOTSPECIFIED stands for a missing job name, kept apart from a name that matches no
     * job.
     */
    JOBS_PURGED, NO_JOBS_FOUND, JOB_NAME_NOTSPECIFIED
}
