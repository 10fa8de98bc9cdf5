/*
 * Prepares a sort run in two chained steps, and each step returns the same object. The constructor
 * stores the charset, DD map, SYSIN lines and logging flag, then echoes the charset and commands.
 * setUpParametersForSort resolves the input, output and SYMNOUT files from the DD map, handles
 * SYSIPT input and PUNCH output, and picks the output DCBs and disposition. parseSysIn then turns
 * the SYSIN control statements into record lengths, sort keys, INCLUDE/OMIT conditions, OUTFIL
 * settings, INREC/OUTREC/SUM field lists and a JOIN statement, all kept in instance fields.
 * parseSysIn narrows inputFiles and reads outputFiles, so it must run after
 * setUpParametersForSort; errors found in either step set the return code to 16 and call exit.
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
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State is per instance, except for jobId, inDCBList, the two temp directory paths, signFlag and
 * isPDS, which are static and so shared by every HSORT in the JVM.
 */
public class HSORT {

    public static final String name = "HSORT";

    /**
     * Accepted SYSIN line length
     */
    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;

    /**
     * Options for signed EBCDIC and ASCII sign flags.
     */
    public enum SignFlag {
        /**
         * Flag for EBCDIC sign flag.
         */
        EBCDIC_SIGN_FLAG,

        /**
         * Flag for ASCII sign flag.
         */
        ASCII_SIGN_FLAG
    }

    /**
     * Max memory size
     */
    private static long MAX_MEMORY_SIZE = 4_000_000_000L;

    /**
     * Offset value of memory
     */
    static final double MEMORY_OFFSET = 0.5;

    public static Integer jobId;

    /**
     * Return code of the utility.
     */
    private int utilRC = 0;

    /**
     * Length of processed record.
     */
    private int recordLength;

    /**
     * Length of input record.
     */
    private int initialRecordLength;

    /**
     * Length of output record.
     */
    private int outputRecordLength;

    /**
     * Charset of the processed data.
     */
    private Charset charset;

    /**
     * The total records read for the current input files.
     */
    private long recordsRead;

    /**
     * The total records output for the current input files
     */
    private long recordsOutput;

    /**
     * Records skipped at the input phase. Check isCommonInclude,
     * commonIncludeConditions for details.
     */
    private long recordsSkipped;

    /**
     * Total number of bytes read initially
     */
    private long totalReadBytes;

    private long totalWrittenBytes;

    /**
     * Common include/omit condition
     */
    private boolean isCommonInclude;

    /**
     * Common sum condition
     */
    private boolean isCommonSum;

    /**
     * If the logging on
     */
    private boolean loggingOn;

    /**
     * If the output is punch
     */
    private boolean isOutputPUNCH;

    /**
     * If the input is variable length
     */
    private boolean isInputWithVariableLength;

    /**
     * If the output is variable length
     */
    private boolean isOutputWithVariableLength;

    /**
     * If the output record length should be updated
     */
    private boolean updateOutputRecordLength = false;

    /**
     * DD statements map
     */
    private Map<String, String> dds;

    /**
     * Output files with include statements
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();

    /**
     * Output files with omit statements
     */
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();

    /**
     * Header and trailer lines, keyed by OUTFIL file. They stay null until parseSysIn finds an
     * OUTFIL statement, and a non-empty list for a key marks that file in applyHeaderTrailer.
     */
    private Map<String, List<String>> outfilHeader1;
    private Map<String, List<String>> outfilHeader2;
    private Map<String, List<String>> outfilTrailer1;
    private Map<String, List<String>> outfilTrailer2;
    /**
     * Report sections per OUTFIL file; a non-empty deque also sets the file's applyHeaderTrailer
     * flag to true.
     */
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    /**
     * This map and the four after it hold per-file OUTFIL LINES, NODETAIL, REMOVECC, FTOV and
     * VLTRIM settings. parseSysIn replaces each one whole when an OUTFIL statement is present, and
     * otherwise they stay empty.
     */
    private Map<String, Integer> outfilLines = new HashMap<>();
    private Map<String, Boolean> outfilNoDetail = new HashMap<>();
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    private Map<String, Boolean> outfilFTOV = new HashMap<>();
    private Map<String, String> outfilVLTRIM = new HashMap<>();
    /**
     * True for an OUTFIL file name when any of its header1, header2, trailer1, trailer2 or section
     * entries is non-empty, and false otherwise.
     */
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private Map<String, File> copyOutputFileMap = new HashMap<>();

