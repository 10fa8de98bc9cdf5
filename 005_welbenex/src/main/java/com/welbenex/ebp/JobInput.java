package com.welbenex.ebp;

import com.welbenex.jcl.NameValue;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JobInput - jcl job input and metadata
 */
public class JobInput extends EBPPersistent implements Comparable<JobInput> {

    public enum Status {
        FLUSHED,
        ERROR,
        QUEUED,
        RUNNING,
        CANCELED,
        ABORTED,
        HELD,
        TERMINATED,
        SUSPENDED,
    }

    public enum Remembered {
        CARD,
        ERRORLIST,
        PARSETREE,
        JOBRESOURCES,
        STATUS
    }

    private enum JobCardState {
        BEFOREJOBCARD,
        JOBCARD,
        CONTINUECARD,
        AFTERJOBCARD
    }

    public enum Disposition {
        D,
        H,
        K,
        L;
    }

    private static final Pattern NameRE = Pattern.compile("(//([a-z0-9]{1,8}) +JOB)|(// +JOB +([a-z0-9]{1,8}))", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern JobGroupRE = Pattern.compile( "//([a-z0-9]{1,8}) +JOBGROUP", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * "[^G]" skips MSGCLASS-style keys ending in "GCLASS". It also means CLASS= at the very start
     * of a line never matches.
     */
    private static final Pattern ClassRE = Pattern.compile( "[^G]CLASS=([a-z0-9]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
    /**
     * For TIME=(m,s) or TIME=m, group 1 holds the minutes and may be empty, and group 2 holds the
     * seconds or is null. For example, TIME=(2,30) gives 150 seconds.
     */
    private static final Pattern TimeRE = Pattern.compile( "TIME=[(]?([0-9]*)[,]?([0-9]+)?", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
    /**
     * This matches only a JCS job line with exactly one space on each side of "$$", and is
     * case-sensitive. The disposition letter must be one of H, L, D or K, so valueOf in
     * setJobDisposition always succeeds.
     */
    private static final Pattern JCS_DISPOSITION = Pattern.compile( "^\\*\\s\\$\\$\\sJOB..*DISP=(H|L|D|K)", Pattern.MULTILINE );
    private static final Pattern UserRE = Pattern.compile( "USER='(.*?)'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );

    // persist the following
    private String jobQClass;
    private String jobQType;
    private String jobQName;
    private String jobQDataset;
    private String jobQMsgClass;
    private Integer jobQId;
    private String jobQLastMessage = "";
    private Integer jobQTime;
    private String powerVSEUserDefinedProperties;
    private Boolean jobRequeued; // XML 1.0 does not persist this
    private JobInput.Status jobStatus;
    private String jobSuspendedStep;  // XML 1.0 does not persist this
    private Boolean jobWasSuspended; // XML 1.0 does not persist this

    private JobClass jobClass;
    private String jobQOwnerUser;
    private List<String> jobQOwnerGroups;

    private NameValue jobSubmitParms;
    private Integer CC;
    private Boolean jobQRemoved;
    private Disposition jobDisposition;
    private Charset charset;

    private String jobCurrentStep = "";

    protected static String RoutePrint = null;
    protected static String RoutePunch = null;

    // shouldn't be persisted

    private transient Date jobQSubmitTimestamp;
    private transient Date jobQInitiatedTimestamp;
    private transient Date jobQCompletedTimestamp;
    private transient Integer jobDebugPort;
    private transient ConcurrentHashMap<Remembered, Object> remembered;

    /**
     * constructor for a new JobInput
     * @param jobscriptstream the job stream
     * @param suggestedDeckType the suggested deck type, or null/empty to infer it from the deck
     */
    public JobInput(InputStream jobscriptstream, String suggestedDeckType) {
        this(jobscriptstream, suggestedDeckType, StandardCharsets.UTF_8);
    }

    /**
     * constructor for a new JobInput
     * @param jobscriptstream the job stream
     * @param suggestedDeckType the suggested deck type, or null/empty to infer it from the deck
     * @param charset the encoding character set
     */
    public JobInput(InputStream jobscriptstream, String suggestedDeckType, Charset charset) {

        jobQRemoved = false;
        this.charset = charset;

        File outFile = null;
        FileOutputStream jobScriptFile = null;

        // retry in the unlikely event that the output file name is not unique (existing old files with reltively high numbers)

        CC = null;

        String subdir = EBPConfig.getPropertyString("jobspool");
        if(subdir == null) {
            subdir = ".";
        }

        // At most 100 ids are tried. After that the job is marked ERROR and the constructor
        // returns with no deck written.
        int forever = 100;
        do {

            if (forever-- <= 0) {
                jobQLastMessage = "Job Input Spool full, could not create '" + jobQDataset + "'";
                EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
                jobStatus = Status.ERROR;
                return;
            }

            jobQId = EBP.acquireUniqueId();

            jobQDataset = subdir + File.separator + "JOB" + jobQId + ".txt";

            // set up our output file

            outFile = new File(getJobDatasetPath());
            // An existing file with this id is never reused or overwritten. A new id is taken on
            // the next pass.
            if (!outFile.exists()) {

                try {
                    outFile.createNewFile();
                } catch (IOException e) {
                    jobQLastMessage = "Job Input Spool full, could not create '" + jobQDataset + "'";
                    EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
                    jobStatus = Status.ERROR;
                    return;
                }

                // The stream is opened in append mode on the newly created empty file, so the
                // first write starts at offset 0.
                try {
                    // open the output file (open at end)
                    jobScriptFile = new FileOutputStream(outFile, true);
                } catch (FileNotFoundException e) {
                    jobQLastMessage = "Could not open '" + jobQDataset + "'";
                    EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
                    jobStatus = Status.ERROR;

                    try {
                        if (jobScriptFile != null) {
                            jobScriptFile.close();
                        }
                    } catch (IOException e1) {
                    }

                    // On these early returns the constructor ends with status ERROR, and the
                    // created empty file is left in the spool.
                    return;
                } catch (SecurityException e) {
                }

                // if it's available, lock it

                if (jobScriptFile.getChannel().isOpen()) {
                    try {
                        // A null lock means another process holds the file. The stream is closed,
                        // and the loop condition then sees a closed channel and retries with a new
                        // id.
                        FileLock fl = jobScriptFile.getChannel().tryLock();
                        if (fl == null) {
                            jobScriptFile.close();
                        }
                    } catch (IOException e) {
                        try {
                            jobScriptFile.close();
                        } catch (IOException e1) {
                        }
                    }
                }
                // we got the file, continue on!
            } else {
                jobScriptFile = null;
            }
        }
        while ((jobScriptFile == null) || (!jobScriptFile.getChannel().isOpen())); // retry if we couldn't open it, or were unable to lock it

        // These defaults are set only after a spool file is secured, so an early ERROR return
        // leaves most fields null.
        jobQClass = "";
        jobClass = null;
        jobQMsgClass = "A";
        jobQType = suggestedDeckType;
        jobQTime = 0;
        jobStatus = Status.FLUSHED;
        jobQLastMessage = "";
        jobQName = "";
        jobRequeued = false;
        jobQSubmitTimestamp = new Date();
        jobQOwnerUser = null;
        jobQOwnerGroups = null;
        jobQInitiatedTimestamp = null;
        jobQCompletedTimestamp = null;
        jobSuspendedStep = null;
        jobDisposition = null;
        remembered = null;
        jobWasSuspended = false;

        // open the wrapped input stream
        BufferedReader jobbis = new BufferedReader(new InputStreamReader(jobscriptstream, charset));
        BufferedWriter jobbos = new BufferedWriter(new OutputStreamWriter(jobScriptFile, charset));

        // final check
        int count = 0;
        JobCardState jobCardState = JobCardState.BEFOREJOBCARD;

        // read the job from the input stream
        String aLine;
        boolean keepGoing = true;

        // multipart boundary line; reading stops when it is seen again
        String multipartMatcher = null;
        try {
            while (keepGoing && (aLine = jobbis.readLine()) != null) {

                Matcher jcsDispositionMatcher = JCS_DISPOSITION.matcher(aLine);
                if(jcsDispositionMatcher.find()) {
                    setJobDisposition(jcsDispositionMatcher.group(1));
                }

                // JCS job statements set class and user but are not copied to the spool file.
                // Control falls through to the deck-type and job-card logic and to the write at
                // the end of the loop.
                if(aLine.startsWith("* $$ JOB") || aLine.startsWith("* $$JOB")) {

                    Matcher classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        jobQClass = classREM.group(1).toUpperCase();
                        jobClass = EBP.getJobClass(jobQClass);
                    }

                    Matcher userRE = UserRE.matcher(aLine);
                    if (userRE.find()) {
                        powerVSEUserDefinedProperties = userRE.group(1);

                    }
                } else if (aLine.startsWith("//*") || aLine.startsWith("* ") || aLine.startsWith("/* ")) {
                    // go ahead and copy it
                    aLine = aLine + "\n";
                    int n = aLine.length();
                    count += n;
                    jobbos.write(aLine);
                    continue;
                }

                aLine = aLine + "\n";
                int n = aLine.length();


                // Only the job-card state picks the deck type, reads the job name and handles
                // "deck=" and multipart lines; once the card has ended, those lines are copied
                // through unchanged.
                if (jobCardState == JobCardState.BEFOREJOBCARD) { // (still) before or within the JOB card
                    // if this line starts with a 0x05 character it's a COBOL token
                    if (aLine.length() > 1 && (aLine.charAt(0) == '/' || aLine.charAt(0) == '#' || aLine.charAt(0) == '\005')) {
                        // don't change jobQType
                    } else if (aLine.length() > 5 && aLine.substring(0, 5).equals("deck=")) { // scanning for deck=PROC (toss the PROC)

                        // With "deck=" stripped, the rest of the line is written and used for type
                        // inference. For example, "deck=//X JOB" is written as "//X JOB".
                        aLine = aLine.substring(5);
                        n = aLine.length();

                    } else if (aLine.length() > 6 && aLine.substring(0, 6).equals("------")) {
                        // A line of six or more dashes is taken as a multipart boundary. The
                        // trailing "\n" is stripped so that later lines can be matched with
                        // startsWith; the part headers are then skipped up to the first empty
                        // line.
                        multipartMatcher = aLine.substring(0, aLine.length() - 1);
                        // The boundary line and its headers are never written to the spool file
                        // and never add to count.
                        while (null != (aLine = jobbis.readLine())) {
                            if (aLine.isEmpty()) {
                                break;
                            }
                        }
                        continue;
                    }

                    // A type given by the caller is never replaced here. Only a JOBGROUP card
                    // (JEC) can still change it.
                    if (jobQType == null || jobQType.isEmpty()) {
                        // "// " must be tested before "//", since every JCS card also begins with
                        // "//". A line starting with "*" also makes the deck JCS.
                        if (aLine.startsWith("// ") || aLine.startsWith("*")) { // if the job deck has not started, and starts with '// ' it's JCS, not JCL
                            jobQType = "JCS";
                        } else if (aLine.startsWith("//")) { // unless otherwise specified, a valid deck is JCL
                            jobQType = "JCL";
                        } else if (aLine.length() > 1 && (aLine.charAt(0) == '\005')) { // if this line starts with a 0x05 character it's likely COBOL
                            jobQType = "COBOL";
                        } else if (aLine.startsWith("#!/usr/bin/python")) { // a little inference...
                            jobQType = "PYTHON";
                        } else if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) { // a little inference...
                            jobQType = "SCRIPT";
                        }
                    }

                    Matcher nameREM = NameRE.matcher(aLine);

                    if (nameREM.find()) {  // got the name

                        if (nameREM.group(2) != null) {
                            jobQName = nameREM.group(2).toUpperCase();
                        } else if (nameREM.group(4) != null) {
                            jobQName = nameREM.group(4).toUpperCase();
                        }

                        if (JobGroupRE.matcher(aLine).find()) {
                            jobQType = "JEC";
                        }

                        jobCardState = JobCardState.JOBCARD;
                    } else if (jobCardState == JobCardState.JOBCARD && aLine.startsWith("// ") == false) {
                        jobCardState = JobCardState.AFTERJOBCARD;
                    }
                } else if (jobCardState == JobCardState.JOBCARD && aLine.startsWith("// ") == false) {
                    jobCardState = JobCardState.AFTERJOBCARD;
                }


                // The class here can override a class taken from an earlier "* $$ JOB" line.
                if (jobCardState == JobCardState.JOBCARD) {
                    Matcher classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        jobQClass = classREM.group(1).toUpperCase();
                        jobClass = EBP.getJobClass(jobQClass);
                    }

                    Matcher timeREM = TimeRE.matcher(aLine);
                    if (timeREM.find()) {

                        try {
                            String mins = timeREM.group(1);
                            String secs = timeREM.group(2);
                            if (mins.isEmpty()) {
                                mins = "0";
                            }

                            if (secs == null) {
                                secs = "0";
                            }

                            // TIME=(,45) gives 0*60+45 = 45. A number too large for an int makes
                            // parseInt throw, and the time is reset to 0 below.
                            jobQTime = Integer.parseInt(mins) * 60 + Integer.parseInt(secs);
                            // A parsed total of 0 becomes 10 seconds. A value that cannot be
                            // parsed stays 0.
                            if (jobQTime == 0) {
                                jobQTime = 10; // no more TIME=(0) or no job at all scenarios
                            }
                        } catch (NumberFormatException e) {
                            jobQTime = 0;
                        }
                    }

                    // A card with no named job, such as "// JOB" with no name, gets the default
                    // name JOB<id>.
                    if (jobQName.length() == 0) {
                        jobQName = "JOB" + jobQId;
                    }
                }

                // if there's a multipartMatcher and we hit it, we're done
                if (multipartMatcher != null && aLine.startsWith(multipartMatcher)) {
                    keepGoing = false;
                    continue;
                }

                count += n;
                jobbos.write(aLine);
            }

            // A deck whose type cannot be inferred is rejected even if lines were written.
            if (jobQType == null || jobQType.isEmpty()) {
                jobQLastMessage = EBP.log(true, "HCI731E");
                jobStatus = Status.ERROR;
                jobbos.close();
                return;
            }
        } catch (IOException e) {
            jobStatus = Status.ERROR;
            jobQLastMessage = "Could not write '" + jobQDataset + "'";
            EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);

            try {
                jobbos.close();
            } catch (IOException e1) {
            }

            return;
        }

        // count includes comment lines, so a deck of comments only still counts as non-empty and
        // is queued.
        if (count == 0) {
            jobStatus = Status.ERROR;
            jobQLastMessage = "Must submit a POST or PUT script or deck";
            EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);

            try {
                jobbos.close();
            } catch (IOException e1) {
            }
            return;
        }

        // QUEUED is set only when the deck was written, its type is known and at least one line
        // was written.
        jobStatus = Status.QUEUED;

        try {
            jobbos.close();
        } catch (IOException e) {
        }
    }


