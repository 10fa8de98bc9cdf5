/*
 * Holds the platform's shared state as static maps of job groups, job classes, initiators, input
 * jobs, output jobs and initiator threads, together with the static operations that change them.
 * Init reads configuration and sets up access control. When the license check passes, it restores
 * saved objects into the maps, starts their initiator threads and the scheduler. When the check
 * reports a problem and license search paths are known, it defines one demo class and one
 * initiator instead. It then submits jobs from a startup list on a background thread, and Destroy
 * saves everything and tears the state down again. Submission, cancel, purge, checkpoint and
 * restart work on the shared queues, while initiators take work through nextReadyToRunJob, and log
 * formats messages from a locale file and sends them to a console sink, a print stream, a
 * parameter dictionary and a rolling buffer read back by logplay.
 */
package com.welbenex.ebp;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.JobExecutionEngine;
import com.welbenex.jcl.NameValue;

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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Static state and utility methods of EBP: startup and shutdown, persistence of
 * Job Groups, Job Classes, Initiators and Jobs, console logging and configuration.</p>
 */
public class EBP {
    private static final Logger log = LoggerFactory.getLogger(EBP.class);
    public static final String _WHOAMI = "Heirloom EBP";
    /**
     * Key under which a submitter's user id arrives in a submit dictionary. submitJobWithCharset
     * reads it first, and neither it nor SYSGID is turned into a job symbolic.
     */
    public static final String SYSUID = "SYSUID";
    public static final String SYSGID = "SYSGID";

    /**
     * A non-static inner class, so an instance can only be built through an EBP object. Its
     * constructor writes msg to the console log under id HCI002E, whose final E makes it an
     * error-level message.
     */
    public class EBPException extends Exception {

		private static final long serialVersionUID = 1L;

		public EBPException(String msg) {
            log(true, "HCI002E", msg);
        }
    }
    
    public enum Services {
        DEFINE,
        UNDEFINE,
        START,
        STOP,
        CHECKPOINT,
        RESTART,
        LIST,
        SUBMIT,
        CANCEL,
        PURGE,
        LOCK,
        CONSOLE,
        CONFIG,
        QUIESCE,
        BACKUP,
        STANDARDLABELS,
        PERMANENTASSGN,
        RELEASE};
    /**
     * Role names that ReloadConfig replaces from the userrole and adminrole properties, falling
     * back to these defaults when a property is missing or empty. RestoreConfig lets an identified
     * caller write only when the caller's group string contains ADMINROLE.
     */
    public static String USERROLE = "EBP-user";
    public static String ADMINROLE = "EBP-admin";
    /**
     * Set by Init before anything is logged. While it is true, log also writes banner lines
     * (version, spool open and close notices) into a console spool.
     */
    public static boolean HC_INSIDE_EBP = false;
    /**
     * Raised in Init right after the persistent store is initialised, and lowered in Destroy after
     * everything has been saved.
     */
    public static boolean HC_EBP_RUNNING = false;
    /**
     * Read from the "messages" property ("yes" in any case). When no console spooler is
     * configured, log echoes printable messages to stdout or stderr only while this is set.
     */
    public static boolean HC_DEBUG = false;
    public static boolean HC_KEEPTEMP = false;
    /**
     * Threshold letter that printableMsg compares with the last letter of each message id.
     * ReloadConfig takes the upper-cased first letter of "errorlevel", so "info" gives 'I', and
     * uses 'W' when the property is missing.
     */
    public static char HC_LOG_LEVEL = 'D';
    /**
     * Message id whose text is the format template that logComment fills with its arguments.
     */
    public static final String COMMENT_MESSAGE_ID = "HCI00CI";
    
    //[ All newly-created datasets will inherit directories
    public static boolean NewDSNDir = true;
    //[ Only newly create datasets or directories will be made with lowercase letters
    public static boolean NewDSNLower = true;
    /**
     * Mirrors the "quiesced" property kept by quiesceSystem and activateSystem. startInitiator
     * quiesces each initiator it creates while this is true, so later initiators join the quiesced
     * state.
     */
    public static boolean IsQuiesced = false;

    /**
     * Init wraps a non-empty build date in parentheses and a version V as "(vV)". Both are empty
     * strings when the manifest lacks either value.
     */
    public static String BuildDate = "";
    public static String BuildVersion = "";
    /**
     * Age in minutes after which ageJobs purges finished jobs. Zero or a negative value, which is
     * also what a missing or non-numeric "maxjobage" gives, turns ageing off.
     */
    public static Integer MaxJobAge = 0;
    /**
     * Defaults for the three delays that ReloadConfig reloads from jobstepdelay, jobdelay and
     * initiatordelay. A configured value of zero or less becomes 1, and an unparsable one returns
     * to these defaults.
     */
    public static Integer JobStepDelay = 100;
    public static Integer JobDelay = 10000;
    public static Integer InitiatorDelay = 30000;

    /**
     * Set at the end of ReloadConfig. It stays false if ReloadConfig returns early because the
     * "messages" property is missing.
     */
    public static boolean Loaded = false;
    /**
     * Access control module prepared by CheckRAC. While it is null, submitJobWithCharset neither
     * asks it for the user's groups nor checks authorisation.
     */
    public static IRAC OurRAC = null;

    // Set when running without a valid license (a default class and initiator are set up)
    public static boolean DemoMode = false;

    /* match/find text in the UI that links on a URL, thusly:
     *   'xxxx<a href="yyyy">zzzz</a>aaaa'
     * matches:
     *   $1='xxxx'  $2='yyyy'  $3='zzzz'  $4='aaaa'
     * changes to:
     *   'xxxxzzzz (yyyy)aaaa'
     */
    private static final Pattern _hyperlink = Pattern.compile("^(.*)<a href=\"(.*)\">(.*)</a>(.*)$", Pattern.DOTALL);
    /**
     * Replaces every HTML anchor in arg by its link text followed by the target in parentheses. It
     * works from the last anchor back, because the greedy first group makes each match take the
     * final anchor. For example 'see <a href="u">docs</a>.' becomes 'see docs (u).', while text
     * without an anchor, and null, come back unchanged.
     */
    public static String delink(String arg) {
        Matcher m;

        if (arg == null)
            return null;
        for (;;) {
            if ((m = _hyperlink.matcher(arg)).matches() == false)
                return arg;
            // Each pass removes one anchor's markup, so the loop ends once matches() fails on the
            // rewritten text.
            arg = m.group(1) + m.group(3) + " (" + m.group(2) + ")" + m.group(4);
        }
    }

    /**
     * SimpleDateFormat keeps mutable parse state, so each method using one of these three
     * formatters locks on it first. Init and ReloadConfig set all three to the configured time
     * zone, which therefore governs every timestamp, log line and daily file name.
     */
    private static final SimpleDateFormat HC_TS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");	//Timestamp format
	private static final SimpleDateFormat HC_DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	//DateTime format (used on log/messages)
	private static final SimpleDateFormat HC_D_FORMAT = new SimpleDateFormat("yyyy-MM-dd");				//Date format

	/**
	 * Job groups keyed by group name. These six maps are null until Init creates them and become
	 * null again in Destroy; methods that read them without a null check must only run between the
	 * two.
	 */
	protected static ConcurrentHashMap<String, JobGroup>	definedJobGroups = null;
	/**
	 * Job classes keyed by the upper-cased class name that defineJobClass stores.
	 */
	protected static ConcurrentHashMap<String, JobClass> 	definedJobClasses = null;
	/**
	 * Initiators keyed by their unique id; runningThreads uses the same key for the thread running
	 * each one.
	 */
	protected static ConcurrentHashMap<Integer, Initiator>	runningInitiators = null;
	/**
	 * Submitted jobs keyed by job id; the output entry of the same job sits under the same id in
	 * outputQueue.
	 */
	protected static ConcurrentHashMap<Integer, JobInput>	inputQueue = null;
	protected static ConcurrentHashMap<Integer, JobOutput>	outputQueue = null;
	/**
	 * Threads started for initiators, keyed by initiator id; reapThreads drops entries whose
	 * thread has ended.
	 */
	protected static ConcurrentHashMap<Integer, Thread>		runningThreads = null;
	/**
	 * Created when the class loads and cleared by neither Init nor Destroy, so its entries outlive
	 * a restart of the platform within one JVM.
	 */
	protected static ConcurrentHashMap<String, String>      globalSyncParameters = new ConcurrentHashMap<String, String>(); // Holds globally shared symbolic parameters
	/**
	 * Random source and in-use set behind acquireUniqueId. Restore paths feed stored ids back into
	 * the set through reuseUniqueId so that fresh ids avoid them; both are created in Init.
	 */
	private static Random Generator = null;
	private static HashSet<Integer> UniqueIDs = null;

	/**
	 * Collects matching output entries into a new list that holds the queued objects themselves,
	 * not copies.
	 */
	public static List<JobOutput> getJobOutputList(Predicate<JobOutput> filter) {
		return outputQueue.values().stream().filter(filter).collect(Collectors.toList());
	}

	public static List<JobInput> getJobInputList(Predicate<JobInput> filter) {
		return inputQueue.values().stream().filter(filter).collect(Collectors.toList());
	}

	/**
	 * With copy set, the queued entry is passed to JobInput's copy constructor and that new object
	 * is returned; without it, the queued object itself comes back. An unknown id gives null
	 * either way.
	 */
	public static JobInput getJobInputById(Integer jobId, boolean copy) {
		if (copy)
			return inputQueue.get(jobId) == null? null: new JobInput(inputQueue.get(jobId));
		else
			return inputQueue.get(jobId);
	}

	public static JobOutput getJobOutputById(Integer jobId, boolean copy) {
		if (copy)
			return outputQueue.get(jobId) == null? null: new JobOutput(outputQueue.get(jobId));
		else
			return outputQueue.get(jobId);
	}

	/**
	 * Rewrites the class inside the job's dataset before changing the in-memory class name. An id
	 * not in the queue throws NullPointerException.
	 */
	public static void setJobInputNewClass(Integer jobId, String newClass) {
		inputQueue.get(jobId).changeClassInDataSet(newClass);
		inputQueue.get(jobId).setClassName(newClass);
	}

	/**
	 * Flattens the spool-file step assignments of every output entry into one list and keeps those
	 * the filter accepts.
	 */
	public static List<JobOutput.StepAssign> getStepAssigns(Predicate<JobOutput.StepAssign> filter) {
		return outputQueue.values().stream().flatMap(jo -> jo.getStepAssignsOutPutSpoolFiles().stream()).filter(filter)
				.collect(Collectors.toList());
	}

	public static void addGlobalSyncParameter(String key, String value) {
		globalSyncParameters.put(key, value);
	}

	/**
	 * getOrDefault with a null default behaves as get: a missing key yields null.
	 */
	public static String getGlobalSyncParameter(String key) {
		return globalSyncParameters.getOrDefault(key, null);
	}
	
    /**
     * One slot of the rolling console buffer. msgLevel is the last character of the id, so
     * "HCI151I" gives "I", which logplay returns as the line's level.
     */
    private static class LogRecord {
    	public String msgId;
    	public String msgDate;
    	public String msgLevel;
    	public String msgText;
    	
    	public LogRecord(String dttm, String msgid, String msg) {
    		msgDate = dttm;
    		msgId = msgid;
    		msgLevel = msgid.substring(msgid.length()-1);
    		msgText = msg;
    	}
    	
    	public String toLogStringSimple() {
    		return msgId + " " + msgText;
    	}
    }
	/**
	 * Has three states. It is null until logrecord is first called, and only the first MaxLogLines
	 * messages are kept then. It is true while recording rolls over, and false after logstop, when
	 * nothing is added.
	 */
	private static Boolean LoggingOn = null;
	private static final int MaxLogLines = 48;
	/**
	 * Count of messages stored since the buffer was last cleared. A message goes into slot count
	 * modulo MaxLogLines, so the 49th message (count 48) lands in slot 0. It is also the lock for
	 * the buffer methods, and it is null before Init, which keeps log from buffering anything.
	 */
	private static Integer LoggingCurrentLine = null;
	private static LogRecord[] LoggingMessages = null;

	/**
	 * The delinked text that Scheduler.init returned during Init, or null when it returned none;
	 * Init chooses between the licensed and the demo start-up on it.
	 */
	public static String firstLicCheckErrorMessage = null;

	/**
	 * Receives "id text" for each message stored in the rolling buffer.
	 */
	private static EBPConsoleMessageLogger ebpConsoleLogger = new EBPConsoleMessageLogger();

    /**
     * Name and handle of the java.util.logging logger used when the console spooler setting starts
     * with "log". log replaces them only when the configured name changes.
     */
    private static String ConsoleLogName = null;
    private static java.util.logging.Logger ConsoleLogger = null;

    /**
     * Command line of the running console spooler process, the process itself, and the stream into
     * its standard input. log starts a new process when the configured command differs from the
     * stored one.
     */
    private static String ConsoleSpoolerCommand = null;
    private static Process ConsoleSpoolerProcess = null;
    private static PrintStream ConsoleSpoolerPrintStream = null;
    /**
     * Date of the console log file currently open in "hold" mode. A different date on a later
     * message makes log close that file and open the next day's file.
     */
    private static String Today = null;


