/*
 * Holds one catalog entry as a plain bag of text values. Every field is a String, including the
 * lengths, offsets, GDG limit and update time. All fields are public and can also be set through
 * matching setters.
 */
package com.welbenex.persistence.dto;

/**
 * The dto of a catalog (DCB) entry stored in the database
 */
public class DCBDBPersistenceDTO {

    /**
     * No constructor is declared, so every field starts as null until a setter or a direct
     * assignment fills it; readers must allow null for any attribute that was not set.
     */
    public String dsName;
    public String dsOrg;
    public String recordFormat;
    /**
     * Record length and key values are held as text and never parsed here, so a value such as "80"
     * or an empty string is stored exactly as given.
     */
    public String recordLength;
    public String keylen;
    public String keyoff;
    public String altkeyoffs;
    public String altkeylens;
    public String altkeydups;
    public String altkeygroups;
    public String charset;
    public String orientation;
    public String prototype;
    /**
     * Unlike the Integer limit with a default of 255 in GDGPropsDTO, this limit is plain text and
     * has no default.
     */
    public String gdgLimit;
    public String updateUser;
    public String updateTime;

    /**
     * Each setter only assigns its field without any check, and since the fields are public a
     * value can be written past the setters as well.
     */
    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public void setDsOrg(String dsOrg) {
        this.dsOrg = dsOrg;
    }

    public void setRecordFormat(String recordFormat) {
        this.recordFormat = recordFormat;
    }

    public void setRecordLength(String recordLength) {
        this.recordLength = recordLength;
    }

    public void setKeylen(String keylen) {
        this.keylen = keylen;
    }

    public void setKeyoff(String keyoff) {
        this.keyoff = keyoff;
    }

    public void setAltkeyoffs(String altkeyoffs) {
        this.altkeyoffs = altkeyoffs;
    }

    public void setAltkeylens(String altkeylens) {
        this.altkeylens = altkeylens;
    }

    public void setAltkeydups(String altkeydups) {
        this.altkeydups = altkeydups;
    }

    public void setAltkeygroups(String altkeygroups) {
        this.altkeygroups = altkeygroups;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public void setGdgLimit(String gdgLimit) {
        this.gdgLimit = gdgLimit;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
