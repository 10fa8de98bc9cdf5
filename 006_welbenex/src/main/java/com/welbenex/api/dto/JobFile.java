/*
 * Names one JCL member with its path and library for JSON output. It is immutable once built.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A JCL member found in a JCL library
 */
public class JobFile {

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("absolutePath")
	private String absolutePath = null;

	@JsonProperty("jclLib")
	private String jclLib = null;

	public JobFile() {
	}

	public JobFile(String name, String absolutePath, String jclLib) {
		this.name = name;
		this.absolutePath = absolutePath;
		this.jclLib = jclLib;
	}

	public String getName() {
		return name;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getJclLib() {
		return jclLib;
	}
}
