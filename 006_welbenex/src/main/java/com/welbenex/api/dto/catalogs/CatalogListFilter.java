/*
 * Filter and page request for a catalog listing, filled by Jackson from the request JSON. Each
 * getter returns its field exactly as sent, and any criterion missing from the request stays null.
 * Most attributes, including record and key lengths and offsets, arrive as strings, so the code
 * that reads the filter must do any parsing or matching.
 */
package com.welbenex.api.dto.catalogs;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Filter and page of a catalog (DCB) listing
 */
public class CatalogListFilter {

	@JsonProperty("dsName")
	private String dsName = null;

	@JsonProperty("dsOrg")
	private String dsOrg = null;

	@JsonProperty("recordFormat")
	private String recordFormat = null;

	@JsonProperty("recordLength")
	private String recordLength = null;

	@JsonProperty("keylen")
	private String keylen = null;

	@JsonProperty("keyoff")
	private String keyoff = null;

	@JsonProperty("altkeyoffs")
	private String altkeyoffs = null;

	@JsonProperty("altkeylens")
	private String altkeylens = null;

	@JsonProperty("altkeydups")
	private String altkeydups = null;

	@JsonProperty("altkeygroups")
	private String altkeygroups = null;

	@JsonProperty("charset")
	private String charset = null;

	@JsonProperty("orientation")
	private String orientation = null;

	@JsonProperty("prototype")
	private String prototype = null;

	@JsonProperty("gdgLimit")
	private String gdgLimit = null;

	/**
	 * Boxed Boolean: null means the request does not filter on tape at all, which is different
	 * from false.
	 */
	@JsonProperty("isTape")
	private Boolean isTape = null;

	@JsonProperty("updateUser")
	private String updateUser = null;

	/**
	 * Jackson must be able to turn the JSON value into a java.sql.Timestamp, for example from
	 * epoch milliseconds.
	 */
	@JsonProperty("minUpdateTime")
	private java.sql.Timestamp minUpdateTime = null;

	/**
	 * Page index and size are boxed, so if the request omits them they read as null, not zero.
	 */
	@JsonProperty("pageIndex")
	private Integer pageIndex = null;

	@JsonProperty("pageSize")
	private Integer pageSize = null;

	public String getDsName() {
		return dsName;
	}

	public String getDsOrg() {
		return dsOrg;
	}

	public String getRecordFormat() {
		return recordFormat;
	}

	public String getRecordLength() {
		return recordLength;
	}

	public String getKeylen() {
		return keylen;
	}

	public String getKeyoff() {
		return keyoff;
	}

	public String getAltkeyoffs() {
		return altkeyoffs;
	}

	public String getAltkeylens() {
		return altkeylens;
	}

	public String getAltkeydups() {
		return altkeydups;
	}

	public String getAltkeygroups() {
		return altkeygroups;
	}

	public String getCharset() {
		return charset;
	}

	public String getOrientation() {
		return orientation;
	}

	public String getPrototype() {
		return prototype;
	}

	public String getGdgLimit() {
		return gdgLimit;
	}

	public Boolean getIsTape() {
		return isTape;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public java.sql.Timestamp getMinUpdateTime() {
		return minUpdateTime;
	}

	public Integer getPageIndex() {
		return pageIndex;
	}

	public Integer getPageSize() {
		return pageSize;
	}
}
