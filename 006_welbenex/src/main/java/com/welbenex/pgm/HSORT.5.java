package com.welbenex.pgm;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.statements.Section;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * HSORT main class responsible for the main execution flow of the application.
 *
 */
public class HSORT {

    private static long MAX_MEMORY_SIZE = 4 * 1000L * 1000L * 1000L;

    public static Integer jobId;

    private int utilRC = 0;

    private int recordLength;
    private int initialRecordLength;
    private int outputRecordLength;

    private Charset charset;

    private long recordsRead;
    private long recordsOutput;
    private long recordsSkipped;

    private boolean loggingOn;
    private boolean isOutputPUNCH;
    private boolean updateOutputRecordLength = false;

    private Map<String, String> dds;
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    private Map<String, Integer> outfilLines = new HashMap<>();

    private List<File> inputFiles;
    private List<File> outputFiles;
    private List<Boolean> writeToVSAM;

    private static List<DCB> inDCBList;
    private List<DCB> outDCBs;

    private Utils.Disp disposition;

    private static boolean isPDS = false;

    /**
     * Get the list of output records from the given file.
     *
     * @param recordsFile records file
     * @param isReportWriter is report writer format
     * @param recordLength record length
     *
     * @return list of record bytes
     *
     * @throws FileNotFoundException when the file cannot be found
     * @throws IOException when an I/O error occurs with the file
     */
    private List<byte[]> getReportRecordsList(File recordsFile, boolean isReportWriter, int recordLength) throws FileNotFoundException, IOException {
        // Report-writer input is read as text lines; every other input is read as raw fixed-length
        // chunks of recordLength bytes.
        List<byte[]> recordList = new ArrayList<>();
        if (isReportWriter) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(recordsFile), charset))) {
                String recordStr = reader.readLine();
                while (recordStr != null) {
                    byte[] outputRecord = new byte[recordLength];
                    // Each line is padded with spaces to recordLength, so a line shorter than the
                    // record still yields a full-width record.
                    Arrays.fill(outputRecord, (byte) 0x20);
                    // The copy length is counted in characters but applied to the encoded bytes,
                    // so it only lines up when the charset encodes one byte per character. With a
                    // multi-byte charset, a line of 10 characters that encodes to 12 bytes copies
                    // just 10 of them.
                    int copyLength = recordLength < recordStr.length() ? recordLength : recordStr.length();
                    System.arraycopy(recordStr.getBytes(charset), 0, outputRecord, 0, copyLength);
                    recordList.add(outputRecord);
                    recordStr = reader.readLine();
                }
            }
        } else {
            try (InputStream inputStream = new FileInputStream(recordsFile)) {

                // A fresh buffer is allocated after each add because the list keeps a reference to
                // the array it was given. Reusing one buffer would leave every entry pointing at
                // the last record.
                byte[] outputRecord = new byte[recordLength];
                // A short read at end of file still adds the whole buffer, so a trailing partial
                // record keeps its unfilled bytes as zeros.
                while (inputStream.read(outputRecord) != -1) {
                    recordList.add(outputRecord);
                    outputRecord = new byte[recordLength];
                }
            }
        }
        return recordList;
    }

    /**
     * Add HEADER2 to the output file.
     *
     * @param outputStream the output stream
     * @param header2 header2 to add to output
     * @param pageNumber page number
     * @param lineIndex current line index
     * @param removeCC whether to remove the carriage control character
     * @param fileName name of the file
     * @param isReportWriter is report format
     *
     * @return the line index after the written lines
     *
     * @throws IOException when an I/O error occurs with the file
     */
    private int addHeader2(OutputStream outputStream, List<byte[]> header2, int pageNumber, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        // The index is advanced inside the loop as well, so that a pair of blank lines is written
        // as a single double-space line.
        for (int i = 0; i < header2.size(); i++) {
            byte[] header2Bytes;
            String header2Str = new String(header2.get(i), charset);
            if (header2Str.contains("&PAGE")) {
                String pageNumberStr = String.valueOf(pageNumber);
                // The page number is right-aligned in a six-character field, so page 12 becomes
                // four spaces then "12".
                pageNumberStr = String.format("%1$6s", pageNumberStr);
                header2Str = header2Str.replace("&PAGE", pageNumberStr);
                // "&PAGE" is five characters and the padded number is at least six, so this
                // difference is never positive here. The else branch therefore always cuts the
                // line back to its original byte length, dropping the one extra character that the
                // replacement added.
                int lengthDiff = (("&PAGE").length()) - pageNumberStr.length();
                if (lengthDiff > 0) {
                    header2Str += " ".repeat(lengthDiff);
                }
                else {
                    header2Str = header2Str.substring(0, (header2.get(i)).length);
                }
            }
            if (!removeCC) {
                boolean ccAdded = false;
                // The first line of each page gets the carriage control '1' (new page). Page
                // length comes from outfilLines for this file, so the file must have an entry
                // there, and it must be non-zero to avoid a division by zero. With 60 lines per
                // page, line indexes 0, 60, 120 and so on start a page.
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    outputStream.write('1');
                    ccAdded = true;
                }
                else if (header2Str.isBlank() && i + 1 < header2.size()) {
                    String header2NextLine = new String(header2.get(i + 1), charset);
                    if (header2NextLine.isBlank()) {
                        outputStream.write('0');
                        ccAdded = true;
                        i++;
                    }
                }
                if (!ccAdded) {
                    outputStream.write(' ');
                }
                // The carriage-control byte takes one position, so the last byte of the line is
                // dropped to keep the record at its original width.
                header2Bytes = Arrays.copyOf(header2Str.getBytes(charset),
                        header2Str.getBytes(charset).length - 1);
            }
            else {
                header2Bytes = header2Str.getBytes(charset);
            }
            outputStream.write(header2Bytes);
            // Report-writer output is line-sequential, so each line needs a platform line
            // separator. Fixed-length output relies on the record width alone.
            if (isReportWriter) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }
        return lineIndex;
    }

    /**
     * Add HEADER3 to the output file.
     *
     * @param outputStream the output stream
     * @param header3 HEADER3 to add to the output
     * @param record the output record to add the HEADER3 to
     * @param lineIndex current line index
     * @param removeCC whether to remove the carriage control character
     * @param fileName name of the file
     * @param isReportWriter is report format
     *
     * @return the line index after the written lines
     *
     * @throws IOException when an I/O error occurs with the file
     */
    private int addHeader3(OutputStream outputStream, List<byte[]> header3, byte[] record, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (byte[] header : header3) {
            byte[] header3Field = SortUtils.getHeader3(record, header, charset);
            if (!removeCC) {
                // This uses the same page-break rule as HEADER2: a line whose index is a multiple
                // of the page length gets '1', and every other line gets a space.
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    outputStream.write('1');
                }
                else {
                    outputStream.write(' ');
                }
                // One byte is trimmed to make room for the carriage-control byte written just
                // before it.
                header3Field = Arrays.copyOf(header3Field, header3Field.length - 1);
            }
            outputStream.write(header3Field);
            if (isReportWriter) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }
        return lineIndex;
    }

    /**
     * Add TRAILER2 to the output file.
     *
     * @param outputStream the output stream
     * @param trailer2 TRAILER2 to add to output
     * @param lineIndex current line index
     * @param removeCC whether to remove the carriage control character
     * @param fileName name of the file
     * @param isReportWriter is report format
     *
     * @return the line index after the written lines
     *
     * @throws IOException when an I/O error occurs with the file
     */
    private int addTrailer2(OutputStream outputStream, List<byte[]> trailer2, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (int i = 0; i < trailer2.size(); i++) {
            byte[] trailer2Bytes;
            String trailer2Str = new String(trailer2.get(i), charset);
            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    outputStream.write('1');
                }
                else {
                    outputStream.write(' ');
                }
                // One byte is trimmed to make room for the carriage-control byte written just
                // before it.
                trailer2Bytes = Arrays.copyOf(trailer2Str.getBytes(charset),
                        trailer2Str.getBytes(charset).length - 1);
            }
            else {
                trailer2Bytes = trailer2Str.getBytes(charset);
            }
            outputStream.write(trailer2Bytes);
            if (isReportWriter) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }
        return lineIndex;
    }

    /**
     * Add TRAILER3 to the output file.
     *
     * @param outputStream the output stream
     * @param trailer3 TRAILER3 to add to output
     * @param lineIndex current line index
     * @param isReportWriter is report format
     *
     * @return the line index after the written lines
     *
     * @throws IOException when an I/O error occurs with the file
     */
    private int addTrailer3(OutputStream outputStream, List<byte[]> trailer3, int lineIndex,
            Boolean isReportWriter) throws IOException {

        // TRAILER3 lines are written without carriage control, whatever the removeCC setting is.
        for (byte[] trailer : trailer3) {
            String trailer3Str = new String(trailer, charset);
            outputStream.write(trailer3Str.getBytes(charset));
            if (isReportWriter) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }
        return lineIndex;
    }

    /**
     * Add PAGE HEAD to the output file.
     *
     * @param outputFile the output file
     * @param outputStream the output stream
     * @param record the output record to add PAGE HEAD to
     * @param lineIndex current line index
     * @param writtenBytes record bytes written
     * @param fileName name of the file
     * @param isReportWriter is report format
     *
     * @return the line index after the written lines
     *
     * @throws IOException when an I/O error occurs with the file
     */
    private int addPageHead(File outputFile, OutputStream outputStream, byte[] record, int lineIndex,
            long[] writtenBytes, String fileName, Boolean isReportWriter) throws IOException {

        // A null record writes nothing and returns the line index unchanged.
        if (record != null) {
            // There must be a section list for fileName, otherwise this loop fails with a null
            // pointer.
            for (Section outfilSection : outfilSections.get(fileName)) {
                if (outfilSection.getPageHead() && outfilSection.getHeader3() != null) {
                    List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset, true);
                    if (outfilSection.getSection() != null && header3 != null && header3.size() > 0) {
                        byte[] recordSection = new byte[outfilSection.getOffset()];
                        // Copies getOffset() bytes starting at getStart(), so start + offset must
                        // fit inside the record. That field is then compared with the section's
                        // break value.
                        System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
                        if (Arrays.equals(outfilSection.getSection(), recordSection)) {
                            for (byte[] header3Arr : header3) {
                                byte[] header3Field = SortUtils.getHeader3(record, header3Arr, charset);
                                outputStream.write(header3Field);
                                if (isReportWriter) {
                                    outputStream.write(System.lineSeparator().getBytes(charset));
                                }
                                lineIndex++;
                                // writtenBytes is a one-element array, which lets the caller see
                                // the running byte count after this method returns.
                                writtenBytes[0] += header3Field.length;
                            }
                        }
                    }
                }
            }
        }
        return lineIndex;
    }

    /**
     * Is the output file of report writer type.
     *
     * @param outputFile the output file
     * @param inputRecordLength record length
     *
     * @return whether the output file is in report writer format
     */
    private boolean isReportWriter(File outputFile, Integer inputRecordLength) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                // Dataset names are matched against the output file name without regard to case.
                // The first DCB that matches and has an orientation decides the result.
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getOrientation() != null) {
                    boolean isLineSequential = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);
                    // Side effect: a line-sequential DCB with no LRECL (null or 0) takes over the
                    // input record length as recordLength.
                    if (isLineSequential && inputRecordLength != null && inputRecordLength > 0
                            && (outDCB.getLrecl() == null || outDCB.getLrecl() == 0)) {
                        recordLength = inputRecordLength;
                    }
                    return isLineSequential;
                }
            }
        }
        // When no DCB matches, files whose names end in SORTOUT.txt or SORTOFn.txt are treated as
        // report-writer output. The dots in this pattern match any character.
        return (outputFile.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\d+.txt))$"));
    }

    /**
     * Is the output file of the given record format.
     *
     * @param outputFile the output file
     * @param recordFormat DCB record format
     *
     * @return whether the output file has the given record format
     */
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

    /**
     * Is FBA output.
     *
     * @param outIdx the index of the output file
     *
     * @return whether output format is FBA
     */
    private boolean isReportFormatFBA(int outIdx) {
        // Looks up the DCB by its position in the list, not by name, so outDCBs must be in the
        // same order as outputFiles.
        if (outDCBs != null && outDCBs.size() > outIdx && outDCBs.get(outIdx).getRecordFormat() == DCB.RecordFormat.FBA) {
            return true;
        }
        return false;
    }

    /**
     * Write output to VSAM file if VSAM file is marked for writing.
     *
     * @return HSORT instance
     */
    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            // Derives the record count from the total input size. For example, 8,000 bytes with an
            // initial record length of 80 gives 100 records. With no record length, the byte count
            // itself is used.
            recordsRead = (initialRecordLength > 0 ? recordsReadBytes / initialRecordLength : recordsReadBytes);
            if (!isOutputPUNCH) {
                // The batch size comes from a system property and defaults to 1. A value that is
                // not numeric throws NumberFormatException, which the catch below does not handle.
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize")).map(Integer::new).orElse(1);
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength, outDCBs, writeToVSAM,
                        disposition, recordsRead, recordsSkipped, charset, batchSize, loggingOn);
            }
        } catch (IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[] { e.getMessage() });
            utilRC = 16;
            // Any I/O or SQL failure while writing to VSAM ends the program with return code 16.
            exit(utilRC);
        }
        return this;
    }

    /**
     * Write the output record length to output DCB.
     *
     * @return the utility return code
     */
    public int writeRecordLengthToDCB() {
        if (!isOutputPUNCH) {
            outDCBs.forEach(dcb -> SortUtils.writeRecordLengthToDCB(dcb, outputRecordLength, updateOutputRecordLength));
        }
        return utilRC;
    }

    /**
     * Get output record length from DCB.
     *
     * @param outIdx the output file index
     *
     * @return output record length or zero
     */
    private int getOutLrecl(int outIdx) {
        int lrecl = 0;
        if (outDCBs != null && outDCBs.size() > outIdx) {
            if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getLrecl() != null) {
                lrecl = outDCBs.get(outIdx).getLrecl();
            }
            else if (outputFiles.get(outIdx).getName().matches(".*(.SORTOF\\d+.txt)$")) {
                return recordLength;
            }
        }
        return lrecl;
    }

    /**
     *
     * The main method of the application, responsible for the flow of the program.
     *
     * @param argv command line arguments
     *
     * @throws FileNotFoundException when the file cannot be found
     * @throws IOException when an I/O error occurs with the file
     *
     */
    public static void main(String[] argv) throws FileNotFoundException, IOException {
        int utilRC = 0;
        String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
        // Any non-empty license result is an error and stops the run with return code 16.
        if (licenseCheckResult.compareTo("") != 0) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[] { licenseCheckResult });
            exit(utilRC);
        }
        // Library logging is turned off while the arguments and properties are loaded, and turned
        // back on once they are done.
        System.setProperty("hsort.lib.logging", "false");
        Utils.parseArgs(argv);

        // Load the deploy properties.
        if (!Utils.loadUtilProperties("deploy", true)) {
            Utils.mergeUtilPropertiesWithSystem();
        }

        System.setProperty("hsort.lib.logging", "true");

        // Get job id.
        try {
            // The job id must be set in the currentjobid property and be an integer. A missing or
            // malformed value ends the run with return code 16.
            jobId = Integer.parseInt(System.getProperty("currentjobid"));
        } catch (Exception e) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[] { "Could not get the job id property" });
            exit(utilRC);
        }

        boolean loggingOn = EBPConfig.isHSORTLoggingOn();
        String propFileLocation = HSORTConfig.getPropFileLocation();

        if (propFileLocation != null) {
            SortMessagingService.printToSystemOut("hsort.properties file found in: " + propFileLocation);
        }
        else {
            SortMessagingService.printToSystemOut("hsort.properties file is not found");
        }

        if (keepHexValues()) {
            SortMessagingService.printToSystemOut("HEX VALUES WILL NOT BE CONVERTED");
        }

        long xmx = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());
        long memorySize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        // getMax() returns -1 when the heap maximum is undefined. In that case the default of 4 GB
        // stays in effect.
        if (memorySize != -1) {
            MAX_MEMORY_SIZE = memorySize;
            SortUtils.MAX_MEMORY_SIZE = memorySize;
            SortMessagingService
                    .printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", (int) Math.ceil(memorySize / 1e9)));
        }
        // An explicit -Xmx smaller than the reported heap maximum wins. Both this class and
        // SortUtils keep their own copy of the limit, so they must be updated together.
        if (xmx != -1 && xmx < memorySize) {
            MAX_MEMORY_SIZE = xmx;
            SortUtils.MAX_MEMORY_SIZE = xmx;
        }
        // Sizes are reported in decimal gigabytes, rounded up, so 4,294,967,296 bytes shows as 5
        // GB.
        SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", (int) Math.ceil(MAX_MEMORY_SIZE / 1e9)));

        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);

        Utils.welcome("HSORT");

        HashMap<String, String> dds = Utils.getDDNames();
        if (dds == null) {
            Utils.log(false, "HCI259E", new Object[] { "Error: Cannot get DD names!" });
            utilRC = 16;
            exit(utilRC);
        }


        // Iterates over a copy of the keys so that entries can be removed from dds without a
        // ConcurrentModificationException. Only DD names with the sort-related prefixes are kept.
        List<String> ddNames = new ArrayList<>(dds.keySet());
        for (String ddNamesKey : ddNames) {
            if (!(ddNamesKey.toUpperCase().startsWith("SORTIN") || ddNamesKey.toUpperCase().startsWith("SORTOUT") || ddNamesKey.toUpperCase().startsWith("SORTOF")
                    || ddNamesKey.toUpperCase().startsWith("SYMNOUT") || ddNamesKey.toUpperCase().startsWith("SYMNAMES") || ddNamesKey.toUpperCase().startsWith("FILE1")
                    || ddNamesKey.toUpperCase().startsWith("FILE2") || ddNamesKey.toUpperCase().startsWith("SORTJNF1") || ddNamesKey.toUpperCase().startsWith("SORTJNF2")
                    || ddNamesKey.toUpperCase().startsWith("SORTDBIN"))) {
                dds.remove(ddNamesKey);
            }
        }
        // Input DDs are tried in a fixed order of priority: SORTIN, then SORTDBIN, then SORTJNF,
        // then FILE. The first prefix that finds any dataset is the one used.
        List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);

        if (inputDSNPaths.isEmpty()) {
            inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTDBIN);
        }

        if (inputDSNPaths.isEmpty()) {
            inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTJNF);
        }

        if (inputDSNPaths.isEmpty()) {
            inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.FILE);
        }

        // Having no input dataset is only fatal when a SORTIN initdcb property is set.
        if (inputDSNPaths.isEmpty() && System.getProperty(DSNLabelPrefix.SORTIN.getPrefix() + ".initdcb") != null) {
            Utils.log(true, "HCI001E",
                    new Object[] { "Error: HSORT cannot proceed without knowing the record length or record format of SORTIN. Exiting with RC 16" });
            utilRC = 16;
            exit(utilRC);
        }

        List<String> symNamesDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNAMES);
        SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNOUT);

        List<String> symbolTable = SortUtils.getSymbolTable(symNamesDSNPaths);
        Map<String, String> symNames = SortUtils.getSymNames(symbolTable);
        // A null symbol map means SYMNAMES processing failed. An empty map just means no symbols
        // are defined.
        if (symNames == null) {
            utilRC = 16;
            exit(utilRC);
        }

        List<String> sysinDataList = null;
        List<String> fullSystemIn = new ArrayList<>();

        // Collect the system input
        try {
            fullSystemIn = SortUtils.getFullSystemIn();
            sysinDataList = SortUtils.getSysinData(fullSystemIn);

            sysinDataList = filterUnsupportedSortOptions(sysinDataList);
            if (!symNames.isEmpty()) {
                SortUtils.logSymNames(sysinDataList);
                // Symbols are substituted both in the full SYSIN and in the filtered statement
                // list, because each one is used later.
                fullSystemIn = applySymNames(symNames, fullSystemIn);
                sysinDataList = applySymNames(symNames, sysinDataList);
            }
            boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
            if (!noJCLErrors) {
                utilRC = 16;
                exit(utilRC);
            }

        } catch (IOException e) {
            Utils.log(false, "HCI258E", new Object[] { "Error: Cannot read system input!" });
            utilRC = 16;
            exit(utilRC);
        }

        if (sysinDataList == null) {
            Utils.log(false, "HCI258E", new Object[] { "Error: Cannot read system input!" });
            utilRC = 16;
            exit(utilRC);
        }

        DCB inDCB = null;

        if (!inputDSNPaths.isEmpty()) {
            inDCB = SortUtils.getInDCB();
            inDCBList = SortUtils.getInOutDCBs(inputDSNPaths);
            if (inDCB == null) {
                // If no DCB is configured explicitly, the DCB of the first input dataset is used.
                inDCB = inDCBList.get(0);
            }
            for (DCB dcb : SortUtils.getInOutDCBs(inputDSNPaths)) {
                // The assignment inside the condition is deliberate: isPDS ends up true if any
                // input is a PDS, and the loop stops at the first one.
                if (isPDS = SortUtils.isPDS(dcb.getDatasetName())) {
                    break;
                }
            }
        }

        if (inDCB instanceof DCBDB) {
            SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
        }
        else {
            SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
        }

        // When there is no input dataset, inDCB is still null here.
        Charset charset = getCharsetFromDCB(inDCB);

        boolean isInputVSAM = checkIfInputIsVSAM(dds);

        if (isInputVSAM) {
            utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
        }
        else {
            // Initialize HSORT and perform merge or sort.
            HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
            // The order of the chained steps matters. SYSIN is parsed before the sort, and the
            // VSAM write and DCB update both rely on record counts and lengths set by the sort.
            utilRC = hsort.setUpParametersForSort(fullSystemIn, null).parseSysIn().performSort(inDCB).printStatistics().printSymnout(symbolTable).writeToVSAMOnCondition()
                    .writeRecordLengthToDCB();
        }
        SortMessagingService.printRC(utilRC);
        Utils.log(false, "HCI257I", new Object[] { "HSORT", utilRC });

        Utils.goodBye("HSORT", utilRC);

        exit(utilRC);
    }
}
