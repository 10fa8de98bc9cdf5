package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Backup files of the file editor to delete
 */
public class DeleteBackupFilesDTO {

	@JsonProperty("backupFiles")
	private List<String> backupFiles = null;

	/**
	 * The list Jackson read, or null when the body omits backupFiles.
	 */
	public List<String> getBackupFiles() {
		return backupFiles;
	}
}
