package com.welbenex.ebp;

import com.welbenex.jcl.JobCard;
import com.welbenex.jcl.NameValue;
import com.welbenex.jcl.StepCard;
import com.welbenex.persistence.dto.JobInputDTO;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A representation of a Job that can be submitted and processed.
 *
 */
public class JobInput extends EBPPersistent implements Comparable<JobInput> {


    public static enum Status {FLUSHED, ERROR, QUEUED, RUNNING, CANCELED, ABORTED, HELD, TERMINATED,SUSPENDED, LEAVE;
        static public Status valueOfString(String label) {

            // The match is case-sensitive. Any unknown or null label becomes ERROR rather than
            // throwing.
            for (Status e : values()) {
                if (e.toString().equals(label)) {
                    return e;
                }
            }
            return ERROR;
        }
    }

    ;

    /*
    * for any job input there are several things that need remembered that cannot be persisted. Make some
    * adhoc enums for those things up
    */
    public enum Remembered {
        CARD,                        // A JobCard for this job.
        ERRORLIST,                  // Set of error messages
        PARSETREE,                  // The parse tree for this input
        JOBRESOURCES,               // Resources required; for sorting the queue.
        STATUS,                        // current status
        PROCPATH,                   // Folder containing procs/procdiv
        INACCESSIBLEPROCPATH        // Proc folders that could not be read
    }

    // how a job runs under job control (the JOBCONTROL setting), null when it does not
    public enum JobControlType { JOBCONTROL, JOBCONTROLRESTART }
    public JobControlType currentJobControlType = null;

    // id of the schedule that submitted the job, passed on as SCHEDID when it is resubmitted
    public String scheduleId = null;


    private  static enum JobCardState{ BEFOREJOBCARD, JOBCARD, CONTINUECARD, AFTERJOBCARD}

    // JCS disposition values
    public static enum Disposition { D, H, K, L};

    // Regular expressions for parsing certain lines in JCL job input.
    private static final Pattern NameRE = Pattern.compile("(//([a-z0-9]{1,8}) +JOB)|(// +JOB +([a-z0-9]{1,8}))",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );  // JOB or JOBGROUP
    private static final Pattern JobGroupRE = Pattern.compile("//([a-z0-9]{1,8}) +JOBGROUP",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );  // JOB or JOBGROUP
    /**
     * The one required character before CLASS may not be 'G', so MSGCLASS= never matches. CLASS=
     * at the very start of a line never matches either. The match includes that preceding
     * character.
     */
    private static final Pattern ClassRE = Pattern.compile("[^G]CLASS=([a-z0-9]+)",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );      // CLASS=
    private static final Pattern TimeRE = Pattern.compile("TIME=[(]?([0-9]*)[,]?([0-9]+)?",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );          // TIME=mm,ss
    /**
     * The pattern only matches lines starting "* $$ JOB" with a space before JOB, and the match is
     * case-sensitive. The greedy "..*" means the last DISP= on the line wins. The captured letter
     * is always one of D, H, K or L, so the setJobDisposition(String) call below cannot fail on
     * it.
     */
    private static final Pattern JCS_DISPOSITION =  Pattern.compile("^\\*\\s\\$\\$\\sJOB..*DISP=(H|L|D|K)",Pattern.MULTILINE );
    private static final Pattern UserRE = Pattern.compile("USER='(.*?)'",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );          // USER=username

