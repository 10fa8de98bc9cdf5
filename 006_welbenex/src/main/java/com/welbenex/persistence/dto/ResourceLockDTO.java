/*
 * Holds one lock entry as it is stored, and converts it to the form used by the UI through
 * toUIDTO.
 */
package com.welbenex.persistence.dto;

import com.welbenex.api.dto.ResourceLockUIDTO;

/**
 * The dto to store a data set lock (ENQ) shared between the nodes of a plex
 */
public class ResourceLockDTO {

    public String resourceDSN;
    public int resourceJobID;
    public String nodeID;
    public String resourceIntent;
    public int resourceUseCount;
    public String resourceTerm;

    public ResourceLockDTO(String resourceDSN, int resourceJobID, String nodeID, String resourceIntent,
            int resourceUseCount, String resourceTerm) {
        this.resourceDSN = resourceDSN;
        this.resourceJobID = resourceJobID;
        this.nodeID = nodeID;
        this.resourceIntent = resourceIntent;
        this.resourceUseCount = resourceUseCount;
        this.resourceTerm = resourceTerm;
    }

    public ResourceLockUIDTO toUIDTO() {
        // The UI constructor takes the fields in another order: intent and term come before the
        // node id, and the use count comes last. Keep this mapping in step if either constructor
        // changes.
        return new ResourceLockUIDTO(resourceDSN, resourceJobID, resourceIntent, resourceTerm, nodeID, resourceUseCount);
    }
}
