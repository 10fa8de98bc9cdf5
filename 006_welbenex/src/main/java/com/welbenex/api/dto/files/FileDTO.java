/*
 * Describes one entry of a folder listing for JSON output. Setters fill the entry while a listing
 * is built, and getName and getIsDirectory let code read back its name and whether it is a folder.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * A file or folder of a listing
 */
public class FileDTO {

	@JsonProperty("id")
	private Integer id = null;

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("path")
	private String path = null;

	@JsonProperty("isDirectory")
	private Boolean isDirectory = null;

	@JsonProperty("isLargeFile")
	private Boolean isLargeFile = null;

	/**
	 * fileSize is a string, so it carries whatever unit or formatting the caller put in it.
	 */
	@JsonProperty("fileSize")
	private String fileSize = null;

	@JsonProperty("createdDate")
	private Date createdDate = null;

	@JsonProperty("modifiedDate")
	private Date modifiedDate = null;

	public String getName() {
		return name;
	}

	public Boolean getIsDirectory() {
		return isDirectory;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * setId, setIsDirectory and setIsLargeFile take primitives and box them, so these fields are
	 * never null once set and are null before that.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public void setIsLargeFile(boolean isLargeFile) {
		this.isLargeFile = isLargeFile;
	}
}
