/*
 * Prepares a sort run from a DD-name map and SYSIN control statements, and holds the resulting
 * settings in one mutable object. The constructor stores the charset, DD map and SYSIN.
 * setUpParametersForSort resolves the input, output and SYSOUT files, output DCBs and disposition,
 * handling SYSIPT input, PUNCH output and MOD copies along the way. parseSysIn turns SYSIN into
 * common settings and per-OUTFIL maps keyed by output path. Both return this for chaining, and
 * setUpParametersForSort should run first because parseSysIn's MAXIN filter reads the inputFiles
 * list it fills. The static fields (outputFiles, initialSysinDataList, inDCBList, signFlag and
 * others) are shared by every instance.
 */
package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortSysInParser;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;
import com.welbenex.pgm.sort.statements.Section;
import com.welbenex.pgm.sort.utils.Options;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSORT {

    public static final String name = "HSORT";

    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;

    /**
     * Sign convention used for signed numeric fields
     */
    public enum SignFlag {
        EBCDIC_SIGN_FLAG,
        ASCII_SIGN_FLAG
    }

    /**
     * Current utility code
     */
    private int utilRC = 0;
    /**
     * Set by parseSysIn from SortSysInParser.getRecordLength; initialRecordLength and
     * outputRecordLength start as copies of this value.
     */
    private int recordLength;
    private boolean useInRecLength = false;
    private int initialRecordLength;
    private int outputRecordLength;
    private int joinRecordLength;
    private Charset charset;
    private byte[] recSeparator = {30};
    /**
     * Records read from the input data set
     */
    private long recordsRead;
    /**
     * Records that will end up to the output data set
     */
    private long recordsOutput = 0;
    /**
     * Records skipped
     */
    private long recordsSkipped;
    /**
     * Stat: number of bytes read
     */
    private long totalReadBytes;
    /**
     * Stat: number of bytes written
     */
    private long totalWrittenBytes;
    /**
     * If true process OUTFIL statements for input for each file
     */
    private boolean hasOutFil = false;
    /**
     * If INCLUDE found, value is true else if OMIT COND found value is false
     */
    private boolean isCommonInclude;
    /**
     * True only after parseSysIn finds a SUM statement in the common SYSIN, which also fills
     * commonParsedSumFields.
     */
    private boolean isCommonSum;
    private boolean loggingOn;
    /**
     * Set when "OUTFIL PUNCH" appears anywhere in the full system input, at which point the output
     * list is reduced to the single punch file.
     */
    private boolean isOutputPUNCH;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private boolean updateOutputRecordLength = false;
    private boolean reportRecLenIncreased = false;
    private boolean updateJoinRecordLength = false;
    /**
     * Preserve the order of duplicates
     */
    private boolean isKeepDuplicatesOrder = false;
    private boolean isSysinSortCopy = false;
    /**
     * DD name to data set path; the shown code looks keys up in lowercase, such as "sortout" and
     * "sortof" plus a suffix.
     */
    private Map<String, String> dds;
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    /**
     * These report maps stay null until parseSysIn runs with OUTFIL groups present, whereas the
     * maps initialised to empty HashMaps above can be queried even for a job without OUTFIL.
     */
    private Map<String, List<String>> outfilOutrec;
    private Map<String, List<String>> outfilHeader1;
    private Map<String, List<String>> outfilHeader2;
    private Map<String, List<String>> outfilTrailer1;
    private Map<String, List<String>> outfilTrailer2;
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    private Map<String, Integer> outfilLines = new HashMap<>();
    private Map<String, Boolean> outfilNoDetail = new HashMap<>();
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    private Map<String, Boolean> outfilFTOV = new HashMap<>();
    private Map<String, Boolean> outfilBLKCCT1 = new HashMap<>();
    private Map<String, String> outfilVLTRIM = new HashMap<>();
    private Map<String, String> outfilVLTRAIL = new HashMap<>();
    /**
     * True for a file name when parseSysIn finds a non-empty HEADER1, HEADER2, TRAILER1, TRAILER2
     * or SECTIONS list for it.
     */
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    private Map<String, Integer> fileRecLenMap = new HashMap<>();
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    private Map<String, List<String>> outfilIfThen = new HashMap<>();
    private Map<String, Long> recordCount = new HashMap<>();
    private Map<String, Long> outputReportFileWrittenBytes = null;
    private Map<String, int[]> outfilRecRange = new HashMap<>();
    private List<File> inputFiles;
    /**
     * Static, so every instance shares one list; setUpParametersForSort replaces it and the PUNCH
     * branch clears and refills it, so the list returned by SortUtils must be mutable.
     */
    private static List<File> outputFiles;
    private List<File> symnoutFiles;
    private List<File> copiedOriginalOutputFiles;
    /**
     * Represents the bulk of the user's SYSIN
     */
    private List<String> sysIn;
    /**
     * SYSIN as first passed to the constructor
     */
    private static List<String> initialSysinDataList;
    private List<Boolean> writeToVSAM;
    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedInRecOverlay;
    private List<String> commonParsedInRecParse;
    private List<String> commonParsedInRecFindRep;
    private List<String> commonParsedSumFields;
    private List<IncludeCondition> commonIncludeConditions;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecParseFields;
    private List<String> commonParsedOutRecFindRepFields;
    private boolean commonParsedOutrecConvert = false;
    private Map<String, Boolean> isInclude;
    /**
     * Keyed by the path the DD map gives for a SORTOF or SORTOUT name, not by the DD name itself.
     */
    private HashMap<String, Boolean> containsOutRec;

    private static List<DCB> inDCBList;
    private List<DCB> outDCBs;
    private List<Map<String, CollationKey>> collationKeys = null;
    /**
     * One list per OUTFIL group; element 0 holds the group's FILES value, which parseSysIn removes
     * while inspecting the group and puts back afterwards.
     */
    private List<List<String>> dividedByOutFilSysIn;
    private List<SortField> dupKeysFields;
    private static String sorterTempDirPath = null;
    private static String tempDirPath = null;
    private JOIN joinStatement;
    private Utils.Disp disposition;
    private Options options;
    /**
     * Static, so one sign convention applies to all instances; starts as ASCII_SIGN_FLAG.
     */
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;
    /**
     * Encoded with the platform default charset, not the charset passed to the constructor.
     */
    private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();
    private static boolean isPDS = false;
    private File initialOutputFile = null;

    private static final DateTimeFormatter POSTGRES_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private static final DateTimeFormatter DB2_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");

    /**
     * Matches the pattern above: 4+1+2+1+2+1+2+1+2+1+2+1+6 characters give 26.
     */
    private static final int POSTGRES_TIMESTAMP_LENGTH = 26;

    private static final int DB2_TIMESTAMP_LENGTH = 26;

    /**
     * Matches the 10 characters of the MM/dd/yyyy pattern below.
     */
    private static final int DB2_DATE_LENGTH = 10;

    private static final DateTimeFormatter POSTGRES_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DB2_DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    public static Integer jobId;

    private static long MAX_MEMORY_SIZE = 4_000_000_000L;
    static final double MEMORY_OFFSET = 0.5;

    public HSORT(Charset charset, Map<String, String> dds, List<String> sysIn, boolean loggingOn) {
        this.charset = charset;
        this.dds = dds;
        this.sysIn = sysIn;
        this.loggingOn = loggingOn;
        // Only the first instance in the JVM records its SYSIN here; the printout below always
        // shows that first list.
        if (initialSysinDataList == null) {
            initialSysinDataList = sysIn;
        }
        SortMessagingService.printCharset(charset);
        SortMessagingService.printCommands(initialSysinDataList);
    }

    /**
     * outDCBs may be null, in which case DCBs are derived from the SORTOUT, SORTOF and SORTXSUM
     * DSNs found in the DD map. Every failure path sets utilRC to 16, logs HCI001E and calls
     * HSORT.exit.
     */
    public HSORT setUpParametersForSort(List<String> fullSystemIn, List<DCB> outDCBs) throws IOException {
        /*Get all input files from DD's*/
        this.inputFiles = SortUtils.getInputFilesFromPassedDDCards(this.dds);
        /*Get all output files from DD's*/
        this.outputFiles = SortUtils.getOutputFilesFromPassedDDCards(this.dds);
        /*Get all symnout files from DD's*/
        this.symnoutFiles = SortUtils.getSymnoutFilesFromPassedDDCards(this.dds);

        // With SYSIPT the input records come from the full system input, are written to sysipt.txt
        // in the working directory and added to the input list; that file is scheduled for
        // deletion when the JVM exits.
        final boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(this.sysIn);
        if (isSYSIPTasINPUT) {
            SortMessagingService.printToSystemOut("Input data is taken from SYSIPT.");

            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);

            File sysiptTemp = new File("sysipt.txt");
            sysiptTemp.deleteOnExit();

            SortUtils.writeToLineSequentialFile(sysiptData, sysiptTemp, this.charset, this.loggingOn);
            this.inputFiles.add(sysiptTemp);
        } else if (this.inputFiles.isEmpty()) {
            this.utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No input DSN path specified."});
            HSORT.exit(utilRC);
        }

        // All output DDs are dropped in favour of the single punch file; if no path can be
        // resolved the run ends with code 16.
        if (SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            this.isOutputPUNCH = true;
            String punchFilePath = this.getPunchFilePath();
            if (punchFilePath != null) {
                SortMessagingService.printToSystemOut("PUNCH card is found.");
                this.outputFiles.clear();
                this.outputFiles.add(new File(punchFilePath));
            } else {
                this.utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No PUNCH card found."});
                HSORT.exit(utilRC);
            }
        }
        SortMessagingService.printInputOutput(inputFiles, outputFiles);
        /*Collect the output DSNs from the dds*/
        List<String> DSNPath = SortUtils.getInputOutputDSNs(this.dds, DSNLabelPrefix.SORTOUT);
        // DSNs are gathered in the order SORTOUT, SORTOF, SORTXSUM, so the first DCB comes from
        // SORTOUT when that DD exists.
        DSNPath.addAll(SortUtils.getInputOutputDSNs(this.dds, DSNLabelPrefix.SORTOF));
        DSNPath.addAll(SortUtils.getInputOutputDSNs(this.dds, DSNLabelPrefix.SORTXSUM));

        // It is an error only when both the DSN list and the output file list are empty; DCBs
        // handed in by the caller take precedence over ones derived from the DSNs.
        if (DSNPath.isEmpty() && this.outputFiles.isEmpty()) {
            this.utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No output DSN path specified."});
            HSORT.exit(utilRC);
        } else if (outDCBs == null) {
            this.outDCBs = SortUtils.getInOutDCBs(DSNPath);
        } else {
            this.outDCBs = outDCBs;
        }

        // set writeToVSAM flags for each output DCB
        this.writeToVSAM = SortUtils.shouldWriteToVSAM(this.outDCBs);

        /* Disposition of SORTOUT, else of the first SORTOF DD found */
        this.disposition = Utils.getDisp("sortout");
        // Fallback to the first DD whose lowercased name starts with "sortof"; when several exist,
        // the map's iteration order decides which one is used.
        if (this.disposition == null && this.dds != null) {
            for (String dd : this.dds.keySet()) {
                if (dd.toLowerCase().startsWith("sortof")) {
                    this.disposition = Utils.getDisp(dd);
                    break;
                }
            }
        }

        // Judged only from the first output DCB, and true for PS as well as GDG organization
        // despite the variable's name.
        boolean isOutputFileGDG = this.outDCBs != null && !this.outDCBs.isEmpty() && this.outDCBs.get(0) != null
                && (this.outDCBs.get(0).isOrganization(DCB.Organization.PS) || this.outDCBs.get(0).isOrganization(DCB.Organization.GDG));

        // With DISP=MOD each existing output file is written to a sibling "<path>.copy" before the
        // sort runs, and those copies are collected in copiedOriginalOutputFiles. Paths equal to
        // NUL or /dev/null, ignoring case, are skipped.
        if (isOutputFileGDG && this.disposition == Utils.Disp.MOD) {
            this.copiedOriginalOutputFiles = new ArrayList<>();

            for (File outputFile : this.outputFiles) {
                if (!outputFile.getAbsolutePath().equalsIgnoreCase("NUL") && !outputFile.getAbsolutePath().equalsIgnoreCase("/dev/null")) {
                    String outputFilePath = SortUtils.getFilePathWithRemovedProtocols(outputFile);

                    // Any protocol prefix is stripped from the path first, so both the source and
                    // the .copy file use the plain file system path.
                    File outputFileWithRemovedProtocols = new File(outputFilePath);
                    File copiedOutputFile = new File(outputFilePath + ".copy");

                    SortUtils.writeToVariableRecordLengthFile(outputFileWithRemovedProtocols, copiedOutputFile, false, null);
                    this.copiedOriginalOutputFiles.add(copiedOutputFile);
                    copiedOutputFile.deleteOnExit();
                }
            }
        }

        if (this.outDCBs != null && !this.outDCBs.isEmpty() && this.outDCBs.get(0) != null) {
            SortMessagingService.printOutputRecordType(this.outDCBs.get(0));
        }
        // The disposition is printed only when isAnyVSAM reports a VSAM output.
        if (isAnyVSAM()) {
            SortMessagingService.printDisposition(disposition);
        }

        return this;
    }

    /**
     * Two-step system property lookup: vse_assgn_punch_cards names a second property whose value
     * is the path. For example, if it holds X and property X holds /out/p.txt, the result is
     * /out/p.txt; a missing or empty value at either step gives null.
     */
    private String getPunchFilePath() {
        String punchCard = System.getProperty("vse_assgn_punch_cards");
        if (punchCard == null || punchCard.isEmpty()) {
            return null;
        }
        String punchFilePath = System.getProperty(punchCard);
        if (punchFilePath == null || punchFilePath.isEmpty()) {
            return null;
        }
        return punchFilePath;
    }

    /**
     * Resets the common flags on each call, so calling it twice rebuilds the state from SYSIN. An
     * IllegalArgumentException from any parser step is logged and printed, and the run exits with
     * code 16; other exceptions are not caught.
     */
    public HSORT parseSysIn() {
        SortMessagingService.printToSystemOut("Start parsing system input...");

        this.isInclude = new HashMap<>();
        this.containsOutRec = new HashMap<>();

        this.isCommonInclude = true;
        this.isCommonSum = false;
        // hasOutFil is assumed true and cleared below when no OUTFIL group is found.
        this.hasOutFil = true;

        try {
            List<String> outfilSysinRead = SortSysInParser.getOutfilSysInRead(this.sysIn);
            this.dividedByOutFilSysIn = SortSysInParser.getOutFilDivisionSysIn(outfilSysinRead);

            // Without OUTFIL groups the whole SYSIN becomes the single group, so the list is never
            // empty afterwards; this needs the list returned by the parser to be mutable.
            if (this.dividedByOutFilSysIn.isEmpty()) {
                this.hasOutFil = false;
                this.dividedByOutFilSysIn.add(this.sysIn);
            }

            this.recordLength = SortSysInParser.getRecordLength(this.sysIn);
            this.initialRecordLength = this.recordLength;
            this.outputRecordLength = this.recordLength;

            this.sortFields = SortUtils.getSortFields(SortSysInParser.getSortExpressions(this.sysIn));
            // search if sort should be stabilized
            this.isKeepDuplicatesOrder = SortSysInParser.isEqualsOrder(this.sysIn);
            this.isSysinSortCopy = SortUtils.isSortCopy(sysIn);

            List<String> commonSysInRead = SortSysInParser.getCommonSysInRead(this.sysIn);

            // check MAXINxx and remove not needed input files
            Integer maxSortInNumber = SortSysInParser.findParamValue(commonSysInRead);
            if (maxSortInNumber != null) {
                this.inputFiles = SortUtils.getFilteredInputFiles(this.dds, this.inputFiles, maxSortInNumber);
            }

            // read HSORT options from SYSIN
            this.options = new Options(this.sysIn);

            // INCLUDE is checked before OMIT COND, so it wins if both appear; with neither,
            // isCommonInclude stays true and commonIncludeConditions stays null.
            if (SortUtils.isCommonConditionFound(commonSysInRead, "INCLUDE")) {
                this.commonIncludeConditions = SortSysInParser.parseIncludeCondition(commonSysInRead);
                this.isCommonInclude = true;
            } else if (SortUtils.isCommonConditionFound(commonSysInRead, "OMIT COND")) {
                this.commonIncludeConditions = SortSysInParser.parseOmitCondition(commonSysInRead);
                this.isCommonInclude = false;
            }

            // This search string carries a trailing space and uses isCommonConditionFound, while
            // the INREC and SUM checks below use isConditionFound without one.
            if (SortUtils.isCommonConditionFound(commonSysInRead, "OUTREC ")) {
                this.commonParsedOutRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                this.commonParsedOutrecConvert = SortSysInParser.getCommonOutrecConvert(commonSysInRead);
                this.commonParsedOutRecParseFields = SortSysInParser.getParseFor(commonSysInRead, "OUTREC");
                this.commonParsedOutRecFindRepFields = SortSysInParser.getFindRepFor(commonSysInRead, "OUTREC");
            }

            if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
                this.commonParsedInRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "INREC");
                this.commonParsedInRecOverlay = SortSysInParser.getOverLayFor(commonSysInRead, "INREC");
                this.commonParsedInRecParse = SortSysInParser.getParseFor(commonSysInRead, "INREC");
                this.commonParsedInRecFindRep = SortSysInParser.getFindRepFor(commonSysInRead, "INREC");
            }

            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                this.isCommonSum = true;
                this.commonParsedSumFields = SortSysInParser.getFieldsFor(commonSysInRead, "SUM");
            }

            // Computed for every run, whether or not OUTFIL groups exist.
            this.dupKeysFields = SortUtils.getSortFields(SortSysInParser.getDupKeysFor(commonSysInRead));

            /* populate hashmaps for OUTFIL */
            if (this.hasOutFil) {

                this.outfilIncludes = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(outfilSysinRead, this.dds, true);
                this.outfilOmits = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(outfilSysinRead, this.dds, false);
                this.outfilRecRange = SortSysInParser.getOutfilRecRangeForEachFile(outfilSysinRead, this.dds);

                this.outfilHeader1 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "HEADER1", this.dds);
                this.outfilHeader2 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "HEADER2", this.dds);
                this.outfilTrailer1 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "TRAILER1", this.dds);
                this.outfilTrailer2 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "TRAILER2", this.dds);

                this.outfilLines = SortSysInParser.getOutfilLines(outfilSysinRead, this.dds);
                this.outfilSections = SortSysInParser.getOutfilSections(outfilSysinRead, this.dds);
                this.outfilNoDetail = SortSysInParser.getOutfilNoDetail(outfilSysinRead, this.dds);
                this.outfilRemoveCC = SortSysInParser.getOutfilRemoveCC(outfilSysinRead, this.dds);
                this.outfilBLKCCT1 = SortSysInParser.getOutfilBLKCCT1(outfilSysinRead, this.dds);
                this.outfilFTOV = SortSysInParser.getOutfilFTOV(outfilSysinRead, this.dds);
                this.outfilVLTRIM = SortSysInParser.getOutfilVLTRIM(outfilSysinRead, this.dds);
                this.outfilVLTRAIL = SortSysInParser.getOutfilVLTRAIL(outfilSysinRead, this.dds);
                this.outfilIfTrail = SortSysInParser.getOutfilIfTrailStmtForEachFile(outfilSysinRead, this.dds);

                this.outfilOutrec = SortSysInParser.getOutfilOutrec(outfilSysinRead, this.dds);
                this.outfilIfThen = SortSysInParser.getOutfilIfThen(outfilSysinRead, this.dds);

                List<String> sortOutputFileNames = SortSysInParser.getOutfilFileNames(outfilSysinRead, this.dds);

                for (String fileName : sortOutputFileNames) {
                    // A file gets true when at least one of its header, trailer or section lists
                    // is non-null and non-empty; a name missing from all five maps gets false.
                    if (((this.outfilHeader1.get(fileName) != null && !this.outfilHeader1.get(fileName).isEmpty())
                            || (this.outfilHeader2.get(fileName) != null && !this.outfilHeader2.get(fileName).isEmpty())
                            || (this.outfilTrailer1.get(fileName) != null && !this.outfilTrailer1.get(fileName).isEmpty())
                            || (this.outfilTrailer2.get(fileName) != null && !this.outfilTrailer2.get(fileName).isEmpty())
                            || (this.outfilSections.get(fileName) != null && !this.outfilSections.get(fileName).isEmpty()))) {
                        this.applyHeaderTrailer.put(fileName, true);
                    } else {
                        this.applyHeaderTrailer.put(fileName, false);
                    }
                }

                /* Parse OUTFIL statements in reverse order */
                for (int i = this.dividedByOutFilSysIn.size() - 1; i >= 0; i--) {
                    List<String> outfilSets = this.dividedByOutFilSysIn.get(i);

                    // The FILES value is removed so the OUTREC search sees only statements, and is
                    // put back in lowercase at the end of the iteration, so the stored header
                    // changes case after this call.
                    String outfilSetFiles = outfilSets.get(0).toLowerCase();
                    outfilSets.remove(0);

                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent = false;
                    List<String> parsedOutRecField = null;

                    if (SortUtils.isConditionFound(outfilSets, "OUTREC")) {
                        containsOutRecCurrent = true;
                        parsedOutRecField = SortSysInParser.getFieldsFor(outfilSets, "OUTREC");
                    }

                    /* Means OUTREC because BUILD is declared within OUTFIL statement that does not use FILES parameter */
                    if (parsedOutRecField == null && outfilSetFiles.equalsIgnoreCase("out")) {
                        parsedOutRecField = SortSysInParser.getFieldsFor(outfilSysinRead, "BUILD");
                        if (parsedOutRecField != null) {
                            containsOutRecCurrent = true;
                        }
                    }

                    // A comma list such as "01,02" looks up the DDs "sortof01" and "sortof02";
                    // names with no DD entry are skipped.
                    if (outfilSetFiles.indexOf(",") != -1) {
                        String[] splits = outfilSetFiles.split(",");

                        for (String split : splits) {
                            String sortoffile = this.dds.get("sortof" + split);

                            if (sortoffile != null) {
                                this.containsOutRec.put(sortoffile, containsOutRecCurrent);
                                // This overwrites the per-file value the parser returned above,
                                // with null when the group has no OUTREC or BUILD.
                                this.outfilOutrec.put(sortoffile, parsedOutRecField);
                            }
                        }
                    } else {
                        String sortoffile = this.dds.get("sortof" + outfilSetFiles.trim());

                        if (sortoffile != null) {
                            this.containsOutRec.put(sortoffile, containsOutRecCurrent);
                            this.outfilOutrec.put(sortoffile, parsedOutRecField);
                        } else if (outfilSetFiles.trim().equals("out")) {
                            // a group without FILES writes SORTOUT
                            this.containsOutRec.put(this.dds.get("sortout"), containsOutRecCurrent);
                            this.outfilOutrec.put(this.dds.get("sortout"), parsedOutRecField);
                        }
                    }
                    outfilSets.add(0, outfilSetFiles);
                }
            }
            // JOIN is parsed from the whole SYSIN on every run, after the OUTFIL maps are built.
            this.joinStatement = SortSysInParser.parseJoin(this.sysIn, this.dds);
        } catch (IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
            this.utilRC = 16;
            HSORT.exit(utilRC);
        }

        SortMessagingService.printToSystemOut("Finished parsing system input");
        SortMessagingService.printInputLength(recordLength);
        return this;
    }

}
