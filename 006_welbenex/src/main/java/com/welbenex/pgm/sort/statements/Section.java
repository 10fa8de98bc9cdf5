package com.welbenex.pgm.sort.statements;

import java.util.ArrayList;
import java.util.List;

/**
 * One break field of OUTFIL SECTIONS=: its 0-based start and length, SKIP= (lines, -1 for a new
 * page), PAGEHEAD, HEADER3 and TRAILER3 items; while writing, the key of the current section and
 * the records that belong to it.
 */
public class Section {
	/**
	 * 0-based start and length of the break field within each record.
	 */
	private int start;
	private int offset;
	/**
	 * Lines skipped before a section; -1 means a new page, and 0 is the default when unset.
	 */
	private int skipLines;
	private boolean pageHead;
	private List<String> header3;
	private List<String> trailer3;
	/**
	 * Key of the current section; null before the first record and after reset.
	 */
	private byte[] section;
	private final List<byte[]> records = new ArrayList<>();

	public Section start(int start) {
		this.start = start;
		return this;
	}

	public Section offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Section skipLines(int skipLines) {
		this.skipLines = skipLines;
		return this;
	}

	public Section pageHead() {
		this.pageHead = true;
		return this;
	}

	public Section header3(List<String> header3) {
		this.header3 = header3;
		return this;
	}

	public Section trailer3(List<String> trailer3) {
		this.trailer3 = trailer3;
		return this;
	}

	/** Starts a new section with the given key; the records of the previous one are dropped. */
	public Section section(byte[] section) {
		this.section = section;
		this.records.clear();
		return this;
	}

	public Section addRecord(byte[] record) {
		records.add(record);
		return this;
	}

	/**
	 * Clears the key and the records, so the next record opens a new section.
	 */
	public void reset() {
		section = null;
		records.clear();
	}

	public int getStart() {
		return start;
	}

	public int getOffset() {
		return offset;
	}

	public int getSkipLines() {
		return skipLines;
	}

	public boolean getPageHead() {
		return pageHead;
	}

	public List<String> getHeader3() {
		return header3;
	}

	public List<String> getTrailer3() {
		return trailer3;
	}

	public byte[] getSection() {
		return section;
	}

	/**
	 * A live list of the records of the current section.
	 */
	public List<byte[]> getRecords() {
		return records;
	}
}
