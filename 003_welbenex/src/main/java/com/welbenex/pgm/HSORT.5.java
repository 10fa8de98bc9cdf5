/*
 * Turns sorted records into printable report output and supplies the output-format checks and
 * final steps around it. The add* methods write header, trailer and page-head lines to a stream,
 * putting an ASA carriage-control byte in front of each line ('1' new page, ' ' single, '0'
 * double, '-' triple space) and dropping the line's last byte so its length stays the same. Page
 * breaks come from the lines-per-page count in outfilLines. The DCB helpers match output files to
 * their DCBs to decide report and line-sequential mode and record lengths;
 * isReportWriterLineSeq(File) must run first so the add* methods know whether to append line
 * separators.
 */
package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.reports.DataRecord;
import com.welbenex.pgm.sort.statements.Section;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Per-run sort state shared by the report writers; recordLength and isReportWriterLineSeq are both
 * read and changed by the helper methods, so call order matters.
 */
public class HSORT {

    /**
     * Return code handed back by writeRecordLengthToDCB; set to 16 just before exit when VSAM
     * output fails.
     */
    private int utilRC = 0;
    /**
     * Default record length; isReportWriter can overwrite it with an input length for
     * line-sequential outputs that have no LRECL.
     */
    private int recordLength;
    /**
     * Input record length used to turn the summed input file size into a record count; zero or
     * less means the byte total is used as the count.
     */
    private int initialRecordLength;
    private int outputRecordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput = 0;
    private long recordsSkipped;
    private boolean loggingOn;
    private boolean isOutputPUNCH;
    private boolean updateOutputRecordLength = false;
    private Map<String, String> dds;
    private Map<String, List<String>> outfilOutrec;
    private Map<String, List<String>> outfilHeader2;
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    /**
     * Lines per page keyed by output file name; used as a modulus, so each fileName passed to
     * addHeader2, addHeader3 or addTrailer2 needs a non-zero entry here.
     */
    private Map<String, Integer> outfilLines = new HashMap<>();
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private List<File> inputFiles;
    /**
     * Static, so the output file list is shared by every instance in the JVM.
     */
    private static List<File> outputFiles;
    private List<Boolean> writeToVSAM;
    private  List<String> commonParsedOutRecFields;
    /**
     * Output DCBs, looked up both by position (getOutLrecl(int), isGDG, isReportFormatFBA) and by
     * dataset name matched case-insensitively against an output file's name.
     */
    private List<DCB> outDCBs;
    private Utils.Disp disposition;

    /**
     * specify if report writer is Line sequential
     */
    boolean isReportWriterLineSeq = false;

