package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class SVFormRecord extends VFormRecord {
	/**
	 * Keeps the raw bytes as given; reading and listing them is left to VFormRecord.
	 */
	public SVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
