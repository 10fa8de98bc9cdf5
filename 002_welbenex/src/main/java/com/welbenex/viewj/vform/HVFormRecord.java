package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class HVFormRecord extends VFormRecord {
	public HVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
