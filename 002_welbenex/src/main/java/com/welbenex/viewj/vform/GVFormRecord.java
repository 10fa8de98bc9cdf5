package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class GVFormRecord extends VFormRecord {
	public GVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
