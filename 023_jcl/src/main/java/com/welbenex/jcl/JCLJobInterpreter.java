/*
 * Runs batch jobs written in JCL or JCS. The static canThisRun parses a deck once with a throwaway
 * instance, expands its procedures, INCLUDE members and JES2 commands, caches the parse tree, card
 * echo and error list on the JobInput, and then gates the job on schedule, job group and data set
 * locks. An instance built for that JobInput reads the cache: scan echoes the deck with its
 * errors, analyze settles the job class, and execute walks the steps, expanding each PROC, testing
 * COND and IF/THEN/ELSE, finding the program and running it as a child process. Library paths,
 * launcher settings, symbols and aliases are static fields loaded by reloadConfig and shared by
 * all instances.
 */
package com.welbenex.jcl;

import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.jcl.utils.SymbolUtils;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.Utils;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import com.welbenex.ebp.JobGroup;
import com.welbenex.ebp.JobInput.Remembered;
import com.welbenex.ebp.Resource;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.ResourceLockDTO;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Objects;
import com.welbenex.ebp.EBPPlex;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import com.welbenex.ebp.JobClass;
import com.welbenex.pgm.SYNCSORT;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Optional;
import java.util.stream.Collectors;
import java.io.InputStreamReader;
import com.welbenex.ebp.SubmitJobResult;
import java.util.function.Predicate;


/**
 * Fields used here without a declaration, such as jobInput, jobOutput, workingDirectory,
 * theProcess, theProcessBuilder, exitValue, msgPrintStream, jobName, stepName and ebpstartcommand,
 * are inherited from JobInterpreter and are filled by its three-argument constructor.
 */
public class JCLJobInterpreter extends JobInterpreter {

	/**
	 * Phase of the run. getReturnCode reports a value only once execute has moved the phase to
	 * AFTER, so a caller polling earlier gets null.
	 */
	private enum Status {
		BEFORE,
		DURING,
		AFTER
	}

	public static final Logger logger = LoggerFactory.getLogger(JCLJobInterpreter.class);

	/**
	 * Launcher for Java steps. reloadConfig defaults it to java; it is split on single blanks when
	 * a command line is built, so it may carry JVM options, e.g. "java -Xss4m" yields two leading
	 * arguments.
	 */
	private static String javacommand;
	/**
	 * Debug settings from configuration. The port is the first port tried and is null when unset
	 * or off; host and suspend feed the jdwp agent argument; jobstep limits debugging to one step,
	 * written as STEP or JOB.STEP, and is empty to debug every Java step.
	 */
	private static String javadebugport, javadebugsuspend, javadebughost, javadebugjobstep;
	// Ports used by debugged JVMs
	private static Vector<Integer> javaDebugPortsInUse = new Vector<Integer>();

	/**
	 * Prefix of the configuration properties whose entries refresh the shared system symbols in
	 * reloadConfig.
	 */
	private static final String PARMLIBPROPERTY = "ebp.parmlib.";
	/**
	 * Prefix of the configuration properties whose entries become program aliases;
	 * applyProgramAliases swaps a step's program for the alias value before the libraries are
	 * searched.
	 */
	private static final String PGMALIASPROPERTY = "ebp.alias.";

	/**
	 * Limit handed to addStepParmArguments. reloadConfig clamps the configured value into 1..256
	 * and falls back to 256 when it is absent or not a number; the value 254 also switches Java
	 * steps to a single PARM argument.
	 */
	private static int parmcount = 256; // Variable that is used to validate the parms count
	/**
	 * When true, an empty PARM adds one empty argument to the command line; when false an empty
	 * PARM adds nothing. reloadConfig sets it from the parmempty property.
	 */
	private static boolean parmempty = true; // Variable that is used to consider the empty parms

	/**
	 * Directories searched for step programs after STEPLIB and JOBLIB; filled by reloadConfig, and
	 * a null value makes the constructor and canThisRun reload the whole configuration.
	 */
	private static String[] SystemLib = null; // Where I find user programs
	/**
	 * Package names used by examineJarFile to look for Name.class entries inside a jar whose own
	 * file name is not the program's.
	 */
	private static String[] SystemPackages = null; // ditto
	/**
	 * Directories searched by check1Proc for cataloged procedures and INCLUDE members, both under
	 * JCLLIB data set names and directly by member name.
	 */
	public static String[] JCLLib = null; // Where I find subroutine scripts
	/**
	 * Data library directories; reloadConfig only logs when the list is empty, and handleJCLDest
	 * reads its own fresh list to pick the first writable one.
	 */
	public static String[] DataLib = null; // Controls access to datasets
	/**
	 * Searched last for programs, and joined with the path separator into the classpath of
	 * destination handler processes started by dispatch.
	 */
	public static String[] ClassLib = null; // Java classes for user programs
	/**
	 * Temporary spool directory as configured; reloadConfig only checks that it exists and is
	 * writable after resolving a relative value against the EBP home.
	 */
	public static String TempSpoolDir = null; // Temporary spool directory

	/**
	 * Built once for all instances; each instance works on its own copy in jobSymbols, and
	 * attemptToLockJobResources starts from a copy when predicting data set names.
	 */
	private static NameValue systemSymbols = null; // common JCL symbols
	/**
	 * Program alias table, rebuilt from the alias properties whenever reloadConfig runs.
	 */
	private static NameValue pgmAliases = null; // program aliases

	/**
	 * Debug port reserved for the step being launched, or null. It is static, so it is shared by
	 * every instance and is overwritten by each call to prepareForDebugging.
	 */
	private static Integer stepDebugPort = null;
	/**
	 * Name of the step about to run, set in execute after PROC expansion and compared with
	 * javadebugjobstep by prepareForDebugging.
	 */
	private static String debugStepName = null;


	/**
	 * Names of the -D properties given to steps with GDG DDs; addAdditionalArgumentForJCSDDCards
	 * builds the same names from literals, followed by the lowercased DD name.
	 */
	public static final String CURRENT_GDG_GEN = "vse_gdg_card_current_gdg";
	public static final String NEXT_GDG_GEN = "vse_gdg_card_next_gdg";
	public static final String GDG_GLOBAL_PARAM = "vse_gdg_card";
	public static final String EXPLICIT_SYSOUT = "sysoutexplicit";

	/**
	 * Set when a step abends, a lock or launch fails, or the program cannot be found; cleared at
	 * the start of each step context in execute, and it turns the final return code into -2 unless
	 * a user abend set it.
	 */
	public boolean hasJobAbended;
	/**
	 * Set once a job-level COND bypasses a step; execute then bypasses every later step without
	 * evaluating conditions again.
	 */
	public boolean hasJobCondTriggered = false;
	/**
	 * Cleared by pleaseStop, pleaseCheckpoint, a launch failure or an interrupt; execute's step
	 * loop and its wait loop both stop on it. Only the three-argument constructor sets it true.
	 */
	private boolean keepGoing;
	/**
	 * Highest return code so far. It starts at -4, which getReturnCode reports as 0; -2 marks an
	 * abend, -1 is used for a failed JOBLIB lock.
	 */
	public int highestJobRC;
	/**
	 * Starts BEFORE, becomes DURING when execute begins and AFTER on each exit from execute.
	 */
	private Status execStatus;
	/**
	 * Echo of the deck: the JCL lines plus one message line per procedure or INCLUDE read. Its
	 * size is used as the card number of errors raised while procedures are read.
	 */
	public LinkedList<String> jclCards;
	/**
	 * Messages naming the path each procedure was expanded from; scan echoes them after the deck.
	 */
	public LinkedList<String> procPaths;
	/**
	 * Messages naming procedure paths that exist but could not be read; scan echoes them before
	 * the expansion messages.
	 */
	public LinkedList<String> inaccessibleProcPaths;
	/**
	 * Procedures and INCLUDE members already read from libraries, keyed exactly by the name used
	 * to look them up; check1Proc consults it before searching the libraries again.
	 */
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;

	/**
	 * This instance's copy of the system symbols, with the submit parameters added; it resolves
	 * JCLLIB names and is the outermost layer of each step's symbols.
	 */
	private NameValue jobSymbols = null;
	/**
	 * Step currently handled by execute; pleaseStop uses it to carry out dispositions and
	 * disconnect DDs when no program is running.
	 */
	private StepCard stepInProcess = null;

	// SORTIN is used to store all the sort program DD :
	protected static ArrayList<String> sortinConcatDDList = new ArrayList<String>();

	/**
	 * Adds default DD statements and checks sort extents; also supplies the default punch DD for
	 * JCS sort steps.
	 */
	private JCLDefaultDDCardsEnhancer defaultDDCardEnhancer = new JCLDefaultDDCardsEnhancer();

	/**
	 * Splits a deck that holds several jobs into step contexts and maps each step name to its own
	 * job name.
	 */
	private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();
	/**
	 * Matches a configured message-level override such as "1, 2", each value 0 to 4; scan applies
	 * the two captured digits as the job's MSGLEVEL.
	 */
	private static final Pattern msgClassOverride = Pattern.compile("([0-4])\\s*,\\s*([0-4])");
	/**
	 * Matches a path that starts with datalib followed by one digit, which
	 * getStandardLabelSequentialPath replaces with the datalib.N property.
	 */
	private static final Pattern standardLabelsSeq = Pattern.compile("^datalib(\\d)");
	/**
	 * Dispatches step exit, job exit, destination and user-value handlers.
	 */
	private ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
	/**
	 * Submits jobs, used for punch output sent to the reader queue.
	 */
	private JobService jobService = new JobServiceImpl();
	/**
	 * Builds the Java, classpath and PARM parts of a step's command line.
	 */
	private ProcessArgumentHandler processArgumentHandler = new ProcessArgumentHandler();

	private final String specificCADYNAMInputFileName = "GDGINFILE";
	private final String specificCADYNAMOutputFileName = "GDGOUTFILE";
	private static final Map<String, String> STANDARD_ASSIGN_STATEMENT_MAP = new HashMap<>();
	private static final String SYSTEM_ENV_FILE = "SYSTEMENVFILE";

	/**
	 * Locks, connects, disconnects and logs the DDs of each step.
	 */
	DDCardHandler ddCardHandler = null;
	/**
	 * Set by the three-argument constructor; prints previous step history, fixes step files and
	 * saves DD history.
	 */
	private JobControlSystem jobControlSystem;
	/**
	 * Whether the current step's command line starts with a java launcher; set in execute before
	 * the PARM is added and read by setStepParmArgument and getStepReturnCode.
	 */
	boolean isJava;

	public static final String EBP_DATE = "ebpjobdate";
	/**
	 * Matches a line that opens an in-stream SYSIN data set, e.g. "//SYSIN DD *".
	 */
	private static final Pattern JCL_SYSIN_PATTERN = Pattern.compile("^//SYSIN\\s*DD \\*");
	/**
	 * Matches an EXEC statement whose operand starts with up to eight non-blank characters
	 * followed by the word PROC, as in "//S1 EXEC PROC=NAME".
	 */
	private static final Pattern JCL_PARM_LINE =  Pattern.compile("^//\\S{0,8}\\s+EXEC \\S{0,8}PROC\\b");

	static {
		// ASSGN statements keyed by logical unit, each routing it to PRINTER and ending with the
		// platform line separator.
		STANDARD_ASSIGN_STATEMENT_MAP.put("SYSOUT", "// ASSGN SYSOUT,PRINTER " + System.lineSeparator());
		STANDARD_ASSIGN_STATEMENT_MAP.put("SYSERR", "// ASSGN SYSERR,PRINTER " + System.lineSeparator());
	}

	/**
	 * Constructor
	 */
	public JCLJobInterpreter() {
		// Lightweight instance with no JobInput, used by canThisRun to parse and expand a deck. It
		// builds the shared symbols and aliases on first use but does not load the library
		// configuration, creates no DD handler job state beyond the lists below, and leaves
		// keepGoing false so it never runs steps.
		super(null, null, null);
		exitValue = null;
		keepGoing = false;
		highestJobRC = -4;
		execStatus = Status.BEFORE;
		jclCards = new LinkedList<>();
		procPaths = new LinkedList<>();
		inaccessibleProcPaths = new LinkedList<>();
		catalogedProcedures = new ConcurrentHashMap<String, ProcCard>();
		this.setDialect(JobInterpreter.Dialects.ZOS);
		// The shared symbols are built only by the first instance that finds them null; every
		// instance then takes its own duplicate.
		if (systemSymbols == null) {
			systemSymbols = SymbolUtils.initSymbols();
		}
		jobSymbols = null;
		if (systemSymbols != null) {
			jobSymbols = systemSymbols.duplicate();
		}
		// Aliases are loaded once here; reloadConfig rebuilds them later.
		if (pgmAliases == null) {
			pgmAliases = SymbolUtils.reInitSymbols(null, PGMALIASPROPERTY);
		}
		ddCardHandler = new DDCardHandler();
	}

	/**
	 * Constructor
	 */
	public JCLJobInterpreter(String workingdirectory, JobInput ji, JobOutput jo) {
		// Instance that runs one job. The first such construction loads the static configuration;
		// later ones reuse it unless SystemLib, JCLLib or ClassLib is null. jclCards, procPaths
		// and inaccessibleProcPaths stay unset here until scan takes the lists cached by
		// canThisRun.
		super(workingdirectory, ji, jo);
		if (this.catalogedProcedures == null) {
			catalogedProcedures = new ConcurrentHashMap<String, ProcCard>();
		}
		exitValue = null;
		highestJobRC = -4;
		execStatus = Status.BEFORE;
		this.setDialect(JobInterpreter.Dialects.ZOS);
		// Loading configuration values on the first call to this constructor
		if (SystemLib == null || JCLLib == null || ClassLib == null) {
			reloadConfig();
		}
		// Initializing symbols with the values loaded above
		jobSymbols = null;
		if (systemSymbols != null) {
			jobSymbols = systemSymbols.duplicate();
		}
		// Plus overriding variables present in submit parms at run time
		if (ji.getSubmitParms() != null) {
			if (jobSymbols != null) {
				jobSymbols.append(ji.getSubmitParms().duplicate());
			} else {
				jobSymbols = ji.getSubmitParms().duplicate();
			}
		}
		// Only this constructor enables the step loop in execute.
		keepGoing = true;
		ddCardHandler = new DDCardHandler();
		jobControlSystem = this.getControlSystem();
	}

	/**
	 * Reloads every static setting from EBPConfig. An empty library list or an unusable temporary
	 * spool directory only logs a message; loading continues with what was found. Runs from the
	 * constructors and canThisRun whenever SystemLib, JCLLib or ClassLib is null, and may be
	 * called again to pick up changed configuration.
	 */
	public static void reloadConfig() {
		SystemLib = Utils.SystemLib(null);
		if (SystemLib.length == 0) {
			EBP.log(true, "HCI827W");
		}
		SystemPackages = Utils.SystemPackages();
		ClassLib = Utils.ClassLib(null);
		if (ClassLib.length == 0) {
			EBP.log(true, "HCI829W");
		}
		DataLib = Utils.DataLib(true);
		if (DataLib.length == 0) {
			EBP.log(true, "HCI824W");
		}
		// Only the first value of the expanded property is used.
		TempSpoolDir = EBP.replaceEnv(EBPConfig.getPropertyString("tempspool"))[0];
		String tsd;
		// Absolute paths (Unix or drive letter) are used as they are
		if (TempSpoolDir != null && (TempSpoolDir.length() > 1 && TempSpoolDir.charAt(0) == '/'
				|| TempSpoolDir.length() > 2 && TempSpoolDir.charAt(1) == ':')) {
			// An entry counts as absolute when it starts with / and has more than one character,
			// or has a colon as its second character, e.g. "C:\spool"; anything else, e.g.
			// "spool", is checked under the EBP home. TempSpoolDir itself keeps the value as
			// configured.
			tsd = TempSpoolDir;
		} else {
			tsd = EBP.getHome() + java.io.File.separator + TempSpoolDir;
		}
		File t = new File(tsd);
		if (!t.exists() || !t.canWrite()) {
			EBP.log(true, "HCI826W");
			logger.error("tempSpoolDir is set to " + t.getAbsolutePath());
		}
		JCLLib = Utils.JCLLib(null);
		if (JCLLib.length == 0) {
			EBP.log(true, "HCI828W");
		}

		if ((javacommand = EBPConfig.getPropertyString("javacommand")) == null) {
			javacommand = "java";
		}
		// Debugging is off when the property is missing or reads off; javadebugport is then null
		// and prepareForDebugging adds no agent.
		if ((javadebugport = EBPConfig.getPropertyString("javadebugport")) == null
				|| "off".equals(javadebugport)) {
			javadebugport = null;
		}
		if ((javadebughost = EBPConfig.getPropertyString("javadebughost")) == null) {
			javadebughost = "localhost";
		}
		// Its first character becomes the jdwp suspend flag, e.g. no gives n; the value delayed is
		// handled separately by prepareForDebugging.
		if ((javadebugsuspend = EBPConfig.getPropertyString("javadebugsuspend")) == null) {
			javadebugsuspend = "no";
		}
		// Empty means every Java step may be debugged.
		if ((javadebugjobstep = EBPConfig.getPropertyString("javadebugjobstep")) == null) {
			javadebugjobstep = "";
		}

		// The start command prefixes every program launch. A missing, unreadable or failing file
		// blanks it so steps run without a prefix; a readable but non-executable file is given
		// read and execute for owner, group and others, and since setPosixFilePermissions replaces
		// the whole set, other permission bits are dropped.
		if ((ebpstartcommand = EBPConfig.getPropertyString("ebpstartcommand")) == null) {
			ebpstartcommand = "";
		} else if (!ebpstartcommand.isEmpty()) {
			java.io.File f = new java.io.File(ebpstartcommand);
			try {
				if (!f.exists() || !f.canRead()) {
					ebpstartcommand = "";
				} else {
					if (!f.canExecute()) {
						Set<PosixFilePermission> perms = new HashSet<>();
						perms.add(PosixFilePermission.OWNER_READ);
						perms.add(PosixFilePermission.OWNER_EXECUTE);
						perms.add(PosixFilePermission.GROUP_READ);
						perms.add(PosixFilePermission.GROUP_EXECUTE);
						perms.add(PosixFilePermission.OTHERS_READ);
						perms.add(PosixFilePermission.OTHERS_EXECUTE);
						Files.setPosixFilePermissions(f.toPath(), perms);
					}
				}
			} catch (Exception e) {
				ebpstartcommand = "";
			}
		}


		// Examples of the clamping: 0 becomes 1, 300 becomes 256, and a value that is not a number
		// becomes 256.
		if (EBPConfig.getPropertyString("parmcount") == null) {
			parmcount = 256;
		} else {
			try {
				parmcount = Integer.parseInt(EBPConfig.getPropertyString("parmcount"));
				if (parmcount < 1) {
					parmcount = 1;
				}
				else if (parmcount > 256) {
					parmcount = 256;
				}
			} catch (Exception e) {
				parmcount = 256;
			}
		}

		// Any value other than yes, in any case, turns it off; an absent property keeps the
		// previous value.
		if (EBPConfig.getPropertyString("parmempty") != null) {
			parmempty = EBPConfig.getPropertyString("parmempty").equalsIgnoreCase("yes") ? true : false;
		}

		// The system symbols are made on first use, else refreshed with the parmlib properties,
		// while the aliases are rebuilt from scratch.
		systemSymbols = systemSymbols == null ? SymbolUtils.initSymbols() : SymbolUtils.reInitSymbols(systemSymbols, PARMLIBPROPERTY);
		pgmAliases = SymbolUtils.reInitSymbols(null, PGMALIASPROPERTY);
	}
	

	public static String[] getJCLLib() {
		// Returns the live static array, not a copy.
		return JCLLib;
	}
	
	/**
	 * Echoes the deck to the MSG stream with each error shown after the card it refers to, and
	 * returns true when the job must stop with return code 32. It reads the CARD, ERRORLIST,
	 * PROCPATH, INACCESSIBLEPROCPATH and PARSETREE entries cached by canThisRun; without cards or
	 * a parse tree it returns true at once.
	 */
	@Override
	public boolean scan() {
		// Each entry reads line:column:message, the line optionally prefixed by "line ", e.g.
		// "12:5:text" belongs to card 12, column 5.
		LinkedList<String> errorList = (LinkedList<String>) jobInput.recall(JobInput.Remembered.ERRORLIST);
		jclCards = (LinkedList<String>) jobInput.recall(JobInput.Remembered.CARD);
		procPaths = (LinkedList<String>) jobInput.recall(JobInput.Remembered.PROCPATH);
		inaccessibleProcPaths = (LinkedList<String>) jobInput.recall(JobInput.Remembered.INACCESSIBLEPROCPATH);
		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		if (jclCards != null && theJob != null) {
			// A configured override such as "1,2" replaces the two MSGLEVEL values parsed from the
			// job card before anything is echoed.
			String messageOverrideVal = EBPConfig.getMessageLevelOverride();
			if (messageOverrideVal != null && !messageOverrideVal.trim().isEmpty()) {
				Matcher messageOverrideMatcher = msgClassOverride.matcher(messageOverrideVal);
				if (messageOverrideMatcher.find()) {
					theJob.setJobMsgLevel(messageOverrideMatcher.group(1), messageOverrideMatcher.group(2));
				}
			}

			/*
			 * check sort extent conflicts and add the default DD statements
			 */
			defaultDDCardEnhancer.checkForSortExtentConflict(theJob);
			defaultDDCardEnhancer.addDefaultDDCards(theJob);

			// The MSG stream is opened here, and analyze and execute log to the same
			// msgPrintStream field.
			msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
			if (jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROL
					|| jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROLRESTART) {
				EBP.log(false, this.msgPrintStream, "HCI001D", "The current job is under job control "
						+ EBPConfig.getJobControlSystem() + " implementation");
			}
			EBP.log(false, this.msgPrintStream, "HCI117I", jobInput.getJobType(), "START"
					+ ((jobInput.getJCLName() != null && jobInput.getJCLPath() == null) ? " - JCL NAME: "
							+ jobInput.getJCLName() : "")
					+ ((jobInput.getJCLPath() != null) ? " - JCL PATH: " + jobInput.getJCLPath() : ""));

			// A job with no steps is flagged before the consistency checker adds its findings.
			emptyJob = theJob.jobSteps.isEmpty();
			JCLConsistencyChecker jclConsistencyChecker = new JCLConsistencyChecker(theJob, jclCards.size());
			// The checker's findings are appended after the parse errors; the echo loop below
			// walks the list in this order.
			errorList.addAll(jclConsistencyChecker.check());

			int lineno = 1;
			int errors = 0;
			boolean info = true;
			ListIterator<String> iter = null;
			String errorMsg = null;
			String errorMsgParts[] = null;
			int errorMsgLineNo = 0;
			// Primes the first entry. An empty list sets the line to 100000000, which no card
			// number reaches, so the echo loop never flushes anything.
			if (errorList != null) {
				iter = errorList.listIterator();
				if (iter.hasNext()) {
					errorMsg = iter.next();
					errorMsgParts = errorMsg.split(":", 3);
					errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
					// The character at index 8 of the message text decides severity: E or S counts
					// as an error, anything else as information.
					info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
					if (!info) {
						errors++;
					}
				} else {
					errorMsgLineNo = 100000000;
				}
			}
			boolean seenEXEC = false;
			boolean withinPROC = false;
			// Echo job cards
			for (String aLine : jclCards) {
				// Lines mentioning PASSWORD are masked before anything is echoed, so the secret
				// never reaches the MSG stream.
				if (aLine.contains("PASSWORD")) {
					// Masks the password value before echoing, keeping the quote, parenthesis or
					// comma that ends it, or up to the line's end, so PASSWORD=(SECRET) is shown as PASSWORD=(****).
					aLine = aLine.replaceAll("(PASSWORD=?['(]?)[^'),]*(['),]|$)", "$1****$2");
				}
				
				// The state is tracked by plain substring tests with surrounding blanks, so " EXEC
				// " or " PROC " inside a comment line also switches it.
				if (seenEXEC == false) {
					if (aLine.contains(" EXEC ")) {
						seenEXEC = true;
					}
				}
				if (withinPROC == false) {
					if (aLine.contains(" PROC ")) {
						withinPROC = true;
					}
				} else {
					if (aLine.contains(" PEND ")) {
						withinPROC = false;
					}
				}
				boolean echoLine = false;
				switch (theJob.jobMsglevel1) {
					case 0:
						if (seenEXEC == false) {
							echoLine = true;
						}
						break;
					case 1:
						echoLine = true;
						break;
					case 2:
						if (withinPROC == false && !aLine.startsWith("//*") && (aLine.startsWith("//") || aLine.startsWith("/*"))) {
							echoLine = true;
						}
						break;
					case 3:
						echoLine = true;
						break;
					default:
						echoLine = true;
						break;
				}

				if (echoLine) {
					EBP.log(false, this.msgPrintStream, "HCI118I", aLine);
				}
				// Flushes every pending entry whose line number is at or before the current card,
				// so several errors on one card come out together right after it.
				while (errorMsgLineNo <= lineno) {
					boolean echoMsg = false;

					// At MSGLEVEL 0 only messages starting $HASP are shown; other levels show all.
					switch (theJob.jobMsglevel1) {
						case 0:
							echoMsg = errorMsgParts[2].startsWith("$HASP") ? true : false;
							break;
						case 1:
						case 2:
							echoMsg = true;
							break;
						default:
							echoMsg = true;
							break;
					}

					// A caret is printed only when both the card and the message are shown and the
					// column is positive: column 5 gives five blanks followed by ^.
					if (echoLine && echoMsg) {
						String caret = "";
						int pos = Integer.parseInt(errorMsgParts[1]);
						if (pos > 0) {
							for (int i = 0; i < pos; i++) {
								caret += " ";
							}
							caret += "^";
							EBP.log(false, this.msgPrintStream, "HCI119I", caret);
						}
					}
					info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
					if (!info) {
						errors++;
					}
					if (echoMsg) {
						EBP.log(false, this.msgPrintStream, (info ? "HCI120I" : "HCI120E"), jobInput.getJobType(), errorMsgParts[2]);
					}
					// Advances to the next entry, or parks the line number at the unreachable
					// value once the list is exhausted.
					if (iter.hasNext()) {
						errorMsg = iter.next();
						errorMsgParts = errorMsg.split(":", 3);
						errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
						info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
						if (!info) {
							errors++;
						}
					} else {
						errorMsgLineNo = 100000000;
						errorMsg = null; // Not to process later!
					}
				}
				lineno++;
			}

			// Echo inaccessible cataloged code
			for (String aLine : inaccessibleProcPaths) {
				// Inaccessible and expanded procedure paths are echoed whatever the MSGLEVEL;
				// lineno keeps counting across them.
				EBP.log(false, this.msgPrintStream, "HCI118I", aLine);
				lineno++;
			}

			// Echo cataloged code
			for (String aLine : procPaths) {
				EBP.log(false, this.msgPrintStream, "HCI118I", aLine);
				lineno++;
			}

			// Uncaught errors should be associated with last line
			if (errorMsg != null) {
				// The entry still pending after all cards belongs past the deck. It is shown when
				// the second MSGLEVEL value is nonzero or it is a $HASP message; every remaining
				// entry is then shown regardless of MSGLEVEL.
				info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
				if (!info) {
					errors++;
				}
				if (theJob.jobMsglevel2 != 0 || errorMsgParts[2].startsWith("$HASP")) {
					EBP.log(false, this.msgPrintStream, (info ? "HCI120I" : "HCI120E"), jobInput.getJobType(), errorMsgParts[2]);
				}
				while (iter.hasNext()) {
					errorMsg = iter.next();
					errorMsgParts = errorMsg.split(":", 3);
					errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
					info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
					if (!info) {
						errors++;
					}
					EBP.log(false, this.msgPrintStream, (info ? "HCI120I" : "HCI120E"), jobInput.getJobType(), errorMsgParts[2]);
				}
			}
			EBP.log(false, this.msgPrintStream, "HCI117I", jobInput.getJobType(), "END");
			// Errors end the job with 32 unless the job COND has EVEN, in which case scan returns
			// false and the job continues.
			if (errors > 0 && (theJob.jobCond == null || !theJob.jobCond.anyEVEN())) {
				highestJobRC = exitValue = 32;
				return true;
			}
			return false;
		} else {
			highestJobRC = exitValue = 32;
			return true;
		}
	}


	
	/**
	 * Outcome of looking up a procedure or INCLUDE member. MISSINGKEEPGOING means not found but
	 * the step or job COND has EVEN, so the miss alone does not cancel the job.
	 */
	public static enum ProcCheckStatus {
		EXPANDED,
		MISSING,
		MISSINGKEEPGOING,
	}