    /**
     * copy constructor
     * @param copy Jobinput template
     */
    public JobInput(JobInput copy) {

        jobQRemoved = copy.jobQRemoved;

        // The copy shares the source's id until createNewJob assigns a new one. Both then point at
        // the same dataset file.
        jobQId = new Integer(copy.jobQId);
        jobQClass = new String(copy.jobQClass);
        jobClass = copy.jobClass;
        jobQTime = new Integer(copy.jobQTime);
        jobQType = new String(copy.jobQType);
        jobStatus = copy.jobStatus;
        jobRequeued = copy.jobRequeued;
        jobQLastMessage = new String(copy.jobQLastMessage);
        jobQName = new String(copy.jobQName);
        jobDisposition = copy.jobDisposition;
        jobQMsgClass = copy.jobQMsgClass;
        jobQDataset = new String(copy.jobQDataset);
        powerVSEUserDefinedProperties = copy.powerVSEUserDefinedProperties;
        this.charset = copy.charset;

        if (copy.jobQSubmitTimestamp == null) {
            jobQSubmitTimestamp = new Date();
        } else {
            jobQSubmitTimestamp = new Date(copy.jobQSubmitTimestamp.getTime());
        }

        if (copy.jobQOwnerUser != null) {
            jobQOwnerUser = new String(copy.jobQOwnerUser);
        }

        if (copy.jobQOwnerGroups != null) {
            jobQOwnerGroups = new ArrayList<>(copy.jobQOwnerGroups);
        }

        if (copy.jobQInitiatedTimestamp == null) {
            jobQInitiatedTimestamp = null;
        } else {
            jobQInitiatedTimestamp = new Date(copy.jobQInitiatedTimestamp.getTime());
        }

        if (copy.jobQCompletedTimestamp == null) {
            jobQCompletedTimestamp = null;
        } else {
            jobQCompletedTimestamp = new Date(copy.jobQCompletedTimestamp.getTime());
        }

        jobSuspendedStep = copy.jobSuspendedStep;
        jobWasSuspended = copy.jobWasSuspended;
    }

