/*
 * Builds one job step for JSON output through setters. The file list starts null and is created on
 * the first addFilesItem call, so a step with no files is written with files as null rather than
 * as an empty list.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;

/**
 * One step of a job with the DD names of its files
 */
public class Step {

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("displayname")
	private String displayname = null;

	@JsonProperty("stepcode")
	private Integer stepcode = null;

	@JsonProperty("stepConditionCheckFail")
	private Boolean stepConditionCheckFail = null;

	@JsonProperty("files")
	private List<String> files = null;

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	/**
	 * Takes a primitive int and boxes it, so stepcode is never null once this has been called.
	 */
	public void setStepcode(int stepcode) {
		this.stepcode = stepcode;
	}

	public void setStepConditionCheckFail(boolean stepConditionCheckFail) {
		this.stepConditionCheckFail = stepConditionCheckFail;
	}

	/**
	 * Appends files in call order and keeps duplicates.
	 */
	public void addFilesItem(String file) {
		if (files == null) {
			files = new ArrayList<>();
		}
		files.add(file);
	}
}
