package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of a file editor action: the backup written and the clipboard used
 */
public class ApplyFileActionResponseDTO {

	@JsonProperty("backupFileName")
	private String backupFileName = null;

	/**
	 * Both fields are written out and stay null unless set.
	 */
	@JsonProperty("clipboardId")
	private String clipboardId = null;

	public void setBackupFileName(String backupFileName) {
		this.backupFileName = backupFileName;
	}

	public void setClipboardId(String clipboardId) {
		this.clipboardId = clipboardId;
	}
}
