/*
 * Runs the record-level steps of a sort utility on fixed-length record files. Records are filtered
 * with INCLUDE/OMIT conditions, skipped and capped per SKIPREC/NRECS, reformatted by INREC, and
 * sorted in place with the bigsorter library and an HSortComparator. OUTREC is then applied in
 * chunks, and output files can afterwards be resized to the output LRECL and trimmed to a record
 * range. Per-output settings are shared through maps keyed by output file path and lists indexed
 * by output position. Most steps read a whole file into memory and then rewrite the same file, so
 * earlier steps must finish before later ones read it.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Holds the parsed control statements and the per-output state that the private processing steps
 * read and update.
 */
public class HSORT {

    // memory limit passed to VSAMSORT when processing the query result
    private static long MAX_MEMORY_SIZE = 4_000_000_000L;

    private int utilRC = 0;
    /**
     * Updated to the output LRECL after records are resized to the output DCB.
     */
    private int recordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput;
    private boolean loggingOn;
    /**
     * INCLUDE conditions keyed by output file path; the empty-string key is used as the fallback
     * for outputs without their own entry.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    /**
     * Keyed by output path; a missing entry counts as true, which blocks the FBA length increment
     * in OUTREC processing.
     */
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    /**
     * Maps an output file path to the temp copy of that file taken before OUTREC rewrote it.
     */
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    private List<File> inputFiles;
    private List<File> outputFiles;
    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    private List<List<String>> parsedOutRecFields;
    private List<String> commonParsedInRecFields;
    private List<String> commonParsedInRecParse;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecFindRepFields;
    /**
     * Keyed by output path; true selects the INCLUDE list, false the OMIT list.
     */
    private Map<String, Boolean> isInclude;
    /**
     * Indexed by output position; a missing index is treated as "no OUTREC".
     */
    private List<Boolean> containsOutRec;
    private List<DCB> outDCBs;
    /**
     * Stays null until handleDividedSysIn computes it, and is then reused for later outputs unless
     * common OUTREC or FINDREP fields force a recompute.
     */
    private List<Map<String, CollationKey>> collationKeys = null;
    /**
     * Supplies SKIPREC and NRECS, which the copy loops apply to each input file separately.
     */
    private Options options;

