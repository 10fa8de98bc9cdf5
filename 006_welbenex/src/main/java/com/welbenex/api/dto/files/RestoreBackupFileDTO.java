package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A backup file to copy back over its file
 */
public class RestoreBackupFileDTO {

	@JsonProperty("filePath")
	private String filePath = null;

	/**
	 * Request fields with getters only; both are null when the body omits them.
	 */
	@JsonProperty("backupFileName")
	private String backupFileName = null;

	public String getFilePath() {
		return filePath;
	}

	public String getBackupFileName() {
		return backupFileName;
	}
}
