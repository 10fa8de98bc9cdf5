package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPVersionConfig;
import com.welbenex.ebp.Initiator;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import java.util.Objects;

/**
 * Job persistence service provides the persistence hooks to store and retrieve
 * the information associated with a job or execution of a JCL in the EBP.
 */

public class JobPersistenceServiceImpl implements JobPersistenceService {


	
	/**
	 * Method to store Job Input JCL and request information
	 * 
	 * @param ji JobInput DTO with CLGETFL and card deck information
	 * @return the generated id of the stored input in Persistence database
	 * @throws SQLException
	 */
	@Override
	public synchronized long storeJobInput(JobInputDTO ji) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// A persistID of 0 marks a new input, so 0 must never be a real generated id.
		if (ji.persistID == 0L) {
			return dbPersistence.insertJobInput(ji);
		} else {
			dbPersistence.updateJobInput(ji);
			return ji.persistID;
		}
	}

	/**
	 * Method to store Job Output information
	 * 
	 * @param jo JobOutput DTO with JCL input, Queue Card and Job step information
	 * @return the generated Job output id of the stored input
	 * @throws SQLException
	 */
	@Override
	public synchronized long storeJobOutput(JobOutputDTO jo) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		if (jo.generatedID == 0L) {
			return dbPersistence.insertJobOutput(jo);
		} else {
			dbPersistence.updateJobOutput(jo);
			return jo.generatedID;
		}
	}

	/**
	 * Storing the step assigns and their associated queue cards to the database
	 * The step assign DTO would hold the job output reference from which
	 * it has to be persisted, so we do not provide that information
	 * in another parameter here separately.
	 */
	@Override
	public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// Step assigns are inserted before their queue cards, each card list taken from its own
		// assign.
		dbPersistence.insertStepAssigns(stepAssigns);
		for(StepAssignDTO dto: stepAssigns) {
			dbPersistence.insertQueueCards(dto.queueCardDTOs);
		}
	}

	/**
	 * Method to store Job Class information
	 * 
	 * @param jc JobClass DTO
	 * @return the generated job class id 
	 * @throws SQLException
	 */
	@Override
	public synchronized long storeJobClass(JobClassPersistenceDTO jc) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.insertJobClass(jc);
	}

	/**
	 * Method to update the Job Class information
	 * 
	 * @param jc JobClass DTO
	 * @throws SQLException
	 */
	@Override
	public synchronized void updateJobClass(JobClassPersistenceDTO jc) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateJobClass(jc);
	}

	/**
	 * Method to acquire an available unique job id from the persistence store
	 * 
	 * @return the acquired unique job id
	 */
	@Override
	public synchronized int acquireJobUniqueId() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// The unique id field is unboxed to int, so the acquired record must not be null.
		return dbPersistence.acquireJobUniqueId().uniqueId;
	}
	
	@Override
	public synchronized Integer acquireJobUniqueIdFromSequence() {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.acquireJobUniqueIdFromSequence();
	}
	
	/**
	 * Method to update the state, user and availability of a unique job id
	 * 
	 * @param uniqueId the unique job id to update
	 * @param state the new state of the unique id
	 * @param usedBy the user of the unique id
	 * @param currentJobId the job currently holding the unique id
	 * @param isAvailable whether the unique id is available for use
	 * @return the result of the persistence update
	 */
	@Override
	public synchronized long updateJobUniqueId(Integer uniqueId, String state, String usedBy, long currentJobId, Boolean isAvailable) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// The store call takes the arguments in a different order than this method; keep them
		// mapped by meaning.
		return dbPersistence.updateJobUniqueId(uniqueId, usedBy, isAvailable, state, currentJobId);
	}
	
	/**
	 * Method to store Job Initiator information
	 * 
	 * @param jinit JobInitiator DTO
	 * @return the generated job initiator id 
	 * @throws SQLException
	 */	
	@Override
	public synchronized long storeJobInitiator(JobInitiatorDTO jinit) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// An id of 0 means not yet stored; any other id updates in place.
		if (jinit.generatedID == 0L) {
			return dbPersistence.insertJobInitiator(jinit);
		} else {
			dbPersistence.updateJobInitiator(jinit);
			return jinit.generatedID;
		}
	}

	/**
	 * Method to store Property Change Log information
	 * 
	 * @param pc PropertyChangeLog DTO
	 * @return the property change log id 
	 * @throws SQLException
	 */
	@Override
	public synchronized long storePropertyChangeLog(PropertyChangeLogDTO pc) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		if (pc.generatedID == 0L) {
			return dbPersistence.insertPropertyChangeLog(pc);
		} else {
			dbPersistence.updatePropertyChangeLog(pc);
			return pc.generatedID;
		}
	}

	/**
	 * Explicit method to remove a job input from persistence layer
	 * 
	 * @param generatedId generated id of the input persistence object
	 * @throws SQLException 
	 */
	@Override
	public void removeJobInput(long generatedId) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

		dbPersistence.deleteJobInput(generatedId);
		
	}

	/**
	 * Explicit method to remove a job output from persistence layer
	 * 
	 * @param generatedId generated id of the output persistence object
	 * @throws SQLException 
	 */
	@Override
	public void removeJobOutput(long generatedId) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

		dbPersistence.deleteJobOutput(generatedId);
	}
	
	/**
	 * Restoring the JobInitiator from peristence store
	 */
	@Override
	public void restoreJobInitiators() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobInitiatorDTO> inits = dbPersistence.getAllInitiators();
		
		for (JobInitiatorDTO dto: inits) {
			// For EBPPlex if node id is different than this node's id skip this one
			if(EBPConfig.isEBPPlexEnabled() && !Objects.equals(dto.nodeID, EBPConfig.getNodeID()))
				continue;
			Initiator initObj = new Initiator(dto);
			// Reset the initiator for EBPPlex
			if(EBPConfig.isEBPPlexEnabled()) {
				// A restored EBPPlex initiator starts with no current job and idle, since its
				// previous job is not carried over.
				initObj.setInitCurrentJob(null);
				initObj.setIdle();
			}
			// The initiator's unique id is reserved again so new jobs cannot be given the same
			// one.
			EBP.reuseUniqueId(initObj);
			EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
		}

	}

	/**
	 * Restoring the JobClass from persistence store
	 */
	@Override
	public void restoreJobClasses() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		List<JobClassPersistenceDTO> classes = dbPersistence.getAllClasses();
		
		for (JobClassPersistenceDTO dto: classes) {
			// For EBPPlex if node id is different than this node's id skip this one
			if(EBPConfig.isEBPPlexEnabled() && !Objects.equals(dto.nodeID, EBPConfig.getNodeID()))
				continue;
			JobClass jClass = new JobClass(dto);
			EBP.definedJobClasses.put(jClass.getClassName(), jClass);
		}

	}
	/**
	 * Method to restore JobClasses and Initiators for EBPPlex
	 * @throws SQLException
	 */
	@Override
	public void restoreEBPPlexClassesAndInitiators() throws SQLException {
		// EBPPlex
		if(!EBPConfig.isEBPPlexEnabled())
			return;
		
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			
			// Defaults are created only on the first start of a node; once the node row exists
			// nothing is added.
			if (dbPersistence.doesNodeExist(EBPConfig.getNodeID()))
				return;

			dbPersistence.createEbpNode(
					EBPConfig.getNodeID(),
					EBPVersionConfig.getPropertyString("buildversion"),
					new Date(),
					"ACTIVE");
			
			Map<String, Integer> defaultClasses = EBPConfig.getEBPPlexDefaultClasses();
			for (Map.Entry<String, Integer> entry : defaultClasses.entrySet()) {
				// A configured default class that already exists is neither recreated nor given a
				// new initiator.
				if(EBP.definedJobClasses.contains(entry.getKey()))
					continue;
				// Each missing default class gets one JCL class and one initiator, both saved
				// before being put in the in-memory maps.
				JobClass jClass = new JobClass(entry.getKey(), "JCL");
				jClass.save();
				EBP.definedJobClasses.put(entry.getKey(), jClass);
				Initiator initObj = new Initiator(jClass.getClassName());
				initObj.save();
				EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so startup goes on without the default classes.
			EBP.log(true,
					"HCI001E",
					new Object[] { "An error "+
									e.getMessage()+ 
									" occured when trying to parse config for EBP plex initiators" });
		}
	}
	
	/**
	 * Updating the node ids of the JobInputs in persistence store
	 */
	@Override
	public void updateJobInputNodeIds() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateJobInputNodeIds();
	}

	/**
	 * Restoring the JobInput from persistence store
	 */
	@Override
	public void restoreJobInputs() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
	
		List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();
	
		boolean checkSpoolFiles = EBPConfig.getCheckSpoolFilesOnRestore();
		boolean abortRunningJobs = EBPConfig.abortRunningJobsOnRestart();
		boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
		
		for (JobInputDTO dto: jInput) {
			JobInput jiObj = new JobInput(dto);
			// Reserve the previously used/existing unique id for the current startup
			EBP.reuseUniqueId(jiObj);
			
			
			// Suspended jobs are dropped from the queue unless pending jobs are to continue after
			// restart.
			if(jiObj.isSuspended() && !continuePendingJobs) {
				continue;
			}
			// Abort all running jobs on restart
			if(jiObj.isRunning() && abortRunningJobs) {
				// A job left running is marked aborted but still queued so its state stays
				// visible.
				jiObj.setAborted();
			}

			if(checkSpoolFiles) {
				// Check if Job dataset exists in the EBP spool directory
				File jobDatasetFile = new File(jiObj.getJobDatasetPath());
				// A job whose dataset file is missing from the spool is dropped and its unique id
				// freed for reuse.
				if (jobDatasetFile.exists()) {
					EBP.inputQueue.put(jiObj.getJobId(), jiObj);
				} else {
					// Release the unique id held for this job
					EBP.releaseUniqueId(jiObj.getJobId());
				}
			} else {
				EBP.inputQueue.put(jiObj.getJobId(), jiObj);
			}
		}
	}

	/**
	 * Restoring the JobOutput from persistence store
	 */	
	@Override
	public void restoreJobOutputs() throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		// All outputs, step assigns, queue cards and condition checks are read in bulk and grouped
		// by output id, avoiding a query per job.
		List<JobOutputDTO> joDTOList = dbPersistence.restoreJobOutputs();
		
		List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns();
		List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards();

		List<StepConditionCheckDTO> sccDTOList = dbPersistence.restoreStepConditionChecks();


		Map<Long, List<StepAssignDTO>> mappedStepAssigns = saDTOList.stream().collect(
				Collectors.groupingBy(StepAssignDTO::getJobOutputGeneratedID,
				  HashMap::new, Collectors.<StepAssignDTO>toList()));

		Map<Long, List<StepConditionCheckDTO>> mappedStepSCC = sccDTOList.stream().collect(
				Collectors.groupingBy(StepConditionCheckDTO::getJobOutputGeneratedID,
						HashMap::new, Collectors.<StepConditionCheckDTO>toList()));
		
		Map<Long, List<QueueCardDTO>> mappedQueueCards = queueDTOList.stream().collect(
				Collectors.groupingBy(QueueCardDTO::getJobOutputGeneratedID,
				  HashMap::new, Collectors.<QueueCardDTO>toList()));

		
		for (JobOutputDTO dto: joDTOList) {

			JobOutput joObj = new JobOutput(dto);

			// Outputs with no steps, cards or checks get an empty list instead of null.
			List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<>());

			List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<>());

			List<StepConditionCheckDTO> stepSCC = mappedStepSCC.getOrDefault(dto.generatedID, new ArrayList<>());

			for (StepAssignDTO saDTO: stepAssignsForJob) {

				// Queue cards are matched to their step by name, ignoring case; cards whose step
				// name matches no assign are never attached.
				List<QueueCard> queueCards = stepQueueCardsForJob.stream()
						.filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
						.map(QueueCard::new).collect(Collectors.toList());

				JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);

				// Only the first condition check with a matching step name is used.
				Optional<StepConditionCheckDTO> sccDTO = stepSCC.stream().filter(st -> st.stepName.equalsIgnoreCase(stepAssign.getStepName())).findFirst();
				if(sccDTO.isPresent()) {
					// The stored check text must equal a StepConditionCheck constant exactly, or
					// valueOf throws and the restore stops.
					stepAssign.setStepConditionCheck(JobOutput.StepConditionCheck.valueOf(sccDTO.get().stepConditionCheck));
				}
				stepAssign.addQueueCards(queueCards);
				joObj.addStepAssign(stepAssign);
			}

			// Any existing entry for the job id is removed first so the restored output replaces
			// it.
			EBP.outputQueue.remove(joObj.getJobId());
			EBP.outputQueue.put(joObj.getJobId(), joObj);
		}
		
	}

	/*
	 * Do not modify the DTRSETP entries if the map is empty
	 */
	@Override
	public void storeDTRSETP(Map<String, String> map) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// An empty map skips the delete, so existing entries survive.
		if(!map.isEmpty()) {
			// Delete all entries and re-add them
			dbPersistence.deleteDTRSETP();
			dbPersistence.storeDTRSETP(map);
		}
	}

	/**
	 * Explicit method to remove a job class from persistence layer
	 * 
	 * @param generatedId generated id of the job class persistence object
	 * @throws SQLException 
	 */
	@Override
	public void removeJobClass(long generatedId) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		dbPersistence.deleteJobClass(generatedId);
	}

	/**
	 * Explicit method to remove a job initiator from persistence layer
	 * 
	 * @param initiatorID generated id of the job initiator persistence object
	 * @throws SQLException 
	 */
	@Override
	public void removeJobInitiator(long initiatorID) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		
		dbPersistence.deleteJobInit(initiatorID);
	}

	@Override
	public void storeDTRSETP(String name, String value) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.storeDTRSETP(name, value);
		
	}

	@Override
	public void updateDTRSETP(String name, String value) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateDTRSETP(name, value);
		
	}

	@Override
	public String findDTRSETP(String name) {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.findDTRSETP(name);
	}

	@Override
	public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long diffDays) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		return dbPersistence.findJobInputsForCompletedTimestamp(diffDays);
	}

	@Override
	public synchronized long storeOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		// A generated id of 0 inserts a new message; otherwise the existing one is updated.
		if (operatorMessage.getGeneratedID() == 0L) {
			return dbPersistence.insertOperatorMessage(operatorMessage);
		} else {
			dbPersistence.updateOperatorMessage(operatorMessage);
			return operatorMessage.getGeneratedID();
		}
	}
	
	@Override
	public synchronized void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.updateOperatorMessage(operatorMessage);
	}
	
	@Override
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) {
		OperatorMessageDTO operatorMessage = null;
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			// Returns null when the message is missing or loading fails; the error is only logged.
			operatorMessage = dbPersistence.getOperatorMessage(operatorMessageId);
		} catch (SQLException e) {
			EBP.log(true,
					"HCI001E",
					new Object[] { "Issue loading operator message" });
		}
		return operatorMessage;
	}
	
	@Override
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			operatorMessages = dbPersistence.getAllOperatorMessages();
			return operatorMessages;
		} catch (SQLException e) {
			EBP.log(true,
					"HCI001E",
					new Object[] { "Issue loading operator messages " + e.getMessage()});
			// Logged and rethrown, unlike the single-message lookup which returns null.
			throw e;
		} 
	}
	
	@Override
	public List<JobOutput.StepAssign> restoreJobOutputStepAssigns(long jobOutputGeneratedId) {
		List<JobOutput.StepAssign> stepAssignList = new ArrayList<JobOutput.StepAssign>();
		
		// Id 0 means the output was never stored, so there is nothing to load.
		if (jobOutputGeneratedId == 0)
			return stepAssignList;
		
		try {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			
			List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns(jobOutputGeneratedId);
			List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards(jobOutputGeneratedId);

			// A throwaway JobOutput is used only to build StepAssign objects; its values do not
			// reach the result.
			JobOutput jobOutput = new JobOutput(1, "temp", "a");
			for (StepAssignDTO saDTO: saDTOList) {

				// Cards are matched to steps by name, ignoring case, as in the full restore.
				List<QueueCard> queueCards = queueDTOList.stream()
						.filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName))
						.map(QueueCard::new).collect(Collectors.toList())
						;
				JobOutput.StepAssign stepAssign = jobOutput.fromDTO(saDTO);
				stepAssign.addQueueCards(queueCards);
				stepAssignList.add(stepAssign);
			}
		} catch (SQLException e) {
			// On a query failure the steps built so far are returned along with the log entry.
			EBP.log(true,
					"HCI001E",
					new Object[] { "Issue loading job steps with id " + jobOutputGeneratedId });
		}
		return stepAssignList;
	}

	@Override
	public void storeJobStepSCC(List<StepConditionCheckDTO> dtos) throws SQLException {
		JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
		dbPersistence.insertStepConditionChecks(dtos);
	}
}
