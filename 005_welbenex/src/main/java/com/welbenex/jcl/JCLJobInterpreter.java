/*
 * Interprets a parsed JCL job in two phases on top of the JobInterpreter base class. scan lists
 * the JCL cards in the job's MSG stream, masking PASSWORD values, and interleaves the recorded
 * diagnostics, filtered by the job's message level. It returns true when the job cannot run.
 * analyze then prints job, step and DD attributes, checks JCS ifthen/goto targets, adjusts DD
 * dispositions and DSNs, and settles the job class. analyze writes to msgPrintStream, which scan
 * opens, so scan must run first. Library paths, java and debug settings, parm limits, symbol
 * tables and the FAQS service are static, loaded by reloadConfig and shared by every instance.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.FAQS;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Each instance holds one job's symbols, cards and return-code state, while configuration lives in
 * static fields that any reloadConfig call replaces for all instances.
 */
public class JCLJobInterpreter extends JobInterpreter {

    public static final Logger logger = LoggerFactory.getLogger(JCLJobInterpreter.class);

    // cached values from EBPConfig
    private static String javacommand;
    /**
     * Null means debugging is off: reloadConfig maps both a missing property and the value "off"
     * to null.
     */
    private static String javadebugport;
    public enum ProcCheckStatus {EXPANDED, MISSING, MISSINGKEEPGOING};
    private static Vector<Integer> javaDebugPortsInUse = new Vector<>();
    private static String  javadebugsuspend;
    private static String  javadebugjobstep;
    private static final String PARMLIBPROPERTY = "ebp.parmlib.";
    private static final String PGMALIASPROPERTY = "ebp.alias.";
    /**
     * Always kept between 1 and 256 by reloadConfig; 256 is used when the property is missing or
     * not a number.
     */
    private static int parmcount = 256;
    /**
     * Changed only when the parmempty property exists, so without it the earlier value stays
     * across reloads.
     */
    private static boolean parmempty = true;
    private static String[] SystemLib = null;
    private static String[] SystemPackages = null;
    public static String[] JCLLib = null;
    public static String[] DataLib = null;
    public static String[] ClassLib = null;
    public static String TempSpoolDir = null;
    private static NameValue systemSymbols = null;
    private static NameValue pgmAliases = null;
    private static Integer stepDebugPort = null;
    public boolean hasJobAbended;
    public String abendValue = "";
    private boolean keepGoing;
    /**
     * Starts at -4; scan sets it to 32 whenever it reports the job as not runnable.
     */
    private int highestJobRC;
    private Status execStatus;
    public LinkedList<String> jclCards;
    public ConcurrentHashMap<String, ProcCard> catalogedProcedures;

    private enum Status {
        BEFORE,
        DURING,
        AFTER;
    }

    private NameValue jobSymbols = null;
    private StepCard stepInProcess = null;

    private static FAQS faqsService;

    protected static ArrayList<String> sortinConcatDDList = new ArrayList<>();

    /**
     * Accepts a directory entry whose name, ignoring case, equals the program name alone or with
     * one of the listed extensions.
     */
    public static class PGMFilenameFilter implements FilenameFilter {
        private static String[] PGMextensions = {"", ".exe", ".jar", ".class", ".dat", ".bat", ".sh", ".py"};

        private String check1;
        private String check2;

        /**
         * Example: "MY_PGM" checks both "MY_PGM" and "MYPGM"; "MY-PGM" checks only "MY_PGM";
         * "A_B-C" takes the underscore branch and checks "A_B-C" and "AB-C", leaving the dash
         * untouched.
         */
        public PGMFilenameFilter(String check1) {
            if (check1.indexOf('_') >= 0) {
                this.check1 = check1;
                this.check2 = check1.replaceAll("_", "");
            } else if (check1.indexOf('-') >= 0) {
                this.check1 = check1.replaceAll("-", "_");
                this.check2 = null;
            } else {
                this.check1 = check1;
                this.check2 = null;
            }
        }