    //Priority can be specified in the end user interface from 0 to 9
    private static final Pattern PriorityRE = Pattern.compile("PRI=(\\d)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );

    //Regexes to extract POWER VSE meta data: from, name
    private static final Pattern FromRE = Pattern.compile("FROM=([A-Za-z0-9]+)",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
    private static final Pattern POWER_VSE_NAME_RE = Pattern.compile("JNM=([A-Za-z0-9\\-\\#\\@\\.]+)",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );


    /**
     * 0 means the job is not yet in the database store. save() assigns the value on first insert.
     */
    public long persistenceID;          // Field for handler to use to match an in-memory instance with a persisted db row
    // Fields common to all job inputs

    private String jobQClass;           // The VSE Job Class as found in this Job Input
    private String jobQType;            // The Job Type as found in this Job Input: one, possibly the only, of these values:  JCL, JCS, COBOL, PYTHON(??).
    private String jobQName;            // Name of the job from the Job Card
    private String jobQDataset;         // Name of the dataset for this job
    private String jobPWRName;          // Name of the Job parsed from a spooled file
    private String jobQMsgClass;    // Message class
    private Integer jobQId;             // Job ID
    private String jobQLastMessage = "";      // Status of job, if an error return message
    public List<String> errorMessages = new ArrayList<String>();
    private Integer jobQTime;           // Time limit, if any, in seconds
    private String powerVSEUserDefinedProperties;  // Value of USER= parameter used for POWER VSE
    private Boolean jobRequeued;         // Checkpointed
    private Status jobStatus;           // Current job status. One of FLUSHED,ERROR, QUEUED, RUNNING, CANCELED. ABORTED, HELD, TERMINATED, SUSPENDED(??)
    private String jobSuspendedStep;    // For POWER/VSE if there is a suspended job, this will not be null
    private Boolean jobWasSuspended;     // If the job was suspended and was just requeued
    private JobClass jobClass;          // JobClass of this job
    private String jobQOwnerUser;       // Submitter's username if securityEnabled is true, null otherwise
    private List<String> jobQOwnerGroups;       // Submitter's groups if securityEnabled is true, null otherwise
    private NameValue jobSubmitParms;   // Symbolics passed at submit time

    /**
     * Null means no return code has been recorded.
     */
    private Integer CC;                 // Jobstep Return Code, if present
    private   Boolean jobQRemoved = false;   // True if this has Removed and saved
    private  Disposition jobDisposition;  // JCS disposition: position: 7
    private Charset charset;            // charset of job input
    private String jobCurrentStep = ""; // The step currently executing, related to suspended jobSuspendedStep
    /**
     * The range is 0 to 9, with 9 the highest. POWER JOB statements without PRI= set it to
     * DEFAULT_VSE_PRIORITY.
     */
    private int priority = 0;            // Done in POWER VSE, this rates the jobs priority before placed on the runner threads, 0 is lowest, 9 is highest
    private boolean isSpoolFile = false;      // This job will be represented at the end of a VSE spool file
    private String jobFilename;
    private boolean isJobUpdated = false;
    public boolean hasExplicitClass = false;
    public String jobRestartStepname; // Set if RESTART is specified with stepname on JOB card
    public String jobRestartProcStepname; // Set if RESTART is specified with procstepname on JOB card

    private String jclName = "";    // The name of the jcl file
    private  String jclPath = "";   // The path of the jcl fle
    private  String nodeID = null;  // The node that held the claim on the job
    private static final int DEFAULT_VSE_PRIORITY = 3;

    public boolean isJobUpdated() {
        return isJobUpdated;
    }

    public void setJobUpdated(boolean isJobUpdated) {
        this.isJobUpdated = isJobUpdated;
    }

    // JES2 $TO... class to print and punch spool file onput
    protected static String RoutePrint = null;
    protected static String RoutePunch = null;

    // Below here are fields that are not persisted
    private transient Date jobQSubmitTimestamp;   // The date/time the job was submitted  , no longer serializable gets and set added
    private transient Date jobQInitiatedTimestamp;// The date/time of this job was initiated
    private transient Date jobQCompletedTimestamp;// The date/time of this job was completed
    private transient Integer jobDebugPort;       // Port number debugger he can address, converted to String in repr
    private transient ConcurrentHashMap<Remembered,Object> remembered; // A place to return various things remembered from this job


    /**
     * Constructor.  Takes an InputStream and saves it as a file.  Also parses the JOB card and associated statements.
     * @param jobscriptstream - The InputStream to be copied to disk
     * @param suggestedDeckType - The type of job that this is (JCL, JCS, COBOL, PYTHON...)
     */
    public JobInput(InputStream jobscriptstream, String suggestedDeckType) {

        // The charset defaults to UTF-8 when none is given.
        this(jobscriptstream,suggestedDeckType,StandardCharsets.UTF_8);

        }


    /**
     * Constructor.  Takes an InputStream and saves it as a file.  Also parses the JOB card and associated statements.
     * @param jobscriptstream
     * @param suggestedDeckType
     * @param charset - Client characterset to be used.
     */
    public JobInput(InputStream jobscriptstream, String suggestedDeckType, Charset charset) {

        jobQRemoved = false;
        this.charset = charset;

        CC = null;

        String subdir = EBPConfig.getPropertyString("jobspool");

        if ( subdir == null) {
            subdir = ".";
        } else if (subdir.equalsIgnoreCase("job_input_queue")){
            String EBPHome = Objects.toString(EBP.getHome(), "");

            if ( !EBPHome.endsWith(File.separator)){
                EBPHome = EBPHome + File.separator;
            }
            subdir = EBPHome + EBPConfig.getPropertyString("jobspool");

        }

        File outFile = null;
        FileOutputStream jobScriptFile = null;
        // Create a jobQDataset filename and setup to stream the input to that file;
        // set the status to ERROR if something goes wrong and return.
        this.jobQId = EBP.acquireUniqueId();
        this.nodeID = EBPConfig.getNodeID();  // Save the node than then owns this job

        // The file name is "JOB" plus the unpadded id, for example JOB42.txt for id 42. A relative
        // spool folder is resolved against the home folder by getJobDatasetPath.
        this.jobQDataset = subdir + File.separator + "JOB" + jobQId + ".txt";
        outFile = new File(getJobDatasetPath());
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException ioe) {
                // These early returns happen before the fields below are set. jobQName, jobQClass,
                // jobQType and the submit timestamp stay null, and jobStatus is ERROR.
                jobQLastMessage = "Job Input Spool full, could not create '" + jobQDataset + "'";
                EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
                jobStatus = Status.ERROR;
                return;
            }
        }

        try {
            // Opening with append=false truncates a dataset left behind under the same id.
            jobScriptFile = new FileOutputStream(outFile, false);
        } catch (FileNotFoundException fnf) {
            jobQLastMessage = "Could not open '" + jobQDataset + "'";
            EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
            jobStatus = Status.ERROR;
            return;
        }

        // Initialize JobCard
        this.jobQClass = "";
        this.jobClass = null;
        this.jobQMsgClass = "A";
        this.jobQType = suggestedDeckType;
        this.jobQTime = 0;
        // FLUSHED is only a placeholder while the deck is read; the end of the constructor
        // replaces it.
        this.jobStatus = Status.FLUSHED;
        this.jobQLastMessage = "";
        this.jobQName = "";
        this.jobRequeued = false;
        this.jobQSubmitTimestamp = new Date();
        this.jobQOwnerUser = null;
        this.jobQOwnerGroups = null;
        this.jobQInitiatedTimestamp = null;
        this.jobQCompletedTimestamp = null;
        this.jobSuspendedStep = null;
        this.jobDisposition = null;
        this.remembered = null;
        this.jobPWRName = null;
        this.jobWasSuspended = false;
        this.jobRestartStepname = null;
        this.jobRestartProcStepname = null;


        // Reader and writer use the same charset, so the spooled file keeps the client's encoding.
        BufferedReader jobbis = new BufferedReader(new InputStreamReader(jobscriptstream,charset));
        BufferedWriter jobbos = new BufferedWriter(new OutputStreamWriter(jobScriptFile,charset));
        String aLine;
        int count = 0;
        int n;
        Matcher nameREM;
        // The loop walks the deck through BEFOREJOBCARD, JOBCARD and AFTERJOBCARD; it never goes
        // back. CLASS= and TIME= are read only from lines seen while in JOBCARD, which means the
        // JOB statement itself and the "// " lines that follow it. CONTINUECARD is never assigned.
        JobCardState jobCardState = JobCardState.BEFOREJOBCARD;
        boolean keepGoing = true;
        String multipartMatcher=null;

        try {
            // readLine drops the line terminator. Each kept line gets "\n" appended, so the
            // spooled file always uses LF. count adds characters, not bytes.
            while (keepGoing && (aLine = jobbis.readLine()) != null) {

                Matcher jcsDispositionMatcher = JCS_DISPOSITION.matcher(aLine);

                if (jcsDispositionMatcher.find())  {
                    this.setJobDisposition(jcsDispositionMatcher.group(1));
                }

                // This branch must come before the comment test below. "* $$ JOB" also starts with
                // "* ", and without this order the POWER statement would be copied verbatim and
                // never read for CLASS, FROM, USER, PRI or JNM. After this block the line still
                // goes through type detection, and its leading '*' makes the deck JCS.
                if (aLine.startsWith("* $$ JOB") || aLine.startsWith("* $$JOB")) {
                    Matcher classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        this.jobQClass = classREM.group(1).toUpperCase();
                        this.jobClass = EBP.getJobClass(this.jobQClass);

                    }

                    Matcher fromREM = FromRE.matcher(aLine);
                    if(fromREM.find())
                    {
                        // FROM= becomes the owner user, and a later POWER JOB statement with FROM=
                        // overwrites it.
                        this.setOwnerUser(fromREM.group(1));
                    }



                    //User is declared outside of any JCL command blocks with a key and value where if multiple values
                    //then it is a comma separated list.  SAMPLE AND USER=user1,user=user2: Each value is not split
                    //and passed everything between the single quotes
                    //We store this in powerVSEUserDefinedProperties
                    Matcher userRE = UserRE.matcher(aLine);
                    if(userRE.find())
                    {
                        this.powerVSEUserDefinedProperties = userRE.group(1);
                    }

                    //Job priority is specified alone at a value of 0 to 9. If present will reset the 'priority'
                    //priority compares from 0 as lowest to highest
                    Matcher priorityRE = PriorityRE.matcher(aLine);
                    if(priorityRE.find())
                    {
                        // PRI= takes a single digit, 0 lowest and 9 highest. Every POWER JOB
                        // statement without PRI= resets the priority to 3.
                        this.setPriority(Integer.valueOf(priorityRE.group(1)));
                    }
                    else
                    {
                        this.setPriority(DEFAULT_VSE_PRIORITY); //Default priority for VSE
                    }

                    Matcher powerVSE = POWER_VSE_NAME_RE.matcher(aLine);
                    if(powerVSE.find())
                    {
                        this.jobQName = powerVSE.group(1);
                        // JNM= sets both the job name and the POWER name, and the job name then
                        // blocks later JCL JOB cards from renaming the job.
                        this.jobPWRName = powerVSE.group(1);
                    }

                } else if (aLine.startsWith("//*") || aLine.startsWith("* ") || aLine.startsWith("/* ")) {
                    // Comment lines are copied as is
                    aLine +="\n";
                    n = aLine.length();
                    count += n;
                    jobbos.write(aLine);
                    continue;
                }

                aLine +="\n";
                n = aLine.length();
                // First, try to determine the input type
                if (jobCardState == JobCardState.BEFOREJOBCARD) {
                    if ((aLine.length() <= 1) || ((aLine.charAt(0) != '/') && (aLine.charAt(0) != '#') && (aLine.charAt(0) != '\005'))) {
                        // Before the JOB card, a leading "deck=" is stripped. For example "deck=//
                        // JOB X" is kept as "// JOB X", and the shortened line is what gets type
                        // detection, counting and writing.
                        if ((aLine.length() > 5) && (aLine.substring(0, 5).equals("deck="))) {
                            aLine = aLine.substring(5);
                            n = aLine.length();
                        } else if ((aLine.length() > 6) && (aLine.substring(0, 6).equals("------"))) {
                            // The first line of six or more dashes is taken as a multipart
                            // boundary and stored without the "\n" appended above. Part header
                            // lines up to the first empty line are then skipped; they are neither
                            // written nor counted.
                            multipartMatcher = aLine.substring(0, aLine.length() - 1);
                            while ((aLine = jobbis.readLine()) != null) {
                                if (aLine.isEmpty()) {
                                    break;
                                }
                            }
                            continue;
                        }
                    }

                    // This runs only while no type was suggested and the JOB card has not been
                    // reached. "// " must be tested before "//": "// JOB" decks are JCS, and
                    // "//NAME JOB" decks are JCL.
                    if ((jobQType==null) || jobQType.isEmpty()) {
                        if (aLine.startsWith("// ") || aLine.startsWith("*")) {
                            jobQType = "JCS";
                        } else if (aLine.startsWith("//")) {
                            jobQType = "JCL";
                        } else if ((aLine.length() > 1) && (aLine.charAt(0) == '\005')) {
                            jobQType = "COBOL";
                        } else if (aLine.startsWith("#!/usr/bin/python")) {
                            jobQType = "PYTHON";
                        } else if (aLine.startsWith("#!/bin/sh") || aLine.startsWith("#!/bin/bash") || aLine.startsWith("#!/bin/csh")) {
                            jobQType = "SCRIPT";
                        }

                    }


                    // Check for JOB card
                    nameREM = NameRE.matcher(aLine);
                    // NameRE accepts "//NAME JOB" (group 2) and "// JOB NAME" (group 4). The name
                    // is taken, and JOBCARD entered, only while jobQName is still empty. If JNM=
                    // on a POWER statement already set the name, this JOB line neither renames the
                    // job nor enters JOBCARD, so its CLASS= and TIME= are not read.
                    if (nameREM.find()) {
                        // Might have a JOB card
                        if (jobQName.isEmpty()) {
                            if (nameREM.group(2) != null) {
                                jobQName = nameREM.group(2).toUpperCase();
                            } else if (nameREM.group(4) != null) {
                                jobQName = nameREM.group(4).toUpperCase();
                            }

                            Matcher jgMatcher = JobGroupRE.matcher(aLine);
                            if (jgMatcher.find()) {
                                // A JOBGROUP statement overrides any type detected or suggested
                                // earlier.
                                jobQType = "JEC";
                            }


                            jobCardState = JobCardState.JOBCARD;
                        }
                    } else if (jobCardState == JobCardState.JOBCARD) {
                        if (!aLine.startsWith("// ")) {
                            jobCardState = JobCardState.AFTERJOBCARD;
                        }
                    }

                } else if (jobCardState == JobCardState.JOBCARD) {
                    // The JOB statement stays open while lines begin with "// ". The first other
                    // non-comment line closes it for good.
                    if (!aLine.startsWith("// ")) {
                        jobCardState = JobCardState.AFTERJOBCARD;
                    }
                }

                if (jobCardState == JobCardState.JOBCARD) {
                    Matcher classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        this.jobQClass = classREM.group(1).toUpperCase();
                        this.jobClass = EBP.getJobClass(this.jobQClass);
                    }

                    Matcher timeREM = TimeRE.matcher(aLine);
                    if (timeREM.find()) {
                        try {
                            String mins = timeREM.group(1);
                            String secs = timeREM.group(2);

                            if (mins.isEmpty()){
                                mins="0";
                            }
                            if (secs==null){
                                secs="0";
                            }
                            // Minutes and seconds are combined into seconds. Examples: TIME=(2,30)
                            // gives 150, TIME=5 gives 300, TIME=,45 gives 45. Group 1 is "[0-9]*",
                            // so it is empty rather than null when no minutes are given.
                            jobQTime = Integer.parseInt(mins) * 60 + Integer.parseInt(secs);

                            // Set TIME to at least 10 if it reads 0
                            if(jobQTime == 0){
                                // A zero result, as from TIME=0 or TIME=(0,0), becomes 10 seconds.
                                // A number too large for an int becomes 0 through the catch below.
                                jobQTime = 10;
                            }

                        } catch (java.lang.NumberFormatException nfe) {
                            jobQTime = 0;
                        }
                    }

                    // Don't know how this could happen, but in case we never got a jobcard with a jobname
                    if (jobQName.isEmpty()) {               // use default name
                        // This applies only while in JOBCARD with no name, and the default matches
                        // getJobIdString().
                        jobQName = "JOB" + jobQId;
                    }
                }

                // Check for multi-part process file
                if (multipartMatcher != null) {
                    // Any later line that begins with the boundary stops reading. That line and
                    // everything after it are not written. A closing boundary such as
                    // "------abc--" begins with "------abc", so it ends the deck.
                    if (aLine.startsWith(multipartMatcher)) {
                        keepGoing = false;
                        continue;
                    }
                }

                // Write the line and close/return if there is a problem.
                    count += n;
                    jobbos.write(aLine);
            }

