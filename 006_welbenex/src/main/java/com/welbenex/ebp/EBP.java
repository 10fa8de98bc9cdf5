package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.JobExecutionEngine;
import com.welbenex.jcl.NameValue;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Every member is static, so one engine state exists per loaded class. Most methods read the maps
 * that Init creates and Destroy sets back to null, so they need Init to have run first.
 */
public class EBP  {
	public static final String _WHOAMI = "Heirloom EBP";
    /**
     * Request-dictionary key whose value overrides a deck's owner in submitJob; it is skipped when
     * submit symbolics are built.
     */
    public static final String SYSUID = "SYSUID";
    /**
     * Request-dictionary key; when present, submitJob makes its value the job owner after the RAC
     * check has already used the earlier owner.
     */
    public static final String ETP_JOB_SUBMIT_USER = "ETP_JOB_SUBMIT_USER";
    /**
     * Group key, skipped along with SYSUID when the remaining dictionary entries become submit
     * symbolics.
     */
    public static final String SYSGID = "SYSGID";
    

	/****************************************************************************/
    /****************************************************************************/

	public class EBPException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Building the exception logs its text to the console under HCI002E at once, before any
		 * caller handles it.
		 */
		public EBPException(String msg) {
			EBP.log(true, "HCI002E", msg);
		}
	}

	/****************************************************************************/
    /****************************************************************************/

	public static enum JobType
	{
		/**
		 * Job type names; submitJob compares JCS by name, ignoring case, against the deck's type
		 * string.
		 */
		JCS, JCL, COBOL, PYTHON, SCRIPT

	}
	public static enum Services {
		DEFINE, UNDEFINE, START, STOP, CHECKPOINT, RESTART,
		LIST, SUBMIT, SUBMITSPOOL, CANCEL, PURGE, LOCK, CONSOLE, CONFIG, QUIESCE,
		BACKUP, STANDARDLABELS, PERMANENTASSGN, RELEASE
	};

	/****************************************************************************/
	/****************************************************************************/
	
	public static String USERROLE = "EBP-user";
	/**
	 * ReloadConfig resets both roles from the userrole and adminrole properties and falls back to
	 * these values when they are blank. RestoreConfig checks ADMINROLE as a substring of the
	 * caller's group string.
	 */
	public static String ADMINROLE = "EBP-admin";
	/**
	 * Set by Init; the console spooler writes its open and close banner lines only while this is
	 * true.
	 */
	public static boolean HC_INSIDE_EBP = false;
	/**
	 * True only between EBPPersistent.Init in Init and the start of Destroy. A failed license
	 * check with no search paths leaves it false.
	 */
	public static boolean HC_EBP_RUNNING = false;
	/**
	 * Set from the messages property. When no console spool setting matches, log falls back to
	 * standard output and error only if this is true.
	 */
	public static boolean HC_DEBUG = false;
	/**
	 * True only when keeptempfiles is yes, in any case.
	 */
	public static boolean HC_KEEPTEMP = false;
	/**
	 * Threshold letter passed to printableMsg. ReloadConfig sets it to the upper-cased first
	 * letter of errorlevel, or W when that property is absent.
	 */
	public static char HC_LOG_LEVEL = 'D';
	/**
	 * Catalog id used by logComment, which formats its arguments through this message.
	 */
	public static final String COMMENT_MESSAGE_ID = "HCI00CI";
	
	/****************************************************************************/
	/****************************************************************************/

	public static boolean NewDSNDir = false, NewDSNLower = true;

	/****************************************************************************/
	/****************************************************************************/

	public static boolean IsQuiesced = false;

	/****************************************************************************/
	/****************************************************************************/

	public static String BuildDate = "";

	/**
	 * Holds the raw build version until Init wraps a non-empty value as "(v...)". The build date
	 * gets parentheses the same way.
	 */
	public static String BuildVersion = "";
	
	/**
	 * Age limit in minutes used by ageJobs. Zero or less turns aging off, and an unparsable config
	 * value also gives zero.
	 */
	public static Integer MaxJobAge = 0;
	
	/**
	 * Default step delay. ReloadConfig restores 100 when the property is missing or not a number,
	 * and raises zero or negative values to 1.
	 */
	public static Integer JobStepDelay = 100;

	/**
	 * Default job delay, reset to 10000 or raised to 1 by ReloadConfig on the same rules as
	 * JobStepDelay.
	 */
	public static Integer JobDelay = 10000;
	
	/**
	 * Default initiator delay, reset to 30000 or raised to 1 by ReloadConfig on the same rules.
	 */
	public static Integer InitiatorDelay = 30000;

	/**
	 * Set only at the very end of ReloadConfig, so it stays false when the messages property is
	 * missing and ReloadConfig returns early.
	 */
	public static boolean Loaded = false;

	/**
	 * Created lazily by CheckRAC. While it is null, submitJob skips both the RAC group lookup and
	 * the submit authorization.
	 */
	public static IRAC OurRAC = null;
	
	/**
	 * Set only in the license-failure path of Init that creates a default class and initiator.
	 */
	public static boolean DemoMode = false;

	/****************************************************************************/
	/****************************************************************************/

	private static final Pattern _hyperlink = Pattern.compile("^(.*)<a href=\"(.*)\">(.*)</a>(.*)$", Pattern.DOTALL);

	/**
	 * Rewrites each HTML anchor into plain text with its target in parentheses, one anchor per
	 * pass, until no match remains. Because the first group is greedy, the last anchor is
	 * rewritten first. Example: "see <a href=\"u\">here</a> now" becomes "see here (u) now". Null
	 * returns null, and DOTALL lets an anchor span lines.
	 */
	public static String delink(String arg) {
		if (arg == null)
			return null;

		for (;;) {
			Matcher m = _hyperlink.matcher(arg);

			if (!m.matches())
				break;

			arg = m.group(1) + m.group(3) + " (" + m.group(2) + ")" + m.group(4);
		}

		return arg;
	}

	/****************************************************************************/
    /****************************************************************************/

	public static boolean classHasMoreThanOneInitiator(String className) {
		// Counts initiators whose class name equals the given one, ignoring case. An initiator
		// serving a comma list such as "A,B" does not count toward "A".
		return runningInitiators.values().stream()
				.filter(init -> init.getClassName().equalsIgnoreCase(className))
				.count() > 1;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static List<JobOutput> getJobOutputListByJobQueueFilters(Predicate<JobOutput> jobOutputFilter, String jobName,
																   String messageClass, String type, boolean isInheritedCard, boolean isDefaultCard) throws SQLException{
		// In DB mode the filter arguments go to the database, which yields output ids, and only
		// cached outputQueue entries with those ids come back; jobOutputFilter is not consulted
		// there. Without the DB store only jobOutputFilter is applied, and the other arguments
		// play no part.
		if (EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<Integer> jOutputList = dbPersistence.filterJobOutputByJobQueueFilter(jobName, messageClass, type, isInheritedCard, isDefaultCard)
					.stream().map(p-> p.outQId).collect(Collectors.toList());
			return outputQueue.values().stream().filter(pred -> jOutputList.contains(pred.getJobId()))
					.collect(Collectors.toList());
		} else {
			return getJobOutputList(jobOutputFilter);
		}
	}

	/**
	 * Merges cached outputs with database rows for the ids the cache lacks. Example: ids [5, 6, 7]
	 * with only 5 cached queries the database for [6, 7] and returns the cached 5 followed by
	 * whatever rows came back.
	 */
	public static List<JobOutput> getJobOutputListByJobIdList(List<Integer> jobIdList) throws SQLException{
		if (EBPConfig.isDBObjectStoreEnabled()) {
			Predicate<JobOutput> jobOutputFilter = jobOutput -> jobIdList.contains(jobOutput.getJobId());
			List<JobOutput> cachedJobs = getJobOutputList(jobOutputFilter);
			List<Integer> jobIdListFiltered = new ArrayList<>(jobIdList);
			for(JobOutput jo: cachedJobs) {
				// getJobId yields an Integer, so this is remove(Object): it drops the id value,
				// not an index.
				jobIdListFiltered.remove(jo.getJobId());
			}
			if (!jobIdListFiltered.isEmpty()) {
				JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
				List<JobOutputDTO> jOutputDTOList = dbPersistence.filterJobOutputByJobIdList(jobIdListFiltered);
				List<JobOutput> databaseJobs = jOutputDTOList.stream().map(dto -> new JobOutput(dto))
						.collect(Collectors.toList());
				cachedJobs.addAll(databaseJobs);
			}
			return cachedJobs;
		} else {
			Predicate<JobOutput> jobOutputFilter = jobOutput -> jobIdList.contains(jobOutput.getJobId());
			return getJobOutputList(jobOutputFilter);
		}
	}

	/**
	 * Looks in the cache first and asks the database only when nothing matched and the DB store is
	 * enabled. Returns the first match or null; a null jobId matches nothing.
	 */
	public static JobOutput getJobOutputByJobId(Integer jobId) throws SQLException {
		List<JobOutput> jobOutputs = new ArrayList<>();
		Predicate<JobOutput> jobOutputFilter = jobOutput -> jobOutput.getJobId() != null &&
				jobOutput.getJobId().equals(jobId);
		jobOutputs = getJobOutputList(jobOutputFilter);
		if (jobOutputs.isEmpty() && EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<JobOutputDTO> jOutputDTOList = dbPersistence.filterJobOutputByJobIdList(Arrays.asList(jobId));
			jobOutputs = jOutputDTOList.stream().map(dto -> new JobOutput(dto)).collect(Collectors.toList());
		}
		if (!jobOutputs.isEmpty()) {
			return jobOutputs.get(0);
		}
		return null;
	}
	
	/**
	 * Unlike the output variant, DB mode reads every id from the database and never consults
	 * inputQueue.
	 */
	public static List<JobInput> getJobInputListByJobIdList(List<Integer> jobIdList) throws SQLException{
		if (EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<JobInputDTO> jInputDTOList = dbPersistence.filterJobInputByJobIdList(jobIdList);
			return jInputDTOList.stream().map(dto -> new JobInput(dto)).collect(Collectors.toList());
		} else {
			Predicate<JobInput> jobInputFilter = jobOutput -> jobIdList.contains(jobOutput.getJobId());
			return getJobInputList(jobInputFilter);
		}
	}
	
	/**
	 * Null-safe, so it answers false before Init and after Destroy instead of throwing.
	 */
	public static boolean isJobInputInEBPCache(int jobId) {
		return inputQueue != null && inputQueue.containsKey(jobId);
	}
	
	/**
	 * Cache first, then the database, but only in DB mode. Returns the first match or null.
	 */
	public static JobInput getJobInputByJobId(Integer jobId) throws SQLException {
		List<JobInput> jobInputs = new ArrayList<>();
		Predicate<JobInput> jobInputFilter = jobInput -> jobInput.getJobId() != null &&
				jobInput.getJobId().equals(jobId);
		jobInputs = getJobInputList(jobInputFilter);
		if (jobInputs.isEmpty() && EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<JobInputDTO> jInputDTOList = dbPersistence.filterJobInputByJobIdList(Arrays.asList(jobId));
			jobInputs = jInputDTOList.stream().map(dto -> new JobInput(dto)).collect(Collectors.toList());
		}
		if (!jobInputs.isEmpty()) {
			return jobInputs.get(0);
		}
		return null;
	}
	
	/**
	 * Scans the live outputQueue, which is null before Init and after Destroy, so calls outside
	 * that window throw.
	 */
	public static List<JobOutput> getJobOutputList(Predicate<JobOutput> filter) {
		return outputQueue.values().stream().filter(filter)
				.collect(Collectors.toList());
	}
	
	/**
	 * Same as getJobOutputList but over inputQueue, with the same Init requirement.
	 */
	public static List<JobInput> getJobInputList(Predicate<JobInput> filter) {
		return inputQueue.values().stream().filter(filter)
				.collect(Collectors.toList());
	}
	
	/**
	 * DB mode hands the filter to the database; otherwise the filter's in-memory predicate is
	 * applied to the cached input queue.
	 */
	public static List<JobInput> getJobInputList(JobListFilter jobListFilter) throws SQLException{
		if(EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			List<JobInputDTO> jInputList = dbPersistence.filterJobInputs(jobListFilter);
			return jInputList.stream().map(jiDto -> new JobInput(jiDto)).collect(Collectors.toList());
		}else {
			return inputQueue.values().stream().filter(jobListFilter.getJobInputFilter())
					.collect(Collectors.toList());
		}
	}
	
	/**
	 * Counts with the same split as getJobInputList(JobListFilter), so both agree on which jobs
	 * match in a given mode.
	 */
	public static Long countJobInputList(JobListFilter jobListFilter) throws SQLException{
		if(EBPConfig.isDBObjectStoreEnabled()) {
			JobPersistenceDB dbPersistence = JobPersistenceDB.getInstance();
			return dbPersistence.countJobInputs(jobListFilter);
		}else {
			return inputQueue.values().stream().filter(jobListFilter.getJobInputFilter())
					.count();
		}
	}
	
	/**
	 * Both maps are keyed by job id, so a job's input and output share one key.
	 */
	public static void addJobToQueues(JobInput ji, JobOutput jo) {
		inputQueue.put(ji.getJobId(), ji);
		outputQueue.put(jo.getJobId(), jo);
	}
	
	public static void addToInputQueue(JobInput ji) {
		inputQueue.put(ji.getJobId(), ji);
	}
	
	/**
	 * With copy set, returns a new JobInput built from the cached one rather than the cached
	 * instance. A missing id gives null either way.
	 */
	public static JobInput getJobInputById(Integer jobId, boolean copy){
		if (copy){
			if (inputQueue.get(jobId) == null)
				return null;
			return new JobInput(inputQueue.get(jobId));
		}
		else {
			return inputQueue.get(jobId);
		}
	}

	/**
	 * Output counterpart of getJobInputById, with the same null and copy handling.
	 */
	public static JobOutput getJobOutputById(Integer jobId, boolean copy){
		if (copy){
			if (outputQueue.get(jobId) == null)
				return null;
			return new JobOutput(outputQueue.get(jobId));
		}
		else {
			return outputQueue.get(jobId);
		}
	}

	/**
	 * Requires the id to be queued, since neither lookup is null-checked. The class in the job's
	 * dataset is changed before the class-name field.
	 */
	public static void setJobInputNewClass(Integer jobId,  String newClass){
		inputQueue.get(jobId).changeClassInDataSet(newClass);
		inputQueue.get(jobId).setClassName(newClass);
	}

	/**
	 * Collects the output spool step assigns of every cached output, then filters them.
	 */
	public static List<JobOutput.StepAssign> getStepAssigns(Predicate<JobOutput.StepAssign> filter) {
		return outputQueue.values().stream().flatMap(jo -> jo.getStepAssignsOutPutSpoolFiles().stream()).filter(filter)
				.collect(Collectors.toList());
	}


	/****************************************************************************/
    /****************************************************************************/

	public static ConcurrentHashMap<String, JobGroup> definedJobGroups = null;
	/**
	 * Keyed by class name. defineJobClass(ParmsDict) upper-cases names before storing, and
	 * submitJob looks explicit classes up in upper case.
	 */
	public static ConcurrentHashMap<String, JobClass> definedJobClasses = null;
	/**
	 * Keyed by initiator id; RestoreAll and startInitiator keep runningThreads under the same ids.
	 */
	public static ConcurrentHashMap<Integer, Initiator> runningInitiators = null;
	/**
	 * Job id to queued input. Ids come from acquireUniqueId and are released on purge or on a
	 * failed submit.
	 */
	public static ConcurrentHashMap<Integer, JobInput> inputQueue = null;
	/**
	 * Job id to output. cancelJob and generateJob replace an existing entry with a fresh
	 * JobOutput.
	 */
	public static ConcurrentHashMap<Integer, JobOutput> outputQueue = null;
	/**
	 * Threads kept under initiator or helper ids; reapThreads drops entries whose thread has
	 * ended.
	 */
	public static ConcurrentHashMap<Integer, Thread> runningThreads = null;
	public static ConcurrentHashMap<String, String> standardLabelWithPaths = new ConcurrentHashMap<>();
	/**
	 * Each of the four helpers below is started at most once, in checkForInitiatorHelperThreads.
	 */
	public static InitiatorCleaner cleaner = null;
	public static InitiatorEBPPlexActionPoll actionPoll = null;
	public static InitiatorEBPPlexConfigPoll configPoll = null;
	public static InitiatorNodeHealth nodeHealth = null;
	
	/**
	 * Name of the class marked defaultclass=YES. defineJobClass clears it when that class is
	 * redefined without a defaultclass key.
	 */
	protected static String ebpDefaultClass = null;

	/**
	 * Ids handed out by acquireId in memory mode. Each set records the ids in use so the counter
	 * skips them.
	 */
	public static HashSet<Integer> UniqueIDs = null;
	public static AtomicInteger AtomicID = null;
	public static HashSet<Integer> InitiatorUniqueIDs = null;
	public static AtomicInteger InitiatorAtomicID = null;

	/**
	 * Receives the short form of every console message that log hands to the ring-buffer step.
	 */
	private static EBPConsoleMessageLogger ebpConsoleLogger = new EBPConsoleMessageLogger();

	/**
	 * Name of the java.util.logging logger in use for a "log" spool setting; a new name makes log
	 * fetch a new logger.
	 */
	private static String ConsoleLogName = null;
	private static Logger ConsoleLogger = null;
	/**
	 * Command line of the running spooler process; a changed spool setting starts a new process.
	 */
	private static String ConsoleSpoolerCommand = null;
	private static Process ConsoleSpoolerProcess = null;
	private static PrintStream ConsoleSpoolerPrintStream = null;
	/**
	 * Date of the currently open hold-mode console file. When getDate returns a different date,
	 * the file is closed and a new one opened.
	 */
	private static String Today = null;

	/**
	 * One ring-buffer entry; the level is the last character of the message id.
	 */
	private static class LogRecord {
		public String msgId;
		public String msgDate;
		public String msgLevel;
		public String msgText;

		public LogRecord(String dttm, String msgid, String msg) {
			msgDate = dttm;
			msgId = msgid;
			// Example: "HCI001D" gives level "D".
			msgLevel = msgid.substring(msgid.length() - 1);
			msgText = msg;
		}

		public String toLogStringSimple(){
			return  msgId + " " + msgText;
		}
	}

	/**
	 * Null means recording was never switched on or off: the ring fills once and then stops. True
	 * wraps and overwrites the oldest entry. False stops recording.
	 */
	private static Boolean LoggingOn = null;
	/**
	 * Ring capacity; slots are addressed as the running count modulo this value.
	 */
	private static final int MaxLogLines = 9600;
	/**
	 * Count of records ever stored, not a slot index. It is null before Init, which keeps log from
	 * touching the ring.
	 */
	private static Integer LoggingCurrentLine = null;
	/**
	 * Guards the ring and its counters; the record, stop and play methods also synchronize on the
	 * class.
	 */
	private static final Object LoggingLock = new Object();
	private static LogRecord[] LoggingMessages = null;
	/****************************************************************************/
	/****************************************************************************/

	public static String firstLicCheckErrorMessage = null;

	/****************************************************************************/
	/****************************************************************************/

	public static void Init() {
		// Set first so the console spooler writes its banner lines for everything logged during
		// startup.
		HC_INSIDE_EBP = true;

		/****************************************************************************/
		/****************************************************************************/

		String tzone = EBPConfig.getPropertyString("timezone");
		// A value must be longer than one character to count; otherwise UTC is used. An unknown id
		// falls back to GMT, as TimeZone.getTimeZone does.
		TimeZone tz;

		if ((tzone != null) && (tzone.length() > 1)) {
			tz = TimeZone.getTimeZone(tzone);
		} else {
			tz = TimeZone.getTimeZone("UTC");
		}

		// All three shared formats take the same zone, so timestamps, date-times and file dates
		// agree.
		HC_TS_FORMAT.setTimeZone(tz);
		HC_DT_FORMAT.setTimeZone(tz);
		HC_D_FORMAT.setTimeZone(tz);

		// Both counters start at 10000, the low end of the range acquireId hands out.
		UniqueIDs = new HashSet<>();
		AtomicID = new AtomicInteger(10000);

		InitiatorUniqueIDs = new HashSet<>();
		InitiatorAtomicID = new AtomicInteger(10000);

		// A fresh ring with a count of 0 makes console messages recordable from here on.
		LoggingMessages = new LogRecord[MaxLogLines];
		LoggingCurrentLine = 0;

		/****************************************************************************/
		/****************************************************************************/

		BuildDate = EBPVersionConfig.getPropertyString("builddate");
		BuildVersion = EBPVersionConfig.getPropertyString("buildversion");
		
		// A null build date means the version properties could not be read, so the engine exits.
		if (BuildDate == null) {
			System.out.println("EBP:  Installation incorrect or incomplete - exiting.");
			System.err.println("EBP:  Installation incorrect or incomplete - exiting.");
			System.exit(1);
			throw new RuntimeException("EBP:  Installation incorrect or incomplete - exiting.");
		}
		
		// The unsubstituted placeholder means the build date was never filled in, so both values
		// are read from META-INF/MANIFEST.MF under the home directory. If that file is missing,
		// the placeholder stays as it is.
		if((BuildDate != null) && (BuildDate.equals("${build.date}"))) {
			try {
				
				File manifestFile = new File(getHome() + File.separator + "META-INF" + File.separator + "MANIFEST.MF");
				FileInputStream manifestInputStream = new FileInputStream(manifestFile);
				
				Manifest manifest = new Manifest(manifestInputStream);
				BuildDate = manifest.getMainAttributes().getValue("Build-Date");
				BuildVersion = manifest.getMainAttributes().getValue("Build-Version");
				
				// If either attribute is missing or is the text "null", both are cleared, so the
				// banner shows neither.
				if (!(BuildDate == null || BuildDate.equals("null") || BuildVersion == null || BuildVersion.equals("null"))) {
					EBPConfig.setPropertyString("builddate", BuildDate);
					EBPConfig.setPropertyString("buildversion", BuildVersion);
				} else {
					BuildDate = "";
					BuildVersion = "";
				}
			} catch(FileNotFoundException e) {
				
			} catch(IOException e) {
				
			}
		}

		// A node id is generated once and stored. Later starts reuse it for node matching in
		// RestoreAll and in the plex checks.
		String nodeID = EBPConfig.getNodeID();
		if (nodeID == null) {
			nodeID = UUID.randomUUID().toString();
			EBPConfig.setPropertyString("nodeID", nodeID);
		}

		// Example: a version "1.2" becomes "(v1.2)"; empty values stay empty.
		if (!BuildDate.isEmpty())
			BuildDate = "(" + BuildDate + ")";
		if (!BuildVersion.isEmpty())
			BuildVersion ="(v" + BuildVersion + ")";

		/****************************************************************************/
		/****************************************************************************/

		definedJobClasses = new ConcurrentHashMap<>();
		// All registries are recreated empty, dropping anything a prior run held.
		definedJobGroups = new ConcurrentHashMap<>();
		runningInitiators = new ConcurrentHashMap<>();
		inputQueue = new ConcurrentHashMap<>();
		outputQueue = new ConcurrentHashMap<>();
		runningThreads = new ConcurrentHashMap<>();

		/****************************************************************************/
		/****************************************************************************/

		ConsoleLogger = null;
		// Clears the console routing so the next log call reopens it from the current spool
		// setting.
		ConsoleLogName = null;

		// A spool stream or process left by an earlier Init is closed or ended before the new run
		// starts.
		if (ConsoleSpoolerPrintStream != null) {
			ConsoleSpoolerPrintStream.close();
			ConsoleSpoolerPrintStream = null;
		}

		if (ConsoleSpoolerProcess != null) {
			ConsoleSpoolerProcess.destroy();
			ConsoleSpoolerProcess = null;
		}

		/****************************************************************************/
		/****************************************************************************/

		ReloadConfig();

		// Logged after ReloadConfig, so HC_LOG_LEVEL and the spool setting are already in effect.
		log(true, "HCI000I", BuildVersion);
		log(true, "HCI000D", BuildDate);
		log(true, "HCI001D", "EBP startup");
		// RAC is set up before scheduling, so submits from the startup list can be authorized.
		CheckRAC();

		/****************************************************************************/
		/****************************************************************************/

        firstLicCheckErrorMessage = delink(Scheduler.init());
        
        // A non-null message means the license check in Scheduler.init failed; the message has
        // already gone through delink.
        if (firstLicCheckErrorMessage != null) {
        	log(true, "HCI801S", firstLicCheckErrorMessage);
        	

			// Names the license file that was found, when there is one.
			if (HCILicensing.licenseFileFound != null)
       			log(true, "HCI801S", "License Used: " + HCILicensing.licenseFileFound);

        	// The engine starts in demo mode only when license search paths are known. Otherwise
        	// no persistence, restore or scheduling happens, though the startup list below still
        	// runs.
        	if (HCILicensing.searchPaths != null) {
            	for  (String aPath : HCILicensing.searchPaths) {
        	    	File f = new File(aPath);
        	    	String reason;
        	    	
        	    	// Each path gets the first reason that applies: missing, unreadable,
        	    	// unwritable, or else the license itself was rejected.
        	    	if (!f.exists())
        	    		reason = " (does not exist)";
        	    	else if (!f.canRead())	
        	    		reason = " (is not readable)";
        	    	else if (!f.canWrite())	
        	    		reason = " (is not writable)";
        	    	else
        	    		reason = " (invalid or expired subscription or cloud license used outside of instances managed by https://paas.example)";
        	    	
        	    	log(true, "HCI801S", "License Checked: " + aPath + reason);
            	}
        		
        		// Logged once after the path list, before the demo setup.
        		log(true, "HCI800I");

        		/****************************************************************************/
        		/****************************************************************************/

				EBPPersistent.Init();
				// Demo mode skips RestoreAll and Scheduler.startScheduling, so persisted classes
				// and jobs are not loaded.
				HC_EBP_RUNNING = true;
				// One dictionary serves both calls. It is cleared between them so class limits
				// don't leak into the initiator request.
				final ParmsDict values = new ParmsDict();
				
				// create default class A/JCL for demo
				values.put("class", "A");
				values.put("type", "JCL");
				values.put("maxcputime", "10");
				// Defines class A for JCL with a maximum CPU time of 10.
				defineJobClass(values);
				
				// and create default initiator (not-limited)
				values.clear();
				// Starts one initiator for class A, beginning now and stopping at a fixed time.
				values.put("class", "A");
				values.put("n", "1");
				values.put("startat", getTimestamp(null));
				values.put("stopat", "2063-04-05T22:00:00");
				startInitiator(values);
				
				DemoMode = true;
        	} 
        } else {
			// Normal start: persistence first, then the restore of classes, initiators and queues,
			// then the scheduler.
			EBPPersistent.Init();
			HC_EBP_RUNNING = true;
			
			RestoreAll();
			Scheduler.startScheduling();
        }
        // The startup list runs on its own single thread, so Init returns without waiting for the
        // ten-second sleep in processStartupList.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
            	processStartupList();
            }
        });
	}

	/****************************************************************************/
	/****************************************************************************/

	private static void processStartupList() {
		// Waits ten seconds before reading the list; an interrupt just ends the wait early.
		try {
			TimeUnit.SECONDS.sleep(10);
		} catch (InterruptedException e) {
		}
		File ebpStartupFile = null;
		// Scans datalib.1 to datalib.9 in order and takes the first directory holding a file named
		// EBP.STARTUP.LIST, in any case.
		for(int i=1;i<10;i++) {
			String dlib = EBPConfig.getPropertyString("datalib."+String.valueOf(i));
			if (dlib != null) {
				File dir = new File(dlib);
				if (dir.isDirectory()) {
					for (File f : dir.listFiles()) {
						if ("EBP.STARTUP.LIST".equalsIgnoreCase(f.getName())) {
							ebpStartupFile = f;
							break;
						}
					}
					if (ebpStartupFile != null) break;
				}
			}
		}
		if (ebpStartupFile != null) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(ebpStartupFile));
				String line = null;
				while((line = br.readLine() ) != null) {
					String path = null;
					// A line containing a path separator is used as given. A bare name is looked
					// up next to the list file, by cutting the list's own name off its absolute
					// path.
					if (line.contains("/") || line.contains("\\")) {
						path = "";
					} else {
						path = ebpStartupFile.getAbsolutePath().replaceAll(ebpStartupFile.getName(), "");
					}
					InputStream is = new FileInputStream(new File(path+line));
					// Each entry is submitted as JCL, not held, with an empty class so submitJob
					// chooses a class by job type and time.
					ParmsDict values = new ParmsDict();
					int rc = -1;
					values.put("jobtype", "JCL");
					values.put("hold", "no");
					values.put("class","");
					
					// 0 means queued, with the job id in "job". Codes 201 to 205 are logged with
					// the details submitJob put in the dictionary; other codes are not logged
					// here.
					switch(EBP.submitJob(is,values)) {
					case 0:
						// rc is reused to carry the new job number into the message.
						rc = Integer.parseInt(values.get("job"));
						log(true, "HCI151I", rc, values.get("jobname"));
						break;
					case 201:
						log(true, "HCI706E", values.get("class"));
						break;
					case 202:
						log(true, "HCI722E", values.get("jobtype"), values.get("class"));
						break;
					case 203:
						log(true, "HCI705E", values.get("class"), values.get("jobtype"), values.get("decktype"));
						break;
					case 204:
						log(true, "HCI707E", values.get("jobtype"));
						break;
					case 205:
						log(true, "HCI708E", values.get("message"), values.get("class"));
						break;
					}
				}
				br.close();
			} catch(IOException e) {
				e.printStackTrace();
			}

		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void Destroy() {
		// State is saved while the maps are still intact, before initiators stop and the maps are
		// cleared.
		Scheduler.pleaseStop();
		EBPPlex.Finish();
		EBP.SaveAll();

		HC_EBP_RUNNING = false;

		// Disabled initiators are not waited for.
		for (Initiator anInit : runningInitiators.values()) {
			if (anInit.isInitiatorDisabled()) {
				continue;
			}

			// The initiator is told not to remove itself on stopping, then asked to stop.
			anInit.dontRemoveWhenStopped();
			anInit.pleaseStop();

			// Waits up to 60 polls of 100 ms, about six seconds per initiator. An interrupt ends
			// the wait for that initiator only.
			int count = 60;

			while ((count-- > 0) && !anInit.isStopped()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					count = 0; // don't try again
				}
			}
		}


		// Any thread still alive after the initiator waits, including helper threads, is
		// interrupted.
		for (Thread aThread : runningThreads.values()) {
			if ((aThread != null) && aThread.isAlive()) {
				aThread.interrupt();
			}
		}

		log(true, "HCI001D", "EBP shutdown");
		log(true, "HCI000I", BuildVersion);
		log(true, "HCI000D", BuildDate);

		ConsoleLogger = null;
		ConsoleLogName = null;

		if (ConsoleSpoolerPrintStream != null) {
			ConsoleSpoolerPrintStream.close();
			ConsoleSpoolerPrintStream = null;
		}

		if (ConsoleSpoolerProcess != null) {
			ConsoleSpoolerProcess.destroy();
			ConsoleSpoolerProcess = null;
		}

		// Persistence closes after the final log lines.
		EBPPersistent.Finish();

		// From here on, any method that reads these maps throws until Init runs again.
		definedJobClasses = null;
		definedJobGroups = null;
		runningInitiators = null;
		inputQueue = null;
		outputQueue = null;
		runningThreads = null;
	}

	/****************************************************************************/
	/****************************************************************************/

	@Deprecated
	public static void RestoreAll() {
		JobOutput joObj = null;
		JobClass jcObj = null;
		Initiator initObj = null;
		JobInput jiObj = null;
		JobGroup jgObj = null;

		Object obj = null;

		log(true, "HCI001D", "restoring all classes, jobs, initiators ...");
		// ReInit and restoreAll ready the store; restore() then hands back one record per call
		// until it returns null.
		EBPPersistent.ReInit();

		EBPPersistent.restoreAll();

		String nodeID = EBPConfig.getNodeID();
		// Records are applied in order. Each replaces any entry with the same key, and a record
		// marked removed deletes it, so the latest record for a key wins.
		while ((obj = EBPPersistent.restore()) != null) {
			if (obj instanceof JobClass) {
				jcObj = (JobClass)obj;
				definedJobClasses.remove(jcObj.getClassName());
				if (!jcObj.isRemoved()) {
					definedJobClasses.put(jcObj.getClassName(), jcObj);
					log(true, "HCI001D", "restoring a JobClass '" + jcObj.getClassName() + "'");
				} else {
					log(true, "HCI001D", "forgetting a JobClass '" + jcObj.getClassName() + "'");
				}
			} else if (obj instanceof Initiator) {
				initObj = (Initiator)obj;
				runningInitiators.remove(initObj.getInitiatorId());
				if (!initObj.isRemoved()) {
					// Marks the restored initiator's id as taken so acquireId won't hand it out
					// again.
					reuseUniqueId(initObj);
					runningInitiators.put(initObj.getInitiatorId(), initObj);
					log(true, "HCI001D", "restoring an Initiator '" + initObj.getInitiatorId() + "'");
				} else
					log(true, "HCI001D", "forgetting an Initiator '" + initObj.getInitiatorId() + "'");
			} else if (obj instanceof JobInput) {
				// Only inputs owned by this node are considered; another node's jobs are skipped
				// without a log line.
				boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
				jiObj = (JobInput)obj;
				if(jiObj.getNodeID() != null && jiObj.getNodeID().equals(nodeID)) {
					File jobDatasetFile = new File(jiObj.getJobDatasetPath());
					inputQueue.remove(jiObj.getJobId());
					if (jobDatasetFile.exists()) {
						// A job comes back only if its dataset file exists, it is not removed, and
						// either it has finished or EBPConfig.continueJobsAfterServerRestart() is
						// true. Unfinished jobs are otherwise dropped.
						if (!jiObj.isRemoved() && (jiObj.isJobFinished() || continuePendingJobs)) {
							inputQueue.put(jiObj.getJobId(), jiObj);
							reuseUniqueId(jiObj);
							log(true, "HCI001D", "restoring a JobInput '" + jiObj.getJobId() + "'");
						} else
							log(true, "HCI001D", "forgetting a JobInput '" + jiObj.getJobId() + "'");
					} else
						log(true, "HCI001D", "not restoring JobInput '" + jiObj.getJobId() + "' -- input queue dataset '" + jiObj.getJobDataset() +"' not found");
				}
			} else if (obj instanceof JobGroup) {
				jgObj = (JobGroup)obj;
				definedJobGroups.remove(jgObj.getJobGroupName());
				if (!jgObj.isRemoved()) {
					definedJobGroups.put(jgObj.getJobGroupName(), jgObj);
					log(true, "HCI001D", "restoring a JobGroup '" + jgObj.getJobGroupName() + "'");
				} else
					log(true, "HCI001D", "forgetting a JobGroup '" + jgObj.getJobGroupName() + "'");
			} else if (obj instanceof JobOutput) {
				joObj = (JobOutput)obj;
				// An output comes back only if every message dataset file it lists exists; the
				// first missing one is named in the log.
				String [] allDatasets = joObj.getMsgDatasetPaths();
				boolean allExist = true;
				String oqds = "";

				for (String aDataset : allDatasets) {
					File jobDatasetFile = new File(aDataset);

					if (!jobDatasetFile.exists()) {
						allExist = false;
						oqds = aDataset;
						break;
					}
				}
				outputQueue.remove(joObj.getJobId());
				if (allExist) {
					if (!joObj.isRemoved()) {
						outputQueue.put(joObj.getJobId(), joObj);
						log(true, "HCI001D", "restoring a JobOutput '" + joObj.getJobId() + "'");	
					} else
						log(true, "HCI001D", "forgetting a JobOutput '" + joObj.getJobId() + "'");
				} 
				else
					log(true, "HCI001D", "not restoring JobOutput '" + joObj.getJobId() + "' -- output queue dataset '" + oqds + "' not found");
			} else if (obj instanceof String) {
				// A String stands for a record that could not be rebuilt; it is logged and
				// skipped.
				String brokenObj = (String) obj;
				log(true, "HCI001E", " broken object " + brokenObj);
			}
		}

		// Initiator threads have not started yet at this point, so a job still marked running is
		// put back to queued for them to pick up.
		for (JobInput je : inputQueue.values()) {
			if (je.isRunning()) {
				je.setQueued();
				log(true, "HCI001D", "requeuing a JobInput '" + je.getJobId() + "' that was previously running");
			}
		}
		
		log(true, "HCI001D", "... finished");
		// The file store is rewritten with the cleaned state. Passing true skips the Finish and
		// Init cycle that SaveAll would otherwise run.
		if (!EBPConfig.isDBObjectStoreEnabled())
			SaveAll(true);

		// Each restored initiator gets a new thread registered under its id.
		for (Initiator anInitiator: runningInitiators.values()) {
			Thread th = new Thread(anInitiator);

			runningThreads.put(anInitiator.getInitiatorId(), th);
			th.start();
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void SaveAll() {
		// A normal save, including the persistence restart that SaveAll(false) performs.
		SaveAll(false);
	}

	/**
	 * DB mode only: writes classes, initiators and both queues (but not groups) through each
	 * object's save. It is synchronized so two migrations don't interleave.
	 */
	public static synchronized void migrateFromMemoryToDBObjectStore() {
		if (!EBPConfig.isDBObjectStoreEnabled()) return;
		saveJobClasses();
		saveJobInitiators();
		saveJobInputQueue();
		saveJobOutputQueue();
	}

	/**
	 * Each save failure is logged and the loop moves on to the next entry; a null queue is
	 * skipped.
	 */
	private static void saveJobOutputQueue() {
		if (outputQueue != null) {
			for (JobOutput oe : outputQueue.values()) {
				try {
					oe.save();
					log(true, "HCI001D", "saving a JobOutput '" + oe.getJobId());
				} catch (Exception e) {
					log(true, "HCI001E","Failed saving a JobOutput " + Objects.toString(oe.getJobId(), ""));
				}
			}
		}
	}

	private static void saveJobInputQueue() {
		if (inputQueue != null) {
			for (JobInput je : inputQueue.values()) {
				try {
					je.save();
					log(true, "HCI001D", "saving a JobInput '" + je.getJobId());
				} catch (Exception e) {
					log(true, "HCI001E","Failed saving a JobInput " + Objects.toString(je.getJobId(), ""));
				}
			}
		}
	}

	private static void saveJobClasses() {
		if (definedJobClasses != null) {
			for (JobClass ce : definedJobClasses.values()) {
				try {
					ce.save();
					log(true, "HCI001D", "saving a JobClass '" + ce.getClassName());
				} catch (Exception e) {
					log(true, "HCI001E","Failed saving a JobClass " + Objects.toString(ce.getClassName(), ""));
				}
			}
		}
	}

	private static void saveJobInitiators() {
		if (runningInitiators != null) {
			for (Initiator ie : runningInitiators.values()) {
				// In DB mode removed initiators are not saved; the file store saves them with
				// their removed flag.
				if (ie.isRemoved() && EBPConfig.isDBObjectStoreEnabled()) continue;
				try {
					ie.save();
					log(true, "HCI001D", "saving an Initiator '" + ie.getInitiatorId());
				} catch (Exception e) {
					log(true, "HCI001E","Failed saving an initiator " + Objects.toString(ie.getInitiatorId(), ""));
				}
			}
		}
	}

	/**
	 * Unless called right after a restore, persistence is finished and started again first. In DB
	 * mode nothing more is written; otherwise the order is classes, initiators, inputs, groups,
	 * then outputs.
	 */
	public static void SaveAll(boolean saveAfterRestore) {
		log(true, "HCI001D", "saving all classes, jobs, initiators ...");

		if (!saveAfterRestore) {
			EBPPersistent.Finish();
			EBPPersistent.Init();
		}

		if (EBPConfig.isDBObjectStoreEnabled()) {
			log(true, "HCI001D", "... finished");
			return;
		}

		saveJobClasses();

		saveJobInitiators();

		saveJobInputQueue();

		if (definedJobGroups != null) {
			for (JobGroup jg : definedJobGroups.values()) {
				log(true, "HCI001D", "saving a JobGroup '" + jg.getJobGroupName() + "'");
				jg.save();
			}
		}

		saveJobOutputQueue();

		log(true, "HCI001D", "... finished");
	}

	/****************************************************************************/
	/****************************************************************************/

	private static Properties messageproperties = null;
	private static Locale global_locale = null;
	private static String global_locale_lang = "en";
	private static String global_locale_coun = "US";


	/**
	 * The loaded catalog is cached for the last locale seen. A different locale clears the cache
	 * and recomputes language and country.
	 */
	public static String getLocaleMessage(String name, Locale local_locale) {
		String msg;

		if (!local_locale.equals(global_locale)) {
			global_locale = local_locale;
			global_locale_lang = local_locale.getLanguage();
			global_locale_coun = local_locale.getCountry();

			String config_locale_lang = EBPConfig.getPropertyString("language");
			String config_locale_coun = EBPConfig.getPropertyString("country");

			// When config has both a language and a country that are non-blank, they override the
			// caller's locale.
			if ((config_locale_lang != null) && (config_locale_coun != null) 
					&& (config_locale_lang.trim().length() > 0) && (config_locale_coun.trim().length() > 0)) {
				if (!config_locale_lang.equals(global_locale_lang)
						|| !config_locale_coun.equals(global_locale_coun)) {
					global_locale_lang = config_locale_lang;
					global_locale_coun = config_locale_coun;
				}
			}
			messageproperties = null;
		}

		if (messageproperties == null) {
			messageproperties = new Properties();

			// Search order: ebp_<lang>_<country>.properties, ebp_<lang>.properties and
			// ebp_en_US.properties under home; then ebp_en_US.properties in the working directory,
			// which also sets config to en and US; then ebp_en.properties and ebp.properties under
			// home.
			String work = EBP.getHome();
			try {
				File f = new File(work + File.separator + "ebp_" + global_locale_lang
						+ "_" + global_locale_coun + ".properties");

				if (!f.canRead()) {
					f = new File(work + File.separator + "ebp_" + global_locale_lang + ".properties");
					if (!f.canRead()) {
						f = new File(work + File.separator + "ebp_en_US.properties");
						if (!f.canRead()) { 
							f = new File("ebp_en_US.properties");
							if (f.canRead()) {
								global_locale_lang = "en";
								global_locale_coun = "US";
								EBPConfig.setPropertyString("language", global_locale_lang);
								EBPConfig.setPropertyString("country", global_locale_coun);
							} else {
								// If no file is readable, the $HASP001E text is returned while the
								// empty Properties object created above stays cached. Later
								// lookups for this locale then report the message as missing
								// without searching again.
								f = new File(work + File.separator + "ebp_en.properties");
								if (!f.canRead()) {
									f = new File(work + File.separator + "ebp.properties");
									if (!f.canRead())
										return "$HASP001E [missing " + name + " message file for locale " 
												+ global_locale_coun + "]";
								}
							}
						}
					}
				}

				// The file is loaded, and EBPLogger.setup runs after each successful catalog load.
				messageproperties.load(new FileInputStream(f));
				EBPLogger.setup();
			} catch (IOException e) {
				// A load failure clears the cache and the locale, so the next call searches again.
				messageproperties = null;
				global_locale = null;
				return "$HASP001E [missing " + name + " message file for locale " + global_locale + "_" 
						+ global_locale_coun + "]";
			}
		}
		// Ids map to "msg."-prefixed keys; for example "HCI001D" reads msg.HCI001D. An unknown id
		// yields a $HASP001E placeholder rather than null.
		msg = messageproperties.getProperty("msg." + name);
		if (msg == null)
			return "$HASP001E [missing " + name + " error message or message file]";
		return msg;
	}

	/**
	 * Uses the JVM default locale, so the config language and country settings are the way to pick
	 * another catalog.
	 */
	public static String getMessage(String name) {
		return getLocaleMessage(name, Locale.getDefault());
	}

	/****************************************************************************/
	/****************************************************************************/

	public static class ParmsDict extends ConcurrentHashMap<String,String> {
		private static final long serialVersionUID = -559031586L;

		/**
		 * As a ConcurrentHashMap it rejects null keys and values; get returns null for an absent
		 * key.
		 */
		public ParmsDict() {
		}

		public ParmsDict(ParmsDict attr) {
			super(attr);
		}

		/**
		 * Returns a snapshot list, so callers such as submitJob and RestoreConfig can put into the
		 * map while walking it.
		 */
		public List<String> allKeys() {
			Enumeration<String> iter = keys();
			ArrayList<String> array = new ArrayList<>() ;

			while(iter.hasMoreElements()) {
				array.add(iter.nextElement());
			}

			return array;
		}

		@Override
		public String toString() {
			StringBuilder ret = new StringBuilder();

			ret.append("ParmsDict={\n");
			List<String> sortedKeys = allKeys();
			Collections.sort(sortedKeys);
			for (String key : sortedKeys) {
				String value = get(key);
				ret.append("    " + key + "='" + value + "';\n");
			}
			ret.append("          }");
			return ret.toString();
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	private static boolean printableMsg(String msgid, char msglvl) {
		boolean isPrintable = true;

		switch (msgid.charAt(msgid.length()-1)) {
		case 'D':
			isPrintable = (msglvl == 'D');
			break;

		case 'I':
			isPrintable = (msglvl == 'D')
					|| (msglvl == 'I');
			break;

		case 'W':
			isPrintable = (msglvl == 'D')
					|| (msglvl == 'I')
					|| (msglvl == 'W');
			break;

		case 'E':
			isPrintable = (msglvl == 'D')
					|| (msglvl == 'I')
					|| (msglvl == 'W')
					|| (msglvl == 'E');
			break;

		case 'F':
			isPrintable = true;
			break;
		case 'S':
			isPrintable = true;
			break;
		default:
			isPrintable = true;
			break;
		}

		return isPrintable;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String log(ParmsDict pm, String msgid, Object... elements) {
		// Writes nowhere; the formatted text lands in pm's code and message entries and is
		// returned.
		return log(false, null, pm, HC_LOG_LEVEL, msgid, elements);
	}

	/**
	 * Set by log from the first call that finds it null, so it stays null until some call passes a
	 * stream.
	 */
	public static PrintStream MsgPrintStream = null;

	public static PrintStream msgPrintStream() {
		return MsgPrintStream;
	}

	/**
	 * Stream-only overload: no console routing and no ring buffer.
	 */
	public static String log(PrintStream ps, String msgid, Object... elements) {
		return log(false, ps, null, HC_LOG_LEVEL, msgid, elements);
	}

	public static String log(boolean console, PrintStream ps, String msgid, Object... elements) {
		return log(console, ps, null, HC_LOG_LEVEL, msgid, elements);
	}

	/**
	 * The console overload used throughout; printability is judged against HC_LOG_LEVEL.
	 */
	public static String log(boolean console, String msgid, Object... elements) {
		return log(console, null, null, HC_LOG_LEVEL, msgid, elements);
	}

	/**
	 * Logs a failure with its cause to the console log (HCI001E).
	 */
	public static void logError(String msg, Throwable t) {
		// The throwable's toString is appended after a colon.
		log(true, "HCI001E", new Object[] { msg + ": " + t });
	}

	/**
	 * Logs a comment to standard output and to the daily console log file.
	 * @param elements the values for the comment message
	 */
	public static void logComment(Object... elements) {
		// Every exception is swallowed, so a comment never disturbs its caller.
		try {
			String now = getDateTime();
			String msg;
			
			try {
				msg = String.format(getMessage(COMMENT_MESSAGE_ID), elements);
			}
			catch(Exception e){
				// A message that fails to format is replaced by HCI601E naming the comment id.
				msg = String.format(getMessage("HCI601E"), COMMENT_MESSAGE_ID);
			}
			
			// Written to standard output and to the home directory's daily console file, whatever
			// the console spool setting is.
			System.out.println(now + " +++ " + msg);
			
			String today = getDate();
			StringBuilder fn = new StringBuilder();
			
			fn.append(getHome());
			fn.append(File.separator);
			fn.append("EBP-console-");
			fn.append(today);
			fn.append(".log");
			
			File f = new File(fn.toString());
			
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
				}
			}
			
			// The file is opened in append mode for each comment and closed right after.
			try (PrintStream ps = new PrintStream(new FileOutputStream(fn.toString(), true))) {
				ps.println(now + " " + msg);
			}
		} catch(Exception e) {}
	}

	/**
	 * Formats the catalog message for msgid with elements, then feeds up to four sinks
	 * independently: console routing when console is set and the level passes, the given stream,
	 * the pm dictionary, and the ring buffer. Returns the formatted text.
	 */
	public static String log(boolean console, PrintStream ps, ParmsDict pm, char msglvl, String msgid, Object... elements) {
		String now = getDateTime();

		String msg;

		/*
		 * Determine who is the consumer 
		 */

		if (MsgPrintStream == null) {
			MsgPrintStream = ps;
		}

		try {
			// A format failure, such as fewer elements than the message needs, falls back to
			// HCI601E naming the id.
			msg = String.format(getMessage(msgid), elements);
		} catch (Exception e) {
			msg = String.format(getMessage("HCI601E"), msgid);
		}

		boolean isPrintable = printableMsg(msgid, msglvl);

		if (console && isPrintable) {
			// The spool setting picks one route. none or null closes out the spool; hold writes a
			// daily file; a value starting with log uses java.util.logging; any other non-blank
			// value is a command whose stdin gets the messages. Only when no setting matches does
			// HC_DEBUG print to the terminal.
			String consoleSpooler = JobOutput.getConsoleOutputSpool();

			if ((consoleSpooler != null) 
					&& (consoleSpooler.equalsIgnoreCase("none")
							|| consoleSpooler.equalsIgnoreCase("null"))) {
				// The stream is dropped after a closing line, and Today is reset so a later hold
				// setting opens a fresh file.
				if (ConsoleSpoolerPrintStream != null) {
					if (HC_INSIDE_EBP) {
						ConsoleSpoolerPrintStream.println(now + " " + getMessage("HCI011I"));
					}
					ConsoleSpoolerPrintStream = null;
					Today = null;
				}
			}

			else if ((consoleSpooler != null) && consoleSpooler.equals("hold")) {
				String today = getDate();

				// A date change closes the current file after a closing line, so each file holds
				// one day.
				if ((ConsoleSpoolerPrintStream != null) && !today.equals(Today)) {
					if (HC_INSIDE_EBP) {
						ConsoleSpoolerPrintStream.println(now + " " + getMessage("HCI010I"));
					}
					ConsoleSpoolerPrintStream.close();
					ConsoleSpoolerPrintStream = null;
					Today = null;
				}
				if (ConsoleSpoolerPrintStream == null) {
					// The file is EBP-console-<date>.log under home plus the outputspool setting,
					// or under the working directory when that setting is absent.
					String spooldir = EBPConfig.getPropertyString("outputspool");
					StringBuilder fn = new StringBuilder();

					if (spooldir == null) {
						fn.append(".");
						fn.append(File.separator);
					} else {
						fn.append(getHome());
						fn.append(File.separator);
						fn.append(spooldir);
					}
					fn.append(File.separator);
					fn.append("EBP-console-");
					fn.append(today);
					Today = today;
					fn.append(".log");

					File f = new File(fn.toString());

					if (!f.exists()) {
						try {
							f.createNewFile();
						} catch (IOException e) {
							ConsoleSpoolerPrintStream = null;
						}
					}

					try {
						ConsoleSpoolerPrintStream = new PrintStream(
								new FileOutputStream(fn.toString(), true));
						// When running inside the engine, a freshly opened file starts with the
						// version banner and an opening line.
						if (HC_INSIDE_EBP) {
							ConsoleSpoolerPrintStream.println(now + " " 
									+ String.format(getMessage("HCI000I"), BuildVersion));
							ConsoleSpoolerPrintStream.println(now + " "
									+ getMessage("HCI010I"));
						}
					} catch (FileNotFoundException e) {
						ConsoleSpoolerPrintStream = null;
					}
				}

				if (ConsoleSpoolerPrintStream != null)
					ConsoleSpoolerPrintStream.println(now + " " + msg);

			}

			else if ((consoleSpooler != null) && consoleSpooler.startsWith("log")) {
				// "log" alone uses a logger named EBP, and "log NAME" uses NAME; for example "log
				// batch" logs to the logger called batch. The logger is fetched again only when
				// the name changes.
				String[] logSpec = consoleSpooler.split(" +");

				if (logSpec.length >= 2) {
					if ((ConsoleLogName == null) || !ConsoleLogName.equals(logSpec[1])) {
						ConsoleLogName = logSpec[1];
						ConsoleLogger = Logger.getLogger(ConsoleLogName);
						ConsoleLogger.setLevel(Level.ALL);
					}
				} else {
					if ((ConsoleLogName == null) || !ConsoleLogName.equals("EBP")) {
						ConsoleLogName = "EBP";
						ConsoleLogger = Logger.getLogger(ConsoleLogName);
						ConsoleLogger.setLevel(Level.ALL);
					}
				}

				Level logLevel;

				switch(msgid.charAt(msgid.length()-1)) {
				case 'D': logLevel = Level.FINE; break;
				case 'I': logLevel = Level.INFO; break;
				case 'W': logLevel = Level.WARNING; break;
				case 'E':
				default: logLevel = Level.SEVERE; break;
				}

				if (ConsoleLogger != null)
					ConsoleLogger.log(logLevel, now + " " + msg);
			}

			else if ((consoleSpooler != null) && !consoleSpooler.trim().isEmpty()) {
				// The process starts once and is reused while the setting text stays the same.
				if ((ConsoleSpoolerCommand == null) || !consoleSpooler.equals(ConsoleSpoolerCommand)) {
					try {
						String[] cmdArgs = consoleSpooler.split(" +");
						ArrayList<String> newCmdArgs = new ArrayList<>();
						File stdOutFile = null, stdErrFile = null, stdInFile = null;
						boolean stdOutAppend = false, stdErrAppend = false;

						// Shell-like redirect tokens are taken out of the argument list. <f feeds
						// stdin; >f and >>f send stdout; 2>f and 2>>f send stderr; 2>&1 points
						// stderr at the stdout file chosen so far, so it must follow the stdout
						// token. Example: "cat >>out.txt 2>&1" runs cat with both outputs appended
						// to out.txt.
						for (String anArg : cmdArgs) {
							if (anArg.startsWith("<")) {
								stdInFile = new File(anArg.substring(1));
							}

							else if (anArg.startsWith(">>")) {
								stdOutFile = new File(anArg.substring(2));
								stdOutAppend = true;
							}

							else if (anArg.startsWith(">")) {
								stdOutFile = new File(anArg.substring(1));
							}

							else if (anArg.startsWith("2>&1")) {
								stdErrFile = stdOutFile;
								stdErrAppend = true;
							}

							else if (anArg.startsWith("2>>")) {
								stdErrFile = new File(anArg.substring(3));
								stdErrAppend = true;
							}

							else if (anArg.startsWith("2>")) {
								stdErrFile = new File(anArg.substring(2));
							}

							else {
								newCmdArgs.add(anArg);
							}
						}

						ProcessBuilder pg = new ProcessBuilder(newCmdArgs.toArray(new String[0]));

						if (stdInFile != null)
							pg.redirectInput(stdInFile);
						if (stdOutFile != null) {
							if (stdOutAppend)
								pg.redirectOutput(ProcessBuilder.Redirect.appendTo(stdOutFile));
							else
								pg.redirectOutput(stdOutFile);
						}
						if (stdErrFile != null) {
							if (stdErrAppend)
								pg.redirectError(ProcessBuilder.Redirect.appendTo(stdErrFile));
							else
								pg.redirectError(stdErrFile);
						}

						// Messages are written to the process's standard input.
						ConsoleSpoolerProcess = pg.start();	

						if (ConsoleSpoolerProcess != null) {
							ConsoleSpoolerCommand = consoleSpooler;
							OutputStream os = ConsoleSpoolerProcess.getOutputStream();
							ConsoleSpoolerPrintStream = new PrintStream(os);
						}
						else {
							ConsoleSpoolerPrintStream = null;
						}
					} catch (Exception e) {
						// Any start failure clears the spooler state, so the next console message
						// tries to start the process again.
						ConsoleSpoolerCommand = null;
						ConsoleSpoolerProcess = null;
						ConsoleSpoolerPrintStream = null;
					}
				}
				if (ConsoleSpoolerPrintStream != null) {
					try {
						ConsoleSpoolerPrintStream.println(now + " " + msg);
						// Flushed after each message so the process sees every line at once.
						ConsoleSpoolerPrintStream.flush();
					} catch (Exception e) {
						ConsoleSpoolerCommand = null;
						ConsoleSpoolerProcess = null;
						ConsoleSpoolerPrintStream = null;
					}
				}
			}

			else if (HC_DEBUG) {
				char level = msgid.charAt(msgid.length()-1);

				if ((level == 'D') || (level == 'I'))
					System.out.println(now + " +++ " + msg);
				else
					System.err.println(now + " +++ " + msg);
			}
		}

		// The stream gets every message regardless of level; an empty message prints a blank line.
		if (ps != null) {
			if (!msg.isEmpty())
				ps.println(now + " " + msg);
			else ps.println();
		}

		if (pm != null) {
			String priorCode = pm.get("code");
			String priorMessage = pm.get("message");
			// A repeat of the same id appends to the earlier text; for example, two HCI706E calls
			// leave "first; second". A different id replaces both entries.
			if (msgid.equals(priorCode) && (priorMessage != null))
				pm.put("message", priorMessage + "; " + msg);
			else {
				pm.put("code", msgid);
				pm.put("message", msg);
			}
		}

		// Only console messages that pass the level are recorded, and only after Init has set the
		// line counter.
		if (console && isPrintable && (LoggingCurrentLine != null)) {
			synchronized(LoggingLock) {
				LogRecord logRec = new LogRecord(now, msgid, msg);
				// With LoggingOn null the ring fills once and then stops; with true it wraps; with
				// false nothing is stored. ebpConsoleLogger receives the message in all three
				// cases.
				if (((LoggingOn == null) && (LoggingCurrentLine < MaxLogLines))
						|| ((LoggingOn != null) && LoggingOn)) {

					// Example: with 9600 slots, record number 9600 goes to slot 0, overwriting
					// record 0.
					LoggingMessages[LoggingCurrentLine++ % MaxLogLines] = logRec;
				}
				ebpConsoleLogger.logConsoleMessage(logRec.toLogStringSimple());
			}
		}

		return msg;
	}

	private static String escape(String in) {
		// & is replaced first so the entities added for < and > are not escaped again; for example
		// "a<b" becomes "a&lt;b".
		return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static synchronized void logrecord() {
		synchronized(LoggingLock) {
			// A second start clears the ring and the count. The first start after Init keeps
			// whatever was recorded so far.
			if (LoggingOn != null) {
				LoggingMessages = new LogRecord[MaxLogLines];
				LoggingCurrentLine = 0;
			}

			LoggingOn = true;
		}
	}

	public static synchronized void logstop() {
		synchronized(LoggingLock) {
			// Stops recording; log still passes messages to ebpConsoleLogger.
			LoggingOn = false;
		}
	}
	
	/**
	 * Fills values with records from fromLine on, split into display lines, and returns the next
	 * record number to ask for, so a caller can poll by passing the result back.
	 */
	public static synchronized Integer logplay(ParmsDict values, Integer fromLine) {
		synchronized(LoggingLock) {


			// A start older than the oldest retained record is moved up; for example, a count of
			// 10000 and a fromLine of 0 start at 400.
			if (fromLine < (LoggingCurrentLine - MaxLogLines)) {
				fromLine = (LoggingCurrentLine - MaxLogLines);
			}

			int i = 1;
			int beg, end;

			while(fromLine < LoggingCurrentLine) {
				beg = 0;

				String msg = LoggingMessages[fromLine % MaxLogLines].msgText;

				while(beg < msg.length()) {
					end = msg.length();

					// Long messages are cut into chunks of at most 90 characters, breaking at the
					// last space or hyphen found scanning back from position beg+90. With none,
					// the cut falls at exactly 90. The break character starts the next chunk.
					if ((end - beg) > 90) {
						for (end = beg + 90; beg < end; end--)							
							if (msg.charAt(end) == ' ' || msg.charAt(end) == '-')
								break;

						if (end == beg)
							end = beg + 90;
					}

					// Keys run line.01, line.02 and so on across all records in this call, each
					// with .number, .msgid, .date and .level entries.
					String lineno = String.format("line.%02d", i);

					values.put(lineno, escape(msg.substring(beg, end)));
					values.put(lineno + ".number", "" + fromLine);

					// Only a message's first chunk shows its id; continuation chunks show dots.
					if (beg == 0)
						values.put(lineno + ".msgid", LoggingMessages[fromLine % MaxLogLines].msgId);
					else
						values.put(lineno + ".msgid", ".......");

					values.put(lineno + ".date", LoggingMessages[fromLine % MaxLogLines].msgDate);
					values.put(lineno + ".level", LoggingMessages[fromLine % MaxLogLines].msgLevel);

					beg = end;
					i++;
				}
				fromLine++;
			}
			return fromLine;
		}
	}

	public static void logrestart() {
		// Stopping and then recording clears the ring, since recording has been switched before,
		// and the banner becomes its first content.
		synchronized(EBP.class) {
			logstop();
			logrecord();
			log(true, "HCI000I", BuildVersion);
			log(true, "HCI000D", BuildDate);
			log(true, "HCI001D", "EBP Restart");
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	private static int DynamTemp = 0;

	/**
	 * Placeholder substitution. "===" and "@==" become cpu then partition, "==@" becomes partition
	 * then cpu, "CPU--" becomes "CPU-" plus cpu, and any remaining "==" becomes the job class's
	 * partition name. The three-character forms go first so "==" doesn't consume them. Example
	 * with cpu "1" and partition "P": "X.===" gives "X.1P".
	 */
	public static String replaceDynam(String dynamd, String jobclass) {
		if (dynamd.contains("==") 
				|| dynamd.contains("@")
				|| dynamd.contains("CPU--")) {
			String dynam_cpu = EBPConfig.getPropertyString("parmlib.dynamcpu");
			String dynam_partition = EBPConfig.getPropertyString("parmlib.dynampartition");

			if (dynam_cpu == null)
				dynam_cpu = "";

			if (dynam_partition == null)
				dynam_partition = "";

			dynamd = dynamd.replace("===", dynam_cpu + dynam_partition)
					.replace("@==", dynam_cpu + dynam_partition)
					.replace("==@", dynam_partition + dynam_cpu)
					.replace("CPU--", "CPU-" + dynam_cpu);
			// The class lookup happens only when one of the markers is present, so an unknown
			// class throws only then.
			String partionName = getDynamicPartitionForClass(jobclass);
			dynamd = dynamd.replace("==", partionName);
		}

		// Each string containing "##" takes the next counter value as two letters: 0 gives AA, 1
		// gives AB, 27 gives BB. The pair repeats after 676 values.
		if (dynamd.contains("##")) {
			int dynam_int = DynamTemp++;
			dynamd = dynamd.replace("##",
					"" + (char)(0x41 + ((dynam_int / 26) % 26))
					+ (char)(0x41 + (dynam_int % 26)));
		}

		return dynamd;
	}

	public static String getDynamicPartitionForClass(String jobClass) {
		try {
			// Optional.of throws on an unknown class and trim throws on a null partition name;
			// both surface as IllegalArgumentException.
			return Optional.of(definedJobClasses.get(jobClass)).map(jc -> jc.getPartitionName().trim()).orElse("");
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Job class has undefined partionName");
		}
	}
	
	/****************************************************************************/
	/****************************************************************************/

	private static final SimpleDateFormat HC_TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * A null date means now. The format object is shared, so every use locks it, as
	 * SimpleDateFormat is not thread-safe.
	 */
	public static String getTimestamp(Date theDate) {
		if (theDate == null)
			theDate = new Date();
		synchronized (HC_TS_FORMAT) { return HC_TS_FORMAT.format(theDate); }
	}

	/**
	 * Parses the yyyy-MM-dd'T'HH:mm:ss form in the configured zone; text that doesn't parse gives
	 * null.
	 */
	public static Date parseTimestamp(String theDateStr) {
		try {
			synchronized (HC_TS_FORMAT) { return HC_TS_FORMAT.parse(theDateStr); }
		} catch(ParseException e) {
			return null;
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	private static final SimpleDateFormat HC_DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String getDateTime() {
		return getDateTime(null);
	}

	public static Date getDateTimeRightNow() {
		return new Date();
	}	

	/**
	 * Space-separated form used for log lines, in the configured zone.
	 */
	public static String getDateTime(Date theDate) {
		if (theDate == null)
			theDate = new Date();
		synchronized (HC_DT_FORMAT) { return HC_DT_FORMAT.format(theDate); }
	}

	/****************************************************************************/
	/****************************************************************************/

	private static final SimpleDateFormat HC_D_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Today's date in the configured zone; it names the daily console files.
	 */
	public static String getDate() {
		synchronized (HC_D_FORMAT) { return HC_D_FORMAT.format(new Date()); }
	}

	/**
	 * Parses the space-separated form; unparsable text gives null.
	 */
	public static Date parseDateTime(String theDateStr) {
		try {
			synchronized (HC_DT_FORMAT) { return HC_DT_FORMAT.parse(theDateStr); }
		} catch(ParseException e) {
			return null;
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String findDirectoryOf(String name, String dir) {
		// Depth-first search for the directory that directly holds an entry named name. Entries
		// are checked in listing order and subdirectories are searched as they are met, so a
		// deeper match early in the listing wins over a shallower one later.
		String directory;

		try {
			directory = new File(dir).getCanonicalPath();
		} catch (IOException e) {
			return null;
		}

		for (File aFileOrDir : new File(directory).listFiles()) {
			if (aFileOrDir.getName().equals(name))
				return directory;

			if (aFileOrDir.isDirectory()) {
				String found;

				try {
					found = findDirectoryOf(name, aFileOrDir.getCanonicalPath());
				} catch (IOException e) {
					found = null;
				}

				if (found != null)
					return found;
			}
		}

		return null;
	}

	/****************************************************************************/
	/****************************************************************************/

	private static String LastHome = null;

	/**
	 * Computed once and cached.
	 */
	public static String getHome() {
		if (LastHome == null) {
			String oldHome = "";
			Class<?> ebpClass = EBP.class;

			if (ebpClass != null) {
				ProtectionDomain pd = ebpClass.getProtectionDomain();

				if (pd != null) {
					CodeSource cs = pd.getCodeSource();

					if (cs != null) {
						URL l = cs.getLocation();

						if (l != null) {											
							// Starts from the class's code source path and strips the class-file
							// and WEB-INF/classes parts; for example "/srv/app/WEB-INF/classes/"
							// becomes "/srv/app/". %20 and %23 are turned back into a space and #.
							LastHome = l.getPath();
							LastHome = LastHome
									.replaceFirst("/com/welbenex/ebp/EBP.class/?","")
									.replaceFirst("/WEB-INF/classes","")
									.replaceAll("%20", " ")
									.replaceAll("%23", "#");
							oldHome = LastHome + "' or '";

						}
					}
				}
			}

			// That location counts only if ebp.properties is there. Otherwise the working
			// directory tree is searched for job_input_queue, and failing that the working
			// directory itself is used.
			if ((LastHome == null) || !(new File(LastHome + File.separator + "ebp.properties").exists())) {
				LastHome = findDirectoryOf("job_input_queue", ".");

				if (LastHome == null) {
					try {
						LastHome = new File(".").getCanonicalPath();
						System.err.println("EBP:  Cannot find EBP home anywhere under either '" + oldHome + LastHome + "'");
					} catch (IOException e) {
						System.err.println("EBP:  Cannot determine EBP home directory");
					}
				}
			}

			if (LastHome == null)
				LastHome = ".";
			else {
				// The result is canonicalized; if that fails, the uncanonical path is kept.
				File f = new File(LastHome);
				try {
					LastHome = f.getCanonicalPath();
				} catch (IOException e) {

				}
			}
		}

		return LastHome;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void ReloadConfig() {
		String msgs;
		String err;
		String tzstr;
		TimeZone tz;
		
		/****************************************************************************/
		/****************************************************************************/
		
		EBPConfig.resetProperties();

		/****************************************************************************/
		/****************************************************************************/

		// check if we keep temp files...
		String keepTemp = EBPConfig.getPropertyString("keeptempfiles");

		// Reset first so a removed property turns the flag off.
		HC_KEEPTEMP = false;

		if (keepTemp != null)
			HC_KEEPTEMP = keepTemp.equalsIgnoreCase("yes");

		/****************************************************************************/
		/****************************************************************************/

		msgs = EBPConfig.getPropertyString("messages");

		// Without a messages property everything below is skipped, including the time zone,
		// delays, roles and Loaded.
		if (msgs == null)
			return;

		HC_DEBUG = msgs.equalsIgnoreCase("yes");

		err = EBPConfig.getPropertyString("errorlevel");

		if (err == null) {
			HC_LOG_LEVEL = 'W';
		} else {
			// Only the first letter counts; for example "error" gives E and "info" gives I.
			HC_LOG_LEVEL = err.toUpperCase().charAt(0);			
		}

		/****************************************************************************/
		/****************************************************************************/

		tzstr = EBPConfig.getPropertyString("timezone");

		// Same rules as in Init, so a reload can change the zone of all three formats.
		if ((tzstr != null) && (tzstr.length() > 1)) {
			tz = TimeZone.getTimeZone(tzstr);
		} else {
			tz = TimeZone.getTimeZone("UTC");
		}
		HC_DT_FORMAT.setTimeZone(tz);
		HC_TS_FORMAT.setTimeZone(tz);
		HC_D_FORMAT.setTimeZone(tz);

		/****************************************************************************/
		/****************************************************************************/

		NewDSNDir = false;
		// Only the exact text yes turns on lower-case-first ordering in alternativeDSNPaths.
		NewDSNLower = EBPConfig.getPropertyString("newdsnlowercase").equals("yes");
		
		JobOutput.reconfig();
		
		// Classes already defined re-read their configuration; before Init the map is null and
		// this step is skipped.
		if (definedJobClasses != null) {
			for(JobClass ajc : definedJobClasses.values())
				ajc.reconfig();
		}
		
		// Plex setup runs on every reload.
		EBPPlex.Init();

		String str = EBPConfig.getPropertyString("maxjobage");
		
		if (str == null)
			MaxJobAge = 0;
		else {
			try {
				MaxJobAge = Integer.parseInt(str);
			} catch(NumberFormatException e) {
				MaxJobAge = 0;
			}
		}
		
		// Example: "-5" becomes 1 and "abc" becomes 100.
		str = EBPConfig.getPropertyString("jobstepdelay");
		
		if (str == null)
			JobStepDelay = 100;
		else {
			try {
				JobStepDelay = Integer.parseInt(str);
				if (JobStepDelay <= 0)
					JobStepDelay = 1;
			} catch(NumberFormatException e) {
				JobStepDelay = 100;
			}
		}
		
		str = EBPConfig.getPropertyString("jobdelay");
		
		if (str == null)
			JobDelay = 10000;
		else {
			try {
				JobDelay = Integer.parseInt(str);
				if (JobDelay <= 0)
					JobDelay = 1;
			} catch(NumberFormatException e) {
				JobDelay = 10000;
			}
		}
		
		str = EBPConfig.getPropertyString("initiatordelay");
		
		if (str == null)
			InitiatorDelay = 30000;
		else {
			try {
				InitiatorDelay = Integer.parseInt(str);
				if (InitiatorDelay <= 0)
					InitiatorDelay = 1;
			} catch(NumberFormatException e) {
				InitiatorDelay = 30000;
			}
		}

		str = EBPConfig.getPropertyString("userrole");
		
		if ((str == null) || str.isEmpty())
			USERROLE = "EBP-user";
		else 
			USERROLE = str;

		str = EBPConfig.getPropertyString("adminrole");
		
		if ((str == null) || str.isEmpty())
			ADMINROLE = "EBP-admin";
		else 
			ADMINROLE = str;
		
		// Runs last, after the engine's own settings are in place.
		JCLJobInterpreter.reloadConfig();
		
		Loaded = true;
	}
	
	public static Initiator getInitiatorById(int initiatorId) {
		return runningInitiators.get(initiatorId);
	}
	
	/**
	 * Returns the live values view, not a copy, so later changes to the map show through. An empty
	 * or missing map gives an empty list.
	 */
	public static Collection<Initiator> getAllInitiators() {
		if ((runningInitiators == null) || runningInitiators.isEmpty())
			return Collections.emptyList();

		return runningInitiators.values();
	}

	/****************************************************************************/
	/****************************************************************************/

	public static boolean CheckRAC() {
		// Returns true only when a RAC is on after the call.
		boolean RC = false;
		
		if ((OurRAC != null) && OurRAC.IsRACon()) {
			RC = true;
		} else {
			Properties racOnly = new Properties();
			
			// Only properties matching the ebp.rac. prefix are handed to the factory and to Setup;
			// rac.class, rac.classpath and rac.connectionurl are read from them.
			racOnly.putAll(EBPConfig.getPropertiesMatching("ebp.rac."));
			
			// On the first call the RAC is built through RACFactory. A null result disables RAC,
			// with a message that depends on whether a class was named.
			if (OurRAC == null) {
				OurRAC = RACFactory.getRAC(racOnly.getProperty("rac.class"),
						racOnly.getProperty("rac.classpath"));

				if (OurRAC == null)	{
					if (racOnly.getProperty("rac.class") != null) {
						log(true, "HCI838E", "RAC module '" + racOnly.getProperty("rac.class") 
						+ "' could not be found, Resource Access Control disabled");
						RC = false;
					} else {
						log(true, "HCI836I", "RAC libraries unavailable, RAC disabled");
						RC = false;
					}
				} else {
					// OurRAC keeps the built instance even when Setup fails. The message says
					// whether the class, the servers or the missing configuration was the cause.
					RC = OurRAC.Setup(racOnly);
					
					if (!RC) {
						String racClassProp = racOnly.getProperty("rac.class");
						String racConnProp = racOnly.getProperty("rac.connectionurl");
						
						if ((racClassProp != null) && !racClassProp.isEmpty())
							log(true, "HCI838E", "RAC '" + racOnly.getProperty("rac.class") 
									+ "' failed to setup, Resource Access Control disabled");
						else if ((racConnProp != null) && !racConnProp.isEmpty())
							log(true, "HCI838E", "RAC servers cannot be contacted, Resource Access Control disabled");
						else 
							log(true, "HCI836I", "RAC not configured, Resource Access Control disabled");
						RC = false;
					}
				}
			} else if (!OurRAC.IsRACon()) {
				// Later calls with an instance that is off retry Setup without logging.
				RC = OurRAC.Setup(racOnly);
			} else {
				RC = true;
			}
		}

		return RC;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String replaceN(String str, char oldChar, char newChar, int n, boolean forward) {
		// Replaces the first n occurrences of oldChar when forward is true, or the last n when it
		// is false. Example: "A.B.C" with n 1 gives "A/B.C" forward and "A.B/C" backward. An n of
		// zero or less returns an unchanged copy.
		String newStr = "";

		if (forward) {
			for (int i = 0, stop = str.length(); i < stop; i++) {
				if ((n > 0) && (str.charAt(i) == oldChar)) {
					newStr += newChar;
					n--;
				} else {
					newStr += str.charAt(i);
				}
			}
		} else {
			for (int i = str.length() - 1, stop = -1; i > stop; i--) {
				if ((n > 0) && (str.charAt(i) == oldChar)) {
					newStr = newChar + newStr;
					n--;
				} else {
					newStr = str.charAt(i) + newStr;
				}
			}
		}

		return newStr;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String[] alternativeDSNPaths(String dsn, boolean nodefault) {
		int posn, endposn;

		// A member name in parentheses becomes a path part; for example "LIB(MEM)" becomes
		// "LIB/MEM". A missing closing parenthesis leaves the name alone.
		if ((posn = dsn.indexOf('(')) > 0) {
			endposn = dsn.indexOf(')', posn);
			if (endposn > 0) {
				dsn = dsn.substring(0, posn) + "/" + dsn.substring(posn + 1, endposn);
			}
		}

		int dots = 0;
		int dsnlen = dsn.length();

		for (int i = 0; i < dsnlen; i++) {
			if (dsn.charAt(i) == '.')
				dots++;
		}

		String dsnlc = dsn.toLowerCase();
		int mult;

		// A name with upper-case letters gets each form twice, as written and lower-cased; an
		// all-lower-case name gets one of each.
		if (dsn.equals(dsnlc))
			mult = 1;
		else
			mult = 2;

		// One candidate per dot count (times mult), plus the dotted name itself unless nodefault
		// is set.
		int nalts = dots * mult;

		if (!nodefault)
			nalts += mult;

		String [] alts = new String[nalts];

		// With NewDSNDir, forms replace dots from the front, all dots first and fewer after, and
		// the dotted defaults go at the end.
		if (NewDSNDir) {
			for (int i = 0, j = dots; i < dots; i++, j--) {
				alts[i * mult + (NewDSNLower ? 1 : 0)] = replaceN(dsn, '.', File.separatorChar, j, true);
				if (mult == 2)
					alts[i * mult + (NewDSNLower ? 0 : 1)] = replaceN(dsnlc, '.', File.separatorChar, j, true);
			}

			if (!nodefault) {
				if (NewDSNLower) {
					alts[dots * 2] = dsnlc;
					if (mult == 2)
						alts[dots * 2 + 1] = dsn;
				} else {
					alts[dots * 2 - 1] = dsn;
					if (mult == 2)
						alts[dots * 2] = dsnlc;
				}				
			}
		} else {
			// Default layout. Example with separator '/', NewDSNLower true and "A.B": ["a.b",
			// "a/b", "A/B", "A.B"]. With "A.B.C" the order is a.b.c, a.b/c, A.B/C, a/b/c, A/B/C,
			// A.B.C: forms with fewer separators, replaced from the end, come first, and lower
			// case precedes its original-case twin.
			int offset;

			if (nodefault)
				offset = 1;
			else {
				if (NewDSNLower) {
					alts[0] = dsnlc;
				} else {
					alts[0] = dsn;
				}
				offset = 0;
			}
			
			for (int i = dots; i > 0; i--) {
				alts[i * mult - (NewDSNLower ? 0 : 1) - offset] = replaceN(dsn, '.', File.separatorChar, i, false);
				if (mult == 2)
					alts[i * mult - (NewDSNLower ? 1 : 0) - offset] = replaceN(dsnlc, '.', File.separatorChar, i, false);
			}
			
			if (NewDSNLower && (mult == 2))
				alts[nalts - 1] = dsn;
			else
				alts[nalts - 1] = dsnlc;
		}
		
		return alts;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void main(String[] argv) {
		// Running the class directly only logs that it has to be started as a servlet.
		log(true, "HCI001S", "The Elastic Batch Platform must be invoked as a servlet.");
	}

	/****************************************************************************/
	/****************************************************************************/

	public static boolean defineJobClass(String classname, String classtype, String nodeID) {
		// Defines a class with no limits and an empty partition.
		return defineJobClass(classname, classtype, nodeID, null, null, null, null, null, "");
	}

	public static boolean defineJobClass(String classname, String classtype, String nodeID, Integer maxcputime, Integer maxmemorysize,
			Integer maxnetworksize, Integer maxfilesize, Integer maxwalltime, String partitionName) {
		// In a plex, a request aimed at another node is recorded in the database as a create-class
		// action, nothing changes here, and false is returned.
		if(EBPConfig.isEBPPlexEnabled() && nodeID != null && !Objects.equals(EBPConfig.getNodeID(), nodeID)) {
			JobPersistenceDB db = JobPersistenceDB.getInstance();
			db.insertEBPPlexConfigAction(EBPPlexConfigActionDTO.getCreateClassActionDTO(classname, nodeID));
			return false;
		}
		JobClass found = definedJobClasses.get(classname);

		// An existing class that passes every comparison below is left unsaved, and true is
		// returned.
		if ((found != null) && (found.getMaxCPUTime() == maxcputime)
				&& (found.getMaxMemorySize() == maxmemorysize) && (found.getMaxNetworkSize() == maxnetworksize)
				&& (found.getMaxFileSize() == maxfilesize) && (found.getMaxWallTime() == maxwalltime)
				&& Objects.equals(partitionName, found.getPartitionName()))
			return true;

		// Otherwise the limits are updated and saved on the existing class, or a new class is
		// saved and then registered; false then means the class was written.
		if (found != null) {
			found.setMaxCPUTime(maxcputime);
			found.setMaxMemorySize(maxmemorysize);
			found.setMaxNetworkSize(maxnetworksize);
			found.setMaxFileSize(maxfilesize);
			found.setMaxWallTime(maxwalltime);
			found.setPartitionName(Optional.ofNullable(partitionName).orElse(""));
			found.save();
		} else {
			JobClass aJobClass = new JobClass(classname, classtype, maxcputime, maxmemorysize, maxnetworksize,
					maxfilesize, maxwalltime, Optional.ofNullable(partitionName).orElse(""));

			aJobClass.save();
			definedJobClasses.put(classname, aJobClass);
		}

		return false;
	}

	public static boolean defineJobClass(ParmsDict jobClassAttributes) {
		// class and type are upper-cased. The limits must be numeric, since Integer.parseInt
		// throws on anything else.
		String classname = jobClassAttributes.get("class").toUpperCase();
		String classtype = jobClassAttributes.get("type").toUpperCase();
		String isDefaultclass = jobClassAttributes.get("defaultclass");
		// defaultclass=YES makes this the default class. With no defaultclass key, a class that
		// was the default stops being it; any other value changes nothing.
		if (isDefaultclass != null) {
			if (isDefaultclass.equalsIgnoreCase("YES"))
				ebpDefaultClass = classname;
		} else if (ebpDefaultClass != null && ebpDefaultClass.equalsIgnoreCase(classname))
			ebpDefaultClass = null;

		Integer maxcputime = Optional.ofNullable(jobClassAttributes.get("maxcputime"))
				.map(Integer::parseInt)
				.orElse(null);
		Integer maxmemorysize = Optional.ofNullable(jobClassAttributes.get("maxmemorysize"))
				.map(Integer::parseInt)
				.orElse(null);
		Integer maxnetworksize = Optional.ofNullable(jobClassAttributes.get("maxnetworksize"))
				.map(Integer::parseInt)
				.orElse(null);
		Integer maxfilesize = Optional.ofNullable(jobClassAttributes.get("maxfilesize"))
				.map(Integer::parseInt)
				.orElse(null);
		Integer maxwalltime = Optional.ofNullable(jobClassAttributes.get("maxwalltime"))
				.map(Integer::parseInt)
				.orElse(null);
		String partitionName = Optional.ofNullable(jobClassAttributes.get("partitionname"))
				.map(t -> t.toUpperCase())
				.orElse("");
		// A null node id keeps the call local even in a plex.
		return defineJobClass(classname, classtype, null, maxcputime, maxmemorysize, maxnetworksize, maxfilesize, maxwalltime, partitionName);
	}

	public static String getEbpDefaultClass(){
		return ebpDefaultClass;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void suspendExecution(Initiator anInitiator) {
		// Only initiators with a registered thread are stopped. The call blocks until that thread
		// ends, with no timeout, and then forgets it; an interrupt ends the wait, but the thread
		// entry is still removed.
		Thread th = runningThreads.get(anInitiator.getInitiatorId());
		if (th != null) {
			anInitiator.pleaseStop();
			try {
				th.join();
			} catch (InterruptedException e) {
				/* ignore */
			}
			runningThreads.remove(anInitiator.getInitiatorId());
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static boolean undefineJobClass(ParmsDict jobClassAttributes) {
		String classname = jobClassAttributes.get("class").toUpperCase();
		// The key is "nodeId" here. A request for another plex node is recorded as a stop-class
		// action.
		String nodeID = jobClassAttributes.get("nodeId");
		if(EBPConfig.isEBPPlexEnabled() && nodeID != null && !Objects.equals(EBPConfig.getNodeID(), nodeID)) {
			
			JobPersistenceDB db = JobPersistenceDB.getInstance();
			db.insertEBPPlexConfigAction(EBPPlexConfigActionDTO.getStopClassActionDTO(classname, nodeID));
			return false;
		}
		return undefineJobClass(classname);
	}
	
	/**
	 * An unknown class returns true; otherwise false is returned after the class and its
	 * initiators are gone.
	 */
	public static boolean undefineJobClass(String classname) {
		LinkedList<Integer> listOfIDs = new LinkedList<Integer>();
		JobClass theClass = definedJobClasses.get(classname);

		if (theClass == null)
			return true;

		theClass.nowRemoved();

		for (Initiator anInitiator : runningInitiators.values()) {
			// Initiators serving exactly this class, in any case, are stopped one at a time; an
			// initiator with a comma list of classes does not match.
			if (anInitiator.getClassName().equalsIgnoreCase(classname)) {
				listOfIDs.add(anInitiator.getInitiatorId());
				suspendExecution(anInitiator);
				anInitiator.nowRemoved();
			}
		}

		// JCS classes also lose their permanent assignments.
		if ("JCS".equals(theClass.getJobType()))
			EBPConfig.removeJCSClassPermanentAssign(classname);

		// The stopped initiators leave the map and free their ids only after all of them have been
		// stopped.
		for (Integer anInitId : listOfIDs) {
			runningInitiators.remove(anInitId);
			releaseInitiatorUniqueId(anInitId);
		}

		definedJobClasses.remove(classname);

		return false;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String findAppropriateJobClass(String jobtype, String currentClass) {
		// Returns currentClass only if a class with that exact name exists with the given type
		// (type compared ignoring case); otherwise returns an empty string.
		String bestClass = "";

		for (JobClass ce : definedJobClasses.values()) {
			if (ce.getJobType().equalsIgnoreCase(jobtype) && ce.getClassName().equals(currentClass)) {
				bestClass = currentClass;
				return bestClass;				
			}
		}

		return bestClass;
	}

	/**
	 * Returns the first class whose scheduler id matches, ignoring case. Map order is unspecified,
	 * so with two matches either may come back.
	 */
	public static JobClass findSchedulerJobClass(String schedulerID)
	{
		JobClass ce;
		String ceSchedulerID;
		for (Iterator<JobClass> itr = definedJobClasses.values().iterator(); itr.hasNext();)
		{
			ce = itr.next();
			ceSchedulerID = ce.getSchedulerID();
			if (ceSchedulerID != null && ceSchedulerID.equalsIgnoreCase(schedulerID))
				return ce;
		}

		return null;			
	}

	public static boolean startInitiator(String className, int n, String nodeId, String startat, String stopat) {
		Date stopatDate, startatDate;
		// Defaults: start now, stop five years ahead. A parse failure in either string resets both
		// to these defaults.
		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.YEAR, 5);

		try {
			synchronized (HC_TS_FORMAT) {
				stopatDate = (stopat == null) ? cal.getTime() : HC_TS_FORMAT.parse(stopat);
				startatDate = (startat == null) ? new Date() : HC_TS_FORMAT.parse(startat);
			}
		} catch(Exception e) {
			stopatDate = cal.getTime();
			startatDate = new Date();
		}

		return startInitiator(className, n, nodeId, startatDate, stopatDate);
	}	

	public static boolean startInitiator(String classname, int n, String nodeId, Date startat, Date stopat) {
		// Returns true when any class in the comma list is undefined (names compared exactly).
		// Returns false once the initiators are started or the request has been forwarded to
		// another plex node.
		if(EBPConfig.isEBPPlexEnabled() && nodeId != null && !Objects.equals(EBPConfig.getNodeID(), nodeId)) {
			JobPersistenceDB db = JobPersistenceDB.getInstance();
			db.insertEBPPlexConfigAction(EBPPlexConfigActionDTO.getCreateInitiatorActionDTO(classname, nodeId));
			return false;
		}
		for (String aClass : classname.split(",")) {
			if (definedJobClasses.get(aClass) == null)
				return true;
		}

		// An n of zero starts one initiator.
		if (n == 0) {
			n = 1;
		}

		// Each initiator is saved, quiesced if the system is, and its thread started before it is
		// added to runningInitiators.
		for (int j = 0; j < n; j++) {
			Initiator anInitiator = new Initiator(classname, startat, stopat);
			anInitiator.save();
			if (IsQuiesced)
				anInitiator.quiesce();

			Thread th = new Thread(anInitiator);

			runningThreads.put(anInitiator.getInitiatorId(), th);
			th.start();

			runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
		}

		return false;
	}

	public static boolean startInitiator(ParmsDict initiatorAttributes) {
		// The comma list of classes is upper-cased and each class must exist; otherwise true is
		// returned and nothing starts.
		String classname = initiatorAttributes.get("class").toUpperCase();

		for(String aClass : classname.split(",")) {
			if (definedJobClasses.get(aClass) == null)
				return true;
		}

		int n = 1;

		// A missing or unparsable n gives one initiator.
		try { 
			n = Integer.parseInt(Optional.ofNullable(initiatorAttributes.get("n"))
					.orElse("1"));
		} catch (Exception e) {
			n = 1;
		}

		Date startat, stopat;

		// A missing or unparsable start or stop time falls back to now or to five years ahead,
		// each on its own.
		try {
			synchronized (HC_TS_FORMAT) { startat = HC_TS_FORMAT.parse(initiatorAttributes.get("startat")); }
		} catch (Exception e) {
			startat = new Date();
		}

		try {
			synchronized (HC_TS_FORMAT) { stopat = HC_TS_FORMAT.parse(initiatorAttributes.get("stopat")); }
		} catch (Exception e) {
			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.YEAR, 5);
			stopat = cal.getTime();
		}

		// Collects the new ids as "~id" pairs, returned under "initiators"; for example, n 2 gives
		// "~10001~10002".
		String listOfInitiators = "";

		for (int j = 0; j < n; j++) {
			Initiator anInitiator = new Initiator(classname, startat, stopat);
			anInitiator.save();
			listOfInitiators += "~" + anInitiator.getInitiatorId();

			if (IsQuiesced)
				anInitiator.quiesce();

			Thread th = new Thread(anInitiator);

			runningThreads.put(anInitiator.getInitiatorId(), th);
			th.start();

			runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
		}

		initiatorAttributes.put("initiators", listOfInitiators);

		return false;
	}

	public static boolean stopInitiator(ParmsDict initiatorAttributes) {
		String classname = initiatorAttributes.get("class").toUpperCase();
		// The "0" prefix makes an empty value parse as zero; for example "" gives 0 and "3" gives
		// 3.
		int n = Integer.parseInt("0" + initiatorAttributes.get("n"));
		Integer initid = Integer.parseInt("0" + initiatorAttributes.get("initiator"));

		LinkedList<Integer> listOfIDs = new LinkedList<Integer>();

		// Every listed class must exist; otherwise HCI706E goes into the dictionary and true is
		// returned.
		for(String className : classname.split(",")) {
			if (definedJobClasses.get(className) == null) {
				log(initiatorAttributes, "HCI706E", className);
				return true;
			}
		}
		int oldn = n;

		// an n of zero stops all matching initiators (up to 1000)
		if (n == 0) n = 1000;

		// The first pass takes only initiators not running a job that match either the class (when
		// no initiator id is given) or the given id. Each one taken is marked removed and its
		// thread joined.
		for (Initiator anInitiator : runningInitiators.values()) {
			for(String className : classname.split(",")) {
				if ((!anInitiator.isRunning())
						&& ((initid == 0) && anInitiator.getClassName().equals(className)
								|| anInitiator.getInitiatorId().equals(initid))) {
					anInitiator.nowRemoved();
					suspendExecution(anInitiator);

					listOfIDs.add(anInitiator.getInitiatorId());

					// The break leaves only the class loop; the check after it leaves the
					// initiator loop.
					if (--n == 0)
						break;
				}
			}
			if (n == 0)
				break;
		}

		// If the quota isn't met, the second pass takes busy initiators not already picked, so
		// idle ones go first. Example: n 1 on class A with one busy and one idle initiator stops
		// the idle one.
		if (n > 0)
			for (Initiator anInitiator : runningInitiators.values()) {
				if (listOfIDs.contains(anInitiator.getInitiatorId())) continue;
				for(String className : classname.split(",")) {
					if ((initid == 0) && anInitiator.getClassName().equals(className)
							|| anInitiator.getInitiatorId().equals(initid)) {
						anInitiator.nowRemoved();
						suspendExecution(anInitiator);

						listOfIDs.add(anInitiator.getInitiatorId());

						if (--n == 0)
							break;
					}
				}
				if (n == 0)
					break;
			}

		// If nothing was stopped, an error goes into the dictionary and true is returned.
		if (n == oldn) {
			if (initid != 0)
				log(initiatorAttributes, "HCI711E", classname);
			else
				log(initiatorAttributes, "HCI710E", initid, classname);

			return true;
		}

		String strOfIds = "";

		// Stopped initiators are dropped from the map, their ids freed, and the ids listed as
		// "~id" pairs under "initiators".
		for (Integer anInitId : listOfIDs) {
			strOfIds += "~" + anInitId;

			runningInitiators.remove(anInitId);
			releaseInitiatorUniqueId(anInitId);
		}

		initiatorAttributes.remove("initiator");
		initiatorAttributes.put("initiators", strOfIds);

		return false;
	}

	/**
	 * A local call marks, stops and removes the initiator with this id and returns true; a
	 * forwarded plex request returns false.
	 */
	public static boolean stopInitiator(String classname, int initId, String nodeID) {
		if(EBPConfig.isEBPPlexEnabled() && nodeID != null && !Objects.equals(EBPConfig.getNodeID(), nodeID)) {
			JobPersistenceDB db = JobPersistenceDB.getInstance();
			db.insertEBPPlexConfigAction(EBPPlexConfigActionDTO.getStopInitiatorActionDTO(classname, nodeID));
			return false;
		}

		for (Initiator anInitiator : runningInitiators.values()) {
			if (anInitiator.getInitiatorId().equals(initId)) {
				anInitiator.nowRemoved();
				suspendExecution(anInitiator);
			}
		}

		runningInitiators.remove(initId);

		return true;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void wakeupInitiator(String classname) {
		// Matches by substring, so a call for "A" wakes idle initiators serving "A,B" and also one
		// named "AB".
		for (Initiator anInitiator : runningInitiators.values()) {
			if (anInitiator.isIdling() && anInitiator.getClassName().contains(classname)) {
				anInitiator.pleaseWakeup();
			}
		}
	}

	/**
	 * Synchronized, so each helper is created and started at most once; its thread is kept under
	 * the helper's id.
	 */
	public static synchronized void checkForInitiatorHelperThreads() {
		if(cleaner == null) {
			cleaner = InitiatorCleaner.getInitiatorCleaner();
			Thread th = new Thread(cleaner);
			runningThreads.put(cleaner.getInitiatorId(), th);
			th.start();
		}

		if(actionPoll == null) {
			actionPoll = InitiatorEBPPlexActionPoll.getInitiatorActionPoll();
			Thread th = new Thread(actionPoll);
			runningThreads.put(actionPoll.getInitiatorId(), th);
			th.start();
		}

		if(configPoll == null) {
			configPoll = InitiatorEBPPlexConfigPoll.getEBPPlexConfigPoll();
			Thread th = new Thread(configPoll);
			runningThreads.put(configPoll.getInitiatorId(), th);
			th.start();
		}

		if(nodeHealth == null) {
			nodeHealth = InitiatorNodeHealth.getInitiatorNodeHealth();
			Thread th = new Thread(nodeHealth);
			runningThreads.put(nodeHealth.getInitiatorId(), th);
			th.start();
		}
	}
	/****************************************************************************/
	/****************************************************************************/

	static Boolean protect = false;
	/**
	 * Set to 1970 by the block below, so the first ageJobs call sees it as never scheduled.
	 */
	public static Calendar ageNextCheck = Calendar.getInstance();

	static {
		ageNextCheck.set(Calendar.YEAR, 1970);
	}

	public static void ageJobs() {
		ageJobs(true);
	}
	
	/**
	 * Called with ageCheck false, the daily gate is bypassed and aging runs at once.
	 */
	public static void ageJobs(boolean ageCheck) {
		if (MaxJobAge <= 0)
			return;
		
		// The default start hour is 2; only an all-digit property value replaces it.
		Integer maxJobAgeStartTime = 2;
		String maxJobAgeStartTimeProp = EBPConfig.getPropertyString("maxjobagestarttime");
		if ((maxJobAgeStartTimeProp != null) && maxJobAgeStartTimeProp.matches("\\d+")) {
			maxJobAgeStartTime = Integer.valueOf(maxJobAgeStartTimeProp);
		}

		Calendar longAgo = Calendar.getInstance();
		longAgo.set(Calendar.YEAR, 1971);
		// Reschedules when never set or when the configured hour has changed, to the next HH:00:00
		// today, or tomorrow if that time has passed. Example: hour 2 at 14:30 schedules tomorrow
		// at 02:00.
		if (ageNextCheck.before(longAgo) || (maxJobAgeStartTime != ageNextCheck.get(Calendar.HOUR_OF_DAY))) {
			ageNextCheck = Calendar.getInstance();
			ageNextCheck.set(Calendar.HOUR_OF_DAY, maxJobAgeStartTime);
			ageNextCheck.set(Calendar.MINUTE, 0);
			ageNextCheck.set(Calendar.SECOND, 0);
			if (ageNextCheck.before(Calendar.getInstance())) {
				ageNextCheck.add(Calendar.DATE, 1);
			}
		}

		if (ageCheck) {
			synchronized(ageNextCheck) {
				Calendar now = Calendar.getInstance();
				// Runs only once the scheduled time has passed, then moves it forward by the
				// frequency in days (default 1) times 1440 minutes.
				if (now.after(ageNextCheck)) {
					Integer maxJobAgeFrequencyInDays = 1;
					String maxJobAgeFrequencyInDaysProp = EBPConfig.getPropertyString("maxjobagefrequencyindays");
					if ((maxJobAgeFrequencyInDaysProp != null) && maxJobAgeFrequencyInDaysProp.matches("\\d+")) {
						maxJobAgeFrequencyInDays = Integer.valueOf(maxJobAgeFrequencyInDaysProp);
					}
					ageNextCheck.add(Calendar.MINUTE, 1440 * maxJobAgeFrequencyInDays);
				} else {
					return;
				}
			}
		}



		Calendar threshhold = Calendar.getInstance();

		// Jobs completed more than MaxJobAge minutes ago qualify; for example, 1440 selects jobs
		// finished over a day ago.
		threshhold.add(Calendar.MINUTE, -MaxJobAge);

		int count = 0;

		if (inputQueue != null) {
			// A snapshot copy is walked because purgeJob removes entries from inputQueue.
			HashMap<Integer, JobInput> inputJobs = new HashMap<>(inputQueue);
			for (JobInput anInputJob: inputJobs.values()) {
				if ((anInputJob.getCompletedTimestamp() != null)
						&& anInputJob.getCompletedTimestamp().before(threshhold.getTime())
						&& anInputJob.hasJobEnded()) {
					JobOutput anOutputJob = outputQueue.get(anInputJob.getJobId());

					// The purge removes both the input and its output; the output may be null.
					purgeJob(anInputJob, anOutputJob);
					count++;

					log(true, "HCI169I", anInputJob.getJobId(), anInputJob.getJobName());
				}
			}
		}
		
		if (EBPConfig.isDBObjectStoreEnabled()) {
			// In DB mode, stored input rows older than the threshold are also cleaned; the
			// threshold is passed as epoch milliseconds.
			EBPPersistent.cleanOldJobInputData(threshhold.getTimeInMillis());
			clearJobOutputStepAssigns(); // keeps the JobOutput but clears its step data from memory
		}

		// The file store is rewritten only if something was purged.
		if (count > 0 && !EBPConfig.isDBObjectStoreEnabled())
			SaveAll();
	}

	private static void clearJobOutputStepAssigns() {
		// Does nothing while fewer than 100 inputs are cached.
		if (inputQueue.size() < 100) return;

		// Candidates are ended, not-removed JCS jobs completed before midnight seven days ago.
		int treshholdToCleanDays = 7;
		LocalDate ld = LocalDate.now().minusDays(treshholdToCleanDays);
		Calendar calendarCleaning = Calendar.getInstance();
		calendarCleaning.clear();
		calendarCleaning.set(ld.getYear(), ld.getMonthValue()-1, ld.getDayOfMonth());
		List<JobOutput> jobOutputs = new ArrayList<>();
		for (JobInput anInputJob : inputQueue.values()) {
			if ((anInputJob.getCompletedTimestamp() != null)
					&& anInputJob.getCompletedTimestamp().before(calendarCleaning.getTime())
					&& anInputJob.hasJobEnded()
					&& !anInputJob.isRemoved()
					&& anInputJob.isJCSJob()) {
				JobOutput anOutputJob = outputQueue.get(anInputJob.getJobId());
				jobOutputs.add(anOutputJob);
			}

		}

		if (!jobOutputs.isEmpty()) {
			// Outputs are sorted newest-created first. The 100 newest keep their step data and the
			// rest have it cleared; for example, 130 candidates clears the 30 oldest.
			Comparator<JobOutput> jobOutputCreated = Comparator.comparing(JobOutput::getOutQCreateTimestamp).reversed();
			jobOutputs.sort(jobOutputCreated);
			if (jobOutputs.size() > 100) {
				List<JobOutput> sortedjobOutputs = jobOutputs.subList(100, jobOutputs.size());
				sortedjobOutputs.stream().forEach(jo-> jo.clearStepCache());
			}

		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void quiesceSystem() {
		quiesceSystem(null);
	}

	/**
	 * The flag is set after the initiators are quiesced and the setting is saved; startInitiator
	 * reads it for new initiators.
	 */
	public static void quiesceSystem(String userName) {
		for (Initiator anInitiator : runningInitiators.values())
			anInitiator.quiesce();

		EBPConfig.setPropertyString("quiesced", "yes", userName);
		IsQuiesced = true;
	}

	public static void activateSystem() {
		activateSystem(null);
	}

	public static void activateSystem(String userName) {
		// The flag is cleared before the initiators are activated, so any initiator started
		// meanwhile is not quiesced.
		IsQuiesced = false;
		for (Initiator anInitiator : runningInitiators.values())
			anInitiator.activate();

		EBPConfig.setPropertyString("quiesced", "no", userName);
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void resetSystem() {

		// Tears everything down and reloads from persistence. Scheduling stops first so no new
		// work is released during the reset.
		Scheduler.pleaseStop();

		HashMap<Integer, JobInput> inputJobs = new HashMap<>(inputQueue);
		for (JobInput anInputJob: inputJobs.values()) {
			// Each input is canceled, purged, marked removed and saved. RestoreAll below forgets
			// records carrying that flag, so it does not bring them back.
			cancelJob(anInputJob);
			purgeJob(anInputJob, null);
			anInputJob.nowRemoved();
			anInputJob.save();
		}

		HashMap<Integer, JobOutput> outputJobs = new HashMap<>(outputQueue);
		for (JobOutput anOutputJob: outputJobs.values()) {
			// Outputs are purged and saved as removed in the same way.
			purgeJob(null, anOutputJob);		
			anOutputJob.nowRemoved();
			anOutputJob.save();
		}

		HashMap<Integer, Initiator> allInitiators = new HashMap<>(runningInitiators);
		for (Initiator anInitiator: allInitiators.values()) {
			ParmsDict initiatorAttributes = new ParmsDict();

			initiatorAttributes.put("class", anInitiator.getClassName());
			initiatorAttributes.put("n", "1");
			initiatorAttributes.put("initiator", "" + anInitiator.getInitiatorId());

			// Each initiator is stopped by its own id through the dictionary path.
			stopInitiator(initiatorAttributes);
			anInitiator.nowRemoved();
		}

		HashMap<String, JobClass> allJobClasses = new HashMap<>(definedJobClasses);
		for (JobClass aJobClass: allJobClasses.values()) {
			ParmsDict jobClassAttributes = new ParmsDict();

			jobClassAttributes.put("class", aJobClass.getClassName());

			// Classes and groups are undefined and flagged removed.
			undefineJobClass(jobClassAttributes);
			aJobClass.nowRemoved();
		}

		HashMap<String, JobGroup> allJobGroups = new HashMap<>(definedJobGroups);
		for (JobGroup aJobGroup: allJobGroups.values()) {
			String name = aJobGroup.getJobGroupName();

			undefineJobGroup(name);
			aJobGroup.nowRemoved();
		}

		// Thread keys are copied first, since entries are removed inside the loop.
		Enumeration<Integer> iter = runningThreads.keys();
		ArrayList<Integer> array = new ArrayList<>();

		while(iter.hasMoreElements()) {
			array.add(iter.nextElement());
		}

		for (Integer aThreadID: array) {
			Thread aThread = runningThreads.get(aThreadID);
			aThread.interrupt();
			try {
				// Each thread gets an interrupt and up to one second to end before its entry is
				// dropped.
				aThread.join(1000);
			} catch (InterruptedException e) {
			}
			runningThreads.remove(aThreadID);
		}

		Resource.ReleaseAll();

		if (OurRAC != null)
			OurRAC.TearDown();

		// Restore and rescheduling run on the emptied state. logrestart then clears the ring, and
		// RAC is set up again after TearDown.
		RestoreAll();
		EBPPersistent.restoreAll();
		Scheduler.startScheduling();

		logrestart();
		CheckRAC();
	}

	/****************************************************************************/
	/****************************************************************************/

	private static void undefineJobGroup(String jobGroupName) {
		// Null names are ignored; an unknown name changes nothing.
		if (jobGroupName == null)
			return;

		JobGroup theJobGroup = definedJobGroups.get(jobGroupName);

		if (theJobGroup != null) {
			definedJobGroups.remove(jobGroupName);
			theJobGroup.nowRemoved();
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized JobGroup findJobGroup(String jobGroupName) {
		// Null before Init.
		if (definedJobGroups == null)
			return null;
		return definedJobGroups.get(jobGroupName);
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized LinkedList<JobInput> findJob(String jobName) {
		// Returns null before Init and an empty list when nothing matches; names compare exactly.
		LinkedList<JobInput> list = new LinkedList<>();

		if (inputQueue == null)
			return null;

		for (JobInput aJob : inputQueue.values()) {
			if (jobName.equals(aJob.getJobName()))
				list.add(aJob);
		}

		return list;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static JobInput nextReadyToRunJobSingleInit(Initiator forInitiator) {
		// Same selection as nextReadyToRunJob, but unsynchronized and without the same-name check.
		if (inputQueue == null)
			return null;
		JobInput foundJob = null;

		// Candidates are ready jobs whose class name occurs, ignoring case, inside the initiator's
		// class string. The exact-match loop below then discards substring hits, such as class A
		// for an initiator serving "AB".
		List<JobInput> jobsSortedBySubmitTime = getJobInputList(ji -> ji.isReady() && !ji.getClassName().isEmpty() &&
				forInitiator.getClassName().toLowerCase().contains(ji.getClassName().toLowerCase()));
		// Higher priority first, then earlier submit time.
		Collections.sort(jobsSortedBySubmitTime, new Comparator<JobInput>() {
			@Override
			public int compare(JobInput ji1, JobInput ji2){
				if(ji1.getPriority() > ji2.getPriority()){
					return -1;
				}
				else if(ji1.getPriority() < ji2.getPriority()){
					return 1;
				}
				else if(ji1.getSubmitTimestamp().after(ji2.getSubmitTimestamp())){
					return 1;
				}
				else if(ji1.getSubmitTimestamp().before(ji2.getSubmitTimestamp())){
					return -1;
				}
				return 0;
			}
		});

		// Classes are tried in the order the initiator lists them, and the first class that yields
		// a runnable job wins even if a later class has a higher-priority job. Example: an
		// initiator for "A,B" takes a runnable priority-1 A job over a priority-9 B job.
		for (String aClass: forInitiator.getClassName().split(",")) {
			for (JobInput candidate: jobsSortedBySubmitTime) {
				if (aClass.equals(candidate.getClassName()) &&
						((foundJob == null)
								|| (candidate.getPriority() > foundJob.getPriority())
								|| ((candidate.getPriority() == foundJob.getPriority())
								&& candidate.getSubmitTimestamp().before(foundJob.getSubmitTimestamp())))) {

					// canThisRun decides; a job it refuses is passed over in this call.
					if (JobExecutionEngine.canThisRun(candidate))
						foundJob = candidate;
					else {
						if (!candidate.isScheduledJob())
							candidate.save(); // persist the job's current state
					}
				}
			}

			if (foundJob != null)
				break;
		}

		// The job is marked running before it is returned.
		if (foundJob != null)
			foundJob.setRunning();

		return foundJob;
	}

	/**
	 * Synchronized, so two initiators calling at once are served one after the other, and the
	 * first marks its job running before the second looks.
	 */
	public static synchronized JobInput nextReadyToRunJob(Initiator forInitiator) {
		if (inputQueue == null)
			return null;

		JobInput foundJob = null;

		List<JobInput> jobsSortedBySubmitTime = getJobInputList(ji -> ji.isReady() && !ji.getClassName().isEmpty() &&
				forInitiator.getClassName().toLowerCase().contains(ji.getClassName().toLowerCase()));
		Collections.sort(jobsSortedBySubmitTime, new Comparator<JobInput>() {
			@Override
			public int compare(JobInput ji1, JobInput ji2){
				if(ji1.getPriority() > ji2.getPriority()){
					return -1;
				}
				else if(ji1.getPriority() < ji2.getPriority()){
					return 1;
				}
				else if(ji1.getSubmitTimestamp().after(ji2.getSubmitTimestamp())){
					return 1;
				}
				else if(ji1.getSubmitTimestamp().before(ji2.getSubmitTimestamp())){
					return -1;
				}
				return 0;
			}
		});

		for (String aClass: forInitiator.getClassName().split(",")) {
			for (JobInput candidate: jobsSortedBySubmitTime) {
				if (aClass.equals(candidate.getClassName())) {
					boolean sameJobNameIsRunning = false;
					// A job waits while another running job has the same name in the same class,
					// and a warning is logged each time it is passed over. Example: a second
					// PAYROLL job in class A stays queued until the first ends.
					List<JobInput> currentlyRunningJobs = getJobInputList(ji-> ji.isRunning()
							&& ji.getJobName().equals(candidate.getJobName())
							&& Objects.equals(candidate.getClassName(), ji.getClassName()));
					for (JobInput anotherJob : currentlyRunningJobs) {
						if (candidate != anotherJob) {
							log(true, "HCI001W", "Same job(" + candidate.getJobName() + "," + candidate.getJobIdString()
									+ ") submitted on the same class(" + anotherJob.getJobMsgClass() + ") running with this job("
									+ anotherJob.getJobName() + "," + anotherJob.getJobIdString()
									+ "). This job(" + candidate.getJobIdString() + ") will be queued");
							sameJobNameIsRunning = true;
							break;
						}
					}

					if (!sameJobNameIsRunning && ((foundJob == null)
							|| (candidate.getPriority() > foundJob.getPriority())
							|| ((candidate.getPriority() == foundJob.getPriority())
							&& candidate.getSubmitTimestamp().before(foundJob.getSubmitTimestamp())))) {

						if (JobExecutionEngine.canThisRun(candidate))
							foundJob = candidate;
						else {
							if (!candidate.isScheduledJob())
								candidate.save(); // persist the job's current state
						}
					}
				}
			}

			if (foundJob != null)
				break;
		}

		if (foundJob != null) {
			foundJob.setRunning();
		}

		return foundJob;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static int submitJob(InputStream jis, ParmsDict dict) {
		// Uses UTF-8, with caller groups resolved later from RAC.
		return submitJob(jis, dict, null);
	}
	
	public static int submitJob(InputStream jis, ParmsDict dict, List<String> groups) {
		return submitJobWithCharset(jis, dict, groups, StandardCharsets.UTF_8);
	}
	
	public static int submitJobWithCharset(InputStream jis, ParmsDict dict, Charset charset) {
		return submitJobWithCharset(jis, dict, null, charset);
	}
	
	/**
	 * An explicit class, owner and name override what the deck says. Owner precedence is jobOwner,
	 * then SYSUID from dict, then the deck's owner, then parmlib.SYSUID.
	 */
	public static int submitJob(InputStream jis, ParmsDict dict, List<String> groups, Charset charset, String jobOwner, String jobClass, String jobName) {
		JobInput newJob = new JobInput(jis, dict.get("type"), charset);

		// An explicit class is flagged so the job knows the class was given rather than read from
		// the deck.
		if((jobClass != null) && !jobClass.isEmpty()) {
			newJob.setClassName(jobClass);
			newJob.hasExplicitClass = true;
		}
		
		if((jobOwner != null) && !jobOwner.isEmpty())
			newJob.setOwnerUser(jobOwner);
		else {
			// SYSUID of the request wins over the owner given in the deck
			String userName = dict.get("SYSUID");
			
			if(userName == null) {
				userName = newJob.getOwnerUser();
				if(userName == null) {
					userName = EBPConfig.getPropertyString("parmlib.SYSUID");
					newJob.setOwnerUser(userName);
				}
			} else
				newJob.setOwnerUser(userName);
		}
	
		if((jobName != null) && !jobName.isEmpty()) {
			// the given name becomes the PWR name of a JCS job that has none
			if(JobType.JCS.name().equalsIgnoreCase(newJob.getJobType()) && (newJob.getJobPWRName() == null)) {
				newJob.setJobPWRName(jobName);
				newJob.setJobName(jobName);
			}
		}
		return submitJob(newJob, dict, groups);
	}
	
	public static int submitJobWithCharset(InputStream jis, ParmsDict dict, List<String> groups, Charset charset) {
		return submitJobWithCharset(jis, dict, groups, charset, null, null);
	}
	
	/**
	 * Restart step names apply only when non-null. JCL name and path come from the dictionary and
	 * may be null.
	 */
	public static int submitJobWithCharset(InputStream jis, ParmsDict dict, List<String> groups, Charset charset, 
			String restartStepName, String restartProcStepName) {
		JobInput newJob = new JobInput(jis, dict.get("type"), charset);

		if(restartStepName != null)
			newJob.setRestartStepName(restartStepName);
		
		if(restartProcStepName != null)
			newJob.setRestartProcStepName(restartProcStepName);
		
		// SYSUID of the request wins over the owner given in the deck
		String userName = dict.get("SYSUID");

		if(userName == null) {
			userName = newJob.getOwnerUser();
			if(userName == null) {
				userName = EBPConfig.getPropertyString("parmlib.SYSUID");
				newJob.setOwnerUser(userName);
			}
		} else
			newJob.setOwnerUser(userName);

		newJob.setJCLName(dict.get("jclName"));
		newJob.setJCLPath(dict.get("jclPath"));
		
		return submitJob(newJob, dict, groups);
	}

	/**
	 * Shared by every submit overload: resolves groups, class and authorization, applies
	 * disposition and symbolics, then saves and queues the job. Returns 0 on success, or a code
	 * naming the step that refused: 215, 206, 204, 201, 202, 203, 207, 205, then 208 after the job
	 * is queued.
	 */
	private static int submitJob(JobInput newJob, ParmsDict dict, List<String> groups) {
		String jobType = newJob.getJobType();
		String jobClassName = newJob.getClassName();
		String userName = newJob.getOwnerUser();
		JobClass theJobClass = null;
		String tmp;

		// With no caller groups and a RAC present, the RAC groups are used, then the deck's
		// groups. If both are null, the job gets parmlib.SYSGID as its only group, while the
		// groups later passed to Authorize stay null. Otherwise the caller's list, possibly null,
		// is set on the job.
		if (groups == null && OurRAC != null) {
			groups = OurRAC.GetGroupsForUser(userName);
			
			if (groups == null) {
				groups = newJob.getOwnerGroups();
				if (groups == null) {
					tmp = EBPConfig.getPropertyString("parmlib.SYSGID");
					if (tmp != null && !tmp.isEmpty()) {
						List<String> lst = new ArrayList<>();
		
						lst.add(tmp);
						newJob.setOwnerGroups(lst);
					}
				}
			} else
				newJob.setOwnerGroups(groups);
		} else 			
			newJob.setOwnerGroups(groups);
		
		// An empty deck class takes the dictionary's class if that is non-empty; any other deck
		// class replaces the dictionary's. Example: deck class B with dict class A ends as B.
		if ((jobClassName != null) && jobClassName.isEmpty()) {
			if ((dict.get("class") != null) && !dict.get("class").isEmpty()) {
				jobClassName = dict.get("class");
				newJob.setClassName(jobClassName);	
			}
		} else {
			dict.remove("class");
			dict.put("class", jobClassName);
		}

		// No id could be acquired, so there is nothing to release.
		if (newJob.getJobId() == null)
			return 215;
		
		// With no class, the job type picks one. A job time of zero or less takes the first class
		// of that type; otherwise the class with the smallest max CPU time not below the job time
		// and under 86400 wins. Example: time 50 with classes of 100, 60 and 30 picks the 60 one.
		if ((jobClassName == null) || jobClassName.isEmpty()) {
			jobType = newJob.getJobType();

			if ((jobType == null) || jobType.isEmpty()) {
				releaseUniqueId(newJob.getJobId());
				return 206;
			}

			Integer jobTime = newJob.getTime();
			Integer bestClassTime = 24 * 60 * 60;

			for (JobClass jcObj : definedJobClasses.values()) {
				if (!jcObj.getJobType().equals(jobType))
					continue;

				if (jobTime <= 0) {
					theJobClass = jcObj;
					break;
				} else if ((jobTime <= jcObj.getMaxCPUTime()) && (bestClassTime > jcObj.getMaxCPUTime())) {
					theJobClass = jcObj;
					bestClassTime = jcObj.getMaxCPUTime();
				}
			}

			// No class of this type fits, so 204 is returned with the type in the dictionary.
			if (theJobClass == null) {
				dict.put("jobtype", jobType);
				releaseUniqueId(newJob.getJobId());
				return 204;
			}

			dict.put("class", theJobClass.getClassName());
			newJob.setClassName(theJobClass.getClassName());
			jobClassName = theJobClass.getClassName();
			
		} else {
			// Explicit classes are looked up upper-cased. Returns 201 if the class is undefined
			// and 202 if it serves another type.
			theJobClass = definedJobClasses.get(jobClassName.toUpperCase());
			if (theJobClass == null) {
				releaseUniqueId(newJob.getJobId());
				return 201;
			}

			if ((jobType != null) && !theJobClass.getJobType().equals(jobType)) {
				dict.put("jobtype", jobType);
				releaseUniqueId(newJob.getJobId());
				return 202;
			}

			// Returns 203 if the deck's type read now differs from jobType; both go into the
			// dictionary.
			if ((jobType != null) && !newJob.getJobType().equals(jobType)) {
				dict.put("jobtype", jobType);
				dict.put("decktype", newJob.getJobType());
				releaseUniqueId(newJob.getJobId());
				return 203;
			}
		}

		if (OurRAC != null)	{
			// Level 1 submit authorization on the class; 207 returns the user name that was
			// refused.
			if (!OurRAC.Authorize(userName, groups, 1, jobClassName, "submit")) {
				dict.put("SYSUID", userName);
				releaseUniqueId(newJob.getJobId());
				return 207;
			}
			
		}
		
		// This owner replaces the earlier one only after authorization, so the RAC check used the
		// earlier owner.
		if ((dict.get(ETP_JOB_SUBMIT_USER)) != null) {
			newJob.setOwnerUser(dict.get(ETP_JOB_SUBMIT_USER));
		}

		// Deck parse errors give 205, with the job's message.
		if (newJob.hasErrors()) {
			dict.put("class", theJobClass.getClassName());
			dict.put("message", newJob.badMessage());
			releaseUniqueId(newJob.getJobId());
			return 205;
		}

		// Only the first matching branch applies: hold or a held deck, then leave, then scan, copy
		// and generate. The last three set the special message classes _, +, - and =, and
		// generate=text changes nothing.
		if ("yes".equalsIgnoreCase(dict.get("hold"))
				|| (newJob.getJobDisposition() == JobInput.Disposition.H))
			newJob.setHeld();
		else if (newJob.getJobDisposition() == JobInput.Disposition.L) {
			newJob.setOnLeave();
		} else if ("yes".equalsIgnoreCase(dict.get("scan")))
			newJob.setJobMsgClass("_");
		else if ("yes".equalsIgnoreCase(dict.get("copy")))
			newJob.setJobMsgClass("+");
		else if ("jcl".equalsIgnoreCase(dict.get("generate")))
			newJob.setJobMsgClass("-");
		else if ("xml".equalsIgnoreCase(dict.get("generate")))
			newJob.setJobMsgClass("=");
		else if ("text".equalsIgnoreCase(dict.get("generate"))) {
		}

		// NB: The class and type information is already in the newJob structure.
		NameValue submitSymbolics = null;

		// All other dictionary keys, including jobtype and any caller extras, are chained into
		// submit symbolics; absent values become empty strings.
		for (String aKey : dict.allKeys()) {
			if (("class".equals(aKey)) || ("hold".equals(aKey)) || ("deck".equals(aKey))
					|| ("scan".equals(aKey)) || ("copy".equals(aKey)) || ("generate".equals(aKey))
					|| ("type".equals(aKey)) || ("message".equals(aKey))
					|| (SYSUID.equals(aKey)) || (SYSGID.equals(aKey)))
				continue;

			NameValue nv = new NameValue(aKey);
			if (dict.get(aKey) != null)
				nv.stringValue = dict.get(aKey);
			else
				nv.stringValue = "";

			if (submitSymbolics == null)
				submitSymbolics = nv;
			else
				submitSymbolics.append(nv);
		}

		newJob.setSubmitParms(submitSymbolics);

		Integer jobIdInt = newJob.getJobId();
		String jobIdStr = "" + jobIdInt;

		// The job is saved before it enters the queue, and the id and name are reported back
		// through the dictionary.
		newJob.save();
		inputQueue.put(jobIdInt, newJob);

		dict.put("job", jobIdStr);
		dict.put("jobname", newJob.getJobName());

		// The job is already saved and queued when 208 is returned. The code only warns that no
		// initiator's class string equals this class exactly, so an initiator serving "A,B" does
		// not count.
		if (runningInitiators.values().stream().filter(i -> dict.get("class").equals(i.getClassName()))
				.findAny().isPresent() == false) {
			dict.put("warning", String.format(getMessage("HCI737E"), dict.get("class")));
			return 208;
		}

		// Idle initiators whose class string contains this class are woken.
		wakeupInitiator(dict.get("class"));

		return 0;
	}
	
	public static int getRandomDelay() {
		Random random = new Random();
		// ints(0, 22) draws 0 to 21, so the result runs from 15 to 330 in steps of 15.
		return (random.ints(0, 22).findFirst().getAsInt()+1) * 15;
	}
	
	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean cancelJob(JobInput theJob) {
		if (theJob.isRunning()) {
			// A running job is handed to the initiator running it, which does the cancel. If no
			// initiator claims it, the job is just marked canceled.
			for (Initiator anInitiator : runningInitiators.values()) {
				if (anInitiator.isRunning() && (anInitiator.getCurrentJob() != null)
						&& anInitiator.getCurrentJob().equals(theJob.getJobId())) {
					anInitiator.pleaseCancel();
					return false;
				}
			}
			theJob.setCanceled();
			return false;
		} else if (theJob.isReady() || theJob.isOnLeave() || theJob.isHeld()) {
			theJob.setCanceled();

			JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());

			outputQueue.put(theJob.getJobId(), jobOutput);

			JobExecutionEngine cancellingJob = new JobExecutionEngine(jobClass, theJob, jobOutput);

			cancellingJob.cancelWithoutRunning();
			return false;
		}

		// A suspended job keeps its existing output. After the engine cancels it, its temp spool
		// directory JOB<id> is deleted.
		if (theJob.isSuspended()) {
			theJob.setCanceled();

			JobClass jobClass = definedJobClasses
					.get(theJob.getClassName());
			JobOutput jobOutput = outputQueue.get(theJob.getJobId());

			JobExecutionEngine cancellingJob = new JobExecutionEngine(
					jobClass, theJob, jobOutput);

			cancellingJob.cancelSuspended();
			String tempSpool = EBPConfig.getPropertyString("tempspool");
			if (tempSpool == null) {
				tempSpool = "temp_spool";
			}
			// A relative tempspool is taken under home; for example "temp_spool" gives
			// <home>/temp_spool/JOB10001. A leading / or a drive letter counts as absolute.
			if (tempSpool.charAt(0) != '/' && tempSpool.charAt(1) != ':') {
				tempSpool = getHome() + File.separator +tempSpool;
			}
			tempSpool = tempSpool+File.separator+"JOB"+theJob.getJobId();
			File tempSpoolDirectory = new File(tempSpool);
			if(tempSpoolDirectory.exists() && tempSpoolDirectory.isDirectory()) {
				rm_rf(tempSpoolDirectory);
			}
			return false;
		}

		// Aborted and terminated jobs get a fresh output and a scan-only abort; only the aborted
		// case changes the job's state first.
		if (theJob.hasAborted()) {
			theJob.setAborted();

			JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());

			outputQueue.put(theJob.getJobId(), jobOutput);

			JobExecutionEngine abortingJob = new JobExecutionEngine(jobClass, theJob, jobOutput);

			abortingJob.abortWithScan();
			return false;
		}

		if (theJob.isTerminated()) {

			JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());
			outputQueue.put(theJob.getJobId(), jobOutput);
			JobExecutionEngine scanOnlyJob = new JobExecutionEngine(jobClass, theJob, jobOutput);
			scanOnlyJob.abortWithScan();
			return false;
		}

		if (theJob.isCanceled())
			return false;

		return true;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean generateJob(JobInput theJob, boolean asJCL) {
		// Only ready jobs are generated: the output entry is replaced and asJCL chooses the form.
		// Returns true otherwise.
		if (theJob.isReady()) {
			JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());

			outputQueue.put(theJob.getJobId(), jobOutput);
			
			JobExecutionEngine regenAs = new JobExecutionEngine(jobClass, theJob, jobOutput);
			
			regenAs.generate(asJCL);
			return false;
		}

		return true;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean purgeJob(int jobId) {
		// Either side may be missing; purgeJob accepts null for both.
		return purgeJob(inputQueue.get(jobId), outputQueue.get(jobId));
	}

	public static synchronized void cancelAndPurgeListOfJobs(List<JobInput> jobs) {
		for(JobInput ji : jobs) {
			// Running or suspended jobs are canceled first, because purgeJob leaves those inputs
			// in place.
			if(ji.isRunning() || ji.isSuspended()) {
				cancelJob(ji);
				ji.setCanceled();
			}
			purgeJob(ji, outputQueue.get(ji.getJobId()));
		}
	}

	public static synchronized boolean purgeJob(JobInput theJobInput, JobOutput theJobOutput) {
		// The output is removed first, even if the input below is refused as running or suspended,
		// so such a job keeps its input but loses its output entry.
		if (theJobOutput != null) {
			theJobOutput.cleanDatasets(false);
			outputQueue.remove(theJobOutput.getJobId());
			theJobOutput.nowRemoved();
		}

		if (theJobInput != null) {
			if (theJobInput.isRunning() || theJobInput.isSuspended())
				return false;
			// Resources are released before the datasets are cleaned and the input leaves the
			// queue.
			Resource.releaseAllResources(theJobInput.getJobId());
			theJobInput.cleanDatasets();
			inputQueue.remove(theJobInput.getJobId());
			theJobInput.nowRemoved();
		}
		// Runs on every call, even when both arguments are null.
		Scheduler.purge();

		if (theJobInput != null)
		{
			// The id is freed last, after which acquireId may hand it out again.
			releaseUniqueId(theJobInput.getJobId());
			DCBDB.removeDcbEntry(theJobInput.getJobId());
		}

		return false;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean checkpointJob(JobInput theJobInput) {
		// A ready job is simply held. A running one is marked checkpointed and its initiator asked
		// to checkpoint. Otherwise true is returned.
		if (theJobInput.isReady()) {
			theJobInput.setHeld();
			return false;
		}

		if (theJobInput.isRunning()) {
			for (Initiator anInitiator : runningInitiators.values())
				if (anInitiator.isRunning() && anInitiator.getCurrentJob() != null
						&& anInitiator.getCurrentJob().equals(theJobInput.getJobId())) {
					theJobInput.setCheckpointed();
					anInitiator.pleaseCheckpoint();
					return false;
				}
		}

		return true;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized void createNewInstanceJob(JobInput jobInput){
		// The copy is queued and saved before it enters the queue.
		JobInput newCopyOfJob = jobInput.createNewJob();
		newCopyOfJob.setQueued();
		newCopyOfJob.save();
		inputQueue.put(newCopyOfJob.getJobId(), newCopyOfJob);
	}

	public static synchronized void createNewInstanceJobLeave(JobInput jobInput){
		// The copy goes on leave and gets its own new dataset before saving.
		JobInput newCopyOfJob = jobInput.createNewJob();
		newCopyOfJob.setOnLeave();
		newCopyOfJob.createNewJobDataSet();
		newCopyOfJob.save();
		inputQueue.put(newCopyOfJob.getJobId(), newCopyOfJob);
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean holdJob(JobInput theJobInput) {
		// Acts on the queued instance with that id, which must exist, not on the argument itself.
		inputQueue.get(theJobInput.getJobId()).setHeld();
		return false;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized boolean restartJob(JobInput theJobInput) {
		// Restarts with disposition D.
		return restartJob(theJobInput, JobInput.Disposition.D);
	}

	public static synchronized boolean restartJob(JobInput theJobInput, JobInput.Disposition newDisposition) {
		// Suspended jobs keep their output; for any other job, the output datasets are cleaned and
		// the entry dropped.
		if (!theJobInput.isSuspended()) {
			JobOutput theJobOutput = outputQueue.get(theJobInput.getJobId());

			if (theJobOutput != null) {
				theJobOutput.cleanDatasets();
				outputQueue.remove(theJobOutput.getJobId());
				theJobOutput.nowRemoved();
			}
		}

		// A JCS job on leave gets a new submit time, so it sorts behind older jobs of equal
		// priority.
		if (theJobInput.isOnLeave() && theJobInput.isJCSJob())
			theJobInput.setSubmitTimestamp(new Date());

		theJobInput.setQueued(newDisposition);

		return false;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static void BackupState(PrintWriter pw) {
		// Writes an XML-like snapshot of classes, initiators, inputs, groups and outputs. Each
		// section is sorted by its type's natural order, and each item's repr is wrapped in its
		// tag.
		pw.println("<state>");
		log(true, "HCI001D", "backing up all classes, jobs, initiators ...");

		List<JobClass> sortedJobClassList = new ArrayList<>(definedJobClasses.values());

		Collections.sort(sortedJobClassList);

		for (JobClass ce : sortedJobClassList) {
			pw.println("<jobclass>");
			pw.println(ce.repr());
			pw.println("</jobclass>");
		}

		List<Initiator> sortedInitiatorList = new ArrayList<>(runningInitiators.values());

		Collections.sort(sortedInitiatorList);

		for (Initiator ie : sortedInitiatorList) {
			pw.println("<initiator>");
			pw.println(ie.repr());
			pw.println("</initiator>");
		}

		List<JobInput> sortedInputQueueList = new ArrayList<>(inputQueue.values());

		Collections.sort(sortedInputQueueList);

		for (JobInput je : sortedInputQueueList) {
			pw.println("<jobinput>");
			pw.println(je.repr());
			pw.println("</jobinput>");
		}

		List<JobGroup> sortedJobGroupQueueList = new ArrayList<>(definedJobGroups.values());

		Collections.sort(sortedJobGroupQueueList);

		for (JobGroup jg : sortedJobGroupQueueList) {
			pw.println("<jobgroup>");
			pw.println(jg.repr(false));
			pw.println("</jobgroup>");
		}

		List<JobOutput> sortedOutputQueueList = new ArrayList<>(outputQueue.values());

		Collections.sort(sortedOutputQueueList);

		for (JobOutput oe : sortedOutputQueueList) {
			pw.println("<joboutput>");
			pw.println(oe.repr(""));
			pw.println("</joboutput>");
		}

		pw.println("</state>");
	}

	/****************************************************************************/
	/****************************************************************************/

	private static boolean isIn(String subject, String[] array) {
		// Prefix match; for example "parmlib.x" matches an entry "parmlib.".
		for (String element : array) {
			if (subject.startsWith(element))
				return true;
		}

		return false;
	}

	/**
	 * Walks the request keys and, for each one, either writes the value, reports sub-keys, or
	 * echoes and writes it. Returns whether any setting was written.
	 */
	public static boolean RestoreConfig(ParmsDict values, String sysuid, String sysgid, String userName) {
		int subKeyIndex;
		int i;
		String configName;
		String configValue;
		String configHelpValue;
		String configHelp;
		boolean somethingChanged = false;
		boolean readWriteable = true;

		// A null sysuid skips the check and allows writes; the admin role is matched as a
		// substring of sysgid.
		if (sysuid != null) {
			// only members of the admin role may change the configuration
			readWriteable =  (sysgid != null && sysgid.contains(EBP.ADMINROLE));
		}

		for (String aKey : values.allKeys()) {
			boolean changeable = true;

			configName = aKey;
			configValue = values.get(configName);

			// An empty value adds the key's help text when there is one. Read-only keys are never
			// written, while a writable key with a non-empty stored value is set to empty.
			if (configValue.length() == 0) {

				configHelp = configName + ".help";
				configHelpValue = EBPConfig.getPropertyString(configHelp);
				if (configHelpValue != null) {
					values.put(configHelp, configHelpValue);
				}

				for (i = 0; i < CONFIG.ReadOnlyConfigs.length; i++) {
					if (configName.equals(CONFIG.ReadOnlyConfigs[i])) {
						if (configName.equals("ebpplexstatus")) {
							configValue = EBPPlex.Status();
						} else {
							configValue = EBPConfig.getPropertyString(configName);
						}
						changeable = false;
						break;
					}
				}

				if (readWriteable && changeable && !configValue.equals(EBPConfig.getPropertyString(configName))
						&& ((EBPConfig.getPropertyString(configName) != null) || (configValue != ""))) {
					// no abort if can't be written...
					EBPConfig.setPropertyString(configName, configValue, userName);
					somethingChanged = true;
				}
			} else if (("query".equals(configValue)) && isIn(configName, CONFIG.SubKeyConfigs)) {
				Set<String> allProps = EBPConfig.getPropertyNames();

				for (String aString : allProps) {
					if (aString.length() > (configName.length() + 4) && aString.startsWith("ebp." + configName)) {
						String subConfigName = aString.substring(4);
						String subConfigValue = EBPConfig.getPropertyString(subConfigName);

						values.put(subConfigName, subConfigValue);
					}
				}

				// pseudo configuration params follow:

				if (configName.startsWith("parmlib.")) {
					if (sysuid != null)
						values.put("parmlib.SYSUID", sysuid);
					if (sysgid != null)
						values.put("parmlib.SYSGID", sysgid);
				}
			} else {					
				// Help is looked up for the part before the first dot; for example "parmlib.x"
				// uses parmlib.help.
				subKeyIndex = configName.indexOf('.');
				if (subKeyIndex > 0) {
					configHelp = configName.substring(0, subKeyIndex);
				} else {
					configHelp = configName;
				}

				configHelp = configHelp + ".help";
				configHelpValue = EBPConfig.getPropertyString(configHelp);

				for (i = 0; i < CONFIG.ReadOnlyConfigs.length; i++) {
					if (configName.equals(CONFIG.ReadOnlyConfigs[i])) {

						// Read-only keys echo their current value: plex status, build values from
						// the version config, and everything else from config.
						if (configName.equals("ebpplexstatus")) {
							configValue = EBPPlex.Status();
						} else if (configName.equals("buildversion")) {
							configValue = EBPVersionConfig.getPropertyString("buildversion");
						} else if (configName.equals("builddate")) {
							configValue = EBPVersionConfig.getPropertyString("builddate");
						} else configValue = EBPConfig.getPropertyString(configName);


						changeable = false;
						break;
					}
				}

				// The echoed value replaces the request value. The trimmed value is what gets
				// written when it differs from the stored one.
				values.remove(configName);
				values.put(configName, configValue);
				if ((configHelpValue != null) && (configHelpValue.length() > 0)) {
					values.put(configHelp, configHelpValue);
				}

				configValue = configValue.trim();

				if (readWriteable && changeable && !configValue.equals(EBPConfig.getPropertyString(configName))) {
					// no abort if can't be written...
					EBPConfig.setPropertyString(configName, configValue, userName);
					somethingChanged = true;
				}
			}
		}

		return somethingChanged;
	}
	
	/****************************************************************************/
	/****************************************************************************/

	public static int RestoreState(BufferedReader br) {
		JobOutput joObj = null;
		JobClass jcObj = null;
		Initiator initObj = null;
		JobInput jiObj = null;
		JobGroup jgObj = null;

		// Restores from a backup reader and returns the number of records read, restored or not.
		// Unlike RestoreAll, records marked removed are skipped instead of deleting current
		// entries, and inputs are taken regardless of node or finished state.
		int count = 0;
		Object obj = null;

		log(true, "HCI001D", "restoring all classes, jobs, initiators ...");
		EBPPersistent.ReInit();
		while ((obj = EBPPersistent.restore(br)) != null) {
			++count;
			if (obj instanceof JobClass) {
				jcObj = (JobClass)obj;
				if (!jcObj.isRemoved()) {
					log(true, "HCI001D", "restoring a JobClass '" + jcObj.getClassName() + "'");

					definedJobClasses.remove(jcObj.getClassName());
					if (!jcObj.isRemoved()) {
						definedJobClasses.put(jcObj.getClassName(), jcObj);
						log(true, "HCI001D", "restoring a JobClass '" + jcObj.getClassName() + "'");
					} else
						log(true, "HCI001D", "forgetting a JobClass '" + jcObj.getClassName() + "'");
				}
			} else if (obj instanceof Initiator) {
				initObj = (Initiator)obj;
				if (!initObj.isRemoved()) {
					runningInitiators.remove(initObj.getInitiatorId());
					if (!initObj.isRemoved()) {
						reuseUniqueId(initObj);
						runningInitiators.put(initObj.getInitiatorId(), initObj);
						log(true, "HCI001D", "restoring an Initiator '" + initObj.getInitiatorId() + "'");
					} else
						log(true, "HCI001D", "forgetting an Initiator '" + initObj.getInitiatorId() + "'");
				}
			} else if (obj instanceof JobInput) {
				jiObj = (JobInput)obj;
				if (!jiObj.isRemoved()) {
					File jobDatasetFile = new File(jiObj.getJobDatasetPath());
					inputQueue.remove(jiObj.getJobId());
					if (jobDatasetFile.exists()) {
						if (!jiObj.isRemoved()) {
							inputQueue.put(jiObj.getJobId(), jiObj);
							reuseUniqueId(jiObj);
							log(true, "HCI001D", "restoring a JobInput '" + jiObj.getJobId() + "'");
						} else
							log(true, "HCI001D", "forgetting a JobInput '" + jiObj.getJobId() + "'");
					} else
						log(true, "HCI001D", "not restoring JobInput '" + jiObj.getJobId() + "' -- input queue dataset '"
								+ jiObj.getJobDataset() +"' not found");
				}
			} else if (obj instanceof JobGroup) {
				jgObj = (JobGroup)obj;					
				if (!jgObj.isRemoved()) {
					definedJobGroups.remove(jgObj.getJobGroupName());

					if (!jgObj.isRemoved()) {
						definedJobGroups.put(jgObj.getJobGroupName(), jgObj);
						log(true, "HCI001D", "restoring a JobGroup '" + jgObj.getJobGroupName() + "'");
					} else
						log(true, "HCI001D", "forgetting a JobGroup '" + jgObj.getJobGroupName() + "'");
				}
			} else if (obj instanceof JobOutput) {
				joObj = (JobOutput)obj;
				if (!joObj.isRemoved()) {
					String [] allDatasets = joObj.getMsgDatasetPaths();
					boolean allExist = true;
					String oqds = "";

					for (String aDataset : allDatasets) {
						File jobDatasetFile = new File(aDataset);

						if (!jobDatasetFile.exists()) {
							allExist = false;
							oqds = aDataset;
							break;
						}
					}
					outputQueue.remove(joObj.getJobId());
					if (allExist) {
						if (!joObj.isRemoved()) {
							outputQueue.put(joObj.getJobId(), joObj);
							log(true, "HCI001D", "restoring a JobOutput '" + joObj.getJobId() + "'");
						} else
							log(true, "HCI001D", "forgetting a JobOutput '" + joObj.getJobId() + "'");
					} else
						log(true, "HCI001D", "not restoring JobOutput '" + joObj.getJobId() + "' -- output queue dataset '"
								+ oqds + "' not found");
				}
			}
		}
		
		// Jobs still marked running go back to queued.
		for (JobInput je : inputQueue.values()) {
			if (je.isRunning()) {
				je.setQueued();
				log(true, "HCI001D", "requeuing a JobInput '" + je.getJobId() + "' that was previously running");
			}
		}
		log(true, "HCI001D", "... finished");
		SaveAll(true);

		// A thread is started for each initiator now in the map.
		for (Initiator anInitiator: runningInitiators.values()) {
			Thread th = new Thread(anInitiator);
			
			runningThreads.put(anInitiator.getInitiatorId(), th);
			th.start();
		}

		return count;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static JobClass getJobClass(String jc) {
		// Exact-key lookup; no case folding happens here.
		return definedJobClasses.get(jc);
	}

	public static Collection<JobClass> getAllJobClasses() {
		if ((definedJobClasses == null) || definedJobClasses.isEmpty())
			return Collections.emptyList();

		// Returns a copy, unlike getAllInitiators.
		return new ArrayList<>(definedJobClasses.values());
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String[] replaceEnv(String name) {
		String oneValue;
		String value = "";
		char ch;
		int max = name.length();

		// A name written as the other platform's absolute path (a drive letter where the separator
		// is ':', or a leading / where it is ';') gives an empty array.
		if ((((File.pathSeparatorChar == ':') && (max > 3) && (name.charAt(1) == ':')
				&& (name.charAt(2) == '\\') && (((ch = name.toUpperCase().charAt(0)) >= 'A')
						&& (ch <= 'Z')))
				|| ((File.pathSeparatorChar == ';') && (max > 1)
						&& (name.charAt(0) == '/'))))
			return new String[0];
		for (int start = 0, end; start < max; ) {
			if (name.charAt(start) == '$') {
				// $HOME is matched by prefix, so "$HOMEDIR" becomes home followed by DIR.
				if ((max >= (start + 5)) && name.substring(start, start + 5).equals("$HOME")) {
					value += getHome();
					start += 5;
				} else if ((start + 1 < max) && (name.charAt(start + 1) == '{')) {
					end = start + 2 + name.substring(start + 2).indexOf('}');
					oneValue = System.getenv(name.substring(start + 2, end));
					if ((oneValue != null) && !oneValue.isEmpty())
						value += oneValue;
					start = end + 1;
				} else {
					end = start + 1;
					while (end < max
							&& ((name.charAt(end) == '_')
							|| ((name.charAt(end) >= 'a') && (name.charAt(end) <= 'z'))
							|| ((name.charAt(end) >= 'A') && (name.charAt(end) <= 'Z'))
							|| ((name.charAt(end) >= '0') && (name.charAt(end) <= '9'))))
						end++;
					oneValue = System.getenv(name.substring(start + 1, end));
					if ((oneValue != null) && !oneValue.isEmpty())
						value += oneValue;
					start = end;
				}
			} else {
				value += name.substring(start, start + 1);
				start += 1;
			}
		}
		String[] array;

		if (value.contains(File.pathSeparator)) {
			array = value.split(File.pathSeparator);
			// One empty leading element and one empty trailing element are dropped.
			if ((array[0] == null) || array[0].isEmpty()) {
				String[] array2 = new String[array.length - 1];

				for (int i = 1; i < array.length; i++)
					array2[i - 1] = array[i];
				array = array2;
			}
			if ((array[array.length-1] == null) || array[array.length-1].isEmpty()) {
				String[] array2 = new String[array.length - 1];

				for (int i = 0; i < array.length - 1; i++)
					array2[i] = array[i];
				array = array2;
			} 
		} else {
			// With no separator, the expanded text is the single element, possibly empty.
			array = new String[1];
			array[0] = value;
		}

		return array;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized void reapThreads() {
		// Keys are copied first, since entries are removed in the loop; join on an ended thread
		// returns at once.
		Enumeration<Integer> iter = runningThreads.keys();
		ArrayList<Integer> array = new ArrayList<>();

		while(iter.hasMoreElements()) {
			array.add(iter.nextElement());
		}

		for (Integer aJobId : array) {
			Thread aThread = runningThreads.get(aJobId);

			if (!aThread.isAlive()) {
				try {
					aThread.join();
				} catch (InterruptedException e) {
					/* ignore */
				}
				runningThreads.remove(aJobId);
			}
		}
	}

	/****************************************************************************/
	/****************************************************************************/

	public static synchronized Integer acquireInitiatorUniqueId(){
		// DB mode draws from the same sequence as job ids; otherwise ids come from the initiator
		// counter and set.
		if (EBPConfig.isDBObjectStoreEnabled())
			return EBPPersistent.acquireJobUniqueIdFromSequence();
		else
			return acquireId("Initiator", InitiatorAtomicID, InitiatorUniqueIDs);
	}

	public static void reuseUniqueId(Initiator initiator){
		InitiatorUniqueIDs.add(initiator.getInitiatorId());
	}

	public static void releaseInitiatorUniqueId(Integer id){
		InitiatorUniqueIDs.remove(id);
	}

	public static synchronized Integer acquireUniqueId() {
		if (EBPConfig.isDBObjectStoreEnabled())
			return EBPPersistent.acquireJobUniqueIdFromSequence();
		else
			return acquireId("JobInput", AtomicID, UniqueIDs);
	}

	/**
	 * Hands out the lowest free id at or above the counter, within 10000 to 99999, and records it
	 * in idSet; the counter wraps to 10000 once it reaches 99999. Example: set {10000, 10001} with
	 * counter 10000 returns 10002 and leaves the counter there, so the next call finds 10002 taken
	 * and moves on.
	 */
	public static Integer acquireId(String usedBy, AtomicInteger atomicID, HashSet<Integer> idSet){
		if(atomicID.get() >= 99999) atomicID.set(10000);
		int i = atomicID.get();
		while( i <= 99999 ){
			if(idSet.contains(atomicID.get())){
				i = atomicID.incrementAndGet();
			}
			else{
				// Past 99999 every id is in use, so the failure is logged and thrown.
				if(atomicID.get() > 99999){
					log(true, "HCI001E", "EBP:There are no available " + usedBy + " IDs, please clean up the " + usedBy);
					throw new IllegalArgumentException("EBP:There is no available IDs for " + usedBy);
				}
				idSet.add(atomicID.get());
				return atomicID.get();
			}
		}
		return atomicID.get();
	}

	public static void reuseUniqueId(JobInput jobInput){
		// Marks a restored job's id as taken.
		useUniqueId(jobInput.getJobId(), "JobInput", jobInput.persistenceID);
	}

	public static void releaseUniqueId(Integer id){
		// Memory mode only; DB ids come from a sequence and are not tracked here.
		if (!EBPConfig.isDBObjectStoreEnabled())
			UniqueIDs.remove(id);
	}

	private static void useUniqueId(Integer id, String usedBy, long generatedId){
		if (!EBPConfig.isDBObjectStoreEnabled())
			UniqueIDs.add(id);
	}
	
	/****************************************************************************/
	/****************************************************************************/

	public static String shorten(String inMsg) {
		// Drops tokens that start with $, the words JOB and AT, numbers of five or more digits,
		// HH:MM:SS times and YYYY-MM-DD dates; it escapes the rest and joins them with single
		// spaces. Example: "$X1 JOB 12345 started AT 10:00:00" gives "started"; null gives "".
		String outMsg = "";
		String[] tokens = Objects.toString(inMsg, "").split(" +");

		for (String oneToken : tokens) {
			if ((oneToken == null) || (oneToken.isEmpty()) || (oneToken.charAt(0) == '$') || oneToken.equals("JOB")
					|| (oneToken.equals("AT")) || ((oneToken.matches("[0-9]{5,}")))
					|| (oneToken.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}"))
					|| (oneToken.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")))
				continue;
			outMsg += oneToken.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + " "; 
		}

		if (!outMsg.isEmpty())
			outMsg = outMsg.substring(0, outMsg.length() - 1);

		return outMsg;
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String join(String [] s, String delimiter) {
		// No delimiter follows the last element; an empty array gives "".
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < s.length; i++) {
			builder.append(s[i]);

			if (i + 1 != s.length)
				builder.append(delimiter);
		}

		return builder.toString();
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String join(LinkedList<String> sl, String delimiter) {
		// Same as the array join, driven by the iterator's hasNext.
		StringBuilder builder = new StringBuilder();

		for (Iterator<String> sli = sl.iterator(); sli.hasNext();) {
			String s = sli.next();

			builder.append(s);

			if (sli.hasNext())
				builder.append(delimiter);
		}

		return builder.toString();
	}

	/****************************************************************************/
	/****************************************************************************/

	public static String join(String [] s, String prelimiter, String suflimiter) {
		// Wraps every element in prelimiter and suflimiter with nothing between; for example
		// ["a","b"] with "<" and ">" gives "<a><b>". Null gives "".
		if (s == null)
			return "";
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < s.length; i++) {
			builder.append(prelimiter);
			builder.append(s[i]);
			builder.append(suflimiter);
		}

		return builder.toString();
	}

	/****************************************************************************/
	/****************************************************************************/

	/**
	 * Recursive O/S remove files and destroys the directory.
	 * @param ford - the directory/file to operate on
	 */
	public static void rm_rf(File ford) {
	    // Children are deleted before their directory. The boolean results of delete are ignored,
	    // so a failed delete leaves files in place without any signal.
	    if (ford.isDirectory()) {
	        for (File child : ford.listFiles())
	            rm_rf(child);
	    }

	    ford.delete();
	}

	/****************************************************************************/
	/****************************************************************************/
	
	public static String[] shellFileExpand(String cmd, String cwd) {
		// Splits on spaces that have an even number of single quotes after them, so quoted text
		// containing spaces stays one argument.
		LinkedList<String> cmdarglist = new LinkedList<String>();
		String[] cmdarr = cmd.split(" (?=([^']*'[^']*')*[^']*$)");
		int pos, expandcnt;
		String dir, base;
		
		for (String acmdarg : cmdarr) {
			// A bare name uses cwd. A relative directory part longer than one character and
			// without a drive letter is put under cwd.
			if ((pos = acmdarg.lastIndexOf(File.separatorChar)) < 0) {
				dir = cwd;
				base = acmdarg;
			} else {
				dir = acmdarg.substring(0,pos);
				if ((dir.length() > 1) 
						&& (dir.charAt(0) != File.separatorChar)
						&& (dir.charAt(1) != ':'))
					dir = cwd + File.separator + dir;
				base = acmdarg.substring(pos + 1);
			}

			if (dir.contains("*") || dir.contains("+"))
				log(true, "HCI001E", "Implementation restriction:  wildcards not allowed in directory: "
						+ acmdarg);

			// Unquoted names containing *, + or ? are expanded: . becomes literal, * becomes .*
			// and + becomes .+, while ? keeps its regex meaning. Example with cwd holding a.txt
			// and b.txt: "*.txt" gives a.txt and b.txt, bare, since dir is cwd itself; matches in
			// other directories get the directory prefixed.
			if ((base.contains("*") || base.contains("+") || base.contains("?"))
					&& (base.length() > 1) && (base.charAt(0) != '\'') && (base.charAt(base.length() - 1) != '\'')) {
				String basePat = base.replace(".","\\.").replace("*",".*").replace("+",".+");
				File dirFile = new File(dir);
				expandcnt = 0;

				try {
					for (String aFile : dirFile.list()) {
						if (aFile.matches(basePat)) {
							if (dir == cwd)
								cmdarglist.add(aFile);
							else
								cmdarglist.add(dir + File.separator + aFile);
							expandcnt++;
						}
					}
				} catch(SecurityException e) {
					
				}

				// With no match, the original argument is kept.
				if (expandcnt == 0)
					cmdarglist.add(acmdarg);
			} else {
				cmdarglist.add(acmdarg);
			}
		}

		String[] retarr = new String[1];

		// toArray reuses the one-element array only when the list fits in it; otherwise a new
		// array of the right size comes back.
		retarr = cmdarglist.toArray(retarr);
        
		return retarr;
	}

	/****************************************************************************/
	/****************************************************************************/

}
