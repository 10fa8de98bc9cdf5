/*
 * Request to save the changed records of a file; besides the records, it carries the same
 * hiddenRows and searchFile fields as DownloadFileRequestDTO.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import java.util.Set;

/**
 * Changed records of a file to save
 */
public class SaveFileRecordsDTO {

	@JsonProperty("filePath")
	private String filePath = null;

	/**
	 * Records may hold nested subRows; this field is null when the request sends no records.
	 */
	@JsonProperty("records")
	private List<FileRecordDTO> records = null;

	@JsonProperty("hiddenRows")
	private Set<Integer> hiddenRows = null;

	@JsonProperty("searchFile")
	private SearchFileDTO searchFile = null;

	public String getFilePath() {
		return filePath;
	}

	public List<FileRecordDTO> getRecords() {
		return records;
	}

	public Set<Integer> getHiddenRows() {
		return hiddenRows;
	}

	public SearchFileDTO getSearchFile() {
		return searchFile;
	}
}