    /**
     * Map of OUTFIL files with each list of IF and ELSE statements
     */
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    private Map<String, Long> recordCount = new HashMap<>();

    /**
     * Written bytes of report output files, keyed by full path.
     */
    private Map<String, Long> outputReportFileWrittenBytes = null;
    /**
     * Split by record length range
     */
    private Map<String, int[]> outfilRecRange = new HashMap<>();

    /**
     * Input files to proceed
     */
    private List<File> inputFiles;

    /**
     * Output files passed through DD statements
     */
    private List<File> outputFiles;

    /**
     * SYMNOUT files
     */
    private List<File> symnoutFiles;

    /**
     * Will contain copies of original output files to view file contents before
     * actual HSORT modifications.
     */
    private List<File> copiedOriginalOutputFiles;
    /**
     * System Input from command line
     */
    private List<String> sysIn;

    /**
     * For each output DCB, whether to write to VSAM.
     */
    private List<Boolean> writeToVSAM;

    /**
     * Sort key fields.
     */
    private List<SortField> sortFields;

    /**
     * Comparators are used for sorting on primary key(s).
     */
    private List<FieldComparator> comparators;

    /**
     * Every item in list is a set of fields that are passed by OUTREC or BUILD
     * statements for different dd files.
     */
    private List<List<String>> parsedOutRecFields;

    /**
     * The common inrec fields
     */
    private List<String> commonParsedInRecFields;

    /**
     * The common inrec overlay fields
     */
    private List<String> commonParsedInRecOverlay;

    /**
     * The common inrec parse fields
     */
    private List<String> commonParsedInRecParse;

    /**
     * The common inrec Find / Replace fields
     */
    private List<String> commonParsedInRecFindRep;

    /**
     * The common sum fields
     */
    private List<String> commonParsedSumFields;

    /**
     * The common include/omit conditions for all input files.
     */
    private List<IncludeCondition> commonIncludeConditions;

    /**
     * Field list of a common statement found by searching for "OUTREC " with a trailing space; it
     * stays null when none is found.
     */
    private List<String> commonParsedOutRecFields;

    /**
     * Parse and find/replace parts of that same common OUTREC statement, filled together with it.
     */
    private List<String> commonParsedOutRecParseFields;

    private List<String> commonParsedOutRecFindRepFields;

    /**
     * Convert flag of the common OUTREC statement; false unless that statement is found.
     */
    private boolean commonParsedOutrecConvert = false;

    /**
     * For each outfil : if write record or not.
     */
    private Map<String, Boolean> isInclude;

    /**
     * For each outfil : if it contains OUTREC or BUILD.
     */
    private List<Boolean> containsOutRec;

    /**
     * List of DCBs for inputs.
     */
    private static List<DCB> inDCBList;

    /**
     * List of DCBs for outputs.
     */
    private List<DCB> outDCBs;

    /**
     * Cached collation keys.
     */
    private List<Map<String, CollationKey>> collationKeys = null;

    /**
     * Every item of List is a SysIn list for a dd file.
     */
    private List<List<String>> dividedByOutFilSysIn;

    /**
     * Duplicated keys fields
     */
    private List<SortField> dupKeysFields;

    /**
     * Static, so every instance in the JVM shares these paths; both start as null.
     */
    private static String sorterTempDirPath = null;

    private static String tempDirPath = null;

