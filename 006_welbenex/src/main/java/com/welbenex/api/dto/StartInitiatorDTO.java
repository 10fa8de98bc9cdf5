/*
 * Plain JSON bean of five nullable fields (className, nodeId, numberOfInits, startat and stopat),
 * each bound by @JsonProperty to the same name and exposed through a getter and setter. startat
 * and stopat are kept as raw strings with no parsing here.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StartInitiatorDTO {

	@JsonProperty("className")
	private String className = null;

	@JsonProperty("nodeId")
	private String nodeId = null;

	/**
	 * A wrapper type, so an absent count stays null rather than 0.
	 */
	@JsonProperty("numberOfInits")
	private Integer numberOfInits = null;

	@JsonProperty("startat")
	private String startat = null;

	@JsonProperty("stopat")
	private String stopat = null;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Integer getNumberOfInits() {
		return numberOfInits;
	}

	public void setNumberOfInits(Integer numberOfInits) {
		this.numberOfInits = numberOfInits;
	}

	public String getStartat() {
		return startat;
	}

	public void setStartat(String startat) {
		this.startat = startat;
	}

	public String getStopat() {
		return stopat;
	}

	public void setStopat(String stopat) {
		this.stopat = stopat;
	}
}