    /**
     * compare function for lamda
     * @param je Jobinput template
     * @return result
     */
    @Override
    public int compareTo(JobInput je) {
        // Jobs are ordered by submit time only, and two jobs with equal timestamps compare as 0.
        // This throws if either submit timestamp is null, as for a job built from a null XML
        // document.
        return jobQSubmitTimestamp.compareTo(je.jobQSubmitTimestamp);
    }

    /**
     * clean up dataset(s)
     */
    public void cleanDatasets() {
        File jobFile = new File(getJobDatasetPath());
        jobFile.delete();
    }

    /**
     * return job id
     * @return jobid
     */
    public Integer getJobId() {
        return jobQId;
    }

    /**
     * return job
     * @return jobIdString
     */
    public String getJobIdString() {
        return "JOB" + jobQId;
    }

    /**
     * return class name
     * @return className
     */
    public String getClassName() {
        return jobQClass;
    }

    /**
     * return jobclass template
     * @return jobclass
     */
    public JobClass getJobClass() {
        return jobClass;
    }

    /**
     * return time
     * @return jobTime
     */
    public Integer getTime() {
        return jobQTime;
    }


    /**
     * return message class
     * @return message class
     */
    public String getJobMsgClass() {
        return jobQMsgClass;
    }

    /**
     * return jobname
     * @return jobname
     */
    public String getJobName() {
        return jobQName;
    }

