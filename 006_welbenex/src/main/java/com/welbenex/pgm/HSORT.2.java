/*
 * Runs one sort-utility pass over a set of input files and writes each configured output file.
 * performSort detects variable-length input, counts input records and calls applyInputStatements.
 * That method pulls database rows in as extra input, then runs the join, skip, include/omit,
 * record-limit and inrec steps, and either sorts once or copies to every output. performSort then
 * works on each output in turn: summing, OUTREC reshaping, range and OUTFIL include/omit
 * filtering, LRECL adjustment, variable-length conversion, trailers and headers. The field
 * recordLength is shared state that many steps reassign, and per-output settings live in maps
 * keyed by the output file path.
 */
package com.welbenex.pgm;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class HSORT {

    /**
     * Static, so every instance shares it; the only use shown is as the job identifier handed to
     * the inrec step.
     */
    public static Integer jobId;
    /**
     * Return code for the run: set to 16 when performSort catches an error, and overwritten with
     * the result of setDbConnection when database input is read.
     */
    private int utilRC = 0;
    /**
     * Current record length, reassigned as steps change the layout: after inrec, after OUTREC,
     * after the divided-SYSIN step and when an output LRECL is forced. performSort restores it at
     * the start of each output.
     */
    private int recordLength;
    /**
     * Divisor for recordsRead; when zero or negative, recordsRead falls back to the raw byte
     * count.
     */
    private int initialRecordLength;
    /**
     * Length every database row is padded or cut to in getInputFromDB; performSort also sets it in
     * the JCS branch and after the last output.
     */
    private int outputRecordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput;
    private long recordsSkipped;

    private long totalReadBytes;
    private long totalWrittenBytes;

    private boolean isCommonInclude;
    private boolean isCommonSum;

    private boolean loggingOn;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;

    /**
     * Set inside the output loop and never cleared there, so once one output qualifies, every
     * later output also skips the DCB adjustments guarded by it.
     */
    private boolean updateOutputRecordLength = false;

    /**
     * Handed to SortUtils.isSORTDBIN to decide which input files carry a database query instead of
     * records.
     */
    private Map<String, String> dds;
    /**
     * Keyed by output file path; the entry under the empty-string key is the fallback used when an
     * output has no entry of its own.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    /**
     * A missing or false entry for an output path means no header or trailer is written for that
     * output.
     */
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    /**
     * Holds, per output path, the file returned by the OUTREC step.
     */
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    /**
     * Per-output record count, later passed to SortUtils.applyOutfilIfTrail.
     */
    private Map<String, Long> recordCount = new HashMap<>();
    private Map<String, int[]> outfilRecRange = new HashMap<>();

    private List<File> inputFiles;
    private List<File> outputFiles;
    private List<File> copiedOriginalOutputFiles;

    private List<SortField> sortFields;
    private List<FieldComparator> comparators;

    /**
     * Indexed by output position, and used only when no common OUTREC fields are set.
     */
    private List<List<String>> parsedOutRecFields;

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

    private List<DCB> outDCBs;

    /**
     * More than one entry sends each output through handleDividedSysIn instead of the OUTFIL
     * include/omit step.
     */
    private List<List<String>> dividedByOutFilSysIn;

    private Options options;


    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

    /**
     * First output that was actually sorted; every later output is copied from it, so the sort
     * runs only once however many outputs exist.
     */
    private File initialOutputFile = null;

    /**
     * Any IOException, IllegalArgumentException or SumOverflowException sets return code 16 and
     * calls exit. The method returns this so calls can be chained.
     */
    public HSORT performSort(DCB inDCB) {

        try {

            SortMessagingService.printToSystemOut("Start sorting...");

            // One-element arrays act as out-parameters, so called methods can report a changed
            // input or output length back to this method.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;

            isInputWithVariableLength = false;


            // Input counts as variable-length when its DCB is not fixed, or when the first input
            // file is named sysipt.txt; inputFiles must not be empty here.
            if ((inDCB != null && !inDCB.isFixed()) || inputFiles.get(0).getName().equals("sysipt.txt")) {
                isInputWithVariableLength = true;
            }

            if (isInputWithVariableLength || SortUtils.transformInput) {
                transformInput(inDCB);
            }

            totalReadBytes = getFilesSummedSize(inputFiles);

            long fixedLengthInputRecordsSize = totalReadBytes;
            long fixedLengthOutputRecordsSize = 0L;

            // identify how many records are in the input
            recordsRead = initialRecordLength > 0 ? (long) Math.ceil((double) fixedLengthInputRecordsSize / initialRecordLength) : fixedLengthInputRecordsSize;

            // The skip count is capped at the number of records read. For example, 250 bytes at
            // length 80 gives ceil(3.125) = 4 records, so a skiprec of 10 records only 4 skipped.
            if (options.getSkiprec() > recordsRead) {
                recordsSkipped = recordsRead;
            } else {
                recordsSkipped = options.getSkiprec();
            }
            // Re-seeded because transformInput may have changed recordLength.
            inRecLength[0] = outRecLength[0] = recordLength;

            applyInputStatements(inRecLength, inDCB);

            List<File> resultOutputFiles = new ArrayList<>();

            // Length after the input statements; each output starts again from this value because
            // the per-output steps below overwrite recordLength.
            int inrecLen = recordLength;

            int outIdx = 0;

            for (File out : outputFiles) {

                recordLength = inrecLen;

                inRecLength[0] = outRecLength[0] = recordLength;

                File outputFile = getCreatedOutputFile(out);

                // Null-device outputs are not added to resultOutputFiles, so they drop out of
                // outputFiles at the end. outIdx still advances to stay aligned with outDCBs.
                if (outputFile.getPath().equalsIgnoreCase("NUL") || outputFile.getPath().equalsIgnoreCase("/dev/null")) {
                    outIdx++;
                    continue;
                }


                resultOutputFiles.add(outputFile);

                var currentJobType = System.getProperty("currentjobtype");
                // Under the JCS job type with a PS-organized output DCB, the current length is
                // kept as the output length and the later DCB and LRECL adjustments are skipped.
                if (currentJobType != null
                    && currentJobType.equals("JCS")
                    && outDCBs != null && outDCBs.size() > outIdx
                    && outDCBs.get(outIdx).getOrganization() != null
                    && outDCBs.get(outIdx).getOrganization() == DCB.Organization.PS) {
                    updateOutputRecordLength = true;
                    outputRecordLength = recordLength;
                }

                // For empty input only the header/trailer and the DCB adjustment are applied;
                // every record-based step is skipped for this output.
                if (SortUtils.checkIfInputIsEmpty(inputFiles)) {

                    if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
                        // The header/trailer width prefers the input DCB LRECL and falls back to
                        // the current record length.
                        int lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : recordLength;
                        applyOutfilHeaderTrailer(outputFile, lrecl);
                    }

                    if (!updateOutputRecordLength) {
                        adjustOutputFileToDCB(outIdx, outputFile, recordLength);
                    }

                    outIdx++;
                    continue;
                }

                if (isCommonSum) {
                    // The summed records returned by SortUtils replace the output file's content.
                    List<byte[]> summedRecords = SortUtils.getSummedRecords(outputFile, recordLength, commonParsedSumFields, sortFields, signFlag);
                    copyToOutputFile(summedRecords, outputFile);
                }

                // OUTREC
                if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty())
                        || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {

                    // Common OUTREC rewrites the output; outRecLength[0] comes back with the new
                    // length, which becomes recordLength for the steps after it.
                    File copyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert, recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
                    copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                    recordLength = outRecLength[0];
                }


                adjustOutputFileToRange(outIdx, outputFile, recordLength, outfilRecRange.get(outputFile.getPath()));

                // The LRECL is looked up in this order: the DCB at the same index, then a DCB
                // whose dataset name matches the output file name, then getGDGDCBOrDefault. If it
                // is still null, recordLength is used.
                if (dividedByOutFilSysIn.size() > 1) {
                    Integer lrecl = null;
                    if (outIdx < outDCBs.size()) {
                        lrecl = outDCBs.get(outIdx).getLrecl();
                        if (lrecl == null) {
                            lrecl = outDCBs.stream().filter(d -> d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
                        }
                    } else {
                        lrecl = outDCBs.stream().filter(d -> d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
                    }
                    if (lrecl == null) {
                        lrecl = recordLength;
                    }

                    handleDividedSysIn(outIdx, recordLength, new int[]{lrecl});
                    if (recordLength != lrecl) {
                        outRecLength[0] = recordLength = lrecl;
                    }
                    // The count is file length divided by the record length, e.g. 800 bytes at
                    // LRECL 80 gives 10.
                    recordCount.put(outputFile.getPath(), (outputFile.length() / recordLength));

                } else {

                    // Omit runs before include, and each call returns a count or -1. The stored
                    // count prefers the include count, then the omit count, else 0: include -1
                    // with omit 7 stores 7.
                    long omitCount = SortUtils.applyOutfilIncludeOmit(outputFile, recordLength, outfilOmits.getOrDefault(outputFile.getPath(), outfilOmits.get("")), outfilIfTrail.get(outputFile.getPath()), false, charset, loggingOn);
                    long includeCount = SortUtils.applyOutfilIncludeOmit(outputFile, recordLength, outfilIncludes.getOrDefault(outputFile.getPath(), outfilIncludes.get("")), outfilIfTrail.get(outputFile.getPath()), true, charset, loggingOn);

                    recordCount.put(outputFile.getPath(), includeCount > -1 ? includeCount : (omitCount > -1 ? omitCount : 0));

                    // Per-output OUTREC applies only when no common OUTREC fields were given and a
                    // field list exists for this output index.
                    if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && parsedOutRecFields != null && !parsedOutRecFields.isEmpty() && parsedOutRecFields.size() > outIdx) {
                        File copyOutputFile = manipulateOutputFileWithOUTRECFields(outputFile, parsedOutRecFields.get(outIdx), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
                        copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                        recordLength = outRecLength[0];
                    }
                }

                if (!updateOutputRecordLength) {
                    adjustOutputFileToDCB(outIdx, outputFile, recordLength);
                }

                // A non-zero output LRECL that differs from the current length replaces it, except
                // for FBA report format or when the JCS PS rule is active.
                if ((getOutLrecl(outIdx) != 0) && (recordLength != getOutLrecl(outIdx)) && !isReportFormatFBA(outIdx) && !updateOutputRecordLength) {
                    outRecLength[0] = recordLength = getOutLrecl(outIdx);
                }

                // Measured before any variable-length conversion, so recordsOutput counts
                // fixed-length records, while totalWrittenBytes below is taken after conversion.
                fixedLengthOutputRecordsSize += getFileSize(outputFile);

                isOutputWithVariableLength = false;

                if (!isOutputFixed(outputFile, outIdx)) {
                    isOutputWithVariableLength = true;
                    transformOutput(outputFile, outIdx);
                }

                totalWrittenBytes += getFileSize(outputFile);

                // The trailer step gets the count stored above, or the one from the divided-SYSIN
                // path.
                SortUtils.applyOutfilIfTrail(outputFile, recordLength, recordCount.get(outputFile.getPath()), outfilIfTrail.get(outputFile.getPath()), charset);

                if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
                    int lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : recordLength;
                    applyOutfilHeaderTrailer(outputFile, lrecl);
                }

                // Only when original output contents were saved is the new output appended to
                // them.
                if (copiedOriginalOutputFiles != null) {
                    appendNewOutputToOriginalContent(outputFile, outIdx);
                }

                outIdx++;
            }

            outputFiles = resultOutputFiles;

            // Uses the record length left by the last processed output, even when outputs had
            // different lengths.
            recordsOutput = recordLength > 0 ? fixedLengthOutputRecordsSize / recordLength : fixedLengthOutputRecordsSize;

            outputRecordLength = recordLength;

        } catch (IOException | IllegalArgumentException | SumOverflowException e) {
            // The error text goes to both standard output and standard error before exit is called
            // with 16.
            SortMessagingService.printToSystemOut(e.getMessage());
            SortMessagingService.printToSystemErr(e.getMessage());
            utilRC = 16;
            exit(utilRC);
        }

        SortMessagingService.printToSystemOut("Finish sorting");
        return this;
    }

    /**
     * Each step takes the file list produced by the one before it, so the order shown is the order
     * records are filtered and reshaped. recordLength and inRecLength must already hold the input
     * length. The nrecs step, the comparators and the actual sort run only when sort fields exist;
     * otherwise the filtered input is copied to each output.
     */
    private void applyInputStatements(int[] inRecLength, DCB inDCB) throws IOException {

        // SORTDB input check, to retrieve input from database
        List<File> inputFilesWithDBData = getInputFromDB(inputFiles);

        // join keys
        List<File> inputFilesAfterJoinkeys = applyJoin(inputFilesWithDBData, inRecLength);

        // skiprec statement
        List<File> inputFilesAfterSkiprec = SortUtils.getInputFilesAfterSkiprec(inputFilesAfterJoinkeys, recordLength, options.getSkiprec(), charset, loggingOn);

        // include/omit statements
        List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFilesAfterSkiprec, recordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);

        // without sort fields the input is only copied to the outputs
        if (!sortFields.isEmpty()) {

            // nrecs statement
            List<File> inputFilesAfterNrecs = SortUtils.getInputFilesAfterNrecs(inputFilesAfterIncludeOmit, recordLength, options.getNrecs(), charset, loggingOn);

            // stopaft statement
            List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterNrecs, recordLength, options.getStopaft(), charset, loggingOn);

            // inrec statement
            List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength, commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn);

            // record length might change due to inrec
            recordLength = inRecLength[0];

            // estimated memory needed for the sort
            long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + 0.5));

            // Collation Keys usage
            boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);

            // Collation Keys are populated if needed
            populateCollationKeys(collationKeysUsed, inputFilesAfterInrec);

            // Sort fields are transformed into field comparators
            comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);

            // once duplicate keys applied, input can be passed for sorting
            List<File> inputFilesAfterDupKeys = applyDupKeys(inputFilesAfterInrec, collationKeysUsed);

            // Null-device outputs are skipped here too, so the first real output receives the sort
            // result.
            for (File out : outputFiles) {

                File outputFile = getCreatedOutputFile(out);

                if (outputFile.getPath().equalsIgnoreCase("NUL") || outputFile.getPath().equalsIgnoreCase("/dev/null")) {
                    continue;
                }

                SortMessagingService.printToSystemOut("Perform actual sort");

                if (EBPConfig.getEBCDICCodepage() == Codepage.ASCII) {
                    SortMessagingService.printToSystemOut("SORT ORDER ASCII");
                }

                // The first real output triggers invokeBigSorter; later outputs get a byte copy of
                // it.
                if (initialOutputFile == null) {
                    invokeBigSorter(inputFilesAfterDupKeys, outputFile);
                    initialOutputFile = outputFile;
                } else {
                    FileUtils.copyFile(initialOutputFile, outputFile);
                }

                // The logged record count is the output size divided by recordLength, which
                // assumes fixed-length records.
                SortMessagingService.logWrittingRecordsToFile(outputFile.length() / recordLength, outputFile.getName(), true);
            }

        } else {  // copy to destination(s) if there's no sort

            // stopaft statement
            List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterIncludeOmit, recordLength, options.getStopaft(), charset, loggingOn);

            // inrec statement
            List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength, commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn);

            // record length might change due to inrec
            recordLength = inRecLength[0];

            // Copy branch: each real output gets its own copy with operations, and the record
            // length it reports is carried into the next iteration.
            for (File out : outputFiles) {

                File outputFile = getCreatedOutputFile(out);

                if (outputFile.getPath().equalsIgnoreCase("NUL") || outputFile.getPath().equalsIgnoreCase("/dev/null")) {
                    continue;
                }
                // Input whose DCB has the SYNC protocol is copied by the RDW-format method; other
                // input goes through the fixed-length copy.
                if (inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
                    copyToOutputInRDWFormatWithOperations(inputFilesAfterInrec, outputFile);
                } else {
                    copyToOutputWithOperations(inputFilesAfterInrec, outputFile, recordLength, outputRecordLength, inRecLength, isCommonInclude, null, false);
                    recordLength = inRecLength[0];
                }
            }
        }
    }

    /**
     * Splits inputs into ordinary files and files holding a query. It runs each query and writes
     * the rows to a temp file placed after all ordinary files, so the input order can change. When
     * any query ran, inputFiles, totalReadBytes and recordsRead are replaced. With no query files
     * it returns the ordinary files in a new list.
     */
    private List<File> getInputFromDB(List<File> files) throws IOException {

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
            // The connection comes back through connList as an out-parameter, and a positive
            // return code means no connection was obtained.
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
                // A driver name containing postgres, in any case, switches on the PostgreSQL
                // rewrite of each query below.
                boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");
                for (File inputFileWithDBData : inputFilesWithDBData) {
                    // each input file holds its own query
                    query = "";
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileWithDBData), charset))) {
                        for (String queryLine = reader.readLine(); queryLine != null; queryLine = reader.readLine()) {
                            // Only columns 1 to 72 of each line are kept: an 80-character line
                            // loses its last 8 characters.
                            if (queryLine.length() > 72) { // strip characters beyond position 72
                                queryLine = queryLine.substring(0, 72);
                            }
                            query += queryLine + "\n";
                        }

                    } catch (Exception exc) {
                        // A read failure ends the run with 16 and names the file that could not be
                        // read.
                        String message = new StringBuilder()
                                .append("Cannot process the input file ")
                                .append(inputFileWithDBData.getName())
                                .append(System.lineSeparator())
                                .append(" Reason: ")
                                .append(exc.getMessage())
                                .toString();
                        SortMessagingService.printToSystemErr(message);
                        exit(16);
                    }

                    if (isPostgres) { // adapt the statement to PostgreSQL
                        query = SortUtils.preparePostgresSqlStatement(query);
                    }

                    List<byte[]> recordList = new ArrayList<>();

                    // The temp file is created in the sorter temp directory with the prefix
                    // SORT.DB.INPUT.
                    Path tempPath = Paths.get(getSorterTempDir());
                    File tempInputFile = Files.createTempFile(tempPath, "SORT.DB.INPUT.", "").toFile();

                    PreparedStatement ps = conn.prepareStatement(query);
                    ResultSet rs = ps.executeQuery();

                    ResultSetMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();

                    // Each row becomes one record: the bytes of every column's binary stream are
                    // joined in column order, and a null column adds nothing, which shifts later
                    // columns left.
                    while (rs.next()) {
                        List<Byte> record = new ArrayList<>();
                        for (int i = 1; i <= columnCount; i++) {
                            InputStream is = rs.getBinaryStream(i);
                            if (is != null) {
                                byte[] columnData = is.readAllBytes();
                                record.addAll(SortUtils.toByteList(columnData));
                            }
                        }

                        // Pad or truncate the record to outputRecordLength
                        byte[] adjustedRecord = new byte[outputRecordLength];
                        Arrays.fill(adjustedRecord, (byte) 0x20); // Fill with spaces
                        // With outputRecordLength 80, a 100-byte row keeps its first 80 bytes,
                        // while a 50-byte row is copied whole and followed by 30 padding bytes.
                        int copyLength = Math.min(outputRecordLength, record.size());
                        System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);

                        recordList.add(adjustedRecord);
                    }

                    // Rows are written without separators, as fixed-length records.
                    copyToOutputFile(recordList, tempInputFile);
                    allInputFiles.add(tempInputFile);
                }
                inputFiles = allInputFiles;
                totalReadBytes = getFilesSummedSize(inputFiles);
                // Recounted because the database rows changed the input size, using the same
                // ceiling division as performSort.
                recordsRead = initialRecordLength > 0 ? (long) Math.ceil((double) totalReadBytes / initialRecordLength) : totalReadBytes;
            } catch (SQLException exc) {
                // The message holds the query text of the file being processed when the SQL error
                // occurred.
                String message = new StringBuilder()
                        .append("Failed to execute query: ")
                        .append(query)
                        .append(System.lineSeparator())
                        .append(" Reason: ")
                        .append(exc.getMessage())
                        .toString();
                SortMessagingService.printToSystemErr(message);
                exit(16);
            }
        }
        // Returned even on the database path, where the same list was also stored into inputFiles.
        return allInputFiles;
    }

}
