/*
 * Carries a folder listing to the client: the folder's relative path and its entries as FileDTO
 * objects, both set by the caller and null until set.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * The files of a folder
 */
public class GetFilesResponseDTO {

	@JsonProperty("relativePath")
	private String relativePath = null;

	@JsonProperty("files")
	private List<FileDTO> files = null;

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public void setFiles(List<FileDTO> files) {
		this.files = files;
	}
}
