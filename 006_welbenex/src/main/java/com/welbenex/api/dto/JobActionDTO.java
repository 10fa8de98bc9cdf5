package com.welbenex.api.dto;

/**
 * A command on a job held by another node of the plex, queued through the shared database.
 */
public class JobActionDTO {
    /**
     * Every field is fixed at construction; a different command needs a new object.
     */
    public final Long jobId;
    public final Action action;
    public final String nodeId;
    public enum Action { CANCEL, CHECKPOINT, PURGE, RESTART };

    public JobActionDTO(Long jobId, Action action, String nodeId) {
        this.jobId = jobId;
        this.action = action;
        this.nodeId = nodeId;
    }
}
