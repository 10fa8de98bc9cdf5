package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class VVFormRecord extends VFormRecord {
	/**
	 * Passes the bytes to VFormRecord unchanged and adds nothing.
	 */
	public VVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
