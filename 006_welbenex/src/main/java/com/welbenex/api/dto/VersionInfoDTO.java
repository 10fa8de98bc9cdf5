/*
 * Carries the build date and version of the batch server to a JSON client; both are strings
 * written exactly as the caller set them and stay null until set.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Build date and version of the batch server
 */
public class VersionInfoDTO {

	@JsonProperty("buildDate")
	private String buildDate = null;

	@JsonProperty("buildVersion")
	private String buildVersion = null;

	public void setBuildDate(String buildDate) {
		this.buildDate = buildDate;
	}

	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
}
