package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * The user of a request and the URL patterns open to that user
 */
public class SecurityInfoDTO {

	@JsonProperty("userName")
	private String userName = null;

	/**
	 * Stays null until setIsSecurityOn runs; that setter takes a primitive, so once set it is
	 * never null again.
	 */
	@JsonProperty("isSecurityOn")
	private Boolean isSecurityOn = null;

	@JsonProperty("urlPatterns")
	private List<String> urlPatterns = null;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUrlPatterns(List<String> urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public void setIsSecurityOn(boolean isSecurityOn) {
		this.isSecurityOn = isSecurityOn;
	}
}
