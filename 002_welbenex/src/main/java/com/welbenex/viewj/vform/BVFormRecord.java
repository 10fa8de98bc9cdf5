package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class BVFormRecord extends VFormRecord {
	/**
	 * Adds nothing to VFormRecord; the bytes go straight to its constructor.
	 */
	public BVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
