/*
 * Request to replace the whole content of a file: Jackson fills in the path and the full new text,
 * and callers read them through the getters.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The whole new content of a file
 */
public class SaveFileDTO {

	@JsonProperty("filePath")
	private String filePath = null;

	@JsonProperty("fileContent")
	private String fileContent = null;

	public String getFilePath() {
		return filePath;
	}

	public String getFileContent() {
		return fileContent;
	}
}
