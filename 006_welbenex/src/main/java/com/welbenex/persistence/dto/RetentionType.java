package com.welbenex.persistence.dto;

/**
 * How the expiration of a tape data set is given: RETPD (days), EXPDT (date), LDATE (days from the
 * last use), or kept (CATLG, PERM)
 */
public enum RetentionType {
    RETPD, EXPDT_DATE, LDATE, CATLG, PERM;

    public static RetentionType fromString(String value) {
        if (value == null) {
            return null;
        }
        // Blanks and case are ignored, so " expdt " is read like "EXPDT".
        String v = value.trim().toUpperCase();
        if (v.equals("EXPDT")) {
            return EXPDT_DATE;
        }
        // Any other unknown name makes valueOf throw IllegalArgumentException.
        return valueOf(v);
    }
}
