/*
 * Holds one data set's retention rule, unchanged after construction, and turns it into an
 * expiration timestamp text. The result comes either from a stored date or from a day count added
 * to a reference date. getExpirationDateFromToday gives the day-count form from now without
 * needing an instance.
 */
package com.welbenex.persistence.dto;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The dto of the retention rule of a tape data set
 */
public class TapeDatasetDTO {

    private static final String EXPIRATION_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String datasetName;
    private final RetentionType retentionType;
    private final Integer retentionDays;
    private final java.sql.Date expirationDate;

    public TapeDatasetDTO(String datasetName, RetentionType retentionType, Integer retentionDays,
            java.sql.Date expirationDate) {
        this.datasetName = datasetName;
        this.retentionType = retentionType;
        this.retentionDays = retentionDays;
        this.expirationDate = expirationDate;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public RetentionType getRetentionType() {
        return retentionType;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public java.sql.Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * The expiration date of the rule: the stored date, else today plus the retention days.
     */
    public String calculateExpirationDateString() {
        if (expirationDate != null) {
            // A stored date takes precedence over the retention days. It is formatted with the
            // default time zone.
            return new SimpleDateFormat(EXPIRATION_FORMAT).format(expirationDate);
        }
        // With no stored date, the count starts from the current moment, so the time of day is
        // kept.
        return calculateExpirationDateString(new Date());
    }

    /**
     * The expiration date counted from the reference date (LDATE: from the last use).
     */
    public String calculateExpirationDateString(Date referenceDate) {
        // Without retention days the reference date is ignored: the stored date is formatted, or
        // null is returned when there is none.
        if (retentionDays == null) {
            return expirationDate == null ? null : new SimpleDateFormat(EXPIRATION_FORMAT).format(expirationDate);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(referenceDate);
        // Adding to DAY_OF_YEAR rolls over into the next year. For example, day 360 of a 365-day
        // year plus 10 days lands on day 5 of the following year, and negative days count back.
        cal.add(Calendar.DAY_OF_YEAR, retentionDays);
        return new SimpleDateFormat(EXPIRATION_FORMAT).format(cal.getTime());
    }

    /**
     * Uses the same arithmetic counted from now, without needing an instance.
     */
    public static String getExpirationDateFromToday(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat(EXPIRATION_FORMAT).format(cal.getTime());
    }
}