        /**
         * The directory is ignored. With check1 "PAYROLL", "payroll.jar" and "PAYROLL" match, but
         * "PAYROLL.txt" does not, because ".txt" is not a listed extension.
         */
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

    private JCLDefaultDDCardsEnhancer defaultDDCardEnhancer = new JCLDefaultDDCardsEnhancer();

    /**
     * find() is used, so the pair can appear anywhere in the override value; "(1, 2)" yields group
     * 1 = "1" and group 2 = "2".
     */
    private static final Pattern msgClassOverride = Pattern.compile("([0-4])\\s*,\\s*([0-4])");

    private static final Map<String, String> STANDARD_ASSIGN_STATEMENT_MAP = new HashMap<>();
    private static final String SYSTEM_ENV_FILE = "SYSTEMENVFILE";
    private static ArrayList<String> systemDDList;
    /**
     * Matches "//SYSIN", whitespace, "DD", exactly one whitespace character, then "*".
     */
    private static final Pattern JCL_SYSIN_PATTERN;

    static {
        STANDARD_ASSIGN_STATEMENT_MAP.put("SYSOUT", "// ASSGN SYSOUT,PRINTER " + System.lineSeparator());
        STANDARD_ASSIGN_STATEMENT_MAP.put("SYSERR", "// ASSGN SYSERR,PRINTER " + System.lineSeparator());
        systemDDList = new ArrayList<>(Arrays.asList(new String[]{"SYSOUT", "SYSUDUMP", "SYSTSPRT", "SYSPRINT",
                "SYSERR", "SYSIN", "SYSUT1", "SYSUT2", "SYSABOUT", "SYSDBOUT", "SORTMSG", "SYSABEND"}));
        JCL_SYSIN_PATTERN = Pattern.compile("\\/\\/SYSIN\\s+DD\\s\\*");
    }

    /**
     * Has no working directory, input or output, and leaves keepGoing false. It builds the shared
     * system symbols and program aliases only if they are still null, and starts jobSymbols from a
     * duplicate of the system symbols.
     */
    public JCLJobInterpreter() {
        super(null, null, null);
        exitValue = null;
        keepGoing = false;
        highestJobRC = -4;
        execStatus = Status.BEFORE;
        this.jclCards = new LinkedList<>();
        this.catalogedProcedures = new ConcurrentHashMap<>();

        setDialect(Dialects.ZOS);

        if (systemSymbols == null) {
            systemSymbols = InitSymbols();
        }

        this.jobSymbols = null;
        if (systemSymbols != null) {
            this.jobSymbols = systemSymbols.duplicate();
        }
        if (pgmAliases == null) {
            pgmAliases = ReInitSymbols(null, PGMALIASPROPERTY);
        }
    }

    /**
     * Create a new JobInterpreter environment
     */
    public JCLJobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput) {
        // Loads configuration when any of SystemLib, JCLLib or ClassLib is still null. jclCards
        // stays null here until scan assigns it.
        super(workingdirectory, jobinput, joboutput);
        exitValue = null;
        highestJobRC = -4;
        execStatus = Status.BEFORE;

        setDialect(Dialects.ZOS);

        // load configuration on first use
        if (SystemLib == null || JCLLib == null || ClassLib == null) {
            reloadConfig();
        }

        this.jobSymbols = null;
        if (systemSymbols != null) {
            this.jobSymbols = systemSymbols.duplicate();
        }
        // Submit parameters are appended after the system symbols. With no system symbols, they
        // alone form the job symbols.
        if (jobinput.getSubmitParms() != null) {
            if (this.jobSymbols != null)
                this.jobSymbols.append(jobinput.getSubmitParms().duplicate());
            else
                this.jobSymbols = jobinput.getSubmitParms().duplicate();
        }
        keepGoing = true;
    }

    /**
     * static method to reload configuration options
     */

