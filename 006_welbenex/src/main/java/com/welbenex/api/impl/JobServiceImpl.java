/*
 * Exposes job operations to the API layer by delegating to the EBP engine and its shared static
 * state: submitting decks, acting on queued or running jobs, reading job files, building list and
 * detail DTOs, and listing or releasing resource locks. A submit truncates lines to 80 columns,
 * picks the job type from the first recognisable line, splits JCS or JCL decks into single jobs
 * through a preprocessor, and submits each job with SYSUID set. The integer EBP result is then
 * turned into a message. Restart and resubmit re-read the job dataset and rebuild parameters from
 * the original submit parms. Step assigns missing from memory are restored from persistence before
 * output files or details are resolved.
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
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JCLPreProcessor;
import com.welbenex.ebp.JCSPreProcessor;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobInput.Disposition;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.ebp.SingleJCLJob;
import com.welbenex.ebp.SubmitJobResult;
import com.welbenex.jcl.NameValue;
import com.welbenex.jcl.QueueCard;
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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A generic implementation for the JobService interface
 */
public class JobServiceImpl implements JobService {

    /**
     * Submits a job provided in a list of lines under the given user, job name and class,
     * and returns the result of the submit of the last job found in the lines.
     * @param jobLines The job, as list of lines
     * @return the result of the submit, or a failure result on error
     */
    @Override
    public SubmitJobResult submitJob(List<String> jobLines, String user, String jobName, String jobClass) {
        // Each parsed job is submitted in order and only the result of the last submit is
        // returned, so earlier results in a multi-job deck are not reported; any exception from
        // parsing or submitting becomes a failure result carrying the exception message, or empty
        // text when it has none.
        try {
            final List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines, new EBP.ParmsDict());
            // Stays null when the deck parses into no jobs, and the method then returns null
            // rather than a failure result.
            SubmitJobResult jobResult = null;
            for (SingleJCLJob job: standaloneJobs) {
                jobResult = submitJob(job, EBPConfig.getDefaultJobCharset(), user, jobName, jobClass);
            }
            return jobResult;
        } catch (Exception e) {
            return SubmitJobResult.createFailiureResult("Failiure " + Objects.toString(e.getMessage(),""));
        }

    }

    /**
     * All four database properties must be present before anything changes; the check throws
     * before the object store is switched. The DB store is enabled for the user first, and only
     * then are the in-memory objects migrated into it.
     */
    @Override
    public void migrateMemoryToDBObjectStore(String userName) {
        String url = Utils.getProperty("dcb.db.url");
        String user = Utils.getProperty("dcb.db.user");
        String pass = Utils.getProperty("dcb.db.pass");
        String driver = Utils.getProperty("dcb.db.driver");
        
        if (url == null || user == null || pass == null || driver == null )
            throw new IllegalArgumentException("The necessary properties url/user/pass/driver have not been set");
        
        EBPConfig.enableDBObjectStrore(userName);
        EBP.migrateFromMemoryToDBObjectStore();
    }

    /**
     * Submits a job provided in a list of lines, returns a a string describing the result of
     * the submit
     * @param jobLines The job, as list of lines
     * @param username
     * @return a String message describing the result
     */
    @Override
    public String submitJob(List<String> jobLines, String username) {
        // Delegates with an empty parameter dictionary, so the deck is parsed and submitted
        // without caller-supplied symbolic values.
        return submitJob(jobLines, username, new EBP.ParmsDict());
    }

    /**
     * The values go to the preprocessor, which can substitute them into the deck; the message of
     * the last submitted job is returned, "Failure" when no job was parsed, and exceptions become
     * a message string instead of being thrown.
     */
    @Override
    public String submitJob(List<String> jobLines, String username,
                            EBP.ParmsDict values) {
        try {
            final List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines, values);
            String jobResult = "Failure";
            for (SingleJCLJob job: standaloneJobs) {
                jobResult = submitJob(job, EBPConfig.getDefaultJobCharset(), username);
            }
            return jobResult;
        } catch (Exception e) {
            return "Failiure " + Objects.toString(e.getMessage(),"");
        }
    }

    /**
     * Detection and splitting run on the truncated lines. JCS and JCL decks go through their
     * preprocessor, which may yield several jobs. Any other detected type becomes a single job
     * holding all lines with no values; an unrecognised deck throws from findJobType.
     */
    private List<SingleJCLJob> parseListJobs(List<String> jobLines, EBP.ParmsDict values) throws IOException {
        // Lines longer than 80 characters keep only their first 80, so a 95-character line loses
        // its last 15; the stream builds a new list and the caller's list is left unchanged.
        jobLines = jobLines.stream()
                .map(line -> line.length() > 80 ? line.substring(0,80) : line)
                .collect(Collectors.toList());
        List<SingleJCLJob> standaloneJobs = new ArrayList<>();
        EBP.JobType jobType = findJobType(jobLines);
        if (jobType == EBP.JobType.JCS) {
            final JCSPreProcessor jobParser = new JCSPreProcessor();
            standaloneJobs = jobParser.parse(jobLines,
                    EBPConfig.getDefaultJobCharset().name(), values);
        }else if(jobType == EBP.JobType.JCL) {
            final JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
            standaloneJobs = jclPreProcessor.parse(jobLines,
                        EBPConfig.getDefaultJobCharset().name(), values);
        }else {
            standaloneJobs.add(new SingleJCLJob(jobLines, null,
                    EBPConfig.getDefaultJobCharset().name()));
        }
        return standaloneJobs;
    }

    /**
     * SYSUID is set to the user, or to "EBP" when the user is null. getMSGFromResult then reads
     * keys such as jobname, job and class from this same dictionary after the submit, so the
     * message reflects whatever the dictionary holds at that point.
     */
    private String submitJob(SingleJCLJob job, Charset charset, String username) {
        final EBP.ParmsDict values = job.values;
        values.put("SYSUID", Objects.toString(username, "EBP"));
        final int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, charset);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }

    /**
     * Same flow as the plain submit, but the restart step and proc step names are passed to EBP;
     * when both are null, as in the RESUBMIT action, the whole job is run.
     */
    private String submitJobToRestart(SingleJCLJob job, Charset charset, String username, String restartStepName, String restartProcStepName) {
        final EBP.ParmsDict values = job.values;
        values.put("SYSUID", Objects.toString(username, "EBP"));
        final int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, null, charset, restartStepName, restartProcStepName);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }

    /**
     * Passes user, class and job name to EBP explicitly and returns the full result object instead
     * of only its message text.
     */
    private SubmitJobResult submitJob(SingleJCLJob job, Charset charset, String username,  String jobName, String jobClass) {
        final EBP.ParmsDict values = job.values;
        values.put("SYSUID", Objects.toString(username, "EBP"));
        final int resultFromSubmit = EBP.submitJob(job.getInputStream(charset), values, null, charset, username, jobClass, jobName);
        return getMSGFromResult(resultFromSubmit, values);
    }

    /**
     * Result code 0 gives success, e.g. jobname PAYROLL and job 42 produce "Worked. Job PAYROLL
     * with id 42 was created", with missing keys shown as empty text. Codes 201 to 205 and 208
     * read keys with get, so a missing key is printed as "null" by string concatenation. Code 206
     * and any unlisted code give a plain "Failure".
     */
    private SubmitJobResult getMSGFromResult(int result, EBP.ParmsDict values){
        switch (result) {
            case 0:
                return SubmitJobResult.createSuccessfulResult("Worked. Job " + ((String) values.getOrDefault("jobname",""))
                        + " with id " + ((String) values.getOrDefault("job","")) +  " was created");
            case 201:
                return SubmitJobResult.createFailiureResult("No class " + ((String) values.get("class")) + " defined");
            case 202:
                return SubmitJobResult.createFailiureResult("Job type " + ((String) values.get("jobtype")) + " inconsistent with class " + ((String) values.get("class")));
            case 203:
                return SubmitJobResult.createFailiureResult("Class " + ((String) values.get("class")) + " type " + ((String) values.get("jobtype")) + " inconsistent with job deck " + ((String) values.get("decktype")));
            case 204:
                return SubmitJobResult.createFailiureResult("No class defined of type " + ((String) values.get("jobtype")) + " matching the submitted job deck");
            case 205:
                return SubmitJobResult.createFailiureResult("Submitted  job has errors:" + ((String) values.get("message")) + "  not queued to class " + ((String) values.get("class")));
            case 206:
                return SubmitJobResult.createFailiureResult("Failure"
        );
            case 208:
                return SubmitJobResult.createFailiureResult("Job submitted to class '" + ((String) values.get("class")) + "' without an initiator defined");
        }
        return SubmitJobResult.createFailiureResult("Failure");
    }

    /**
     * The first line matching any rule decides, and lines matching none are skipped. Order
     * matters: "// " with a space, or a leading "*", means JCS and is tested before plain "//", so
     * "// JOB" is JCS while "//MYJOB JOB" is JCL. An empty deck, or one with no matching line,
     * throws IllegalArgumentException, which the public submit methods turn into a failure.
     */
    private EBP.JobType findJobType(final List<String> lines) {
        for (final String aLine: lines) {
            if (aLine.startsWith("// ") || aLine.startsWith("*")) {
                return EBP.JobType.JCS;
            }
            if (aLine.startsWith("//")) {
                return EBP.JobType.JCL;
            }
            // Requires at least two characters and a first character equal to 0x05.
            if (aLine.length()>1 && aLine.charAt(0) == 0x05) {
                return EBP.JobType.COBOL;
            }

            if (aLine.startsWith("#!/usr/bin/python")) {
                return EBP.JobType.PYTHON;
            }

            if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) {
                return EBP.JobType.SCRIPT;
            }
        }
        throw  new IllegalArgumentException("Could not find Job Type");
    }

    /**
     * Purges the job with the provided jobId. Multiple jobs can have the same jobId
     *
     * @param jobId
     * @return specifying the result of the purge, but not the number of jobs purged
     */
    @Override
    public PurgeJobEnum purgeJob(Integer jobId) {
        // Matches by equals on the boxed id, so a null jobId matches nothing and yields
        // NO_JOBS_FOUND; all matching jobs are cancelled and purged in one call.
        Predicate<JobInput> filter = (job) -> job.getJobId().equals(jobId);
        final List<JobInput> jobList = EBP.getJobInputList(filter);
        if (jobList.isEmpty()) {
            return PurgeJobEnum.NO_JOBS_FOUND;
        }
        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    @Override
    public String getFilePreview(int jobId, String stepName, String fileName) throws SQLException {
        // Sizes are compared in whole kilobytes using integer division: a 2,047-byte file counts
        // as 1 KB and is previewed when the limit is 2, while a 2,048-byte file counts as 2 and is
        // refused.
        final File fileToPreview = getFile(jobId, stepName, fileName);
        if (fileToPreview == null)
            return "No file found";
        if (fileToPreview.length() == 0)
            return "File is empty";
        if (fileToPreview.length() / 1024 < EBPConfig.getPreviewFileSize()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(fileToPreview.toPath().toString()), EBPConfig.getDefaultJobCharset()))) {
                List<String> result = new ArrayList<>();
                // readLine drops the line terminators, so the joined text uses the platform
                // separator between lines and has no trailing newline.
                for (;;) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    result.add(line);
                }
                return String.join(System.lineSeparator(), result);
            } catch (IOException e) {
                return "Preview was unsuccessful due to error " + e.getMessage();
            }
        }
        return "File too large to be displayed in the browser, please use the Download button";
    }

    @Override
    public boolean releaseAllJobsWithName(String jobName) {
        // Only held jobs whose name matches case-insensitively are restarted; false means a null
        // or empty name or no held match, and the restart outcomes themselves are not checked.
        if (jobName == null || jobName.isEmpty()) return false;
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
        // Unlike release, this matches jobs in any state, so running and finished jobs with that
        // name are cancelled and purged as well.
        if (jobName == null || jobName.isEmpty()) return PurgeJobEnum.JOB_NAME_NOTSPECIFIED;
        Predicate<JobInput> filter = (job) -> job.getJobName().equalsIgnoreCase(jobName);
        final List<JobInput> jobList = EBP.getJobInputList(filter);
        if (jobList.isEmpty()) {
            return PurgeJobEnum.NO_JOBS_FOUND;
        }
        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    @Override
    public String applyAction(int jobId, String action, String userName) throws Exception {
        // A job missing from this node's cache is handed to other nodes as a plex action when a DB
        // instance exists, and only an acknowledgement is returned. Here Action.valueOf throws
        // IllegalArgumentException for an unknown action name, unlike getAction. Without a DB
        // instance the action falls through to local handling.
        boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
        if (!isJobInThisNode) {
            JobPersistenceDB instance = JobPersistenceDB.getInstance();
            if (instance != null) {
                EBPPlexActionDTO actionDTO = new EBPPlexActionDTO(Long.valueOf(jobId), EBPPlexActionDTO.Action.valueOf(action.toUpperCase()), EBPConfig.getNodeID());
                instance.insertEbpPlexAction(actionDTO);
                return "Job " +  action + " request is received for job: " + jobId;
            }
        }
        // actionResult stays false, and the final exception is thrown, for a missing job, an
        // unknown action, or PURGE on a running job. The EBP purge, cancel and restart results are
        // negated, so success is counted when they return false.
        JobInput jobInput = EBP.getJobInputById(jobId, false);
        Action actionType = getAction(Objects.toString(action, ""));
        String response= "";
        boolean actionResult = false;
        if (jobInput != null && actionType != Action.NONE) {
            if (actionType == Action.PURGE && !jobInput.isRunning())
                actionResult = !EBP.purgeJob(jobId);
            if (actionType == Action.CANCEL)
                actionResult = !EBP.cancelJob(jobInput);
            if (actionType == Action.START) {
                // A job on leave is restarted with disposition K, a suspended JCS job is just
                // marked running again, and any other job is restarted normally.
                if (jobInput.isOnLeave())
                    actionResult = !EBP.restartJob(jobInput, Disposition.K);
                else if (jobInput.isJCSJob() && jobInput.isSuspended()) {
                    jobInput.setRunning();
                    actionResult = true;
                } else
                    actionResult = !EBP.restartJob(jobInput);
            }
            if (actionType == Action.HOLD) {
                // A queued job is held outright; a job in another state is paused at its next
                // step, and success depends on whether such a step exists.
                if (jobInput.isQueued()) {
                    jobInput.setHeld();
                    actionResult = true;
                } else
                    actionResult = jobInput.pauseNextStepIfPresent();
            }
            // Any resubmit failure is swallowed here and reported through the generic exception
            // below. Only RESUBMIT sets a response, so the other actions return empty text on
            // success.
            if (actionType == Action.RESUBMIT) {
                try {
                    response = resubmitJob(jobInput, userName, jobId, null, null);
                    actionResult = true;
                } catch (Exception e) {
                    actionResult = false;
                }
            }
        }
        if (!actionResult)
            throw new Exception("Could not apply " +  action + " to job with id " + jobId);
        return response;
    }

    @Override
    public String restartJob(RestartJobDTO restartJobDTO, String userName) throws Exception {
        // A job id with no cached input gives a null job, and resubmitJob then returns empty text
        // without submitting.
        JobInput jobInput = EBP.getJobInputById(restartJobDTO.getJobId(), false);
        return resubmitJob(jobInput, userName, restartJobDTO.getJobId(), restartJobDTO.getStepName(), restartJobDTO.getProcStepName());
    }

    @Override
    public String resubmitJob(JobInput jobInput, String userName, Integer jobId, String restartStepName, String restartProcStepName) throws Exception {
        // The job is rebuilt from its dataset file, read with the default charset, plus the
        // original submit parms converted to strings. A null user falls back to the job's owner.
        // Any failure is replaced by a generic exception naming only the job id, so the cause is
        // not carried along.
        String response = "";
        if (jobInput != null) {
            File inputFile = new File(jobInput.getJobDataset());
            try {
                EBP.ParmsDict values = new EBP.ParmsDict();
                final NameValue jobSubmitParms = jobInput.getSubmitParms();
                if (jobSubmitParms != null) {
                    for (final NameValue nv: jobSubmitParms) {
                        // Each parm is stored by type: an integer 3 becomes "3", a boolean becomes
                        // "true" or "false", and parms of any other type are skipped.
                        if (nv.isString()) {
                            values.put(nv.name , nv.stringValue);
                            continue;
                        }
                        if (nv.isInteger()) {
                            values.put(nv.name , "" + nv.intValue);
                            continue;
                        }
                        if (nv.isBoolean()) {
                            values.put(nv.name , nv.boolValue ? "true" : "false");
                        }
                    }
                }
                final SingleJCLJob newJob = new SingleJCLJob(
                        Files.readAllLines(inputFile.toPath(), EBPConfig.getDefaultJobCharset()),
                        values, EBPConfig.getDefaultJobCharset().name());
                if (userName == null)
                    userName = jobInput.getOwnerUser();
                response = submitJobToRestart(newJob, EBPConfig.getDefaultJobCharset(), userName, restartStepName, restartProcStepName);

            } catch (Exception e) {
                throw new Exception("Could not resubmit job with id " + jobId);
            }
        }
        return response;
    }

    /**
     * NONE is the fallback for unrecognised names and makes applyAction fail.
     */
    private enum Action {START, HOLD, PURGE, CANCEL , RESUBMIT, NONE}

    /**
     * Upper-casing lets "hold" match HOLD; an unknown name, or any other exception from valueOf,
     * yields NONE.
     */
    private Action getAction(String action) {
        try {
            return Action.valueOf(action.toUpperCase());
        } catch (Exception e) {
            return Action.NONE;
        }
    }

    /**
     * Updates the destination of the queue given by queueName for the step stepName of job jobId
     * @param jobId
     * @param stepName
     * @param queueName
     * @param newDestination
     * @param lst
     * @return the new destination on success, else null
     */
    @Override
    public String updateDestination(int jobId, String stepName, String queueName,
                                    String newDestination, String lst) {
        // The destination library must exist, or IllegalArgumentException is thrown. Spool-file
        // output is always updated for step "STEP0001" and the LST queue, whatever step and queue
        // were passed. The stored destination is upper-cased but the value returned is the one
        // given; null means no output, no destination, or a failed update.
        final JobOutput jo = EBP.getJobOutputById(jobId, false);
        if (jo != null && newDestination != null) {
            if (!QueueCard.isDestLibraryFilePresent(newDestination))
                throw new IllegalArgumentException("Could not find the destination file library: " + newDestination);
            boolean wasSuccesful = false;
            if (jo.getIsSpoolFile()) {
                wasSuccesful = jo.updateDest(newDestination.toUpperCase(), "STEP0001",
                        QueueCard.QueueType.LST, lst, true);
            } else {
                wasSuccesful = jo.updateDest(newDestination.toUpperCase(), stepName,
                        QueueCard.QueueType.fromString(queueName), lst, true);
            }
            if (!wasSuccesful)
                return null;
            return newDestination;
        }
        return null;
    }

    @Override
    public boolean updateJob(int jobId, String classname, String disposition, int priority) {
        // Only queued, held or on-leave jobs are changed, and priority and class are set before
        // the disposition is handled. The disposition name must match an enum constant: valueOf
        // throws for an unknown name, and a null disposition throws on toUpperCase.
        final JobInput ji = EBP.getJobInputById(jobId, false);
        if (ji != null && (ji.isQueued() || ji.isHeld() || ji.isOnLeave())) {
            ji.setPriority(priority);
            EBP.setJobInputNewClass(jobId, classname);
            ji.setJobUpdated(true);
            Disposition newDisposition = Disposition.valueOf(disposition.toUpperCase()) ;
            Disposition currentDisposition = ji.getJobDisposition();
            if(newDisposition!=null && newDisposition != currentDisposition) {
               // D or K to H holds the job; H or L to K or D stores the new disposition and
               // restarts with it. Other changes, e.g. K to D, trigger neither, yet the method
               // still returns true.
               boolean holdJob =  (currentDisposition == Disposition.D || currentDisposition == Disposition.K)
                                    && newDisposition == Disposition.H;
               boolean restartHeldJob = currentDisposition == Disposition.H && (newDisposition == Disposition.K || newDisposition == Disposition.D);
               boolean restartJobOnLeave = currentDisposition == Disposition.L && (newDisposition == Disposition.K || newDisposition == Disposition.D);
               if(holdJob) EBP.holdJob(ji);
               if(restartHeldJob || restartJobOnLeave){
                   ji.setJobDisposition(newDisposition);
                   EBP.restartJob(ji, newDisposition);
               }
             }
            return true;
        }
        return false;
    }

    @Override
    public File getFile(int jobId, String stepName, String fileName) throws SQLException {
        File inputFile;
        // "JOB INPUT", in any case, returns the job dataset file without checking that it exists;
        // every other name is resolved through the step assigns of the job output.
        if ("JOB INPUT".equalsIgnoreCase(fileName)) {
            final JobInput jobInput = EBP.getJobInputByJobId(jobId);
            if (jobInput == null)
                return null;
            inputFile = new File(jobInput.getJobDataset());
            return inputFile;
        }

        final JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);
        if (jobOutput == null)
            return null;

        // Step assigns restored from persistence are used only for this lookup and are not added
        // back to the output, unlike in getJobById. The first assign matching the step and DD
        // names case-insensitively with a non-empty path wins.
        List<JobOutput.StepAssign> stepAssigns = jobOutput.getStepAssignsByStepName(stepName);
        if(stepAssigns == null || stepAssigns.isEmpty()) {
            JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
            stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
        }
        for (JobOutput.StepAssign sa: stepAssigns) {
            if (sa.getStepName().equalsIgnoreCase(stepName) && sa.getStepAssignDDName().equalsIgnoreCase(fileName)
                    && !sa.getAbsolutePath().isEmpty()) {

                return new File(sa.getAbsolutePath());
            }
        }
        return null;
    }

    /**
     * Gets an entire job by jobId;
     *
     * @param jobId
     * @return object representing the entire job
     */
    @Override
    public JobDetails getJobById(int jobId) throws SQLException {
        // No input gives null; input without output gives only basic deck details. Restored step
        // assigns are added to the output so that later calls find them in memory.
        final JobInput jobInput = EBP.getJobInputByJobId(jobId);
        final JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);
        if (jobInput == null)
            return null;
        if (jobOutput == null)
            return new JobDetails(jobInput.getJobId(), jobInput.getJobName(), jobInput.getDeck(),
                    jobInput.getJCLName(), jobInput.getJCLPath());
        if(jobOutput.getStepAssigns().isEmpty()){
            JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
            List<JobOutput.StepAssign> stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
            jobOutput.addStepAssign(stepAssigns);
        }
        return transform(jobOutput,jobInput);
    }

    /**
     * The text fields default to empty strings. The MSG file is read only when it exists and is
     * under the preview size, using the same whole-kilobyte comparison as getFilePreview. Last
     * completed and last started steps are filled only for aborted jobs. Each step name adds one
     * Step and its queues.
     */
    private JobDetails transform(JobOutput jobOutput, JobInput jobInput) {
       JobDetails jobDetail = new JobDetails();
       jobDetail.setInputJob("");
       jobDetail.setMsgErr("");
       jobDetail.setMsgOut("");
        File msgFile = jobOutput.getMSGFile();
        if (msgFile != null && msgFile.exists()) {
            if (msgFile.length() / 1024 < EBPConfig.getPreviewFileSize()) {
                try {
                    List<String> msgLines = Files.readAllLines(msgFile.toPath(), EBPConfig.getDefaultJobCharset());
                    jobDetail.setMsgOut(String.join(System.lineSeparator(), msgLines));
                } catch (IOException e) {
                    jobDetail.setMsgOut("There was an issue reading the MSGOUT file " + e.getMessage());
                }
            } else {
                jobDetail.setMsgOut("File too large to be displayed in the browser, please use the Download button");
            }
        }
        jobDetail.setId(jobOutput.getJobId());
        jobDetail.setName(jobOutput.getJobName());
        jobDetail.setInputJob(jobInput.getDeck());
        jobDetail.setNodeID(jobInput.getNodeID());
        if(jobInput.hasAborted()){
            jobDetail.setLastCompletedStep(jobOutput.outQlastCompletedStep);
            jobDetail.setLastStartedStep(jobInput.getCurrentJobStep());
        }
        List<String> stepNames = jobOutput.getStepNames();
        for(String stepName: stepNames){
            jobDetail.addStepsItem(transform(jobOutput.getStepAssignsByStepName(stepName)));
            for(Queue queueDTO: transformQueue(jobOutput.getStepAssignsByStepName(stepName))){
                jobDetail.addQueuesItem(queueDTO);
            }
        }

        if(jobInput.getErrorMessages() != null && jobInput.getErrorMessages().size()>0){
            jobDetail.setErrorMessages(jobInput.getErrorMessages());
        }

        jobDetail.setJclName(jobInput.getJCLName());
        jobDetail.setJclPath(jobInput.getJCLPath());

        return jobDetail;
    }

    /**
     * The list must be non-empty, because name, display name, return code and condition flag come
     * from its first element. The condition flag is left unset when the check is NONE. Dummy
     * assigns and the SYSIN DD are left out of the file list.
     */
    private Step transform(List<JobOutput.StepAssign> stepAssign) {
        Step step = new Step();
        step.setName(stepAssign.get(0).getStepName());
        step.setDisplayname(stepAssign.get(0).getStepCommentName());
        step.setStepcode(stepAssign.get(0).getStepRC());
        if (stepAssign.get(0).getStepConditionCheck() != JobOutput.StepConditionCheck.NONE) {
            step.setStepConditionCheckFail(stepAssign.get(0).getStepConditionCheck() == JobOutput.StepConditionCheck.FAIL);
        }
        for(JobOutput.StepAssign sa : stepAssign) {
            if(sa.isDummyStepAssign()) continue;
            if(sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN")) continue;
            step.addFilesItem(sa.getStepAssignDDName());
        }
        return step;
    }
    /**
     * Only assigns with queue cards and a present spool file count. The LinkedHashSet drops queues
     * that are equal by Queue's equals and hashCode and keeps first-seen order.
     */
    private List<Queue> transformQueue(List<JobOutput.StepAssign> stepAssignList) {

        Set<Queue> qcDtos = new LinkedHashSet<>();
        List<JobOutput.StepAssign> listWithQueueCards = stepAssignList.stream().filter(sa-> !sa.getQueueCards().isEmpty() && sa.isAssignSpoolFilePresent()).collect(Collectors.toList());
        for(JobOutput.StepAssign stepAssign: listWithQueueCards){
            for(QueueCard qc: stepAssign.getQueueCards()){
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

        // Outputs are fetched once for all listed ids and mapped by job id, so each row looks up
        // its output instead of querying per job.
        List<JobInput> jobInputList = EBP.getJobInputList(jobListFilter);
        List<Integer> jobIdList = jobInputList.stream().map(JobInput::getJobId).collect(Collectors.toList());
        List<JobOutput> jobOutputList = EBP.getJobOutputListByJobIdList(jobIdList);
        Map<Integer, JobOutput> jobOutputMap = new HashMap<>();
        jobOutputList.stream().forEach(jobOutput -> jobOutputMap.put(jobOutput.getJobId(), jobOutput));

        // Booleans are compared in reverse, so true sorts first: running jobs, then suspended
        // jobs, then newest submit time. E.g. running A, suspended B, and C submitted after D
        // yield A, B, C, D.
        final Comparator<JobInput> jobInputSubmit = Comparator.comparing(
                JobInput::isRunning, (s1,s2) -> s2.compareTo(s1)).thenComparing(JobInput::isSuspended, (s1,s2) -> s2.compareTo(s1)
        ).thenComparing(JobInput::getSubmitTimestamp, (s1,s2) -> s2.compareTo(s1));

        // The output-filter intersection and the sort apply only when output filters exist, inputs
        // were found and the DB object store is off; otherwise the EBP order is kept. contains on
        // a list scans it for each job.
        if (jobListFilter.getJobOutputFilters() != null && !jobInputList.isEmpty() && !EBPConfig.isDBObjectStoreEnabled()) {
            final List<Integer> jobIdsOfFilteredJO = EBP.getJobOutputList(jobListFilter.getJobOutputFilters()).stream()
                    .map(jo -> jo.getJobId()).collect(Collectors.toList());
            jobInputList =  jobInputList.stream().filter(ji -> jobIdsOfFilteredJO.contains(ji.getJobId()))
                    .sorted(jobInputSubmit)
                    .collect(Collectors.toList());
        }
        List<JobInList> jobDTOList = new ArrayList<>();
        for (JobInput ji: jobInputList){
            jobDTOList.add(transform(ji, jobOutputMap.get(ji.getJobId())));
        }
        return jobDTOList;
    }

    @Override
    public Long countJobs(JobListFilter jobListFilter) throws SQLException {
        // Counts with the input filter only; the output filters that getJobs may apply are not
        // part of this count.
        return EBP.countJobInputList(jobListFilter);
    }

    /**
     * The class name fills both class and initiator. Queue names come from the output's cached
     * set, or are computed once from its LST and PUN spool files and cached. RDR is added for jobs
     * that are on leave, held, queued or running.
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
        if(jobInput.getDurationOfExecution() != null){
            jobDto.setDuration(jobInput.getDurationOfExecution().toString());
        }
        final Set<String> queueNames = new HashSet<>();
        if(jobOutput!= null) {
            if (!jobOutput.getQueueNames().isEmpty()) {
                queueNames.addAll(jobOutput.getQueueNames());
            }
            else if (!jobOutput.queueNameHasBeenCached()) {
                // Evaluate the queue names only once, then cache the results
                if (jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.LST))
                    queueNames.add(QueueCard.QueueType.LST.name());
                if (jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.PUN))
                    queueNames.add(QueueCard.QueueType.PUN.name());
                // A copy is cached, so the LST and RDR names added below for this row never enter
                // the output's cached set.
                jobOutput.setQueueNames(new HashSet<>(queueNames));
            }
        }
        // The queue is set from output-derived names, then set again below once the input-based
        // names are added, and the second value replaces the first. HashSet order is not fixed, so
        // the joined order may vary.
        if(!queueNames.isEmpty()){
            jobDto.setQueue(String.join(",",queueNames));
        }
        if (jobInput.isSpoolFile())
            queueNames.add(QueueCard.QueueType.LST.name());

         if (jobInput.isOnLeave() || jobInput.isHeld()
                 || jobInput.isQueued() || jobInput.isRunning() )
            queueNames.add("RDR");
        if(!queueNames.isEmpty()){
            jobDto.setQueue(String.join(",",queueNames));
        }

        jobDto.setStatus(this.getStatus(jobInput.getStatusX()));

        // Status message precedence: the input's last message for non-terminated jobs, replaced by
        // the shortened output message whenever an output exists, replaced in turn by the current
        // step for running or aborted jobs.
        if(jobInput.getStatusX() != JobInput.Status.TERMINATED && jobInput.getLastMessage()!=null && !jobInput.getLastMessage().trim().isEmpty()) {
            jobDto.setStatusmessage(jobInput.getLastMessage());
        }
        if(jobOutput != null){
             jobDto.setStatuscode(jobOutput.getReturnCode());
             jobDto.setStatusmessage(EBP.shorten(Objects.toString(jobOutput.outQLastMessage,"")));
        }
        // Running or aborted jobs show their current job step as status message
        if(jobInput.isRunning() || jobInput.hasAborted()){
            // The job is fetched again with the second argument set to true, and an empty message
            // is used when that lookup returns null.
            jobDto.setStatusmessage(Optional.ofNullable(EBP.getJobInputById(jobInput.getJobId(), true)).map(ji-> ji.getCurrentJobStep()).orElse("")) ;
        }

        return jobDto;
    }

    /**
     * Each listed status maps to its counterpart, with CANCELED mapped to CANCELLED; any status
     * not listed gives UNKNOWN.
     */
    private JobInList.StatusEnum getStatus(JobInput.Status status) {
        switch (status) {
            case ERROR:      return JobInList.StatusEnum.ERROR;
            case QUEUED:     return JobInList.StatusEnum.QUEUED;
            case RUNNING:    return JobInList.StatusEnum.RUNNING;
            case TERMINATED: return JobInList.StatusEnum.TERMINATED;
            case FLUSHED:    return JobInList.StatusEnum.FLUSHED;
            case CANCELED:   return JobInList.StatusEnum.CANCELLED;
            case ABORTED:    return JobInList.StatusEnum.ABORTED;
            case HELD:       return JobInList.StatusEnum.HELD;
            case SUSPENDED:  return JobInList.StatusEnum.SUSPENDED;
            case LEAVE:      return JobInList.StatusEnum.LEAVE;
        }
        return JobInList.StatusEnum.UNKNOWN;
    }

    @Override
    public void cleanStepAssign() {
        // Assigns are collected first and removed after the inner loop, so the collection being
        // iterated is not changed during iteration. Deletions reach the DB only when an instance
        // exists, while memory is cleaned either way.
        JobPersistenceDB instance = JobPersistenceDB.getInstance();
        for (JobOutput jo : EBP.getJobOutputList(x->true)) {
            List<JobOutput.StepAssign> stepAssignsToRemove = new ArrayList<>();
            for (JobOutput.StepAssign sa : jo.getStepAssigns()) {
                // An assign is kept when all its datasets exist or it lies in the data lib folder.
                // The rest are deleted from the DB first, when there is one, then removed from memory.
                if(sa.allDataSetsExists() || sa.isInDataLibFolder()) continue;
                stepAssignsToRemove.add(sa);
            }
            if(!stepAssignsToRemove.isEmpty()){
                // Each removed assign is converted with toDTO, and the DB delete takes all of them
                // for this output in one call.
                List<StepAssignDTO> stepAssignsToRemoveDTO = stepAssignsToRemove.stream().map(s-> s.toDTO()).collect(Collectors.toList());
                if (instance != null)
                    instance.deleteStepAssigns(stepAssignsToRemoveDTO);
                jo.removeStepAssigns(stepAssignsToRemove);
            }
        }
    }

    @Override
    public List<ResourceLockUIDTO> getAllResources(){
        // With plex data locking enabled, locks are read from the database shared by nodes;
        // otherwise from this node's in-memory resource map.
        if(EBPConfig.isEBPPlexDataLockEnabled()) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            return persistence.getAllResources().stream().map(ResourceLockDTO::toUIDTO).collect(Collectors.toList());
        }else{
            return Resource.AllResources.values().stream().map(Resource::toUIDTO).collect(Collectors.toList());
        }
    }

    @Override
    public List<ResourceLockUIDTO> getAllResourcesByJobId(int jobId){
        if(EBPConfig.isEBPPlexDataLockEnabled()) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            return persistence.getAllResourcesByJob(jobId).stream().map(ResourceLockDTO::toUIDTO).collect(Collectors.toList());
        }else{
            // Filters the in-memory map by comparing each resource's job id as an int with the
            // requested id.
            return Resource.AllResources.values().stream().filter(t-> t.getJobID().intValue()==jobId).map(Resource::toUIDTO).collect(Collectors.toList());
        }
    }

    @Override
    public void releaseResource(int jobId, String dsnName){
        // Resource takes the dataset name first and the job id second.
        Resource.releaseResource(dsnName, jobId);
    }

    @Override
    public void releaseAllJobResource(int jobId){
        // Releases every resource this job holds in one call.
        Resource.releaseAllResources(jobId);
    }
}
