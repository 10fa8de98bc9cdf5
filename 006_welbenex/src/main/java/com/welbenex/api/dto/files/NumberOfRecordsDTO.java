/*
 * Carries a record count to a JSON client; as a Long it can go beyond int range, and it is null
 * until set.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A record count
 */
public class NumberOfRecordsDTO {

	@JsonProperty("numberOfRecords")
	private Long numberOfRecords = null;

	public void setNumberOfRecords(Long numberOfRecords) {
		this.numberOfRecords = numberOfRecords;
	}
}
