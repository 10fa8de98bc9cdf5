/*
 * Pairs one Action constant with the job id and node id it applies to, plus a newNodeId that only
 * the four-argument constructor fills. Callers branch on the isAction... predicates, and each
 * predicate compares action by identity against one enum constant.
 */
package com.welbenex.api.dto;

public class EBPPlexActionDTO {
    /**
     * The only non-final field, so id can be assigned after construction while the other fields
     * stay fixed.
     */
    public long id;
    public final Long jobId;
    public final Action action;
    public final String nodeId;    
    public final String newNodeId;    
    public enum Action { START_JOB, HOLD_JOB, PURGE_JOB, RESTART_JOB, 
    	                 CANCEL_JOB, RESUBMIT_JOB, CHECKPOINT_JOB, 
    	                 SHUTDOWN_NODE, CHANGE_NODEID };
	/**
	 * Leaves newNodeId null.
	 */
	public EBPPlexActionDTO(Long jobId, Action action, String nodeId) {
		this.jobId = jobId;
		this.action = action;
		this.nodeId = nodeId;
		this.newNodeId = null;
	}
	
	public EBPPlexActionDTO(Long jobId, Action action, String nodeId, String newNodeId) {
		this.jobId = jobId;
		this.action = action;
		this.nodeId = nodeId;
		this.newNodeId = newNodeId;
	}
	
	/**
	 * This predicate and the ones below return false when action is null, because == against a
	 * constant never matches null.
	 */
	public boolean isActionStartJob() {
		return Action.START_JOB == this.action;
	}

	public boolean isActionHoldJob() {
		return Action.HOLD_JOB == this.action;
	}
	
	public boolean isActionPurgeJob() {
		return Action.PURGE_JOB == this.action;
	}
	
	public boolean isActionRestartJob() {
		return Action.RESTART_JOB == this.action;
	}
	
	public boolean isActionCancelJob() {
		return Action.CANCEL_JOB == this.action;
	}
	
	public boolean isActionResubmitJob() {
		return Action.RESUBMIT_JOB == this.action;
	}
	
	public boolean isActionCheckpointJob() {
		return Action.CHECKPOINT_JOB == this.action;
	}
	
	public boolean isActionShutdownNode() {
		return Action.SHUTDOWN_NODE == this.action;
	}
	
	public boolean isActionChangeNodeId() {
		return Action.CHANGE_NODEID == this.action;
	}
}
