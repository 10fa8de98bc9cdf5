/*
 * Describes one block action of the file editor, read from the request JSON: the file, the action
 * name, the rows it covers and the extra values that some actions need. All row, count and flag
 * fields are boxed, so any value missing from the request reads as null, not zero or false.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A block action of the file editor (copy, move, paste, repeat, shift ...)
 */
public class ApplyFileActionDTO {

	@JsonProperty("filePath")
	private String filePath = null;

	@JsonProperty("action")
	private String action = null;

	@JsonProperty("rowNumber")
	private Integer rowNumber = null;

	@JsonProperty("endRowNumber")
	private Integer endRowNumber = null;

	@JsonProperty("targetRowNumber")
	private Integer targetRowNumber = null;

	@JsonProperty("repeatCount")
	private Integer repeatCount = null;

	@JsonProperty("shiftAmount")
	private Integer shiftAmount = null;

	@JsonProperty("isBefore")
	private Boolean isBefore = null;

	@JsonProperty("clipboardId")
	private String clipboardId = null;

	public String getFilePath() {
		return filePath;
	}

	public String getAction() {
		return action;
	}

	public Integer getRowNumber() {
		return rowNumber;
	}

	public Integer getEndRowNumber() {
		return endRowNumber;
	}

	public Integer getTargetRowNumber() {
		return targetRowNumber;
	}

	public Integer getRepeatCount() {
		return repeatCount;
	}

	public Integer getShiftAmount() {
		return shiftAmount;
	}

	public Boolean getIsBefore() {
		return isBefore;
	}

	public String getClipboardId() {
		return clipboardId;
	}

	/**
	 * clipboardId is the only field with a setter; every other field keeps exactly what the
	 * request sent.
	 */
	public void setClipboardId(String clipboardId) {
		this.clipboardId = clipboardId;
	}
}
