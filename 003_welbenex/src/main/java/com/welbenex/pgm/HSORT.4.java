/*
 * Rewrites an OUTFIL report data set in place. It wraps the records with page headers, section
 * headers and trailers, page trailers and report trailers, and puts an ASA carriage-control byte
 * in front of each line unless control bytes are switched off for that path. The public method
 * first checks the record format, then collects the records, pairing each with reformatted lines
 * from a companion file when one exists. It then writes them out while a line counter, taken
 * modulo the page length, decides where page breaks, header2/trailer2 pairs and section trailers
 * go. Per-path settings come from maps keyed by the output path, and a byte total is stored per
 * path at the end.
 */
package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.reports.DataRecord;
import com.welbenex.pgm.sort.statements.Section;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds report settings per output file in maps keyed by file path, plus run-wide values such as
 * the return code and the output record length, which the report pass reads and updates.
 */
public class HSORT {
    /**
     * Utility return code; set to 16 when an output data set cannot carry a report.
     */
    private int utilRC = 0;
    /**
     * Width in bytes of each output line, used to size blank lines and header and trailer lines.
     * It may be replaced by the output LRECL when there are no input records, and the report pass
     * returns it.
     */
    private int recordLength;
    private Charset charset;
    /**
     * Record count passed to the header/trailer builder. It is replaced by the number of data
     * records when it is still zero or when the record lists differ in size.
     */
    private long recordsOutput = 0L;
    private boolean hasOutFil = false;
    private boolean isSysinSortCopy = false;
    /**
     * DD name to path mapping. The "sortout" entry is compared, ignoring case, with the output
     * path to tell the SORTOUT data set apart from OUTFIL data sets.
     */
    private Map<String, String> dds;
    /**
     * INCLUDE conditions per output path. A missing entry, together with a missing OMIT entry,
     * counts as unfiltered output when deciding whether to drop detail lines.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    private Map<String, List<String>> outfilHeader1;
    private Map<String, List<String>> outfilHeader2;
    private Map<String, List<String>> outfilTrailer1;
    private Map<String, List<String>> outfilTrailer2;
    /**
     * Section break definitions per output path, outermost first. Break detection walks them from
     * the head, and closing walks them from the tail, so inner trailers print before outer ones.
     */
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    /**
     * Page length in lines per output path. Every page decision takes the line counter modulo this
     * value, so the entry must exist and be positive for any path that is reported.
     */
    private Map<String, Integer> outfilLines = new HashMap<>();
    /**
     * When true for a path, data records are still grouped and counted for headers and trailers
     * but are not written as detail lines. The value is unboxed when read, so the path needs an
     * entry.
     */
    private Map<String, Boolean> outfilNoDetail = new HashMap<>();
    /**
     * When true for a path, no control byte is written and lines keep their full length. When
     * false, each line gets one leading ASA byte and loses its last byte, so its length does not
     * change. Unboxed on every read.
     */
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    /**
     * When true, the first trailer1 line is written without the '1' page-eject byte.
     */
    private Map<String, Boolean> outfilBLKCCT1 = new HashMap<>();
    /**
     * Only paths mapped to true are reworked. Any other path is left as it is, and its input
     * record length is returned.
     */
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    /**
     * Maps an output path to a companion file that holds the records before reformatting. When
     * present, each original record is paired with the reformatted lines read from the output file
     * itself.
     */
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    /**
     * Record lengths keyed by absolute path, looked up for the companion file named in
     * copyOutputFileMap.
     */
    private Map<String, Integer> fileRecLenMap = new HashMap<>();
    /**
     * Total bytes written to each report, counting one byte for each control character; created on
     * first use.
     */
    private Map<String, Long> outputReportFileWrittenBytes = null;
    private List<String> commonParsedInRecFields;
    private List<List<String>> dividedByOutFilSysIn;
    /**
     * When true for a report-writer output, a platform line separator ends each line. Padding
     * lines are then written as bare separators instead of only being counted.
     */
    boolean isReportWriterLineSeq = false;

