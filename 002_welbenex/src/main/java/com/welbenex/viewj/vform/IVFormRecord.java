package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class IVFormRecord extends VFormRecord {
	public IVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
