/*
 * Carries one GDG record as a flat bean of dataset attributes that Jackson reads and writes as
 * JSON, and GDGController returns lists of it. Every attribute except the update timestamp is a
 * String, so numeric-looking values such as a record length or block size keep their text form and
 * reach clients as JSON strings. The @JsonProperty names match the field names one for one. equals
 * and hashCode are built over the same field list, so instances can be compared and kept in
 * hash-based collections.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Objects;

public class GDGDataDTO {

    /**
     * The JSON name is spelled out and equals the field name, so renaming the field keeps the wire
     * name only while this annotation stays.
     */
    @JsonProperty("dsname")
    private String dsname;
    @JsonProperty("lrecl")
    private String lrecl;
    @JsonProperty("dsorg")
    private String dsorg;
    @JsonProperty("orientation")
    private String orientation;
    @JsonProperty("prototype")
    private String prototype;
    @JsonProperty("recfm")
    private String recfm;
    @JsonProperty("recmin")
    private String recmin;
    @JsonProperty("recavg")
    private String recavg;
    @JsonProperty("charset")
    private String charset;
    /**
     * Size-like attributes such as blksize are Strings, so callers that need arithmetic must parse
     * them and handle null or non-numeric text.
     */
    @JsonProperty("blksize")
    private String blksize;
    @JsonProperty("limit")
    private String limit;
    @JsonProperty("keylen")
    private String keylen;
    @JsonProperty("keyoff")
    private String keyoff;
    @JsonProperty("altkeyoffs")
    private String altkeyoffs;
    @JsonProperty("altkeylens")
    private String altkeylens;
    @JsonProperty("altkeydups")
    private String altkeydups;
    @JsonProperty("altkeygroups")
    private String altkeygroups;
    @JsonProperty("label")
    private String label;
    @JsonProperty("expdt")
    private String expdt;
    @JsonProperty("reuse")
    private String reuse;
    @JsonProperty("relate")
    private String relate;
    @JsonProperty("associates")
    private String associates;
    @JsonProperty("path")
    private String path;
    /**
     * The underscore is kept in both the Java name and the JSON key, and getUpdate_user and
     * setUpdate_user follow the same spelling.
     */
    @JsonProperty("update_user")
    private String update_user;
    /**
     * This is the only non-String attribute. Jackson writes it with whatever date settings its
     * ObjectMapper has.
     */
    @JsonProperty("update_ts")
    private Date update_ts;

    /**
     * Getters carry no annotation. Jackson finds them by the get prefix, and because the names
     * match they map to the same JSON keys.
     */
    public String getDsname() {
        return dsname;
    }

    @JsonProperty("dsname")
    public void setDsname(String dsname) {
        this.dsname = dsname;
    }

    public String getLrecl() {
        return lrecl;
    }

    @JsonProperty("lrecl")
    public void setLrecl(String lrecl) {
        this.lrecl = lrecl;
    }

    public String getDsorg() {
        return dsorg;
    }

    @JsonProperty("dsorg")
    public void setDsorg(String dsorg) {
        this.dsorg = dsorg;
    }

    public String getOrientation() {
        return orientation;
    }

    @JsonProperty("orientation")
    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getPrototype() {
        return prototype;
    }

    @JsonProperty("prototype")
    public void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    public String getRecfm() {
        return recfm;
    }

    @JsonProperty("recfm")
    public void setRecfm(String recfm) {
        this.recfm = recfm;
    }

    public String getRecmin() {
        return recmin;
    }

    @JsonProperty("recmin")
    public void setRecmin(String recmin) {
        this.recmin = recmin;
    }

    public String getRecavg() {
        return recavg;
    }

    @JsonProperty("recavg")
    public void setRecavg(String recavg) {
        this.recavg = recavg;
    }

    public String getCharset() {
        return charset;
    }

    @JsonProperty("charset")
    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getBlksize() {
        return blksize;
    }

    @JsonProperty("blksize")
    public void setBlksize(String blksize) {
        this.blksize = blksize;
    }

    public String getKeylen() {
        return keylen;
    }

    @JsonProperty("keylen")
    public void setKeylen(String keylen) {
        this.keylen = keylen;
    }

    public String getKeyoff() {
        return keyoff;
    }

    @JsonProperty("keyoff")
    public void setKeyoff(String keyoff) {
        this.keyoff = keyoff;
    }

    public String getAltkeyoffs() {
        return altkeyoffs;
    }

    public String getLimit() {
        return limit;
    }

    @JsonProperty("limit")
    public void setLimit(String limit) {
        this.limit = limit;
    }

    @JsonProperty("altkeyoffs")
    public void setAltkeyoffs(String altkeyoffs) {
        this.altkeyoffs = altkeyoffs;
    }

    public String getAltkeylens() {
        return altkeylens;
    }

    @JsonProperty("altkeylens")
    public void setAltkeylens(String altkeylens) {
        this.altkeylens = altkeylens;
    }

    public String getAltkeydups() {
        return altkeydups;
    }

    @JsonProperty("altkeydups")
    public void setAltkeydups(String altkeydups) {
        this.altkeydups = altkeydups;
    }

    public String getAltkeygroups() {
        return altkeygroups;
    }

    @JsonProperty("altkeygroups")
    public void setAltkeygroups(String altkeygroups) {
        this.altkeygroups = altkeygroups;
    }

    public String getLabel() {
        return label;
    }

    @JsonProperty("label")
    public void setLabel(String label) {
        this.label = label;
    }

    public String getExpdt() {
        return expdt;
    }

    @JsonProperty("expdt")
    public void setExpdt(String expdt) {
        this.expdt = expdt;
    }

    public String getReuse() {
        return reuse;
    }

    @JsonProperty("reuse")
    public void setReuse(String reuse) {
        this.reuse = reuse;
    }

    public String getRelate() {
        return relate;
    }

    @JsonProperty("relate")
    public void setRelate(String relate) {
        this.relate = relate;
    }

    public String getAssociates() {
        return associates;
    }

    @JsonProperty("associates")
    public void setAssociates(String associates) {
        this.associates = associates;
    }

    public String getPath() {
        return path;
    }

    @JsonProperty("path")
    public void setPath(String path) {
        this.path = path;
    }

    public String getUpdate_user() {
        return update_user;
    }

    @JsonProperty("update_user")
    public void setUpdate_user(String update_user) {
        this.update_user = update_user;
    }

    /**
     * Returns the stored Date object itself, so a caller that mutates it changes this DTO's
     * timestamp.
     */
    public Date getUpdate_ts() {
        return update_ts;
    }

    @JsonProperty("update_ts")
    public void setUpdate_ts(Date update_ts) {
        // Stores the caller's Date reference as is, so later changes to that Date show through
        // here.
        this.update_ts = update_ts;
    }

    @Override
    public String toString() {
        // A null field prints as the text null inside the quotes, for example dsname='null'. The
        // Objects.toString calls with default "null" give the same text as plain concatenation.
        // update_ts is unquoted and uses Date.toString.
        return "class GDGDataDTO{" +
                "dsname='" + dsname + '\'' +
                ", lrecl='" + Objects.toString(lrecl, "null") + '\'' +
                ", dsorg='" + Objects.toString(dsorg, "null") + '\'' +
                ", orientation='" + Objects.toString(orientation, "null") + '\'' +
                ", prototype='" + Objects.toString(prototype, "null") + '\'' +
                ", recfm='" + recfm + '\'' +
                ", recmin='" + recmin + '\'' +
                ", recavg='" + recavg + '\'' +
                ", charset='" + charset + '\'' +
                ", blksize='" + blksize + '\'' +
                ", keylen='" + keylen + '\'' +
                ", keyoff='" + keyoff + '\'' +
                ", altkeyoffs='" + altkeyoffs + '\'' +
                ", altkeylens='" + altkeylens + '\'' +
                ", altkeydups='" + altkeydups + '\'' +
                ", altkeygroups='" + altkeygroups + '\'' +
                ", label='" + label + '\'' +
                ", expdt='" + expdt + '\'' +
                ", reuse='" + reuse + '\'' +
                ", relate='" + relate + '\'' +
                ", associates='" + associates + '\'' +
                ", path='" + path + '\'' +
                ", update_user='" + update_user + '\'' +
                ", update_ts=" + update_ts +
                '}';
    }

    /**
     * Date values compare through Date.equals, which means by millisecond time, so two timestamps
     * built separately for the same instant match.
     */
    @Override
    public boolean equals(Object obj) {
        // The same instance is equal without any field comparison.
        if (this == obj) {
            return true;
        }
        // getClass rather than instanceof means a subclass instance never equals a GDGDataDTO,
        // which keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        GDGDataDTO gdgDataDTO = (GDGDataDTO) obj;
        // All fields are compared null-tolerantly with Objects.equals.
        return Objects.equals(dsname, gdgDataDTO.dsname) &&
                Objects.equals(lrecl, gdgDataDTO.lrecl) &&
                Objects.equals(dsorg, gdgDataDTO.dsorg) &&
                Objects.equals(orientation, gdgDataDTO.orientation) &&
                Objects.equals(prototype, gdgDataDTO.prototype) &&
                Objects.equals(recfm, gdgDataDTO.recfm) &&
                Objects.equals(recmin, gdgDataDTO.recmin) &&
                Objects.equals(recavg, gdgDataDTO.recavg) &&
                Objects.equals(charset, gdgDataDTO.charset) &&
                Objects.equals(blksize,gdgDataDTO.blksize) &&
                Objects.equals(keylen, gdgDataDTO.keylen) &&
                Objects.equals(keyoff, gdgDataDTO.keyoff) &&
                Objects.equals(altkeyoffs, gdgDataDTO.altkeyoffs) &&
                Objects.equals(altkeylens, gdgDataDTO.altkeylens) &&
                Objects.equals(altkeydups, gdgDataDTO.altkeydups) &&
                Objects.equals(altkeygroups, gdgDataDTO.altkeygroups) &&
                Objects.equals(label, gdgDataDTO.label) &&
                Objects.equals(expdt, gdgDataDTO.expdt) &&
                Objects.equals(reuse, gdgDataDTO.reuse) &&
                Objects.equals(relate, gdgDataDTO.relate) &&
                Objects.equals(associates, gdgDataDTO.associates) &&
                Objects.equals(path, gdgDataDTO.path) &&
                Objects.equals(update_user, gdgDataDTO.update_user) &&
                Objects.equals(update_ts, gdgDataDTO.update_ts);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects give equal hashes.
        // Objects.hash counts a null as 0, so an all-null DTO always hashes to the same fixed
        // value.
        return Objects.hash(dsname, lrecl, dsorg, orientation, prototype, recfm, recmin, recavg, charset, blksize, keylen,
                keyoff, altkeyoffs, altkeylens, altkeydups, altkeygroups, label, expdt, reuse, relate,
                associates, path, update_user, update_ts);
    }
}
