/*
 * Models one JCL DD statement and turns it into files on disk. A parser fills the card through the
 * setDD* setters and marks each explicitly coded parameter with initAttrib. When a procedure is
 * expanded, the NameValue copy constructor substitutes symbolics, and filterOverrides and
 * doOverridesSymbolicRepl merge an overriding card with the procedure's card. At step time
 * carryOutDisposition chooses newDSN, oldDSN, modDSN or shrDSN. These search alternative dataset
 * names across the configured data libraries, load and save the DCB, and set absolutePath. They
 * return true on failure. A GDG is a directory of GnnnnVnn files: new generations are first
 * written as PnnnnV00 files and then renamed by createGDGCtlg when catalogued.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.Resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A DD statement as a Statement subclass. Most state sits in public fields that the parser and the
 * step runner read and write directly. Concatenated DDs form a doubly linked list through
 * concatenatedPrior and concatenatedNext.
 */
public class DDCard extends Statement {

    /**
     * DCB property naming the protocol applied to variable-length PS or GDG datasets that have no PROTOCOL set.
     */
    public static final String EBP_DCB_VF_DEFAULT_PROTOCOL = "DEFAULT-proto.VF";

    /**
     * Matches a whole file name such as G0012V03: group 1 is the four-digit generation ("0012")
     * and group 2 the two-digit version ("03"). Only names of exactly this shape count as
     * catalogued generations. P-prefixed files for new generations are therefore ignored by every
     * scan that uses it.
     */
    private static final Pattern GDGPattern1 = Pattern.compile("G([0-9]{4})V([0-9]{2})");
    /**
     * Matches a DSN that ends in a generation qualifier, such as "PAY.MASTER.G0003V00". A match
     * sets the nodefault flag passed to EBP.alternativeDSNPaths and rules out the tape-read
     * shortcut.
     */
    private static final Pattern GDGPattern2 = Pattern.compile(".*\\.G[0-9]{4}V[0-9]{2}");
    /**
     * A symbol reference is '&' followed by an upper-case letter and then upper-case letters,
     * digits or underscores. "&JOBNAME" matches, but "&1X" and "&abc" do not.
     */
    private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
    /**
     * Accepts an optional '(' and 'G', a signed integer captured in group 1, and an optional ')'.
     * "(+1)" yields "+1", "(-2)" yields "-2" and "(G5)" yields "5". Because a bare "3" also
     * matches, hasGDG treats any numeric member as a generation and hasPDS treats everything else
     * as a member name.
     */
    final public static Pattern GDGGenerationNumber = Pattern.compile("\\(?G?([+-]?[0-9]+)\\)?");
    /**
     * SYSIN followed by one or two digits, such as SYSIN1 or SYSIN12, tested against the whole DD
     * name. In JCS jobs such DDs get their inline lines padded to 80 columns with no line breaks.
     */
    private static final Pattern MULTIPLE_SYSIN_PATTERN = Pattern.compile("SYSIN\\d\\d?");
    /**
     * An absolute generation written as "G=" plus digits, such as "G=12".
     * setDdCaDynamDAbsGeneration keeps the digits.
     */
    private static final Pattern CADynamDGDGAbsoluteGeneration = Pattern.compile("G=[0-9]+");
    /**
     * Relative generation strings later passed through toInt. Integer.parseInt accepts the leading
     * plus, so "+1" becomes 1 and "0" stays 0.
     */
    private static final String NEXT_NEW_GDG_GEN = "+1";
    private static final String CURRENT_GDG_GEN = "0";
    public String ddName; // one word
    public String dddName; // DDDD
    public String ddProcStep; // the procstep name, if any
    public String ddDummyVar; // DUMMY=
    /**
     * Links of a DD concatenation. Both copy constructors reset them to null, so whoever copies a
     * chain must relink it. getDDName walks the prior links to borrow a name.
     */
    public DDCard concatenatedNext;
    public DDCard concatenatedPrior;
    public boolean ddDummy;
    public boolean ddImmediate; // DD * inline data
    public boolean ddIntrdr;
    public boolean ddTemp; // temporary dataset
    public boolean ddReferBack;
    /**
     * Inline (DD *) lines. The first setDDInlineData call creates the list and sets ddImmediate.
     * Both copy constructors share this list object with the source card instead of copying it.
     */
    public LinkedList<String> ddImmediateData;
    /**
     * Each entry has three, two or one strings, depending on which of procstep and step were given
     * to addDDOutput.
     */
    public LinkedList<String[]> ddOutput; // OUTPUT= references
    public LinkedList<OutputCard> ddOutputCards;
    /**
     * Permission bit mask built up by setDDPathMode. Zero means no PATHMODE was coded, which lets
     * filterOverrides inherit the overridden card's value.
     */
    public int ddPathMode;
    public String ddSysout; // SYSOUT class, or " " when not SYSOUT
    public String ddSysoutVariable;
    public String ddSysoutWriter; // WRITER=
    public String ddSysoutForm;
    public boolean hasSYSnnnPrinterAssigned;
    public boolean hasSYSnnnPunchAssigned;
    public boolean ddImmedSymSub;
    /**
     * After setDDDSN or a copy constructor runs, any "(member)" or "(generation)" suffix has been
     * split off into ddGDGorPDS. This field then holds only the base name.
     */
    public String ddDSN; // the DSN or INLINE; DUMMY; *
    public String ddUnit;
    public String ddUnitAff;
    public String ddVolSer;
    public String ddLabel;
    public String ddRetpdExpdt;
    public String[] ddVolRef; // {step,procstep,ddname,[dsname,] [GDGorPDS]}
    public String[] ddModelDCB; // {dsname,step,procstep,ddname}
    /**
     * Either a PDS member name or a relative generation such as "+1" or "-1". hasGDG and hasPDS
     * decide which one it is by testing it against GDGGenerationNumber.
     */
    public String ddGDGorPDS;
    /**
     * The values "D" and "X" make isCA_DYNAM_DDeleteFile true, which stops hasPDS from treating
     * ddGDGorPDS as a member.
     */
    public String ddCaDynamD = null;
    /**
     * Digits of an absolute generation taken from "G=nn". While it is non-blank, GDG lookups use
     * mapAbsoluteGDG instead of relative mapGDG.
     */
    public String ddCaDynamDAbsGeneration = null;
    public DSNType ddDSNType;
    /**
     * Set to SHR, KEEP and KEEP by the job constructor. The setDDDisp* methods map parsed text
     * onto them.
     */
    public Disp ddDispStatus;
    public Disp ddDispNormal;
    public Disp ddDispAbnormal;
    /**
     * Each card owns a DCB obtained from DCBFactory. Copy constructors ask the factory for a new
     * instance built from the source card's DCB, not for the same object.
     */
    public DCB ddDCB;
    public DdSpace ddSpace;
    public String ddCntlLabel;
    public String ddCntlStep;
    public String ddCntlProc;
    /**
     * Empty until a disposition method resolves the dataset. A non-empty value makes newDSN,
     * oldDSN, modDSN and shrDSN use it directly and skip the data-library search.
     */
    public String absolutePath;
    /**
     * Paths that createDSN failed on, joined with ", ". newDSN may also store a message here when
     * no data library qualifies.
     */
    public String failures;
    public String lastErrorMessage;
    public StepCard inStep;
    public boolean ddSticky;
    public boolean ddIsAssignCard;
    public boolean ddIsDefaultAssignCard;
    public JCLHourglass jclHourglass;
    public String subSystemDDReference;
    /**
     * Set by createGDGCtlg when it is asked to record them: the generation 0 file read by SORT
     * input, and the newly catalogued file written by SORT output.
     */
    public String currentGDGFileAbsolutePath = null;
    public String nextGDGFileAbsolutePath = null;
    /**
     * Cleared by oldDSN or shrDSN when a dataset file was found but no DCB exists and EBPConfig
     * requires one. The method then returns failure.
     */
    public boolean dcbExists = true;
    private SpecialDDCardState specialDDState = SpecialDDCardState.NONE;
    /**
     * Stays null until setDDPathOpt runs. filterOverrides inherits the overridden card's set only
     * while it is still null.
     */
    public EnumSet<PathOpt> ddPathOpt;
    // Fields involving symbolics
    public NameValue ddSymbols;
    // Symbolic field names
    private static final String DISPSTATUS = "dispstatus";
    /**
     * These keys, together with DISPSTATUS, name the ddSymbols entries recorded when a parameter
     * value could not be applied directly. They are usually symbolic values. The copy constructor
     * and doOverridesSymbolicRepl dispatch on these exact strings.
     */
    private static final String DISPNORMAL = "dispnormal";
    private static final String DISPABNORMAL = "dispabnormal";
    private static final String DCBLRECL = "dcblrecl";
    private static final String DCBBLKSIZE = "dcbblksize";
    private static final String DCBBUFNO = "dcbbufno";
    private static final String DCBBUFSIZE = "dcbbufsize";
    private static final String DCBRECFM = "dcbrecfm";
    private static final String DCBORGANIZATION = "dcborganization";
    private static final String DCBPROTOCOL = "dcbprotocol";
    /**
     * Set by setDDExtent. Its presence stops shrDSN from creating a next generation and makes
     * isDDCardWithGDGCaDynam false.
     */
    private boolean ddHasExtentStatement = false;
    /**
     * Together with hasSDDDCode, set by shrDSN after it creates and catalogues a next generation.
     * Both are preconditions of isDDCardWithGDGCaDynam.
     */
    private boolean hasOPTBlockSize = false;
    private boolean hasSDDDCode = false;
    private String ddImmedDelim;
    /**
     * When shareGen is true, createGDGCtlg takes its current and next generation paths from
     * sharedGenRef instead of computing them. shrDSN then catalogues generation 0 instead of +1.
     */
    private boolean shareGen = false;
    private DDCard sharedGenRef = null;
    private int jobID;
    /**
     * Computed once in the job constructor as the spool directory plus "JOB" and the job id. It
     * replaces "." and is used for every path of a temporary dataset.
     */
    private String workingDirectory;
    /**
     * The upper-cased EXTENT serial from setDDExtent. In JCS jobs the procedure copy constructor
     * prefixes it, with a dot, to the DSN.
     */
    private String volumeParameter;
    private String destination = null;
    /**
     * Tracks which parameters were explicitly coded on this card; initAttrib sets them to true.
     * filterOverrides copies a value from the overridden card only for keys still false.
     * doOverridesSymbolicRepl substitutes only for keys that are true. All copy constructors share
     * this same map object with their source, so marking one card marks the other.
     */
    private HashMap<String, Boolean> initAttribs = new HashMap<String, Boolean>() {{
        put("blksize", false);
        put("bufno", false);
        put("bufsize", false);
        put("ccsid", false);
        put("cntl", false);
        put("disp", false);
        put("dsn", false);
        put("label", false);
        put("lrecl", false);
        put("path", false);
        put("pathmode", false);
        put("pathopts", false);
        put("space", false);
        put("sysout", false);
        put("unit", false);
        put("volume", false);
    }};

    public DDCard(IfThenElseCard in, int _jobID) {
        super(in);

        ddName = null;
        ddProcStep = null;
        ddSysout = " ";
        ddSysoutVariable = null;
        ddSysoutWriter = null;
        ddSysoutForm = null;
        ddOutput = null;
        ddOutputCards = null;
        ddIntrdr = false;
        ddDummyVar = null;
        dddName = null;
        ddDummy = false;
        ddTemp = false;
        ddReferBack = false;
        ddImmediate = false;
        ddDSN = null;
        ddGDGorPDS = null;
        ddUnit = null;
        ddUnitAff = null;
        ddVolSer = null;
        ddVolRef = null;
        ddModelDCB = null;
        ddLabel = null;
        ddRetpdExpdt = null;
        ddDispStatus = Disp.SHR;
        ddDispNormal = Disp.KEEP;
        ddDispAbnormal = Disp.KEEP;
        ddDCB = DCBFactory.getInstance();
        ddSpace = null;
        ddCntlLabel = null;
        ddCntlStep = null;
        ddCntlProc = null;
        ddImmediateData = null;
        ddSticky = false;
        absolutePath = "";
        failures = null;
        concatenatedNext = null;
        concatenatedPrior = null;
        lastErrorMessage = null;
        ddSymbols = null;
        ddCaDynamD = null;
        ddCaDynamDAbsGeneration = null;
        jobID = _jobID;
        ddPathMode = 0x0000;
        ddPathOpt = null;
        ddDSNType = null;
        ddImmedSymSub = false;
        hasSYSnnnPrinterAssigned = false;
        hasSYSnnnPunchAssigned = false;
        ddImmedDelim = "/*";
        // TempSpoolDir counts as relative unless it starts with '/' or has ':' as its second
        // character. For example, "spool" with home /opt/ebp and job 7 gives /opt/ebp/spool/JOB7.
        if (JCLJobInterpreter.TempSpoolDir.charAt(0) != '/' && JCLJobInterpreter.TempSpoolDir.charAt(1) != ':') {
            workingDirectory = EBP.getHome() + File.separator + JCLJobInterpreter.TempSpoolDir;
        } else {
            workingDirectory = JCLJobInterpreter.TempSpoolDir;
        }
        workingDirectory = workingDirectory + File.separator + "JOB" + jobID;
        inStep = null;
        volumeParameter = null;
    }

    /**
     * A same-context copy. ddSymbols is duplicated and the DCB is rebuilt through the factory.
     * initAttribs, ddOutput, ddImmediateData, ddVolRef, ddSpace and ddPathOpt are shared by
     * reference. ddOutputCards and the concatenation links start empty. Fields not assigned here,
     * such as the GDG paths, shareGen and dcbExists, keep their declared defaults.
     */
    public DDCard(DDCard cpy) {
        super(cpy);
        ddName = cpy.ddName;
        ddProcStep = cpy.ddProcStep;
        ddSysout = cpy.ddSysout;
        initAttribs = cpy.initAttribs;
        ddSysoutVariable = cpy.ddSysoutVariable;
        ddSysoutWriter = cpy.ddSysoutWriter;
        ddSysoutForm = cpy.ddSysoutForm;
        ddOutput = cpy.ddOutput;
        ddOutputCards = null;
        ddIntrdr = cpy.ddIntrdr;
        dddName = cpy.dddName;
        ddDummyVar = cpy.ddDummyVar;
        ddDummy = cpy.ddDummy;
        ddTemp = cpy.ddTemp;
        ddReferBack = cpy.ddReferBack;
        ddImmediate = cpy.ddImmediate;
        ddDSN = cpy.ddDSN;
        ddGDGorPDS = cpy.ddGDGorPDS;
        ddUnit = cpy.ddUnit;
        ddUnitAff = cpy.ddUnitAff;
        ddVolSer = cpy.ddVolSer;
        ddVolRef = cpy.ddVolRef;
        ddModelDCB = cpy.ddModelDCB;
        ddLabel = cpy.ddLabel;
        ddRetpdExpdt = cpy.ddRetpdExpdt;
        ddDispStatus = cpy.ddDispStatus;
        ddDispNormal = cpy.ddDispNormal;
        ddDispAbnormal = cpy.ddDispAbnormal;
        ddDCB = DCBFactory.getInstance(cpy.ddDCB);
        ddSpace = cpy.ddSpace;
        ddCntlLabel = cpy.ddCntlLabel;
        ddCntlStep = cpy.ddCntlStep;
        ddCntlProc = cpy.ddCntlProc;
        ddCaDynamD = cpy.ddCaDynamD;
        jclHourglass = cpy.jclHourglass;
        subSystemDDReference = cpy.subSystemDDReference;
        ddCaDynamDAbsGeneration = cpy.ddCaDynamDAbsGeneration;
        if (cpy.ddSymbols == null) {
            ddSymbols = null;
        } else {
            ddSymbols = cpy.ddSymbols.duplicate();
        }
        ddImmediateData = cpy.ddImmediateData;
        absolutePath = cpy.absolutePath;
        concatenatedNext = null;
        concatenatedPrior = null;
        lastErrorMessage = cpy.lastErrorMessage;
        jobID = cpy.jobID;
        ddPathMode = cpy.ddPathMode;
        ddDSNType = cpy.ddDSNType;
        ddPathOpt = cpy.ddPathOpt;
        ddImmedSymSub = cpy.ddImmedSymSub;
        ddImmedDelim = cpy.ddImmedDelim;
        ddSticky = cpy.ddSticky;
        ddIsAssignCard = cpy.ddIsAssignCard;
        specialDDState = cpy.specialDDState;
        workingDirectory = cpy.workingDirectory;
        inStep = cpy.inStep;
        volumeParameter = cpy.volumeParameter;
        hasSYSnnnPrinterAssigned = cpy.hasSYSnnnPrinterAssigned;
        hasSYSnnnPunchAssigned = cpy.hasSYSnnnPunchAssigned;
        hasOPTBlockSize = cpy.hasOPTBlockSize;
        hasSDDDCode = cpy.hasSDDDCode;
        ddHasExtentStatement = cpy.ddHasExtentStatement;
        destination = cpy.destination;
    }

