/*
 * Search and replace settings filled by Jackson and nested in both the download request and the
 * save request; every field is boxed or an object, so anything the client leaves out reads as
 * null.
 */
package com.welbenex.api.dto.files;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Set;

/**
 * A search (and replace) in a file
 */
public class SearchFileDTO {

	@JsonProperty("search")
	private String search = null;

	@JsonProperty("replace")
	private String replace = null;

	@JsonProperty("replaceAll")
	private Boolean replaceAll = null;

	@JsonProperty("startIndex")
	private Integer startIndex = null;

	@JsonProperty("endIndex")
	private Integer endIndex = null;

	/**
	 * Because this is a set, a row number sent twice counts once.
	 */
	@JsonProperty("replaceRows")
	private Set<Integer> replaceRows = null;

	public String getSearch() {
		return search;
	}

	public String getReplace() {
		return replace;
	}

	public Boolean getReplaceAll() {
		return replaceAll;
	}

	public Integer getStartIndex() {
		return startIndex;
	}

	public Integer getEndIndex() {
		return endIndex;
	}

	public Set<Integer> getReplaceRows() {
		return replaceRows;
	}
}