    /**
     * Rewrites the report file for outputFile and returns the output record length. When
     * header/trailer processing is not on for the path, it returns inputRecordLength unchanged.
     * Write errors surface as IOException, and an unsuitable record format leads to exit being
     * called with 16.
     */
    public int applyOutfilHeaderTrailer(File outputFile, Integer inputRecordLength) throws IOException {
        String outputFilePath = outputFile.getPath();
        // Null-safe check, so a missing entry behaves like false.
        if (applyHeaderTrailer.get(outputFilePath) != null && applyHeaderTrailer.get(outputFilePath)) {
            boolean isReportWriter = isReportWriter(outputFile, inputRecordLength);
            if (isReportWriter) {
                // Called before any line is written. The isReportWriterLineSeq field is what later
                // decides whether line separators are emitted.
                isReportWriterLineSeq(outputFile);
            }
            // An output whose format is neither FBA nor FB, that is not a report writer, and that
            // still expects control bytes is rejected. The return code becomes 16, HCI001E is
            // logged, and exit is called with that code.
            if (!reportFormatMatches(outputFile, DCB.RecordFormat.FBA) && !reportFormatMatches(outputFile, DCB.RecordFormat.FB)
                    && !isReportWriter && !outfilRemoveCC.get(outputFilePath)) {
                utilRC = 16;
                Utils.log(true, "HCI001E", new Object[]{outputFile.getName() +
                        " CANNOT BE USED FOR A REPORT - RECFM WITHOUT 'A' SPECIFIED, OR VSAM DATA SET"});
                exit(utilRC);
            }
            // Report writers without an FBA or FA format, and every FB output, have control bytes
            // switched off, except files whose name ends in ".SORTOUT.txt". For example,
            // "JOB.SORTOUT.txt" keeps them while "JOB.OUT1.txt" loses them.
            if ((isReportWriter && !reportFormatMatches(outputFile, DCB.RecordFormat.FBA) && !reportFormatMatches(outputFile, DCB.RecordFormat.FA))
                    || reportFormatMatches(outputFile, DCB.RecordFormat.FB)) {
                if (!outputFile.getName().matches(".*\\.SORTOUT\\.txt$")) {
                    outfilRemoveCC.put(outputFile.getPath(), true);
                }
            }
            // One-element array used as a mutable running total, which addPageHead also receives.
            long[] writtenBytes = new long[]{0L};
            if (outputReportFileWrittenBytes == null) {
                outputReportFileWrittenBytes = new HashMap<>();
            }
            // Each DataRecord pairs an original record with the lines to print for it. Grouping
            // uses the original, and printing uses the attached lines.
            List<DataRecord> dataRecordList = new ArrayList<>();
            List<byte[]> recordList;
            List<byte[]> manipulatedRecordList;
            // Companion case: the originals come from the companion file and the printed lines
            // from the output file, which is asked for lines covering recordList.size() records.
            if (copyOutputFileMap != null && copyOutputFileMap.containsKey(outputFile.getPath())) {
                // Starts at the input length and is replaced by the companion file's own length
                // when fileRecLenMap holds its absolute path.
                int copyOutputFileRecLen = inputRecordLength;
                if (fileRecLenMap != null && fileRecLenMap.containsKey(copyOutputFileMap.get(outputFile.getPath()).getAbsolutePath())) {
                    Integer outfilelen = fileRecLenMap.get(copyOutputFileMap.get(outputFile.getPath()).getAbsolutePath());
                    copyOutputFileRecLen = outfilelen;
                }
                boolean isfba_vba = reportFormatMatches(outputFile, DCB.RecordFormat.FBA) || reportFormatMatches(outputFile, DCB.RecordFormat.VBA);
                recordList = getReportRecordsList(copyOutputFileMap.get(outputFile.getPath()), isfba_vba, isReportWriter, copyOutputFileRecLen, 0);
                manipulatedRecordList = getReportRecordsList(outputFile, isfba_vba, isReportWriter, inputRecordLength, recordList.size());
                int manipulatedRecordLinesPerRecord = 1;
                if (recordList.size() > 0) {
                    manipulatedRecordLinesPerRecord = (int) (manipulatedRecordList.size() / recordList.size());
                }
                int manipulatedRecordIdx = 0;
                for (byte[] record : recordList) {
                    DataRecord dataRecord = new DataRecord(record);
                    // The second bound stops at the end of the printed lines when fewer were read
                    // than the per-record count implies.
                    for (int i = 0; i < manipulatedRecordLinesPerRecord && i + manipulatedRecordIdx < manipulatedRecordList.size(); i++) {
                        dataRecord.addManipulatedRecord(manipulatedRecordList.get(i + manipulatedRecordIdx));
                    }
                    manipulatedRecordIdx += manipulatedRecordLinesPerRecord;
                    dataRecordList.add(dataRecord);
                }
            } else {
                /* OUTFIL sections without record filtering: omit the detail lines */
                if (dividedByOutFilSysIn != null && hasOutFil && (outfilIncludes.getOrDefault(outputFile.getPath(), null) == null
                        && outfilOmits.getOrDefault(outputFile.getPath(), null) == null) && (commonParsedInRecFields == null || commonParsedInRecFields.size() == 0)
                        && (dds.get("sortout") == null || !dds.get("sortout").equalsIgnoreCase(outputFile.getPath())) && !isSysinSortCopy) {
                    // This is the only place the flag is set to true. It needs OUTFIL statements,
                    // no INCLUDE or OMIT for this path, an empty commonParsedInRecFields, an
                    // output that is not the sortout DD, and a SYSIN that is not a sort copy.
                    outfilNoDetail.put(outputFilePath, true);
                }
                boolean isfba_vba = reportFormatMatches(outputFile, DCB.RecordFormat.FBA) || reportFormatMatches(outputFile, DCB.RecordFormat.VBA);
                // Without a companion, the output file alone supplies the records, and each record
                // prints as itself.
                recordList = getReportRecordsList(outputFile, isfba_vba, isReportWriter, inputRecordLength, 0);
                manipulatedRecordList = recordList;
                for (int i = 0; i < recordList.size(); i++) {
                    DataRecord dataRecord = new DataRecord(recordList.get(i));
                    dataRecord.addManipulatedRecord(manipulatedRecordList.get(i));
                    dataRecordList.add(dataRecord);
                }
            }
            // Every record list is built before this point because opening a FileOutputStream on
            // the path empties the file being rewritten.
            try (OutputStream outputStream = new FileOutputStream(outputFilePath)) {
                // lineIndex counts printed lines from the top of the report; pageNumber is the
                // number the next header2 receives.
                int lineIndex = 0;
                int pageNumber = 1;
                // When list sizes differ, several printed lines belong to one record, so headers
                // and trailers see the data record count rather than the line count.
                if (recordList.size() != manipulatedRecordList.size() || (recordsOutput == 0 && dataRecordList.size() > 0)) {
                    recordsOutput = dataRecordList.size();
                }
                // With no input records, the output LRECL, if known, sets the width of header and
                // trailer lines.
                if (recordList.size() == 0) {
                    Integer outLrecl = getOutLrecl(outputFile);
                    if (outLrecl != null) {
                        recordLength = outLrecl;
                    }
                }
                // Builds the four header/trailer blocks from this path's configured lines; true
                // marks headers and false marks trailers. header2 and trailer2 are streamed for
                // byte counting without a null check, so those two lists must not be null.
                List<byte[]> header1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader1.get(outputFilePath), recordLength, recordsOutput, charset, true, null);
                List<byte[]> header2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader2.get(outputFilePath), recordLength, recordsOutput, charset, true, null);
                List<byte[]> trailer1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer1.get(outputFilePath), recordLength, recordsOutput, charset, false, null);
                List<byte[]> trailer2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer2.get(outputFilePath), recordLength, recordsOutput, charset, false, null);
                /* blank line, used to detect and write empty lines */
                byte[] lineArr = new byte[recordLength];
                // Blank line of spaces, compared against header lines and written for blank runs.
                SortUtils.fillArrayWithSpaces(lineArr);
                /* Writing header 1 lines */
                if (header1 != null && header1.size() > 0) {
                    // Resized to the header1 width so that blank header lines compare equal.
                    lineArr = new byte[header1.get(0).length];
                    SortUtils.fillArrayWithSpaces(lineArr);
                    boolean pageBeginWritten = false;
                    for (int i = 0; i < header1.size(); i++) {
                        byte[] header = header1.get(i);
                        boolean ff = false;
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            // The first header1 line opens the report with a '1' page eject. Its
                            // last byte is dropped so the control byte keeps the line length the
                            // same.
                            if (!pageBeginWritten) {
                                outputStream.write('1');
                                ff = true;
                                header = Arrays.copyOf(header, header.length - 1);
                                pageBeginWritten = true;
                            } else if (Arrays.equals(header, lineArr)) {
                                // Runs of blank header1 lines are merged. The loop below counts
                                // consecutive blank lines and moves i past them.
                                int lineCount = 1;
                                while (i + 1 < header1.size() && Arrays.equals(header1.get(i + 1), lineArr)) {
                                    lineCount++;
                                    i++;
                                }
                                // Each pass writes one record: '-' stands for three lines, '0' for
                                // two, and a plain blank line, whose first space acts as the
                                // control byte, stands for one. Five blank lines become a '-'
                                // record followed by a '0' record, while lineIndex advances only
                                // once for the whole run.
                                while (lineCount > 0) {
                                    if (lineCount >= 3) {
                                        outputStream.write('-');
                                        header = Arrays.copyOf(lineArr, lineArr.length - 1);
                                        outputStream.write(header);
                                        /* ASA char counting */
                                        writtenBytes[0] += header.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                                        header = null;
                                        lineCount = lineCount - 3;
                                    } else if (lineCount >= 2) {
                                        outputStream.write('0');
                                        header = Arrays.copyOf(lineArr, lineArr.length - 1);
                                        outputStream.write(header);
                                        /* ASA char counting */
                                        writtenBytes[0] += header.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                                        header = null;
                                        lineCount = lineCount - 2;
                                    } else {
                                        header = lineArr;
                                        outputStream.write(header);
                                        /* ASA char counting */
                                        writtenBytes[0] += header.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                                        header = null;
                                        lineCount = lineCount - 1;
                                    }
                                }
                            }
                        }
                        // A null header means a blank run was already written. Otherwise a later
                        // line gets a ' ' control byte and loses its last byte.
                        if (header != null) {
                            if (!ff && !outfilRemoveCC.get(outputFilePath)) {
                                outputStream.write(' ');
                                header = Arrays.copyOf(header, header.length - 1);
                            }
                            outputStream.write(header);
                        }
                        // Line-sequential report-writer output ends every line with the platform
                        // separator.
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                        /* ASA char counting */
                        if (header != null) {
                            // Counts the line plus its control byte, which adds up to the original
                            // header length.
                            writtenBytes[0] += header.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                        }
                    }
                    // Header1 fills its own page: the counter moves to the next multiple of the
                    // page length. For example, 3 header lines with 60-line pages move lineIndex
                    // to 60. Only separators are written for the padded lines.
                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                    }
                }
                /* Writing header 2 lines */
                int lastHeader2LineIdx = -1;
                // Always true here, because lineIndex is either 0 or was just padded to a page
                // boundary, so the first page always gets header2.
                if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                    byte[] header2Record = new byte[recordLength];
                    // Header2 fields come from the first data record, or from a filled blank
                    // record when there is none.
                    if (dataRecordList != null && dataRecordList.size() > 0) {
                        header2Record = dataRecordList.get(0).getRecord();
                    } else {
                        SortUtils.fillArrayWithSpacesOrNull(header2Record);
                    }
                    // addHeader2 returns the line counter after its lines. lastHeader2LineIdx
                    // records that position so later page-start checks do not print the header
                    // twice there.
                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, header2Record, recordList, true);
                    lastHeader2LineIdx = lineIndex;
                    pageNumber++;
                    /* ASA char counting */
                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                }
                /* writing header3 (if no records are found in the input file) */
                if (dataRecordList.size() == 0) {
                    // Empty input: every section still prints its header3 once, with no record to
                    // take fields from.
                    for (Section outfilSection : outfilSections.get(outputFilePath)) {
                        List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                        lineIndex = addHeader3(outputStream, header3, null, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                        /* ASA char counting */
                        writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                    }
                } else {
                    // With data present, the marker is set to -1, which no counter value equals,
                    // so the page-start checks below are not held back by the opening header.
                    lastHeader2LineIdx = -1;
                }
                /* Writing main part */
                byte[] lastRecord = null;
                DataRecord lastDataRecord = null;
                // Main pass: for each record, page boundaries are handled first, then section
                // breaks for every section, then the record's detail lines.
                for (int recIdx = 0; recIdx < dataRecordList.size(); recIdx++) {
                    DataRecord dataRecord = dataRecordList.get(recIdx);
                    byte[] record = dataRecordList.get(recIdx).getRecord();
                    /* Writing Trailer2 */
                    if (((lineIndex + 1) % outfilLines.get(outputFilePath)) == 0) {
                        // When the next line would be the last of the page, trailer2 goes there;
                        // with 60-line pages this happens at lineIndex 59.
                        lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                        /* ASA char counting */
                        writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                    }
                    /* Writing Header2 */
                    if (((lineIndex - 1) % outfilLines.get(outputFilePath)) == 0 && lineIndex > 1) {
                        // One line past a page boundary, for example lineIndex 61 with 60-line
                        // pages, a new header2 and page head are printed using fields from the
                        // previous record.
                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, lastRecord, recordList, false);
                        pageNumber++;
                        /* ASA char counting */
                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                        lineIndex = addPageHead(outputFile, outputStream, lastRecord, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                    }
                    // lastRecord lags one record behind until this point, which is why the header2
                    // above uses the previous record.
                    lastRecord = record;
                    lastDataRecord = dataRecord;
                    /* detect section begin */
                    /* set once a section change for this record has been separated; reset by each detail line */
                    boolean sectionAlreadySeparated = false;
                    /* set when a page-start control character was written for an unconditional section */
                    boolean sectionControlCharWritten = false;
                    // Sections are checked outermost first. Once an outer break has closed the
                    // inner sections, sectionAlreadySeparated stops the inner sections of the same
                    // record from separating again.
                    for (Section outfilSection : outfilSections.get(outputFilePath)) {
                        List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);
                        // This section's key for the record, compared with the section's stored
                        // key to detect a break.
                        byte[] recordSection = getRecordSection(outfilSection, dataRecord, outputFilePath);
                        new String(recordSection);
                        /* unconditional data section */
                        if (outfilSection.getSection() == null) {
                            // A section with no stored key takes this record's key, adds the
                            // record, and prints header3 at once.
                            outfilSection.section(recordSection).addRecord(record);
                            header3 = SortUtils.getOutfilHeaderTrailer(
                                    outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null
                            );
                            /* Write Header3 for unconditional section without trailer3 */
                            lineIndex = addHeader3(outputStream, header3, record, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                            /* ASA char counting */
                            writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                            if (((lineIndex + 1) % outfilLines.get(outputFilePath)) == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                /* ASA char counting */
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                            }
                            /* separate pages if header didn't introduce it */
                            if (lastHeader2LineIdx != lineIndex && (lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                // A new page starts here only if header2 was not already written
                                // at this line position. The '1' written here is remembered in
                                // sectionControlCharWritten, which the detail-line check consults
                                // before writing its own eject.
                                lastHeader2LineIdx = lineIndex;
                                if (!outfilRemoveCC.get(outputFilePath)) {
                                    outputStream.write('1');
                                    sectionControlCharWritten = true;
                                }
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                pageNumber++;
                                /* ASA char counting */
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                            }
                            // Skips the break comparison for this section and moves on to the next
                            // one.
                            continue;
                        }
                        /* detect next section begins. print section trailer - format already calculated in getOutfilHeaderTrailer */
                        if (!Arrays.equals(outfilSection.getSection(), recordSection)) {
                            /* Writing Trailer2 */
                            if (((lineIndex + 1) % outfilLines.get(outputFilePath)) == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                /* ASA char counting */
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                            }
                            // A break that lands on a page start gets header2 and a page head
                            // before any trailer3 lines.
                            if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                pageNumber++;
                                /* ASA char counting */
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                            }
                            // Closing is done once per record, by the outermost section whose key
                            // changed.
                            if (!sectionAlreadySeparated) {
                                /* by default: close all levels of section before starting new one */
                                if (outfilSection.getSkipLines() == -1) {
                                    // Default skip value (-1): sections close from the innermost
                                    // outward. Each prints trailer3 with its own record count and
                                    // is then reset, until the changed section itself has closed.
                                    Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                    while (it.hasNext()) {
                                        Section endingSection = it.next();
                                        List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(), endingSection.getTrailer3(), recordLength, endingSection.getRecords().size(), charset, false, null);
                                        lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex, isReportWriter, outfilRemoveCC.get(outputFilePath), outfilLines.get(outputFilePath), record);
                                        /* ASA char counting */
                                        writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(n -> n.length).sum();
                                        endingSection.reset();
                                        // If the trailer3 lines fill the page, the page is ended
                                        // with trailer2 and a new one is opened with header2 and a
                                        // page head before the next trailer3.
                                        if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                            /* ASA char counting */
                                            writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                            pageNumber++;
                                            /* ASA char counting */
                                            writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                            lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                        }
                                        // Stops after the changed section, so sections outside it
                                        // stay open.
                                        if (Arrays.equals(endingSection.getSection(), outfilSection.getSection()))
                                            break;
                                    }
                                    /* fast forward to the beginning of the next page */
                                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                        }
                                        lineIndex++;
                                    }
                                    // Always true after the fast-forward, so each default break
                                    // ends the page with trailer2 and opens a new one.
                                    // Line-sequential report writers get an extra separator and
                                    // counter step first.
                                    if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                            lineIndex++;
                                        }
                                        lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                        /* ASA char counting */
                                        writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                        pageNumber++;
                                        /* ASA char counting */
                                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                        lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                    }
                                } else {
                                    // Explicit skip count: sections close the same way, but each
                                    // trailer3 takes its fields from the first record that section
                                    // collected.
                                    Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                                    while (it.hasNext()) {
                                        Section endingSection = it.next();
                                        List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(), endingSection.getTrailer3(), recordLength, endingSection.getRecords().size(), charset, false, null);
                                        // Uses the current record when the section collected
                                        // nothing.
                                        byte[] endingSectionTrailer3Record = record;
                                        if (endingSection.getRecords().size() > 0) {
                                            endingSectionTrailer3Record = (byte[]) endingSection.getRecords().get(0);
                                        }
                                        lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex, isReportWriter, outfilRemoveCC.get(outputFilePath), outfilLines.get(outputFilePath), endingSectionTrailer3Record);
                                        /* ASA char counting */
                                        writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(n -> n.length).sum();
                                        endingSection.reset();
                                        if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                            lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                            /* ASA char counting */
                                            writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                            byte[] newPageFirstRecord;
                                            DataRecord newPageFirstDataRecord;
                                            // A page opened here takes its header fields from the
                                            // next record, which is the first one printed on the
                                            // new page, or from the current record at the end of
                                            // the data.
                                            if (recIdx + 1 < dataRecordList.size()) {
                                                newPageFirstRecord = dataRecordList.get(recIdx + 1).getRecord();
                                                newPageFirstDataRecord = dataRecordList.get(recIdx + 1);
                                            } else {
                                                newPageFirstRecord = record;
                                                newPageFirstDataRecord = dataRecord;
                                            }
                                            lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, newPageFirstRecord, recordList, false);
                                            pageNumber++;
                                            /* ASA char counting */
                                            writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                            lineIndex = addPageHead(outputFile, outputStream, newPageFirstRecord, lineIndex, writtenBytes, outputFilePath, isReportWriter, newPageFirstDataRecord);
                                        }
                                        if (Arrays.equals(endingSection.getSection(), outfilSection.getSection()))
                                            break;
                                    }
                                    // Skipped lines are merged like blank headers. With a skip of
                                    // 4, the first pass writes a '-' record (3 lines), the second
                                    // a ' ' record (1 line), and the last two write nothing, while
                                    // lineIndex still advances by 4. With control bytes off, only
                                    // the counter moves.
                                    int skipLineCount = outfilSection.getSkipLines();
                                    for (int i = 0; i < outfilSection.getSkipLines(); i++) {
                                        if (!outfilRemoveCC.get(outputFilePath) && skipLineCount > 0) {
                                            byte[] line = lineArr;
                                            if (skipLineCount >= 3) {
                                                outputStream.write('-');
                                                line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                skipLineCount = skipLineCount - 3;
                                            } else if (skipLineCount >= 2) {
                                                outputStream.write('0');
                                                line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                skipLineCount = skipLineCount - 2;
                                            } else {
                                                outputStream.write(' ');
                                                line = Arrays.copyOf(lineArr, lineArr.length - 1);
                                                skipLineCount = skipLineCount - 1;
                                            }
                                            outputStream.write(line);
                                            /* ASA char counting */
                                            writtenBytes[0] += lineArr.length;
                                        }
                                        if (isReportWriter && isReportWriterLineSeq) {
                                            outputStream.write(System.lineSeparator().getBytes(charset));
                                        }
                                        lineIndex++;
                                    }
                                }
                                // After the separation, trailer2 and header2 are added if the
                                // counter has reached the last line or the start of a page.
                                if (((lineIndex + 1) % outfilLines.get(outputFilePath)) == 0) {
                                    lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                    /* ASA char counting */
                                    writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                }
                                if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                    lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                    pageNumber++;
                                    /* ASA char counting */
                                    writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                    lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                }
                                // Marked so that the remaining sections of this record do not
                                // close sections again.
                                sectionAlreadySeparated = true;
                            }
                            // The changed section takes the new key, starts over with this record,
                            // and prints its header3.
                            outfilSection.section(recordSection).addRecord(record);
                            header3 = SortUtils.getOutfilHeaderTrailer(
                                    outfilSection.getRecords(), outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null
                            );
                            /* Write Header3 */
                            lineIndex = addHeader3(outputStream, header3, record, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                            /* ASA char counting */
                            writtenBytes[0] += header3.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                            /* Writing Trailer2 */
                            if (((lineIndex + 1) % outfilLines.get(outputFilePath)) == 0) {
                                lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
                                /* ASA char counting */
                                writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length).sum();
                            }
                            /* Writing Header2 */
                            if ((lineIndex % outfilLines.get(outputFilePath)) == 0) {
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, record, recordList, false);
                                pageNumber++;
                                /* ASA char counting */
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                            }
                        } else {
                            // Same key: the record joins the section's group, which trailer3
                            // counts later.
                            outfilSection.addRecord(record);
                        }
                    }
                    /* Writing detail lines */
                    if (!outfilNoDetail.get(outputFilePath)) {
                        // Writes every printed line attached to the record; a record may carry
                        // several.
                        for (byte[] manipulatedRecord : dataRecord.getManipulatedRecordList()) {
                            // Lines of the wrong width are padded with spaces or cut to
                            // recordLength. For example, an 80-byte line in a 133-byte report
                            // becomes the 80 bytes followed by 53 spaces.
                            if (inputRecordLength != recordLength && !(manipulatedRecord.length == recordLength)) {
                                byte[] adjustedRecord = new byte[recordLength];
                                SortUtils.fillArrayWithSpaces(adjustedRecord);
                                System.arraycopy(manipulatedRecord, 0, adjustedRecord, 0, Math.min(inputRecordLength, recordLength)); // Truncate if necessary
                                manipulatedRecord = adjustedRecord;
                            }
                            // With control bytes on, a detail line at a page start may open a new
                            // page, and any other line gets a ' ' single-space byte.
                            if (!outfilRemoveCC.get(outputFilePath)) {
                                if ((lineIndex % outfilLines.get(outputFilePath)) == 0) { // check if a new page started
                                    // A '1' is written unless header2 was already printed at this
                                    // position, or a section just wrote '1' while nothing has been
                                    // counted yet. If the page head then adds lines, the detail
                                    // line needs its own ' ' byte.
                                    if (lastHeader2LineIdx != lineIndex && (!sectionControlCharWritten || writtenBytes[0] > 0)) {
                                        lastHeader2LineIdx = lineIndex;
                                        outputStream.write('1');
                                        int oldLineIndex = lineIndex;
                                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, true, record, recordList, false);
                                        pageNumber++;
                                        /* ASA char counting */
                                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                        lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter, dataRecord);
                                        if (lineIndex != oldLineIndex) {
                                            outputStream.write(' ');
                                        }
                                    }
                                } else {
                                    outputStream.write(' ');
                                }
                                // Dropping the last byte makes room for the control byte, so each
                                // line stays recordLength long.
                                manipulatedRecord = Arrays.copyOf(manipulatedRecord, manipulatedRecord.length - 1);
                            }
                            // lineIndex advances by one for each detail line.
                            outputStream.write(manipulatedRecord);
                            lineIndex++;
                            /* ASA char counting */
                            writtenBytes[0] += manipulatedRecord.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                            sectionAlreadySeparated = false;  // a detail line was written after the last section change
                            if (isReportWriter && isReportWriterLineSeq && recIdx < dataRecordList.size()) {
                                outputStream.write(System.lineSeparator().getBytes(charset));
                            }
                        }
                    }
                }
                /* Writing end Header2 lines */
                if (header2 != null && header2.size() > 0) {
                    // For empty input only, header2 is printed one last time when the counter sits
                    // at a page start, or when the header1 lines end on a page boundary. It is
                    // skipped where header2 was already written.
                    if ((lastHeader2LineIdx != lineIndex)
                            && ((((lineIndex % outfilLines.get(outputFilePath)) == 0)
                            && (recordList.size() == 0))
                            || (header1 != null && header1.size() > 0 && recordList.size() == 0 && (((lineIndex - header1.size()) % outfilLines.get(outputFilePath)) == 0)))) {
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            outputStream.write('1');
                        }
                        lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, true, null, recordList, false);
                        pageNumber++;
                        /* ASA char counting */
                        writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                    }
                }
                /* Print section trailer3 in reverse order */
                Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
                // Closing pass: sections print their trailer3 from the innermost outward.
                while (it.hasNext()) {
                    Section outfilSection = it.next();
                    // Sections without a key are skipped unless the input was empty, in which case
                    // every section prints its trailer.
                    if (outfilSection.getSection() != null || dataRecordList.size() == 0) {
                        /* section key of the last record; an empty key of the section's offset length when there were no records */
                        byte[] recordSection = new byte[outfilSection.getOffset()];
                        // Key of the last record. For empty input, a zero-filled array of the
                        // section's offset length is used instead, and the empty-input test below
                        // makes the choice.
                        if (dataRecordList.size() != 0) {
                            recordSection = getRecordSection(outfilSection, lastDataRecord, outputFilePath);
                        }
                        /* detect last section ends */
                        if (Arrays.equals(outfilSection.getSection(), recordSection) || dataRecordList.size() == 0) {
                            // Trailer3 counts are the number of records the section collected
                            // since its last reset.
                            List<byte[]> trailer3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getTrailer3(), recordLength, outfilSection.getRecords().size(), charset, false, null);
                            lineIndex = addTrailer3(outputStream, trailer3, lineIndex, isReportWriter, outfilRemoveCC.get(outputFilePath), outfilLines.get(outputFilePath), lastRecord);
                            /* ASA char counting */
                            writtenBytes[0] += trailer3.stream().mapToInt(n -> n.length).sum();
                            // On empty input, a trailer that fills the page is followed by header2
                            // and a page head with no record data.
                            if ((lineIndex % outfilLines.get(outputFilePath)) == 0 && dataRecordList.size() == 0) {
                                lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter, false, null, recordList, false);
                                pageNumber++;
                                /* ASA char counting */
                                writtenBytes[0] += header2.stream().mapToInt(n -> n.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1)).sum();
                                lineIndex = addPageHead(outputFile, outputStream, null, lineIndex, writtenBytes, outputFilePath, isReportWriter, null);
                            }
                        }
                    }
                }
                /* Writing Trailer2 and Trailer1 lines */
                if (trailer2 != null && trailer2.size() > 0) {
                    // Moves the counter to the last line of the page so that trailer2 ends it.
                    // Line-sequential report writers write one separator per line.
                    while ((lineIndex + 1) % outfilLines.get(outputFilePath) != 0) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        } else {
                            // Otherwise the blank lines are written in one go. With 60-line pages,
                            // lineIndex 45 and two trailer2 lines, newLineCount is 60 - 45 - 2 + 1
                            // = 14. That is written as four '-' records and one '0' record, and
                            // the counter jumps by 14.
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
                                        newLineCount = newLineCount - 1;
                                    }
                                }
                                // The padding is finished after one batch, so the loop ends here.
                                // When newLineCount is zero or less, nothing is written and the
                                // counter moves one line at a time.
                                break;
                            }
                        }
                        lineIndex++;
                    }
                    // Each trailer2 line gets a ' ' control byte and loses its last byte when
                    // control bytes are on.
                    for (byte[] trailer2Arr : trailer2) {
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            outputStream.write(' ');
                            trailer2Arr = Arrays.copyOf(trailer2Arr, trailer2Arr.length - 1);
                        }
                        outputStream.write(trailer2Arr);
                        lineIndex++;
                        /* ASA char counting */
                        writtenBytes[0] += trailer2Arr.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                    }
                }
                // Trailer1 starts on a fresh page, so the counter is moved to a page boundary
                // first.
                if (trailer1 != null && trailer1.size() > 0) {
                    /* Writing end of page (filling blank lines) */
                    while (lineIndex % outfilLines.get(outputFilePath) != 0) {
                        if (isReportWriter && isReportWriterLineSeq) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                    }
                    /* Writing Trailer1 lines */
                    for (int i = 0; i < trailer1.size(); i++) {
                        // The string form is used for the blank test and for the &PAGE
                        // replacement.
                        byte[] trailer = trailer1.get(i);
                        String trailer1Str = new String(trailer, charset);
                        if (!outfilRemoveCC.get(outputFilePath)) {
                            // The first trailer1 line ejects to a new page unless BLKCCT1 is set
                            // for the path.
                            if (i == 0 && !outfilBLKCCT1.get(outputFilePath)) {
                                outputStream.write('1');
                            } else if (i > 0 && trailer1Str.isBlank()) {
                                int newLines = 1;
                                while (i + 1 < trailer1.size() && new String(trailer1.get(i + 1), charset).isBlank() && i < 3) {
                                    newLines++;
                                    i++;
                                }
                                if (newLines > 0) {
                                    if (newLines >= 3) {
                                        outputStream.write('-');
                                        newLines = newLines - 3;
                                    } else if (newLines >= 2) {
                                        outputStream.write('0');
                                        newLines = newLines - 2;
                                    } else {
                                        outputStream.write(' ');
                                        newLines = newLines - 1;
                                    }
                                }
                            } else {
                                outputStream.write(' ');
                            }
                            // The last byte is dropped to make room for the control byte, as for
                            // the other lines.
                            trailer = Arrays.copyOf(trailer, trailer.length - 1);
                        } else if (isReportWriter && isReportWriterLineSeq && i == 0) {
                            // Without control bytes, a line-sequential report writer starts
                            // trailer1 with a separator.
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        /* substitute the page number for &PAGE */
                        if (trailer1Str.contains("&PAGE")) {
                            // The page number is right-aligned in six characters. For example,
                            // page 7 becomes "     7", one character longer than the keyword, so
                            // the else branch cuts the string back to trailer.length characters.
                            String pageNumberStr = String.valueOf(pageNumber);
                            pageNumberStr = String.format("%1$6s", pageNumberStr);
                            trailer1Str = trailer1Str.replace("&PAGE", pageNumberStr);
                            /* just in case field value is actually smaller than &PAGE keyword */
                            int lengthDiff = "&PAGE".length() - pageNumberStr.length();
                            if (lengthDiff > 0) {
                                trailer1Str = trailer1Str + " ".repeat(lengthDiff);
                            } else {
                                trailer1Str = trailer1Str.substring(0, trailer.length);
                            }
                            trailer = trailer1Str.getBytes(charset);
                        }
                        outputStream.write(trailer);
                        // Separators go between trailer1 lines, not after the last one.
                        if (isReportWriter && isReportWriterLineSeq && (i + 1 < trailer1.size())) {
                            outputStream.write(System.lineSeparator().getBytes(charset));
                        }
                        lineIndex++;
                        /* ASA char counting */
                        writtenBytes[0] += trailer.length + (outfilRemoveCC.get(outputFilePath) ? 0 : 1);
                    }
                }
                // A byte total is stored only for reports that were rewritten.
                outputReportFileWrittenBytes.put(outputFile.getPath(), writtenBytes[0]);
            }
            // Returns recordLength, which may have been replaced by the output LRECL above.
            return recordLength;
        }
        return inputRecordLength;
    }
}