    /**
     * Instantiates a procedure DD for one call of the procedure. Every textual parameter of oldDD
     * is passed through pd.replace. Temporary dataset names get generated job-level names.
     * Deferred symbolic parameters kept in oldDD.ddSymbols are applied to the new card. The result
     * always ends with ddSymbols set to null.
     */
    public DDCard(DDCard oldDD, NameValue pd) {
        super(oldDD);
        // A NameValue named $$UNDEFINED$$ is built so that the many pd.replace and pd.get calls
        // below still have a receiver.
        if (pd == null) {
            pd = new NameValue("$$UNDEFINED$$");
        }
        inStep = oldDD.inStep;
        ddName = pd.replace(oldDD.ddName);
        ddProcStep = pd.replace(oldDD.ddProcStep);

        ddSysoutVariable = oldDD.ddSysoutVariable;
        // When SYSOUT was coded as a symbol, the symbol is resolved here. A null or empty result
        // leaves ddSysout at " ", so isSysout is false.
        if (ddSysoutVariable == null) {
            ddSysout = oldDD.ddSysout;
        } else {
            String x = pd.replace(ddSysoutVariable);
            if (x != null && x.length() > 0) {
                ddSysout = x;
            } else {
                ddSysout = " ";
            }
        }
        ddSysoutWriter = pd.replace(oldDD.ddSysoutWriter);
        ddSysoutForm = pd.replace(oldDD.ddSysoutForm);
        ddOutput = pd.replace(oldDD.ddOutput);
        ddOutputCards = null;
        ddIntrdr = oldDD.ddIntrdr;
        ddDummy = oldDD.ddDummy;
        jclHourglass = oldDD.jclHourglass;
        subSystemDDReference = oldDD.subSystemDDReference;
        dddName = oldDD.dddName;
        // DUMMY can come from a symbol: when the value of the symbol named by ddDummyVar contains
        // "DUMMY", the copy becomes a dummy even if oldDD was not.
        if (oldDD.ddDummyVar != null && pd.get(oldDD.ddDummyVar) != null && pd.get(oldDD.ddDummyVar).stringValue.contains("DUMMY")) {
            ddDummy = true;
        }
        ddReferBack = oldDD.ddReferBack;
        ddImmediate = oldDD.ddImmediate;
        ddSticky = oldDD.ddSticky;
        ddIsAssignCard = oldDD.ddIsAssignCard;
        inStep = oldDD.inStep;
        volumeParameter = oldDD.volumeParameter;
        specialDDState = oldDD.specialDDState;
        hasSYSnnnPrinterAssigned = oldDD.hasSYSnnnPrinterAssigned;
        hasSYSnnnPunchAssigned = oldDD.hasSYSnnnPunchAssigned;
        ddCaDynamD = oldDD.ddCaDynamD;
        ddCaDynamDAbsGeneration = oldDD.ddCaDynamDAbsGeneration;
        hasOPTBlockSize = oldDD.hasOPTBlockSize;
        initAttribs = oldDD.initAttribs;
        hasSDDDCode = oldDD.hasSDDDCode;
        ddHasExtentStatement = oldDD.ddHasExtentStatement;
        destination = oldDD.destination;

        // Selects temporary names. The name starts with '&', is longer than two characters and its
        // third character is not '&'. It is either "&&NAME" or a single "&NAME" that pd leaves
        // unresolved at its end. For example, "&&TEMP" and an undefined "&WORK" qualify, while
        // "&HLQ.DATA" with HLQ defined in pd takes the plain branch below.
        if (oldDD.ddDSN != null && oldDD.ddDSN.length() > 2
                && oldDD.ddDSN.charAt(0) == '&' && oldDD.ddDSN.charAt(2) != '&'
                && ((oldDD.ddDSN.charAt(1) != '&' && (oldDD.ddDSN.endsWith(pd.replace(oldDD.ddDSN))))
                || (oldDD.ddDSN.charAt(1) == '&'))) {
            // Dataset is preceeded by ampersand
            String tmp;
            if (oldDD.ddDSN.charAt(1) == '&') {
                tmp = oldDD.ddDSN.substring(1); // remove extra ampersand
            } else {
                tmp = oldDD.ddDSN;
            }
            //old temp file that is passed to next step
            if (tmp.endsWith(pd.replace(tmp))) {
                String name = tmp.substring(1);
                int j = name.indexOf('.');
                if (j > 0) {
                    name = name.substring(0, j);
                }
                // The job id is padded to five digits and the random number to six. For job 42,
                // "&TEMP.X" defines TEMP as, for example, SYS00042.T123456.RA000.TEMP.H01.
                String value = String.format("SYS%05d.T%06d.RA000.%s.H01", inStep.inJob.getJobID(), Rand.nextInt(999999), name);
                inStep.inJob.jobJCLSymbols.append(new NameValue(name).set(value));
                ddDispStatus = Disp.NEW;
                ddDispNormal = Disp.PASS;
                ddDispAbnormal = Disp.DELETE;
            } else {
                //new temp dataset not passed to next step
                ddDispStatus = oldDD.ddDispStatus;
                ddDispNormal = oldDD.ddDispNormal;
                ddDispAbnormal = oldDD.ddDispAbnormal;
            }
            // The DSN itself is resolved with pd, not with the job symbols that received the
            // generated value above.
            ddDSN = pd.replace(tmp);
        } else {
            ddDSN = pd.replace(oldDD.ddDSN);
            ddDispStatus = oldDD.ddDispStatus;
            ddDispNormal = oldDD.ddDispNormal;
            ddDispAbnormal = oldDD.ddDispAbnormal;
        }
        // In JCS jobs the DSN goes through EBP.replaceDynam with the job class. If no partition
        // matches, the step RC and the job's message level are both set to -2, HCI721I is logged,
        // and ddDSN keeps its pre-replacement value.
        if (ddDSN != null && inStep != null && inStep.inJob != null) {
            if (inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                try {
                    ddDSN = EBP.replaceDynam(ddDSN, inStep.inJob.jobClass);
                } catch (IllegalArgumentException e) {
                    inStep.stepRC = -2;
                    inStep.inJob.jobMsglevel2 = -2;
                    EBP.log(true, "HCI721I", new Object[]{"Dynamic partition not found for class " + Optional.ofNullable(inStep.inJob.jobClass).orElse("") + ", please check the configured classes"});
                }
            }
        }
        // The EXTENT serial is prefixed only for JCS jobs, and a trailing dot is added once. For
        // example, "VOL1" and "A.B" give "VOL1.A.B".
        if (volumeParameter != null && ddDSN != null && inStep != null && inStep.inJob != null) {
            if (inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                if (!volumeParameter.endsWith(".")) {
                    volumeParameter += ".";
                }
                ddDSN = volumeParameter + ddDSN;
            }
        }
        // ddTemp has not been assigned yet in this constructor, so the test reduces to whether the
        // resolved DSN has the generated temporary-name shape. Otherwise oldDD's flag is kept.
        if (!this.ddTemp && ddDSN != null && ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z]+\\.H01.*")) {
            ddTemp = true;
        } else {
            ddTemp = oldDD.ddTemp;
        }
        int a;
        // A resolved DSN that ends in ')' is split: "A.B(+1)" gives ddGDGorPDS "+1" and ddDSN
        // "A.B". Without a suffix, the old member or generation is resolved with pd instead.
        if (ddDSN != null && ddDSN.endsWith(")")) {
            a = ddDSN.indexOf('(');
            ddGDGorPDS = ddDSN.substring(a + 1, ddDSN.length() - 1);
            ddDSN = ddDSN.substring(0, a);
        } else {
            ddGDGorPDS = pd.replace(oldDD.ddGDGorPDS);
        }
        ddUnit = pd.replace(oldDD.ddUnit);
        ddUnitAff = pd.replace(oldDD.ddUnitAff);
        ddVolSer = pd.replace(oldDD.ddVolSer);
        // Rebuilt into a fresh five-slot array so that the copy does not share oldDD's array. Each
        // element is resolved with pd.
        if (oldDD.ddVolRef != null) {
            ddVolRef = new String[5];
            int cnt = 0;
            for (String aDDVolRef : oldDD.ddVolRef) {
                ddVolRef[cnt++] = pd.replace(aDDVolRef);
            }
        } else {
            ddVolRef = null;
        }
        ddLabel = pd.replace(oldDD.ddLabel);
        ddRetpdExpdt = pd.replace(oldDD.ddRetpdExpdt);
        // The DCB is created before the deferred symbols below are applied, so their values land
        // on this card's DCB and not on oldDD's.
        ddDCB = DCBFactory.getInstance(oldDD.ddDCB);
        ddDCB.setDatasetName(ddDSN);
        // The model DCB has four entries from setDDModelDCB, so the fifth slot stays null. An
        // entry coded as a symbol whose value resolves to something like "LRECL=133" is also
        // applied to the DCB through handleDCBSymbolicsReplacement.
        if (oldDD.ddModelDCB != null) {
            ddModelDCB = new String[5];
            int cnt = 0;
            for (String aDDModelRef : oldDD.ddModelDCB) {
                ddModelDCB[cnt] = pd.replace(aDDModelRef);
                if (aDDModelRef != null && aDDModelRef.startsWith("&")) {
                    if (ddModelDCB[cnt] != null) {
                        handleDCBSymbolicsReplacement(ddModelDCB[cnt]);
                    }
                }
                cnt++;
            }
        } else {
            ddModelDCB = null;
        }
        // Each deferred entry is looked up as '&' plus its idValue and applied through the setter
        // for its key. An empty or unresolved lookup skips the entry. A value the setter rejects
        // is silently dropped.
        if (oldDD.ddSymbols == null) {
            ddSymbols = null;
        } else {
            ddSymbols = null;
            for (NameValue special : oldDD.ddSymbols) {
                String val = null;
                if (special.idValue != null) {
                    val = pd.replace("&" + special.idValue);
                }
                if (val != null && !val.isEmpty()) {
                    try {
                        if (special.name.equals(DISPSTATUS)) {
                            setDDDispStatus(val);
                        } else if (special.name.equals(DISPNORMAL)) {
                            setDDDispNormal(val);
                        } else if (special.name.equals(DISPABNORMAL)) {
                            setDDDispAbnormal(val);
                        } else if (special.name.equals(DCBLRECL)) {
                            ddDCB.setLrecl(toInt(val));
                        } else if (special.name.equals(DCBBLKSIZE)) {
                            ddDCB.setBlksize(toInt(val));
                        } else if (special.name.equals(DCBBUFNO)) {
                            ddDCB.setBufno(toInt(val));
                        } else if (special.name.equals(DCBBUFSIZE)) {
                            ddDCB.setBufSize(toInt(val));
                        } else if (special.name.equals(DCBRECFM)) {
                            ddDCB.setRecordFormat(val);
                        } else if (special.name.equals(DCBORGANIZATION)) {
                            ddDCB.setOrganization(val);
                        } else if (special.name.equals(DCBPROTOCOL)) {
                            ddDCB.setProtocol(val);
                        }
                    } catch (DCB.InvalidDCBException e) {//bad value for this thing
                    }
                }
            }
        }
        ddSpace = oldDD.ddSpace;
        // The character set can also be symbolic, so it is resolved against pd after the DCB copy.
        if (oldDD.ddDCB.getCharset() != null) {
            ddDCB.setCharset(pd.replace(oldDD.ddDCB.getCharset()));
        }
        ddCntlLabel = oldDD.ddCntlLabel;
        ddCntlStep = oldDD.ddCntlStep;
        ddCntlProc = oldDD.ddCntlProc;
        ddImmediateData = oldDD.ddImmediateData;
        // Resolves the PATH value through pd as well. This is where a symbolic PATH, which
        // setDDPath left empty, can be filled in.
        absolutePath = pd.replace(oldDD.absolutePath);
        concatenatedNext = null;
        concatenatedPrior = null;
        lastErrorMessage = oldDD.lastErrorMessage;
        jobID = oldDD.jobID;
        ddPathMode = oldDD.ddPathMode;
        ddPathOpt = oldDD.ddPathOpt;
        ddDSNType = oldDD.ddDSNType;
        ddImmedSymSub = oldDD.ddImmedSymSub;
        ddImmedDelim = oldDD.ddImmedDelim;
        workingDirectory = oldDD.workingDirectory;
    }

    /**
     * Applies a "KEY=VALUE" text produced by a symbolic model-DCB entry. The first initAttribs key
     * that is a case-insensitive prefix is chosen, and only lrecl, blksize, bufno and bufsize are
     * acted on. For example, "LRECL=133" calls setDDDCBLrecl("133"). A value that again starts
     * with '&' is deferred into ddSymbols.
     */
    private void handleDCBSymbolicsReplacement(String dcbValue) {
        if (dcbValue != null && dcbValue.contains("=")) {
            String foundAttribute = null;
            for (String attribute : initAttribs.keySet()) {
                if (dcbValue.toLowerCase().startsWith(attribute.toLowerCase())) {
                    foundAttribute = attribute;
                    break;
                }
            }

            if (foundAttribute != null) {
                String value = dcbValue.substring(dcbValue.indexOf("=") + 1);
                if (foundAttribute.equalsIgnoreCase("lrecl")) {
                    this.setDDDCBLrecl(value);
                } else if (foundAttribute.equalsIgnoreCase("blksize")) {
                    this.setDDDCBBlksize(value);
                } else if (foundAttribute.equalsIgnoreCase("bufno")) {
                    this.setDDDCBBufno(value);
                } else if (foundAttribute.equalsIgnoreCase("bufsize")) {
                    this.setDDDCBBufSize(value);
                }
            }
        }
    }

    /**
     * Merges this overriding card with the procedure card `old` it overrides. Each parameter not
     * explicitly coded here is taken from old, but several cases copy only when this card's own
     * field is still empty. For example, an override coding only DISP keeps its DISP and inherits
     * DSN, UNIT, VOLUME and LABEL from old.
     */
    public void filterOverrides(DDCard old) {
		for (Map.Entry<String, Boolean> keyVal : initAttribs.entrySet()) {
			if (!keyVal.getValue()) {
				switch (keyVal.getKey()) {
					case "cntl":
						// CNTL is inherited only as a whole, and only when none of its three parts
						// was set.
						if (ddCntlProc == null && ddCntlStep == null && ddCntlLabel == null) {
							ddCntlLabel = old.ddCntlLabel;
							ddCntlStep = old.ddCntlStep;
							ddCntlProc = old.ddCntlProc;
						}
						break;
					case "disp":
						// DISP is copied unconditionally when not coded, replacing the constructor
						// defaults.
						ddDispStatus = old.ddDispStatus;
						ddDispNormal = old.ddDispNormal;
						ddDispAbnormal = old.ddDispAbnormal;
						break;
					case "dsn":
						// The DCB's dataset name and path follow the inherited DSN. ddGDGorPDS is
						// not copied here.
						ddDSN = old.ddDSN;
						ddDCB.setDatasetName(old.ddDCB.getDatasetName());
						ddDCB.setDatasetNamePath(old.ddDCB.getDatasetNamePath());
						break;
					case "label":
						ddLabel = old.ddLabel;
						ddRetpdExpdt = old.ddRetpdExpdt;
						break;
					case "path":
						// An empty or null path on old never replaces this card's path.
						if (old.absolutePath != null && !old.absolutePath.isEmpty()) {
							absolutePath = old.absolutePath;
						}
						break;
					case "pathmode":
						if (ddPathMode == 0x0000) {
							ddPathMode = old.ddPathMode;
						}
						break;
					case "pathopts":
						if (ddPathOpt == null) {
							ddPathOpt = old.ddPathOpt;
						}
						break;
					case "space":
						if (ddSpace == null) {
							ddSpace = old.ddSpace;
						}
						break;
					case "sysout":
						// SYSOUT settings are inherited only when this card has no DSN, so an
						// override that names a dataset is not turned back into SYSOUT.
						if (ddDSN == null) {
							ddSysout = old.ddSysout;
							ddSysoutVariable = old.ddSysoutVariable;
							ddSysoutWriter = old.ddSysoutWriter;
							ddIntrdr = old.ddIntrdr;
							ddSysoutForm = old.ddSysoutForm;
						}
						break;
					case "unit":
						// UNIT and its affinity move together, and only when neither was set here.
						// VOLUME likewise moves serial and reference together.
						if (ddUnitAff == null && ddUnit == null) {
							ddUnitAff = old.ddUnitAff;
							ddUnit = old.ddUnit;
						}
						break;
					case "volume":
						if (ddVolSer == null) {
							ddVolSer = old.ddVolSer;
							ddVolRef = old.ddVolRef;
						}
						break;
				}
			}
		}

		// DCB attributes are combined through merge2 whatever initAttribs says. This covers keys
		// such as lrecl and blksize that have no case above.
		ddDCB.merge2(old.ddDCB);

		if (destination == null && old.destination != null) {
			destination = old.destination;
		}
    }

    /**
     * Substitutes the symbols in pd into the parameters explicitly coded on this override card:
     * DSN, deferred DCB and DISP values, UNIT, VOLUME and LABEL. Uncoded parameters are left for
     * filterOverrides to inherit. It repeats the temporary-name handling of the procedure
     * constructor, but the generated symbol is appended to pd itself.
     */
    public void doOverridesSymbolicRepl(NameValue pd) {

        // A NameValue with a null name is built so that pd.replace and pd.append can still be
        // called.
        if (pd == null) {
            String nullStr = null;
            pd = new NameValue(nullStr);
        }

        // initAttribs.get returns a Boolean that is unboxed here. Its keys are filled at
        // construction, so "dsn", "unit", "volume" and "label" are always present.
        if (initAttribs.get("dsn")) {
            if (ddDSN != null && ddDSN.length() > 2
                    && ddDSN.charAt(0) == '&' && ddDSN.charAt(2) != '&'
                    && ((ddDSN.charAt(1) != '&' && (ddDSN.endsWith(pd.replace(ddDSN))))
                    || (ddDSN.charAt(1) == '&'))) {
                // Dataset is preceeded by ampersand
                String tmp;
                if (ddDSN.charAt(1) == '&') {
                    tmp = ddDSN.substring(1); // remove extra ampersand
                } else {
                    tmp = ddDSN;
                }
                //old temp file that is passed to next step
                if (tmp.endsWith(pd.replace(tmp))) {
                    String name = tmp.substring(1);
                    int j = name.indexOf('.');
                    if (j > 0) {
                        name = name.substring(0, j);
                    }
                    String value = String.format("SYS%05d.T%06d.RA000.%s.H01", inStep.inJob.getJobID(), Rand.nextInt(999999), name);
                    pd.append(new NameValue(name).set(value));
                    ddDispStatus = Disp.NEW;
                    ddDispNormal = Disp.PASS;
                    ddDispAbnormal = Disp.DELETE;
                }
                ddDSN = pd.replace(tmp);
            } else {
                ddDSN = pd.replace(ddDSN);
            }

            // This only ever turns ddTemp on; an existing true value is never cleared.
            if (!this.ddTemp && ddDSN != null && ddDSN.matches("SYS[0-9]{5}\\.T[0-9]{6}\\.RA000\\.[A-Z]+\\.H01.*")) {
                ddTemp = true;
            }

            int a;
            if (ddDSN != null && ddDSN.endsWith(")")) {
                a = ddDSN.indexOf('(');
                ddGDGorPDS = ddDSN.substring(a + 1, ddDSN.length() - 1);
                ddDSN = ddDSN.substring(0, a);
            } else {
                ddGDGorPDS = pd.replace(ddGDGorPDS);
            }

            // The DCB is replaced by a fresh factory copy before the new dataset name is stored on
            // it.
            ddDCB = DCBFactory.getInstance(ddDCB);
            ddDCB.setDatasetName(ddDSN);
        }

        // Deferred values are applied the same way as in the procedure constructor, but ddSymbols
        // is kept afterwards and not cleared.
        if (ddSymbols != null) {
            for (NameValue special : ddSymbols) {
                String val = null;
                if (special.idValue != null) {
                    val = pd.replace("&" + special.idValue);
                }
                if (val != null && !val.isEmpty()) {
                    try {
                        if (special.name.equals(DISPSTATUS)) {
                            setDDDispStatus(val);
                        } else if (special.name.equals(DISPNORMAL)) {
                            setDDDispNormal(val);
                        } else if (special.name.equals(DISPABNORMAL)) {
                            setDDDispAbnormal(val);
                        } else if (special.name.equals(DCBLRECL)) {
                            ddDCB.setLrecl(toInt(val));
                        } else if (special.name.equals(DCBBLKSIZE)) {
                            ddDCB.setBlksize(toInt(val));
                        } else if (special.name.equals(DCBBUFNO)) {
                            ddDCB.setBufno(toInt(val));
                        } else if (special.name.equals(DCBBUFSIZE)) {
                            ddDCB.setBufSize(toInt(val));
                        } else if (special.name.equals(DCBRECFM)) {
                            ddDCB.setRecordFormat(val);
                        } else if (special.name.equals(DCBORGANIZATION)) {
                            ddDCB.setOrganization(val);
                        } else if (special.name.equals(DCBPROTOCOL)) {
                            ddDCB.setProtocol(val);
                        }
                    } catch (DCB.InvalidDCBException e) {//bad value for this thing
                    }
                }
            }
        }

        if (initAttribs.get("unit")) {
            ddUnit = pd.replace(ddUnit);
            ddUnitAff = pd.replace(ddUnitAff);
        }

        if (initAttribs.get("volume")) {
            ddVolSer = pd.replace(ddVolSer);
            // VOL=REF parts are resolved into a new five-slot array instead of being changed in
            // place. This matters because copies may share the old array.
            if (ddVolRef != null) {
                String[] oldVolRef = ddVolRef;
                ddVolRef = new String[5];
                int cnt = 0;
                for (String aDDVolRef : oldVolRef) {
                    ddVolRef[cnt++] = pd.replace(aDDVolRef);
                }
            }
        }

        if (initAttribs.get("label")) {
            ddLabel = pd.replace(ddLabel);
            ddRetpdExpdt = pd.replace(ddRetpdExpdt);
        }
    }

    /**
     * Normalises the EXTENT serial, so " vol1 " becomes "VOL1".
     */
    private void setVolumeParameter(String name) {
        this.volumeParameter = name.trim().toUpperCase();
    }

    public String getSysout() {
        return ddSysout;
    }

    /**
     * A SYSOUT card is recognised by a non-blank first character; " " is the constructor's marker
     * for a non-SYSOUT card.
     */
    public boolean isSysout() {
        return ddSysout.charAt(0) != ' ';
    }

    @Override
    public String toString() {
        // The DSN is printed when present, otherwise the SYSOUT class. DISP uses all three
        // disposition fields, so each of them must be non-null here.
        return "DD Card: NAME=" + (ddName == null ? "" : ddName)
                + (ddDSN == null ? " SYSOUT=" + ddSysout : " DSN=" + ddDSN)
                + (ddDummy ? " DUMMY" : "") + (ddImmediate ? " *" : "")
                + "\nDISP=(" + ddDispStatus.toString() + "," + ddDispNormal.toString() + "," + ddDispAbnormal.toString() + ")"
                + (ddDCB == null ? "" : "\n" + ddDCB.toString());
    }

    /**
     * Gets DD card name assigned to the DD card.
     *
     * @return The DD card name.
     */
    public String getDDName() {
        // Cards after the first in a concatenation usually have no name. The loop walks
        // concatenatedPrior until it finds a named card or reaches the head. For example, with
        // SORTIN followed by two unnamed cards, the third card returns "SORTIN". A chain with no
        // name anywhere gives "(MISSING)".
        if (ddName == null) {
            DDCard prior;
            for (prior = this; prior.ddName == null; prior = prior.concatenatedPrior) {
                if (prior.concatenatedPrior == null) {
                    break;
                }
            }
            if (prior.ddName == null) {
                return "(MISSING)";
            }
            return prior.ddName;
        }
        return ddName;
    }

    /**
     * The list head returned by item.add(ddSymbols) becomes the new ddSymbols. The item itself is
     * returned to the caller.
     */
    public NameValue add(NameValue item) {
        ddSymbols = item.add(ddSymbols);
        return item;
    }

    /**
     * Points a DUMMY card at the null device: NUL when the file separator is a backslash,
     * /dev/null otherwise. It always returns false, which callers read as success.
     */
    public boolean createDummyDataset() {
        if (ddDummy) {
            ddDSN = "DUMMY";
            if (File.separator.charAt(0) == '\\') {
                absolutePath = "NUL";
            } else {
                absolutePath = "/dev/null";
            }
        }
        return false;
    }

    /**
     * Writes the inline (DD *) data to a new file in the job's working directory, replacing symbolics when enabled.
     *
     * @param symbolics   the symbols available for replacement
     * @param isSortSysin true if symbolics must not be replaced
     * @return true on failure
     */
    public boolean createImmediateDataset(NameValue symbolics, boolean isSortSysin) {
        try {
            // The name is the working-directory path plus "_" and the DD name, so the file sits
            // next to the JOBnn directory and not inside it. The random UUID keeps two inline DDs
            // of the same name apart.
            File f = new File(workingDirectory + "_" + ddName + "_INLINE" + UUID.randomUUID());
            f.createNewFile();
            ddDSN = "INLINE";
            absolutePath = f.getCanonicalPath();
            // DISP=(OLD,DELETE,DELETE) makes the normal and abnormal disposition steps delete this
            // file after the step.
            ddDispStatus = Disp.OLD;
            ddDispNormal = Disp.DELETE;
            ddDispAbnormal = Disp.DELETE;
            PrintStream fdos = new PrintStream(f);
            // Substitution runs when the global property "immediatesymbolreplacement" is "yes" in
            // any case, or when the card itself asked for it. Sort SYSIN data is never
            // substituted.
            boolean immediatesymbolreplacement = ("yes").equalsIgnoreCase(EBPConfig.getPropertyString("immediatesymbolreplacement"));
            for (int i = 0; i < ddImmediateData.size(); i++) {
                String line = ddImmediateData.get(i);
                if (immediatesymbolreplacement || ddImmedSymSub) {
                    int lookForIdx = 0;
                    if (!isSortSysin) {
                        Matcher m = SymbolicPattern.matcher(line);
                        // Example: "FILE=&AB.X" with AB=Q matches "&AB". The dot after the symbol
                        // is swallowed, giving "FILE=QX", and the search resumes just after the
                        // inserted "Q". A dot that is the last character of the line is kept, so a
                        // final "&AB." becomes "Q.". Unknown symbols are stepped over unchanged.
                        while (m.find(lookForIdx)) {
                            String name = line.substring(m.start() + 1, m.end());
                            NameValue found = symbolics.get(name);
                            if (found != null) {
                                String value = found.evaluate(symbolics);
		                        /* Corner case: if & is enclosed within the limits of a symbol part (eg. &AB.&JOBNAME.),
		                           should replace "&AB.&JOBNAME.|" with "&AB.SORTJOB.|", so that symbols found within,
		                           are also replaced */
                                int trimTo = m.end();
                                if (line.length() > trimTo + 1 && line.charAt(trimTo) == '.') {
                                    trimTo++;
                                }//end if
                                line = line.substring(0, m.start()) + value + line.substring(trimTo);
                                lookForIdx = m.start() + value.length();
                                // The line has changed, so a new matcher is built.
                                // find(lookForIdx) then resets it and searches from just after the
                                // inserted value, which lets a value that itself holds a symbol be
                                // substituted again.
                                m = SymbolicPattern.matcher(line); // reset and search from the index specified
                            } else // if the symbol is not found in the NameValue object
                            {
                                lookForIdx = m.end(); // set lookForIdx to where the symbol ends
                            }//end else
                        }//end while
                    }//end if (sortKey)
                }//end if ImmediateSymbolReplacement or ddImmedSymSub
                // In JCS jobs a line "+INC name" is replaced by the lines of that dataset. If no
                // readable copy is found, HCI187E becomes an IOException and the method reports
                // failure.
                if (line.startsWith("+INC ") && inStep != null && inStep.inJob != null
                        && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                    if (includeImmediateDataset(line.substring(5), fdos)) // line == "+INC dataset"
                    {
                        throw new IOException(EBP.log(false, "HCI187E",
                                new Object[]{line}));
                    }//end if
                } else {
                    // For SYSINn DDs in JCS jobs each line is padded to 80 characters and written
                    // with no line break, giving fixed 80-byte records; longer lines are not
                    // truncated. All other data is written with line breaks between lines but none
                    // after the last line.
                    if (inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                        if (MULTIPLE_SYSIN_PATTERN.matcher(ddName).matches()) {
                            line = rightPadding(line, 80);
                            fdos.print(line);
                        } else {
                            if (i == ddImmediateData.size() - 1) {
                                fdos.print(line);
                            } else {
                                fdos.println(line);
                            }//end else
                        }//end else
                    } else {
                        if (i == ddImmediateData.size() - 1) {
                            fdos.print(line);
                        } else {
                            fdos.println(line);
                        }//end else
                    }//end else
                }//end else
            }//end for i
            fdos.flush();
            fdos.close();
        } catch (IOException e) {
            return true;
        }//end catch
        return false;
    }//end createImmediateDataset()

    private String rightPadding(String str, int num) {
        // "%1$-80s" left-justifies the text in a field of at least 80 characters, so "ABC" gets 77
        // trailing spaces and a longer text is returned unchanged.
        return String.format("%1$-" + num + "s", str);
    }

    public boolean lock(Resource.LockType locktype) {
        // Only real datasets are locked, keyed by DSN and job id. Dummy, inline, SYSOUT and
        // DSN-less cards return false without calling Resource.
        if (ddDummy || ddImmediate || ddSysout.charAt(0) != ' ' || ddDSN == null) {
            return false;
        } else {
            if (Resource.lockResource(ddDSN, locktype, jobID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the job-wide cache of base generations, so every relative reference in a job resolves
     * against the same base.
     */
    public String mapGDG(String dirName, Integer gdgVersion) {
        return mapGDG(dirName, gdgVersion, true);
    }

    /**
     * Maps a relative generation to a file name inside directory dirName, or returns null if it is
     * not a directory. The base is generation × 100 plus version, cached per directory in the
     * job's jobGDGs. It is computed once per job unless useSharedGDG is false. The base comes from
     * the run of consecutive generations that starts at the lowest file, so a gap marks a wrap.
     */
    public String mapGDG(String dirName, Integer gdgVersion, boolean useSharedGDG) {
        File g = new File(dirName);
        if (!g.isDirectory()) {
            return null;
        }
        Integer lastNumberedVersion = null;
        HashMap<String, Integer> jobGDGs = null;
        if (inStep != null && inStep.inJob != null && inStep.inJob.jobGDGs != null && useSharedGDG) {
            jobGDGs = inStep.inJob.jobGDGs;
            lastNumberedVersion = jobGDGs.get(dirName);
        }
        boolean lookForVersion = true;

        //Resolve our base generation version
        if (lastNumberedVersion == null) {//We haven't already calculated the base generation version
            // Example: G0001V00, G0002V00, G9998V00 and G9999V00 give base 200, because the run
            // stops at the gap after G0002. Generation 0 is then G0002V00, -2 wraps to G9999V00
            // and -3 to G9998V00.
            lastNumberedVersion = 0;
            Integer lastNumbered = null;
            File[] files = g.listFiles();
            // Generations are zero-padded to four digits, so the lexical order of File paths is
            // also generation order.
            Arrays.sort(files);
            for (File h : files) {
                if (h.isFile()) {
                    String fName = h.getName();
                    Matcher M = GDGPattern1.matcher(fName);
                    if (M.matches()) {
                        int thisNumbered = toInt(M.group(1));
                        if (lastNumbered == null) {
                            lastNumbered = thisNumbered;
                        }

                        if (lastNumbered == thisNumbered - 1) {
                            lastNumbered = thisNumbered;
                        }

                        //we increase 100 times because of version numbers
                        if (lastNumbered == thisNumbered) {
                            if (thisNumbered > (lastNumberedVersion / 100)) {
                                lastNumberedVersion = thisNumbered * 100;
                                if (lastNumbered != thisNumbered) {
                                    lastNumberedVersion = lastNumbered * 100;
                                }//GDG wraps
                                // A non-zero version, as in G0003V01, is added to the base (301).
                                // It also turns off the search below, so the name is formatted
                                // with version 00 instead of being looked up. This only happens
                                // when the base is computed on this call.
                                if (toInt(M.group(2)) > 0) {
                                    lastNumberedVersion += toInt(M.group(2));
                                    lookForVersion = false;
                                }//GDG has an existing versioned file
                            }//end if
                        }//end if
                    }
                }
            }//end for

            if (jobGDGs != null) {
                jobGDGs.put(dirName, lastNumberedVersion);
            }
        }

        if (lookForVersion) {
            // Example with base 300: relative 0 gives 3 and returns the existing G0003V00, while
            // -1 gives 2. A result below zero wraps by adding 9999, and exactly zero wraps to
            // 9999.
            int comparisionValue = (lastNumberedVersion / 100) + gdgVersion;
            if (comparisionValue < 0) {//GDG wrapping
                comparisionValue = 10000 + comparisionValue - 1;
            }
            if (comparisionValue == 0) {//GDG wrapping
                comparisionValue = 9999;
            }
            for (File h : g.listFiles()) {
                if (h.isFile()) {
                    String fName = h.getName();
                    Matcher M = GDGPattern1.matcher(fName);
                    if (M.matches()) {
                        int generation = toInt(M.group(1));
                        if (generation == comparisionValue) {
                            return fName;
                        }//end if
                    }//end if
                }//end if
            }//end for
        }//end if

        // After generation 9999 the count restarts, so +1 on base 999900 formats G0001V00.
        if ((lastNumberedVersion / 100) == 9999) {
            lastNumberedVersion = 0;
        }//GDG wraps
        // A generation that was not found is named with version 00. For example, +1 on base 300
        // gives "G0004V00", the name a new generation will get.
        return String.format("G%04dV00", (lastNumberedVersion / 100) + gdgVersion);
    }//end mapGDG()

    /**
     * Returns the first file, in listing order, whose generation equals gdgVersion, whatever its
     * version. If none exists, it returns the V00 name, so 12 gives "G0012V00". It returns null if
     * dirName is not a directory.
     */
    private String mapAbsoluteGDG(String dirName, Integer gdgVersion) {
        File g = new File(dirName);
        if (!g.isDirectory()) {
            return null;
        }
        for (File h : g.listFiles()) {
            if (h.isFile()) {
                String fName = h.getName();
                Matcher M = GDGPattern1.matcher(fName);
                if (M.matches()) {
                    int generation = toInt(M.group(1));
                    if (generation == gdgVersion) {
                        return fName;
                    }
                }
            }
        }
        return String.format("G%04dV00", gdgVersion);
    }

    /**
     * One generator shared by every card for temporary, scratch and generated names.
     */
    private static Random Rand = new Random();

    /**
     * Invents a DSN when none was coded and there is no model DCB or VOL=REF. With a volume serial
     * the name is the serial, or "SCnnnn" for SCRATCH and PRIVATE, plus ".L" and the label number.
     * For example, "TAPE01" with no label gives "TAPE01.L0001" and the TAPE organization. Without
     * a serial, a random SYSEBP.TEMP name is used and the card becomes DUMMY with the PS
     * organization.
     */
    public void fixUpDSN() {
        String dsn = ddDSN;
        if (dsn == null || dsn.isEmpty()) {
            if (ddModelDCB == null && ddVolRef == null) {
                if (ddVolSer != null) {
                    if (ddVolSer.equals("SCRATCH") || ddVolSer.equals("PRIVATE")) {
                        dsn = String.format("SC%04d", Rand.nextInt(9999));
                    } else {
                        dsn = ddVolSer;
                    }
                    if (ddLabel == null) {
                        ddLabel = "1";
                    }
                    // toInt makes a non-numeric label 0, so the suffix becomes ".L0000".
                    dsn += String.format(".L%04d", toInt(ddLabel));
                    ddDCB.setOrganization(DCB.Organization.TAPE);
                    ddDCB.setLabel(toInt(ddLabel));
                } else {
                    dsn = String.format("SYSEBP.TEMP%04d.T%07d.DAT",
                            new Object[]{Rand.nextInt(9999),
                                    Rand.nextInt(9999999)});
                    ddDummy = true;
                    ddDCB.setOrganization(DCB.Organization.PS);
                }
            }
            ddDCB.setDatasetName(dsn);
        } else if ("TAPE".equals(ddUnit)) {
            ddDCB.setOrganization(DCB.Organization.TAPE);
        }
        // The expiration date is always passed to the DCB, even when the DSN was already set.
        ddDCB.setExpdt(ddRetpdExpdt);
        ddDSN = dsn;
    }

    /**
     * Estimates the bytes a dataset needs from SPACE, so that preferredDataLibs can skip full
     * devices. Without SPACE the result is 80. A missing or non-numeric primary extent counts as
     * 10.
     */
    public long allocationSize() {
        long totalBytes = 80; // start at a 80 character size.
        long extent;
        if (ddSpace != null) {
            if (ddSpace.initialextent != null) {
                try {
                    extent = Long.parseLong(ddSpace.initialextent);
                } catch (NumberFormatException e) {
                    extent = 10;
                }
            } else {
                extent = 10;
            }
            // A block-unit SPACE with block size 0 falls back to the DCB block size, then to
            // LRECL, then to 80. For example, SPACE=(800,(20)) gives 16000 bytes.
            if (ddSpace.dsSpaceBLK) {
                Integer blksize = ddSpace.dsSpaceBlkSize;
                if (ddDCB != null && blksize == 0) {
                    blksize = ddDCB.getBlksize();
                    if (blksize == null) {
                        blksize = ddDCB.getLrecl();
                        if (blksize == null) {
                            blksize = 80;
                        }
                    }
                }
                totalBytes = (blksize * extent);
            } else if (ddSpace.dsSpaceTRK) {
                // track size by device type
                if ("3350".equals(ddUnit)) {
                    totalBytes = 19069 * extent;
                } else if ("3380".equals(ddUnit)) {
                    totalBytes = 47476 * extent;
                } else if ("3390".equals(ddUnit)) {
                    totalBytes = 56664 * extent;
                } else if ("9345".equals(ddUnit)) {
                    totalBytes = 46456 * extent;
                } else {
                    totalBytes = 100000 * extent;
                }
            } else if (ddSpace.dsSpaceCYL) {
                // cylinder size by device type
                if ("3350".equals(ddUnit)) {
                    totalBytes = 572070 * extent;
                } else if ("3380".equals(ddUnit)) {
                    totalBytes = 712140 * extent;
                } else if ("3390".equals(ddUnit)) {
                    totalBytes = 849960 * extent;
                } else if ("9345".equals(ddUnit)) {
                    totalBytes = 696840 * extent;
                } else {
                    totalBytes = 1000000 * extent;
                }
            } else {
                totalBytes = 1000000 * extent;
            }
        }
        return totalBytes;
    }

    /**
     * Lists the configured data libraries that are writable and have more free space than
     * allocationSize. Libraries whose path contains the UNIT text, compared case-insensitively,
     * come first, in configuration order. For example, UNIT=DISK1 with libraries /d/a and /d/disk1
     * gives [/d/disk1, /d/a]. A library whose probe throws is skipped.
     */
    public String[] preferredDataLibs() {
        String unit = ddUnit;
        if (ddUnit != null) {
            unit = ddUnit.toLowerCase();
        }
        long spaceAvailable;
        long spaceRequired = allocationSize();
        boolean writable;
        ArrayList<String> al = new ArrayList<>();
        int preferredIdx = 0;
        for (String oneDataLib : JCLJobInterpreter.DataLib) {
            try {
                File d = new File(oneDataLib);
                spaceAvailable = d.getFreeSpace();
                writable = (d.canWrite());
            } catch (Exception e) {
                writable = false;
                spaceAvailable = (1000000);
            }
            if (writable && spaceAvailable > spaceRequired) {
                if (unit != null && oneDataLib.toLowerCase().contains(unit)) {
                    // Matched.
                    al.add(preferredIdx++, oneDataLib);
                } else {
                    al.add(oneDataLib);
                }
            }
        }
        return al.toArray(new String[0]);
    }

    /**
     * Recognises a dataset that exists only as a DCB record, with no file at path. The answer is
     * true only when the stored DCB has the VDB, VSQL or CB protocol, or the MF8 or EC protocol
     * together with a relate value. Its attributes are then merged into this card's DCB. A DCB
     * with any other protocol is deleted and the method returns false. An existing file always
     * gives false.
     */
    private boolean checkForPhantomFiles(String dsn, String path) {
        if (dsn == null || path == null) {
            return false;
        }
        File f = new File(path);
        if (f.exists()) {
            return false;
        }
        if (DCB.exists(dsn, path)) {
            DCB tmpDCB = DCBFactory.getInstance();
            tmpDCB.setDatasetNamePath(path);
            tmpDCB.loadDCB(true);
            // DCB.LastError is read as a static field, so it reflects the most recent load on any
            // DCB.
            if (!DCB.LastError.isEmpty()) {
                return false;
            }
            if (!(tmpDCB.hasProtocol(DCB.Protocol.VDB) || tmpDCB.hasProtocol(DCB.Protocol.VSQL)
                    || tmpDCB.hasProtocol(DCB.Protocol.CB)
                    || (tmpDCB.getRelate() != null && (tmpDCB.hasProtocol(DCB.Protocol.MF8) || tmpDCB.hasProtocol(DCB.Protocol.EC))))) {
                tmpDCB.deleteDCB();
                tmpDCB.unlockDCB();
                tmpDCB.setDatasetNamePath(null);
                return false;
            } else {
                tmpDCB.unlockDCB();
            }
            ddDCB.merge2(tmpDCB);
            if (tmpDCB.getOrientation() != null) {
                ddDCB.setOrientation(tmpDCB.getOrientation());
            }
            return true;
        } else if (ddDCB.hasProtocol(DCB.Protocol.VSQL)) {
            // handle the VSQL DCBs here
            return true;
        }
        return false;
    }

    /**
     * Creates a new file or named pipe (if type = PIPE).
     *
     * @param path the new file to be created or named pipe
     * @throws IOException if creating file fails
     */
    private void createNewFile(String path) throws IOException {
        // if type attribute of DD Card is set as PIPE then Name Pipe is created not a file
        if (ddDSNType == DSNType.PIPE) {
            // On platforms with mkfifo a named pipe is made. A non-zero exit status falls back to
            // an empty regular file, and an interrupt while waiting is ignored. If the command
            // cannot be started, the IOException reaches the caller.
            ProcessBuilder pb = new ProcessBuilder("mkfifo", path).inheritIO();
            Process p = pb.start();
            try {
                // ensure process runs till finish
                int exitCode = p.waitFor();
                // if exit code does not return 0 - command failed so create file instead
                if (exitCode != 0) new File(path).createNewFile();
            } catch (InterruptedException ie) {
                // if interrupted do nothing
            }
        } else {
            // else creates a file with a given pathname
            new File(path).createNewFile();
        }
    }

    /**
     * Creates the dataset `entry` under dataLib and returns false on success. On failure it
     * appends the path to failures and returns true. Temporary datasets and the "." library go to
     * the job working directory. PDS datasets become directories with member files, and GDG
     * datasets become directories holding a PnnnnV00 file for the new generation.
     */
    private boolean createDSN(String dataLib, String entry) {
        if (dataLib.equals(".") || ddTemp) {
            dataLib = workingDirectory; // current directory means OK.
        }
        String path = dataLib + File.separator + entry;

        // inStep is dereferenced here unconditionally, so this needs a card already attached to a
        // step.
        String filenameTape = this.jobID + "_" + this.inStep.stepName;
        // On a configured tape unit a sequential dataset becomes a file named after the job id and
        // step inside the tape directory. For example, job 7, step S1, tape directory /tapes and
        // entry A.B give /tapes/A.B/7_S1. A PDS or GDG only moves into the tape directory.
        if (ddUnit != null && EBPConfig.getUnitTape(ddUnit) != null) {
            String newPath = EBPConfig.getUnitTape(ddUnit);
            newPath += newPath.endsWith(File.separator) ? "" : File.separator;
            newPath += entry;
            if (!ddDCB.isOrganization(DCB.Organization.PO) && !hasPDS() && !ddDCB.isOrganization(DCB.Organization.GDG) && !hasGDG()) {
                path = newPath + File.separator + filenameTape;
                ddDCB.setDatasetName(filenameTape);
                ddDCB.setTapeDCB();
                File tapeFile = new File(newPath);
                if (tapeFile.getParent() != null) {
                    tapeFile.mkdirs();
                }
            } else {
                path = newPath;
            }
        }

        String dirpath = path;
        File f = new File(path);
        try {
            // The record format is captured before loadDCB can change it, so
            // checkDefaultForVariableLength judges the format coded on the card.
            DCB.RecordFormat recfmBeforeLoadDCB = ddDCB.recordFormat;
            if (ddDCB.isOrganization(DCB.Organization.PO) || hasPDS()) {
                if (f.getParent() != null) {
                    f.mkdirs();
                }
                if (ddGDGorPDS != null) {
                    path = path + File.separator + ddGDGorPDS;
                    createNewFile(path);
                }
                ddDCB.setOrganization(DCB.Organization.PO);
            } else if (ddDCB.isOrganization(DCB.Organization.GDG) || hasGDG()) {
                // Only a positive relative generation can be created: "+1" gives P0001V00. For 0,
                // a negative or a non-numeric value the method returns failure without recording
                // anything in failures.
                int ddGDG = toInt(this.ddGDGorPDS);
                if (ddGDG <= 0) {
                    return true;
                }
                if (f.getParent() != null) {
                    f.mkdirs();
                }
                path = path + File.separator + String.format("P%04dV00", ddGDG);
                createNewFile(path);
                ddDCB.setOrganization(DCB.Organization.GDG);
            } else {
                // A sequential dataset is recreated empty, replacing any file already at that
                // path.
                if (f.exists()) {
                    f.delete();
                }
                createNewFile(path);
            }
            // The protocol is read before the DCB path is set and written back afterwards. An
            // invalid value is ignored when it is set again.
            String proto = ddDCB.getProtocol();
            // The DCB is kept against the dataset's base path (dirpath), while absolutePath below
            // gets the member or generation file.
            ddDCB.setDatasetNamePath(dirpath);
            try {
                ddDCB.setProtocol(proto);
            } catch (DCB.InvalidDCBException e) {
            }
            // A load error is turned into an IOException so that it goes through the same failure
            // bookkeeping as file errors.
            if (!ddDCB.isOpen()) {
                ddDCB.loadDCB(true);
                if (!DCB.LastError.isEmpty()) {
                    throw new IOException(DCB.LastError);
                }
            }

            Properties dcbProperties = EBPConfig.getDCBProperties();
            ddDCB.mergeDefaultAttributes(dcbProperties);
            // no expiration date on a GDG
            if (ddDCB.getOrganization() == DCB.Organization.GDG) {
                // A GDG carries no expiration date in its DCB; the limit logic reads expiration
                // from each generation's own DCB instead.
                ddDCB.expdt = null;
            }
            checkDefaultForVariableLength(recfmBeforeLoadDCB);
            ddDCB.saveDCB();
            absolutePath = path;
            failures = null;
            return false;
        } catch (IOException e) {
            if (failures == null) {
                failures = "";
            } else if (!failures.isEmpty()) {
                failures += ", ";
            }
            failures += path;
            return true; // failed
        }
    }

    /**
     * DISP=NEW. It returns false (success) at once for inline, dummy, SYSOUT and DSN-less cards,
     * and for VDB or VSQL datasets, which get no file. A PATH-given absolutePath is created
     * directly. Otherwise each alternative name is tried against each preferred data library. A
     * DCB-only dataset is accepted as found; otherwise the first successful createDSN wins.
     */
    public boolean newDSN() {
        if (ddImmediate || ddDummy || ddSysout.charAt(0) != ' ' || ddDSN == null) {
            return false;
        } else {
            if (ddDCB != null && (ddDCB.hasProtocol(DCB.Protocol.VDB) || ddDCB.hasProtocol(DCB.Protocol.VSQL))) {
                //do nothing for now.
                return false;
            }
            if (absolutePath != null && absolutePath.length() > 0) {
                File f = new File(absolutePath);
                if (f.getParentFile() != null) {
                    f.getParentFile().mkdirs();
                }
                try {
                    createNewFile(absolutePath);
                    return false;
                } catch (IOException e) {
                    return true;
                }
            }
            failures = "";
            boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
            String[] preferredDataLibs = preferredDataLibs();
            // With no library qualifying, the loops below do nothing and the method returns true.
            // This message explains why in failures.
            if (preferredDataLibs.length == 0) {
                failures = "No writable datalib.1..9 directories configured";
                if (ddUnit != null) {
                    failures += " containing the UNIT/STORCLAS/DATACLAS/MGMTCLAS='" + ddUnit + "' in its path";
                }
                failures += " or devices underlying the datalibs do not contain enough space as given by the SPACE parameter";
            }
            for (String alts : EBP.alternativeDSNPaths(ddDSN, nodefault)) {
                for (String oneDataLib : preferredDataLibs) {
                    // The DCB-only check always uses ddDSN, not the alternative name being tried.
                    if (checkForPhantomFiles(ddDSN, oneDataLib + File.separator + ddDSN)) {
                        if (ddDCB.hasProtocol(DCB.Protocol.VDB)) {
                            absolutePath = oneDataLib + File.separator + ddDSN;
                        } else {
                            absolutePath = ddDSN;
                        }
                        return false;
                    }
                    if (!createDSN(oneDataLib, alts)) {/* success */
                        return false;
                    }
                }
            }
        }
        return true;
    }

	/**
	 * DISP=OLD; returns false on success. An existing writable absolutePath is used as is;
	 * otherwise the data libraries are tried as prefixes for it. Without a path, the alternative
	 * names are searched across getDataLibs. The DCB is loaded, and the PDS member or GDG
	 * generation file is resolved. A missing member is created empty. A GDG generation that cannot
	 * be resolved fails at once, without trying other libraries.
	 */
	public boolean oldDSN() {
		if (ddImmediate || ddDummy || ddSysout.charAt(0) != ' ') {
			return false;
		} else {
			if (absolutePath != null && absolutePath.length() > 0) {
				File f = new File(absolutePath);
				if (f.exists() && f.canWrite()) {
					return false;
				}

				if (absolutePath.length() > 2) {
					if (absolutePath.charAt(0) != '/' || absolutePath.charAt(1) != ':') {
						for (String oneDataLib : getDataLibs()) {
							if (oneDataLib.equals(".") || ddTemp) {
								oneDataLib = workingDirectory; // current directory means OK.
							}
							String ap = oneDataLib + File.separator + absolutePath;
							f = new File(ap);
							if (f.exists() && f.canWrite()) {
								absolutePath = ap;
								return false;
							}
						}
					}
				}

				return true;
			} else {
				// A DSN with a volume serial on a configured tape unit is read from
				// tapeDir/DSN/VOLSER instead of being searched for. DSNs ending in a GnnnnVnn
				// qualifier are excluded.
				if (ddDSN != null && ddVolSer != null && EBPConfig.getUnitTape(ddUnit) != null && !GDGPattern2.matcher(ddDSN).matches()) {
					return handleTapeRead();
				}
				boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
				for (String alts : EBP.alternativeDSNPaths(ddDSN, nodefault)) {
					for (String oneDataLib : getDataLibs()) {
						if (oneDataLib.equals(".") || ddTemp) {
							oneDataLib = workingDirectory; // current directory means OK.
						}
						String path = oneDataLib + File.separator + alts;
						File f = new File(path);
						if (f.canRead() && f.canWrite()) {
							DCB.RecordFormat recfmBeforeLoadDCB = ddDCB.recordFormat;
							ddDCB.setDatasetNamePath(path);

							// When configured, a dataset file without a DCB is a failure, and
							// dcbExists is cleared so that callers can tell this case apart.
							if (!DCB.exists(ddDSN, ddDSN) && EBPConfig.getDDCardDCBExistsCheck()) { //no DCB for this oldDSN
								dcbExists = false;
								return true;
							}

							ddDCB.loadDCB(false);

							if (ddGDGorPDS != null) {
								if (ddDCB.isOrganization(DCB.Organization.PO)) {
									path = path + File.separator + ddGDGorPDS;
									f = new File(path);
									if (!f.exists()) {
										try {
											createNewFile(path);
										} catch (IOException e) {
											return true;
										}
									}
								} else if (ddDCB.isOrganization(DCB.Organization.GDG) || ddDCB.isOrganization(DCB.Organization.PS)) {
									if (hasGDG()) {
										int ddGDG = toInt(this.ddGDGorPDS);
										if (!f.isDirectory()) {
											return true;
										}

										if (hasCadynamDAbsGeneration()) {
											path = path + File.separator + mapAbsoluteGDG(path, toInt(ddCaDynamDAbsGeneration));
										} else {
											path = path + File.separator + mapGDG(path, ddGDG);
										}//end else

										File g = new File(path);
										if (!(g.canRead() && g.canWrite())) {
											return true;
										}//end if
									}//end if
								}//end else
							}

							checkDefaultForVariableLength(recfmBeforeLoadDCB);
							ddDCB.saveDCB();
							absolutePath = path;
							return false;/* success */
						} else {
							if (checkForPhantomFiles(ddDSN, path)) {
								if (ddDCB.hasProtocol(DCB.Protocol.VDB)) {
									absolutePath = path;
								} else {
									absolutePath = ddDSN;
								}//end else
								return false;
							}//end if
						}//end else
					}//end for
				}
				// If nothing was found, a DCB for the DSN or a "DEFAULT" DCB still counts as
				// success, leaving absolutePath unchanged.
				if (DCB.exists(ddDSN, ddDSN) || DCB.exists("DEFAULT", "")) { //at least one DCB exists
					return false;
				}
			}

			return true;/* failure */
		}
	}

    /**
     * DISP=MOD. It reuses or creates a PATH-given file. Otherwise it takes the first writable base
     * path among the alternative names and libraries. If no library yields a writable path, it
     * falls back to newDSN.
     */
    public boolean modDSN() {
        if (ddImmediate || ddDummy || ddSysout.charAt(0) != ' ') {
            return false;
        }
        if (absolutePath != null && absolutePath.length() > 0) {
            File f = new File(absolutePath);
            if (f.exists() && f.canWrite()) {
                return false;
            }
            try {
                createNewFile(absolutePath);
                return false;
            } catch (IOException e) {
                return true;
            }
        }
        boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
        for (String alts : EBP.alternativeDSNPaths(ddDSN, nodefault)) {
            List<String> dataLibs = getDataLibs();
            int i = 0;
            for (String oneDataLib : dataLibs) {
                i++;
                if (oneDataLib.equals(".") || ddTemp) {
                    oneDataLib = workingDirectory; // current directory means OK.
                }
                String path = oneDataLib + File.separator + alts;
                String dirpath = path;
                File f = new File(path);
                if (!f.canWrite()) /* oh, well, try something else? */ {
                    continue;
                }
                DCB.RecordFormat recfmBeforeLoadDCB = ddDCB.recordFormat;
                if (hasPDS()) {
                    // Use the directory as a partitioned datasets
                    path = path + File.separator + ddGDGorPDS;
                    f = new File(path);
                    // For SYSIN, a member missing in the last library fails immediately. Without
                    // this, the loop would run out and newDSN would create a new empty dataset.
                    if ("SYSIN".equalsIgnoreCase(ddName) && i == dataLibs.size()) {
                        File g = new File(path);
                        if (!g.canRead()) {
                            return true;
                        }
                    }
                    if (!f.canRead()) {
                        continue; // failure
                    }
                } else if (hasGDG()) {
                    // In the GDG case we use the generation number.
                    if (f.getParent() != null) {
                        f.mkdirs();
                    }
                    // An existing generation is appended to. Otherwise the status becomes NEW and
                    // a PnnnnV00 file is created, so catlgDSN later catalogues it. For example, +1
                    // with no matching file creates P0001V00.
                    int ddGDG = toInt(ddGDGorPDS);
                    String existingPath;
                    if (hasCadynamDAbsGeneration()) {
                        existingPath = path + File.separator + mapAbsoluteGDG(path, toInt(ddCaDynamDAbsGeneration));
                    } else {
                        existingPath = path + File.separator + mapGDG(path, ddGDG);
                    }//end else
                    File h = new File(existingPath);
                    if (h.exists()) {
                        path = existingPath;
                    } else {
                        ddDispStatus = Disp.NEW;
                        path = path + File.separator + String.format("P%04dV00", ddGDG);
                        try {
                            createNewFile(path);
                        } catch (IOException e) {
                            return true;
                        }
                    }
                    ddDCB.setOrganization(DCB.Organization.GDG);
                } else if (!f.exists()) {
                    String existingPath = path + File.separator + ddDSN;
                    if (checkForPhantomFiles(ddDSN, existingPath)) {
                        if (ddDCB.hasProtocol(DCB.Protocol.VDB)) {
                            absolutePath = existingPath;
                        } else {
                            absolutePath = ddDSN;
                        }
                        return false;
                    }
                    try {
                        createNewFile(path);
                    } catch (IOException e) {
                        return true;
                    }
                }

                ddDCB.setDatasetNamePath(dirpath);
                if (!ddDCB.isOpen()) {
                    ddDCB.loadDCB(true);
                    if (!DCB.LastError.isEmpty()) {
                        return true;
                    }
                }
                checkDefaultForVariableLength(recfmBeforeLoadDCB);
                ddDCB.saveDCB();
                absolutePath = path;
                return false;/* success */
            }
        }
        return newDSN();
    }

    /**
     * DISP=SHR; returns false on success. A PATH file must exist and be readable, or be created
     * when OCREAT was coded; File.createNewFile returning false then means failure. Datasets are
     * searched like oldDSN but only need to be readable. A GDG base with no generation, no EXTENT
     * and the GDG organization gets a new +1 generation created and catalogued at once.
     */
    public boolean shrDSN() {
        if (ddImmediate || ddDummy || ddSysout.charAt(0) != ' ') {
            return false;
        }
        if (absolutePath != null && absolutePath.length() > 0) {
            File f = new File(absolutePath);
            if (f.exists() && f.canRead()) {
                return false;
            } else if (ddPathOpt != null && ddPathOpt.contains(PathOpt.OCREAT)) {
                try {
                    return !f.createNewFile();
                } catch (Exception exc) {
                    return true;
                }
            }
            return true;
        }
        if (ddDSN != null && ddVolSer != null && EBPConfig.getUnitTape(ddUnit) != null && !GDGPattern2.matcher(ddDSN).matches()) {
            return handleTapeRead();
        }
        if (ddDSN != null) {
            boolean nodefault = GDGPattern2.matcher(ddDSN).matches();
            for (String alts : EBP.alternativeDSNPaths(ddDSN, nodefault)) {
                List<String> dataLibs = getDataLibs();
                int i = 0;
                for (String oneDataLib : dataLibs) {
                    i++;
                    if (oneDataLib.equals(".") || ddTemp) {
                        oneDataLib = workingDirectory; // current directory means OK.
                    }
                    String path = oneDataLib + File.separator + alts;
                    File f = new File(path);
                    if (!f.canRead()) // oh, well, try something else?
                    {
                        continue;
                    }
                    DCB.RecordFormat recfmBeforeLoadDCB = ddDCB.recordFormat;
                    ddDCB.setDatasetNamePath(path);
                    if (!DCB.exists(ddDSN, ddDSN) && EBPConfig.getDDCardDCBExistsCheck()) { //no DCB for this shrDSN
                        dcbExists = false;
                        return true;
                    }
                    ddDCB.loadDCB(false);
                    if (hasPDS()) {
                        // Use the directory as a partitioned datasets
                        path = path + File.separator + ddGDGorPDS;
                        // As in modDSN, a SYSIN DD with DISP=SHR fails immediately when the member
                        // is absent from the last library, instead of ending the loop.
                        if ("SYSIN".equalsIgnoreCase(ddName) && ddDispStatus == Disp.SHR && i == dataLibs.size()) {
                            File g = new File(path);
                            if (!g.canRead()) {
                                return true;
                            }
                        }
                        File g = new File(path);
                        if (!g.canRead()) {
                            continue; // failure
                        }
                    } else if (hasGDG()) {
                        if (!f.isDirectory()) {
                            return true;
                        }//end if
                        if (hasCadynamDAbsGeneration()) {
                            path = path + File.separator + mapAbsoluteGDG(path, toInt(ddCaDynamDAbsGeneration));
                        } else {
                            path = path + File.separator + mapGDG(path, toInt(ddGDGorPDS));
                        }//end else
                        File g = new File(path);
                        if (!g.canRead()) {
                            return true;
                        }//end if
                    } else {
                        // Here the DSN names a whole GDG base. ddGDGorPDS is set to "+1" only for
                        // the duration of createDSN. createGDGCtlg then renames the P file to its
                        // G name and records the current and next paths. A card sharing a
                        // generation catalogues generation 0 instead. The two flags make
                        // isDDCardWithGDGCaDynam true.
                        if (ddDCB.isOrganization(DCB.Organization.GDG)) {
                            if (!ddHasExtentStatement) {
                                // create the next generation
                                ddGDGorPDS = NEXT_NEW_GDG_GEN;
                                createDSN(oneDataLib, ddDSN);
                                if (isShareGen()) {
                                    createGDGCtlg(CURRENT_GDG_GEN, true, false);
                                } else {
                                    createGDGCtlg(NEXT_NEW_GDG_GEN, true, false);
                                }
                                setHasSDDDCode();
                                setHasOptionalBlocksize();
                                ddGDGorPDS = null;
                                return false;
                            }
                        }
                    }
                    checkDefaultForVariableLength(recfmBeforeLoadDCB);
                    ddDCB.saveDCB();
                    absolutePath = path;
                    return false;/* success */
                }
                // Reached only when no library had a readable path for this alternative name. A
                // dataset that exists as a DCB only is accepted before the next alternative name
                // is tried.
                for (String oneDataLib : getDataLibs()) {
                    if (oneDataLib.equals(".") || ddTemp) {
                        oneDataLib = workingDirectory; // current directory means OK.
                    }
                    String path = oneDataLib + File.separator + alts;
                    if (checkForPhantomFiles(ddDSN, path)) {
                        if (ddDCB.hasProtocol(DCB.Protocol.VDB)) {
                            absolutePath = path;
                        } else {
                            absolutePath = ddDSN;
                        }
                        return false;
                    }//end if
                }//end for
            }
        }
        if (DCB.exists(ddDSN, ddDSN) || DCB.exists("DEFAULT", "")) {
            return false; //at least one DCB exists
        }
        return true;/* failure */
    }//end shrDSN()

    /**
     * For a variable-length format on a GDG or PS dataset with no protocol, it applies the
     * protocol named by EBP_DCB_VF_DEFAULT_PROTOCOL and forces RECFM=V. It uses the format the
     * card had before loadDCB, which the callers pass in. Nothing changes when the property is
     * absent.
     */
    private void checkDefaultForVariableLength(DCB.RecordFormat recfm) {
        Properties dcbProperties = EBPConfig.getDCBProperties();
        if (ddDCB.isVariableLengthFormat(recfm) &&
                (ddDCB.getOrganization() == DCB.Organization.GDG || ddDCB.getOrganization() == DCB.Organization.PS) &&
                (ddDCB.getProtocol() == null || ddDCB.getProtocol().isEmpty()) &&
                dcbProperties.containsKey(EBP_DCB_VF_DEFAULT_PROTOCOL)) {
            String varLengthDefaultProto = (String) dcbProperties.get(EBP_DCB_VF_DEFAULT_PROTOCOL);
            try {
                ddDCB.setRecordFormat(DCB.RecordFormat.V);
                ddDCB.setProtocol(varLengthDefaultProto);
            } catch (DCB.InvalidDCBException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The configured tape directory for this UNIT comes first, then every DataLib entry in order.
     * Unlike preferredDataLibs, no space or write check is made.
     */
    private List<String> getDataLibs() {
        List<String> dataLibs = new ArrayList<>();
        if (ddUnit != null && EBPConfig.getUnitTape(ddUnit) != null) {
            dataLibs.add(EBPConfig.getUnitTape(ddUnit));
        }
        dataLibs.addAll(Arrays.asList(JCLJobInterpreter.DataLib));
        return dataLibs;
    }

    /**
     * Reads the tape dataset at tapeDir/DSN/VOLSER, such as /tapes/PAY.MASTER/T00001. The DCB gets
     * the name "PAY.MASTER.T00001" and absolutePath the file. An unreadable path returns true.
     */
    private boolean handleTapeRead() {
        String tapeLib = EBPConfig.getUnitTape(ddUnit);
        String path = tapeLib + File.separator + ddDSN + File.separator + ddVolSer;
        File f = new File(path);
        if (f.canRead()) {
            ddDCB.setTapeDCB();
            ddDCB.setDatasetName(ddDSN + "." + ddVolSer);
            ddDCB.setDatasetNamePath(path);
            ddDCB.loadDCB(false);
            absolutePath = path;
            return false; /* success */
        } else {
            return true; /* failure */
        }
    }

    /**
     * True only after shrDSN catalogued a new generation for a GDG base without EXTENT, so that
     * SORT input and output can be pointed at the current and next generation files.
     */
    public boolean isDDCardWithGDGCaDynam() {
        return hasOPTBlockSize && !ddHasExtentStatement && hasSDDDCode && currentGDGFileAbsolutePath != null;
    }

    public void disconnectDDCardWithGDGCaDynam() {
        disconnectDDCardWithGDGCaDynam(true);
    }

    /**
     * Releases the new generation after SORT. An empty next-generation file is deleted together
     * with its DCB when deleteEmptyFiles is true. Otherwise the GDG limit is enforced, ignoring
     * expiration dates.
     */
    public void disconnectDDCardWithGDGCaDynam(boolean deleteEmptyFiles) {
        if (nextGDGFileAbsolutePath == null) {//no new generation has been catalogued
            return;
        }
        File newGDGGeneratedFile = new File(nextGDGFileAbsolutePath);
        if (newGDGGeneratedFile.length() == 0 && deleteEmptyFiles) {
            newGDGGeneratedFile.delete();
            DCB limitDCB = DCBFactory.getInstance(newGDGGeneratedFile.getName(), newGDGGeneratedFile.getAbsolutePath(), false);
            limitDCB.deleteDCB();
        } else {
            handleGDGLimit(newGDGGeneratedFile, false);
        }
    }

    /**
     * DISP=DELETE. A DCB-only dataset is left alone and reported as success. For a directory only
     * its direct children are deleted before the directory itself. Then the DCB is removed. Any
     * exception, including a null absolutePath, returns true.
     */
    public boolean delDSN() {
        if (ddImmediate || ddDummy || ddSysout.charAt(0) != ' ') {
            return false;
        } else {
            if (checkForPhantomFiles(ddDSN, absolutePath)) {
                return false;
            } else {
                try {
                    File f = new File(absolutePath);
                    if (f.isDirectory()) {
                        for (File g : f.listFiles()) {
                            g.delete();
                        }
                    }
                    f.delete();
                    ddDCB.deleteDCB();
                    return false;
                } catch (Exception e) {
                    return true;
                }
            }
        }
    }

    /**
     * Handles DISP=KEEP and DISP=PASS. A new GDG generation that is not catalogued is deleted on exit.
     *
     * @return false
     */
    public boolean keepDSN() {
        if (!ddImmediate && !ddDummy && ddSysout.charAt(0) == ' ') {
            // deleteOnExit removes the uncatalogued new generation only when the JVM exits, not
            // when the step ends.
            if (ddGDGorPDS != null && ddDispStatus == Disp.NEW && hasGDG()) {//handle new generation GDG DSN
                File g = new File(absolutePath);
                g.deleteOnExit();// the DSN is not catalogued so it must be deleted on exit
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * DISP=CATLG; always returns false. For a new GnnnnVnn file with a non-zero version and no
     * relative generation, every other version of that generation is deleted: cataloguing G0004V02
     * removes G0004V00 and G0004V01. A new relative generation still in its P-file form is renamed
     * to its G name. Then the GDG limit is applied.
     */
    public boolean catlgDSN() {
        if (!ddImmediate && !ddDummy && ddSysout.charAt(0) == ' ') {
            File g = new File(absolutePath);
            Matcher M = GDGPattern1.matcher(g.getName());
            if (ddDispStatus == Disp.NEW) {
                if (ddGDGorPDS == null && M.matches() && !M.group(2).equals("00")) {//non-generation GDG
                    String thisGeneration = M.group(1);
                    String thisVersion = M.group(2);
                    for (File o : g.getParentFile().listFiles()) {
                        Matcher N = GDGPattern1.matcher(o.getName());
                        if (N.matches() && N.group(1).equals(thisGeneration) && !N.group(2).equals(thisVersion)) {
                            o.delete();
                        }        // end if
                    }    //end for
                } else if (ddGDGorPDS != null && hasGDG() && !M.matches()) {//handle new generation GDG DSN
                    createGDGCtlg(ddGDGorPDS, false);
                    setHasSDDDCode();
                }
            }
            boolean checkExpirationDate = true;
            // Only non-JCS jobs protect unexpired generations when the limit is applied.
            if (inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                checkExpirationDate = false;
            }
            handleGDGLimit(g, checkExpirationDate);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Deletes the oldest generations beyond the DCB limit; with no limit nothing happens. For
     * example, five generations with limit 3 run two iterations, which take the two oldest names
     * from the newest-first order. An unexpired generation is skipped but still uses up an
     * iteration. Generations outside the consecutive run are not in the order and stop the loop.
     */
    public void handleGDGLimit(File gdgFile, boolean checkExpiration) {
        Integer Limits = ddDCB.getLimit();
        if (Limits != null) {
            File[] files = gdgFile.getParentFile().listFiles();
            Deque<String> orderedFileNames = orderGDGVersions(files);
            Map<String, File> tm = Arrays.stream(files).filter(pred -> GDGPattern1.matcher(pred.getName()).matches()).collect(Collectors.toMap(File::getName, Function.identity()));

            for (int i = 0; i < tm.size() - Limits; i++) {
                String fileName = orderedFileNames.pollLast();
                if (fileName == null) {
                    break;
                }
                File j = tm.get(fileName);
                DCB limitDCB = DCBFactory.getInstance(j.getName(), j.getAbsolutePath(), false);
                if (!checkExpiration || limitDCB.getExpdt() == null || isGDGExpired(limitDCB.getExpdt())) {
                    j.delete();
                    limitDCB.deleteDCB();
                }//end if
            }//end for
        }
    }

    private boolean isGDGExpired(String expirationDate) {
        // Expects "yyyy-MM-dd HH:mm:ss"; any other format throws DateTimeParseException to the
        // caller. A date equal to today is not expired.
        LocalDate expiration = LocalDate.parse(expirationDate, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return expiration.isBefore(LocalDate.now());
    }

    /**
     * Orders the consecutive GDG generation files from newest to oldest. When the generations wrap around
     * (both G9... and G0... files are present), the consecutive generations counted down from the highest
     * one are appended after them as the oldest.
     *
     * @param files the files of the GDG directory; the array is sorted in place
     * @return the generation file names, newest first
     */
    public Deque<String> orderGDGVersions(File[] files) {
        Arrays.sort(files);
        // Generations starting with G9 and G0 together signal a wrap past 9999.
        boolean startWith9 = Arrays.asList(files).stream().anyMatch(pred -> pred.getName().startsWith("G9"));
        boolean startWith0 = Arrays.asList(files).stream().anyMatch(pred -> pred.getName().startsWith("G0"));
        boolean isRotating = startWith9 && startWith0;

        Deque<String> gdgOrderedStack = new LinkedList<>();
        int prev = 0;
        // Walks up from the lowest generation while the numbers stay consecutive, adding each at
        // the head so the newest ends first. With G0001, G0002, G9998 and G9999 this gives [G0002,
        // G0001], and the wrap pass appends G9999 and then G9998.
        for (File file : files) {
            Matcher N = GDGPattern1.matcher(file.getName());
            if (N.matches()) {
                int generation = toInt(N.group(1));
                if (prev == 0) {
                    prev = generation;
                    gdgOrderedStack.addFirst(file.getName());
                    continue;
                }

                if (prev == generation - 1) {
                    prev = generation;
                    gdgOrderedStack.addFirst(file.getName());
                    continue;
                }
                break;
            }
        }
        if (isRotating) {
            prev = 0;
            for (int i = (files.length - 1); i >= 0; i--) {
                File file = files[i];
                Matcher N = GDGPattern1.matcher(file.getName());
                if (N.matches()) {
                    int generation = toInt(N.group(1));
                    if (prev == 0) {
                        prev = generation;
                        gdgOrderedStack.addLast(file.getName());
                        continue;
                    }

                    if (prev == generation + 1) {
                        prev = generation;
                        gdgOrderedStack.addLast(file.getName());
                    } else {
                        break;
                    }
                }
            }
        }
        return gdgOrderedStack;
    }

    /**
     * Catalogues the file at absolutePath, normally a freshly created PnnnnV00, as the generation
     * varddGDGorPDS. The target name comes from mapAbsoluteGDG or mapGDG. The target DCB is merged
     * from the P file's own DCB, which is then deleted, or else from the GDG directory's DCB, and
     * gets this card's expiration date. Any file already at the target name is deleted before the
     * rename.
     */
    private void createGDGCtlg(String varddGDGorPDS, boolean setCurrentGDGGeneration, boolean useSharedGDG) {
        File g = new File(absolutePath);
        if (hasCadynamDAbsGeneration()) {//GDG==G=VV
            absolutePath = g.getParent() + File.separator + mapAbsoluteGDG(g.getParent(), toInt(varddGDGorPDS));
        } else {//GDG==+1
            absolutePath = g.getParent() + File.separator + mapGDG(g.getParent(), toInt(varddGDGorPDS), useSharedGDG);
        }
        DCB provDCB = null;
        if (DCB.exists(g.getName(), g.getAbsolutePath())) {
            provDCB = DCBFactory.getInstance(g.getName(), g.getAbsolutePath(), false);
            DCB gdgDCB = DCBFactory.getInstance(absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1), absolutePath, false);
            gdgDCB.mergeGDG(provDCB);
            gdgDCB.setExpdt(ddRetpdExpdt);
            gdgDCB.saveDCB();
            provDCB.deleteDCB(); // Delete the old DCB with the non-GDG name
        } else {
            provDCB = DCBFactory.getInstance(g.getParentFile().getName(), g.getParentFile().getAbsolutePath(), false);
            DCB gdgDCB = DCBFactory.getInstance(absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1), absolutePath, false);
            gdgDCB.mergeGDG(provDCB);
            gdgDCB.setExpdt(ddRetpdExpdt);
            gdgDCB.saveDCB();
        }

        File h = new File(absolutePath);
        // set this current/next
        if (setCurrentGDGGeneration) {
            if (this.isShareGen()) {
                this.currentGDGFileAbsolutePath = this.getSharedGenRef().getCurrentGDGFileAbsolutePath();
                this.nextGDGFileAbsolutePath = this.getSharedGenRef().getAbsolutePath();
            } else {
                // Generation 0 is resolved before the rename, so the new file, still P-named, does
                // not yet count as current.
                this.currentGDGFileAbsolutePath = g.getParent() + File.separator + mapGDG(g.getParent(), toInt("0"), useSharedGDG);
                this.nextGDGFileAbsolutePath = absolutePath;
            }
        }
        // just in case file exists, delete it
        if (h.exists()) {
            h.delete();
        }
        g.renameTo(h); // rename from old GDG version of DSN, to the actual GDG, vers 00 file.
        g = h;
    }

    private void createGDGCtlg(String varddGDGorPDS, boolean setCurrentGDGGeneration) {
        // The job-wide base cache is used, as in catlgDSN.
        createGDGCtlg(varddGDGorPDS, setCurrentGDGGeneration, true);
    }

    public boolean uncatlgDSN() {
        return delDSN();
    }

    public boolean passDSN() {
        return keepDSN();
    }

    /**
     * Runs one disposition and returns true on failure. At allocation (init) a null status means
     * SHR. At normal end a null disposition means CATLG. At abnormal end a null disposition means
     * DELETE for NEW datasets and KEEP otherwise. For example, DISP=(NEW,CATLG,DELETE) calls
     * newDSN at allocation and catlgDSN after a normal end.
     */
    public boolean carryOutDisposition(boolean init, boolean normal) {
        Disp disp;
        if (init) {
            if (ddDispStatus == null) {
                disp = Disp.SHR;
            } else {
                disp = ddDispStatus;
            }
        } else {
            if (normal) {
                if (ddDispNormal == null) {
                    disp = Disp.CATLG;
                } else {
                    disp = ddDispNormal;
                }
            } else {
                if (ddDispAbnormal == null) {
                    if (ddDispStatus == Disp.NEW) {
                        disp = Disp.DELETE; // really deleted
                    } else {
                        disp = Disp.KEEP;
                    }
                } else {
                    disp = ddDispAbnormal;
                }
            }
        }
        // In JCS jobs OLD is handled as MOD, so a missing dataset is created through modDSN's
        // newDSN fallback instead of failing.
        if (disp == Disp.OLD && inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
            disp = Disp.MOD;
        }
        switch (disp) {
            case NEW:
                return newDSN();

            case OLD:
                return oldDSN();

            case MOD:
                return modDSN();

            case SHR:
                return shrDSN();

            case DELETE:
                return delDSN();

            case KEEP:
                return keepDSN();

            case PASS:
                return passDSN();

            case CATLG:
                return catlgDSN();

            case UNCATLG:
                return uncatlgDSN();
        }
        return false;
    }

    public void setDDName(String item) {
        // A null name is ignored, so a name once set cannot be cleared through this setter.
        if (item == null) {
            return;
        }
        ddName = item;
    }

    public void setDDProcStep(String item) {
        ddProcStep = item;
    }

    public void setDDDummy() {
        ddDummy = true;
    }

    public void setDDDummyVar(String item) {
        ddDummyVar = item;
    }

    public void setDDDynam() {
    }

    public void setDDTemp() {
        ddTemp = true;
    }

    public void setDDReferBack() {
        ddReferBack = true;
    }

    /**
     * Even a null item turns the card into an inline DD and creates the list. Leading newlines
     * become blank lines, so "\n\nABC" adds "", "" and "ABC". A line starting with the delimiter
     * is dropped. It always returns false.
     */
    public boolean setDDInlineData(String item) {
        if (ddImmediateData == null) {
            ddImmediate = true;
            ddImmediateData = new LinkedList<>();
        }
        if (item == null) {
            return false;
        }
        while (item.length() > 0 && item.charAt(0) == '\n') {
            ddImmediateData.add("");    //put blank lines in leading any line that start line breaks.
            item = item.substring(1);
        }
        if (item.startsWith(ddImmedDelim)) {
            return false;
        }
        ddImmediateData.add(item);
        return false;
    }

    public void setHasOptionalBlocksize() {
        hasOPTBlockSize = true;
    }

    public void setHasSDDDCode() {
        hasSDDDCode = true;
    }

    /**
     * Copies the first readable and writable copy of the named dataset into the inline file. The
     * search stops at the first such candidate even when reading it fails. It returns true when
     * nothing was copied.
     */
    private boolean includeImmediateDataset(String includeDatasetName, PrintStream immediateFOS) {
        boolean found = false;
        l1:
        for (String alts : EBP.alternativeDSNPaths(includeDatasetName, false)) {
            for (String oneDataLib : JCLJobInterpreter.DataLib) {
                if (oneDataLib.equals(".")) {
                    oneDataLib = workingDirectory; // current directory means OK.
                }
                String path = oneDataLib + File.separator + alts;
                File f = new File(path);
                if (!f.canRead() || !f.canWrite()) {
                    continue; // failure
                }
                try {
                    BufferedReader brf = new BufferedReader(new FileReader(f));
                    String item;
                    while (true) {
                        item = brf.readLine();
                        if (item != null) {
                            immediateFOS.println(item);
                        } else {
                            break;
                        }
                    }
                    brf.close();
                    found = true;
                    break l1;
                } catch (IOException e) {
                    found = false;
                    break l1;
                }
            }
        }
        return !found;
    }

    public void setdddName(String m) {
        dddName = m;
    }

    public void setDDUnit(String unit) {
        ddUnit = unit;
    }

    public void setDDUnitAff(String unit) {
        ddUnitAff = unit;
    }

    public void setDDVolSer(String volser) {
        ddVolSer = volser;
    }

    public void setDDVolRef(String stepName, String procStepName,
                            String ddName, String dsName, String pdsgdgName) {
        // Five parts: step, procstep, DD name, dataset name and member or generation. The copy
        // constructors rebuild arrays of this size.
        ddVolRef = new String[]{
                stepName, procStepName, ddName, dsName, pdsgdgName};
    }

    public void setDDModelDCB(String modelDSN, String modelStepName,
                              String modelProcStepName, String modelDDName) {
        ddModelDCB = new String[]{
                modelDSN, modelStepName, modelProcStepName, modelDDName};
    }

    /**
     * Only non-empty values are stored, so a later empty value does not erase an earlier one.
     */
    public void setDDLabel(String label, String expdt) {
        if (label != null && !label.isEmpty()) {
            ddLabel = label;
        }
        if (expdt != null && !expdt.isEmpty()) {
            ddRetpdExpdt = expdt;
        }
    }

    /**
     * An empty class becomes "DFT". A symbolic class is kept in ddSysoutVariable while ddSysout
     * holds "*", so the card already counts as SYSOUT. A writer of INTRDR, in any case, marks the
     * card as an internal reader.
     */
    public void setDDSysout(String item1, String item2, String item3) {
        if (item1 == null || item1.length() == 0) {
            ddSysout = "DFT";
        } else if (item1.charAt(0) == '&') {
            ddSysoutVariable = item1;
            ddSysout = "*";
        } else {
            ddSysout = item1;
        }
        ddSysoutWriter = item2;
        if (ddSysoutWriter != null) {
            ddIntrdr = ddSysoutWriter.equalsIgnoreCase("INTRDR");
        }
        ddSysoutForm = item3;
    }

    public void addDDOutput(String procstepname, String stepname, String name) {
        if (ddOutput == null) {
            ddOutput = new LinkedList<>();
        }
        // A procstep makes a three-part entry even when the step is null; a step alone makes two
        // parts, and neither makes one.
        if (procstepname != null) {
            ddOutput.add(new String[]{procstepname, stepname, name});
        } else if (stepname != null) {
            ddOutput.add(new String[]{stepname, name});
        } else {
            ddOutput.add(new String[]{name});
        }
    }

    /**
     * Returns null for the "DFT" default and for an unresolved symbol. A symbolic class is looked
     * up by its name without the ampersand.
     */
    public String getDDSysoutClass(NameValue allSymbols) {
        if (ddSysout == null || ddSysout.equalsIgnoreCase("DFT")) {
            return null;
        }
        if (ddSysoutVariable == null) {
            return ddSysout;
        }
        NameValue symbolicsValue = allSymbols.get(ddSysoutVariable.substring(1));
        if (symbolicsValue != null) {
            return symbolicsValue.stringValue;
        } else {
            return null;
        }
    }

    /**
     * A writer starting with '&' is resolved from allSymbols by its name without the ampersand; an
     * unknown symbol gives null.
     */
    public String getDDSysoutWriter(NameValue allSymbols) {
        if (ddSysoutWriter != null) {
            if (!ddSysoutWriter.startsWith("&")) {
                return ddSysoutWriter;
            }
            NameValue symbolicsValue = allSymbols.get(ddSysoutWriter.substring(1));
            if (symbolicsValue != null) {
                return symbolicsValue.stringValue;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void setDDPath(String path) {
        // The first and last characters, the quotes, are removed. "'./out/x.txt'" becomes the
        // working directory plus "/out/x.txt". "$HOME" becomes the EBP home. A symbolic path stays
        // empty until the procedure copy resolves it.
        path = path.substring(1, path.length() - 1);
        if (path.startsWith("." + File.separator)) {
            absolutePath = workingDirectory + path.substring(1);
        } else if (path.startsWith("$HOME")) {
            absolutePath = EBP.getHome() + path.substring(5);
        } else if (path.startsWith("&")) {
            absolutePath = "";  //will be setup later
        } else {
            absolutePath = path;

        }
        // Without a DSN, the upper-cased file name stands in as one, so "/tmp/data.txt" gives
        // "DATA.TXT".
        if (ddDSN == null) {
            File f = new File(absolutePath);
            ddDSN = f.getName().toUpperCase();

        }
    }

    public void setDDDSN(String dsn, String pdsOrGdg) {
        if (dsn == null) {
            return;
        } else if (dsn.indexOf(' ') >= 0) {
            // Runs of spaces become single dots: "A B  C" becomes "A.B.C".
            dsn = dsn.replaceAll(" +", ".");
        }
        ddDSN = dsn;
        ddDCB.setDatasetName(ddDSN);
        if (pdsOrGdg != null && !pdsOrGdg.isEmpty()) {
            // A parenthesised suffix is ignored when a generation is already set, for example by
            // setDdCaDynamDAbsGeneration. Otherwise "(+1)" stores "+1" and "(MEMBER)" stores
            // "MEMBER".
            if (pdsOrGdg.charAt(0) == '(') {
                if (ddGDGorPDS != null) { // already set
                    return;
                }
                Matcher matcher = GDGGenerationNumber.matcher(pdsOrGdg);
                if (matcher.matches()) {
                    ddGDGorPDS = matcher.group(1);
                } else {
                    ddGDGorPDS = pdsOrGdg.substring(1, pdsOrGdg.length() - 1);
                }
            } else {
                ddGDGorPDS = pdsOrGdg;
            }
        }
    }// end setDDDSN()

    public boolean ignoreVSAMCatalogs() {
        return EBPConfig.ignoreVSAMCatalog();
    }

    public void setDdCaDynamD(String ddCaDynamD) {
        this.ddCaDynamD = ddCaDynamD;
    }

    /**
     * "G=12" stores "12" as the absolute generation and "+12" in ddGDGorPDS, so hasGDG becomes
     * true and the GDG paths are taken.
     */
    public void setDdCaDynamDAbsGeneration(String pattern) {
        if (pattern != null && CADynamDGDGAbsoluteGeneration.matcher(pattern).matches()) {
            // remove absolute generation's pre-code
            ddCaDynamDAbsGeneration = pattern.substring(2);

            ddGDGorPDS = "+" + pattern.substring(2);
        }
    }

    public String getDDDSN() {
        return ddDSN;
    }

    /**
     * Null means SHR and an empty string means NEW. Any other unknown text throws
     * InvalidDCBException, which setDDDisp uses to defer symbolic values.
     */
    public void setDDDispStatus(String patn) throws DCB.InvalidDCBException {
        if (patn == null) {
            ddDispStatus = Disp.SHR;
        } else if (patn.isEmpty()) {
            ddDispStatus = Disp.NEW;
        } else if (patn.equals("SHR")) {
            ddDispStatus = Disp.SHR;
        } else if (patn.equals("NEW")) {
            ddDispStatus = Disp.NEW;
        } else if (patn.equals("OLD")) {
            ddDispStatus = Disp.OLD;
        } else if (patn.equals("MOD")) {
            ddDispStatus = Disp.MOD;
        } else {
            throw DCBFactory.getInstance().new InvalidDCBException();
        }
    }

    /**
     * Null and empty both mean CATLG. PASS is accepted here but not for the abnormal disposition.
     */
    public void setDDDispNormal(String patn) throws DCB.InvalidDCBException {
        if (patn == null) {
            ddDispNormal = Disp.CATLG;
        } else if (patn.isEmpty()) {
            ddDispNormal = Disp.CATLG;
        } else if (patn.equals("DELETE")) {
            ddDispNormal = Disp.DELETE;
        } else if (patn.equals("KEEP")) {
            ddDispNormal = Disp.KEEP;
        } else if (patn.equals("PASS")) {
            ddDispNormal = Disp.PASS;
        } else if (patn.equals("CATLG")) {
            ddDispNormal = Disp.CATLG;
        } else if (patn.equals("UNCATLG")) {
            ddDispNormal = Disp.UNCATLG;
        } else {
            throw DCBFactory.getInstance().new InvalidDCBException();
        }
    }

    public void setDDDispAbnormal(String patn) throws DCB.InvalidDCBException {
        // A null abnormal disposition depends on the status and the previous value, so the status
        // must be set first, as setDDDisp does. NEW, or a previous DELETE or UNCATLG, gives
        // DELETE; anything else gives KEEP.
        if (patn == null) {
            if (ddDispStatus == Disp.NEW || ddDispAbnormal == Disp.DELETE
                    || ddDispAbnormal == Disp.UNCATLG) {
                ddDispAbnormal = Disp.DELETE;
            } else {
                ddDispAbnormal = Disp.KEEP;
            }
        } else if (patn.isEmpty()) {
            ddDispAbnormal = Disp.DELETE;
        } else if (patn.equals("DELETE")) {
            ddDispAbnormal = Disp.DELETE;
        } else if (patn.equals("KEEP")) {
            ddDispAbnormal = Disp.KEEP;
        } else if (patn.equals("CATLG")) {
            ddDispAbnormal = Disp.CATLG;
        } else if (patn.equals("UNCATLG")) {
            ddDispAbnormal = Disp.UNCATLG;
        } else {
            throw DCBFactory.getInstance().new InvalidDCBException();
        }
    }

    /**
     * Values a setter rejects, usually symbols such as "&DISP", are kept in ddSymbols under their
     * key. The copy constructor or doOverridesSymbolicRepl apply them once resolved. Until then
     * the field keeps its previous value.
     */
    public void setDDDisp(String init, String normal, String abnormal) {
        try {
            setDDDispStatus(init);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DISPSTATUS).setID(init));
        }
        try {
            setDDDispNormal(normal);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DISPNORMAL).setID(normal));
        }
        try {
            setDDDispAbnormal(abnormal);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DISPABNORMAL).setID(abnormal));
        }
    }

    public void setDDDCBLrecl(String patn) {
        if (patn != null) {
            // A value starting with '&' is deferred into ddSymbols. Otherwise it is converted with
            // toInt, so non-numeric text becomes 0. The block size and BUFNO setters below follow
            // the same rule.
            if (!patn.isEmpty() && patn.charAt(0) == '&') {
                this.add(new NameValue(DCBLRECL).setID(patn));
            } else {
                ddDCB.setLrecl(toInt(patn));
            }
        }
    }

    public void setDDDCBBlksize(String patn) {
        if (patn != null) {
            if (!patn.isEmpty() && patn.charAt(0) == '&') {
                this.add(new NameValue(DCBBLKSIZE).setID(patn));
            } else {
                ddDCB.setBlksize(toInt(patn));
            }
        }
    }

    public void setDDDCBBufno(String patn) {
        if (patn != null) {
            if (!patn.isEmpty() && patn.charAt(0) == '&') {
                this.add(new NameValue(DCBBUFNO).setID(patn));
            } else {
                ddDCB.setBufno(toInt(patn));
            }
        }
    }

    public void setDDDCBBufSize(String patn) {
        if (patn != null) {
            if (!patn.isEmpty() && patn.charAt(0) == '&') {
                this.add(new NameValue(DCBBUFSIZE).setID(patn));
            } else {
                // Leading zeros are removed and a K, M or G suffix becomes decimal zeros: "64K"
                // gives 64000, while "3G" gives 3000000000, which is logged as HCI915W and capped
                // at 2147483647. Text that is not digits after this step makes Long.valueOf throw
                // NumberFormatException to the caller.
                patn = patn.replaceFirst("^[0]*", "");
                if (patn.endsWith("K")) {
                    patn = patn.replace("K", "000");
                } else if (patn.endsWith("M")) {
                    patn = patn.replace("M", "000000");
                } else if (patn.endsWith("G")) {
                    patn = patn.replace("G", "000000000");
                }
                // cap at the largest int value
                if (Long.valueOf(patn) > 2147483647L) {
                    EBP.log(true, "HCI915W", new Object[]{});
                    patn = "2147483647";
                }
                ddDCB.setBufSize(toInt(patn));
            }
        }
    }

    public void setDDDCBRecfm(String patn) {
        try {
            // A record format the DCB rejects is deferred as a DCBRECFM symbol. The DSORG and
            // protocol setters below defer theirs the same way.
            ddDCB.setRecordFormat(patn);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DCBRECFM).setID(patn));
        }
    }

    public void setDDDCBDsorg(String dsorg) {
        try {
            ddDCB.setOrganization(dsorg);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DCBORGANIZATION).setID(dsorg));
        }
    }

    public void addDDDCBProtocol(String patn) {
        try {
            ddDCB.addProtocol(patn);
        } catch (DCB.InvalidDCBException e) {
            this.add(new NameValue(DCBPROTOCOL).setID(patn));
        }
    }

    /**
     * No SPACE is recorded without a unit and a primary extent. A unit other than TRK or CYL
     * counts as a block size. A non-numeric unit gives size 0, which allocationSize replaces with
     * the DCB values.
     */
    public void setDDSpace(String unit, String init, String next, String max) {
        if (unit == null || init == null) {
            return;
        }
        ddSpace = new DdSpace();
        if ("TRK".equals(unit)) {
            ddSpace.dsSpaceTRK = true;
        } else if ("CYL".equals(unit)) {
            ddSpace.dsSpaceCYL = true;
        } else {
            ddSpace.dsSpaceBLK = true;
            ddSpace.dsSpaceBlkSize = toInt(unit);
        }
        ddSpace.initialextent = init;
        ddSpace.nextextent = next;
        ddSpace.maxextent = max;
    }

    public boolean setDDCCSID(int codepage) {
        String charSet;
        // Numbers below 100 get a leading zero: 37 becomes "IBM037" and 1047 becomes "IBM1047".
        if (codepage < 100) {
            charSet = "IBM0" + codepage;
        } else {
            charSet = "IBM" + codepage;
        }
        return setDDCCSID(charSet);
    }

    /**
     * Returns true on error. An empty value is an error and quotes are stripped. A symbolic value
     * is stored without checking; any other value must be a charset Java supports.
     */
    public boolean setDDCCSID(String codepage) {
        if (codepage.length() == 0) {
            return true;
        }
        if (codepage.charAt(0) == '\'') {
            codepage = codepage.substring(1, codepage.length() - 1);
        }
        if (codepage.charAt(0) != '&') {
            if (!Charset.isSupported(codepage)) {
                return true;
            }
        }
        ddDCB.setCharset(codepage);
        return false;
    }

    public void setDDCntl(String label, String step, String proc) {
        ddCntlLabel = label;
        ddCntlStep = step;
        ddCntlProc = proc;
    }

    public void add(OutputCard oc) {
        if (ddOutputCards == null) {
            ddOutputCards = new LinkedList<>();
        }
        ddOutputCards.add(oc);
        // Each OUTPUT card gets a reference back to this DD through setContainedIn.
        oc.setContainedIn(this);
    }

    /**
     * Adds bits to the mask, so repeated calls accumulate: SIRUSR then SIWUSR gives 0x0180. The
     * RWX forms set three bits at once. An unknown name returns true and leaves the mask as it
     * was.
     */
    public boolean setDDPathMode(String mode) {
        if (mode.equalsIgnoreCase("SIRUSR")) {
            ddPathMode |= 0x0100;
        } else if (mode.equalsIgnoreCase("SIWUSR")) {
            ddPathMode |= 0x0080;
        } else if (mode.equalsIgnoreCase("SIXUSR")) {
            ddPathMode |= 0x0040;
        } else if (mode.equalsIgnoreCase("SIRWXU")) {
            ddPathMode |= (0x0100 | 0x0080 | 0x0040);
        } else if (mode.equalsIgnoreCase("SIRGRP")) {
            ddPathMode |= 0x0020;
        } else if (mode.equalsIgnoreCase("SIWGRP")) {
            ddPathMode |= 0x0010;
        } else if (mode.equalsIgnoreCase("SIXGRP")) {
            ddPathMode |= 0x0008;
        } else if (mode.equalsIgnoreCase("SIRWXG")) {
            ddPathMode |= (0x0020 | 0x0010 | 0x0008);
        } else if (mode.equalsIgnoreCase("SIROTH")) {
            ddPathMode |= 0x0004;
        } else if (mode.equalsIgnoreCase("SIWOTH")) {
            ddPathMode |= 0x0002;
        } else if (mode.equalsIgnoreCase("SIXOTH")) {
            ddPathMode |= 0x0001;
        } else if (mode.equalsIgnoreCase("SIRWXO")) {
            ddPathMode |= (0x0001 | 0x0002 | 0x0004);
        } else if (mode.equalsIgnoreCase("SISUID")) {
            ddPathMode |= 0x0200;
        } else if (mode.equalsIgnoreCase("SISGID")) {
            ddPathMode |= 0x0400;
        } else {
            return true;
        }
        return false;
    }

    public boolean setDDPathOpt(String opt) {
        // The set is created before the option is checked, so even a rejected first option leaves
        // an empty, non-null set, which stops filterOverrides from inheriting.
        if (ddPathOpt == null) {
            ddPathOpt = EnumSet.noneOf(PathOpt.class);
        }
        if (opt.equalsIgnoreCase("ORDONLY")) {
            ddPathOpt.add(PathOpt.ORDONLY);
        } else if (opt.equalsIgnoreCase("OWRONLY")) {
            ddPathOpt.add(PathOpt.OWRONLY);
        } else if (opt.equalsIgnoreCase("ORDWR")) {
            ddPathOpt.add(PathOpt.ORDWR);
        } else if (opt.equalsIgnoreCase("OAPPEND")) {
            ddPathOpt.add(PathOpt.OAPPEND);
        } else if (opt.equalsIgnoreCase("OCREAT")) {
            ddPathOpt.add(PathOpt.OCREAT);
        } else if (opt.equalsIgnoreCase("OEXCL")) {
            ddPathOpt.add(PathOpt.OEXCL);
        } else if (opt.equalsIgnoreCase("ONOCTTY")) {
            ddPathOpt.add(PathOpt.ONOCTTY);
        } else if (opt.equalsIgnoreCase("ONONBLOCK")) {
            ddPathOpt.add(PathOpt.ONONBLOCK);
        } else if (opt.equalsIgnoreCase("OSYNC")) {
            ddPathOpt.add(PathOpt.OSYNC);
        } else if (opt.equalsIgnoreCase("OTRUNC")) {
            ddPathOpt.add(PathOpt.OTRUNC);
        } else {
            return true;
        }
        return false;
    }

    public void setDDDSNType(String type) {
        // LIBRARY and PDS both map to LIBRARY and also set the PO organization. Unknown types
        // leave the current value unchanged.
        if (type.equalsIgnoreCase("LIBRARY") || type.equalsIgnoreCase("PDS")) {
            this.ddDSNType = DSNType.LIBRARY;
            this.ddDCB.setOrganization(DCB.Organization.PO);
        } else if (type.equalsIgnoreCase("HFS")) {
            this.ddDSNType = DSNType.HFS;
        } else if (type.equalsIgnoreCase("PIPE")) {
            this.ddDSNType = DSNType.PIPE;
        } else if (type.equalsIgnoreCase("EXTREQ")) {
            this.ddDSNType = DSNType.EXTREQ;
        } else if (type.equalsIgnoreCase("EXTPREF")) {
            this.ddDSNType = DSNType.EXTPREF;
        } else if (type.equalsIgnoreCase("LARGE")) {
            this.ddDSNType = DSNType.LARGE;
        } else if (type.equalsIgnoreCase("BASIC")) {
            this.ddDSNType = DSNType.BASIC;
        }
    }

    public DSNType getDDDSNType() {
        return ddDSNType;
    }

    public void setDDImmedSymSub(String symValue) {
        // Any non-null value, whatever its text, turns on symbol substitution in the inline data.
        ddImmedSymSub = symValue != null;
    }

    public void setDDImmediateDelimeter(String delimiter) {
        // A quoted delimiter loses its first and last character, so "'$$'" becomes "$$".
        if (delimiter.charAt(0) == '\'') {
            ddImmedDelim = delimiter.substring(1, delimiter.length() - 1);
        } else {
            ddImmedDelim = delimiter;
        }
    }

    public void setDDExtent(String extlu, String extsn, String exttype,
                            String extseqno, String extblkno, String exttracks) {
        // The serial becomes a DSN prefix only if the DSN was already set, so DSN must be parsed
        // before EXTENT. Track information turns the status into NEW unless DISP is MOD.
        ddHasExtentStatement = true;
        if (extsn != null && !extsn.isEmpty() && ddDSN != null) {
            setVolumeParameter(extsn);
        }
        if (ddDispStatus != Disp.MOD) {
            if (exttracks != null && !exttracks.isEmpty()) {
                try {
                    setDDDispStatus("NEW");
                } catch (DCB.InvalidDCBException e) {
                }
            }
        }
    }

    public void setDDSticky() {
        // A sticky card is always marked as an assign card as well.
        this.ddSticky = true;
        this.ddIsAssignCard = true;
    }

    public void setInStep(StepCard sc) {
        inStep = sc;
    }

    public StepCard getInStep() {
        return inStep;
    }

    @Override
    public boolean isExecutable(NameValue localVars) {
        // OUTPUT cards whose conditions fail are removed from the list before the DD's own
        // condition is checked.
        if (ddOutputCards != null) {
            Iterator<OutputCard> oci = ddOutputCards.iterator();
            while (oci.hasNext()) {
                OutputCard oc = oci.next();
                if (!oc.isExecutable(localVars)) {
                    oci.remove();
                }
            }
        }
        return super.isExecutable(localVars);
    }

    public boolean hasGDG() {
        // "+1", "0", "-2" and "(G3)" count as generations.
        if (ddGDGorPDS == null || ddGDGorPDS.isEmpty()) {
            return false;
        }
        return GDGGenerationNumber.matcher(ddGDGorPDS).matches();
    }

    public boolean hasPDS() {
        // A member is any non-numeric suffix, such as "MEMBER", unless ddCaDynamD marks the card
        // with "D" or "X".
        if (ddGDGorPDS == null || ddGDGorPDS.isEmpty() || isCA_DYNAM_DDeleteFile()) {
            return false;
        }
        return !GDGGenerationNumber.matcher(ddGDGorPDS).matches();
    }

    public boolean isCA_DYNAM_DDeleteFile() {
        if ("D".equals(ddCaDynamD) || "X".equals(ddCaDynamD)) {
            return true;
        }
        return false;
    }

    public boolean hasCadynamDAbsGeneration() {
        if (ddCaDynamDAbsGeneration == null || ddCaDynamDAbsGeneration.trim().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public void generate(PrintStream ps, boolean regenerate, boolean sortCard) {
        ps.print("//");
        if (ddName != null) {
            ps.print(ddName);
        } else {
            ps.print("       ");
        }
        ps.print("  DD");
        if (ddDummy) {
            ps.print(" DUMMY");
        } else if (ddImmediate) {
            ps.println(" *");
            for (String aLine : ddImmediateData) {
                if (aLine.startsWith("* ")) {
                    continue;
                }        // skip comments
                ps.println(aLine);
            }        // end for
            ps.print("/*");
        } else if (ddDSN != null) {
            if (ddDispNormal != null) {
                ps.print(" DISP=(" + ddDispStatus.toString() + ",");
                ps.print(ddDispNormal.toString());
            }
            ps.print(",");
            if (ddDispAbnormal != null) {
                ps.print(ddDispAbnormal.toString());
            }
            ps.println("),");
            ps.print("//   DSN=" + ddDSN);
            if (ddDCB != null) {
                // Do not write empty DCB
                if (ddDCB.getOrganization() != DCB.Organization.VS
                        || ddDCB.getRecordFormat() != null
                        || ddDCB.getLrecl() != null
                        || ddDCB.getBlksize() != null
                        || (ddDCB.getProtocol() != null
                        && !ddDCB.getProtocol().isEmpty())) {
                    // no DCB for IBMV/IBMVB datasets of a sort card
                    if (!sortCard ||
                            ddDCB.getProtocol() == null || ddDCB.getProtocol().isEmpty() ||
                            (!ddDCB.hasProtocol(DCB.Protocol.IBMV) && !ddDCB.hasProtocol(DCB.Protocol.IBMVB))) {
                        String comma = "";
                        ps.println(",");
                        ps.print("//   DCB=(");
                        if (ddDCB.getRecordFormat() != null) {
                            ps.print("RECFM=" + ddDCB.getRecordFormat());
                            comma = ",";
                        }
                        if (ddDCB.getLrecl() != null) {
                            ps.print(comma + "LRECL=" + ddDCB.getLrecl());
                            comma = ",";
                        }
                        if (ddDCB.getBlksize() != null) {
                            ps.print(comma + "BLKSIZE=" + ddDCB.getBlksize());
                            comma = ",";
                        }
                        if ((!sortCard && ddDCB.getProtocol() != null)
                                && !ddDCB.getProtocol().isEmpty()) {
                            ps.print(comma + "PROTOCOL=" + ddDCB.getProtocol());
                            comma = ",";
                        }
                        ps.print(")");
                    }
                }
            }
            if (ddSymbols != null) {
                // Deferred symbolic parameters are written as key=value, evaluated against the
                // card's own symbol list.
                for (NameValue aNV : ddSymbols) {
                    ps.println(",");
                    ps.print("//   " + aNV.name + "=" + aNV.evaluate(ddSymbols));
                }
            }
        }
        ps.println("");
    }

    /**
     * An inner class, so each instance belongs to a DDCard. Exactly one of the three unit flags is
     * set by setDDSpace. The extents are kept as text and parsed by allocationSize.
     */
    public class DdSpace {

        protected boolean dsSpaceTRK = false;
        protected boolean dsSpaceCYL = false;
        protected boolean dsSpaceBLK = false;
        public String initialextent, nextextent, maxextent;
        public int dsSpaceBlkSize;

        public DdSpace() {
            this.dsSpaceCYL = this.dsSpaceTRK = false;
            maxextent = "0";
            nextextent = "0";
            initialextent = "0";
            dsSpaceBlkSize = 0;
        }
    }

    /**
     * Null, empty and non-numeric text all give 0, and signs are accepted, so "+1" gives 1 and
     * "-2" gives -2. Callers rely on 0 to mean "no number".
     */
    private int toInt(String patn) {
        int num = 0;
        if (patn == null || patn.isEmpty()) {
            return num;
        }
        try {
            num = Integer.parseInt(patn);
        } catch (NumberFormatException e) {
        }
        return num;
    }

    /**
     * Marks this DD card as a standard label DD card.
     */
    public void setDDCardAsStandardLabel() {
        specialDDState = SpecialDDCardState.STANDARD_LABEL;
    }

    public boolean isStandardLabelDDCard() {
        return SpecialDDCardState.STANDARD_LABEL == specialDDState;
    }

    public void setHasSYSnnnPrinterAssigned(boolean hasSYSOUTPrinterDDName) {
        hasSYSnnnPrinterAssigned = hasSYSOUTPrinterDDName;
    }

    public void setHasSYSnnnPunchAssigned(boolean hasSYSOUTPunchDDName) {
        hasSYSnnnPunchAssigned = hasSYSOUTPunchDDName;
    }

    public boolean isSYSnnnPrinterOrPunchDDCard() {
        // DD names SYSERR and SYSOUT never count as SYSnnn printer or punch cards, whatever the
        // flags say. The two checks below follow the same rule.
        if (ddName == null || ddName.equalsIgnoreCase("SYSERR") || ddName.equalsIgnoreCase("SYSOUT")) {
            return false;
        } else {
            return hasSYSnnnPrinterAssigned || hasSYSnnnPunchAssigned;
        }
    }

    public boolean isSYSnnnPunchCard() {
        if (ddName == null || ddName.equalsIgnoreCase("SYSERR") || ddName.equalsIgnoreCase("SYSOUT")) {
            return false;
        } else {
            return hasSYSnnnPunchAssigned;
        }
    }

    public boolean isSYSnnnPrinterCard() {
        if (ddName == null || ddName.equalsIgnoreCase("SYSERR") || ddName.equalsIgnoreCase("SYSOUT")) {
            return false;
        } else {
            return hasSYSnnnPrinterAssigned;
        }
    }

    /**
     * Only JCS DSNs starting with "==" are rewritten with the job class. Any exception is logged
     * as HCI001E and the unchanged DSN is returned.
     */
    public String getDSNWithDynamPartition() {
        try {
            if (ddDSN != null && inStep != null && inStep.inJob != null && inStep.inJob.jobFlavor == JobCard.Flavor.JCS) {
                if (ddDSN.startsWith("==")) {
                    return EBP.replaceDynam(ddDSN, inStep.inJob.jobClass);
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"An error occured when trying to get ddDSN with dynamic partition. Returning default ddDSN: " + e.getMessage()});
        }
        return ddDSN;
    }

    public void initAttrib(String id) {
        // Marks a parameter as coded. An id that is not among the predefined keys is stored but
        // ignored by filterOverrides, and doOverridesSymbolicRepl reads only its fixed keys.
        initAttribs.put(id, true);
    }

    public void handleSortCADynam(boolean isInBothList, String inputFileName, String outputFileName) {
        // Applies the input side first, with its own list flag. The output side always runs with
        // limit deletion off.
        handleSortINCADynam(isInBothList, inputFileName);
        handleSortOUTCADynam(false, outputFileName);
    }

    private void handleSortINCADynam(boolean isInBothList, String inputFileName) {
        // A SORT input DD, matched by name prefix after trimming and upper-casing, reads the
        // current generation. Unless the DD is also an output, the new generation is released at
        // once. Clearing currentGDGFileAbsolutePath makes isDDCardWithGDGCaDynam false, so the
        // redirect happens once.
        if (isDDCardWithGDGCaDynam() && this.getDDName().trim().toUpperCase().startsWith(inputFileName)) {
            absolutePath = currentGDGFileAbsolutePath;
            if (!isInBothList) {
                disconnectDDCardWithGDGCaDynam();
            }
            currentGDGFileAbsolutePath = null;
        }
    }

    public boolean isDdIsAssignCard() {
        return ddIsAssignCard;
    }

    public void setDdIsAssignCard(boolean isAssignCard) {
        this.ddIsAssignCard = isAssignCard;
    }

    public void handleSortOUTCADynam(boolean deleteLimit) {
        handleSortOUTCADynam(deleteLimit, "SORTOUT");
    }

    public void handleSortOUTCADynam(boolean deleteLimit, String outputFileName) {
        // A SORT output DD, matched by name prefix, writes to the newly catalogued generation.
        // deleteLimit also enforces the GDG limit without checking expiration dates.
        if (isDDCardWithGDGCaDynam() && this.getDDName().trim().toUpperCase().startsWith(outputFileName)) {
            absolutePath = nextGDGFileAbsolutePath;
            if (deleteLimit) {
                handleGDGLimit(new File(nextGDGFileAbsolutePath), false);
            }
        }
    }

	public boolean isShareGen() {
		return shareGen;
	}

	public void setShareGen(boolean shareGen) {
		this.shareGen = shareGen;
	}

	public DDCard getSharedGenRef() {
		return sharedGenRef;
	}

	public void setSharedGenRef(DDCard sharedGenRef) {
		this.sharedGenRef = sharedGenRef;
	}

    /**
     * NEW, OLD, SHR and MOD are statuses used at allocation; the rest are end-of-step
     * dispositions. carryOutDisposition handles every value.
     */
    public enum Disp {
        NEW, OLD, SHR, MOD,
        KEEP, DELETE, PASS, CATLG, UNCATLG
    }

    public enum PathOpt {
        ORDONLY, OWRONLY, ORDWR, OAPPEND, OCREAT, OEXCL, ONOCTTY, ONONBLOCK, OSYNC, OTRUNC
    }

    public enum DSNType {
        LIBRARY, HFS, PDS, PIPE, EXTREQ, EXTPREF, LARGE, BASIC
    }

    public String getCurrentGDGFileAbsolutePath() {
        return currentGDGFileAbsolutePath;
    }

    public String getNextGDGFileAbsolutePath() {
        return nextGDGFileAbsolutePath;
	}

	public boolean isNextGDGFileEmpty() {
		// A missing next generation counts as empty, as does a file of length 0.
		if (nextGDGFileAbsolutePath == null) {
			return true;
		}

		File next = new File(nextGDGFileAbsolutePath);
		return next.length() == 0;
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public boolean ddCardHasExtentStatement() {
		return ddHasExtentStatement;
	}

	public String getDestination() {
		return destination;
	}

	public String getDestination(JobCard jobCard) {
		// Only a card that explicitly coded SYSOUT has a destination. It is taken from the job's
		// matching OUTPUT card on first use and kept afterwards.
		if (initAttribs.get("sysout")) {
			if (destination == null) {
				OutputCard output = jobCard.findOutput(this);
				if (output != null) {
					destination = output.getDEST();
				}
			}

			return destination;
		}

		return null;
	}

	public void setDestination(String destination) {
		this.destination = destination;
    }

    public void setHourglass(String hourglassPattern) {
        // The hourglass is parsed only when the feature is active and a prefix is configured;
        // otherwise jclHourglass keeps its value.
        if(EBPConfig.isHourglassActive() && EBPConfig.getHourglassPrefix() != null) {
            jclHourglass = JCLHourglass.parseHourglass(hourglassPattern, EBPConfig.getHourglassPrefix());
        }
    }

    public void setSubSYSDDReference(String linkName) {
        subSystemDDReference = linkName;
    }

    public String getSubSYSDDReference() {
        return subSystemDDReference;
    }

	/**
	 * NONE is the default; setDDCardAsStandardLabel is the only shown setter of STANDARD_LABEL.
	 */
	public enum SpecialDDCardState {STANDARD_LABEL, NONE}
}
