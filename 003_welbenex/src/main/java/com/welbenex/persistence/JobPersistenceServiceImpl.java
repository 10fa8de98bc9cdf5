/*
 * Connects the scheduler's in-memory job state to the database by delegating every call to the
 * JobPersistenceDB singleton. Most store methods use a zero generated id to mean the object has
 * never been written: they insert it and return the new id, otherwise they update the row and echo
 * the existing id. The restore methods run the other way and rebuild Initiator, JobClass, JobInput
 * and JobOutput objects from DTOs. They register the results in EBP's static collections, which
 * hold the scheduler's live state. Many write methods are synchronized on the service instance, so
 * only one of them runs at a time through a given instance.
 */
package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Will contain functions to store and retrieve data to and from the concrete database implementation
 */
public class JobPersistenceServiceImpl implements JobPersistenceService {
    /**
     * Persist Job info (input)
     *
     * @param ji the JobInput DTO that contains the information needed to persist
     * @return the generated ID (if inserting a new row, otherwise, the id passed in on the DTO object)
     * @throws SQLException if anything fails
     */
    @Override
    public synchronized long storeJobInput(JobInputDTO ji) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

        // A zero persistID marks a job input not yet stored; insertJobInput supplies the new key,
        // which the caller should keep on the DTO so later calls update instead of inserting
        // again.
        if (ji.persistID == 0) {
            return dbPersistence.insertJobInput(ji);
        } else {
            dbPersistence.updateJobInput(ji);
            return ji.persistID;
        }
    }

    /**
     * Stores a JobOutput DTO to the database
     *
     * @param jo the JobOutput DTO to store
     * @return the generated id (if inserting a new row, otherwise, the id passed in on the DTO object)
     * @throws SQLException when some data issue occurs in the DB
     */
    @Override
    public synchronized long storeJobOutput(JobOutputDTO jo) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

        // Same zero-means-new rule as storeJobInput, but keyed on generatedID.
        if (jo.generatedID == 0) {
            return dbPersistence.insertJobOutput(jo);
        } else {
            dbPersistence.updateJobOutput(jo);
            return jo.generatedID;
        }

    }

    /**
     * Writes every step assign in one call and then each assign's own queue card list, so assigns
     * always reach the database before their queue cards; an empty list still makes the
     * insertStepAssigns call and then skips the loop.
     */
    @Override
    public synchronized void storeJobStepAssigns(List<StepAssignDTO> stepAssigns) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();

        dbPersistence.insertStepAssigns(stepAssigns);
        //Store the queue cards as well
        for (StepAssignDTO dto : stepAssigns) {
            dbPersistence.insertQueueCards(dto.queueCardDTOs);
        }
    }

    /**
     * Always inserts, with no zero-id check; changes to an existing class go through
     * updateJobClass.
     */
    @Override
    public synchronized long storeJobClass(JobClassPersistenceDTO jc) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.insertJobClass(jc);
    }

    @Override
    public synchronized void updateJobClass(JobClassPersistenceDTO jc) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.updateJobClass(jc);
    }

    /**
     * Only the uniqueId field of the database result is returned to the caller.
     */
    @Override
    public synchronized int acquireJobUniqueId() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.acquireJobUniqueId().uniqueId;
    }

    @Override
    public synchronized Integer acquireJobUniqueIdFromSequence() {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.acquireJobUniqueIdFromSequence();
    }

    /**
     * The parameters are passed to the DB layer in a different order (usedBy, isAvailable, state,
     * currentJobId), so keep both signatures in step when changing either.
     */
    @Override
    public synchronized long updateJobUniqueId(Integer uniqueId, String state,
                                               String usedBy, long currentJobId,
                                               Boolean isAvailable) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.updateJobUniqueId(uniqueId, usedBy, isAvailable, state, currentJobId);
    }

    /**
     * Same insert-or-update rule on generatedID as the other store methods.
     */
    @Override
    public synchronized long storeJobInitiator(JobInitiatorDTO jinit) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if (jinit.generatedID == 0) {
            return dbPersistence.insertJobInitiator(jinit);
        } else {
            dbPersistence.updateJobInitiator(jinit);
            return jinit.generatedID;
        }
    }

    /**
     * Property change log entries follow the same rule: zero id inserts, any other id updates and
     * is returned unchanged.
     */
    @Override
    public synchronized long storePropertyChangeLog(PropertyChangeLogDTO pc) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        if (pc.generatedID == 0) {
            return dbPersistence.insertPropertyChangeLog(pc);
        } else {
            dbPersistence.updatePropertyChangeLog(pc);
            return pc.generatedID;
        }
    }

    @Override
    public void removeJobInput(long jobId) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteJobInput(jobId);
    }

    @Override
    public void removeJobOutput(long jobId) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteJobOutput(jobId);
    }

    /**
     * Each restored initiator reserves its persisted unique id before it is registered in
     * runningInitiators under its initiator id.
     */
    @Override
    public void restoreJobInitiators() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        final List<JobInitiatorDTO> inits = dbPersistence.restoreInitiators();
        for (JobInitiatorDTO dto : inits) {
            Initiator initObj = new Initiator(dto);
            EBP.reuseUniqueId(initObj);
            EBP.runningInitiators.put(initObj.getInitiatorId(), initObj);
        }
    }

    /**
     * Rebuilt classes are registered in definedJobClasses under their class name.
     */
    @Override
    public void restoreJobClasses() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        final List<JobClassPersistenceDTO> classes = dbPersistence.restoreClasses();
        for (JobClassPersistenceDTO dto : classes) {
            JobClass jClass = new JobClass(dto);
            EBP.definedJobClasses.put(jClass.getClassName(), jClass);
        }
    }

    /**
     * Rebuilds queued jobs after a restart, applying three configuration switches read once before
     * the loop.
     */
    @Override
    public void restoreJobInputs() throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        final List<JobInputDTO> jInput = dbPersistence.restoreJobInputs();

        final boolean checkSpoolFiles = EBPConfig.getCheckSpoolFilesOnRestore();
        final boolean abortRunningJobs = EBPConfig.abortRunningJobsOnRestart();
        final boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
        JobInput jiObj;
        for (JobInputDTO dto : jInput) {
            jiObj = new JobInput(dto);

            // Reserve the persisted unique id
            EBP.reuseUniqueId(jiObj);

            //If this is a suspended job and the server is configured to not continue jobs, skip it
            if (jiObj.isSuspended() && !continuePendingJobs) {
                continue;
            }

            //This job was marked as running, so if configured we abort it.
            //Otherwise the job is put back on the queue and restarted from its current job step
            if (jiObj.isRunning()) {
                // An aborted job is not dropped here; it still goes through the spool check below
                // and can be put on the input queue in its aborted state.
                if (abortRunningJobs) {
                    jiObj.setAborted();
                } else {
                    jiObj.setQueued();
                    // Running jobs that are not aborted resume from the step recorded in the DTO,
                    // not from the first step.
                    jiObj.setRestartStepName(dto.currentJobStep);
                }
            }

            //If we are using the file system, the check will depend on the existence of a
            //static JCL file. If it's not there on restart, then we can't run it
            if (checkSpoolFiles) {
                File jobDatasetFile = new File(jiObj.getJobDatasetPath());
                // Only jobs whose job dataset file exists on disk are queued; for a missing file
                // the id reserved above is released.
                if (jobDatasetFile.exists()) {
                    EBP.inputQueue.put(jiObj.getJobId(), jiObj);
                } else { //no JCL found, so don't restore
                    //Unique id has already been acquired, so we should release it.
                    EBP.releaseUniqueId(jiObj.getJobId());
                }
            } else {
                //blindly restore the job and let the thread handle any exceptions
                EBP.inputQueue.put(jiObj.getJobId(), jiObj);
            }
        }
    }

    @Override
    public void restoreJobOutputs() throws SQLException {
        // All four tables are read in full once, then joined in memory rather than queried per
        // job.
        final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        final List<JobOutputDTO> joDTOList = dbPersistence.restoreJobOutputs();
        final List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns();
        final List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards();
        final List<StepConditionCheckDTO> sccDTOList = dbPersistence.restoreStepConditionChecks();

        // Groups step assigns by their parent job output's generated id, e.g. assigns with parent
        // ids 5, 5 and 7 become {5: [first, second], 7: [third]}; the two maps below are built the
        // same way.
        final Map<Long, List<StepAssignDTO>> mappedStepAssigns =
                saDTOList.stream().collect(Collectors.groupingBy(
                        StepAssignDTO::getJobOutputGeneratedID,
                        HashMap::new,
                        Collectors.toList()
                ));

        final Map<Long, List<StepConditionCheckDTO>> mappedStepSCC =
                sccDTOList.stream().collect(Collectors.groupingBy(
                        StepConditionCheckDTO::getJobOutputGeneratedID,
                        HashMap::new,
                        Collectors.toList()
                ));

        final Map<Long, List<QueueCardDTO>> mappedQueueCards =
                queueDTOList.stream().collect(Collectors.groupingBy(
                        QueueCardDTO::getJobOutputGeneratedID,
                        HashMap::new,
                        Collectors.toList()
                ));

        JobOutput joObj;
        for (JobOutputDTO dto : joDTOList) {
            joObj = new JobOutput(dto);
            // A job output with no rows in a table gets an empty list, so it is restored without
            // steps, queue cards or condition checks rather than failing.
            final List<StepAssignDTO> stepAssignsForJob = mappedStepAssigns.getOrDefault(dto.generatedID, new ArrayList<>());
            final List<QueueCardDTO> stepQueueCardsForJob = mappedQueueCards.getOrDefault(dto.generatedID, new ArrayList<>());
            final List<StepConditionCheckDTO> stepSCC = mappedStepSCC.getOrDefault(dto.generatedID, new ArrayList<>());

            //Construct steps and queue cards
            for (StepAssignDTO saDTO : stepAssignsForJob) {
                // Queue cards belong to a step when their step names match ignoring case; a card
                // whose name matches no step of its job is never attached.
                final List<QueueCard> queueCards = stepQueueCardsForJob.stream().filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName)).map(QueueCard::new).collect(Collectors.toList());

                final JobOutput.StepAssign stepAssign = joObj.fromDTO(saDTO);
                // Look for SCC
                final Optional<StepConditionCheckDTO> sccDTO =
                        stepSCC.stream().filter(st -> st.stepName.equalsIgnoreCase(stepAssign.getStepName())).findFirst();

                if (sccDTO.isPresent()) {
                    // The stored text must exactly match a StepConditionCheck constant name, or
                    // valueOf throws IllegalArgumentException and stops the restore.
                    stepAssign.setStepConditionCheck(JobOutput.StepConditionCheck.valueOf(sccDTO.get().stepConditionCheck));
                }

                stepAssign.addQueueCards(queueCards);
                joObj.addStepAssign(stepAssign);
            }

            // Any entry already held under this job id is removed before the restored object is
            // put in its place.
            EBP.outputQueue.remove(joObj.getJobId());
            EBP.outputQueue.put(joObj.getJobId(), joObj);
        }
    }

    @Override
    public void storeDTRSETP(Map<String, String> map) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // An empty map leaves the stored entries untouched; otherwise deleteDTRSETP runs first,
        // then the whole map is written.
        if (!map.isEmpty()) {
            dbPersistence.deleteDTRSETP();
            dbPersistence.storeDTRSETP(map);
        }
    }

    @Override
    public void removeJobClass(long classId) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteJobClass(classId);
    }

    @Override
    public void removeJobInitiator(long initiatorID) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.deleteJobInit(initiatorID);
    }

    @Override
    public void storeDTRSETP(String key, String value) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Writes a single key and value through the DB layer.
        dbPersistence.storeDTRSETP(key, value);
    }

    @Override
    public void updateDTRSETP(String key, String value) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.updateDTRSETP(key, value);
    }

    @Override
    public String findDTRSETP(String key) {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.findDTRSETP(key);
    }

    @Override
    public List<JobInputDTO> findJobInputsWithLessThanCompleteTimestamp(long completedTimestamp) throws SQLException {
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        return dbPersistence.findJobInputsForCompletedTimestamp(completedTimestamp);
    }

    @Override
    public synchronized long storeOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
        final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        // Same zero-means-new rule, read through the DTO's getter.
        if (operatorMessage.getGeneratedID() == 0) {
            return dbPersistence.insertOperatorMessage(operatorMessage);
        } else {
            dbPersistence.updateOperatorMessage(operatorMessage);
            return operatorMessage.getGeneratedID();
        }
    }

    @Override
    public synchronized void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException {
        final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.updateOperatorMessage(operatorMessage);
    }

    @Override
    public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) {
        OperatorMessageDTO operatorMessage = null;
        try {
            final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
            operatorMessage = dbPersistence.getOperatorMessage(operatorMessageId);
        } catch (SQLException e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue loading operator message"});
        }
        return operatorMessage;
    }

    @Override
    public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
        List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
        try {
            final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
            operatorMessages = dbPersistence.getAllOperatorMessages();
        } catch (SQLException e) {
            // Unlike getOperatorMessage, the error is logged and then rethrown to the caller.
            EBP.log(true, "HCI001E", new Object[]{"Issue loading operator messages " + e.getMessage()});
            throw e;
        }
        return operatorMessages;
    }

    @Override
    public List<JobOutput.StepAssign> restoreJobOutputStepAssigns(long jobOutputGeneratedId) {
        final List<JobOutput.StepAssign> stepAssignList = new ArrayList<>();
        // Zero is treated as an unsaved job output, so an empty list is returned without touching
        // the database.
        if (jobOutputGeneratedId == 0)
            return stepAssignList;

        try {
            final JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
            final List<StepAssignDTO> saDTOList = dbPersistence.restoreStepAssigns(jobOutputGeneratedId);
            final List<QueueCardDTO> queueDTOList = dbPersistence.restoreQueueCards(jobOutputGeneratedId);
            // This JobOutput is built only so its fromDTO can convert each DTO; it is not queued
            // or returned, and the assigns are collected in a separate list.
            final JobOutput jobOutput = new JobOutput(1,"temp", "a");

            //Construct steps and queue cards

            for (StepAssignDTO saDTO : saDTOList) {
                // Queue cards are matched to steps by name ignoring case, as in restoreJobOutputs;
                // unlike that method, no step condition checks are attached here.
                final List<QueueCard> queueCards = queueDTOList.stream().filter(sq -> saDTO.stepName.equalsIgnoreCase(sq.stepName)).map(QueueCard::new).collect(Collectors.toList());

                final JobOutput.StepAssign stepAssign = jobOutput.fromDTO(saDTO);

                stepAssign.addQueueCards(queueCards);
                stepAssignList.add(stepAssign);
            }

        } catch (SQLException e) {
            // The error is logged and the list built so far is returned, which is empty if either
            // database read failed.
            EBP.log(true, "HCI001E", new Object[]{"Issue loading job steps with id " + jobOutputGeneratedId});
        }

        return stepAssignList;
    }

    @Override
    public void storeJobStepSCC(List<StepConditionCheckDTO> dtos) throws SQLException {
        // Inserts the whole list of step condition checks in one call, with no zero-id check.
        JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
        dbPersistence.insertStepConditionChecks(dtos);
    }
}
