/*
 * Declares the persistence contract for job processing: storing, updating, removing and restoring
 * job inputs, outputs, step assigns, condition checks, classes, initiators, change logs, operator
 * messages, DTRSETP name-value entries and unique job ids. In the implementation, several store
 * methods insert when the DTO id is zero and otherwise update and return that id.
 */
package com.welbenex.persistence;

import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface JobPersistenceService {
	public long storeJobInput(JobInputDTO jobInput) throws SQLException;
	public long storeJobOutput(JobOutputDTO jobOutput) throws SQLException;
	/**
	 * The implementation inserts all step assigns first, then each assign's queue cards.
	 */
	public void storeJobStepAssigns(List<StepAssignDTO> stepAssigns)  throws SQLException;
	public void storeJobStepSCC(List<StepConditionCheckDTO> stepSCC)  throws SQLException;
	public long storeJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
	public void updateJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
	public long storeJobInitiator(JobInitiatorDTO initiator) throws SQLException;
	public long storePropertyChangeLog(PropertyChangeLogDTO changeLog) throws SQLException;
	public void restoreJobInitiators() throws SQLException;
	/**
	 * The implementation returns at once unless plex mode is on and this node is not yet
	 * registered; it then registers the node and creates a saved class and initiator for each
	 * configured default class not already defined.
	 */
	public void restoreEBPPlexClassesAndInitiators() throws SQLException;
	public void restoreJobClasses() throws SQLException;
	public void removeJobInput(long generatedId) throws SQLException;
	public void removeJobOutput(long generatedId) throws SQLException;
	public void removeJobClass(long generatedId) throws SQLException;
	public void removeJobInitiator(long generatedId) throws SQLException;
	public void updateJobInputNodeIds() throws SQLException;
	/**
	 * Each input's unique id is reserved before filtering; when spool checking is on and the
	 * dataset file is missing, the id is released again.
	 */
	public void restoreJobInputs() throws SQLException;
	public void restoreJobOutputs() throws SQLException;
	public long storeOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
	public void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId);
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException;
	/**
	 * Returns an empty list for id zero or on a logged SQL failure.
	 */
	public List<JobOutput.StepAssign> restoreJobOutputStepAssigns(long jobOutputGeneratedId);
	/**
	 * An empty map leaves entries untouched; otherwise all entries are deleted, then rewritten.
	 */
	public void storeDTRSETP(Map<String, String> values);
	public void storeDTRSETP(String name, String value);
	public void updateDTRSETP(String name, String value);
	public String findDTRSETP(String name);
	public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long diffDays) throws SQLException;
	public long updateJobUniqueId(Integer uniqueId, String state, String usedBy, long currentJobId, Boolean isAvailable);
	public int acquireJobUniqueId();
	public Integer acquireJobUniqueIdFromSequence();

}