    public static void reloadConfig() {

        // Every setting below is static, so a reload changes behaviour for all interpreters. Empty
        // library lists only log a warning and do not stop the load.
        SystemLib = Utils.SystemLib(null);

        if (SystemLib.length == 0)
            EBP.log(true,"HCI827W");

        SystemPackages = Utils.SystemPackages();

        ClassLib = Utils.ClassLib(null);

        if (ClassLib.length == 0)
            EBP.log(true,"HCI829W");


        DataLib = Utils.DataLib(true);

        if (DataLib.length == 0) {
            EBP.log(true,"HCI824W");
        }

        // replaceEnv returns an array, and only its first element is used.
        TempSpoolDir = EBP.replaceEnv(EBPConfig.getPropertyString("tempspool"))[0];
        String tsd;
        // A null tempspool setting skips both path checks. An absolute Unix path or a
        // drive-letter path is used as is, and anything else is resolved under the EBP home.
        if (TempSpoolDir != null && (TempSpoolDir.length() > 1 && TempSpoolDir.charAt(0) == '/' || TempSpoolDir.length() > 2 && TempSpoolDir.charAt(1) == ':')) {
            // Examples: "/var/spool" and "C:\spool" are kept as given; "spool" becomes the EBP
            // home plus the separator plus "spool". A bare "/" has length 1 and is also prefixed.
            tsd = TempSpoolDir;
        }
        else {
            tsd = EBP.getHome() + File.separator + TempSpoolDir;
        }
        File t = new File(tsd);
        // A missing or read-only directory is reported, but loading carries on.
        if (!t.exists() || !t.canWrite()) {
            EBP.log(true,"HCI826W");
            logger.error("tempSpoolDir is set to " + t.getAbsolutePath());
        }

        JCLLib = Utils.JCLLib(null);
        if (JCLLib.length == 0) {
            EBP.log(true,"HCI828W");
        }

        javacommand = EBPConfig.getPropertyString("javacommand");
        if (javacommand == null) {
            javacommand = "java";
        }
        javadebugport = EBPConfig.getPropertyString("javadebugport");
        if (javadebugport == null || "off".equals(javadebugport)) {
            javadebugport = null;
        }
        javadebugsuspend = EBPConfig.getPropertyString("javadebugsuspend");
        if (javadebugsuspend == null) {
            javadebugsuspend = "no";
        }
        javadebugjobstep = EBPConfig.getPropertyString("javadebugjobstep");
        if (javadebugjobstep == null) {
            javadebugjobstep = "";
        }
        // The start command is cleared when the file is missing or unreadable, or when any
        // exception occurs. A file that is not executable gets read and execute for owner, group
        // and others. setPosixFilePermissions replaces the whole permission set, so write bits are
        // not kept.
        ebpstartcommand = EBPConfig.getPropertyString("ebpstartcommand");
        if (ebpstartcommand == null)
            ebpstartcommand = "";
        else if (!ebpstartcommand.isEmpty()){
            File f = new File(ebpstartcommand);
            try {
                if (!f.exists() || !f.canRead()) {
                    ebpstartcommand = "";
                } else {
                    if (!f.canExecute()) {
                        Set<PosixFilePermission> perms=new HashSet<>();
                        //add owners permission
                        perms.add(PosixFilePermission.OWNER_READ);
                        perms.add(PosixFilePermission.OWNER_EXECUTE);
                        //add group permissions
                        perms.add(PosixFilePermission.GROUP_READ);
                        perms.add(PosixFilePermission.GROUP_EXECUTE);
                        //add others permissions
                        perms.add(PosixFilePermission.OTHERS_READ);
                        perms.add(PosixFilePermission.OTHERS_EXECUTE);

                        Files.setPosixFilePermissions(f.toPath(),perms);
                    }
                }
            }
            catch (Exception e) {
                ebpstartcommand = "";
            }

        }
        // Examples: "0" gives 1, "500" gives 256, and "abc" fails parsing and gives 256.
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
        if (EBPConfig.getPropertyString("parmempty") != null) {
            parmempty = EBPConfig.getPropertyString("parmempty").equalsIgnoreCase("yes");
        }

        // The first call builds the system symbols with InitSymbols, and later calls refresh the
        // existing table from the parmlib properties. Aliases are always rebuilt from null.
        systemSymbols = systemSymbols == null ? InitSymbols() : ReInitSymbols(systemSymbols, PARMLIBPROPERTY);
        pgmAliases = ReInitSymbols(null, PGMALIASPROPERTY);
        // With FAQS enabled, the class name must be non-blank and is created through its
        // no-argument constructor. A blank name or a failed load throws IllegalStateException out
        // of reloadConfig, and so out of the constructor that called it.
        if (EBPConfig.isFAQSEnabled()) {
            String faqsImpl = EBPConfig.getFAQSImpl();
            try {
                if (faqsImpl == null || "".equals(faqsImpl.trim())) {
                    String msg = "FAQS is enabled in the configuration but no FAQS implementation class is specified.";
                    logger.error(msg);
                    throw new IllegalStateException(msg);
                }
                faqsService = (FAQS) Class.forName(faqsImpl).newInstance();
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                String msg = "Could not create instance of the specified FAQSImpl class: " + faqsImpl;
                logger.error(msg, e);
                throw new IllegalStateException(msg, e);
            }
        }
    }

