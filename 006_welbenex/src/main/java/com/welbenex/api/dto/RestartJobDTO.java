/*
 * Request body that Jackson fills from JSON through the annotated fields; callers read it only
 * through the getters.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body to restart a job from a step
 */
public class RestartJobDTO {

	@JsonProperty("jobId")
	private Integer jobId = null;

	@JsonProperty("stepName")
	private String stepName = null;

	@JsonProperty("procStepName")
	private String procStepName = null;

	/**
	 * This field is a primitive boolean, so a request that omits jobcontrol reads as false; the
	 * other three fields read as null when omitted.
	 */
	@JsonProperty("jobcontrol")
	private boolean jobcontrol = false;

	public Integer getJobId() {
		return jobId;
	}

	public String getStepName() {
		return stepName;
	}

	public String getProcStepName() {
		return procStepName;
	}

	public boolean getJobcontrol() {
		return jobcontrol;
	}
}
