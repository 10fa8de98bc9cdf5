package com.welbenex.persistence.dto;

import java.util.Date;

/**
 * The dto of a batch server node (plex member) stored in the database
 */
public class EBPNodeDTO {

    public String nodeId;
    public String ebpVersion;
    public Date lastHeartbeat;
    public String status;
    public Date lastUpdated;

    /**
     * Holds the values as given; the Date objects are not copied.
     */
    public EBPNodeDTO(String nodeId, String ebpVersion, Date lastHeartbeat, String status, Date lastUpdated) {
        this.nodeId = nodeId;
        this.ebpVersion = ebpVersion;
        this.lastHeartbeat = lastHeartbeat;
        this.status = status;
        this.lastUpdated = lastUpdated;
    }
}
