/*
 * Carries a page of a file back to the client as content text, as records, or as both, whichever
 * the caller sets; any field left unset is written as null.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * A page of a file: its records or its content
 */
public class DownloadFileResponseDTO {

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("content")
	private String content = null;

	@JsonProperty("records")
	private List<FileRecordDTO> records = null;

	@JsonProperty("maxRecordLength")
	private Integer maxRecordLength = null;

	public void setName(String name) {
		this.name = name;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setRecords(List<FileRecordDTO> records) {
		this.records = records;
	}

	/**
	 * Boxed, so the longest record length is written as null until it is set.
	 */
	public void setMaxRecordLength(Integer maxRecordLength) {
		this.maxRecordLength = maxRecordLength;
	}
}
