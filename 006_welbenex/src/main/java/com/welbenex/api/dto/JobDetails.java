/*
 * Collects the details of one job for JSON output through annotated fields. The constructor sets
 * the identity and the JCL source, and setters or add methods fill in the rest. Lists stay null
 * until their first item or setter.
 */
package com.welbenex.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;

/**
 * Details of one job: steps with their files, output queues, messages and the input deck
 */
public class JobDetails {

	@JsonProperty("id")
	private Integer id = null;

	@JsonProperty("name")
	private String name = null;

	@JsonProperty("inputJob")
	private String inputJob = null;

	@JsonProperty("jclName")
	private String jclName = null;

	@JsonProperty("jclPath")
	private String jclPath = null;

	/**
	 * Boxed, so it stays null until setStatuscode is called with an int.
	 */
	@JsonProperty("statuscode")
	private Integer statuscode = null;

	@JsonProperty("msgOut")
	private String msgOut = null;

	@JsonProperty("msgErr")
	private String msgErr = null;

	@JsonProperty("nodeID")
	private String nodeID = null;

	@JsonProperty("lastCompletedStep")
	private String lastCompletedStep = null;

	@JsonProperty("lastStartedStep")
	private String lastStartedStep = null;

	/**
	 * Stays null, and is written as null, until addStepsItem is first called.
	 */
	@JsonProperty("steps")
	private List<Step> steps = null;

	@JsonProperty("queues")
	private List<Queue> queues = null;

	@JsonProperty("errorMessages")
	private List<String> errorMessages = null;

	public JobDetails() {
	}

	/**
	 * Leaves the status, messages, node, step names and lists null.
	 */
	public JobDetails(Integer id, String name, String inputJob, String jclName, String jclPath) {
		this.id = id;
		this.name = name;
		this.inputJob = inputJob;
		this.jclName = jclName;
		this.jclPath = jclPath;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setInputJob(String inputJob) {
		this.inputJob = inputJob;
	}

	public void setJclName(String jclName) {
		this.jclName = jclName;
	}

	public void setJclPath(String jclPath) {
		this.jclPath = jclPath;
	}

	public void setMsgOut(String msgOut) {
		this.msgOut = msgOut;
	}

	public void setMsgErr(String msgErr) {
		this.msgErr = msgErr;
	}

	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}

	public void setLastCompletedStep(String lastCompletedStep) {
		this.lastCompletedStep = lastCompletedStep;
	}

	public void setLastStartedStep(String lastStartedStep) {
		this.lastStartedStep = lastStartedStep;
	}

	public void setErrorMessages(List<String> errorMessages) {
		this.errorMessages = errorMessages;
	}

	public void setStatuscode(int statuscode) {
		this.statuscode = statuscode;
	}

	/**
	 * Creates the list on the first add, so it only grows and is never reset.
	 */
	public void addStepsItem(Step step) {
		if (steps == null) {
			steps = new ArrayList<>();
		}
		steps.add(step);
	}

	public void addQueuesItem(Queue queue) {
		if (queues == null) {
			queues = new ArrayList<>();
		}
		queues.add(queue);
	}
}
