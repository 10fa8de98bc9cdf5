/*
 * Implements the job service behind the API by turning incoming job decks, job ids and filters
 * into calls on the EBP engine and its persistence layer. Submitted lines are trimmed to 80
 * columns and typed from their first recognisable line. The JCL or JCS preprocessor then splits
 * them into single jobs, and each job is submitted with a parameter dictionary whose integer
 * result becomes a message. Actions, updates and restarts look a job up by id in EBP, check its
 * state, and call EBP to hold, restart, cancel or purge it. Read methods join JobInput and
 * JobOutput records into DTOs for lists, details and file previews, restoring step assignments
 * from persistence when the in-memory output has none.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.Queue;
import com.welbenex.api.dto.ResourceLockUIDTO;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.dto.Step;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.api.utils.APIUtils;
import com.welbenex.api.utils.SafePath;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBP.ParmsDict;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JCLPreProcessor;
import com.welbenex.ebp.JCSPreProcessor;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobInput.Disposition;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.JobOutput.StepAssign;
import com.welbenex.ebp.JobOutput.StepConditionCheck;
import com.welbenex.ebp.Resource;
import com.welbenex.ebp.SingleJCLJob;
import com.welbenex.ebp.SubmitJobResult;
import com.welbenex.jcl.NameValue;
import com.welbenex.jcl.QueueCard;
import com.welbenex.jcl.QueueCard.QueueType;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.JobPersistenceService;
import com.welbenex.persistence.JobPersistenceServiceImpl;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The class keeps no fields of its own; each method reads and changes state held by EBP,
 * EBPConfig, Resource and the persistence classes.
 */
public class JobServiceImpl implements JobService {

