package com.welbenex.pgm.sort.reports;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of an OUTFIL report with the lines its OUTREC made of it.
 */
public class DataRecord {
	private final byte[] record;
	private final List<byte[]> manipulatedRecords = new ArrayList<>();

	public DataRecord(byte[] record) {
		this.record = record;
	}

	public byte[] getRecord() {
		return record;
	}

	public void addManipulatedRecord(byte[] manipulatedRecord) {
		manipulatedRecords.add(manipulatedRecord);
	}

	/**
	 * The live list is returned, so callers' changes show here; the record itself is held, not
	 * copied.
	 */
	public List<byte[]> getManipulatedRecordList() {
		return manipulatedRecords;
	}
}
