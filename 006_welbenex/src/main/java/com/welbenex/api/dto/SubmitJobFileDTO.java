/*
 * Carries a job deck and its substitution parameters, read from JSON or set in code; parameter
 * names and values arrive as two separate lists.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;

/**
 * Request body to submit a job deck with substitution parameters
 */
public class SubmitJobFileDTO {

	@JsonProperty("deck")
	private String deck = null;

	@JsonProperty("paramNames")
	private List<String> paramNames = null;

	@JsonProperty("paramValues")
	private List<String> paramValues = null;

	public String getDeck() {
		return deck;
	}

	public List<String> getParamNames() {
		return paramNames;
	}

	/**
	 * Unlike deck and paramNames, the value list has no setter, so it holds only what Jackson read
	 * from the request.
	 */
	public List<String> getParamValues() {
		return paramValues;
	}

	public void setDeck(String deck) {
		this.deck = deck;
	}

	public void setParamNames(List<String> paramNames) {
		this.paramNames = paramNames;
	}
}
