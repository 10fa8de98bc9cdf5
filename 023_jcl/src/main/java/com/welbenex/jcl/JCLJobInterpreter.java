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

public class JCLJobInterpreter extends JobInterpreter {

	private enum Status {
		BEFORE,
		DURING,
		AFTER
	}

	public static final Logger logger = LoggerFactory.getLogger(JCLJobInterpreter.class);

	private static String javacommand;
	private static String javadebugport, javadebugsuspend, javadebughost, javadebugjobstep;
	// Ports used by debugged JVMs
	private static Vector<Integer> javaDebugPortsInUse = new Vector<Integer>();

	private static final String PARMLIBPROPERTY = "ebp.parmlib.";
	private static final String PGMALIASPROPERTY = "ebp.alias.";

	private static int parmcount = 256; // Variable that is used to validate the parms count
	private static boolean parmempty = true; // Variable that is used to consider the empty parms

	private static String[] SystemLib = null; // Where I find user programs
	private static String[] SystemPackages = null; // ditto
	public static String[] JCLLib = null; // Where I find subroutine scripts
	public static String[] DataLib = null; // Controls access to datasets
	public static String[] ClassLib = null; // Java classes for user programs
	public static String TempSpoolDir = null; // Temporary spool directory

	private static NameValue systemSymbols = null; // common JCL symbols
	private static NameValue pgmAliases = null; // program aliases

	private static Integer stepDebugPort = null;
	private static String debugStepName = null;


	public static final String CURRENT_GDG_GEN = "vse_gdg_card_current_gdg";
	public static final String NEXT_GDG_GEN = "vse_gdg_card_next_gdg";
	public static final String GDG_GLOBAL_PARAM = "vse_gdg_card";
	public static final String EXPLICIT_SYSOUT = "sysoutexplicit";

	public boolean hasJobAbended;
	public boolean hasJobCondTriggered = false;
	private boolean keepGoing;
	public int highestJobRC;
	private Status execStatus;
	public LinkedList<String> jclCards;
	public LinkedList<String> procPaths;
	public LinkedList<String> inaccessibleProcPaths;
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;

	private NameValue jobSymbols = null;
	private StepCard stepInProcess = null;

	// SORTIN is used to store all the sort program DD :
	protected static ArrayList<String> sortinConcatDDList = new ArrayList<String>();

	private JCLDefaultDDCardsEnhancer defaultDDCardEnhancer = new JCLDefaultDDCardsEnhancer();

	private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();
	private static final Pattern msgClassOverride = Pattern.compile("([0-4])\\s*,\\s*([0-4])");
	private static final Pattern standardLabelsSeq = Pattern.compile("^datalib(\\d)");
	private ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
	private JobService jobService = new JobServiceImpl();
	private ProcessArgumentHandler processArgumentHandler = new ProcessArgumentHandler();

	private final String specificCADYNAMInputFileName = "GDGINFILE";
	private final String specificCADYNAMOutputFileName = "GDGOUTFILE";
	private static final Map<String, String> STANDARD_ASSIGN_STATEMENT_MAP = new HashMap<>();
	private static final String SYSTEM_ENV_FILE = "SYSTEMENVFILE";

	DDCardHandler ddCardHandler = null;
	boolean isJava;

	public static final String EBP_DATE = "ebpjobdate";
	private static final Pattern JCL_SYSIN_PATTERN;
	private static final Pattern JCL_PARM_LINE;

	static {
		STANDARD_ASSIGN_STATEMENT_MAP.put("SYSOUT", "// ASSGN SYSOUT,PRINTER " + System.lineSeparator());
		STANDARD_ASSIGN_STATEMENT_MAP.put("SYSERR", "// ASSGN SYSERR,PRINTER " + System.lineSeparator());
		JCL_SYSIN_PATTERN = Pattern.compile("\\/\\/SYSIN\\s+DD\\s\\*");
		JCL_PARM_LINE = Pattern.compile("//\\s+PARM=");
	}

