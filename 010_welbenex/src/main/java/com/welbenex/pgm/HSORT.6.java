package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.reports.ControlCharacter;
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

public class HSORT {
    private int utilRC = 0;
    private int recordLength;
    private int initialRecordLength;
    private int outputRecordLength;
    private Map<DCB, Integer> outputRecordLengths;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput = 0L;
    private long recordsSkipped;
    private boolean loggingOn;
    private boolean isOutputPUNCH;
    private boolean updateOutputRecordLength = false;

    private Map<String, String> dds;
    private Map<String, List<String>> outfilOutrec;
    private Map<String, List<String>> outfilHeader2;
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    private Map<String, Integer> outfilLines = new HashMap<>();
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private List<File> inputFiles;
    private static List<File> outputFiles;
    private static Map<File, File> tempOutputFiles = new HashMap<>();

    private List<Boolean> writeToVSAM;
    private List<String> commonParsedOutRecFields;
    private static List<DCB> outDCBs;
    private Utils.Disp disposition;

    boolean isReportWriterLineSeq = false;

    private byte[] getRecordSection(Section outfilSection, DataRecord dataRecord, String outputFilePath) {
        byte[] recordSection = new byte[outfilSection.getOffset()];
        if (this.commonParsedOutRecFields != null && !this.commonParsedOutRecFields.isEmpty() && this.outfilOutrec.get(outputFilePath) == null) {
            byte[] record = dataRecord.getManipulatedRecordList().get(0);
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
        } else {
            byte[] record = dataRecord.getRecord();
            System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
        } 

        return recordSection;
    }

