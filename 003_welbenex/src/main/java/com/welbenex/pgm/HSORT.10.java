/*
 * Copies, filters and reshapes fixed-length record files for a sort step, then rewrites output
 * files in place. Input records are read in fixed-size chunks. SKIPREC and NRECS limits and
 * include conditions decide which records are kept, optional INREC manipulation rebuilds them, and
 * kept records are written in batches: the first write replaces the output and later writes
 * append. OUTREC processing splits an output file into temp chunks, truncates the output, and
 * appends each chunk's manipulated records back in order, after which the file may be resized to
 * the output LRECL or cut to a record range. A separate path copies records that carry a two-byte
 * length prefix. The steps share instance state: recordsOutput, recordLength and the
 * outputRecordLength/updateOutputRecordLength pair are overwritten by whichever step ran last.
 */
package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Holds the run's settings and the result state that the copy, OUTREC and sizing steps read and
 * overwrite.
 */
public class HSORT {
    /**
     * Used to name the DCB-sizing temp file, so it must be set before adjustOutputFileToDCB runs,
     * or jobId.toString() throws a NullPointerException.
     */
    public static Integer jobId;

    /**
     * Supplies the SKIPREC and NRECS limits, which are read on every loop iteration of both copy
     * paths.
     */
    private Options options;

    /**
     * Set to the output LRECL after a DCB-sizing pass, whether or not the pass succeeded.
     */
    private int recordLength;

    /**
     * Record length produced by OUTREC; only meaningful together with updateOutputRecordLength.
     */
    private int outputRecordLength;

    /**
     * Used for every byte/String conversion, including INREC, include conditions and the blank
     * dummy record used to probe OUTREC lengths.
     */
    private Charset charset;

    /**
     * OUTREC output records whose first byte equals this marker are separators: they skip FINDREP
     * and padding and are written as blank lines.
     */
    private byte recSeparator[] = new byte[] { 0x1E };

    /**
     * Each copy or append sets this to the count written by that call alone; DCB sizing sets it to
     * bytes streamed divided by the LRECL.
     */
    private long recordsOutput = 0;

    /**
     * When true, every written record is logged individually, and a total is logged once the write
     * finishes.
     */
    private boolean loggingOn;

    /**
     * Set when OUTREC changed the record length in a way the output LRECL should follow, paired
     * with outputRecordLength.
     */
    private boolean updateOutputRecordLength = false;

    //Report, if format is FBA, must be set to one more than current record length
    //allowing for CC
    private boolean reportRecLenIncreased = false;

    /** Include conditions per OUTFIL output path. */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<String, List<IncludeCondition>>();

    /**
     * Keyed by output path. A missing entry counts as true in the FBA check, so the extra CC
     * column is only allowed for when an entry is explicitly false.
     */
    private Map<String, Boolean> outfilRemoveCC = new HashMap<String, Boolean>();

    // Holds the interim record length of temporary copies
    private Map<String, Integer> fileRecLenMap = new HashMap<>();

    /**
     * List of input files for the run.
     */
    private List<File> inputFiles;

    /**
     * INREC field specs passed to manipulateRecord when INREC is applied.
     */
    private List<String> commonParsedInRecFields;

    /**
     * INREC PARSE specs, passed alongside commonParsedInRecFields.
     */
    private List<String> commonParsedInRecParse;

    /**
     * Indexed by output position (outIdx); entries may be null, which the OUTREC sizing step
     * checks for.
     */
    private List<DCB> outDCBs;