    /**
     * Built at the end of parseSysIn from the full SYSIN and the DD map.
     */
    private JOIN joinStatement;

    /**
     * Taken from the sortout DD, or from the first sortof DD when sortout gives none.
     */
    private Utils.Disp disposition;

    /**
     * Built from sysIn during parseSysIn.
     */
    private Options options;

    /**
     * Sign flag used for signed numeric fields.
     */
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

    /**
     * Uses the platform line separator, encoded with the platform default charset and not with the
     * instance charset.
     */
    private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();

    private static boolean isPDS = false;

    private File initialOutputFile = null;

    /**
     * Only stores the references it is given, so the caller's dds map and sysIn list are the ones
     * used later. No files are resolved until setUpParametersForSort runs.
     */
    public HSORT(Charset charset, Map<String, String> dds, List<String> sysIn, boolean loggingOn) {
        this.charset = charset;
        this.dds = dds;
        this.sysIn = sysIn;
        this.loggingOn = loggingOn;

        SortMessagingService.printCharset(charset);
        SortMessagingService.printCommands(sysIn);
    }

    /**
     * fullSystemIn is the whole job input, used to extract SYSIPT data and to look for OUTFIL
     * PUNCH. sysIn from the constructor decides whether SYSIPT is the input. A non-null outDCBs
     * argument takes the place of DCBs derived from the DSN list.
     */
    public HSORT setUpParametersForSort(List<String> fullSystemIn, List<DCB> outDCBs)
            throws IOException {
        // set input files
        inputFiles = SortUtils.getInputFilesFromPassedDDCards(dds);

        // set output files
        outputFiles = SortUtils.getOutputFilesFromPassedDDCards(dds);

        // set symnout files
        symnoutFiles = SortUtils.getSymnoutFilesFromPassedDDCards(dds);

        // When SYSIN names SYSIPT as input, the data lines are pulled out of fullSystemIn, written
        // to sysipt.txt in the working directory and appended to the input list. The no-input
        // error is therefore raised only when SYSIPT is not used.
        boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(sysIn);
        if (isSYSIPTasINPUT) {
            SortMessagingService.printToSystemOut("Input data is taken from SYSIPT.");

            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);
            File sysiptTemp = new File("sysipt.txt");
            // Registered before writing, so the temporary file is removed when the JVM exits
            // normally, even if the write step fails.
            sysiptTemp.deleteOnExit();
            SortUtils.writeToLineSequentialFile(sysiptData, sysiptTemp, charset, loggingOn);

            inputFiles.add(sysiptTemp);
        } else if (inputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No input DSN path specified."});
            exit(utilRC);
        }

        // Check output PUNCH
        if (SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            isOutputPUNCH = true;
            // A null result means neither system property lookup gave a usable value, and that
            // case ends with return code 16.
            String punchFilePath = getPunchFilePath();
            if (punchFilePath != null) {
                SortMessagingService.printToSystemOut("PUNCH card is found.");
                outputFiles.clear();
                outputFiles.add(new File(punchFilePath));
            } else {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No PUNCH card found."});
                exit(utilRC);
            }
        }

        SortMessagingService.printInputOutput(inputFiles, outputFiles);

