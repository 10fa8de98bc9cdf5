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
                List<File> sortofOutputFiles = outputFiles
                        .stream()
                        .toList();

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
                // Walk the OUTFIL groups from last to first. When the OUT form is used, index i
                // also picks the matching entry in sortofOutputFiles, so the index must stay in
                // line with the group order.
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
                            containsOutRec.put(sortofOutputFiles.get(i).getPath(), containsOutRecCurrent);
                            outfilOutrec.put(sortofOutputFiles.get(i).getPath(), parsedOutRecField);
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

}