    /**
     * Reads each input in recLen-byte records and keeps those past SKIPREC that pass the
     * conditions, stopping a file once NRECS records are kept. Counters reset per input, while
     * firstBatchWritten spans all inputs, so only the very first write truncates outFile. Kept
     * records are flushed every 1000; e.g. 2500 kept records in one file give a truncating write
     * at 1000, an append at 2000 and a final append of 500. If every input is NUL or /dev/null,
     * outFile is never opened.
     */
    private void copyToOutputWithOperations(List<File> inputFiles, File outFile, int recLen, int outLength, int[] inRecLength, boolean isInclude, List<IncludeCondition> includeConditions, boolean applyInrec) throws IOException {
        SortMessagingService.printToSystemOut("Perform COPY");
        List<byte[]> records = new ArrayList<byte[]>();
        boolean firstBatchWritten = false;
        // NUL and /dev/null stand for no input and are skipped without opening anything.
        for (File input : inputFiles) {
            // need to remove NUL file and avoid /dev/null if no input;
            if (!input.getPath().equalsIgnoreCase("NUL") && !input.getPath().equalsIgnoreCase("/dev/null")) {
                // Protocol prefixes are stripped from the path before the file is opened.
                File inputFile = new File(SortUtils.getFilePathWithRemovedProtocols(input));
            
                // Will be unused if SKIPREC = zero
                int numSkipped = 0;

                // Will be unused if NRECS = zero
                int numWritten = 0;

                try (InputStream inputStream = new BufferedInputStream(
                        new FileInputStream(inputFile))) {
                    // A fresh buffer is zero-filled, so a short final read leaves zero bytes after
                    // the data that was read.
                    byte currentRecord[] = new byte[recLen];
                    // Called once per input file, before that file's first record is read.
                    SortUtils.initSeqNum();

                    // The read happens before the NRECS test, so once the limit is reached one
                    // more record is read and then dropped.
                    while (inputStream.read(currentRecord) != -1
                            && (options.getNrecs() == 0
                                    || numWritten < options.getNrecs())) {
                        // numSkipped counts every record read, kept or not; with SKIPREC 2 the
                        // first two records are dropped even if they meet the conditions.
                        if (numSkipped >= options.getSkiprec()
                                && SortUtils.isConditionApplied(currentRecord,
                                        includeConditions, isInclude, charset)) {
                            numWritten++;
                            if (applyInrec) {
                                // With outLength > 0 the record is cut to outLength, or
                                // zero-padded if outLength exceeds recLen, before INREC sees it.
                                String oldRecord = outLength > 0
                                        ? new String(
                                                Arrays.copyOf(currentRecord,
                                                        outLength),
                                                charset)
                                        : new String(currentRecord, charset);
                                byte[] newRecord = getRecordAfterInrec(oldRecord, inRecLength);
                                records.add(newRecord);
                            } else {
                                // Storing the buffer itself is sound only because a new buffer is
                                // allocated for each read; reusing one array would make every list
                                // entry the same record.
                                records.add(currentRecord);
                            }
                            // numWritten counts kept records in the current file, so a batch is
                            // flushed after every 1000 kept records.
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
                        // Replaces the buffer that may now be held in records, so the next read
                        // cannot overwrite a stored record.
                        currentRecord = new byte[recLen];
                        numSkipped++;
                    }

                    // Runs even when no record was kept, so an input with no matches still creates
                    // or truncates outFile as an empty file.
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
    }

    /**
     * Only a one-element length array triggers INREC manipulation. Any other length, including the
     * empty array from the single-file overload, returns the record's bytes re-encoded through
     * charset.
     */
    private byte[] getRecordAfterInrec(String oldRecord, int[] inRecLength) {
        byte[] newRecord;
        if (inRecLength.length == 1) {
            // Uses the shared INREC field and PARSE specs.
            newRecord = SortUtils.manipulateRecord(oldRecord.getBytes(charset),
                    commonParsedInRecFields, commonParsedInRecParse,
                    inRecLength, charset, false);
        } else {
            newRecord = oldRecord.getBytes(charset);
        }
        return newRecord;
    }

    /**
     * Used when the same file is both input and output. The temp copy is removed in finally even
     * if the copy fails. The empty length array means INREC fields are never applied here, even
     * when applyInrec is true; only the outLength cut and re-encoding happen.
     */
    private void copyToOutputWithOperations(File file, int length, int outLength, boolean isInclude, List<IncludeCondition> includeConditions, boolean applyInrec) throws IOException {
        // The same file is both input and output, with no INREC lengths; the records are read from
        // a temp copy so that writing the output does not cut short what is still to be read.
        File source = Files.createTempFile(Paths.get(getTempDir()), "COPY.", "").toFile();
        try {
            // Copies from the protocol-stripped path into the temp file.
            FileUtils.copyFile(new File(SortUtils.getFilePathWithRemovedProtocols(file)), source);
            copyToOutputWithOperations(Arrays.asList(source), file, length, outLength, new int[] {}, isInclude,
                    includeConditions, applyInrec);
        } finally {
            source.delete();
        }
    }

    /**
     * Applies OUTREC to outputFile in place and returns a temp copy of the file as it was before
     * OUTREC, after any fixed-size conversion. The returned copy is not deleted here, and its path
     * is recorded in fileRecLenMap with the old length. The new length is tracked in
     * newRecordLength[0] and sets outputRecordLength, updateOutputRecordLength and
     * reportRecLenIncreased.
     */
    private File manipulateOutputFileWithOUTRECFields(int outIdx,
            File outputFile, List<String> parsedOutRecFields,
            List<String> parsedOutRecParseFields,
            List<String> parsedOutRecFindRepFields,
            boolean convert, int oldRecordLength, int[] arrayNewRec, Integer lrecl, DCB inDCB) throws IOException {
        // Make a copy of input array
        int[] newRecordLength = Arrays.copyOf(arrayNewRec, arrayNewRec.length);

        SortMessagingService
                .printToSystemOut("Perform OUTREC " + outputFile.getName());
        
        // The protocol is taken from the input DCB in the order SYNC, IBMV, IBMVB, and stays null
        // when none matches or inDCB is null. lrecl is unboxed at 188, so it must not be null on
        // this path.
        if (convert) {
            DCB.Protocol protocol = null;
            DCB outDCB = this.outDCBs.get(outIdx);
            if (inDCB != null) {
                    if (inDCB.hasProtocol(DCB.Protocol.SYNC)) {
	                    protocol = DCB.Protocol.SYNC;
	                } else if (inDCB.hasProtocol(DCB.Protocol.IBMV)) {
	                    protocol = DCB.Protocol.IBMV;
	                } else if (inDCB.hasProtocol(DCB.Protocol.IBMVB)) {
	                    protocol = DCB.Protocol.IBMVB;
	                }
            }

            transformFixedSizeWithRDWToFixedSize(outputFile, protocol,
                    oldRecordLength, lrecl);

            newRecordLength[0] = lrecl;
        }
        
        //We will need to manipulate into a temp file
        //Let's copy the original file into a temp copy
        File copyOutputFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.COPY.", "").toFile();
        FileUtils.copyFile(outputFile, copyOutputFile);

        fileRecLenMap.put(copyOutputFile.getAbsolutePath(), oldRecordLength);
        
        long totalBytes = outputFile.length();
        
        // An empty file with OUTREC fields has no records to rewrite. A blank record of
        // oldRecordLength is run through OUTREC only to learn the resulting length, and the method
        // returns without rewriting the file.
        if (totalBytes == 0 && parsedOutRecFields != null
        		       && parsedOutRecFields.size() > 0) {
        	//There are no records for Outrec to apply...
        	//But it can still effect the Output file LRECL, take reclength, add to it
        	//and see what the resulting Outreck returns.  Used to set lrecl.
        	byte[] dummyRecord = " ".repeat(oldRecordLength)
        	             .getBytes(charset);
        	// Without PARSE specs, the list form of manipulateRecord is used, with a fresh type
        	// map that is not shared with the chunk processing below.
        	if (parsedOutRecParseFields == null || parsedOutRecParseFields.isEmpty()) {
                ArrayList<byte[]> newDummyRecordList = SortUtils.manipulateRecord(dummyRecord,
                        parsedOutRecFields, new HashMap<Integer, SortUtils.OutRecType>(),
                        parsedOutRecParseFields,
                        newRecordLength, charset, lrecl, keepHexValues());
        		//Following code is copied from applyOutrecToFile...
                for (byte[] newRecs : newDummyRecordList) {
                	// Separator records are left out of FINDREP, as in applyOutrecToFile.
                	if (newRecs[0] != recSeparator[0]) {
                	    //Apply any FINDREP fields
                	    SortUtils.findRepRecord(newRecs, parsedOutRecFindRepFields, newRecordLength,
                	        charset);
                	}
                }

                // Only a changed length is reported back via outputRecordLength.
                if (newRecordLength[0] != oldRecordLength) {
                    outputRecordLength = newRecordLength[0];
                    updateOutputRecordLength = true;
                }
        	} else {
        		//PARSE fields: manipulate the single record
                byte[] newDummyRecord = SortUtils.manipulateRecord(dummyRecord,
                        parsedOutRecFields,
                        parsedOutRecParseFields,
                        newRecordLength, charset, false);
                //Apply any FINDREP fields
                newDummyRecord = SortUtils.findRepRecord(newDummyRecord, parsedOutRecFindRepFields, newRecordLength,
                    charset);
                newRecordLength[0] = newDummyRecord.length;
        	}
        	return copyOutputFile;
        } 
        
        Long remainingBytes = totalBytes; 
        // Chunks must fit an int-sized byte array, so the size is capped to the largest whole
        // number of records below Integer.MAX_VALUE. E.g. 80-byte records with 100,000,000 items
        // per file give 8,000,000,000 bytes, which is capped to floorDiv(2147483647, 80) =
        // 26,843,545 records, i.e. 2,147,483,600 bytes.
        Long maxBytesPerFile = Long.valueOf(oldRecordLength) * getmaxItemsPerFile();
        //Keep each chunk within int range
        if (maxBytesPerFile > Integer.MAX_VALUE) {
            long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE, oldRecordLength);
            maxBytesPerFile = Long.valueOf(oldRecordLength) * maxItemsPossible;
        }
        int bytesPerFile = maxBytesPerFile.intValue();
        
        List<File> tempOutrecFileList = new ArrayList<File>();

        int fileIndex = 1;

        try (InputStream inputStream = new FileInputStream(outputFile)) {
            while (remainingBytes > 0) {
                // Chunk files are numbered in the order they are cut from the output file and are
                // processed in list order, which preserves record order.
                File tempOutrecFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.TEMP." + fileIndex++ + ".", "").toFile();
                try (OutputStream outputStream = new FileOutputStream(tempOutrecFile)) {
                    // The last chunk takes only the bytes that remain.
                    int bytesToRead = bytesPerFile < remainingBytes ? bytesPerFile : remainingBytes.intValue(); 
                    byte recordsPerFile[] = new byte[bytesToRead];
                    inputStream.read(recordsPerFile);
                    outputStream.write(recordsPerFile);
                    remainingBytes -= bytesToRead;
                    tempOutrecFileList.add(tempOutrecFile);
                }
            }
        }

        // Opening without append truncates the output to zero bytes, so each chunk's results can
        // then be appended in order.
        new FileOutputStream(outputFile.getAbsolutePath()).close();
        // Shared by all chunks so that state carries over between them
        Map<Integer, SortUtils.OutRecType> outRecTypes = new HashMap<>();
        //Apply OUTREC to each of the chunk temp files
        for (File tempOutputFile : tempOutrecFileList) {
            applyOutrecToFile(tempOutputFile, outputFile, parsedOutRecFields,
                    				outRecTypes, parsedOutRecParseFields,
                    				parsedOutRecFindRepFields, oldRecordLength,
                    				newRecordLength, lrecl);
        }

        //Update lrecl for the output file if there is none present
        if ((getOutLrecl(outputFile) == null)
                && (newRecordLength[0] != oldRecordLength)) {
            outputRecordLength = newRecordLength[0];
            updateOutputRecordLength = true;
        }

        if (oldRecordLength != newRecordLength[0]) {
            // A DCB with record format V keeps records at their OUTREC length instead of resizing
            // them to the output LRECL. Missing DCBs and all other formats resize.
            boolean adjustOutputSize = this.outDCBs.get(outIdx) == null
            || this.outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V;
            adjustOutputFileToDCB(outIdx, outputFile, newRecordLength[0], adjustOutputSize);
            oldRecordLength = newRecordLength[0];
            outputRecordLength = newRecordLength[0];
            // This path sets updateOutputRecordLength only when the system property currentjobtype
            // equals "JCS".
            String currentJobType = System.getProperty("currentjobtype");
            if (currentJobType != null && currentJobType.equals("JCS")) {
                updateOutputRecordLength = true;
            }
        }

        //Check if outputFile = FBA and record length has not changed
        int recLen = oldRecordLength;
        // FBA reports keep a carriage-control column: with the length unchanged and outfilRemoveCC
        // explicitly false, exactly one OUTREC spec containing "<len>:X" or "<len>:1X" (e.g.
        // "133:X" for 133-byte records) marks the report length as increased by one.
        if (oldRecordLength == newRecordLength[0]
                && reportFormatMatches(outputFile, DCB.RecordFormat.FBA)
                && !outfilRemoveCC.getOrDefault(outputFile.getPath(), true)) {
            if (parsedOutRecFields != null
                && parsedOutRecFields.stream()
                            .filter(ps -> ps.contains(recLen+":X") || ps.contains(recLen+":1X")).count() == 1) {
                //A single 1X at the last column: leave room for the CC column
                newRecordLength[0]++;
                // The flag carries the extra CC column to later steps.
                reportRecLenIncreased = true;
            }

        }

        // The pre-OUTREC copy goes to the caller.
        return copyOutputFile;
    }

    //Applies OUTREC fields to each record of tempOutputFile and appends the results to outputFile
    private void applyOutrecToFile(File tempOutputFile, File outputFile,
            List<String> parsedOutRecFields,
            Map<Integer, SortUtils.OutRecType> outRecTypes,
            List<String> parsedOutRecParseFields,
            List<String> parsedOutRecFindRepFields, int oldRecordLength, int[] newRecordLength, Integer lrecl)
            throws FileNotFoundException, IOException {
        // All results for one chunk are held in memory and appended to the output in a single
        // write at the end.
        List<byte[]> recordList = new ArrayList<>();
        //Read from tempOutputFile and write to original outputFile
        try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
            // Read once per chunk rather than once per record.
            boolean keepHexValues = keepHexValues();

            // The buffer is reused for every read, so each record must be copied or rebuilt before
            // the next read.
            byte currentRecord[] = new byte[oldRecordLength];

            while (inputStream.read(currentRecord) != -1) {
                // PARSE specs give exactly one output record per input record; newRecordLength[0]
                // ends up holding the last record's length.
                if (parsedOutRecParseFields != null && !parsedOutRecParseFields.isEmpty()) {
                    byte[] newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields,
                            parsedOutRecParseFields, newRecordLength, charset, false);
                    //Apply any FINDREP fields
                    newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength,
                            charset);
                    newRecordLength[0] = newRecord.length;
                    recordList.add(newRecord);
                } else {
                    // Without PARSE, one input record can yield several output records.
                    // outRecTypes comes from the caller and is shared across chunks.
                    ArrayList<byte[]> newRecordList = SortUtils.manipulateRecord(currentRecord,
                            parsedOutRecFields, outRecTypes,
                            parsedOutRecParseFields, newRecordLength,
                            charset, lrecl, keepHexValues);
                    //Find the longest record
                    int maxLength = 0;
                    // The longest record in this input record's result list sets the width used
                    // for padding.
                    for (byte[] record : newRecordList) {
                        if (record.length > maxLength) {
                            maxLength = record.length;
                        }
                    }

                    //Set to max length, so this value is passed to calling procedure
                    newRecordLength[0] = maxLength;

                    // Records shorter than the longest are blank-padded; e.g. results of 80 and 60
                    // bytes leave the 60-byte one padded with 20 spaces to 80.
                    ListIterator<byte[]> itr = newRecordList.listIterator();
                    //Pad to the longest record and apply any FINDREP fields
                    while (itr.hasNext()) {
                        byte barr[] = itr.next();
                        // Separators are skipped here and are replaced by blank lines below.
                        if (barr[0] != recSeparator[0]) {
                            //Check to see if need to pad the record to max length
                            if (barr.length < maxLength) {
                                byte[] padded = Arrays.copyOf(barr, maxLength);
                                //FIll with blanks
                                for (int i = barr.length; i < maxLength; i++) {
                                    padded[i] = ' ';
                                }
                                barr = padded;
                            }
                            // FINDREP runs after padding, so replacements can match the padding
                            // blanks.
                            byte[] newRecs = SortUtils.findRepRecord(barr, parsedOutRecFindRepFields, newRecordLength,
                                    charset);
                            itr.set(newRecs);
                        }
                    }

                    // blank line
                    byte[] blankLine = new byte[newRecordLength[0]];
                    Arrays.fill(blankLine, (byte) ' ');

                    for (int i = 0; i < newRecordList.size(); i++) {
                        if (newRecordList.get(i)[0] == recSeparator[0]) {
                            //record separators become blank lines
                            recordList.add(blankLine);
                        } else {
                            recordList.add(newRecordList.get(i));
                        }
                    }
                }
            }
        }

        // Appends, because the output was truncated before the first chunk was processed.
        appendToOutputFile(recordList, outputFile);
    }

