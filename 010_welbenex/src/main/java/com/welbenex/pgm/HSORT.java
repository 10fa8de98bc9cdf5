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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.time.format.DateTimeFormatter;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import com.welbenex.pgm.exception.SumOverflowException;
import java.io.FileOutputStream;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.expressions.SumExpression;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;
import org.apache.commons.io.FileUtils;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import com.welbenex.pgm.sort.reports.ControlCharacter;
import com.welbenex.pgm.sort.reports.DataRecord;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.util.Optional;
import java.util.stream.Collectors;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCBDB;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import com.welbenex.ecs.util.HexUtils;
import jakarta.xml.bind.DatatypeConverter;
import java.io.BufferedOutputStream;
import java.util.Objects;
import com.github.davidmoten.bigsorter.Reader;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.github.davidmoten.bigsorter.Writer;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.fields.ReformatField;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.TreeSet;
import java.util.ListIterator;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSORT {

    public static final String name = "HSORT";
    private static final int ACCEPTED_SYSIN_LINE_LENGTH = 72;

    public enum SignFlag {EBCDIC_SIGN_FLAG, ASCII_SIGN_FLAG}

    private static long MAX_MEMORY_SIZE = 4000000000L;
    static final double MEMORY_OFFSET = 0.5;
    private static final DateTimeFormatter POSTGRES_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
    private static final DateTimeFormatter DB2_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");
    private static final int POSTGRES_TIMESTAMP_LENGTH = 26;
    private static final int DB2_TIMESTAMP_LENGTH = 26;
    private static final int DB2_DATE_LENGTH = 10;
    private static final DateTimeFormatter POSTGRES_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DB2_DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    public static Integer jobId;
    private int utilRC = 0;
    private int recordLength;
    private boolean useInRecLength = false;
    private int initialRecordLength;
    private int outputRecordLength;
    private Map<DCB, Integer> outputRecordLengths;
    private int joinRecordLength;
    private Charset charset;
    private byte[] recSeparator = {30};
    private long recordsRead;
    private long recordsOutput = 0L;
    private long recordsSkipped;
    private long totalReadBytes;
    private long totalWrittenBytes;
    private boolean hasOutFil = false;
    private boolean isCommonInclude;
    private boolean isCommonSum;
    private boolean loggingOn;
    private boolean isOutputPUNCH;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private boolean updateOutputRecordLength = false;
    private boolean reportRecLenIncreased = false;
    private boolean updateJoinRecordLength = false;
    private boolean isKeepDuplicatesOrder = false;
    private boolean isSysinSortCopy = false;
    private Map<String, String> dds;
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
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
    private Map<String, Boolean> outfilSAVE = new HashMap<>();
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    private Map<String, Integer> fileRecLenMap = new HashMap<>();
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    private Map<String, List<String>> outfilIfThen = new HashMap<>();
    private Map<String, Integer> outfilNULLOFL = new HashMap<>();
    private Map<String, Integer> outfilNOTMTOFL = new HashMap<>();
    private Map<String, Long> recordCount = new HashMap<>();
    private Map<String, Long> outputReportFileWrittenBytes = null;
    private Map<String, int[]> outfilRecRange = new HashMap<>();

    private List<File> inputFiles;
    private static List<File> outputFiles;
    private static Map<File, File> tempOutputFiles = new HashMap<>();
    private List<File> symnoutFiles;
    private Map<String, File> copiedOriginalOutputFilesMap;
    private List<String> sysIn;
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
    private HashMap<String, Boolean> containsOutRec;

    private static List<DCB> inDCBList;

    private static List<DCB> outDCBs;
    private List<Map<String, CollationKey>> collationKeys = null;
    private List<List<String>> dividedByOutFilSysIn;
    private List<SortField> dupKeysFields;
    private static String sorterTempDirPath = null;
    private static String tempDirPath = null;
    private JOIN joinStatement;
    private Utils.Disp disposition;
    private static Options options;
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;
    private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();
    private static boolean isPDS = false;
    private File initialOutputFile = null;

    public HSORT(Charset charset, Map<String, String> dds, List<String> sysIn, boolean loggingOn) {
        this.charset = charset;
        this.dds = dds;
        this.sysIn = sysIn;
        this.loggingOn = loggingOn;
        // The static copy is set only by the first instance, so later instances print and reuse
        // the first job step's sysin, not their own.
        if (initialSysinDataList == null) {
            initialSysinDataList = sysIn;
        }

        SortMessagingService.printCharset(charset);
        SortMessagingService.printCommands(initialSysinDataList);
    }

    public HSORT setUpParametersForSort(List<String> fullSystemIn, List<DCB> outDCBs) throws IOException {
        inputFiles = SortUtils.getInputFilesFromPassedDDCards(dds, fullSystemIn);
        outputFiles = SortUtils.getOutputFilesFromPassedDDCards(dds, fullSystemIn);

        // Each output gets a uniquely named temp file in the temp directory, keyed by the original
        // File. Writes go there first, and the file is removed at JVM exit.
        for (File outputFile : outputFiles) {
            File createdOutputFile = getCreatedOutputFile(outputFile);
            File tempOutputFile = Files.createTempFile(Paths.get(getTempDir()), createdOutputFile.getName() + ".", ".TEMP").toFile();

            tempOutputFile.deleteOnExit();
            tempOutputFiles.put(outputFile, tempOutputFile);
        }

        symnoutFiles = SortUtils.getSymnoutFilesFromPassedDDCards(dds);

        // SYSIPT data is written to sysipt.txt in the working directory and added as an input. An
        // empty DD input list is therefore only fatal when SYSIPT is not used.
        boolean isSYSIPTasINPUT = SortUtils.checkIfSYSIPTasINPUT(sysIn);
        if (isSYSIPTasINPUT) {
            SortMessagingService.printToSystemOut("Input data is taken from SYSIPT.");
            List<String> sysiptData = SortUtils.getSYSIPTdata(fullSystemIn);
            File sysiptTemp = new File("sysipt.txt");
            sysiptTemp.deleteOnExit();
            SortUtils.writeToLineSequentialFile(sysiptData, sysiptTemp, charset, loggingOn);
            inputFiles.add(sysiptTemp);
        } else if (inputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No input DSN path specified."});
            exit(utilRC);
        }

        // PUNCH output replaces every other output with the single punch file. The temp map is
        // cleared to match, so only the punch file is written.
        if (SortUtils.isConditionFound(fullSystemIn, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemOut("Output is PUNCH. Searching for PUNCH card...");
            isOutputPUNCH = true;
            String punchFilePath = getPunchFilePath();
            if (punchFilePath != null) {
                SortMessagingService.printToSystemOut("PUNCH card is found.");
                File punchFile = new File(punchFilePath);
                outputFiles.clear();
                outputFiles.add(punchFile);
                tempOutputFiles.clear();
                // Unlike the other temp files, this name is fixed: the punch file name plus
                // ".TEMP".
                File tempOutputFile = new File(getTempDir() + File.separator + punchFile.getName() + ".TEMP");
                tempOutputFile.createNewFile();
                tempOutputFile.deleteOnExit();
                tempOutputFiles.put(punchFile, tempOutputFile);
            } else {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{"Error: No PUNCH card found."});
                exit(utilRC);
            }
        }
        SortMessagingService.printInputOutput(inputFiles, tempOutputFiles);

        // check RECFM
        List<String> DSNPath = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOUT);
        DSNPath.addAll(SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTOF));
        DSNPath.addAll(SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTXSUM));

        // When no SORTOUT, SORTOF or SORTXSUM DSN exists, the DD names referenced by FNAMES in
        // sysin are used instead.
        if (DSNPath.isEmpty()) {
            List<String> fnamesDDNames = SortUtils.extractFnamesFromSysIn(fullSystemIn);
            DSNPath.addAll(SortUtils.getInputOutputDSNs(dds, fnamesDDNames));
        }

        // It is fatal only when neither DSNs nor output files were found. DCBs passed in by the
        // caller take precedence over ones built from the DSNs.
        if (DSNPath.isEmpty() && outputFiles.isEmpty()) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: No output DSN path specified."});
            exit(utilRC);
        } else if (outDCBs == null) {
            HSORT.outDCBs = SortUtils.getInOutDCBs(DSNPath);
        } else {
            HSORT.outDCBs = outDCBs;
        }
        writeToVSAM = SortUtils.shouldWriteToVSAM(HSORT.outDCBs);

        // When no SORTOUT disposition is set, the first sortof* key the DD map yields supplies it.
        // That is HashMap iteration order, which is not the order of the DDs.
        disposition = Utils.getDisp("sortout");
        if (disposition == null && dds != null) {
            Iterator iterator = dds.keySet().iterator();
            String dd;

            while (iterator.hasNext()) {
                dd = (String) iterator.next();
                if (dd.toLowerCase().startsWith("sortof")) {
                    disposition = Utils.getDisp(dd);
                    break;
                }
            }
        }

        // Original outputs are preserved only when the first output DCB is PS or GDG and the
        // disposition is MOD. In every other case nothing is copied.
        if (HSORT.outDCBs == null || HSORT.outDCBs.isEmpty() || HSORT.outDCBs.get(0) == null || (!HSORT.outDCBs.get(0).isOrganization(DCB.Organization.PS) && !HSORT.outDCBs.get(0).isOrganization(DCB.Organization.GDG)) || disposition != Utils.Disp.MOD) {
            // do nothing
        } else {
            //save original output file
            copiedOriginalOutputFilesMap = new HashMap<>();
            for (File outputFile : outputFiles) {
                // Null devices are skipped, since there is no content to preserve.
                if (!outputFile.getAbsolutePath().equalsIgnoreCase("NUL") && !outputFile.getAbsolutePath().equalsIgnoreCase("/dev/null")) {
                    String outputFilePath = SortUtils.getFilePathWithRemovedProtocols(outputFile);
                    File outputFileWithRemovedProtocols = new File(outputFilePath);
                    File copiedOutputFile = new File(outputFilePath + ".copy");
                    // The copy is stored as <path>.copy, with protocol prefixes stripped from the
                    // path. The map key is the unstripped path, so lookups must use
                    // outputFile.getPath().
                    SortUtils.writeToVariableRecordLengthFile(outputFileWithRemovedProtocols, copiedOutputFile, false, null);
                    copiedOriginalOutputFilesMap.put(outputFile.getPath(), copiedOutputFile);
                    copiedOutputFile.deleteOnExit();
                }
            }
        }

        if (HSORT.outDCBs != null && !HSORT.outDCBs.isEmpty() && HSORT.outDCBs.get(0) != null) {
            SortMessagingService.printOutputRecordType(HSORT.outDCBs.get(0));
        }
        // The disposition is printed only when a VSAM output is involved.
        if (isAnyVSAM()) {
            SortMessagingService.printDisposition(disposition);
        }
        return this;
    }

    /**
     * The punch path is found through two system properties. vse_assgn_punch_cards names a second
     * property, and that property's value is the path. If either is missing or empty the result is
     * null.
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
     * Parses sysin into the common and per-OUTFIL settings. The parsing defaults are reset on each
     * call, and hasOutFil starts true until the OUTFIL split proves otherwise.
     */
    public HSORT parseSysIn() {
        SortMessagingService.printToSystemOut("Start parsing system input...");

        isInclude = new HashMap<>();
        containsOutRec = new HashMap<>();
        isCommonInclude = true;
        isCommonSum = false;
        hasOutFil = true;

        try {
            List<String> outfilSysinRead = SortSysInParser.getOutfilSysInRead(sysIn);
            dividedByOutFilSysIn = SortSysInParser.getOutFilDivisionSysIn(outfilSysinRead);
            // With no OUTFIL groups the whole sysIn becomes the single group. hasOutFil is
            // cleared, so the OUTFIL parsing below is skipped.
            if (dividedByOutFilSysIn.isEmpty()) {
                hasOutFil = false;
                dividedByOutFilSysIn.add(sysIn);
            }

            recordLength = SortSysInParser.getRecordLength(sysIn);
            // The input, initial and output record lengths all start from the same value. Later
            // steps may change the output length without losing the input length.
            initialRecordLength = recordLength;
            outputRecordLength = recordLength;

            sortFields = SortUtils.getSortFields(SortSysInParser.getSortExpressions(sysIn));

            isKeepDuplicatesOrder = SortSysInParser.isEqualsOrder(sysIn);
            isSysinSortCopy = SortUtils.isSortCopy(sysIn);

            List<String> commonSysInRead = SortSysInParser.getCommonSysInRead(sysIn);

            Integer maxSortInNumber = SortSysInParser.findParamValue(commonSysInRead);
            // A parameter value, when present, narrows the input files to that count through the
            // DD cards. When it is absent every input file is kept.
            if (maxSortInNumber != null) {
                inputFiles = SortUtils.getFilteredInputFiles(dds, inputFiles, maxSortInNumber);
            }

            options = new Options(sysIn);

            // common INCLUDE/OMIT
            if (SortUtils.isCommonConditionFound(commonSysInRead, "INCLUDE")) {
                commonIncludeConditions = SortSysInParser.parseIncludeCondition(commonSysInRead);
                isCommonInclude = true;
            } else if (SortUtils.isCommonConditionFound(commonSysInRead, "OMIT COND")) {
                commonIncludeConditions = SortSysInParser.parseOmitCondition(commonSysInRead);
                isCommonInclude = false;
            }

            //parse common outrec
            if (SortUtils.isCommonConditionFound(commonSysInRead, "OUTREC ")) {
                commonParsedOutRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "OUTREC");
                commonParsedOutrecConvert = SortSysInParser.getCommonOutrecConvert(commonSysInRead);
                commonParsedOutRecParseFields = SortSysInParser.getParseFor(commonSysInRead, "OUTREC");
                commonParsedOutRecFindRepFields = SortSysInParser.getFindRepFor(commonSysInRead, "OUTREC");
            }

            //parse common inrec
            if (SortUtils.isConditionFound(commonSysInRead, "INREC")) {
                commonParsedInRecFields = SortSysInParser.getFieldsFor(commonSysInRead, "INREC");
                commonParsedInRecOverlay = SortSysInParser.getOverLayFor(commonSysInRead, "INREC");
                commonParsedInRecParse = SortSysInParser.getParseFor(commonSysInRead, "INREC");
                commonParsedInRecFindRep = SortSysInParser.getFindRepFor(commonSysInRead, "INREC");
            }

            //parse common sum
            if (SortUtils.isConditionFound(commonSysInRead, "SUM")) {
                isCommonSum = true;
                commonParsedSumFields = SortSysInParser.getFieldsFor(commonSysInRead, "SUM");
            }

            //dupkeys
            dupKeysFields = SortUtils.getSortFields(SortSysInParser.getDupKeysFor(commonSysInRead));

            // OUTFILs
            if (hasOutFil) {
                outfilIncludes = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(outfilSysinRead, dds, true);
                outfilOmits = SortSysInParser.getOutfilIncludeOmitStmtForEachFile(outfilSysinRead, dds, false);
                outfilRecRange = SortSysInParser.getOutfilRecRangeForEachFile(outfilSysinRead, dds);

                outfilHeader1 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "HEADER1", dds);
                outfilHeader2 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "HEADER2", dds);
                outfilTrailer1 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "TRAILER1", dds);
                outfilTrailer2 = SortSysInParser.getOutfilHeaderTrailer(outfilSysinRead, "TRAILER2", dds);
                outfilLines = SortSysInParser.getOutfilLines(outfilSysinRead, dds);

                outfilSections = SortSysInParser.getOutfilSections(outfilSysinRead, dds);
                outfilNoDetail = SortSysInParser.getOutfilNoDetail(outfilSysinRead, dds);

                outfilRemoveCC = SortSysInParser.getOutfilRemoveCC(outfilSysinRead, dds);
                outfilBLKCCT1 = SortSysInParser.getOutfilBLKCCT1(outfilSysinRead, dds);
                outfilFTOV = SortSysInParser.getOutfilFTOV(outfilSysinRead, dds);

                outfilVLTRIM = SortSysInParser.getOutfilVLTRIM(outfilSysinRead, dds);
                outfilVLTRAIL = SortSysInParser.getOutfilVLTRAIL(outfilSysinRead, dds);

                outfilIfTrail = SortSysInParser.getOutfilIfTrailStmtForEachFile(outfilSysinRead, dds);

                outfilOutrec = SortSysInParser.getOutfilOutrec(outfilSysinRead, dds);
                outfilIfThen = SortSysInParser.getOutfilIfThen(outfilSysinRead, dds);
                outfilNULLOFL = SortSysInParser.getOutfilNULLOF(outfilSysinRead, dds);
                outfilNOTMTOFL = SortSysInParser.getOutfilNOTMTOFL(outfilSysinRead, dds);
                outfilSAVE = SortSysInParser.getOutfilSAVE(outfilSysinRead, dds);
                outfilNOTMTOFL = SortSysInParser.getOutfilNOTMTOFL(outfilSysinRead, dds);

                List<String> sortOutputFileNames = SortSysInParser.getOutfilFileNames(outfilSysinRead, dds); //fileNames e.g.(sortof01, sortof02)
                for (String fileName : sortOutputFileNames) {
                    // Headers, trailers and sections count only when present and non-empty. Every
                    // named OUTFIL file gets an explicit true or false, so later lookups need no
                    // null check.
                    if ((outfilHeader1.get(fileName) != null && !outfilHeader1.get(fileName).isEmpty()) || (outfilHeader2.get(fileName) != null && !outfilHeader2.get(fileName).isEmpty()) || (outfilTrailer1.get(fileName) != null && !outfilTrailer1.get(fileName).isEmpty()) || (outfilTrailer2.get(fileName) != null && !outfilTrailer2.get(fileName).isEmpty()) || (outfilSections.get(fileName) != null && !outfilSections.get(fileName).isEmpty())) {
                        applyHeaderTrailer.put(fileName, true);
                    } else {
                        applyHeaderTrailer.put(fileName, false);
                    }
                }
                // Walk the OUTFIL groups from last to first. A group of the OUT form (no FILES
                // value) writes SORTOUT, as in the per-file maps above.
                for (int i = dividedByOutFilSysIn.size() - 1; i >= 0; i--) {
                    List<String> outfilSets = dividedByOutFilSysIn.get(i);
                    String outfilSetFiles = outfilSets.get(0).toLowerCase(); // e.g. 01, 02, 01,02

                    // take the file list off while parsing; it is put back below
                    outfilSets.remove(0);

                    boolean isIncludeCurrent = true;
                    boolean containsOutRecCurrent = false;
                    List<String> parsedOutRecField = null;

                    // An explicit OUTREC in the group takes priority, and BUILD is only looked at
                    // when no OUTREC was found.
                    if (SortUtils.isConditionFound(outfilSets, "OUTREC")) {
                        containsOutRecCurrent = true;
                        parsedOutRecField = SortSysInParser.getFieldsFor(outfilSets, "OUTREC");
                    }
                    // BUILD is treated as the group's OUTREC only when the group has no IFTHEN,
                    // INCLUDE or OMIT. In those groups BUILD is part of a different clause.
                    if (parsedOutRecField == null && !SortUtils.isConditionFound(outfilSets, "IFTHEN") && !SortUtils.isConditionFound(outfilSets, "INCLUDE") && !SortUtils.isConditionFound(outfilSets, "OMIT")) {
                        if (SortUtils.isConditionFound(outfilSets, "BUILD")) {
                            containsOutRecCurrent = true;
                            parsedOutRecField = SortSysInParser.getFieldsFor(outfilSets, "BUILD");
                        }
                    }

                    if (parsedOutRecField == null) {
                        // 2nd trial to find BUILD
                        if (outfilSetFiles.equalsIgnoreCase("out")) {
                            parsedOutRecField = SortSysInParser.getFieldsFor(outfilSysinRead, "BUILD");
                            if (parsedOutRecField != null) {
                                containsOutRecCurrent = true;
                            }
                        }
                    }

                    // NB sometimes output can be e.g. sortof01,02
                    if (outfilSetFiles.indexOf(",") != -1) {
                        String[] splits = outfilSetFiles.split(",");
                        for (String split : splits) {
                            String sortoffile = dds.get("sortof" + split);
                            if (sortoffile != null) {
                                containsOutRec.put(sortoffile, containsOutRecCurrent);
                                outfilOutrec.put(sortoffile, parsedOutRecField);
                            }
                        }
                    } else {
                        String sortoffile = dds.get("sortof" + outfilSetFiles.trim());
                        if (sortoffile != null) {
                            containsOutRec.put(sortoffile, containsOutRecCurrent);
                            outfilOutrec.put(sortoffile, parsedOutRecField);
                        } else if (outfilSetFiles.trim().equals("out")) {
                            containsOutRec.put(dds.get("sortout"), containsOutRecCurrent);
                            outfilOutrec.put(dds.get("sortout"), parsedOutRecField);
                        }
                    }
                    outfilSets.add(0, outfilSetFiles);
                }
            }

            // JOIN, if exists
            joinStatement = SortSysInParser.parseJoin(sysIn, dds);

        } catch (IllegalArgumentException iae) {
            Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
            SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
            utilRC = 16;
            exit(utilRC);
        }
        SortMessagingService.printToSystemOut("Finished parsing system input");
        SortMessagingService.printInputLength(recordLength);
        return this;
    }

    // ---- members moved from HSORT.2.java ----
    /*
     * Runs one sort step: post-processes every output file (SUM, OUTREC, OUTFIL include/omit, range,
     * DCB length) in its temp copy, copies it to the real output and records counts; any IOException,
     * IllegalArgumentException or SumOverflowException ends the run with return code 16.
     */

    boolean isReportWriterLineSeq = false;
    public HSORT performSort(DCB inDCB) {
        try {
            SortMessagingService.printToSystemOut(
                  "Start sorting...");
            // One-element arrays act as mutable length holders so called methods can hand back a
            // changed record length.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;

            if (inDCB != null && inDCBList != null && !inDCBList.isEmpty()) {
              for (int i = 0; i < inDCBList.size(); i++) {
                DCB inDCBLocal = inDCBList.get(i);
                  // Reset per DCB, so after the loop the flag reflects only the last DCB in the
                  // list.
                  isInputWithVariableLength = false;
                  if ((inDCBLocal != null && inDCBLocal.isFixed() == false) ||
                          (inputFiles.get(0).getName().equals("sysipt.txt"))) {
                      isInputWithVariableLength = true;
                  }
                if (isInputWithVariableLength || SortUtils.transformInput) {
                    // Input is transformed once, from the first DCB; the same conversion is taken
                    // to fit every input DCB.
                    if (i == 0) {
                        transformInput(inDCBLocal /* if there are multiple DCB's we assume they
                          are all the same */ );
                    }
                }
              }
            }

            totalReadBytes = getFilesSummedSize(inputFiles);
            long fixedLengthInputRecordsSize = totalReadBytes;
            long fixedLengthOutputRecordsSize = 0;
            // Record count is derived from byte size, rounding up so a short last record still
            // counts, e.g. 250 bytes at length 80 gives 4 records. With no known length the raw
            // byte count is used.
            recordsRead =
                initialRecordLength > 0
                    ? (long) Math.ceil((double) fixedLengthInputRecordsSize / initialRecordLength)
                    : fixedLengthInputRecordsSize;
            // SKIPREC is capped at the records read, so the skipped count never exceeds the input.
            if (options.getSkiprec() > recordsRead) {
                recordsSkipped = recordsRead;
            }
            else {
                recordsSkipped = options.getSkiprec();
            }

            // Lengths are re-seeded here because transformInput may have changed recordLength.
            inRecLength[0] = outRecLength[0] = joinRecordLength = this.recordLength;
            useInRecLength = false;

            applyInputStatements(inRecLength, inDCB);
            List<File> resultOutputFiles = new ArrayList<File>();
            // Input record length saved so each output file starts from the same length; later
            // steps overwrite recordLength per output.
            int inrecLen = recordLength;
            int outIdx = 0;
                    // Rebuilt on every call so lengths from an earlier run never leak into this
                    // one.
                    outputRecordLengths = new ConcurrentHashMap<>();

            for(File out : outputFiles){
                // Ignore COMMON SUM output record
                if (isCommonSum) {
                    // With a single XSUM file it is excluded here because getSummedRecords writes
                    // it as a side output.
                    List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
                    if (xsumFiles.size() == 1) {
                        if ((out).compareTo(xsumFiles.get(0)) == 0) continue;
                    }
                }

                // Empty SORTOF outputs that have no OUTFIL statement of their own
                if (hasOutFil && SortUtils.isSORTOF(out,dds)) {
                    String dd = SortUtils.getSORTOFdd(out,dds).toLowerCase();

                    boolean hasOutFilattrb = false;
                    if (!dd.isBlank()) {
                        for (List<String> strlist : dividedByOutFilSysIn) {
                            // The first line of each OUTFIL group holds its FILES list; the id
                            // after SORTOF may be the whole list or any comma-separated entry.
                            if (strlist.get(0).toLowerCase().matches("(.*,)?"+dd.toLowerCase().substring(DSNLabelPrefix.SORTOF.getPrefix().length())+"(,.*)?")) {
                                hasOutFilattrb = true;
                                break;
                            }
                        }
                    }

                    // A SORTOF output no OUTFIL claims is truncated together with its temp file,
                    // so it ends up empty rather than holding sorted data.
                    if (!hasOutFilattrb) {

                        File file = new File(out.getPath());
                        File tempFile = tempOutputFiles.get(out);

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            FileOutputStream tempFos = new FileOutputStream(tempFile);

                            // fos already opened in truncate mode
                            tempFos.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                    // Every output restarts from the input length, since the previous output may
                    // have changed recordLength.
                    recordLength = inrecLen;
                    inRecLength[0] = outRecLength[0] = this.recordLength;

                File outputFile = getCreatedOutputFile(out);
                File tempOutputFile = tempOutputFiles.get(out);
                // NUL and /dev/null outputs are not processed or reported, but outIdx still
                // advances so it stays aligned with outDCBs.
                if (!outputFile.getPath().equalsIgnoreCase("NUL") && !outputFile.getPath().equalsIgnoreCase("/dev/null")) {
                    resultOutputFiles.add(outputFile);
                    // adjusting the output file length in special cases of JCsort
                    String currentJobType = System.getProperty("currentjobtype");
                    if (isJCSJobWithValidPSOrganization(currentJobType, outDCBs, outIdx) && (commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty())) {
                        updateOutputRecordLength = true;
                        outputRecordLength = this.recordLength;
                        outDCBs.get(outIdx).setLrecl(outputRecordLength);
                    }
                    // A fixed PS or GDG output with an explicit LRECL imposes its length on the
                    // records written to it.
                    if (outDCBs != null && outDCBs.size() > outIdx && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getOrganization() != null && (
                            outDCBs.get(outIdx).getOrganization() == DCB.Organization.PS || outDCBs.get(outIdx).getOrganization() == DCB.Organization.GDG) && outDCBs.get(outIdx).isFixed() && outDCBs.get(outIdx).getLrecl() != null && outDCBs.get(outIdx).getLrecl() != outRecLength[0]) {
                        outRecLength[0] = outDCBs.get(outIdx).getLrecl();
                    }

                    // empty input scenario start
                    if(SortUtils.checkIfInputIsEmpty(inputFiles)) {
                        if(copiedOriginalOutputFilesMap != null && copiedOriginalOutputFilesMap.containsKey(outputFile.getPath())) {
                            File originalBackup = copiedOriginalOutputFilesMap.get(outputFile.getPath());
                            if (originalBackup != null && originalBackup.exists()) {
                                boolean isLineSequential = false;
                                if (outDCBs != null && outIdx >= 0 && outIdx < outDCBs.size()) {
                                    DCB outDCB = outDCBs.get(outIdx);
                                    if (outDCB != null) {
                                        isLineSequential = (outDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL);
                                    }
                                }
                                // Restores the saved original content into the output so an empty
                                // run does not wipe it.
                                SortUtils.writeToVariableRecordLengthFile(originalBackup, outputFile, false, isLineSequential);
                                updateOutputRecordLength = true;
                            }
                        }
                        // header trailer logic
                        if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath()) == true) {
                            int lrecl = 0;
                            lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : this.recordLength;
                            // useInRecLength is set false at the start of this method, so this
                            // branch depends on a change made by a method called afterwards.
                            if (useInRecLength) {
                                lrecl = inrecLen;
                            }

                            if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                // OUTFIL OUTREC runs before the header and trailer are added so
                                // they are built around reformatted records.
                                File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, outfilOutrec.get(outputFile.getPath()), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
                                copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                this.recordLength = outRecLength[0] = outputRecordLength;
                            }

                            applyOutfilHeaderTrailer(tempOutputFile, lrecl);
                                isReportWriterLineSeq(outputFile);
                                if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                    // Printer output that keeps carriage control in
                                    // line-sequential form gets one extra byte per record for the
                                    // control character, and its DCB is saved with the longer
                                    // LRECL.
                                    if (isOutputFilePrinter() && !outfilRemoveCC.get(outputFile.getPath()) && isReportWriterLineSeq) {
                                        outputRecordLength = outputRecordLength + 1;
                                        this.recordLength = outputRecordLength;
                                        outDCBs.get(outIdx).setLrecl(outputRecordLength);
                                        outDCBs.get(outIdx).saveDCB();
                                        adjustOutputLSFileToDCB(outIdx, tempOutputFile, outRecLength[0]);
                                    }
                                }
                        }
                        // outrec logic
                            if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                                // With DISP=MOD the existing output is left as is rather than
                                // being reformatted again.
                                if (disposition != Utils.Disp.MOD) {
                                    File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, outputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert, recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
                                    copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                }
                                int outLrecl = getOutLrecl(outIdx);
                                if (outLrecl > 0) {
                                    outputRecordLength = outLrecl;
                                }
                                if (updateOutputRecordLength) {
                                    outRecLength[0] = outputRecordLength;
                                }
                                this.recordLength = outRecLength[0];
                            }

                            // When a step has already fixed the output length, padding or
                            // truncating to the DCB would undo it.
                            if (!updateOutputRecordLength) {
                                adjustOutputFileToDCB(outIdx, tempOutputFile, this.recordLength, false);
                            }

                        Files.copy(tempOutputFiles.get(out).toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if(copiedOriginalOutputFilesMap != null) {
                            // Record count is the temp file size divided by the current record
                            // length; a zero length would raise ArithmeticException.
                            recordCount.put(outputFile.getPath(), getFileSize(tempOutputFile) / this.recordLength);
                            // The new records are appended after the saved original content, then
                            // the merged result replaces the output.
                            appendNewOutputToOriginalContent(tempOutputFile, outputFile);
                            Files.copy(tempOutputFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }

                        outIdx++;
                        continue;
                    }
                    // empty input scenario ends

                    // check whether the report writer output is line sequential
                    if(inDCB!=null) {
                        isReportWriterLineSeq(outputFile);
                    }
                    isOutputWithVariableLength = false;
                    // Line-sequential report output counts as fixed even when the DCB is variable.
                    if ((!isOutputFixed(outputFile, outIdx)) && !isReportWriterLineSeq) {
                        isOutputWithVariableLength = true;
                    }
                    // Applying sum processing
                    if (isCommonSum) {
                        List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
                        // Only one XSUM target can be handled; more ends the run with RC 16.
                        if (xsumFiles.size() > 1) {
                            String error = "Multiple XSUM (" + xsumFiles.size()
                                + ") output records are not currently supported";
                            SortMessagingService.printToSystemOut(error);
                            SortMessagingService.printToSystemErr(error);
                            utilRC = 16;
                            exit(utilRC);
                        }
                        File xsumFilename = xsumFiles.size() > 0 ? xsumFiles.get(0) : null;
                        getSummedRecords(
                            tempOutputFile, xsumFilename, recordLength, commonParsedSumFields,
                            sortFields, signFlag);
                    }

                    // If outrec field is present, manipulate output file
                    if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                        File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert, recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
                        copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                        if (updateOutputRecordLength) {
                            outRecLength[0] = outputRecordLength;
                        }
                        this.recordLength = outRecLength[0];
                    }

                    // Apply the OUTFIL record range
                    adjustOutputFileToRange(outIdx, tempOutputFile, recordLength, outfilRecRange.get(outputFile.getPath()));

                    if (hasOutFil) {
                          outputRecordLength = recordLength;
                          Integer lrecl = null;
                  // LRECL comes from the positional DCB, else the DCB whose dataset name matches
                  // the file name, else a GDG or default DCB.
                  if (outIdx < outDCBs.size()) {
                lrecl = outDCBs.get(outIdx).getLrecl();
                if (lrecl == null) {
                  lrecl =  outDCBs.stream()
                    .filter(
                        d -> d != null &&
                        d.getDatasetName() != null &&
                        d.getDatasetName().equalsIgnoreCase(outputFile.getName())
                    )
                    .findFirst()
                    .orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
                }
                  } else
                      lrecl = outDCBs.stream()
                        .filter(
                            d -> d != null &&
                            d.getDatasetName() != null &&
                            d.getDatasetName().equalsIgnoreCase(outputFile.getName())
                        )
                        .findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
                          if (lrecl == null) {
                        lrecl = recordLength;
                          }
                          handleDividedSysIn(outIdx, recordLength, new int[] {
                            lrecl }, inDCB);
                          boolean adjustOutputSize = false;
                          // Only non-V formats are resized to the LRECL; V output keeps the
                          // computed length.
                          if (outDCBs.get(outIdx) == null || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V) {
                            adjustOutputSize = true;
                          }

                          if (recordLength != lrecl) {
                            if (adjustOutputSize == true)
                                outRecLength[0] = recordLength = lrecl;
                            else
                                outRecLength[0] = recordLength;
                          }
                          // Integer division; a trailing partial record is not counted.
                          recordCount.put(outputFile.getPath(), tempOutputFile.length() / recordLength);
                    } else {

                      // Per-file OMIT and INCLUDE lists fall back to the "" entry, which holds
                      // conditions shared by all outputs. A result of -1 means that filter did not
                      // apply.
                      long omitCount= SortUtils.applyOutfilIncludeOmit(
                        tempOutputFile, recordLength, outfilOmits.getOrDefault(
                        outputFile.getPath(), outfilOmits.get("")),
                        outfilIfTrail.get(outputFile.getPath()), false, charset, loggingOn
                    );

                long includeCount= SortUtils.applyOutfilIncludeOmit(
                    tempOutputFile,
                    recordLength,
                    outfilIncludes.getOrDefault(
                        outputFile.getPath(),
                        outfilIncludes.get("")
                    ),
                    outfilIfTrail.get(outputFile.getPath()),
                    true,
                    charset,
                    loggingOn
                );
            // The include count takes priority over the omit count; 0 when neither filter applied.
            recordCount.put(outputFile.getPath(), (includeCount > -1) ? includeCount : (omitCount > -1) ? omitCount : 0);
                if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, outfilOutrec.get(outputFile.getPath()), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
                                copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                this.recordLength = outRecLength[0];
                            }
                          // SORTOF files are cleared here after filtering, so the plain SORTOUT
                          // path leaves them empty.
                          if (SortUtils.isSORTOF(outputFile,dds)){
                            File file = new File(tempOutputFile.getPath());
                            try {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                          }

                    }
                    if (!updateOutputRecordLength) {
                        if (updateJoinRecordLength) {
                            // Join output is padded to the join record length instead of the
                            // current one.
                            adjustOutputFileToDCB(outIdx, tempOutputFile, joinRecordLength, true);
                        } else {
                            adjustOutputFileToDCB(outIdx, tempOutputFile, this.recordLength, true);
                        }
                    }
                    if (getOutLrecl(outIdx) != 0) {
                        if (recordLength != getOutLrecl(outIdx)) {
                            // FBA report output keeps its computed length because the
                            // carriage-control byte already accounts for the LRECL difference.
                            if (!isReportFormatFBA(outIdx)) {
                                if (!updateOutputRecordLength) {
                                    outRecLength[0] = this.recordLength = getOutLrecl(outIdx);
                                }
                            }
                        }
                    }

                    // Summed before the variable-length conversion, so the final record count
                    // reflects fixed-length records.
                    fixedLengthOutputRecordsSize += getFileSize(tempOutputFile);

                    if (isOutputWithVariableLength || (isReportWriterLineSeq && !isLineSeqReport(outputFile))) {
                      transformOutput(tempOutputFile, outIdx, inDCB);
                     }
                    long fileSize = getFileSize(tempOutputFile);

                    totalWrittenBytes += fileSize;
                    // NULLOFL RC handling
                    if (fileSize == 0 && (outfilNULLOFL != null && !outfilNULLOFL.isEmpty())) {
                        Integer returnCode = outfilNULLOFL.get(outputFile.getPath());
                        if (returnCode != null && returnCode > 0) {
                            if (returnCode == 4) {
                                SortMessagingService.printToSystemErr("SORTOUT/OUTFIL DATA SET CONTAINS NO DATA RECORDS");
                            } else if (returnCode == 16) {
                                SortMessagingService.printToSystemOut("SORTOUT/OUTFIL DATA SET CONTAINS NO DATA RECORDS");
                            }
                            if (returnCode > utilRC)
                            utilRC = returnCode;
                            if (returnCode == 16)
                                exit(utilRC);
                        }
                    }
                    // NOTMTOFL RC handling
                    if (fileSize > 0 && (outfilNOTMTOFL != null && !outfilNOTMTOFL.isEmpty())) {
                        Integer returnCode = outfilNOTMTOFL.get(outputFile.getPath());
                        if (returnCode != null && returnCode > 0) {
                            if (returnCode == 4) {
                                SortMessagingService.printToSystemErr("SORTOUT/OUTFIL DATA SET CONTAINS DATA RECORDS");
                            } else if (returnCode == 16) {
                                SortMessagingService.printToSystemOut("SORTOUT/OUTFIL DATA SET CONTAINS DATA RECORDS");
                            }
                            if (returnCode > utilRC)
                            utilRC = returnCode;
                            if (returnCode == 16)
                                exit(utilRC);
                        }
                    }
                    // End of RC handling
                    if (copiedOriginalOutputFilesMap != null && copiedOriginalOutputFilesMap.containsKey(outputFile.getPath())) {
                        appendNewOutputToOriginalContent(tempOutputFile, outputFile);
                    }
                    // Collect actual output record length (this is known only after processing is finished)
                    // We collect it for all output DCBs once this information is available
                    if (outIdx < outDCBs.size() && this.recordLength > 0) {
                        DCB currentDCB = outDCBs.get(outIdx);
                        if (currentDCB != null) { // Collect record length for all DCBs (keyed by reference)
                            // Keyed by DCB reference, so equal but distinct DCB objects each get
                            // their own entry.
                            outputRecordLengths.put(currentDCB, this.recordLength);
                        }
                    }
                    // The temp file is the working copy; only here does its final content reach
                    // the real output path.
                    Files.copy(tempOutputFiles.get(out).toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    outIdx++;
                } else
                  outIdx++;
            }

            // Replaced by the processed list, which excludes NUL, /dev/null and the skipped XSUM
            // output.
            outputFiles = resultOutputFiles;
      // Uses the last output's record length for the combined size of all outputs.
      recordsOutput =
                recordLength > 0
                    ? fixedLengthOutputRecordsSize / recordLength
                    : fixedLengthOutputRecordsSize;
      outputRecordLength = recordLength;
        } catch (IOException | IllegalArgumentException | SumOverflowException e) {
            SortMessagingService.printToSystemOut(e.getMessage());
            SortMessagingService.printToSystemErr(e.getMessage());
            utilRC = 16;
            exit(utilRC);
        }
        SortMessagingService.printToSystemOut(
              "Finish sorting");

        return this;
    }
    // ---- members moved from HSORT.3.java ----

    /**
     * Sums the records that are equal on the sort fields into one record.
     * With XSUM the records dropped by the summing are written to the xsum file.
     */
	public List<byte[]> getSummedRecords(File outputFile, File xsumOutputFile, int recordLength, List<String> parsedSumFields, 
			                             List<SortField> sortFieldSpecs, SignFlag signFlag) throws IOException 
    {
        // Lines 90-106 reduce parsedSumFields to the field list only. A single entry means no
        // summing. A trailing "XSUM" is dropped and turns on writing of the dropped duplicates. A
        // lone "FIELDS=NONE" is dropped and keeps one record per key without summing.
        SortMessagingService.printToSystemOut("Perform SUM");
        List<byte[]> summedResult = new ArrayList<>();
        boolean firstBatchWritten = false;
        // Summed records are flushed to the output file every 10000 groups so that memory stays
        // bounded on large inputs.
        int batchSize = 10000;
        
        boolean isSumFieldNone = false;

        boolean isSumXsum = false;
        if (parsedSumFields == null || parsedSumFields.size() == 1)
        {
            isSumFieldNone = true;
        }

        String lastField = parsedSumFields.get(parsedSumFields.size() -1);
        if (parsedSumFields.size() > 1 && lastField.equals("XSUM"))
        {
            isSumXsum = true;
            parsedSumFields = parsedSumFields.subList(0,parsedSumFields.size() -1);
        }

        lastField = parsedSumFields.get(parsedSumFields.size() -1);
        if ((parsedSumFields.size() == 1) && lastField.equals("FIELDS=NONE"))
        {
        	isSumFieldNone = true;
            parsedSumFields = parsedSumFields.subList(0,parsedSumFields.size() -1);
        }

        List<SumExpression> sumExpressions = SortUtils.getSumExpressions(parsedSumFields);

        // read from a copy, the output file is rewritten with the summed records
        Path tempPath = Paths.get(HSORT.getSorterTempDir());
    	// The output is read from this copy because the same output file is rewritten with the
    	// summed records while they are read.
    	File tempOutputFile = Files.createTempFile(tempPath,"SORT.SUM.", "").toFile();
        Files.copy(outputFile.toPath(), tempOutputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        
        OutputStream xsumStream = null;
        
        try(InputStream inputStream = new FileInputStream(tempOutputFile))
        {
        	xsumStream = ((xsumOutputFile != null) ? new FileOutputStream(xsumOutputFile) : null);

            byte[] currentRecord = new byte[recordLength];

            int read = inputStream.read(currentRecord);

            // With an empty input the method returns before any write, so the output file is left
            // as it was.
            if (read == -1)
            {
                return summedResult;
            }
            
            // This is a copy, not a reference, because currentRecord is reused as the read buffer
            // for every following record.
            byte[] firstRecord    = Arrays.copyOf(currentRecord, recordLength);
            BigDecimal[] currentSumByFields = null;
            // With a trailing FORMAT entry each field takes two entries, otherwise three. For
            // example, 6 entries give 3 sums with FORMAT last and 2 sums without it.
            if ((parsedSumFields == null) || (parsedSumFields.size() == 0))
            {
            	currentSumByFields = new BigDecimal[0];
            }
            else if (parsedSumFields.get(parsedSumFields.size() - 1).startsWith("FORMAT")) 
            {
				currentSumByFields = new BigDecimal[parsedSumFields.size() / 2];
			} 
            else
            {
				currentSumByFields = new BigDecimal[parsedSumFields.size() / 3];
			}
            
            // This stays true until the first duplicate of the current key has been added. The
            // first record's own values are then loaded into the sums only once per group.
            boolean doInitialSum = true;

            while (inputStream.read(currentRecord) != -1)
            {
            	// Records are expected to arrive sorted on the sort fields, so equal keys are
            	// adjacent and a key change closes the group.
            	boolean breakDetected = !SortUtils.areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs);
                if (!breakDetected)
                {
                	if (!isSumFieldNone)
                	{
                		if(doInitialSum) { SortUtils.setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag); }
                		// A true result closes the group even though the keys are equal, and the
                		// current record then starts a new group.
                		breakDetected = SortUtils.addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions, signFlag);
                	}
                	
                	// Under XSUM every record merged into the group is written to the xsum file
                	// instead of the output.
                	if(isSumXsum && xsumStream != null) { xsumStream.write(currentRecord); }

                    doInitialSum = false;
                }

                //on a break, update the first record with the sums and keep it
                if (breakDetected)
                {
                	// A group with no duplicates is kept unchanged, because its sums were never
                	// loaded.
                	if (!doInitialSum) SortUtils.updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    summedResult.add(firstRecord);
                    // The first full batch replaces the output file's contents and later batches
                    // are appended, so the old contents never mix with summed records.
                    if (summedResult.size() % batchSize == 0) {
                        if (firstBatchWritten) {
                            appendToOutputFile(summedResult, outputFile);
                        } else {
                            copyToOutputFile(summedResult, outputFile);
                            firstBatchWritten = true;
                        }
                        summedResult.clear(); // Clear the list for the next batch
                    }

                    // Reset First record and sum fields breaks for next round.
                    firstRecord = Arrays.copyOf(currentRecord, recordLength);
                    doInitialSum = true;
                }
            }

            // Add the record of the last group
            if (!doInitialSum) SortUtils.updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
            // The last group is never closed inside the loop, because no following record triggers
            // a break.
            summedResult.add(firstRecord);
            if (summedResult.size() % batchSize == 0) {
                if (firstBatchWritten) {
                    appendToOutputFile(summedResult, outputFile);
                } else {
                    copyToOutputFile(summedResult, outputFile);
                    firstBatchWritten = true;
                }
                summedResult.clear(); // Clear the list for the next batch
            }

        } catch (IOException e)
        {
            SortMessagingService.printToSystemErr("IO Exception XSUM file : " + e.getMessage());
            // A read or write failure ends the job with return code 16.
            exit(16);
        }
        finally 
        {
            if (xsumStream != null) {
                xsumStream.flush();
                xsumStream.close();
            }
        }

        // Write any remaining summed results
        if (firstBatchWritten) {
            appendToOutputFile(summedResult, outputFile);
        } else {
            copyToOutputFile(summedResult, outputFile);
            firstBatchWritten = true;
        }

        return summedResult;
    }

    /**
     * Pads or truncates each line of a line sequential output file to the LRECL of the output's DCB.
     * 
     * @param outIdx index of the output
     * @param outputFile the line sequential output file
     * @param oldRecordLength record length before the adjustment
     * @throws IOException
     */
	private void adjustOutputLSFileToDCB(int outIdx, File outputFile, int oldRecordLength) throws IOException 
	{
		int outLrecl = getOutLrecl(outIdx);

		// An LRECL of 0 means the DCB gives no length, so the file is left untouched.
		if (oldRecordLength != outLrecl && outLrecl!=0) 
		{
			SortMessagingService.printToSystemOut("Perform Output DCB sizing for Line Sequential File");
			DecimalFormat formatter = new DecimalFormat("#,###");

			long bytesStreamed = 0;

			File tempOutputFile = new File(getTempDir() + File.separator + "JOB" + jobId.toString() + "ToDCBfile");

			try (BufferedReader reader = new BufferedReader(new FileReader(outputFile));
					OutputStream tempOutputStream = new FileOutputStream(tempOutputFile, false))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					byte[] currentRecord = line.getBytes();
					// Each line becomes exactly outLrecl bytes. Shorter lines are padded by
					// fillArrayWithSpacesOrNull and longer lines are cut. For example, a 90-byte
					// line with LRECL 80 keeps its first 80 bytes.
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);

					int copyLength = Math.min(outLrecl, currentRecord.length);
					System.arraycopy(currentRecord, 0, adjustedRecord, 0, copyLength);

					tempOutputStream.write(adjustedRecord);

					// line sequential output needs a line separator after each record
					tempOutputStream.write(System.lineSeparator().getBytes());

					bytesStreamed += adjustedRecord.length + System.lineSeparator().length();

					tempOutputStream.flush();
				}
			} catch (Exception e) 
			{
				SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " + e.getMessage());
				throw e;
			} finally 
			{
				// the output now has the record length of the DCB
				recordLength = outLrecl;
				recordsOutput = (bytesStreamed / outLrecl);
			}

			try 
			{
				// The rewritten records replace the original file only after the temp file is
				// fully written.
				outputFile.delete();
				FileUtils.copyFile(tempOutputFile, outputFile);
				tempOutputFile.delete();
			} catch (Exception e) 
			{
				SortMessagingService.printToSystemErr("Exception Error creating file " + outputFile.getName() + "\n" + e.getMessage());
			}
			
			SortMessagingService.printToSystemOut("Total of " + formatter.format(recordsOutput) + " records streamed");
			SortMessagingService.printOutrecLength(outLrecl);
		}
	}
	
	private boolean isJCSJobWithValidPSOrganization(String jobType, List<DCB> dcbs, int index) {
		return "JCS".equals(jobType) && dcbs != null && index < dcbs.size()
				&& dcbs.get(index) != null && DCB.Organization.PS == dcbs.get(index).getOrganization();
	}

	/**
	 * inRecLength is a one-element array that getInputFilesAfterInrec and
	 * copyToOutputWithOperations update with the record length they produce. The steps run in a
	 * fixed order: DB input, JOINKEYS, SKIPREC, INCLUDE/OMIT, then NREC, STOPAFT and INREC. Each
	 * step works on the files the previous step produced.
	 */
	private void applyInputStatements(int[] inRecLength, DCB inDCB) throws IOException 
	{
		// Add the records read from the database
		List<File> inputFilesWithDBData = getInputFromDB(inputFiles, inRecLength);

		// Process JOINKEYS if they are specified
		List<File> inputFilesAfterJoinkeys = applyJoin(inputFilesWithDBData, inRecLength);

		// process SKIPREC if necessary
		List<File> inputFilesAfterSkiprec = SortUtils.getInputFilesAfterSkiprec(inputFilesAfterJoinkeys, recordLength, options.getSkiprec(), charset, loggingOn);
		
		// Apply the common INCLUDE/OMIT conditions
		List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFilesAfterSkiprec, recordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);

		// NREC only applies when sorting. In copy mode it is skipped.
		if (!sortFields.isEmpty()) {

			// process NREC if necessary
			List<File> inputFilesAfterNrecs = SortUtils.getInputFilesAfterNrecs(inputFilesAfterIncludeOmit, recordLength, options.getNrecs(), charset, loggingOn);

			// process STOPAFT if necessary
			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterNrecs, recordLength, options.getStopaft(), charset, loggingOn);
            
            // apply INREC
			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn, isInputWithVariableLength);
		
	        //take the record length after INREC
	        if (recordLength != inRecLength[0]) useInRecLength = true;
	        // Every later step works with the length after INREC, not the input length.
	        recordLength = inRecLength[0];
	        
	        // Determine if collation keys should be used
	        long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + 0.5));
	        // The estimate scales the data size by the input count plus one half. For example, 100
	        // MB over 2 inputs gives 250 MB, and this figure decides whether collation keys are
	        // built.
	        boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);

	        //populate the collation Key Data in memory when needed
	        populateCollationKeys(collationKeysUsed, inputFilesAfterInrec);

			// comparators for the sort fields
			comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);
			
			// dup specification on sort fields
			List<File> inputFilesAfterDupKeys = applyDupKeys(inputFilesAfterInrec, collationKeysUsed);
			
			List<String> outFilFilesList = new ArrayList<>();
			// Only SORTOUT and the SORTOF ddnames named by OUTFIL statements receive sorted data.
			// Other outputs are skipped in the loop below.
			if (dds.containsKey("sortout")) {
				outFilFilesList.add(dds.get("sortout"));
			}
			
			if (hasOutFil) {
				for(List<String> outfiles : dividedByOutFilSysIn) {
					String filesForSysin = outfiles.get(0).toLowerCase();
					// An OUTFIL file list such as "01,02" maps to the ddnames sortof01 and
					// sortof02.
					if (filesForSysin.indexOf(",") != -1) {
						String[] splits = filesForSysin.split(",");
						for (String split : splits) {
							String sortoffile = dds.get("sortof" + split);
							if (sortoffile != null) outFilFilesList.add(sortoffile);
						}
					} else {
						String sortoffile = dds.get("sortof" + filesForSysin.trim());
						if (sortoffile != null) outFilFilesList.add(sortoffile);
					}
				}
			}
			
			for (File out : outputFiles) {
				
				if (!outFilFilesList.contains(out.getPath())) {
					continue;
				}
				
				File outputFile = getCreatedOutputFile(out);
				File tempOutputFile = tempOutputFiles.get(out);

				//deal with NUL
    			if (outputFile.getPath().equalsIgnoreCase("NUL") ||
    				outputFile.getPath().equalsIgnoreCase("/dev/null")) {
    				continue;
    			}

        		SortMessagingService.printToSystemOut("Perform actual sort");

        		if (EBPConfig.getEBCDICCodepage() == Codepage.ASCII) {
					SortMessagingService.printToSystemOut("SORT ORDER ASCII");
        		}
        		
        		// sort once, later outputs get a copy of the first sorted output
        		if (initialOutputFile == null) {
        			invokeBigSorter(inputFilesAfterDupKeys, tempOutputFile);
        			initialOutputFile = tempOutputFile;
        		} else {
            		FileUtils.copyFile(initialOutputFile, tempOutputFile);
        		}
				
	            // The record count is derived from the file size, for example 8000 bytes / 80 =
	            // 100 records.
	            SortMessagingService.logWrittingRecordsToFile((tempOutputFile.length() / recordLength), tempOutputFile.getName(), true);
			}

		} else { //No sort fields: copy the inputs to the outputs

			// process STOPAFT if necessary
			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterIncludeOmit, recordLength, options.getStopaft(), charset, loggingOn);

			// apply INREC
			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn, isInputWithVariableLength);

            // The output record length is only replaced when INREC changed the length.
            if (recordLength != inRecLength[0]) {
                outputRecordLength = inRecLength[0];
            }

            recordLength = inRecLength[0];
            
            for (File out : outputFiles) 
    		{			
				File outputFile = getCreatedOutputFile(out);
				File tempOutputFile = tempOutputFiles.get(out);

				//deal with NUL
    			if (outputFile.getPath().equalsIgnoreCase("NUL") ||
    				outputFile.getPath().equalsIgnoreCase("/dev/null")) {
    				continue;
    			}

    			// SYNC protocol input is copied in RDW format. Otherwise fixed-length records are
    			// copied, with the output length taken from inRecLength afterwards.
    			if (inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
					copyToOutputInRDWFormatWithOperations(inputFilesAfterInrec, tempOutputFile);
				} else {
					copyToOutputWithOperations(inputFilesAfterInrec, tempOutputFile, recordLength, 
							outputRecordLength, inRecLength, isCommonInclude, null, false);
					
					//take the resulting record length of the output
					recordLength = inRecLength[0];
				}
			}
		}
	}
    // ---- members moved from HSORT.4.java ----
    /*
     * HSORT implementation: translates the IBM mainframe's JCL SORT/MERGE/COPY utility.
     */

  /**
   * Splits the inputs into files holding an SQL query, which are run and replaced by temp files of
   * fixed records, and plain data files, which pass through unchanged. Returns the plain files
   * followed by one temp file per query file, in input order. inRecLength[0] receives the record
   * length that was derived.
   */
  private List<File> getInputFromDB(List<File> files, int[] inRecLength) throws IOException {
    List<File> allInputFiles = new ArrayList<>();
    List<File> inputFilesWithDBData = new ArrayList<>();

    for (File inputFile : files) {
      if (SortUtils.isSORTDBIN(inputFile, dds)) {
        inputFilesWithDBData.add(inputFile);
      } else {
        allInputFiles.add(inputFile);
      }
    }

    if (!inputFilesWithDBData.isEmpty()) {
      String query = "";
      List<Connection> connList = new ArrayList<>(1);
      utilRC = setDbConnection(connList);
      if (utilRC > 0) {
        SortMessagingService.printToSystemErr("Unable to retrieve database connection");
        exit(16);
      }

      Connection conn = connList.get(0);
      if (conn == null) {
        SortMessagingService.printToSystemErr("Connection is null");
        exit(16);
      }
      try {
        String dbDriverName = conn.getMetaData().getDriverName();
        boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");

        for (File inputFileWithDBData : inputFilesWithDBData) {
          // A query spread over several lines is treated as card images, so only the first 72
          // columns of each line are kept. A single-line query is never cut, however long it is.
          boolean isMultiLine = Files.lines(inputFileWithDBData.toPath()).count() > 1;
          query = "";

          try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileWithDBData), charset))) {
            String queryLine = reader.readLine();
            while (queryLine != null) {
              if (queryLine.length() > 72 && isMultiLine) {
                queryLine = queryLine.substring(0, 72);
              }
              query += queryLine + "\n";
              queryLine = reader.readLine();
            }
          } catch (Exception exc) {
            String message = new StringBuilder().append("Cannot process the input file ").append(inputFileWithDBData.getName()).append(System.lineSeparator()).append(" Reason: ").append(exc.getMessage()).toString();
            SortMessagingService.printToSystemErr(message);
            exit(16);
          }
          if (isPostgres) {
            query = SortUtils.preparePostgresSqlStatement(query);
          }
          List<byte[]> recordList = new ArrayList<>();
          Path tempPath = Paths.get(getSorterTempDir());
          File tempInputFile = Files.createTempFile(tempPath, "SORT.DB.INPUT.", "").toFile();
          PreparedStatement ps = conn.prepareStatement(query);
          ResultSet rs = ps.executeQuery();
          ResultSetMetaData metaData = rs.getMetaData();
          int columnCount = metaData.getColumnCount();
          int outLrecl = isOutLreclSet();
          while (rs.next()) {
            List<Byte> record = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
              InputStream is = rs.getBinaryStream(i);
              if (is != null) {
                byte[] columnData = is.readAllBytes();
                if (isPostgres) {
                  if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                    // A Postgres timestamp can come back with fewer fraction digits than the
                    // 26-character pattern needs. Padding with '0' characters turns "2020-01-02
                    // 03:04:05.1" into "2020-01-02 03:04:05.100000", so the parse does not fail.
                    if (columnData.length < 26) {
                      byte[] paddedColumnData = new byte[26];
                      Arrays.fill(paddedColumnData, (byte) 0x30);
                      System.arraycopy(columnData, 0, paddedColumnData, 0, columnData.length);
                      columnData = paddedColumnData;
                    }
                    String postgresTimestamp = new String(columnData);
                    LocalDateTime dateTime = LocalDateTime.parse(postgresTimestamp, POSTGRES_TIMESTAMP_FORMATTER);
                    // Rewrites the value in the DB2 layout, for example "2020-01-02
                    // 03:04:05.100000" becomes "2020-01-02-03.04.05.100000".
                    columnData = dateTime.format(DB2_TIMESTAMP_FORMATTER).getBytes();
                  } else if (metaData.getColumnType(i) == Types.VARCHAR) {
                    // Puts the two-byte text length in front of the text.
                    byte[] varcharField = new byte[columnData.length + 2];
                    varcharField[0] = (byte) (columnData.length >> 8);
                    varcharField[1] = (byte) columnData.length;
                    System.arraycopy(columnData, 0, varcharField, 2, columnData.length);
                    columnData = varcharField;
                  } else if (metaData.getColumnType(i) == Types.SMALLINT) {
                    // The value is stored as two bytes, high byte first.
                    int value = Integer.parseInt(new String(columnData, charset));
                    byte[] smallIntField = new byte[2];
                    smallIntField[0] = (byte) (value >> 8);
                    smallIntField[1] = (byte) value;
                    columnData = smallIntField;
                  } else if (metaData.getColumnType(i) == Types.DATE) {
                    String postgresDate = new String(columnData);
                    LocalDate date = LocalDate.parse(postgresDate, POSTGRES_DATE_FORMATTER);
                    // Turns "2020-01-02" into "01/02/2020".
                    columnData = date.format(DB2_DATE_FORMATTER).getBytes();
                  }
                  // A nullable column that has a value gets one trailing 0x00 indicator byte,
                  // which makes it one byte longer than its data.
                  if (metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
                    byte[] nullableField = new byte[columnData.length + 1];
                    SortUtils.fillArrayWithSpacesOrNull(nullableField);
                    System.arraycopy(columnData, 0, nullableField, 0, columnData.length);
                    nullableField[nullableField.length - 1] = (byte) 0x00;
                    columnData = nullableField;
                  }
                }
                record.addAll(SortUtils.toByteList(columnData));
              } else if (isPostgres && metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
                byte[] nullField;
                if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                  nullField = new byte[27];
                } else if (metaData.getColumnType(i) == Types.DATE) {
                  nullField = new byte[11];
                } else {
                  nullField = new byte[metaData.getColumnDisplaySize(i) + 1];
                }
                Arrays.fill(nullField, (byte) 0x0);
                nullField[nullField.length - 1] = (byte) 0x3F;
                record.addAll(SortUtils.toByteList(nullField));
              }
            }

            // When an output LRECL is configured, every row is padded or cut to that length. The
            // input, record and initial lengths are all set to match it.
            outputRecordLength = outLrecl;
            if (outputRecordLength != -1) {
              initialRecordLength = outputRecordLength;
              inRecLength[0] = outputRecordLength;
              recordLength = outputRecordLength;
              byte[] adjustedRecord = new byte[outputRecordLength];
              SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
              int copyLength = Math.min(outputRecordLength, record.size());
              System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);
              recordList.add(adjustedRecord);
            } else {
              // With no configured LRECL, the longest row so far sets the lengths; the shorter rows
              // are padded to it below. Output DCBs with no LRECL, or a shorter one taken from an
              // earlier row, become fixed blocked at that length.
              recordList.add(SortUtils.toPrimitiveByteArray(record));
              outputRecordLength = recordList.size() == 1 ? record.size() : Math.max(recordLength, record.size());
              initialRecordLength = recordLength = inRecLength[0] = outputRecordLength;
              updateOutputRecordLength = true;
              if (outDCBs != null) {
                for (DCB outDCB : outDCBs) {
                  if (outDCB != null) {
                    if (outDCB != null && (outDCB.getLrecl() == null || outDCB.getLrecl() < outputRecordLength)) {
                      outDCB.setRecordFormat(DCB.RecordFormat.FB);
                      outDCB.setOrientation(DCB.Orientation.NONINDEXED);
                      outDCB.setLrecl(outputRecordLength);
                    }
                  }
                }
              }
            }
          }

          for (int r = 0; r < recordList.size(); r++) {
            if (recordList.get(r).length < recordLength) {
              byte[] paddedRecord = new byte[recordLength];
              SortUtils.fillArrayWithSpacesOrNull(paddedRecord);
              System.arraycopy(recordList.get(r), 0, paddedRecord, 0, recordList.get(r).length);
              recordList.set(r, paddedRecord);
            }
          }
          copyToOutputFile(recordList, tempInputFile);
          allInputFiles.add(tempInputFile);
        }
        inputFiles = allInputFiles;
        totalReadBytes = getFilesSummedSize(inputFiles);
        // Counts records by rounding the byte total up over the record length. For example, 250
        // bytes at length 80 gives 4 records. With no record length, the byte count is used as the
        // record count.
        recordsRead = initialRecordLength > 0 ? (long) Math.ceil((double) totalReadBytes / initialRecordLength) : totalReadBytes;
        if (inputFilesWithDBData.size() > 0) {
        }
      } catch (SQLException exc) {
        String message = new StringBuilder().append("Failed to execute query: ").append(query).append(System.lineSeparator()).append(" Reason: ").append(exc.getMessage()).toString();
        SortMessagingService.printToSystemErr(message);
        exit(16);
      }
    }
    return allInputFiles;
  }

  /**
   * Checks that the input and output sizes are whole multiples of their record lengths, exits with
   * 16 on a mismatch, and then logs the counts. VSAM data skips all of this.
   */
  public HSORT printStatistics() {

    if (!isAnyVSAM()) {
      SortMessagingService.printToSystemOut("Printing statistics..");
      String currentJobType = System.getProperty("currentjobtype");
      if (!disableInputFileSizeCheck() && !isPDS && !isInputWithVariableLength && initialRecordLength > 0 && !isInputRecordLengthCorrect() && !"JCS".equals(currentJobType)) {
        SortMessagingService.printToSystemErr("Input has a size that doesn't match the record length!");
        utilRC = 16;
      }

      // With OUTFIL, the expected record size is the sum of the output LRECLs of all OUTFIL
      // groups.
      int totRecLength = outputRecordLength;
      if (hasOutFil) {
        totRecLength = 0;
        for (int i = 0; i < dividedByOutFilSysIn.size(); i++) {
          totRecLength += getOutLrecl(i);
        }
      }
      if (!isOutputWithVariableLength) {
        if (outputFiles.size() >= 1) {
          boolean abort = false;
          for (int i = 0; i < outputFiles.size(); i++) {
            int outLrecl = -1;
            Integer lrecl = getOutLrecl(outputFiles.get(i));
            if (lrecl != null) {
              outLrecl = lrecl;
            }

            boolean isReportWriter = isReportWriter(outputFiles.get(i), outLrecl);

            // An output file is flagged only when it is non-empty, has a known LRECL, is not
            // report-writer output, and its size is not a multiple of that LRECL. If written
            // report bytes were recorded for the file, that recorded count is tested in place of
            // the file size.
            if (!isReportWriter && !isReportWriterLineSeq && getFileSize(outputFiles.get(i)) != 0 && outLrecl > 0 && getFileSize(outputFiles.get(i)) % outLrecl != 0) {
              if ((outputReportFileWrittenBytes != null) && (outputReportFileWrittenBytes.containsKey(outputFiles.get(i).getPath()))) {
                if (outLrecl > 0 && outputReportFileWrittenBytes.get(outputFiles.get(i).getPath()) % outLrecl != 0) {
                  SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName() + " has a size that doesn't match the record length!");
                  abort = true;
                }
              } else {
                SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName() + " has a size that doesn't match the record length!");
                abort = true;
              }
            }
          }
          if (abort) {
            utilRC = 16;
          }
        } else {
          if (totRecLength > 0 && totalWrittenBytes % totRecLength != 0) {
            SortMessagingService.printToSystemErr("Output has a size that doesn't match the record length!");
            utilRC = 16;
          }
        }
      }
      if (utilRC == 16) {
        exit(utilRC);
      }
      if (recordsOutput == 0) {
        // Only derived when nothing was counted during writing. For example, 800 written bytes
        // with a record length of 80 gives 10 records.
        recordsOutput = (totRecLength > 0) ? totalWrittenBytes / totRecLength : totalWrittenBytes;
      }
      logStatistics();
    }
    return this;
  }

  /**
   * Files whose names match the .SORTOFxx.txt pattern are always fixed. Otherwise the DCB at the
   * same index decides, and a null DCB counts as fixed unless the output is PUNCH. After that, the
   * first DCB whose dataset name, or last qualifier of a GDG name, matches the file name decides.
   */
  private boolean isOutputFixed(File outputFile, int outIdx) {
    if (outputFile.getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
      return true;
    }
    if (outDCBs.size() > outIdx && (outDCBs == null || outDCBs.size() <= outIdx || outDCBs.get(outIdx) == null || outDCBs.get(outIdx).isFixed()) && !isOutputPUNCH) {
      return true;
    }
    if (outDCBs != null) {
      for (DCB outDCB : outDCBs) {
        if (outDCB != null && outDCB.getDatasetName() != null) {
          if (outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
            return outDCB.isFixed();
          } else {
            DCB gdgDcb = getGDGDCB(outputFile, outDCB);
            if (gdgDcb != null) {
              return gdgDcb.isFixed();
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Falls back to a DCB with LRECL 80 when no GDG name matches the file.
   */
  private DCB getGDGDCBOrDefault(File file) {
    for (DCB outDCB : outDCBs) {
      if (outDCB.getDatasetName() != null) {
        DCB dcb = getGDGDCB(file, outDCB);
        if (dcb != null) {
          return dcb;
        }
      }
    }
    DCB dcb = new DCB();
    dcb.setLrecl(80);
    return dcb;
  }

  /**
   * Matches only when the dataset name has at least two qualifiers and its last qualifier equals
   * the file name, ignoring case. For example, "A.B.FILE1" matches a file named "file1".
   */
  private DCB getGDGDCB(File file, DCB dcb) {
    String[] gdgNames = dcb.getDatasetName().split("\\.");
    if (gdgNames.length > 1) {
      String gdgName = gdgNames[gdgNames.length - 1];
      if (gdgName.equalsIgnoreCase(file.getName())) {
        return dcb;
      }
    }
    return null;
  }

  /**
   * The caller must make sure initialRecordLength is non-zero. True when the total is a multiple
   * of it. Otherwise the answer is true only if some input file has a DCB with an LRECL, and every
   * such fixed-format file found is a multiple of its own LRECL.
   */
  public boolean isInputRecordLengthCorrect() {
    boolean retVal = false;
    if ((totalReadBytes % (initialRecordLength)) == 0) {
      return true;
    } else if (inDCBList != null) {
      if (inDCBList.size() > 0) {
        for (DCB inDCB : inDCBList) {
          if (inDCB != null && inDCB.getLrecl() != null) {
            for (File inputFile : inputFiles) {
              File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));
              if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                long inputLength = getFileSize(inputFile);

                boolean isFixed = inDCB.getRecordFormat() == DCB.RecordFormat.F
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FA
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FB
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FBA
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FBS
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FS;
                if (isFixed) {
                  if (inputLength % inDCB.getLrecl() != 0) {
                    return false;
                  }
                }
                retVal = true;
                break;
              }
            }
          }
        }
      }
    }
    return retVal;
  }

  public HSORT printSymnout(final List<String> symbolTable) {
    if (symnoutFiles != null && symnoutFiles.size() > 0) {
      for (File symnoutFile : symnoutFiles) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(symnoutFile)))) {
          writer.write("------- ORIGINAL STATEMENTS FROM SYMNAMES -------\n");
          for (String symbol : symbolTable) {
            writer.write(symbol + "\n");
          }
          writer.write("\n------------------ SYMBOL TABLE -----------------\n");
          for (String symbol : symbolTable) {
            // The table lists only the first word of each line, and skips blank lines and lines
            // that start with '*'.
            if (!symbol.trim().isEmpty() && !symbol.trim().startsWith("*")) {
              writer.write(symbol.split("\\s+")[0] + "\n");
            }
          }
          writer.close();
        } catch (Exception e) {
          Utils.log(true, "HCI001E", new Object[]{"Could not get the SYMNOUT file."});
        }
      }
    }
    return this;
  }
    // ---- members moved from HSORT.5.java ----
    /*
     * Applies OUTFIL report formatting (HEADER1/2/3, TRAILER1/2/3, SECTIONS, LINES, NODETAIL,
     * REMOVECC) to an already sorted temporary output file, keyed by output file path.
     */

    /**
     * Applies the output file header and trailer to the output file.
     *
     * @param  tempOutputFile  Temporary output file
     * @param  inputRecordLength  Input record length
     */
    public int applyOutfilHeaderTrailer(File tempOutputFile, Integer inputRecordLength) throws IOException {

        // The temporary file is mapped to its real output file. If there is no mapping, or no
        // header/trailer was requested for that path, nothing is rewritten and the input record
        // length is returned unchanged.
        File outputFile = getActualOutputFile(tempOutputFile);

        // A missing entry in applyHeaderTrailer counts the same as false.
        if (outputFile != null && applyHeaderTrailer.get(outputFile.getPath()) != null
            && applyHeaderTrailer.get(outputFile.getPath())) {

            String outputFilePath = outputFile.getPath();

            boolean isReportWriter = isReportWriter(outputFile, inputRecordLength);

            if (isReportWriter) {
                // check if it is LINE SEQ org
                isReportWriterLineSeq(outputFile);
            }

            // A report needs a RECFM of FBA or FB, report-writer output, or REMOVECC. Any other
            // format ends the run with return code 16.
            if (!reportFormatMatches(outputFile, DCB.RecordFormat.FBA) && !reportFormatMatches(outputFile,
                DCB.RecordFormat.FB) && !isReportWriter && !outfilRemoveCC.get(outputFilePath)) {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{outputFile.getName()
                    + " CANNOT BE USED FOR A REPORT - RECFM WITHOUT 'A' SPECIFIED, OR VSAM DATA SET"});
                exit(utilRC);
            }

            // Report-writer output that is neither FBA nor FA, and plain FB output, carry no ANSI
            // control byte. Control characters are dropped for them unless the file name ends in
            // ".SORTOUT.txt".
            if ((isReportWriter && !reportFormatMatches(outputFile, DCB.RecordFormat.FBA) && !reportFormatMatches(
                outputFile, DCB.RecordFormat.FA)) || reportFormatMatches(outputFile, DCB.RecordFormat.FB)) {
                if (!outputFile.getName().matches(".*\\.SORTOUT\\.txt$")) {
                    outfilRemoveCC.put(outputFile.getPath(), true);
                }
            }

            // The count lives in a one-element array so that addPageHead, which is passed the
            // array, can add to the same total.
            long[] writtenBytes = { 0 }; // use array so that called methods can update the count

            if (outputReportFileWrittenBytes == null) {
                outputReportFileWrittenBytes = new HashMap<>();
            }

            List<DataRecord> dataRecordList = new ArrayList<>();
            List<byte[]> recordList;
            List<byte[]> manipulatedRecordList;

            // In the copy-output case, each record from the copy file is paired with the lines it
            // produced in the temporary file. Section breaks and page substitutions are driven by
            // the copy-file record, while the produced lines are what gets printed.
            if (copyOutputFileMap != null && copyOutputFileMap.containsKey(outputFilePath)) {
                // The copy file's own record length wins if one was registered for its absolute
                // path.
                int copyOutputFileRecLen = inputRecordLength;
                if (fileRecLenMap != null
                    && fileRecLenMap.containsKey(copyOutputFileMap.get(outputFilePath).getAbsolutePath())) {
                    Integer outfilelen = fileRecLenMap.get(copyOutputFileMap.get(outputFilePath).getAbsolutePath());
                    copyOutputFileRecLen = outfilelen;
                }
                boolean isfba_vba = reportFormatMatches(outputFile, DCB.RecordFormat.FBA) || reportFormatMatches(outputFile, DCB.RecordFormat.VBA);
                recordList = getReportRecordsList(copyOutputFileMap.get(outputFilePath), isfba_vba, isReportWriter, copyOutputFileRecLen, 0);
                manipulatedRecordList = getReportRecordsList(tempOutputFile, isfba_vba, isReportWriter, inputRecordLength, recordList.size());

                int manipulatedRecordLinesPerRecord = 1;
                if (recordList.size() > 0) {
                    // Lines per record come from integer division. For example, 6 produced lines
                    // over 3 records gives 2 lines each. With 7 lines over 3 records it is still 2
                    // each, and line 7 is attached to no record.
                    manipulatedRecordLinesPerRecord = manipulatedRecordList.size() / recordList.size();
                }

                int manipulatedRecordIdx = 0;
                for (byte[] record : recordList) {
                    DataRecord dataRecord = new DataRecord(record);
                    // The bound on the list size keeps the last record from reading past the end
                    // when fewer lines were produced.
                    for (int i = 0; i < manipulatedRecordLinesPerRecord && (i
                        + manipulatedRecordIdx) < manipulatedRecordList.size(); i++) {
                        dataRecord.addManipulatedRecord(manipulatedRecordList.get(i + manipulatedRecordIdx));
                    }
                    manipulatedRecordIdx += manipulatedRecordLinesPerRecord;
                    dataRecordList.add(dataRecord);
                }
            } else {
                // With OUTFIL but no INCLUDE/OMIT, no common INREC fields, output other than
                // SORTOUT, and not a SORT COPY, detail records are suppressed for this path and
                // only headers and trailers are printed.
                if (dividedByOutFilSysIn != null && hasOutFil && outfilIncludes.getOrDefault(outputFilePath,
                    null) == null && outfilOmits.getOrDefault(outputFilePath, null) == null
                    && (commonParsedInRecFields == null || commonParsedInRecFields.size() == 0)
                    && (dds.get("sortout") == null || !dds.get("sortout").equalsIgnoreCase(outputFilePath))
                    && !isSysinSortCopy) {
                    outfilNoDetail.put(outputFilePath, true);
                }

                boolean isfba_vba = reportFormatMatches(outputFile, DCB.RecordFormat.FBA) || reportFormatMatches(outputFile, DCB.RecordFormat.VBA);

                recordList = getReportRecordsList(tempOutputFile, isfba_vba, isReportWriter, inputRecordLength, 0);
                // Without a copy file, each record is its own single manipulated line, so the two
                // lists stay the same size.
                manipulatedRecordList = recordList;
                for (int i = 0; i < recordList.size(); i++) {
                    DataRecord dataRecord = new DataRecord(recordList.get(i));
                    dataRecord.addManipulatedRecord(manipulatedRecordList.get(i));
                    dataRecordList.add(dataRecord);
                }
            }

            try (OutputStream outputStream = new FileOutputStream(tempOutputFile.getPath())) {
                int lineIndex = 0;
                int pageNumber = 1;

                // The record count used for count substitutions in headers and trailers is raised
                // to the number of report records whenever it is zero or lower, or when the two
                // lists differ in size.
                if ((recordList.size() != manipulatedRecordList.size()) || ((recordsOutput == 0 && dataRecordList.size() > 0 || (recordsOutput < dataRecordList.size())))) {
                    recordsOutput = dataRecordList.size();
                }
                // With no records, the header and blank-line width falls back to the output LRECL
                // when one is known.
                if (recordList.size() == 0) {
                    Integer outLrecl = getOutLrecl(outputFile);
                    if (outLrecl != null) {
                        recordLength = outLrecl;
                    }
                }
                // HEADER1/HEADER2 are built with the header flag true and TRAILER1/TRAILER2 with
                // it false. All four use the same record length and record count.
                List<byte[]> header1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader1.get(outputFilePath),
                    recordLength, recordsOutput, charset, true, null);
                List<byte[]> header2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader2.get(outputFilePath),
                    recordLength, recordsOutput, charset, true, null);
                List<byte[]> trailer1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer1.get(outputFilePath),
                    recordLength, recordsOutput, charset, false, null);
                List<byte[]> trailer2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer2.get(outputFilePath),
                    recordLength, recordsOutput, charset, false, null);
                // Line-sequential report-writer output that keeps control characters and has
                // OUTREC gets one extra byte per line, which holds the control character.
                if (isReportWriter && isReportWriterLineSeq && !outfilRemoveCC.get(outputFilePath)
                    && outfilOutrec != null && outfilOutrec.get(outputFilePath) != null) {
                    recordLength = recordLength + 1;
                }
                // This all-space template is what blank lines are compared against and written
                // from.
                byte[] lineArr = new byte[recordLength];
                SortUtils.fillArrayWithSpaces(lineArr);
                if (header1 != null && header1.size() > 0) {
                    boolean pageBeginWritten = false;
                    // For HEADER1 the blank template takes the width of its first line, so blank
                    // header lines compare equal.
                    lineArr = new byte[header1.get(0).length];
                    SortUtils.fillArrayWithSpaces(lineArr);
                    for (int i = 0; i < header1.size(); i++) {
                        byte[] header = header1.get(i);
                        boolean ff = false;
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            if (!pageBeginWritten) {
                                // The first HEADER1 line always starts a page with '1'. Its last
                                // byte is dropped so the control byte plus the data keep the
                                // record length.
                                printControlChar(outputStream, ControlCharacter.ONE);
                                ff = true;
                                header = Arrays.copyOf(header, header.length - 1);
                                pageBeginWritten = true;
                            } else if (Arrays.equals(header, lineArr)) {
                                int lineCount = 1;
                                while (i + 1 < header1.size() && Arrays.equals(header1.get(i + 1), lineArr)) {
                                    lineCount++;
                                    i++;
                                }
                                while (lineCount > 0) {
                                    if (lineCount >= 3) {
                                        printControlChar(outputStream, ControlCharacter.HYPHEN);
                                        header = Arrays.copyOf(lineArr, lineArr.length - 1);
                                        outputStream.write(header);
                                        writtenBytes[0] += header.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                                        header = null;
                                        lineCount -= 3;
                                    } else if (lineCount >= 2) {
                                        printControlChar(outputStream, ControlCharacter.ZERO);
                                        header = Arrays.copyOf(lineArr, lineArr.length - 1);
                                        outputStream.write(header);
                                        writtenBytes[0] += header.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                                        header = null;
                                        lineCount -= 2;
                                    } else {
                                        header = lineArr;
                                        outputStream.write(header);
                                        writtenBytes[0] += header.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                                        header = null;
                                        lineCount--;
                                    }
                                }
                            }
                        }
                        // Lines not already handled get a ' ' control byte, except the page-eject
                        // line, which already has its '1'.
                        if (header != null) {
                            if (!ff && !outfilRemoveCC.get(outputFilePath)) {
                                printControlChar(outputStream, ControlCharacter.BLANK);
                                header = Arrays.copyOf(header, header.length - 1);
                            }
                            outputStream.write(header);
                        }
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                        if (header != null) {
                            writtenBytes[0] += header.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                        }
                    }
                    // After HEADER1 the line counter moves up to the next page boundary. For
                    // example, with LINES=60 and 5 header lines it reaches 60. Only
                    // line-sequential report-writer output writes real line separators here;
                    // otherwise only the counter advances.
                    while ((lineIndex) % outfilLines.get(outputFilePath) != 0) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                            lineIndex++;
                        } else {
                            lineIndex++;
                        }
                    }
                }

                int lastHeader2LineIdx = -1;
                // When positioned at the top of a page, HEADER2 is written first. Field
                // substitution uses the first report record, or an all-space or null record when
                // there are none.
                if (lineIndex % outfilLines.get(outputFilePath) == 0) {
                    byte[] header2Record = new byte[recordLength];
                    if (dataRecordList != null && dataRecordList.size() > 0) {
                        header2Record = dataRecordList.get(0).getRecord();
                    } else {
                        SortUtils.fillArrayWithSpacesOrNull(header2Record);
                    }
                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(
                        outputFilePath), outputFilePath, isReportWriter, false, header2Record, recordList, true);
                    // This remembers where HEADER2 was last written, so the same line does not get
                    // a second page eject later.
                    lastHeader2LineIdx = lineIndex;
                    pageNumber++;
                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                        outputFilePath) ? 1 : 0)).sum();
                }

                // With no records, each section still gets its HEADER3 once.
                if (dataRecordList.size() == 0) {
                    for (Section outfilSection : outfilSections.get(outputFilePath)) {
                        List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                            outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                        lineIndex = addHeader3(outputStream, header3, null, lineIndex,
                            outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                        writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                            outputFilePath) ? 1 : 0)).sum();
                    }
                } else {
                    // With records present the marker is cleared, so the first detail line may
                    // start a page on its own.
                    lastHeader2LineIdx = -1;
                }

                byte[] lastRecord = null;
                DataRecord lastDataRecord = null;
                for (int recIdx = 0; recIdx < dataRecordList.size(); recIdx++) {
                    DataRecord dataRecord = dataRecordList.get(recIdx);
                    byte[] record = dataRecordList.get(recIdx).getRecord();

                    // When the next line is the last one on the page, TRAILER2 takes that slot.
                    // For example, with LINES=60 this happens at lineIndex 59.
                    if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
                        lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                        writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                            outputFilePath) ? 1 : 0)).sum();
                    }

                    // One line past a page boundary, a new HEADER2 and page head follow. lineIndex
                    // > 1 keeps this from firing on the first page.
                    if ((lineIndex - 1) % outfilLines.get(outputFilePath) == 0 && lineIndex > 1) {
                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(
                            outputFilePath), outputFilePath, isReportWriter, false, lastRecord, recordList, false);
                        pageNumber++;
                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                            outputFilePath) ? 1 : 0)).sum();

                        lineIndex = addPageHead(tempOutputFile, outputStream, lastRecord, lineIndex, writtenBytes,
                            outputFilePath, isReportWriter, dataRecord);
                    }

                    lastRecord = record;
                    lastDataRecord = dataRecord;
                    boolean sectionAlreadySeparated = false;
                    boolean sectionControlCharWritten = false;
                    // Sections are walked from outermost to innermost. The descending iterators
                    // below walk innermost first.
                    int linesPerPage = outfilLines.get(outputFilePath);
                    for (Section outfilSection : outfilSections.get(outputFilePath)) {

                        List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                            outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                        byte[] recordSection = getRecordSection(outfilSection, dataRecord, outputFilePath);

                        String str = new String(recordSection);

                        // Look-ahead: if the next record changes this section's key and SKIP is
                        // not set (-1), check whether the closing TRAILER3 lines fit on the
                        // current page. If they do not, move to a new page before they are
                        // written.
                        if (dataRecordList.size() > recIdx + 1) {
                            DataRecord nextDataRecord = dataRecordList.get(recIdx + 1);
                            byte[] nextRecordSection = getRecordSection(outfilSection, nextDataRecord, outputFilePath);
                            if (!Arrays.equals(outfilSection.getSection(), nextRecordSection) && !sectionAlreadySeparated
                                && outfilSection.getSkipLines() == -1) {
                                Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                // This is the 1-based position on the page. For example, with
                                // lineIndex 65 and 60 lines per page the position is 5, leaving 56
                                // lines.
                                int currentPagePosition = (lineIndex - 1) % linesPerPage + 1;
                                int remainingLinesOnPage = linesPerPage - currentPagePosition + 1;

                                int totalSpaceNeeded = 0;
                                // TRAILER3 sizes are summed from the innermost section outward,
                                // stopping at the section whose key matches the next record.
                                while (it.hasNext()) {
                                    Section endingSection = it.next();
                                    List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(
                                        endingSection.getRecords(), endingSection.getTrailer3(), recordLength,
                                        endingSection.getRecords().size(), charset, false, null);

                                    if (outfilSection.getSkipLines() != -1) {
                                        totalSpaceNeeded = totalSpaceNeeded + outfilSection.getSkipLines();
                                    }

                                    if (endingSectionTrailer3 != null) {
                                        int trailerLines = endingSectionTrailer3.size();
                                        totalSpaceNeeded = totalSpaceNeeded + trailerLines;
                                    }
                                    if (Arrays.equals(endingSection.getSection(), nextRecordSection)) {
                                        break;
                                    }
                                }
                                if (totalSpaceNeeded > remainingLinesOnPage) {
                                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                            lineIndex++;
                                        } else {
                                            lineIndex++;
                                        }
                                    }
                                    if (isReportWriter && isReportWriterLineSeq) {
                                        outputStream.write(System.lineSeparator().getBytes(charset));
                                        lineIndex++;
                                    }
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                    writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum();
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false,
                                        record, recordList, false);
                                    pageNumber++;
                                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum();
                                    lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                        writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                }
                            }
                        }

                        // A section with no key yet takes this record's key and prints its
                        // HEADER3.
                        if (outfilSection.getSection() == null) {
                            outfilSection.section(recordSection).addRecord(record);
                            header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                                outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                            lineIndex = addHeader3(outputStream, header3, record, lineIndex,
                                outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                            writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                outputFilePath) ? 1 : 0)).sum();

                            // Only inner sections reached after an outer break in this same record
                            // get this extra fit check for their trailers.
                            if (sectionAlreadySeparated) {
                                Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                int currentPagePosition = (lineIndex - 1) % linesPerPage + 1;
                                int remainingLinesOnPage = linesPerPage - currentPagePosition + 1;
                                int totalSpaceNeeded = 0;
                                while (it.hasNext()) {
                                    Section endingSection = it.next();
                                    if (Arrays.equals(endingSection.getSection(), getRecordSection(endingSection,
                                        dataRecord, outputFilePath))) {
                                        List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(
                                            endingSection.getRecords(), endingSection.getTrailer3(), recordLength,
                                            endingSection.getRecords().size(), charset, false, null);
                                        if (outfilSection.getSkipLines() != -1) {
                                            totalSpaceNeeded = totalSpaceNeeded + outfilSection.getSkipLines();
                                        }

                                        if (endingSectionTrailer3 != null) {
                                            int trailerLines = endingSectionTrailer3.size();
                                            totalSpaceNeeded = totalSpaceNeeded + trailerLines;
                                        }
                                    }
                                }
                                if (totalSpaceNeeded > remainingLinesOnPage) {
                                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                            lineIndex++;
                                        } else {
                                            lineIndex++;
                                        }
                                    }
                                    if (isReportWriter && isReportWriterLineSeq) {
                                        outputStream.write(System.lineSeparator().getBytes(charset));
                                        lineIndex++;
                                    }
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                    writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum();
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false,
                                        record, recordList, false);
                                    pageNumber++;
                                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum();
                                    lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                        writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                }
                            }

                            // The TRAILER2 and HEADER2 checks run again here because HEADER3 may
                            // have filled the page.
                            if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
                                    outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                    outputFilePath) ? 1 : 0)).sum();
                            }
                            if (lastHeader2LineIdx != lineIndex && lineIndex % outfilLines.get(outputFilePath) == 0) {
                                lastHeader2LineIdx = lineIndex;
                                if (!outfilRemoveCC.get(outputFilePath)) {
                                    printControlChar(outputStream, ControlCharacter.ONE); // EJECT PAGE
                                    sectionControlCharWritten = true;
                                }
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                    outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record,
                                    recordList, false);
                                pageNumber++; // increase page number
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                    outputFilePath) ? 1 : 0)).sum();

                                lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex, writtenBytes,
                                    outputFilePath, isReportWriter, dataRecord);
                            }
                            // This moves on to the next, inner section. Detail lines are written
                            // only after all sections have been visited.
                            continue; // continue. record will be processed later
                        } else if (!Arrays.equals(outfilSection.getSection(), recordSection)) {
                            if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {

                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(
                                    outputFilePath), outputFilePath, isReportWriter);
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                    outputFilePath) ? 1 : 0)).sum();
                            }
                            // A full page gets HEADER2 and the page head before the section
                            // trailers.
                            if ((lineIndex) % outfilLines.get(outputFilePath) == 0) { // if page is full
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(
                                    outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                pageNumber++; // increase page number
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                    outputFilePath) ? 1 : 0)).sum(); // increase written bytes

                                lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex, writtenBytes,
                                    outputFilePath, isReportWriter, dataRecord);
                            }
                            // Trailers are written only once per record. Inner sections met after
                            // an outer break skip this block and only reopen.
                            if (!sectionAlreadySeparated) {

                                // SKIP=-1 means no SKIP value was given. Every section break then
                                // closes with trailers and forces a new page.
                                if (outfilSection.getSkipLines() == -1) {
                                    Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                    int currentPagePosition = (lineIndex - 1) % linesPerPage + 1;
                                    int remainingLinesOnPage = linesPerPage - currentPagePosition + 1;
                                    int totalSpaceNeeded = 0;
                                    while (it.hasNext()) {
                                        Section endingSection = it.next();
                                        List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(
                                            endingSection.getRecords(), endingSection.getTrailer3(), recordLength,
                                            endingSection.getRecords().size(), charset, false, null);
                                        if (endingSectionTrailer3 != null) {
                                            int trailerLines = endingSectionTrailer3.size();
                                            totalSpaceNeeded = totalSpaceNeeded + trailerLines;
                                        }

                                        // When the trailers gathered so far do not fit, the
                                        // counter moves up to the page boundary first.
                                        if (totalSpaceNeeded > remainingLinesOnPage) {
                                            while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                                if (isReportWriter && isReportWriterLineSeq) {
                                                    outputStream.write(System.lineSeparator().getBytes(charset));
                                                    lineIndex++;
                                                } else {
                                                    lineIndex++;
                                                }
                                            }
                                        }

                                        if ((lineIndex) % outfilLines.get(outputFilePath) == 0) { // if page is full
                                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC
                                                .get(outputFilePath), outputFilePath, isReportWriter);
                                            writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                                .get(outputFilePath) ? 1 : 0)).sum();
                                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                                outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter,
                                                false, record, recordList, false);
                                            pageNumber++; // increase page number
                                            writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                                .get(outputFilePath) ? 1 : 0)).sum(); // increase written bytes
                                            lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                                writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                        }
                                        // TRAILER3 is written for each section from the innermost
                                        // outward. Each section is reset, and the loop stops at
                                        // the section that changed, so outer sections stay open.
                                        lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex,
                                            isReportWriter, outfilRemoveCC.get(outputFilePath), outfilLines.get(
                                            outputFilePath), record);
                                        // TRAILER3 bytes are counted without a control byte,
                                        // unlike the other header and trailer counts.
                                        writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(
                                            n -> n.length).sum();
                                        endingSection.reset();

                                        if (Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
                                            break;
                                        }
                                    }
                                    // Without SKIP, a section break always ends the page. The
                                    // counter goes to the boundary, then TRAILER2, HEADER2 and the
                                    // page head follow.
                                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                            lineIndex++;
                                        } else {
                                            lineIndex++;
                                        }
                                    }
                                    if ((lineIndex) % outfilLines.get(outputFilePath) == 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                            lineIndex++;
                                        }
                                        lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(
                                            outputFilePath), outputFilePath, isReportWriter);
                                        writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                            .get(outputFilePath) ? 1 : 0)).sum();
                                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                            outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false,
                                            record, recordList, false);
                                        pageNumber++; // increase page number
                                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                            .get(outputFilePath) ? 1 : 0)).sum(); // increase written bytes

                                        lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                            writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                    }
                                } else {

                                    // With SKIP, trailers are written, then the requested blank
                                    // lines, unless the trailers already forced a new page.
                                    boolean movedToNewPage = false;
                                    Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                    while (it.hasNext()) {
                                        Section endingSection = it.next();
                                        List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(
                                            endingSection.getRecords(), endingSection.getTrailer3(), recordLength,
                                            endingSection.getRecords().size(), charset, false, null);
                                        // TRAILER3 substitutions use the closing section's first
                                        // record, or the current record when the section is empty.
                                        byte[] endingSectionTrailer3Record = record;
                                        if (endingSection.getRecords().size() > 0) {
                                            endingSectionTrailer3Record = endingSection
                                                .getRecords().get(0);
                                        }
                                        lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex,
                                            isReportWriter, outfilRemoveCC.get(
                                                outputFilePath), outfilLines.get(outputFilePath),
                                            endingSectionTrailer3Record);
                                        writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(
                                            n -> n.length).sum();
                                        endingSection.reset();

                                        int currentPagePosition = (lineIndex - 1) % linesPerPage + 1;
                                        int remainingLinesOnPage = linesPerPage - currentPagePosition + 1;

                                        int totalSpaceNeeded = 0;
                                        // The space needed is the trailer lines plus the SKIP
                                        // lines. For example, 3 trailer lines with SKIP=2 need 5
                                        // lines; with only 4 left, the output moves to the next
                                        // page.
                                        int skipLineCount = outfilSection.getSkipLines();
                                        if (endingSectionTrailer3 != null) {
                                            int trailerLines = endingSectionTrailer3.size();
                                            totalSpaceNeeded = trailerLines + skipLineCount;
                                        }

                                        if (totalSpaceNeeded > remainingLinesOnPage) {
                                            // A page change only cancels the skip lines when SKIP
                                            // is more than one line.
                                            if (skipLineCount > 1) {
                                                movedToNewPage = true;
                                            }
                                            while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                                if (isReportWriter && isReportWriterLineSeq) {
                                                    outputStream.write(System.lineSeparator().getBytes(charset));
                                                    lineIndex++;
                                                } else {
                                                    lineIndex++;
                                                }
                                            }
                                        }
                                        if ((lineIndex) % outfilLines.get(outputFilePath) == 0) { // if page is full
                                            if (skipLineCount > 1) {
                                                movedToNewPage = true;
                                            }

                                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC
                                                .get(outputFilePath), outputFilePath, isReportWriter);
                                            writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                                .get(outputFilePath) ? 1 : 0)).sum();
                                            // The new page's HEADER2 and page head are filled from
                                            // the next record, since the detail lines that follow
                                            // belong to it.
                                            byte[] newPageFirstRecord;
                                            if (recIdx + 1 < dataRecordList.size()) {
                                                DataRecord nextDataRecord = dataRecordList.get(recIdx + 1);
                                                newPageFirstRecord = nextDataRecord.getRecord();
                                            } else {
                                                newPageFirstRecord = record;
                                            }
                                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                                outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter,
                                                false, newPageFirstRecord, recordList, false);
                                            pageNumber++; // increase page number
                                            writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                                .get(outputFilePath) ? 1 : 0)).sum(); // increase written bytes
                                            lineIndex = addPageHead(tempOutputFile, outputStream, newPageFirstRecord,
                                                lineIndex, writtenBytes, outputFilePath, isReportWriter,
                                                (recIdx + 1 < dataRecordList.size()
                                                ? dataRecordList.get(
                                                    recIdx + 1) : null));
                                        }
                                        if (Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
                                            break;
                                        }
                                    }

                                    int skipLineCount = outfilSection.getSkipLines();
                                    if (!movedToNewPage) {

                                        // The loop runs SKIP times for the line count, but control
                                        // bytes are written only while skipLineCount is positive.
                                        // For example, SKIP=4 writes '-' and then ' ', yet
                                        // lineIndex still advances by 4.
                                        for (int i = 0; i < outfilSection.getSkipLines(); i++) {
                                            if (!outfilRemoveCC.get(outputFilePath) && skipLineCount > 0) {
                                                byte[] line = lineArr;
                                                if (skipLineCount >= 3) {
                                                    printControlChar(outputStream, ControlCharacter.HYPHEN);
                                                    line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                    skipLineCount = skipLineCount - 3;
                                                } else if (skipLineCount >= 2) {
                                                    printControlChar(outputStream, ControlCharacter.ZERO);
                                                    line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                    skipLineCount = skipLineCount - 2;
                                                } else {
                                                    printControlChar(outputStream, ControlCharacter.BLANK);
                                                    line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                    skipLineCount--;
                                                }
                                                outputStream.write(line);
                                                writtenBytes[0] += lineArr.length;
                                            }
                                            if (isReportWriter && isReportWriterLineSeq) {
                                                outputStream.write(System.lineSeparator().getBytes(charset));
                                                lineIndex++;
                                            } else {
                                                lineIndex++;
                                            }
                                        }
                                    }
                                }
                                // The page checks repeat because the trailers and skip lines may
                                // have reached the end of a page.
                                if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                    writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum();
                                }
                                if ((lineIndex) % outfilLines.get(outputFilePath) == 0) {
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                        outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false,
                                        record, recordList, false);
                                    pageNumber++; // increase page number
                                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                        outputFilePath) ? 1 : 0)).sum(); // increase written bytes
                                    lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                        writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                }
                                // This stops inner sections of the same record from closing
                                // trailers a second time.
                                sectionAlreadySeparated = true;
                            }
                            // The section reopens with the new key and record, and its HEADER3 is
                            // printed.
                            outfilSection.section(recordSection).addRecord(record);
                            header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                                outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                            lineIndex = addHeader3(outputStream, header3, record, lineIndex,
                                outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                            writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                outputFilePath) ? 1 : 0)).sum();
                            if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
                                    outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length).sum();
                            }
                            if ((lineIndex) % outfilLines.get(outputFilePath) == 0) {
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                    outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record,
                                    recordList, false);
                                pageNumber++; // increase page number
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                    outputFilePath) ? 1 : 0)).sum(); // increase written bytes

                                lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex, writtenBytes,
                                    outputFilePath, isReportWriter, dataRecord);
                            }
                            continue;
                        } else {
                            outfilSection.addRecord(record);
                        }
                    }
                    // NODETAIL suppresses detail lines. Section and page handling above still runs
                    // for every record.
                    if (!outfilNoDetail.get(outputFilePath)) {
                        for (byte[] manipulatedRecord : dataRecord.getManipulatedRecordList()) {

                            // When the output width differs from the input, each detail line is
                            // padded with spaces or cut to recordLength.
                            if (inputRecordLength != recordLength && manipulatedRecord.length != recordLength) {
                                byte[] adjustedRecord = new byte[recordLength];
                                SortUtils.fillArrayWithSpaces(adjustedRecord);
				System.arraycopy(manipulatedRecord, 0, adjustedRecord, 0, Math.min(manipulatedRecord.length, recordLength));
                                manipulatedRecord = adjustedRecord;
                            }
                            if (!outfilRemoveCC.get(outputFilePath)) {
                                if (lineIndex % outfilLines.get(outputFilePath) == 0) {
                                    // The page eject and HEADER2 are skipped if HEADER2 was
                                    // already written at this line index. A page eject from a
                                    // section change with nothing written yet also prevents it.
                                    if (lastHeader2LineIdx != lineIndex // if header 2 was not already written at
                                                                        // this line index
                                        && (!sectionControlCharWritten || writtenBytes[0] > 0)) {
                                        lastHeader2LineIdx = lineIndex;
                                        printControlChar(outputStream, ControlCharacter.ONE);
                                        int oldLineIndex = lineIndex;
                                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                            outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, true,
                                            record, recordList, false);
                                        pageNumber++;
                                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC
                                            .get(outputFilePath) ? 1 : 0)).sum();

                                        lineIndex = addPageHead(tempOutputFile, outputStream, record, lineIndex,
                                            writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                        // If the page head wrote lines, the detail line needs its
                                        // own ' ' control byte, because the '1' was used by the
                                        // header.
                                        if (lineIndex != oldLineIndex) {
                                            printControlChar(outputStream, ControlCharacter.BLANK);
                                        }
                                    }
                                } else {
                                    printControlChar(outputStream, ControlCharacter.BLANK);
                                }
                                // The last byte is dropped because the control byte just written
                                // takes its place in the record length.
                                manipulatedRecord = Arrays.copyOf(manipulatedRecord, manipulatedRecord.length - 1);
                            }
                            outputStream.write(manipulatedRecord);
                            lineIndex++;
                            writtenBytes[0] += manipulatedRecord.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                            // A written detail line clears the flag, so the next record's section
                            // break triggers trailers again.
                            sectionAlreadySeparated = false;
                            if (isReportWriter && isReportWriterLineSeq && recIdx < dataRecordList.size()) {
                                outputStream.write(System.lineSeparator().getBytes(charset));
                            }
                        }
                    }
                }
                // With no records, HEADER2 is still printed on a fresh page, unless it was already
                // written at this line index.
                if (header2 != null && header2.size() > 0
                    && (((lineIndex) % outfilLines.get(outputFilePath) == 0 && recordList.size() == 0)
                        || (header1 != null && header1.size() > 0 && recordList.size() == 0 && (lineIndex - header1
                            .size()) % outfilLines.get(outputFilePath) == 0))
                    && lastHeader2LineIdx != lineIndex) {
                    if (!outfilRemoveCC.get(outputFilePath)) {
                        printControlChar(outputStream, ControlCharacter.ONE);
                    }
                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(
                        outputFilePath), outputFilePath, isReportWriter, true, null, recordList, false);
                    pageNumber++;
                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                        outputFilePath) ? 1 : 0)).sum();
                }
                // Final TRAILER3 lines run from the innermost section outward. Only sections whose
                // key matches the last record are included. With no records, every section is
                // included.
                Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                while (it.hasNext()) {
                    Section outfilSection = it.next();
                    if (outfilSection.getSection() != null || dataRecordList.size() == 0) {
                        // With no records, the key is an empty array of the section's offset
                        // length.
                        byte[] recordSection = new byte[outfilSection.getOffset()];
                        if (dataRecordList.size() != 0) {
                            recordSection = getRecordSection(outfilSection, lastDataRecord, outputFilePath);
                        }
                        if (!Arrays.equals(outfilSection.getSection(), recordSection) && dataRecordList
                            .size() != 0) {
                            continue;
                        }
                        List<byte[]> trailer3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                            outfilSection.getTrailer3(), recordLength, outfilSection.getRecords().size(), charset, false,
                            null);
                        lineIndex = addTrailer3(outputStream, trailer3, lineIndex, isReportWriter,
                            outfilRemoveCC.get(outputFilePath), outfilLines.get(outputFilePath), lastRecord);
                        writtenBytes[0] += trailer3.stream().mapToInt(n -> n.length).sum();

                        if ((lineIndex) % outfilLines.get(outputFilePath) == 0 && dataRecordList.size() == 0) {
                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
                                outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, null,
                                recordList, false);
                            pageNumber++; // increase page number
                            writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (!outfilRemoveCC.get(
                                outputFilePath) ? 1 : 0)).sum(); // increase written bytes

                            lineIndex = addPageHead(tempOutputFile, outputStream, null, lineIndex, writtenBytes,
                                outputFilePath, isReportWriter, null);
                        }
                    }
                }

                // Before TRAILER2, the counter moves to the line just before a page boundary.
                if (trailer2 != null && trailer2.size() > 0) {
                    while (((lineIndex + 1) % outfilLines.get(outputFilePath) != 0)) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                            lineIndex++;
                        } else {
                            // Without line separators, the gap is written as blank lines with an
                            // ANSI spacing byte in column 0. The gap is LINES - line on the page -
                            // trailerSize + 1. For example, 60 - 50 - 2 + 1 = 9 lines, written as
                            // three '-' lines.
                            int newLineCount = outfilLines.get(outputFilePath) - (lineIndex % outfilLines.get(outputFilePath)) - trailer2.size() + 1;
                            byte[] newLine = new byte[recordLength];
                            SortUtils.fillArrayWithSpaces(newLine);
                            if (newLineCount > 0) {
                                lineIndex = lineIndex + newLineCount;
                                while (newLineCount > 0) {
                                    if (newLineCount >= 3) {
                                        newLine[0] = '-';
                                        outputStream.write(newLine);
                                        newLineCount = newLineCount - 3;
                                    } else if (newLineCount >= 2) {
                                        newLine[0] = '0';
                                        outputStream.write(newLine);
                                        newLineCount = newLineCount - 2;
                                    } else {
                                        newLine[0] = ' ';
                                        outputStream.write(newLine);
                                        newLineCount--;
                                    }
                                }
                                break;
                            }
                            lineIndex++;
                        }
                    }

                    for (byte[] trailer2Arr : trailer2) { // TRAILER2 after the last record
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            printControlChar(outputStream, ControlCharacter.BLANK); // SPACE
                            trailer2Arr = Arrays.copyOf(trailer2Arr, trailer2Arr.length - 1);
                        }
                        outputStream.write(trailer2Arr);
                        lineIndex++;
                        writtenBytes[0] += trailer2Arr.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                            lineIndex++;
                        }
                    }
                }

                // TRAILER1 starts at a page boundary.
                if (trailer1 != null && trailer1.size() > 0) {
                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                            lineIndex++;
                        } else {
                            lineIndex++;
                        }
                    }

                    for (int i = 0; i < trailer1.size(); i++) {

                        byte[] trailer = new byte[recordLength];
                        SortUtils.fillArrayWithSpaces(lineArr);
                        System.arraycopy(trailer1.get(i), 0, trailer, 0, Math.min(recordLength,
                            trailer1.get(i).length));
                        String trailer1Str = new String(trailer, charset);

                        if (!outfilRemoveCC.get(outputFilePath)) { // TRAILER1 with ANSI control characters

                            // The first TRAILER1 line throws a page unless BLKCCT1 was given.
                            if (i == 0 && !outfilBLKCCT1.get(outputFilePath)) { // page throw unless BLKCCT1
                                printControlChar(outputStream, ControlCharacter.ONE);
                            } else if (i > 0 && trailer1Str.isBlank()) { // TRAILER 1 - count successive blank rows
                                int newLines = 1;
                                // Runs of blank TRAILER1 lines fold into one control byte, limited
                                // by i < 3. The collapsed lines are not written separately.
                                while (i + 1 < trailer1.size() && new String(trailer1.get(i + 1), charset)
                                    .isBlank() && i < 3) {
                                    newLines++;
                                    i++;
                                }
                                if (newLines > 0) {
                                    if (newLines >= 3) {
                                        printControlChar(outputStream, ControlCharacter.HYPHEN);
                                        newLines = newLines - 3;
                                    } else if (newLines >= 2) {
                                        printControlChar(outputStream, ControlCharacter.ZERO);
                                        newLines = newLines - 2;
                                    } else {
                                        printControlChar(outputStream, ControlCharacter.BLANK);
                                        newLines--;
                                    }
                                }
                            } else {
                                printControlChar(outputStream, ControlCharacter.BLANK); // SPACE
                            }
                            trailer = Arrays.copyOf(trailer, trailer.length - 1);
                        } else {
                            if (isReportWriter && isReportWriterLineSeq && i == 0) {
                                outputStream.write(System.lineSeparator().getBytes(charset));
                            }
                        }
                        // &PAGE is replaced by the page number right-justified in 6 characters.
                        // The 5-character token becomes 6, so the line grows by one and is cut
                        // back to the trailer width. For example, page 12 becomes "    12".
                        if (trailer1Str.contains("&PAGE")) {
                            // Replace "&PAGE" with the page number
                            String pageNumberStr = String.valueOf(pageNumber);
                            pageNumberStr = String.format("%1$6s", pageNumberStr);
                            trailer1Str = trailer1Str.replace("&PAGE", pageNumberStr);

                            // Adjust string for padding/truncation
                            int lengthDiff = "&PAGE".length() - pageNumberStr.length();
                            if (lengthDiff > 0) {
                                // Pad with spaces if &PAGE is longer than pageNumberStr
                                trailer1Str = trailer1Str + " ".repeat(lengthDiff);
                            } else {
                                // Truncate if &PAGE is shorter or equal
                                trailer1Str = trailer1Str.substring(0, trailer.length);
                            }

                            // Convert back to byte array
                            trailer = trailer1Str.getBytes(charset);
                        }

                        // With control characters kept, the trailer was shortened by one byte to
                        // leave room for the control byte written before it.
                        outputStream.write(trailer);
                        if (isReportWriter && isReportWriterLineSeq && (i + 1) < trailer1.size()) {
                            // if not last trailer line
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                        writtenBytes[0] += trailer.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
                    }
                }
                // The byte total is stored under the real output path, not the temporary one.
                outputReportFileWrittenBytes.put(outputFile.getPath(), writtenBytes[0]);
            }

            // The returned length may differ from the input, either from the output LRECL or from
            // the extra control byte for line-sequential output.
            return recordLength;
        }

        // When no header or trailer applies, the input record length is returned unchanged.
        return inputRecordLength;
    }
    // ---- members moved from HSORT.6.java ----

    private byte[] getRecordSection(Section outfilSection, DataRecord dataRecord, String outputFilePath) {
        byte[] recordSection = new byte[outfilSection.getOffset()];
        if (this.commonParsedOutRecFields != null && !this.commonParsedOutRecFields.isEmpty() && this.outfilOutrec.get(outputFilePath) == null) {
            byte[] record = dataRecord.getManipulatedRecordList().get(0);
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
        } else {
            byte[] record = dataRecord.getRecord();
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
        } 

        return recordSection;
    }

    private List<byte[]> getReportRecordsList(File recordsFile, boolean isfba_vba, boolean isReportWriter, int inputRecordLength, int recordCount) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<byte[]>();
        //if record count does not match the calculated record count, it means there were truncated
        //  records read from the staging file, ie record length of intermediate file > final record length generated
        if (recordCount > 0 && ((recordsFile.length() / inputRecordLength) != recordCount) || (recordsFile.length() % inputRecordLength) != 0) {
            // Falling back to this.recordLength also changes the size of every buffer allocated
            // below, so the chunks read from the file follow the final record length rather than
            // the staged one.
            inputRecordLength = this.recordLength;
        }

        if (isReportWriter) {

            if (isfba_vba || updateOutputRecordLength) {
                //read data as bytes to maintain FBA/VBA format
                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(recordsFile))) {
                    byte[] outputRecord = new byte[inputRecordLength];
                    // Each read fills at most one buffer. A short read at end of file leaves the
                    // tail of that buffer zero-filled, and a fresh array is allocated per record
                    // so the list never shares storage between entries.
                    while (inputStream.read(outputRecord) != -1) {
                        recordList.add(outputRecord);
                        outputRecord = new byte[inputRecordLength];
                    }
                }
            } else {
                //process with charset to pad records that have smaller length than original record length
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(recordsFile),
                        charset))) {
                    String recordStr = reader.readLine();
                    while (recordStr != null) {
                        // Records come from text lines, so each line is laid onto a space-filled
                        // buffer of inputRecordLength. Shorter lines end up blank-padded and
                        // longer ones are cut at inputRecordLength.
                        byte[] outputRecord = new byte[inputRecordLength];
                        SortUtils.fillArrayWithSpaces(outputRecord);
                        // copyLength is measured in characters but used as a byte count on the
                        // encoded string. It only matches when the charset encodes one byte per
                        // character.
                        int copyLength = inputRecordLength < recordStr.length() ? inputRecordLength : recordStr.length();
                        System.arraycopy(recordStr.getBytes(charset), 0, outputRecord, 0, copyLength);
                        recordList.add(outputRecord);
                        recordStr = reader.readLine();
                    }
                }
            }
        } else {
            try (InputStream inputStream = new FileInputStream(recordsFile)) {
                byte[] outputRecord = new byte[inputRecordLength];
                // Unlike the report-writer path, this stream is unbuffered, but it keeps the same
                // fixed-size chunking and the same zero-filled last partial record.
                while (inputStream.read(outputRecord) != -1) {
                    recordList.add(outputRecord);
                    outputRecord = new byte[inputRecordLength];
                }
            }
        }

        return recordList;
    }

    /**
     * Writes HEADER2 lines and returns the line index after them. When record is not null the
     * header list is rebuilt from outfilHeader2 for fileName with that record applied, which
     * replaces the header2 argument.
     */
    private int addHeader2(OutputStream outputStream, List<byte[]> header2, int pageNumber, int lineIndex, boolean removeCC, String fileName, Boolean isReportWriter, boolean initialCCAdded, byte[] record, List<byte[]> recordList, boolean reportStart) throws IOException {
        boolean ccAdded = initialCCAdded;
        boolean seqNewLines = false;
        int oldLineIndex = lineIndex;
        if (record != null) {
            header2 = SortUtils.getOutfilHeaderTrailer(recordList, this.outfilHeader2.get(fileName),
                    recordLength, recordsOutput, charset, true, record);
        }
        for (int i = 0; i < header2.size(); i++) {
            String header2Str = new String(header2.get(i), charset);

            // push header2 to the right. Use &PAGE as base.
            if (header2Str.contains("&PAGE")) {
                String pageNumberStr = String.valueOf(pageNumber);
                // The page number is right-justified in six columns, which is one wider than
                // "&PAGE". Without the later trim, every line containing it would grow by one
                // byte.
                pageNumberStr = String.format("%1$6s", pageNumberStr);

                header2Str = header2Str.replace("&PAGE", pageNumberStr);

                // With a six-character field this difference is -1, so the else branch runs and
                // the string is cut back to the original byte length of the header line.
                int lengthDiff = "&PAGE".length() - pageNumberStr.length();

                if (lengthDiff > 0) {
                    // Adding extra spaces
                    header2Str += (" ".repeat(lengthDiff));
                } else {
                    // Truncating right ending spaces
                    header2Str = header2Str.substring(0,header2.get(i).length);
                }
            }

            byte[] header2Bytes;
            boolean newLinesAdded = false;

            if (!removeCC) {

                if (i > 0) {
                    ccAdded = false;
                }

                // A page starts when lineIndex is a multiple of the OUTFIL LINES value for this
                // file, and it gets control character '1'. outfilLines must hold an entry for
                // fileName, or unboxing throws. initialCCAdded suppresses this when the caller has
                // already written the page break.
                if (lineIndex % outfilLines.get(fileName) == 0 && !initialCCAdded) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                    ccAdded = true;
                } else if (header2Str.isBlank()) {
                    //find number of new lines before next non blank line
                    seqNewLines = reportStart;
                    ccAdded = true;
                    int newLines = 1;
                    while (i + 1 < header2.size()) {
                        String header2NextLine = new String(header2.get(i + 1), charset);
                        if (header2NextLine.isBlank()) {
                            newLines++;
                            i++;
                        } else {
                            break;
                        }
                    }
                    //add CC characters
                    while (newLines > 0) {
                        ccAdded = true;
                        if (newLines >= 3) {
                            printControlChar(outputStream, ControlCharacter.HYPHEN);
                            // The body is shortened by one byte so that the control character plus
                            // the body still fit the original line length.
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 3;
                        } else if (newLines >= 2) {
                            printControlChar(outputStream, ControlCharacter.ZERO);
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 2;
                        } else {
                            printControlChar(outputStream, ControlCharacter.BLANK);
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines--;
                        }
                    }
                    newLinesAdded = true;
                } 
                if (!ccAdded) {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                // drop the last byte to make room for the control character
                header2Bytes = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
            } else {
                header2Bytes = header2Str.getBytes(charset);
            }

            if (!newLinesAdded) {
              outputStream.write(header2Bytes);
            }
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }

        // The return value counts every header line, including blank ones folded into one control
        // character, plus one extra when blanks occurred at report start. It does not use the
        // lineIndex that was incremented in the loop.
        return oldLineIndex + header2.size() + (seqNewLines ? 1 : 0);
    }

    /**
     * Writes HEADER3 lines with record fields substituted. A line gets '1' when it falls on a page
     * boundary and a blank control character otherwise, and the body is trimmed by one byte in
     * both cases.
     */
    private int addHeader3(OutputStream outputStream, List<byte[]> header3, byte[] record, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (byte[] header : header3) {
            byte[] header3Field;

            header3Field = SortUtils.getHeaderTrailerWithRecord(record, header, charset);

            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                } else {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                header3Field = Arrays.copyOf(header3Field, header3Field.length - 1);
            }

            outputStream.write(header3Field);
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }
        return lineIndex;
    }

    private int addTrailer2(OutputStream outputStream, List<byte[]> trailer2, int lineIndex, boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {
        for (int i = 0; i < trailer2.size(); i++) {
            String trailer2Str = new String(trailer2.get(i), charset);

            byte[] trailer2Bytes;
            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                } else {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                trailer2Bytes = Arrays.copyOf(trailer2Str.getBytes(charset), trailer2Str.getBytes(charset).length - 1);
            } else {
                trailer2Bytes = trailer2Str.getBytes(charset);
            }

            outputStream.write(trailer2Bytes);

            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }

        return lineIndex;
    }

    /**
     * outfilLines may be null here. In that case non-blank lines never get a page-break control
     * character.
     */
    private int addTrailer3(OutputStream outputStream, List<byte[]> trailer3, int lineIndex, Boolean isReportWriter, Boolean outfilRemoveCC, Integer outfilLines, byte[] record) throws IOException {
        for (int i = 0; i < trailer3.size(); i++) {
            byte[] trailer = trailer3.get(i);

            trailer = SortUtils.getHeaderTrailerWithRecord(record, trailer, charset);

            // Substituting record fields can change a line's length. The result is space-padded or
            // truncated back to the template length so that trailer lines stay fixed-width.
            if (trailer.length != trailer3.get(i).length) {
                byte[] trailerWithRecord = new byte[trailer3.get(i).length];
                SortUtils.fillArrayWithSpaces(trailerWithRecord);
                System.arraycopy(trailer, 0, trailerWithRecord, 0, Math.min(trailer.length, trailer3.get(i).length));
                trailer = trailerWithRecord;
            }

            String trailer3Str = new String(trailer, charset);

            if (trailer3Str.isBlank()) {

                //find number of new lines before next non blank line
                int newLines = 1;
                while (i + 1 < trailer3.size()) {
                    // The look-ahead checks the raw template of the next line, not the version
                    // with the record substituted.
                    String trailer3NextLine = new String(trailer3.get(i + 1), charset);
                    if (trailer3NextLine.isBlank()) {
                        newLines++;
                        i++;
                    } else {
                        break;
                    }
                }
                //add CC characters
                while (newLines > 0) {
                    // Blank runs use '-' for each three lines and a blank control character for
                    // each single line. This path never uses '0', unlike the HEADER2 path.
                    if (newLines >= 3) {
                        printControlChar(outputStream, ControlCharacter.HYPHEN);
                        newLines -= 3;
                    } else {
                        printControlChar(outputStream, ControlCharacter.BLANK);
                        newLines -= 1;
                    }
                    byte[] trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset), trailer3Str.getBytes(charset).length - 1);
                    outputStream.write(trailer3Bytes);
                }
            } else {

                if (!outfilRemoveCC) {
                    // No control character is written for the very first line of output when a
                    // record is present. The body is still trimmed by one byte in that case.
                    if ((lineIndex > 0) || record == null) {
                        if (outfilLines != null && lineIndex % outfilLines == 0)
                            printControlChar(outputStream, ControlCharacter.ONE);
                        else
                            printControlChar(outputStream, ControlCharacter.BLANK);
                    }
                    byte[] trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset), trailer3Str.getBytes(charset).length - 1);
                    outputStream.write(trailer3Bytes);
                } else {
                    outputStream.write(trailer3Str.getBytes(charset));
                }

            }
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }
        return lineIndex;
    }

    /**
     * Writes HEADER3 for each page-head section whose key bytes match this record's section. No
     * control character is written and the bodies are not trimmed. writtenBytes[0] is the caller's
     * running byte total.
     */
    private int addPageHead(File outputFile, OutputStream outputStream, byte[] record, int lineIndex,
            long[] writtenBytes, String fileName, Boolean isReportWriter, DataRecord dataRecord) throws IOException {
        if (record != null) {
            for (Section outfilSection : outfilSections.get(fileName)) {
                if (outfilSection.getPageHead() && outfilSection.getHeader3() != null) {

                    List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                            outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);

                    if (outfilSection.getSection() != null && header3 != null && header3.size() > 0) {
                        // The section key is taken from the manipulated record only when common
                        // OUTREC fields exist and this file has no OUTFIL OUTREC of its own.
                        // Otherwise it comes from the raw record.
                        byte[] recordSection = getRecordSection(outfilSection, dataRecord, fileName);

                        if (Arrays.equals(outfilSection.getSection(), recordSection)) {
                            for (byte[] header3Arr : header3) {
                                byte[] header3Field = SortUtils.getHeaderTrailerWithRecord(record, header3Arr, charset);

                                outputStream.write(header3Field);
                                if (isReportWriter && isReportWriterLineSeq) {
                                    outputStream.write(System.lineSeparator().getBytes(charset));
                                }
                                ++lineIndex;

                                writtenBytes[0] += header3Field.length;
                            }
                        }
                    }
                }
            }
        }
        return lineIndex;
    }

    private boolean isLineSeqReport(File outputFile) {
        if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
            if (isReportWriter(outputFile, recordLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a lookup with a side effect: for a line-sequential DCB with no LRECL, and when the
     * output length is not being updated, it overwrites this.recordLength with inputRecordLength.
     */
    private boolean isReportWriter(File outputFile, Integer inputRecordLength) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getOrientation() != null) {
                	boolean isLineSequential = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);
                	if (isLineSequential && inputRecordLength != null && inputRecordLength > 0 && (outDCB.getLrecl() == null || outDCB.getLrecl() == 0) && !this.updateOutputRecordLength) {
                		this.recordLength = inputRecordLength;
                	}
                    // Only the first DCB whose dataset name matches counts. When no DCB matches,
                    // the decision falls back to the file name pattern.
                    return isLineSequential || DCB.RecordFormat.FBA.equals(outDCB.getRecordFormat()) || DCB.RecordFormat.VBA.equals(outDCB.getRecordFormat()) || DCB.RecordFormat.FA.equals(outDCB.getRecordFormat());
                }
            }
        }       
        
        // The unescaped dots match any character, so a name like "xSORTOUTxtxt" also matches.
        return outputFile.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\w{1,2}.txt))$");
    }

    private void printControlChar(OutputStream outputStream, ControlCharacter character) throws IOException {
        // In line-sequential mode only '-' and '1' produce output, as a line separator and a form
        // feed. All other control characters write nothing.
        if (!isReportWriterLineSeq) {
            outputStream.write(character.character);
        } else {
            switch (character) {
                case HYPHEN:
                    outputStream.write(System.lineSeparator().getBytes(charset));
                    break;
                case ONE:
                    outputStream.write('\f');
                    break;
            }
        }
    }

    /**
     * Sets the isReportWriterLineSeq field rather than returning a value. It is set only when a
     * SORTOUT file's sortout.dest list includes one of the named destinations, or for SORTOFxx
     * files, or by the first DCB whose name matches. Otherwise the previous value is kept.
     */
    private void isReportWriterLineSeq(File outputFile) {
        if (outputFile.getName().matches(".*(.SORTOUT.txt)")
                 && System.getProperty("sortout.dest") != null) {
        	 String[] destinations = System.getProperty("sortout.dest").split(",");
             if (destinations != null) {
            	 for (String dest : destinations) {
            		 if (dest.equals("PCENTER") || dest.equals("LOCAL") || dest.equals("CMOD")) {
            			 isReportWriterLineSeq = true;
                         return;
            		 }
            	 }
             }
        } else if (outputFile.getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
            isReportWriterLineSeq = true;
            return;
        }

        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null) {
                	if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getOrientation() != null) {
                		isReportWriterLineSeq = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);                      
                        return;
                    }                    
                }                 
            }
        }
    }

    private boolean reportFormatMatches(File outputFile, DCB.RecordFormat recordFormat) {
    	if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getRecordFormat() != null) {
                	return outDCB.getRecordFormat().equals(recordFormat);
                    	                   
                }
            }
        }
    	return false;
    }
    private boolean isReportFormatFBA(int outIdx) {
    	if (outDCBs != null) {
        	if (outDCBs.size() > outIdx && outDCBs.get(outIdx).getRecordFormat() == DCB.RecordFormat.FBA) {
            	return true;
            }
        }
        return false;
    }

    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(this.inputFiles);
            // The number of records read is derived from the file sizes. For example, 8000 bytes
            // with an initial length of 80 gives 100 records. When the length is zero, the byte
            // count itself is used.
            recordsRead = initialRecordLength > 0 ? recordsReadBytes / initialRecordLength : recordsReadBytes;

            if (!isOutputPUNCH) {
                // The batch size defaults to 1 when the property is absent. A value that is not
                // numeric throws NumberFormatException, which this catch block does not handle.
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize"))
                        .map(Integer::parseInt).orElse(1);
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength, outDCBs, writeToVSAM, disposition, recordsRead, recordsSkipped, charset, batchSize, loggingOn);
            }
        } catch (IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        return this;
    }

    public int writeRecordLengthToDCB() {
    	if (!isOutputPUNCH) {
      		outDCBs.forEach(dcb -> {
      			// A length recorded for this specific DCB takes precedence over the common
      			// outputRecordLength.
      			int recordLen = outputRecordLengths.getOrDefault(dcb, outputRecordLength);
      			SortUtils.writeRecordLengthToDCB(dcb, recordLen, updateOutputRecordLength, HSORT.this.dds);
      		});
    	}
        
        return utilRC;
    }

    /**
     * This is a reverse lookup of the temporary-to-actual map. It returns null when the file is
     * not a registered temporary output.
     */
    private File getActualOutputFile(File tempOutputFile) {
        return tempOutputFiles.entrySet().stream()
                .filter(e -> e.getValue().equals(tempOutputFile))
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
    
    private int getOutLrecl(int outIdx) {
    	int lrecl = 0;
    	if (outDCBs != null && outDCBs.size() > outIdx) {
    		if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getLrecl() != null) {
    			lrecl = outDCBs.get(outIdx).getLrecl();
    		} else if (outputFiles.get(outIdx).getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
    			return recordLength;
    		}
    	}
    	return lrecl;    
    }

    private Integer getOutLrecl(File outputFile) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    return outDCB.getLrecl();
                }
            }
        }
        return null;
    }
    
    /**
     * Despite the name, this returns the first positive LRECL among the output DCBs, or -1 when
     * there is none.
     */
    private int isOutLreclSet() {
    	if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null ) {
                	if (outDCB.getLrecl() != null) {
                		if (outDCB.getLrecl() > 0) {
                			return outDCB.getLrecl();
                		}                		
                	}                   
                }
            }
        }
    	return -1;
    }

    private boolean isGDG(int outIdx) {
        if (outDCBs != null && outIdx < outDCBs.size()) {
            DCB outDCB = outDCBs.get(outIdx);
            return outDCB != null && DCB.Organization.GDG.equals(outDCB.getOrganization());
    	}
    	return false;
    }

    private static void loadAndParseSystemEnv(String filePath) {
        try {
            // Every line must be in the form name=value, optionally prefixed with -D; blank lines
            // are skipped. A line without '=' makes argument[1] throw, which ends the run with
            // return code 16.
            List<String> systemArguments = Files.readAllLines(Path.of(filePath)).stream()
                    .map(s -> s.replaceFirst("-D", "")).collect(Collectors.toList());
            for (String arg : systemArguments) {
                if (arg.isBlank()) {
                    continue;
                }
                // split on the first '=' only, so values may contain '='
                String[] argument = arg.split("=", 2);
                System.setProperty(argument[0], argument[1]);
            }
        } catch (Exception e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Failed to open passed system enviroment file " +
                    filePath + " due to" + e.getMessage()});
            HSORT.exit(utilRC);
        }
    }

    private static String systemArgumentsFileName = "SYSTEMENVARGS";
    // ---- members moved from HSORT.7.java ----

	public static void main(String[] argv) throws Exception {
	    try {
	    	{
	    		int utilRC = 0;	 
	    		
			    String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
				if (licenseCheckResult.compareTo("") != 0) {
					utilRC = 16;
					Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
					exit(utilRC);
			    }
			    	
		    	runStep(argv);
	    	}
		}
		catch (Exception e) {
			// Any failure cleans up and writes the abend file with code -2 before rethrowing.
			cleanup(-2);
			writeToAbendFile(-2);
			throw new Exception(e);
		}	
	}

	/**
	 * The sort step that main runs once the licence is checked: DDs from the -D properties, SYSIN
	 * from standard input; it ends the process with the step's return code.
	 */
	public static void runStep(String[] argv) throws Exception {
		int utilRC = 0;
		    	//the environment variables can be passed in a file named by the -DSYSTEMENVARGS property
		    	String systemArgumentsFile = System.getProperty(systemArgumentsFileName);
		    	if(systemArgumentsFile != null){
		    		//we need to load and parse the env vars
		    		loadAndParseSystemEnv(systemArgumentsFile);
		    	}

		    	//library logging stays off while the args and properties are parsed
		    	System.setProperty("hsort.lib.logging", "false");
		    	Utils.parseArgs(argv);
		    	if(!Utils.loadUtilProperties("deploy", true)){
		    		// The system properties are merged only when the deploy properties fail to
		    		// load.
		    		Utils.mergeUtilPropertiesWithSystem();
		    	}
		    	System.setProperty("hsort.lib.logging", "true");
		    	try {
	    			// A missing or non-numeric currentjobid ends the run with code 16.
	    			jobId = Integer.parseInt(System.getProperty("currentjobid")); 
	    		}
	    		catch (Exception e) {
	    			utilRC = 16;
					Utils.log(true, "HCI001E", new Object[]{"Could not get the job id property"});
					exit(utilRC);
				}
		    	
		    	boolean loggingOn = EBPConfig.isHSORTLoggingOn();
		    			    	
		        String propFileLocation = HSORTConfig.getPropFileLocation();	
		        
		        if(propFileLocation != null)
		        	SortMessagingService.printToSystemOut("hsort.properties file found in: " + propFileLocation);
		        else
		        	SortMessagingService.printToSystemOut("hsort.properties file is not found");
		        
		        String tempDirLocation = getTempDir();	
		        
		        if(tempDirLocation != null)
		        	SortMessagingService.printToSystemOut("HSORT temporary directory location: " + tempDirLocation);
		        else
		        	SortMessagingService.printToSystemOut("HSORT temporary directory is not found");
		        
		        if(keepHexValues())
		        	SortMessagingService.printToSystemOut("HEX VALUES WILL NOT BE CONVERTED");

				// If xmx and the memory size aren't found, then the default will be used.
				// If no Xmx is set, then we take the memory size property into account.
		        // The technical name for memory size is Heap Memory Usage
				// We print out memory size first and then Xmx, since Xmx is more important,
				// because that is what we really have at our disposal, considering it may be
				// set manually.
				long xmxValue = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());

				MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
				long memorySize = memoryBean.getHeapMemoryUsage().getMax();

				if (memorySize != -1) {
					MAX_MEMORY_SIZE = memorySize;
					SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
					// Rounded up to whole GB on a decimal scale, e.g. 2,147,483,648 bytes prints
					// as 3 GB.
					SortMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", (int) Math.ceil(memorySize / 1_000_000_000.0)));
				}

				// -Xmx overrides the heap maximum only when it is smaller; when the JVM reports no
				// maximum (-1) this test never passes, so the 4,000,000,000 default stays.
				if (xmxValue != -1 && xmxValue < memorySize) {
					MAX_MEMORY_SIZE = xmxValue;
					SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
				}

				SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", (int) Math.ceil(MAX_MEMORY_SIZE / 1_000_000_000.0)));

				//Set up the print output
		    	Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out); 
		    	Utils.welcome("HSORT");
		    	
		    	HashMap<String, String> dds = Utils.getDDNames();
		    	if (dds == null) {
					Utils.log(false, "HCI259E", new Object[]{"Error: Cannot get DD names!"});
					utilRC = 16;
					exit(utilRC);
				}
		    	
		    	//Get SYSIN
		        List<String> sysinDataList = null;
		        List<String> fullSystemIn = new ArrayList<String>();
		        try {
		        	fullSystemIn = SortUtils.getFullSystemIn();
		        	sysinDataList = SortUtils.getSysinData(fullSystemIn);

		        	sysinDataList = filterUnsupportedSortOptions(sysinDataList);
		        } catch (IOException e) {
		        	Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
					utilRC = 16;
					exit(utilRC);
		        }
		        
		        if (sysinDataList == null) {
		        	Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
					utilRC = 16;
					exit(utilRC);
		        }
		        
		        // A copy is kept before the symbol and JOINKEYS rewrites below change
		        // sysinDataList.
		        initialSysinDataList = new ArrayList<String>(sysinDataList);
		        
			    //remove the files from the dds that are neither a sort in nor a sort out nor a symnout nor a symnames nor a file1 or file2
		        List<String> ddNames = new ArrayList<>(dds.keySet());
		        for (String ddNamesKey : ddNames) {
		        	//make sure to not remove the symnout from dds as later you need it in an output file
		        	if (!ddNamesKey.toUpperCase().startsWith("SORTIN") && !ddNamesKey.toUpperCase().startsWith("SORTOUT") && !ddNamesKey.toUpperCase().startsWith("SORTOF") && !ddNamesKey.toUpperCase().startsWith("SORTXSUM") && !ddNamesKey.toUpperCase().startsWith("SYMNOUT") && !ddNamesKey.toUpperCase().startsWith("SYMNAMES")
		        		&& !ddNamesKey.toUpperCase().startsWith("FILE1") && !ddNamesKey.toUpperCase().startsWith("FILE2") && !(ddNamesKey.toUpperCase().startsWith("SORTJNF1") || ddNamesKey.toUpperCase().startsWith("SORTJNF2")) && !ddNamesKey.toUpperCase().startsWith("SORTDBIN")) {
		        		//if the JOINKEYS file is replaced with file1 or file2 in the sysin, the file in the dds is renamed to the same label
		        		if (sysinDataList.stream().anyMatch(entry -> entry.toUpperCase().contains("JOINKEYS") && entry.toUpperCase().contains(ddNamesKey.toUpperCase()))) {
		        			for (int i = 0; i < sysinDataList.size(); i++) {
		        				if (sysinDataList.get(i).contains("F1=" + ddNamesKey.toUpperCase())) {
		        					// The DD is renamed both in SYSIN and in dds so the two stay
		        					// in step under the FILE1 label.
		        					sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE1"));
		        					dds.put("file1", dds.remove(ddNamesKey));
		        				}
		        				else if (sysinDataList.get(i).contains("F2=" + ddNamesKey.toUpperCase())) {
		        					sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE2"));
		        					dds.put("file2", dds.remove(ddNamesKey));
		        				}
		        			}
		        		}
		        		else if (!sysinDataList.stream().anyMatch(entry -> entry.toUpperCase().contains("FNAMES=" + ddNamesKey.toUpperCase()))) {
		        				//if find FNAMES in the sysin keep the file as it is the current fnames that it wil read from
		        				dds.remove(ddNamesKey);
		        		}
		        	}
		        }

		        //Get the SORTIN DSN paths from dds
				List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
				//if the paths is empty try to check the sortdbins if not found yet sortjnfs:
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTDBIN);
				}
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTJNF);
				}
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.FILE);
				}
				// No input with a SORTIN initdcb property set means the record length or format is
				// unknown, so the run stops with code 16.
				if (inputDSNPaths.isEmpty() && System.getProperty(DSNLabelPrefix.SORTIN.getPrefix() + ".initdcb") != null) {
					Utils.log(true, "HCI001E", new Object[]{"Error: HSORT cannot proceed without knowing the record length or record format of " + DSNLabelPrefix.SORTIN.name() + ". Exiting with RC 16"});
					utilRC = 16;
					exit(utilRC);
				}
				
				//Get and apply SYMNAMES
				List<String> symNamesDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNAMES);
				SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNOUT);
				List<String> symbolTable = SortUtils.getSymbolTable(symNamesDSNPaths);
		        
				//applying in a map
				Map<String, String> symNames = SortUtils.getSymNames(symbolTable);
				if (symNames == null) {
					utilRC = 16;
					exit(utilRC);
				}
				if (!symNames.isEmpty()) {
					SortUtils.logSymNames(sysinDataList);
					// Both the full SYSIN and the filtered statements are rewritten so later steps
					// see the same symbol values.
					fullSystemIn = applySymNames(symNames, fullSystemIn);
					sysinDataList = applySymNames(symNames, sysinDataList);
				}
				
				//check for jcl errors
				boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
				if (!noJCLErrors){
					utilRC = 16;
					exit(utilRC);	
				}	
				
				//warn when XSUM is used without an output file
				if (!SortUtils.isXSumOutputDDSPresent(sysinDataList, dds)) {
					SortMessagingService.printToSystemErr("XSUM with no output file specified, XSUM ignored");
				}
				
				// get the inputECLDCB
		        DCB inDCB = null;
				if (!inputDSNPaths.isEmpty()) {
					//this is for infile dcb filereading
			        inDCB = SortUtils.getInDCB();
			        //this is for in and out dcb table reading
			        inDCBList = SortUtils.getInOutDCBs(inputDSNPaths);
			        // A null input DCB falls back to the first DCB of the input datasets.
			        if (inDCB == null) inDCB = inDCBList.get(0); 
			        //Check if any dcb is PDS:
					for (DCB dcb : SortUtils.getInOutDCBs(inputDSNPaths)) {
						// The assignment keeps the result; the loop stops at the first PDS, so
						// isPDS is true if any input is one.
						if (isPDS = SortUtils.isPDS(dcb.getDatasetName()))
							break;
					}
				}
				
				if (inDCB instanceof DCBDB) {
					SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
				} else {
					SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
				}
				
				// choose the charset from the input DCB
				Charset charset = getCharsetFromDCB(inDCB);

				//check whether the input is a VSAM dataset
				boolean isInputVSAM = checkIfInputIsVSAM(dds);
				
				//if the input is vsam dataset
				if (isInputVSAM) {
					utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
				}//if the input is not a vsam dataset
				else {
					//Call the hsort constructor.
					HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
					//Now actually do the dcb and file setups.
					utilRC = hsort
							.setUpParametersForSort(fullSystemIn, null)
							.parseSysIn()
							.performSort(inDCB)
							.printStatistics()
							.printSymnout(symbolTable)
							.writeToVSAMOnCondition()
							.writeRecordLengthToDCB();					
				}		
				
				SortMessagingService.printRC(utilRC);
				//INFO message that rc is the same
				Utils.log(false, "HCI257I", new Object[]{ "HSORT", utilRC });
														
				Utils.goodBye("HSORT", utilRC);
				exit(utilRC);
				return;
	}

	// Replace the symbol names in the SYSIN lines with their SYMNAMES values
	public static List<String> applySymNames(Map<String, String> symNames, List<String> sysIn) {
		List<String> symNamesAppliedList = new ArrayList<String>();
		try {
			//join lines that end with a comma with the next line when either contains a symName
			for (int i = 0; i < sysIn.size(); i++) {
				String fullIn = sysIn.get(i);
				String fullInTrimmed = fullIn.trim();
				while (fullInTrimmed.endsWith(",")) {
					String fullInTrimmedFinal = fullInTrimmed;
					int nextIndex = i+1;
					if (nextIndex < sysIn.size()) {
						// A continuation line is pulled in only when this line or the next one
						// contains a symbol name, so a symbol split across lines is still found;
						// lines without symbols stay as written.
						boolean keyFound = symNames.keySet().stream().anyMatch(k -> fullInTrimmedFinal.contains(k) || sysIn.get(nextIndex).trim().contains(k));
						// Lines are joined only while the combined trimmed text fits in 72
						// columns, the SYSIN statement width; longer joins are left split so the
						// statement keeps its original shape.
						boolean isValidLength = fullInTrimmedFinal.length() + sysIn.get(nextIndex).trim().length() <= 72;
						if (keyFound && isValidLength) {
							i += 1;
							String nextSysIn = sysIn.get(i).trim();
							// Trailing blanks are stripped before appending so the joined line
							// reads as one statement, e.g. "SORT FIELDS=(A, " plus "B,CH,A)" gives
							// "SORT FIELDS=(A,B,CH,A)".
							fullIn = fullIn.stripTrailing() + nextSysIn;
							//keep also the trimmed record to track if new fieldnames are added on the next line
							fullInTrimmed += nextSysIn;
						} 
						else {
							break;
						}
					}
					else {
						break;
					}
				}
				symNamesAppliedList.add(fullIn);
			}

			//replace the symbol names in the joined lines
			for (int i = 0; i < symNamesAppliedList.size(); i++) {
				String fullIn = symNamesAppliedList.get(i);
				String fullInTrimmed = fullIn.trim();
				for (String symName : symNames.keySet()) {
					// Empty keys and keys starting with "*" are never substituted.
					if (!symName.trim().isEmpty() && !symName.startsWith("*") && fullIn.contains(symName)) {
						// Word boundaries stop a symbol from matching inside a longer name; the
						// symbol text is used as a regex as it stands, so regex metacharacters in
						// it change the match.
						String symNamePattern =  "\\b" + symName + "\\b";
						String symNameValue = symNames.get(symName);
						if (fullInTrimmed.startsWith("INREC") || fullInTrimmed.startsWith("OUTREC") || fullInTrimmed.startsWith("JOINKEYS") || fullInTrimmed.startsWith("REFORMAT")) {
							// In these statements only the first two comma parts of the value are
							// kept, e.g. a value "1,10,CH" becomes "1,10".
							if (symNameValue.split(",").length >= 2)
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
							else
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
						}
						else if (fullInTrimmed.startsWith("MERGE") || fullInTrimmed.startsWith("SORT") || fullInTrimmed.startsWith("SUM") || fullInTrimmed.startsWith("INCLUDE") || fullInTrimmed.startsWith("OMIT")) {
							// With FORMAT= the value must hold at least two comma parts; fewer
							// throws, which the catch below turns into exit code 16.
							if (fullIn.contains("FORMAT")) {
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
							}
							else {
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
							}
						}
						else {
							fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
						}
						symNamesAppliedList.set(i, fullIn);
					}
				}
			}
		}	
		catch (Exception exc) {
			// Any failure while applying symbols ends the run with code 16 instead of continuing
			// with partly substituted SYSIN.
			SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
			HSORT.exit(16);
		}
		
		return symNamesAppliedList;
	}

	private static long getXmxFromArguments(List<String> args) {
		// Look for the first occurrence of -Xmx and return it as a long.
		// If not found, return -1.
		long xmx = -1;

		for (String arg : args) {
			String currArg = arg.toLowerCase().trim();
			if (!currArg.startsWith("-xmx"))
				continue;

			// All non-digits are dropped, so "-Xmx512m" gives 512, then the suffix scales it: 512
			// * 1024 * 1024 = 536,870,912 bytes.
			String numStr = currArg.replaceAll("[^0-9]", "");
			xmx = Long.parseLong(numStr);

			if (currArg.endsWith("k"))
				xmx *= 1024;
			else if (currArg.endsWith("m"))
				xmx *= 1024 * 1024;
			else if (currArg.endsWith("g"))
				xmx *= 1024 * 1024 * 1024;
			// Only the first -Xmx argument is used.
			break;
		}
		return xmx;
	}
	
	/**
	 * Order: DCB charset, else dcb.DEFAULT-charset when there is no DCB, else ISO-8859-1; an
	 * invalid name also falls back to ISO-8859-1.
	 */
	private static Charset getCharsetFromDCB(DCB dcb) {
		if (dcb == null) {
			SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
			String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");

			if (propertyCharset == null || propertyCharset.isEmpty() ) {
				SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
				return StandardCharsets.ISO_8859_1;
			}
			else {
				return getCharsetFromString(propertyCharset);
			}
		}
		String charset = dcb.getCharset();
		if (charset == null || charset.isEmpty()) {
			SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
			return StandardCharsets.ISO_8859_1;
		}
		
		return getCharsetFromString(charset);
	}
	
	private static Charset getCharsetFromString(String charsetStr) {
		Charset charset;
		try {
			charset = Charset.forName(charsetStr);
		} catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			SortMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. Going to use a default charset.", charsetStr));
			return StandardCharsets.ISO_8859_1;
		}
		return charset;
	}
	
	// Returns true when any SORTIN DCB has VSAM organization
	private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
		//Get the SORTIN DSN paths from dds
		List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
		List<DCB> inDCBs = new ArrayList<DCB>();
		if (inputDSNPaths.isEmpty()) {
			return false;
		}
		else {
			//Get the sortin DCBs
			inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);
			//check whether any input dcb is VSAM
			for (DCB dcb : inDCBs) {
				// One VSAM input is enough to send the whole job to the VSAM sort path.
				if (dcb.isOrganization(DCB.Organization.VS)) {
					return true;
				}
			}
			
			return false;
		}
	}

	private static String getDatabaseNameFromSortin() {
		String filepath = Utils.getDSNPathStartingWith("sortin");
		// Dots in the file name become underscores, e.g. "MY.DATA" gives "my_data".
		return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
	}
	
	private void populateCollationKeys(boolean collationKeysUsed, List<File> inputFiles) throws IOException {
		if(collationKeysUsed) {
			collationKeys = SortUtils.getCollationKeysForEachSortField(inputFiles, recordLength, sortFields, charset, loggingOn, recordsRead);
		}
		else {
			// Without collation one empty entry per sort field is kept so indices still match
			// sortFields.
			collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
		}
	}
	
	private void transformInput(DCB inputDCB) {
		//get protocol from input dcb
		DCB.Protocol protocol = null;
		if (inputDCB != null) {
			if (inputDCB.hasProtocol(DCB.Protocol.SYNC)) {
				protocol = DCB.Protocol.SYNC;
			}else if (inputDCB.hasProtocol(DCB.Protocol.IBMV)) {
				protocol = DCB.Protocol.IBMV;
			}else if (inputDCB.hasProtocol(DCB.Protocol.IBMVB)) {
				protocol = DCB.Protocol.IBMVB;
			}
		}
		
		// Inputs with no SYNC, IBMV or IBMVB protocol are treated as line sequential; the first
		// protocol found in that order wins.
		if (protocol == null) {
			inputFiles = inputFiles.stream().map(file -> transformLineSequentialFileToFixedSize(file)).collect(Collectors.toList());
		}
		else {
			DCB.Protocol finalProtocol = protocol;
			inputFiles = inputFiles.stream().map(file -> transformRecordDescriptorWordToFixedSize(file, finalProtocol)).collect(Collectors.toList());
		}
	}
	
	private void transformOutput(File tempOutputFile, int outIdx, DCB inDCB) throws IOException {
		// A missing or null output DCB skips the protocol branches and falls to the FTOV or
		// line-sequential handling.
		if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.SYNC)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.SYNC, true);
		}
		else if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMV)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMV, true);
		}
		else if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMVB)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMVB, true);
		}
		else {
			File outputFile = getActualOutputFile(tempOutputFile);
			if (outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
				// The conversion reads records of recordLength bytes, so it is switched to the
				// output length first; after this call both fields hold the widened length.
				recordLength = outputRecordLength;
				transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMV, false);
				// The RDW conversion ran with the unprefixed length; adding 4 afterwards makes the
				// recorded LRECL include the 4-byte record descriptor word, e.g. an 80-byte record
				// becomes LRECL 84 in the output DCB.
				recordLength = outputRecordLength += 4;
				if (outIdx < HSORT.outDCBs.size()) {
					HSORT.outDCBs.get(outIdx).setRecordFormat(DCB.RecordFormat.V);
					HSORT.outDCBs.get(outIdx).setOrientation(DCB.Orientation.NONINDEXED);
					HSORT.outDCBs.get(outIdx).setLrecl(outputRecordLength);
					// Signals the later writeRecordLengthToDCB step that this output's DCB length
					// was changed here.
					updateOutputRecordLength = true;
				}
			}
			else {
				transformFixedSizeFileToLineSequential(tempOutputFile, inDCB);
			}
		}
	}
	
	private void appendNewOutputToOriginalContent(File targetFile, File outputFile) throws IOException {
		File originalOutputFile = copiedOriginalOutputFilesMap.get(outputFile.getPath());
		// Outputs with no saved original are left as they are.
		if (originalOutputFile == null)
			return;

		File tempFile = new File(originalOutputFile.getAbsolutePath() + ".temp");
		tempFile.deleteOnExit();

		boolean isLineSequential = false;
		int outIdx = HSORT.outputFiles.indexOf(outputFile);
		if (outDCBs != null && outIdx >= 0 && outIdx < outDCBs.size()) {
			DCB outDCB = outDCBs.get(outIdx);
			if (outDCB != null) {
				isLineSequential = outDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL;
			}
		}

		// Original content is written first, then the new output appended, then the combined file
		// copied back over the target.
		SortUtils.writeToVariableRecordLengthFile(originalOutputFile, tempFile, false, isLineSequential);
		SortUtils.writeToVariableRecordLengthFile(targetFile, tempFile, true, isLineSequential);
		SortUtils.writeToVariableRecordLengthFile(tempFile, targetFile, false, isLineSequential);
	}
    // ---- members moved from HSORT.8.java ----

	private File transformFixedSizeWithRDWToFixedSize(File input, DCB.Protocol protocol, int recordWithRDWLength, int size) throws FileNotFoundException, IOException {
		if (protocol == null) {
			return input;
		}	
		List<byte[]> newRecordList = new ArrayList<>();
		String filePath = SortUtils.getFilePathWithRemovedProtocols(input);
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)))) {
			// IBM records have no length prefix, so nothing is stripped from them.
			int lengthBytesLength = switch(protocol) {
			case SYNC -> 2;
			case IBMV -> 4;
			case IBMVB -> 4;  
			case IBM -> 0;
			default -> 2;
			};

			byte[] oldRecord = new byte[recordWithRDWLength];
			// Each fixed-size slot carries the length word at its front; only that prefix is
			// dropped, and the input file is rewritten in place.
			while (inputStream.read(oldRecord) != -1) {
				byte[] newRecord = new byte[recordWithRDWLength - lengthBytesLength];
				System.arraycopy(oldRecord, lengthBytesLength, newRecord, 0, recordWithRDWLength - lengthBytesLength);
				newRecordList.add(newRecord);
				oldRecord = new byte[recordWithRDWLength];
			}		
		}
		//Write to file        
		if(newRecordList.size()>0) {
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(input))) {
				for(byte[] newRec : newRecordList) {
					outputStream.write(newRec);
				}
			}
		}		
		return input;
	}

	private File transformRecordDescriptorWordToFixedSize(File input, DCB.Protocol protocol) {
		//check if protocol exists in the DCB if not return the original file
		if(inDCBList != null && inDCBList.size() > 0) {
			for(DCB inDCB : inDCBList) {
				// Only the DCB whose dataset name matches the file name, ignoring case, decides
				// whether the file has an RDW.
				if(inDCB==null || inDCB.getDatasetName() == null || !inDCB.getDatasetName().equalsIgnoreCase(input.getName())) {
					continue;
				}
				//No protocol means the file is not in RDW format,
				//so just return the input file without transformation
				if(inDCB.getProtocols() == null) {
					return input;
				}
			}
		}       
		File transformedInput = null;
		try {
			transformedInput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.INPUT.", "").toFile();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut("Cannot convert file in RDW format " + input.getPath() + ". Temp file cannot be created.");
			exit(16);

		}
		String filePath = SortUtils.getFilePathWithRemovedProtocols(input);
		try(InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedInput))) {
			Integer lengthBytesLength = null; //RDW
			Integer currRecLen = null;
			byte[] record = null; 
			switch (protocol) {
			case SYNC:
				lengthBytesLength = 2; break;
			case IBMV:
			case IBMVB:
				lengthBytesLength = 4; break;
			default:
				lengthBytesLength = 2; break;
			}

			byte[] lengthBytes = new byte[lengthBytesLength];
			while (inputStream.read(lengthBytes) != -1) {
				switch (protocol) {
				case SYNC:
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					record = new byte[currRecLen];
					break;
				case IBMV:
				case IBMVB:
					// IBMV and IBMVB take the length from the first two of the four RDW bytes, and
					// that length includes the 4-byte prefix itself.
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					if(currRecLen < 4) { //No data
						record = new byte[currRecLen];
					}
					else {
						record = new byte[currRecLen - 4]; //4 is for prefix length
					}
					break;
				default:
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					record = new byte[currRecLen];
					break;
				}
				// A record whose length word exceeds recordLength could not fit the fixed-size
				// output slot, so the run stops with return code 16.
				if(currRecLen > recordLength) {
					SortMessagingService.printToSystemOut(String.format("A record with length - %d is found which is larger than the maximum record length - %d", currRecLen, recordLength));
					exit(16);
				}
				// The return count of read is not checked, so a short final record leaves zeros at
				// the end of the buffer.
				inputStream.read(record); //read the record based on the current record length
				if(lengthBytesLength != null) { 
					//add the length bytes to the record
					byte[] recordWithRDW = new byte[record.length + lengthBytesLength];
					System.arraycopy(lengthBytes, 0, recordWithRDW, 0, lengthBytesLength);
					System.arraycopy(record, 0, recordWithRDW, lengthBytesLength, record.length);
					record = recordWithRDW;
				}
				// SYNC and other 2-byte formats also keep their length word in the last two bytes
				// of the padded slot, which transformFixedSizeFileToRecordDescriptorWordFormat
				// reads back; IBMV/IBMVB keep it only at the front.
				if(protocol != DCB.Protocol.IBMVB && protocol != DCB.Protocol.IBMV) {
					byte[] paddedRecord = getPaddedRecordWithLengthEncodedAtTheEnd(record, lengthBytes, protocol);
					outputStream.write(paddedRecord);
				}else {
					byte[] paddedRecord = new byte[recordLength];
					System.arraycopy(record, 0, paddedRecord,  0, record.length);
					outputStream.write(paddedRecord);
				}
				// A fresh buffer is needed because the previous one is still referenced by the
				// copied record.
				lengthBytes = new byte[lengthBytesLength];
			}
		}
		catch(IOException ioe) {
			SortMessagingService.printToSystemOut(String.format("Cannot convert file in RDW format %s. File is not found.", input.getName()));
			exit(16);
		}

		//If a JOIN statement exists, replace the matching join file with the transformed file
		if(joinStatement != null && joinStatement.getJoinkeys() != null && 
				joinStatement.getJoinkeys().getFile1() != null && joinStatement.getJoinkeys().getFile2() != null) {
			//Make sure to change file for file1 or file2 in the join key
			File f = joinStatement.getJoinkeys().getFile1().get(0);
			// Only the first file of each JOINKEYS side is compared, and file1 wins when both
			// sides name the same path.
			if(f != null && f.getAbsolutePath().equals(input.getAbsolutePath())) {
				joinStatement.getJoinkeys().getFile1().set(0, transformedInput);
			} else {
				f = joinStatement.getJoinkeys().getFile2().get(0);
				if(f != null && f.getAbsolutePath().equals(input.getAbsolutePath())) {
					joinStatement.getJoinkeys().getFile2().set(0, transformedInput);
				}
			}
		}
		return transformedInput;
	}

	private byte[] getPaddedRecordWithLengthEncodedAtTheEnd(byte[] record, byte[] encodedLength, DCB.Protocol protocol) {
		byte[] paddedRecord = new byte[recordLength];
		switch (protocol) {
		case SYNC:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 2, encodedLength.length);
			break;
		case IBMV:
		case IBMVB:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 4, encodedLength.length);
			break;
		default:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 2, encodedLength.length);
			break;
		}
		return paddedRecord;
	}	
	
	private void transformFixedSizeFileToRecordDescriptorWordFormat(File output, DCB.Protocol protocol, boolean isRDWFormatRequired) throws IOException {
		File newOutput = new File(SortUtils.getFilePathWithRemovedProtocols(getActualOutputFile(output)));
		File transformedOutput = null;
		try {
			transformedOutput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.OUTPUT.", "").toFile();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut("Cannot convert file to RDW format " + newOutput.getPath() + ". Temp file cannot be created.");
			exit(16);
		}

		int shiftByDefault = 4;
		int shiftBy = 0;
		// With FTOV on a fixed-length input that already needs RDW format, the record is read 4
		// bytes shorter so the added RDW keeps the total at recordLength.
		if(isRDWFormatRequired && !isInputWithVariableLength && outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
			shiftBy = 4;
			shiftByDefault = 0;
		}
		
		try(InputStream inputStream = new BufferedInputStream(new FileInputStream(output));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedOutput))) {
			byte[] currRecord = new byte[recordLength - shiftBy];
			long recCount = 0L;
			while(inputStream.read(currRecord) != -1) {
				Integer recLen = null;

				if(outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
					//Add the RDW info
					recLen = isRDWFormatRequired?recordLength: recordLength + 4;
					byte[] record = new byte[isRDWFormatRequired?recordLength:recordLength + 4];
					byte[] rdwVal = new byte[4];
					// The length is formatted as four hex digits and parsed to two big-endian
					// bytes, e.g. 84 becomes "0054" and then 0x00 0x54; bytes 2 and 3 of the RDW
					// stay zero.
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, rdwVal, 0, 2);
					System.arraycopy(rdwVal,  0, record, 0,  rdwVal.length);
					System.arraycopy(currRecord,  0, record, 4, isRDWFormatRequired?currRecord.length - shiftByDefault: currRecord.length);
					// For FTOV with an RDW already required, the read buffer is 4 bytes short and
					// its tail is copied minus shiftByDefault; otherwise the whole buffer lands
					// after a fresh 4-byte RDW.
					currRecord = record;
				}else {
					switch (protocol) {
					case SYNC:
						// For SYNC-style records the length was stored in the last two bytes of
						// each padded slot.
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF); break;	
					case IBMV:
					case IBMVB:
						// Variable-length input keeps its RDW at the front, so the length comes
						// from the first two bytes; fixed input uses the full record length.
						if(isInputWithVariableLength)
							recLen = ((currRecord[0] & 0xFF) << 8) | (currRecord[1] & 0xFF);
						else
							recLen = recordLength;
						break;
					default:
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF); break;
					}
				}
				byte[] realRecord = null;
				switch (protocol) {
				case SYNC:
					realRecord = new byte[recLen + 2];
					System.arraycopy(currRecord,  recordLength - 2, realRecord, 0, 2);
					// The record is written as a 2-byte length followed by its data, which follows
					// the length at the start of the slot.
					System.arraycopy(currRecord, 2, realRecord, 2, Math.min(recLen, recordLength - 2));
					break;
				case IBMV:
				case IBMVB:
					realRecord = new byte[recLen];
					SortUtils.fillArrayWithSpacesOrNull(realRecord);
					if(isInputWithVariableLength) {
						System.arraycopy(currRecord, 0, realRecord, 0, Math.min(currRecord.length, recLen));
					}
					else { 
						//if FTOV continue to output records of fixed size
						if(outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
							realRecord = currRecord;
						}
						else {
							byte[] rdwVal = new byte[4];
							System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, rdwVal, 0, 2);
							System.arraycopy(rdwVal,  0, realRecord, 0,  rdwVal.length);
							System.arraycopy(currRecord, 0, realRecord, 4, Math.min(recLen - shiftByDefault, recordLength));
						}
					}
					break;
				default:
					realRecord = new byte[recLen + 2];
					System.arraycopy(currRecord,  recordLength - 2, realRecord, 0, 2);
					System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
					break;
				}

				if(outfilVLTRIM != null && outfilVLTRIM.containsKey(newOutput.getPath())) {
					Byte trimByte = null;
					String trimField = outfilVLTRIM.get(newOutput.getPath()).trim();
					String vltrimVal = trimField.substring(trimField.indexOf("'") + 1, trimField.lastIndexOf("'"));
					if (trimField.toUpperCase().startsWith("X")) {
						// A hex VLTRIM value is read as IBM-273 text and re-encoded in the run
						// charset; only the first resulting byte is used as the trim byte.
						trimByte = new String(DatatypeConverter.parseHexBinary(vltrimVal), "IBM-273").getBytes(charset)[0]; 
					} else if (trimField.toUpperCase().startsWith("C")) {
						trimByte = vltrimVal.getBytes(charset)[0];
					} else {
						SortMessagingService.printToSystemErr("Unknown VLTRIM type: " + trimField);
						exit(16);
					}
					if (trimByte == null) {
						SortMessagingService.printToSystemErr("Unknown VLTRIM value: " + trimField);
						exit(16);
					}

					// Bytes 0 to 3 are the RDW; only the data after them is trimmed, and a new RDW
					// with the shorter length is then written in front.
					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					int trimIndex = record.length;
					// The scan stops above index 0, so the first data byte is never trimmed even
					// when it matches the trim byte.
					for (int i=record.length-1; i > 0; --i){
						if (trimByte.compareTo(record[i]) == 0) {
							trimIndex = i;
						} else {
							break;
						}
					}
					record = Arrays.copyOfRange(record, 0, trimIndex);

					recLen = record.length + 4;
					realRecord = new byte[recLen];
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)),  0, realRecord, 0, 2);
					System.arraycopy(record,  0, realRecord, 4, record.length);
				}

				if(outfilVLTRAIL != null && outfilVLTRAIL.containsKey(newOutput.getPath())) {
					byte[] trailBytes = null;
					String trailField = outfilVLTRAIL.get(newOutput.getPath()).trim();
					String vltrailVal = trailField.substring(trailField.indexOf("'") + 1, trailField.lastIndexOf("'"));
					if (trailField.toUpperCase().startsWith("X")) {
						//when hex values are kept, the hex value is decoded without EBCDIC conversion
						if(keepHexValues())
							trailBytes = new String(DatatypeConverter.parseHexBinary(vltrailVal)).getBytes(charset);
						else
							trailBytes = new String(DatatypeConverter.parseHexBinary(vltrailVal), "IBM-273").getBytes(charset);
					} else if (trailField.toUpperCase().startsWith("C")) {
						trailBytes = vltrailVal.getBytes(charset);
					} else {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL type: " + trailField);
						exit(16);
					}

					if (trailBytes == null) {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL value: " + trailField);
						exit(16);
					}

					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					byte[] recordWithVLTRAIL = new byte[record.length + trailBytes.length];
					System.arraycopy(record,  0, recordWithVLTRAIL, 0, record.length);

					System.arraycopy(trailBytes, 0, recordWithVLTRAIL, record.length, trailBytes.length);
					record = recordWithVLTRAIL;

					// The RDW length counts its own 4 bytes, e.g. 10 data bytes plus a 3-byte
					// trailer give 17.
					recLen = record.length + 4;
					realRecord = new byte[recLen];
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)),  0, realRecord, 0, 2);
					System.arraycopy(record,  0, realRecord, 4, record.length);
				}				
				outputStream.write(realRecord);
				recCount++;
				currRecord = new byte[recordLength - shiftBy];
			}
			// The count is kept per output path after all transformations.
			recordCount.put(newOutput.getPath(), recCount);
			outputStream.flush();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut(String.format("Cannot convert fixed size file %s. File is not found.", newOutput.getName()));
			ioe.getMessage();
			exit(16);
		}

		// The transformed temp file replaces the content of the sort output file.
		SortUtils.writeToVariableRecordLengthFile(transformedOutput, output, false, null);
	}

	private File transformLineSequentialFileToFixedSize(File output) {
		File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + ".txt");
		transformedInput.deleteOnExit();

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(output), charset));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(transformedInput), charset))
				){
			String record;
			while ((record = reader.readLine()) != null) {
				// Each line becomes exactly recordLength characters: longer lines are cut and
				// shorter ones padded with spaces, and no separators are written.
				if (record.length() > recordLength) {
					record = record.substring(0, recordLength);
				} else if (record.length() < recordLength) {
					int numSpacesToPad = recordLength - record.length();
					String paddedRecord = String.format("%1$-"+numSpacesToPad+"s", " ");
					record = record.concat(paddedRecord);
				}
				writer.write(record);
			}
		}
		catch(IOException ex) {
			SortMessagingService.printToSystemOut(String.format("Failed to convert line sequential file %s. Exception - %s", output.getName(), Objects.toString(ex.getMessage(), "")));
			exit(16);
		}		
		return transformedInput;
	}

	private void transformFixedSizeFileToLineSequential(File output, DCB inDCB) throws IOException {
		File actualOutput = getActualOutputFile(output);

		String path = SortUtils.getFilePathWithRemovedProtocols(output);
		byte[] content = Files.readAllBytes(Paths.get(path));

		int lineSeparatorSize = LINE_SEPARATOR_AS_BYTES.length;

		// Print-control handling applies only to SORTOUT or SORTOF output files written from an
		// FBA dataset, where byte 0 is an ASA carriage-control character.
		boolean isOutputPrintRecords = actualOutput.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\w{1,2}.txt))$") 
				&& inDCB != null && inDCB.getRecordFormat() == DCB.RecordFormat.FBA;	
		boolean isLineSequentialOutputWithRecordLength 
		= inDCB != null && inDCB.getRecordFormat() == DCB.RecordFormat.V && inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL);		

		List<byte[]> writeRecList = new ArrayList<>();
		for (int p = 0; p < content.length; p = p + recordLength) {                	
			byte[] record = new byte[recordLength];
			System.arraycopy(content, p, record, 0, recordLength);

			if (isOutputPrintRecords) {
				// A '1' is replaced by a form feed and the record keeps its length, so the control
				// byte is not removed.
				if (record[0] == 0x31) {			//the first byte should be 1
					record[0] = 0x0C; 				//then this is the new page		 
				}
				else if (record[0] == 0x30) {		//the first byte should be 0
					writeRecList.add(LINE_SEPARATOR_AS_BYTES); // add new line
					record = removeControlCharacter(record);
				} 
				else if (record[0] == 0x2D) {		//the first byte should be -
					writeRecList.add(LINE_SEPARATOR_AS_BYTES);
					writeRecList.add(LINE_SEPARATOR_AS_BYTES);// add two new lines
					record = removeControlCharacter(record);
				} 
				else if (record[0] == 0x20 		//the first byte should be space 
						|| record[0] == 0x2B) { //the first byte should be + for overposition	                        		
					record = removeControlCharacter(record);
				}            		    
			} 
			else if (!isLineSequentialOutputWithRecordLength) {
				record = removeRightPadding(record);
			} 

			// Variable-length line-sequential output keeps the full record and appends the
			// separator after it.
			if(isLineSequentialOutputWithRecordLength) {
				byte[] newRecord = new byte[record.length + lineSeparatorSize];
				System.arraycopy(record, 0, newRecord, 0, record.length);
				System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, newRecord, newRecord.length - lineSeparatorSize, lineSeparatorSize);
				record = newRecord;
			} else {
				// The separator overwrites the record's last bytes, so a full-width record loses
				// its final characters unless removeRightPadding left spare room.
				System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, record, record.length - lineSeparatorSize, lineSeparatorSize);
			}
			writeRecList.add(record);
		}

		// Plain line-sequential output has no separator after the last record.
		if(writeRecList.size()>0 && !isOutputPrintRecords && !isLineSequentialOutputWithRecordLength) {
			//Remove the last line separator

			byte[] lastRecord = writeRecList.get(writeRecList.size() - 1);
			byte[] lastRecordWithoutLineSep = Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
			writeRecList.remove(writeRecList.size() - 1);			
			writeRecList.add(lastRecordWithoutLineSep);
		}

		//Write to file
		copyToOutputFile(writeRecList, output);
	}

	private byte[] removeRightPadding(byte[] record) {
		int rpSize = record.length - 1;
		// The loop stops at index 0, so a record whose only non-space byte is the first one is
		// also returned unchanged.
		while(rpSize > 0 && record[rpSize--] == 0x20){
			//Decrement rpSize while trailing spaces are found, eventually rpSize may reach 0
			//which signifies that this is the padded record.
		}

		if(rpSize == 0) {
			//If record only contains spaces then keep it as is
			return record;
		}

		// The loop post-decrements once more after the last non-space test, so 2 is added back;
		// e.g. "AB  " leaves rpSize at 0 after testing index 1, giving length 2.
		int lengthOfActualRec = rpSize + 2;// add 2 because one decrement after the last condition, we need to have the right pad counted as well

		// Room for the line separator is reserved at the end because the caller overwrites the
		// last bytes of the returned record with it.
		int newRecLength = lengthOfActualRec + LINE_SEPARATOR_AS_BYTES.length;		
		byte[] newRecord = new byte[newRecLength];
		System.arraycopy(record, 0, newRecord, 0, lengthOfActualRec);
		return newRecord;
	}

	private byte[] removeControlCharacter(byte[] record) {
		byte[] newRec = new byte[record.length];
		SortUtils.fillArrayWithSpacesOrNull(newRec);
		// The record is shifted left one byte and the last position is filled by
		// fillArrayWithSpacesOrNull, so the length does not change.
		System.arraycopy(record, 1, newRec, 0, record.length-1);
		return newRec;
	}

	private int getMaxItemsAdjustForDuplicatesInOrder() {
		int maxItemsAdjusted = getmaxItemsPerFile();
		if(isKeepDuplicatesOrder) {
			// Counts at or above Integer.MAX_VALUE cannot fit in the int item limit, so the order
			// of equal keys is not held in that case.
			if(recordsRead >= Integer.MAX_VALUE) {
				SortMessagingService.printToSystemOut("Too many records for Sort with EQUALS. Duplicates order will not be gauranteed");
			}
			else {
				// Raising the per-file limit to the record count keeps all records in one file, so
				// duplicates keep their input order.
				if(maxItemsAdjusted < recordsRead) {
					//Set maximum items equal to the number of records read
					maxItemsAdjusted = (int)recordsRead;						
					SortMessagingService.printToSystemOut("EQUALS specified to maintain duplicates order, maxItemsPerFile increased");
				}
			}
		}
		return maxItemsAdjusted;
	}
    // ---- members moved from HSORT.9.java ----

	private List<File> applyJoin(List<File> inputFiles, int[] inRecLength) throws IOException {
		// JOIN
		if (joinStatement == null) {
			return inputFiles;
		}
		
		outputRecordLength = getOutLrecl(0);

		int recordLengthF1 = recordLength;
		int recordLengthF2 = recordLength;

		// The caller reads the new length back through this one-element array; the reformat cases
		// below may overwrite it again.
		inRecLength[0] = outputRecordLength;

		for (DCB inDCB: inDCBList) {

			// Only the first dataset of each JOINKEYS file is matched to set its length; a DCB
			// matching neither keeps the default recordLength.
			if (
				inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile1().get(0).getName())
				) {
				recordLengthF1 = inDCB.getLrecl();
				continue;
			} 
			
			if (
				inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile2().get(0).getName())
					
				) {
				recordLengthF2 = inDCB.getLrecl();
				continue;
			}
		}
		
		Path tempPath = Paths.get(getSorterTempDir());
		File joinedFile;

		List<SortField> joinKeysF1Fields = joinStatement.getJoinkeys().getF1Fields();
		List<SortField> joinKeysF2Fields = joinStatement.getJoinkeys().getF2Fields();

		List<SortField> allFields = Stream.concat(joinKeysF1Fields.stream(), joinKeysF2Fields.stream())
			.collect(Collectors.toList());

		List<FieldComparator> joinComparator = new ArrayList<FieldComparator>();
		
		// One binary comparator per key field, covering both F1 and F2 keys so the list lines up
		// index by index with allFields.
		for (int i = 0; i < allFields.size(); i++) {
			joinComparator.add(FieldComparator.BI);
		}

		List<Map<String, CollationKey>> joinCollationKeys = SortUtils.getDefaultColletionKeyList(allFields.size(),0);

		File joinKeysF1;
		// Several F1 datasets are joined into one temp file so the sorter and join see a single
		// input.
		if (joinStatement.getJoinkeys().getFile1().size()==1) {
			joinKeysF1 = joinStatement.getJoinkeys().getFile1().get(0);
		} else { // java concatenate needed
			joinKeysF1 = Files.createTempFile(tempPath,"JOINKEYS.F1CONCATENATED.", "").toFile();
			
			SortUtils.concatenateFiles(joinKeysF1,joinStatement.getJoinkeys().getFile1());
		}

		File sortedJoinKeysF1 = joinKeysF1;
		// Presorted input is used as is; otherwise the sorted copy goes to a temp file and the
		// original is left untouched.
		if (!joinStatement.getJoinkeys().isSortedF1()) {
			sortedJoinKeysF1 = Files.createTempFile(tempPath,"JOINKEYS.SORTED.F1.", "").toFile();
			invokeBigSorter(joinKeysF1, joinKeysF1Fields, joinComparator, joinCollationKeys, recordLengthF1, sortedJoinKeysF1);
		}

		File joinKeysF2;
		if (joinStatement.getJoinkeys().getFile2().size()==1) {
			joinKeysF2 = joinStatement.getJoinkeys().getFile2().get(0);
		} else { // java concatenate needed
			joinKeysF2 = Files.createTempFile(tempPath,"JOINKEYS.F2CONCATENATED.", "").toFile();
			SortUtils.concatenateFiles(joinKeysF2,joinStatement.getJoinkeys().getFile2());
		}
		
		File sortedJoinKeysF2 = joinKeysF2;
		if (!joinStatement.getJoinkeys().isSortedF2()) {
	    	sortedJoinKeysF2 = Files.createTempFile(tempPath,"JOINKEYS.SORTED.F2.", "").toFile();
			invokeBigSorter(joinKeysF2, joinKeysF2Fields, joinComparator, joinCollationKeys, recordLengthF2, sortedJoinKeysF2);
		}

		joinedFile = Files.createTempFile(tempPath,"JOINKEYS.JOINED.", "").toFile();

		switch (joinStatement.getJoinType()) {
	    	case F1:
				applyJoinReformatLeftOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, ReformatField.FieldType.F1);
				// With REFORMAT fields the joined record takes the reformat layout, so the record
				// length used from here on changes with it.
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
	        	}
				break;
	        case F2:

				applyJoinReformatRightOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, ReformatField.FieldType.F2);
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
				}
	        	break;

	        case F1F2:

				applyJoinReformatFullOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, ReformatField.FieldType.F1);
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
				}

	        	break;

	        case REFORMAT:
				applyJoinReformat(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, null);

	        	break;
	        
	        case NONE: // create matchbased output, matching only, just two input types
	        case F1ONLY:

				// F1 records whose key does not occur in F2, or for NONE those whose key does
				try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1)) {
					try (Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2)) {
						try (Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF1).createWriter(joinedFile)) {
							
							// F2 keys are held in a hash set, so this mode does not rely on either
							// input being sorted, but all distinct F2 keys must fit in memory.
							Set<String> f2KeySet = new HashSet<>();
        					byte[] recordF2;
							
							// The F2 reader is drained before the F1 loop so every F2 key is known
							// before any F1 record is tested.
							while ((recordF2 = readerF2.read()) != null) {
								String key = extractJoinKeyAsString(recordF2, joinKeysF2Fields, charset);
								f2KeySet.add(key);
							}

							byte[] recordF1;
							String key;
							
							while ((recordF1 = readerF1.read()) != null) {
								key = extractJoinKeyAsString(recordF1, joinKeysF1Fields, charset);

								// Keys are compared as decoded strings in the job charset, not by
								// the BI comparator used for sorting, so two byte sequences that
								// decode to the same text count as a match.
								if (f2KeySet.contains(key) == (joinStatement.getJoinType() == JOIN.JoinType.NONE)) {
									writer.write(recordF1);
								}
							}
						}
					}
				}
				
				// The output keeps the F1 layout, so the later steps use F1's length;
				// invokeBigSorter reads this flag.
				recordLength = inRecLength[0] = joinRecordLength = recordLengthF1;
				updateJoinRecordLength = true;

	        	break;

	        case F2ONLY:
	        	
				// F2 records whose key does not occur in F1
			     try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1)) {
					try (Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2)) {
						try (Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF2).createWriter(joinedFile)) {
							
							Set<String> f1KeySet = new HashSet<>();
        					byte[] recordF1;
							
							while ((recordF1 = readerF1.read()) != null) {
								String key = extractJoinKeyAsString(recordF1, joinKeysF1Fields, charset);
								f1KeySet.add(key);
							}

							byte[] recordF2;
							String key;
							
							while ((recordF2 = readerF2.read()) != null) {
								key = extractJoinKeyAsString(recordF2, joinKeysF2Fields, charset);

								if (!f1KeySet.contains(key)) {
									writer.write(recordF2);
								}
							}
						}
					}
				}

				// The output keeps the F2 layout, so the later steps use F2's length.
				recordLength = inRecLength[0] = joinRecordLength = recordLengthF2;
				updateJoinRecordLength = true;
				break;

			default:
				break;
		}

		// Every join type ends in one temp file, which replaces the original input list.
		return Arrays.asList(joinedFile);
	}

	private String extractJoinKeyAsString(byte[] record, List<SortField> joinFields, Charset charset) {
		StringBuilder keyBuilder = new StringBuilder();
		for (SortField field : joinFields) {
			int fieldStart = field.start - 1;
			// Field start is 1-based; a field at start 5 with length 3 takes bytes 4..6 of the
			// record. A field ending past the record end throws rather than padding.
			byte[] fieldBytes = Arrays.copyOfRange(record, fieldStart, fieldStart + field.length);
			keyBuilder.append(new String(fieldBytes, charset));
		}
		return keyBuilder.toString();
	}

	private void invokeBigSorter (List<File> inputFiles, File outputFile) throws IOException {
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

		SortMessagingService.printToSystemOut("Sorting with the following parameters:\n\t Max Files Per Merge: " + maxFilesPerMerge +  ", Max Items Per File: " + maxItemsPerFile + ", Initial Sort In Parallel: " + (initialSortInParallel ? "Yes" : "No") + ", Buffer Size: " + bufferSize + ", Temp. Directory: " + tempDir);
		
		// After an F1ONLY or F2ONLY join the records keep that file's length, which can differ
		// from recordLength.
		int sortRecordLength = recordLength;

		if (updateJoinRecordLength) {
			sortRecordLength = joinRecordLength;
		}

				Sorter
						.serializer(Serializer.fixedSizeRecord(sortRecordLength))
						.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
						.input(inputFiles)
						.output(outputFile)
                        .maxFilesPerMerge(maxFilesPerMerge)
						.maxItemsPerFile(maxItemsPerFile)
						.initialSortInParallel(initialSortInParallel)
						.bufferSize(bufferSize)
						.tempDirectory(new File(tempDir))
						.unique(dupKeysFields != null && !dupKeysFields.isEmpty())
						.sort();

	}

	/**
	 * Used for the JOINKEYS inputs: it takes the caller's keys, comparators and record length
	 * instead of the main sort settings.
	 */
	private void invokeBigSorter (File inputFile, List<SortField> sortFields,  List<FieldComparator> comparators, List<Map<String, CollationKey>> collationKeys, int recordLength, File outputFile) throws IOException {

		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

				Sorter
						.serializer(Serializer.fixedSizeRecord(recordLength))
						.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
						.input(inputFile)
						.output(outputFile)
                        .maxFilesPerMerge(maxFilesPerMerge)
						.maxItemsPerFile(maxItemsPerFile)
						.initialSortInParallel(initialSortInParallel)
						.bufferSize(bufferSize)
						.tempDirectory(new File(tempDir))
						.unique(dupKeysFields != null && !dupKeysFields.isEmpty())
						.sort();

	}
	
	/**
	 * Does nothing and returns the input unchanged when no dup-key fields are set.
	 */
	private List<File> applyDupKeys(List<File> inputFiles, boolean collationKeysUsed) throws IOException {

		if ((dupKeysFields != null) && (!dupKeysFields.isEmpty())) {

			int maxFilesPerMerge = getMaxFilesPerMerge();
			// Unlike the other sorts, this one uses the plain item count, not the count adjusted
			// for duplicates.
			int maxItemsPerFile = getmaxItemsPerFile();
			boolean initialSortInParallel = getInitialSortInParallel();
			int bufferSize = getBufferSize();
			String tempDir = getSorterTempDir();

			List<FieldComparator> comparatorsList = SortUtils.getSortFieldComparators(dupKeysFields, charset, collationKeysUsed);

			File outputFile = Files.createTempFile(Paths.get(getSorterTempDir()),"DUPKEYS.", "").toFile();

				Sorter
						.serializer(Serializer.fixedSizeRecord(recordLength))
						.comparator(new HSortComparator(dupKeysFields, comparatorsList, charset, collationKeys))
						.input(inputFiles)
						.output(outputFile)
						.maxFilesPerMerge(maxFilesPerMerge)
						.maxItemsPerFile(maxItemsPerFile)
						.initialSortInParallel(initialSortInParallel)
						.bufferSize(bufferSize)
						.tempDirectory(new File(tempDir))
						.sort();

                        // The sorted temp file replaces the input list for the following steps.
                        inputFiles = Arrays.asList(outputFile);
		}

        return inputFiles;
	}
    // ---- members moved from HSORT.10.java ----
    /*
     * Performs the REFORMAT step of a JOIN over two key-sorted work files, writing joined records to
     * an output file; on any failure it sets return code 16, logs and exits.
     */

    /**
     * Merge join over two files read fully into memory as (key slice, record) pairs; fieldType,
     * when not null, names the file whose unpaired records are also written.
     */
    private void applyJoinReformat(final File sortedJoinKeysF1, final int recordLengthF1,
                                   final List<SortField> fieldsF1,
                                   final File sortedJoinKeysF2, final int recordLengthF2,
                                   final List<SortField> fieldsF2,
                                   final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            record = new byte[recordLengthF1];
            List<Map.Entry<byte[], byte[]>> recordF1List = new ArrayList<>();
            // A short read at end of file still counts as a record, so a trailing partial record
            // keeps stale or zero bytes in the rest of the buffer.
            while (readerF1.read(record) != -1) {
                final byte[] recordF1Slice = getRecordSlice(record, fieldsF1);
                // With variable-length input the first two bytes hold the record length
                // big-endian, e.g. 0x00 0x50 trims the record to 80 bytes; the key slice is taken
                // before trimming.
                if (isInputWithVariableLength) { //Trim to actual length (RDW)
                    final int rdwRecLen = ((record[0] & 0xFF) << 8) |
                            (record[1] & 0xFF);
                    record = Arrays.copyOf(record, rdwRecLen);
                }
                recordF1List.add(new AbstractMap.SimpleEntry<byte[], byte[]>(recordF1Slice, record));
                // A fresh buffer per record is required because the previous array is kept in the
                // list.
                record = new byte[recordLengthF1];
            }

            record = new byte[recordLengthF2];
            List<Map.Entry<byte[], byte[]>> recordF2List = new ArrayList<>();
            while (readerF2.read(record) != -1) {
                final byte[] recordF2Slice = getRecordSlice(record, fieldsF2);
                if (isInputWithVariableLength) { //Trim to actual length (RDW)
                    final int rdwRecLen = ((record[0] & 0xFF) << 8) |
                            (record[1] & 0xFF);
                    record = Arrays.copyOf(record, rdwRecLen);
                }
                recordF2List.add(new AbstractMap.SimpleEntry<byte[], byte[]>(recordF2Slice, record));
                record = new byte[recordLengthF2];
            }

            // The direction of the first F1 key field decides which comparison result means F2 has
            // moved past F1; mixed directions across key fields are not considered.
            final boolean isOrderAscending = fieldsF1.get(0).isAscending;

            List<byte[]> formattedRecordList = new ArrayList<>();
            final int batchSize = 10000;
            boolean firstBatchWritten = false;

            int index = 0;
            boolean firstMatchFound = false;
            int firstMatchIndex = 0;
            final int formattedRecordLength = getReformatLength();

            Byte fill = null;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                // The fill value is expected as X'..' or C'..': the two leading characters and the
                // closing quote are stripped, and only the first resulting byte is used.
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            // F1 records are visited in key order; index marks where the F2 scan starts, so F2 is
            // not rescanned from the beginning for each F1 record.
            for (Map.Entry<byte[], byte[]> recordF1 : recordF1List) {

                // After a run of matches the scan restarts at the first matching F2 record, so the
                // next F1 record with the same key pairs with the same F2 duplicates.
                if (firstMatchFound) {
                    index = firstMatchIndex;
                    firstMatchIndex = 0;
                    firstMatchFound = false;
                }

                int i = index;
                recordF2: for (; i < recordF2List.size(); i++) {
                    final Map.Entry<byte[], byte[]> recordF2 = recordF2List.get(i);
                    final int compare = FieldComparator.BI.compareFields(recordF1.getKey(), recordF2.getKey(),
                            null, null, null);
                    if (compare == 0) {
                        if (!joinStatement.getReformatFields().isEmpty()) {

                            List<byte[]> formattedRecord = new ArrayList<>();
                            for (int reformatFieldIndex = 0; reformatFieldIndex < joinStatement.getReformatFields().size();
                                 reformatFieldIndex++) {
                                final ReformatField reformatField = joinStatement.getReformatFields().get(reformatFieldIndex);
                                byte[] formattedRecordSlice;
                                if (fieldType != null) {
                                    final byte[] recordToReformat = reformatField.fieldType == fieldType
                                            ? recordF1.getValue() : recordF2.getValue();
                                    formattedRecordSlice = Arrays.copyOfRange(recordToReformat, reformatField.start - 1,
                                            reformatField.start - 1 + reformatField.length);
                                } else if (reformatField.fieldType == null && reformatFieldIndex > 0
                                        && joinStatement.getReformatFields().get(reformatFieldIndex - 1).start == 1
                                        && joinStatement.getReformatFields().get(reformatFieldIndex - 1).length == 4
                                        && reformatField.length == 0) {

                                    final byte[] recordToReformat =
                                            joinStatement.getReformatFields().get(reformatFieldIndex - 1).fieldType ==
                                                    ReformatField.FieldType.F1
                                                    ? recordF1.getValue() : recordF2.getValue();
                                    formattedRecordSlice = Arrays.copyOfRange(recordToReformat,
                                            reformatField.start - 1, recordToReformat.length);
                                }
                                else {
                                    formattedRecordSlice = Arrays.copyOfRange(reformatField.fieldType ==
                                                    ReformatField.FieldType.F1 ? recordF1.getValue() : recordF2.getValue(),
                                            reformatField.start - 1,
                                            reformatField.start - 1 + reformatField.length);
                                }

                                formattedRecord.add(formattedRecordSlice);
                            }
                            formattedRecordList.addAll(formattedRecord);

                            // Variable-length output is padded with spaces or nulls up to
                            // recordLength so every written record reaches at least that length.
                            if (isInputWithVariableLength) { //Pad to record length
                                final int totalFormattedRecordLength = formattedRecord.stream()
                                        .mapToInt(r -> r.length).sum();
                                if (totalFormattedRecordLength < recordLength) {
                                    final byte[] pad = new byte[recordLength - totalFormattedRecordLength];
                                    SortUtils.fillArrayWithSpacesOrNull(pad);
                                    formattedRecordList.add(pad);
                                }
                            }

                            // When a fill byte is set, each joined record is padded up to the
                            // total REFORMAT length, e.g. 70 bytes of fields with a length of 80
                            // adds 10 fill bytes.
                            if (fill != null) {
                                final int totalFormattedRecordLength = formattedRecord.stream()
                                        .mapToInt(r -> r.length).sum();
                                if (totalFormattedRecordLength < formattedRecordLength) {
                                    final byte[] fillBytes =
                                            new byte[formattedRecordLength - totalFormattedRecordLength];
                                    Arrays.fill(fillBytes, fill);
                                    formattedRecordList.add(fillBytes);
                                }
                            }

                            // The list holds slices rather than whole records, so a batch of 10000
                            // entries can end partway through a record; the first batch creates
                            // the file and later ones append.
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }
                        else {
                            // With no REFORMAT fields a match writes the F2 record unchanged.
                            formattedRecordList.add(recordF2.getValue());
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }

                        if (!firstMatchFound) {
                            // index, not i, is stored here, which is only the first matching
                            // position when the match starts where the scan began.
                            firstMatchIndex = index;
                            firstMatchFound = true;
                        }
                    }
                    else if (compare < 0 && isOrderAscending || compare > 0 && !isOrderAscending) {
                        // F2 is already past the F1 key: no further match for this F1 record
                        if (!firstMatchFound) {
                            // The next F1 record resumes at this F2 position only if no match was
                            // seen; after a match the restart point above is used instead.
                            index = i;
                        }
                        break recordF2;
                    }
                }

                // An unpaired F1 record is written only when fieldType is set; firstMatchFound is
                // still true here after a match and is reset at the top of the next iteration.
                if (fieldType != null && !firstMatchFound) {// unpaired F1 record: no match in F2
                    if (joinStatement.getReformatFields().isEmpty()) {// no reformat fields
                        formattedRecordList.add(recordF1.getValue());//add F1
                        if (formattedRecordList.size() >= batchSize) {
                            if (!firstBatchWritten) {
                                copyToOutputFile(formattedRecordList, outputFile);
                                firstBatchWritten = true;
                            }
                            else {
                                appendToOutputFile(formattedRecordList, outputFile);
                            }
                            formattedRecordList.clear();
                        }
                    } else {// F1 data, and blank fields for the other file's reformat fields
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            byte[] formattedRecord;
                            if (reformatField.fieldType == fieldType) {
                                formattedRecord = Arrays.copyOfRange(recordF1.getValue(), reformatField.start - 1,
                                        reformatField.start - 1 + reformatField.length);
                            } else {
                                // Fields taken from the other file are filled with spaces or nulls
                                // of the same length, so unpaired output keeps the layout of
                                // paired output.
                                formattedRecord = new byte[reformatField.length];
                                SortUtils.fillArrayWithSpacesOrNull(formattedRecord);
                            }
                            formattedRecordList.add(formattedRecord);
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }
                    }
                }

            }
            // Flushes the remainder; when no batch was written yet this also creates the output
            // file.
            if (formattedRecordList.size() > 0) {
                if (!firstBatchWritten) {
                    copyToOutputFile(formattedRecordList, outputFile);
                    firstBatchWritten = true;
                }
                else {
                    appendToOutputFile(formattedRecordList, outputFile);
                }
                formattedRecordList.clear();
            }
        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    // Function to create a map for key fields coordinates
    private static List<List<Integer>> createKeyMapList(List<SortField> sortFieldList) {
        List<List<Integer>> keyMapList = new ArrayList<>();
        for (SortField sf : sortFieldList) {
            List<Integer> keyCoordinates = new ArrayList<>();
            int fieldStart = sf.start - 1;
            int fieldLen = sf.length;
            int keyLength = fieldLen;
            int keyStartPos = fieldStart * 2; // Each byte is 2 hex characters
            int keyEndPos = (fieldStart + keyLength) * 2;

            keyCoordinates.add(keyStartPos);
            keyCoordinates.add(keyEndPos);

            keyMapList.add(keyCoordinates);
        }

        return keyMapList;
    }

    // Function to create the join key using keyMapList
    private static String createJoinKey(String hexString, List<List<Integer>> keyMapList) {
        StringBuilder sb = new StringBuilder();
        for (List<Integer> keyCoordinates : keyMapList) {
            sb.append(hexString.substring(keyCoordinates.get(0), keyCoordinates.get(1)));
        }
        return sb.toString();
    }

    /**
     * Sum of key field lengths in bytes.
     */
    private static int getJoinKeyLength(List<SortField> sortFieldList) {
        int joinKeyLength = 0;
        for (SortField sf : sortFieldList) {
            joinKeyLength += sf.length;
        }
        return joinKeyLength;
    }

    /**
     * Full outer join: every key seen in either file is written, with missing sides replaced by
     * one fill record; records are held as hex strings in memory.
     */
    private void applyJoinReformatFullOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                            final List<SortField> fieldsF1,
                                            final File sortedJoinKeysF2, final int recordLengthF2,
                                            final List<SortField> fieldsF2,
                                            final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        // The TreeSet orders output by the hex text of the key, which is unsigned byte order, not
        // the order of the sorted input.
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                // Records with the same key keep their input order in the list.
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF2];
            }

            // The default fill is a space as encoded by the cast of ' ', not converted through the
            // charset.
            Byte fill = (byte) ' ';
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            // The fill record covers the longer record length, so substrings for any REFORMAT
            // field of either file stay in range.
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);
            // The same list instance is used for both sides, so the indicator checks below can
            // tell that a side had no records for this key.
            List<String> unpairedRecord = Collections.singletonList(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, unpairedRecord);
                List<String> file2Records = file2Data.getOrDefault(key, unpairedRecord);

                // Duplicate keys on both sides produce their cross product.
                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                            else if (reformatField.isPairedIndicator) {
                                if (file1Records.equals(unpairedRecord)) {
                                    formattedRecordList.add(new byte[]{'2'});
                                }
                                else if (file2Records.equals(unpairedRecord)) {
                                    formattedRecordList.add(new byte[]{'1'});
                                }
                                else {
                                    formattedRecordList.add(new byte[]{'B'});
                                }
                            }
                        }
                        // A field naming neither F1 nor F2 adds nothing, and an empty builder
                        // yields an empty entry.
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Left outer join: only keys from F1 enter allKeys, so F2 records with other keys are dropped
     * and missing F2 sides get the fill record.
     */
    private void applyJoinReformatLeftOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                            final List<SortField> fieldsF1,
                                            final File sortedJoinKeysF2, final int recordLengthF2,
                                            final List<SortField> fieldsF2,
                                            final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                record = new byte[recordLengthF2];
            }

            // Default fill is a zero byte here, unlike the full outer join.
            Byte fill = (byte) 0;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            // Key order comes from the hex text of the key, as in the full outer join.
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, Collections.singletonList(recFill));
                List<String> file2Records = file2Data.getOrDefault(key, Collections.singletonList(recFill));

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Right outer join: only keys from F2 enter allKeys, so F1 records with other keys are dropped
     * and missing F1 sides get the fill record.
     */
    private void applyJoinReformatRightOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                             final List<SortField> fieldsF1,
                                             final File sortedJoinKeysF2, final int recordLengthF2,
                                             final List<SortField> fieldsF2,
                                             final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF2];
            }

            Byte fill = (byte) 0;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            // Sized to the longer of the two record lengths so F1 field offsets on the fill record
            // stay in range.
            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);
            List<String> recFillList = new ArrayList<>();
            recFillList.add(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, Collections.singletonList(recFill));
                List<String> file2Records = file2Data.getOrDefault(key, Collections.singletonList(recFill));

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }
    // ---- members moved from HSORT.11.java ----

    public byte[] getRecordSlice(byte[] record, List<SortField> fields) {
        List<byte[]> recordByteList = new ArrayList<>();
        for (SortField field : fields) {
            // start is 1-based; start 5, length 3 takes bytes 4 to 6 zero-based. Slices are joined
            // in field order.
            byte[] slice = Arrays.copyOfRange(record, field.start - 1, field.start + field.length - 1); // start is 1-offset-based
            recordByteList.add(slice);
        }
        return SortUtils.listToPrimitiveByteArray(recordByteList);
    }

    private int getReformatLength() {
        // REFORMAT length is the sum of all field lengths, e.g. 10 + 20 = 30.
        int newLength = 0;
        for (ReformatField reformatField : joinStatement.getReformatFields()) {
            newLength += reformatField.length;
        }
        return newLength;
    }

    private void handleDividedSysIn(int outputFileIndex, int length, int[] outRecLength, DCB inDCB) throws IOException {
        // With several outputs the plain SORTOUT file is left out, so index N refers to the N-th
        // OUTFIL target. With a single output that file itself is used.
        List<File> sortofOutputFiles = outputFiles.size() > 1 ? outputFiles.stream()
                .filter(f -> !f.getName().matches(".*(.SORTOUT.txt)")).toList() : outputFiles;
        // Index beyond the SORTOF list is not an error: the JOIN can name more files than there
        // are SORTOF outputs, so those extra indexes are ignored.
        if (outputFileIndex >= sortofOutputFiles.size()) {
            return;// it means that JOIN contains more files rather than SORTOF
        }
        int outputRecordLength = outRecLength[0];
        // True when OUTREC changes the record length. The INREC and OUTREC branches below clear
        // it, because they already produce records of the final length.
        boolean enforceAdjust = outRecLength[0] != length;
        File outputFile = getCreatedOutputFile(sortofOutputFiles.get(outputFileIndex)); // fake file
        File outputFileWithProtocol = sortofOutputFiles.get(outputFileIndex);
        File tempOutputFile = tempOutputFiles.get(outputFileWithProtocol); // real stored file (if sort fields are present)
        // it means that we need to sort file, as it was before
        if (!sortFields.isEmpty()) {
            boolean isIncl = outfilIncludes.containsKey(outputFileWithProtocol.getPath());
            List<IncludeCondition> conditions = outfilIncludes.containsKey(outputFileWithProtocol.getPath()) ?
                    outfilIncludes.get(outputFileWithProtocol.getPath()) : outfilOmits.get(outputFileWithProtocol.getPath());
            if (conditions != null) {
                SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT " + outputFile.getName());
                // Collation keys are built once and reused, unless OUTREC or FINDREP fields may
                // have changed the bytes the keys were taken from.
                if (collationKeys == null || commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty() ||
                        commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty()) {
                    // Estimate is file size times (input count + 0.5); a 1,000-byte file with 2
                    // inputs gives 2,500 bytes.
                    long memoryNeeded = (long) (tempOutputFile.length() * (inputFiles.size() + 0.5));
                    if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead)) {
                        collationKeys = SortUtils.getCollationKeysForEachSortField(tempOutputFile, length,
                                sortFields, charset, loggingOn, recordsRead);
                    } else {
                        collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
                    }
                }
                String tempDir = getSorterTempDir();
                // Sorts the temp file in place: input and output are the same path, and records
                // failing the INCLUDE/OMIT test are dropped during the sort.
                Sorter.serializer(Serializer.fixedSizeRecord(length))
                        .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys)).input(
                                new File(tempOutputFile.getPath())).filter(
                                r -> SortUtils.isConditionApplied(r, conditions, isIncl, charset))
                        .output(tempOutputFile).tempDirectory(new File(tempDir)).sort();
            }
        } else {
            if (outfilSAVE.getOrDefault(outputFile.getPath(), false)) {
                SortMessagingService.printToSystemOut("Perform OUTFIL SAVE processing for " + outputFile.getName());
                boolean conditionsApplied = false;
                // Every OUTFIL filter is applied to this SAVE file; filters that belong to another
                // SAVE file are skipped.
                for (String outputFileWithInclude : outfilIncludes.keySet()) {
                    String outputFileWithoutProtocol = SortUtils.getFilePathWithRemovedProtocols(outputFileWithInclude);
                    if (outfilSAVE.getOrDefault(outputFileWithoutProtocol, false)) {
                        continue;// OUTFIL with SAVE operator was started, no real processing was performed
                    }
                    List<IncludeCondition> includeConditions = outfilIncludes.get(outputFileWithInclude);
                    if (includeConditions != null && !includeConditions.isEmpty()) {
                        // INREC is applied during the copy only when this output has no OUTREC of
                        // its own; OUTREC handling further down covers the other case.
                        boolean applyInrec = !containsOutRec.containsKey(outputFileWithProtocol.getPath()) ||
                                !containsOutRec.get(outputFileWithProtocol.getPath());
                        copyToOutputWithOperations(tempOutputFile, length, outRecLength[0], false,
                                        includeConditions, applyInrec);
                        if (applyInrec) {
                            enforceAdjust = false;
                            length = outRecLength[0];// todo: fix later, only lrecl is used possibly
                        }
                        conditionsApplied = true;
                    }
                }
                for (String outputFileWithOmit : outfilOmits.keySet()) {
                    String outputFileWithoutProtocol = SortUtils.getFilePathWithRemovedProtocols(outputFileWithOmit);
                    if (outfilSAVE.getOrDefault(outputFileWithoutProtocol, false)) {
                        continue;// OUTFIL with SAVE operator was started, no real processing was performed
                    }
                    List<IncludeCondition> omitConditions = outfilOmits.get(outputFileWithOmit);
                    if (omitConditions != null && !omitConditions.isEmpty()) {
                        boolean applyInrec = !containsOutRec.containsKey(outputFileWithProtocol.getPath()) ||
                                !containsOutRec.get(outputFileWithProtocol.getPath());
                        copyToOutputWithOperations(tempOutputFile, length, outRecLength[0], true, omitConditions,
                                        applyInrec);
                        if (applyInrec) {
                            enforceAdjust = false;
                            length = outRecLength[0];// todo: fix later, only lrecl is used possibly
                        }
                        conditionsApplied = true;
                    }
                }
                if (!conditionsApplied) {
                    // Record count with no filtering, e.g. 8,000 bytes at 80-byte records gives
                    // 100.
                    recordsOutput = tempOutputFile.length() / recordLength; // just after OUTREC, before filtration
                }
            } else {
                boolean isIncl = true;
                // Falls back to the filter stored under the empty key when this output has none of
                // its own; OMIT is used only when no INCLUDE is found.
                List<IncludeCondition> conditions = outfilIncludes.getOrDefault(outputFileWithProtocol.getPath(),
                        outfilIncludes.get(""));
                if (conditions == null) {
                    conditions = outfilOmits.get(outputFileWithProtocol.getPath());
                    isIncl = false;
                }
                if (conditions != null) {
                    boolean applyInrec = !containsOutRec.containsKey(outputFileWithProtocol.getPath()) ||
                            !containsOutRec.get(outputFileWithProtocol.getPath());
                    copyToOutputWithOperations(tempOutputFile, length, outRecLength[0], isIncl, conditions, applyInrec);
                    if (applyInrec) {
                        enforceAdjust = false;
                        length = outRecLength[0];// todo: fix later, only lrecl is used possibly
                    }
                } else {
                    recordsOutput = tempOutputFile.length() / recordLength; // just after OUTREC, before filtration
                }
            }
        }
        // We need to apply INREC and OUTREC if it was used before.
        if (containsOutRec.containsKey(outputFileWithProtocol.getPath()) &&
                containsOutRec.get(outputFileWithProtocol.getPath())) {
            enforceAdjust = false;
            Integer lrecl = null;
            // The DCB is found by position when one exists at this index. Otherwise it is looked
            // up by dataset name, and get() throws NoSuchElementException if no DCB matches.
            if (outputFileIndex < outDCBs.size()) {
                lrecl = outDCBs.get(outputFileIndex).getLrecl();
            } else {
                // it means that outputFile was matched in DD (means outputRecordLength is not null).
                lrecl = outDCBs.stream().filter(d -> d.getDatasetName().equalsIgnoreCase(outputFile.getName()))
                        .findFirst().get().getLrecl();
            }
            File tempCopyOutputFile = manipulateOutputFileWithOUTRECFields(outputFileIndex, tempOutputFile,
                    outfilOutrec.get(outputFile.getPath()), null, null, false,
                    length, outRecLength, lrecl, null);
            // With no LRECL in the DCB, the length computed while building OUTREC becomes the
            // record length for all later steps.
            if (lrecl == null && updateOutputRecordLength) {
                lrecl = this.outputRecordLength;
                recordLength = lrecl;
                outRecLength[0] = lrecl;
                outputRecordLength = lrecl;
            }
            copyOutputFileMap.put(outputFile.getPath(), tempCopyOutputFile);
        }
        // Size before header/trailer handling, so the byte total can be corrected afterwards.
        long fileSize = getFileSize(tempOutputFile);
        // For variable-length (V) output the computed output length replaces the working length.
        if (outputFileIndex < outDCBs.size() && outDCBs.get(outputFileIndex) != null &&
                outDCBs.get(outputFileIndex).getRecordFormat() == DCB.RecordFormat.V) {
            length = outputRecordLength;
        }
        // Fixed-length handling switches to the output length unless both sides are
        // variable-length.
        if (recordLength != outputRecordLength && !(isInputWithVariableLength && isOutputWithVariableLength)) {
            recordLength = outputRecordLength;
            outRecLength[0] = outputRecordLength;
        }
        // The count is taken after filtering and OUTREC, because the IFTRAIL conditions and
        // trailers need the final number of records.
        recordCount.put(outputFile.getPath(), tempOutputFile.length() / recordLength);
        SortUtils.applyOutfilIfTrail(tempOutputFile, recordLength, recordCount.get(outputFile.getPath()),
                outfilIfTrail.get(outputFile.getPath()), charset);
        SortUtils.applyOutfilIfThen(tempOutputFile, recordLength, outfilIfThen.get(outputFile.getPath()),
                outRecLength, charset, isOutputWithVariableLength);
        if (applyHeaderTrailer.get(outputFile.getPath()) != null &&
                applyHeaderTrailer.get(outputFile.getPath())) {
            // Header/trailer LRECL comes from the input DCB, else the current record length;
            // useInRecLength overrides it with the working length.
            int lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : recordLength;
            if (useInRecLength) {
                lrecl = length;
            }
            length = applyOutfilHeaderTrailer(tempOutputFile, lrecl);// only records that were included in
            // SYSOUT are
            // put to headers/trailers
            if (getFileSize(tempOutputFile) != fileSize) {
                // Swaps this file's old size in the running byte total for its new size; if the
                // total is smaller than the old size, it is reset to the new size.
                if (totalWrittenBytes >= fileSize) {
                    totalWrittenBytes -= fileSize; // removing
                    totalWrittenBytes += getFileSize(tempOutputFile);// adding
                } else {
                    totalWrittenBytes = getFileSize(tempOutputFile);
                }
            }
            if (reportRecLenIncreased) {
                totalWrittenBytes -= fileSize; // removing
                totalWrittenBytes += getFileSize(tempOutputFile);// adding
            }
        }
        // Records are resized to the DCB only for non-V output or when no DCB is known; V output
        // keeps its lengths.
        if (length != outRecLength[0] && enforceAdjust) {
            boolean adjustOutputSize =
                    (outputFileIndex >= outDCBs.size() || outDCBs.get(outputFileIndex) == null || outDCBs.get(outputFileIndex).getRecordFormat()
                            != DCB.RecordFormat.V);
            adjustOutputFileToDCB(outputFileIndex, tempOutputFile, length, adjustOutputSize);
        }
    }

    /**
     * A failed DB connection ends the run with return code 16 before any VSAM sort starts.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {
        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);

        Connection conn = null;
        try {
            conn = SortUtils.getSQLConnection();
        } catch (SQLException e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", "Error: Cannot establish connection to DB!");
            HSORT.exit(utilRC);
        }
        VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName,
                fileToWriteResults, conn, loggingOn);
        return vsamsort.setUpDCB().parseSysIn().executePreparedStatement().
                processResultFromQuery(MAX_MEMORY_SIZE);
    }

    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen,
                                            int outLength, int[] inRecLength,
                                            boolean isInclude, List<IncludeCondition> includeConditions,
                                            boolean applyInrec) throws IOException {
        SortMessagingService.printToSystemOut("Perform COPY");
        List<byte[]> records = new ArrayList<>();
        boolean firstBatchWritten = false;
        for (File input : inputFiles) {
            // NUL and /dev/null inputs contribute no records.
            if (input.getPath().equalsIgnoreCase("NUL") || input.getPath().equalsIgnoreCase("/dev/null")) {
                continue;
            }
            File inputFile = new File(SortUtils.getFilePathWithRemovedProtocols(input));
            Path tempPath = Paths.get(getSorterTempDir());
            // Reading from a copy allows outFile to be the same file as the input, as the
            // single-file overload requires; the output is overwritten while it is read.
            File tempInputFile = Files.createTempFile(tempPath, "SORT.COPY.", "").toFile();
            Files.copy(inputFile.toPath(), tempInputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The skip counter starts at the already-skipped count and counts every record read; a
            // record is only considered once the counter reaches SKIPREC.
            int numSkipped = options.getSkippedCount();
            int numWritten = 0;
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(tempInputFile))) {
                byte[] currentRecord = new byte[recLen];
                SortUtils.initSeqNum();
                // NRECS of 0 means no limit; otherwise reading stops after that many records have
                // been written.
                while (inputStream.read(currentRecord) != -1 && (options.getNrecs() == 0 || numWritten < options.
                        getNrecs())) {
                    if (numSkipped >= options.getSkiprec()) {
                        if (applyInrec) {
                            // A positive outLength truncates or zero-pads the record to that
                            // length before INREC is applied.
                            String oldRecord = outLength > 0 ?
                                    new String(Arrays.copyOf(currentRecord, outLength),
                                            charset) :
                                    new String(currentRecord, charset);
                            currentRecord = getRecordAfterInrec(oldRecord, inRecLength);
                        }
                        if (SortUtils.isConditionApplied(currentRecord, includeConditions, isInclude, charset)) {
                            numWritten++;
                            records.add(currentRecord);
                            // Records are flushed every 1,000 writes. The first flush overwrites
                            // outFile and later ones append, across all input files.
                            if (numWritten % 1000 == 0) {
                                if (firstBatchWritten) {
                                    appendToOutputFile(records, outFile);
                                } else {
                                    copyToOutputFile(records, outFile);
                                    firstBatchWritten = true;
                                }
                                records.clear();
                            }
                        }
                    }
                    // A new buffer is needed because the records list holds references to earlier
                    // buffers.
                    currentRecord = new byte[recLen];
                    numSkipped++;
                }
                // Flushes the remainder. If nothing has been written yet, this still creates or
                // truncates outFile, so an empty input leaves an empty output.
                if (firstBatchWritten) {
                    appendToOutputFile(records, outFile);
                } else {
                    copyToOutputFile(records, outFile);
                    firstBatchWritten = true;
                }
                records.clear();
            }
        }
    }

    private byte[] getRecordAfterInrec(String oldRecord, int[] inRecLength) {
        byte[] newRecord;
        // INREC fields are applied only when exactly one length slot is passed. The single-file
        // overload passes an empty array, so there records are only re-encoded through the
        // charset.
        if (inRecLength.length == 1) {
            newRecord = SortUtils.manipulateRecord(oldRecord.getBytes(charset),
                    commonParsedInRecFields, commonParsedInRecParse, inRecLength, charset, false, false);
        } else {
            newRecord = oldRecord.getBytes(charset);
        }
        return newRecord;
    }

    private void copyToOutputWithOperations(File file, int length, int outLength,
                                            boolean isInclude, List<IncludeCondition> includeConditions,
                                            boolean applyInrec)
            throws IOException {
        // The file serves as both input and output; the copy to a temp file in the main overload
        // keeps this from reading its own output.
        copyToOutputWithOperations(Arrays.asList(file), file, length,
                outLength, new int[0], isInclude, includeConditions, applyInrec);
    }
    // ---- members moved from HSORT.12.java ----

	private File manipulateOutputFileWithOUTRECFields(
			int outIdx,
			File tempOutputFile,
			List<String> parsedOutRecFields,
			List<String> parsedOutRecParseFields,
			List<String> parsedOutRecFindRepFields,
			boolean convert,
			int oldRecordLength,
			int[] arrayNewRec,
			Integer lrecl,
			DCB inDCB
	) throws IOException {

		File outputFile = getActualOutputFile(tempOutputFile);

		// Work on a copy so the caller's array is not changed by record manipulation.
		int[] newRecordLength = Arrays.copyOf(arrayNewRec, arrayNewRec.length);

		SortMessagingService.printToSystemOut("Perform OUTREC " + tempOutputFile.getName());

		DCB.Protocol inputProtocol = null;
		if (inDCB != null) {
			if (inDCB.hasProtocol(DCB.Protocol.SYNC)) {
				inputProtocol=DCB.Protocol.SYNC;
			} else if (inDCB.hasProtocol(DCB.Protocol.IBMV)) {
				inputProtocol=DCB.Protocol.IBMV;
			} else if (inDCB.hasProtocol(DCB.Protocol.IBMVB)){
				inputProtocol=DCB.Protocol.IBMVB;
			}
		}
		// After conversion the records are fixed at lrecl, so the new length starts from lrecl.
		if (convert) {
			transformFixedSizeWithRDWToFixedSize(tempOutputFile, inputProtocol, oldRecordLength, lrecl);
			newRecordLength[0] = lrecl;
		}

		DCB.Protocol outputProtocol = null;
		DCB outDCB = outDCBs.get(outIdx);
		if (outDCB != null) {
			if (outDCB.hasProtocol(DCB.Protocol.SYNC)) {
				outputProtocol=DCB.Protocol.SYNC;
			} else if (outDCB.hasProtocol(DCB.Protocol.IBMV)) {
				outputProtocol=DCB.Protocol.IBMV;
				
			} else if (outDCB.hasProtocol(DCB.Protocol.IBMVB)){
				outputProtocol=DCB.Protocol.IBMVB;
			}

		}

		boolean isVariableLength = false;
		// Records keep variable length only when both input and output are IBMV or IBMVB and no
		// conversion was done.
		if (!convert && inputProtocol != null && (inputProtocol == DCB.Protocol.IBMV || inputProtocol == DCB.Protocol.IBMVB)
				&& outputProtocol != null && (outputProtocol == DCB.Protocol.IBMV || outputProtocol == DCB.Protocol.IBMVB)) {
			isVariableLength=true;
		}

		// The untouched input is kept as a copy and returned; its record length is remembered
		// under its absolute path.
		File copyOutputFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.COPY.", "").toFile();
		FileUtils.copyFile(tempOutputFile, copyOutputFile);
		fileRecLenMap.put(copyOutputFile.getAbsolutePath(), oldRecordLength);

		long totalBytes = tempOutputFile.length();

		// Case for when file is empty
		if (totalBytes == 0 && parsedOutRecFields != null && parsedOutRecFields.size() > 0) {
			// Make a fake dummy record to get new record length
			byte[] dummyRecord = " ".repeat(oldRecordLength).getBytes(charset);
			if (parsedOutRecParseFields == null || parsedOutRecParseFields.isEmpty()) {
				ArrayList<byte[]> newDummyRecordList = SortUtils.manipulateRecord(dummyRecord, parsedOutRecFields, new HashMap<>(), parsedOutRecParseFields, newRecordLength , charset, lrecl, keepHexValues(), isVariableLength );
				for (byte[] newRecs : newDummyRecordList) {
					// check for separator record
					if (newRecs[0] != recSeparator[0]) {
						SortUtils.findRepRecord(newRecs, parsedOutRecFindRepFields, newRecordLength, charset);
					}
				}
				if (newRecordLength[0] != oldRecordLength) {
					outputRecordLength = newRecordLength[0];
					updateOutputRecordLength = true;
				}
			} else {
				byte[] newDummyRecord =  SortUtils.manipulateRecord(dummyRecord, parsedOutRecFields, parsedOutRecParseFields, newRecordLength, charset, false, false);
				newDummyRecord = SortUtils.findRepRecord(newDummyRecord, parsedOutRecFindRepFields, newRecordLength, charset);
				newRecordLength[0] = newDummyRecord.length;
			}
			return copyOutputFile;
		}

		Long remainingBytes = totalBytes;
		// Chunk size is a whole number of records so no record straddles two temp files, capped so
		// it fits an int; e.g. oldRecordLength 80 gives at most 26,843,545 records, 2,147,483,600
		// bytes per chunk.
		Long maxBytesPerFile =  ((long)oldRecordLength * getmaxItemsPerFile());
		if (maxBytesPerFile > Integer.MAX_VALUE) {
			long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE, oldRecordLength);
			maxBytesPerFile =  oldRecordLength * maxItemsPossible;
		}
		// Safe narrowing: maxBytesPerFile is at most Integer.MAX_VALUE after the cap above.
		int bytesPerFile = maxBytesPerFile.intValue();
		List<File> tempOutrecFileList = new ArrayList<>();

		int fileIndex = 1;

		try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
			while (remainingBytes > 0) {
				File tempOutrecFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.TEMP." + (fileIndex++) + ".", "").toFile();
				try (OutputStream outputStream = new FileOutputStream(tempOutrecFile)) {

					// The last chunk takes only the bytes left, which is smaller than
					// bytesPerFile.
					int bytesToRead = bytesPerFile < remainingBytes ? bytesPerFile : remainingBytes.intValue();

					int chunkSize = 100 * 1024 * 1024; // 100 MB
					byte[] chunk = new byte[chunkSize];

					int totalChunkRead = 0;
					while (totalChunkRead < bytesToRead) {
						int remainingChunk = bytesToRead - totalChunkRead;
						int bytesToReadNow = Math.min(chunkSize, remainingChunk);
						int bytesRead = inputStream.read(chunk, 0, bytesToReadNow);

						// A short file ends the copy early; remainingBytes is still reduced by
						// bytesToRead, so the outer loop always terminates.
						if (bytesRead == -1) {
							break; // End of file reached
						}

						outputStream.write(chunk, 0, bytesRead);
						totalChunkRead += bytesRead;
					}

					// Decrements by the planned amount, not by bytes actually read.
					remainingBytes = remainingBytes - bytesToRead;

					tempOutrecFileList.add(tempOutrecFile);
				}
			}
		}

		// empty out contents of tempOutputFile; the transformed records
		// are appended to it below.
		new FileOutputStream(tempOutputFile.getAbsolutePath()).close();
		
		Map<Integer, SortUtils.OutRecType> outRecTypes = new HashMap<>();
		// All chunks share outRecTypes and newRecordLength, so state found in one chunk carries
		// into the next, and each chunk is appended in order to the emptied tempOutputFile.
		for (File tempOutrecFile : tempOutrecFileList) {
			applyOutrecToFile(tempOutrecFile, tempOutputFile, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, parsedOutRecFindRepFields, oldRecordLength, newRecordLength, lrecl, isVariableLength);
		}

		// With no explicit output LRECL, the length produced by OUTREC becomes the output record
		// length.
		Integer outLrecl = getOutLrecl(outputFile);
		if (outLrecl == null && newRecordLength[0] != oldRecordLength) {
			outputRecordLength = newRecordLength[0];
			updateOutputRecordLength = true;
		}

		boolean applyDCBLrecl = false;

		// A fixed-format output DCB whose LRECL differs from the produced length forces a resize
		// even if the length did not change.
		if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V && outLrecl != null && outLrecl != newRecordLength[0]) {
			applyDCBLrecl = true;
		}

		if (applyDCBLrecl || oldRecordLength != newRecordLength[0]) {

			// Only resize records to the DCB lrecl when the output is not variable-length
			boolean adjustOutputSize = ((outDCBs.get(outIdx) == null || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V));

			adjustOutputFileToDCB(outIdx, tempOutputFile, newRecordLength[0], adjustOutputSize);
			oldRecordLength = newRecordLength[0];
			outputRecordLength = newRecordLength[0];

			String currentJobType = System.getProperty("currentjobtype");

			if ( (currentJobType != null && currentJobType.equals("JCS"))){
				updateOutputRecordLength = true;
			}
		}

		// For FBA reports that keep the carriage-control byte: if the record length is unchanged
		// and exactly one OUTREC field places an X at recLen, grow the record length by one.
		int recLen = oldRecordLength;
		// The count must be exactly one; zero or several matching fields leave the length alone. A
		// missing entry in outfilRemoveCC counts as removing the carriage-control byte.
		if (oldRecordLength == newRecordLength[0] &&
				reportFormatMatches(outputFile, DCB.RecordFormat.FBA) &&
				!outfilRemoveCC.getOrDefault(outputFile.getPath(), true) && 
				parsedOutRecFields != null && parsedOutRecFields.stream().filter(o -> o.contains(recLen + ":X" ) || o.contains(recLen + ":1X")).count() == 1) {
			newRecordLength[0]++;
			reportRecLenIncreased = true;

		}

		return copyOutputFile;
	}

	/**
	 * Reads fixed records of oldRecordLength, applies OUTREC, FINDREP and padding, then appends
	 * the result to outputFile. newRecordLength[0] is updated to the last record's length.
	 */
	private void applyOutrecToFile(
			File tempOutputFile,
			File outputFile,
			List<String> parsedOutRecFields,
			Map<Integer,SortUtils.OutRecType> outRecTypes,
			List<String> parsedOutRecParseFields,
			List<String> parsedOutRecFindRepFields,
			int oldRecordLength,
			int[] newRecordLength,
			Integer lrecl,
			boolean isVariableLength
		) throws FileNotFoundException, IOException {

		List<byte[]> recordList = new ArrayList<>();

		try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
			boolean keepHexValues = keepHexValues();

			byte[] currentRecord = new byte[oldRecordLength];

			// A trailing partial record is still processed, with stale bytes from the previous
			// record after the short read.
			while (inputStream.read(currentRecord) != -1) {
				if (parsedOutRecParseFields == null || parsedOutRecParseFields.isEmpty()) {
					ArrayList<byte[]> newRecordList = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, newRecordLength , charset, lrecl, keepHexValues, isVariableLength );

					int maxLength = 0;
					for (byte[] record : newRecordList) {
						if (record.length > maxLength) {
							maxLength = record.length;
						}
					}
					// All records produced from one input record are padded to the longest so the
					// output stays fixed width.
					newRecordLength[0] = maxLength;

					ListIterator<byte[]> itr = newRecordList.listIterator();
					while (itr.hasNext()) {
						byte[] barr = itr.next();
						if (barr[0] != recSeparator[0]) {
							if (barr.length < maxLength) {
								byte[] padded = Arrays.copyOf(barr, maxLength);
								for (int i = barr.length; i < maxLength; i++) {
									padded[i] = (byte)0x20;
								}
								barr = padded;
							}
							byte[] newRecs = SortUtils.findRepRecord(barr, parsedOutRecFindRepFields, newRecordLength, charset);
							itr.set(newRecs);
						}
					}

					// Separator records are written as a line of spaces at the new record length.
					byte[] blankLine = new byte[newRecordLength[0]];
					Arrays.fill(blankLine, (byte) 0x20);
					for (int i = 0; i < newRecordList.size(); i++) {
						if (newRecordList.get(i)[0] == recSeparator[0] ) {
							recordList.add(blankLine);
						} else {
							recordList.add(newRecordList.get(i));
						}
					}
				} else {
					byte[] newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, parsedOutRecParseFields, newRecordLength, charset, false, false);
					newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
					newRecordLength[0] = newRecord.length;
					recordList.add(newRecord);
				}
			}
		}

		appendToOutputFile(recordList, outputFile);
	}

	@Deprecated
	private void adjustOutputFileToDCBOld(int outIdx, File outputFile, int oldRecordLength) throws IOException {
		int outLrecl = getOutLrecl(outIdx);

		if (oldRecordLength == outLrecl || outLrecl == 0) {
			return;
		}

		SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

		List<byte[]> outRecResult = new ArrayList<>();

		try (InputStream inputStream = new FileInputStream(outputFile)) {
			byte[] currentRecord = new byte[oldRecordLength];

			while (inputStream.read(currentRecord) != -1) {

				List<List<Byte>> recordList = new ArrayList<>();
				List<Byte> recordBytes = new ArrayList<>();
				for (int i=0;i<currentRecord.length;i++) {
					recordBytes.add(Byte.valueOf(currentRecord[i]));
				}
				recordList.add(recordBytes);

				for (List<Byte> record : recordList) {
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
					int copyLength = Math.min(outLrecl, record.size());

					System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);
					outRecResult.add(adjustedRecord);
				}

				recordLength = outLrecl;
			}
		}

		copyToOutputFile(outRecResult, outputFile);

		SortMessagingService.printOutrecLength(outLrecl);

	}

	/**
	 * Rewrites outputFile so each record is outLrecl long, padding or truncating; does nothing
	 * when lengths already match or no LRECL is set.
	 */
	private void adjustOutputFileToDCB(int outIdx, File outputFile, int oldRecordLength, boolean  adjustToOutputSize) throws IOException {

		int outLrecl = getOutLrecl(outIdx);

		if (oldRecordLength == outLrecl || outLrecl == 0 || (oldRecordLength == 0 && !adjustToOutputSize)) {
			return;
		}

		SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

		DecimalFormat formatter = new DecimalFormat("#,###");
		
		if (!adjustToOutputSize) {
			// Without resizing, records are rewritten at their own length.
			outLrecl = oldRecordLength;
		}

		// The scratch file name depends only on jobId, so two calls for one job at the same time
		// would share it.
		File tempOutputFile = new File(getTempDir()+ File.separator + "JOB" + jobId.toString() +"ToDCBfile");

		InputStream inputStream = null;
		OutputStream tempOutputStream = null;

		long bytesStreamed = 0;

		try {

			inputStream = new FileInputStream(outputFile);
			tempOutputStream = new FileOutputStream(tempOutputFile, false);

			byte[] currentRecord = new byte[oldRecordLength];

			// A zero record length would make read return 0 forever, so it is guarded here.
			while (oldRecordLength > 0 && inputStream.read(currentRecord) != -1) {

				List<List<Byte>> recordList = new ArrayList<>();
				List<Byte> recordBytes = new ArrayList<>();
				for (int i=0;i<currentRecord.length;i++) {
					recordBytes.add(Byte.valueOf(currentRecord[i]));
				}
				recordList.add(recordBytes);

				for (List<Byte> record : recordList) {
					// NOTE: outLrecl equals oldRecordLength here if we're not adjusting contents
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
					int copyLength = Math.min(outLrecl, record.size());
					System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);				
					tempOutputStream.write(adjustedRecord);
					bytesStreamed += adjustedRecord.length;
				}

			}
		} catch (Exception e) {
			SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " +e.getMessage());
			if (inputStream != null) {
				inputStream.close();
			}
			if (tempOutputStream != null) {
				tempOutputStream.close();
			}
			tempOutputFile.delete();
			throw e;
		}
		finally {
			// Runs even after a failure, so recordsOutput reflects only the bytes streamed before
			// it.
			recordLength = outLrecl;
			if (outLrecl > 0) { 
				recordsOutput = bytesStreamed / outLrecl;
			} else {
				recordsOutput = 0;
			}
			
			SortMessagingService.printToSystemOut("Total of " + formatter.format(recordsOutput) + 
					" records streamed");
		}

		try {
			inputStream.close();
			tempOutputStream.flush();
			tempOutputStream.close();
			
			// The original is replaced by the scratch copy only after both streams are closed.
			outputFile.delete();
			
			FileUtils.copyFile(tempOutputFile, outputFile);
			tempOutputFile.delete();

		}catch(Exception e) {
			SortMessagingService.printToSystemErr("Exception Error creating file "+outputFile.getName()+"\n"
					+e.getMessage());
		}

		SortMessagingService.printOutrecLength(outLrecl);

	}

	private void adjustOutputFileToRange(int outIdx, File outputFile, int recordLength, int[] recRange) throws IOException {

		SortMessagingService.printToSystemOut("Perform Output Rec Range Adjustment");
		List<byte[]> outRecResult = new ArrayList<>();

		boolean isRanged = true;

		// if recRange not set or it defaults to unranged, set flag appropriately
		if (recRange == null || (recRange[0] == -1 && recRange[1] == -1 && recRange[2] == -1) || (recRange[0] == 1 && recRange[1] == -1 && recRange[2] == -1)) {
			isRanged = false;
		}

		// if rec range not applicable, return
		if(!isRanged) { 
			return;
		}

		try (InputStream inputStream = new FileInputStream(outputFile)) {
			byte[] currentRecord = new byte[recordLength];

			//Default
			int start = 1;
			int end = -1;

			if (recRange != null) {
				if (recRange[0] != -1) {
					start = recRange[0];
				}
				if (recRange[1] != -1) {
					end = recRange[1];
				}
			}

			int recCntr = 0;
			while (inputStream.read(currentRecord) != -1) {
				recCntr++;
				// Record numbers are 1-based and the end is inclusive; -1 means no end.
				if (recCntr >= start && (end == -1 || recCntr <= end )) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}

		copyToOutputFile(outRecResult, outputFile);

		SortMessagingService.printOutrecLength(recordLength);

	}

	private void copyToOutputFile(List<byte[]> result, File output) throws IOException {

		try (OutputStream outputStream = new FileOutputStream(output)) {
			long recordsWritten = 0;
			for (byte[] record : result) {
				outputStream.write(record);
				recordsWritten++;
				if (loggingOn) {
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
				}
			}
			outputStream.flush();

			// Counts only this write; earlier totals are replaced.
			recordsOutput = recordsWritten;

			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}

		}
	}

	private void appendToOutputFile(List<byte[]> result, File output) throws IOException {
		try (OutputStream outputStream = new FileOutputStream(output, true)) {
			long recordsWritten = 0;
			for (byte[] record : result) {
				outputStream.write(record);
				recordsWritten++;
				if (loggingOn) {
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
				}
			}
			outputStream.flush();
			// Counts only the records appended by this call, not the whole file.
			recordsOutput = recordsWritten;

			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}
		}
	}

	/**
	 * Copies RDW records, with a 2-byte big-endian length before each body, from every input into
	 * one output, applying SKIPREC, NRECS and the output's INCLUDE conditions. Conditions fall
	 * back to the entry under the empty key.
	 */
	private void copyToOutputInRDWFormatWithOperations(List<File> inputs, File output) throws IOException {

		String outFileName = SortUtils.removeFileProtocolPartIfExists(output, "SYNC:");
		List<IncludeCondition> includeConditions = outfilIncludes.getOrDefault(output.getPath(), outfilIncludes.get(""));

		try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(new File(outFileName)))) {
			for (File input : inputs) {
				String inFileName = SortUtils.removeFileProtocolPartIfExists(input, "SYNC:");
				
				// Skipping restarts for each input, but the NRECS limit also counts per input.
				int numSkipped = options.getSkippedCount();
				int numWritten = 0;
				
				try (InputStream reader = new BufferedInputStream(new FileInputStream(new File(inFileName)))) {
					byte[] inOffset = new byte[2];
					while (reader.read(inOffset) != -1 && (options.getNrecs() == 0 || numWritten < options.getNrecs()) ) {
						// Big-endian length: bytes 0x01 0x2C give 300.
						int recLen=(inOffset[0] & 0xFF) << 8 | (inOffset[1] & 0xFF);
						byte[] record = new byte[recLen];
						reader.read(record);
						
						if (numSkipped >= options.getSkiprec() && SortUtils.isConditionApplied(record, includeConditions, true, charset)) {
							byte[] outOffset = new byte[2];
							// The length is written back in the same big-endian order it was read.
							outOffset[1] = (byte) (recLen & 0xFF);
							outOffset[0] = (byte)((recLen >> 8) & 0xFF);
				
							writer.write(outOffset);
							writer.write(record);
							
							numWritten++;
						} 
						numSkipped++;
					}
				}
			}
			writer.flush();
		}
	} 

	private long getFileSize(File file) {
		File f = new File(SortUtils.getFilePathWithRemovedProtocols(file));
		return f.length();
	}

	private long getFilesSummedSize(List<File> files) {
		// Total of the sizes after protocol prefixes are removed from the paths; an empty list
		// gives 0.
		return files.stream().map(file -> getFileSize(file)).reduce(0l, Long::sum);
	}
    // ---- members moved from HSORT.13.java ----

    public void logStatistics() {
        Utils.log(true, "HCI001I", "\n\t\tHSORT statistics: \n");
        long totalRecordCount = 0;
        // Record counts are recomputed from file sizes only when there are several input DCBs; one
        // input uses the counter kept while reading.
        if (inDCBList != null && inDCBList.size() > 1) {
            try {
                for (DCB inDCB : inDCBList) {
                    if (inDCB != null && inDCB.getLrecl() != null && inDCB.getLrecl() > 0) {
                        for (File inputFile : inputFiles) {
                            File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));

                            if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                                long inputLength = getFileSize(inputFile) ;
                                // Size divided by LRECL, rounded up, so a short last record still
                                // counts; e.g. 250 bytes with LRECL 80 gives 4 records.
                                totalRecordCount += (long ) (Math.ceil((double)inputLength/inDCB.getLrecl()));
                            }
                        }
                    }
                }

                // If no input file name matched a DCB dataset name, the counted records are used
                // instead.
                if (totalRecordCount <= 0)
                    totalRecordCount = recordsRead;

                Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(totalRecordCount) +
                        "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));

            } catch (Exception exc) {
                Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(recordsRead) +
                        "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));
            }
        } else {
            Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(recordsRead) +
                    "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));
        }

        if (recordsSkipped > 0)
            Utils.log(true, "HCI001I", "Records skipped:\t" + SortUtils.formatNumber(recordsSkipped));
        if (!isInputWithVariableLength && initialRecordLength > 0)
            Utils.log(true, "HCI001I", "Input record length:\t" + initialRecordLength);
        // Variable-length output is reported only when records were actually written.
        if (!isOutputWithVariableLength || recordsOutput > 0) {
            if (hasOutFil) {
                Utils.log(true, "HCI001I", "Split Output Info:");
                boolean isReversedOrder = HSORTConfig.getPropertyString("statistics.reversedOrder") != null && HSORTConfig.getPropertyString("statistics.reversedOrder").equals("true");
                boolean areSORTOFDDNamesUsed = HSORTConfig.getPropertyString("statistics.useSORTOFddnames") != null && HSORTConfig.getPropertyString("statistics.useSORTOFddnames").equals("true");
                // statistics.reversedOrder lists the output files from last to first
                int start = isReversedOrder ? outputFiles.size() - 1 : 0;
                int end = isReversedOrder ? -1 : outputFiles.size();
                int increment = isReversedOrder ? -1 : 1;
                for (int i = start; i != end; i += increment)
                    printFileStatistics(i, areSORTOFDDNamesUsed);
            } else {
                Utils.log(true, "HCI001I", "Records output:\t\t" + SortUtils.formatNumber(recordsOutput) + "\t\tData output (bytes):\t" + SortUtils.formatNumber(totalWrittenBytes));
                Utils.log(true, "HCI001I", "Output record length:\t" + outputRecordLength + "\n");
            }
        }
    }
    private boolean isOutputFilePrinter(){
        boolean isEmptyList = outputFiles.size() < 1 ? true : outputFiles.stream().filter(f -> f.getName().matches(".*\\.SORTOUT\\.txt$")).toList().isEmpty();
        return !isEmptyList;
    }
    private void printFileStatistics(int index, boolean areSORTOFDDNamesUsed) {
        int outLrecl = getOutLrecl(index);
        String fileName;
        if (areSORTOFDDNamesUsed) {
            // Inverting the DD map gives the DD name for an output path; when two DD names share
            // one path the first one found is kept.
            HashMap<String, String> fileDDNamesMap = reverseMap(dds);
            fileName = fileDDNamesMap.get(outputFiles.get(index).getPath());
        } else {
            fileName = outputFiles.get(index).getName();
            // Generation files are shown as base(generation), taking the base name from the parent
            // directory.
            if (isGDG(index)) {
                fileName = outputFiles.get(index).getParentFile().getName() + "(" + fileName + ")";
            }
        }
        if (outLrecl > 0) {
            // Fixed output, output without FTOV or without a tracked count uses size divided by
            // LRECL; only FTOV output uses the count kept while writing.
            if (  isOutputFixed(outputFiles.get(index), index) || (outfilFTOV == null || !outfilFTOV.getOrDefault(outputFiles.get(index).getPath(), false)) || recordCount.get(outputFiles.get(index).getPath()) == null)
                Utils.log(true, "HCI001I", fileName + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + getFileSize(outputFiles.get(index)) / outLrecl);
            else
                Utils.log(true, "HCI001I", fileName + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + recordCount.get(outputFiles.get(index).getPath()));
        }
    }

    private HashMap<String, String> reverseMap(Map<String, String> ddNames) {
        return ddNames.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,
                        (existing, replacement) -> existing, HashMap::new));
    }

    private File getCreatedOutputFile(File file) throws IOException {
        String filePath = file.getPath();

        // The checks run in order and "IBMVB" must be tested before "IBMV", since every IBMVB path
        // also starts with IBMV.
        if (filePath.startsWith("VDB")) {
            File output = SortUtils.getOrCreateTempVDBFile(file);
            // The temporary VDB file is removed when the JVM exits.
            output.deleteOnExit();
            return output;
        } else if (filePath.startsWith("SYNC")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "SYNC:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBMVB")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMVB:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBMV")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMV:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBM:")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBM:");
            return new File(newFilePath);
        }

        return file;
    }

    public static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<String>(lines.size());
        for (String line : lines) {
            // Lines starting with "//" are JCL statements and pass through unchanged; only control
            // statements are filtered.
            if (!line.startsWith("//"))
                line = filterUnsupportedSortOptions(line);
            if (line != null)
                result.add(line);
        }
        return result;
    }

    private static final Pattern[] inputPatternsToIgnore = {
            Pattern.compile(",?\\s*WORK=\\d+"), //",WORK=32"
            Pattern.compile("^\\s*INPFIL .*?$"),
            Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>\\b(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL)\\b,?)")
    };

    protected static String filterUnsupportedSortOptions(String line) {
        // only the first 72 columns of a statement are used
        if (line.length() > 72) {
            line = line.substring(0, 72);
        }

        Pattern[] extPatternsToIgnore;

        String currentJobType = System.getProperty("currentjobtype");
        if (currentJobType != null && currentJobType.equals("JCS")) {
            // For JCS jobs a trailing comma after OUTFIL operands and a bare OUTFIL statement are
            // also removed.
            Pattern[] additionalPatterns = {
                    Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
                    Pattern.compile("^\\s*OUTFIL\\s*$")
            };
            // The base pattern array is copied, not extended, so the shared static array is never
            // modified.
            extPatternsToIgnore = Arrays.copyOf(inputPatternsToIgnore, inputPatternsToIgnore.length + additionalPatterns.length);
            System.arraycopy(additionalPatterns, 0, extPatternsToIgnore, inputPatternsToIgnore.length, additionalPatterns.length);
        } else {
            extPatternsToIgnore = inputPatternsToIgnore;
        }

        for (Pattern p : extPatternsToIgnore) {
            // The matcher is rebuilt from the shortened line after each removal, so a pattern is
            // applied again until it no longer matches; every removal makes the line shorter,
            // which ends the loop.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // special case: an INPFIL statement that refers to SYSIPT is kept as it is
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT"))
                    return line;

                String removeGroup = null;
                try {
                    // Only some patterns declare a "remove" group; for the others group("remove")
                    // throws IllegalArgumentException, which is treated as no group.
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException exc) {
                    removeGroup = null;
                }
                // When the pattern names a "remove" group only that part is cut out and the rest
                // of the statement stays; otherwise the whole match is removed.
                if (removeGroup != null && !"".equals(removeGroup)) {
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                } else {
                    line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
                }

                // A statement left blank after removals is dropped entirely; the list overload
                // skips null results.
                if (line.trim().isEmpty()) {
                    return null;
                }
            }
        }
        return line;
    }

    public static boolean isSignFlagASCII() {
        return signFlag == SignFlag.ASCII_SIGN_FLAG;
    }

    public static void setEBCDICSignFlag() {
        signFlag = SignFlag.EBCDIC_SIGN_FLAG;
    }

    public static void setASCIISignFlag() {
        signFlag = SignFlag.ASCII_SIGN_FLAG;
    }

    public static void defineSignFlag() {
    }

    private boolean isAnyVSAM() {
        return writeToVSAM.contains(true);
    }

    public long getRecordsRead() {
        return recordsRead;
    }

    public long getRecordsOutput() {
        return recordsOutput;
    }

    public int getUtilRC() {
        return utilRC;
    }

    public long getTotalReadBytes() {
        return totalReadBytes;
    }

    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }

    /**
     * Default is 100 files per merge pass when the property is missing or blank; a non-numeric
     * value throws NumberFormatException.
     */
    private int getMaxFilesPerMerge() {
        String maxFilesPerMergeStr = EBPConfig.getPropertyString("hsort.maxFilesPerMerge");
        return (maxFilesPerMergeStr != null && !maxFilesPerMergeStr.trim().isEmpty() ? Integer.parseInt(maxFilesPerMergeStr) : 100);
    }

    /**
     * Default is 100000 items per file when the property is missing or blank.
     */
    public static int getmaxItemsPerFile() {
        String maxItemsPerFileStr = EBPConfig.getPropertyString("hsort.maxItemsPerFile");
        return (maxItemsPerFileStr != null && !maxItemsPerFileStr.trim().isEmpty() ? Integer.parseInt(maxItemsPerFileStr) : 100000);
    }

    private boolean getInitialSortInParallel() {
        String initialSortInParallelStr = EBPConfig.getPropertyString("hsort.initialSortInParallel");
        if (initialSortInParallelStr != null && (initialSortInParallelStr.trim().toLowerCase().equals("yes") ||
                (initialSortInParallelStr.trim().toLowerCase().equals("true")))) {
            return true;
        } else
            return false;

    }

    /**
     * Default buffer is 8192 bytes; the property is read a second time for parsing.
     */
    private int getBufferSize() {
        String bufferSizeStr = EBPConfig.getPropertyString("hsort.bufferSize");
        return (bufferSizeStr != null && !bufferSizeStr.trim().isEmpty() ? Integer.parseInt(EBPConfig.getPropertyString("hsort.bufferSize")) : 8192);
    }

    /**
     * Created once per JVM and cached; synchronized so concurrent callers share one directory.
     */
    private static synchronized String getTempDir() throws IOException {
        if (tempDirPath != null) {
            return tempDirPath;
        }

        String tempDirStr = EBPConfig.getPropertyString("hsort.tempdir");
        if (tempDirStr == null || tempDirStr.trim().isEmpty()) {
            tempDirStr = System.getProperty("java.io.tmpdir");
        }
        File mainTempDir = new File(tempDirStr.trim());

        mainTempDir.mkdirs();

        String jobIdStr = (jobId != null ? jobId.toString() : "00000");
        // The JOB<id>. prefix ties the directory to the job; "00000" is used when no job id is
        // set.
        Path tempDir = Files.createTempDirectory(mainTempDir.toPath(), "JOB" + jobIdStr + ".");
        tempDir.toFile().deleteOnExit();
        tempDirPath = tempDir.toFile().getAbsolutePath();

        return tempDirPath;
    }

    /**
     * The sorter directory is nested inside the job temp directory, so both are created on the
     * first call.
     */
    private static synchronized String getSorterTempDir() throws IOException {
        if (sorterTempDirPath != null) {
            return sorterTempDirPath;
        }

        Path tempDirPath = new File(getTempDir()).toPath();
        String jobIdStr = (jobId != null ? jobId.toString() : "00000");
        Path jobTempDir = Files.createTempDirectory(tempDirPath, "SORTER." + "JOB" + jobIdStr + ".");
        jobTempDir.toFile().deleteOnExit();

        sorterTempDirPath = jobTempDir.toFile().getAbsolutePath();

        return sorterTempDirPath;
    }

    public static boolean keepHexValues() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");

        // Without a job or step name hex values are kept; with them, only an explicit "no" or
        // "false" for the step keeps them.
        if (jobName == null || stepName == null) {
            return true;
        }
        boolean keepHex = false;

        String prop = "converthex." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);

        if (value == null)
            return false;

        // hex values are kept only when hex conversion is switched off for the step
        if(value.trim().equalsIgnoreCase("no") || value.trim().equalsIgnoreCase("false")) {
            keepHex = true;
        }

        return keepHex;
    }

    public static boolean disableInputFileSizeCheck() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");

        // Without a job or step name the check is disabled; with them, only "yes" or "true" for
        // the step disables it.
        if (jobName == null || stepName == null) {
            return true;
        }
        boolean disable = false;

        String prop = "disablesizecheck." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);

        if (value == null)
            return false;

        if(!value.trim().equalsIgnoreCase("yes") && !value.trim().equalsIgnoreCase("true")) {
            disable = false;
        }
        else {
            disable = true;
        }

        return disable;
    }

    private static int setDbConnection(List<Connection> connList) {
        int RC = 0;
        // A true result from loading the ikjeft properties is treated as failure and returns 16.
        if (Utils.loadUtilProperties("ikjeft")) {
            Utils.log(false, "HCI263E");
            RC = 16;
        } else {
            String schemaName = null;
            if (Utils.UtilArgs != null){
                for (String utilArg : Utils.UtilArgs){
                    if(utilArg.startsWith("DB2=")){
                        // Takes the text after "DB2=" as the schema name; an argument of just
                        // "DB2=" has no element 1 and throws.
                        schemaName = utilArg.split("DB2=")[1];
                        break;
                    }
                }
            }

            String[] propPrefixes = Utils.getUtilPropertyPrefixes();
            // Only the first property prefix is used as the connection name.
            String connDSN = propPrefixes[0];

            String url = Utils.getUtilPropertyString(connDSN + ".url");
            if (schemaName != null) {
                url = SortUtils.replaceSchemaName(url, schemaName);
            }

            // The null check comes after the schema replacement, so replaceSchemaName may receive
            // a null url.
            if (url == null) {
                Utils.log(false, "HCI264E", connDSN + ".url");
                RC = 8;
            } else {

                try {
                    Properties props = Utils.getUtilProperties("" + connDSN);

                    // adjust the schema name in the url
                    String urlProp = props.getProperty("url");
                    if (schemaName != null && urlProp != null) {
                        urlProp = SortUtils.replaceSchemaName(urlProp, schemaName);
                        props.setProperty("url", urlProp);
                    }

                    String driverClassName = props.getProperty("driver");
                    boolean driverClassLoadedOrNotRequired;
                    if (driverClassName != null) {
                        Utils.log(false, "HCI284I", driverClassName + " driver found in properties");
                        try {
                            Class.forName(driverClassName).getDeclaredConstructor().newInstance();
                            driverClassLoadedOrNotRequired = true;
                            Utils.log(false, "HCI284I", driverClassName + " loaded successfully");
                        } catch (Exception e) {
                            Utils.log(false, "HCI275E", connDSN, driverClassName);
                            RC=8;
                            driverClassLoadedOrNotRequired = false;
                        }
                    } else {
                        // JDBC 4 drivers register themselves, so a missing driver name is not an
                        // error.
                        driverClassLoadedOrNotRequired = true;
                        Utils.log(false, "HCI284I", "JDBC driver class name not provided but not required as of JDBC4");
                    }

                    if(driverClassLoadedOrNotRequired) {
                        Utils.log(false, "HCI284I", "Attempting new DB connection");
                        Connection tryconn = DriverManager.getConnection(url, props);
                        if (tryconn != null) {
                            Utils.log(false, "HCI284I", "Successfully attained DB connection, adding to connection list");
                        }
                        // The connection is added even when it is null; callers must check
                        // entries.
                        connList.add(tryconn);
                    } else {
                        RC = 16;
                        Utils.log(false, "HCI284I", "JDBC driver class not loaded");
                    }
                } catch (SQLException e) {
                    Utils.log(false, "HCI265E", connDSN, url);
                    Utils.log(false, "HCI265E", connDSN, e.getMessage());
                    RC = 8;
                }
            }
        }
        return RC;
    }

    /**
     * Cleanup runs before the abend file is written and the JVM exits; its failures are ignored so
     * the return code is still delivered.
     */
    public static void exit(int returnCode) {
        try {
            cleanup(returnCode); // removes the temporary files and folders of the sort
        } catch (Exception e) {
            // cleanup failures must not prevent the exit
        }

        writeToAbendFile(returnCode);
        System.exit(returnCode);
    }

    public static void writeToAbendFile(int returnCode) {
        String abendIndicator = System.getProperty("ABEND-INDICATOR");
        String abendRC = EBPConfig.getPropertyString("hsort.abendrc");
        // The abend file is written only for return codes of 16 or more, with hsort.abendrc true
        // and an indicator path given.
        if (returnCode >= 16 && abendRC != null && abendRC.trim().equalsIgnoreCase("true") && abendIndicator != null) {
            try {
                Files.write(new File(abendIndicator).toPath(), String.valueOf(returnCode).getBytes());
            } catch (Exception e) {
                Utils.log(true, "HCI001E", "Failed to write to abend file " + e.getMessage());
            }
        }
    }

    /**
     * Matches a path ending in a GnnnnVnn generation suffix after '.', '/' or '\'.
     */
    private static final Pattern GDG_PATTERN = Pattern.compile(".*[./\\\\]G[0-9]{4}V[0-9]{2}");

    public static boolean hasDispMod(String filePath) {
        // return false if we don't have a GDG ending
        try {
            // check for a GnnnnVnn generation suffix
            if (!GDG_PATTERN.matcher(filePath).matches())
                return false;

            String paramName = null;
            // The DD is found by searching system properties without a dot whose value equals the
            // path; its "<name>.disp" property then holds the disposition.
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                if (!key.contains(".") && value.equalsIgnoreCase(filePath)) {
                    paramName = key;
                    break;
                }
            }

            if (paramName == null)
                return false;

            return "mod".equalsIgnoreCase(System.getProperty(paramName + ".disp"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On return code 0 the sorter and job temp files are deleted; on 16 the outputs are emptied
     * instead, so a failed step leaves no partial results.
     */
    private static void cleanup(int returnCode) throws IOException {
        String tempDummyPath = System.getProperty("sort.temppath");
        if (tempDummyPath != null && !tempDummyPath.trim().isEmpty()) {
            File tempDir = new File(tempDummyPath);
            if (tempDir != null && tempDir.getName().toLowerCase().contains("tempdummy")) {
                tempDir.delete();
            }
        }

        // Calling the getter here creates the directories if they do not exist yet.
        String sorterTempDirPath = getSorterTempDir();
        if (sorterTempDirPath != null && !sorterTempDirPath.trim().isEmpty()) {
            File sorterTempDir = new File(sorterTempDirPath);
            if (sorterTempDir != null && sorterTempDir.isDirectory()) {
                if (returnCode == 0) {
                    for (File tempFile : sorterTempDir.listFiles()) {
                        if (tempFile.getName().toLowerCase().contains("big-sorter") ||
                                tempFile.getName().toLowerCase().contains("joinkeys.") ||
                                tempFile.getName().toLowerCase().contains("dupkeys.")) {
                            tempFile.delete();
                        }
                    }
                } else if (returnCode == 16 && outputFiles != null) {
                    for (File outputFile : outputFiles) {
                        if (outputFile != null && outputFile.exists()) {
                            // truncate the output unless it is a generation opened with DISP=MOD
                            if (!hasDispMod(outputFile.getAbsolutePath()))
                                new FileOutputStream(outputFile.getAbsolutePath()).close();

                            File tempOutputFile = tempOutputFiles.get(outputFile);
                            if (tempOutputFile != null && tempOutputFile.exists()) {
                                new FileOutputStream(tempOutputFile.getAbsolutePath()).close();
                            }
                        }
                    }
                }
                // File.delete only removes empty directories, so after a non-zero return code any
                // remaining files keep the directory.
                sorterTempDir.delete();
            }
        }

        String tempDirPath = getTempDir();
        File tempDir = new File(tempDirPath);
        if (tempDir != null && tempDir.isDirectory() && returnCode == 0) {
            for (File tempFile : tempDir.listFiles()) {
                tempFile.delete();
            }
        }
        tempDir.delete();

        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null) {
                    if (outDCB.getOrganization() != null && outDCB.isOrganization(DCB.Organization.GDG)) {
                        // GDG output DCBs whose dataset name starts with "P00" are deleted at the
                        // end of every run.
                        if (outDCB.getDatasetName() != null && outDCB.getDatasetName().toUpperCase().startsWith("P00")) {
                            outDCB.deleteDCB();
                        }
                    }
                }
            }
        }
    }
    public static void setSkippedCount(int skippedCount)
    {
        options.setSkippedCount(skippedCount);
    }
}