            // A deck whose type could not be determined is an error even when lines were written.
            // This check runs before the empty check.
            if ((jobQType==null) || jobQType.isEmpty()) {
                jobQLastMessage = EBP.log(true, "HCI731E");
                this.jobStatus = Status.ERROR;
                jobbos.close();
                return;
            }
        } catch (java.io.IOException ioe) {
            this.jobStatus = Status.ERROR;
            jobQLastMessage = "Could not write '" + jobQDataset + "'";
            EBP.log(true, "HCI001E", "JobInput - " +jobQLastMessage);
            try {
                jobbos.close();
            } catch (java.io.IOException x) {
            }
            return;
        }

        // Zero is reached for empty input. It is also reached when only multipart headers were
        // read, or when reading stopped at the boundary before any line was written.
        if (count == 0) {
            this.jobStatus = Status.ERROR;
            jobQLastMessage = "Must submit a POST or PUT script or deck";
            EBP.log(true, "HCI001E", "JobInput - " + jobQLastMessage);
            try {
                jobbos.close();
            } catch (java.io.IOException x) {
            }
            return;
        }

        // QUEUED is set only here. Every earlier exit leaves ERROR, and FLUSHED is only the value
        // held during parsing.
        this.jobStatus = Status.QUEUED;

        try {
            jobbos.close();
        } catch (java.io.IOException x) {
        }
    }

    public void setJobQInitiatedTimestamp(Date jobQInitiatedTimestamp) {
        this.jobQInitiatedTimestamp = jobQInitiatedTimestamp;
    }



    /**
     * Copy Constructor with optional resetting of the persistence ID.
     *
     * @param copy
     * @param clearPersistenceID
     */
    public JobInput(JobInput copy, boolean clearPersistenceID) {
        this(copy);
        if (clearPersistenceID)
            this.persistenceID = 0;
    }

    /**
     * Copy constructor
     * @param copy
     */
    public JobInput(JobInput copy) {

        // jobQId, jobQClass, jobQType, jobQLastMessage, jobQName and jobQDataset must be non-null
        // in the source, or this constructor throws NullPointerException. remembered,
        // jobSubmitParms, isSpoolFile, CC, jobDebugPort, errorMessages, scheduleId and
        // currentJobControlType are not copied.
        this.jobQRemoved = copy.jobQRemoved;
        this.jobQId = new Integer(copy.jobQId);
        this.jobQClass = new String(copy.jobQClass);
        this.jobClass = copy.jobClass;
        if (copy.jobQTime != null) {
            this.jobQTime = new Integer(copy.jobQTime);
        }
        this.jobQType = new String(copy.jobQType);
        this.jobStatus = copy.jobStatus;
        this.jobRequeued = copy.jobRequeued;
        this.jobQLastMessage = new String(copy.jobQLastMessage);
        this.jobQName = new String(copy.jobQName);
        this.jobDisposition = copy.jobDisposition;
        this.jobPWRName = copy.jobPWRName;
        this.jobQMsgClass = copy.jobQMsgClass;
        this.jobQDataset = new String(copy.jobQDataset);
        this.powerVSEUserDefinedProperties = copy.powerVSEUserDefinedProperties;
        this.charset = copy.charset;
        if (copy.jobQSubmitTimestamp == null) {
            this.jobQSubmitTimestamp = new Date();
        } else {
            this.jobQSubmitTimestamp = new Date( copy.jobQSubmitTimestamp.getTime());
        }
        if (copy.jobQOwnerUser != null) {
            this.jobQOwnerUser = new String(copy.jobQOwnerUser);
        }
        if (copy.jobQOwnerGroups != null) {
            this.jobQOwnerGroups = new ArrayList<>(copy.jobQOwnerGroups);
        }
        if (copy.jobQInitiatedTimestamp == null) {
            this.jobQInitiatedTimestamp = null;
        } else {
            this.jobQInitiatedTimestamp = new Date(copy.jobQInitiatedTimestamp.getTime());
        }
        if (copy.jobQCompletedTimestamp == null) {
            this.jobQCompletedTimestamp = null;
        } else {
            this.jobQCompletedTimestamp = new Date(copy.jobQCompletedTimestamp.getTime());
        }

        this.priority = copy.priority;
        this.nodeID = copy.nodeID;
        this.jobSuspendedStep = copy.jobSuspendedStep;
        this.jobWasSuspended = copy.jobWasSuspended;
        this.jobCurrentStep = copy.jobCurrentStep;
        this.persistenceID = copy.persistenceID; // Can be set to zero by overloaded constructor
        this.jobRestartStepname = copy.jobRestartStepname;
        this.jobRestartProcStepname = copy.jobRestartProcStepname;

    }

    @Override
    public int compareTo(JobInput je) {
        // Jobs are ordered by submit time, earliest first. Both timestamps must be non-null.
        return this.jobQSubmitTimestamp.compareTo(je.jobQSubmitTimestamp);
    }

    /**
     * Clean up any datasets associated with this job.
     */
    public void cleanDatasets() {

        File jobFile = new File(getJobDatasetPath());
        jobFile.delete();
    }

    public Integer getJobId() {
        return jobQId;
    }

    public String getJobIdString() {
        return "JOB" + jobQId;
    }

    public String getClassName() {
        return jobQClass;
    }

    public JobClass getJobClass() {
        return jobClass;
    }

    public Integer getTime() {
        return jobQTime;
    }

    public String getJobMsgClass() {
        return this.jobQMsgClass;
    }

    public String getJobName() {
        return jobQName;
    }

    public void setJobPWRName(String jobPWRName) {
        this.jobPWRName = jobPWRName;
    }

    public String getJobType() {
        return jobQType;
    }

    public String getJobDataset() {
        return jobQDataset;
    }

    public Disposition getJobDisposition(){
        // An unset disposition reads as D, so toDTO and repr always store a letter.
        return Optional.ofNullable(jobDisposition).orElse(Disposition.D);
    }

    public void changeClassInDataSet(String newClass){

        try
        {
            List<String> fileContent = new ArrayList<>(Files.readAllLines(Paths.get(getJobDatasetPath()), charset));
            for (int i = 0; i < fileContent.size(); i++) {
                String aLine = fileContent.get(i);
                Matcher classREM = null;
                if (aLine.startsWith("* $$ JOB") || aLine.startsWith("* $$JOB")) {
                    classREM = ClassRE.matcher(aLine);
                    if (classREM.find()) {
                        // The match starts with the character before CLASS, and that character is
                        // replaced by ','. Example: "* $$ JOB JNM=X,CLASS=A" becomes "* $$ JOB
                        // JNM=X,CLASS=B", and "* $$ JOB CLASS=A" becomes "* $$ JOB,CLASS=B".
                        aLine = aLine.substring(0,classREM.start())+",CLASS="+newClass+aLine.substring(classREM.end());
                        fileContent.set(i, aLine);
                        // Only the first POWER JOB statement carrying CLASS= is changed. Only the
                        // file changes; jobQClass and jobClass keep their values. Read or write
                        // failures are logged and not thrown.
                        break;  //Only one statement to change
                    }
                }

            }

            Files.write(Paths.get(getJobDatasetPath()), fileContent, charset);
        }
        catch (Exception ex)
        {
            EBP.log(true, "HCI001D", ex.getMessage());
        }
    }

    /**
     * Return the complete path name for the file that contains the Job input and output
     * @return
     */
    public String getJobDatasetPath() {

        return getJobDataSetPath(jobQDataset);
    }


    /**
     * When a job has finished running we may determine that we need to leave it on the queue for further processing later
     * We do this by copying the current job dataset over to a new job queue dataset and let the old one rot and fall
     * off into the garbage collection.
     */
    public void createNewJobDataSet()
    {

        String subdir = EBPConfig.getPropertyString("jobspool");

        if ( subdir == null) {
            subdir = ".";
        } else if (subdir.equalsIgnoreCase("job_input_queue")){
            String EBPHome = Objects.toString(EBP.getHome(), "");

            if ( !EBPHome.endsWith(File.separator)){
                EBPHome = EBPHome + File.separator;
            }
            subdir = EBPHome + EBPConfig.getPropertyString("jobspool");

        }

        String newJobQQDataset = subdir + File.separator + "JOB" + jobQId + ".txt";
        // The current file must be resolved before jobQDataset is reassigned on the next line. The
        // new name is built from the current jobQId, so it differs from the old one only after the
        // id or the jobspool setting changed. If the old file is missing, jobQDataset still moves
        // to the new name, but no file is created.
        File currentOutFile = new File(getJobDatasetPath());
        File newOutFile = new File(getJobDataSetPath(newJobQQDataset));
        jobQDataset=newJobQQDataset;

        if (currentOutFile.exists())
        {
            try
            {
                if(!newOutFile.exists())
                    newOutFile.createNewFile();

                Files.copy(currentOutFile.toPath(),
                        newOutFile.toPath(), StandardCopyOption.REPLACE_EXISTING);


            }  catch (IOException e)
            {

                EBP.log(true, "HCI001E", "JobInput - could not copy the contents of a job on LEAVE");
            }

        }

   }

    public String getJobDataSetPath(String path) {
        String fn;

        // A path is treated as absolute when it starts with '/' or has ':' as its second
        // character, as in a drive letter. Any other path is put under the home folder. The path
        // must not be empty, and a one-character path that does not start with '/' throws
        // StringIndexOutOfBoundsException.
        if ((path.charAt(0) != '/') && (path.charAt(1) != ':'))
            fn = EBP.getHome() + java.io.File.separator + path;
        else
            fn = path;

        File f = new File(fn);
        try {
            // The canonical form resolves "." and ".." segments. If that fails, the joined path is
            // returned unchanged.
            return f.getCanonicalPath();
        } catch (java.io.IOException ioe) {
            return fn;
        }
    }

    public void setIsSpoolFile(boolean isSpoolFile) {
        this.isSpoolFile = isSpoolFile;
    }

    public boolean isSpoolFile() {
        return isSpoolFile;
    }


    public Date getSubmitTimestamp() {return jobQSubmitTimestamp;}

    public Date getInitiatedTimestamp() {return jobQInitiatedTimestamp;}

    public String getOwnerUser() {return jobQOwnerUser;}

    public List<String> getOwnerGroups() {return jobQOwnerGroups;}

    public Date getCompletedTimestamp() {return jobQCompletedTimestamp;}

    public String getSuspendedStep() {return jobSuspendedStep;}

   public void setSuspendedStep(String suspendedStep) {
     // An empty step name is stored as null. The two restart setters below follow the same rule.
     if(suspendedStep!=null && suspendedStep.isEmpty()){
         this.jobSuspendedStep = null;
     } else {
         this.jobSuspendedStep = suspendedStep;
     }
   }

    public boolean hasErrors() {
        return (jobStatus == Status.ERROR);
    }

    public boolean isReady() {
        return (jobStatus == Status.QUEUED);
    }

    public boolean isRunning() {
        return (jobStatus == Status.RUNNING);
    }

    public boolean isTerminated() {
        return (jobStatus == Status.TERMINATED);
    }

    public boolean isHeld() {
        return (jobStatus == Status.HELD);
    }

    public boolean isOnLeave() {
        return (jobStatus == Status.LEAVE);
    }

    public boolean isCanceled() {
        return (jobStatus == Status.CANCELED);
    }

    public boolean hasAborted() {
        return (jobStatus == Status.ABORTED);
    }

    public boolean isQueued() {
        return (jobStatus == Status.QUEUED);
    }

    public boolean isSuspended() {
        return (jobStatus == Status.SUSPENDED);
    }

    public int getPriority() { return this.priority; }

    public void setPriority(int priority) {this.priority = priority;}

    public String getNodeID(){
        return this.nodeID;
    }

    public void setNodeID(String nodeID){
        this.nodeID = nodeID;
    }

    public boolean wasSuspended(){
        if(this.jobWasSuspended==null) return false;
        return this.jobWasSuspended;
    }

    public boolean requeued() {
        return jobRequeued;
    }

    public void setJobName(String jobName) {
        this.jobQName = jobName;
    }

    public void setClassName(String classname) {
        this.jobQClass = classname;
        this.jobClass = EBP.getJobClass(this.jobQClass);
    }

    public String getRestartStepName() { return jobRestartStepname; }


    public void setRestartStepName(String restartStepName) {
        if(restartStepName!=null && restartStepName.isEmpty()){
            this.jobRestartStepname = null;
        } else {
            this.jobRestartStepname = restartStepName;
        }
    }


    public String getRestartProcStepName() { return jobRestartProcStepname; }


    public void setRestartProcStepName(String restartProcStepName) {
        if(restartProcStepName!=null && restartProcStepName.isEmpty()){
            this.jobRestartProcStepname = null;
        } else {
            this.jobRestartProcStepname = restartProcStepName;
        }
    }


    public void setQueued() {
        this.setQueued(Disposition.D);
    }

    public void setQueued(Disposition disp) {
        this.jobWasSuspended = false;
        // The check must come before jobStatus is overwritten. wasSuspended is true only when this
        // requeue takes the job out of SUSPENDED.
        if(jobStatus == Status.SUSPENDED) this.jobWasSuspended = true;
        this.jobRequeued = true;
        this.jobStatus = Status.QUEUED;
        this.jobDisposition = disp;
        saveState();
    }

    public void setHeld() {
        this.jobStatus = Status.HELD;
        this.jobDisposition = Disposition.H;
        saveState();
    }

    public void setOnLeave() {
        this.jobStatus = Status.LEAVE;
        this.jobDisposition = Disposition.L;
        saveState();
    }

    public void setRunning() {
        this.jobStatus = Status.RUNNING;
        jobQInitiatedTimestamp = new Date();
        saveState();
    }

    public void setFinished() {
        this.jobStatus = Status.TERMINATED;
        jobQCompletedTimestamp = new Date();
        saveState();
        // The swap check runs only after the terminated state has been saved.
        EBPPersistent.CheckSwap();
    }

    public void setCanceled() {
        this.jobStatus = Status.CANCELED;
        jobQCompletedTimestamp = new Date();
        saveState();
    }

    public void setAborted() {
        this.jobStatus = Status.ABORTED;
        jobQCompletedTimestamp = new Date();
        saveState();
    }

    public void setCheckpointed() {
        this.jobStatus = Status.SUSPENDED;
        // A checkpointed job is expected to run again, so any completion time is cleared.
        jobQCompletedTimestamp = null;
        saveState();
    }

    public void setJobMsgClass(String msgclass) {
        this.jobQMsgClass = msgclass;
    }

    public void setJobCurrentStep(String step) {
        this.jobCurrentStep = step;
    }

    public void setLastMessage(String msg) {
        this.jobQLastMessage = msg;
    }

    public void setOwnerUser(String ownerUser) {this.jobQOwnerUser = ownerUser;}

    public void setOwnerGroups(List<String> ownerGroups) {this.jobQOwnerGroups = ownerGroups;}

    public void setSubmitParms(NameValue submitSymbolics) {this.jobSubmitParms = submitSymbolics;}

    public void setJobDisposition(String jobDisposition){
        // valueOf accepts exactly "D", "H", "K" or "L". Any other text throws
        // IllegalArgumentException, and null throws NullPointerException. The DTO and XML
        // constructors pass stored text straight in.
        this.jobDisposition = Disposition.valueOf(jobDisposition);
    }

    public void setJobDisposition(Disposition jobDisposition){
        this.jobDisposition = jobDisposition;
    }


    public NameValue getSubmitParms() {return jobSubmitParms;}

    public String getCurrentJobStep() {return jobCurrentStep;}

    public String getJCLName() {
        return jclName;
    }

    public String getJCLPath() {
        return jclPath;
    }

    public void setJCLName(String jclName) {
            this.jclName = jclName;
    }

    public void setJCLPath(String jclPath) {
        this.jclPath = jclPath;
    }

    public Duration getDurationOfExecution() {
        if (jobQInitiatedTimestamp == null) {
            return null;
        }
        // The duration is null until the job is initiated. A running job is measured up to now,
        // and the result is cut to milliseconds. For example, 10:00:00 to 10:01:30.5 gives
        // PT1M30.5S.
        LocalDateTime initiatedTime = jobQInitiatedTimestamp.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime jobFinishedTime = LocalDateTime.now();

        if (this.getCompletedTimestamp() != null) {
            jobFinishedTime = this.getCompletedTimestamp().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        }

        return  Duration.between(initiatedTime,jobFinishedTime).truncatedTo(ChronoUnit.MILLIS); //Ignore nanoseconds
    }

    public String getLastMessage() {
        return jobQLastMessage;
    }

    public Status getStatusX() {
        return jobStatus;
    }

    public String getStatus() {
        if (jobStatus != null)
            return jobStatus.toString();
        return "UNKNOWN";
    }

    public void setStatus(Status status) {
        // A null status is ignored, and the previous status is kept.
        if (status != null) {
           this.jobStatus = status;
        }
    }

    public void setStatus(String statusString) {
        this.jobStatus = Status.valueOfString(statusString);
    }

    public Integer getCC() {
        return CC;
    }

    public void setCC(Integer jobRC) {
        CC = jobRC;
    }

    public String getDebugPort() {
        // An unset port is reported as "" rather than "null".
        if (jobDebugPort == null) {
            return "";
        }
        return jobDebugPort + "";
    }

    public void setDebugPort(Integer debugPort) {
        jobDebugPort = debugPort;
    }


    public String getJobPWRName() {
        // An empty POWER name is reported as null.
        if (jobPWRName==null || jobPWRName.isEmpty()) {
            return null;
        }
        return jobPWRName;
    }


    public static void setRoute(boolean print, String spooler, String userid) {
        if (userid != null) {
            // The user id is appended directly to the spooler name. An unknown spool only logs
            // HASP183I and keeps the previous route. Routes are static, so one call changes them
            // for every job.
            spooler += userid;
        }
        if (JobOutput.getOutputSpool(spooler) == null) {
            EBP.log(true, "HASP183I", spooler);
        } else if (print) {
            RoutePrint = spooler;
        } else {
            RoutePunch = spooler;
        }
    }

    public String getRoute(boolean print) {
       if (print) {
           return RoutePrint;
       } else {
           return RoutePunch;
       }
    }

    public String badMessage() {
       return jobQLastMessage;
    }

    /**
     * @return Job Input, or an error text if unable to access.
     */
    public String getDeck() {
        // jobQDataset is used as stored, so a relative name is resolved against the process
        // working directory and not the home folder. The deck is read in the default job charset
        // rather than this job's charset. When the file cannot be read, an error text is returned,
        // never null.
        File file = new File(this.jobQDataset);

        try {
            List<String> input = Files.readAllLines(file.toPath(), EBPConfig.getDefaultJobCharset());
            return String.join(System.lineSeparator(), input);
        } catch (IOException ioe) {
            return String.format("Cannot find job input %s!", this.jobQDataset);
        }
    }

    /**
     * Locate the step following the current step and mark it to pause.
     * @return true if a following step was found
     */
    public boolean pauseNextStepIfPresent() {
        // PARSETREE must already be remembered as a JobCard. If no step is named jobCurrentStep,
        // the iterator runs out and false is returned. False is also returned when the current
        // step is the last one.
        JobCard theJob =((JobCard)recall(JobInput.Remembered.PARSETREE));
        ListIterator<StepCard> iterator = theJob.jobSteps.listIterator();
        StepCard currentStepCard = null;
        while ( iterator.hasNext()){
            currentStepCard = iterator.next();
            if ( currentStepCard.stepName.equals(jobCurrentStep)){
                break;
            }
        }

        if ( currentStepCard!=null && iterator.hasNext())
        {
            StepCard nextCard = iterator.next();
            nextCard.setVSEStepHasPAUSE();
            return true;

        }
        else
            return false;
    }


    public JobInputDTO toDTO(){

        String jobGroups = null;
        StringBuilder jobOwnerGroupsList = new StringBuilder();

        // List<String> to comma delimited string
        if ( jobQOwnerGroups!=null) {

            // Groups are joined with "," and no spaces, so ["ops","dev"] becomes "ops,dev". A null
            // list stays null. The DTO constructor splits on ",", so a group name containing a
            // comma comes back as two groups.
            Iterator<String> iter =jobQOwnerGroups.iterator();
            while (iter.hasNext()) {
                jobOwnerGroupsList.append(iter.next());
                if (iter.hasNext()) jobOwnerGroupsList.append(",");
            }
            jobGroups = jobOwnerGroupsList.toString();
        }


        JobInputDTO dto = new JobInputDTO(
                this.jobQId,
                this.jobQName,
                this.jobQClass,
                this.jobQType,
                this.jobQMsgClass,
                this.jobQTime,
                this.jobQDataset,
                getStatus(),
                this.isSpoolFile,
                this.getJobDisposition().toString(),
                this.jobDebugPort,
                this.jobQOwnerUser,
                jobGroups,
                this.jobQSubmitTimestamp,
                this.jobQInitiatedTimestamp,
                this.jobQCompletedTimestamp,
                this.jobQLastMessage,
                this.jobCurrentStep,
                this.jobFilename,
                this.priority,
                this.nodeID
        );
        dto.persistID = this.persistenceID;
        return dto;

    }

    public JobInput(JobInputDTO dto) {

        boolean persistJobIOData = EBPConfig.persistJobIOData();
        this.jobQRemoved = false;
        this.jobRequeued = false;
        this.remembered = null;

        String deck = null;   // Place holder to store location for Dataset or DB job

        this.jobQId = dto.jobQId;
        this.persistenceID = dto.persistID;
        this.jobQName = dto.jobQName;
        this.jobQClass = dto.jobQClass;
        this.jobQType = dto.jobQType;
        this.jobQMsgClass = dto.jobQMsgClass;
        this.jobQTime = dto.jobQTime;
        this.jobQDataset = dto.jobQDataset;
        this.setStatus(dto.status);
        this.setIsSpoolFile(dto.isSpoolFileJob);
        this.setJobDisposition(dto.jobDisposition);
        this.jobDebugPort = dto.jobDebugPort;
        this.jobQLastMessage = dto.jobQLastMessage;
        this.jobQSubmitTimestamp = dto.jobQSubmitTimestamp;
        this.jobQOwnerUser = dto.jobOwnerUser;
        if ( jobQOwnerUser!=null  && jobQOwnerUser.isEmpty()) {
            jobQOwnerUser=null;
        }
        String ownerGroups = dto.jobOwnerGroups;
        // Null or empty group text leaves jobQOwnerGroups null. Arrays.asList gives a fixed-size
        // list.
        if ( ownerGroups!=null  && !ownerGroups.isEmpty()) {
            jobQOwnerGroups = Arrays.asList(ownerGroups.split(","));
        }

        this.jobQInitiatedTimestamp = dto.jobQInitiatedTimestamp;
        this.jobQCompletedTimestamp = dto.jobQCompletedTimestamp;
        this.jobCurrentStep = dto.currentJobStep;
        this.priority = dto.jobPriority;
        this.nodeID = dto.nodeID;

        if ( deck==null) {
            if (!persistJobIOData && !EBPConfig.isDBObjectStoreEnabled()) {
                // The id is zero-padded to five digits here. For example, jobspool "spool" and id
                // 42 give "spool/JOB00042.txt".
                this.jobQDataset = String.format("%s%sJOB%05d.txt", EBPConfig.getPropertyString("jobspool"), File.separator, this.jobQId);
            }
        }
    }

    /**
     * Deprecated
     * @param nodeck
     * @return
     */
    @Deprecated
    public String repr(boolean...nodeck) {

        boolean persistJobIOData = EBPConfig.persistJobIOData();

        StringBuilder output = new StringBuilder();

        output.append("<jobid>"); output.append(jobQId); output.append("</jobid>");
        output.append("<jobname>");output.append(jobQName);output.append("</jobname>");
        output.append("<classname>");output.append(jobQClass);output.append("</classname>");
        output.append("<type>"); output.append(jobQType);output.append("</type>");
        output.append("<msgclass>");output.append(jobQMsgClass);output.append("</msgclass>");
        output.append("<time>");output.append(jobQTime);output.append("</time>");
        output.append("<dataset>");output.append(jobQDataset);output.append("</dataset>");
        output.append("<status>");output.append(getStatus());output.append("</status>");
        output.append("<isspool>");output.append(isSpoolFile());output.append("</isspool>");
        output.append("<disp>");output.append(this.getJobDisposition().toString());output.append("</disp>");
        if (jobDebugPort == null) {
            output.append("<debugport/>");
        } else {
            output.append("<debugport>");output.append(jobDebugPort);output.append("</debugport>");
        }

        if (jobSubmitParms==null){
            output.append("<submitparms/>");
        } else {
            output.append("<submitparms>");
            for (NameValue aNV : jobSubmitParms) {
                output.append("<"); output.append(aNV.name); output.append(">");
                if (aNV.isString()) {
                    output.append("<![CDATA["); output.append(aNV.stringValue); output.append("]]>");
                } else if (aNV.isInteger()) {
                    output.append(aNV.intValue);
                } else if (aNV.isBoolean()) {
                    output.append(aNV.boolValue?"true":"false");
                }
                output.append("</"); output.append(aNV.name); output.append(">");
            }
            output.append("</submitparms>");
        }
        if (jobQOwnerUser == null){
            output.append("<owneruser/>");
        } else {
            output.append("<owneruser>");output.append(jobQOwnerUser);output.append("</owneruser>");
        }

        if (jobQOwnerGroups==null) {
            output.append("<ownergroups/>");
        } else {
            output.append("<ownergroups>");
            Iterator<String> iter =jobQOwnerGroups.iterator();
            while (iter.hasNext()) {
                output.append(iter.next());
                if (iter.hasNext()) output.append(",");
            }
            output.append("</ownergroups>");
        }

        output.append("<submitted>");output.append(EBP.getTimestamp(jobQSubmitTimestamp));output.append("</submitted>");

        if (jobQInitiatedTimestamp == null){
            output.append("<initiated/>");
        } else {
            output.append("<initiated>");output.append(EBP.getTimestamp(jobQInitiatedTimestamp));output.append("</initiated>");
        }

        if (jobQCompletedTimestamp == null){
            output.append("<completed/>");
        } else {
            output.append("<completed>");output.append(EBP.getTimestamp(jobQCompletedTimestamp));output.append("</completed>");
        }

        if (jobQLastMessage == null){
            output.append("<message/>");
        } else {
            output.append("<message>");output.append(EBP.shorten(jobQLastMessage));output.append("</message>");
        }

        // The deck is included only when job I/O is persisted and nodeck is absent or its first
        // value is false.
        if (persistJobIOData && (nodeck.length==0 || (nodeck[0]==false))) {
            String jobInput = getDeck();
            if (jobInput == null) {
                output.append("<deck/>");
            } else {
                output.append("<deck><![CDATA[");output.append(jobInput);output.append("]]></deck>");
            }
        }

        if (isRemoved()) {
            output.append("<removed>true</removed>");
        }

        // Add in whatever resources are listed for this job
        String listRes = Resource.listAllResources(jobQId);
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
     * This is used for header rows in data listings and handles null values so that the listing XSLT can just
     * extract columns without testing for the existance of various fields.
     * @return
     */
    public String reprString() {
        // The columns come in a fixed order, each followed by a comma. Missing initiated or
        // completed times are written as 0. An empty last message is replaced by the current step,
        // and jobQLastMessage must not be null.
        String outputString = "";
        outputString += jobQId + ",";
        outputString += jobQName + ",";
        outputString += jobQClass + ",";
        outputString += jobQType + ",";
        outputString += ((jobQOwnerUser==null)?"":jobQOwnerUser) + ",";
        outputString += getStatus() + ",";
        outputString += EBP.getTimestamp(jobQSubmitTimestamp) + ",";
        if (this.jobQInitiatedTimestamp != null) {
            outputString += EBP.getTimestamp(jobQInitiatedTimestamp) + ",";
        } else {
            outputString += 0 + ",";
        }
        if (this.jobQCompletedTimestamp != null) {
            outputString += EBP.getTimestamp(jobQCompletedTimestamp) + ",";
        } else {
            outputString += 0 + ",";
        }
        outputString += jobQTime + ",";
        outputString += EBP.shorten(jobQLastMessage.trim().isEmpty() ? jobCurrentStep : jobQLastMessage) + ",";
        outputString += jobDebugPort + ",";
        outputString += getJobDatasetPath() + ",";
        return outputString;
    }



    public JobInput(XMLDoc xmlDoc) {

        if (xmlDoc == null)
            return;

        this.jobQRemoved = false;
        this.jobRequeued = false;
        this.remembered = null;

        String deck = null;
        boolean persistJobIOData = EBPConfig.persistJobIOData();

        String aTag;
        while (xmlDoc.hasNext()) {
            aTag = xmlDoc.nextTag();
            if (aTag==null)
                return;

            if ( aTag.equals("jobid")) {
                this.jobQId = xmlDoc.nextInteger();
                // The job id is handed back to EBP as soon as it is read, before the remaining
                // tags are parsed.
                EBP.reuseUniqueId(this);
            } else if ( aTag.equals("jobname")) {
                this.jobQName = xmlDoc.nextString();
            } else if ( aTag.equals("classname")) {
                this.jobQClass = xmlDoc.nextString();
            } else if ( aTag.equals("type")) {
                this.jobQType = xmlDoc.nextString();
            } else if ( aTag.equals("msgclass")) {
                this.jobQMsgClass = xmlDoc.nextString();
            } else if ( aTag.equals("time")) {
                this.jobQTime = xmlDoc.nextInteger();
            } else if ( aTag.equals("dataset")) {
                this.jobQDataset = xmlDoc.nextString();
            } else if ( aTag.equals("status")) {
                this.setStatus(xmlDoc.nextString());
            } else if ( aTag.equals("isspool")) {
                this.setIsSpoolFile(Boolean.valueOf(xmlDoc.nextString()));
            } else if ( aTag.equals("disp")) {
                this.setJobDisposition(xmlDoc.nextString());
            } else if ( aTag.equals("debugport")) {
                this.jobDebugPort = xmlDoc.nextInteger();
            } else if ( aTag.equals("message")) {
                this.jobQLastMessage = xmlDoc.nextString();
            } else if ( aTag.equals("submitted")) {
                this.jobQSubmitTimestamp = xmlDoc.nextTimestamp();
            } else if (aTag.equals("owneruser")) {
                this.jobQOwnerUser = xmlDoc.nextString();
                if(this.jobQOwnerUser!=null && this.jobQOwnerUser.isEmpty()){
                    this.jobQOwnerUser = null;
                }
            } else if (aTag.equals("ownergroups")) {
                String ownerGroups = xmlDoc.nextString();
                if(this.jobQOwnerGroups!=null && this.jobQOwnerGroups.isEmpty()) {
                    this.jobQOwnerGroups = null;
                } else {
                    this.jobQOwnerGroups = Arrays.asList(ownerGroups.split(","));
                }
            } else if ( aTag.equals("initiated")) {
                this.jobQInitiatedTimestamp = xmlDoc.nextTimestamp();
            } else if ( aTag.equals("completed")) {
                this.jobQCompletedTimestamp = xmlDoc.nextTimestamp();
            } else if ( aTag.equals("removed")) {
                this.jobQRemoved = xmlDoc.nextBoolean();
            } else if ( aTag.equals("submitparms")) {
                this.jobSubmitParms = null;
                XMLDoc submitParmXmlDoc = xmlDoc.nextXMLDoc();
                while (submitParmXmlDoc!=null && submitParmXmlDoc.hasNext()) {
                    aTag = submitParmXmlDoc.nextTag();
                    NameValue nv = new NameValue(aTag);
                    // Every submit parameter is restored as a string value, whatever its type was
                    // when written.
                    nv.stringValue = submitParmXmlDoc.nextString();
                    if (this.jobSubmitParms == null) {
                        jobSubmitParms = nv;
                    } else {
                        this.jobSubmitParms.append(nv);
                    }
                }
            } else if ( aTag.equals("deck")) {
                deck = xmlDoc.nextString();
            } else {
                // Don't know the tag?  just ignore it.
            }
        }

        // Without a deck, the dataset name is rebuilt when job I/O is not persisted; otherwise the
        // job is marked removed. With a deck and persistence on, the deck is written to a fresh
        // spool file, and a write failure also marks the job removed.
        if (deck==null)
        {
            if (persistJobIOData==false) {
                this.jobQDataset = String.format("%s%sJOB%05d.txt",EBPConfig.getPropertyString("jobspool"), File.separator, this.jobQId);
            } else {
                this.jobQRemoved = true;
            }
        } else {
            if (persistJobIOData) {
                try {
                    this.jobQDataset = String.format("%s%sJOB%05d.txt", EBPConfig.getPropertyString("jobspool"), File.separator, this.jobQId);
                    File f = new File(this.jobQDataset);
                    f.createNewFile();
                    // A PrintStream opened on a File writes in the platform default charset.
                    PrintStream ps = new PrintStream(f);
                    ps.print(deck);
                    ps.flush();
                    ps.close();

                } catch(IOException ioe) {
                    this.jobQRemoved = true;
                }
            }
        }
    }

    public boolean isRemoved() {
        return ((jobQRemoved != null) && jobQRemoved);
    }

    public void nowRemoved() {
        // Removal is done once. Later calls neither delete again nor fail.
        if (!jobQRemoved) {
            jobQRemoved = true;
            delete();
        }
    }

    public void remember(Remembered key, Object value) {
        if (this.remembered == null) {
            // The map is created on first use and is never persisted. ConcurrentHashMap rejects
            // null keys and values.
            this.remembered = new ConcurrentHashMap<JobInput.Remembered,Object>();
        }
        this.remembered.put(key, value);
    }

    public Object recall(Remembered key) {
        if (this.remembered == null) {
            // Null comes back both when nothing was ever remembered and when the key is absent.
            return null;
        }
        return this.remembered.get(key);
    }

    public void forget() {
        this.remembered = null;
    }

    public Charset getCharset(){
        if (charset==null){
            // Jobs built from a DTO or XML have no charset of their own, so they use the
            // configured default.
            return EBPConfig.getDefaultJobCharset();
        } else {
            return charset;
        }
    }

    /* Creates a new jobinput from the current. This new job input will leave the persistence id at zero indicating that
     the persistence layer will give it a new one when it is persisted.  It also gets a fresh job ID and the
     disposition D.
     */
    public JobInput createNewJob(){
        JobInput newJob = new JobInput(this,true);
        // The copy has persistenceID 0, so the next save inserts it. It also gets a fresh job id
        // and disposition D, but it still names the original's dataset file.
        newJob.jobQId = EBP.acquireUniqueId();

        newJob.setJobDisposition(Disposition.D);

        return newJob;
    }

    public String getPowerVSEUserValue() {
        return this.powerVSEUserDefinedProperties;
    }

    public boolean isJobFinished()
    {
        // This differs from hasJobEnded. It counts LEAVE as finished but not ERROR, while
        // hasJobEnded counts ERROR but not LEAVE.
        if (this.jobStatus == Status.CANCELED || this.jobStatus == Status.ABORTED
                || this.jobStatus == Status.TERMINATED
                || this.jobStatus == Status.LEAVE)
            return true;
        else return false;

    }

    public void postProcessDisp(){

        if ( isJCSJob()){
            // This applies to JCS jobs only. K is turned into D on this job before a new instance
            // is created from it. L puts the job on leave, which also saves it, and a missing
            // disposition becomes D.
            if ( this.jobDisposition==Disposition.K ) {
                this.jobDisposition = Disposition.D;
                EBP.createNewInstanceJobLeave(this);
            }
            if (jobDisposition==Disposition.L) {
                setOnLeave();
            }

            if ( jobDisposition==null){
                jobDisposition = Disposition.D;
            }
        }

    }

    public void setSubmitTimestamp(Date submitTimeStamp) {
        this.jobQSubmitTimestamp = submitTimeStamp;
    }


    public boolean isJCSJob(){
        return "JCS".equalsIgnoreCase(this.getJobType());
    }

    public boolean isJCLJob(){
        return "JCL".equalsIgnoreCase(this.getJobType());
    }

    public synchronized void saveState() {
        try
        {
            // Every exception from save() is swallowed here, including the RuntimeException it
            // wraps around SQLException. Callers of the state setters never see a store failure.
            save();     // Write the status of this job out to persistance store
        }
        catch (Exception e)
        {
        }
    }

    public synchronized boolean delete()
    {
        if ( EBPConfig.isDBObjectStoreEnabled()) {
            try
            {
                // With the database store enabled, the row keyed by persistenceID is removed and
                // false is returned. An SQLException is rethrown unchecked.
                persistenceService.removeJobInput(this.persistenceID);
                return false;
            }
            catch(SQLException e)
            {
             throw new RuntimeException("Delete JobInput - Error:" + e.getLocalizedMessage(),e);
            }
        }
        return super.save();
    }
    @Override
    public synchronized boolean save() {
        if ( EBPConfig.isDBObjectStoreEnabled()) {
            try
            {
                // A persistenceID of 0 means the job has never been stored. Only that first insert
                // calls reuseUniqueId. With the database store enabled this method returns false.
                boolean isInsert = this.persistenceID==0;
                this.persistenceID = persistenceService.storeJobInput(this.toDTO());
                if(isInsert)
                {
                    EBP.reuseUniqueId(this);
                }

                return false;
            }
            catch(SQLException e)
            {
                throw new RuntimeException("Save JobInput - Error:" + e.getLocalizedMessage(),e);
            }
        }
        return super.save();
    }

    public boolean hasJobEnded() {
        return isTerminated() || hasAborted() || isCanceled() || hasErrors();
    }

    /**
     * Is set true if this is a job submitted on an automated schedule or relationship
     */
    private boolean isScheduled = false;

    public void setScheduledState(boolean state){
        isScheduled = state;
    }

    public boolean isScheduledJob(){
        return isScheduled;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

}
