/*
 * Request for one page of a file, filled by Jackson: where the page starts and how large it is,
 * the row numbers to leave out, and an optional search.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Set;

/**
 * A page of a file to read, with hidden rows and a search
 */
public class DownloadFileRequestDTO {

	@JsonProperty("filePath")
	private String filePath = null;

	@JsonProperty("start")
	private Integer start = null;

	@JsonProperty("size")
	private Integer size = null;

	/**
	 * Because this is a set, a row number sent twice counts once; the field is null when the
	 * request names no hidden rows.
	 */
	@JsonProperty("hiddenRows")
	private Set<Integer> hiddenRows = null;

	@JsonProperty("searchFile")
	private SearchFileDTO searchFile = null;

	public String getFilePath() {
		return filePath;
	}

	public Integer getStart() {
		return start;
	}

	public Integer getSize() {
		return size;
	}

	public Set<Integer> getHiddenRows() {
		return hiddenRows;
	}

	public SearchFileDTO getSearchFile() {
		return searchFile;
	}
}
