/*
 * One record of a file, used both in pages sent to the client and in records sent back to be
 * saved. subRows holds records of the same type, so a record can carry the rows folded under it,
 * nested to any depth.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * One record of a file, with the rows folded under it
 */
public class FileRecordDTO {

	@JsonProperty("rowNumber")
	private Integer rowNumber = null;

	@JsonProperty("record")
	private String record = null;

	/**
	 * deleted has no setter: its value comes only from the request JSON and is null when the
	 * client does not send it.
	 */
	@JsonProperty("deleted")
	private Boolean deleted = null;

	@JsonProperty("subRows")
	private List<FileRecordDTO> subRows = null;

	public Integer getRowNumber() {
		return rowNumber;
	}

	public String getRecord() {
		return record;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setRowNumber(Integer rowNumber) {
		this.rowNumber = rowNumber;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public void setSubRows(List<FileRecordDTO> subRows) {
		this.subRows = subRows;
	}
}