	/**
	 * A step together with its position in the job.
	 */
	private static class tuple {
		/**
		 * Index in jobSteps at which checkProcs inserts the step once its scan is done.
		 */
		final int position;
		final StepCard step;

		public tuple(int position, StepCard step) {
			this.position = position;
			this.step = step;
		}

		public int getPosition() {
			return position;
		}

		public StepCard getStep() {
			return step;
		}
	}

	/**
	 * 
	 */
	@Override
	public void analyze() {
		
		// Note that a Feature of the EBP scheduler is that even the job card is put into the hold queue if
		// there is an error in the job card itself.
		
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		// Works on the cached parse tree only. It lists job and step details when the second
		// MSGLEVEL value is 1 or more, links JCS GOTOs to their labels, adjusts DD dispositions
		// and names, and then settles the job class; when no usable class is found the job is held
		// and its allocated data sets are released.
		if (theJob==null) return;; // Shouldn't happen
		
		// Print out a few things about the job, if msglevel2=1
		
		if (theJob.jobMsglevel2 >=1) {
			EBP.log(false, msgPrintStream, "HCI006I");
			EBP.log(false, msgPrintStream, "HCI125I", "START");
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "NAME", theJob.jobName);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "CLASS", theJob.jobClass);
			if (theJob.jobTime!=null) {
				// TIME is shown as two parts, e.g. 150 prints (2,30).
				EBP.log(false, msgPrintStream, "HCI126I", "JOB", "TIME", "(" + theJob.jobTime/60 + "," + theJob.jobTime%60 + ")");
			}
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "ACCOUNT", theJob.jobAcctinfo);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "PROGRAMMER", theJob.jobProgrammer);
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		
		// Check JCS job to make sure that there IF, THEN, and GOTOs are properly connected.
		if (theJob.jobFlavor == JobCard.Flavor.JCS && theJob.jobIfThenElses != null) {
			// Validates JCS IF/THEN and GOTO entries in card order.
			boolean msgsPrinted = false;
			
			for (int i=0; i<theJob.jobIfThenElses.size(); i++) {
				IfThenElseCard anIfThenGotoLabel = theJob.jobIfThenElses.get(i);
				
				// Make sure that the IF and THEN are on the same line
				if (anIfThenGotoLabel.isIfThen() && jclCards!=null) {
					// An IF ... THEN entry whose card number is at or past the end of the deck
					// logs HCI188E.
					if (anIfThenGotoLabel.cardNumber() >= jclCards.size()) {
						EBP.log(false, msgPrintStream, "HCI188E");
					}
					continue;
				} 
				
				// GOTO
				if (anIfThenGotoLabel.isGoto()) {
					// A GOTO looks only forward; the first later entry with the same label is
					// linked to it through setGotoLabel, and no match logs HCI189E.
					boolean foundCorrespondingLabel = false;
					
					// Search forward
					for (int j=i+1; j<theJob.jobIfThenElses.size(); j++) {
						if (! anIfThenGotoLabel.label().equals(theJob.jobIfThenElses.get(j).label())) {
							continue;
						}
						foundCorrespondingLabel = true;
						anIfThenGotoLabel.setGotoLabel(theJob.jobIfThenElses.get(j)); // Save away link from the GOTO to the matching statement ID in the job
						break;
					}
					if (!foundCorrespondingLabel) { // failed to find matching label
						EBP.log(false, msgPrintStream, "HCI189E", anIfThenGotoLabel.label());
					}
						
					continue;
				}
			}
			if (msgsPrinted) {
				EBP.log(false, msgPrintStream, "HC001E");
			}
			
		}
		
		// Loop through the commands and print them out if message level is sufficient, and do preparatory fixups as needed.
		if (theJob.jobSteps != null) for (Iterator<StepCard> scIter = theJob.jobSteps.iterator(); scIter.hasNext(); ) {
			// Each step and DD is also prepared here, whatever the MSGLEVEL.
			StepCard sc = scIter.next();
			
			if (theJob.jobMsglevel2 >=1) {
				EBP.log(false, msgPrintStream, "HCI126I", "STEP", "NAME", sc.stepName);
				if (sc.stepPgm != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PGM", sc.stepPgm);
				if (sc.stepProc != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PROC", sc.stepProc);
				if (sc.stepParm != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PARM", sc.stepParm);
			}
			for (Iterator<DDCard> ddIter = sc.stepDDs.iterator(); ddIter.hasNext(); ) {
				DDCard dd = ddIter.next();
				
				// A pipe opened NEW or OLD is switched to MOD before any data set name is
				// processed.
				if (dd.ddDSNType == DSNType.PIPE && (dd.ddDispStatus == Disp.NEW || dd.ddDispStatus == Disp.OLD)) {
					dd.ddDispStatus = Disp.MOD;
				}
				// Standard-label DDs are skipped entirely, so they are neither fixed up nor
				// listed.
				if (dd.isStandardLabelDDCard()) {
					continue;
				}
				// Only DDs that name a data set, not in-stream, DUMMY or SYSOUT ones, get their
				// DSN fixed up.
				if (!dd.ddImmediate && !dd.ddDummy && !dd.isSysout()) {
					dd.fixUpDSN();
				}
				
				// DD names and DSNs are listed when the first MSGLEVEL value is 1 or more, while
				// step lines depend on the second.
				if (theJob.jobMsglevel1>=1) {
					if (dd.ddName != null) EBP.log(false, msgPrintStream, "HCI126I", "DD", "NAME", dd.ddName);
					if (dd.ddDSN != null) EBP.log(false, msgPrintStream, "HCI126I", "DD", "DSN", dd.getDSNWithDynamPartition());
				}
			}
			
			if (theJob.jobMsglevel2 >=1) {
				EBP.log(false, msgPrintStream, "HCI006I");
			}	
		}	

		// Find an appropriate job class if none was specified, based on time.  If none, terminate job.
		// If the current class is unacceptable, move it to the required class
		if (theJob.jobTime != null) {
			// With a TIME limit, findAppropriateJobClass picks the class. An empty result means no
			// class fits, so the job is held with HCI157E; a class different from both the card's
			// and the JobInput's moves the job there and queues it again.
			String newClass = EBP.findAppropriateJobClass("JCL", theJob.jobClass);
			if (newClass.isEmpty()) {
				if (!theJob.jobClass.isEmpty()) jobInput.setClassName(theJob.jobClass); // set JCS way to the 'improper' class
				jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), getJobName(theJob)));
				jobInput.setHeld();
				jobOutput.deallocateDatasets(null);
			} else if (!newClass.equals(theJob.jobClass) && !newClass.equals(jobInput.getClassName())) {
				jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI156I", getJobId(), getJobName(theJob), theJob.jobClass, newClass));
				jobInput.setClassName(newClass);
				theJob.jobClass = newClass;
                jobInput.setQueued();
				jobOutput.deallocateDatasets(null);
			}
		} else {
			// An explicit class is kept when it is defined; an undefined one is still recorded on
			// the JobInput before the job is held with HCI342E and its queue timestamp cleared.
			if (!theJob.jobClass.isEmpty()){
				if(EBP.getJobClass(theJob.jobClass) != null) {
					jobInput.setClassName(theJob.jobClass);;
				} else {
					jobInput.setClassName(theJob.jobClass);
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI342E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					jobInput.setJobQInitiatedTimestamp(null);
					jobOutput.deallocateDatasets(null);

				}
				
				
			} else if(!jobInput.getClassName().isEmpty()) {
				// No class on the card but one on the JobInput: JCS jobs take the configured
				// default class if it is defined; every other case is held with a blank class and
				// HCI342E.
				String defClass = null;
				
				 if ("JCS".equals(jobInput.getJobType())) {
					defClass = EBP.getEbpDefaultClass();
					if(defClass != null && EBP.getJobClass(defClass) != null) {
						jobInput.setClassName(defClass);
						theJob.setJobClass(defClass);
					} else {
						defClass = null;
					}				
				 } 
				 if (defClass == null) {
					jobInput.setClassName(" ");
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI342E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					jobInput.setJobQInitiatedTimestamp(null);
					jobOutput.deallocateDatasets(null);
				}
			} else {
				// Neither the card nor the JobInput has a class: a class is chosen without a time
				// limit, or the job is held when none fits.
				String newClass = EBP.findAppropriateJobClass("JCL", "");
				if (newClass.isEmpty()) {
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					jobOutput.deallocateDatasets(null);

				} else {
					jobInput.setClassName(newClass);
					theJob.setJobClass(newClass);
				}
			}
		}	
		if (theJob.jobMsglevel2 >=1) {
			EBP.log(false, msgPrintStream, "HCI125I", "STOP");
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		
		return;
	}

	/**
	 * Writes the parsed job out through theJob.generate, as JCL when asJCL is true. Returns true
	 * only when there is no parse tree, after setting return code 32.
	 */
	public boolean generate(boolean asJCL) {
		
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		
		if (theJob==null) {
			exitValue = 32;
			highestJobRC = exitValue;
			return true; // Shouldn't happen
		}
		msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE START");
		
		
		
		theJob.generate(msgPrintStream, asJCL);
	    
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE STOP");
		
		return false;
	}
	
	/**
	 * Cuts lines starting // to 72 columns, dropping anything in columns 73-80; other lines keep
	 * their full length. E.g. an 80-column EXEC line loses its last eight characters.
	 */
	private LinkedList<String> removeLineNumbersFromProcs(List<String>content) {
		LinkedList<String>lines = new LinkedList<>();
		for (String line: content) {
			if (line.length()>72 && line.startsWith("//")) {
				try {
					line = line.substring(0, 72);
				} catch (Exception e) {
				}
			}
			lines.add(line);
		}
		return lines;
	}	
	/**
	 * 
	 * @param name
	 * @param f
	 * @param errorList
	 * @return ProcCard with all of the steps in the PROC or INCLUDE
	 */
	public ProcCard readProc(JobCard jobcard, String name, File f, LinkedList<String> errorList, boolean isProc, StepCard includedMemberInStep, List<String> inaccessiblePaths) {
		// Reads one PROC or INCLUDE member into a ProcCard. The file is copied to a temp file with
		// columns past 72 cut and, for JCL jobs, rewritten by addEndOfInlineSymbolToProc and
		// addParmContinuationLineReplacement; the parser then reads it through an EchoInputStream
		// that feeds jclCards. Returns null after adding HCI303E when parsing yields nothing, and
		// adds the procedure's INCLUDE cards to includedMemberInStep.
		int jobID = jobcard.getJobID();
		boolean deleteTmpFile = true;
		File tmpProcFile;
		try {
			//
			// populate a list of lines from the file found in the jclpath
			// remove line numbers in columns 73-80
			// gather the line list into a newly created file
			// assign this file to tmpProcFile to progress with the
			// SOF markers being added into this file!!!!
			//
			LinkedList <String> fileContent = new LinkedList<>(Files.readAllLines(f.toPath(), EBPConfig.getDefaultJobCharset()));
			fileContent = removeLineNumbersFromProcs(fileContent);
			tmpProcFile = File.createTempFile(String.valueOf(jobID), ".tmp"); 
			Files.write(tmpProcFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
		} catch (IOException e2) {
			deleteTmpFile = false;
			tmpProcFile = f;  // Use old file if creat temp file has a problem
		}
		// Only JCL jobs get the in-stream end marker and continuation rewrites; JCS procedures are
		// parsed as read.
		if (jobcard.jobFlavor == JobCard.Flavor.JCL) {
			addEndOfInlineSymbolToProc(tmpProcFile);
			addParmContinuationLineReplacement(tmpProcFile);
		}
		ProcCard catProc = null;
		EchoInputStream eis = null;
		// For a PROC, inaccessible paths and the expansion path are recorded as messages, and a
		// header line goes into jclCards; an INCLUDE gets a header line with a different message
		// number.
		if (isProc){
			
			if (inaccessiblePaths!=null && !inaccessiblePaths.isEmpty()) {
				for(String errorPath: inaccessiblePaths) {
					inaccessibleProcPaths.add(EBP.log(false ,"HCI304I",(name +" WAS NOT ACCESSIBLE FROM PATH: " + errorPath)));
				}
			} 					
			// Put the proc message in both the msgStream and the source
			// Since the error message is going to the same arraylist  jclCards, we can use the length of the array
			// to act as the card number for the proc
			jclCards.add(EBP.log(false ,"HCI304I",name));
			// The header is added before the stream opens, so jclCards.size() handed to the parser
			// counts it.
			procPaths.add(EBP.log(false ,"HCI304I",(name +" WAS EXPANDED FROM PATH: " + f.getAbsolutePath()))); 

		}else {
			// Same as above, but for include the message number is different
			jclCards.add(EBP.log(false ,"HCI307I",name));
		}
		// If the file can't be opened, eis stays null and an HCI302E entry is added with the
		// current card count as its line.
		try {
			eis = new EchoInputStream(tmpProcFile, jclCards, true, EBPConfig.getDefaultJobCharset());
		} catch (FileNotFoundException e) {
			try {
				errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI302E", f.getCanonicalPath()));
			} catch (IOException e1) {
				
			}
		}
		
		// Only the ZOS dialect parses procedures; any other dialect yields null and hence HCI303E.
		if (isProc) {
            switch (getDialect()) {
            	default:
            		catProc = null;
            		break;
            	case ZOS:
            		// The shared SORTIN list is emptied before every PROC parse, so the renaming
            		// below only looks at entries made by this parse.
            		sortinConcatDDList.clear();
            		catProc = JCLParser.processProc(jobID, eis, errorList, jclCards.size());
            		if (catProc != null) {
            			// INCLUDE cards of the procedure and of each of its steps are added to the
            			// calling step.
            			if (catProc.procIncludes!=null) {
            				for (IncludeCard includeCard : catProc.procIncludes) {
            					includedMemberInStep.add(includeCard);
            				}
            			}
	                    if (catProc.procSteps!= null) {
	                        for (StepCard procStep : catProc.procSteps) {
	                        	if (procStep.stepIncludes!=null) {
	                        		for (IncludeCard includeCard : procStep.stepIncludes) {
	                        			includedMemberInStep.add(includeCard);
	                        		}
	                        	}
	                        }
	                    }
            		}
                    // rename the sortin / sortinxx if there are concatenations
                   
                    Integer cntr;
                    // A SORTIN override whose procstep is in the list is renamed along its
                    // concatenation, e.g. a SORTIN with two concatenated DDs becomes SORTIN01,
                    // SORTIN02 and SORTIN03.
                    for (DDCard eachDD : includedMemberInStep.stepDDs) {
                        // look at each DD in the step/proc
                        if (eachDD.ddProcStep != null) {
                            if (eachDD.ddName.equalsIgnoreCase("SORTIN")
                                    // if this SORTIN's procstep already exists in the sortin concat list
                                    && sortinConcatDDList.contains(eachDD.ddProcStep)) {
                                eachDD.setDDName("SORTIN01");
                                cntr = 2;
                                // start cycling through the sortins!
                                while (eachDD.concatenatedNext != null) {
                                    // Get the next sortin
                                    String nextSortIn = String.format("SORTIN%02d", cntr);
                                    // Cycle through to the next concatenaed DD
                                    eachDD = eachDD.concatenatedNext;
                                    eachDD.setDDName(nextSortIn);
                                    cntr++;
                                }
                            }
                        }
                    }
            		break;
            }
		} else { // processInclude is a subroutine that handles JCL includes.
            switch (getDialect()) {
	        	default:
	        		catProc = null;
	        		break;
	        	case ZOS:
	                // The INCLUDE parser also receives the calling step.
	                catProc = JCLParser.processInclude(jobID, eis, errorList, jclCards.size(), includedMemberInStep);
	        		break;
	          }  
		}
		

		// A parse that returns nothing is reported at the current card count and the lookup fails.
		if (catProc == null) {
			errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI303E", name));
			return null;
		}
		
		// The label is set to the lookup name, which is what check1Proc and expand1Include later
		// match on.
		catProc.procLabel = name;
		// OUTPUT statements in the procedure become job-level outputs, so findOutputs and
		// outputDirectives see them.
		if (catProc.procOutputs != null) {
			if (jobcard.jobOutputs==null) jobcard.jobOutputs = new LinkedList<>();
			jobcard.jobOutputs.addAll( catProc.procOutputs);
		}
			
			// The temp copy is removed, falling back to deletion at JVM exit if delete throws.
			if (deleteTmpFile) {
				try {
					tmpProcFile.delete();
				} catch (Exception e) {
					tmpProcFile.deleteOnExit();
				}
			}
		return catProc;
	}
	
	/**
	 * Runs each JES2 command against the job symbols. Steps from every command that yields any are
	 * numbered consecutively from stepNo, e.g. stepNo 3 and commands yielding 2 and 1 steps give
	 * positions 3, 4 and 5. Returns null when no command yields steps.
	 */
	private List<tuple> executeJES2Commands(List<JES2Command> jes2commands, int jobid, int stepNo, LinkedList<String> errorList, StepCard includeAtStep) {
		List<tuple> newSteps = null;
		for (Iterator<JES2Command> j2cIter = jes2commands.iterator(); j2cIter.hasNext(); ) {
			JES2Command aJes2Command = j2cIter.next();
			ProcCard procLikeCard = aJes2Command.execute(jobSymbols, jobid, errorList, jclCards.size(), includeAtStep);
			if (procLikeCard!=null && procLikeCard.procSteps != null && procLikeCard.procSteps.size() >0) {
				// The list is made for the first command that yields steps and later commands add
				// to it; null means no command produced steps.
				if (newSteps == null) newSteps = new LinkedList<>();
				for (Iterator<StepCard> stepProcIter = procLikeCard.procSteps.iterator(); stepProcIter.hasNext(); ) {
					StepCard aStep = stepProcIter.next();
					newSteps.add(new tuple(stepNo++, aStep));
				}
			}
				
		}
		return newSteps;
	}
    
    /**
     * 
     * @param includeList
     * @param theJob
     * @return the steps of the included members, or null if an include is missing
     */
    private List<tuple> expand1Include(LinkedList<IncludeCard> includeList, JobCard theJob, StepCard currentStep, int stepNo, LinkedList<String> errorList) {
			
		// For each INCLUDE in order, resolves the member name through the current step's symbols,
		// loads it with check1Proc, then adds steps from nested INCLUDEs followed by the member's
		// own steps, numbered from stepNo. The result is null when the last member that was either
		// expanded or missing was missing; a MISSINGKEEPGOING member adds nothing.
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		List<tuple> newSteps = new LinkedList<>();
		
		// Inline the JCL for INCLUDE statements
		Iterator<IncludeCard> inciter = includeList.iterator();
		IncludeCard thisInclude = null;
		// nextInclude is kept one ahead so the DDs that follow an INCLUDE can be assigned to it up
		// to the next INCLUDE's card.
		IncludeCard nextInclude = null;
		if (inciter.hasNext()) {
			thisInclude = inciter.next();
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			}
		}
		while (thisInclude != null) {

			// Without a step, or with no step symbols, the member name is used as written.
			String includeMember = currentStep!= null && currentStep.stepSymbols != null ? currentStep.stepSymbols.replace(thisInclude.member) : thisInclude.member;
			switch(check1Proc(includeMember, theJob, currentStep, errorList, false)) {
			case EXPANDED:
				// look for nested includes
				ProcCard pc = theJob.jobProcs == null ? null : theJob.jobProcs.stream().filter(p -> includeMember.equalsIgnoreCase(p.procLabel)).findFirst().orElse(null);
				if (pc == null) pc = catalogedProcedures.get(includeMember);
				// Nested INCLUDEs are followed only while stepNo is below 100, which bounds the
				// recursion for members that include each other.
				if (pc.procIncludes != null && stepNo < 100) {
					List<tuple> recursiveSteps = expand1Include(pc.procIncludes, theJob, currentStep, stepNo, errorList);
					if (recursiveSteps!=null) {
						newSteps.addAll(recursiveSteps);
						stepNo += recursiveSteps.size();	
					}
				}
				if (pc.procSteps != null) {
					
					// Finds the first DD of the calling step whose card number is at or after this
					// INCLUDE; aDD stays null when there is none.
					DDCard aDD = null;
					Iterator<DDCard> iter = null;
					if (currentStep != null && currentStep.stepDDs != null) {
						iter = currentStep.stepDDs.iterator();
						for (; iter.hasNext() && (aDD = iter.next()).cardNumber() < thisInclude.cardNumber(); aDD = null) ;
					}
					// Leaves lastProcStep at the last step of the member.
					StepCard lastProcStep = null;
					for (Iterator<StepCard> iter2 = pc.procSteps.iterator(); iter2.hasNext(); ) {
						lastProcStep = iter2.next();
					}
					// Now, lastProcStep is set to last step of included PROC or conventional PROC
					if (aDD != null && lastProcStep != null) {  // then it's a conventional PROC statement causing the include:  move any relevant DDs to the last step of the included PROC
						if (nextInclude==null || aDD.cardNumber() < nextInclude.cardNumber()) { // Is the first DD after this include relevant?
							lastProcStep.add(aDD);
							iter.remove(); // Remove from the STEP (in the job) because now it's in the included PROC
						}
						// The remaining DDs up to the next INCLUDE move too. E.g. an INCLUDE at
						// card 10, the next at card 20, DDs at 12, 15 and 22: 12 and 15 move to
						// the member's last step and 22 stays.
						while (iter.hasNext()) {
							aDD = iter.next();
							if (nextInclude != null && aDD.cardNumber() >= nextInclude.cardNumber()) break;
							lastProcStep.add(aDD);
							iter.remove();  // Remove from the STEP because now it's in the included PROC
						}
					}		
					// The member's steps take consecutive positions after any nested ones.
					for (Iterator< StepCard> procStepIter = pc.procSteps.iterator(); procStepIter.hasNext(); ){
						StepCard ps = procStepIter.next();
						newSteps.add(new tuple(stepNo, ps));
						stepNo++;
					}
				}
				rc = ProcCheckStatus.EXPANDED;
				break;
			case MISSING:
				rc = ProcCheckStatus.MISSING;
				break;
			// MISSINGKEEPGOING only replaces EXPANDED, never MISSING.
			case MISSINGKEEPGOING:
				if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
				break;
			}
			thisInclude = nextInclude;
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			} else {
				nextInclude = null;
			}
		}
		if (rc == ProcCheckStatus.MISSING) {
			return null;
		}
		return newSteps;
	}


	/**
	 * Recursively look at a whole proc tree to see if they are all present and add symbolic names to the tree
	 * This routine calls itself.
	 * 
	 * @param expandedProc
	 * @param theJob
	 * @return MISSING if error(s) kill this job
	 */
	public ProcCheckStatus expandProcRecursive(StepCard parent, ProcCard expandedProc, JobCard theJob, LinkedList<String> errorList) {
	
		// Walks the steps of an already-loaded procedure. A step that calls a PROC has its name
		// resolved by expandSymbolics, is loaded by check1Proc and expanded in turn. rc takes the
		// result of each nested expansion or MISSING, while MISSINGKEEPGOING only replaces
		// EXPANDED.
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		for (StepCard sc : expandedProc.procSteps) {
			if (sc.stepProc != null) {
			
				// Expand symbolics?  
				String procName = expandSymbolics(parent, sc.stepProc, sc.getContainedIn());
			
				// Nested procs
				if (!procName.contains("&")) {
					// An unresolved symbol comes back as a PROCNOTFOUND- name, which is looked up
					// like any other name.
					switch(check1Proc(procName, theJob, sc, errorList, true)) {
					case EXPANDED:
						rc = expandProcRecursive(sc, sc.expandedProc, theJob, errorList);
						break;
					case MISSING:
						rc = ProcCheckStatus.MISSING;
						break;
					case MISSINGKEEPGOING:
						if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
						break;
					}
				} // procName of pattern "&..." ?
				// A name that still contains & is not loaded; its step name goes to the job's
				// ignoreList.
				if (procName.contains("&")) {  
					// Symbolic was not extracted -- use exec wrapper to make stepid runnable later when the symbolic
					// is a symbolic that ends up providing the correct PROC name
					theJob.ignoreList.add(sc.stepName);
				}
			}
		}
		return rc;
	}

	/**
	 * 
	 * @param parentStep
	 * @param stepProc
	 * @param stmt
	 * @return String - the proc name with symbolics replaced, or "PROCNOTFOUND-" plus the unresolved symbolic
	 */
	public String expandSymbolics(StepCard parentStep, String stepProc, Statement stmt) {
		// Only a step held in a ProcCard is resolved; otherwise the name comes back unchanged.
		// Each piece after & is looked up first in the procedure's symbols, then in the calling
		// step's EXEC symbols.
		if (stmt instanceof ProcCard proccd) {		
			String[] splits = stepProc.split("&");
			if (splits.length <=1) return stepProc;
			for (int i=1; i<splits.length; i++) {
				String symb = splits[i];
				// The lookup key keeps the trailing dot when there is one. E.g. "&PNAME.X" with
				// PNAME. set to ABC gives the key "PNAME." and the result "ABCX".
				int end = symb.indexOf('.');
				if (end != -1) symb = symb.substring(0, end+1);
				NameValue replacement = null;
				if (proccd.procSymbols!=null) {
					replacement = proccd.procSymbols.get(symb);
				}
				if (replacement ==null && parentStep.stepExecSymbols !=null) {
					replacement = parentStep.stepExecSymbols.get(symb);
				}
				if (replacement==null && parentStep.stepExecSymbols !=null) {
					replacement = parentStep.stepExecSymbols.get(symb);
				}
				if (replacement==null) {
					// Stops at the first unresolved symbol, e.g. "&PNAME.X" with nothing set gives
					// "PROCNOTFOUND-PNAME.".
					return "PROCNOTFOUND-" + symb;
				}
				// replaceFirst treats the key as a regular expression, so its dot matches any
				// character.
				splits[i] = splits[i].replaceFirst(symb, replacement.stringValue);
				
			}
			return String.join("", splits);
		
			
		} else return stepProc;
	
	}

	
	

	/**
	 * Looks up the procedures executed by the job's steps and expands them, and inserts 
	 * the steps produced by INCLUDEs and JES2 commands into the job.
	 * 
	 */
	public ProcCheckStatus checkProcs(JobCard theJob, LinkedList<String> errorList) {
		
		// Called once per deck by canThisRun. Job-level INCLUDEs and JES2 commands are expanded
		// first, numbered from 0; then each step's PROC is loaded and recursively expanded, and
		// its INCLUDEs and JES2 commands produce steps numbered after it. The collected steps are
		// inserted only after the loop, since adding to jobSteps while iterating it would throw.
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;   // We'll change this if any procs are missing
		int stepNo = 0;
		List<tuple> newSteps = null;     // Steps to insert once the scan is done
		if (theJob.jobIncludes != null) {
			newSteps = expand1Include(theJob.jobIncludes, theJob, null, stepNo, errorList);
			if (newSteps != null) stepNo += newSteps.size();
		}
		if (theJob.jes2Commands != null) {
			List<tuple> moreSteps = executeJES2Commands(theJob.jes2Commands, theJob.getJobID(), stepNo, errorList, null);
			if (moreSteps != null && newSteps == null) {
				newSteps = moreSteps;
				stepNo += moreSteps.size();
			}
			else if (moreSteps != null) {
				newSteps.addAll(moreSteps); stepNo += moreSteps.size();
			}
		}
		if (theJob.jobSteps != null) for (StepCard sc : theJob.jobSteps) {
			// stepNo also counts the job's own steps, so positions line up after insertion. E.g. a
			// job INCLUDE yielding two steps takes positions 0 and 1; the first job step makes
			// stepNo 3, and its INCLUDE member's steps take 3 and 4, landing right after that
			// step.
			stepNo += 1;
			
			if (sc.stepProc != null) { 
					
				// rc holds the latest status, except that MISSINGKEEPGOING only replaces EXPANDED.
				switch (check1Proc(sc.stepProc, theJob, sc, errorList, true)) {
				case EXPANDED:
					rc = expandProcRecursive(sc, sc.expandedProc, theJob, errorList);
					break;
				case MISSING:
					rc = ProcCheckStatus.MISSING;
					break;
				case MISSINGKEEPGOING:
					if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
					break;
				default:
					break;
				} // end switch
			}
			if (sc.stepIncludes != null) {
				List<tuple> moreSteps = expand1Include(sc.stepIncludes, theJob, sc, stepNo, errorList);
				if (moreSteps != null && newSteps != null) {
					newSteps.addAll(moreSteps); stepNo += moreSteps.size();
				}
				else if (moreSteps != null) {
					newSteps = moreSteps; stepNo += moreSteps.size();
				}
			}
			if (sc.jes2Commands != null) {
				List<tuple> moreSteps = executeJES2Commands(sc.jes2Commands, theJob.getJobID(), stepNo, errorList, sc);
				if (moreSteps != null && newSteps == null) {
					newSteps = moreSteps;
					stepNo += moreSteps.size();
					continue;
				}
				if (moreSteps != null) {
					newSteps.addAll(moreSteps); stepNo += moreSteps.size();
				}
			}
		}
		else {
			// A job with no steps gets HCI305E with line number 1000.
			errorList.add("1000:0:" + EBP.log(false, "HCI305E"));
		}
		// Inserting in ascending position order keeps every recorded index valid at its turn.
		if (newSteps != null) {
			for (tuple aTuple : newSteps) {
				if (theJob.jobSteps == null) theJob.jobSteps = new LinkedList<StepCard>();
				theJob.jobSteps.add(aTuple.getPosition(), aTuple.getStep());
				stepNo += 1;
			}
			newSteps = null;
		}
		return rc;
	}
	
	/**
	 * Finds a procedure or INCLUDE member by name, in order: in-stream PROCs of the job, ignoring
	 * case; the cache; each JCLLIB data set under every JCLLib directory; then each JCLLib
	 * directory directly, trying the suffixes none, .JCL, .jcl, .PRC and .prc. A library hit is
	 * read by readProc and cached under procName. For a PROC with a step, the result is stored in
	 * sc.expandedProc.
	 */
	public ProcCheckStatus check1Proc(String procName, JobCard jc, StepCard sc, LinkedList<String> errorList, boolean isProc) {
		ProcCard catalogProc = null;
		if (jc.jobProcs != null) for (ProcCard pc : jc.jobProcs) {   // In-stream PROCs take precedence
						if (procName.equalsIgnoreCase(pc.procLabel)) {
							catalogProc = pc;
							break;
						}
		}
		// The cache is keyed exactly, unlike the in-stream match.
		if (catalogProc == null && catalogedProcedures != null) 
			catalogProc = catalogedProcedures.get(procName);
		if (catalogProc == null && jc.jobJCLLib != null) {
			List<String> inaccessiblePaths = new ArrayList<String>();
			for (String jcllib : jc.jobJCLLib) {
				// Symbols in the JCLLIB name are resolved with the job symbols;
				// alternativeDSNPaths supplies the path forms tried for it.
				jcllib = jobSymbols.replace(jcllib);
				final List<String> alternativePaths = Arrays.asList(EBP.alternativeDSNPaths(jcllib, false));
				for (String alts : alternativePaths) {
					for (String oneJCLLib : JCLLib) {
						final String path = oneJCLLib + File.separator + alts + File.separator + procName;
						File f = new File(path);
						// Existing but unreadable files are collected so readProc can report them
						// alongside the expansion message.
						if (f.exists() && !f.canRead()) inaccessiblePaths.add(f.getAbsolutePath());
						if (!f.canRead()) continue;
						// A readable member shorter than 14 bytes ends the search as MISSING with
						// HCI306E.
						if (f.length() < 14) { 
							errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
							return ProcCheckStatus.MISSING;
						}
						catalogProc = readProc(jc, procName, f, errorList, isProc,sc, inaccessiblePaths);
						if (catalogProc == null) return ProcCheckStatus.MISSING;
						catalogedProcedures.put(procName, catalogProc);
						break;
					}
					if (catalogProc != null) break;
				}
				if (catalogProc != null) break;
			}
		}
		if (catalogProc == null) {
			// Look for the member directly in the installation libraries
			List<String> inaccessiblePaths = new ArrayList<String>();
			for (String oneJCLLib : JCLLib) {
				File f = null;
				for (String aSuffix : new String[] { "", ".JCL", ".jcl", ".PRC", ".prc" }) {
					final String path = oneJCLLib + File.separator + procName + aSuffix;
					f = new File(path);
					if (f.exists() && !f.canRead()) inaccessiblePaths.add(f.getAbsolutePath());
					if (!f.exists() || !f.canRead()) continue;
					break;
				}
				// f is the last candidate tried when no suffix matched, so readability is checked
				// again; an empty file moves on to the next directory.
				if (f == null || !f.canRead() || f.length() == 0) continue;
				catalogProc = readProc(jc, procName, f, errorList, isProc, sc, inaccessiblePaths);
				if (catalogProc == null) {
					errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
					return ProcCheckStatus.MISSING;
				}
				catalogedProcedures.put(procName, catalogProc);
				break;
			}
		}
		if (catalogProc == null) {
			
			errorList.add("1000:0:" + EBP.log(false, "HCI301E", procName));
			// With a step whose COND has EVEN, or no step COND but a job COND with EVEN, the miss
			// is MISSINGKEEPGOING; without a step it is always MISSING.
			if (sc != null) {
				if (sc.stepCond != null) {
					if (sc.stepCond.anyEVEN()) return ProcCheckStatus.MISSINGKEEPGOING;
				}
				else if (jc.jobCond != null && jc.jobCond.anyEVEN()) return ProcCheckStatus.MISSINGKEEPGOING;
			}
			return ProcCheckStatus.MISSING;
		}
		// INCLUDE members are only cached, not attached to the step.
		if (isProc && sc != null) sc.expandedProc = catalogProc;
		return ProcCheckStatus.EXPANDED;
	}

	/**
	 *
	 * Replaces a step that executes a procedure with the procedure's steps, merging the 
	 * procedure's symbolic parameters with those given on the step and applying the 
	 * step's DD overrides.
	 *
	 * @param oneJob the job the step belongs to
	 * @param sc the step card executing the PROC
	 * @param posnInDeck points to the PROC step in the deck; it is left in front of the inserted steps
	 * @param allSymbols the symbolic parameters in effect; the procedure's assignments are prepended
	 * @return the first inserted step, a placeholder step for an empty PROC, or sc if the PROC is missing
	 *     
	 */
	
	public static StepCard expand1Proc(JobCard oneJob, StepCard sc, ListIterator<StepCard> posnInDeck, NameValue allSymbols) {

		// A missing procedure clears stepProc, which ends execute's expansion loop for this step,
		// and the step comes back unchanged.
		ProcCard catalogProc = sc.expandedProc;
		if (catalogProc == null) {
			sc.stepProc = null;   // Procedure is missing
			return sc;
		}
		// SET statements in the procedure are evaluated against the current symbols; the first
		// result is prepended to the job's JCL symbols, the second to allSymbols below when the
		// PROC has SETs.
		NameValue setSymbols = catalogProc.execute(allSymbols);
		NameValue setSymbols2 = catalogProc.execute(allSymbols);
		oneJob.jobJCLSymbols = setSymbols.append(oneJob.jobJCLSymbols).trim();

		StepCard firstStep = null;
		int backupCount = 0;
		
		NameValue expandedProcAssignments = null;                  // the running list of assignments
		// Each formal parameter of the PROC takes the step's value when given, otherwise its
		// default from the PROC statement.
		if (catalogProc.procSymbols != null) for (NameValue formal : catalogProc.procSymbols) {
			NameValue actual = null;
			if (sc.stepSymbols != null) actual = sc.stepSymbols.get(formal.name);
			if (actual != null) {                                        // the stepSymbol overrides
				// Each assignment is added in front of the running list, so the list ends up in
				// reverse order of the PROC's formal parameters.
				// symbols in the value (the job's SETs) are resolved before the PROC takes it
				expandedProcAssignments = (new NameValue(actual).set(actual.evaluate(allSymbols))).add(expandedProcAssignments);
				continue;
			}
			expandedProcAssignments = (new NameValue(formal)).add(expandedProcAssignments);
		}
		// Step symbols the PROC doesn't declare are added too, with their values resolved.
		if (sc.stepSymbols != null) for (NameValue actual : sc.stepSymbols) {   // Additional parms beyond proc
			if (expandedProcAssignments != null && expandedProcAssignments.contains(actual.name)) continue;
			expandedProcAssignments = (new NameValue(actual).set(actual.evaluate(allSymbols))).add(expandedProcAssignments);		
		}
		// allSymbols is changed in place; the replacement steps below are built from it.
		allSymbols.prepend(expandedProcAssignments);
		if (catalogProc.procSets != null && !catalogProc.procSets.isEmpty() && setSymbols2 != null) {
			allSymbols.prepend(setSymbols2);      // only if there are SET assignments
		}
		// remove deletes the element last returned by next or previous, i.e. the calling step; the
		// replacements are added at that spot.
		posnInDeck.remove();  // remove the step executing the PROC
		
		// replace symbolic parameters and add the replacement step(s)
		//
		boolean isFistStep = true;
		// Each PROC step gets a fresh StepCard built with the merged symbols, so the cached
		// procedure is reused as a template.
		for (StepCard scc : catalogProc.procSteps) {
			scc.inJob = oneJob;
			StepCard replacementCard = new StepCard(scc, allSymbols);
			if (isFistStep && sc.stepParm != null) // the step's PARM goes to the first PROC step
				replacementCard.stepParm = sc.stepParm;
			if (sc.stepProcParms.containsKey(scc.stepName)) // and PARM.procstep= to the step it names
				replacementCard.stepParm = sc.stepProcParms.get(scc.stepName);
			isFistStep = false;
			// Replacement steps take the calling step's card number, so SET statements and IF
			// tests place them where the EXEC was.
			replacementCard.cardNumber(sc.cardNumber());
			// A COND without a procstep applies to every replacement; COND.procstep applies to the
			// step it names. Since the last match wins, COND=(4,LT) followed by COND.S2=(8,LT)
			// gives S1 the whole chain and S2 the S2 entry onward.
			if (sc.stepCond != null) for (StepCard.StepCardCond condParams = sc.stepCond; condParams != null; condParams = condParams.next) {
				if (condParams.stepCardOverrideStepName == null) replacementCard.stepCond = sc.stepCond;
				else if (replacementCard.stepName.equalsIgnoreCase(condParams.stepCardOverrideStepName)) {
					replacementCard.stepCond = condParams;
				}
			}
			if (firstStep == null) firstStep = replacementCard;
			// Replacement steps are named caller.procstep, e.g. STEP1.COMPILE; restart, COND and
			// IF tests match on this form.
			replacementCard.stepName = sc.stepName + "." + scc.stepName;
			
			for (DDCard jobstepdd : sc.stepDDs) {
				if (jobstepdd.ddProcStep != null) {
					// A DD naming a procstep goes only to that step.
					if (scc.stepName.equalsIgnoreCase(jobstepdd.ddProcStep)) {
						
						if (jobstepdd.inStep.stepProc != null 
								&& !jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) {
							jobstepdd.doOverridesSymbolicRepl(allSymbols);
						}
						
						// the override replaces the PROC step's DD of the same name
						//
						ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
						// The PROC step's DD of the same name is removed, after filterOverrides
						// has taken from it unless the caller runs HCECOBOL, and the override is
						// added and its disposition handling run.
						while (cleanup != null && cleanup.hasNext()) {
							DDCard cleanupCandidate = cleanup.next();
							if (cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
								
								if (jobstepdd.inStep.stepProc != null 
										&& !jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) {
									jobstepdd.filterOverrides(cleanupCandidate);
								}
								
								cleanup.remove();
								break;
							}
						}
						replacementCard.add(jobstepdd);
						jobstepdd.carryOutDisposition(true, true);
					}
				}
				else {
					// A concatenated DD goes with the PROC step its first DD names
					//
					DDCard priorDD = jobstepdd.concatenatedPrior;
					// Walks to the head of the concatenation; a head that names another procstep
					// means this DD belongs to that step and is skipped here.
					if (priorDD != null) {
						while (priorDD.concatenatedPrior != null) priorDD = priorDD.concatenatedPrior;
						if (priorDD != null && priorDD.ddProcStep != null
								&& !scc.stepName.equalsIgnoreCase(priorDD.ddProcStep)) continue;
					}
					// It doesn't mention a step, it replaces the DD of the same name
					ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
					// A DD without a procstep is added to every replacement step. Only a
					// concatenation head replaces a same-named DD, and it is copied with symbols
					// resolved; later members of a concatenation are added as they are.
					while (cleanup != null && cleanup.hasNext()) {
						DDCard cleanupCandidate = cleanup.next();
						if (priorDD == null && cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
							cleanup.remove();
							break;
						}
					}
					if (jobstepdd.concatenatedPrior != null) replacementCard.add(jobstepdd);
					else replacementCard.add(new DDCard(jobstepdd, allSymbols));
				}
			}
			// add inserts before the cursor, so replacements keep the PROC's step order.
			posnInDeck.add(replacementCard);
			backupCount += 1;
		}
		
		// The placeholder for an empty PROC is returned but not added to the deck.
		if (firstStep == null) {
			// For empty PROCs, have a placeholder to collect RC's
			firstStep = new StepCard(null, 0);
			firstStep.stepPgm = "IEFBR14";
		}
		
		// A step inside IF/THEN/ELSE passes that context to the first replacement.
		if (sc.isEmbedded()) {
			firstStep.setEmbeddedIn(sc.getEmbeddedIn());
		}
		
		while (backupCount-- > 0) posnInDeck.previous();
		// The loop above has moved the iterator back over every inserted step, so the caller's
		// next call to next returns the first replacement; e.g. three PROC steps need three calls
		// to previous.
		return firstStep;
   }


    /* Determine whether the job can run now: parse it, check its schedule and lock its resources.
		 */
	  public static boolean canThisRun(JobInput inputJob) {
        // Decides whether a job may start, returning true only then. The first call parses the
        // deck with a throwaway interpreter, expands procedures, caches the results on the
        // JobInput and handles parse failures, missing procedures, errors, TYPRUN scans,
        // generation and holds; every call then checks STARTBY and HOLDUNTL, job group and WITH
        // scheduling, and for JCL locks the data sets.
        if (SystemLib == null || JCLLib == null || ClassLib == null)
            JCLJobInterpreter.reloadConfig();

        // The parse tree and proc status are cached on the JobInput, so a job that was already
        // parsed skips this whole block on later calls and only goes through the schedule, group
        // and lock checks again.
        JobCard theJob = (JobCard) inputJob.recall(Remembered.PARSETREE);
        ProcCheckStatus procCheckStatus = (ProcCheckStatus) inputJob.recall(Remembered.STATUS);

        if (theJob == null) {
            EchoInputStream eis = null;
            JCLJobInterpreter tmp = new JCLJobInterpreter();

            try {
                // The third argument is true for JCL jobs only.
                eis = new EchoInputStream(new File(inputJob.getJobDatasetPath()), tmp.jclCards, "JCL".equals(inputJob.getJobType()), inputJob.getCharset());

            } catch (FileNotFoundException e) {
                inputJob.setAborted();
                inputJob.errorMessages.add("Can't find Input Dataset");
                inputJob.setLastMessage("Can't find Input Dataset");
                return false;
            }

            LinkedList<String> errorList = new LinkedList<>();

            // The first character of the message class selects a special run: _ scan, + copy, -
            // generate JCL, = generate XML; other characters keep the TYPRUN from the deck.
            String special = inputJob.getJobMsgClass();
            try {
                switch (JobInterpreter.getDialect(inputJob.getJobType())) {
                    case ZOS:
                        theJob = JCLParser.processJob(inputJob.getJobId(), eis, errorList);
                        break;

                    case VSE:
                        theJob = JCSParser.processJob(inputJob.getJobId(), eis, errorList, inputJob.getCharset(), inputJob.hasExplicitClass);
                        // A JCS job submitted with an explicit non-blank class keeps that class
                        // over the parsed one.
                        if (!Objects.toString(inputJob.getClassName(), "").trim().isEmpty() && inputJob.hasExplicitClass) {
                            theJob.jobClass = inputJob.getClassName();
                        }
                        break;

                    default:
                        theJob = null;
                        break;
                }
            } catch (Exception e) {
                theJob = null;
                inputJob.setLastMessage("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.errorMessages.add("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.setAborted();
                return false;
            }
            if (theJob == null) {
                inputJob.setLastMessage("Can't parse Input Dataset: " + (errorList.size() == 0 ? " File could not be read" : errorList.getLast()));
                inputJob.errorMessages.add("Can't parse Input Dataset");
                inputJob.setAborted();
                return false;
            }
            if (inputJob.isJobUpdated())
                theJob.setJobClass(inputJob.getClassName());

            if (special.charAt(0) == '_')
                theJob.setJobTypRun(JobCard.TypRun.SCAN);

            else if (special.charAt(0) == '+')
                theJob.setJobTypRun(JobCard.TypRun.COPY);

            else if (special.charAt(0) == '-')
                    theJob.setJobTypRun(JobCard.TypRun.GENJCL);

            else if (special.charAt(0) == '=')
                theJob.setJobTypRun(JobCard.TypRun.GENXML);
            
            // A JCS job submitted with a PWR job name renames the parsed job; otherwise the
            // JobInput takes the parsed job name.
            if(EBP.JobType.JCS.name().equals(inputJob.getJobType()) && inputJob.getJobPWRName()!=null)
            	theJob.setJobName(inputJob.getJobPWRName());
            else
            	inputJob.setJobName(theJob.getJobName());    //from here on we want to use the Job name even if it is overriden by JCL.

            // The JobInput's message class is replaced by the parsed one after the special
            // character has been read.
            inputJob.setJobMsgClass(theJob.getJobMsgClass());

            try {
                // Exceptions from procedure expansion abort the job like parse failures.
                procCheckStatus = tmp.checkProcs(theJob, errorList);
            }
            catch (Exception e) {
                theJob = null;
                inputJob.setLastMessage("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.errorMessages.add("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.setAborted();
                return false;
            }

            // Everything is cached before the cancellations below, so later calls skip parsing and
            // the interpreter's scan reads these lists.
            inputJob.remember(Remembered.ERRORLIST, errorList);
            inputJob.remember(Remembered.CARD, tmp.jclCards);
            inputJob.remember(Remembered.PROCPATH, tmp.procPaths);
            inputJob.remember(Remembered.INACCESSIBLEPROCPATH, tmp.inaccessibleProcPaths);
            inputJob.remember(Remembered.PARSETREE, theJob);
            inputJob.remember(Remembered.STATUS, procCheckStatus);

            // The last error entry's message text, after the second colon, becomes the job's last
            // message.
            if (procCheckStatus == ProcCheckStatus.MISSING) {
                inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
                inputJob.setAborted();
                inputJob.errorMessages.addAll(errorList);
                EBP.cancelJob(inputJob);
                return false;
            }

            //Any errors in the JCL cancel the job, except if the job's COND has an EVEN parm.

            if ((theJob.jobCond == null || !theJob.jobCond.anyEVEN()) && anyErrors(errorList)) {
                // The job's last message is taken from the final error entry.
                inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
                inputJob.errorMessages.addAll(errorList);
                inputJob.setAborted();
                EBP.cancelJob(inputJob);
                return false;
            }

            // SCAN and COPY runs finish here without running any step.
            if (theJob.jobTypRun == JobCard.TypRun.SCAN || theJob.jobTypRun == JobCard.TypRun.COPY) {
                if (anyErrors(errorList))
                    inputJob.setLastMessage("JCL ERROR/S ENCOUNTERED");
                else
                  inputJob.setLastMessage("JCL SCAN COMPLETE");

                inputJob.setFinished();
                EBP.cancelJob(inputJob);
                return false;

            } else if (theJob.jobTypRun == JobCard.TypRun.GENJCL || theJob.jobTypRun == JobCard.TypRun.GENXML) {
                // GENJCL passes true, GENXML false.
                EBP.generateJob(inputJob, (theJob.jobTypRun == JobCard.TypRun.GENJCL));
                EBP.cancelJob(inputJob);
                return false;
            } else if (theJob.jobTypRun == JobCard.TypRun.HOLD || theJob.jobTypRun == JobCard.TypRun.JCLHOLD) {
                // TYPRUN HOLD or JCLHOLD holds the job on its first pass.
                inputJob.setHeld();
                return false;
            }
        }

        if (theJob.jobScheduleStartBy != null && theJob.jobScheduleDate != null) {
            // STARTBY in the past holds the job and clears both schedule fields, so later calls
            // skip this test; HOLDUNTL in the future keeps the job waiting. A job already marked
            // scheduled returns false without changing its message.
            if (theJob.jobScheduleStartBy && theJob.jobScheduleDate.before(EBP.getDateTimeRightNow())) {
                if (inputJob.isScheduledJob())
                    return false;

                inputJob.setLastMessage("SCHEDULE STARTBY='" +
                        EBP.getDateTime(theJob.jobScheduleDate) +
                        "' HAS PASSED, JOB HELD INDEFINATELY. USE RESTART OR CANCEL");

                if (!inputJob.isHeld())
                    inputJob.setHeld();
                theJob.jobScheduleDate = null;
                theJob.jobScheduleStartBy = null;
                inputJob.setScheduledState(true);
                inputJob.save();
                return false;
            } else if (!theJob.jobScheduleStartBy && theJob.jobScheduleDate.after(EBP.getDateTimeRightNow())) {
                if (inputJob.isScheduledJob())
                    return false;

                inputJob.setLastMessage("SCHEDULE HOLDUNTL='" + EBP.getDateTime(theJob.jobScheduleDate) + "'");
                inputJob.setScheduledState(true);
                inputJob.save();
                return false;
            } else {
                // The schedule has been met, so the scheduled state and message are cleared.
                inputJob.setScheduledState(false);
                inputJob.setLastMessage("");
            }
        }

        if (theJob.jobScheduleJobGroup != null) {
            // An undefined group keeps the job queued; a group that doesn't list this job cancels
            // it with HCI180E; a group that isn't ready keeps it waiting or reports a dependency
            // failure if the job was cancelled.
            JobGroup theJobGroup = EBP.findJobGroup(theJob.jobScheduleJobGroup);
            if (theJobGroup == null) {
                inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "' NOT YET DEFINED, JOB QUEUED");
                return false;
            } else if (!theJobGroup.isContained(inputJob.getJobName())) {
                LinkedList<String> errorList = (LinkedList<String>) inputJob.recall(Remembered.ERRORLIST);
                errorList.add("0:0:" + EBP.log(false, "HCI180E", new Object[]{inputJob.getJobId(), inputJob.getJobName(), theJobGroup.getJobGroupName()}));
                inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "' DOES NOT CONTAIN THIS JOB NAME '" + inputJob.getJobName() + "', JOB CANCELED");
                EBP.cancelJob(inputJob);
                return false;
            } else if (!theJobGroup.isReady(inputJob)) {
                if (inputJob.isCanceled()) {
                    inputJob.setLastMessage("DEPENDENCY FAILURE IN JOBGROUP '" + theJob.jobScheduleJobGroup + "' CAUSED JOB TO FAIL/FLUSH");
                } else {
                    inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "', JOB QUEUED UNTIL DEPENDENT JOBS COMPLETE");
                }
                return false;
            }
        }

        if (theJob.jobScheduleWith != null) {
            // Each job named in WITH must have at least one submitted job that either has no
            // cached parse tree yet or names this job in its own WITH; otherwise this job waits.
            for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
                LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
                Iterator<JobInput> iter = otherJobs.iterator();
                while (iter.hasNext()) {
                    JobInput examine = iter.next();
                    JobCard examine2 = (JobCard) examine.recall(JobInput.Remembered.PARSETREE);
                    if (examine2 != null && (examine2.jobScheduleWith == null || !Arrays.asList(examine2.jobScheduleWith.split(",")).contains(theJob.getJobName())))
                        iter.remove();
                }
                if (otherJobs.isEmpty()) {
                    inputJob.setLastMessage("SCHEDULE WITH='" + theJob.jobScheduleWith + "', WAITING FOR DEPENDENT JOBS TO SUBMITTED");
                    return false;
                }
            }
        }

        // Once every partner is present, held partners are queued so they can start together.
        if (theJob.jobScheduleWith != null)
            for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
                LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
                for (JobInput ji : otherJobs)
                    if (ji.isHeld())
                        ji.setQueued();
            }


        if (theJob.jobScheduleStartBy != null || theJob.jobScheduleJobGroup != null)
            inputJob.setQueued();

        // JCS jobs start without predicting or locking data sets.
        if (theJob.jobFlavor == JobCard.Flavor.JCS) {
            return true;
        }

        //Predict and lock the data sets referenced by the steps of the job.

        return attemptToLockJobResources(inputJob, theJob);
    }

	  private static boolean attemptToLockJobResources(JobInput inputJob, JobCard theJob) {
        // Predicts the data sets the job will use, caches them as JOBRESOURCES, and tries to lock
        // each one. Any step writing a DSN with NEW, OLD or MOD, outside pipes, makes its lock
        // exclusive; other uses are shared. If one lock is refused, the resources iterated before
        // it are released and false is returned; success also needs the EBPPlex lock.
        Resource.ResourceGroup hmr = (Resource.ResourceGroup) inputJob.recall(Remembered.JOBRESOURCES);

        // With plex data locking on, a cached group is rebuilt from the persisted lock rows for
        // this job ID instead of being reused.
        if (EBPConfig.isEBPPlexDataLockEnabled() && hmr != null) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            List<ResourceLockDTO> resources = persistence.getAllResourcesByJob(theJob.jobID);
            hmr = new Resource.ResourceGroup();
            for (ResourceLockDTO dto : resources) {
                hmr.put(dto.resourceDSN, Resource.fromDTO(dto));
            }
        }
        if (hmr == null) {
            hmr = new Resource.ResourceGroup();
            // Symbols are assembled from the system symbols, the JCL symbols, the submit
            // parameters and then each job SET statement that applies.
            NameValue aggregateSymbols = systemSymbols.duplicate();
            if (theJob.jobJCLSymbols != null)
                aggregateSymbols.add(theJob.jobJCLSymbols.duplicate());

            if (inputJob.getSubmitParms() != null)
                aggregateSymbols.add(inputJob.getSubmitParms().duplicate());

            if (theJob.jobSets != null)
                for (SetCard aSet : theJob.jobSets)
                    if (aSet.isExecutable2(aggregateSymbols))
                        aggregateSymbols = aggregateSymbols.add(aSet.execute(aggregateSymbols));

            //Iterate through all the steps of the job and tally all datasets.
            for (StepCard aStep : theJob.jobSteps) {
                // Each step's own symbols are layered with the aggregate.
                NameValue allSymbols = new NameValue(aStep.stepSymbols, aggregateSymbols);

                List<DDCard> stepCardsDDs = new ArrayList<>();
                stepCardsDDs.addAll(aStep.stepDDs);

                // For a step that calls a PROC, both the step's overrides and every PROC step's
                // DDs are counted, without merging overrides.
                if (aStep.expandedProc != null) {
                    for (StepCard procStep : aStep.expandedProc.procSteps) {
                        stepCardsDDs.addAll(procStep.stepDDs);
                    }
                }

                for (DDCard aDD : stepCardsDDs) {
                    // STEPNAME is set to the calling step's name before each DSN is resolved.
                    NameValue stepNameSymbol = allSymbols.get("STEPNAME");
                    if (stepNameSymbol != null)
                        stepNameSymbol.set(aStep.getStepName());

                    // Standard-label, unnamed, DUMMY, in-stream and SYSOUT DDs take no lock.
                    if (aDD.isStandardLabelDDCard())
                        continue;

                    if (aDD.ddDSN == null || aDD.ddDummy || aDD.ddImmediate || aDD.isSysout())
                        continue;

                    // Each resolved DSN has one entry, whatever the number of DDs using it.
                    String replacedDSN = allSymbols.replace(aDD.getDSNWithDynamPartition());
                    Resource aResource = hmr.get(replacedDSN);

                    // A later exclusive use upgrades an earlier shared entry, e.g. step 1 reads
                    // A.B and step 2 creates it NEW: one EXC entry.
                    if (aDD.ddDispStatus == Disp.NEW || aDD.ddDispStatus == Disp.OLD || aDD.ddDispStatus == Disp.MOD) {
                        if (aDD.ddDSNType != DSNType.PIPE) {
                            if (aResource == null) {
                                aResource = new Resource(replacedDSN, Resource.LockType.EXC, inputJob.getJobId(), Resource.Term.SHORT);
                                hmr.put(replacedDSN, aResource);
                            } else {
                                aResource.setIntent(Resource.LockType.EXC);
                            }
                            continue;
                        }
                    }

                    // A shared entry is made only when none exists, so it never downgrades an
                    // exclusive one.
                    if (aResource == null) {
                        aResource = new Resource(replacedDSN, Resource.LockType.SHR, inputJob.getJobId(), Resource.Term.SHORT);
                        hmr.put(replacedDSN, aResource);
                    }
                }
            }
            inputJob.remember(Remembered.JOBRESOURCES, hmr);
        }

        for (Resource hmrHoldResource : hmr.values()) {
            // The message names the first resource that couldn't be locked.
            boolean lockable = Resource.canLockResource(hmrHoldResource);
            if (!lockable) {
                for (Resource hmrReleaseResource : hmr.values()) {
                    if (hmrHoldResource == hmrReleaseResource) {
                        inputJob.setLastMessage("WAITING FOR " + hmrHoldResource.getDSN());
                        return false;
                    }
                    Resource.releaseResource(hmrReleaseResource);
                }
                return false;
            }
        }

        //If we are here then all resources for the job have been locked; the peers lock them too.
        boolean rc = EBPPlex.Lock(theJob.getJobName(), theJob.getJobID(), hmr);
        // A refused plex lock leaves the job waiting with a message.
        if (!rc)
            inputJob.setLastMessage("Waiting for EBP-Plex locked resource(s)");
        return rc;
    }

  /*
	 * Stop the execution of the program and any tasks executing. Perform cleanup and carry out the DD dispositions.
	 */
  	@Override
  	public void pleaseStop() {

  /* Try to abort the current process nicely. */
  		keepGoing = false;
  		// Cancels the job. A running program is destroyed and waited for, and execute's own loop
  		// then finishes that step. Between programs, the step's dispositions are carried out here:
  		// a code from 0 to 128 counts as normal, anything else, including no code, as abnormal
  		// with return code -2; then its DDs are disconnected and the job's locks released. With no
  		// step under way only the locks are released.
  		if (theProcess != null) {		/* A program is running */
  			theProcess.destroy();

  			try {
  				theProcess.waitFor();
  			} catch (InterruptedException e) {
  				EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
  			}
  			finishedDebugging();
  		} else if (stepInProcess != null) { /* The job is in between programs */
          JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);

  			// With no process running this returns the exitValue already recorded.
  			stepInProcess.stepRC = getStepReturnCode();

          finishedDebugging();

          if (theJob == null)
  				return;

  /* Catalog the steps output. */
  			if (stepInProcess.stepRC != null && stepInProcess.stepRC >= 0 && stepInProcess.stepRC <= 128) {		//step finished normally.

              for (DDCard aDD : stepInProcess.stepDDs) {
                  // For pipe DDs, the same-named DD of the original step is opened and one byte
                  // read when its file exists.
                  if (aDD.ddDSNType == DSNType.PIPE) {
                      for (StepCard origStep : theJob.jobSteps) {
                          if (origStep.stepName.equals(stepInProcess.stepName)) {
                              for (DDCard origDD : origStep.stepDDs) {
                                  if (origDD.ddName.equals(aDD.ddName)) {
                                      File f = new File(origDD.getAbsolutePath());
                                      if (f.exists()) {
                                          try {
                                              FileInputStream is = new FileInputStream(f);
                                              is.read();
                                              is.close();
                                          } catch (FileNotFoundException e) {
                                              // ignored
                                          } catch (IOException e) {
                                              // ignored
                                          }
                                      }
                                      break;
                                  }
                              }
                          }
                      }
                  }

                  // Normal completion takes the success dispositions; each DD that reports true is
                  // logged when the second MSGLEVEL value is positive.
                  boolean result = aDD.carryOutDisposition(false, true);

                  if (result && theJob.jobMsglevel2 > 0)
                      EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN);
              }

              if (theJob.jobMsglevel2 > 0) {
  				EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(theJob), stepInProcess.stepName, ""+stepInProcess.stepRC);
              }

          } else {
  /*
             * The step did not finish normally: carry out the DD dispositions as for a failed step. Messages are
             * only written when the job's MSGLEVEL allows them.
             */
            for (DDCard aDD : stepInProcess.stepDDs) {
                  // Abnormal completion takes the failure dispositions.
                  boolean result = aDD.carryOutDisposition(false, false);

                  if (result && theJob.jobMsglevel2 > 0)
                      EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN);
              }

              if (theJob.jobMsglevel2 > 0) {
                  hasJobAbended = true;
                  EBP.log(true, msgPrintStream, "HCI137I", getJobId(), getJobName(theJob), stepInProcess.stepName);
              }

              highestJobRC = stepInProcess.stepRC = -2;
  			jobOutput.setReturnCode(highestJobRC);
  		}

  /* Disconnect the DD cards. */
  		ddCardHandler.disconnectDDs(stepInProcess, jobInput, jobOutput, msgPrintStream);

          // Locks are released after the DDs are disconnected.
          releaseLocks(theJob);
  	}
    else {
            // No step under way: only the locks are released.
            JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
            if (theJob != null) {
                releaseLocks(theJob);
            }
        }
    }

	/**
	 * Stops the running program like pleaseStop but leaves dispositions, DDs and locks alone; with
	 * no program running it only clears keepGoing, which ends execute's step loop.
	 */
	@Override
	public void pleaseCheckpoint() {

/* Try to abort the current process nicely. */
  		keepGoing = false;
  		if (theProcess != null) {		/* A program is running */
  			theProcess.destroy();

  			try {
  				theProcess.waitFor();
  			} catch (InterruptedException e) {
  				EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
  			}
  			finishedDebugging();
  		}
    }
  /*
	 * Collect the return code for a step once the process that was running the step has finished.
	 */
  	public Integer getStepReturnCode(String stepProgramName) {
  		// Polls the child without waiting: exitValue throws while it still runs, which leaves the
  		// result null. The first value seen is kept in exitValue and returned until execute resets
  		// it before the next launch. Exit code 1 from any program other than IEFBR14 becomes 8
  		// and, for a Java step, marks the job abended; the value then raises highestJobRC if
  		// higher.
  		if (exitValue == null && theProcess != null) {
  			try {
  				exitValue = theProcess.exitValue();

                  if (exitValue == 1 && !Objects.equals("IEFBR14", stepProgramName)) {
                      exitValue = 8;

                      if (isJava)
                          hasJobAbended = true;
                  }

                  if (exitValue > highestJobRC)
                      highestJobRC = exitValue;
              } catch (IllegalThreadStateException e) {
  				exitValue = null;
  			}
  		}
  		return exitValue;
  	}

	/*
	 * Collect the return code for a step once the process that was running the step has finished.
	 */
	public Integer getStepReturnCode() {
      // Same check with no program name, so exit code 1 is always turned into 8.
      return getStepReturnCode(null);
	}
          
  /*
	 * Collect the return code for the job once the status of the job is set to Status.AFTER (i.e. it has finished).
	 * A highest return code of -4 is reported as 0.
	 */
  	@Override
  	public Integer getReturnCode() {
      // null until execute has finished; after that a highest code of -4 is reported as 0 and the
      // code is stored in jobOutput.
      if (execStatus == Status.AFTER) {
  			if (highestJobRC == -4)
  				highestJobRC = 0;
  			
  			jobOutput.setReturnCode(highestJobRC);
  			
  			return highestJobRC;
  		}
  		return null;
  	}

  /*
   * Check if a given port is available to be used.
   */
    private static boolean portIsAvailable(int port) {
        // Tests a port by connecting on localhost: a failed connect means nothing listens, so the
        // port counts as free; a successful connect means it is taken.
        Socket s = null;
        try {
            s = new Socket("localhost", port);

            return false;
        } catch (IOException e) {
            // Could not connect.
            return true;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    return false;
                }
            }
        }
    }
    
    /**
     * In a deck holding several jobs, the current step's own job name from stepContextMap replaces
     * the card's job name.
     */
    private String getJobName(JobCard theJob){
		return Objects.toString(jclMultiJobHandler.stepContextMap.get(stepName), theJob.jobName);
    }

    public static String getJavaDebugPort() {
      return javadebugport;
  }


    /**
     * Matches library file names for a program: the name, or its variant, followed by one of the
     * listed extensions, ignoring case.
     */
    public static class PGMFilenameFilter implements FilenameFilter {
        private static String[] PGMextensions = new String[]{"", ".exe", ".jar", ".class", ".dat", ".bat", ".sh", ".py"};
        private String check1, check2;

        /**
         * A name with _ also matches without it; a name with - is matched with _ in its place
         * instead. E.g. MY_PGM matches my_pgm.jar and MYPGM.class, and MY-PGM matches MY_PGM.sh
         * but not MY-PGM.
         */
        public PGMFilenameFilter(String check1) {
            if (check1.indexOf('_')>=0) {
                this.check1 = check1;
                this.check2 = check1.replaceAll("_", "");
            } else
            if (check1.indexOf('-')>=0) {
                this.check1 = check1.replaceAll("-", "_");
                this.check2 = null;
            } else {
                this.check1 = check1;
                this.check2 = null;
            }
        }

        @Override
        public boolean accept(File dir, String check) {
            for (String ext : PGMextensions) {
                if (check1 != null && (check1 + ext).equalsIgnoreCase(check))
                    return true;
                if (check2 != null && (check2 + ext).equalsIgnoreCase(check))
                    return true;
            }
            return false;
        }
    }

    /**
     * Adds JVM options to a Java command line: a jdwp agent when debugging is on and the step
     * matches javadebugjobstep, then for dialects other than VSE a heap limit from the job class
     * and, with a start command configured, CPU time and file size limits passed as -D properties.
     */
    void prepareForDebugging(LinkedList<String> args) {
        stepDebugPort = null;
        boolean debugStepMatches;
        // A filter JOB.STEP needs both the job name and the step to match; a plain filter needs
        // the step only. The step matches by its full name or by its last part after a dot, e.g.
        // COMPILE matches RUN.COMPILE.
        if (javadebugjobstep.isEmpty()) {
            debugStepMatches = true;
        } else if (javadebugjobstep.contains(".")) {
            int dot = javadebugjobstep.indexOf('.');
            String filterJob  = javadebugjobstep.substring(0, dot);
            String filterStep = javadebugjobstep.substring(dot + 1);
            debugStepMatches = jobName.equalsIgnoreCase(filterJob)
                    && debugStepName != null
                    && (debugStepName.equalsIgnoreCase(filterStep)
                        || debugStepName.endsWith("." + filterStep));
        } else {
            debugStepMatches = debugStepName != null
                    && (debugStepName.equalsIgnoreCase(javadebugjobstep)
                        || debugStepName.endsWith("." + javadebugjobstep));
        }
        if (javadebugport != null && !javadebugport.isEmpty() && !"off".equals(javadebugport) && debugStepMatches) {
            Integer start = Integer.parseInt(javadebugport);
            // Under the list's lock, starts at javadebugport, skips ports already in the sorted
            // list, and reserves the next one by inserting it in order, keeping it if nothing
            // answers there. E.g. base 8000 with 8000 and 8001 in use reserves 8002 at index 2.
            // After 100 list positions the step gets no port.
            synchronized (javaDebugPortsInUse) {
                int index = 0, candidate = start;
                while (true) {
                    // Skip ports already reserved (the list is kept sorted)
                    if (index < javaDebugPortsInUse.size() && javaDebugPortsInUse.get(index).intValue() == candidate) {
                        ++index;
                        ++candidate;
                        continue;
                    }
                    stepDebugPort = candidate;
                    javaDebugPortsInUse.insertElementAt(stepDebugPort, index);
                    if (portIsAvailable(candidate)){
                        // Sets the stepDebugPort in JobInput
                        jobInput.setDebugPort(stepDebugPort);
                        break;
                    }
                    ++candidate;
                    if (++index == 100) {
                        stepDebugPort = null;
                        jobInput.setDebugPort(stepDebugPort);
                        return;
                    }
                }

            }
            // In delayed mode the agent waits for a DebugBreakException and then starts a
            // placeholder script in the temp directory, created on first use with an echo line on
            // Windows.
            if (javadebugsuspend.equalsIgnoreCase("delayed")) {
                String dummyLaunchFile;
                dummyLaunchFile = System.getProperty("java.io.tmpdir") + File.separator;
                if (System.getProperty("os.name").contains("Windows")) {
                    dummyLaunchFile += "dummyLaunchFile.bat";
                } else {
                    dummyLaunchFile += "dummyLaunchFile.sh";
                }

                File launchScript = new File(dummyLaunchFile);
                if(!launchScript.exists()) {
                    try {
                        launchScript.createNewFile();
                        FileWriter myWriter = new FileWriter(dummyLaunchFile);
                        if (System.getProperty("os.name").contains("Windows")) {
                            myWriter.write("@echo off \necho Launching COBOL Remote Debug config....\n");
                        }
                        myWriter.close();
                        launchScript.setExecutable(true, false);
                     } catch (IOException e) {
                        EBP.logError("createDummyLaunchFile failed", e);
                     }
                }
                args.add("-agentlib:jdwp=transport=dt_socket,address="
                        + javadebughost + ":" + stepDebugPort
                        + ",server=y,onthrow="
                        + "com.welbenex.ecs.exec.DebugBreakException"
                        + ",launch=" + dummyLaunchFile);
            } else {
                // Otherwise the agent uses the first character of the suspend setting, e.g. yes
                // gives suspend=y.
                args.add("-agentlib:jdwp=transport=dt_socket,address="
                        + javadebughost + ":" + stepDebugPort + ",server=y,suspend=" + javadebugsuspend.charAt(0));
            }
        }
        // The heap limit is the class maximum in gigabytes, e.g. 2 gives -Xmx2G.
        if ((this.getDialect()!=null) && (this.getDialect()!=Dialects.VSE)) {
            // Add memory limit for step
            if ((jobInput.getJobClass()!=null) &&
                (jobInput.getJobClass().getMaxMemorySize()!=null) &&
                (jobInput.getJobClass().getMaxMemorySize()>0)) {
                args.add("-Xmx"+jobInput.getJobClass().getMaxMemorySize()+"G");
            }
            if (!ebpstartcommand.isEmpty()) {
                // Add CPU time limit for step
                if ((jobInput.getJobClass()!=null) &&
                    (jobInput.getJobClass().getMaxCPUTime()!=null) &&
                    (jobInput.getJobClass().getMaxCPUTime()>0)) {
                    args.add("-DRLIMIT_CPU=" + jobInput.getJobClass().getMaxCPUTime());
                }
                // Add file size limit for step
                if ((jobInput.getJobClass()!=null) &&
                    (jobInput.getJobClass().getMaxFileSize()!=null) &&
                    (jobInput.getJobClass().getMaxFileSize()>0)) {
                    args.add("-DRLIMIT_FSIZE=" + jobInput.getJobClass().getMaxFileSize());
                }
            }
        }
    }

    /**
     * Releases the debug port reserved for the step.
     **/
    void finishedDebugging() {
        // Vector.remove(Object) drops the reserved port by value; with no port reserved nothing is
        // removed.
        if (!"off".equals(javadebugport)) {
            javaDebugPortsInUse.remove(stepDebugPort);
            jobInput.setDebugPort(null);
        }
    }

    /**
     * Looks for the program in a jar. First, when the jar's own name is the program in one of four
     * spellings and its manifest names a Main-Class; otherwise by scanning entries for
     * Pkg/Name.class under each system package. On a match the command line becomes start command,
     * java command, existing arguments, debug options, then -cp jar class; otherwise false.
     */
    private boolean examineJarFile(String path, String pgm, LinkedList<String> args) {
        String foundPath = "", className = "";
        File foundFile = null, jf = new File(path);
        if (path.toLowerCase().endsWith(".jar") && jf.exists() && jf.canRead()) {
            List<String> pgmAlts = new LinkedList<String>();
            // The spellings tried are MY-PGM as MY_PGM, my_pgm, mypgm and its CamelCase form.
            pgm = pgm.replace('-', '_');
            pgmAlts.add(pgm);
            pgmAlts.add(pgm.toLowerCase());
            pgmAlts.add(pgm.toLowerCase().replace("_", ""));
            pgmAlts.add(Utils.CamelCase(pgm));
            boolean pgmNameIsFileName = false;
            for (String pgmAlt : pgmAlts) {
                if(path.endsWith(pgmAlt + ".jar")) {
                    foundPath = path;
                    foundFile = new File(foundPath);
                    pgmNameIsFileName = true;
                    break;
                }
            }
            // Do the jar file examination in the case of pgmName == jarName
            if (pgmNameIsFileName) {
                try {
                    JarFile jarFile = new JarFile(foundFile);
                    Manifest mf = jarFile.getManifest();
                    Attributes manattrs = (mf != null) ? mf.getMainAttributes() : null;
                    jarFile.close();
                    // A jar named after the program but without a Main-Class falls back to the
                    // entry scan.
                    if (manattrs != null && manattrs.getValue("Main-Class") != null){
                        className = manattrs.getValue("Main-Class");
                    } else {
                        foundPath = "";
                        foundFile = null;
                    }
                } catch (IOException e) {}
            }

            // Search the jar file if the jarName does NOT match the pgmName
            if (foundFile == null) {
                // Package com.acme becomes the prefix com/acme/; an empty package stays empty and
                // so only matches classes at the jar's root.
                String[] packages = new String[SystemPackages.length];
                for (int i = 0; i < SystemPackages.length; ++i) {
                    if ( !SystemPackages[i].isEmpty()) {
                        packages[i] = SystemPackages[i].replace('.','/')+"/";
                    } else {
                        packages[i] = SystemPackages[i];
                    }
                }

                try {
                    JarFile jff = new JarFile(jf);
                    Enumeration<JarEntry> jffenum = jff.entries();
                    while(jffenum.hasMoreElements()) {
                        JarEntry je = jffenum.nextElement();
                        if(!je.isDirectory() && je.getName().endsWith(".class")) {
                            String name = je.getName();
                            for (String onePackage : packages) {
                                if (name.startsWith(onePackage)) {
                                    for (String oneClass : pgmAlts) {
                                        if (name.equals(onePackage+oneClass+".class")) {
                                            foundPath = path;
                                            className = onePackage.replace('/', '.')+oneClass;
                                            break;
                                        }
                                    }
                                    if (!foundPath.isEmpty() && !className.isEmpty()) {
                                        break;
                                    }
                                }
                            }
                            if (!foundPath.isEmpty() && !className.isEmpty()) {
                                break;
                            }
                        }
                    }
                    jff.close();
                } catch (IOException ex) {
                    // An unreadable jar ends the search for this path.
                    return false;
                }

            }
            if (!foundPath.isEmpty() && !className.isEmpty()) {
                // Insert the EBP start command, if any, before the java command
                int argoffset = 0;
                // Prefixes go in front of arguments already collected, such as the -D options from
                // connectDDs, so those sit between the java command and the -cp parts.
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                // Split java command and parameters and insert them into arguments list
                String[] t = javacommand.split(" ");
                for (int i = 0; i < t.length; ++i) {
                    args.add(i+argoffset, t[i]);
                }

                prepareForDebugging(args);
                args.add("-cp");
                args.add(foundPath);
                args.add(className);

                return true;
            }
        }
        return false;
    }

    // returns true if a match for path, pgm+PGMextensions is found
    private boolean chkPathVariations(String path, String pgm, LinkedList<String> args) {
        // Tries to turn one library path into a command line for pgm. A .jar path goes to
        // examineJarFile; otherwise the path and its package form are tried in the working
        // directory, or as given when absolute, and under WEB-INF/classes. A .class becomes a java
        // command, an executable file runs directly with the start command prefix, and a readable
        // one is put first as is.
        String foundPath = "";
        String p;
        File foundFile = null;
        boolean packagePgm = false;
        if (args == null) {
            return false;
        }
        if (pgm == null) {
            pgm = "";
        }
        // Empty, /-rooted or drive-letter paths get no working-directory prefix.
        if (path.length()==0 || path.charAt(0)=='/' || (path.length()>3 && path.charAt(1)==':')) {
            p = "";
        } else {
            p = workingDirectory;
        }

        if (path.toLowerCase().endsWith(".jar")) {
            return examineJarFile(path, pgm, args);
        }

        // Find pgmFile
        // Candidates: the path as given and as a package path, relative to the
        // working directory and then to WEB-INF/classes

        String[][] check = new String[][]{
                new String[]{p, path},

                new String[]{p, path.replace('.', File.separator.charAt(0))},

                new String[]{EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes", path},
                new String[]{EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes", path.replace('.', File.separator.charAt(0))}
        };

        foundPath = "";	// default if not found
        String checkDir = null;
        String checkPath = null;
        for (String[] s : check) {
            checkDir = s[0];
            checkPath = s[1];
            String dirPath;
            if (checkDir.isEmpty()) {
                dirPath = checkPath + File.separator;
            } else {
                dirPath = checkDir + File.separator + checkPath + File.separator;
            }

            File d = new File(dirPath);
            // A path like com.acme, with a dot and no separator, is treated as a package and
            // pgm.class is looked up under it, e.g. dir/com/acme/PGM.class.
            if (checkPath.indexOf('.')>0 && checkPath.indexOf(File.separatorChar)<0) {
                String pkgPath = checkDir + File.separator + checkPath.replace('.', File.separatorChar) + File.separator + pgm + ".class";
                File g = new File(pkgPath);
                if (g.exists()) {
                    foundPath = pkgPath;
                    foundFile = g;
                    packagePgm = true;
                    break;
                }
            } else if (d.exists() && d.isDirectory()) {
                // Matching names are sorted and the first one taken, so PGM without extension wins
                // over PGM.class, which wins over PGM.jar.
                String[] files = d.list(new PGMFilenameFilter(pgm));
                Arrays.sort(files);
                if (files.length > 0) {
                    foundPath = d.getAbsolutePath() + File.separator + files[0];
                    foundFile = new File(foundPath);
                    // A jar that holds no matching class moves the search on to the next candidate
                    // directory.
                    if (foundPath.toLowerCase().endsWith(".jar")) {
                        if (examineJarFile(foundPath,pgm,args))
                            return true;
                        foundPath = "";	// not found
                        foundFile = null;
                        continue;
                    }
                    break;
                }
            }
        }

        if(!foundPath.isEmpty()) {

            // For a plain class file the classpath is its folder and the program name its file
            // name without .class.
            if (foundPath.toLowerCase().endsWith(".class") && foundFile.canRead()) {
                // This makes it a java program
                String cp;
                if (foundFile.getParent() == null) {
                    cp = "";
                } else {
                    cp = foundFile.getParent();
                    pgm = foundFile.getName();
                    pgm = pgm.substring(0, pgm.length() - ".class".length());
                }

                // Insert the EBP start command, if any, before the java command
                int argoffset = 0;
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                // Split java command and parameters and insert them into arguments list
                String[] t = javacommand.split(" ");
                for (int i = 0; i < t.length; ++i) {
                    args.add(argoffset + i, t[i]);
                }

                prepareForDebugging(args);

                // For a package program the classpath is the search root plus every jar in
                // WEB-INF/lib and in each ClassLib directory, and the main class is package.name,
                // e.g. com.acme.PGM.
                if (packagePgm) {
                    args.add("-cp");
                    cp = checkDir;
                    String webappPath = EBP.getHome();
                    String webappLib = webappPath+ File.separator + "WEB-INF" + File.separator +"lib";
                    File webappLibDir = new File(webappLib);
                    File[] jarFiles = webappLibDir.listFiles(getJarFileFilter());

                    List<File> allJarFiles = new ArrayList<File>();
                    if (jarFiles != null) {
                        allJarFiles.addAll(Arrays.asList(jarFiles));
                    }

                    for(String classlibEntry : ClassLib){
                        File classLibFile = new File(classlibEntry);
                        if(classLibFile.isDirectory()){
                            allJarFiles.addAll(Arrays.asList(classLibFile.listFiles(getJarFileFilter())));
                        }
                    }
                    if(allJarFiles!=null){
                        for(File jarFile:allJarFiles){
                            cp += File.pathSeparator + jarFile.getAbsolutePath();
                        }
                    }
                    args.add(cp);
                    args.add(checkPath + "." + pgm);
                } else {
                    args.add("-cp");
                    args.add(cp);
                    args.add(pgm);
                }
                return true;
            } else if (foundFile.canExecute()) {
                // prefix with the EBP start command, if any
                int argoffset = 0;
                if (!ebpstartcommand.isEmpty()) {
                    args.add(0, ebpstartcommand);
                    ++argoffset;
                }
                args.add(argoffset, foundPath);
                return true;
            } else if (foundFile.canRead()) {
                // A readable file that is neither a class nor executable is put first, without the
                // start command.
                args.add(0, foundPath);
                return true;
            }
        }
        return false;
    }

    private FilenameFilter getJarFileFilter(){
        // Accepts names ending .jar, case-sensitive.
        return new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".jar"))
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * Search order: each DD of the STEPLIB concatenation, then JOBLIB's, then SystemLib, then
     * ClassLib; the first hit completes pgmArgs. Returns null when nothing matches.
     */
    private LinkedList<String> findPgmInLibs(String pgmName, DDCard jobLib, DDCard stepLib, LinkedList<String> pgmArgs) {
        DDCard dd;
        boolean found = false;

        dd = stepLib;
        while (!found && dd != null) {
            found = chkPathVariations(dd.getAbsolutePath(), pgmName, pgmArgs);
            dd = dd.concatenatedNext;
        }
        // Now try the job libs
        dd = jobLib;
        while (!found && dd != null) {
            found = chkPathVariations(dd.getAbsolutePath(), pgmName, pgmArgs);
            dd = dd.concatenatedNext;
        }
        // Now try the system libs
        if (!found) {
            for (String oneSystemLib : SystemLib) {
                found = chkPathVariations(oneSystemLib, pgmName, pgmArgs);
                if (found) {
                    break;
                }
            }
        }
        if (!found) {
            for (String oneClassLib : ClassLib) {
                found = chkPathVariations(oneClassLib, pgmName, pgmArgs);
                if (found) {
                    break;
                }
            }
        }

        return (found)?pgmArgs:null;
    }

    /**
     * Quotes each element and separates them with blanks, e.g. {a, b c} gives 'a' 'b c'; an empty
     * array gives an empty string.
     */
    private String join(String[] strarr){
        String quotedstrarr="";
        for(String astrarr:strarr){
            quotedstrarr = quotedstrarr + "'"+astrarr+"' ";
        }
        return (strarr.length>0)?quotedstrarr.substring(0,quotedstrarr.length() - 1):quotedstrarr;
    }

    /**
     * Splits the job class checkpoint command on semicolons. Each part but the last runs in the
     * working directory with its output discarded, polled until it ends; the last part,
     * shell-expanded, is inserted in front of the program's command line. E.g. "save.sh;wrap -x"
     * runs save.sh and then starts the step as wrap -x followed by its usual arguments.
     */
    private void checkpointCommand(String cpcmd, LinkedList<String> pgm, boolean loglvl4) {
        if (cpcmd != null) {
            String[] cpcmds = cpcmd.trim().split(";");
            for (int i = 0; i < cpcmds.length; ++i) {
                if (i == cpcmds.length - 1) {
                    // Assume final step is going to be the program we run
                    String[] tmp = EBP.shellFileExpand(cpcmds[i], workingDirectory);
                    for (int j = 0; j < tmp.length; ++j) {
                        pgm.add(j, tmp[j]);
                    }
                } else {
                    String[] cpcmdargs = EBP.shellFileExpand(cpcmds[i], workingDirectory);
                    ProcessBuilder pb = new ProcessBuilder(cpcmdargs);
                    try {
                        pb.directory( new File(workingDirectory) );
                        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                        EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D AUDIT: CHECKPOINT EXECUTING \"" + join(cpcmdargs) + "\"" );
                        Process p = pb.start();
                        // Poll until the process has finished
                        int rc;
                        // Polls every JobStepDelay milliseconds; an interrupt is logged and
                        // polling carries on.
                        while (true){
                            try {
                                rc = p.exitValue();
                                break;
                            }catch(IllegalThreadStateException e){ }
                            try{
                                Thread.sleep(EBP.JobStepDelay.intValue());
                            }catch(InterruptedException e2){
                                EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION" );
                            }
                        }
                        if(loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CHECKPOINT CC=" + rc);
                    } catch (IOException e) {
                        if(loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CHECKPOINT ABEND");
                    }
                }
            }
        }
    }

    /**
     * Like checkpointCommand, but the last part replaces the whole command line instead of
     * prefixing it. When that part contains * and an expanded argument still contains *, the
     * command line is left as it was. Earlier parts run with waitFor.
     */
    private void restartCommand(String rscmd, LinkedList<String> pgm, boolean loglvl4) {
        if (rscmd != null) {
            String[] rscmds = rscmd.trim().split(";");
            for (int i = 0; i < rscmds.length; ++i) {
                boolean somethingtoexpand = rscmds[i].contains("*");
                String[] rscmdargs = EBP.shellFileExpand(rscmds[i], workingDirectory);
                if (i == rscmds.length - 1) {
                    // Assume final step is going to be the program we run
                    if (somethingtoexpand) {
                        // only use it if there is a real argument in there
                        for (int j = 0; j < rscmdargs.length; ++j) {
                            if (rscmdargs[j].contains("*")) {
                                return;
                            }
                        }
                    }
                    pgm.clear();
                    for (int j = 0; j < rscmdargs.length; ++j) {
                        pgm.add(rscmdargs[j]);
                    }
                } else {
                    ProcessBuilder pb = new ProcessBuilder(rscmdargs);
                    pb.directory(new File(workingDirectory));
                    pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
                    try {
                        EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D AUDIT: RESTART EXECUTING \"" + join(rscmdargs) + "\"" );
                        Process p = pb.start();
                        int rc = p.waitFor();
                        if (loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D RESTART CC=" + rc);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so callers can see it.
                        Thread.currentThread().interrupt();
                    } catch (IOException e) {
                        if (loglvl4)
                            EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D RESTART ABEND");
                    }
                }
            }
        }
    }

    /**
     * Releases any resources and locks held under the job's id.
     **/
    private void releaseLocks(JobCard theJob){
        // Releases both the local resources and the plex locks held under the job's ID.
        Resource.releaseAllResources(theJob.getJobID());
        EBPPlex.Unlock(theJob.getJobName(), theJob.getJobID());
    }

    /**
     * Connects the step's DDs through ddCardHandler, then adds -D properties: ddsysoutlist names
     * the SYSOUT DDs other than the standard ones listed, and for IEBGENER or IDCAMS steps steppgm
     * plus, if no sysin property exists yet, the SYSIN data set. concatenateDSNs post-processes
     * the list last.
     */
    private LinkedList<String> connectDDs(JobCard jobCard, String stepname, NameValue localVars, LinkedList<DDCard> stepDDs, String stepPGM, JobInput jobInput, JobOutput jobOutput) {
        LinkedList<String> result = ddCardHandler.connectDDs(jobCard, stepname, localVars, stepDDs, stepPGM, jobInput, jobOutput);

        String ddsysoutlist = "";
        String sysindsn = "";
        for (DDCard dd:stepDDs) {
            if (dd.isSysout()) {
                String ddName = dd.getDDName();
                // A leading $ is dropped from the DD name.
                if (ddName.startsWith("$")) {
                    ddName = ddName.substring(1);
                }
                final String DBDSSNumSysout = "SYSOUT,SYSERR,SYSPRINT,SYSUDUMP,SYSABEND,SYSTERM,SYSMDUMP";
                // The DD name must equal one whole comma-separated entry to be excluded, e.g.
                // SYSPRINT is left out and REPORT1 adds "report1,", so the property ends with a
                // comma.
                if (!DBDSSNumSysout.matches("(^|(.*,))"+ddName.toUpperCase()+"((,.*)|$)")) {
                    ddsysoutlist = ddsysoutlist.concat(ddName.toLowerCase()).concat(",");
                }
            }
            if (dd.ddName!=null && dd.ddName.equalsIgnoreCase("SYSIN")) {
                sysindsn = dd.getDDDSN();
            }
        }
        if (!ddsysoutlist.isBlank()) {
            result.add("-Dddsysoutlist=" + ddsysoutlist.toLowerCase());
        }
        final String steppgmlc = stepPGM.toUpperCase();
        if ("IEBGENER,IDCAMS".contains(steppgmlc)) {
            result.add("-Dsteppgm="+stepPGM.toLowerCase());
            boolean hassysin = false;
            for(String envs:result){
                if(envs.toLowerCase().startsWith("-dsysin=")){
                    hassysin = true;
                }
            }
            if (!hassysin) {
                if(!sysindsn.isBlank()) {
                    result.add("-Dsysin=" + sysindsn.toLowerCase());
                }
            }
        }
        result=new LinkedList<String>(ddCardHandler.concatenateDSNs(result, workingDirectory, stepInProcess.stepName, String.valueOf(jobCard.getJobID()), jobInput.getCurrentJobStep().toLowerCase()));
        return result;
    }

    /**
     * Reads the file for a line starting "COBOL RC:" whose remainder, trimmed, equals RC; it uses
     * the platform default charset, and a read error counts as not found.
     */
    public boolean checkCobolRC(File f, String RC) {
        if (f == null) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("COBOL RC:")) {
                    String rc = line.substring("COBOL RC:".length()).trim();
                    if (rc.equals(RC)) {
                        return true; // Found the character pattern
                    }
                }
            }
        } catch (IOException e) {
        }
        return false; // Never found the character pattern
    }


	/**
	 * Runs the job's steps and returns the highest return code, -2 for an abend. JOBLIB locks are
	 * checked first; then for each step context the steps run in order: earlier SET statements are
	 * applied, a PROC is expanded in place, restart, IF/THEN/ELSE and COND decide whether it runs,
	 * its DDs are locked and connected, the program is found, started and waited for, and
	 * dispositions, destinations and exits follow. Locks are released before it returns.
	 */
	@Override
	public int execute() {
		String abendIndFile = null;
		// stepInProcess is cleared first so pleaseStop does nothing step-specific before the first
		// step starts.
		stepInProcess = null; // initialize to null before start
		jobInput.setLastMessage("");
	    execStatus = Status.DURING;
		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		jobName = jobInput.getJobName();
        // stepDebugPort is static, so this reports a port still reserved from an earlier step, if
        // any.
        if (stepDebugPort != null) {
        	if (javadebugjobstep != null && ! javadebugjobstep.trim().isEmpty() ) {
        	    EBP.log(true, msgPrintStream, "HCI00CI", "Java debug enabled on port " + stepDebugPort + " - stopping only on step " + javadebugjobstep);
        	}
        	else {
        	    EBP.log(true, msgPrintStream, "HCI00CI", "Java debug enabled on port " + stepDebugPort);
        	}
        }
        
        boolean multiJobContextAbend = false;
        int highestJobRCAll = -4;
		try {
		    // The job card's user wins; otherwise the submitting owner is copied onto the job.
		    if (theJob.getJobUser() != null) {
		        jobInput.setOwnerUser(theJob.getJobUser());
		    } else {
		        if (jobInput.getOwnerUser() != null) {
		            theJob.setJobUser(jobInput.getOwnerUser());
		        }
		    }
			// STEP0-test locks for any JOBLIBs.
			if (theJob.jobDDs != null && theJob.jobFlavor == JobCard.Flavor.JCL) {
				// -1 from acquireLocks ends the job with -1 and no abend message; any other
				// nonzero result ends it as an abend with -2 and S0C0.
				int lockRC = ddCardHandler.acquireLocks("JOBLIB", theJob.jobDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups(), jobInput.getJobMsgClass(), msgPrintStream);
				if (lockRC != 0) {
					if (lockRC == -1) {
						releaseLocks(theJob);
						execStatus = Status.AFTER;  // Set the execution state after the abend code route
			            highestJobRC = -1;
						return highestJobRC;
					}
					releaseLocks(theJob);
					EBP.log(true, msgPrintStream, "HCI137I", this.getJobId(), this.getJobName(theJob), "JOBLIB", "S0C0");
					execStatus = Status.AFTER;  // Set the execution state after the abend code route
					hasJobAbended = true;
					highestJobRC = -2;
					jobOutput.setReturnCode(highestJobRC);
					return highestJobRC;
				}
			}
			// The job's SET statements are applied lazily in card order as steps are reached;
			// nextJobSetCard is the first one not yet applied.
			Iterator<SetCard> lockStepSets = null;
			SetCard nextJobSetCard = null;
			if (theJob.jobSets != null) {
				lockStepSets = theJob.jobSets.iterator();
				nextJobSetCard = lockStepSets.next();
			}
			// Only the first restart step computed is recorded on the JobInput.
			String restartAtStep = getRestartStep(theJob);
			if (jobInput.jobRestartStepname == null) {
			    jobInput.jobRestartStepname = restartAtStep; // Initial setting of step to be restarted at
			}
			jclMultiJobHandler.handleJob(theJob);
			// Each context runs with its own return code, abend flag and step loop; an abend in a
			// multi-job context is remembered in multiJobContextAbend when the next one begins.
			for (List<StepCard> stepCardsInContext : jclMultiJobHandler.getStepContexts(theJob)) {
				ListIterator<StepCard> sci = stepCardsInContext.listIterator();
				if (hasJobAbended && jclMultiJobHandler.isMultiJobContext())
					multiJobContextAbend = true;
				jobOutput.setReturnCode(0);
				highestJobRC = -4;
				hasJobAbended = false;
				
				// Print the previous job step history
				jobControlSystem.printPreviousJobStepHistory(msgPrintStream, jobInput);
				
				while (keepGoing && sci.hasNext()) {

					StepCard step = sci.next();
					jobOutput.setStepProcessId(-1);
	                // Steps marked skippable, including the steps of a PROC bypassed by
	                // IF/THEN/ELSE, are passed over silently.
	                if (step.isProcSkippable) { //skip proc end card
	                    continue;
	                }
	                stepInProcess = step;
					stepName = step.stepName;
					
					// A JCS job stops before the next step once the code reaches 16 or the job has
					// abended.
					if (JobCard.Flavor.JCS == theJob.jobFlavor) {
						checkForOutfilPUN(theJob, step);
						if (highestJobRC >= 16 || hasJobAbended || highestJobRC == -2) {
						    break;
						}
					} else {
					    // For JCL, IF/THEN/ELSE contexts are reset before each step is evaluated.
					    if (theJob.jobIfThenElses != null) {
		                    theJob.jobIfThenElses.forEach(ifElseStmt -> ifElseStmt.setCurrentContext(null));
					    }
					}

					// STEPn> if restart > step ; skip;
					if (restartAtStep != null && ! restartAtStep.startsWith(step.stepName)) {
					    // Before the restart step is reached, steps whose name isn't a prefix of
					    // it are skipped. E.g. restart at STEP2.COMPILE skips STEP1 but not STEP2,
					    // which is then expanded.
					    if (step.stepRC == null) { // JCS #JCS RESTART causing steps to be run without stepRC... set to 0;
					        step.stepRC = 0;
					    }
						continue;
					}
					// A paused JCS step checkpoints the job and blocks until resumed; a cancel
					// during the pause forces code 16.
					if (JobCard.Flavor.JCS == theJob.jobFlavor && step.isStepWithPause()) {
					    jobInput.setLastMessage("Job paused on step " + Objects.toString(step.stepCommentName, stepName));
	                    jobInput.setCheckpointed(); // Checkpoint the job input object before jumping into the step pause
					    waitForUnpause(jobInput);
					    if (jobInput.isCanceled()) {
					        // If the job has been canceled during the pause, set the step return code to 16 to stop 
					        // any further processing of the job.  
					        highestJobRC = 16;  // Bring
					        step.stepRC = 16;   // ... to a stop
					    }
					}
					
					ddCardHandler.updateStepDDsWhenAssignToReader(step);

					// STEP1-build JCL/JCS symbols per the job and step (exec and proc)
					while (nextJobSetCard != null) {
						// Applies every SET statement whose card precedes this step, with symbols
						// built from the step, JCL and job layers; each result is prepended to the
						// job's JCL symbols.
						NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
		                if (theJob.jobFlavor == JobCard.Flavor.JCS) {
		                    allSymbols.setJobType(NameValue.JobType.JCS);
		                }
						if (nextJobSetCard.cardNumber() >= step.cardNumber())
							break;
						if (nextJobSetCard.executeSetStatements(allSymbols)) {
							theJob.jobJCLSymbols = nextJobSetCard.execute(allSymbols).append(theJob.jobJCLSymbols).trim();
						}
						if (lockStepSets.hasNext())
							nextJobSetCard = lockStepSets.next();
						else {
							nextJobSetCard = null;
						}
					}
					NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
		               if (theJob.jobFlavor == JobCard.Flavor.JCS) {
	                       allSymbols.setJobType(NameValue.JobType.JCS);
	                   }
					// STEPNAME, when defined, is set to the step's name before anything is
					// resolved.
					NameValue stepNameSymbol = allSymbols.get("STEPNAME");
					if (stepNameSymbol != null) {
					    stepNameSymbol.set(stepName);
					}

					ProcCard origStepProc = null;
					String procStepName = null;
					if (step.stepProc != null) {
						ProcCheckStatus rslt = null;

						boolean isIFTHEN = step.isEmbedded();
						IfThenElseCard embeddedIfElse = step.getEmbeddedIn();
						procStepName = step.stepName;
						boolean isExpandedProc = false;
						// Repeats because a PROC's first step may itself call a PROC. A PROC that
						// can't be found abends the step with -2 and skips it.
						while (step.stepProc != null) {
							// STEP2 - setup PROCSTEPS
							if (step.expandedProc == null) {
								LinkedList<String> errorList = new LinkedList<>();
								rslt = this.check1Proc(step.stepProc, theJob, step, errorList, true);
								if (rslt == ProcCheckStatus.MISSING) {
									hasJobAbended = true;
									step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
									EBP.log(true, msgPrintStream, "HCI301E", step.stepProc);
									break;
								}
							}
							step = this.expand1Proc(theJob, step, sci, allSymbols);
							if (embeddedIfElse != null) {
							    step.setEmbeddedIn(embeddedIfElse);
							}
							isExpandedProc = true;
						}
						// Moves the iterator past the element that expand1Proc handled, so the
						// expanded step is not visited twice; an empty PROC put no step there.
						if (isExpandedProc && sci.hasNext() && sci.next() != step) {
						    // Moves back when the element after the cursor wasn't this step, e.g.
						    // after an empty PROC, whose placeholder is not in the deck.
						    sci.previous();
						}
						
						// Debug matching uses the name after expansion, e.g. STEP1.COMPILE.
						debugStepName = step.stepName;
						if (rslt != null && rslt == ProcCheckStatus.MISSING)
							continue;
                        if (isIFTHEN) {
                            origStepProc = (ProcCard) step.getContainedIn(); // Set the location of the original PROC so it can be reverted
                                                                             // to and make then referenced steps skippable.
                        }
					}
					else {
					    // A plain step is replaced in the deck by a copy built with the current
					    // symbols; remove then add leaves the iterator just past the new copy.
					    step = new StepCard(step, allSymbols);
					    sci.remove();
					    sci.add(step);
					    debugStepName = step.stepName;
					}

					// JCL STEP -> RESTARTING
					if (restartAtStep != null) {
						// Inside an expanded PROC the restart name may name a procstep: STEP2's
						// steps are skipped until STEP2.COMPILE; restart is then cleared and every
						// later step runs.
						if (step.stepName.startsWith(restartAtStep) == false)
							continue;
						EBP.log(false, msgPrintStream, "HCI006I");
						EBP.log(false, msgPrintStream, "HCI006I");
						EBP.log(true, msgPrintStream, "HCI167I", this.getJobId(), this.getJobName(theJob), restartAtStep);
						restartAtStep = null; // reset restartAtStep now as we start from this step
					}
                   
					// An embedded GOTO anywhere in the job also makes the RC, RUN and ABENDCC
					// symbols available to this step.
					boolean isGotoEmbedded = false;
				       if (theJob != null && theJob.jobIfThenElses != null) {
				          isGotoEmbedded = theJob.jobIfThenElses.stream().filter(card -> card.isGoto()).anyMatch(card -> card.isEmbedded());
				       }
	                   if (jclMultiJobHandler.isMultiJobContext() && theJob.jobIfThenElses != null) {
	                       theJob.jobIfThenElses.stream().forEach(c -> c.resetResults());
	                   }
					// Set the IF/THEN/ELSE symbols so that the step can be checked for executability
					if (step.isEmbedded()  || isGotoEmbedded) {
					    // The IF/THEN/ELSE symbols are built from the steps of this context before
					    // the executability test.
					    allSymbols = setIFElseSymbols(theJob, stepCardsInContext, step, allSymbols);
					}

					try {
						// A step that isn't executable gets -1. If it is an expanded PROC inside
						// IF/THEN/ELSE, every step named procstep.x of that PROC is also made
						// skippable with -1, so the whole PROC is bypassed.
						if (step.isExecutable(allSymbols) == false) {
							if (theJob != null && theJob.jobMsglevel2 > 0) {
								EBP.log(false, msgPrintStream, "HCI006I");
								EBP.log(true, msgPrintStream, "HCI161I", this.getJobId(), Objects.toString(jclMultiJobHandler.stepContextMap.get(step.stepName), theJob.jobName), step.stepName);
							}
							step.stepRC = -1; // The step is not executed due to the COND or other logic.
							if (origStepProc != null && step.getEmbeddedIn() != null) { // The Step has been EMBEDDED!
							    for (StepCard procSC : origStepProc.procSteps) {
							        for (StepCard sc : theJob.jobSteps) {
							            if (Objects.equals(procStepName + "." + procSC.stepName, sc.stepName)) {
							                sc.makeStepSkippable();
							                sc.stepRC = -1;  // Not executed due to the IFTHEN/ELSE condition.
							            }
							        }
							    }
	                            EBP.log(true, msgPrintStream, "HCI162I", this.getJobId(), theJob.jobName, origStepProc.procLabel);
							}
							continue;
						}
					}
					catch (IllegalArgumentException e) {
	                      // An IllegalArgumentException while evaluating conditions abends the
	                      // step and moves on.
	                      step.stepRC = -2; // Set the step's return code to abend
	                      hasJobAbended = true;
	                      highestJobRC = step.stepRC;
	                      jobOutput.setReturnCode(highestJobRC);
					      continue;
					}
					theProcessBuilder = null;
					theProcess = null;

					// A step that checks for an abend is run even after an abend
					if (step.isStepAbendCheck()) {
						// A step that checks for an abend is given COND EVEN, so it runs after an
						// abend.
						step.setStepCond(StepCard.StepCardCondOperator.EVEN);
					}

					// A step starts at 0 when nothing has abended and, for JCS, the job's code is
					// below 16; otherwise at -2, which testStepCOND may reset to 0 for EVEN or
					// ONLY.
					if (hasJobAbended == false && jobOutput.getReturnCode() != -2 && (JobCard.Flavor.JCS != theJob.jobFlavor || jobOutput.getReturnCode() < 16)) {
						step.stepRC = 0;
					} else {
						step.stepRC = -2; // Set the step's return code to Abend
					}
					// A step with no program abends, unless it is a PWR dummy step.
					if (step.stepPgm == null && step.isPWRDummyStep() == false) {
						hasJobAbended = true;
						step.stepRC = -2; // Set the step's return code to abend
						highestJobRC = step.stepRC;
						jobOutput.setReturnCode(highestJobRC);
					}
					// Once a job-level COND has fired, every later step is bypassed; otherwise the
					// step's own COND chain is tested.
					if (hasJobCondTriggered || testJobLevelCOND(theJob, step)) {
					    step.stepRC = -1;
					}
					else {
					    testStepCOND(theJob, step);
					}
					// A step with code -3 is passed over without any message.
					if (step.stepRC == -3) {
					    continue;
					}
					if (step.stepRC != -2 && step.stepRC != -1) {
						if (step.stepRC == 0) {
						    if (step.isPWRDummyStep()) {
						        handleVSEPWRStep(theJob, step);
						        continue;
						    }
						    // The three sort program names get extra SORTIN/SORTOUT handling.
						    boolean isStepPGMSort = ("SORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "SYNCSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "HSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")));
						    boolean copySortinDcbToSortout = false;
						    DDCard sortinDDCard = null;
						    DDCard sortoutDDCard = null;
	                        if (isStepPGMSort) {
	                            int sortinIndex = -1; 
	                            int sortoutIndex = -1;
	                            for (int i=0; i < step.stepDDs.size(); i++) {
	                                final DDCard ddCard = step.stepDDs.get(i);
	                                if ("SORTIN".equalsIgnoreCase(ddCard.ddName)) {
	                                    sortinIndex = i;
	                                    if (sortoutIndex > -1) {
	                                        break;
	                                    }
	                                } else if ("SORTOUT".equalsIgnoreCase(ddCard.ddName)) {
	                                    sortoutIndex = i;
	                                    if (sortinIndex > -1) {
	                                        break;
	                                    }
	                                }
	                            }
	                            if (sortinIndex > -1 && sortoutIndex > -1) {
	                                sortinDDCard = step.stepDDs.get(sortinIndex);
	                                sortoutDDCard = step.stepDDs.get(sortoutIndex);
	                                // A new SORTOUT with no LRECL, protocol or record format
	                                // inherits SORTIN's values; the copy is made after
	                                // fixFilesOfStep and acquireLocks have run.
	                                if (sortoutDDCard.ddDispStatus == Disp.NEW && (sortoutDDCard.ddDCB.getLrecl() == null && (sortoutDDCard.ddDCB.getProtocol() == null || sortoutDDCard.ddDCB.getProtocol().isBlank()) && sortoutDDCard.ddDCB.getRecordFormat() == null)) {
	                                    copySortinDcbToSortout = true;
	                                }
	                            }
	                        }
		                      EBP.log(false, msgPrintStream, "HCI006I");
						    // Add the JES assigns and the translation of steps to assigns
		              jobControlSystem.fixFilesOfStep(msgPrintStream, jobInput, theJob, step);
						    // Test for an attempt to run the job while it is locked and handle
							int lockRC = ddCardHandler.acquireLocks(step.stepName, step.stepDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups(), jobInput.getJobMsgClass(), msgPrintStream);
						    if (copySortinDcbToSortout) {
						        sortoutDDCard.ddDCB.setLrecl(sortinDDCard.ddDCB.getLrecl());
						        sortoutDDCard.ddDCB.setProtocol(sortinDDCard.ddDCB.getProtocol());
						        sortoutDDCard.ddDCB.setRecordFormat(sortinDDCard.ddDCB.getRecordFormat());
						    }
					        ddCardHandler.saveDDCardDCB(step.stepDDs);
							// -1 abends the step; a single-job deck then returns at once, a
							// multi-job deck goes on. Any other failure adds a dummy abend assign,
							// named STEP01 when stepName is null, writes the failing DD's error to
							// SYSERR and cleans GDG references; a single-job deck then moves to
							// the next step, while a multi-job deck falls through with -2 without
							// running the program.
							if (lockRC != 0) { // We do not have the necessary locks
								if (lockRC == -1) {
									releaseLocks(theJob);
									execStatus = Status.AFTER;  // Set the execution state after the abend code route
									hasJobAbended = true;
									highestJobRC = -2;
									jobOutput.setReturnCode(highestJobRC);
									if (jclMultiJobHandler.isMultiJobContext() == false)
									    return highestJobRC;
						            hasJobAbended = true;
	                                step.stepRC = -2;
	                                highestJobRC = step.stepRC;
	                                jobOutput.setReturnCode(step.stepRC);
								} else { // Add a dummy assign for the JOB abend step
									jobOutput.addDummyAbendStepAssign(Optional.ofNullable(stepName).orElse("STEP01"));
									hasJobAbended = true;
									step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
							        attachErrorMessageToStep("SYSERR", step);
							        // Clean up the CADynam GDG references of the step
							        if (step.stepDDs != null) {
							            step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(dd -> dd.disconnectDDCardWithGDGCaDynam());
							        }
						            if (jclMultiJobHandler.isMultiJobContext() == false) {
						                EBP.log(true, msgPrintStream, "HCI137I", this.getJobId(), this.getJobName(theJob), step.stepName, "");
						                continue;
						            }
								}
							}
							// The current step is recorded, and saved for JCL jobs, before the
							// command is built.
							if (theJob != null && theJob.jobMsglevel2 > 0) {
								EBP.log(true, msgPrintStream, "HCI135I", this.getJobId(), Objects.toString(jclMultiJobHandler.stepContextMap.get(step.stepName), theJob.jobName), step.stepName);
								jobInput.setJobCurrentStep(step.stepName);
								if (JobCard.Flavor.JCL == theJob.jobFlavor) {
									jobInput.save();
								}
							}
							// STEP 4-3-0
							// expand JCL Symb -> Resolve DD
							NameValue allSyms = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, allSymbols);
							// pgmArguments collects -D options first; the library search puts the
							// launcher in front of them.
							LinkedList<String> pgmArguments = new LinkedList<>();
							if (step.stepDDs != null) {
								
								// Standard-label DDs are dropped from sort steps before their DDs
								// are connected.
								if (isStepPGMSort) {
                                    step.stepDDs.removeIf(DDCard::isStandardLabelDDCard);
    								handleSortinAndSortoutCaDynamCards(step);
								}
								// A JCS step using one GDG as input and output gets its pair of
								// GDG DDs resolved together.
								if (JobCard.Flavor.JCS == theJob.jobFlavor && customVitecCADYNAM(step.stepDDs)) {
								    handleCADYNAMSameGDGFile(step);
								}
								final List<String> systemEnvArgs = connectDDs(theJob, step.stepName, allSyms, step.stepDDs, Objects.toString(step.stepPgm, ""), jobInput, jobOutput);
								if (JobCard.Flavor.JCS == theJob.jobFlavor) {
									final List<String> vseSpecificArguments = addAdditionalArgumentForJCSDDCards(theJob, step);
	                                pgmArguments.addAll(vseSpecificArguments);
								}
	                            if (JobCard.Flavor.JCL == theJob.jobFlavor) {
	                                String concatenatedSYSINFilesParam = getConcatenatedSYSINSources(step);
	                                if (concatenatedSYSINFilesParam != null && ! concatenatedSYSINFilesParam.trim().isEmpty()) {
	                                   pgmArguments.add("-Debpsysin=" + concatenatedSYSINFilesParam);
	                                }
	                            }
								
								// Hourglass options and the connectDDs properties follow the JCS
								// or SYSIN properties.
								pgmArguments.addAll(addHourglassArguments(step.stepDDs));
								pgmArguments.addAll(systemEnvArgs);
							}
							// DD details are printed at MSGLEVEL 4 or above, or when the job is
							// restarted under job control.
							if (theJob != null && (theJob.jobMsglevel2 >= 4
									|| jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROLRESTART)) {
								ddCardHandler.printDebugDDCardsInfo(step.stepDDs, msgPrintStream);
							}
							// Aliases are applied just before the program search, so the search
							// uses the alias name.
							this.applyProgramAliases(step);
							pgmArguments = findPgmInLibs(step.stepPgm, theJob.jobLib, step.stepLib, pgmArguments);
							// A program found in no library abends the step with HCI128E, writes
							// the message to SYSERR and releases the debug port reservation
							// marker.
							if (pgmArguments == null) {
								EBP.log(true, msgPrintStream, "HCI128E", this.getJobId(), this.getJobName(theJob), step.stepName, step.stepPgm);
								hasJobAbended = true;
								step.stepRC = -2;
								String errMsg = String.format(EBP.getMessage("HCI128E"), this.getJobId(), this.getJobName(theJob), step.stepName, step.stepPgm);
						        attachErrorMessageToStep("SYSERR", step, errMsg);
								highestJobRC = step.stepRC;
								jobOutput.setReturnCode(step.stepRC);
								stepDebugPort = null;
								jobInput.setDebugPort(null);
							}
						    if (JobCard.Flavor.JCS == theJob.jobFlavor) {
						        for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
						            sa.setStartDate(new Date());
						        }
						    }
						 // isJava is true when the first argument ends with java, e.g.
						 // /usr/bin/java.
						 isJava = false;
						    if (step.stepRC == 0) {
						        isJava = pgmArguments.get(0).endsWith("java");
								if (isJava) {
									// STEP 4-3-1
									abendIndFile = processArgumentHandler.addJavaArguments(theJob, this.getJobName(theJob), step, pgmArguments);
								} else {
									// Non-Java steps drop options such as -DSYSUT1.recfm=lseq.
									pgmArguments.removeIf(Pattern.compile("^\\-D[A-Za-z0-9$]+\\.recfm=lseq").asPredicate());
								}
								// STEP 4-3-2/4-3-5 set SYSIN/OUT/ERR
								// resolve step parms
								pgmArguments = setStepParmArgument(step, pgmArguments);
								String CLASSPATH = processArgumentHandler.addClassPath(theJob.jobLib, step.stepLib, pgmArguments);

								// Take (if present) the job class checkpoint/restart command
								JobClass jc = jobInput.getJobClass();
								// A suspended job runs the class restart command, which may
								// replace the command line; otherwise the checkpoint command,
								// whose last part prefixes it.
								if (jc != null) {
								    if (jobInput.wasSuspended()) {
        								restartCommand(jc.getRestartCommand(), pgmArguments, theJob.jobMsglevel2>=4);
								    }
								    else {
								        checkpointCommand(jc.getCheckpointCommand(), pgmArguments, theJob.jobMsglevel2>=3); 
								    }
								}
								
								// STEP 4-3-6 prepare execution - java or binary
								if (pgmArguments.get(0).toLowerCase().endsWith(".py") &&
									System.getProperty("os.name").toLowerCase().indexOf("win") >= 0){
								    // On Windows a .py program is started through the Python
								    // interpreter.
								    pgmArguments.addFirst("python.exe");
								    }
								
								String[] cmdarray = new String[0];
								cmdarray = pgmArguments.toArray(cmdarray);

								theProcessBuilder = new ProcessBuilder(cmdarray);
								// The audit line quotes every argument and masks any containing
								// ebp.password.
								String aMsg = "$HASP001D AUDIT: EXECUTING \"";
								for (String oneParm : cmdarray) {
									if (oneParm.contains("ebp.password")) {
										oneParm = "-Debp.password=****";
									}
									aMsg = aMsg + "'" + oneParm + "' ";
								}
								aMsg = aMsg + "\"";
								EBP.log(false, msgPrintStream, "HCI001D", aMsg);

								Map<String, String> env = theProcessBuilder.environment();
								InputStream sysin = null;
								PrintStream sysout  = null, syserr = null;

								// STEP 4-3-7 setup process ENV VARs
								// e.g. HCI HCIJOBID HCIJOBNAME HCISTEPNAME CLASSPATH (java)
								env.put("HCI", "EBP");
								// The child sees the job ID, job name and step name, and the job
								// password when one is set.
								env.put("HCIJOBID", "JOB " + jobInput.getJobId());
								env.put("HCIJOBNAME", jobInput.getJobName());
								env.put("HCISTEPNAME", step.stepName);
								if (theJob.getJobPassword() != null) env.put("HCIPASSWORD", theJob.getJobPassword());

								// Create the SYNCSORT JCL file
								if (step.stepPgm.toLowerCase().contains("syncsort")) {
								    // Steps whose program name contains syncsort get a JCL file
								    // written before launch.
								    SYNCSORT.createSyncSortJCLFile(step, allSymbols, workingDirectory, jclCards);
								}
								
								if(CLASSPATH.isEmpty() == false) {						
									env.put("CLASSPATH", CLASSPATH);
								}

								theProcessBuilder.directory(new File(workingDirectory));
								
								Thread sysinThread = null, sysoutThread = null, syserrThread = null;
								exitValue = null;
								
                                // Read once before launch and captured by the shutdown hook below.
                                boolean continueJobAfterRestart = EBPConfig.continueJobsAfterServerRestart();

								// Registered while the child runs and removed afterwards; at JVM
								// shutdown it destroys the child unless jobs are set to continue
								// after a server restart.
								Thread closeChildThread = new Thread() {
									@Override
									public void run() {
									    // Leave the child running when jobs continue after a server restart
									    if (! continueJobAfterRestart) {
                                            try {
                                                if (theProcess != null) {
                                                    theProcess.destroy();
                                                }
                                            }
                                            catch (Exception e) {
                                                System.out.println("Issue when executing shutdown hooks " + e.getMessage());
                                            }
									    }
									}
								};
								
								// STEP 4-3-8 Execute Program
								try {
									theProcess = theProcessBuilder.start();
								    // The child's process ID is published so others can find the
								    // running step.
								    long id = theProcess.pid(); 
								    jobOutput.setStepProcessId(id);
									Runtime.getRuntime().addShutdownHook(closeChildThread);
									// STEP 4-3-9 pipe IO.
									sysin = jobOutput.getInputStream(step.stepName, "SYSIN");
									// Without SYSIN the child's input is closed at once.
									if (sysin != null) {
										sysinThread = Utils.pipe(sysin, theProcess.getOutputStream());
									}
									else try { theProcess.getOutputStream().close(); } catch(Exception e){} // close the child's input so it does not wait for input that never comes
			
									sysout = jobOutput.getPrintStream(step.stepName, "SYSOUT");
									if (sysout != null) {
									    if (EBPConfig.getPipeFilter()) {
									        sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout, new StreamFilter());
									    } else {
									        sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout);
									    }
									}
									// SYSOUT and SYSERR are copied by their own threads, SYSOUT
									// optionally through a StreamFilter.
									syserr = jobOutput.getPrintStream(step.stepName, "SYSERR");
									if (syserr != null) {
										syserrThread = Utils.pipe(theProcess.getErrorStream(), syserr);
									}
								} catch (IOException e1) {
									// A launch failure abends the step, releases the locks, and
									// clears keepGoing, which ends the step loop.
									EBP.log(true, msgPrintStream, "HCI128E", this.getJobId(), this.getJobName(theJob),
											step.stepName, step.stepPgm);
                                    EBP.log(true, msgPrintStream, "HCI128S", e1.getMessage());
									releaseLocks(theJob);
									hasJobAbended = true;
									exitValue = step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
									keepGoing = false;
									theProcess = null;
                                    Runtime.getRuntime().removeShutdownHook(closeChildThread);
								}
								// STEP 4-3-10 Execute program and wait for exit (-1) or JCL user abend

								int prevhighestJobRC = highestJobRC;
								// Polls every JobStepDelay milliseconds until the child ends or
								// keepGoing is cleared by pleaseStop; an interrupt destroys the
								// child and records 16.
								while (keepGoing && getStepReturnCode(step.stepPgm) == null) {
									try {
										Thread.sleep(EBP.JobStepDelay);
									} catch (InterruptedException e1) {
									    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
									    if (theProcess != null) { // stop child process when current thread is interrupted
									        theProcess.destroy();
									    }
										keepGoing = false;
                                        exitValue = 16;
										if (exitValue > highestJobRC)
											highestJobRC = exitValue;
									}
								}
								// Waiting for the copy threads makes sure all output has been
								// written before dispositions run.
								if (theProcess != null) {
    								try {
    									theProcess.waitFor();
    									if (sysinThread != null) {
    										sysinThread.join();
    									}
    									if (sysoutThread != null) {
    										sysoutThread.join();
    									}
    									if (syserrThread != null) {
    										syserrThread.join();
    									}
    								} catch (InterruptedException e1) {
    								    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
    
    								}

								}
								// STEP 4-3-10-xxx get exit detail.
								step.stepRC = getStepReturnCode(step.stepPgm);									
								
								// COBOL return code check
								if (hasJobAbended && exitValue == 8 && theProcess.exitValue() == 1) {
								    // Exit code 1 turned into 8 for a Java step is reverted to 1
								    // when SYSERR holds "COBOL RC: 1"; the earlier highest code is
								    // restored and the abend flag cleared.
								    File ddfile = jobOutput.getDDFile(step.stepName, "SYSERR");
								    if (checkCobolRC(ddfile, "1")) {
								        step.stepRC = exitValue = 1;
								        highestJobRC = prevhighestJobRC;
								        hasJobAbended = false;
								    }
								}
								
								// The hook is removed so a finished child is not referenced at
								// shutdown.
								Runtime.getRuntime().removeShutdownHook(closeChildThread);
								finishedDebugging();
						    }
                            // If the abend indication file has been generated disconnect the DDs of the step and jump to the end.
							boolean stepUserAbend = false; 
						    // An abend file left by the program turns the step into an abend; for
						    // non-sort steps the rest of the step handling is skipped.
						    boolean abendIsForcedByUser = handleAbendFile(step, abendIndFile, theJob); // Handle the abend
						    if (abendIsForcedByUser) {
						        if (! isStepPGMSort) {
						            continue;
						        }
						        else {
						            stepUserAbend = true;
						        }
						    }
		                    jobOutput.setStepProcessId(-1); // -1 to indicate that the previous process is complete
						    // A clean step finishes GDG generations for JCS sort steps and GDG
						    // in/out pairs, and logs its comment cards.
						    if (step.stepRC == 0) {
								// STEP 4-3-11 rename work dataset files.
					            if (isStepPGMSort && theJob.jobFlavor == JobCard.Flavor.JCS) {
					                step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(dd -> dd.handleSortOUTCADynam(true));
					            }
					            if (theJob.jobFlavor == JobCard.Flavor.JCS && customVitecCADYNAM(step.stepDDs)) {
					                step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(this::handleGdgCaDynamDD);
					            }

                                // Log Step Comments
					            for(String comment : step.commentCards) {
			                          EBP.log(true, "HCI00CI", new Object[] {jobName + " " + step.stepName + " " + comment});
					            }
						    }
							if (theJob.jobFlavor == JobCard.Flavor.JCS) {
								try {
									// A queue card whose destination library can't be resolved
									// sets the step code to 8.
									for  (QueueCard qc : step.getQueueCardsWithDest()) {
										qc.getDestLibraryFile();
									}
								} catch (IllegalArgumentException e1) {
								    step.stepRC = 8;
								    if (step.stepRC > highestJobRC) {
								        highestJobRC = 8;
								    }
								}
				            }

						    // A failing JCL sort step may be turned into an abend.
						    handleSORTNOABEND(theJob, step, isStepPGMSort, EBPConfig.sortABEND());

							// STEP 4-3-12 Goodbye 1st
							stepGoodbye(theJob, step, stepUserAbend);
							
							// The step exit runs after dispositions.
							onStepExit(theJob, step);
						    
							// STEP 4-3-13/idle files //3-14 assign to PRINTER
							ddCardHandler.disconnectDDs(step, jobInput, jobOutput, msgPrintStream);
				            // For JCS, a code below 16 and not -2 only raises the job code; 16 or
				            // more, or -2, replaces it and sets jobOutput's code, which stops
				            // later JCS steps.
				            if (JobCard.Flavor.JCS == theJob.jobFlavor) {
		                        handleJCSPostStepProcessing(step, String.valueOf(theJob.jobID));
		                        if (step.stepRC < 16 && step.stepRC != -2) {
		                            if (highestJobRC < step.stepRC)
		                                highestJobRC = step.stepRC;
		                        } else {
		                            highestJobRC = step.stepRC;
		                            jobOutput.setReturnCode(highestJobRC);
		                        }
	                        }
							// JCL destinations may raise the step code before it is logged.
							if (JobCard.Flavor.JCL == theJob.jobFlavor) {
			                        handleJCLPostStepProcessing(theJob, step, allSymbols);
			                        jobOutput.completedStep(step.stepName);
							}
							
							if (step.stepRC >= 0 && theJob.jobMsglevel2 > 0) {
								EBP.log(true, msgPrintStream, "HCI136I", this.getJobId(), this.getJobName(theJob), step.stepName, "" + step.stepRC);
							}
							
							handleSCC(theJob, step);
						}
						continue;
					}
					// Step Return Code is -1 or -2 - the step is not run
                    if (theJob != null && theJob.jobMsglevel2 > 0) {
                        // HCI141I for an abended step, HCI190I for a job COND bypass, HCI142I for
                        // other bypasses.
                        EBP.log(false, msgPrintStream, "HCI006I");
                        EBP.log(true, msgPrintStream, 
                                (step.stepRC == -2) ? "HCI141I" : (hasJobCondTriggered ? "HCI190I" : "HCI142I"),
                                this.getJobId(), this.getJobName(theJob), step.stepName);
                    }
				} // End steps in one step context
				// Across contexts the highest code wins, but once -2 is recorded it stays.
				if (jclMultiJobHandler.isMultiJobContext() && highestJobRCAll != -2 && (highestJobRC == -2 || highestJobRC > highestJobRCAll))
					highestJobRCAll = highestJobRC;
			} // Move to next multi job context
		} catch (Throwable t) {
		    // Any throwable abends the job: the step in progress is disconnected, marked -2 with
		    // its step assigns, and the locks released.
		    EBP.log(true, msgPrintStream, "HCI002E", "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
		    EBP.logError("Exception when processing job " + theJob.getJobName(), t);
			if (stepInProcess != null) {
			    ddCardHandler.disconnectDDs(stepInProcess, jobInput, jobOutput, msgPrintStream);
			    stepInProcess.stepRC = -2;
                handleSCC(theJob, stepInProcess);
			    // Set the step assign RC to match the step that caused this abend -2
	            for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepInProcess.stepName)) {
	                sa.setStepRC(-2);
	            }
			}
			String errMsg = Objects.toString(t.toString(), "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
			// Pick out the error message if it exists, if not go out with the string representation of the exception
			try {
			    // The message adds the first stack frame to the throwable's text, when there is
			    // one.
			    errMsg = t.toString() + " " + t.getStackTrace()[0];
			} catch (Exception e) {
			    errMsg = Objects.toString(t.toString(), "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
			}
			jobInput.errorMessages.add(errMsg);
			releaseLocks(theJob);
			highestJobRC = -2;
			hasJobAbended = true;
		}
		jobOutput.setStepProcessId(-1);
		if (theJob != null && theJob.jobMsglevel2 > 0) {
			EBP.log(false, msgPrintStream, "HCI006I");
		}

        // Release the locked files on success, failure or cancellation of the job
        releaseLocks(theJob);

		// In a multi-job deck the code reported is the worst over all contexts.
		if (jclMultiJobHandler.isMultiJobContext() && highestJobRCAll > highestJobRC) {
			jobOutput.setReturnCode(highestJobRCAll);
			highestJobRC = highestJobRCAll;
		}
		// A clean run clears the current step and saves the JobInput; an abend without a user
		// abend code forces -2, while a user abend keeps its code.
		if (multiJobContextAbend == false && hasJobAbended == false) {
		    jobInput.setJobCurrentStep(null);
			jobInput.save();
		} else if (! jobOutput.userAbend) {
		    highestJobRC = -2;
		    jobOutput.setReturnCode(-2);
		}
		// Set before onJobExit so getReturnCode reports a value from then on.
		execStatus = Status.AFTER;  // Set the execution state after the abend code route
		onJobExit(theJob);

		
		return highestJobRC;
	}



    /**
     * Returns the value for -Debpsysin: the step assign's concatenated SYSIN DD names if any, else
     * the SYSIN data set path when SYSIN has a PDS. Returns null for HCECOBOL steps or jar
     * programs, for in-stream or NUL input, and on any exception.
     */
    private String getConcatenatedSYSINSources(StepCard step) {
        // get the concatenated SYSIN DDs in this Step
        // ... the following gets values from the jobOutput
        try {
            String stepName = step.stepName;

            if ((step.stepProc != null && step.stepProc.equalsIgnoreCase("HCECOBOL") ) ||
                    Objects.equals(step.getProcName(), "HCECOBOL") ||
                    (step.stepPgm != null && step.stepPgm.equalsIgnoreCase("jar"))) {
                return null;
            }

            // use the stepAssign that holds the concatenatedSysinDDNames
            JobOutput.StepAssign stepAssign = jobOutput.getStepAssignsByStepName(stepName).stream()
                    .filter(sa -> sa.concatenatedSysinDDNames != null && !sa.concatenatedSysinDDNames.trim().isEmpty())
                    .findFirst()
                    .orElse(null);

            if (stepAssign != null) {
                return stepAssign.concatenatedSysinDDNames;
            }

            // otherwise look for a SYSIN DD that has a PDS; an inline SYSIN has a DSN of NUL
            DDCard sysINCardWithPredicate = step.stepDDs.stream()
                    .filter(dd -> "SYSIN".equalsIgnoreCase(dd.ddName) && dd.hasPDS())
                    .findFirst().orElse(null);

            if (sysINCardWithPredicate == null) {
                return null;
            }

            String singleSysINPath = jobOutput.getDatasetFullPath(stepName, "SYSIN");
            if (singleSysINPath == null || singleSysINPath.trim().isEmpty() || singleSysINPath.equals("NUL") || singleSysINPath.contains("SYSIN_INLINE")) {
                return null;
            }
            return singleSysINPath;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Carries out the dispositions of the step's DD statements once the step has run.
     * A step that ended abnormally marks the job as abended.
     * @param theJob in play
     * @param step that was just executed
     * @param stepUserAbend is true if the step terminated abnormally, user abend
     */
    private void stepGoodbye(JobCard theJob, StepCard step, boolean stepUserAbend) {

        // A user abend, a missing code or any negative code takes the failure dispositions and
        // forces the step and job codes to -2; otherwise the success dispositions run. A
        // disposition that returns true is logged when the second MSGLEVEL value is positive.
        if (theJob == null) {
            return;
        }

        if (stepUserAbend || step.stepRC == null || step.stepRC < 0) {
            // the step terminated abnormally ...
            for (DDCard aDD : step.stepDDs) {
                if (!aDD.carryOutDisposition(false, false)) {
                    continue;
                }
                if (theJob.jobMsglevel2 > 0) {
                    EBP.log(false, msgPrintStream, "HCI132E",
                            step.stepName, aDD.getDDName(), aDD.ddDSN);
                }
            }
            if (theJob.jobMsglevel2 > 0) {
                EBP.log(true, msgPrintStream, "HCI137I",
                        getJobId(), getJobName(theJob), step.stepName, "");
            }
            hasJobAbended = true;
            step.stepRC = -2;
            highestJobRC = step.stepRC;
            jobOutput.setReturnCode(highestJobRC);
            return;
        }
        for (DDCard aDD : step.stepDDs) {
            if (!aDD.carryOutDisposition(false, true)) {
                continue;
            }
            if (theJob.jobMsglevel2 > 0) {
                EBP.log(false, msgPrintStream, "HCI132E",
                        step.stepName, aDD.getDDName(), aDD.ddDSN);
            }
        }
    }

    /**
     * Determine the step to restart at: the suspended step, else the job's restart step,
     * else the restart step given in the job input.
     * @return Restart step
     */
    private String getRestartStep(JobCard theJob) {
        String restartAtStep = null;

        if (jobInput.getSuspendedStep() != null && !jobInput.getSuspendedStep().isEmpty()) {
            restartAtStep = jobInput.getSuspendedStep();
        }
        if (restartAtStep == null && theJob.jobRestartStepname != null) {
            restartAtStep = theJob.jobRestartStepname;
            // The procstep is joined with a dot, e.g. STEP2 and COMPILE give STEP2.COMPILE,
            // matching expanded step names.
            if (theJob.jobRestartProcStepname != null) {
                restartAtStep += "." + theJob.jobRestartProcStepname;
            }
        }
        if (restartAtStep == null && jobInput.getRestartStepName() != null) {
            restartAtStep = jobInput.getRestartStepName();
            if (jobInput.getRestartProcStepName() != null) {
                restartAtStep += "." + jobInput.getRestartProcStepName();
            }
        }
        return restartAtStep;
    }

    /**
     * JCL only.
     * A SORT step that ended with RC 16 or higher or abended is marked as abended when sortAbend is set.
     * @param step is the current step being executed
     * @param isStepPGMSort is true if the current step is an actual 'SORT' step
     * @param sortAbend is true if the SORT step is to abend
     */
    public void handleSORTNOABEND(JobCard theJob, StepCard step, boolean isStepPGMSort, boolean sortAbend) {
        if (JobCard.Flavor.JCL == theJob.jobFlavor && isStepPGMSort) {
            // Only a code of 16 or more, or -2, becomes an abend, and only when sortAbend is on.
            if ((step.stepRC >= 16 || step.stepRC == -2) && sortAbend) {
                step.stepRC = -2;
                highestJobRC = step.stepRC;
                hasJobAbended = true;
            }
        }
    }

    /**
     * Evaluate the job's step condition checks for the current step.
     * Save in jobOutput for further interrogation down the RCCheckCard line.
     * @param step is the current step being executed
     */
    public void handleSCC(JobCard theJob, StepCard step) {
        // Jobs without step condition checks skip saveStepSCC as well.
        if (theJob.stepConditionChecks.isEmpty()) {
            return;
        }
        for (StepConditionCheck scc : theJob.stepConditionChecks) {
            if (scc.stepNameHasSCC(step.stepName)) {
                jobOutput.setStepAssingHasSCCPass(step.stepName);
            }
            // Checking stops at the first failing condition; pass marks set before it stay.
            if (scc.evaluateCondition(step.stepName, step.stepRC)) {
                EBP.log(true, msgPrintStream, "HCI00CI", "SCC Condition " + scc.toString() + " for step "
                        + Objects.toString(step.stepName, "") + " failed. " + "Step has been marked ");
                jobOutput.setStepAssingHasSCCFail(step.stepName);
                break;
            }
        }
        // save this step's SCC in the associated jobOutput.stepAssigns
        jobOutput.saveStepSCC(step.stepName);
    }

    // collect the Java arguments of the Hourglass settings of the step's DDs
    private LinkedList<String> addHourglassArguments(LinkedList<DDCard> stepDDs) {
        // Options are added in DD order.
        LinkedList<String> args = new LinkedList<>();
        for (DDCard dd : stepDDs) {
            if (dd.jclHourglass != null && dd.jclHourglass.getJavaArguments() != null) {
                args.addAll(dd.jclHourglass.getJavaArguments());
            }
        }
        return args;
    }

    /**
     * Dispatch to the configured step exit handler.
     * @param theJob of interest
     * @param step is the current step being executed
     */
    private void onStepExit(JobCard theJob, StepCard step) {

        // Runs only when a step exit handler is configured; only step assigns whose data sets all
        // exist are passed, and failures are logged, not rethrown.
        String handler = EBPConfig.getStepExitHandlerPropertyImpl();
        if (handler == null || handler.trim().isEmpty()) {
            return;
        }
        try {
            // now, craft together all "those step assigns that have all their datasets" ...
            List<JobOutput.StepAssign> stepAssigns = jobOutput.getStepAssignsByStepName(step.stepName).stream()
                    .filter(sa -> sa.allDataSetsExists())
                    .collect(Collectors.toList());
            dispatcher.onStepExit(theJob, getJobId(), step, stepAssigns);
        } catch (Exception e) {
            EBP.log(true, msgPrintStream, "HCI001I",
                    "EXCEPTION WHEN PROCESSING ON STEP EXIT DISPATCH" + Objects.toString(e.getMessage(), ""));
        }
    }

    /**
     * Dispatch to the job exit handlers.
     * @param theJob of interest
     */
    protected void onJobExit(JobCard theJob) {
        // JCS jobs with a user value go to handlePowerVSEUser; JCL jobs go to onJobExit with the
        // final highest code. Failures are logged only.
        try {

            if (theJob != null && JobCard.Flavor.JCS == theJob.jobFlavor && jobInput.getPowerVSEUserValue() != null) {
                dispatcher.handlePowerVSEUser(jobName, highestJobRC, jobInput.getOwnerUser(), jobInput.getPowerVSEUserValue(),
                        EBP.getHome());
            }
            if (theJob != null && JobCard.Flavor.JCL == theJob.jobFlavor) {
                dispatcher.onJobExit(jobName, theJob.jobClass, getJobId(), highestJobRC);
            }
        } catch (Exception e) {
            EBP.log(true, msgPrintStream, "HCI001E",
                    "EXCEPTION WHEN PROCESSING ON JOB EXIT DISPATCH" + Objects.toString(e.getMessage(), ""));
        }
    }

    /**
     * StepCond processing in JCL.
     * If the step is to be bypassed, its stepRC is set to -1.
     * @param theJob in play
     * @param step is the current step being executed
     */
    private void testStepCOND(JobCard theJob, StepCard step) {
        // Walks the COND chain; each entry may bypass the step with -1 or, for EVEN and ONLY, let
        // it run with 0.
        if (step.stepCond == null) {
            return;
        }
        StepCard.StepCardCond scc = step.stepCond;
        // With EVEN anywhere in the chain, a named earlier step with a negative code does not
        // bypass this one.
        boolean thereIsAnEVEN = scc.anyEVEN();
        while (scc != null) {
            // ONLY bypasses the step unless the job has abended or an earlier step, from the
            // restart point on, has code -2; a bypass ends the test at once.
            if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.ONLY) {
                step.stepRC = -1;
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    // In a restart, steps before the restart step, or its procstep, are not looked
                    // at.
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now, stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;

                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on now, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    if (hasJobAbended || (review.stepRC != null && review.stepRC == -2)) {
                        step.stepRC = 0;
                        break;
                    }
                }
                if (step.stepRC == -1) {
                    return;
                }
            } else if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.EVEN) {
                // EVEN lets the step run after an abend, except in a multi-job deck.
                if ((hasJobAbended || step.stepRC == -2) && !jclMultiJobHandler.isMultiJobContext()) {
                    step.stepRC = 0;
                }
            } else if (scc.stepCardCondStepName == null) {
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;
                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on need, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    // Without a step name, the first earlier step whose code meets the bypass test
                    // bypasses this step.
                    if (review.stepRC != null && !scc.ifBypass(review.stepRC)) {
                        continue;
                    }
                    step.stepRC = -1;
                    return;
                }
            } else if (scc.stepCardCondProcStepName == null) {
                // the condition names a stepname, which may also be the local stepname within a proc
                int lastProcStepExecutedRC = -99; // indicates state when no lastProname.stepname has run/existed yet
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;
                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on in, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    // We can potentially see one of 2 PROC-related step names -- we could see either the fully-qualified name (proname.stepname) or the "local stepname"
                    if (review == step) {
                        if (lastProcStepExecutedRC != -99 && scc.ifBypass(lastProcStepExecutedRC)) {
                            step.stepRC = -1;
                            return;
                        }
                        break;
                    }
                    StringBuilder thisProcStepName = new StringBuilder(step.stepName.split("\\.")[0]);
                    thisProcStepName.append(".");
                    thisProcStepName.append(scc.stepCardCondStepName);
                    if (review.stepName.equals(scc.stepCardCondStepName) || review.stepName.equals(thisProcStepName.toString())) {
                        if ((thereIsAnEVEN && review.stepRC != null && review.stepRC < 0) || (review.stepRC != null && !scc.ifBypass(review.stepRC))) {
                            break;
                        }
                        step.stepRC = -1;
                        return;
                    } else if (review.stepRC != null && review.stepRC >= 0 && review.stepName.split("\\.")[0].equals(scc.stepCardCondStepName)) {
                        lastProcStepExecutedRC = review.stepRC;
                    }
                } // end for
            } else if (scc.stepCardCondProcStepName != null) {
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;
                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on need, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    // With a procstep, only the earlier step named exactly procstep-part.step-part
                    // is tested.
                    if (!review.stepName.equals(scc.stepCardCondProcStepName + "." + scc.stepCardCondStepName)) {
                        continue;
                    }
                    if ((thereIsAnEVEN && review.stepRC != null && review.stepRC < 0) || (review.stepRC != null && !scc.ifBypass(review.stepRC))) {
                        break;
                    }
                    step.stepRC = -1;
                    return;
                } // end for
            }
            scc = scc.next;
        }
    }

    /**
     * Determine if any job-level COND processing caused the current step to not run
     *
     * @param theJob to test
     * @param step to test
     * @return true if job-level COND processing caused this step not to execute
     */
    public boolean testJobLevelCOND(JobCard theJob, StepCard step) {
        // An earlier step that has run and whose code meets the bypass test bypasses this step and
        // sets hasJobCondTriggered; entries without a second operator are skipped.
        JobCard.JobCardCond jcc = theJob.jobCond;
        if (theJob.jobCond == null) {
            return false;
        }
        while (jcc != null) {
            if (jcc.jobCardCondOperator2 == null) {
                jcc = jcc.next;
                continue;
            }
            for (StepCard review : theJob.jobSteps) {
                if (review == step) {
                    break;
                }
                if (!review.hasRun()) {
                    continue;
                }
                if (!jcc.jobCondIfBypass(review.stepRC)) {
                    continue;
                }
                step.stepRC = -1;
                hasJobCondTriggered = true;
                return true;
            }
            jcc = jcc.next;
        }
        return false;
    }

    /**
     * Add the step's PARM to the program arguments.
     * @param step -- the step being executed
     * @param pgmArguments -- the arguments to be added to
     * @return the possibly modified program arguments
     */
    private LinkedList<String> setStepParmArgument(StepCard step, LinkedList<String> pgmArguments) {
        // With parmcount 254 a Java step gets the PARM as a single argument; an empty PARM adds an
        // empty argument only when parmempty is on; otherwise addStepParmArguments builds the
        // arguments within the parmcount limit.
        if (step.stepParm != null) {
            if (parmcount == 254 && isJava) {
                pgmArguments.add(step.stepParm);
            } else if (step.stepParm.isEmpty()) {
                if (parmempty) {
                    pgmArguments.add("");
                }
            } else {
                pgmArguments = processArgumentHandler.addStepParmArguments(pgmArguments, workingDirectory, step.stepParm, parmcount);
            }
        }
        return pgmArguments;
    }

    /**
     * Check for an abend file left by the step program.
     * @param abendFile file name
     * @param theJob involved
     * @return true if the abend was caused by the user
     */
    public boolean handleAbendFile(StepCard step, String abendFile, JobCard theJob) {
        // The file's existence means the program abended. Exit codes 201 and 199 get S0C9 and S0C7
        // messages. The first line holds the abend code in decimal, which becomes the step and job
        // code and is logged as U plus the code; an unreadable or non-numeric file gives -2 and no
        // user abend. The file is deleted afterwards.
        if (abendFile == null) {
            return false;
        }
        File abndFile = new File(abendFile);
        if (abndFile.exists()) {
            String msg = EBP.log(true, msgPrintStream, "HCI112I", jobInput.getJobId(), jobInput.getJobName(), "ABEND");
            jobInput.setLastMessage(msg);
            if (step.stepRC == 201) {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "fixed-point divide exception (System Completion Code=S0C9) for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            } else if (step.stepRC == 199) {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "Data Exception for a COMP-3 element (System Completion Code=S0C7) for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            } else {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "ABEND invoked from a job step program  for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            }
            boolean userCausedAbend = false;
            // okay, we've abended if we're here ...
            try {
                List<String> lines = Files.readAllLines(abndFile.toPath());
                // the first line of abendFile is the abend code in decimal format
                step.stepRC = Integer.parseInt(lines.get(0).trim());
                EBP.log(true, msgPrintStream, "HCI137I", getJobId(), getJobName(theJob), step.stepName, "U" + step.stepRC);
                userCausedAbend = true;
            } catch (Exception e) {
                step.stepRC = -2;
            }
            hasJobAbended = true;
            highestJobRC = step.stepRC;
            jobOutput.setReturnCode(highestJobRC);
            jobOutput.userAbend = userCausedAbend;
            abndFile.delete();
            return userCausedAbend;
        } else {
            return false;
        }
    }

    /**
     * JCL only.
     * Take note of the RC, RUN and ABENDCC values of the earlier steps for later IF/ELSE processing
     * @param theJob -- the job of interest
     * @param stepCardsInContext -- all the steps BEFORE and including me
     * @param step -- the step to process
     * @param allSymbols -- the set that is added to
     * @return the allSymbols with the possible additional recent rc/run values included
     */
    private NameValue setIFElseSymbols(JobCard theJob, List<StepCard> stepCardsInContext, StepCard step, NameValue allSymbols) {
        // Builds RC, RUN and ABENDCC symbols from the steps before this one in the context,
        // including plain RC for the highest code so far.
        ListIterator<StepCard> earlierSteps = stepCardsInContext.listIterator();
        NameValue rcsAndAbends = null;
        StepCard mostRecentStep = null;
        // highestRC starts at -255, so any step code raises it; e.g. codes 0, 4 and -1 give 4.
        int highestRC = -255;
        while (earlierSteps.hasNext()) {
            StepCard anEarlierStep = earlierSteps.next();
            if (anEarlierStep.stepRC != null && anEarlierStep.stepRC > highestRC) {
                // keep track of the max rc
                highestRC = anEarlierStep.stepRC;
            }
            // At the current step, plain RUN and RC reflect the most recent step and ABENDCC is
            // added if it abended.
            if (anEarlierStep == step) {
                // reached the current step: set the unqualified RC, RUN and ABENDCC from the most recent step
                if (mostRecentStep != null && mostRecentStep.hasRun()) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(true).append(rcsAndAbends);
                } else {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(false).append(rcsAndAbends);
                }
                if (mostRecentStep != null && mostRecentStep.hasAbended(JobCard.Flavor.JCS == theJob.jobFlavor)) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "ABENDCC").set(Integer.valueOf(-mostRecentStep.stepRC)).append(rcsAndAbends);
                }
                break;
            }
            // name1 is the full step name; for proc steps name2 is the part after the dot, name3 the part before it
            String name1 = anEarlierStep.getStepName();
            String name2 = null;
            String name3 = null;
            String procName = anEarlierStep.getProcName();
            int i = name1.indexOf('.');
            if (i > 0) {
                name2 = name1.substring(i + 1) + ".";
                name3 = name1.substring(0, i) + ".";
            }
            // Every name gets a trailing dot. E.g. STEP2.COMPILE, from PROC MYPROC, ending with 4
            // gives STEP2.COMPILE.RC, COMPILE.RC, STEP2.RC and STEP2.MYPROC.RC, all 4.
            name1 = name1 + ".";
            if (anEarlierStep.hasRun()) {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(true).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                }
                if (name3 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + "RUN").set(true).append(rcsAndAbends);
                    if (procName != null) {
                        rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + procName + ".RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                        rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + procName + ".RUN").set(true).append(rcsAndAbends);
                    }
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(true).append(rcsAndAbends);
            } else {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(false).append(rcsAndAbends);
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(false).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
            }
            // ABENDCC holds the negated step code, e.g. -2 gives 2.
            if (anEarlierStep.hasAbended(JobCard.Flavor.JCS == theJob.jobFlavor)) {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "ABENDCC").set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "ABENDCC").set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
            }
            mostRecentStep = anEarlierStep;
        }
        // Only when symbols were made are they combined with allSymbols.
        if (rcsAndAbends != null) {
            allSymbols = new NameValue(rcsAndAbends, allSymbols);
            if (theJob.jobFlavor == JobCard.Flavor.JCS) {
                allSymbols.setJobType(NameValue.JobType.JCS);
            }
        }
        return allSymbols;
    }


  /**
   * Sends the output of every DD card of the step that has a destination to its destination
   * handlers, then updates the step and job return codes and saves the step's DD history.
   * 
   * In order to perform logic in the dest handler we pass in the Dest name, the File that contains 
   * the contents of the report as well as environment var info like jobno, jobname, stepname, 
   * owneruser etc.
   */
  private void handleJCLPostStepProcessing(JobCard jobCard, final StepCard step, NameValue allSymbols) {
	  // Step assigns get the step code first; then each DD with a destination is sent on.
	  List<DDCard> ddCardsWithDest = step.stepDDs.stream().filter(dd -> dd.getDestination(jobCard) != null).collect(Collectors.toList());
	  for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(step.stepName)) {
		  sa.setStepRC(step.stepRC);
	  }
	  for (DDCard ddCard : ddCardsWithDest) {
		  // A destination written &NAME is replaced by the value of symbol NAME when it is
		  // defined.
		  if (ddCard.getDestination().startsWith("&")) {
			  NameValue symbolicsValue = allSymbols.get(ddCard.getDestination().substring(1));
			  if (symbolicsValue != null) {
				  ddCard.setDestination(symbolicsValue.stringValue);
			  }
		  }
		  List<OutputCard> outputCards = Optional.ofNullable(jobCard.findOutputs(ddCard)).orElse(new ArrayList<OutputCard>());
		  int maxDestRC = 0;
		  // Without OUTPUT statements the DD's own destination is dispatched unless it is LOCAL.
		  // With them, each OUTPUT DEST is handled: LOCAL with a CLASS copies the output to that
		  // class, and other non-LOCAL values are dispatched.
		  if (outputCards.isEmpty()) {
			  if (!ddCard.getDestination().equalsIgnoreCase("LOCAL")) {
				  maxDestRC = handleJCLDest(null, ddCard, ddCard.getDestination(), allSymbols, jobCard.getJobName(), step.getStepName());
			  }
		  } else {		
			  for (OutputCard outputCard : outputCards) {
				  String destination = outputCard.getDEST();
				  if (destination == null) {
					  continue;
				  }
				  int destRC = 0;
				  if (destination.toUpperCase().startsWith("LOCAL") && outputCard.getAttributes().get("CLASS") != null 
						  && outputCard.getAttributes().get("CLASS").stringValue != null) {
					  String className = outputCard.getAttributes().get("CLASS").stringValue;
					  destRC = ddCardHandler.copyDDCardOutput(ddCard, className, destination, msgPrintStream);
				  } else if (!destination.equalsIgnoreCase("LOCAL")) {
					  destRC = handleJCLDest(outputCard, ddCard, destination, allSymbols, jobCard.getJobName(), step.getStepName());
				  }
				  maxDestRC = Math.max(maxDestRC, destRC);
			  }
		  }
		  // The highest destination code becomes the step code when it is at least the step's code
		  // and the step hasn't abended.
		  if (maxDestRC >= step.stepRC && !step.hasAbended()) {
			  step.stepRC = maxDestRC;
		  }
	  }
	  // The job code rises with the step, and an abended step sets it outright.
	  if ((step.stepRC > highestJobRC && highestJobRC >= 0) || step.hasAbended()) {
		  highestJobRC = step.stepRC;
	  }
	  
	  jobControlSystem.saveJobDDHistory(jobInput, step);
  }

  /**
   * Pass all of the dest handler inputs to the appropriate class in a new jvm and process 
   * the output - any std out/error is logged
   * 
   * @param output the OUTPUT card of the destination, or null
   * @param ddCard the DD card whose file is sent
   * @param destination the dest handler class
   * @param allSymbols the symbolic parameters of the job
   * @param jobName the job name
   * @param stepName the step name
   * @return the return code of the dest handler
   */
  public int handleJCLDest(OutputCard output, DDCard ddCard, String destination, NameValue allSymbols, String jobName, String stepName) {
	  // A DD without a file path returns 16 without starting anything.
	  if (ddCard.getAbsolutePath() == null) {
		  return 16;
	  }
	  final List<String> destArguments = new ArrayList<String>();
	  if (output != null) {
		  destArguments.addAll(output.getArguments());
	  }
	  /* the presence of DDSysoutClass on the DDCard overrides anything else */
	  if (ddCard.getDDSysoutClass(allSymbols) != null) {
	      destArguments.removeIf(arg -> arg.startsWith("-DCLASS="));
		  destArguments.add("-DCLASS=" + ddCard.getDDSysoutClass(allSymbols));
	  }
	  if (ddCard.getDDSysoutWriter(allSymbols) != null) {
		  destArguments.removeIf(arg -> arg.startsWith("-DWRITER="));
		  destArguments.add("-DWRITER=" + ddCard.getDDSysoutWriter(allSymbols));
	  }
	  // The first writable data library is passed on.
	  for (String dl : Utils.DataLib(true)) {
		  File d = new File(dl);
		  try {
			  if(d.isDirectory() && d.canWrite()) {
				  destArguments.add("-Debp.datalib=" + dl);
				  break;
			  }
		  } catch (Exception e1) {
		  }
	  }
	  destArguments.add("-Ddestlibrary=" + destination);
	  destArguments.add("-Dfilepath=" + ddCard.getAbsolutePath());
	  destArguments.add("-Debp.user=" + Optional.ofNullable(jobInput.getOwnerUser()).orElse("EBP"));
	  destArguments.add("-DEBP-STEPNAME=" + stepName);
	  destArguments.add("-DEBP-JOBID=" + jobInput.getJobId());
	  destArguments.add("-DEBP-JOBNAME=" + jobName);
	  destArguments.add("-DEBP-OUTSPOOL=" + JobOutput.getOutputSpoolDir() + File.separator); 

	  int resultCode = dispatch(destArguments, EBP.getHome(), destination);
	  EBP.log(true, msgPrintStream, "HCI001I", "EXECUTING DEST HANDLER java " + String.join(";", destArguments) + " " + destination + " with return code" + resultCode);
	  return resultCode;
  }

  /**
   * Runs the implementation class in a new jvm and logs its output.
   * 
   * @param arguments the jvm arguments
   * @param workingDirectory the working directory of the new process
   * @param implementation the class to run
   * @return the return code of the process, 16 if it could not be loaded, -2 if it could not be started
   */
  private int dispatch(List<String> arguments, String workingDirectory, String implementation) {
	  // Runs the handler class with java, the given options and ClassLib as classpath. The output
	  // is read to the end before waitFor, so the child can't block on a full pipe; exit code 1
	  // becomes 16 as a failed load.
	  ProcessBuilder pb;
	  List<String> remoteProcessArguments = new ArrayList<String>();
	  remoteProcessArguments.add("java");
	  remoteProcessArguments.addAll(arguments);
	  remoteProcessArguments.add("-cp");
	  String classPath = Arrays.asList(ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
	  remoteProcessArguments.add(classPath);
	  remoteProcessArguments.add(implementation);
	  pb = new ProcessBuilder(remoteProcessArguments);
	  pb.redirectErrorStream(true);
	  pb.directory(new File(workingDirectory));
	  try {
		  Process p = pb.start();
		  String line;
		  StringBuilder result = new StringBuilder(80);
		  try(BufferedReader in =new BufferedReader(new InputStreamReader(p.getInputStream()));) {
			  while ((line = in.readLine()) != null) {
				  result.append(line).append(System.lineSeparator());
			  }
		  }
		  int processRC = p.waitFor();
		  printResult(result.toString());
		  if (processRC == 1) {
			  // the program we were trying to run may not be here
			  processRC = 16;
			  EBP.log(true, msgPrintStream, "HCI001E", "Failed to load " + implementation);
		  }
		  return processRC;
	  } catch (Exception e) {
		  EBP.log(true, "HCI001E", "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
		  return -2;
	  }
  }

  /**
   * Blank output isn't logged.
   */
  private void printResult(String result) {
	  if (result==null || result.trim().isEmpty()) return;
	  EBP.log(true, msgPrintStream, "HCI001I", result);
  }
  
  /**
   * A loop that will block if the job is suspended until unsuspended
   * 
   * @param jobInput
   */
  private void waitForUnpause(JobInput jobInput) {
	  // Polls every 100 ms while the job is suspended; an interrupt returns at once.
	  while(jobInput.isSuspended()) {
		  try {
			  Thread.sleep(100);
		  } catch (InterruptedException e) {
			  jobInput.isCanceled();
			  return;
		  }
	  }
  }

  /**
   * True when exactly two of the step's DDs are GDG DDs whose names start GDGINFILE or GDGOUTFILE;
   * one of each or two of one kind both count.
   */
  private boolean customVitecCADYNAM(List<DDCard> listDDCards){
	  if (listDDCards == null) {
		  return false;
	  }
	  List<DDCard> ddCards = listDDCards.stream()
					  .filter(this::isGdgInOrOutFile)
					  .collect(Collectors.toList());
  	  return ddCards.size() == 2;
  }

  /** A CA-DYNAM GDG DD named GDGINFILE or GDGOUTFILE (the pair that reads and writes one GDG). */
  private boolean isGdgInOrOutFile(DDCard dd) {
	  String name = Objects.toString(dd.getDDName(), "").trim().toUpperCase();
	  return dd.isDDCardWithGDGCaDynam() && (name.startsWith("GDGINFILE") || name.startsWith("GDGOUTFILE"));
  }

  /** After the step: GDGOUTFILE becomes the new generation, and the GDG limit is applied. */
  private void handleGdgCaDynamDD(DDCard dd) {
	  dd.handleSortOUTCADynam(true, "GDGOUTFILE");
  }

  /**
   * Uses SORTIN and SORTOUT as the input and output name prefixes.
   */
  private void handleSortinAndSortoutCaDynamCards(StepCard step) {
	    handleSortinAndSortoutCaDynamCards(step, "SORTIN", "SORTOUT");
  }

  /**
   * Uses GDGINFILE and GDGOUTFILE as the input and output name prefixes.
   */
  private void handleCADYNAMSameGDGFile(StepCard step) {
	    handleSortinAndSortoutCaDynamCards(step, "GDGINFILE", "GDGOUTFILE");
  }

  /**
   * Groups the step's GDG DDs by DSN and tells each DD whether its DSN is used by both an input DD
   * and an output DD, e.g. SORTIN and SORTOUT on the same GDG.
   */
  private void handleSortinAndSortoutCaDynamCards(StepCard step, String inputFileName, String outputFileName){
	  	Map<String, Boolean> isInBothList = new HashMap<>();

		Map<String, Set<DDCard>> ddCardsGroupedByDDDsn = step.stepDDs.stream()
																	 .filter(DDCard::isDDCardWithGDGCaDynam)
																	 .collect(Collectors.groupingBy(DDCard::getDDDSN, Collectors.toSet()));
		ddCardsGroupedByDDDsn.entrySet().forEach(entry -> {
			boolean hasBoth = ddCardsGroupedByDDDsn.get(entry.getKey())
														   .stream()
														   .anyMatch(pred -> pred.getDDName().startsWith(inputFileName)) &&
							  ddCardsGroupedByDDDsn.get(entry.getKey())
							  					   .stream()
							  					   .anyMatch(pred -> pred.getDDName().startsWith(outputFileName));
			isInBothList.put(entry.getKey(), hasBoth);
		});
		step.stepDDs.stream()
					.filter(DDCard::isDDCardWithGDGCaDynam)
					.forEach(dd -> dd.handleSortCADynam(isInBothList.get(dd.getDDDSN()), inputFileName, outputFileName));
  }

  /**
   * Copies the last error of the first DD that has one into the named DD.
   */
  private void attachErrorMessageToStep(String ddCardName, StepCard step) {		
		DDCard failedDD = step.getStepDDCardByDDName((d) -> d.lastErrorMessage != null);
		if (failedDD != null) {
			attachErrorMessageToStep(ddCardName, step, failedDD.lastErrorMessage);
		}
	}

	/**
	 * Only for JCS jobs: allocates the named DD if it has no path yet, then writes the message
	 * into it.
	 */
	private void attachErrorMessageToStep(String ddCardName, StepCard step, String message) {	
		DDCard dd = step.getStepDDCardByDDName((d) -> Objects.toString(d.ddName, "").equalsIgnoreCase(ddCardName));
		if (dd != null && "JCS".equals(jobInput.getJobType())) {
			if (dd.absolutePath == null || dd.absolutePath.trim().isEmpty()) {
				allocateSyserrDataSet(dd, step.stepName);
			}
			writeMessageToDDCard(step.stepName, message, dd);
		}
	}

	/**
	 * Only non-DUMMY SYSOUT DDs are allocated; the step's assigns are also marked with the abend
	 * code.
	 */
	private void allocateSyserrDataSet(DDCard dd, String stepname) {
		if (dd.isSysout() && !dd.ddDummy) {
			jobOutput.allocateDataset(stepname, dd.ddName, dd.getSysout(), jobInput.wasSuspended(), dd.ddSysoutWriter, dd.ddSysoutForm);
			jobOutput.getStepAssignsByStepName(stepname).forEach(sa -> sa.setAbendRC());
			dd.absolutePath = jobOutput.getDatasetPath(stepname, dd.ddName);
		}
	}

	/**
	 * Files.write replaces the file's contents; a DD without an existing file is left alone.
	 */
	private void writeMessageToDDCard(String stepname, String message, DDCard ddCard) {
		if (ddCard.absolutePath == null || ddCard.absolutePath.trim().isEmpty()) {
			return;
		}
		File ddCardLocation = new File(ddCard.absolutePath);
		if (!ddCardLocation.exists()) {
			return;
		}
		jobOutput.associateDataset(stepname, ddCard.ddName, ddCard.ddDSN, ddCard.absolutePath, false, ddCard.ddDispStatus == Disp.MOD);

		try {
			Files.write(ddCardLocation.toPath(), message.getBytes(EBPConfig.getDefaultJobCharset()));
		} catch (IOException e) {
			logger.error(String.format("Cannot find %s while trying to write the following message: %s for step %s", ddCard.absolutePath, message, stepname));
		}
	}
	
	/**
	 * For JCS sort steps whose in-stream control cards include OUTFIL PUNCH, adds a default PUN
	 * queue card and a default punch DD unless the step already has them.
	 */
	private void checkForOutfilPUN(JobCard theJob, StepCard step) {
	    boolean isSortPGM = Objects.toString(step.stepPgm, "").equalsIgnoreCase("SORT") ||
				    		Objects.toString(step.stepPgm, "").equalsIgnoreCase("SYNCSORT") ||
				    		Objects.toString(step.stepPgm, "").equalsIgnoreCase("HSORT");
	    
		List<DDCard> sysInData = step.stepDDs.stream().filter(dd -> dd.ddImmediate).collect(Collectors.toList());
		boolean hasOUTfilPUNCH = false;
	
		for (DDCard dd : sysInData) {
    		hasOUTfilPUNCH = hasOUTfilPUNCH || dd.ddImmediateData.stream().map(String::trim).anyMatch(s -> s.startsWith("OUTFIL PUNCH"));
    	}
		
		if (hasOUTfilPUNCH && isSortPGM) {
			if (!step.queueCards.stream().anyMatch(qc -> qc.isPUNQueue())) {
				step.queueCards.add(QueueCard.createDefaultPunQueueCard());
			}

			if (!step.stepDDs.stream().anyMatch(ddCard -> ddCard.hasSYSnnnPunchAssigned)) {
				step.stepDDs.add(defaultDDCardEnhancer.createDefaultPunCard(theJob.jobID));
			}
		}
    }

	/**
	 * Builds -D properties for a JCS step: job ID, name, type and date; the COBOL configuration
	 * file when it exists; current and next paths for each GDG DD; standard labels for non-sort
	 * steps; an explicit SYSOUT for two TSO batch programs; and printer and punch assignment
	 * lists.
	 */
	private List<String> addAdditionalArgumentForJCSDDCards(JobCard theJob, StepCard step) {
		List<String> vseSpecificArguments = new ArrayList<>();
		
		boolean isStepPGMSort =  "SORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "SYNCSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, ""))
								 || "HSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, ""));
		vseSpecificArguments.add("-Dcurrentjobid=" + theJob.getJobID());
		vseSpecificArguments.add("-Dcurrentjobname=" + Objects.toString(theJob.getJobName(), ""));
		vseSpecificArguments.add("-Dcurrentjobtype=" + "JCS");
		if (theJob.getJCSDate() != null) {
			vseSpecificArguments.add("-Debpjobdate=" + theJob.getJCSDate());
		}
		if (EBPConfig.getCobolConfigFile() != null && !EBPConfig.getCobolConfigFile().trim().isEmpty()) {
			File cobolRuntimeConfigFile = new File(EBPConfig.getCobolConfigFile());
			if (cobolRuntimeConfigFile.exists() && !cobolRuntimeConfigFile.isDirectory()) {
				vseSpecificArguments.add("-Dcobconfig=" + EBPConfig.getCobolConfigFile());
			}
		}
	  	List<DDCard> ddCardWithCADynamGDGList = step.stepDDs
						  .stream()
						  .filter(DDCard::isDDCardWithGDGCaDynam)
						  .collect(Collectors.toList());
		if(!ddCardWithCADynamGDGList.isEmpty()) {
			vseSpecificArguments.add("-Dvse_gdg_card=" + String.join(",", ddCardWithCADynamGDGList.stream().map(dd -> dd.getDDName()).collect(Collectors.toList())));
			for (DDCard ddCardWithCADynamGDG:ddCardWithCADynamGDGList) {
				// E.g. a GDG DD named GDGIN gives -Dvse_gdg_card_current_gdggdgin= and
				// -Dvse_gdg_card_next_gdggdgin=.
				String ddName = ddCardWithCADynamGDG.getDDName().toLowerCase();
				String currentPath = ddCardWithCADynamGDG.getCurrentGDGFileAbsolutePath();
				String nextVerPath = ddCardWithCADynamGDG.getAbsolutePath();
				vseSpecificArguments.add("-Dvse_gdg_card_current_gdg" + ddName + "=" + currentPath);
				vseSpecificArguments.add("-Dvse_gdg_card_next_gdg" + ddName + "=" + nextVerPath);
			}
		}
		// Standard labels are written to a file, and only its path is passed.
		if (!isStepPGMSort) {
			List<String> standardLabelsArguments = getStandardLabelsArgs(step.stepDDs);
			if (!standardLabelsArguments.isEmpty()) {
				vseSpecificArguments.add(createDDCardFileArg(standardLabelsArguments));
			}
		}
		boolean isIkjeft1b = Objects.toString(step.stepPgm, "").equalsIgnoreCase("IKJEFT1B") ||
			    Objects.toString(step.stepPgm, "").equalsIgnoreCase("IKJEFT01");
		DDCard explicitSYSOUTCard = step.stepDDs.stream().filter(d -> "SYSOUT".equalsIgnoreCase(d.ddName) && d.ddDCB.isChanged()).findFirst().orElse(null);		
		if (isIkjeft1b == true && explicitSYSOUTCard != null) {
			// For IKJEFT1B using an explicit SYSOUT DSN
			// We need to let EBP register the spool for that file in the job output
			vseSpecificArguments.add("-Dsysoutexplicit=" + explicitSYSOUTCard.ddDSN);
		}

		// The LST parameters and the FBA flag are added only when the step has printer or punch
		// assignments.
		if (step.stepDDs.stream().anyMatch(DDCard::isSYSnnnPrinterOrPunchDDCard)) {
			List<String> ddCardsWithPrinterOrPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterOrPunchDDCard);
			if (!ddCardsWithPrinterOrPunchAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_cards=" + String.join(",", ddCardsWithPrinterOrPunchAssigned));
			}
			List<String> ddCardsWithPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);
			if (!ddCardsWithPunchAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_punch_cards=" + String.join(",", ddCardsWithPunchAssigned));
			}
			List<String> ddCardsWithPrinterAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
			if (!ddCardsWithPrinterAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_printer_cards=" + String.join(",", ddCardsWithPrinterAssigned));
			}
			List<String> lstQueueCardsWithLSTParam = step.getQueueCards().stream().filter(QueueCard::hasLSTParameter).map(QueueCard::getLst).collect(Collectors.toList());
			if (!lstQueueCardsWithLSTParam.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assign_printer_lst_params=" + String.join(",", lstQueueCardsWithLSTParam));
			}
			if (step.getQueueCards()!=null && step.getQueueCards().stream().anyMatch(QueueCard::isLSTQueue) && EBPConfig.treatLSTSpoolFilesAsFBA() && !ddCardsWithPrinterAssigned.isEmpty() ) {
				//we should treat all LST spool files created by the step as FBA spool files
				vseSpecificArguments.add("-Dtreat_vse_assgn_printer_as_fba=true");
			}
		}
		return vseSpecificArguments;
	}

	/**
	 * Releases or holds the named job in the PWR queue; an IllegalArgumentException, including an
	 * unknown queue type, sets code 4.
	 */
	private void handleVSEPWRStep(JobCard job, StepCard step) {
		VSEPWRService vsepwrService = new VSEPWRService();
		try {
			if (step.pwrCommandType == StepCard.VsePWRCommandType.RELEASE) {
				vsepwrService.releaseJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
			} else if (step.pwrCommandType == StepCard.VsePWRCommandType.HOLD) {
		    	vsepwrService.holdJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
			}
			step.stepRC = 0;
			EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(job), step.stepName, "" + step.stepRC);
	        EBP.log(true, msgPrintStream, "HCI308I", step.getPWRJobName());
		} catch (IllegalArgumentException e) {
			step.stepRC = 4;
			if (step.stepRC > highestJobRC) {
				highestJobRC = step.stepRC;
			}
			EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(job), step.stepName, "" + step.stepRC);
	        EBP.log(true, msgPrintStream, "HCI308E", step.getPWRJobName());
		}
	}

	/**
	 * For printer and then punch assignments, only the first one with a step assign is processed,
	 * skipping SYSERR and SYSOUT.
	 */
	private void handleASSGNPrinterPunchCards(StepCard step) {
  		List<String> assgnPrinterCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
      	for (String assgnPrinterCard: assgnPrinterCards) {
			if(assgnPrinterCard.equalsIgnoreCase("SYSERR") || assgnPrinterCard.equalsIgnoreCase("SYSOUT")) {
				continue;
			}
			JobOutput.StepAssign sa = jobOutput.getDatasetSA(stepName, assgnPrinterCard);
			if (sa != null) {
				sa.handlePrinterAssgnCards();
				break;
			}
		}
		
		List<String> assgnPunchCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);

		for (String assgnPunchCard: assgnPunchCards) {
			if(assgnPunchCard.equalsIgnoreCase("SYSERR") || assgnPunchCard.equalsIgnoreCase("SYSOUT")) {
				continue;
			}
			JobOutput.StepAssign sa = jobOutput.getDatasetSA(stepName, assgnPunchCard);
			if (sa != null) {
				sa.handlePunchAssgnCards();
				break;
			}
		}
  	}
  
  /**
   * Releases the locks, clears the JobInput's cached state, and drops this instance's deck and
   * procedure references.
   */
  @Override
  public void finish() {
	  JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
	  if (theJob != null) {
		  releaseLocks(theJob);
	  }
      jobInput.forget();
      // Release references held for the job
      jclCards = null;
      procPaths = null;
      catalogedProcedures = null;
  }


	/**
	 * Sets the display name, prefixed with the job name when the deck holds more than one job, and
	 * stamps each step assign with code and stop time. Then routes non-empty spool files to queue
	 * destinations and resubmits a punch file sent to the reader queue as a new job.
	 */
	private void handleJCSPostStepProcessing(StepCard step, String jobId) {
		handleASSGNPrinterPunchCards(step);
		String stepCommentName = Objects.toString(step.stepCommentName,  step.stepName);
		if (!jclMultiJobHandler.stepContextMap.isEmpty() && jclMultiJobHandler.stepContextMap.values().stream().distinct().count()  > 1) {
			stepCommentName = "Job " + jclMultiJobHandler.stepContextMap.get(step.stepName) + " - " + stepCommentName;
		}
		jobOutput.setStepDisplayNameForStep(step.stepName, stepCommentName);
		Set<File> stepPoolFiles = new HashSet<>();
		for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
			sa.setStepRC(step.stepRC);
			sa.setStopDate(new Date());
			if (!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") && !sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT")) {
				for (DDCard ddCard : step.stepDDs) {
					if (ddCard.getDDName().equalsIgnoreCase(sa.getStepAssignDDName())) {
						if (ddCard.isSYSnnnPrinterOrPunchDDCard() ) {
							List<QueueCard> queueCards = new ArrayList<>(step.getQueueCards());
							// Punch queues stay only for DDs with a punch assignment, LST queues
							// only for those with a printer assignment.
							queueCards.removeIf(queueCard -> (queueCard.isPUNQueue() && !ddCard.hasSYSnnnPunchAssigned));
							queueCards.removeIf(queueCard -> (queueCard.isLSTQueue()) && !ddCard.hasSYSnnnPrinterAssigned);
							queueCards.forEach(queueCard -> sa.addQueueCard(queueCard));
						}
					}
				}
				stepPoolFiles.addAll(sa.getAbsolutePathsAsFiles());
			}
		}

		try {
			for (QueueCard qc : step.getQueueCards()) {
				if (qc.isDefaultCard()) { continue; }

				// A spool file belongs to a queue card when its name contains the card's prefix.
				Predicate<File> qcFilePredicate = spoolFile -> spoolFile.getName().contains(qc.getSpoolFilePrefix());
				List<File> spoolFiles = stepPoolFiles.stream()
						.filter(sp -> sp.length() != 0 && qcFilePredicate.test(sp))
						.collect(Collectors.toList());
				if (qc.getDestination() != null) {
					int resultRC = dispatcher.handleDest(qc.getDestLibraryFile(), spoolFiles, qc.createParameterMap(), EBP.getHome(), jobId, false);
					if(resultRC != 0) {
						// A failing destination raises the step code to its result; result 2 also
						// logs empty LST or PUN files.
						if (step.stepRC.intValue() <= resultRC) { step.stepRC = resultRC; }
						EBP.log(true, msgPrintStream, "HCI001E", "Failed to handle dest files for step "
								+ Objects.toString(step.stepCommentName, step.stepName));
					}
					if (resultRC == 2) {
						EBP.log(true, msgPrintStream, "HCI001W", "Empty LST/PUN files for step "
								+ Objects.toString(step.stepCommentName, step.stepName));
					}
				}
				File punchFile = spoolFiles.stream().filter(f -> f.getName().contains("SYSPCH")).findFirst().orElse(null);
				if (qc.spoolFileIsForRDRQueue() && punchFile != null) {
					try {
						List<String> jobLines = Files.readAllLines(punchFile.toPath(), EBPConfig.getDefaultJobCharset());
						// A single long punched record is split into 80-column card images
						if (jobLines.size() == 1 && jobLines.get(0).length() > 80) {
							// E.g. a single 160-character line becomes two 80-column lines.
							String parsedStr = jobLines.get(0).replaceAll("(.{80})", "$1" + System.lineSeparator());
							jobLines = Arrays.asList(parsedStr.split(System.getProperty("line.separator")));
						}
						SubmitJobResult submitJobResult = jobService.submitJob(jobLines,  Objects.toString(jobInput.getOwnerUser(), "EBP"), qc.getJnm(), qc.getMsgClass());
						EBP.log(true, msgPrintStream, "HCI001I", "Result from submitting job from PUN queue "
								+ "with user " + Objects.toString(jobInput.getOwnerUser(), "EBP") + " - "
								+ Objects.toString(submitJobResult.submitMessage, ""));
						// A failed submission, or any exception here, sets code 16.
						if (submitJobResult.isFailiure()){
							step.stepRC = 16;
						}
					} catch (Exception e) {
						step.stepRC = 16;
						EBP.log(true, msgPrintStream, "HCI001E", e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			step.stepRC = 16;
			EBP.log(true, msgPrintStream, "HCI001E", e.getMessage());
		}
	}

	/**
	 * Generate the map of output directives (as held in the parse tree).
	 *
	 * @return a map of output names, with sub-maps of output attribute names and values
	 */
	@Override
	public Map<String, Map<String, String>> outputDirectives() {
		// Attribute values are evaluated without symbols; null when the job has no outputs.
		Map<String, Map<String, String>> map = null;

		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		if (theJob != null && theJob.jobOutputs != null && theJob.jobOutputs.size() > 0) {
			map = new HashMap<String, Map<String, String>>();
			for (OutputCard anOutput : theJob.jobOutputs) {
				Map<String, String> attrMap = new HashMap<String, String>();
				for (NameValue attrNV = anOutput.getAttributes(); attrNV != null; attrNV = attrNV.next()) {
					attrMap.put(attrNV.name, attrNV.evaluate(null));
				}
				map.put(anOutput.getName(), attrMap);
			}
		}
		return map;
	}

	/**
	 * Replaces the program by its alias; an alias with a blank gives the rest as a PARM prefix.
	 * E.g. alias "newpgm -x" for OLDPGM with PARM A gives program NEWPGM and PARM "-X A", since
	 * aliases without / are uppercased. Program CLIENT is aliased only when its PARM contains
	 * EMAIL.
	 */
	private void applyProgramAliases(StepCard step) {
		if (pgmAliases != null) {
			NameValue foundNV = pgmAliases.get(step.stepPgm);
			if (step.stepPgm != null && step.stepPgm.equals("CLIENT") && (step.stepParm == null || !step.stepParm.contains("EMAIL"))) return; // Do not do aliases for EBP client except for emails
			if (foundNV != null && foundNV.hasValue()) {
				String replacement = foundNV.evaluate(null);
				if (replacement != null && !replacement.isEmpty()) {
					EBP.log(false, msgPrintStream, "HCI173I", replacement, step.stepPgm);
					if (!replacement.contains("/")) replacement = replacement.toUpperCase();  // Uppercase unless we are instructing to run with a path
					String tokens[] = replacement.split(" ", 2);
					step.stepPgm = tokens[0];
					if (tokens.length > 1) {
						if (step.stepParm == null) step.stepParm = tokens[1];
						else step.stepParm = tokens[1] + " " + step.stepParm;
					}
				}
			}
		}
	}

	/**
	 * Fills the shared standardLabelWithPaths map once from stdlblvsam and stdlblseq properties,
	 * then returns entries whose label isn't a DD of this step. E.g. label CUST with table t gives
	 * cust=VDB:T. On any exception every entry is returned.
	 */
	private List<String> getStandardLabelsArgs(List<DDCard> stepDDs) {
		try {
			if (EBP.standardLabelWithPaths.isEmpty()) {
				Set<String> allPropNames = EBPConfig.getPropertyNames();
				List<String> standardLabelVsam =   allPropNames.stream().filter(prop -> prop.startsWith("ebp.stdlblvsam."))
                                                                .map(prop -> prop.replace("ebp.", ""))
                                                                .collect(Collectors.toList());

				for(String vsamStdLabelProp: standardLabelVsam) {
					String vsamTable = EBPConfig.getPropertyString(vsamStdLabelProp);
					String vsamName = vsamStdLabelProp.replace("stdlblvsam.", "");
					EBP.standardLabelWithPaths.put(vsamName, vsamName.toLowerCase() + "=" + "VDB:"+  vsamTable.toUpperCase());
				}

				List<String> standardLabelSeq =   allPropNames.stream().filter(prop -> prop.startsWith("ebp.stdlblseq."))
                                                                 .map(prop -> prop.replace("ebp.", ""))
                                                                 .collect(Collectors.toList());

				for(String seqProp: standardLabelSeq) {
					try {
						String path = getStandardLabelSequentialPath(EBPConfig.getPropertyString(seqProp));
						if(path == null) continue;
						String dlabel =  seqProp.replace("stdlblseq.", "");
						EBP.standardLabelWithPaths.put(dlabel, dlabel.toLowerCase() + "=" + path);
					} catch (Exception e) {
						EBP.log(true, "HCI001E", new Object[]{"Issue with sequential property" + seqProp});
					}
				}
			}

			List<String> stepDDsNames = stepDDs.stream().map(d -> d.getDDName()).map(name -> name.toLowerCase()).collect(Collectors.toList());
			List<String> standardLabelArgs = new ArrayList<>();
			for(Map.Entry<String, String> standardLabelsES: EBP.standardLabelWithPaths.entrySet()) {
				if(stepDDsNames.stream().anyMatch(name -> name.equalsIgnoreCase(standardLabelsES.getKey()))) {continue;}
				standardLabelArgs.add(standardLabelsES.getValue());
			}
			return standardLabelArgs;
		} catch (Exception e) {
			return new ArrayList<String>(EBP.standardLabelWithPaths.values());
		}
	}
	/**
	 * E.g. datalib3/x/y with datalib.3 set to /data gives /data/x/y; paths not starting datalibN,
	 * or with that datalib undefined, give null.
	 */
	private String getStandardLabelSequentialPath(String path) {
		if(path == null || path.isEmpty()) return null;
		Matcher m = standardLabelsSeq.matcher(path);
		if(m.find()) {
			int dataLibGroup = Integer.valueOf(m.group(1));
			String datalibPath = EBPConfig.getPropertyString("datalib." + dataLibGroup);
			if(datalibPath != null) {
				path = path.replaceFirst("datalib" + dataLibGroup, "");
				return datalibPath + path;
			}
		}

		return null;
	}

	/**
	 * Writes one entry per line to SYSTEMENVFILE in the working directory, replacing it, and
	 * returns the -D property naming it, or null when writing fails.
	 */
	private String createDDCardFileArg(List<String> ddCardArgs) {
		File systemEnviromentFile = new File(workingDirectory + File.separator + "SYSTEMENVFILE");
		try {
			Files.write(systemEnviromentFile.toPath(), ddCardArgs, EBPConfig.getDefaultJobCharset());
		} catch (IOException | SecurityException e) {
			EBP.logError("createDDCardFileArg failed", e);
			return null;
		}
		return "-DSYSTEMENVFILE=" + systemEnviromentFile.getAbsolutePath();
	}

	public void addEndOfInlineSymbolToProc(File procFile) {
		try {
			LinkedList<String> fileContent = new LinkedList<>(Files.readAllLines(procFile.toPath(), EBPConfig.getDefaultJobCharset()));
			boolean addEndOfInline = false;
			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				Matcher sysINMatcher = JCL_SYSIN_PATTERN.matcher(aLine);
				if (sysINMatcher.find()) {
					addEndOfInline = true;
				} else {
					if (aLine.startsWith("//") || aLine.startsWith("/*")) addEndOfInline = false;
				}
			}
			if (addEndOfInline) {
				fileContent.addLast("//*");
				Files.write(procFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001D", new Object[] { e.getMessage() } );
		}
	}

	/*
		Used to handle cases where PROCs were defined with EXEC PROC= parm that span lines with X replacement character at the end of the line.
		A space after the X is removed for processing. If the X is at the end of the line then no space followed by extra // should be added.
	*/
	public void addParmContinuationLineReplacement(File procFile) {
		try {
			//LinkedList and not just List because we will potentially remove or add in the middle of the list.
			LinkedList<String> fileContent = new LinkedList<>(Files.readAllLines(procFile.toPath(), EBPConfig.getDefaultJobCharset()));
			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				Matcher parmMatcher = JCL_PARM_LINE.matcher(aLine);
				if (parmMatcher.find()) {
					// The matched line is trimmed and its blanks collapsed before testing for a
					// trailing " X".
					aLine = aLine.trim().replaceAll("\\s+", " ");
					// A match on the last line throws here; the catch logs it and the file stays
					// unchanged.
					String aLineContinue = fileContent.get(i + 1);
					String aLineAll = aLine + aLineContinue;
					if (aLine.endsWith(" X")) {
						fileContent.remove(i);
						fileContent.add(i, aLineAll.replaceFirst("\\sX//\\s+", ""));
						fileContent.remove(i + 1);
						fileContent.add(i + 1, "//*****************************");
					}
				}
			}
			// The file is rewritten even when nothing matched.
			Files.write(procFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
		} catch (Exception e) {
			EBP.log(true, "HCI001D", new Object[] { e.getMessage() } );
		}
	}
}
