package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.reports.ControlCharacter;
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
 * Applies OUTFIL report formatting (HEADER1/2/3, TRAILER1/2/3, SECTIONS, LINES, NODETAIL,
 * REMOVECC) to an already sorted temporary output file, keyed by output file path.
 */
public class HSORT {

    private int utilRC = 0;

    private int recordLength;

    private Charset charset;

    private long recordsOutput = 0;

    private boolean hasOutFil = false;

    private boolean isSysinSortCopy = false;

    private Map<String, String> dds;

    private List<String> commonParsedInRecFields;

    private List<List<String>> dividedByOutFilSysIn;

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

    private Map<String, Boolean> outfilBLKCCT1 = new HashMap<>();

    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();

    private Map<String, File> copyOutputFileMap = new HashMap<>();

    private Map<String, Integer> fileRecLenMap = new HashMap<>();

    /**
     * Bytes written per report file, including one control-character byte per line when control
     * characters are kept. Created lazily on the first report that is formatted.
     */
    private Map<String, Long> outputReportFileWrittenBytes = null;

    boolean isReportWriterLineSeq = false;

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
                        lineIndex = addTrailer2(outputStream, trailer2, lineIndex, false, outputFilePath, isReportWriter);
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
                                            endingSectionTrailer3Record = (byte[]) endingSection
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
                            // ANSI spacing byte in column 0. The gap is LINES - lineIndex -
                            // trailerSize + 1. For example, 60 - 50 - 2 + 1 = 9 lines, written as
                            // three '-' lines.
                            int newLineCount = outfilLines.get(outputFilePath) - lineIndex - trailer2.size() + 1;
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
}
