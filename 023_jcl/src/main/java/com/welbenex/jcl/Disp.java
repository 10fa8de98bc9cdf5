package com.welbenex.jcl;

/**
 * The dispositions of a DD statement (DISP=(status,normal,abnormal)).
 */
public enum Disp {
	NEW, OLD, SHR, MOD,
	KEEP, DELETE, PASS, CATLG, UNCATLG;

	/**
	 * Status part of DISP: a missing value means SHR, an empty one NEW. Anything else that is
	 * not NEW, OLD, SHR or MOD is not a status (e.g. a symbolic) and throws.
	 */
	public static Disp fromStringForStatus(String status) throws DCB.InvalidDCBException {
		// Null (no status given) and empty (an omitted status) are told apart before the switch.
		// The switch is case-sensitive, so lower-case text throws.
		if (status == null) return SHR;
		if (status.isEmpty()) return NEW;
		switch (status) {
			case "SHR": return SHR;
			case "NEW": return NEW;
			case "OLD": return OLD;
			case "MOD": return MOD;
			default: throw DCBFactory.getInstance().new InvalidDCBException();
		}
	}

	/**
	 * Normal-termination part of DISP: missing or empty means CATLG.
	 */
	public static Disp fromStringForNormal(String normal) throws DCB.InvalidDCBException {
		// Null and empty both mean CATLG. Any other text that is not one of the five names throws,
		// including lower case and symbolics.
		if (normal == null || normal.isEmpty()) return CATLG;
		switch (normal) {
			case "DELETE": return DELETE;
			case "KEEP": return KEEP;
			case "PASS": return PASS;
			case "CATLG": return CATLG;
			case "UNCATLG": return UNCATLG;
			default: throw DCBFactory.getInstance().new InvalidDCBException();
		}
	}

	/**
	 * Any disposition by its name; throws for text that is not one.
	 */
	public static Disp fromString(String disp) throws DCB.InvalidDCBException {
		// This is an exact, case-sensitive match on the constant name. A null argument matches
		// nothing and throws.
		for (Disp d : values()) {
			if (d.name().equals(disp)) return d;
		}
		throw DCBFactory.getInstance().new InvalidDCBException();
	}
}