    /**
     * Returns the shared static array itself.
     */
    public static String[] getJCLLib() {
        return JCLLib;
    }

    /*
     *  super class method asks the job interpreter to conceptually submit the job
     *  This returns TRUE if the job(interpreter) is not in a runnable state
     */
    @SuppressWarnings("unchecked")
    public boolean scan() {
        // apply overrides and print contents of JCL Source File
        LinkedList<String> errorList = (LinkedList<String>) jobInput.recall(JobInput.Remembered.ERRORLIST);
        // The error list, cards and parse tree come from what the job input remembered at
        // submission.
        jclCards = (LinkedList<String>) jobInput.recall(JobInput.Remembered.CARD);
        JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);

        // Without cards or a parse tree, the job is marked not runnable with 32 before any MSG
        // stream is opened.
        if (this.jclCards == null || theJob == null) {
            highestJobRC = exitValue = 32;
            return true;
        }

        // An override such as "2,1" replaces both message levels on the job card before any
        // listing happens.
        String messageOverrideVal = EBPConfig.getMessageLevelOverride();

        if (messageOverrideVal != null && !messageOverrideVal.trim().isEmpty()) {
            Matcher messageOverrideMatcher = msgClassOverride.matcher(messageOverrideVal);
            if (messageOverrideMatcher.find()) {
                theJob.setJobMsgLevel(messageOverrideMatcher.group(1),messageOverrideMatcher.group(2));
            }
        }

        // Default DD cards are added before the consistency check, so the checker sees them too.
        defaultDDCardEnhancer.addDefaultDDCards(theJob);

        // analyze also logs to this stream.
        this.msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
        EBP.log(false, msgPrintStream,"HCI117I", jobInput.getJobType(),"START");
        emptyJob = theJob.jobSteps.isEmpty();

        // Checker findings are appended to the recorded parse errors and printed in the same pass.
        JCLConsistencyChecker jclConsistencyChecker = new JCLConsistencyChecker(theJob, jclCards.size());
        errorList.addAll(jclConsistencyChecker.check());