    /**
     * Brings the platform up in this order: time zone, id generator and log buffer, build
     * identity, empty maps, configuration, access control and the license check. It then restores
     * saved state and starts the scheduler, or sets up the demo class and initiator. Calling it
     * again replaces all maps and discards anything held in memory.
     */
    public static void Init() {

        // We do this early on because log() writes timestamps with these
		HC_INSIDE_EBP = true;

		// A zone name of one character or less, including an absent property, falls back to UTC;
		// ReloadConfig repeats the same rule.
		String tzone = EBPConfig.getPropertyString("timezone");
		TimeZone tz;
		if (tzone != null && tzone.length() > 1) {
			tz = TimeZone.getTimeZone(tzone);
		} else {
			tz = TimeZone.getTimeZone("UTC");
		}
		HC_TS_FORMAT.setTimeZone(tz);
		HC_DT_FORMAT.setTimeZone(tz);
		HC_D_FORMAT.setTimeZone(tz);

		 // From here on log can store messages in the rolling buffer, since LoggingCurrentLine
		 // stops being null.
		 Generator = new Random();
		 UniqueIDs = new HashSet<Integer>();
		 LoggingMessages = new LogRecord[MaxLogLines];
		 LoggingCurrentLine = 0;

  		// A missing builddate property is treated as an incomplete installation, and the JVM exits
  		// with status 1.
  		BuildDate = EBPConfig.getPropertyString("builddate");
  		BuildVersion = EBPConfig.getPropertyString("buildversion");
  		
  		// installation error if the builddate property is missing -> exit
  		if (BuildDate == null) {
  			System.out.println("EBP:  Installation incorrect or incomplete - exiting.");
  			System.err.println("EBP:  Installation incorrect or incomplete - exiting.");
  			System.exit(1);
  			throw new RuntimeException("EBP:  Installation incorrect or incomplete - exiting.");
  		}
  		
  		// builddate not substituted by the build: take it from the manifest instead
  		if ((BuildDate != null) && (BuildDate.equals("${build.date}"))) {
  			// Reached when the builddate property still holds the literal placeholder text. The
  			// version and date then come from META-INF/MANIFEST.MF under the home directory; if
  			// that file cannot be read, BuildDate keeps the placeholder text.
  			try {
  				File manifestFile = new File(getHome() + File.separator + "META-INF" + File.separator + "MANIFEST.MF");
  				FileInputStream manifestInputStream = new FileInputStream(manifestFile);
  				Manifest manifest = new Manifest(manifestInputStream);

  				BuildDate = manifest.getMainAttributes().getValue("Build-Date");
  				BuildVersion = manifest.getMainAttributes().getValue("Build-Version");

  				// Both values are cleared together when either is missing or literally "null", so
  				// the banner never shows one without the other. Otherwise both are written back
  				// into the configuration.
  				if ((BuildDate == null) || BuildDate.equals("null") || (BuildVersion == null) || BuildVersion.equals("null")) {
                    BuildDate = "";
                    BuildVersion = "";
                }
                else {
                    EBPConfig.setPropertyString("builddate", BuildDate);
                    EBPConfig.setPropertyString("buildversion", BuildVersion);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }

        }
        if (!BuildDate.isEmpty())
            BuildDate = "(" + BuildDate + ")";
        if (!BuildVersion.isEmpty())
            BuildVersion = "(v" + BuildVersion + ")";

		// Fresh, empty maps, which RestoreAll or the demo setup fills later in Init.
		definedJobClasses = new ConcurrentHashMap<String, JobClass> ();
		definedJobGroups = new ConcurrentHashMap<String, JobGroup>();
		runningInitiators = new ConcurrentHashMap<Integer, Initiator>();
		inputQueue = new ConcurrentHashMap<Integer, JobInput>();
		outputQueue = new ConcurrentHashMap<Integer, JobOutput>();
		runningThreads = new ConcurrentHashMap<Integer, Thread>();
		
		// Drops any console sink left from a previous Init, so log opens new ones under the
		// freshly loaded configuration.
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

        // Restore parameters
        ReloadConfig();

        // Log our version
        log(true, "HCI000I", BuildVersion);
        log(true, "HCI000D", BuildDate);
        log(true, "HCI001D", "EBP startup");

        //Setup RAC.
        CheckRAC();
  		// A null result means the license check passed; any other text, with its hyperlinks
  		// flattened, selects the branch below.
  		firstLicCheckErrorMessage = delink(Scheduler.init());
        if (firstLicCheckErrorMessage != null) {
            log(true, "HCI801S", firstLicCheckErrorMessage);
            if (HCILicensing.licenseFileFound != null) {
                log(true, "HCI801S", "License Used: " + HCILicensing.licenseFileFound);
            }
            // For each searched license path, the first failing check is reported: missing, then
            // unreadable, then unwritable; if all three pass, a general licensing reason is given.
            if (HCILicensing.searchPaths != null) {
                String reason;
                for (String aPath : HCILicensing.searchPaths) {
                	File f = new File(aPath);
                	if (!f.exists()) {
                		reason = " (does not exist)";
                	} else if (!f.canRead()) {
                		reason = " (is not readable)";
                	} else if (!f.canWrite()) {
                		reason = " (is not writable)";
                	} else {
                		reason = " (invalid or expired subscription or cloud license used outside of instances managed by https://paas.example)";
                	}
                	
                    log(true, "HCI801S", "License Checked: " + aPath + reason);
                }

                log(true, "HCI800I");

                // The persistent store must be open before defineJobClass and startInitiator run,
                // because both save the objects they create.
                EBPPersistent.Init();

                HC_EBP_RUNNING = true;

                //[ Running in demo mode: set up a default class and initiator.
                ParmsDict values = new ParmsDict();
                // The class is defined first because startInitiator returns true, without starting
                // anything, when a named class is not defined.
                values.put("class", "A");
                values.put("type", "JCL");
                values.put("maxcputime", "10");
                defineJobClass(values);

                values.clear();
                values.put("class", "A");
                values.put("n", "1");
                // The start is now and the stop is a fixed timestamp, both in the form
                // HC_TS_FORMAT parses in startInitiator.
                values.put("startat", getTimestamp(null));
                values.put("stopat", "2063-04-05T22:00:00");
                startInitiator(values);

                // Saved state is not restored and the scheduler is not started on this path.
                DemoMode = true;
            }

        } else {

            // Licensed start: open the store, mark the platform running, and reload saved objects
            // (which also starts their initiator threads). Only then does scheduling start.
            EBPPersistent.Init();

            HC_EBP_RUNNING = true;

            // Restore all classes, jobs, initiators and save them
            RestoreAll();

            // Start the scheduler
            Scheduler.startScheduling();

        }

		// Runs on a separate thread, so Init returns without waiting for the ten-second pause that
		// comes before the startup list is submitted.
		Executors.newSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				processStartupList();
			}
		});
	}

	// Submits the jobs listed in EBP.STARTUP.LIST found in the first matching datalib directory
	private static void processStartupList() {
		// Waits ten seconds before looking for the list; an interrupt cuts the wait short and
		// submission goes ahead.
		try {
			TimeUnit.SECONDS.sleep(10L);
		} catch (InterruptedException e1) {
			//do nothing
		}

		File ebpStartupFile = null;
		// Checks the directories named by datalib.1 through datalib.9 in order and takes the first
		// entry named EBP.STARTUP.LIST, ignoring case. Later directories are not searched once one
		// is found.
		for (int i = 1; i < 10; i++) {
			String dlib = EBPConfig.getPropertyString("datalib." + String.valueOf(i));
			if (dlib != null) {
				File dir = new File(dlib);
				if (dir.isDirectory()) {
					for (File f : dir.listFiles()) {
						if ("EBP.STARTUP.LIST".equalsIgnoreCase(f.getName())) {
							ebpStartupFile = f;
							break;
						}
					}
					if (ebpStartupFile != null)
						break;
				}
			}
		}

		if (ebpStartupFile != null) {
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(ebpStartupFile));
				String line = null;
				// Each line names one job deck. A line holding a slash or backslash is used as a
				// path on its own; otherwise it is taken relative to the list's directory, so
				// "JOB1.jcl" next to /d/EBP.STARTUP.LIST opens /d/JOB1.jcl.
				while ((line = br.readLine()) != null) {
					String path = null;
					if (line.contains("/") || line.contains("\\")) {
						path = "";
					} else {
						path = ebpStartupFile.getAbsolutePath().replaceAll(ebpStartupFile.getName(), "");
					}
					InputStream is = new FileInputStream(new File(path + line));
					ParmsDict values = new ParmsDict();
					int rc = -1;
					// Each deck is submitted as JCL, not held, with an empty class, so submitJob
					// takes the class from the JOB card or picks a fitting one.
					values.put("jobtype", "JCL");
					values.put("hold", "no");
					values.put("class", "");

					rc = EBP.submitJob(is, values);
					// On 0, submitJob has put the new job id in "job". Error codes map to their
					// messages, and codes without a case, such as 206 and 207, are passed over
					// silently.
					switch (rc) {
					case 0:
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
					default:
						break;
					}
				}
				// An IOException while reading ends the whole list, and so does a deck that cannot
				// be opened, since FileNotFoundException is an IOException.
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


    /**
     * Shuts down in this order: scheduler, plex, a full save while the maps are still filled, then
     * each initiator, the console sinks, the store and the maps. Afterwards, methods that use the
     * maps without a null check throw NullPointerException until Init runs again.
     */
    public static void Destroy() {

        Scheduler.pleaseStop();
		EBPPlex.Finish();
	    // Ensure that all of the persistent data is saved unconditionally.
	    SaveAll();
		HC_EBP_RUNNING = false;
	    // Terminate all of the initiators.
		for (Initiator anInit : runningInitiators.values()) {
			// Each initiator is told not to remove itself before it is asked to stop. It is then
			// polled once a second for up to sixty seconds, and an interrupt ends the wait for
			// that initiator only.
			anInit.dontRemoveWhenStopped();
			anInit.pleaseStop();
			int count = 60;
			while (count-- > 0 && !anInit.isStopped()) {
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException e) {
					count = 0;
				}
			}
		}

        // Let everybody know that we have stopped.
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
        EBPPersistent.Finish();
		definedJobClasses = null;
		definedJobGroups = null;
		runningInitiators = null;
		inputQueue = null;
		outputQueue = null;
		runningThreads = null;
    }

    /**
	 * Restore all classes, jobs, initiators from persistent storage, save them
	 * and start the restored initiators. Called at EBP startup.
     */
    public static void RestoreAll() {
        JobOutput  joObj = null;
        JobClass   jcObj = null;
        Initiator  initObj = null;
        JobInput   jiObj = null;
        JobGroup   jgObj = null;
        Object     obj = null;

        log(true, "HCI001D", "restoring all classes, jobs, initiators ...");

        EBPPersistent.ReInit();
        // Reads saved objects in the order the store returns them. Each key is first removed and
        // then put back only if the record is not marked removed, so the last record for a key
        // decides: a later removed record erases an earlier live one.
        while ((obj  = EBPPersistent.restore()) != null) {
            if (obj instanceof JobClass) {
                jcObj = (JobClass) obj;
                definedJobClasses.remove(jcObj.getClassName());
                if (! jcObj.isRemoved()) {
                    definedJobClasses.put(jcObj.getClassName(), jcObj);
                    log(true, "HCI001D", "restoring a JobClass '" + jcObj.getClassName() + "'");
                } else {
                    log(true, "HCI001D", "forgetting a JobClass '" + jcObj.getClassName() + "'");
                }
            } else if (obj instanceof Initiator) {
                initObj = (Initiator) obj;
                runningInitiators.remove(initObj.getInitiatorId());
                if (! initObj.isRemoved()) {
                    // Registering the restored id keeps acquireUniqueId from handing it to a new
                    // object.
                    reuseUniqueId(initObj.getInitiatorId());
                    runningInitiators.put(initObj.getInitiatorId(), initObj);
                    log(true, "HCI001D", "restoring an Initiator '" + initObj.getInitiatorId() + "'");
                } else {
                    log(true, "HCI001D", "forgetting an Initiator '" + initObj.getInitiatorId() + "'");
                }
            } else if (obj instanceof JobInput) {
                // A job is kept only if its dataset file still exists, it is not marked removed,
                // and either it has finished or the configuration continues jobs after a restart.
                // An unfinished job is forgotten when that setting is off.
                boolean continuePendingJobs = EBPConfig.continueJobsAfterServerRestart();
                jiObj = (JobInput) obj;
                File jobDatasetFile = new File(jiObj.getJobDatasetPath());
                inputQueue.remove(jiObj.getJobId());		//Out of precaution
                if (jobDatasetFile.exists()) {
                    if (!jiObj.isRemoved() && (jiObj.isJobFinished() || continuePendingJobs)) {
                        inputQueue.put(jiObj.getJobId(), jiObj);
                        reuseUniqueId(jiObj.getJobId());
                        log(true, "HCI001D", "restoring a JobInput '" + jiObj.getJobId() + "'");
                    } else {
                        log(true, "HCI001D", "forgetting a JobInput '" + jiObj.getJobId() + "'");
                    }
                } else {
                    log(true, "HCI001D", "not restoring JobInput '" + jiObj.getJobId() + "' -- input queue dataset '" + jiObj.getJobDataset() + "' not found");
                }
			} else if (obj instanceof JobGroup) {
				jgObj = (JobGroup) obj;
				definedJobGroups.remove(jgObj.getJobGroupName());
                if (!jgObj.isRemoved()) {
                    definedJobGroups.put(jgObj.getJobGroupName(), jgObj);
                    reuseUniqueId(jgObj.getJobGroupId());
                    log(true, "HCI001D", "restoring a JobGroup '" + jgObj.getJobGroupName() + "'");
                } else {
                    log(true, "HCI001D", "forgetting a JobGroup '" + jgObj.getJobGroupName() + "'");
                }
            } else if (obj instanceof JobOutput) {
                joObj = (JobOutput) obj;
                // An output entry is kept only if every message dataset it lists still exists; the
                // first missing one is named in the log line.
                String[] allDatasets = joObj.getMsgDatasetPaths();
                boolean allExist = true;
                String oqds = "";
                for (String aDataset: allDatasets) {
                    File jobDatasetFile = new File(aDataset);
                    if (!jobDatasetFile.exists()) {
                        allExist = false;
                        oqds = aDataset;
                        break;
                    }
                }
                outputQueue.remove(joObj.getJobId());		//Out of precaution
				if (allExist) {
					if (!joObj.isRemoved()) {
						outputQueue.put(joObj.getJobId(), joObj);
                        reuseUniqueId(joObj.getJobId());
                        log(true, "HCI001D", "restoring a JobOutput '" + joObj.getJobId() + "'");
					} else {
						log(true, "HCI001D", "forgetting a JobOutput '" + joObj.getJobId() + "'");
					}
				} else {
					log(true, "HCI001D", "not restoring JobOutput '" + joObj.getJobId() + "' -- output queue dataset '" + oqds + "' not found");
				}
			} else if (obj instanceof String) {
                // problem ...
                String brokenObj = (String) obj;
                log(true, "HCI001E", " broken object " + brokenObj);
			}
        }

        // No initiator is running anything yet, so a job restored in the running state goes back
        // to queued and can be picked up again.
        for (JobInput je : inputQueue.values()) {
            if (je.isRunning()) {
                je.setQueued();
                log(true, "HCI001D", "requeuing a JobInput '" + je.getJobId() + "' that was previously running");
            }
        }

        log(true, "HCI001D", "... finished");
        // Passing true keeps the store as just read, instead of closing and reopening it, before
        // every object is saved again.
        SaveAll(true);
        // Start up the restored initiators
        for (Initiator init2Obj: runningInitiators.values()) {
            // Each restored initiator gets its own thread, registered under the initiator id
            // before the thread starts.
            Thread th = new Thread(init2Obj);
            runningThreads.put(init2Obj.getInitiatorId(), th);
            th.start();
        }
	}


	/**
	 * Closes and reopens the store, then saves every object.
	 */
	public static void SaveAll() {
		SaveAll(false);
	}

	/**
	 * Saves job classes, initiators, input jobs, job groups and output jobs, in that order,
	 * skipping any map that is null. With saveAfterRestore false, the store is finished and
	 * initialised again first.
	 */
	public static void SaveAll(boolean saveAfterRestore) {

		JobOutput    oe;
		JobClass     ce;
		Initiator    ie;
		JobInput     je;
		JobGroup	 jg;

        log(true, "HCI001D", "saving all classes, jobs, initiators ...");

			// after a restore the persistent store is kept as-is
			if (!saveAfterRestore) {
				EBPPersistent.Finish();
				EBPPersistent.Init();
			}

			if (definedJobClasses != null) {
				for (Object classElement : definedJobClasses.values()) {
				    ce = (JobClass) classElement;
					log(true, "HCI001D", "saving a JobClass " + "'" + ce.getClassName() + "'");
					ce.save();
				}
			}

			if (runningInitiators != null) {
				for (Object classElement : runningInitiators.values()) {
				    ie = (Initiator) classElement;
	                log(true, "HCI001D", "saving an Initiator " + "'" + ie.getInitiatorId() + "' (removed " + ie.isRemoved() + ")");
					ie.save();
				}
			}

			if (inputQueue != null) {
				for (Object classElement : inputQueue.values()) {
				    je = (JobInput) classElement;
	                log(true, "HCI001D", "saving a JobInput " + "'" + je.getJobId() + "'");
					je.save();
				}
			}

			if (definedJobGroups != null) {
				for (Object classElement : definedJobGroups.values()) {
				    jg = (JobGroup) classElement;
	                log(true, "HCI001D", "saving a JobGroup " + "'" + jg.getJobGroupName() + "'");
					jg.save();
				}
			}

			if (outputQueue != null) {
				for (Object classElement : outputQueue.values()) {
				    oe = (JobOutput) classElement;
	                log(true, "HCI001D", "saving a JobOutput " + "'" + oe.getJobId() + "'");
					oe.save();
				}
			}

        log(true, "HCI001D", "... finished");
	}


	/**
	 * Cache of the loaded message file, with the locale it was loaded for and the language and
	 * country used to choose it. A call with a different locale drops the cache.
	 */
	private static Properties messageproperties = null;
	private static Locale   global_locale = null;
	private static String   global_locale_lang = "en";
	private static String   global_locale_coun = "US";

	/**
	 * Looks up "msg."+name in the message file for the locale, loading the file on first use or
	 * after a locale change; non-blank language and country properties, given together, override
	 * the locale's own. Files are tried in this order, each with ".properties": home/ebp_ll_CC,
	 * home/ebp_ll, home/ebp_en_US, ./ebp_en_US, home/ebp_en, home/ebp. For example fr_CA with no
	 * override starts at ebp_fr_CA.properties. A missing file or key returns a "$HASP001E" text
	 * rather than throwing.
	 */
	public static String getLocaleMessage(String name, Locale local_locale) {

        String config_locale_lang;
        String config_locale_coun;

		if (! local_locale.equals(global_locale)) {
			global_locale		 = local_locale;
		    global_locale_lang   = local_locale.getLanguage();
		    global_locale_coun   = local_locale.getCountry();
			config_locale_lang = EBPConfig.getPropertyString("language");
			config_locale_coun = EBPConfig.getPropertyString("country");
			if (config_locale_lang != null && config_locale_coun != null && config_locale_lang.trim().length() > 0 && config_locale_coun.trim().length() > 0) {
				if (!config_locale_lang.equals(global_locale_lang) || !config_locale_coun.equals(global_locale_coun)) {
					global_locale_lang = config_locale_lang;
					global_locale_coun = config_locale_coun;
				}
			}
			messageproperties = null;
		} 
		if (messageproperties == null) {
			messageproperties = new Properties();
			String work = getHome();
			try {
				File f = new File(work + File.separator + "ebp_" + global_locale_lang + "_" + global_locale_coun + ".properties");
				if (!f.canRead()) {
					f = new File(work + File.separator + "ebp_" + global_locale_lang + ".properties");
					if (!f.canRead()) {
						// default to ebp_en_US.properties
						f = new File(work + File.separator + "ebp_en_US.properties");
						if (!f.canRead()) {
							// Only this working-directory fallback also stores en and US as the
							// configured language and country.
							f = new File("ebp_en_US.properties");
							if (f.canRead()) {
								global_locale_lang = "en"; global_locale_coun = "US";
								EBPConfig.setPropertyString("language", global_locale_lang); EBPConfig.setPropertyString("country", global_locale_coun);
							} else {
								f = new File(work + File.separator + "ebp_en.properties");
								if (!f.canRead()) {
									f = new File(work + File.separator + "ebp.properties");
									if (!f.canRead()) {
										return "$HASP001E [missing " + name + " message file for locale " + global_locale_coun +"]";
									}
								}
							}
						}
					}
				}
				// The logging setup is redone after each successful load.
				messageproperties.load(new FileInputStream(f));
				EBPLogger.setup();
			} catch (IOException e) {
				// Clearing both the cache and the locale makes the next call try to load the file
				// again.
				messageproperties = null; global_locale = null;
                return "$HASP001E [missing " + name + " message file for locale " + global_locale + "_" + global_locale_coun + "]";
			}
		}
		String msg = messageproperties.getProperty("msg." + name);
		if (msg == null) {
			return("$HASP001E [missing " + name + " error message or message file]");
		} else {
			return(msg);
		}
	}

	/**
	 * Uses the JVM's default locale.
	 */
	public static String getMessage(String name) {
		return getLocaleMessage(name, Locale.getDefault());
	}

	/**
	 * A ConcurrentHashMap of strings, so a put with a null key or value throws
	 * NullPointerException, and a get of a missing key returns null.
	 */
	public static class ParmsDict extends ConcurrentHashMap <String,String> {

		private static final long serialVersionUID = -559031586L;

		public ParmsDict() {
			super();
		}
		
		public ParmsDict(ParmsDict attr) {
			super(attr);
		}
		/**
		 * Snapshot of the keys at call time, so callers can add or remove entries while walking
		 * the list.
		 */
		public List<String> allKeys() {
			Enumeration<String> iter = keys();
			ArrayList<String> array = new ArrayList<String>();
			while (iter.hasMoreElements()) {
				array.add(iter.nextElement());
			}
			return array;
		}

		/**
		 * Lists entries in key order, one per line as key='value';, so b=2 and a=1 print a='1'
		 * before b='2'.
		 */
		public String toString() {
			StringBuilder ret = new StringBuilder("ParmsDict={\n");

			List<String> sortedKeys = allKeys();
			Collections.sort(sortedKeys);
			for (String key: sortedKeys) {
				String value = get(key);
				ret.append("    ");
				ret.append(key); ret.append("='"); ret.append(value); ret.append("';\n");
			}
			ret.append("          }");
			return ret.toString();
		}
	}


	// the last character of the message id is its level; print it if the configured level allows
	private static boolean printableMsg(String msgid, char msglvl) {
		// A message is shown when its level is at least as severe as the threshold, in the order
		// D, I, W, E. For example "HCI151I" against 'W' is not printable, while an E message is
		// printable under D, I, W or E. Ids ending in any other letter, such as S, are always
		// printable, and a threshold outside these four letters admits only those.
		switch (msgid.charAt(msgid.length() - 1)) {
			case 'D':
				if (msglvl == 'D') {
					return true;
				}
				break;
			case 'E':
				if (msglvl == 'D' || msglvl == 'I' || msglvl == 'W' || msglvl == 'E') {
					return true;
				}
				break;
			case 'I':
				if (msglvl == 'D' || msglvl == 'I') {
					return true;
				}
				break;
			case 'W':
				if (msglvl == 'D' || msglvl == 'I' || msglvl == 'W') {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

	/**
	 * Formats the message into pm only; nothing reaches a console sink or the rolling buffer.
	 */
	public static String log(ParmsDict pm, String msgid, Object... elements) {
		return log(false, null, pm, HC_LOG_LEVEL, msgid, elements);
	}

	/**
	 * Set by log to the first non-null print stream it is given, and never replaced afterwards.
	 */
	public static PrintStream MsgPrintStream = null;
	public static PrintStream msgPrintStream() {
		return MsgPrintStream;
	}

	/**
	 * Writes the message to ps only, skipping the console sinks.
	 */
	public static String log(PrintStream ps, String msgid, Object... elements) {
		return log(false, ps, null, HC_LOG_LEVEL, msgid, elements);
	}

	public static String log(boolean console, PrintStream ps, String msgid, Object... elements) {
		return log(console, ps, null, HC_LOG_LEVEL, msgid, elements);
	}

	/**
	 * The usual entry point for console messages; nothing is written to a stream or a dictionary.
	 */
	public static String log(boolean console, String msgid, Object... elements) {
		return log(console, null, null, HC_LOG_LEVEL, msgid, elements);
	}


    /**
	 * <p>Prints a comment message to stdout and appends it to the daily console log in the EBP home directory.
     */
	public static void logComment(Object... elements) {
		// Unlike log, this ignores the level threshold and the spooler setting. It prints to
		// stdout and appends to EBP-console-<date>.log in the home directory, with the date in the
		// configured zone. Every exception is swallowed, so a failed write goes unnoticed.
		try {
			String work;
			String now = getDateTime();
			String msg;
			try {
				// A template that does not fit the arguments falls back to the HCI601E text,
				// filled with the message id.
				msg = String.format(getMessage(COMMENT_MESSAGE_ID), elements);
			} catch (Exception e) {
				msg = String.format(getMessage("HCI601E"), COMMENT_MESSAGE_ID);
			}
			System.out.println(now + " +++ " + msg);
			String today = getDate();
			StringBuilder fn = new StringBuilder();
			fn.append(getHome()); fn.append(File.separator); fn.append("EBP-console-"); fn.append(today); fn.append(".log");
			File f = new File(fn.toString());
			if (!f.exists())
				try { f.createNewFile(); } catch (IOException e) {}
			try (PrintStream ps = new PrintStream(new FileOutputStream(fn.toString(), true))) {
				work = now + " " + msg;
				ps.println(work);
			} 
		} catch (Exception e) {}
	}

	/**
	 * <p>The principal output routine for EBP: formats the message and writes it to the
	 * configured console spooler, the given print stream, the parameter dictionary
	 * and the rolling console log buffer.
	 */
	public static String log(boolean console, PrintStream ps, ParmsDict pm, char msglvl, String msgid, Object... elements) {

        // Taken once, so every sink receives the same timestamp for this message.
        String now = getDateTime();

        if (MsgPrintStream == null) {
            MsgPrintStream = ps;
        }

		String msg;
		try {
			// The elements fill the %-placeholders of the template. An exception, such as a
			// placeholder with no matching argument, falls back to HCI601E, which names msgid.
			msg = String.format(getMessage(msgid), elements);
		} catch (Exception e) {
			msg = String.format(getMessage("HCI601E"), msgid);
		}

		// Printability gates only the console sink and the rolling buffer; ps and pm below get the
		// text whatever its level.
		boolean isPrintable = printableMsg(msgid, msglvl);

		if (console && isPrintable) {
			// The spooler setting picks one sink. "none" or "null" ends spooling, "hold" writes a
			// daily file, and "log" or "log name" goes to java.util.logging. Any other non-blank
			// text is a command fed on its standard input, and a missing or blank setting prints
			// to the console only with HC_DEBUG.
			String consoleSpooler = JobOutput.getConsoleOutputSpool();
				if (consoleSpooler != null &&
					(consoleSpooler.equalsIgnoreCase("none") ||                 // immediately terminate spooling if configuration has changed
				   	 consoleSpooler.equalsIgnoreCase("null"))) {
				// The closing notice is written before the stream reference is cleared, so a later
				// switch back to "hold" opens the file again.
				if (ConsoleSpoolerPrintStream != null) {
					if (HC_INSIDE_EBP)
						ConsoleSpoolerPrintStream.println(now + " " + getMessage("HCI011I"));
					ConsoleSpoolerPrintStream = null;
					Today = null;
				}
			} else if (consoleSpooler != null && consoleSpooler.equals("hold")) {
				// today uses the configured zone. Rolling over writes the notice into the old
				// file, closes it, and lets the code below open today's file.
				String today = getDate();

				// roll over to a new file when the day changes
				if (ConsoleSpoolerPrintStream != null)
					if (!today.equals(Today)) {
					if (HC_INSIDE_EBP)
						ConsoleSpoolerPrintStream.println(now + " " + getMessage("HCI010I"));
					ConsoleSpoolerPrintStream.close(); ConsoleSpoolerPrintStream = null; Today = null;
				}

				// The file sits in the outputspool directory under the home directory, or under
				// the working directory when outputspool is unset, and is named
				// EBP-console-yyyy-MM-dd.log. For example outputspool "spool" with home /h gives
				// /h/spool/EBP-console-<today>.log.
				if (ConsoleSpoolerPrintStream == null) { String spooldir = EBPConfig.getPropertyString("outputspool");
					StringBuilder fn = new StringBuilder();
					if (spooldir == null) {
						fn.append("."); fn.append(File.separator);
					} else {
						fn.append(getHome()); fn.append(File.separator); fn.append(spooldir);
					}
					fn.append(File.separator); fn.append("EBP-console-"); fn.append(today); Today = today; fn.append(".log");
					File f = new File(fn.toString());
					if (!f.exists())
						try {
							f.createNewFile();
						} catch (IOException e) {
							ConsoleSpoolerPrintStream = null;
						}
					try {
						// Opened for appending, so a restart on the same day continues the same
						// file. A new stream begins with the version line and the open notice.
						ConsoleSpoolerPrintStream = new PrintStream(new FileOutputStream(fn.toString(), true));		//Append
						if (HC_INSIDE_EBP) {
							ConsoleSpoolerPrintStream.println(now + " " + String.format(getMessage("HCI000I"), BuildVersion));
							ConsoleSpoolerPrintStream.println(now + " " + getMessage("HCI010I"));
						}
					} catch (FileNotFoundException e) {
						ConsoleSpoolerPrintStream = null;
					}
				}
	
				if (ConsoleSpoolerPrintStream != null)
					ConsoleSpoolerPrintStream.println(now + " " + msg);

			} else if (consoleSpooler != null && consoleSpooler.startsWith("log")) {	// "log [name]": java.util.logging logger

				// Splits on runs of spaces: "log audit" uses the logger "audit", and plain "log"
				// uses "EBP". The logger is set to accept every level and is looked up again only
				// when the name changes.
				String[] logSpec = consoleSpooler.split(" +");
				
				if (logSpec.length >= 2) {
					if (ConsoleLogName == null || !ConsoleLogName.equals(logSpec[1])) {
						ConsoleLogName = logSpec[1];
						ConsoleLogger = java.util.logging.Logger.getLogger(ConsoleLogName);
						ConsoleLogger.setLevel(java.util.logging.Level.ALL);
					}
				} else {									//Simple "log"
					if (ConsoleLogName == null || !ConsoleLogName.equals("EBP")) {
						ConsoleLogName = "EBP";
						ConsoleLogger = java.util.logging.Logger.getLogger(ConsoleLogName);
						ConsoleLogger.setLevel(java.util.logging.Level.ALL);
					}
				}
				
				Level logLevel;
				switch (msgid.charAt(msgid.length() - 1)) {
					case 'D':
						logLevel = Level.FINE;
						break;
					case 'I':
						logLevel = Level.INFO;
						break;
					case 'W':
						logLevel = Level.WARNING;
						break;
					default:
						logLevel = Level.SEVERE;
						break;
				}

				if (ConsoleLogger != null) {
					ConsoleLogger.log(logLevel, now + " " + msg);
				}

			} else if (consoleSpooler != null && !consoleSpooler.trim().isEmpty()) {	// a command that receives the messages on its stdin

                // start a new process if the configured command has changed
				if (ConsoleSpoolerCommand == null || !consoleSpooler.equals(ConsoleSpoolerCommand))
					try {

				// The try block is the body of the if above, so this whole start-up runs only when
				// the configured command differs from the one already running.
				String[] cmdArgs = consoleSpooler.split(" +");
				ArrayList<String> newCmdArgs = new ArrayList<String>();
				
                // re-direction operators in the args tell which files to use
					File stdOutFile = null, stdErrFile = null, stdInFile = null;
					boolean stdOutAppend = false, stdErrAppend = false;

					// Redirection tokens must be written without a space, as in ">>/tmp/c.log".
					// "<f" sets stdin, ">>f" appends stdout, ">f" writes stdout, "2>&1" sends
					// stderr to the stdout file seen so far in append mode, "2>>f" appends stderr
					// and "2>f" writes stderr. All other tokens form the command, and "2>&1" only
					// takes effect after a stdout redirection.
					for (String anArg: cmdArgs) {
                    if (anArg.startsWith("<"))
                        stdInFile = new File(anArg.substring(1));
                    else if (anArg.startsWith(">>")) {
                        stdOutFile = new File(anArg.substring(2));
                        stdOutAppend = true;
                    } else if (anArg.startsWith(">"))
                        stdOutFile = new File(anArg.substring(1));
                    else if (anArg.startsWith("2>&1")) {
                        stdErrFile = stdOutFile;
                        stdErrAppend = true;
                    } else if (anArg.startsWith("2>>")) {
                        stdErrFile = new File(anArg.substring(3));
                        stdErrAppend = true;
                    } else if (anArg.startsWith("2>"))
                        stdErrFile = new File(anArg.substring(2));
                    else
                        newCmdArgs.add(anArg);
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

					// A failure to start, or any other exception during this setup, clears the
					// stored command, so the next message tries to start it again.
					ConsoleSpoolerProcess = pg.start();
				
				if (ConsoleSpoolerProcess != null) {
					ConsoleSpoolerCommand = consoleSpooler;
					// Messages are written to the process's standard input.
					OutputStream os = ConsoleSpoolerProcess.getOutputStream();
					ConsoleSpoolerPrintStream = new PrintStream(os);
				} else
					ConsoleSpoolerPrintStream = null;
			} catch (Exception e) {
				ConsoleSpoolerCommand = null;
				ConsoleSpoolerProcess = null;
					ConsoleSpoolerPrintStream = null;
				}

				if (ConsoleSpoolerPrintStream != null) {
					try {
					// write to the stream
					ConsoleSpoolerPrintStream.println(now + " " + msg);
					// Flushing after each line hands the message to the process at once. A failing
					// write clears the spooler state, so the next message restarts the command.
					ConsoleSpoolerPrintStream.flush();
				} 
					catch (Exception e) {
						ConsoleSpoolerCommand = null;
						ConsoleSpoolerProcess = null;
						ConsoleSpoolerPrintStream = null;
					}

				}
			} else if (HC_DEBUG) {
				// alternatively print to console
				char level;
				level = msgid.charAt(msgid.length() - 1);
				if (level == 'D' || level == 'I')
					System.out.println(now + " +++ " + msg);
				else
					System.err.println(now + " +++ " + msg);
			}
		}

		// An empty message prints a bare empty line without the timestamp.
		if (ps != null)
			if (!msg.isEmpty())
				ps.println(now + ' ' + msg);
			else
				ps.println();

		if (pm != null) {
			String priorCode = pm.get("code");
			String priorMessage = pm.get("message");
			// A second message with the same id as the one already in pm is appended after "; ",
			// so repeated errors of one kind accumulate; a different id replaces both code and
			// message. For example two HCI706E messages for classes X and Y leave one message
			// holding both texts.
			if (msgid.equals(priorCode) && priorMessage != null) {
				pm.put("message", priorMessage + "; " +msg);
			} else {
				pm.put("code", msgid);	//overlay
				pm.put("message", msg);
			}
		}

		// Requires Init to have created the buffer; only printable console messages are stored.
		if (console && isPrintable && LoggingCurrentLine != null) {
			synchronized(LoggingCurrentLine) {
				// before logrecord() only the first MaxLogLines messages are kept
				if ( (LoggingOn == null && LoggingCurrentLine < MaxLogLines) || (LoggingOn != null && LoggingOn) ) {
					LogRecord logRec = new LogRecord(now, msgid, msg);
					// The slot is the running count modulo MaxLogLines, so once more than 48
					// messages are stored, the oldest slot is overwritten.
					LoggingMessages[LoggingCurrentLine++ % MaxLogLines] = logRec;
					ebpConsoleLogger.logConsoleMessage(logRec.toLogStringSimple());
				}
			}
		}
		return msg;
	}

    // sweeps up the easy-to-find escapes
    private static String escape(String in) {
    	// & is replaced first, so the entities created for < and > are not escaped a second time.
    	return in.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

	// These routines combine to preserve a rolling log buffer, so that the console can inspect logged events.

	public static synchronized void logrecord() {
		// While LoggingOn is still null, the messages gathered since start-up are kept. Any later
		// call empties the buffer and restarts the count at zero before recording again.
		synchronized(LoggingCurrentLine) {
			if (LoggingOn != null) {
				LoggingMessages = new LogRecord[MaxLogLines];	// drop the old messages!
	    		LoggingCurrentLine = 0;
	    	}
			LoggingOn = true;
		}
    }

    public static synchronized void logstop() {
		synchronized(LoggingCurrentLine) {
			// Stops adding to the buffer; what is already there stays readable through logplay.
			LoggingOn = false;
		}
    }

    /**
     * Fills values with the buffered messages from message number fromLine onward and returns the
     * number to pass on the next call. A fromLine older than the last 48 messages is moved up:
     * with 100 stored and fromLine 10, play starts at 52 and returns 100.
     */
    public static synchronized Integer logplay(ParmsDict values, Integer fromLine) {
		synchronized(LoggingCurrentLine) {

			if (fromLine < LoggingCurrentLine-MaxLogLines)	// don't repeat lines that have rolled around
				fromLine = LoggingCurrentLine-MaxLogLines;
            // message lines will be split and enumerated
            int i = 1;
			// Output keys are line.01, line.02 and so on, numbered afresh on each call. Each
			// carries .number, .msgid, .date and .level, and the text is HTML-escaped.
			while (fromLine < LoggingCurrentLine) {
                int beg = 0;
                String msg = LoggingMessages[fromLine % MaxLogLines].msgText;
                while (beg < msg.length()) {

                    int end = msg.length();
                    // A message longer than 90 characters is cut into pieces of at most 90. Each
                    // cut falls at the last space or hyphen within reach, and that character
                    // starts the next piece; with no such character the cut falls at exactly 90.
                    // Because end - beg exceeds 90 here, charAt(end) stays inside the message.
                    if (end - beg > 90) {		// take up to 90 characters, but do not break words
                        end = beg + 90;
                        while (beg < end) {
                            if (msg.charAt(end) == ' ' || msg.charAt(end) == '-')
                                break;
                            end--;
                        }
                        if (end == beg)
                            end = beg + 90;
                    }
                    String lineno = String.format("line.%02d", i);
                    values.put(lineno, escape(msg.substring(beg, end)));
                    values.put(lineno+".number", fromLine+"");
					// Only a message's first piece carries its id; continuation pieces show
					// "......." instead.
					if (beg == 0) {
						values.put(lineno+".msgid", LoggingMessages[fromLine % MaxLogLines].msgId);
					} else {
						values.put(lineno+".msgid", ".......");
					}
					values.put(lineno+".date", LoggingMessages[fromLine % MaxLogLines].msgDate);
					values.put(lineno+".level", LoggingMessages[fromLine % MaxLogLines].msgLevel);
                    beg = end;
                    i++;
                }
				fromLine++;
            }
		}
		return fromLine;
    }

	/**
	 * Stopping first makes LoggingOn non-null, so logrecord clears the buffer and the restart
	 * banner becomes its first content.
	 */
	public static void logrestart() {
		synchronized(LoggingCurrentLine) {
			logstop();
			logrecord();
			log(true, "HCI000I", BuildVersion);
			log(true, "HCI000D", BuildDate);
		    log(true, "HCI001D", "EBP Restart");
		}
	}


	/**
	 * Shared counter behind the "##" substitution; it advances on every replaceDynam call whose
	 * name contains "##".
	 */
	private static int DynamTemp=0;
	// Replaces the CPU/partition placeholders and "##" (a two-letter counter) in a name
	public static String replaceDynam(String dynamd, String jobclass) {
		// The order of replacement matters. "===" and "@==" become cpu+partition, "==@" becomes
		// partition+cpu, and "CPU--" becomes "CPU-"+cpu; any "==" left is then replaced by the
		// partition of jobclass. With cpu "1" and partition "P", "X===Y" gives "X1PY" and "X==@"
		// gives "XP1", and missing properties count as empty.
		if (dynamd.contains("==") || dynamd.contains("@") || dynamd.contains("CPU--") ) {
			String dynam_cpu= EBPConfig.getPropertyString( "parmlib.dynamcpu" );
			String dynam_partition = EBPConfig.getPropertyString( "parmlib.dynampartition" );
			if (dynam_cpu == null) dynam_cpu = "";
			if (dynam_partition == null) dynam_partition = "";

			dynamd = dynamd.replace("===",dynam_cpu + dynam_partition).replace("@==",dynam_cpu + dynam_partition).
					replace("==@",dynam_partition + dynam_cpu).replace("CPU--","CPU-" + dynam_cpu);
			// Throws IllegalArgumentException when jobclass is not defined or has no partition
			// name.
			String partionName = getDynamicPartitionForClass(jobclass);
			dynamd = dynamd.replace("==", partionName);
		}
		// Every "##" in the name gets the same two letters from one counter value: 0 gives "AA", 1
		// "AB" and 27 "BB", and the letters repeat after 676 values.
		if (dynamd.contains("##")) {
			int dynam_int = DynamTemp++;
			dynamd = dynamd.replace("##","" + (char)(65 + ((dynam_int/26) % 26)) + (char)(65 + (dynam_int % 26)));
		}
		return dynamd;
	}

	public static String getDynamicPartitionForClass(String jobClass) {
		try {
			// Optional.of throws NullPointerException for an unknown class, and so does trim on a
			// null partition; the catch turns both into IllegalArgumentException. A known class
			// returns its trimmed partition name.
			return (String) Optional.of(definedJobClasses.get(jobClass))				
				.map(jc -> (String) jc.getPartitionName().trim())
				.orElse("");
		} catch (NullPointerException e) {
			throw new IllegalArgumentException("Job class has undefined partionName");			
		}
	}

    /**
	 * Return a timestamp string in the configured time zone
	 * @param theDate Date object. Set to null to obtain current timestamp
     */
	public static String getTimestamp(Date theDate) {
		// Formats as yyyy-MM-dd'T'HH:mm:ss in the configured zone, so fractions of a second are
		// dropped.
		if (theDate == null)
			theDate = new Date();
		synchronized (HC_TS_FORMAT) { return HC_TS_FORMAT.format(theDate); }
	}
	
	
	/**
	 * Inverse of getTimestamp; a string not in that form gives null instead of an exception.
	 */
	public static Date parseTimestamp(String theDateStr) {
		try {
			synchronized (HC_TS_FORMAT) { return HC_TS_FORMAT.parse(theDateStr); }
		} catch (ParseException e) {
			return null;
		}
	}


	public static String getDateTime() {
		return getDateTime(null);
	}
	public static Date getDateTimeRightNow(){
		return new Date();
	}

	/**
	 * Same as getTimestamp but with a blank instead of 'T'; this is the form used on log lines.
	 */
	public static String getDateTime(Date theDate) {
		if (theDate == null)
			theDate = new Date();
		synchronized (HC_DT_FORMAT) { return HC_DT_FORMAT.format(theDate); }
	}

	/**
	 * Today's date in the configured zone, used in the daily console log names.
	 */
	public static String getDate() {
		synchronized (HC_D_FORMAT) { return HC_D_FORMAT.format(new Date()); }
	}

	/**
	 * A string not in yyyy-MM-dd HH:mm:ss form gives null.
	 */
	public static Date parseDateTime(String theDateStr) {
		try {
			synchronized (HC_DT_FORMAT) { return HC_DT_FORMAT.parse(theDateStr); }
		} catch (ParseException e) {
			return null;
		}
	}

	// Searches dir recursively and returns the canonical directory containing an entry called name
	public static String findDirectoryOf(String name, String dir) {
		// Searches depth first in listing order and returns the canonical path of the first
		// directory holding an entry with exactly that name. A subdirectory listed before the
		// match is searched completely first, and any I/O failure while resolving a path counts as
		// not found.
		String directory;
		try {
			directory = new File(dir).getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
		for (File aFileOrDir : new File(directory).listFiles()) {
			if (aFileOrDir.getName().equals(name)) {
				return directory;
			}
			if (aFileOrDir.isDirectory()) {
				String found;
				try {
					found = findDirectoryOf(name, aFileOrDir.getCanonicalPath());
				} catch (IOException e) {
					found = null;
				}
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}


	/**
	 * Cached result of getHome, worked out once per JVM.
	 */
	private static String LastHome = null;

	/**
	 * Get EBP installation home directory: the location of the classes (without
	 * "/WEB-INF/classes") if it holds ebp.properties, otherwise the directory under
	 * the current one that contains job_input_queue.
     */
	public static String getHome() {
		// Starts from where the EBP class was loaded: its code-source path minus the class's own
		// path and any /WEB-INF/classes, with %20 and %23 turned back into space and #. For
		// example /opt/app/WEB-INF/classes/ leaves /opt/app/. That directory is kept only if it
		// holds ebp.properties.
		if (LastHome == null) {
			String oldHome = "";
			Class<?> c = EBP.class;
			if (c != null) {
			    ProtectionDomain pd = c.getProtectionDomain();
			    if (pd != null) {
			    	CodeSource cs = pd.getCodeSource();
			    	if (cs != null) {
			    		URL	l = cs.getLocation();
			    		if (l != null) {
			    			LastHome = l.getPath();
			    			// Replace the class name with nothing, and remove "WEB-INF/classes" if present
			    			LastHome = LastHome.replaceFirst("/com/welbenex/ebp/EBP.class/?", "").replaceFirst("/WEB-INF/classes", "").replaceAll("%20", " ").replaceAll("%23", "#");
			    			oldHome = LastHome + "' or '";
			    		}
			    	}
			    }
			}
			// LastHome should contain the directory containing the ebp.properties file; otherwise search for it.
			if (LastHome == null || ! (new File(LastHome + File.separator + "ebp.properties")).exists() ) {
				// Fallback: the first directory under the working directory that contains
				// job_input_queue; failing that, the working directory itself, with a report on
				// stderr.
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
			// The result is made canonical when possible, and "." is the last resort.
			if (LastHome == null) {
				LastHome = ".";
			} else {
				File f = new File(LastHome);
				try {
					LastHome = f.getCanonicalPath();
				} catch (IOException e) {
				}
			}
		}
		return LastHome;
	}

	/**
	 * Rereads configuration into the static settings. A missing "messages" property makes it
	 * return right after keeptempfiles, leaving the log level, time zone, delays, roles and Loaded
	 * as they were.
	 */
	public static void ReloadConfig() {

        String keepTemp, msgs, err, timeZone;
        TimeZone tz;

        // reset(clear) cached properties, so we may re-read them
        EBPConfig.resetProperties();

        // Only "yes", in any case, keeps temporary files; any other value, or none, turns it off.
        keepTemp = EBPConfig.getPropertyString("keeptempfiles");
		HC_KEEPTEMP = false;
        if (keepTemp != null)
            HC_KEEPTEMP = keepTemp.equalsIgnoreCase("yes");

        msgs = EBPConfig.getPropertyString("messages");
		if (msgs == null)
			return;
        HC_DEBUG = msgs.equalsIgnoreCase("yes");

        err = EBPConfig.getPropertyString("errorlevel");
        if (err == null)
			HC_LOG_LEVEL = 'W';
		else
            HC_LOG_LEVEL = err.toUpperCase().charAt(0);

        timeZone = EBPConfig.getPropertyString("timezone");
		if (timeZone != null && timeZone.length() > 1) {
			tz = TimeZone.getTimeZone(timeZone);
		} else {
			tz = TimeZone.getTimeZone("UTC");
		}

		HC_DT_FORMAT.setTimeZone(tz);
		HC_TS_FORMAT.setTimeZone(tz);
		HC_D_FORMAT.setTimeZone(tz);

        // Unlike the options above, these compare case-sensitively, so "YES" turns them off.
        NewDSNDir = EBPConfig.getPropertyString("newdsndirectory").equals("yes");
        NewDSNLower = EBPConfig.getPropertyString("newdsnlowercase").equals("yes");

		// Output settings and every defined class are reconfigured before the plex is initialised.
		JobOutput.reconfig();
		if (definedJobClasses != null) {
			for (Object classElement : definedJobClasses.values()) {
	            JobClass ajc = (JobClass) classElement;
				ajc.reconfig();
			}
		}
        EBPPlex.Init();


        //load MaxJobAge parm
        String str = EBPConfig.getPropertyString("maxjobage");
        // Each numeric setting follows the same rule: missing or unparsable restores the default.
        // For the three delays, a value of zero or less also becomes 1, so jobdelay=0 gives 1 and
        // jobdelay=abc gives 10000.
        if (str == null) {
            MaxJobAge = 0;
        } else {
            try {
                MaxJobAge = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                MaxJobAge = 0;
            }
        }
        //load JobStepDelay parm
        str = EBPConfig.getPropertyString("jobstepdelay");
        if (str == null) {
            JobStepDelay = 100;        // very small delay between job steps
        } else {
            try {
                JobStepDelay = Integer.parseInt(str);
                if (JobStepDelay <= 0)
                    JobStepDelay = 1;
            } catch (NumberFormatException e) {
                JobStepDelay = 100;
            }
        }
        //load JobDelay parm
        str = EBPConfig.getPropertyString("jobdelay");
        if (str == null) {
            JobDelay = 10000;
        } else {
            try {
                JobDelay = Integer.parseInt(str);
                if (JobDelay <= 0)
                    JobDelay = 1;
            } catch (NumberFormatException e) {
                JobDelay = 10000;
            }
        }
        //load InitiatorDelay parm
        str = EBPConfig.getPropertyString("initiatordelay");
        if (str == null) {
            InitiatorDelay = 30000;
        } else {
            try {
                InitiatorDelay = Integer.parseInt(str);
                if (InitiatorDelay <= 0)
                    InitiatorDelay = 1;
            } catch (NumberFormatException e) {
                InitiatorDelay = 30000;
            }
        }
        //[ Load USERROLE, ADMINROLE parms
        str = EBPConfig.getPropertyString("userrole");
        // An empty value counts as missing and restores the default role name.
        if (str == null || str.isEmpty())
            USERROLE = "EBP-user";
        else
            USERROLE = str;

        str = EBPConfig.getPropertyString("adminrole");
        if (str == null || str.isEmpty())
            ADMINROLE = "EBP-admin";
        else
            ADMINROLE = str;

        // The JCL interpreter reloads its own settings last, after everything here is set.
        JCLJobInterpreter.reloadConfig();

        Loaded = true;
    }

    public static Initiator getInitiatorById(int initiatorId) {
        return runningInitiators.get(initiatorId);
    }

    /**
     * Returns the live values view of the map, not a copy, so it reflects initiators added or
     * removed later. An empty list comes back before Init or when there are none.
     */
    public static Collection<Initiator> getAllInitiators() {
        if (runningInitiators == null || runningInitiators.isEmpty())
            return Collections.emptyList();
        return runningInitiators.values();
    }

	/**
	 * Returns true when access control is active after the call. The module is created only once;
	 * later calls run Setup again if it is present but off, and do nothing if it is on.
	 */
	public static boolean CheckRAC() {
	    // check+setup RAC
	    boolean RC = false;

		if (OurRAC != null && OurRAC.IsRACon()) {
			RC = true;
		} else {
			// Only the configuration entries matching "ebp.rac." are handed to the factory and to
			// Setup.
			Properties racOnly = new Properties();
			racOnly.putAll(EBPConfig.getPropertiesMatching("ebp.rac."));
			// Without a module, an error is logged if a class was configured and could not be
			// loaded, and an informational note if none was configured.
			if (OurRAC == null) {
				OurRAC = RACFactory.getRAC(racOnly.getProperty("rac.class"), racOnly.getProperty("rac.classpath"));
				if (OurRAC == null) {
					if (racOnly.getProperty("rac.class") != null) {
						log(true, "HCI838E", "RAC module '" + racOnly.getProperty("rac.class") + "' could not be found, Resource Access Control disabled");
					} else {
						log(true, "HCI836I", "RAC libraries unavailable, RAC disabled");
					}
				} else {
					// When Setup fails, the message depends on what was configured: a class name
					// points at that module, a connection URL alone at unreachable servers, and
					// neither at missing configuration.
					RC = OurRAC.Setup(racOnly);
					if (! RC) {
						String racClassProp = racOnly.getProperty("rac.class");
						String racConnProp = racOnly.getProperty("rac.connectionurl");
						if (racClassProp != null && !racClassProp.isEmpty()) {
								log(true, "HCI838E", "RAC '" + racOnly.getProperty("rac.class") + "' failed to setup, Resource Access Control disabled");
						}
						else if (racConnProp != null && !racConnProp.isEmpty()) {
								log(true, "HCI838E", "RAC servers cannot be contacted, Resource Access Control disabled");
						}
						else {
								log(true, "HCI836I", "RAC not configured, Resource Access Control disabled");
						}
					}
				}
			} else if (! OurRAC.IsRACon()) {
				RC = OurRAC.Setup(racOnly);
			} else {
				RC = true;
			}
		}

		return RC;
	}

	/**
	 * <p>Replaces the first n occurrences of oldChar (from the left or from the right) with newChar.
     */
	public static String replaceN(String str, char oldChar, char newChar, int n, boolean forward) {

		// Replaces at most n occurrences of oldChar, counting from the left when forward is set
		// and from the right otherwise. replaceN("A.B.C", '.', '/', 1, true) gives "A/B.C", and
		// with false it gives "A.B/C". An n of zero or less returns a string equal to str.
		String newStr = "";

		if (forward) {
			for (int i = 0, stop = str.length(); i < stop; i++)
				if (n > 0 && str.charAt(i) == oldChar) {
					newStr += newChar;
					n--;
				} else
					newStr += str.charAt(i);
		} else {
			for (int i = str.length()-1, stop = -1; i > stop; i--)
				if (n > 0 && str.charAt(i) == oldChar) {
					newStr = newChar + newStr;
					n--;
				} else
					newStr = str.charAt(i) + newStr;
		}
		return newStr;
	}

    /**
	 * <p>Returns the candidate file paths for a dataset name, with dots turned into directory separators.
     */
    public static String[] alternativeDSNPaths(String dsn, boolean nodefault) {

        // Builds the file names under which a dataset may be stored, replacing dots by separators
        // to different depths. Each name comes both in the original case and in lower case, unless
        // the name is all lower case already.
        String[] alts;
        int dots, mult, nalts, posn, endposn;

        // A member in parentheses becomes a trailing path part joined with '/', so "A.B(C)"
        // becomes "A.B/C".
        if ((posn = dsn.indexOf('(')) > 0) {
            endposn = dsn.indexOf(')', posn);
            if (endposn > 0)
                dsn = dsn.substring(0, posn) + '/' + dsn.substring(posn+1, endposn);
        }

        int dsnlen = dsn.length();
        dots = 0;
        for (int i = 0; i < dsnlen; i++) {
            if (dsn.charAt(i) == '.')
                dots++;
        }

        String dsnlc = dsn.toLowerCase();

        // An all-lower-case name yields one variant per depth; any other name yields two, the
        // original and the lower-case form. The array length is dots × mult, plus mult for the
        // undotted names unless nodefault is set.
        if (dsn.equals(dsnlc)) {
            mult = 1;           // all-lower-case names add one
        } else {
            mult = 2;           // others add two (both upper and lower case)
        }
        nalts = dots * mult;
        if (!nodefault)
            nalts += mult;

        alts = new String[nalts];

		// With NewDSNDir and NewDSNLower on, "A.B.C" (two dots, six entries) gives a/b/c, A/B/C,
		// a/b.c, A/B.C, a.b.c, A.B.C: the most deeply split names first, lower case ahead of the
		// original.
		if (NewDSNDir) {
            // work from the left, looking for the actual dataset

            for (int i = 0, j = dots; i < dots; i++, j--) {
                alts[i*mult + (NewDSNLower?mult-1:0)] = replaceN(dsn, '.',File.separatorChar, j, true);
                if (mult == 2) {
                    alts[i*mult + (NewDSNLower?0:1)] = replaceN(dsnlc, '.', File.separatorChar, j, true);
                }
            }
            if (!nodefault) {
                if (NewDSNLower) {
                    alts[dots*mult] = dsnlc;
                    if (mult == 2)
                        alts[dots*2 + 1] = dsn;
                } else {
                    alts[dots*2 - 1] = dsn;
                    if (mult == 2)
                        alts[dots*2] = dsnlc;
                }
            }

        } else {

            // Without NewDSNDir, the undotted name comes first and the splits run from the right.
            // With NewDSNLower on and "A.B", not nodefault, the order is a.b, a/b, A/B, A.B.
            int i;
            int offset;

            // work from the right, looking for the actual dataset

            if (nodefault) {
                offset = 1;
            } else {
                if (NewDSNLower) {
                    alts[0] = dsnlc;
                } else {
                    alts[0] = dsn;
                }
                offset = 0;
            }
            for (i = dots; i > 0; i--) {
                alts[i*mult - (NewDSNLower?0:1) - offset] = replaceN(dsn, '.', File.separatorChar, i, false);
                if (mult == 2) {
                    alts[i*mult - (NewDSNLower?1:0) - offset] = replaceN(dsnlc, '.', File.separatorChar, i, false);
                }
            }
            if (NewDSNLower && mult == 2)
                alts[nalts - 1] = dsn;
            else
                alts[nalts - 1] = dsnlc;
        }

        return alts;
    }

    /**
     * Running the class directly only logs that the platform has to be run as a servlet.
     */
    public static void main(String[] argv) {

        // called directly
        log(true, "HCI001S", "The Elastic Batch Platform must be invoked as a servlet.");

    }

    /**
	 * <p>Returns <code>true</code> when the class already exists unchanged or on error.
     */
    public static boolean defineJobClass(ParmsDict jobClassAttributes) {
            // Creates a class or updates an existing one from the attributes. Any exception
            // returns true, including a missing class or type attribute or a limit that is not a
            // whole number. A class whose five limits and partition all match returns true without
            // saving, while an update or a new class is saved and returns false.
            try {

                String classname = jobClassAttributes.get("class").toUpperCase();
                String classtype = jobClassAttributes.get("type").toUpperCase();
                Integer maxcputime = Optional.ofNullable(jobClassAttributes.get("maxcputime")).map(Integer::parseInt)
                        .orElse(null);
				Integer maxmemorysize = Optional.ofNullable(jobClassAttributes.get("maxmemorysize")).map(Integer::parseInt)
						.orElse(null);
				Integer maxnetworksize = Optional.ofNullable(jobClassAttributes.get("maxnetworksize")).map(Integer::parseInt)
						.orElse(null);
				Integer maxfilesize = Optional.ofNullable(jobClassAttributes.get("maxfilesize")).map(Integer::parseInt)
						.orElse(null);
				Integer maxwalltime = Optional.ofNullable(jobClassAttributes.get("maxwalltime")).map(Integer::parseInt)
						.orElse(null);
				String partitionName = Optional.ofNullable(jobClassAttributes.get("partitionname")).map(t -> t.toUpperCase())
						.orElse("");
                // Names are stored upper-cased, and the partition is upper-cased before comparing;
                // Objects.equals lets an absent limit match an absent one.
                JobClass found = definedJobClasses.get(classname);
                if (found != null && (Objects.equals(found.getMaxCPUTime(), maxcputime) && Objects.equals(found.getMaxMemorySize(), maxmemorysize) &&
						Objects.equals(found.getMaxNetworkSize(), maxnetworksize) && Objects.equals(found.getMaxFileSize(), maxfilesize) &&
						Objects.equals(found.getMaxWallTime(), maxwalltime) && partitionName.equals(found.getPartitionName()))) {
                        return true;
                } else if (found != null) {
                    // Only the limits and the partition are updated; an existing class keeps its
                    // job type.
                    found.setMaxCPUTime(maxcputime);
					found.setMaxMemorySize(maxmemorysize);
					found.setMaxNetworkSize(maxnetworksize);
					found.setMaxFileSize(maxfilesize);
					found.setMaxWallTime(maxwalltime);
					found.setPartitionName(partitionName);
                    found.save();
                } else {
                    JobClass aJobClass = new JobClass(classname, classtype, maxcputime, maxmemorysize, maxnetworksize,
							maxfilesize, maxwalltime, partitionName);
                    definedJobClasses.put(classname, aJobClass);
                    aJobClass.save();
                }

            } catch (Exception e) {
                return true;
            }
        return false;
    }

    public static void suspendExecution(Initiator anInitiator) {
        // Only initiators with a registered thread are stopped here. join waits, with no time
        // limit, until the initiator's thread ends; an interrupt ends the wait early.
        Thread th = runningThreads.get(anInitiator.getInitiatorId());
        if (th != null) {
            anInitiator.pleaseStop();
            try {
                th.join();
            } catch (InterruptedException e) {
            }
            runningThreads.remove(anInitiator.getInitiatorId());
        }
    }

    /**
	 * <p>Returns <code>true</code> on failure.
     */
    public static boolean undefineJobClass(ParmsDict jobClassAttributes) {
        // Returns true if the class is not defined. Initiators whose class list equals the name,
        // ignoring case, are stopped, marked removed and dropped; one serving "A,B" does not equal
        // "A" and keeps running.
        String classname = jobClassAttributes.get("class").toUpperCase();
        LinkedList<Integer> listOfIDs = new LinkedList<Integer>();

        JobClass theClass = definedJobClasses.get(classname);
        if (theClass == null) {
            return true;
        }

        for (Initiator anInitiator : runningInitiators.values()) {
            if (anInitiator.getClassName().equalsIgnoreCase(classname)) {
                listOfIDs.add(anInitiator.getInitiatorId());
                suspendExecution(anInitiator);
                anInitiator.nowRemoved();
            }
        }
		// A JCS class also loses its permanent assignment in the configuration.
		if ("JCS".equals(theClass.getJobType())) {
			EBPConfig.removeJCSClassPermanentAssign(classname);
		}
        // Initiators are dropped and their ids released only after the loop, so the map is not
        // changed while it is iterated.
        for (Integer anInitId: listOfIDs) {
            runningInitiators.remove(anInitId);
            releaseUniqueId(anInitId);
        }
        definedJobClasses.remove(classname);
        theClass.nowRemoved();
        return false;
    }

    /**
	 * <p>Returns currentClass if it fits, else the class of the job type with the smallest sufficient max CPU time.
     */
    public static String findAppropriateJobClass(String jobtype, String currentClass, Integer maxcputime) {
        // Returns currentClass as soon as it is met with a sufficient CPU limit. Otherwise it
        // returns the class of that job type with the smallest limit not below maxcputime, or ""
        // if there is none; limits of 10,000,000 and above are never chosen. With classes A(10)
        // and B(60), a request of 30 with current "A" returns B, since A is too small.
        int bestFit = 10000000;
        String bestClass = "";
        for (JobClass ce : definedJobClasses.values()) {
            if (ce.getJobType().equalsIgnoreCase(jobtype)) {
                if (maxcputime <= ce.getMaxCPUTime() && ce.getClassName().equals(currentClass))
                    return currentClass;
                if (maxcputime <= ce.getMaxCPUTime() && ce.getMaxCPUTime() < bestFit) {
                    bestFit = ce.getMaxCPUTime();
                    bestClass = ce.getClassName();
                }
            }
        }

        return bestClass;
    }

    /**
	 * <p>Get job class which is associated to scheduler ID, or null.
     */
    public static JobClass findSchedulerJobClass(String schedulerID) {

        // Matches the scheduler id ignoring case and returns the first hit in map order.
        for (JobClass ce : definedJobClasses.values()) {
			String ceSchedulerID = ce.getSchedulerID();
			if (ceSchedulerID != null && ceSchedulerID.equalsIgnoreCase(schedulerID)) {
				return ce;
            }
        }

        return null;
    }

    /**
	 * <p>Returns <code>true</code> on failure.
     */
    public static boolean startInitiator(ParmsDict initiatorAttributes) {

        // The class may be a comma list such as "A,B". Every part must be defined, or true is
        // returned and nothing starts.
        String classname = initiatorAttributes.get("class").toUpperCase();
        // make sure that we can help the caller
        for (String aClass: classname.split(",")) {
            if (definedJobClasses.get(aClass) == null) {
                return true;
            }
        }

        // A missing or non-numeric n throws NumberFormatException to the caller.
        int n = Integer.parseInt(initiatorAttributes.get("n"));
        Date startat, stopat;
        // A start or stop time not in timestamp form is passed on as null.
        try {
            synchronized (HC_TS_FORMAT) { startat = HC_TS_FORMAT.parse(initiatorAttributes.get("startat")); }
        } catch (ParseException e) {
            startat = null;
        }
        try {
            synchronized (HC_TS_FORMAT) { stopat = HC_TS_FORMAT.parse(initiatorAttributes.get("stopat")); }
        } catch (ParseException e) {
            stopat = null;
        }

        // Each initiator is saved, quiesced if the system is, started on its own thread registered
        // under its id, and added to the map. The ids come back in "initiators" as "~id~id", so
        // n=2 gives something like "~12345~23456".
        String listOfInitiators = "";
        for (int j = 0; j < n; j++) {
            Initiator anInitiator = new Initiator(classname, startat, stopat);
            anInitiator.save();
            listOfInitiators += "~" + anInitiator.getInitiatorId();
			if (IsQuiesced) anInitiator.quiesce();
            Thread th = new Thread(anInitiator);
            runningThreads.put(anInitiator.getInitiatorId(), th);
            th.start();
            runningInitiators.put(anInitiator.getInitiatorId(), anInitiator);
        }

        initiatorAttributes.put("initiators", listOfInitiators);

        return false;
    }

    /**
	 * <p>Returns <code>true</code> on failure; the stopped initiators are returned as
	 * initiators=~nnn[~nnn ...]
     */
    public static boolean stopInitiator(ParmsDict initiatorAttributes) {
        // The "0" prefix turns an empty n or initiator into 0. An n of 0 means all (capped at
        // 1000), and an initiator of 0 means any initiator of the class.
        String classname = initiatorAttributes.get("class").toUpperCase();
        int n = Integer.parseInt("0" + initiatorAttributes.get("n"));
        Integer initid = Integer.parseInt("0" + initiatorAttributes.get("initiator"));
        LinkedList<Integer> listOfIDs = new LinkedList<Integer>();

        // make sure that we can help the caller
        for (String className: classname.split(",")) {
            if (definedJobClasses.get(className) == null) {
                log(initiatorAttributes, "HCI706E", className);
                return true;
            }
        }

        // Stop up to 'n' initiators for class 'classname' or specific one matching initiatorId
		int oldn = n;
        if (n == 0)
            n = 1000;

		//First loop: initiators not running a job
		for (Initiator anInitiator : runningInitiators.values()) {
			// The first pass takes idle initiators only, so busy ones are stopped only when too
			// few idle ones match. The inner break leaves only the class loop, and this check ends
			// the outer one.
			if (n == 0) break;
			for (String className: classname.split(",")) {
				if (! anInitiator.isRunning()) {
					if ( (initid.equals(0) && anInitiator.getClassName().equals(className))
							|| (anInitiator.getInitiatorId().equals(initid)) ) {
						suspendExecution(anInitiator);
						anInitiator.nowRemoved();
						listOfIDs.add(anInitiator.getInitiatorId());
						if (--n == 0) break;
					}
				}
			}
		}
		if (n > 0) {
			//Second loop: any matching initiator
			for (Initiator anInitiator : runningInitiators.values()) {
				if (n == 0) break;
				// Initiators already taken in the first pass are skipped.
				if (listOfIDs.contains(anInitiator.getInitiatorId())) continue;
				for (String className: classname.split(",")) {
					if ( (initid.equals(0) && anInitiator.getClassName().equals(className))
							|| (anInitiator.getInitiatorId().equals(initid)) ) {
						suspendExecution(anInitiator);
						anInitiator.nowRemoved();
						listOfIDs.add(anInitiator.getInitiatorId());
						if (--n == 0) break;
					}
				}
			}
		}
		// When n is unchanged, meaning a non-zero count was asked for and nothing matched, an
		// error goes into the attributes and true is returned.
		if (n == oldn) {
			if (!initid.equals(0)) {
            	log(initiatorAttributes, "HCI711E", classname);
			} else {
				log(initiatorAttributes, "HCI710E", initid, classname);
			}

            return true;
        }

		// Stopped initiators leave the map and free their ids, and their ids come back as "~id~id"
		// under "initiators" in place of "initiator".
		String strOfIds = "";
        for (Integer anInitId: listOfIDs) {
			strOfIds += "~" + anInitId;
            runningInitiators.remove(anInitId);
            releaseUniqueId(anInitId);
        }

        initiatorAttributes.remove("initiator");
        initiatorAttributes.put("initiators", strOfIds);   //return list of stopped initiators

        return false;
    }

	/**
	 * The class test is a substring match on the initiator's class list, so "A" wakes initiators
	 * of "A,B" and also of "AB". Only idling initiators are woken.
	 */
	public static void wakeupInitiator(String classname) {

		for (Initiator anInitiator : runningInitiators.values()) {
			if (anInitiator.isIdling()) {
				if (anInitiator.getClassName().contains(classname)) {
					anInitiator.pleaseWakeup();
				}
			}
		}
	}

	static Boolean protect = false;
	/**
	 * Next time ageJobs may do its work; ageJobs also locks on it to decide which caller does the
	 * work in each interval.
	 */
	static Calendar ageNextCheck = Calendar.getInstance();
	static Calendar ageLastCheck = Calendar.getInstance();

    /**
	 * <p>Purges finished jobs older than MaxJobAge minutes; runs at most every ten minutes.
     */
    public static void ageJobs() {

        // Ageing is off while MaxJobAge is zero or less.
        if (MaxJobAge <= 0)
            return;

        // Works at most once every ten minutes: a call before ageNextCheck returns at once, and
        // the first later call moves the mark ten minutes on.
        synchronized (ageNextCheck) {
            Calendar now = Calendar.getInstance();
            if (! now.after(ageNextCheck))
                return;
            ageNextCheck = now;
            ageNextCheck.add(Calendar.MINUTE, 10);
        }

        // Jobs completed before now minus MaxJobAge minutes qualify; MaxJobAge 1440, for example,
        // takes jobs that completed more than a day ago.
        Calendar threshhold = Calendar.getInstance();
        threshhold.add(Calendar.MINUTE, -MaxJobAge);

        int count = 0;
        // Walks a copy, because purgeJob removes entries from the live queue.
        HashMap<Integer, JobInput> inputJobs = new HashMap<Integer, JobInput>(inputQueue);
        for (JobInput anInputJob : inputJobs.values()) {
            if (anInputJob.getCompletedTimestamp() != null && anInputJob.getCompletedTimestamp().before(threshhold.getTime())) {
                // Only terminated, aborted or failed jobs are purged, together with their output;
                // jobs in other states are kept however old.
                if (anInputJob.isTerminated() || anInputJob.hasAborted() || anInputJob.hasErrors()) {
                    JobOutput anOutputJob = outputQueue.get(anInputJob.getJobId());
                    purgeJob(anInputJob, anOutputJob);
                    count++;
                    log(true, "HCI169I", anInputJob.getJobId(), anInputJob.getJobName());
                    anInputJob.nowRemoved();
					if (anOutputJob != null)
                        anOutputJob.nowRemoved();
                }
            }
        }

        // Any purge triggers a full save, which closes and reopens the store.
        if (count > 0) {
            // bumped some jobs, save state
            SaveAll();
        }
    }

	/**
	 * Quiesces every current initiator and records the state in the configuration and in
	 * IsQuiesced, which startInitiator applies to later initiators.
	 */
	public static void quiesceSystem() {

		for (Initiator anInitiator : runningInitiators.values()) {
			anInitiator.quiesce();
		}
		EBPConfig.setPropertyString("quiesced", "yes");
		IsQuiesced = true;
	}

	public static void activateSystem() {
		for (Initiator anInitiator : runningInitiators.values()) {
			anInitiator.activate();
		}
		EBPConfig.setPropertyString("quiesced", "no");
		IsQuiesced = false;
	}

	/**
	 * Empties the platform and reloads it from the store. It stops scheduling, cancels and purges
	 * every job and output, stops each initiator, and undefines every class and group. Remaining
	 * threads are then interrupted, resources released and access control torn down. Finally it
	 * restores from the store, restarts scheduling and the log buffer, and sets access control up
	 * again.
	 */
	public static void resetSystem() {

        Scheduler.pleaseStop();
		// Each loop walks a copy, because the calls it makes remove entries from the live maps.
		HashMap<Integer, JobInput> inputJobs = new HashMap<Integer, JobInput>(inputQueue);
		for (JobInput anInputJob : inputJobs.values()) {
			cancelJob(anInputJob);
			purgeJob(anInputJob, null);
			anInputJob.nowRemoved();
			anInputJob.save();
		}
		HashMap<Integer, JobOutput> outputJobs = new HashMap<Integer, JobOutput>(outputQueue);
		for (JobOutput anOutputJob : outputJobs.values()) {
			purgeJob(null, anOutputJob);
			anOutputJob.nowRemoved();
			anOutputJob.save();
		}
        // Each initiator is stopped by its own id with n=1, so exactly that one is taken.
        HashMap<Integer, Initiator> allInitiators = new HashMap<Integer, Initiator>(runningInitiators);
        for (Initiator anInitiator : allInitiators.values()) {
            ParmsDict initiatorAttributes = new ParmsDict();
            initiatorAttributes.put("class", anInitiator.getClassName());
            initiatorAttributes.put("n", "1");
            initiatorAttributes.put("initiator", "" + anInitiator.getInitiatorId());
            stopInitiator(initiatorAttributes);
            anInitiator.nowRemoved();
        }
        HashMap<String, JobClass> allJobClasses = new HashMap<String, JobClass>(definedJobClasses);
        for (JobClass aJobClass : allJobClasses.values()) {
            ParmsDict jobClassAttributes = new ParmsDict();
            jobClassAttributes.put("class", aJobClass.getClassName());
            undefineJobClass(jobClassAttributes);
            aJobClass.nowRemoved();
        }
		HashMap<String, JobGroup> allJobGroups = new HashMap<String, JobGroup>(definedJobGroups);
		for (JobGroup aJobGroup: allJobGroups.values()) {
			String name = aJobGroup.getJobGroupName();
			undefineJobGroup(name);
			aJobGroup.nowRemoved();
		}

        // interrupt the threads
		Enumeration<Integer> iter = runningThreads.keys();
		// Keys are collected first because entries are removed inside the loop; each thread gets
		// up to one second to end after the interrupt.
		ArrayList<Integer> array = new ArrayList<Integer>();
		while (iter.hasMoreElements()) {
			array.add((Integer)iter.nextElement());
		}
		for (Integer aThreadID: array) {
			Thread aThread = runningThreads.get(aThreadID);
			aThread.interrupt();
			try {
				aThread.join(1000);
			}
			catch (InterruptedException e) {
			}
			runningThreads.remove(aThreadID);
		}

        Resource.ReleaseAll();
        // stop the RAC
		if (OurRAC != null) {
			OurRAC.TearDown();
		}
		// Reloads whatever the store still holds and starts those initiators again.
		RestoreAll();
        Scheduler.startScheduling();

        EBP.logrestart();

		// OurRAC is kept after TearDown, so CheckRAC runs Setup on it again if it reports itself
		// off.
		CheckRAC();
	}

	private static void undefineJobGroup(String jobGroupName) {
		if (jobGroupName == null)
			return;
		JobGroup theJobGroup = definedJobGroups.get(jobGroupName);
		if (theJobGroup != null) {
			definedJobGroups.remove(jobGroupName);
			theJobGroup.nowRemoved();
		}
		return;
	}

    /**
	 * <p>Find job group by name
     */
	public synchronized static JobGroup findJobGroup(String jobGroupName) {
		// null here means Init has not run, or Destroy has; an unknown name also gives null.
		if (definedJobGroups == null ) {
			return null;			//node not initialized
		}
		return definedJobGroups.get(jobGroupName);
	}

	/**
	 * Returns every queued job with exactly that name: an empty list when there is none, and null
	 * when the queue does not exist.
	 */
	public synchronized static LinkedList<JobInput> findJob(String jobName) {
		LinkedList<JobInput> list = new LinkedList<JobInput>();
		if (inputQueue == null) {
			return null;	//node not initialized
		}
		for (JobInput aJob : inputQueue.values()) {
			if (jobName.equals(aJob.getJobName())) {
				list.add(aJob);
			}
		}
		return list;
	}

	/**
	 * <p>Picks the earliest submitted ready job of the initiator's classes whose job name is not already running.
     */
    public synchronized static JobInput nextReadyToRunJob(Initiator forInitiator) {
		// Synchronized, and the chosen job is marked running before the lock is released.
		if (inputQueue == null)
			return null;

        JobInput foundJob = null;

        // Sort input queue on submission time
        List<JobInput> jobsSortedBySubmitTime = new ArrayList<JobInput>(inputQueue.values());
        // Sorts oldest submission first; the loops below rely on that order.
        Collections.sort(jobsSortedBySubmitTime, new Comparator<JobInput>() {
            @Override
            public int compare(JobInput ji1, JobInput ji2) {
                if (ji1.getSubmitTimestamp().after(ji2.getSubmitTimestamp()))
                    return 1;
                else if (ji1.getSubmitTimestamp().before(ji2.getSubmitTimestamp()))
                    return -1;
                else
                    return 0;
            }
        });

		// Classes are tried in the initiator's listed order, and the first class with an eligible
		// job wins even if another class holds an older one. For "A,B", a ready A job beats an
		// older B job.
		for (String aClass: forInitiator.getClassName().split(",")) {
			for (JobInput candidate: jobsSortedBySubmitTime) {
				// Jobs without a class or of another class are skipped, and so are jobs that are
				// not ready.
				if (candidate.getClassName().isEmpty() || ! aClass.equals(candidate.getClassName())) {
					continue;
				}
				if (! candidate.isReady()) {
					continue;
				}
				boolean sameJobNameIsRunning = false;
				// A job waits while another job of the same name is running, so jobs sharing a
				// name run one at a time.
				for (JobInput anotherJob: inputQueue.values()) {
					if (candidate == anotherJob)
						continue;
					else if (candidate.getJobName().equals(anotherJob.getJobName())) {
						if (anotherJob.isRunning()) {
							sameJobNameIsRunning = true;
							break;
						}
					}
				}
				if (sameJobNameIsRunning)
					continue;
                // The list is sorted, so the first candidate the execution engine accepts is kept;
                // later candidates are never older.
                if (foundJob == null || candidate.getSubmitTimestamp().before(foundJob.getSubmitTimestamp())) {
		            if (JobExecutionEngine.canThisRun(candidate))
                        foundJob = candidate;
                }
			}
			if (foundJob != null)
				break;
		}

        // give the caller what we have
        if (foundJob != null)
            foundJob.setRunning();

        // The returned job is already marked running; null means nothing can start now.
        return foundJob;
    }

    /**
	 * <p>Returns 0 when the job was submitted, else an error code.
     */
    public static int submitJob(InputStream jis, ParmsDict dict) {
        // Defaults to no groups from the caller and to UTF-8.
        return submitJob(jis, dict, null);
    }

	/**
	 * <p>Returns 0 when the job was submitted, else an error code.
	 */
	public static int submitJob(InputStream jis, ParmsDict dict, List<String> groups) {
		return submitJobWithCharset(jis, dict, groups, StandardCharsets.UTF_8);
	}

    /**
	 * <p>Returns 0 when the job was submitted, else an error code.
     */
	public static int submitJobWithCharset(InputStream jis, ParmsDict dict, Charset charset) {
		return submitJobWithCharset(jis, dict, null, charset);
	}

	/**
	 * <p>Returns 0 when the job was submitted, else an error code.
	 */
	public static int submitJobWithCharset(InputStream jis, ParmsDict dict, List<String> groups, Charset charset) {

		// dict will contain updated job class if there was one, and the job id
		JobInput newJob = new JobInput(jis, dict.get("type"), charset);

		// Return codes: 0 submitted, 201 unknown class, 202 class of another job type, 203 job
		// type mismatch with the deck, 204 no class for the job's type, 205 the job has errors,
		// 206 no class and no job type, 207 not authorised. dict receives "job" and "jobname" on
		// success, and details such as "jobtype", "message" or "SYSUID" on failure.
		JobClass theJobClass = null;

		// We retain the user who is submitting work
		String userName = dict.get(SYSUID);
		// Owner precedence: SYSUID in dict, then the owner named in the job deck, then the
		// parmlib.SYSUID property.
		if (userName == null) {
			userName = newJob.getOwnerUser();		// get the userid from the JCL file
			if (userName == null) {
				userName = EBPConfig.getPropertyString("parmlib.SYSUID");
				newJob.setOwnerUser(userName);
			}
		} else {
			newJob.setOwnerUser(userName);
		}
		// We query RAC for the groups of the submitting user
		if (groups == null && OurRAC != null) {
			// Groups passed by the caller are used as given. Otherwise, with access control
			// present, its groups for the user are used. Failing that, the deck's groups are used,
			// and failing those, a one-element list of parmlib.SYSGID when that property is not
			// empty.
			groups = OurRAC.GetGroupsForUser(userName);
			if (groups == null) {
				groups = newJob.getOwnerGroups();
				if (groups == null) {
					String tmp = EBPConfig.getPropertyString("parmlib.SYSGID");
					if (tmp != null && !tmp.isEmpty()) {
						List<String> lst = new ArrayList<String>();
						lst.add(tmp);
						newJob.setOwnerGroups(lst);
					}
				}
			} else {
				newJob.setOwnerGroups(groups);
			}
		} else {
			newJob.setOwnerGroups(groups);		// something from outside
		}

		// is the jobClassName known to us?
		String jobType = newJob.getJobType();
		// A class on the JOB card overrides any class in dict and is written back into dict; a
		// class from dict is used only when the deck names none.
		String jobClassName = newJob.getClassName();
		if (jobClassName == null || jobClassName.isEmpty()) {
			// no class in the job: use the class= parameter if present
			if (dict.get("class") != null && ! dict.get("class").isEmpty()) {
				jobClassName = dict.get("class");
				newJob.setClassName(jobClassName);
			}
		} else {
			// The class on the JOB card takes precedence
			dict.remove("class");
			dict.put("class", jobClassName);
		}

		if (jobClassName == null || jobClassName.isEmpty()) { // no class given: pick an appropriate one
			jobType = newJob.getJobType();
			if (jobType == null || jobType.isEmpty())
				return 206;
			// With no class named and a job time of zero or less, the first class of the job's
			// type in map order is taken. Otherwise the pick is the class with the smallest CPU
			// limit not below the job time, and limits of 86400 and above are excluded. For
			// example a time of 30 with classes limited to 10, 60 and 3600 picks the 60 one.
			Integer jobTime = newJob.getTime();
			Integer bestClassTime = 86400;

            // find the no-constraint class, or the smallest sufficient one
            for (JobClass jcObj: definedJobClasses.values()) {
                if (! jcObj.getJobType().equals(jobType))
                    continue;
                if (jobTime <= 0) {
                    theJobClass = jcObj;
                    break;
                }
                if (jobTime <= jcObj.getMaxCPUTime() && bestClassTime > jcObj.getMaxCPUTime()) {
                    theJobClass = jcObj;
                    bestClassTime = jcObj.getMaxCPUTime();
                }
            }
            // no class for this job type
            if (theJobClass == null) {
                dict.put("jobtype", jobType);
                return 204;
            }
            // and we make sure to update the jobClass information
            dict.put("class", theJobClass.getClassName());
            newJob.setClassName(theJobClass.getClassName());
            jobClassName = theJobClass.getClassName();

        } else {

            // is the jobClassName known to us?
            theJobClass = definedJobClasses.get(jobClassName.toUpperCase());
            // Looked up by the upper-cased name, matching how classes are stored.
            if (theJobClass == null) {
                return 201;
            }

			if (jobType != null && ! theJobClass.getJobType().equals(jobType)) {
                dict.put("jobtype", jobType);
				return 202;
            }
            if (jobType != null && ! newJob.getJobType().equals(jobType)) {
                dict.put("jobtype", jobType);
                dict.put("decktype", newJob.getJobType());
                return 203;
            }
        }

        // Is there RAC? and do they allow this user to use this job class?
        if (OurRAC != null && ! OurRAC.Authorize(userName, groups, 1, jobClassName, "submit")) {
			// The denied user id is returned for the error message.
			dict.put("SYSUID", userName);
            return 207;
        }

        // it may be erroneous
        if (newJob.hasErrors()) {
            // The deck's error text goes back in "message", together with the class.
            dict.put("class", theJobClass.getClassName());
            dict.put("message", newJob.badMessage());
            return 205;
        }
        // determine if the job should be held or released
		if ("yes".equalsIgnoreCase(dict.get("hold")) || newJob.getJobDisposition() == JobInput.Disposition.H ) {
            // Held when dict asks for it or the deck's disposition is H. Otherwise scan, copy, and
            // generate=jcl or xml set the message class to "_", "+", "-" or "=", checked in that
            // order.
            newJob.setHeld();
        } else {
			if ("yes".equalsIgnoreCase(dict.get("scan"))) {
				newJob.setJobMsgClass("_");
			} else if ("yes".equalsIgnoreCase(dict.get("copy"))) {
				newJob.setJobMsgClass("+");
			} else if ("jcl".equalsIgnoreCase(dict.get("generate"))) {
				newJob.setJobMsgClass("-");
			} else if ("xml".equalsIgnoreCase(dict.get("generate"))) {
				newJob.setJobMsgClass("=");
			} else if ("text".equalsIgnoreCase(dict.get("generate"))) {
            } else {
                // no op for the job status
            }
        }

        // Other submit parameters become symbolics of the job
        NameValue submitSymbolics = null;
        // Every other dict entry, including any the caller supplied such as "jobtype", becomes a
        // named symbolic of the job. They are chained in the map's iteration order.
        for (String aKey : dict.allKeys()) {
            if ("class".equals(aKey) || "hold".equals(aKey) || "deck".equals(aKey) 
            		|| "scan".equals(aKey) || "copy".equals(aKey) || "generate".equals(aKey)
            		|| "type".equals(aKey) || "message".equals(aKey)
            		|| SYSUID.equals(aKey) || SYSGID.equals(aKey)
            		)
            	continue;
            NameValue nv = new NameValue(aKey);
            if (dict.get(aKey) != null)
            	nv.stringValue = (String) (dict.get(aKey));
            else
            	nv.stringValue = "";
            if (submitSymbolics == null) {
                submitSymbolics = nv;
            } else {
            	submitSymbolics.append(nv);
            }
        }
        newJob.setSubmitParms(submitSymbolics);

        Integer jobIdInt = newJob.getJobId();
        String jobIdStr = "" + jobIdInt;
        // Queued before it is saved, under the id the job object holds.
        inputQueue.put(jobIdInt, newJob);
        newJob.save();

        // the console will see this as a return value
        dict.put("job", jobIdStr);
        dict.put("jobname", newJob.getJobName());

		// short random delay before waking up the initiators
		try {
			// A short random pause comes before the initiators are woken.
			Thread.sleep(getRandomDelay());
		} catch (InterruptedException e) {
		}

        // Wake up the initiators.
        wakeupInitiator(dict.get("class"));

        return 0;		// just submitted
    }

	/**
	 * ints(0, 22) draws 0 to 21, so the result is a multiple of 15 from 15 to 330, which
	 * Thread.sleep takes as milliseconds.
	 */
	public static int getRandomDelay() {
		Random random = new Random();
		return (random.ints(0, 22).findFirst().getAsInt() + 1) * 15;
	}

    /**
	 * <p>Returns <code>true</code> on failure.
     */
	public static synchronized boolean cancelJob(JobInput theJob) {
		   // Acts by the job's state. A running job held by an initiator goes to that initiator's
		   // pleaseCancel, and false returns at once. A running job that no initiator holds is
		   // only marked cancelled.
		   if (theJob.isRunning()) {
			   for (Initiator anInitiator : runningInitiators.values()) {
				   if (anInitiator.isRunning() && anInitiator.getCurrentJob() != null && anInitiator.getCurrentJob().equals(theJob.getJobId())) {
					   anInitiator.pleaseCancel();								// Cancel job when running
					   return false;
				   }
			   }
			   theJob.setCanceled();
		   } else if (theJob.isReady()) {
			   // A job that never ran gets a new output entry, so the execution engine can record
			   // the cancellation.
			   theJob.setCanceled();
               // reuse the job execution engine to clean up
               JobClass jobClass = definedJobClasses.get(theJob.getClassName());
               JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());
               outputQueue.put(theJob.getJobId(), jobOutput);
               JobExecutionEngine cancellingJob = new JobExecutionEngine(jobClass, theJob, jobOutput);
               cancellingJob.cancelWithoutRunning();
		   } else if (theJob.isSuspended()) {
			   // set canceled, and run cleanup
			   theJob.setCanceled();
			   // A suspended job keeps its existing output; after cleanup, its temporary spool
			   // directory JOB<id> is deleted.
			   JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			   JobOutput jobOutput = outputQueue.get(theJob.getJobId());
			   JobExecutionEngine cancellingJob = new JobExecutionEngine(jobClass, theJob, jobOutput);
			   cancellingJob.cancelSuspended();
			   // remove the job's temporary spool directory
			   String tempSpool = EBPConfig.getPropertyString( "tempspool" );
			   if (tempSpool == null)
				   tempSpool = "temp_spool";
               // A relative tempspool is placed under the home directory; a value starting with
               // '/' or with ':' as its second character is taken as is. For example "temp_spool"
               // and job 12345 give <home>/temp_spool/JOB12345.
               if (tempSpool.charAt(0) != '/' && tempSpool.charAt(1) != ':')
				   tempSpool = getHome() + File.separator +tempSpool;
			   tempSpool += File.separator + "JOB" + theJob.getJobId();
			   File tempSpoolDirectory = new File(tempSpool);
			   if (tempSpoolDirectory.exists() && tempSpoolDirectory.isDirectory()) {
				   rm_rf(tempSpoolDirectory);
			   }
		   } else if (theJob.hasAborted()) {
			   // Aborted and terminated jobs get a fresh output entry and a scan by the execution
			   // engine.
			   theJob.setAborted();
			   JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			   JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());
			   outputQueue.put(theJob.getJobId(), jobOutput);
			   JobExecutionEngine abortingJob = new JobExecutionEngine(jobClass, theJob, jobOutput);
			   abortingJob.abortWithScan();
		   } else if (theJob.isTerminated()) {
			  JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			  JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());
			  outputQueue.put(theJob.getJobId(), jobOutput);
			  JobExecutionEngine scanOnlyJob = new JobExecutionEngine(jobClass, theJob, jobOutput);
			  scanOnlyJob.abortWithScan();
		   } else if (theJob.isCanceled()) {
			   // terminal state, trivially 'success'
	      } else {
			   // Any other state cannot be cancelled and returns true.
			   return true;
	      }
	      return false;
	}

    /**
	 * <p>Returns <code>true</code> on failure.
     */
	public static synchronized boolean generateJob(JobInput theJob, boolean asJCL) {
		   // Only a ready job can be regenerated, and it receives a fresh output entry to hold the
		   // result.
		   if (theJob.isReady()) {
			   // reuse the job execution engine to regenerate a job
			   JobClass jobClass = definedJobClasses.get(theJob.getClassName());
			   JobOutput jobOutput = new JobOutput(theJob.getJobId(), theJob.getJobName(), theJob.getJobMsgClass());
			   outputQueue.put(theJob.getJobId(), jobOutput);
			   JobExecutionEngine regenAs = new JobExecutionEngine(jobClass, theJob, jobOutput);
			   regenAs.generate(asJCL);
	      } else {
			   return true;
	      }
	      return false;
	}

	/**
	 * <p>Returns <code>true</code> on failure.
	 */
	public synchronized static boolean purgeJob(int jobId) {
		return purgeJob(inputQueue.get(jobId), outputQueue.get(jobId));
	}

	/**
	 * The output goes first, even when the input is running or suspended; such an input is then
	 * left queued and false is still returned. Otherwise the input's datasets and entry go too,
	 * and the scheduler is told. The job id is freed only when an input was given.
	 */
	public synchronized static boolean purgeJob(JobInput theJobInput, JobOutput theJobOutput) {

		if (theJobOutput != null) {
			theJobOutput.cleanDatasets();
			outputQueue.remove(theJobOutput.getJobId());
			theJobOutput.nowRemoved();
		}

		if (theJobInput != null) {
			if (theJobInput.isRunning() || theJobInput.isSuspended()) {
				return false;
			}
			theJobInput.cleanDatasets();
			inputQueue.remove(theJobInput.getJobId());
			theJobInput.nowRemoved();
		}
		Scheduler.purge();
		if (theJobInput != null)
			releaseUniqueId(theJobInput.getJobId());

		return false;
	}

	/**
	 * <p>Returns <code>true</code> on failure.
	 */
	public static synchronized boolean checkpointJob(JobInput theJobInput) {
		   // A ready job is only held; a running one is marked checkpointed and its initiator
		   // asked to checkpoint. Returns true when the job is in another state or no initiator is
		   // running it.
		   if (theJobInput.isReady()) {
			   theJobInput.setHeld();
	      } else if (theJobInput.isRunning()) {
			   for (Initiator anInitiator : runningInitiators.values()) {
				   if (anInitiator.isRunning() && anInitiator.getCurrentJob() != null && anInitiator.getCurrentJob().equals(theJobInput.getJobId())) {
					   theJobInput.setCheckpointed();
					   anInitiator.pleaseCheckpoint();
					   return false;
				   }
			   }
			   return true;
	      } else {
			   return true;
	      }
	      return false;
	}

	/**
	 * <p>Queues a new copy of the job input queue element.
     */
	public static synchronized void createNewInstanceJob(JobInput jobInput) {
        // The copy is queued under its own id and set to queued.
        JobInput newCopyOfJob = jobInput.createNewJob();
        inputQueue.put(newCopyOfJob.getJobId(), newCopyOfJob);
        newCopyOfJob.setQueued();
    }

	/**
	 * <p>Returns <code>true</code> on failure.
     */
	public static synchronized boolean holdJob(JobInput theJobInput) {
		   // Holds the job in any state and never reports failure.
		   theJobInput.setHeld();
	      return false;
	}

	/**
	 * <p>Requeues a job; unless it is suspended, its output is discarded.
	 *
	 * <p>Returns <code>true</code> on failure.
     */
	public static synchronized boolean restartJob(JobInput theJobInput) {
		    // if not suspended, discard output
            if (! theJobInput.isSuspended()) {
                // Output is discarded unless the job is suspended, so a suspended job keeps the
                // output it already has; the job is requeued either way.
                JobOutput theJobOutput = outputQueue.get(theJobInput.getJobId());
                if (theJobOutput != null) {
                    theJobOutput.cleanDatasets();
                    outputQueue.remove(theJobOutput.getJobId());
                    theJobOutput.nowRemoved();
                }
            }
            theJobInput.setQueued();
			return false;
	}

    /**
	 * <p>Print state information in XML
     */
	public static void BackupState(PrintWriter pw) {
		JobOutput    oe;
		JobClass     ce;
		Initiator    ie;
		JobInput     je;
		JobGroup     ge;

		// Writes one element per object inside <state>, with the kinds in the order SaveAll uses
		// and each kind sorted by its natural order, so the same state gives the same output.
		pw.println("<state>");

        log(true, "HCI001D", "backing up all classes, jobs, initiators ...");

        // the different kinds are backed up one at a time, in order

		List<JobClass> sortedJobClassList = new ArrayList<JobClass>(definedJobClasses.values());
		Collections.sort(sortedJobClassList);
        for (JobClass ce2 : sortedJobClassList) {
            ce = (JobClass) ce2;
			pw.println("<jobclass>");
            pw.println(ce.repr());
			pw.println("</jobclass>");
		}

        List<Initiator> sortedInitiatorList = new ArrayList<Initiator>(runningInitiators.values());
        Collections.sort(sortedInitiatorList);
        for (Initiator ie2 : sortedInitiatorList) {
            ie = (Initiator) ie2;
			pw.println("<initiator>");
            pw.println(ie.repr());
			pw.println("</initiator>");
		}

		List<JobInput> sortedInputQueueList = new ArrayList<JobInput>(inputQueue.values());
		Collections.sort(sortedInputQueueList);
        for (JobInput je2 : sortedInputQueueList) {
            je = (JobInput) je2;
			pw.println("<jobinput>");
            pw.println(je.repr());
			pw.println("</jobinput>");
		}

		List<JobGroup> sortedJobGroupQueueList = new ArrayList<JobGroup>(definedJobGroups.values());
		Collections.sort(sortedJobGroupQueueList);
		for (JobGroup ge2 : sortedJobGroupQueueList) {
			ge = (JobGroup) ge2;
			pw.println("<jobgroup>");
			pw.println(ge.repr(false));
			pw.println("</jobgroup>");
		}

		List<JobOutput> sortedOutputQueueList = new ArrayList<JobOutput>(outputQueue.values());
		Collections.sort(sortedOutputQueueList);
        for (JobOutput oe2 : sortedOutputQueueList) {
            oe = (JobOutput) oe2;
			pw.println("<joboutput>");
            pw.println(oe.repr(""));
			pw.println("</joboutput>");
		}

		pw.println("</state>");
	}

	/**
	 * Prefix test: true when subject starts with any element.
	 */
	private static boolean isIn(String subject, String[] array) {

		for (String element : array) {
			if (subject.startsWith(element))
				return true;
		}
		return false;
	}

	/**
	 * @param values - the configuration items to query or set
	 * @param sysuid - userid performing the request
	 * @param sysgid - groups of the userid
	 *
	 * <p>An empty value queries the current value; the value "query" on a sub-key
	 * configuration returns all its sub-properties; other values are written if allowed.
	 *
	 * <p>Returns a value indicating if something changed.
	 */
	public static boolean RestoreConfig(ParmsDict values, String sysuid, String sysgid) {

		// Answers, and optionally changes, configuration entries named by the keys of values. With
		// no caller identity, writes are allowed; with one, only when sysgid contains ADMINROLE as
		// a substring, so "ops,EBP-admin" qualifies. Names in CONFIG.ReadOnlyConfigs are never
		// written.
		boolean somethingChanged = false;
		String configName, configValue, configHelp, configHelpValue;
		String subConfigName, subConfigValue;
		Set <String> allProps;
		boolean readWriteable = true;
		int subKeyIndex;		// inside the configuration name, keys can be nested with '.'
		boolean changeable;

        // if the caller provides an identity, write access requires ADMINROLE
        if (sysuid != null) {
        	readWriteable = sysgid != null && sysgid.contains(EBP.ADMINROLE);	
        }

		// allKeys is a snapshot, so values can be changed while looping.
		for (String aKey: values.allKeys()) {
		
			configName = aKey;
			configValue = values.get(configName);

			// if no value requested, go get current
			if (configValue.length() == 0) {

			// Any help text for the name, stored under name.help, is returned alongside.
			changeable = true;
			configHelp = configName + ".help";
			configHelpValue = EBPConfig.getPropertyString(configHelp);
			if (configHelpValue != null)
				values.put(configHelp, configHelpValue);

			// determine that the config value is writable
			for (int i = 0; i < CONFIG.ReadOnlyConfigs.length; i++) {
				if (configName.equals(CONFIG.ReadOnlyConfigs[i])) {
					// some internals must be handled specially
					if (configName.equals("ebpplexstatus"))
						configValue = EBPPlex.Status();
					else
						configValue = EBPConfig.getPropertyString(configName);
					changeable = false;
					break;

				}
			}

				if (readWriteable && changeable && ! configValue.equals(EBPConfig.getPropertyString(configName))){
					EBPConfig.setPropertyString(configName, configValue);
					somethingChanged = true;
				}
				continue;
			}

			// some configuration items act as group prefixes: return all properties under them
			if ("query".equals(configValue) && isIn(configName, CONFIG.SubKeyConfigs)) {
				// Returns each property whose full name starts with "ebp." plus the name and is
				// longer than that, with "ebp." stripped; "parmlib", for example, brings back the
				// "parmlib.X" entries. For parmlib groups, the caller's identity is added as
				// parmlib.SYSUID and parmlib.SYSGID.
				allProps = EBPConfig.getPropertyNames();
		    	for (String aString: allProps) {
		    		if (aString.length() > configName.length()+4 && aString.startsWith("ebp." + configName)) {
		    			subConfigName = aString.substring(4);
		    			subConfigValue = EBPConfig.getPropertyString(subConfigName);
		    			values.put(subConfigName, subConfigValue);
					}
		    	}
				if (configName.startsWith("parmlib.")) {
					if (sysuid != null) {
						values.put("parmlib.SYSUID", sysuid);
					}
					if (sysgid != null) {
						values.put("parmlib.SYSGID", sysgid);
					}
				}
			} else {

				// a scalar value
				changeable = true;
				// Help comes from the part before the first dot, so "datalib.1" looks up
				// "datalib.help".
				subKeyIndex = configName.indexOf('.');
				if (subKeyIndex > 0)
					configHelp = configName.substring(0, subKeyIndex); 
				else
					configHelp = configName;
				// check for the help text first
				configHelp = configHelp + ".help";
				configHelpValue = EBPConfig.getPropertyString(configHelp);

				// determine that the config value is writable
				for (int i = 0; i < CONFIG.ReadOnlyConfigs.length; i++) {
					if (configName.equals(CONFIG.ReadOnlyConfigs[i])) {
						// some internals must be handled specially
						if (configName.equals("ebpplexstatus"))
							configValue = EBPPlex.Status();
						else
							configValue = EBPConfig.getPropertyString(configName);
						changeable = false;
						break;

					}
				}

		        // The entry is replaced by the current value for read-only names and by the given
		        // value, untrimmed, otherwise. The trimmed value is what gets compared and
		        // written.
		        values.remove(configName);

				values.put(configName, configValue);
				if (configHelpValue != null && configHelpValue.length() > 0)
					values.put(configHelp, configHelpValue);

				configValue = configValue.trim();
	 			
				if (readWriteable && changeable && ! configValue.equals(EBPConfig.getPropertyString(configName))){
					EBPConfig.setPropertyString(configName, configValue);
					somethingChanged = true;
				}
			}
			}
		return somethingChanged;
	}

	/**
	 * <p>Restore EBP state from an XML file.
	 *
	 * <p>Returns <code>int</code> the number of objects read.
     */
	public static int RestoreState(BufferedReader br) {
        // Reads objects from br instead of the store. Unlike RestoreAll, it skips records marked
        // removed without touching the maps, and it keeps input jobs whether or not they finished.
        // It returns the number of records read, removed ones included.
        JobOutput  joObj = null;
        JobClass   jcObj = null;
        Initiator  initObj = null;
        JobInput   jiObj = null;
		JobGroup   jgObj = null;
        Object     obj = null;
		int count = 0;

	        log(true, "HCI001D", "restoring all classes, jobs, initiators ...");

	        EBPPersistent.ReInit();
	        while ((obj  = EBPPersistent.restore(br)) != null) {
	            count++;
	            if (obj instanceof JobClass) {
	                jcObj = (JobClass) obj;
	                if (! jcObj.isRemoved()) {
	                    log(true, "HCI001D", "restoring a JobClass " + "'" + jcObj.getClassName() + "'");
	                    definedJobClasses.remove(jcObj.getClassName());
	                    if (! jcObj.isRemoved()) {
	                        definedJobClasses.put(jcObj.getClassName(), jcObj);
	                        log(true, "HCI001D", "restoring a JobClass " + "'" + jcObj.getClassName() + "'");
	                    } else {
	                        log(true, "HCI001D", "forgetting a JobClass " + "'" + jcObj.getClassName() + "'");
	                    }
	                }
	            } else if (obj instanceof Initiator) {
	                initObj = (Initiator) obj;
	                if (! initObj.isRemoved()) {
                        runningInitiators.remove(initObj.getInitiatorId());
                        if (! initObj.isRemoved()) {
                            reuseUniqueId(initObj.getInitiatorId());
                            runningInitiators.put(initObj.getInitiatorId(), initObj);
                            log(true, "HCI001D", "restoring an Initiator " + "'" + initObj.getInitiatorId() + "'");
                        } else {
                            log(true, "HCI001D", "forgetting an Initiator " + "'" + initObj.getInitiatorId() + "'");
	                    }
	                }
	            } else if (obj instanceof JobInput) {
	                jiObj = (JobInput) obj;
	                if (! jiObj.isRemoved()) {
	                    File jobDatasetFile = new File(jiObj.getJobDatasetPath());
                        inputQueue.remove(jiObj.getJobId());		//Out of precaution
	                    if (jobDatasetFile.exists()) {
                            if (! jiObj.isRemoved()) {
                                inputQueue.put(jiObj.getJobId(), jiObj);
                                reuseUniqueId(jiObj.getJobId());
                                log(true, "HCI001D", "restoring a JobInput " + "'" + jiObj.getJobId() + "'");
                            } else {
                                log(true, "HCI001D", "forgetting a JobInput " + "'" + jiObj.getJobId() + "'");
	                        }
	                    } else {
	                        log(true, "HCI001D", "not restoring JobInput " + "'" + jiObj.getJobId() + "'" + " -- input queue dataset '" + jiObj.getJobDataset() + "' not found");
	                    }
	                }
				} else if (obj instanceof JobGroup) {
					jgObj = (JobGroup) obj;
					if (!jgObj.isRemoved()) {
						definedJobGroups.remove(jgObj.getJobGroupName());
						if (! jgObj.isRemoved()) {
							definedJobGroups.put(jgObj.getJobGroupName(), jgObj);
                            reuseUniqueId(jgObj.getJobGroupId());
                            log(true, "HCI001D", "restoring a JobGroup " + "'" + jgObj.getJobGroupName() + "'");
						} else {
							log(true, "HCI001D", "forgetting a JobGroup " + "'" + jgObj.getJobGroupName() + "'");
						}
					}
	            } else if (obj instanceof JobOutput) {
	                joObj = (JobOutput) obj;
	                if (! joObj.isRemoved()) {
	                    String[] allDatasets = joObj.getMsgDatasetPaths();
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
                        outputQueue.remove(joObj.getJobId());		//Out of precaution
                        if (allExist) {
                            if (! joObj.isRemoved()) {
	                            outputQueue.put(joObj.getJobId(), joObj);
                                reuseUniqueId(joObj.getJobId());
                                log(true, "HCI001D", "restoring a JobOutput " + "'" + joObj.getJobId() + "'");
	                        } else {
	                            log(true, "HCI001D", "forgetting a JobOutput " + "'" + joObj.getJobId() + "'");
                            }
    	                } else {
	                        log(true, "HCI001D", "not restoring JobOutput " + "'" + joObj.getJobId() + "'" + " -- output queue dataset '" + oqds + "' not found");
        	            }
                	}
	            }
	        }

			for (JobInput je : inputQueue.values()) {
	            if (je.isRunning()) {
	                je.setQueued();
	                log(true, "HCI001D", "requeuing a JobInput '" + je.getJobId() + "' that was previously running");
	            }
	        } 
	        log(true, "HCI001D", "... finished");

        // As in RestoreAll, the restored objects are saved into the store as it stands and their
        // initiators started.
        SaveAll(true);

        // Start up the restored initiators
        for (Initiator init2Obj: runningInitiators.values()) {
            Thread th = new Thread(init2Obj);
            runningThreads.put(init2Obj.getInitiatorId(), th);
            th.start();
        }

		return count;
	}

	/**
	 * Exact lookup; classes are stored under upper-case names.
	 */
	public static JobClass getJobClass(String jc) {

		return (JobClass)definedJobClasses.get(jc);
	}

	/**
	 * Returns a new list in map order, so callers may change it.
	 */
	public static Collection<JobClass> getAllJobClasses() {
		if (definedJobClasses == null || definedJobClasses.isEmpty())
			return Collections.emptyList();
		List<JobClass> sortedJobClassList = new ArrayList<JobClass>(definedJobClasses.values());
		return sortedJobClassList;
	}



	// Expands $HOME and environment variables and splits the result on the path separator;
	// paths of the other platform's form give an empty array
	public static String[] replaceEnv(String name) {

		// Expands $HOME, ${NAME} and $NAME in a path list and splits the result on the platform's
		// path separator. A Windows drive path on a ':' system, or a path starting with '/' on a
		// ';' system, returns an empty array.
		int start, end;
		char ch;
		int max = name.length();
		String oneValue, value = "";
		String[] array;
		if ((File.pathSeparatorChar == ':' &&
			 max > 3 && name.charAt(1) == ':' && name.charAt(2) == '\\' &&
			 (ch = name.toUpperCase().charAt(0)) >= 'A' && ch <= 'Z') ||
			(File.pathSeparatorChar == ';' &&
			 max > 1 && name.charAt(0) == '/')) {
			
			return new String[0];
		}
		
		// replace all $ environment variables and $HOME with appropriate values
		for (start = 0; start < max; ) {
			if (name.charAt(start) == '$') {
				// $HOME is tested before the general form, so "$HOMEDIR" becomes the home
				// directory followed by "DIR".
				if (max >= start + 5 && name.substring(start, start+5).equals("$HOME")) {
					value += getHome();
					start += 5;
				} else if (start + 1 < max && name.charAt(start + 1) == '{') {
					// "${VARIABLE}" form
					start += 2;
					end = start + name.substring(start).indexOf('}');
					oneValue = System.getenv(name.substring(start, end));
					if (oneValue != null && ! oneValue.isEmpty())
						value += oneValue;
					start = end + 1;
				} else {
					start++;
					// $NAME runs over letters, digits and underscores; an unset or empty variable
					// adds nothing.
					for (end = start; end < max && 	(name.charAt(end) == '_' ||
														(name.charAt(end) >= 'a' && name.charAt(end) <= 'z') ||
														(name.charAt(end) >= 'A' && name.charAt(end) <= 'Z') ||
														(name.charAt(end) >= '0' && name.charAt(end) <= '9')) ;
						 end++)
						;
					oneValue = System.getenv(name.substring(start, end));
					if (oneValue != null && ! oneValue.isEmpty())
						value += oneValue;
					start = end;
				}
			} else {
				value += name.substring(start, start+1);
				start++;
			}
		}
		
		// One empty leading and one empty trailing part are dropped. On a ':' system,
		// "$HOME/lib:${X}" with X unset becomes "<home>/lib:" and then ["<home>/lib"].
		if (value.contains(File.pathSeparator) ) {

			array = value.split(File.pathSeparator);
			
			// a leading or trailing separator gives an empty entry: drop it
			if (array[0] == null || array[0].isEmpty() ) {
				String[] array2 = new String[array.length - 1];
				for (int i = 1; i < array.length; i++)
					array2[i-1] = array[i];
				array = array2;
			}
			if (array[array.length-1] == null || array[array.length-1].isEmpty() ) {
				String[] array2 = new String[array.length - 1];
				for (int i = 0; i < array.length - 1; i++)
					array2[i] = array[i];
				array = array2;
			}
		} else {
			array = new String[1];
			array[0] = value;
		}
		return array;
	}

	// Joins and forgets threads that have finished
	public synchronized static void reapThreads() {

		// Keys are copied first because finished entries are removed while looping; join on a dead
		// thread returns at once.
		Enumeration<Integer> iter = (Enumeration<Integer>) runningThreads.keys();
		ArrayList<Integer> array = new ArrayList<Integer>();
		while (iter.hasMoreElements()) {
			array.add(iter.nextElement());
		}
		for (Integer aJobId: array) {
			Thread aThread = runningThreads.get(aJobId);
			if (! aThread.isAlive()) {
				try {
					aThread.join();
				}
				catch (InterruptedException e) {
				}
				runningThreads.remove(aJobId);
			}
		}
	}

	
	// Random id in 10001..99998; after ten collisions an id in use is returned
	public static Integer acquireUniqueId() {
		// 10001 + nextInt(89998) gives ids from 10001 to 99998. A taken id is drawn again up to
		// ten more times; if all eleven draws collide, the last one is returned even though it is
		// in use.
		Integer id;
		int forceReuseAfter = 10;
		do {
			id = new Integer(10001 + Generator.nextInt(89998));
		} while (!UniqueIDs.add(id) && forceReuseAfter-- > 0);
		return id;
	}

	/**
	 * Marks an id from storage as taken; adding it twice has no effect.
	 */
	public static void reuseUniqueId(Integer id) {
		UniqueIDs.add(id);
	}

	public static void releaseUniqueId(Integer id) {
		UniqueIDs.remove(id);
	}

    /**
	 * <p>Shortens a message: drops tokens starting with '$', "JOB", "AT", five-digit
	 * numbers, times and dates, and escapes the rest for HTML.
     */
	public static String shorten(String inMsg) {
		// Tokens split on runs of spaces are dropped or escaped and rejoined with single spaces.
		// For example "$HASP JOB 12345 AT 10:00:00 done <ok>" becomes "done &lt;ok&gt;".
		String outMsg = "";
		String[] tokens = inMsg.split(" +");

		for (String oneToken: tokens) {
			if (oneToken == null || oneToken.isEmpty() || oneToken.charAt(0) == '$' || oneToken.equals("JOB") || oneToken.equals("AT") ||
				oneToken.matches("[0-9]{5}") || oneToken.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}") || oneToken.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"))
				continue;
			outMsg += oneToken.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + ' ';
		}
		// Removes the final trailing space.
		if (! outMsg.isEmpty())
			outMsg = outMsg.substring(0,outMsg.length()-1);
		return outMsg;
	}

	/**
	 * Puts the delimiter between elements only, so ["a","b","c"] with "," gives "a,b,c".
	 */
	public static String join(String[] s, String delimiter) {
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i < s.length; i++) {
	        builder.append(s[i]);
	        if (i + 1 != s.length) {
	            builder.append(delimiter);
	        }
	    }
	    return builder.toString();
	}
	public static String join(LinkedList<String> sl, String delimiter) {
	    StringBuilder builder = new StringBuilder();
	    Iterator<String> sli = sl.iterator();
	    while (sli.hasNext()) {
	    	String s = sli.next();
	        builder.append(s);
	        if (sli.hasNext()) {
	            builder.append(delimiter);
	        }
	    }
	    return builder.toString();
	}

	/**
	 * Wraps every element, so ["a","b"] with "<" and ">" gives "<a><b>"; null gives "".
	 */
	public static String join(String[] s, String prelimiter, String suflimiter) {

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

    /**
	 * <p>Deletes a file or a directory tree.
     */
	public static void rm_rf(File ford) {

        // Deletes children before their directory, so the directory is empty when its own delete
        // runs; failed deletes are not reported.
        if (ford.isDirectory()) {
            for (File child: ford.listFiles()) {
				rm_rf(child);
			}
        }
        ford.delete();
    }

	// Splits a command line on blanks outside quotes and expands '*' and '+' wildcards in file names
	public static String[] shellFileExpand(String cmd, String cwd) {
		// Splits cmd into arguments and expands wildcard file names against the given directory or
		// cwd, keeping an argument as it is when nothing matches.
		int pos, expandcnt;
		String dir, base;
		LinkedList<String> cmdarglist = new LinkedList<String>();
  	
		// Splits at blanks followed by an even number of single quotes up to the end, which are
		// the blanks outside quoted text; the quotes stay in the arguments.
		for (String acmdarg: cmd.split(" (?=([^']*'[^']*')*[^']*$)")) {
			pos = acmdarg.lastIndexOf(File.separatorChar);
			if (pos < 0) {
				dir = cwd;
				base = acmdarg;
			} else {
				dir = acmdarg.substring(0, pos);
				// A relative directory part is placed under cwd; one starting with the separator,
				// or with ':' as its second character, is used as is.
				if (dir.length() > 1 && dir.charAt(0) != File.separatorChar && dir.charAt(1) != ':') {
					dir = cwd + File.separator + dir;
				}
				base = acmdarg.substring(pos + 1);
			}
			if (dir.contains("*") || dir.contains("+")) {
				log(true, "HCI001E", "Implementation restriction:  wildcards not allowed in directory: "+acmdarg);
			}
			// Left unexpanded: arguments without *, + or ?, those whose file part is one character
			// or less, and those starting or ending with a single quote.
			if (!base.contains("*") && !base.contains("+") && !base.contains("?")
				|| base.length() <= 1 || base.charAt(0) == '\'' || base.charAt(base.length()-1) == '\'') {
				cmdarglist.add(acmdarg);
				continue;
			}
			// Dots are escaped and * and + become .* and .+, so "*.txt" matches "a.txt" but not
			// "atxt".
			String basePat = base.replace(".", "\\.").replace("*", ".*").replace("+", ".+");
			File dirFile = new File(dir);
			expandcnt = 0;
        
			try {
				for (String aFile: dirFile.list()) {
					if (aFile.matches(basePat)) {
						if (dir == cwd) {
							cmdarglist.add(aFile);
						} else {
							cmdarglist.add(dir + File.separator + aFile);
						}
						expandcnt++;
					}
				}
			} catch (SecurityException se) {}
        
			if (expandcnt == 0) {
				cmdarglist.add(acmdarg);
			}
		}

		String[] retarr = new String[1];
		retarr = cmdarglist.toArray(retarr);
		return retarr;
	} 

}
