/*
 * Runs a sort step whose input is a database table instead of a file. It counts the table's rows,
 * turns the SORT control statements into a SQL query, and writes each returned record to a working
 * file. That file is then sorted, summed and reformatted in stages before the result goes to the
 * output dataset. The public steps must run in order: setUpDCB, parseSysIn,
 * executePreparedStatement, then processResultFromQuery, because each reads fields the one before
 * it sets (dcb, sqlSortExpression, resultSet). Each stage writes a fixed-name file in the working
 * directory, and the next stage reads that file.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortSysInParser;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.conditions.SortCondition;
import com.welbenex.pgm.sort.database.SortDBQueryBuilder;
import com.welbenex.pgm.sort.database.SortDBQueryFactory;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SortExpression;
import com.welbenex.pgm.sort.expressions.SqlSortExpression;
import com.welbenex.pgm.sort.expressions.SumExpression;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.fields.SumField;
import com.welbenex.pgm.sort.utils.Options;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class VSAMSORT {
    private static final String UNSORTED_OUTPUT_FILENAME = "unsortedOut";
    private static final String SORTED_OUTPUT_FILENAME = "sortedOut";
    private static final String OUTPUT_AFTER_SUM_FILENAME = "outAfterSum";
    private static final String OUTPUT_AFTER_OUTREC_FILENAME = "outAfterOutrec";
    /**
     * Buffer size in characters for every BufferedWriter here: 256 × 1024 = 262144.
     */
    private static final int BUFFER_SIZE = 256 * 1024;
    private Charset charset;
    private List<String> sysIn;
    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    private List<SortCondition> sortConditions;
    private List<IncludeCondition> includeConditions;
    private List<SumField> sumFields;
    private List<String> inrecFields;
    private List<String> outrecFields;
    /**
     * Holds one map per sort field. When processResultFromQuery decides against collation keys, it
     * fills this with empty maps.
     */
    private List<Map<String, CollationKey>> collationKeys;
    private DCB dcb;
    private String databaseName;
    private File fileToWriteResults;
    private ResultSet resultSet;
    /**
     * Set from the output DCB's organization; it decides whether the result is also written back
     * through the VSAM path and whether statistics are logged here.
     */
    private boolean writeToVSAM;
    private boolean sumFieldsNone;
    private boolean isInclude;
    private boolean loggingOn;
    /**
     * This is either 0 or 16. Every place that sets 16 then calls System.exit, so a caller that
     * gets control back always sees 0.
     */
    private int utilRC = 0;
    private int inrecLength;
    /**
     * Starts equal to inrecLength in processResultFromQuery and changes only when OUTREC produces
     * records of another length.
     */
    private int outrecLength;
    private long numInputRecords;
    private long numSkippedRecords;
    private long numOutputRecords;
    private Connection conn;
    private Utils.Disp disposition;
    private SqlSortExpression sqlSortExpression;

    /**
     * Only stores its arguments and prints them. No parsing or database work happens until the
     * chained setup methods run.
     */
    public VSAMSORT(Charset charset, List<String> sysIn, String tableName, File fileToWriteResults, Connection conn,
                    boolean loggingOn) {
        this.charset = charset;
        this.sysIn = sysIn;
        this.databaseName = tableName;
        this.fileToWriteResults = fileToWriteResults;
        this.conn = conn;
        this.loggingOn = loggingOn;
        SortMessagingService.printCharset(charset);
        SortMessagingService.printCommands(sysIn);
        // The database location printed here comes from the sql.file.url system property, not from
        // the connection.
        SortMessagingService.printDatabaseAndTableNames(System.getProperty("sql.file.url"), tableName);
    }

    public VSAMSORT setUpDCB() {
        // The DCB is looked up by the output file's name, so the file name must match a known DD
        // entry.
        this.dcb = SortUtils.getDCB(fileToWriteResults.getName());
        writeToVSAM = dcb.isOrganization(DCB.Organization.VS);
        this.disposition = Utils.getDisp("sortout");
        SortMessagingService.printOutputRecordType(dcb);
        // The disposition read from the sortout DD matters only for VSAM output, so it is printed
        // only then.
        if (writeToVSAM) {
            SortMessagingService.printDisposition(disposition);
        }
        return this;
    }

    public VSAMSORT parseSysIn() {
        SortMessagingService.printToSystemOut("Start parsing system input...");
        try {
            // The row count must be known before SKIPREC is clamped below. If it cannot be read,
            // the job ends with code 16.
            this.numInputRecords = getInputRecordsNum(conn, databaseName);
        }
        catch (SQLException e) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot get number of records!"});
            SortMessagingService.printToSystemOut("Error: Cannot get number of records!");
            System.exit(utilRC);
        }
        // This is the record length parsed from SYSIN. extractDataAndSumFieldsAfterQuery replaces
        // it with the length of the actual records when the query returns any.
        this.inrecLength = SortSysInParser.getRecordLength(sysIn);
        List<SortExpression> sortExpressions = SortSysInParser.getSortExpressions(sysIn);
        this.sortFields = SortUtils.getSortFields(sortExpressions);
        this.sortConditions = convertToSortCoditions(sortExpressions);
        Options options = new Options(sysIn);
        // Caps the skip count at the row count. For example, SKIPREC=500 on a 300-row table
        // records 300 skipped.
        if (options.getSkiprec() > numInputRecords) {
            this.numSkippedRecords = numInputRecords;
        }
        else {
            this.numSkippedRecords = options.getSkiprec();
        }
        this.isInclude = true;
        this.includeConditions = SortSysInParser.parseIncludeCondition(sysIn);
        // INCLUDE takes precedence. OMIT is parsed only when no INCLUDE condition was found, and
        // isInclude=false tells the query builder to invert the filter.
        if (this.includeConditions == null && SortUtils.isConditionFound(sysIn, "OMIT")) {
            isInclude = false;
            this.includeConditions = SortSysInParser.parseOmitCondition(sysIn);
        }
        List<String> parsedSumFields = SortSysInParser.getFieldsFor(sysIn, "SUM");
        // SUM FIELDS=NONE has no fields to add up: it keeps one record per key
        this.sumFieldsNone = parsedSumFields != null && parsedSumFields.contains("FIELDS=NONE");
        this.sumFields = convertToSumFields(SortUtils.getSumExpressions(parsedSumFields));
        this.inrecFields = SortSysInParser.getFieldsFor(sysIn, "INREC");
        this.outrecFields = SortSysInParser.getFieldsFor(sysIn, "OUTREC");
        // Collects everything the query builder needs. OUTREC is not passed because it is applied
        // to the working file after the query.
        this.sqlSortExpression = new SqlSortExpression();
        this.sqlSortExpression.sortConditions = this.sortConditions;
        this.sqlSortExpression.includeConditions = this.includeConditions;
        this.sqlSortExpression.isFilterInclude = this.isInclude;
        this.sqlSortExpression.sumFields = this.sumFields;
        this.sqlSortExpression.options = options;
        this.sqlSortExpression.inrecFields = this.inrecFields;
        this.sqlSortExpression.databaseName = this.databaseName;
        this.sqlSortExpression.charset = this.charset;
        SortMessagingService.printToSystemOut("Finished parsing system input");
        SortMessagingService.printInputLength(inrecLength);
        return this;
    }

    public VSAMSORT executePreparedStatement() {
        // The factory picks a builder for the connection's SQL dialect. A null result ends the job
        // with code 16, because exitWithErrorMessage never returns.
        SortDBQueryBuilder sortDBQueryBuilder = SortDBQueryFactory.getSortQueryBuilder(this.sqlSortExpression);
        if (sortDBQueryBuilder == null) {
            exitWithErrorMessage("Error: No SQL driver found!");
        }
        try {
            String preparedStatementQuery = sortDBQueryBuilder.getQuery();
            PreparedStatement preparedStatement = conn.prepareStatement(preparedStatementQuery);
            this.resultSet = preparedStatement.executeQuery();
        }
        catch (SQLException e) {
            exitWithErrorMessage("Error: Cannot execute prepared statement!");
        }
        return this;
    }

    public int processResultFromQuery(long maxMemorySize) {
        try {
            allocateTempFiles();
            List<List<Long>> sumFieldsRecords = new ArrayList<>();
            SortMessagingService.printToSystemOut("Extracting data from database..");
            extractDataAndSumFieldsAfterQuery(resultSet, charset, sumFieldsRecords, sumFieldsNone);
            String outFile;
            File file = new File(UNSORTED_OUTPUT_FILENAME);
            // Estimates the memory a sort needs as 1.5 times the unsorted file's size; for
            // example, a 10,000,000-byte file gives 15,000,000. SortUtils weighs this against the
            // record count to decide on collation keys.
            long memoryNeeded = (long) (file.length() * 1.5);
            boolean isAreCollationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, numInputRecords);
            if (isAreCollationKeysUsed) {
                collationKeys = SortUtils.getCollationKeysForEachSortField(UNSORTED_OUTPUT_FILENAME, inrecLength, sortFields,
                        charset, loggingOn, this.numInputRecords);
            }
            else {
                collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
            }
            comparators = SortUtils.getSortFieldComparators(sortFields, charset, isAreCollationKeysUsed);
            // With no sort fields, the records stay in query order, and the unsorted file becomes
            // the input of the later stages.
            if (!sortFields.isEmpty()) {
                try {
                    SortMessagingService.printToSystemOut("Start sorting...");
                    getSortedOutput(charset, inrecLength);
                    SortMessagingService.printToSystemOut("Finish sorting");
                }
                catch (IllegalArgumentException iae) {
                    Utils.log(true, "HCI001E", new Object[]{iae.getMessage()});
                    SortMessagingService.printToSystemOut("Error: " + iae.getMessage());
                    utilRC = 16;
                    System.exit(utilRC);
                }
                outFile = SORTED_OUTPUT_FILENAME;
            }
            else {
                SortMessagingService.printToSystemOut("Copy data");
                outFile = UNSORTED_OUTPUT_FILENAME;
            }
            // The SUM stage runs for summed fields and also for FIELDS=NONE. NONE only drops
            // records with a repeated key.
            if (!sumFields.isEmpty() || sumFieldsNone) {
                outFile = OUTPUT_AFTER_SUM_FILENAME;
                getOutputAfterSum(sumFieldsNone, sumFieldsRecords, charset);
            }
            // OUTREC starts from the input record length. getManipulatedOutput may change this
            // value, and the write and the record count below use the final value.
            outrecLength = inrecLength;
            String outBeforeOutRec = outFile;
            if (outrecFields != null) {
                outFile = OUTPUT_AFTER_OUTREC_FILENAME;
                getManipulatedOutput(outBeforeOutRec, outrecFields, charset);
            }
            SortUtils.writeToFile(outFile, fileToWriteResults, outrecLength, loggingOn);
            SortUtils.writeRecordLengthToDCB(dcb, outrecLength, true, null);
            // Derives the output count from the file size. For example, 8000 bytes of 80-byte
            // records gives 100.
            this.numOutputRecords = fileToWriteResults.length() / outrecLength;
            if (!writeToVSAM) {
                SortUtils.logStatistics("HSORT", this.numInputRecords, this.numSkippedRecords, this.numOutputRecords);
            }
            // The batch size comes from the sql.file.useBatchInsert.batchSize system property and
            // defaults to 1. A non-numeric value throws NumberFormatException, which the catch
            // below does not handle.
            int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize"))
                    .map(Integer::new)
                    .orElse(1);
            SortUtils.writeOutputToVSAMFileOnCondition(fileToWriteResults, outrecLength, dcb, writeToVSAM, disposition,
                    numInputRecords, numSkippedRecords, charset, batchSize, loggingOn);
        } catch (IOException | SQLException ex) {
            utilRC = 16;
            System.err.print(ex.getMessage());
            System.exit(utilRC);
        }
        finally {
            try {
                if (conn != null && !conn.isClosed()) {
                    conn.close();
                }
            } catch (SQLException ex) {
                System.err.print(ex.getMessage());
            }
        }
        return utilRC;
    }

    private void allocateTempFiles() {
        // Marks the four working files for deletion when the JVM exits, which includes the
        // System.exit calls in this class. The files themselves are created later by the stages
        // that write them.
        File[] files = { new File(SORTED_OUTPUT_FILENAME), new File(UNSORTED_OUTPUT_FILENAME),
                        new File(OUTPUT_AFTER_SUM_FILENAME), new File(OUTPUT_AFTER_OUTREC_FILENAME) };
        Arrays.stream(files).forEach(File::deleteOnExit);
    }

    private int getInputRecordsNum(Connection conn, String tableName) throws SQLException {
        // The table name is inserted as is into the query text. The count is read as an int and
        // stored in a long field.
        String query = String.format("SELECT COUNT(*) FROM %s", tableName);
        PreparedStatement ps = conn.prepareStatement(query);
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getInt(1);
    }

    private void extractDataAndSumFieldsAfterQuery
            (
                    ResultSet rs,
                    Charset charset,
                    List<List<Long>> sumFieldsRecords,
                    boolean sumFieldsNone) throws SQLException, IOException
    {
        // The writer gets the same charset used to decode each record. Records are written with no
        // separator, which gives the fixed-length file that the sorter and the SUM and OUTREC
        // readers expect.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(UNSORTED_OUTPUT_FILENAME), charset), BUFFER_SIZE)) {
            long recordsWritten = 0;
            byte[] varbinary = null;
            while (rs.next()) {
                // Column 1 must hold the record as raw bytes. Any other type fails the byte[]
                // cast.
                varbinary = (byte[]) rs.getObject(1);
                String data = new String(varbinary, charset);
                bufferedWriter.write(data);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, UNSORTED_OUTPUT_FILENAME, false);
                }
                // Sum values are collected per row, in fetch order, as long as FIELDS=NONE is not
                // set. getOutputAfterSum later picks them by record position.
                if (!sumFieldsNone) {
                    sumFieldsRecords.add(getRecordSumFields(rs));
                }
            }
            bufferedWriter.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, UNSORTED_OUTPUT_FILENAME, true);
            }
            // The record length is taken from the last row fetched. With an empty result, the
            // SYSIN length stays in place.
            if (varbinary != null) {
                inrecLength = varbinary.length;
            }
        }
    }

    /**
     * Reads the query's columns sumfield1 to sumfieldN, one per SUM field in the same order. For
     * example, two SUM fields read sumfield1 and sumfield2.
     */
    private List<Long> getRecordSumFields(ResultSet rs) throws SQLException {
        List<Long> recordSumFields = new ArrayList<>();
        for (int i = 0; i < sumFields.size(); ++i) {
            recordSumFields.add(rs.getLong("sumfield" + (i + 1)));
        }
        return recordSumFields;
    }

    private void getSortedOutput(Charset charset, int recordLength) {
        // Runs an external sort through bigsorter, treating the file as records of exactly
        // recordLength bytes. HSortComparator orders them by the sort fields, the per-field
        // comparators and any collation keys.
        Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
                .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                .input(new File[]{ new File(UNSORTED_OUTPUT_FILENAME) })
                .output(new File(SORTED_OUTPUT_FILENAME))
                .sort();
    }

    /**
     * Keeps the first record of each run of records that share the same sort-field values, so the
     * file must already be in key order. With SUM fields, it writes that record's sum columns into
     * it; with FIELDS=NONE, the record is copied unchanged.
     */
    private void getOutputAfterSum(boolean sumFieldsNone, List<List<Long>> sumFieldsRecords, Charset charset)
            throws SQLException, IOException
    {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(SORTED_OUTPUT_FILENAME));
             BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(OUTPUT_AFTER_SUM_FILENAME), charset), BUFFER_SIZE)
        ) {
            SortMessagingService.printToSystemOut("Perform SUM");
            List<String> currentRecordSortFields = new ArrayList<>();
            // Counts every record read, including the ones not written, so it is the record's
            // position in the file. It is used to pick that position's entry in sumFieldsRecords.
            int index = 0;
            long recordsWritten = 0;
            byte[] data = new byte[inrecLength];
            while (bufferedInputStream.read(data) != -1) {
                String record = new String(data, charset);
                List<String> newRecordSortFields = getRecordSortFields(record);
                // The key list starts empty, so the first record never matches and is always
                // written.
                if (!isMatch(currentRecordSortFields, newRecordSortFields)) {
                    String newRecord = getNewRecord(newRecordSortFields, currentRecordSortFields, sumFieldsRecords,
                            index, sumFieldsNone, record);
                    bufferedWriter.write(newRecord);
                    recordsWritten++;
                    if (loggingOn) {
                        SortMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_SUM_FILENAME, false);
                    }
                }
                ++index;
            }
            bufferedWriter.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_SUM_FILENAME, true);
            }
        }
    }

    private String getNewRecord(List<String> newRecordSortFields, List<String> currentRecordSortFields,
                                List<List<Long>> sumFieldsRecords, int index, boolean sumFieldsNone, String oldRecord)
    {
        // Updates the caller's key list in place. On the first call it is empty and gets filled;
        // after that, each entry is overwritten with the new record's value.
        if (newRecordSortFields.size() != currentRecordSortFields.size()) {
            currentRecordSortFields.addAll(newRecordSortFields);
        }
        else {
            for (int i = 0; i < newRecordSortFields.size(); ++i) {
                currentRecordSortFields.set(i, newRecordSortFields.get(i));
            }
        }
        String record = oldRecord;
        if (!sumFieldsNone) {
            record = changeData(oldRecord, sumFieldsRecords.get(index));
        }
        return record;
    }

    private List<String> getRecordSortFields(String record) {
        List<String> newRecordSortFields = new ArrayList<>();
        for (SortCondition sc : sortConditions) {
            // Cuts each sort field out of the decoded string using a 1-based start and a length of
            // fieldOffset characters. For example, start 5 and fieldOffset 3 give substring(4, 7),
            // which is positions 5 to 7.
            String condition = record.substring(sc.expression.start - 1, sc.expression.start + sc.expression.fieldOffset - 1);
            newRecordSortFields.add(condition);
        }
        return newRecordSortFields;
    }

    private boolean isMatch(List<String> currentSortFields, List<String> newSortFields) {
        // Lists of different sizes never match. This covers the first comparison against the empty
        // starting list.
        if (currentSortFields.size() != newSortFields.size()) {
            return false;
        }
        int index = 0;
        for (String currentSortField : currentSortFields) {
            if (!currentSortField.equals(newSortFields.get(index))) {
                return false;
            }
            ++index;
        }
        return true;
    }

    /**
     * Overwrites each SUM field in the record with the matching value from sumValues. The two
     * lists are paired by position, so sumValues must follow the order of sumFields.
     */
    private String changeData(String data, List<Long> sumValues) {
        int index = 0;
        for (SumField sumField : sumFields) {
            ComplexExpression expr = sumField.expression;
            if (expr.format == ExpressionFormat.PD) {
                // For packed-decimal fields, the sum is encoded into fieldOffset bytes and copied
                // into the record's bytes at start. The bytes are then decoded back into a string
                // with the same charset.
                byte[] currentSum = SortUtils.toPackedDecimalByteArray(String.valueOf(sumValues.get(index)), expr.fieldOffset);
                byte[] dataBytes = data.getBytes(charset);
                SortUtils.replacePartOfByteArray(dataBytes, expr.start, currentSum);
                data = new String(dataBytes, charset);
            }
            else {
                // Replaces the field's characters with the decimal text of the sum, zero-padded to
                // the field. For example, start 10, fieldOffset 4 and sum 57 keep characters 1 to
                // 9, put "0057" in, and resume at character 14.
                data = data.substring(0, expr.start - 1) + String.format("%0" + expr.fieldOffset + "d", sumValues.get(index)) + data.substring(expr.start + expr.fieldOffset - 1);
            }
            ++index;
        }
        return data;
    }

    private void getManipulatedOutput(String tempOutFileName, List<String> outrecFields, Charset charset)
            throws IOException
    {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(tempOutFileName));
             BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(OUTPUT_AFTER_OUTREC_FILENAME), charset), BUFFER_SIZE);
        ) {
            SortMessagingService.printToSystemOut("Perform OUTREC");
            // A one-element array lets manipulateRecord report the reformatted record length back
            // to this method.
            int[] newLength = new int[1];
            newLength[0] = outrecLength;
            long recordsWritten = 0;
            // Records are read at outrecLength, which at this point still equals the input record
            // length set in processResultFromQuery.
            byte[] data = new byte[outrecLength];
            while (bufferedInputStream.read(data) != -1) {
                byte[] outByes = new String(data, charset).getBytes(charset);
                byte[] manipulatedOutBytes = SortUtils.manipulateRecord(outByes, outrecFields, null, newLength, charset, false);
                bufferedWriter.write(new String(manipulatedOutBytes, charset));
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_OUTREC_FILENAME, false);
                }
            }
            // The new length is stored only after the loop. writeToFile and the output record
            // count then use it.
            outrecLength = newLength[0];
            bufferedWriter.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, OUTPUT_AFTER_OUTREC_FILENAME, true);
            }
        }
    }

    private List<SortCondition> convertToSortCoditions(List<SortExpression> sortExpressions) {
        // Makes one SortCondition per parsed sort expression, in the same order, so keys are
        // compared field by field in SYSIN order.
        return sortExpressions.stream().map(SortCondition::new).collect(Collectors.toList());
    }

    private List<SumField> convertToSumFields(List<SumExpression> sumExpressions) {
        // Builds each SumField with start+1 as its start and end-start as its length. For example,
        // start 9 and end 13 give SumField(10, 4, format).
        return sumExpressions.stream().map(expr -> new SumField(expr.start + 1, expr.end - expr.start, expr.format)).collect(Collectors.toList());
    }

    /**
     * Logs under HCI001E and ends the JVM with code 16. Unlike the other error paths, it prints
     * nothing to standard output.
     */
    private void exitWithErrorMessage(String errorMessage) {
        utilRC = 16;
        Utils.log(true, "HCI001E", new Object[]{errorMessage});
        System.exit(utilRC);
    }

    public long getNumInputRecords() {
        return numInputRecords;
    }

    public long getNumOutputRecords() {
        return numOutputRecords;
    }

    public int getUtilRC() {
        return utilRC;
    }
}