    private List<byte[]> getReportRecordsList(File recordsFile, boolean isfba_vba, boolean isReportWriter, int inputRecordLength, int recordCount) throws FileNotFoundException, IOException {
        List<byte[]> recordList = new ArrayList<byte[]>();
        //if record count does not match the calculated record count, it means there were truncated
        //  records read from the staging file, ie record length of intermediate file > final record length generated
        if (recordCount > 0 && ((recordsFile.length() / inputRecordLength) != recordCount) || (recordsFile.length() % inputRecordLength) != 0) {
            // Falling back to this.recordLength also changes the size of every buffer allocated
            // below, so the chunks read from the file follow the final record length rather than
            // the staged one.
            inputRecordLength = this.recordLength;
        }

        if (isReportWriter) {

            if (isfba_vba || updateOutputRecordLength) {
                //read data as bytes to maintain FBA/VBA format
                try (InputStream inputStream = new BufferedInputStream(new FileInputStream(recordsFile))) {
                    byte[] outputRecord = new byte[inputRecordLength];
                    // Each read fills at most one buffer. A short read at end of file leaves the
                    // tail of that buffer zero-filled, and a fresh array is allocated per record
                    // so the list never shares storage between entries.
                    while (inputStream.read(outputRecord) != -1) {
                        recordList.add(outputRecord);
                        outputRecord = new byte[inputRecordLength];
                    }
                }
            } else {
                //process with charset to pad records that have smaller length than original record length
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(recordsFile),
                        charset))) {
                    String recordStr = reader.readLine();
                    while (recordStr != null) {
                        // Records come from text lines, so each line is laid onto a space-filled
                        // buffer of inputRecordLength. Shorter lines end up blank-padded and
                        // longer ones are cut at inputRecordLength.
                        byte[] outputRecord = new byte[inputRecordLength];
                        SortUtils.fillArrayWithSpaces(outputRecord);
                        // copyLength is measured in characters but used as a byte count on the
                        // encoded string. It only matches when the charset encodes one byte per
                        // character.
                        int copyLength = inputRecordLength < recordStr.length() ? inputRecordLength : recordStr.length();
                        System.arraycopy(recordStr.getBytes(charset), 0, outputRecord, 0, copyLength);
                        recordList.add(outputRecord);
                        recordStr = reader.readLine();
                    }
                }
            }
        } else {
            try (InputStream inputStream = new FileInputStream(recordsFile)) {
                byte[] outputRecord = new byte[inputRecordLength];
                // Unlike the report-writer path, this stream is unbuffered, but it keeps the same
                // fixed-size chunking and the same zero-filled last partial record.
                while (inputStream.read(outputRecord) != -1) {
                    recordList.add(outputRecord);
                    outputRecord = new byte[inputRecordLength];
                }
            }
        }

        return recordList;
    }

    /**
     * Writes HEADER2 lines and returns the line index after them. When record is not null the
     * header list is rebuilt from outfilHeader2 for fileName with that record applied, which
     * replaces the header2 argument.
     */
    private int addHeader2(OutputStream outputStream, List<byte[]> header2, int pageNumber, int lineIndex, boolean removeCC, String fileName, Boolean isReportWriter, boolean initialCCAdded, byte[] record, List<byte[]> recordList, boolean reportStart) throws IOException {
        boolean ccAdded = initialCCAdded;
        boolean seqNewLines = false;
        int oldLineIndex = lineIndex;
        if (record != null) {
            header2 = SortUtils.getOutfilHeaderTrailer(recordList, this.outfilHeader2.get(fileName),
                    recordLength, recordsOutput, charset, true, record);
        }
        for (int i = 0; i < header2.size(); i++) {
            String header2Str = new String(header2.get(i), charset);

            // push header2 to the right. Use &PAGE as base.
            if (header2Str.contains("&PAGE")) {
                String pageNumberStr = String.valueOf(pageNumber);
                // The page number is right-justified in six columns, which is one wider than
                // "&PAGE". Without the later trim, every line containing it would grow by one
                // byte.
                pageNumberStr = String.format("%1$6s", pageNumberStr);

                header2Str = header2Str.replace("&PAGE", pageNumberStr);

                // With a six-character field this difference is -1, so the else branch runs and
                // the string is cut back to the original byte length of the header line.
                int lengthDiff = "&PAGE".length() - pageNumberStr.length();

                if (lengthDiff > 0) {
                    // Adding extra spaces
                    header2Str += (" ".repeat(lengthDiff));
                } else {
                    // Truncating right ending spaces
                    header2Str = header2Str.substring(0,header2.get(i).length);
                }
            }

            byte[] header2Bytes;
            boolean newLinesAdded = false;

            if (!removeCC) {

                if (i > 0) {
                    ccAdded = false;
                }

                // A page starts when lineIndex is a multiple of the OUTFIL LINES value for this
                // file, and it gets control character '1'. outfilLines must hold an entry for
                // fileName, or unboxing throws. initialCCAdded suppresses this when the caller has
                // already written the page break.
                if (lineIndex % outfilLines.get(fileName) == 0 && !initialCCAdded) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                    ccAdded = true;
                } else if (header2Str.isBlank()) {
                    //find number of new lines before next non blank line
                    seqNewLines = reportStart;
                    ccAdded = true;
                    int newLines = 1;
                    while (i + 1 < header2.size()) {
                        String header2NextLine = new String(header2.get(i + 1), charset);
                        if (header2NextLine.isBlank()) {
                            newLines++;
                            i++;
                        } else {
                            break;
                        }
                    }
                    //add CC characters
                    while (newLines > 0) {
                        ccAdded = true;
                        if (newLines >= 3) {
                            printControlChar(outputStream, ControlCharacter.HYPHEN);
                            // The body is shortened by one byte so that the control character plus
                            // the body still fit the original line length.
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 3;
                        } else if (newLines >= 2) {
                            printControlChar(outputStream, ControlCharacter.ZERO);
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines -= 2;
                        } else {
                            printControlChar(outputStream, ControlCharacter.BLANK);
                            byte[] header2Bytes1 = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
                            outputStream.write(header2Bytes1);
                            newLines--;
                        }
                    }
                    newLinesAdded = true;
                } 
                if (!ccAdded) {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                // drop the last byte to make room for the control character
                header2Bytes = Arrays.copyOf(header2Str.getBytes(charset), header2Str.getBytes(charset).length - 1);
            } else {
                header2Bytes = header2Str.getBytes(charset);
            }

            if (!newLinesAdded) {
              outputStream.write(header2Bytes);
            }
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            lineIndex++;
        }

        // The return value counts every header line, including blank ones folded into one control
        // character, plus one extra when blanks occurred at report start. It does not use the
        // lineIndex that was incremented in the loop.
        return oldLineIndex + header2.size() + (seqNewLines ? 1 : 0);
    }

    /**
     * Writes HEADER3 lines with record fields substituted. A line gets '1' when it falls on a page
     * boundary and a blank control character otherwise, and the body is trimmed by one byte in
     * both cases.
     */
    private int addHeader3(OutputStream outputStream, List<byte[]> header3, byte[] record, int lineIndex,
            boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {

        for (byte[] header : header3) {
            byte[] header3Field;

            header3Field = SortUtils.getHeaderTrailerWithRecord(record, header, charset);

            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                } else {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                header3Field = Arrays.copyOf(header3Field, header3Field.length - 1);
            }

            outputStream.write(header3Field);
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }
        return lineIndex;
    }

    private int addTrailer2(OutputStream outputStream, List<byte[]> trailer2, int lineIndex, boolean removeCC, String fileName, Boolean isReportWriter) throws IOException {
        for (int i = 0; i < trailer2.size(); i++) {
            String trailer2Str = new String(trailer2.get(i), charset);

            byte[] trailer2Bytes;
            if (!removeCC) {
                if (lineIndex % outfilLines.get(fileName) == 0) {
                    printControlChar(outputStream, ControlCharacter.ONE);
                } else {
                    printControlChar(outputStream, ControlCharacter.BLANK);
                }

                trailer2Bytes = Arrays.copyOf(trailer2Str.getBytes(charset), trailer2Str.getBytes(charset).length - 1);
            } else {
                trailer2Bytes = trailer2Str.getBytes(charset);
            }

            outputStream.write(trailer2Bytes);

            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }

        return lineIndex;
    }

    /**
     * outfilLines may be null here. In that case non-blank lines never get a page-break control
     * character.
     */
    private int addTrailer3(OutputStream outputStream, List<byte[]> trailer3, int lineIndex, Boolean isReportWriter, Boolean outfilRemoveCC, Integer outfilLines, byte[] record) throws IOException {
        for (int i = 0; i < trailer3.size(); i++) {
            byte[] trailer = trailer3.get(i);

            trailer = SortUtils.getHeaderTrailerWithRecord(record, trailer, charset);

            // Substituting record fields can change a line's length. The result is space-padded or
            // truncated back to the template length so that trailer lines stay fixed-width.
            if (trailer.length != trailer3.get(i).length) {
                byte[] trailerWithRecord = new byte[trailer3.get(i).length];
                SortUtils.fillArrayWithSpaces(trailerWithRecord);
                System.arraycopy(trailer, 0, trailerWithRecord, 0, Math.min(trailer.length, trailer3.get(i).length));
                trailer = trailerWithRecord;
            }

            String trailer3Str = new String(trailer, charset);

            if (trailer3Str.isBlank()) {

                //find number of new lines before next non blank line
                int newLines = 1;
                while (i + 1 < trailer3.size()) {
                    // The look-ahead checks the raw template of the next line, not the version
                    // with the record substituted.
                    String trailer3NextLine = new String(trailer3.get(i + 1), charset);
                    if (trailer3NextLine.isBlank()) {
                        newLines++;
                        i++;
                    } else {
                        break;
                    }
                }
                //add CC characters
                while (newLines > 0) {
                    // Blank runs use '-' for each three lines and a blank control character for
                    // each single line. This path never uses '0', unlike the HEADER2 path.
                    if (newLines >= 3) {
                        printControlChar(outputStream, ControlCharacter.HYPHEN);
                        newLines -= 3;
                    } else {
                        printControlChar(outputStream, ControlCharacter.BLANK);
                        newLines -= 1;
                    }
                    byte[] trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset), trailer3Str.getBytes(charset).length - 1);
                    outputStream.write(trailer3Bytes);
                }
            } else {

                if (!outfilRemoveCC) {
                    // No control character is written for the very first line of output when a
                    // record is present. The body is still trimmed by one byte in that case.
                    if ((lineIndex > 0) || record == null) {
                        if (outfilLines != null && lineIndex % outfilLines == 0)
                            printControlChar(outputStream, ControlCharacter.ONE);
                        else
                            printControlChar(outputStream, ControlCharacter.BLANK);
                    }
                    byte[] trailer3Bytes = Arrays.copyOf(trailer3Str.getBytes(charset), trailer3Str.getBytes(charset).length - 1);
                    outputStream.write(trailer3Bytes);
                } else {
                    outputStream.write(trailer3Str.getBytes(charset));
                }

            }
            if (isReportWriter && isReportWriterLineSeq) {
                outputStream.write(System.lineSeparator().getBytes(charset));
            }
            ++lineIndex;
        }
        return lineIndex;
    }

    /**
     * Writes HEADER3 for each page-head section whose key bytes match this record's section. No
     * control character is written and the bodies are not trimmed. writtenBytes[0] is the caller's
     * running byte total.
     */
    private int addPageHead(File outputFile, OutputStream outputStream, byte[] record, int lineIndex,
            long[] writtenBytes, String fileName, Boolean isReportWriter, DataRecord dataRecord) throws IOException {
        if (record != null) {
            for (Section outfilSection : outfilSections.get(fileName)) {
                if (outfilSection.getPageHead() && outfilSection.getHeader3() != null) {

                    List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
                            outfilSection.getHeader3(), recordLength, recordsOutput, charset, true, null);

                    if (outfilSection.getSection() != null && header3 != null && header3.size() > 0) {
                        // The section key is taken from the manipulated record only when common
                        // OUTREC fields exist and this file has no OUTFIL OUTREC of its own.
                        // Otherwise it comes from the raw record.
                        byte[] recordSection = getRecordSection(outfilSection, dataRecord, fileName);

                        if (Arrays.equals(outfilSection.getSection(), recordSection)) {
                            for (byte[] header3Arr : header3) {
                                byte[] header3Field = SortUtils.getHeaderTrailerWithRecord(record, header3Arr, charset);

                                outputStream.write(header3Field);
                                if (isReportWriter && isReportWriterLineSeq) {
                                    outputStream.write(System.lineSeparator().getBytes(charset));
                                }
                                ++lineIndex;

                                writtenBytes[0] += header3Field.length;
                            }
                        }
                    }
                }
            }
        }
        return lineIndex;
    }

    private boolean isLineSeqReport(File outputFile) {
        if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
            if (isReportWriter(outputFile, recordLength)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This is a lookup with a side effect: for a line-sequential DCB with no LRECL, and when the
     * output length is not being updated, it overwrites this.recordLength with inputRecordLength.
     */
    private boolean isReportWriter(File outputFile, Integer inputRecordLength) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getOrientation() != null) {
                	boolean isLineSequential = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);
                	if (isLineSequential && inputRecordLength != null && inputRecordLength > 0 && (outDCB.getLrecl() == null || outDCB.getLrecl() == 0) && !this.updateOutputRecordLength) {
                		this.recordLength = inputRecordLength;
                	}
                    // Only the first DCB whose dataset name matches counts. When no DCB matches,
                    // the decision falls back to the file name pattern.
                    return isLineSequential || outDCB.getRecordFormat().equals(DCB.RecordFormat.FBA) || outDCB.getRecordFormat().equals(DCB.RecordFormat.VBA) || outDCB.getRecordFormat().equals(DCB.RecordFormat.FA);
                }
            }
        }       
        
        // The unescaped dots match any character, so a name like "xSORTOUTxtxt" also matches.
        return outputFile.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\w{1,2}.txt))$");
    }

    private void printControlChar(OutputStream outputStream, ControlCharacter character) throws IOException {
        // In line-sequential mode only '-' and '1' produce output, as a line separator and a form
        // feed. All other control characters write nothing.
        if (!isReportWriterLineSeq) {
            outputStream.write(character.character);
        } else {
            switch (character) {
                case HYPHEN:
                    outputStream.write(System.lineSeparator().getBytes(charset));
                    break;
                case ONE:
                    outputStream.write('\f');
                    break;
            }
        }
    }


    /**
     * Sets the isReportWriterLineSeq field rather than returning a value. It is set only when a
     * SORTOUT file's sortout.dest list includes one of the named destinations, or for SORTOFxx
     * files, or by the first DCB whose name matches. Otherwise the previous value is kept.
     */
    private void isReportWriterLineSeq(File outputFile) {
        if (outputFile.getName().matches(".*(.SORTOUT.txt)")
                 && System.getProperty("sortout.dest") != null) {
        	 String[] destinations = System.getProperty("sortout.dest").split(",");
             if (destinations != null) {
            	 for (String dest : destinations) {
            		 if (dest.equals("PCENTER") || dest.equals("LOCAL") || dest.equals("CMOD")) {
            			 isReportWriterLineSeq = true;
                         return;
            		 }
            	 }
             }
        } else if (outputFile.getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
            isReportWriterLineSeq = true;
            return;
        }

        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null) {
                	if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName()) && outDCB.getOrientation() != null) {
                		isReportWriterLineSeq = outDCB.getOrientation().equals(DCB.Orientation.LINESEQUENTIAL);                      
                        return;
                    }                    
                }                 
            }
        }
    }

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
    private boolean isReportFormatFBA(int outIdx) {
    	if (outDCBs != null) {
        	if (outDCBs.size() > outIdx && outDCBs.get(outIdx).getRecordFormat() == DCB.RecordFormat.FBA) {
            	return true;
            }
        }
        return false;
    }

    public HSORT writeToVSAMOnCondition() {
        try {
            long recordsReadBytes = getFilesSummedSize(this.inputFiles);
            // The number of records read is derived from the file sizes. For example, 8000 bytes
            // with an initial length of 80 gives 100 records. When the length is zero, the byte
            // count itself is used.
            recordsRead = initialRecordLength > 0 ? recordsReadBytes / initialRecordLength : recordsReadBytes;


            if (!isOutputPUNCH) {
                // The batch size defaults to 1 when the property is absent. A value that is not
                // numeric throws NumberFormatException, which this catch block does not handle.
                int batchSize = Optional.ofNullable(System.getProperty("sql.file.useBatchInsert.batchSize"))
                        .map(Integer::parseInt).orElse(1);
                SortUtils.writeOutputToVSAMFileOnCondition(outputFiles, outputRecordLength, outDCBs, writeToVSAM, disposition, recordsRead, recordsSkipped, charset, batchSize, loggingOn);
            }
        } catch (IOException | SQLException e) {
            Utils.log(false, "HCI250E", new Object[]{e.getMessage()});
            utilRC = 16;
            HSORT.exit(utilRC);
        }
        return this;
    }

    public int writeRecordLengthToDCB() {
    	if (!isOutputPUNCH) {
      		outDCBs.forEach(dcb -> {
      			// A length recorded for this specific DCB takes precedence over the common
      			// outputRecordLength.
      			int recordLen = outputRecordLengths.getOrDefault(dcb, outputRecordLength);
      			SortUtils.writeRecordLengthToDCB(dcb, recordLen, updateOutputRecordLength, HSORT.this.dds);
      		});
    	}
        
        return utilRC;
    }

    /**
     * This is a reverse lookup of the temporary-to-actual map. It returns null when the file is
     * not a registered temporary output.
     */
    private File getActualOutputFile(File tempOutputFile) {
        return tempOutputFiles.entrySet().stream()
                .filter(e -> e.getValue().equals(tempOutputFile))
                .map(Map.Entry::getKey)
                .findFirst().orElse(null);
    }
    
    private int getOutLrecl(int outIdx) {
    	int lrecl = 0;
    	if (outDCBs != null && outDCBs.size() > outIdx) {
    		if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getLrecl() != null) {
    			lrecl = outDCBs.get(outIdx).getLrecl();
    		} else if (outputFiles.get(outIdx).getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
    			return recordLength;
    		}
    	}
    	return lrecl;    
    }

    private Integer getOutLrecl(File outputFile) {
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null && outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                    return outDCB.getLrecl();
                }
            }
        }
        return null;
    }
    
    /**
     * Despite the name, this returns the first positive LRECL among the output DCBs, or -1 when
     * there is none.
     */
    private int isOutLreclSet() {
    	if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null ) {
                	if (outDCB.getLrecl() != null) {
                		if (outDCB.getLrecl() > 0) {
                			return outDCB.getLrecl();
                		}                		
                	}                   
                }
            }
        }
    	return -1;
    }

    private boolean isGDG(int outIdx) {
        if (outDCBs != null && outIdx < outDCBs.size()) {
            DCB outDCB = outDCBs.get(outIdx);
            return outDCB != null && DCB.Organization.GDG.equals(outDCB.getOrganization());
    	}
    	return false;
    }

    private static void loadAndParseSystemEnv(String filePath) {
        try {
            // Every line must be in the form name=value, optionally prefixed with -D. A line
            // without '=' makes argument[1] throw, which ends the run with return code 16.
            List<String> systemArguments = Files.readAllLines(Path.of(filePath)).stream()
                    .map(s -> s.replaceFirst("-D", "")).collect(Collectors.toList());
            for (String arg : systemArguments) {
                // split on the first '=' only, so values may contain '='
                String[] argument = arg.split("=", 2);
                System.setProperty(argument[0], argument[1]);
            }
        } catch (Exception e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Failed to open passed system enviroment file " +
                    filePath + " due to" + e.getMessage()});
            HSORT.exit(utilRC);
        }
    }

    private static String systemArgumentsFileName = "SYSTEMENVARGS";

}