    /**
     * job type
     * @return type
     */
    public String getJobType() {
        return jobQType;
    }

    /**
     * return path/filename to start of job
     * @return pathdataset
     */
    public String getJobDataset() {
        return jobQDataset;
    }

    /**
     * return jobdisposition
     * @return jobdisp
     */
    public Disposition getJobDisposition () {
        // When no disposition has been set, D is reported; the field itself stays null.
        return Optional.ofNullable(jobDisposition).orElse(Disposition.D);
    }

    /**
     * overwrite class
     * @param newClass string
     */
    public void changeClassInDataSet(String newClass) {
        try
        {
            List<String> fileContent = new ArrayList<>(Files.readAllLines(Paths.get(getJobDatasetPath()), charset));

            for (int i = 0; i < fileContent.size(); i++) {

                String aLine = fileContent.get(i);

                if (aLine.startsWith("* $$ JOB") || aLine.startsWith("* $$JOB")) {
                    Matcher classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        // The class value is replaced, and the character matched by "[^G]" is
                        // replaced by ",". Only the first matching JCS job line is changed; if
                        // none matches, the file is rewritten unchanged.
                        aLine = aLine.substring(0, classREM.start()) + ",CLASS=" + newClass + aLine.substring(classREM.end());
                        fileContent.set(i, aLine);
                        break;
                    }
                }


            }

            Files.write(Paths.get(getJobDatasetPath()), fileContent, charset);
        } catch (Exception e) {
            EBP.log(true, "HCI001D", e.getMessage());
        }
    }

    /**
     * return job path/filename
     * @return pathdataset
     */
    public String getJobDatasetPath() {
        String fn;
        // A dataset starting with '/' or having ':' as its second character, as in "C:\...", is
        // treated as absolute. Otherwise it is resolved under the EBP home. charAt(1) throws on a
        // one-character name.
        if(jobQDataset.charAt(0) == '/' || jobQDataset.charAt(1) == ':') {
            fn = jobQDataset;
        } else {
            fn = EBP.getHome() + File.separator + jobQDataset;
        }

        File f = new File(fn);
        try {
            // When canonicalization fails, the uncanonicalized path is returned.
            return f.getCanonicalPath();
        } catch (IOException e) {
            return fn;
        }

    }

    /**
     * return submit date
     * @return submit
     */
    public Date getSubmitTimestamp() {
        return jobQSubmitTimestamp;
    }

    /**
     * return when job started running
     * @return date
     */
    public Date getInitiatedTimestamp() {
        return jobQInitiatedTimestamp;
    }

    /**
     * get ownedby user
     * @return user
     */
    public String getOwnerUser() {
        return jobQOwnerUser;
    }

    /**
     * get ownedby groups
     * @return groups
     */
    public List<String> getOwnerGroups() {
        return jobQOwnerGroups;
    }

    /**
     * return date/time completed
     * @return completed
     */
    public Date getCompletedTimestamp() {
        return jobQCompletedTimestamp;
    }

    /**
     * return step checkpointed
     * @return step
     */
    public String getSuspendedStep() {
        return jobSuspendedStep;
    }

    /**
     * set checkpoint step
     * @param suspendedStep string
     */
    public void   setSuspendedStep(String suspendedStep) {
        // An empty step name is stored as null, so only a real step name or null is ever kept.
        if(suspendedStep != null && suspendedStep.isEmpty()) {
            this.jobSuspendedStep = null;
        } else {
            this.jobSuspendedStep = suspendedStep;
        }
    }
    /**
     * has errors
     * @return errors
     */
    public boolean hasErrors() {
        return jobStatus == Status.ERROR;
    }

    /**
     * is ready
     * @return ready
     */
    public boolean isReady() {
        return jobStatus == Status.QUEUED;
    }

    /**
     * is running
     * @return running
     */
    public boolean isRunning() {
        return jobStatus == Status.RUNNING;
    }

    /**
     * is terminated
     * @return is done
     */
    public boolean isTerminated() {
        return jobStatus == Status.TERMINATED;
    }

    /**
     * is HELD
     * @return held
     */
    public boolean isHeld() {
        return jobStatus == Status.HELD;
    }

    /**
     * is canceled
     * @return canceled
     */
    public boolean isCanceled() {
        return jobStatus == Status.CANCELED;
    }

    /**
     * is aborted
     * @return aborted
     */
    public boolean hasAborted() {
        return jobStatus == Status.ABORTED;
    }

    /**
     * is queued
     * @return queued
     */
    public boolean isQueued() {
        return jobStatus == Status.QUEUED;
    }

    /**
     * checkpointed
     * @return isChkpt
     */
    public boolean isSuspended() {
        return jobStatus == Status.SUSPENDED;
    }

    /**
     * was checkpointed
     * @return true | false
     */
    public boolean wasSuspended() {
        if(jobWasSuspended == null) {
            return false;
        } else {
            return jobWasSuspended;
        }
    }

    /**
     * requeueing
     * @return requeued
     */
    public boolean requeued() {
        return jobRequeued;
    }

    /**
     * set name
     * @param jobName jobname
     */
    public void setJobName(String jobName) {
        this.jobQName = jobName;
    }

    /**
     * set classname
     * @param classname class
     */
    public void setClassName(String classname) {
        this.jobQClass = classname;
        this.jobClass = EBP.getJobClass(jobQClass);
    }

    /**
     * status queued
     */
    public void setQueued() {
        // This must be read before the status is overwritten, so a suspended job remembers that it
        // was suspended.
        this.jobWasSuspended = (this.jobStatus == Status.SUSPENDED);
        this.jobRequeued = true;
        jobStatus = Status.QUEUED;
    }

    /**
     * held job
     */
    public void setHeld() {
        jobStatus = Status.HELD;
        jobDisposition = Disposition.H;
    }

    /**
     * status running
     */
    public void setRunning() {
        jobStatus = Status.RUNNING;
        jobQInitiatedTimestamp = new Date();
        save();
    }


    /**
     * status terminated
     */
    public void setFinished() {
        jobStatus = Status.TERMINATED;
        jobQCompletedTimestamp = new Date();
        save();
        EBPPersistent.CheckSwap();
    }

    /**
     * status canceled
     */
    public void setCanceled() {
        jobStatus = Status.CANCELED;
        jobQCompletedTimestamp = new Date();
        save();
    }

    /**
     * status aborted
     */
    public void setAborted() {
        jobStatus = Status.ABORTED;
        jobQCompletedTimestamp = new Date();
        save();
    }

    /**
     * status checkpointed
     */
    public void setCheckpointed() {
        jobStatus = Status.SUSPENDED;
        jobQCompletedTimestamp = null;
        save();
    }

    /**
     * msgclass
     * @param msgclass message class
     */
    public void setJobMsgClass(String msgclass) {
        jobQMsgClass = msgclass;
    }

    /**
     * current job step
     * @param step string
     */
    public void setJobCurrentStep(String step) {
        jobCurrentStep = step;
    }

    /**
     * set lastmsg
     * @param msg string
     */
    public void setLastMessage(String msg) {
        jobQLastMessage = msg;
    }

    /**
     * job owner
     * @param ownerUser user id
     */
    public void setOwnerUser(String ownerUser){
        this.jobQOwnerUser = ownerUser;
    }

    /**
     * job group for user
     * @param ownerGroups groups
     */
    public void setOwnerGroups(List<String> ownerGroups) {
        this.jobQOwnerGroups = ownerGroups;
    }

    /**
     * submit parameters
     * @param submitSymbolics parameters
     */
    public void setSubmitParms(NameValue submitSymbolics) {
        this.jobSubmitParms = submitSymbolics;
    }

    /**
     * job disposition
     * @param jobDisposition K,L,H,D disposition
     */
    public void setJobDisposition(String jobDisposition) {
        // An unknown letter makes valueOf throw IllegalArgumentException.
        this.jobDisposition = Disposition.valueOf(jobDisposition);
    }

    /**
     * job disposition (overloaded)
     * @param jobDisposition disposition
     */
    public void setJobDisposition(Disposition  jobDisposition) {
        this.jobDisposition = jobDisposition;
    }

    /**
     * submit parameters
     * @return parameters
     */
    public NameValue getSubmitParms() {
        return this.jobSubmitParms;
    }

    /**
     * current job step
     * @return current step
     */
    public String getCurrentJobStep() {
        return jobCurrentStep;
    }

    /**
     * get duration of execution
     * @return duration of execution
     */
    public Duration getDurationOfExecution()
    {
        if (jobQInitiatedTimestamp == null)
            return null;
        LocalDateTime initiatedTime = jobQInitiatedTimestamp.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime  jobFinishedTime = LocalDateTime.now();
        if (getCompletedTimestamp() != null)
            jobFinishedTime = getCompletedTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        return Duration.between(initiatedTime, jobFinishedTime);
    }

    /**
     * get last message
     * @return last msg
     */
    public String getLastMessage() {
        return jobQLastMessage;
    }

    /**
     * return jobstatus enum
     * @return status
     */
    public Status getStatusX() {
        return this.jobStatus;
    }

    /**
     * return status string
     * @return status string
     */
    public String getStatus() {
        switch (jobStatus) {
            case ERROR:
                return "ERROR";
            case QUEUED:
                return "QUEUED";
            case RUNNING:
                return "RUNNING";
            case TERMINATED:
                return "TERMINATED";
            case FLUSHED:
                return "FLUSHED";
            case CANCELED:
                return "CANCELED";
            case ABORTED:
                return "ABORTED";
            case HELD:
                return "HELD";
            case SUSPENDED:
                return "SUSPENDED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * set status
     * @param statusString status
     */
    public void setStatus(String statusString) {
        if (statusString.equalsIgnoreCase("QUEUED")) {
            jobStatus = Status.QUEUED;
        } else if (statusString.equalsIgnoreCase("RUNNING")) {
            jobStatus = Status.RUNNING;
        } else if (statusString.equalsIgnoreCase("TERMINATED")) {
            jobStatus = Status.TERMINATED;
        } else if (statusString.equalsIgnoreCase("FLUSHED")) {
            jobStatus = Status.FLUSHED;
        } else if (statusString.equalsIgnoreCase("CANCELED")) {
            jobStatus = Status.CANCELED;
        } else if (statusString.equalsIgnoreCase("ABORTED")) {
            jobStatus = Status.ABORTED;
        } else if (statusString.equalsIgnoreCase("HELD")) {
            jobStatus = Status.HELD;
        } else if (statusString.equalsIgnoreCase("SUSPENDED")) {
            jobStatus = Status.SUSPENDED;
        } else {
            // Any unrecognized text, including ERROR, maps to ERROR. A null string throws.
            jobStatus = Status.ERROR;
        }
    }

    /**
     * get completion code
     * @return CC
     */
    public Integer getCC() {
        return CC;
    }

    /**
     * set job CC
     * @param jobRC return code
     */
    public void setCC(Integer jobRC) {
        CC = jobRC;
    }

    /**
     * return the debug port as a string, or "" if none
     * @return debug port
     */
    public String getDebugPort() {
        if (this.jobDebugPort == null) {
            return "";
        }
        return "" + this.jobDebugPort;
    }

    /**
     * set the debug port number
     * @param debugPort the port number
     */
    public void setDebugPort(Integer debugPort) {
        this.jobDebugPort = debugPort;
    }

    /**
     * JESROUTE
     * @param print bool
     * @param spooler pathname
     * @param userid user id | null
     */
    public static void setRoute(boolean print, String spooler, String userid) {

        // The user id is appended directly to the spooler name with no separator.
        if (userid != null) {
            spooler += userid;
        }

        // An unknown spool is logged and leaves the current route unchanged. Routes are static, so
        // they apply to every job.
        if (JobOutput.getOutputSpool(spooler) == null) {
            EBP.log(true, "HASP183I", spooler);
        } else if (print) {
            RoutePrint = spooler;
        } else {
            RoutePunch = spooler;
        }
    }

    /**
     * getroute
     * @param print bool
     * @return pathname
     */
    public String getRoute(boolean print) {
        if (print) {
            return RoutePrint;
        } else {
            return RoutePunch;
        }
    }

    /**
     * return bad job message from XML
     * @return error
     */
    public String badMessage() {

        return jobQLastMessage;
    }

    /**
     * return jcl as string
     * @return string
     */

    private String getDeck() {
        StringBuilder deck = new StringBuilder();
        // Unlike getJobDatasetPath, this always prefixes the EBP home, even for an absolute
        // dataset path. The file is decoded with the job charset.
        File f = new File(EBP.getHome() + File.separator + jobQDataset);
        if (f.exists() && f.canRead()) {

            try {
                int ch;
                InputStreamReader is = new InputStreamReader(new FileInputStream(f), getCharset());
                while ((ch = is.read()) >= 0) {
                    deck.append((char) ch);
                }
                is.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return deck.toString();
    }

    /**
     * return jobinput as an XML string
     * @param nodeck literal
     * @return xml bytestream
     */
    @Override
    public String repr(boolean... nodeck) {

        boolean persistJobIOData = EBPConfig.persistJobIOData();
        StringBuilder output = new StringBuilder();

        output.append("<jobid>");
        output.append(jobQId);
        output.append("</jobid>");

        output.append("<jobname>");
        output.append(jobQName);
        output.append("</jobname>");

        output.append("<classname>");
        output.append(jobQClass);
        output.append("</classname>");

        output.append("<type>");
        output.append(jobQType);
        output.append("</type>");

        output.append("<msgclass>");
        output.append(jobQMsgClass);
        output.append("</msgclass>");

        output.append("<time>");
        output.append(jobQTime);
        output.append("</time>");

        output.append("<dataset>");
        output.append(jobQDataset);
        output.append("</dataset>");

        output.append("<status>");
        output.append(getStatus());
        output.append("</status>");

        if (jobDebugPort == null) {
            output.append("<debugport/>");
        } else {
            output.append("<debugport>");
            output.append(jobDebugPort);
            output.append("</debugport>");
        }

        if (this.jobSubmitParms == null) {
            output.append("<submitparms/>");
        } else {
            output.append("<submitparms>");

            for (NameValue aNV : this.jobSubmitParms) {
                output.append("<");
                output.append(aNV.name);
                output.append(">");
                if (aNV.isString()) {
                    output.append("<![CDATA[");
                    output.append(aNV.stringValue);
                    output.append("]]>");
                } else if (aNV.isInteger()) {
                    output.append(aNV.intValue);
                } else if (aNV.isBoolean()) {
                    output.append(aNV.boolValue ? "true" : "false");
                }
                output.append("</");
                output.append(aNV.name);
                output.append(">");

            }
            output.append("</submitparms>");
        }

        if (this.jobQOwnerUser == null) {
            output.append("<owneruser/>");
        } else {
            output.append("<owneruser>");
            output.append(jobQOwnerUser);
            output.append("</owneruser>");
        }


        if (this.jobQOwnerGroups == null) {
            output.append("<ownergroups/>");
        } else {
            output.append("<ownergroups>");
            Iterator<String> iter = jobQOwnerGroups.iterator();
            while (iter.hasNext()) {
                output.append(iter.next());
                if (iter.hasNext()) {
                    output.append(",");
                }

            }
            output.append("</ownergroups>");
        }

        output.append("<submitted>");
        output.append(EBP.getTimestamp(jobQSubmitTimestamp));
        output.append("</submitted>");

        if (jobQInitiatedTimestamp == null) {
            output.append("<initiated/>");

        } else {
            output.append("<initiated>");
            output.append(EBP.getTimestamp(jobQInitiatedTimestamp));
            output.append("</initiated>");
        }

        if (jobQCompletedTimestamp == null) {
            output.append("<completed/>");
        } else {
            output.append("<completed>");
            output.append(EBP.getTimestamp(jobQCompletedTimestamp));
            output.append("</completed>");
        }

        if (jobQLastMessage == null) {
            output.append("<message/>");
        } else {
            output.append("<message>");
            output.append(EBP.shorten(jobQLastMessage));
            output.append("</message>");
        }

        // now optionally persist the job stream...

        if (persistJobIOData && (nodeck.length == 0 || !nodeck[0])) {
            String jobInput = getDeck();
            if (jobInput == null) {
                output.append("<deck/>");
            } else {
                output.append("<deck><![CDATA[");
                output.append(jobInput);
                output.append("]]></deck>");
            }
        }

        if (isRemoved()) {
            output.append("<removed>true</removed>");
        }

        // An empty resources element is always written, so readers can expect the tag.
        String listRes = Resource.listAllResources(this.jobQId);
        if (!listRes.isEmpty()) {
            output.append("<resources>");
            output.append(listRes);
            output.append("</resources>");
        } else {
            output.append("<resources>");
            output.append("</resources>");
        }

        return output.toString();
    }

    /**
     * return repr as a string
     * Can be used instead of repr for performance
     * @return string
     */
    @Override
    public String reprString() {
        String output = "";

        output += jobQId + ",";
        output += jobQName + ",";
        output += jobQClass + ",";
        output += jobQType + ",";
        output += (jobQOwnerUser == null ? "" : jobQOwnerUser) + ",";
        output += getStatus() + ",";
        output += EBP.getTimestamp(jobQSubmitTimestamp) + ",";

        if (jobQInitiatedTimestamp != null) {
            output += EBP.getTimestamp(jobQInitiatedTimestamp) + ",";
        } else {
            output += "0" + ",";
        }

        if (jobQCompletedTimestamp != null) {
            output += EBP.getTimestamp(jobQCompletedTimestamp) + ",";
        } else {
            output += "0" + ",";
        }
        output += jobQTime + ",";

        // When the last message is blank, the current step is shown in its place.
        output += EBP.shorten((jobQLastMessage.trim().isEmpty() ? jobCurrentStep : jobQLastMessage)) + ",";
        // A missing debug port prints as "null" here, while repr writes an empty element.
        output += jobDebugPort + ",";
        output += this.getJobDatasetPath() + ",";

        return output;
    }

    /**
     * construct a jobinput from XML
     * @param xmlDoc XMLDoc
     */
    public JobInput(XMLDoc xmlDoc) {
        // A null document leaves every field unset, including the status and the removed flag.
        if (xmlDoc == null) {
            return;
        }

        jobQRemoved = false;
        jobRequeued = false;
        remembered = null;

        // persisted CDATA deck - exists if and only if "persistjobiodata" for EBP is true
        String deck = null;

        boolean persistJobIOData = EBPConfig.persistJobIOData();

        while (xmlDoc.hasNext()) {
            String aTag = xmlDoc.nextTag();
            if (aTag == null) {
                return;
            }

            if (aTag.equals("jobid")) {
                jobQId = xmlDoc.nextInteger();
                // The persisted id is passed to EBP.reuseUniqueId so the restored job keeps it.
                EBP.reuseUniqueId(jobQId);
            } else if (aTag.equals("jobname")) {
                jobQName = xmlDoc.nextString();
            } else if (aTag.equals("classname")) {
                jobQClass = xmlDoc.nextString();
            } else if (aTag.equals("type")) {
                jobQType = xmlDoc.nextString();
            } else if (aTag.equals("msgclass")) {
                jobQMsgClass = xmlDoc.nextString();
            } else if (aTag.equals("time")) {
                jobQTime = xmlDoc.nextInteger();
            } else if (aTag.equals("dataset")) {
                jobQDataset = xmlDoc.nextString();
            } else if (aTag.equals("status")) {
                this.setStatus(xmlDoc.nextString());
            } else if (aTag.equals("debugport")) {
                jobDebugPort = xmlDoc.nextInteger();
            } else if (aTag.equals("message")) {
                jobQLastMessage = xmlDoc.nextString();
            } else if (aTag.equals("submitted")) {
                jobQSubmitTimestamp = xmlDoc.nextTimestamp();
            } else if (aTag.equals("owneruser")) {
                jobQOwnerUser = xmlDoc.nextString();

                if (jobQOwnerUser != null && jobQOwnerUser.isEmpty()) {
                    jobQOwnerUser = null;
                }

            } else if (aTag.equals("ownergroups")) {
                String str = xmlDoc.nextString();

                if (str == null || str.isEmpty()) {
                    jobQOwnerGroups = null;
                } else {
                    // Arrays.asList gives a fixed-size list, so callers cannot add or remove
                    // groups on a restored job.
                    jobQOwnerGroups = Arrays.asList(str.split(","));
                }
            } else if (aTag.equals("initiated")) {
                jobQInitiatedTimestamp = xmlDoc.nextTimestamp();
            } else if (aTag.equals("completed")) {
                jobQCompletedTimestamp = xmlDoc.nextTimestamp();
            } else if (aTag.equals("removed")) {
                jobQRemoved = xmlDoc.nextBoolean();
            } else if (aTag.equals("submitparms")) {
                jobSubmitParms = null;
                XMLDoc submitParmXmlDoc = xmlDoc.nextXMLDoc();
                while (submitParmXmlDoc != null && submitParmXmlDoc.hasNext()) {
                    aTag = submitParmXmlDoc.nextTag();
                    NameValue nv = new NameValue(aTag);

                    // Every submit parameter is restored as a string value, whatever type it had
                    // when saved.
                    nv.stringValue = submitParmXmlDoc.nextString();

                    if (jobSubmitParms == null) {
                        jobSubmitParms = nv;
                    } else {
                        jobSubmitParms.append(nv);
                    }
                }
            }
            else if (aTag.equals("deck")) {
                deck = xmlDoc.nextString();
            }
        }


        // if we weren't given a deck and persisted jobIOData is false, set a dataset name so we don't get exceptions later

        if (deck == null && !persistJobIOData && jobQDataset == null) {
            // The id is padded to five digits here, as in JOB00042.txt, while the submit
            // constructor writes JOB42.txt. This name is used only when no dataset name was
            // restored.
            jobQDataset = String.format("%s%sJOB%05d.txt", EBPConfig.getPropertyString("jobspool"), File.separator, this.jobQId);
        }


        // recreate the job dataset from the persisted deck

        if (deck != null && persistJobIOData) {
            try {
                jobQDataset = String.format("%s%sJOB%05d.txt", EBPConfig.getPropertyString("jobspool"), File.separator, this.jobQId);
                // The recreated file is written with PrintStream's default encoding, not the job
                // charset. The charset field is not restored from XML, so getCharset falls back to
                // the configured default.
                File f = new File(EBP.getHome() + File.separator + jobQDataset);
                f.createNewFile();
                PrintStream ps = new PrintStream(f);
                ps.print(deck);
                ps.flush();
                ps.close();
            } catch (IOException e) {
                // removed it from active job queue (by setting jobQRemoved=true)
                jobQRemoved = true;
            }
        } else if (persistJobIOData) {
            // removed it from active job queue:
            // we didn't have a deck to write but we expected to have been given one
            jobQRemoved = true;
        }
    }

    /**
     * determine if removed
     * @return true | false
     */
    public boolean isRemoved() {
        return jobQRemoved != null && jobQRemoved;
    }

    /**
     * set removed
     */
    public void nowRemoved() {
        // A job restored from XML that is already removed is not saved again. jobQRemoved is
        // assigned in every constructor that gets past the null check, but it stays null when the
        // XML document was null, and then this unboxing throws.
        if (!jobQRemoved) {
            jobQRemoved = true;
            save();
        }
    }


    /**
     * remember CARD, ERRORLIST, PARSETREE, JOBRESOURCES, or STATUS
     * @param key enum on the above
     * @param value object to be remembered
     */
    public void remember(Remembered key, Object value) {
        if(remembered == null) {
            remembered = new ConcurrentHashMap<>();
        }
        remembered.put(key, value);
    }

    /**
     * recall CARD, ERRORLIST, PARSETREE, JOBRESOURCES, or STATUS
     * @param key enum on the above
     * @return object
     */
    public Object recall(Remembered key) {
        if(remembered == null) {
            return null;
        }

        return remembered.get(key);
    }

    /**
     * reset jobinputs
     */
    public void forget() {
        remembered = null;
    }

    /**
     * get encoding chartset from env
     * @return encoding charset
     */
    public Charset getCharset() {

        if(charset == null) {
            return EBPConfig.getDefaultJobCharset();
        }

        return charset;
    }


    /**
     * create a new job for rerun during initialization
     * @return new job
     */
    public JobInput createNewJob() {
        JobInput newJob = new JobInput(this);
        // use unused jobid
        newJob.jobQId = EBP.acquireUniqueId();
        // set defaults...
        newJob.setJobDisposition(Disposition.D);
        return newJob;
    }

    public String getPowerVSEUserValue() {
        return powerVSEUserDefinedProperties;
    }

    public boolean isJobFinished() {
        if (jobStatus == Status.CANCELED
                || jobStatus == Status.ABORTED
                || jobStatus == Status.TERMINATED)
            return true;
        return false;
    }

    public void postProcessDisp() {

        // For JCS only, K becomes L and an unset disposition becomes D. Other deck types keep
        // whatever was set.
        if("JCS".equalsIgnoreCase(jobQType) ) {
            if(jobDisposition == Disposition.K) {
                jobDisposition = Disposition.L;
            }
            if(this.jobDisposition == null) {
                jobDisposition = Disposition.D; // default
            }
        }
    }
}
