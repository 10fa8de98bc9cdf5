/*
 * Holds a submitted deck and its parameter names and values as read from JSON. The add methods
 * create each list lazily.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;

/**
 * A job deck with substitution parameters, read from the JSON of a submit request
 */
public class JobExecute {

	@JsonProperty("deck")
	private String deck = null;

	@JsonProperty("paramNames")
	private List<String> paramNames = null;

	@JsonProperty("paramValues")
	private List<String> paramValues = null;

	public String getDeck() {
		return deck;
	}

	/**
	 * Returns the list itself, or null when no names came in.
	 */
	public List<String> getParamNames() {
		return paramNames;
	}

	public List<String> getParamValues() {
		return paramValues;
	}

	public void setDeck(String deck) {
		this.deck = deck;
	}

	/**
	 * Creates the list on the first call, then appends.
	 */
	public void addParamNamesItem(String paramName) {
		if (paramNames == null) {
			paramNames = new ArrayList<>();
		}
		paramNames.add(paramName);
	}

	public void addParamValuesItem(String paramValue) {
		if (paramValues == null) {
			paramValues = new ArrayList<>();
		}
		paramValues.add(paramValue);
	}
}
