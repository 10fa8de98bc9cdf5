/*
 * Carries one initiator's data for JSON output, through annotated private fields with no getters.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * An initiator as listed by the REST API
 */
public class Initiator {

	@JsonProperty("id")
	private Integer id = null;

	@JsonProperty("classes")
	private String classes = null;

	@JsonProperty("state")
	private String state = null;

	@JsonProperty("startAt")
	private Date startAt = null;

	@JsonProperty("stopAt")
	private Date stopAt = null;

	@JsonProperty("currentJob")
	private Integer currentJob = null;

	@JsonProperty("nodeID")
	private String nodeID = null;

	/**
	 * Used for JSON binding, which fills the annotated fields.
	 */
	public Initiator() {
	}

	public Initiator(Integer id, String classes, String state, Date startAt, Date stopAt, Integer currentJob, String nodeID) {
		this.id = id;
		this.classes = classes;
		this.state = state;
		this.startAt = startAt;
		this.stopAt = stopAt;
		this.currentJob = currentJob;
		this.nodeID = nodeID;
	}
}
