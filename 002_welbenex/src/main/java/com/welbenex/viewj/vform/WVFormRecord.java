package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class WVFormRecord extends VFormRecord {
	/**
	 * Passes the bytes to VFormRecord unchanged and adds nothing.
	 */
	public WVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
