package com.welbenex.pgm.sort;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.expressions.SortExpression;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides implementations for overall checks of sort statement syntax and
 * semantics.
 */
public class SortUtils {

    private static final Pattern GENERATION_PATTERN = Pattern.compile("^G([0-9]{4})V([0-9]{2})$");

    private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");

    public static boolean transformInput = false;

    public static List<String> ALLOWED_OPERATIONS;

    /**
     * Ensure that all the operations that the parser allows are supported by our implemented grammar.
     *
     * @param sysInRead Lines read from SYSIN
     * @return false to indicate that an unsupported operation was identified.
     */
    public static boolean areAllOperationsAllowed(List<String> sysInRead) {
        for (String line : sysInRead) {
            // Only lines with leading whitespace, a first token with no digits, and a second token
            // are checked; any other line skips the ALLOWED_OPERATIONS patterns.
            if (line.matches("^\\s+[^\\s\\d]+\\s+[^\\s]+")) { // ensure not comment line
                boolean matched = false;
                // ALLOWED_OPERATIONS must be set before this runs; each entry is a full-line
                // regex, so one match is enough.
                for (String regstr : ALLOWED_OPERATIONS) {
                    if (line.matches(regstr)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    SortMessagingService.printToSystemErr("Unsupported Operation :" + line);
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Checks if sort statement is correct according to DFSORT rules.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if sort statement is correct.
     */
    public static boolean isSortFieldStatementCorrect(List<String> sysInRead) {
        List<SortExpression> sortExpressions = new ArrayList<>();
        try {
            sortExpressions = SortSysInParser.getSortExpressions(sysInRead);
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
            return false;
        }
        // An empty expression list is not an error: the record is then used as the key, and the
        // note is only shown when no SORT, MERGE or COPY statement exists.
        if (sortExpressions.isEmpty() && !SortSysInParser.sortMergeCopyExpressionExists(sysInRead)) {
            SortMessagingService.printToSystemOut("No SORT FIELDS or MERGE FIELDS statement present. Entire record will be used.");
        }
        return true;
    }

    /**
     * Checks if INCLUDE/OMIT statements are correct.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if INCLUDE/OMIT statements are correct.
     */
    public static boolean areIncludeOmitStatementsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.parseIncludeCondition(sysInRead);
            SortSysInParser.parseOmitCondition(sysInRead);
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
            return false;
        }
        // Both parses passed, yet INCLUDE and OMIT together are still refused.
        if (isConditionFound(sysInRead, "INCLUDE COND=") && isConditionFound(sysInRead, "OMIT COND=")) {
            SortMessagingService.printToSystemErr("Both INCLUDE and OMIT conditions are present.");
            return false;
        }
        return true;
    }

    /**
     * Checks if INREC/OUTREC statements are correct (not missing brackets).
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if INREC/OUTREC statements are correct.
     */
    private static boolean areInrecOutrecStatementsBracketsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.getFieldsFor(sysInRead, "OUTREC");
            SortSysInParser.getFieldsFor(sysInRead, "INREC");
            return true;
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
        }
        return false;
    }

    /**
     * Checks if SUM statement is correct (not missing brackets).
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if SUM statement is correct.
     */
    private static boolean areSumStatementBracketsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.getFieldsFor(sysInRead, "SUM");
            return true;
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
        }
        return false;
    }

    /**
     * Checks if SYSIN includes record length statement.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if SYSIN includes record length statement.
     */
    private static boolean isRecordLengthSpecified(List<String> sysInRead) {
        int length = SortSysInParser.getRecordLength(sysInRead);
        if (length == 0) {
            SortMessagingService.printToSystemErr("Record length should be specified.");
            return false;
        }
        return true;
    }

    /**
     * Checks if the record type is fixed.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if the record type is acceptable.
     */
    private static boolean isRecordTypeSpecified(List<String> sysInRead) {
        DCB inputDCB = getInDCB();
        String recordType = SortSysInParser.getRecordType(sysInRead, inputDCB);

        // SYNC, IBMV and IBMVB records skip this check.
        if (inputDCB != null
            && !inputDCB.hasProtocol(DCB.Protocol.SYNC)
            && !inputDCB.hasProtocol(DCB.Protocol.IBMV)
            && !inputDCB.hasProtocol(DCB.Protocol.IBMVB)
            && inputDCB.getOrientation() != DCB.Orientation.LINESEQUENTIAL
            && !recordType.equals("F")
            && !recordType.equals("FB")
            && !recordType.equals("FBA")
            // This check can be omitted when punch dd is present
            && !isConditionFound(sysInRead, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemErr("Record type should be fixed.");
            return false;
        }
        return true;
    }

    /**
     * Checks if the given SysIn has syntax errors w.r.t DFSort language
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true, if there are no syntax errors
     */
    public static boolean noSyntaxErrors(List<String> sysInRead) {
        // The order matters: the first failed check prints its own message and stops the rest, so
        // only one error is reported per run.
        if (areAllOperationsAllowed(sysInRead)
                && isSortFieldStatementCorrect(sysInRead)
                && areIncludeOmitStatementsCorrect(sysInRead)
                && areInrecOutrecStatementsBracketsCorrect(sysInRead)
                && areSumStatementBracketsCorrect(sysInRead)
                && isRecordLengthSpecified(sysInRead)
                && isRecordTypeSpecified(sysInRead)) {
            return true;
        }
        return false;
    }

    /**
     * Method to get Input DCB object
     *
     * @return instance of DCB Input
     */
    public static DCB getInDCB() {
        DCB inDCB = null;
        boolean isSortdbin = false;
        // SORTIN is tried first and SORTDBIN only when no SORTIN dd exists; isSortdbin records
        // which one gave the input.
        List<String> DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTIN);
        if (DSNPaths.isEmpty()) {
            DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTDBIN);
            if (!DSNPaths.isEmpty()) {
                isSortdbin = true;
            }
        }
        if (!DSNPaths.isEmpty()) {
            // With more than one matching dd, only the first DCB is used.
            inDCB = SortUtils.getInOutDCBs(DSNPaths).get(0);
            // for partitioned data set
            String datasetName = inDCB.getDatasetName();
            // For a PDS member, the LRECL and record format come from the library DCB and are
            // copied onto the member DCB; SORTDBIN input skips this.
            if (isPDS(datasetName) && (!isSortdbin)) {
                String PDSDSNPath = null;
                if (inDCB instanceof DCBDB) {
                    TreeMap<String, String> ddNames = new TreeMap<>(Utils.getDDNames());
                    String memberDSNPath = ddNames.entrySet().stream()
                            .filter(e -> e.getKey().startsWith(DSNLabelPrefix.SORTIN.getPrefix())).findFirst().get().getValue();

                    for (String dataLibPath : Utils.DataLib(true)) {
                        // take out the catalog path to assign the name to datasetNamePath
                        if (memberDSNPath.contains(dataLibPath + File.separator)) {
                            memberDSNPath = memberDSNPath.replace(dataLibPath + File.separator, "");
                            break;
                        }
                    }
                    int memberIndex = memberDSNPath.lastIndexOf(datasetName);
                    // Index 0 would mean the member name is the whole path, leaving no library
                    // part, so it is skipped.
                    if(memberIndex > 0){
                        // The member name and the separator before it are cut off, and the
                        // remaining directories become dotted qualifiers to give the library name.
                        PDSDSNPath = new StringBuilder(memberDSNPath).replace(memberIndex - 1, memberDSNPath.length(), "").toString().replace(File.separator, ".");
                    }

                } else {
                    String memberDSNPath = inDCB.getDatasetNamePath();
                    int memberIndex = memberDSNPath.lastIndexOf(datasetName);
                    if(memberIndex > 0){
                        // This keeps the text before the member name, separator included, so the
                        // library path is a directory path, not a dotted name.
                        PDSDSNPath = new StringBuilder(memberDSNPath).replace(memberIndex, memberDSNPath.length(), "").toString();
                    }
                }
                if (PDSDSNPath != null) {
                    List<DCB> PDSDCB = SortUtils.getInOutDCBs(Arrays.asList(PDSDSNPath));
                    if (PDSDCB != null && PDSDCB.size() > 0) {
                        inDCB.setLrecl(PDSDCB.get(0).getLrecl());
                        inDCB.setRecordFormat(PDSDCB.get(0).getRecordFormat());
                        transformInput = true;
                    }
                }
            }
        } else {
            // No SORTIN or SORTDBIN: take the input definition from the other sort dd names

            // Sort junction dd names
            DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTJNF);

            // Then SORTOUT
            DSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOUT));

            // Fallback sort ddname
            DSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOF));

            if (!DSNPaths.isEmpty()) {
                inDCB = SortUtils.getInOutDCBs(DSNPaths).get(0);
            }
        }
        // Set the lrecl field if not set for a Dataset for a fixed data set. When specified we honour it
        if (inDCB != null && inDCB.getLrecl() == null) {
            if (isPDS(inDCB.getDatasetName()) && !isSortdbin) {
                inDCB.setLrecl(80);
            } else if (inDCB.getDatasetNamePath().contains("_SORTIN_INLINE")) {
                inDCB.setLrecl(80); // default to 80
                inDCB.setRecordFormat(DCB.RecordFormat.F);
                transformInput = true;
            } else if (isSortdbin) {
                inDCB.setLrecl(80);
                inDCB.setRecordFormat(DCB.RecordFormat.F);
            }
            // This also runs when no branch above set an LRECL, so the DCB is saved with its LRECL
            // still null.
            inDCB.saveDCB();
        }
        return inDCB;
    }

    public static boolean isPDS(String dsName) {
        String ctlcards = System.getProperty("CTLCARDS");
        // This is a substring test on the CTLCARDS property, so a data set name found anywhere in
        // that text counts as a PDS.
        return ctlcards != null && !ctlcards.isEmpty() && ctlcards.contains(dsName);
    }

    /**
     * Method to get the Dataset Absolute path of InputOutput file
     *
     * @param dds          Map of ddnames
     * @param dsnLabelPrefix DSN label prefix to use for filtering it
     * @return the dataset names or paths of the matching dd names
     */
    public static List<String> getInputOutputDSNs(Map<String, String> dds, DSNLabelPrefix dsnLabelPrefix) {
        Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
        String DSNPath = "";
        List<String> DSNs = new ArrayList<>();
        boolean isFileDCB = true;
        DCB dcb = DCBFactory.getInstance();
        if (dcb instanceof DCBDB) {
            isFileDCB = false;
        }
        while (iter.hasNext()) {
            Map.Entry<String, String> pairs = iter.next();
            String ddName = pairs.getKey();
            String path = pairs.getValue();
            // skip blacklisted dd names and dev null, example SORTOF
            if (!getBlacklistedDDS().contains(ddName)) {
                if (path.equalsIgnoreCase("NUL") || path.equalsIgnoreCase("/dev/null")) {
                    continue;
                }
            } else {
                continue;
            }
            // Only the dd name is lower-cased, so this relies on the prefixes from DSNLabelPrefix
            // being lower case.
            if (ddName.toLowerCase().startsWith(dsnLabelPrefix.getPrefix())) {
                DSNPath = getDSNPath(ddName, path);
                String fileName;
                // Database DCBs use the data set file name for all labels except SYMNAMES and
                // SYMNOUT, and for those as well when the path is blank; file DCBs always use the
                // absolute path.
                if (!isFileDCB && (DSNPath == null || DSNPath.trim().isEmpty() || (!(dsnLabelPrefix.equals(DSNLabelPrefix.SYMNAMES)) && !(dsnLabelPrefix.equals(DSNLabelPrefix.SYMNOUT))))) {
                    fileName = getDSNFileName(DSNPath);
                } else {
                    fileName = new File(DSNPath).getAbsolutePath();
                }
                DSNs.add(fileName);
            }
        }
        return DSNs;
    }

    /**
     * Method to get the Dataset FileName from the DSNPath
     *
     * @param DSNPath DSNPath
     * @return Dataset filename
     */
    private static String getDSNFileName(String DSNPath) {
        File file = new File(DSNPath);
        String fileName = file.getName();
        Matcher matcher = GENERATION_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            // A generation file such as G0001V00 is qualified by its parent directory name, giving
            // "BASE.G0001V00" for the file BASE/G0001V00.
            return file.getParentFile().getName() + "." + fileName;
        }
        return fileName;
    }

    /**
     * A set of DDS that need not be considered as valid input or output dds
     *
     * @return the blacklisted dd names
     */
    private static List<String> getBlacklistedDDS() {
        return Arrays.asList("SORTLIB", "sortlib");
    }

    /**
     * Method to get the Dataset filename from the concatenated path,
     * e.g. <PROTOCOL>:/path/to/dataset
     *
     * @return the path without a known protocol prefix
     */
    private static String getDSNPath(String ddName, String path) {
        // Only the first colon is checked, so a path with no known protocol before it, such as a
        // drive letter, is returned unchanged.
        int idx = path.indexOf(':');
        // Ignore the non-dsn prefix string
        if (idx != -1) {
            String prot = path.substring(0, idx + 1);
            ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
            if (protValues.contains(prot)) {
                path = path.substring(idx + 1);
            }
        }

        return path;
    }

    /**
     * Reading a file content into fixed string array list.
     *
     * <p><strong>Note:</strong> Method does not guarantee that each string read bytes will match recordLength.
     *
     * @param file          File from where string will be read.
     * @param recordLength  Fixed length of each line in output.
     * @param charset       Character set to use.
     * @return Fixed string lines read from file.
     * @throws IOException If there is a problem with reading the file.
     */
    public static List<String> readFileIntoFixedStringArray(File file, int recordLength, Charset charset) throws IOException {
        List<String> sortedOutput = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] currentRecord = new byte[recordLength];
            // read() may fill only part of the array; the whole array is still decoded, so a short
            // or final read repeats bytes left from the previous record, and the last record can
            // carry stale bytes past the file's end.
            while (inputStream.read(currentRecord) != -1) {
                String record = new String(currentRecord, charset);
                sortedOutput.add(record);
            }
        }
        return sortedOutput;
    }

    /**
     * Logs input, skipped and output record number.
     *
     * @param progName Name of the program (e.g. 'SORT')
     * @param numInputRecords Number of input records
     * @param numSkippedRecords Number of skipped records
     * @param numOutRecords Number of output records
     */
    public static void logStatistics(String progName, long numInputRecords, long numSkippedRecords, long numOutRecords) {
        Utils.log(true, "HCI001I", "\n\t\t" + progName + " statistics: \n");
        Utils.log(true, "HCI001I", "Records read:\t\t" + formatNumber(numInputRecords));
        if (numSkippedRecords > 0) {
            Utils.log(true, "HCI001I", "Records skipped:\t" + formatNumber(numSkippedRecords));
        }
        Utils.log(true, "HCI001I", "Records output:\t\t" + formatNumber(numOutRecords));
    }

    /**
     * Log DmSort symbols.
     *
     * @param originalStatements     original statements provided in the config SYMNAMES dd
     */
    public static void logSymNames(List<String> originalStatements) {
        Utils.log(true, "HCI001I", "PROCESSING SYMNAMES STATEMENTS");
        Utils.log(true, "HCI001I", "ORIGINAL STATEMENTS FROM SYSIN    FOLLOW");
        for (String originalStatement : originalStatements) {
            Utils.log(true, "HCI001I", "\t" + originalStatement);
        }
        Utils.log(true, "HCI001I", "PERFORMING SYMBOL SUBSTITUTION AS NEEDED");
    }

    /**
     * Utility function to format long numbers, to avoid having to print really long numbers
     * with punctuation
     *
     * @param value long data value
     * @return value with punctuation
     */
    public static String formatNumber(double value) {
        // This groups digits with commas, so 1234567 is shown as "1,234,567"; a double input is
        // rounded by DecimalFormat.
        DecimalFormat df = new DecimalFormat("###,###,###,###");
        return df.format(value);
    }

    /**
     * Write provided result lines into given file.
     *
     * @param results          Result lines which will be saved into file.
     * @param fileToWriteResults   File to write into.
     * @param charset          Character set to use.
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToLineSequentialFile(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn) throws IOException {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileToWriteResults), charset)) {
            long recordsWritten = 0;
            for (String result : results) {
                out.write(result);
                out.write(System.lineSeparator());
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            out.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }


    /**
     * Writing from variable record file into variable record file without modifying the individual bytes
     *
     * @param srcFile          Source file
     * @param destFile         destination file
     * @param append           append option
     * @param isLineSequential true to write a line separator before appended data
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToVariableRecordLengthFile(File srcFile, File destFile, boolean append, Boolean isLineSequential) throws IOException {
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(srcFile));
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile, append))){
            // isLineSequential is a boxed Boolean, so a null value throws when append is true.
            if (append && isLineSequential) {
                outputStream.write(System.lineSeparator().getBytes());
            }
            // Copying one byte per read keeps the bytes unchanged; the buffered streams keep this
            // from making one system call per byte.
            byte[] b = new byte[1];
            while (inputStream.read(b) != -1) {
                outputStream.write(b);
            }
            outputStream.flush();
        }
    }

    /**
     * Copy the records of the given file into the given file.
     *
     * @param outFilename          Name of the file the records are read from.
     * @param fileToWriteResults   File to write into.
     * @param recLen           Max record length of all lines .
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToFile(String outFilename, File fileToWriteResults, int recLen, boolean loggingOn) throws IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(outFilename));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                     new FileOutputStream(fileToWriteResults));) {
            byte[] data = new byte[recLen];
            long recordsWritten = 0;
            // The return value of read() is not used: the full recLen array is written each time,
            // so a short read writes leftover bytes from the previous record and output can end
            // longer than input.
            while (bufferedInputStream.read(data) != -1) {
                bufferedOutputStream.write(data);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            bufferedOutputStream.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }

    /**
     * Write provided result lines into given file, writing bytes directly to the output stream
     * allows writing of invalid characters
     *
     * @param results          Result lines which will be saved into file.
     * @param fileToWriteResults   File to write into.
     * @param charset          Character set to use.
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToFileByte(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn) throws IOException {
        try (OutputStream out = new FileOutputStream(fileToWriteResults)) {
            long recordsWritten = 0;
            for (String result : results) {
                byte[] rec = result.getBytes(charset);
                out.write(rec);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            out.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }


    /**
     * Write lines into given file in fixed format (right padding).
     *
     * @param lines Lines which will be stored into fixed format file.
     * @param lineLength Length of each line in output.
     * @param outFile File in which lines will be stored.
     * @param loggingOn True if message has to be logged.
     * @throws IOException If there is a problem with writing into a file.
     */
    public static void storeToFixedFile(List<String> lines, int lineLength, File outFile, boolean loggingOn) throws IOException {
        try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
            long recordsWritten = 0;
            for (String line : lines) {
                pw.write(rightPadding(line, lineLength));
                pw.write(System.lineSeparator());
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), false);
                }
            }
            pw.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), true);
            }
        }



    }

    /**
     * Right padding of str.
     *
     * @param str String which will be right padded.
     * @param num numOutput.
     * @return Padded str.
     */
    private static String rightPadding(String str, int num) {
        // The string is padded with spaces to num characters but never cut, so a longer line stays
        // longer than lineLength.
        return String.format("%1$-" + num + "s", str);
    }

    /**
     * Is this slice a valid zoned decimal type?
     *
     * @param slice the slice which is to be parsed.
     * @return true or false
     */
    public static boolean isValidZonedDecimal(byte[] slice) {
        // The last byte is never checked, since for zoned decimal it holds the sign in its high
        // nibble; a one-byte slice always passes, and an empty slice returns true.
        for (int i = 0; i < slice.length - 1; i++) {
            // The mask leaves 0 to 15, so only the greater-than-9 test can fail; the zone in the
            // high nibble is not checked.
            int low = slice[i] & 0x000F; // remove sign
            if (low > 9 || low < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is this slice a valid packed decimal type?
     *
     * @param slice the slice which is to be parsed.
     * @return true or false
     */
    public static boolean isValidPackedDecimal(byte[] slice) {
        // Every byte but the last must hold two decimal digits, one per nibble, so 0x12 passes and
        // 0x1A fails.
        for (int i = 0; i < slice.length - 1; i++) {
            int high = (slice[i] >> 4) & 0x000F;
            int low = slice[i] & 0x000F;
            if (high > 9 || high < 0 || low > 9 || low < 0) {
                return false;
            }
        }
        // An empty slice is not guarded here; slice.length - 1 is then -1 and the index throws.
        int high = (slice[slice.length - 1] >> 4) & 0x000F;
        if (high > 9 || high < 0) {
            return false;
        }
        int low = slice[slice.length - 1] & 0x000F;
        // The last low nibble is the sign and only 12, 13 and 15 are accepted; for example, 0x123C
        // passes and 0x123A fails.
        if (low != 12 && low != 13 && low != 15) {
            return false;
        }
        return true;
    }

    /**
     * Method to write the record length to the DCB.
     *
     * @param dcb the DCB which is to be updated
     * @param recLen length of the record
     * @param updateDCB update the DCB record length at runtime even though record length is set
     */
    public static void writeRecordLengthToDCB(DCB dcb, int recLen, boolean updateDCB) {
        // An LRECL already set is replaced only when updateDCB is true and the data set is PS;
        // names that end in SORTOUT.txt are never changed.
        if ((dcb.getLrecl() == null || (updateDCB && dcb.getOrganization() != null && dcb.getOrganization() == DCB.Organization.PS))
                && dcb.getDatasetName() != null && !dcb.getDatasetName().matches(".*(.SORTOUT.txt)")) {
            SortMessagingService.printToSystemOut(String.format("Writing record length %d to DCB for entry with dataset name: %s", recLen, dcb.getDatasetName()));
            dcb.setLrecl(recLen);
            dcb.saveDCB();
        }
    }

    /**
     * Method to get check if input is SYSIPT
     *
     * @param lines SYSIN lines
     * @return    True, if its sysipt, false otherwise
     */
    public static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        for (String line : lines) {

            // Match the line against the pattern
            Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);

            if (inpfilMatcher.matches()) {
                String inpfilArgument = inpfilMatcher.group(1).trim();

                if ("SYSIPT".equalsIgnoreCase(inpfilArgument)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to get SYSIPT data, i.e. the lines after the END statement
     *
     * @param rawLines raw SYSIN lines
     * @return    The fetched SYSIPT data
     */
    public static List<String> getSYSIPTdata(List<String> rawLines) {
        List<String> result = new ArrayList<>();

        boolean skip = true;

        for (String line : rawLines) {
            // Lines are added before the END test, so data starts on the line after END.
            if (!skip) result.add(line);

            String trimmedLine = line.trim();

            // Any trimmed line that contains "END " also starts the data, so a statement with that
            // text in it does too; the END line itself is never returned.
            if (trimmedLine.equals("END") || trimmedLine.contains("END ")) {
                skip = false;
            }
        }

        return result;
    }

    /**
     * Method to get the dcb with dcb properties from the given path
     *
     * @param DSNPath  the path of the dsn
     * @return         an instance of dcb
     */
    public static DCB getDCB(String DSNPath) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(DSNPath);
        // Apply DCB properties given as system properties for an output dd name
        if (!SortSysInParser.isVSE()) {
            List<String> outputDSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOUT);
            outputDSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOF));
            // Only SORTOUT and SORTOF outputs take DCB settings from system properties such as
            // "<ddname>.lrecl".
            if (outputDSNPaths.contains(DSNPath)) {
                // Finding the ddname
                String ddname = "sortout";
                for (Map.Entry<String, String> keyval : Utils.getDDNames().entrySet()) {
                    // This uses endsWith, so the first dd whose path ends with DSNPath is taken;
                    // if none matches, "sortout" is used.
                    if (keyval.getValue().endsWith(DSNPath)) {
                        ddname = keyval.getKey();
                        break;
                    }
                }
                // Set the DCB properties
                if (System.getProperty(ddname.toLowerCase() + ".tape") != null) {
                    dcb.setTapeDCB();
                }
                if (System.getProperty(ddname + ".organization") != null) {
                    // valueOf throws IllegalArgumentException for an unknown name, and parseInt
                    // below throws for a value that is not a number.
                    dcb.setOrganization(DCB.Organization.valueOf(System.getProperty(ddname + ".organization")));
                }
                if (System.getProperty(ddname + ".orientation") != null) {
                    dcb.setOrientation(DCB.Orientation.valueOf(System.getProperty(ddname + ".orientation")));
                }
                if (System.getProperty(ddname + ".recordFormat") != null) {
                    dcb.setRecordFormat(DCB.RecordFormat.valueOf(System.getProperty(ddname + ".recordFormat")));
                }
                if (System.getProperty(ddname + ".charset") != null) {
                    dcb.setCharset(System.getProperty(ddname + ".charset"));
                }
                if (System.getProperty(ddname + ".lrecl") != null) {
                    dcb.setLrecl(Integer.parseInt(System.getProperty(ddname + ".lrecl")));
                }
            }
        }
        // Properties are set before loading; whether loadDCB keeps or overwrites them depends on
        // DCB.
        dcb.loadDCB(false);
        return dcb;
    }

}
