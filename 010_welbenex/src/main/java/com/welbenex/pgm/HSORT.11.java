package com.welbenex.pgm;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;
import com.welbenex.pgm.sort.utils.Options;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HSORT {
    private static long MAX_MEMORY_SIZE = 4_000_000_000L;// 4GB in bytes
    private int utilRC = 0;
    private int recordLength;
    private boolean useInRecLength = false;
    private int outputRecordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput = 0;
    private long totalWrittenBytes;
    private boolean loggingOn;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private boolean updateOutputRecordLength = false;
    private boolean reportRecLenIncreased = false;
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    private Map<String, List<String>> outfilOutrec;
    private Map<String, Boolean> outfilSAVE = new HashMap<>();
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>(); // Contains the condition
    // and trailer to write if the condition is true
    private Map<String, List<String>> outfilIfThen = new HashMap<>(); // contains a BUILD statement (to create new
    // record if the condition is satisfied)
    private Map<String, Long> recordCount = new HashMap<>(); // contains the number of processed and written records
    // for each OUTFIL (they can differ because of OMIT/INCLUDE operation)
    private List<File> inputFiles;
    private static List<File> outputFiles;
    private static Map<File, File> tempOutputFiles = new HashMap<>(); // Contains the DD/ output and its temp
    // result file created inside it (required for OUTFIL option)
    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedInRecParse;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecFindRepFields;
    private HashMap<String, Boolean> containsOutRec;
    private static List<DCB> outDCBs;
    private List<Map<String, CollationKey>> collationKeys = null;
    private JOIN joinStatement;
    private static Options options;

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
        if (outDCBs.get(outputFileIndex) != null &&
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
                    (outDCBs.get(outputFileIndex) == null || outDCBs.get(outputFileIndex).getRecordFormat()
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
        int utilRC = vsamsort.setUpDCB().parseSysIn().executePreparedStatement().
                processResultFromQuery(MAX_MEMORY_SIZE);
        return utilRC;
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

}