    /**
     * Writes the header lines and returns the next line index: oldLineIndex plus the header count,
     * plus one when a blank run started the report. For example, lineIndex 10 with three non-blank
     * lines returns 13. When a record is given, the lines are first rebuilt from this file's
     * stored header templates with that record's data.
     */
    private int addHeader2(OutputStream outputStream,
            List<byte[]> header2, int pageNumber, int
            lineIndex, boolean removeCC, String fileName,
            Boolean isReportWriter, boolean initialCCAdded, byte[] record,
            List<byte[]> recordList, boolean reportStart) throws IOException {
        boolean ccAdded = initialCCAdded;
        boolean seqNewLines = false;
        int oldLineIndex = lineIndex;
        if (record != null) {
            header2 = SortUtils.getOutfilHeaderTrailer(
                recordList, outfilHeader2.get(fileName), recordLength,
                recordsOutput, charset, true, record);
        }
        for (int i = 0; i < header2.size(); i++) {

            String header2Str = new String(header2.get(i), charset);

            // The page number is right-aligned in six characters, which is wider than the
            // five-character token; a line that grows this way is cut back to its original length.
            // For example, page 7 becomes "     7", adding one character, and the substring trims
            // it off the end.
            if (header2Str.contains("&PAGE")) {
                String pageNumberStr = String.valueOf(pageNumber);
                // put on right
                pageNumberStr = String.format("%1$6s", pageNumberStr);
                header2Str = header2Str.replace("&PAGE", pageNumberStr);

                // Add Padding
                int lengthDiff = "&PAGE".length() - pageNumberStr.length();
                if (lengthDiff > 0) {
                    header2Str = header2Str + " ".repeat(lengthDiff);
                }
                else {
                    header2Str = header2Str.substring(0, header2.get(i).length);
                }
            }

            boolean newLinesAdded = false;

            byte[] header2Bytes;

            if (!removeCC) {
                // The caller's already-written control byte only covers the first line; later
                // lines start without one.
                if (i > 0) { ccAdded = false; }

                // A page starts when the line index is a multiple of the page size, unless the
                // caller already wrote a control byte.
                if (lineIndex % outfilLines.get(fileName) == 0 && !initialCCAdded) {
                    outputStream.write('1');
                    ccAdded = true;
                }
                else if (header2Str.isBlank()) {
                    // A blank run at report start adds one to the returned line index.
                    seqNewLines = reportStart;
                    ccAdded = true;  //ablank first header2
                    int newLines = 1;

                    for (; i + 1 < header2.size();i++) {
                        String header2NextLine = new String(header2.get(i + 1), charset);
                        if (!header2NextLine.isBlank()) {
                            break;
                        }
                        newLines++;
                    }

                    while (newLines > 0) {
                        ccAdded = true;  //ablank first header2
                        if (newLines >= 3) {
                            outputStream.write('-');
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset),
                                    header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 3;
                        }
                        else if (newLines >= 2) {
                            outputStream.write('0');
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset),
                                    header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 2;
                        }
                        else {
                            outputStream.write(' ');
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset),
                                    header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines--;
                        }
                    }
                    newLinesAdded = true;
                }

