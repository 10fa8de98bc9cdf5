/*
 * Carries one row of the job list for JSON output through annotated private fields with setters
 * only. Every field stays null until it is set.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Date;

/**
 * One job of the job list
 */
public class JobInList {

	@JsonProperty("id")
	private Integer id = null;

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("propertyClass")
	private String propertyClass = null;

	@JsonProperty("initiator")
	private String initiator = null;

	/**
	 * Written as the constant's name, such as RUNNING.
	 */
	@JsonProperty("status")
	private StatusEnum status = null;

	/**
	 * Boxed, so it stays null until setStatuscode is called with an int.
	 */
	@JsonProperty("statuscode")
	private Integer statuscode = null;

	@JsonProperty("statusmessage")
	private String statusmessage = null;

	@JsonProperty("user")
	private String user = null;

	@JsonProperty("added")
	private Date added = null;

	@JsonProperty("started")
	private Date started = null;

	@JsonProperty("finished")
	private Date finished = null;

	@JsonProperty("duration")
	private String duration = null;

	@JsonProperty("queue")
	private String queue = null;

	@JsonProperty("disposition")
	private String disposition = null;

	/**
	 * Stays null until setPriority is called; the setter takes an int.
	 */
	@JsonProperty("priority")
	private Integer priority = null;

	@JsonProperty("nodeID")
	private String nodeID = null;

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPropertyClass(String propertyClass) {
		this.propertyClass = propertyClass;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public void setStatus(StatusEnum status) {
		this.status = status;
	}

	public void setStatusmessage(String statusmessage) {
		this.statusmessage = statusmessage;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setAdded(Date added) {
		this.added = added;
	}

	public void setStarted(Date started) {
		this.started = started;
	}

	public void setFinished(Date finished) {
		this.finished = finished;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public void setDisposition(String disposition) {
		this.disposition = disposition;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public enum StatusEnum {
		QUEUED, RUNNING, TERMINATED, FLUSHED, CANCELLED, ABORTED, HELD, SUSPENDED, LEAVE, ERROR, UNKNOWN
	}

	public void setStatuscode(int statuscode) {
		this.statuscode = statuscode;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
