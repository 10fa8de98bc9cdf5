/*
 * Sits between API callers and the EBP job engine, and turns requests into engine calls and engine
 * state into DTOs. On submission, raw deck lines are cut to 80 columns, typed by their first
 * recognisable line, split into standalone jobs by the JCS or JCL preprocessor, and submitted one
 * by one, with the numeric engine code turned into a message. Job actions look up the JobInput by
 * id and call EBP to hold, restart, cancel, purge or resubmit it. Queries combine JobInput and
 * JobOutput into list and detail DTOs, and load step assigns from persistence when the in-memory
 * output has none.
 */
package com.welbenex.api.impl;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.Queue;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.dto.Step;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JCLPreProcessor;
import com.welbenex.ebp.JCSPreProcessor;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.SingleJCLJob;
import com.welbenex.ebp.SubmitJobResult;
import com.welbenex.jcl.NameValue;
import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.JobPersistenceService;
import com.welbenex.persistence.JobPersistenceServiceImpl;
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

public class JobServiceImpl implements JobService {
    @Override
    public SubmitJobResult submitJob(List<String> jobLines, String user, String jobName, String jobClass) {
        try {
            List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines);

            SubmitJobResult jobResult = null;
            for (SingleJCLJob job : standaloneJobs) {
                jobResult = submitJob(job, EBPConfig.getDefaultJobCharset(), user, jobName, jobClass);
            }

            return jobResult;

        } catch (Exception e) {
            // Any exception, including the IllegalArgumentException from findJobType when no line
            // is recognised, becomes a failure result; a null exception message is shown as an
            // empty string.
            return SubmitJobResult.createFailiureResult("Failiure " + Objects.toString(e.getMessage(), ""));
        }
    }

    @Override
    public void migrateMemoryToDBObjectStore(String userName) {

        String url = Utils.getProperty("dcb.db.url");
        String user = Utils.getProperty("dcb.db.user");
        String pass = Utils.getProperty("dcb.db.pass");
        String driver = Utils.getProperty("dcb.db.driver");

        // All four database properties must be present before the object store is switched, so a
        // partial configuration fails here and changes nothing.
        if (url == null || user == null || pass == null || driver == null)
            throw new IllegalArgumentException("The necessary properties url/user/pass/driver have not been set");

        // The DB object store is enabled for the user before the migration is started, and the
        // migration runs after it.
        EBPConfig.enableDBObjectStrore(userName);
        EBP.migrateFromMemoryToDBObjectStore();
    }

    @Override
    public String submitJob(List<String> jobLines, String username) {
        try {
            List<SingleJCLJob> standaloneJobs = parseListJobs(jobLines);

            // Stays "Failure" when parsing yields no jobs; otherwise it holds the message of the
            // last submitted job.
            String jobResult = "Failure";
            for (SingleJCLJob job : standaloneJobs) {
                jobResult = submitJob(job, EBPConfig.getDefaultJobCharset(), username);
            }

            return jobResult;

        } catch (Exception e) {
            return "Failiure " + Objects.toString(e.getMessage(), "");
        }
    }

    private List<SingleJCLJob> parseListJobs(List<String> jobLines) throws IOException {

        // Each line is cut to its first 80 characters before type detection and parsing; a
        // 100-character line keeps characters 0 to 79, and shorter lines are left unchanged.
        jobLines =
                jobLines.stream().map(line -> (line.length() > 80) ? line.substring(0,80) : line).collect(Collectors.toList());
        List<SingleJCLJob> standaloneJobs = new ArrayList<>();

        EBP.JobType jobType = findJobType(jobLines);

        // JCS and JCL decks go through a preprocessor that may return several standalone jobs.
        // COBOL, Python and script decks become one job with null values.
        if (jobType == EBP.JobType.JCS) {
            JCSPreProcessor jobParser = new JCSPreProcessor();
            standaloneJobs = jobParser.parse(jobLines, EBPConfig.getDefaultJobCharset().name(), new EBP.ParmsDict());

        } else if (jobType == EBP.JobType.JCL) {
            JCLPreProcessor jclPreProcessor = new JCLPreProcessor();
            standaloneJobs = jclPreProcessor.parse(jobLines, EBPConfig.getDefaultJobCharset().name(), new EBP.ParmsDict());
        } else {
            standaloneJobs.add(new SingleJCLJob(jobLines, null, EBPConfig.getDefaultJobCharset().name()));
        }
        return standaloneJobs;
    }

    private String submitJob(SingleJCLJob job, Charset charset, String username) {
        // Writes SYSUID into the job's own values map, using "EBP" when no user is given; the
        // engine reads it and getMSGFromResult later reads the same map.
        EBP.ParmsDict values = job.values;
        values.put("SYSUID",  Objects.toString(username, "EBP"));
        int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, charset);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }

    private String submitJobToRestart(SingleJCLJob job, Charset charset, String username, String restartStepName, String restartProcStepName) {
        EBP.ParmsDict values = job.values;
        values.put("SYSUID",  Objects.toString(username, "EBP"));
        // Same as the plain submit, but also passes the step and proc step names at which the
        // restarted job should begin.
        int resultFromSubmit = EBP.submitJobWithCharset(job.getInputStream(charset), values, null, charset, restartStepName, restartProcStepName);
        return getMSGFromResult(resultFromSubmit, values).submitMessage;
    }

    private SubmitJobResult submitJob(SingleJCLJob job, Charset charset, String username,
                                      String jobName, String jobClass) {
        EBP.ParmsDict values = job.values;
        values.put("SYSUID",  Objects.toString(username, "EBP"));
        // The user, class and job name are passed to the engine with the job stream.
        int resultFromSubmit = EBP.submitJob(job.getInputStream(charset), values, null, charset,
                username, jobClass,jobName);
        return getMSGFromResult(resultFromSubmit, values);
    }

    /**
     * Translates the engine's return code into a result. 0 is success and reports jobname and job
     * from the values map as they stand after submission. Codes 201 to 205 and 208 build messages
     * from the class, jobtype, decktype and message entries. 206 and any unlisted code give a
     * plain "Failure".
     */
    private SubmitJobResult getMSGFromResult(int result, EBP.ParmsDict values) {
        switch (result) {
            case 201:
                return SubmitJobResult.createFailiureResult("No class " + values.get("class") + " defined");
            case 202:
                return SubmitJobResult.createFailiureResult("Job type " + values.get("jobtype") + " inconsistent " +
                        "with class " + values.get("class"));
            case 203:
                return SubmitJobResult.createFailiureResult("Class " + values.get("class") + " type " + values.get("jobtype") +
                        " inconsistent with job deck " + values.get("decktype"));
            case 204:
                return SubmitJobResult.createFailiureResult("No class defined of type " + values.get("jobtype") +
                        " matching the submitted job deck");
            case 205:
                return SubmitJobResult.createFailiureResult("Submitted  job has errors:" + values.get("message") +
                        "  not queued to class " + values.get("class"));
            case 206:
                return SubmitJobResult.createFailiureResult("Failure");
            case 208:
                return SubmitJobResult.createFailiureResult("Job submitted to class '" + values.get("class") + "' without an initiator defined");
            case 0:
                return SubmitJobResult.createSuccessfulResult("Worked. Job " + values.getOrDefault("jobname", "") + " with id " +
                        values.getOrDefault("job", "") + " was created");
            default:
                return SubmitJobResult.createFailiureResult("Failure");

        }
    }

    /**
     * Checks lines in order, and the first line matching any rule decides the type; lines matching
     * none are skipped. "// " is tested before "//", so "// JOB X" gives JCS while "//JOB1 JOB"
     * gives JCL. A line starting with "*" also gives JCS. A line of two or more characters whose
     * first character has code 5 gives COBOL.
     */
    private EBP.JobType findJobType(List<String> lines) {
        for (String aLine : lines) {
            if (aLine.startsWith("// ") || aLine.startsWith("*")) {
                return EBP.JobType.JCS;
            } else if (aLine.startsWith("//")) {
                return EBP.JobType.JCL;
            } else if ((aLine.length() > 1) && (aLine.charAt(0) == 5)) {
                return EBP.JobType.COBOL;
            } else if (aLine.startsWith("#!/usr/bin/python")) {
                return EBP.JobType.PYTHON;
            } else if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) {
                return EBP.JobType.SCRIPT;
            }
        }
        // Reached for an empty list or when no line matches any rule; the public submit methods
        // catch it and return it as a failure.
        throw new IllegalArgumentException("Could not find Job Type");
    }

    @Override
    public PurgeJobEnum purgeJob(Integer jobId) {
        // Matches by equals on the boxed id, so a null jobId matches no job and gives
        // NO_JOBS_FOUND.
        Predicate<JobInput> filter = (job) -> (job.getJobId().equals(jobId));
        List<JobInput> jobList = EBP.getJobInputList(filter);
        if (jobList.isEmpty())
            return PurgeJobEnum.NO_JOBS_FOUND;

        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    /**
     * Resolves the file through getFile, so both "JOB INPUT" and step DD names can be previewed;
     * an SQLException from that lookup is passed on to the caller.
     */
    @Override
    public String getFilePreview(int jobId, String stepName, String fileName) throws SQLException {
        File fileToPreview = getFile(jobId, stepName, fileName);
        if (fileToPreview == null || fileToPreview.length() == 0)
            return "No file found";
        // Size is compared in whole kilobytes by integer division: with a limit of 100, 102399
        // bytes gives 99 and is shown, while 102400 bytes gives 100 and is refused.
        if ((fileToPreview.length() / 1024) >= EBPConfig.getPreviewFileSize())
            return "File too large to be displayed in the browser, please use the Download button";

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(fileToPreview.toPath().toString()),
                        EBPConfig.getDefaultJobCharset()))){

            final List<String> result = new ArrayList<>();

            while (true) {
                String line = reader.readLine();
                if (line == null)
                    break;
                result.add(line);
            }

            // Lines are joined with the platform separator, so a final line break in the file is
            // not kept.
            return String.join(System.lineSeparator(), result);
        } catch(IOException e) {
            return "Preview was unsuccessful due to error " + e.getMessage();
        }
    }

    @Override
    public boolean releaseAllJobsWithName(String jobName) {
        if ((jobName == null) || (jobName.isEmpty()))
            return false;

        Predicate<JobInput> filter = (job) -> job.isHeld() && job.getJobName().equalsIgnoreCase(jobName);
        List<JobInput> jobList = EBP.getJobInputList(filter);

        if (jobList.isEmpty())
            return false;

        jobList.forEach(ji -> EBP.restartJob(ji));

        return true;
        }

    @Override
    public PurgeJobEnum purgeAllAllJobsWithName(String jobName) {

        if ((jobName == null) || (jobName.isEmpty()))
            return PurgeJobEnum.JOB_NAME_NOTSPECIFIED;

        Predicate<JobInput> filter = (job) ->  job.getJobName().equalsIgnoreCase(jobName);
        List<JobInput> jobList = EBP.getJobInputList(filter);
        if (jobList.isEmpty())
            return PurgeJobEnum.NO_JOBS_FOUND;

        EBP.cancelAndPurgeListOfJobs(jobList);
        return PurgeJobEnum.JOBS_PURGED;
    }

    @Override
    public String applyAction(int jobId, String action, String userName) throws Exception {

        JobInput jobInput = EBP.getJobInputById(jobId, false);
        JobServiceImpl.Action actionType = getAction(Objects.toString(action,""));
        String response = "";
        boolean actionResult = false;
        if ((jobInput != null) && (actionType != Action.NONE)) {
            // PURGE on a running job does nothing, so it is reported as a failure; cancel it
            // first.
            if ((actionType == Action.PURGE) && !jobInput.isRunning()) {
                // The boolean from these EBP calls is negated, so a false from the engine counts
                // as success here.
                actionResult = !EBP.purgeJob(jobId);
            }

            if (actionType == Action.CANCEL) {
                actionResult = !EBP.cancelJob(jobInput);
            }

            if (actionType == Action.START) {
                // A job on leave restarts with disposition K. A suspended JCS job only has its
                // state flag set back to running, without an engine call. Any other job goes
                // through a plain restart.
                if (jobInput.isOnLeave()) {
                    actionResult = !EBP.restartJob(jobInput, JobInput.Disposition.K);
                }
                else if (jobInput.isJCSJob() && jobInput.isSuspended()) {
                    jobInput.setRunning();
                    actionResult = true;
                } else {
                    actionResult = !EBP.restartJob(jobInput);
                }
            }

            if (actionType == Action.HOLD) {
                // A queued job is simply marked held. For any other state, the result depends on
                // whether a next step could be paused.
                if (jobInput.isQueued()) {
                    jobInput.setHeld();
                    actionResult = true;
                } else {
                    actionResult = jobInput.pauseNextStepIfPresent();
                }
            }

            if (actionType == Action.RESUBMIT) {
                try {
                    // Any exception from the resubmission, including the wrapped one from
                    // resubmitJob, is reported as a failure of the action.
                    response = resubmitJob(jobInput, userName, jobId, null, null);
                    actionResult = true;
                } catch (Exception e) {
                    actionResult = false;
                }
            }
        }

        if (!actionResult)
            throw new Exception("Could not apply " + action + " to job with id " + jobId);

        return response;
    }

    @Override
    public String restartJob(RestartJobDTO restartJobDTO, String userName) throws Exception {
        // If no job has this id, resubmitJob returns an empty string and no exception is raised.
        JobInput jobInput = EBP.getJobInputById(restartJobDTO.getJobId(), false);

        return resubmitJob(jobInput, userName, restartJobDTO.getJobId(), restartJobDTO.getStepName(),
                restartJobDTO.getProcStepName());
    }

    /**
     * Rebuilds the submit values from the stored submit parms and rereads the deck from the job
     * dataset, then submits it again. Integers are stored as decimal text and booleans as "true"
     * or "false"; parms of any other kind are skipped. Any failure is replaced by a generic
     * exception without its cause. A rejected submission is not an exception: its failure text is
     * returned as the response.
     */
    private String resubmitJob(JobInput jobInput, String userName, Integer jobId, String restartStepName,
                               String restartProcStepName)
            throws Exception {
        String response = "";
        if (jobInput != null) {
            File inputFile = new File(jobInput.getJobDataset());
            try {
                EBP.ParmsDict values = new EBP.ParmsDict();
                NameValue jobSubmitParms = jobInput.getSubmitParms();

                if (jobSubmitParms != null) {
                    for (NameValue nv : jobSubmitParms) {
                        if (nv.isString())
                            values.put(nv.name, nv.stringValue);
                        else if (nv.isInteger())
                            values.put(nv.name, ""+nv.intValue);
                        else if (nv.isBoolean())
                            values.put(nv.name, (nv.boolValue)?"true":"false");
                    }
                }

                SingleJCLJob newJob = new SingleJCLJob(Files.readAllLines(inputFile.toPath(),
                        EBPConfig.getDefaultJobCharset()), values,
                        EBPConfig.getDefaultJobCharset().name());

                // Without a caller name, the new job runs under the original owner.
                if (userName == null)
                    userName = jobInput.getOwnerUser();

                response = submitJobToRestart(newJob, EBPConfig.getDefaultJobCharset(), userName, restartStepName,
                        restartProcStepName);


            } catch (Exception e) {
                throw new Exception("Could not resubmit job with id " + jobId);
            }

        }
        return response;
    }

    private enum Action {START, HOLD, PURGE, CANCEL, RESUBMIT, NONE}

    /**
     * Upper-cases the text and matches enum names, so "hold" gives HOLD. Any text with no match,
     * including an empty string, gives NONE.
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
        JobOutput jo = EBP.getJobOutputById(jobId, false);
        if ((jo != null) && (newDestination != null)) {
            //validate destination
            if (!QueueCard.isDestLibraryFilePresent(newDestination)) {
                // The destination library must already exist, and this check is made before
                // anything is changed.
                throw new IllegalArgumentException("Could not find the destination file library: " + newDestination);
            }

            boolean wasSuccesful = false;
            // For spool-file outputs, stepName and queueName are ignored, and the update always
            // targets step STEP0001 with the LST queue. The destination is stored in upper case,
            // while the returned value keeps the caller's casing.
            if (jo.getIsSpoolFile())
                wasSuccesful = jo.updateDest(newDestination.toUpperCase(), "STEP0001",
                                QueueCard.QueueType.LST, lst, true);
            else
                wasSuccesful = jo.updateDest(newDestination.toUpperCase(), stepName,
                                QueueCard.QueueType.fromString(queueName), lst, true);

            if (!wasSuccesful)
                return null;

            return newDestination;
        }
        return null;
    }

    @Override
    public boolean updateJob(int jobId, String classname, String disposition, int priority) {
        JobInput ji = EBP.getJobInputById(jobId, false);
        // Only jobs that are queued, held or on leave can be changed; for any other state, or an
        // unknown id, the method returns false.
        if ((ji != null) && (ji.isQueued() || ji.isHeld() || ji.isOnLeave())) {

            // Priority and class are applied and the job is flagged as updated before the
            // disposition is parsed, so an unknown disposition letter, which makes valueOf throw,
            // still leaves these changes in place.
            ji.setPriority(priority);

            EBP.setJobInputNewClass(jobId, classname);

            ji.setJobUpdated(true);

            JobInput.Disposition newDisposition = JobInput.Disposition.valueOf(disposition.toUpperCase());
            JobInput.Disposition currentDisposition = ji.getJobDisposition();

            if ((newDisposition != null) && (newDisposition != currentDisposition)) {
                // Only three transitions act. D or K to H holds the job. H to K or D, and L to K
                // or D, store the new disposition and restart the job with it. Any other change,
                // such as D to K, makes neither call and leaves the disposition as is here, yet
                // the method still returns true.
                boolean holdJob = ((currentDisposition == JobInput.Disposition.D) || (currentDisposition == JobInput.Disposition.K)) &&
                        (newDisposition == JobInput.Disposition.H);
                boolean restartHeldJob = (currentDisposition == JobInput.Disposition.H) && ((newDisposition == JobInput.Disposition.K) ||
                        (newDisposition == JobInput.Disposition.D));
                boolean restartJobOnLeave = (currentDisposition == JobInput.Disposition.L) && ((newDisposition == JobInput.Disposition.K) ||
                        (newDisposition == JobInput.Disposition.D));

                if (holdJob) {
                    EBP.holdJob(ji);
                }

                if (restartHeldJob || (restartJobOnLeave)) {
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
        if ("JOB INPUT".equalsIgnoreCase(fileName)) {
            JobInput jobInput = EBP.getJobInputByJobId(jobId);

            if (jobInput == null)
                return null;

            File inputFile = new File(jobInput.getJobDataset());
            return inputFile;
        } else {
            JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);
            if (jobOutput==null )
                return null;

            List<JobOutput.StepAssign> stepAssigns = jobOutput.getStepAssignsByStepName(stepName);

            if (stepAssigns == null || stepAssigns.isEmpty()) {
                // Here the restored list is used only for this lookup and is not attached to the
                // job output, unlike in getJobById.
                JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
                // get the step assigns from the db for a job output containing an empty list of step assigns
                stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
            }

            // The restored list can hold assigns of every step, so step name and DD name are both
            // checked, ignoring case. The first match with a non-empty path is returned.
            for (JobOutput.StepAssign sa : stepAssigns) {
                if (sa.getStepName().equalsIgnoreCase(stepName) &&
                        sa.getStepAssignDDName().equalsIgnoreCase(fileName) && !sa.getAbsolutePath().isEmpty()) {
                    return new File(sa.getAbsolutePath());
                }
            }
        }
        return null;
    }

    @Override
    public JobDetails getJobById(int jobId)  throws SQLException{
        JobInput jobInput = EBP.getJobInputByJobId(jobId);
        JobOutput jobOutput = EBP.getJobOutputByJobId(jobId);

        // Null when the job has no input record. A job with input but no output gets details with
        // only id, name and deck.
        if (jobInput == null)
            return null;

        if (jobOutput == null)
            return new JobDetails(jobInput.getJobId(), jobInput.getJobName(), jobInput.getDeck());

        // Load the step assigns from db storage when the job output has none yet
        if (jobOutput.getStepAssigns().isEmpty()) {
            // Restored assigns are added to the job output itself, so transform and later calls on
            // the same object see them.
            JobPersistenceService persistenceService = new JobPersistenceServiceImpl();
            List<JobOutput.StepAssign> stepAssigns = persistenceService.restoreJobOutputStepAssigns(jobOutput.jobOutputGeneratedId);
            jobOutput.addStepAssign(stepAssigns);
        }
        return transform(jobOutput, jobInput);
    }

    /**
     * The MSG output is shown only when the file exists and is under 10000 KB. For example,
     * 10239999 bytes divide to 9999 and are read, while 10240000 bytes give the "too large" text.
     * This limit is fixed, unlike the configured preview size.
     */
    private JobDetails transform(JobOutput jobOutput, JobInput jobInput) {

        JobDetails jobDetail = new JobDetails();
        jobDetail.setInputJob("");
        jobDetail.setMsgErr("");
        jobDetail.setMsgOut("");

        File msgFile = jobOutput.getMSGFile();

        if (msgFile != null && msgFile.exists()) {
            if ((msgFile.length() / 1024) < 10000) {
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

        // Last completed and last started steps are filled in only for aborted jobs.
        if (jobInput.hasAborted()) {
            jobDetail.setLastCompletedStep(jobOutput.outQlastCompletedStep);
            jobDetail.setLastStartedStep(jobInput.getCurrentJobStep());
         }


        List<String> stepNames = jobOutput.getStepNames();
        for (String stepName : stepNames) {
            // Each step name gives one Step DTO plus that step's queue entries, in the order
            // returned by getStepNames.
            jobDetail.addStepsItem(transform(jobOutput.getStepAssignsByStepName(stepName)));

            for (Queue queueDTO : transformQueue(jobOutput.getStepAssignsByStepName(stepName))) {
                jobDetail.addQueuesItem(queueDTO);
            }

        }

        return jobDetail;
    }

    /**
     * The list must not be empty: name, display name, return code and condition check are all
     * taken from its first assign.
     */
    private Step transform(List<JobOutput.StepAssign> stepAssign) {
        Step step = new Step();
        step.setName(stepAssign.get(0).getStepName());
        step.setDisplayname(stepAssign.get(0).getStepCommentName());
        step.setStepcode(stepAssign.get(0).getStepRC());
        // The fail flag is set only when a condition check exists; with NONE it is left at the
        // DTO's default.
        if (stepAssign.get(0).getStepConditionCheck() != JobOutput.StepConditionCheck.NONE)
            step.setStepConditionCheckFail(stepAssign.get(0).getStepConditionCheck() == JobOutput.StepConditionCheck.FAIL);

        for (JobOutput.StepAssign sa : stepAssign)  {
            // Step files list the DD names, leaving out SYSIN (compared trimmed and ignoring case)
            // and assigns whose datasets are all empty.
            if (sa.allDatasetsAreEmpty() || sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN"))
                continue;
            step.addFilesItem(sa.getStepAssignDDName());
        }

        return step;
    }

    private List<Queue> transformQueue(List<JobOutput.StepAssign> stepAssignList) {
        // The LinkedHashSet drops entries that Queue's equals treats as duplicates and keeps the
        // order of first insertion.
        Set<Queue> qcDtos = new LinkedHashSet<>();
        // Only assigns that have queue cards and a spool file present produce queue entries.
        List<JobOutput.StepAssign> listWithQueueCards = stepAssignList.stream().filter(sa -> !sa.getQueueCards().isEmpty() && sa.isAssignSpoolFilePresent()).collect(Collectors.toList());
        for(JobOutput.StepAssign stepAssign: listWithQueueCards) {
            for(QueueCard qc: stepAssign.getQueueCards()) {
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

        // Outputs are fetched for the filtered job ids and indexed by job id; if two outputs share
        // an id, the later one wins.
        List<JobInput> jobInputList = EBP.getJobInputList(jobListFilter);
        List<Integer> jobIdList = jobInputList.stream().map(JobInput::getJobId).collect(Collectors.toList());
        List<JobOutput> jobOutputList = EBP.getJobOutputListByJobIdList(jobIdList);
        Map<Integer, JobOutput> jobOutputMap = new HashMap<>();
        jobOutputList.stream().forEach((jobOutput -> jobOutputMap.put(jobOutput.getJobId(), jobOutput)));

        // Each comparator is reversed, so running jobs come first, then suspended ones, then the
        // rest, with the latest submit time first within each group.
        Comparator <JobInput> jobInputSubmit = Comparator.comparing(JobInput::isRunning, (s1, s2) -> s2.compareTo(s1))
            .thenComparing(JobInput::isSuspended, (s1, s2) -> s2.compareTo(s1))
            .thenComparing(JobInput::getSubmitTimestamp, (s1, s2) -> s2.compareTo(s1));

        Integer limit = jobListFilter.numberOfJobs;
        // A missing or non-positive limit falls back to 400 jobs.
        if (limit == null || limit < 1)
            limit = 400;

        jobInputList = jobInputList.stream().sorted(jobInputSubmit).limit(limit).collect(Collectors.toList());

        // Job output filters are only applied here when the DB object store is disabled
        if (jobListFilter.getJobOutputFilters() != null && !jobInputList.isEmpty() && !EBPConfig.isDBObjectStoreEnabled()) {
            // The output filter runs on the list that has already been cut to the limit, so the
            // result can hold fewer than the limit even when more jobs match.
            List<Integer> jobIdsOfFilteredJO = EBP.getJobOutputList(jobListFilter.getJobOutputFilters()).
                    stream().map((jo) -> jo.getJobId()).collect(Collectors.toList());

            jobInputList =
                    jobInputList.stream().filter(ji1 -> jobIdsOfFilteredJO.contains(ji1.getJobId())).sorted(jobInputSubmit).
                            limit(limit).collect(Collectors.toList());
        }



        List<JobInList> jobDTOList = new ArrayList<>();

        for (JobInput ji: jobInputList) {
            jobDTOList.add(transform(ji, jobOutputMap.get(ji.getJobId())));
        }
        return jobDTOList;
    }

    /**
     * Builds one list row. The class name is used for both class and initiator.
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
        if (jobInput.getDurationOfExecution() != null)
            jobDto.setDuration(jobInput.getDurationOfExecution().toString());


        Set<String> queueNames = new HashSet<>();
        if (jobOutput != null) {
            // Uses the output's queue names when it has any. Otherwise, if nothing has been cached
            // yet, it looks for LST and PUN spool files and caches a copy of what it finds. An
            // empty cached set adds nothing.
            if (!jobOutput.getQueueNames().isEmpty()) {
                queueNames.addAll(jobOutput.getQueueNames());
            } else {
                if (!jobOutput.queueNameHasBeenCached()) {
                    if (jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.LST)) {
                        queueNames.add(QueueCard.QueueType.LST.name());
                    }
                    if (jobOutput.hasQueueSpoolFiles(QueueCard.QueueType.PUN)) {
                        queueNames.add(QueueCard.QueueType.PUN.name());
                    }
                    // cache the computed queue names on the job output
                    jobOutput.setQueueNames(new HashSet<>(queueNames));
                }
            }
        }

        if (!queueNames.isEmpty())
            jobDto.setQueue(String.join(",", queueNames));

        // The queue field is set again below, after LST is added for spool-file inputs and RDR for
        // jobs on leave, held, queued or running, so the second join is the value that remains.
        // Names come from a HashSet, so their order in the joined text is not fixed.
        if (jobInput.isSpoolFile())
            queueNames.add(QueueCard.QueueType.LST.name());

        if (jobInput.isOnLeave() || jobInput.isHeld() || jobInput.isQueued() || jobInput.isRunning())
            queueNames.add("RDR");

        if (!queueNames.isEmpty())
            jobDto.setQueue(String.join(",", queueNames));

        jobDto.setStatus(getStatus(jobInput.getStatusX()));
        // The status message is overwritten in sequence: the input's last message if the job is
        // not terminated, then the output's shortened last message when an output exists, then the
        // current step from a fresh lookup, or an empty string, for running or aborted jobs.
        if ((jobInput.getStatusX() != JobInput.Status.TERMINATED) &&
                ((jobInput.getLastMessage() != null) && !jobInput.getLastMessage().trim().isEmpty())) {
            jobDto.setStatusmessage(jobInput.getLastMessage());
        }

        if (jobOutput != null) {
            jobDto.setStatuscode(jobOutput.getReturnCode());
            jobDto.setStatusmessage(EBP.shorten(Objects.toString(jobOutput.outQLastMessage,"")));
        }

        if (jobInput.isRunning() || jobInput.hasAborted()) {
            jobDto.setStatusmessage(Optional.ofNullable(EBP.getJobInputById(jobInput.getJobId(), true))
                    .map(ji -> ji.getCurrentJobStep()).orElse(""));
        }
        return jobDto;
    }


    /**
     * Maps engine statuses one to one, with CANCELED spelled CANCELLED in the DTO; any other
     * status gives UNKNOWN.
     */
    private JobInList.StatusEnum getStatus(JobInput.Status status) {
        switch (status) {
            case ERROR: return JobInList.StatusEnum.ERROR;
            case QUEUED: return JobInList.StatusEnum.QUEUED;
            case RUNNING: return JobInList.StatusEnum.RUNNING;
            case TERMINATED: return JobInList.StatusEnum.TERMINATED;
            case FLUSHED: return JobInList.StatusEnum.FLUSHED;
            case CANCELED: return JobInList.StatusEnum.CANCELLED;
            case ABORTED: return JobInList.StatusEnum.ABORTED;
            case HELD: return JobInList.StatusEnum.HELD;
            case SUSPENDED: return JobInList.StatusEnum.SUSPENDED;
            case LEAVE: return JobInList.StatusEnum.LEAVE;
            default:
                return JobInList.StatusEnum.UNKNOWN;
        }
    }

    @Override
    public void cleanStepAssign() {
        JobPersistenceDB instance = JobPersistenceDB.getInstance();

        for (JobOutput jo : EBP.getJobOutputList( (x) -> true)) {
            List<JobOutput.StepAssign> stepAssignsToRemove = new ArrayList<>();
            for (JobOutput.StepAssign sa : jo.getStepAssigns()) {
                if ((sa.allDataSetsExists()) || (sa.isInDataLibFolder()))
                    continue;
                stepAssignsToRemove.add(sa);
             }

            if (!stepAssignsToRemove.isEmpty()) {
                List<StepAssignDTO> stepAssignsToRemoveDTO = stepAssignsToRemove
                        .stream().map(s -> s.toDTO())
                        .collect(Collectors.toList());

                instance.deleteStepAssigns(stepAssignsToRemoveDTO);
                jo.removeStepAssigns(stepAssignsToRemove);
            }
        }
    }


}
