/*
 * Carries one node of the plex to a JSON client: Jackson writes each annotated field under its own
 * name, and any field never given a value is written as null.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * A batch server node of the plex
 */
public class NodeDTO {

	@JsonProperty("nodeId")
	private String nodeId = null;

	@JsonProperty("ebpVersion")
	private String ebpVersion = null;

	@JsonProperty("lastHeartbeat")
	private Date lastHeartbeat = null;

	@JsonProperty("status")
	private String status = null;

	@JsonProperty("lastUpdated")
	private Date lastUpdated = null;

	public NodeDTO() {
	}

	/**
	 * Sets all five fields in one call, as NodeServiceImpl.getNodes does when it copies a stored
	 * node; the no-argument constructor leaves every field null.
	 */
	public NodeDTO(String nodeId, String ebpVersion, Date lastHeartbeat, String status, Date lastUpdated) {
		this.nodeId = nodeId;
		this.ebpVersion = ebpVersion;
		this.lastHeartbeat = lastHeartbeat;
		this.status = status;
		this.lastUpdated = lastUpdated;
	}
}
