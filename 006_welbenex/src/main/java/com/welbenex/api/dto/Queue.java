/*
 * Describes one output queue entry of a step for JSON output. Values are set one field at a time,
 * and equality over all four fields lets a hash-based collection keep a single copy of equal
 * entries.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Objects;

/**
 * One output queue entry (LST/PUN) of a step; equal entries are listed once
 */
public class Queue {

	@JsonProperty("stepname")
	private String stepname = null;

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("properties")
	private String properties = null;

	@JsonProperty("lst")
	private String lst = null;

	public void setStepname(String stepname) {
		this.stepname = stepname;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public void setLst(String lst) {
		this.lst = lst;
	}

	/**
	 * Two entries are equal when stepname, name, properties and lst all match, with null matching
	 * null; an instance of a subclass also passes the instanceof check.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Queue)) {
			return false;
		}
		Queue queue = (Queue) o;
		return Objects.equals(stepname, queue.stepname) && Objects.equals(name, queue.name)
				&& Objects.equals(properties, queue.properties) && Objects.equals(lst, queue.lst);
	}

	/**
	 * Hashes exactly the four fields that equals compares, so equal entries share a bucket;
	 * calling a setter after an entry is in a hash set changes its hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(stepname, name, properties, lst);
	}
}