                // Lines that got no page-break or spacing byte get single spacing.
                if (!ccAdded) {
                    outputStream.write(' ');
                }
                header2Bytes = Arrays.copyOf(header2Str.getBytes(charset),
                header2Str.getBytes(charset).length - 1);
            }
            else {
                header2Bytes = header2Str.getBytes(charset);
            }
            // A blank run has already written its bodies inside the loop above.
            if (!newLinesAdded) {
                outputStream.write(header2Bytes);
            }
            // Line separators are written only for report output that is also line sequential.
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }

        return oldLineIndex + header2.size() + (seqNewLines?1:0);
    }

    /**
     * Writes each header template merged with the record, with a page-break or single-space
     * control byte unless removeCC is set, and returns the line index after the last line.
     */
    private int addHeader3(OutputStream outputStream, List<byte[]> header3, byte[] record,
            int lineIndex, boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (byte[] header : header3) {
            byte[] header3Field = SortUtils.getHeaderTrailerWithRecord(record, header, charset);
            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    outputStream.write('1');
                }
                else {
                    outputStream.write(' ');
                }
                header3Field = Arrays.copyOf(header3Field,
                header3Field.length - 1);
            }
            outputStream.write(header3Field);
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }

        return lineIndex;
    }

    /**
     * Writes fixed trailer lines without record data, using the same control-byte and separator
     * rules as addHeader3, and returns the advanced line index.
     */
    private int addTrailer2(OutputStream outputStream, List<byte[]> trailer2, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (int i = 0; i < trailer2.size(); i++) {

            String trailer2Str = new String(trailer2.get(i), charset);

            byte[] trailer2Bytes;

            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    outputStream.write('1');
                } else {
                    outputStream.write(' ');
                }

                trailer2Bytes = Arrays.copyOf(trailer2Str.getBytes(charset),
                trailer2Str.getBytes(charset).length - 1);
            }
            else {
                trailer2Bytes = trailer2Str.getBytes(charset);
            }

            outputStream.write(trailer2Bytes);
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }

        return lineIndex;
    }

    /**
     * Writes trailer lines merged with the record's data. The outfilLines parameter hides the
     * field of the same name, and a null value means no '1' page break is ever written.
     */
    private int addTrailer3(OutputStream outputStream, List<byte[]> trailer3, int lineIndex,
            Boolean isReportWriter, Boolean outfilRemoveCC, Integer outfilLines, byte[] record) throws IOException {

            for (int i = 0; i < trailer3.size(); i++) {
                byte[] trailer = trailer3.get(i);
                trailer = SortUtils.getHeaderTrailerWithRecord(
                        record, trailer,
                    charset);

                // A merged line must keep its template's length. A shorter result is padded with
                // spaces and a longer one is cut; for example, a 75-byte merge of an 80-byte
                // template gets five trailing spaces.
                if (trailer.length != trailer3.get(i).length) {
                    byte[] trailerWithRecord = new byte[trailer3.get(i).length];
                    SortUtils.fillArrayWithSpaces(trailerWithRecord);

                    System.arraycopy(trailer, 0, trailerWithRecord, 0,
                            Math.min(trailer.length, trailer3.get(i).length));
                    trailer = trailerWithRecord;
                }

                String trailer3Str = new String(trailer, charset);

                // Blank runs are compressed as in addHeader2, but only with '-' for three lines
                // and ' ' for each line left over, never '0'. These lines always get a control
                // byte, even when outfilRemoveCC is set.
                if (trailer3Str.isBlank()) {
                    int newLines = 1;

                    for (; i + 1 < trailer3.size();i++) {
                        String trailer3NextLine = new String(trailer3.get(i + 1), charset);
                        if (!trailer3NextLine.isBlank()) {
                            break;
                        }
                        newLines++;
                    }

                    while (newLines > 0) {

                        if (newLines >= 3) {
                            outputStream.write('-');
                            newLines -= 3;
                        }
                        else {
                            outputStream.write(' ');
                            newLines--;
                        }
                        byte[] trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset),
                                trailer3Str.getBytes(charset).length - 1);
                        outputStream.write(trailer3Bytes);
                    }
                }
                else {
                    byte[] trailer3Bytes;

                    if (!outfilRemoveCC) {

                        // The first line at index 0 gets no control byte when a record is present,
                        // but it still loses its last byte below.
                        if (lineIndex > 0 || record == null) {
                            if (outfilLines != null && lineIndex % outfilLines == 0) {
                                outputStream.write('1');
                            } else {
                                outputStream.write(' ');
                            }
                        }
                        trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset),
                                trailer3Str.getBytes(charset).length - 1);
                    }
                    else {
                        trailer3Bytes = trailer3Str.getBytes(charset);
                    }
                    outputStream.write(trailer3Bytes);
                }

                if (isReportWriter && isReportWriterLineSeq) {
                    outputStream.write(System.lineSeparator().getBytes(charset));
                }
                lineIndex++;
            }


        return lineIndex;
    }

    /**
     * Writes section page heads. For each section flagged as a page head that has header3 lines,
     * it compares the current record's section key with the section's stored key. When they match,
     * it writes the merged header lines without control bytes, moves lineIndex on and adds each
     * line's length to writtenBytes[0], which serves as an out-parameter. A null record returns
     * lineIndex unchanged; otherwise outfilSections must hold an entry for fileName.
     */
    private int addPageHead(File outputFile, OutputStream outputStream, byte[] record,
            int lineIndex, long[] writtenBytes, String fileName, Boolean isReportWriter,
            DataRecord dataRecord) throws IOException {
        if (record != null) {
            for (Section outfilSection : outfilSections.get(fileName)) {
                if (outfilSection.getPageHead()) {
                    if (outfilSection.getHeader3() != null) {
                        List<byte[]> header3 =
                                SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                                        outfilSection.getHeader3(), recordLength,
                                        recordsOutput, charset, true
                                        , null);
                        if (outfilSection.getSection() != null && header3 != null &&
                                header3.size() > 0) {
                            byte[] recordSection = getRecordSection(outfilSection,
                                    dataRecord, fileName);
                            if (Arrays.equals(outfilSection.getSection(), recordSection)) {
                                for (byte[] header3Arr : header3) {
                                    byte[] header3Field =
                                        SortUtils.getHeaderTrailerWithRecord(record, header3Arr
                                            , charset);
                                    outputStream.write(header3Field);
                                    if (isReportWriter && isReportWriterLineSeq) {
                                        outputStream.write(
                                                System.lineSeparator().getBytes(charset));
                                    }

                                    lineIndex++;
                                    writtenBytes[0] += header3Field.length;
                                }
                            }
                        }
                    }
                }
            }
        }
        return lineIndex;
    }

    /**
     * True only when headers and trailers are turned on for this path and the file is a report
     * writer. The isReportWriter call can change recordLength as a side effect.
     */
    private boolean isLineSeqReport(File outputFile) {
        if (applyHeaderTrailer.get(outputFile.getPath()) != null &&
                applyHeaderTrailer.get(outputFile.getPath())) {
            if (isReportWriter(outputFile, recordLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first DCB whose dataset name matches the file and has an orientation decides. The file
     * is a report when that DCB is line sequential or uses FBA, VBA or FA format. DCBs without an
     * orientation are passed over.
     */
    private boolean isReportWriter(File outputFile, Integer inputRecordLength) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (null != outDCB.getDatasetName() &&
                        outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    if (outDCB.getOrientation() != null) {
                        boolean isLineSequential = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);

                        // A line-sequential output with no LRECL (null or zero) takes the input
                        // record length, unless the output length is flagged for update.
                        if (isLineSequential && null != inputRecordLength &&
                                inputRecordLength > 0 &&
                                (outDCB.getLrecl() == null || outDCB.getLrecl() == 0)
                                && !updateOutputRecordLength) {
                            recordLength = inputRecordLength;
                        }

                        return isLineSequential
                                || DCB.RecordFormat.FBA.equals(outDCB.getRecordFormat())
                                || DCB.RecordFormat.VBA.equals(outDCB.getRecordFormat())
                                || DCB.RecordFormat.FA.equals(outDCB.getRecordFormat());
                    }
                }
            }
        }
        // Without a deciding DCB, the file name decides: any character then SORTOUT.txt, or SORTOF
        // plus one or two word characters then .txt. For example, "X.SORTOF01.txt" matches and
        // "X.SORTOF123.txt" does not.
        return outputFile.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\w{1,2}.txt))$");
    }

    /**
     * Sets isReportWriterLineSeq rather than returning it, and leaves the field as it was when no
     * rule applies.
     */
    private void isReportWriterLineSeq(File outputFile) {
        // A SORTOUT file is line sequential when the comma-separated sortout.dest system property
        // lists PCENTER or LOCAL; this check comes before any DCB.
        if (outputFile.getName().matches(".*(.SORTOUT.txt)") &&
                System.getProperty("sortout.dest") != null) {
            String[] destinations = System.getProperty("sortout.dest").split(",");
            if (destinations != null) {
                for (String dest : destinations) {
                     if (dest.equals("PCENTER") || dest.equals("LOCAL")) {
                         isReportWriterLineSeq = true;
                         return;
                     }
                }
            }
        }

        // Otherwise the first name-matching DCB that has an orientation decides.
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null && null != outDCB.getDatasetName() &&
                        outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    if (outDCB.getOrientation() != null) {
                        isReportWriterLineSeq = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);
                        return;
                    }
                }
            }
        }
    }

    /**
     * The first name-matching DCB that has a record format decides whether it equals the given
     * format; false when none does.
     */
    private boolean reportFormatMatches(File outputFile, DCB.RecordFormat recordFormat) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (null != outDCB.getDatasetName() &&
                        outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    if (outDCB.getRecordFormat() != null) {
                        return outDCB.getRecordFormat().equals(recordFormat);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the DCB by position; an index beyond the list gives false.
     */
    private boolean isReportFormatFBA(int outIdx) {
        if (outDCBs != null && outDCBs.size() > outIdx &&
                outDCBs.get(outIdx).getRecordFormat() ==
                DCB.RecordFormat.FBA) {
            return true;
        }
        return false;
    }


    /**
     * Counts the records read, then hands the outputs to the VSAM writer unless the output is
     * PUNCH. Returns this so calls can be chained. On an I/O or SQL failure it logs HCI250E and
     * exits with return code 16.
     */
    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(inputFiles);
            // For example, 8000 input bytes with a record length of 80 gives 100 records.
            recordsRead = initialRecordLength > 0 ? recordsReadBytes / initialRecordLength :
                    recordsReadBytes;
            if (!isOutputPUNCH)
            {
                // The insert batch size comes from a system property and defaults to 1.
                int batchSize = Optional.ofNullable(System.getProperty(
                        "sql.file.useBatchInsert.batchSize"))
                    .map(Integer::parseInt).orElse(1);
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength,
                        outDCBs, writeToVSAM, disposition, recordsRead, recordsSkipped, charset,
                    batchSize, loggingOn);
            }
        } catch (IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            utilRC = 16;
            exit(utilRC);
        }
        return this;
    }

    /**
     * Update the record length in the dcb.
     */
    public int writeRecordLengthToDCB() {
        // PUNCH output leaves the DCBs untouched; otherwise outDCBs must be non-null.
        if (!isOutputPUNCH) {
            outDCBs.forEach(dcb -> SortUtils.writeRecordLengthToDCB(dcb,
                    outputRecordLength, updateOutputRecordLength, dds));
        }
        return utilRC;
    }

    /**
     * Copies getOffset() bytes starting at getStart(). For example, start 10 and offset 4 give
     * record bytes 10 to 13.
     */
    private byte[] getRecordSection(Section outfilSection, DataRecord dataRecord,
            String outputFilePath) {
        // extract the record section from either the original or manipulated record
        byte[] recordSection = new byte[outfilSection.getOffset()];
        // The first manipulated record is used when common OUTREC fields were parsed and this
        // output has no OUTREC of its own; otherwise the original record is used.
        if (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()
                && outfilOutrec.get(outputFilePath) == null) {
            byte[] record = (byte[]) dataRecord.getManipulatedRecordList().get(0);
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0,
                    outfilSection.getOffset());
        } else {
            byte[] record = dataRecord.getRecord();
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0,
                    outfilSection.getOffset());
        }
        return recordSection;
    }

    /**
     * Loads an output file back into a list of fixed-length records, reading it in one of three
     * ways depending on the report flags.
     */
    private List<byte[]> getReportRecordsList(File recordsFile,
            boolean printReport, boolean isReportWriter,
            int inputRecordLength, int recordCount) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<>();
        // The given length is replaced by recordLength when the file size is not a multiple of it,
        // or when a positive count disagrees with it. For example, 800 bytes at 80 with count 10
        // keeps 80, but count 12 switches to recordLength.
        if ((recordCount > 0 && recordsFile.length() / inputRecordLength != recordCount) ||
                (recordsFile.length() % inputRecordLength != 0)) {
            inputRecordLength = recordLength;
        }
        if (isReportWriter) {
            // Printed reports, or outputs whose length is being updated, are read as raw
            // fixed-size chunks.
            if (printReport || updateOutputRecordLength) {
                try (InputStream inputStream =  new BufferedInputStream(
                        new FileInputStream(recordsFile))) {
                    byte[] outputRecord = new byte[inputRecordLength];
                    while (inputStream.read(outputRecord) != -1) {
                        recordList.add(outputRecord);
                        // A new array is needed each time because the list keeps references; a
                        // short final read leaves the rest of that array as zero bytes.
                        outputRecord = new byte[inputRecordLength];
                    }
                }
            }
            else {
                // Otherwise each text line is padded with spaces or cut to the record length.
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(recordsFile),charset))) {
                    String recordStr = reader.readLine();
                    while (recordStr != null) {
                        byte[] outputRecord = new byte[inputRecordLength];
                        SortUtils.fillArrayWithSpaces(outputRecord);
                        int copyLength = inputRecordLength < recordStr.length() ?
                                inputRecordLength : recordStr.length();
                        System.arraycopy(recordStr.getBytes(charset), 0,
                                outputRecord,0, copyLength);
                        recordList.add(outputRecord);
                        recordStr = reader.readLine();
                    }
                }
            }
        }
        else {
            try (InputStream inputStream = new FileInputStream(recordsFile)) {
                byte[] outputRecord = new byte[inputRecordLength];
                while (inputStream.read(outputRecord) != -1) {
                    recordList.add(outputRecord);
                    outputRecord = new byte[inputRecordLength];
                }
            }
        }
        return recordList;
    }

    /**
     * The DCB's LRECL at this position if set. Otherwise recordLength for SORTOFxx.txt outputs, or
     * 0. An index beyond the DCB list also gives 0; the name check needs the same index to be
     * valid in outputFiles.
     */
    private int getOutLrecl(int outIdx) {
        int lrecl = 0;
        if (outDCBs != null && outDCBs.size() > outIdx) {
            if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getLrecl() != null) {
                lrecl = outDCBs.get(outIdx).getLrecl();
            }
            else if (outputFiles.get(outIdx).getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
                return recordLength;
            }
        }
        return lrecl;
    }

    /**
     * LRECL of the first DCB whose name matches; it can be null, and null is returned when no DCB
     * matches.
     */
    private Integer getOutLrecl(File outputFile) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (null != outDCB.getDatasetName() &&
                        outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    return outDCB.getLrecl();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first positive LRECL among the DCBs, or -1 when there is none.
     */
    private int isOutLreclSet() {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null && outDCB.getLrecl() != null && outDCB.getLrecl() > 0 ) {
                    return outDCB.getLrecl();
                }
            }
        }
        return -1;
    }

    /**
     * True only when the DCB at this position exists and its organization is GDG.
     */
    private boolean isGDG(int outIdx) {
        if (outDCBs != null && outIdx < outDCBs.size()) {
            DCB outDCB = outDCBs.get(outIdx);
            return outDCB != null && DCB.Organization.GDG.equals(outDCB.getOrganization());
        }
        return false;
    }

    /**
     * Loads system properties from a file of -D arguments. Any failure, including a file that
     * cannot be read or a line without '=', logs HCI001E and exits with code 16. The local utilRC
     * is needed because this static method cannot reach the instance field.
     */
    private static void loadAndParseSystemEnv(String filePath) {
        try {
            // Each line is expected as -Dkey=value; only the first "-D" is removed and the value
            // is everything after the first '=', so values may contain '='. Blank lines are
            // skipped; a non-blank line without '=' throws and ends the run.
            List<String> systemArguments = Files.readAllLines(Path.of(filePath))
                    .stream()
                    .map(line -> line.replaceFirst("-D", ""))
                    .collect(Collectors.toList());
            for (String arg : systemArguments) {
                if (arg.isBlank()) {
                    continue;
                }
                String[] argument = arg.split("=", 2);
                System.setProperty(argument[0], argument[1]);
            }
        }
        catch (Exception e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", new Object[] {"Failed to open passed system " +
                "enviroment file " + filePath + " due to" + e.getMessage()});
            exit(utilRC);
        }
    }
    private static String systemArgumentsFileName = "SYSTEMENVARGS";
}