    /**
     * Processes one output of a split SYSIN. With sort fields, the output is filtered and sorted
     * in place; without them, it is copied with filtering and optional INREC. If the output has
     * OUTREC, it is then rewritten and its pre-OUTREC copy is recorded.
     */
    private void handleDividedSysIn(int outputFileIndex, int length, int[] outRecLength) throws IOException  {
        // The position counts only outputs whose name does not match the SORTOUT pattern.
        List<File> sortofOutputFiles = outputFiles.stream().filter(f -> !f.getName().matches(".*(.SORTOUT.txt)")).toList();
        // An index past the filtered list means there is no such output, so nothing is done.
        if (outputFileIndex >= sortofOutputFiles.size())
            return;
        // The created file is the one that gets read and rewritten; the original entry keeps the
        // path used as the key for all per-output maps.
        File outputFile = getCreatedOutputFile(sortofOutputFiles.get(outputFileIndex));
        File outputFileWithProtocol = sortofOutputFiles.get(outputFileIndex);
        if (!sortFields.isEmpty()) {
            // The output path must be present in isInclude, otherwise unboxing the missing value
            // throws.
            boolean isOutputInclude = isInclude.get(outputFileWithProtocol.getPath()).booleanValue();
            List<IncludeCondition> conditions =
                    isOutputInclude ? outfilIncludes.get(outputFileWithProtocol.getPath()) :
                            outfilOmits.get(outputFileWithProtocol.getPath());
            if (conditions != null) {
                SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT " + outputFile.getName());
                // Keys are rebuilt on first use, or when common OUTREC/FINDREP fields are present.
                if (collationKeys == null || (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty())
                        || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                    // Estimates memory as file size times (inputs + 0.5), e.g. a 1,000-byte file
                    // with 2 inputs gives 2,500 bytes.
                    long memoryNeeded = (long) (outputFile.length() * (inputFiles.size() + 0.5));
                    if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead)) {
                        collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile, length, sortFields, charset, loggingOn, recordsRead);
                    } else {
                        collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
                    }
                }
                String tempDir = getSorterTempDir();
                // Input and output are the same file, so records are filtered and sorted in place
                // using fixed-size records of the given length.
                Sorter.serializer(Serializer.fixedSizeRecord(length))
                        .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                        .input(outputFile)
                        .filter(record -> SortUtils.isConditionApplied(record, conditions, isOutputInclude, charset))
                        .output(outputFile)
                        .tempDirectory(new File(tempDir))
                        .sort();
            }
        } else {
            boolean isOutputInclude = isInclude.get(outputFileWithProtocol.getPath()).booleanValue();
            // Unlike the sorted branch, INCLUDE falls back to the "" entry, while OMIT has no
            // fallback.
            List<IncludeCondition> conditions =
                    isOutputInclude ?
                            outfilIncludes.getOrDefault(outputFileWithProtocol.getPath(), outfilIncludes.get("")) :
                            outfilOmits.get(outputFileWithProtocol.getPath());
            // INREC is applied here only when this output has no OUTREC
            boolean applyInrec = containsOutRec.size() <= outputFileIndex || !containsOutRec.get(outputFileIndex).booleanValue();
            // outRecLength[0] is used as the truncation length applied before INREC.
            copyToOutputWithOperations(outputFile, length, outRecLength[0], isOutputInclude, conditions, applyInrec);
            if (applyInrec) {
                // Later OUTREC reads records at the INREC result length, so length must follow it.
                length = outRecLength[0];
            }
        }
        if (containsOutRec.size() > outputFileIndex && containsOutRec.get(outputFileIndex).booleanValue()) {
            Integer lrecl = null;
            // When the DCB list is shorter than the position, a DCB whose dataset name matches the
            // file name must exist, or get() throws.
            if (outputFileIndex < outDCBs.size()) {
                lrecl = outDCBs.get(outputFileIndex).getLrecl();
            } else {
                // match the DCB by file name
                lrecl = outDCBs.stream().filter(d -> d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().get().getLrecl();
            }
            // convert is false, so no RDW conversion happens here and outRecLength[0] carries the
            // resulting length back to the caller.
            File tempCopyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(outputFileIndex), null, null, false,
                    length, outRecLength, lrecl, null);
            // Keyed by the created file path rather than the protocol path used by the other maps.
            copyOutputFileMap.put(outputFile.getPath(), tempCopyOutputFile);
        }
    }

    /**
     * Sends a VSAM-style sort to a database query through VSAMSORT and writes results to the
     * SORTOUT path; returns the utility return code.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {

        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);
        Connection conn = null;
        int utilRC;

        try {
            conn = SortUtils.getSQLConnection();
        } catch (SQLException e) {
            // A failed connection gives return code 16 before exit is called.
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot establish connection to DB!"});
            exit(utilRC);
        }

        // used for VSAMSOrt to invoke sort from current program
        VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn, loggingOn);
        // The builder steps must run in this order: DCB setup, SYSIN parse, query execution, then
        // result processing within MAX_MEMORY_SIZE.
        utilRC = vsamsort.setUpDCB()
                .parseSysIn().executePreparedStatement().processResultFromQuery(MAX_MEMORY_SIZE);

        return utilRC;
    }

    /**
     * Copies every input into outFile, keeping records that pass SKIPREC, the conditions and
     * NRECS, with optional INREC. All kept records are buffered in memory before outFile is
     * overwritten, so outFile may also be one of the inputs.
     */
    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int outLength, int[] inRecLength,
                                            boolean isInclude, List<IncludeCondition> includeConditions, boolean applyInrec)
            throws IOException {
        SortMessagingService.printToSystemOut("Perform COPY");
        List<byte[]> records = new ArrayList<>();
        for (File input: inputFiles) {
            File inputFile = new File(SortUtils.getFilePathWithRemovedProtocols(input));
            // numSkipped counts every record read from this file, so a record is eligible once
            // SKIPREC records precede it; for example, SKIPREC 2 drops records 1 and 2.
            int numSkipped = 0;
            int numWritten = 0;
            try(InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
                // Records are read in recLen-byte slices; a short final read leaves the rest of
                // the buffer as zero bytes.
                byte[] currentRecord = new byte[recLen];
                SortUtils.initSeqNum();
                // NRECS of 0 means no limit; otherwise reading stops once NRECS records have been
                // written from this file.
                while ((inputStream.read(currentRecord) != -1) && ((options.getNrecs() == 0) || (numWritten < options.getNrecs()))) {
                    if ((numSkipped >= options.getSkiprec()) &&
                        (SortUtils.isConditionApplied(currentRecord, includeConditions, isInclude, charset))) {
                        numWritten++;
                        if (applyInrec) {
                            // A positive outLength truncates the record before INREC, e.g. 80
                            // bytes cut to 50.
                            String oldRecord = outLength > 0 ?
                                new String(Arrays.copyOf(currentRecord, outLength), charset) :
                                new String(currentRecord, charset);
                            byte[] newRecord = getRecordAfterInrec(oldRecord, inRecLength);
                            records.add(newRecord);
                        } else {
                            records.add(currentRecord);
                        }
                    }
                    // A fresh buffer is needed because the previous array may now be held in
                    // records.
                    currentRecord = new byte[recLen];
                    numSkipped++;
                }
            }
        }
        // Overwrites outFile with all buffered records and updates recordsOutput.
        copyToOutputFile(records, outFile);
    }

    /**
     * Runs the common INREC fields only when inRecLength has exactly one element; otherwise
     * returns the string re-encoded in the charset, which is always the case for the single-file
     * overload below.
     */
    private byte[] getRecordAfterInrec(String oldRecord, int[] inRecLength) {
        byte[] newRecord;
        if(inRecLength.length == 1) {
            newRecord = SortUtils.manipulateRecord(oldRecord.getBytes(charset), commonParsedInRecFields, commonParsedInRecParse,
                                inRecLength, charset);
        } else {
            newRecord = oldRecord.getBytes(charset);
        }
        return newRecord;
    }

    private void copyToOutputWithOperations(File file, int length, int outLength, boolean isInclude, List<IncludeCondition> includeConditions,
                                            boolean applyInrec) throws IOException {
        // Single-file form: reads and rewrites the same file, passing an empty INREC length array.
        copyToOutputWithOperations(Arrays.asList(file), file, length, outLength, new int[] {}, isInclude, includeConditions, applyInrec);
    }

    /**
     * Applies OUTREC to outputFile and returns a copy of its content before OUTREC. With convert,
     * RDW-prefixed records are first turned into fixed records of length lrecl. The file is split
     * into temp chunks, truncated, and rebuilt by appending each chunk's OUTREC result.
     */
    private File manipulateOutputFileWithOUTRECFields(File outputFile, List<String> parsedOutRecFields,
                                                      List<String> parsedOutRecParseFields, List<String> parsedOutRecFindRepFields,
                                                      boolean convert, int oldRecordLength, int[] newRecordLength, Integer lrecl, DCB inDCB)
            throws IOException {
        SortMessagingService.printToSystemOut("Perform OUTREC " + outputFile.getName());

        // The protocol is chosen in priority SYNC, IBMV, IBMVB; it stays null when inDCB is null
        // or has none of them.
        if (convert) {
            DCB.Protocol protocol = null;
            if (inDCB != null) {
                if (inDCB.hasProtocol(DCB.Protocol.SYNC)) {
                    protocol = DCB.Protocol.SYNC;
                } else if (inDCB.hasProtocol(DCB.Protocol.IBMV)) {
                    protocol = DCB.Protocol.IBMV;
                } else if (inDCB.hasProtocol(DCB.Protocol.IBMVB)) {
                    protocol = DCB.Protocol.IBMVB;
                }
            }
            transformFixedSizeWithRDWToFixedSize(outputFile, protocol, oldRecordLength, lrecl);
            // lrecl must be non-null here; both lengths become lrecl for the rest of the method.
            oldRecordLength = newRecordLength[0] = lrecl;
        }

        // keep a copy of the output as it was before OUTREC
        File copyOutputFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.COPY.", "")
                                   .toFile();
        FileUtils.copyFile(outputFile, copyOutputFile);

        long totalBytes = outputFile.length();
        Long remainingBytes = totalBytes;
        // A chunk holds at most getmaxItemsPerFile() records.
        Long maxBytesPerFile = (long) oldRecordLength * getmaxItemsPerFile();
        /* make sure bytes per file is within int scope because of byte arrays limitation */
        if (maxBytesPerFile > (long)Integer.MAX_VALUE) {
            // Caps the chunk to whole records within int range, e.g. length 100 gives 21,474,836
            // records, i.e. 2,147,483,600 bytes.
            long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE, oldRecordLength);
            maxBytesPerFile = (long)(oldRecordLength * maxItemsPossible);
        }
        int bytesPerFile = maxBytesPerFile.intValue();
        File tempOutrecFile;
        List<File> tempOutrecFileList = new ArrayList<>();
        int fileIndex = 1; // start at 1 for naming convention of temps to have 1 on first one
        //while there are still more records to go through
        try (InputStream inputStream = new FileInputStream(outputFile)) {
            while (remainingBytes > 0) {
                //split the output into temp files of at most bytesPerFile bytes
                tempOutrecFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.TEMP." + fileIndex++ + ".", "")
                        .toFile();
                try (OutputStream outputStream = new FileOutputStream(tempOutrecFile)) {
                    // The last chunk takes only the remaining bytes, e.g. 250 bytes with 100-byte
                    // chunks gives 100, 100, 50.
                    int bytesToRead = (bytesPerFile < remainingBytes) ? bytesPerFile :
                            (int) remainingBytes.intValue();
                    byte[] recordsPerFile = new byte[bytesToRead];
                    inputStream.read(recordsPerFile);
                    outputStream.write(recordsPerFile);
                    remainingBytes = remainingBytes - bytesToRead;
                    tempOutrecFileList.add(tempOutrecFile);
                }
            }
        }

        //truncate the output file; the OUTREC results are appended to it
        new FileOutputStream(outputFile.getAbsolutePath()).close();

        // No chunks means the output was empty, so only the reported length can change.
        if (tempOutrecFileList.size() == 0) {
            int recLen = oldRecordLength;
            // For an FBA output whose carriage control is not removed, exactly one OUTREC field
            // ending at the record length (e.g. "80:X" or "80:1X" for length 80) adds one byte to
            // the reported length.
            if ((oldRecordLength == newRecordLength[0]) && reportFormatMatches(outputFile, DCB.RecordFormat.FBA) &&
                !outfilRemoveCC.getOrDefault(outputFile.getPath(), true).booleanValue() &&
                    (parsedOutRecFields.stream()
                        .filter(o -> o.contains(recLen + ":" + "X") || o.contains(recLen + ":1X"))
                        .count() == 1)) {
                newRecordLength[0]++;
            }
        }

        // Shared by all chunks, so anything SortUtils records in it while handling one chunk
        // carries over to the next.
        Map<Integer, SortUtils.OutRecType> outRecTypes = new HashMap<>();
        for (File temp: tempOutrecFileList) {
            applyOutrecToFile(temp, outputFile, parsedOutRecFields, outRecTypes,
                            parsedOutRecParseFields, parsedOutRecFindRepFields, oldRecordLength, newRecordLength, lrecl);
        }
        // The returned file is the pre-OUTREC copy, not the rebuilt output.
        return copyOutputFile;
    }

    /**
     * Reformats one chunk record by record and appends the results to outputFile, so chunks must
     * be processed in order.
     */
    private void applyOutrecToFile(File tempOutputFile, File outputFile, List<String> parsedOutRecFields, Map<Integer, SortUtils.OutRecType> outRecTypes,
                                   List<String> parsedOutRecParseFields, List<String> parsedOutRecFindRepFields, int oldRecordLength, int[] newRecordLength,
                                   Integer lrecl) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(tempOutputFile)) {

            //read once for the whole file
            boolean keepHexValues = keepHexValues();

            byte[] currentRecord = new byte[oldRecordLength];

            while (inputStream.read(currentRecord) != -1) {
                byte[] newRecord;
                // With PARSE fields, the length array is reset to each record's actual result
                // length, so the final value comes from the last record.
                if (parsedOutRecParseFields != null && !parsedOutRecParseFields.isEmpty()) {
                    newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, parsedOutRecParseFields,
                            newRecordLength, charset);
                    newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
                    newRecordLength[0] = newRecord.length;
                } else {
                    newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, outRecTypes, parsedOutRecParseFields,
                                    newRecordLength, charset, lrecl, keepHexValues);
                    newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
                }
                recordList.add(newRecord);
            }
        }
        // Appends rather than overwrites because earlier chunks are already in the file.
        appendToOutputFile(recordList, outputFile);
    }

    /**
     * Rewrites the output so each record has the output LRECL; does nothing when the length
     * already matches or the LRECL is 0.
     */
    private void adjustOutputFileToDCB(int outIdx, File outputFile, int oldRecordLength) throws IOException {
        int outLrecl = getOutLrecl(outIdx);
        // An LRECL of 0 means no output length is known, so records are kept as they are.
        if (oldRecordLength == outLrecl || outLrecl == 0) {
            return;
        }
        SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

        List<byte[]> outRecResult = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(outputFile)) {

            byte[] currentRecord = new byte[oldRecordLength];
            while (inputStream.read(currentRecord) != -1) {

                /* split up records if 1E exists */
                List<List<Byte>> recordList = new ArrayList<>();
                List<Byte> recordBytes = new ArrayList<>();

                for (int i = 0; i < currentRecord.length; i++) {
                    // Each 0x1E byte ends a piece and is dropped; e.g. "AB", 0x1E, "CD" yields
                    // pieces "AB" and "CD".
                    if (currentRecord[i] == (byte) 0x1E) {
                        //if byte is 1E hex then split up and add to list
                        recordList.add(recordBytes);
                        recordBytes = new ArrayList<>();

                    } else {
                        recordBytes.add(currentRecord[i]);
                    }
                }
                // The trailing piece is always added, so a record without 0x1E stays one record,
                // and a record ending in 0x1E also adds an empty piece.
                recordList.add(recordBytes);

                for (List<Byte> record: recordList) {

                    byte[] adjustedRecord = new byte[outLrecl];
                    // Pieces are padded with spaces or cut to outLrecl; with LRECL 10, "AB"
                    // becomes "AB" plus 8 spaces.
                    Arrays.fill(adjustedRecord, (byte) 0x20);

                    //copy into new record
                    int copyLength = Math.min(outLrecl, record.size());
                    System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);

                    outRecResult.add(adjustedRecord);
                }
                // Set inside the loop, so it stays unchanged when the file has no records.
                recordLength = outLrecl;
            }
        }

        // Rewrites the same file from memory, after the input stream has been closed.
        copyToOutputFile(outRecResult, outputFile);
        SortMessagingService.printOutrecLength(outLrecl);
    }

    /**
     * Keeps only records numbered from start to end, counting from 1 and inclusive; -1 means
     * unset.
     */
    private void adjustOutputFileToRange(int outIdx, File outputFile, int recordLength, int[] recRange) throws IOException {
        SortMessagingService.printToSystemOut("Perform Output Rec Range Adjustment");

        List<byte[]> outRecResult = new ArrayList<>();
        boolean isRanged = true;

        /* no range given, or the range covers every record */
        if((recRange == null) || (recRange[0] == -1 && recRange[1] == -1 && recRange[2] == -1) || (recRange[0] == 1 && recRange[1] == -1 && recRange[2] == -1)) {
            isRanged = false;
        }

        if (!isRanged) {
            return;
        }

        try (InputStream inputStream = new FileInputStream(outputFile)) {

            byte[] currentRecord = new byte[recordLength];
            // Start defaults to 1 and end to -1 (to the last record); e.g. range [3, 5, -1] on 10
            // records keeps records 3, 4 and 5.
            int start = 1;
            int end = -1;

            if(recRange != null) {
                if(recRange[0] != -1) {
                    start = recRange[0];
                }
                if(recRange[1] != -1) {
                    end = recRange[1];
                }
            }

            int recCntr = 0;

            while (inputStream.read(currentRecord) != -1) {
                recCntr++;
                // Every record is still read after end is passed; later records are simply not
                // kept.
                if ((recCntr >= start) && (end == -1 || recCntr <= end)) {
                    outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
                }
            }
        }
        this.copyToOutputFile(outRecResult, outputFile);
        SortMessagingService.printOutrecLength(recordLength);
    }

    /**
     * Overwrites output with the records in order; recordsOutput holds only this call's count.
     */
    private void copyToOutputFile(List<byte[]> result, File output) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(output)) {
            long recordsWritten = 0;
            for (byte[] record: result) {
                outputStream.write(record);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            // Holds the count for this file only and replaces any earlier value.
            recordsOutput = recordsWritten;
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Same as copyToOutputFile but appends, so after chunked OUTREC recordsOutput reflects only
     * the last chunk.
     */
    private void appendToOutputFile(List<byte[]> result, File output) throws IOException {
        try (OutputStream outputStream = new FileOutputStream(output, true)) {
            long recordsWritten = 0;
            for (byte[] record: result) {
                outputStream.write(record);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            outputStream.flush();
            recordsOutput = recordsWritten;
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Copies length-prefixed records from each input to one output with INCLUDE filtering, SKIPREC
     * and NRECS; the "SYNC:" prefix is stripped from both file names.
     */
    private void copyToOutputInRDWFormatWithOperations(List<File> inputs, File output) throws IOException {
        String outFileName = SortUtils.removeFileProtocolPartIfExists(output, "SYNC:");
        // Only INCLUDE conditions are used here, falling back to the "" entry.
        List<IncludeCondition> includeConditions = outfilIncludes.getOrDefault(output.getPath(), outfilIncludes.get(""));
        try(OutputStream writer = new BufferedOutputStream(new FileOutputStream(new File(outFileName)))) {
            for (File input: inputs) {
                String inFileName = SortUtils.removeFileProtocolPartIfExists(input, "SYNC:");

                int numSkipped = 0;
                int numWritten = 0;
                try (InputStream reader = new BufferedInputStream(new FileInputStream(new File(inFileName)))) {
                    byte[] inOffset = new byte[2];
                    // SKIPREC and NRECS restart for each input file, as in the fixed-length copy.
                    while (reader.read(inOffset) != -1 && ((options.getNrecs() == 0) || (numWritten < options.getNrecs()))) {
                        // The 2-byte prefix is big-endian; bytes 0x01 0x2C give 300.
                        int recLen = ((inOffset[0] & 0xFF) << 8) | (inOffset[1] & 0xFF);
                        byte[] record = new byte[recLen];
                        reader.read(record);
                        if ((numSkipped >= options.getSkiprec()) &&
                            SortUtils.isConditionApplied(record, includeConditions, true, charset)) {
                            byte[] outOffset = new byte[2];
                            outOffset[1] = (byte) (recLen & 0xFF);
                            // Writes the same length back high byte first, so kept records keep
                            // their prefix value.
                            outOffset[0] = (byte) (recLen >> 8 & 0xFF);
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

    /**
     * Returns the size after removing protocol parts from the path; a missing file gives 0.
     */
    private long getFileSize(File sortointputFile) {
        File f = new File(SortUtils.getFilePathWithRemovedProtocols(sortointputFile));
        return f.length();
    }

    /**
     * Sums the sizes of all files; an empty list gives 0.
     */
    private long getFilesSummedSize(List<File> sortointputFiles) {
        return sortointputFiles.stream()
                               .map(file -> getFileSize(file))
                               .reduce(Long.valueOf(0), Long::sum);
    }
}