        // logic for setting output DCBs
        List<String> DSNPath = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOUT);
        // SORTOUT DSNs come first and SORTOF DSNs after them. When DCBs are derived here, the
        // first one, which is later checked for PS organization and printed, follows this order.
        DSNPath.addAll(SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOF));
        // The error needs both lists to be empty. For example, PUNCH output leaves one entry in
        // outputFiles, so it passes even when no SORTOUT or SORTOF DSN exists.
        if (DSNPath.isEmpty() && outputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No output DSN path specified."});
            exit(utilRC);
        } else if (outDCBs == null) {
            this.outDCBs = SortUtils.getInOutDCBs(DSNPath);
        } else {
            this.outDCBs = outDCBs;
        }

        // Gives one flag per output DCB, in the same order as outDCBs.
        writeToVSAM = SortUtils.shouldWriteToVSAM(this.outDCBs);

        disposition = Utils.getDisp("sortout");

        // The fallback walks the dds keys in the map's iteration order and takes the first key
        // whose lower-case form starts with "sortof".
        if (disposition == null && dds != null) {
            for (String dd : dds.keySet()) {
                if (dd.toLowerCase().startsWith("sortof")) {
                    disposition = Utils.getDisp(dd);
                    break;
                }
            }
        }

        // Runs only when the first output DCB is PS and the disposition is MOD. Each output file
        // is copied to its path plus ".copy" before sorting appends to it, which keeps the earlier
        // contents viewable; null devices are excluded.
        if (this.outDCBs != null && !this.outDCBs.isEmpty() && this.outDCBs.get(0).isOrganization(DCB.Organization.PS) && disposition == Utils.Disp.MOD) {
            copiedOriginalOutputFiles = new ArrayList<>();
            for (File outputFile : outputFiles) {
                // skip /dev/null as output
                if (!outputFile.getAbsolutePath().equalsIgnoreCase("NUL") && !outputFile.getAbsolutePath().equalsIgnoreCase("/dev/null")) {
                    // Protocol prefixes are stripped before copying, and the copy's name is built
                    // from the stripped path.
                    String outputFilePath = SortUtils.getFilePathWithRemovedProtocols(outputFile);
                    File outputFileWithRemovedProtocols = new File(outputFilePath);
                    File copiedOutputFile = new File(outputFilePath + ".copy");
                    SortUtils.writeToVariableRecordLengthFile(outputFileWithRemovedProtocols, copiedOutputFile, false, null);
                    copiedOriginalOutputFiles.add(copiedOutputFile);
                    copiedOutputFile.deleteOnExit();
                }
            }
        }

        if (this.outDCBs != null && !this.outDCBs.isEmpty()) {
            SortMessagingService.printOutputRecordType(this.outDCBs.get(0));
        }

        // The disposition is printed only when isAnyVSAM reports true.
        if (isAnyVSAM()) {
            SortMessagingService.printDisposition(disposition);
        }

        return this;
    }

    /**
     * Retrieve the punch card file path.
     *
     * @return file path
     */
    private String getPunchFilePath() {
        // Two lookups take place: property vse_assgn_punch_cards names a second property, and that
        // one holds the path. For example, vse_assgn_punch_cards=PUNCH1 with PUNCH1=/out/p.txt
        // returns /out/p.txt; a missing or empty value at either step returns null.
        String punchCard = System.getProperty("vse_assgn_punch_cards");
        if (punchCard != null && !punchCard.isEmpty()) {
            String punchFilePath = System.getProperty(punchCard);
            if (punchFilePath != null && !punchFilePath.isEmpty()) {
                return punchFilePath;
            }
            return null;
        }
        return null;
    }

    /**
     * Parses the SYSIN control statements.
     */
    public HSORT parseSysIn() {
        // Builds all parsing state from sysIn. Because it filters inputFiles and reads
        // outputFiles, setUpParametersForSort must have been called first.
        SortMessagingService.printToSystemOut("Start parsing system input...");
        // These collections are recreated on each call so that entries never pile up across calls.
        // isCommonInclude starts as true, which means include mode when no common OMIT exists.
        isInclude = new HashMap<>();
        containsOutRec = new ArrayList<>();
        parsedOutRecFields = new ArrayList<>();
        isCommonInclude = true; // default
        isCommonSum = false; // default
        try {
            // SYSIN is split per OUTFIL. With no split, the whole SYSIN becomes the single entry,
            // so the size checks below see one division.
            dividedByOutFilSysIn = SortSysInParser.getOutFilDivisionSysIn(sysIn);
            if (dividedByOutFilSysIn.isEmpty()) {
                dividedByOutFilSysIn.add(sysIn);
            }

            // The input, processed and output lengths all start at the SYSIN record length.
            recordLength = SortSysInParser.getRecordLength(sysIn);
            initialRecordLength = recordLength;
            outputRecordLength = recordLength;

            sortFields = SortUtils.getSortFields(SortSysInParser.getSortExpressions(sysIn));

            List<String> commonSysInRead = SortSysInParser.getCommonSysInRead(sysIn);
            // findParamValue gives an optional limit from the common statements. When it is
            // present, inputFiles is narrowed against dds with it.
            Integer maxSortInNumber = SortSysInParser.findParamValue(commonSysInRead);

            if (maxSortInNumber != null) {
                inputFiles = SortUtils.getFilteredInputFiles(dds, inputFiles, maxSortInNumber);
            }
            options = new Options(sysIn);
            // find common INCLUDE or OMIT condition
            if (SortUtils.isCommonConditionFound(commonSysInRead, "INCLUDE")) {
                commonIncludeConditions = SortSysInParser.parseIncludeCondition(commonSysInRead);
                isCommonInclude = true;
            } else if (SortUtils.isCommonConditionFound(commonSysInRead, "OMIT COND")) {
                commonIncludeConditions = SortSysInParser.parseOmitCondition(commonSysInRead);
                isCommonInclude = false;
            }

            if (SortUtils.isConditionFound(commonSysInRead, "OUTFIL")) {
                // Every OUTFIL map below is replaced from the common statements and keyed through
                // dds.
                outfilIncludes = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(commonSysInRead, dds, true);
                outfilOmits = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(commonSysInRead, dds, false);
                outfilRecRange = SortSysInParser.getOutfilRecRangeForEachFile(commonSysInRead, dds);
                outfilHeader1 = SortSysInParser.getOutfilHeaderTrailer(commonSysInRead, "HEADER1", dds);
                outfilHeader2 = SortSysInParser.getOutfilHeaderTrailer(commonSysInRead, "HEADER2", dds);
                outfilTrailer1 = SortSysInParser.getOutfilHeaderTrailer(commonSysInRead, "TRAILER1", dds);
                outfilTrailer2 = SortSysInParser.getOutfilHeaderTrailer(commonSysInRead, "TRAILER2", dds);
                outfilLines = SortSysInParser.getOutfilLines(commonSysInRead, dds);
                outfilSections = SortSysInParser.getOutfilSections(commonSysInRead, dds);
                outfilNoDetail = SortSysInParser.getOutfilNoDetail(commonSysInRead, dds);
                outfilRemoveCC = SortSysInParser.getOutfilRemoveCC(commonSysInRead, dds);
                outfilFTOV = SortSysInParser.getOutfilFTOV(commonSysInRead, dds);
                outfilVLTRIM = SortSysInParser.getOutfilVLTRIM(commonSysInRead, dds);
                outfilIfTrail = SortSysInParser.getOutfilIfTrailStmtForEachFile(commonSysInRead, dds);

                // A common OUTREC field list, or a BUILD list when OUTREC has none, is added here
                // only when there is at most one division. With several divisions, the loop
                // further down adds one entry per division instead.
                if ((dividedByOutFilSysIn == null) || (dividedByOutFilSysIn.size() <= 1)) {
                    // fields after OUTREC
                    List<String> parsedOutRecField = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                    if (parsedOutRecField != null && !parsedOutRecField.isEmpty()) {
                        parsedOutRecFields.add(parsedOutRecField);
                    } else // fields after BUILD
                    {
                        parsedOutRecField = SortSysInParser.getFieldsFor(commonSysInRead, "BUILD");
                        if (parsedOutRecField != null && !parsedOutRecField.isEmpty()) {
                            parsedOutRecFields.add(parsedOutRecField);
                        }
                    }
                }
                List<String> outfilFileNames = SortSysInParser.getOutfilFileNames(commonSysInRead, dds);
                for (String fileName : outfilFileNames) {
                    if ((outfilHeader1.get(fileName) != null && !outfilHeader1.get(fileName).isEmpty())
                            || (outfilHeader2.get(fileName) != null && !outfilHeader2.get(fileName).isEmpty())
                            || (outfilTrailer1.get(fileName) != null && !outfilTrailer1.get(fileName).isEmpty())
                            || (outfilTrailer2.get(fileName) != null && !outfilTrailer2.get(fileName).isEmpty())
                            || (outfilSections.get(fileName) != null && !outfilSections.get(fileName).isEmpty())) {
                        applyHeaderTrailer.put(fileName, true);
                    } else {
                        applyHeaderTrailer.put(fileName, false);
                    }
                }
            }
            // Unlike the INREC and SUM checks, this search text has a trailing space and uses
            // isCommonConditionFound.
            if (SortUtils.isCommonConditionFound(commonSysInRead, "OUTREC ")) {
                commonParsedOutRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                commonParsedOutrecConvert = SortSysInParser.getCommonOutrecConvert(commonSysInRead);
                commonParsedOutRecParseFields = SortSysInParser.getParseFor(commonSysInRead, "OUTREC");
                commonParsedOutRecFindRepFields = SortSysInParser.getFindRepFor(commonSysInRead, "OUTREC");
            }
            // Fields, overlay, parse and find/replace are all read from the same common INREC
            // statements.
            if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
                commonParsedInRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "INREC");
                commonParsedInRecOverlay = SortSysInParser.getOverLayFor(commonSysInRead, "INREC");
                commonParsedInRecParse = SortSysInParser.getParseFor(commonSysInRead, "INREC");
                commonParsedInRecFindRep = SortSysInParser.getFindRepFor(commonSysInRead, "INREC");
            }
            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                isCommonSum = true;
                commonParsedSumFields = SortSysInParser.getFieldsFor(commonSysInRead, "SUM");
            }

            // Duplicate-key fields are parsed on every call, whether or not such a statement
            // exists.
            dupKeysFields = SortUtils.getSortFields(SortSysInParser.getDupKeysFor(commonSysInRead));

            // sortofOutputFiles leaves out files whose name matches the SORTOUT pattern. Divisions
            // are walked from last to first, so parsedOutRecFields and containsOutRec are appended
            // in reverse division order, while index i picks the SORTOF file at the same position.
            if (dividedByOutFilSysIn.size() > 1) {
                List<File> sortofOutputFiles = outputFiles.stream().filter(f -> !f.getName().matches(".*(.SORTOUT.txt)")).toList();
                for (int i = dividedByOutFilSysIn.size() - 1; i >= 0; i--) {

                    List<String> outFilSysIn = dividedByOutFilSysIn.get(i);

                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent = false;
                    List<IncludeCondition> includeCondition = null;
                    // A division whose INCLUDE line is longer than 72 characters is rebuilt from
                    // its OUTFIL operand sets rather than parsed line by line.
                    if (outFilSysIn.stream().anyMatch(n -> (n.contains("INCLUDE") && n.length() > 72))) {
                        ArrayList<ArrayList<String>> operandSets = SortSysInParser.getoperationOperandsSets("OUTFIL", outFilSysIn);
                        String condStr = "";
                        // the last INCLUDE/OMIT operand of the first set that has one is used
                        for (ArrayList<String> set : operandSets) {
                            condStr = "";
                            for (String operandval : set) {
                                if (operandval.matches("^INCLUDE(\\=)?(\\()?.*") || operandval.matches("^OMIT(\\=)?(\\()?.*")) {
                                    // If '=' comes no later than '(', the "=(" is replaced;
                                    // otherwise the first '(' becomes " COND=(". For example,
                                    // INCLUDE=(1,3,CH,EQ,C'ABC') becomes " INCLUDE
                                    // COND=(1,3,CH,EQ,C'ABC')", and INCLUDE(1,...) becomes "
                                    // INCLUDE COND=(1,...)".
                                    if ((operandval.indexOf('=') != -1) && (operandval.indexOf('=') <= operandval.indexOf('('))) {
                                        condStr = " " + operandval.replaceFirst("\\=\\(", " COND=(");
                                    } else {
                                        condStr = " " + operandval.replaceFirst("\\(", " COND=(");
                                    }
                                }
                            }
                            if (!condStr.isEmpty()) {
                                break;
                            }
                        }
                        if (!condStr.isEmpty()) {
                            // split the condition into continued SYSIN lines
                            List<String> arrList = new ArrayList<String>();
                            // The first line takes 71 characters and each later line a space plus
                            // 70, with '*' added to every line that is followed by more text. For
                            // example, a 150-character condition gives lines of 72, 72 and 10
                            // characters, then " END".
                            int limit = 0;
                            String str;
                            int i1 = 0;
                            while (i1 < condStr.length()) {
                                if (arrList.size() >= 1) {
                                    limit = 70;
                                    str = " " + condStr.substring(i1, Math.min(condStr.length(), i1 + limit));
                                } else {
                                    limit = 71;
                                    str = condStr.substring(i1, Math.min(condStr.length(), i1 + limit));
                                }
                                if ((i1 + limit) < condStr.length()) {
                                    str = str.concat("*");
                                }
                                arrList.add(str);
                                i1 += limit;
                            }
                            // " END" closes the rebuilt statement. OMIT operands are parsed here
                            // as well, and isInclude decides include or omit later.
                            arrList.add(" END");
                            includeCondition = SortSysInParser.parseIncludeCondition(arrList);
                        }
                    } else {
                        // Short conditions are parsed straight from the division's own lines.
                        includeCondition = SortSysInParser.parseIncludeCondition(outFilSysIn);
                    }
                    // Only divisions that have a SORTOF file at the same index get an isInclude
                    // entry, keyed by that file's path. The entry is false when the division has a
                    // condition and mentions OMIT, or when outfilOmits holds an entry for this
                    // path or for the empty-string key.
                    if (i < sortofOutputFiles.size()) {
                        if (((includeCondition != null) && SortUtils.isConditionFound(outFilSysIn, "OMIT"))
                                || outfilOmits != null && outfilOmits.get(sortofOutputFiles.get(i).getPath()) != null || outfilOmits.get("") != null) {
                            isIncludeCurrent = false;
                        }
                        isInclude.put(sortofOutputFiles.get(i).getPath(), isIncludeCurrent);
                    }

                    // OUTREC is preferred over BUILD. The null placeholder keeps
                    // parsedOutRecFields and containsOutRec at one entry per division, in step
                    // with each other.
                    if (SortUtils.isConditionFound(outFilSysIn, "OUTREC")) {
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SortSysInParser.getFieldsFor(outFilSysIn, "OUTREC");
                        parsedOutRecFields.add(parsedOutRecField);
                    } else if (SortUtils.isConditionFound(outFilSysIn, "BUILD")) {
                        containsOutRecCurrent = true;
                        List<String> parsedOutRecField = SortSysInParser.getFieldsFor(outFilSysIn, "BUILD");
                        parsedOutRecFields.add(parsedOutRecField);
                    } else {
                        parsedOutRecFields.add(null);
                    }
                    containsOutRec.add(containsOutRecCurrent);
                }
            }
            // JOIN is parsed last, from the full sysIn and not from the common statements.
            joinStatement = SortSysInParser.parseJoin(sysIn, dds);
        } catch (IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
            utilRC = 16;
            exit(utilRC);
        }

        SortMessagingService.printToSystemOut("Finished parsing system input");
        // Prints recordLength as parsed from SYSIN, the same value initially given to the input
        // and output lengths.
        SortMessagingService.printInputLength(recordLength);
        return this;
    }

}
