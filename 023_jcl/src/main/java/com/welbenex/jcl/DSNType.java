package com.welbenex.jcl;

/**
 * DSNTYPE= of a DD statement.
 */
public enum DSNType {
	LIBRARY, HFS, PDS, PIPE, EXTREQ, EXTPREF, LARGE, BASIC;

	/**
	 * PDS is taken as LIBRARY; an unknown type gives null.
	 */
	public static DSNType fromString(String type) {
		if (type == null) return null;
		// PDS is tested before the loop so that it maps to LIBRARY, not to its own constant.
		if (type.equalsIgnoreCase("PDS")) return LIBRARY;
		for (DSNType t : values()) {
			if (t.name().equalsIgnoreCase(type)) return t;
		}
		return null;
	}
}