    /**
     * Reads every record into memory before rewriting the file, instead of streaming through a
     * temp file.
     */
    @Deprecated
    private void adjustOutputFileToDCBOld(int outIdx, File outputFile, int oldRecordLength) throws IOException {
        // Retrieves the output LRECL for this output position.
        int outLrecl = getOutLrecl(outIdx);
        //Nothing to do if no length change or no output LRECL
        if ((oldRecordLength != outLrecl) && (outLrecl != 0)) {
            SortMessagingService
                    .printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");
            List<byte[]> outRecResult = new ArrayList<byte[]>();
            try (InputStream inputStream = new FileInputStream(outputFile)) {
                byte currentRecord[] = new byte[oldRecordLength];
                while (inputStream.read(currentRecord) != -1) {
                    List<List<Byte>> recordList = new ArrayList<List<Byte>>();
                    List<Byte> recordBytes = new ArrayList<Byte>();
                    for (int i = 0; i < currentRecord.length; i++) {
                        recordBytes.add(currentRecord[i]);
                    }

                    recordList.add(recordBytes);
                    for (List<Byte> record : recordList) {
                        // Records longer than the LRECL are truncated and shorter ones are filled
                        // by fillArrayWithSpacesOrNull.
                        byte[] adjustedRecord = new byte[outLrecl];
                        SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
                        int copyLength = Math.min(outLrecl, record.size());
                        System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0,
                                adjustedRecord, 0, copyLength);
                        outRecResult.add(adjustedRecord);
                    }
                    recordLength = outLrecl;
                }
            }

            // Overwrites the output with the resized records.
            copyToOutputFile(outRecResult, outputFile);
            SortMessagingService.printOutrecLength(outLrecl);
        }
    }

    /**
     * Streams records of oldRecordLength into a temp file at outLrecl bytes each, then copies the
     * temp file over the output. E.g. 80-byte records with LRECL 100 gain 20 fill bytes, and
     * 120-byte records lose their last 20. Nothing happens when the lengths match, when the LRECL
     * is 0, or when oldRecordLength is 0 and adjustToOutputSize is false.
     */
    private void adjustOutputFileToDCB(int outIdx, File outputFile, int oldRecordLength, boolean adjustToOutputSize) throws IOException {
        int outLrecl = getOutLrecl(outIdx);
        //Nothing to do if no length change or no output LRECL
        if ((oldRecordLength != outLrecl) && (outLrecl != 0) 
                && ((oldRecordLength != 0) || adjustToOutputSize)) {
            //Records are streamed into a temp file, which is then copied over the output file
            SortMessagingService
                    .printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");
            DecimalFormat formatter = new DecimalFormat("#,###");
            //If not adjusting to the output size, keep the current record length
            if (!adjustToOutputSize) {
                // Without resizing, records are rewritten at their current length.
                outLrecl = oldRecordLength;
            }
            // The temp name depends only on jobId, so each pass of the same job reuses and
            // overwrites one file.
            File tempOutputFile = new File(getTempDir() + File.separator + "JOB" + jobId.toString() + "ToDCBfile");
            InputStream inputStream = null;
            OutputStream tempOutputStream = null;
            long bytesStreamed = 0;
            try   {
                inputStream = new FileInputStream(outputFile);
                tempOutputStream = new FileOutputStream(tempOutputFile, false);
                byte currentRecord[] = new byte[oldRecordLength];
                // The length guard matters because reading into a zero-length buffer returns 0,
                // never -1, so the loop would not end.
                while (oldRecordLength > 0 && (inputStream.read(currentRecord) != -1)) {
                    List<List<Byte>> recordList = new ArrayList<List<Byte>>();
                    List<Byte> recordBytes = new ArrayList<Byte>();
                    for (int i = 0; i < currentRecord.length; i++) {
                        recordBytes.add(currentRecord[i]);
                    }
    
                    recordList.add(recordBytes);
                    for (List<Byte> record : recordList) {
                        // The copy is bounded by the shorter of the two lengths; the remaining
                        // bytes keep the fill.
                        byte[] adjustedRecord = new byte[outLrecl];
                        SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
                        int copyLength = Math.min(outLrecl, record.size());
                        System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0,
                                adjustedRecord, 0, copyLength);
                        tempOutputStream.write(adjustedRecord);
                        bytesStreamed += adjustedRecord.length;
                    }
                }
            }
            catch (Exception e) {
                // On failure both streams are closed, the temp file is deleted and the error is
                // rethrown as IOException; the finally block still runs first.
                SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " + e.getMessage());
                if (inputStream != null) {
                    inputStream.close();
                }
                if (tempOutputStream != null) {
                    tempOutputStream.close();
                }
                tempOutputFile.delete();
                throw new IOException(e.getMessage(), e);
            }
            finally {
                // Runs on success and on failure. E.g. 250,000 bytes streamed at LRECL 100 give
                // 2,500 records.
                recordLength = outLrecl;
                if (outLrecl > 0) {
                    recordsOutput = bytesStreamed / outLrecl;
                }
                else {
                    recordsOutput = 0;
                }
                SortMessagingService
                        .printToSystemOut(
                                "Total of " + formatter.format(recordsOutput)
                                        + " records streamed");
            }
            //Now copy back over to current output file.
            try {
                // Reached only on success, so both streams are open here. The output is deleted
                // and replaced by the temp copy. Errors during the replacement are only printed
                // and are not thrown.
                inputStream.close();
                tempOutputStream.flush();
                tempOutputStream.close();
                outputFile.delete();
                FileUtils.copyFile( tempOutputFile, outputFile);
                tempOutputFile.delete();
            }
            catch (Exception e) {
                SortMessagingService.printToSystemErr(
                        "Exception Error creating file " + outputFile.getName()
                                + "\n" + e.getMessage());
            }

            SortMessagingService.printOutrecLength(outLrecl);
        }
    }

    /**
     * recRange holds start and end as 1-based record numbers, with -1 meaning unset. No range, all
     * -1, or start 1 with the rest -1 leaves the file untouched. E.g. {3, 5, -1} keeps records 3
     * to 5, and {3, -1, -1} keeps record 3 through the last.
     */
    private void adjustOutputFileToRange(int outIdx, File outputFile, int recordLength, int[] recRange) throws IOException {
        SortMessagingService.printToSystemOut("Perform Output Rec Range Adjustment");
        List<byte[]> outRecResult = new ArrayList<byte[]>();
        // The third element only matters here: the two no-range patterns require it to be -1.
        boolean isRanged = true;
        if (recRange == null || 
                (recRange[0] == -1 && recRange[1] == -1 && recRange[2] == -1) ||
                (recRange[0] == 1 && recRange[1] == -1 && recRange[2] == -1)) 
        {
            isRanged = false;
        }

        if (!isRanged) {
            return;
        }

        // The recordLength parameter hides the field of the same name, and reading follows that
        // parameter.
        try (InputStream inputStream = new FileInputStream(outputFile)) {
            byte currentRecord[] = new byte[recordLength];
            int start = 1;
            int end = -1;
            if (recRange != null) {
                if (recRange[0] != -1) { 
                    start = recRange[0];
                }
                if (recRange[1] != -1) {
                    end = recRange[1];
                }
            }

            int recCntr = 0;

            while (inputStream.read(currentRecord) != -1) {
                // recCntr is incremented before the test, so counting starts at 1.
                if (++recCntr >= start && (end == -1 || recCntr <= end)) {
                    // Copied because the read buffer is reused for the next record.
                    outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
                }
            }
        }

        // The kept records are held in memory and then replace the file's contents.
        copyToOutputFile(outRecResult, outputFile);
        SortMessagingService.printOutrecLength(recordLength);
    }

    // Write records to output file, replacing its contents
    private void copyToOutputFile(List<byte[]> result, File output)
            throws IOException {
        // Opening without append replaces any existing content.
        try (OutputStream outputStream = new FileOutputStream(output)) {
            long recordsWritten = 0;
            for (byte[] record : result) {
                outputStream.write(record);
                recordsWritten++;
                if (this.loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(),
                            false);
                }
            }

            outputStream.flush();
            // Holds only this call's count, not a running total.
            this.recordsOutput = recordsWritten;
            // Report number of records to output file
            if (this.loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(),
                        true);
            }
        }
    }

    private void appendToOutputFile(List<byte[]> result, File output) throws IOException {
        // Opens in append mode, so earlier batches stay in the file.
        try (OutputStream outputStream = new FileOutputStream(output, true))   {
            long recordsWritten = 0; 
            for (byte[] record : result) {
                outputStream.write(record);
                recordsWritten++;
                if (this.loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
                }
            }
            
            outputStream.flush();
            // Like copyToOutputFile, this overwrites the count with this batch's size.
            this.recordsOutput = recordsWritten;
            // Report number of records to output file
            if (this.loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
            }
        }
    }

    /**
     * Copies records that each carry a two-byte big-endian length prefix, keeping those past
     * SKIPREC that meet the include conditions and stopping each input once NRECS records are
     * kept. Conditions are looked up by output path and fall back to the entry under the empty
     * key. The output is opened once, so it is truncated once and receives records from all inputs
     * in order.
     */
    private void copyToOutputInRDWFormatWithOperations(List<File> inputs,
            File output) throws IOException {
        // The "SYNC:" prefix is removed from both output and input names before the files are
        // opened.
        String outFileName = SortUtils.removeFileProtocolPartIfExists(output,
                "SYNC:");
        List<IncludeCondition> includeConditions = outfilIncludes
                .getOrDefault(output.getPath(), outfilIncludes.get(""));
        try (OutputStream writer = new BufferedOutputStream(
        		           new FileOutputStream(new File(outFileName)))) {
	        for (File input : inputs) {
	        	String inFileName = SortUtils.removeFileProtocolPartIfExists(
	        			             input, "SYNC:");
	            // Will be unused if SKIPREC = zero
	            int numSkipped = 0;
	
	            // Will be unused if NRECS = zero
	            int numWritten = 0;
	            try (InputStream reader = new BufferedInputStream(
		        		                  new FileInputStream(new File(inFileName)))) {
	            	byte[] inOffset = new byte[2];
	            	// As in the fixed-length copy, the counters reset for each input and the
	            	// prefix is read before the NRECS test.
	            	while (reader.read(inOffset) != -1 && (options.getNrecs() == 0
	                        || numWritten < options.getNrecs())) {
	            		// E.g. prefix bytes 0x01 0x2C give (1 << 8) | 44 = 300 bytes of record
	            		// data.
	            		int recLen = ((inOffset[0] & 0xFF) <<8) |
	            				      (inOffset[1] & 0xFF);
	            		final byte[] record = new byte[recLen];
	            		reader.read(record);
	
	            		// numSkipped counts every record read, so SKIPREC drops the first records
	            		// regardless of the conditions.
	            		if (numSkipped >= options.getSkiprec()
	                            && SortUtils.isConditionApplied(record, includeConditions, true,
	                            		charset)) {
	            			 // The length is written back as high byte then low byte; since it
	            			 // came from 16 bits, the round trip restores the same prefix.
	            			 byte[] outOffset = new byte[2];
	            			 outOffset[1] = (byte)( recLen & 0xFF);
	            			 outOffset[0] = (byte)( (recLen >> 8) & 0xFF);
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
     * Protocol prefixes are stripped first; File.length() returns 0 for a file that does not
     * exist.
     */
    private long getFileSize(File file) {
      File f = new File(SortUtils.getFilePathWithRemovedProtocols(file));
      return f.length();
    }

    /**
     * An empty list sums to 0.
     */
    private long getFilesSummedSize(List<File> files) {
      return files.stream().map(file -> getFileSize(file))
                .reduce(0L, Long::sum);
    }
}
