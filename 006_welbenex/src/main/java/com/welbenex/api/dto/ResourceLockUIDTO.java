/*
 * Holds one data set lock for JSON output to the user interface: the data set, the job and node
 * that hold it, its intent and term, and its use count.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A data set lock as shown to the user
 */
public class ResourceLockUIDTO {

	@JsonProperty("dsn")
	private String dsn = null;

	@JsonProperty("jobId")
	private Integer jobId = null;

	@JsonProperty("intent")
	private String intent = null;

	@JsonProperty("term")
	private String term = null;

	@JsonProperty("nodeId")
	private String nodeId = null;

	@JsonProperty("useCount")
	private Integer useCount = null;

	public ResourceLockUIDTO() {
	}

	/**
	 * There are no setters, so this constructor is the only way to give the six fields values; the
	 * no-argument constructor leaves them all null.
	 */
	public ResourceLockUIDTO(String dsn, Integer jobId, String intent, String term, String nodeId, Integer useCount) {
		this.dsn = dsn;
		this.jobId = jobId;
		this.intent = intent;
		this.term = term;
		this.nodeId = nodeId;
		this.useCount = useCount;
	}
}