    /**
     * Submits every job parsed from the lines with the given name and class, but returns only the
     * result of the last one; if parsing yields no jobs the result is null. Any exception,
     * including the IllegalArgumentException for an unrecognised deck type, becomes a failure
     * result carrying the exception message.
     */
    @Override
    public SubmitJobResult submitJob(List<String> jobLines, String user, String jobName, String jobClass) {
        try {
            List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines, new ParmsDict());
            SubmitJobResult jobResult = null;
            for (SingleJCLJob job : standaloneJobs) {
                jobResult = submitJob(job, EBPConfig.getDefaultJobCharset(), user, jobName, jobClass);
            }
            return jobResult;
        } catch (Exception e) {
            return SubmitJobResult.createFailiureResult("Failiure "+Objects.toString(e.getMessage(),""));
        }
    }

    /**
     * Switches the engine to the database object store only when all four dcb.db properties are
     * set; otherwise it throws before changing anything. The store is enabled for the user before
     * the migration call runs.
     */
    @Override
    public void migrateMemoryToDBObjectStore(String userName) {
        String url = Utils.getProperty("dcb.db.url");
        String user = Utils.getProperty("dcb.db.user");
        String pass = Utils.getProperty("dcb.db.pass");
        String driver = Utils.getProperty("dcb.db.driver");
        if (url == null || user == null || pass == null || driver == null) {
            throw new IllegalArgumentException("The necessary properties url/user/pass/driver have not been set");
        } else {
            EBPConfig.enableDBObjectStrore(userName);
            EBP.migrateFromMemoryToDBObjectStore();
        }
    }

    /**
     * Delegates with an empty parameter dictionary, so no job-control flag or substitution values
     * are passed.
     */
    @Override
    public String submitJob(List<String> jobLines,String username) {
        return submitJob(jobLines,username,new ParmsDict());
    }


    /**
     * Returns one result message per submitted job, so two jobs give two lines. With no parsed
     * jobs it returns "Failure", and any exception is turned into a failure string instead of
     * being thrown.
     */
    @Override
    public String submitJob(List<String> jobLines, String username,ParmsDict values) {
        try {
            List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines, values);
            // the results of all jobs are returned, one a line
            String jobResult = null;
            for (SingleJCLJob job : standaloneJobs) {
                // A jobcontrol value of "true", compared without case, marks each job of the deck
                // as under job control; a missing key counts as false.
                if(values != null && values.getOrDefault("jobcontrol", "false").equalsIgnoreCase("true")){
                    job.isUnderJobControl = true;
                }
                String result = submitJob(job, EBPConfig.getDefaultJobCharset(), username);
                jobResult = jobResult == null ? result : jobResult + System.lineSeparator() + result;
            }
            return jobResult == null ? "Failure" : jobResult;
        } catch (Exception e) {
            return "Failiure "+Objects.toString(e.getMessage(),"");
        }
    }

    /**
     * Chooses the parser from the deck type: JCS and JCL decks may split into several standalone
     * jobs, while COBOL, Python and shell decks are wrapped whole as one job with no parameter
     * values. The values dictionary is handed to the preprocessors only.
     */
    private List<SingleJCLJob> parseListJobs(List<String> jobLines, ParmsDict values) throws IOException {
        // Trims anything past column 80, e.g. sequence numbers, if present.
        jobLines = jobLines.stream()
                .map(line -> line.length() > 80 ? line.substring(0, 80) : line)
                .collect(Collectors.toList());

        List<SingleJCLJob> standaloneJobs = new ArrayList<>();
        // findJobType throws IllegalArgumentException when no line identifies a type, so an
        // unrecognised deck never reaches a parser.
        EBP.JobType jobType = findJobType(jobLines);
        if (jobType == EBP.JobType.JCS) {
            JCSPreProcessor jobParser = new JCSPreProcessor();
            standaloneJobs = jobParser.parse(jobLines, EBPConfig.getDefaultJobCharset().name(), values);
        } else if (jobType == EBP.JobType.JCL) {
            JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
            standaloneJobs = jclPreProcessor.parse(jobLines, EBPConfig.getDefaultJobCharset().name(), values);
        }  else {
            standaloneJobs.add(new SingleJCLJob(jobLines, null, EBPConfig.getDefaultJobCharset().name()));
        }
        return standaloneJobs;
    }

    /**
     * Every job gets SYSUID set to the submitting user, or "EBP" when the user is null. The same
     * dictionary is passed to EBP and then read by getMSGFromResult, so keys placed there during
     * submission show up in the returned message.
     */
    private String submitJob(SingleJCLJob job, Charset charset, String username) {

        // When the job carries its own values, that dictionary itself is changed, not a copy.
        ParmsDict values = Optional.ofNullable(job.values).orElse(new ParmsDict());
        values.put("SYSUID", Objects.toString(username, "EBP"));
        int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, charset);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }

    /**
     * Restart variant: besides SYSUID it passes the old job id as restartjobID, a jobcontrol flag
     * when the job is under job control, and the step and procedure step to restart from; null
     * step names go to EBP unchanged.
     */
    private String submitJobToRestart(SingleJCLJob job, Charset charset, int jobId, String username, String restartStepName, String restartProcStepName) {

        ParmsDict values = Optional.ofNullable(job.values).orElse(new ParmsDict());
        values.put("SYSUID", Objects.toString(username, "EBP"));
        values.put("restartjobID", Objects.toString(jobId));

        if(job.isUnderJobControl){
            values.put("jobcontrol", "true");
        }
        
        int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, null, charset, restartStepName, restartProcStepName);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }


    /**
     * Passes the user, class and job name straight to EBP.submitJob and returns the whole result
     * object instead of only its message.
     */
    private SubmitJobResult submitJob(SingleJCLJob job, Charset charset, String username,String jobName, String jobClass) {
        ParmsDict values = Optional.ofNullable(job.values).orElse(new ParmsDict());
        values.put("SYSUID", Objects.toString(username, "EBP"));

        int resultFromSubmit = EBP.submitJob(job.getInputStream(charset), values, null, charset, username,jobClass,jobName);

        return getMSGFromResult(resultFromSubmit, values);
    }

    /**
     * Maps EBP's integer submit code to a result: 0 is success and the listed codes build messages
     * from dictionary keys. For example, code 201 with class A gives "No class A defined", while
     * an unlisted code such as 207 gives "Failure 207". A missing key prints as null in failure
     * messages but as empty in the success message.
     */
    private SubmitJobResult getMSGFromResult(int result, ParmsDict values) {
        switch (result) {
            case 0:
                return SubmitJobResult.createSuccessfulResult("Worked. Job " + values.getOrDefault("jobname", "") + " with id " + values.getOrDefault("job", "") + " was created");
            case 201:
                return SubmitJobResult.createFailiureResult("No class " + values.get("class") + " defined");
            case 202:
                return SubmitJobResult.createFailiureResult("Job type " + values.get("jobtype") + " inconsistent with class " + values.get("class"));
            case 203:
                return SubmitJobResult.createFailiureResult("Class " + values.get("class") + " type " + values.get("jobtype") + " inconsistent with job deck " + values.get("decktype"));
            case 204:
                return SubmitJobResult.createFailiureResult("No class defined of type " + values.get("jobtype") + " matching the submitted job deck");
            case 205:
                return SubmitJobResult.createFailiureResult("Submitted  job has errors:" + values.get("message") + "  not queued to class " + values.get("class"));
            case 206:
                return SubmitJobResult.createFailiureResult("Failure");
            case 208:
                return SubmitJobResult.createFailiureResult("Job submitted to class '" + values.get("class") + "' without an initiator defined");
            default:
                return SubmitJobResult.createFailiureResult("Failure "+result);
        }
    }

    /**
     * Scans lines in order and returns on the first one that matches a pattern, so leading lines
     * that match none, blank ones for instance, are skipped. The "// " or "*" test runs before the
     * plain "//" test: "// JOB A" is JCS and "//A JOB" is JCL.
     */
    private EBP.JobType findJobType(List<String> lines) {
        for (String aLine : lines) {
            if (aLine.startsWith("// ") || aLine.startsWith("*")) {
                return EBP.JobType.JCS;
            } else if (aLine.startsWith("//")) {
                return EBP.JobType.JCL;
            } else if (aLine.length() > 1 && aLine.charAt(0) == '\005') {  // ^E
                return EBP.JobType.COBOL;
            } else if (aLine.startsWith("#!/usr/bin/python")) {
                return EBP.JobType.PYTHON;
            } else if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) {
                return EBP.JobType.SCRIPT;
            }
        }
        throw new IllegalArgumentException("Could not find Job Type");
    }

    /**
     *
     * @param jobId - jobId from front end
     * @return Appropriate values as defined in @PurgeJobEnum based on results of the job
     */
    @Override
    public PurgeJobEnum purgeJob(Integer jobId) {
        // Matches on the job id alone, whatever the job's state, and hands every match to EBP to
        // cancel and purge in one call.
        Predicate<JobInput> filter = (job) -> job.getJobId().equals(jobId);
        List<JobInput> jobList = EBP.getJobInputList(filter);

        if (jobList.isEmpty()) {
            return PurgeJobEnum.NO_JOBS_FOUND;
        }
        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    /**
     *
     * @param fileName can be JOB INPUT or a MSGOUT, STDOUT or a dataset with absolute path
     * @return the file content for preview, or a message if it cannot be shown
     * @throws SQLException
     */
    @Override
    public String getFilePreview(int  jobId, String stepName, String fileName) throws SQLException {
        // A LinkedList is used so that, on a read error, the error line can be put at the front of
        // whatever lines were already read.
        LinkedList<String> result = new LinkedList<>();
        try {
            File fileToPreview = getFile( jobId, stepName, fileName);
            if(fileToPreview == null || !fileToPreview.isFile()){
                return "No file found";
            }else if(fileToPreview.length() == 0){
                return "File is empty";
            } else if((fileToPreview.length()/1024) >= EBPConfig.getPreviewFileSize()) {
                return "File too large to be displayed in the browser.";
            } else {
                // Lines are decoded with the default job charset and rejoined with the platform
                // line separator, so the file's own line endings are not kept.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileToPreview.toPath().toString()),EBPConfig.getDefaultJobCharset()))) {
                    String line = "";
                    while (((line = reader.readLine()) != null)) {
                        result.add(line);
                    }
                }
                return String.join(System.lineSeparator(), result);
            }
        } catch (Exception e) {
            // Return a preview message with the file contents up to this point and an error message
            if (!result.isEmpty()) {
                result.addFirst("Preview Error: File content is displayed partially. Error details: " + e.getMessage());
                return String.join(System.lineSeparator(), result);
            } else {
                return "Preview Error: " + e.getMessage();
            }
        }
    }

    /**
     * Only held jobs whose name matches without case are restarted. The result is true as soon as
     * at least one matched, whatever each restartJob call returns; a null or empty name and no
     * match both give false.
     */
    @Override
    public boolean releaseAllJobsWithName(String jobName) {
        if(jobName == null || jobName.isEmpty()){
            return false;
        }

        Predicate<JobInput> filter = (job) -> job.isHeld() && job.getJobName().equalsIgnoreCase(jobName);
        List<JobInput> jobList = EBP.getJobInputList(filter);
        if (jobList.isEmpty()) {
            return false;
        }

        jobList.forEach(ji -> EBP.restartJob(ji));
        return true;
    }

    @Override
    public PurgeJobEnum purgeAllAllJobsWithName(String jobName) {
        if(jobName == null || jobName.isEmpty()){
            return PurgeJobEnum.JOB_NAME_NOTSPECIFIED;
        }

        // Unlike the release method, this matches jobs in any state, running ones included, and
        // purges them all.
        Predicate<JobInput> filter = (job) -> job.getJobName().equalsIgnoreCase(jobName);
        List<JobInput> jobList = EBP.getJobInputList(filter);

        if (jobList.isEmpty()) {
            return PurgeJobEnum.NO_JOBS_FOUND;
        }
        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    @Override
    public void purgeAllJobs() throws SQLException {
        // The empty filter selects every job EBP lists; the purge call is skipped when there are
        // none.
        List<JobInput> jobList = EBP.getJobInputList(JobListFilter.empty());
        if(!jobList.isEmpty()) {
            EBP.cancelAndPurgeListOfJobs(jobList);
        }
    }

    /**
     * Applies a named action to one job and returns a response that is empty except for RESUBMIT
     * or a forwarded request. Any outcome that leaves actionResult false ends in an Exception
     * naming the action and job id, for example an unknown action name, a missing job, or PURGE on
     * a running job.
     */
    @Override
    public String applyAction(int jobId, String action, String userName) throws Exception {

    	// A job not in this node's cache is forwarded when a persistence database exists: an EBP
    	// plex action named after the upper-cased action plus "_JOB", such as PURGE_JOB, is stored
    	// with this node's id and the method returns at once. valueOf throws for a name with no
    	// such constant. Without a database the local path runs anyway.
    	boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
    	if(!isJobInThisNode) {
			JobPersistenceDB instance = JobPersistenceDB.getInstance();
			if (instance != null) {
				EBPPlexActionDTO actionDTO = new EBPPlexActionDTO(Long.valueOf(jobId), EBPPlexActionDTO.Action.valueOf(action.toUpperCase() + "_JOB"), EBPConfig.getNodeID());
                instance.insertEbpPlexAction(actionDTO);
                return "Job "+action+" request is received for job: "+jobId;
			}
    	}


        // getAction maps null or unrecognised names to NONE, which skips every branch below.
        JobInput jobInput = EBP.getJobInputById(jobId,false);
        Action actionType = getAction(Objects.toString(action, ""));

        String response = "";
        boolean actionResult = false;

        if (jobInput != null && actionType != Action.NONE) {
            if (actionType == Action.PURGE && !jobInput.isRunning()) {
                // EBP.purgeJob, like cancelJob and restartJob below, is treated as succeeding when
                // it returns false, hence the negation.
                actionResult = !EBP.purgeJob(jobId);
            }

            if (actionType == Action.KILL) {
                // KILL needs the step process id from the job output, and -1 means there is no
                // output, so the action fails. The OS kill command is chosen by os.name, then the
                // job is cancelled in EBP; any exception during this makes the action fail.
                long processID = getJobProcessID(jobId);
                if(processID == -1) {
                    actionResult = false;
                }else{
                    Runtime rt = Runtime.getRuntime();
                    try {
                        if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                            //windows
                            rt.exec("taskkill " + processID);
                        } else {
                            // unix system
                            rt.exec("kill -9 " + processID);
                        }

                        EBP.cancelJob(jobInput);
                        actionResult = !EBP.cancelJob(jobInput);
                    } catch (Exception e) {
                        actionResult = false;
                    }
                }
            }

            if (actionType == Action.CANCEL) {
                actionResult = !EBP.cancelJob(jobInput);
            }

            if (actionType == Action.START) {
                // A job on leave is restarted with disposition K, a suspended JCS job is only
                // flagged running again without calling EBP, and any other job goes through a
                // plain restart.
                if (jobInput.isOnLeave()) {
                    actionResult = !EBP.restartJob(jobInput, Disposition.K);
                } else if (jobInput.isJCSJob() && jobInput.isSuspended()) { // A suspended JCS job is resumed in place
                    jobInput.setRunning();
                    actionResult = true;
                } else {
                    actionResult = !EBP.restartJob(jobInput);
                }
            }

            if (actionType == Action.HOLD) {
                // It is possible to hold a job that is itself running but can be held at the next job step
                if (jobInput.isQueued()) {
                    jobInput.setHeld();
                    actionResult = true;
                } else {
                   // For a job no longer queued the result is whatever pauseNextStepIfPresent
                   // returns, so a false there fails the action.
                   actionResult = jobInput.pauseNextStepIfPresent();
                }
            }

            if (actionType == Action.RESUBMIT) {
                try {
                    // Resubmission starts without restart step names; any failure becomes a failed
                    // action and the original message is dropped.
                    response = resubmitJob(jobInput, userName, jobId, null, null);
                    actionResult = true;
                } catch (Exception e) {
                    actionResult = false;
                }
            }
        }
        if (!actionResult) {
            throw new Exception("Could not apply " + action + " to job with id " + jobId);
        }
        return response;
    }

     /**
      * Restarts a job from the step and procedure step in the DTO, taking the job-control flag
      * from the DTO rather than from the stored job. A job id not found gives a null JobInput and
      * an empty response.
      */
     @Override
     public String restartJob(RestartJobDTO restartJobDTO, String userName) throws Exception{
         JobInput jobInput = EBP.getJobInputById(restartJobDTO.getJobId(),false);
         return resubmitJob(jobInput, userName, restartJobDTO.getJobId(), restartJobDTO.getStepName(), restartJobDTO.getProcStepName(), restartJobDTO.getJobcontrol());
     }

     /**
      * Derives the job-control flag from the stored job's current control type; jobInput must not
      * be null here because that field is read before the null check of the six-argument form.
      */
     @Override
     public String resubmitJob(JobInput jobInput, String userName, Integer jobId, String restartStepName, String restartProcStepName) throws Exception{
         return resubmitJob(jobInput, userName, jobId, restartStepName, restartProcStepName, jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROL);
     }

     /**
      * Rebuilds a job from its stored deck or named JCL and submits it as a restart of jobId. A
      * null jobInput returns an empty string without doing anything.
      */
     public String resubmitJob(JobInput jobInput, String userName, Integer jobId, String restartStepName, String restartProcStepName, boolean isUnderJobControl) throws Exception{
         String response = "";
         if (jobInput != null) {
             try {
                 // The stored dataset path goes through SafePath.validated even when a JCL name
                 // replaces the file below; a rejected path is logged with the user and rethrown
                 // unchanged.
                 SafePath.validated(java.nio.file.Paths.get(jobInput.getJobDataset()));
             } catch (IllegalArgumentException e) {
                 EBP.log(true, "HCI001W", "$HASP001W SECURITY: PATH TRAVERSAL BLOCKED user=" + userName + " path=" + jobInput.getJobDataset());
                 throw e;
             }
             File inputFile = new File(jobInput.getJobDataset());
             // A JCL name makes the deck come from the JCL libraries instead: the name plus ".jcl"
             // is tried first, then the bare name, and the method stops only when both lookups
             // return null.
             if (jobInput.getJCLName() != null && !jobInput.getJCLName().isEmpty()) {
                 String jclName = jobInput.getJCLName();
                 inputFile = APIUtils.getJCLByName(jclName + ".jcl");
                 if (inputFile == null) {
                     inputFile = APIUtils.getJCLByName(jclName);
                     if (inputFile == null) {
                         throw new Exception("Could not find job with name " + jobInput.getJCLName() + " in jcllibs!");
                     }
                 }
             }
             try {
                 ParmsDict values = new ParmsDict();
                 // Saved submit parameters are turned back into strings, integers by concatenation
                 // and booleans as "true" or "false"; other kinds are dropped.
                 NameValue jobSubmitParms = jobInput.getSubmitParms();
                 if (jobSubmitParms != null) {
                     for (NameValue nv : jobSubmitParms) {
                         if (nv.isString()) {
                             values.put(nv.name, nv.stringValue);
                         } else if (nv.isInteger()) {
                             values.put(nv.name, "" + nv.intValue);
                         } else if (nv.isBoolean()) {
                             values.put(nv.name, nv.boolValue ? "true" : "false");
                         }
                     }
                 }
                 SingleJCLJob newJob = null;
                 // JCL jobs also receive the schedule id as SCHEDID, and anything not JCL is
                 // parsed as JCS. Only the first job the preprocessor yields is resubmitted, and
                 // an empty parse result ends in the generic failure below.
                 if (jobInput.isJCLJob()) {
                     JCLPreProcessor preProcessor = new JCLPreProcessor();
                     if (jobInput.scheduleId != null) {
                         values.put("SCHEDID", jobInput.scheduleId);
                     }
                     newJob = preProcessor.parse(java.nio.file.Files.readAllLines(inputFile.toPath(), EBPConfig.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset().name(), values).get(0);
                 } else {
                     JCSPreProcessor preProcessor = new JCSPreProcessor();
                     newJob = preProcessor.parse(java.nio.file.Files.readAllLines(inputFile.toPath(), EBPConfig.getDefaultJobCharset()), EBPConfig.getDefaultJobCharset().name(), values).get(0);
                 }
                 // A null user falls back to the job's owner, so the resubmitted job gets the
                 // original owner as SYSUID.
                 if (userName == null) {
                     userName = jobInput.getOwnerUser();
                 }

                 newJob.isUnderJobControl = isUnderJobControl;
                 response = submitJobToRestart(newJob, EBPConfig.getDefaultJobCharset(), jobId, userName, restartStepName, restartProcStepName);

             } catch (Exception e) {
                 // Every failure inside this block, an unreadable file included, surfaces only as
                 // this message with the job id.
                 throw new Exception("Could not resubmit job with id " + jobId);
             }
         }
         return response;
     }

    private enum Action {
        START, HOLD, PURGE, CANCEL, KILL, RESUBMIT, NONE
    }

    /**
     * Matches names regardless of case, so "hold" and "HOLD" both give HOLD; the caller turns null
     * into an empty string, and any name with no constant gives NONE.
     */
    private Action getAction(String action) {
        try {
            return Action.valueOf(action.toUpperCase());
        } catch (Exception e) {
            return Action.NONE;
        }
    }

    @Override
    public String updateDestination(int jobId, String stepName, String queueName, String newDestination, String lst) {

        // Changes where one output queue of a job goes. It returns the destination as given, not
        // upper-cased, on success. It returns null when there is no output, no new destination, or
        // the update reports failure; a destination with no library file throws instead.
        JobOutput jo = EBP.getJobOutputById(jobId,false);
        if (jo != null && newDestination != null) {
            if (!QueueCard.isDestLibraryFilePresent(newDestination)) {
                throw new IllegalArgumentException("Could not find the destination file library: " + newDestination);
            } else {

                boolean wasSuccesful = false;
                // Spool-file outputs ignore the given step and queue name and always update step
                // STEP0001 on the LST queue.
                if (jo.getIsSpoolFile()) {
                    wasSuccesful = jo.updateDest(newDestination.toUpperCase(), "STEP0001", QueueType.LST, lst, true);
                } else {
                    // QueueType.fromString turns the queue name into a type; the destination is
                    // stored upper-cased in both branches.
                    wasSuccesful = jo.updateDest(newDestination.toUpperCase(), stepName, QueueType.fromString(queueName), lst, true);

                }
                if (!wasSuccesful) {
                    return null;
                }
            }
        } else {
            return null;
        }
        return newDestination;
    }

    /**
     * Only queued, held or on-leave jobs can be updated; for others, or an unknown id, nothing
     * changes and false is returned.
     */
    @Override
    public boolean updateJob(int jobId, String classname, String disposition,int priority) {
        JobInput ji = EBP.getJobInputById(jobId,false);

        if (ji == null || (!ji.isQueued() && !ji.isHeld() && !ji.isOnLeave())) {
            return false;
        }

        // The disposition is parsed first: an unknown letter throws before anything is changed,
        // and a null disposition leaves the current one.
        JobInput.Disposition dp = disposition == null ? null : JobInput.Disposition.valueOf(disposition.toUpperCase());
        // Priority and class are applied before the disposition is compared, so they take effect
        // even when no disposition change follows.
        ji.setPriority(priority);
        EBP.setJobInputNewClass(jobId,classname);
        ji.setJobUpdated(true);

        Disposition original = ji.getJobDisposition();

        // Only three moves act: D or K to H holds the job, H to K or D restarts a held job, and L
        // to K or D restarts a job on leave, each restart storing the new disposition first. Other
        // pairs, such as D to K or K to L, leave the disposition alone but still return true.
        if (dp != null && dp != original) {

            boolean holdJob = (original == Disposition.D || original == Disposition.K) && dp == Disposition.H;
            boolean restartHeldJob = original == Disposition.H && (dp == Disposition.K || dp == Disposition.D);
            boolean restartJobOnLeave = original == Disposition.L && (dp == Disposition.K || dp == Disposition.D);


            if (holdJob) {
                EBP.holdJob(ji);
            }


            if (restartHeldJob || restartJobOnLeave) {
                ji.setJobDisposition(dp);
                EBP.restartJob(ji,dp);
            }
        }

        return true;
    }

    @Override
    public File getFile(int jobId, String stepName, String fileName) throws SQLException {

        // JOB INPUT, in any case, returns the job's dataset file after path validation; any other
        // name is looked up as a DD name among the step's assignments.
        if("JOB INPUT".equalsIgnoreCase(fileName)){
            JobInput jobInput = EBP.getJobInputByJobId(jobId);

            if (jobInput == null) {
                return null;
            }
            // Validates the job dataset path before any file access.
            try {
                SafePath.validated(java.nio.file.Paths.get(jobInput.getJobDataset()));
            } catch (IllegalArgumentException e) {
                EBP.log(true, "HCI001W", "$HASP001W SECURITY: PATH TRAVERSAL BLOCKED user=UNKNOWN path=" + jobInput.getJobDataset());
                throw e;
            }
            return new File(jobInput.getJobDataset());
        }

        JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);
        if (jobOutput == null) {
            return null;
        }

        // When the in-memory output has no assignments for the step, the assignments restored from
        // persistence for the whole output are searched, still filtered by step name below, and
        // are not kept in the output.
        List<StepAssign> stepAssigns = jobOutput.getStepAssignsByStepName(stepName);
        if(stepAssigns == null || stepAssigns.isEmpty()){
            JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
            stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
        }

        for (JobOutput.StepAssign sa : stepAssigns) {
            // The first assignment matching both step and DD name without case and having a
            // non-empty path wins; no match gives null.
            if (sa.getStepName().equalsIgnoreCase(stepName) && sa.getStepAssignDDName().equalsIgnoreCase(fileName) && !sa.getAbsolutePath().isEmpty()) {
                return new File(sa.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * Lets no exception escape: a missing job, a database error, an illegal argument or anything
     * else becomes a JobDetails holding a single error message.
     */
    @Override
    public JobDetails getJobByIdSafely(int jobId) {
        try {
            JobDetails jobDetails = getJobById(jobId);
            return (jobDetails != null) ? jobDetails : createErrorJobDetails("Job not found with ID: " + jobId);
        } catch (SQLException e) {
            return createErrorJobDetails("Database error occurred while retrieving job details: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            return createErrorJobDetails("Invalid job ID provided: " + jobId);
        } catch (Exception e) {
            return createErrorJobDetails("Internal server error occurred: " + e.getMessage());
        }
    }

    private JobDetails createErrorJobDetails(String errorMessage) {
        JobDetails emptyJobDetails = new JobDetails();
        emptyJobDetails.setErrorMessages(Arrays.asList(errorMessage));
        return emptyJobDetails;
    }

    /**
     * A job with input but no output yields details built from the input alone. When the output
     * has no step assignments at all, they are restored from persistence and added to the output,
     * so later calls find them in memory.
     */
    @Override
    public JobDetails getJobById(int jobId) throws SQLException {
        JobInput jobInput = EBP.getJobInputByJobId(jobId);
        JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);

        if (jobInput == null) {
            return null;
        } else if (jobOutput == null) {
            return new JobDetails(jobInput.getJobId(), jobInput.getJobName(), jobInput.getDeck(), jobInput.getJCLName(), jobInput.getJCLPath());

        }

        if (jobOutput.getStepAssigns().isEmpty()) {
            JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
            List<JobOutput.StepAssign> stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
            jobOutput.addStepAssign(stepAssigns);
        }

        return transform(jobOutput, jobInput);
    }


    /**
     * MSGOUT is loaded only when it exists and is under the preview size, using the same
     * whole-kilobyte test as getFilePreview; otherwise the message field stays empty or carries a
     * notice.
     */
    private JobDetails transform(JobOutput jobOutput, JobInput jobInput) {
        JobDetails jobDetail = new JobDetails();

        jobDetail.setInputJob("");
        jobDetail.setMsgErr("");
        jobDetail.setMsgOut("");
        jobDetail.setStatuscode(jobOutput.getReturnCode());

        File msgFile = jobOutput.getMSGFile();
        if(msgFile != null && msgFile.exists()){
            if((msgFile.length()/1024) < EBPConfig.getPreviewFileSize()) {
                try {
                    List<String> msgLines = Files.readAllLines(msgFile.toPath(),EBPConfig.getDefaultJobCharset());
                    jobDetail.setMsgOut(String.join(System.lineSeparator(), msgLines));
                } catch (IOException e) {
                    jobDetail.setMsgOut("There was an issue reading the MSGOUT file "+e.getMessage());
                }
            } else {
                jobDetail.setMsgOut("File too large to be displayed in the browser, please use the Download button");
            }
        }

        jobDetail.setId(jobOutput.getJobId());
        jobDetail.setName(jobOutput.getJobName());
        jobDetail.setInputJob(jobInput.getDeck());
        jobDetail.setNodeID(jobInput.getNodeID());

        // Last completed and last started steps are filled only for aborted jobs.
        if (jobInput.hasAborted()) {
            jobDetail.setLastCompletedStep(jobOutput.outQlastCompletedStep);
            jobDetail.setLastStartedStep(jobInput.getCurrentJobStep());
        }

        // Each step name yields one Step and its queues, both built from that step's assignments.
        List<String> stepNames = jobOutput.getStepNames();
        for (String stepName : stepNames) {
            jobDetail.addStepsItem(transform(jobOutput.getStepAssignsByStepName(stepName)));
            for(Queue queueDTO : transformQueue(jobOutput.getStepAssignsByStepName(stepName))){
                jobDetail.addQueuesItem(queueDTO);
            }
        }

        if(jobInput.getErrorMessages() != null && jobInput.getErrorMessages().size() > 0){
            jobDetail.setErrorMessages(jobInput.getErrorMessages());
        }

        jobDetail.setJclName(jobInput.getJCLName());
        jobDetail.setJclPath(jobInput.getJCLPath());
        return jobDetail;
    }

    /**
     * Step name, display name, return code and condition result come from the first assignment, so
     * the list must not be empty. The condition flag is left unset when the check is NONE, and
     * otherwise it is true only for FAIL.
     */
    private Step transform(List<JobOutput.StepAssign> stepAssign) {

        Step step = new Step();
        step.setName(stepAssign.get(0).getStepName());
        step.setDisplayname(stepAssign.get(0).getStepCommentName());
        step.setStepcode(stepAssign.get(0).getStepRC());
        if(stepAssign.get(0).getStepConditionCheck() != StepConditionCheck.NONE) {
            step.setStepConditionCheckFail(stepAssign.get(0).getStepConditionCheck() == StepConditionCheck.FAIL);
        }

        for (JobOutput.StepAssign sa : stepAssign) {

            // Dummy assignments, those whose datasets are not all present, and SYSIN are not
            // offered as files.
            if (sa.isDummyStepAssign() || !sa.allDataSetsExists() || sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN")) {
                continue;
            }
            step.addFilesItem(sa.getStepAssignDDName());
        }
        return step;
    }

    /**
     * Only assignments that have queue cards and a spool file present produce entries, one per
     * card; the LinkedHashSet keeps first-seen order and drops entries that Queue considers equal.
     */
    private List<Queue> transformQueue(List<JobOutput.StepAssign> stepAssignList) {
        Set<Queue> qcDtos = new LinkedHashSet<>();
        List<JobOutput.StepAssign> listWithQueueCards = stepAssignList.stream().filter(sa -> !sa.getQueueCards().isEmpty()
                && sa.isAssignSpoolFilePresent()).collect(Collectors.toList());

        for (JobOutput.StepAssign stepAssign : listWithQueueCards) {
            for (QueueCard qc : stepAssign.getQueueCards()) {
                Queue queue = new Queue();
                queue.setStepname(stepAssign.getStepName());
                queue.setName(qc.getQueueType().name());
                queue.setProperties(qc.getRepresentation());
                queue.setLst(qc.getLst());
                qcDtos.add(queue);
            }
        }
        return new ArrayList<>(qcDtos);
    }

    @Override
    public List<JobInList> getJobs(JobListFilter jobListFilter) throws SQLException {
        // The jobs' outputs are fetched in one call by id and indexed in a map; a job with no
        // output maps to null and is still listed.
        List<JobInput> jobInputList = EBP.getJobInputList(jobListFilter);

        List<Integer> jobIdList = jobInputList.stream().map(ji -> ji.getJobId()).collect(Collectors.toList());
        List<JobOutput> jobOutputList = EBP.getJobOutputListByJobIdList(jobIdList);

        Map<Integer, JobOutput> jobOutputMap = new HashMap<>();
        jobOutputList.stream().forEach(jobOutput -> jobOutputMap.put(jobOutput.getJobId(), jobOutput));

        //If no sort order is given, then we sort with this comparator
        Comparator<JobInput> jobInputSubmit =
                Comparator.comparing(JobInput::isRunning, (s1, s2) -> s2.compareTo(s1))
                        .thenComparing(JobInput::isSuspended, (s1, s2) -> s2.compareTo(s1))
                        .thenComparing(JobInput::getSubmitTimestamp, (s1, s2) -> s2.compareTo(s1));


        // The default order puts running jobs first, then suspended ones, then the newest
        // submission first; each comparison is reversed so true sorts ahead of false. With sortBy
        // set, the order from EBP is kept.
        if(jobListFilter.sortBy == null){
            jobInputList = jobInputList.stream().sorted(jobInputSubmit).collect(Collectors.toList());
        }

        //If option filter is put in place and the list is not empty
        if(jobListFilter.getJobOutputFilters() != null && !jobInputList.isEmpty() && !EBPConfig.isDBObjectStoreEnabled()){
            // Output filters apply only when the database object store is off: matching outputs
            // are fetched separately, and jobs whose ids are not among them are dropped,
            // re-sorting only in the default order.
            List<Integer> jobIdsOfFilteredJO = EBP.getJobOutputList(jobListFilter.getJobOutputFilters())
                    .stream()
                    .map(jo -> jo.getJobId())
                    .collect(Collectors.toList());

            if(jobListFilter.sortBy == null) {
                jobInputList = jobInputList.stream()
                        .filter(ji1 -> jobIdsOfFilteredJO.contains(ji1.getJobId()))
                        .sorted(jobInputSubmit)
                        .collect(Collectors.toList());
            }else{
                jobInputList = jobInputList.stream()
                        .filter(ji1 -> jobIdsOfFilteredJO.contains(ji1.getJobId()))
                        .collect(Collectors.toList());
            }
        }

        List<JobInList> jobDTOList = new ArrayList<>();
        for (JobInput ji : jobInputList) {
            jobDTOList.add(transform(ji, jobOutputMap.get(ji.getJobId())));
        }

        return jobDTOList;
    }

    /**
     * Delegates the count to EBP with the same filter object that getJobs receives.
     */
    @Override
    public Long countJobs(JobListFilter jobListFilter) throws SQLException {
        return EBP.countJobInputList(jobListFilter);
    }

    /**
     * Builds one list row; the class name fills both the class and the initiator columns.
     */
    private JobInList transform(JobInput jobInput, JobOutput jobOutput) {
        JobInList jobDto = new JobInList();

        jobDto.setId(jobInput.getJobId());
        jobDto.setName(jobInput.getJobName());
        jobDto.setPropertyClass(jobInput.getClassName());
        jobDto.setInitiator(jobInput.getClassName());
        jobDto.setUser(jobInput.getOwnerUser());
        jobDto.setAdded(jobInput.getSubmitTimestamp());
        jobDto.setStarted(jobInput.getInitiatedTimestamp());
        jobDto.setFinished(jobInput.getCompletedTimestamp());
        jobDto.setDisposition(jobInput.getJobDisposition().name());
        jobDto.setPriority(jobInput.getPriority());
        jobDto.setNodeID(jobInput.getNodeID());

        if (jobInput.getDurationOfExecution() != null) {
            jobDto.setDuration(jobInput.getDurationOfExecution().toString());
        }

        // Queue names come from the output's cache when it has any. If the cache was never filled,
        // LST and PUN are derived from the spool files and stored back, even when none are found;
        // a filled but empty cache adds nothing.
        Set<String> queueNames = new HashSet<>();
        //If there is job output then add the queue names
        if(jobOutput != null) {
            //queue names are cached
            if (!jobOutput.getQueueNames().isEmpty()) {
                queueNames.addAll(jobOutput.getQueueNames());
            } else if (!jobOutput.queueNameHasBeenCached()) {
                //There is LST or PUN StepAssignment in Job Output but no queue names are cached in Job Output
                if (jobOutput.hasQueueSpoolFiles(QueueType.LST)) queueNames.add(QueueType.LST.name());
                if (jobOutput.hasQueueSpoolFiles(QueueType.PUN)) queueNames.add(QueueType.PUN.name());

                jobOutput.setQueueNames(new HashSet<>(queueNames));
            }
        }

        if (!queueNames.isEmpty()) {
            jobDto.setQueue(String.join(",", queueNames));
        }

        // Spool-file jobs always show LST, and jobs on leave, held, queued or running also show
        // RDR; setting the queue again below lets this wider set win.
        if (jobInput.isSpoolFile()) {
            queueNames.add(QueueType.LST.name());
        }

        //If Job is on leave, held, queued or running then add the RDR queue name
        if (jobInput.isOnLeave() || jobInput.isHeld() || jobInput.isQueued() || jobInput.isRunning()) {
            queueNames.add("RDR");
        }

        // The joined string comes from a HashSet, so the name order, as in LST,RDR, is not fixed.
        if (!queueNames.isEmpty()) {
            jobDto.setQueue(String.join(",", queueNames));
        }

        // The status message is set in up to three steps, each later one overriding the earlier:
        // the job's last message when not terminated, then the output's shortened last message
        // whenever output exists, then the current step name, fetched again with the second
        // argument true, for running or aborted jobs.
        jobDto.setStatus(getStatus(jobInput.getStatusX()));

        //If it is not terminated and we have a status message
        if (jobInput.getStatusX() != JobInput.Status.TERMINATED &&
                jobInput.getLastMessage() != null && !jobInput.getLastMessage().trim().isEmpty()) {
            jobDto.setStatusmessage(jobInput.getLastMessage());
        }

        // Output presence always overrides the earlier message, even with an empty one, since a
        // null output message becomes the empty string.
        if (jobOutput != null) {
            jobDto.setStatuscode(jobOutput.getReturnCode());
            jobDto.setStatusmessage(EBP.shorten(Objects.toString(jobOutput.outQLastMessage, "")));
        }

        if (jobInput.isRunning() || jobInput.hasAborted()) {
            jobDto.setStatusmessage(
                    Optional.ofNullable(
                                    EBP.getJobInputById(jobInput.getJobId(),true))
                            .map(ji -> ji.getCurrentJobStep()).orElse(""));
        }

        return jobDto;
    }

    /**
     * Maps engine statuses one to one, renaming CANCELED to CANCELLED; any status without a case
     * here shows as UNKNOWN.
     */
    private JobInList.StatusEnum getStatus(JobInput.Status status) {
        switch (status) {
            case ERROR:
                return JobInList.StatusEnum.ERROR;
            case QUEUED:
                return JobInList.StatusEnum.QUEUED;
            case RUNNING:
                return JobInList.StatusEnum.RUNNING;
            case TERMINATED:
                return JobInList.StatusEnum.TERMINATED;
            case FLUSHED:
                return JobInList.StatusEnum.FLUSHED;
            case CANCELED:
                return JobInList.StatusEnum.CANCELLED;
            case ABORTED:
                return JobInList.StatusEnum.ABORTED;
            case HELD:
                return JobInList.StatusEnum.HELD;
            case SUSPENDED:
                return JobInList.StatusEnum.SUSPENDED;
            case LEAVE:
                return JobInList.StatusEnum.LEAVE;
            default:
                return JobInList.StatusEnum.UNKNOWN;
        }
    }

    /**
     * Checks every job output EBP lists, using a predicate that accepts all, and gathers the
     * assignments to drop before removing any, so the list being iterated is not changed during
     * the loop.
     */
    @Override
    public void cleanStepAssign() {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        //For every JobOutput
        for(JobOutput jo : EBP.getJobOutputList(x -> true)){

            //Collect stepAssigns that need to be deleted
            List<StepAssign> stepAssignsToRemove = new ArrayList<>();
            for(StepAssign sa : jo.getStepAssigns()){

                //If the step assigns datasets exist on the file system, or the file is in the DataSetLib, then keep the stepAssign
                if(sa.allDataSetsExists() || sa.isInDataLibFolder()) {
                    continue;
                }
                stepAssignsToRemove.add(sa);
            }

            //If there are stepAssigns that need to be removed
            if(!stepAssignsToRemove.isEmpty()) {
                List<StepAssignDTO> stepAssignsToRemoveDTO = stepAssignsToRemove.stream().map(s -> s.toDTO()).collect(Collectors.toList());

                // Rows are deleted in the database first, when one is configured, and then from
                // the in-memory output, so both hold the same set afterwards.
                if (instance != null) {
                    instance.deleteStepAssigns(stepAssignsToRemoveDTO);
                }
                jo.removeStepAssigns(stepAssignsToRemove);
            }
        }
    }
    /**
     * Returns the step process id of the job's output, or -1 when EBP has no output for the id;
     * applyAction's KILL treats -1 as failure.
     */
    @Override
    public long getJobProcessID(int jobId) {
		JobOutput output = EBP.getJobOutputById(jobId,false);
		if(output != null) {
			return output.getStepProcessId();
		}
		return -1;
	}

    /**
     * With plex data locking enabled, locks come from the persistence database; otherwise they
     * come from the in-memory Resource map. Both are converted to the same UI DTO.
     */
    @Override
    public List<ResourceLockUIDTO> getAllResources() {
        if(EBPConfig.isEBPPlexDataLockEnabled()){
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            return persistence.getAllResources().stream().map(ResourceLockDTO::toUIDTO).collect(Collectors.toList());
        }
        return Resource.AllResources.values().stream().map(Resource::toUIDTO).collect(Collectors.toList());
    }

    /**
     * Uses the same source choice as getAllResources, narrowed to locks whose job id equals the
     * given one.
     */
    @Override
    public List<ResourceLockUIDTO> getAllResourcesByJobId(int jobId) {
        if(EBPConfig.isEBPPlexDataLockEnabled()){
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            return persistence.getAllResourcesByJob(jobId).stream().map(ResourceLockDTO::toUIDTO).collect(Collectors.toList());
        }
        return Resource.AllResources.values().stream().filter(t -> t.getJobID() == jobId).map(Resource::toUIDTO).collect(Collectors.toList());
    }

    /**
     * Delegates to Resource with the dataset name and the job id.
     */
    @Override
    public void releaseResource(int jobId, String dsnName) {
        Resource.releaseResource(dsnName, jobId);
    }

    @Override
    public void releaseAllJobResource(int jobId) {
        Resource.releaseAllResources(jobId);
    }
}
