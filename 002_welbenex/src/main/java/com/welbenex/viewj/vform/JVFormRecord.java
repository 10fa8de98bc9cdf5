package com.welbenex.viewj.vform;

/**
 * Record of a forms file that callers only list (see {@link VFormRecord#toString()}).
 */
public class JVFormRecord extends VFormRecord {
	public JVFormRecord(byte[] recordBytes) {
		super(recordBytes);
	}
}