	/**
	 * Constructor
	 */
	public JCLJobInterpreter() {
		super(null, null, null);
		exitValue = null;
		keepGoing = false;
		// -4 is below every real return code, so the first step's code always becomes the highest.
		highestJobRC = -4;
		execStatus = Status.BEFORE;
		jclCards = new LinkedList<>();
		procPaths = new LinkedList<>();
		inaccessibleProcPaths = new LinkedList<>();
		catalogedProcedures = new ConcurrentHashMap<String, ProcCard>();
		this.setDialect(JobInterpreter.Dialects.ZOS);
		if (systemSymbols == null) {
			systemSymbols = SymbolUtils.initSymbols();
		}
		jobSymbols = null;
		if (systemSymbols != null) {
			// Each job works on its own copy so job-level symbol changes never reach the shared
			// system symbols.
			jobSymbols = systemSymbols.duplicate();
		}
		if (pgmAliases == null) {
			pgmAliases = SymbolUtils.reInitSymbols(null, PGMALIASPROPERTY);
		}
		ddCardHandler = new DDCardHandler();
	}

	/**
	 * Constructor
	 */
	public JCLJobInterpreter(String workingdirectory, JobInput ji, JobOutput jo) {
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
				// Submit parameters are appended after the system symbols so values given at
				// submit time take precedence for this job only.
				jobSymbols.append(ji.getSubmitParms().duplicate());
			} else {
				jobSymbols = ji.getSubmitParms().duplicate();
			}
		}
		keepGoing = true;
		ddCardHandler = new DDCardHandler();
		jobControlSystem = this.getControlSystem();
	}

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
		TempSpoolDir = EBP.replaceEnv(EBPConfig.getPropertyString("tempspool"))[0];
		String tsd;
		// Absolute paths (Unix or drive letter) are used as they are
		if (TempSpoolDir != null && (TempSpoolDir.length() > 1 && TempSpoolDir.charAt(0) == '/'
				|| TempSpoolDir.length() > 2 && TempSpoolDir.charAt(1) == ':')) {
			tsd = TempSpoolDir;
		} else {
			tsd = EBP.getHome() + java.io.File.separator + TempSpoolDir;
		}
		File t = new File(tsd);
		// A missing or read-only spool directory only logs a warning; startup continues.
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
		// "off" disables remote debugging in the same way as leaving the property unset.
		if ((javadebugport = EBPConfig.getPropertyString("javadebugport")) == null
				|| "off".equals(javadebugport)) {
			javadebugport = null;
		}
		if ((javadebughost = EBPConfig.getPropertyString("javadebughost")) == null) {
			javadebughost = "localhost";
		}
		if ((javadebugsuspend = EBPConfig.getPropertyString("javadebugsuspend")) == null) {
			javadebugsuspend = "no";
		}
		if ((javadebugjobstep = EBPConfig.getPropertyString("javadebugjobstep")) == null) {
			javadebugjobstep = "";
		}

		if ((ebpstartcommand = EBPConfig.getPropertyString("ebpstartcommand")) == null) {
			ebpstartcommand = "";
		} else if (!ebpstartcommand.isEmpty()) {
			java.io.File f = new java.io.File(ebpstartcommand);
			try {
				if (!f.exists() || !f.canRead()) {
					ebpstartcommand = "";
				} else {
					// An existing, readable start script that is not executable is made readable
					// and executable for all users; if that fails it is dropped as though it were
					// not configured.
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


		if (EBPConfig.getPropertyString("parmcount") == null) {
			parmcount = 256;
		} else {
			try {
				parmcount = Integer.parseInt(EBPConfig.getPropertyString("parmcount"));
				// Clamped to 1..256; a value that is missing or not a number falls back to 256.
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

		if (EBPConfig.getPropertyString("parmempty") != null) {
			// Only "yes", in any case, enables empty parms; any other value disables them, and a
			// missing property keeps the previous setting.
			parmempty = EBPConfig.getPropertyString("parmempty").equalsIgnoreCase("yes") ? true : false;
		}

		// The system symbols are refreshed with the parmlib properties, while the aliases are
		// rebuilt from scratch.
		SymbolUtils.reInitSymbols(systemSymbols, PARMLIBPROPERTY);
		pgmAliases = SymbolUtils.reInitSymbols(null, PGMALIASPROPERTY);
	}
	

	public static String[] getJCLLib() {
		return JCLLib;
	}
	
	@Override
	public boolean scan() {
		LinkedList<String> errorList = (LinkedList<String>) jobInput.recall(JobInput.Remembered.ERRORLIST);
		jclCards = (LinkedList<String>) jobInput.recall(JobInput.Remembered.CARD);
		procPaths = (LinkedList<String>) jobInput.recall(JobInput.Remembered.PROCPATH);
		inaccessibleProcPaths = (LinkedList<String>) jobInput.recall(JobInput.Remembered.INACCESSIBLEPROCPATH);
		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		if (jclCards != null && theJob != null) {
			String messageOverrideVal = EBPConfig.getMessageLevelOverride();
			if (messageOverrideVal != null && !messageOverrideVal.trim().isEmpty()) {
				// The override must hold two levels 0-4 separated by a comma, such as "1,2"; any
				// other form leaves the job's own MSGLEVEL in place.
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

			// Recorded before the checks so a job with no steps is known as empty even when it
			// fails scanning.
			emptyJob = theJob.jobSteps.isEmpty();
			JCLConsistencyChecker jclConsistencyChecker = new JCLConsistencyChecker(theJob, jclCards.size());
			errorList.addAll(jclConsistencyChecker.check());

			int lineno = 1;
			int errors = 0;
			boolean info = true;
			ListIterator<String> iter = null;
			String errorMsg = null;
			String errorMsgParts[] = null;
			int errorMsgLineNo = 0;
			if (errorList != null) {
				iter = errorList.listIterator();
				if (iter.hasNext()) {
					errorMsg = iter.next();
					errorMsgParts = errorMsg.split(":");
					// Error entries are expected as "line N:column:message"; the line number
					// decides which echoed card the message is printed under.
					errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
					// The third colon-separated part of an error entry holds the message id; its
					// ninth character marks severity, and only 'E' or 'S' count as errors,
					// everything else is informational.
					info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
					if (!info) {
						errors++;
					}
				} else {
					// With no errors the sentinel line number is larger than any card count, so
					// the inner loop below never runs.
					errorMsgLineNo = 100000000;
				}
			}
			boolean seenEXEC = false;
			boolean withinPROC = false;
			// Echo job cards
			for (String aLine : jclCards) {
				if (aLine.contains("PASSWORD")) {
					// Masks the password value before echoing, keeping the quote, parenthesis or
					// comma that ends it, so PASSWORD=(SECRET) is shown as PASSWORD=(****).
					aLine = aLine.replaceAll("(PASSWORD=?['(]?)[^'),]*(['),])", "$1****$2");
				}
				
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
				// The first message level picks the cards echoed: 0 only cards up to and including
				// the first EXEC, 2 only non-comment JCL outside in-stream PROC/PEND, and 1, 3 or
				// any other value every card.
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
				// Prints every queued message whose line has been reached, so several messages for
				// one card all appear under it, in list order.
				while (errorMsgLineNo <= lineno) {
					boolean echoMsg = false;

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

					if (echoLine && echoMsg) {
						String caret = "";
						int pos = Integer.parseInt(errorMsgParts[1]);
						if (pos > 0) {
							// The caret is indented by the column number, so column 5 gives five
							// spaces then "^"; column 0 or below prints no caret.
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
					if (iter.hasNext()) {
						errorMsg = iter.next();
						errorMsgParts = errorMsg.split(":");
						errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
						info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
						if (!info) {
							errors++;
						}
					} else {
						// Resetting to the sentinel ends the inner loop, and clearing errorMsg
						// keeps the trailing block below from printing this message a second time.
						errorMsgLineNo = 100000000;
						errorMsg = null; // Not to process later!
					}
				}
				lineno++;
			}

			// Echo inaccessible cataloged code
			for (String aLine : inaccessibleProcPaths) {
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
				info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
				if (!info) {
					errors++;
				}
				if (theJob.jobMsglevel2 != 0 || errorMsgParts[2].startsWith("$HASP")) {
					EBP.log(false, this.msgPrintStream, (info ? "HCI120I" : "HCI120E"), jobInput.getJobType(), errorMsgParts[2]);
				}
				while (iter.hasNext()) {
					errorMsg = iter.next();
					errorMsgParts = errorMsg.split(":");
					errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
					info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
					if (!info) {
						errors++;
					}
					EBP.log(false, this.msgPrintStream, (info ? "HCI120I" : "HCI120E"), jobInput.getJobType(), errorMsgParts[2]);
				}
			}
			EBP.log(false, this.msgPrintStream, "HCI117I", jobInput.getJobType(), "END");
			// Any error makes the job fail with RC 32, unless the job COND includes EVEN.
			if (errors > 0 && (theJob.jobCond == null || !theJob.jobCond.anyEVEN())) {
				highestJobRC = exitValue = 32;
				return true;
			}
			return false;
		} else {
			// Without recalled cards or a parse tree there is nothing to run, so the job fails
			// with RC 32.
			highestJobRC = exitValue = 32;
			return true;
		}
	}


}