        int lineno = 1;
        int errors = 0;
        boolean info = true;
        ListIterator<String> iter = null;
        String errorMsg = null;
        String[] errorMsgParts = null;
        // Each entry has the form "line N:col:text". The column places the caret, and a ninth
        // character of E or S in the text marks an error rather than information.
        int errorMsgLineNo = 0;
        if (errorList != null) {
            iter = errorList.listIterator();
            if (iter.hasNext()) {
                errorMsg = iter.next();
                errorMsgParts = errorMsg.split(":");
                errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
                info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
                if (!info)
                    ++errors;
            } else
                errorMsgLineNo = 10000;  // fake out the loop so we don't print any messages
        }
        boolean seenEXEC = false;
        boolean withinPROC = false;
        for (String aLine : jclCards) {
            // Masks the value after PASSWORD: "PASSWORD=XYZ," becomes "PASSWORD=****," and
            // "PASSWORD=(XYZ)" becomes "PASSWORD=(****)".
            if (aLine.contains("PASSWORD")) {
                aLine = aLine.replaceAll("(PASSWORD=?['(]?)[^'),]*(['),]|$)", "$1****$2");
            }
            // seenEXEC turns on with the first EXEC card and stays on. withinPROC switches on at a
            // PROC card and off at the next PEND card.
            if (!seenEXEC && aLine.contains(" EXEC ")) {
                seenEXEC = true;
            }
            if (!withinPROC && aLine.contains(" PROC ")) {
                withinPROC = true;  
            }
            else if (withinPROC && aLine.contains(" PEND ")) {
                withinPROC = false;
            }

            boolean echoLine = false;
            // Level 0 echoes cards only up to and including the first EXEC card. Levels 1 and 3,
            // and any other value, echo every card.
            switch (theJob.jobMsglevel1) {
                case 0:
                    if (!seenEXEC)
                        echoLine = true;
                    break;
                case 3:
                case 1:
                    echoLine = true;
                    break;
                case 2:
                    // JCL statements only: skip comment cards and in-stream procedure contents
                    if ((!withinPROC) && !(aLine.startsWith("//*")) && (aLine.startsWith("//") || aLine.startsWith("/*")))
                        echoLine = true;
                    break;
                default:
                    echoLine = true;
                    break;
            }

            if (echoLine) {
                EBP.log(false, msgPrintStream,"HCI118I", aLine);
            }
            // Prints every pending diagnostic whose line is at or before the current card, so each
            // message follows the card it refers to.
            while (errorMsgLineNo <= lineno) {
                boolean echoMsg = false;
                switch (theJob.jobMsglevel1) {
                    case 0:
                        // At level 0, only messages whose text starts with "$HASP" are shown.
                        echoMsg = errorMsgParts[2].startsWith("$HASP");
                        break;
                    case 3:
                    case 1:
                    case 2:
                        echoMsg = true;
                        break;
                    default:
                        echoMsg = true;
                        break;
                }
                // The caret is printed only when both the card and the message are shown and the
                // column is positive. Column 3 gives "   ^"; column 0 gives no caret.
                if (echoLine && echoMsg) {
                    String caret = "";
                    int pos = Integer.parseInt(errorMsgParts[1]);
                    if (pos > 0) {
                        for (int i = 0; i < pos; ++i) {
                            caret += " ";
                        }
                        caret += "^";
                        EBP.log(false, msgPrintStream, "HCI119I", caret);
                    }
                }
                info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
                if (!info)
                    ++errors;
                if (echoMsg) {
                    EBP.log(false, msgPrintStream, info ? "HCI120I" : "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
                }
                if (iter.hasNext()) {
                    errorMsg = iter.next();
                    errorMsgParts = errorMsg.split(":");
                    errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
                    info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
                    if (!info)
                        ++errors;
                } else {
                    // The sentinel stops the inner loop, and a null errorMsg tells the code after
                    // the loop that nothing is left.
                    errorMsgLineNo = 10000;
                    errorMsg = null;
                }
            }
            lineno++;
        }
        // Diagnostics that point past the last card are printed here. The first pending one obeys
        // message level 2, and the rest print unconditionally.
        if (errorMsg != null) {
            info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
            if (!info)
                ++errors;
            // message level 0 shows only $HASP messages
            if (theJob.jobMsglevel2 != 0 || errorMsgParts[2].startsWith("$HASP")) {
                EBP.log(false, msgPrintStream, info ? "HCI120I" : "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
            }
            while (iter.hasNext()) {
                errorMsg = iter.next();
                errorMsgParts = errorMsg.split(":");
                errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
                info = errorMsgParts[2].charAt(8) != 'E' && errorMsgParts[2].charAt(8) != 'S';
                if (!info)
                    ++errors;
                EBP.log(false, msgPrintStream, info ? "HCI120I" : "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
            }
        }

        EBP.log(false, msgPrintStream,"HCI117I", jobInput.getJobType(),"END");
        // Any error-level diagnostic makes the job not runnable with 32, unless the job COND has
        // an EVEN test. A false return means the job may run.
        if (errors > 0 && (theJob.jobCond == null || !theJob.jobCond.anyEVEN())) {
            highestJobRC = exitValue = 32;
            return true;
        }
        return false;
    }

    /**
     * any batch interpreter specific analyzing of a job goes here
     */
    public void analyze() {
        // check the parsetree for job
        JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
        // Without a parse tree, analyze does nothing.
        if (theJob == null) {
            return;
        }
        // A second message level of 1 or more lists job attributes. jobTime is shown split by 60,
        // so 125 prints as "(2,5)".
        if (theJob.jobMsglevel2 >= 1) {
            EBP.log(false, msgPrintStream,"HCI006I");
            EBP.log(false, msgPrintStream,"HCI125I", "START");
            EBP.log(false, msgPrintStream,"HCI126I", "JOB", "NAME", theJob.jobName);
            EBP.log(false, msgPrintStream,"HCI126I", "JOB", "CLASS", theJob.jobClass);
            if (theJob.jobTime != null) {
                EBP.log(false, msgPrintStream,"HCI126I", "JOB", "TIME", "(" + (theJob.jobTime / 60) + "," + (theJob.jobTime % 60) + ")");
            }
            EBP.log(false, msgPrintStream,"HCI126I", "JOB", "ACCOUNT", theJob.jobAcctinfo);
            EBP.log(false, msgPrintStream,"HCI126I", "JOB", "PROGRAMMER", theJob.jobProgrammer);
            EBP.log(false, msgPrintStream,"HCI006I");
        }

        //
        //  for JCS jobs
        //  - check to make sure a ::ifthen refers to a valid line number
        //  - check to see if a ::goto has a valid label defined

        if(theJob.jobFlavor== JobCard.Flavor.JCS && theJob.jobIfThenElses!=null) {
            // An ifthen is checked only when jclCards is set, which scan does. HC001E is logged
            // once after all entries if any check failed.
            boolean msgsPrinted = false;

            for(int i = 0; i< theJob.jobIfThenElses.size(); ++i) {
                IfThenElseCard anIfThenGotoLabel = theJob.jobIfThenElses.get(i);
                if(anIfThenGotoLabel.isIfThen() && jclCards!=null) {
                    if(anIfThenGotoLabel.cardNumber()>=jclCards.size()) {
                        EBP.log(false, msgPrintStream, "HCI188E");
                        msgsPrinted = true;
                    }
                }
                else if(anIfThenGotoLabel.isGoto()) {
                    // make sure this is a legit label
                    boolean foundCorrespondingLabel = false;
                    // The search starts after the goto, so only later labels count. The first
                    // match is linked to the goto.
                    for(int j = i+1; j<theJob.jobIfThenElses.size(); ++j) {
                        if (anIfThenGotoLabel.label().equals((theJob.jobIfThenElses.get(j).label()))) {
                            foundCorrespondingLabel = true;
                            anIfThenGotoLabel.setGotoLabel(theJob.jobIfThenElses.get(j));
                            break;
                        }
                    }
                    if(!foundCorrespondingLabel) {
                        EBP.log(false, msgPrintStream, "HCI189E",anIfThenGotoLabel.label());
                        msgsPrinted = true;
                    }
                }
            }

            if(msgsPrinted) {
                EBP.log(false, msgPrintStream, "HC001E");
            }

        }

        if (theJob.jobSteps != null) {
            for (StepCard sc : theJob.jobSteps) {
                if (theJob.jobMsglevel2 >= 1) {
                    EBP.log(false, msgPrintStream,"HCI126I", "STEP", "NAME", sc.stepName);
                    if (sc.stepPgm != null) {
                        EBP.log(false, msgPrintStream,"HCI126I", "STEP", "PGM", sc.stepPgm);
                    }
                    if (sc.stepProc != null) {
                        EBP.log(false, msgPrintStream,"HCI126I", "STEP", "PROC", sc.stepProc);
                    }
                    if (sc.stepParm != null) {
                        EBP.log(false, msgPrintStream,"HCI126I", "STEP", "PARM", sc.stepParm);
                    }
                }
                // PIPE datasets opened NEW or OLD are changed to MOD before any other check, even
                // on standard-label cards.
                for (DDCard dd : sc.stepDDs) {
                    if (dd.ddDSNType == DDCard.DSNType.PIPE &&
                            (dd.ddDispStatus == DDCard.Disp.NEW || dd.ddDispStatus == DDCard.Disp.OLD)) {
                        dd.ddDispStatus = DDCard.Disp.MOD;
                    }

                    // Standard-label DDs skip DSN fixing and are not listed.
                    if (dd.isStandardLabelDDCard()) continue;
                    // Only real datasets get their DSN fixed; in-stream, dummy and sysout DDs keep
                    // theirs.
                    if (!dd.ddImmediate && !dd.ddDummy && !dd.isSysout()) {
                        dd.fixUpDSN();
                    }

                    // DD names and DSNs follow the first message level, while step lines follow
                    // the second.
                    if (theJob.jobMsglevel1 >= 1) {
                        if (dd.ddName != null) {
                            EBP.log(false, msgPrintStream,"HCI126I", "DD", "NAME", dd.ddName);
                        }
                        if (dd.ddDSN != null) {
                            EBP.log(false, msgPrintStream, "HCI126I", "DD", "DSN", dd.getDSNWithDynamPartition());
                        }
                    }
                }
                if (theJob.jobMsglevel2 >= 1) {
                    EBP.log(false, msgPrintStream,"HCI006I");
                }
            }
        }

        // With a job time, a class is looked up. An empty result holds the job. A class different
        // from both the card's and the input's requeues and saves the job under the new class.
        // Both cases release allocated datasets.
        if (theJob.jobTime != null) {
            String newClass = EBP.findAppropriateJobClass("JCL", theJob.jobClass, theJob.jobTime);
            if (newClass.isEmpty()) {
                if (!theJob.jobClass.isEmpty())
                    jobInput.setClassName(theJob.jobClass);
                jobInput.setLastMessage(EBP.log(true, msgPrintStream,"HCI157E", getJobId(), theJob.jobName));
                jobInput.setHeld();
                jobOutput.deallocateDatasets(null);
            } else if (!newClass.equals(theJob.jobClass) && !newClass.equals(jobInput.getClassName())) {
                jobInput.setLastMessage(EBP.log(true, msgPrintStream,"HCI156I", getJobId(), theJob.jobName, theJob.jobClass, newClass));
                jobInput.setClassName(newClass);
                theJob.jobClass = newClass;
                jobInput.setQueued();
                jobInput.save();
                jobOutput.deallocateDatasets(null);
            }
        }
        else if (!theJob.jobClass.isEmpty()) {
            // Without a job time, the job card's class wins, then the class already on the input,
            // then a lookup with a time of 10.
            jobInput.setClassName(theJob.jobClass);
        } else if (!jobInput.getClassName().isEmpty()) {
            theJob.setJobClass(jobInput.getClassName());
        } else {
            String newClass = EBP.findAppropriateJobClass("JCL", "", 10);
            if (newClass.isEmpty()) {
                jobInput.setLastMessage(EBP.log(true, msgPrintStream,"HCI157E", getJobId(), theJob.jobName));
                jobInput.setHeld();
                jobOutput.deallocateDatasets(null);
            } else {
                jobInput.setClassName(newClass);
                theJob.setJobClass(newClass);
            }
        }

        if (theJob.jobMsglevel2 >= 1) {
            EBP.log(false, msgPrintStream,"HCI125I", "STOP");
            EBP.log(false, msgPrintStream,"HCI006I");
        }
    }

}
