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

public class HSORT {

	public static Integer jobId;

	private int recordLength;
	private int outputRecordLength;
	private Charset charset;
	private byte[] recSeparator = {30}; //Record Separator
	private  long recordsOutput = 0;

	private boolean loggingOn;

	private boolean updateOutputRecordLength = false;
	private boolean reportRecLenIncreased = false;

	// Outfile specific includes/omits listed here
	private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
	private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
	private Map<String, Integer> fileRecLenMap = new HashMap<>();

	private static List<DCB> outDCBs;

	private static Options options;

	private File manipulateOutputFileWithOUTRECFields(
			int outIdx,
			File tempOutputFile,
			List<String> parsedOutRecFields,
			List<String> parsedOutRecParseFields,
			List<String> parsedOutRecFindRepFields,
			boolean convert,
			int oldRecordLength,
			int[] arrayNewRec,
			Integer lrecl,
			DCB inDCB
	) throws IOException {

		File outputFile = getActualOutputFile(tempOutputFile);

		// Work on a copy so the caller's array is not changed by record manipulation.
		int[] newRecordLength = Arrays.copyOf(arrayNewRec, arrayNewRec.length);

		SortMessagingService.printToSystemOut("Perform OUTREC " + tempOutputFile.getName());

		DCB.Protocol inputProtocol = null;
		if (inDCB != null) {
			if (inDCB.hasProtocol(DCB.Protocol.SYNC)) {
				inputProtocol=DCB.Protocol.SYNC;
			} else if (inDCB.hasProtocol(DCB.Protocol.IBMV)) {
				inputProtocol=DCB.Protocol.IBMV;
			} else if (inDCB.hasProtocol(DCB.Protocol.IBMVB)){
				inputProtocol=DCB.Protocol.IBMVB;
			}
		}
		// After conversion the records are fixed at lrecl, so the new length starts from lrecl.
		if (convert) {
			transformFixedSizeWithRDWToFixedSize(tempOutputFile, inputProtocol, oldRecordLength, lrecl);
			newRecordLength[0] = lrecl;
		}

		DCB.Protocol outputProtocol = null;
		DCB outDCB = outDCBs.get(outIdx);
		if (outDCB != null) {
			if (outDCB.hasProtocol(DCB.Protocol.SYNC)) {
				outputProtocol=DCB.Protocol.SYNC;
			} else if (outDCB.hasProtocol(DCB.Protocol.IBMV)) {
				outputProtocol=DCB.Protocol.IBMV;
				
			} else if (outDCB.hasProtocol(DCB.Protocol.IBMVB)){
				outputProtocol=DCB.Protocol.IBMVB;
			}

		}

		boolean isVariableLength = false;
		// Records keep variable length only when both input and output are IBMV or IBMVB and no
		// conversion was done.
		if (!convert && inputProtocol != null && (inputProtocol == DCB.Protocol.IBMV || inputProtocol == DCB.Protocol.IBMVB)
				&& outputProtocol != null && (outputProtocol == DCB.Protocol.IBMV || outputProtocol == DCB.Protocol.IBMVB)) {
			isVariableLength=true;
		}

		// The untouched input is kept as a copy and returned; its record length is remembered
		// under its absolute path.
		File copyOutputFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.COPY.", "").toFile();
		FileUtils.copyFile(tempOutputFile, copyOutputFile);
		fileRecLenMap.put(copyOutputFile.getAbsolutePath(), oldRecordLength);

		long totalBytes = tempOutputFile.length();

		// Case for when file is empty
		if (totalBytes == 0 && parsedOutRecFields != null && parsedOutRecFields.size() > 0) {
			// Make a fake dummy record to get new record length
			byte[] dummyRecord = " ".repeat(oldRecordLength).getBytes(charset);
			if (parsedOutRecParseFields == null || parsedOutRecParseFields.isEmpty()) {
				ArrayList<byte[]> newDummyRecordList = SortUtils.manipulateRecord(dummyRecord, parsedOutRecFields, new HashMap<>(), parsedOutRecParseFields, newRecordLength , charset, lrecl, keepHexValues(), isVariableLength );
				for (byte[] newRecs : newDummyRecordList) {
					// check for separator record
					if (newRecs[0] != recSeparator[0]) {
						SortUtils.findRepRecord(newRecs, parsedOutRecFindRepFields, newRecordLength, charset);
					}
				}
				if (newRecordLength[0] != oldRecordLength) {
					outputRecordLength = newRecordLength[0];
					updateOutputRecordLength = true;
				}
			} else {
				byte[] newDummyRecord =  SortUtils.manipulateRecord(dummyRecord, parsedOutRecFields, parsedOutRecParseFields, newRecordLength, charset, false, false);
				newDummyRecord = SortUtils.findRepRecord(newDummyRecord, parsedOutRecFindRepFields, newRecordLength, charset);
				newRecordLength[0] = newDummyRecord.length;
			}
			return copyOutputFile;
		}

		Long remainingBytes = totalBytes;
		// Chunk size is a whole number of records so no record straddles two temp files, capped so
		// it fits an int; e.g. oldRecordLength 80 gives at most 26,843,545 records, 2,147,483,600
		// bytes per chunk.
		Long maxBytesPerFile =  ((long)oldRecordLength * getmaxItemsPerFile());
		if (maxBytesPerFile > Integer.MAX_VALUE) {
			long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE, oldRecordLength);
			maxBytesPerFile =  oldRecordLength * maxItemsPossible;
		}
		// Safe narrowing: maxBytesPerFile is at most Integer.MAX_VALUE after the cap above.
		int bytesPerFile = maxBytesPerFile.intValue();
		List<File> tempOutrecFileList = new ArrayList<>();

		int fileIndex = 1;

		try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
			while (remainingBytes > 0) {
				File tempOutrecFile = Files.createTempFile(Paths.get(getTempDir()), "OUTREC.TEMP." + (fileIndex++) + ".", "").toFile();
				try (OutputStream outputStream = new FileOutputStream(tempOutrecFile)) {

					// The last chunk takes only the bytes left, which is smaller than
					// bytesPerFile.
					int bytesToRead = bytesPerFile < remainingBytes ? bytesPerFile : remainingBytes.intValue();

					int chunkSize = 100 * 1024 * 1024; // 100 MB
					byte[] chunk = new byte[chunkSize];

					int totalChunkRead = 0;
					while (totalChunkRead < bytesToRead) {
						int remainingChunk = bytesToRead - totalChunkRead;
						int bytesToReadNow = Math.min(chunkSize, remainingChunk);
						int bytesRead = inputStream.read(chunk, 0, bytesToReadNow);

						// A short file ends the copy early; remainingBytes is still reduced by
						// bytesToRead, so the outer loop always terminates.
						if (bytesRead == -1) {
							break; // End of file reached
						}

						outputStream.write(chunk, 0, bytesRead);
						totalChunkRead += bytesRead;
					}

					// Decrements by the planned amount, not by bytes actually read.
					remainingBytes = remainingBytes - bytesToRead;

					tempOutrecFileList.add(tempOutrecFile);
				}
			}
		}

		// empty out contents of tempOutputFile; the transformed records
		// are appended to it below.
		new FileOutputStream(tempOutputFile.getAbsolutePath()).close();
		
		Map<Integer, SortUtils.OutRecType> outRecTypes = new HashMap<>();
		// All chunks share outRecTypes and newRecordLength, so state found in one chunk carries
		// into the next, and each chunk is appended in order to the emptied tempOutputFile.
		for (File tempOutrecFile : tempOutrecFileList) {
			applyOutrecToFile(tempOutrecFile, tempOutputFile, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, parsedOutRecFindRepFields, oldRecordLength, newRecordLength, lrecl, isVariableLength);
		}

		// With no explicit output LRECL, the length produced by OUTREC becomes the output record
		// length.
		Integer outLrecl = getOutLrecl(outputFile);
		if (outLrecl == null && newRecordLength[0] != oldRecordLength) {
			outputRecordLength = newRecordLength[0];
			updateOutputRecordLength = true;
		}

		boolean applyDCBLrecl = false;

		// A fixed-format output DCB whose LRECL differs from the produced length forces a resize
		// even if the length did not change.
		if (outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V && outLrecl != null && outLrecl != newRecordLength[0]) {
			applyDCBLrecl = true;
		}

		if (applyDCBLrecl || oldRecordLength != newRecordLength[0]) {

			// Only resize records to the DCB lrecl when the output is not variable-length
			boolean adjustOutputSize = ((outDCBs.get(outIdx) == null || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V));

			adjustOutputFileToDCB(outIdx, tempOutputFile, newRecordLength[0], adjustOutputSize);
			oldRecordLength = newRecordLength[0];
			outputRecordLength = newRecordLength[0];

			String currentJobType = System.getProperty("currentjobtype");

			if ( (currentJobType != null && currentJobType.equals("JCS"))){
				updateOutputRecordLength = true;
			}
		}

		// For FBA reports that keep the carriage-control byte: if the record length is unchanged
		// and exactly one OUTREC field places an X at recLen, grow the record length by one.
		int recLen = oldRecordLength;
		// The count must be exactly one; zero or several matching fields leave the length alone. A
		// missing entry in outfilRemoveCC counts as removing the carriage-control byte.
		if (oldRecordLength == newRecordLength[0] &&
				reportFormatMatches(outputFile, DCB.RecordFormat.FBA) &&
				!outfilRemoveCC.getOrDefault(outputFile.getPath(), true) && 
				parsedOutRecFields != null && parsedOutRecFields.stream().filter(o -> o.contains(recLen + ":X" ) || o.contains(recLen + ":1X")).count() == 1) {
			newRecordLength[0]++;
			reportRecLenIncreased = true;

		}

		return copyOutputFile;
	}

	/**
	 * Reads fixed records of oldRecordLength, applies OUTREC, FINDREP and padding, then appends
	 * the result to outputFile. newRecordLength[0] is updated to the last record's length.
	 */
	private void applyOutrecToFile(
			File tempOutputFile,
			File outputFile,
			List<String> parsedOutRecFields,
			Map<Integer,SortUtils.OutRecType> outRecTypes,
			List<String> parsedOutRecParseFields,
			List<String> parsedOutRecFindRepFields,
			int oldRecordLength,
			int[] newRecordLength,
			Integer lrecl,
			boolean isVariableLength
		) throws FileNotFoundException, IOException {

		List<byte[]> recordList = new ArrayList<>();

		try (InputStream inputStream = new FileInputStream(tempOutputFile)) {
			boolean keepHexValues = keepHexValues();

			byte[] currentRecord = new byte[oldRecordLength];

			// A trailing partial record is still processed, with stale bytes from the previous
			// record after the short read.
			while (inputStream.read(currentRecord) != -1) {
				if (parsedOutRecParseFields == null || parsedOutRecParseFields.isEmpty()) {
					ArrayList<byte[]> newRecordList = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, outRecTypes, parsedOutRecParseFields, newRecordLength , charset, lrecl, keepHexValues, isVariableLength );

					int maxLength = 0;
					for (byte[] record : newRecordList) {
						if (record.length > maxLength) {
							maxLength = record.length;
						}
					}
					// All records produced from one input record are padded to the longest so the
					// output stays fixed width.
					newRecordLength[0] = maxLength;

					ListIterator<byte[]> itr = newRecordList.listIterator();
					while (itr.hasNext()) {
						byte[] barr = itr.next();
						if (barr[0] != recSeparator[0]) {
							if (barr.length < maxLength) {
								byte[] padded = Arrays.copyOf(barr, maxLength);
								for (int i = barr.length; i < maxLength; i++) {
									padded[i] = (byte)0x20;
								}
								barr = padded;
							}
							byte[] newRecs = SortUtils.findRepRecord(barr, parsedOutRecFindRepFields, newRecordLength, charset);
							itr.set(newRecs);
						}
					}

					// Separator records are written as a line of spaces at the new record length.
					byte[] blankLine = new byte[newRecordLength[0]];
					Arrays.fill(blankLine, (byte) 0x20);
					for (int i = 0; i < newRecordList.size(); i++) {
						if (newRecordList.get(i)[0] == recSeparator[0] ) {
							recordList.add(blankLine);
						} else {
							recordList.add(newRecordList.get(i));
						}
					}
				} else {
					byte[] newRecord = SortUtils.manipulateRecord(currentRecord, parsedOutRecFields, parsedOutRecParseFields, newRecordLength, charset, false, false);
					newRecord = SortUtils.findRepRecord(newRecord, parsedOutRecFindRepFields, newRecordLength, charset);
					newRecordLength[0] = newRecord.length;
					recordList.add(newRecord);
				}
			}
		}

		appendToOutputFile(recordList, outputFile);
	}


	@Deprecated
	private void adjustOutputFileToDCBOld(int outIdx, File outputFile, int oldRecordLength) throws IOException {
		int outLrecl = getOutLrecl(outIdx);

		if (oldRecordLength == outLrecl || outLrecl == 0) {
			return;
		}

		SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

		List<byte[]> outRecResult = new ArrayList<>();

		try (InputStream inputStream = new FileInputStream(outputFile)) {
			byte[] currentRecord = new byte[oldRecordLength];

			while (inputStream.read(currentRecord) != -1) {

				List<List<Byte>> recordList = new ArrayList<>();
				List<Byte> recordBytes = new ArrayList<>();
				for (int i=0;i<currentRecord.length;i++) {
					recordBytes.add(Byte.valueOf(currentRecord[i]));
				}
				recordList.add(recordBytes);

				for (List<Byte> record : recordList) {
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
					int copyLength = Math.min(outLrecl, record.size());

					System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);
					outRecResult.add(adjustedRecord);
				}

				recordLength = outLrecl;
			}
		}

		copyToOutputFile(outRecResult, outputFile);

		SortMessagingService.printOutrecLength(outLrecl);

	}

	/**
	 * Rewrites outputFile so each record is outLrecl long, padding or truncating; does nothing
	 * when lengths already match or no LRECL is set.
	 */
	private void adjustOutputFileToDCB(int outIdx, File outputFile, int oldRecordLength, boolean  adjustToOutputSize) throws IOException {

		int outLrecl = getOutLrecl(outIdx);

		if (oldRecordLength == outLrecl || outLrecl == 0 || (oldRecordLength == 0 && !adjustToOutputSize)) {
			return;
		}

		SortMessagingService.printToSystemOut("Perform Output DCB sizing and Rec Range Adjustment");

		DecimalFormat formatter = new DecimalFormat("#,###");
		
		if (!adjustToOutputSize) {
			// Without resizing, records are rewritten at their own length.
			outLrecl = oldRecordLength;
		}

		// The scratch file name depends only on jobId, so two calls for one job at the same time
		// would share it.
		File tempOutputFile = new File(getTempDir()+ File.separator + "JOB" + jobId.toString() +"ToDCBfile");

		InputStream inputStream = null;
		OutputStream tempOutputStream = null;

		long bytesStreamed = 0;

		try {

			inputStream = new FileInputStream(outputFile);
			tempOutputStream = new FileOutputStream(tempOutputFile, false);

			byte[] currentRecord = new byte[oldRecordLength];

			// A zero record length would make read return 0 forever, so it is guarded here.
			while (oldRecordLength > 0 && inputStream.read(currentRecord) != -1) {

				List<List<Byte>> recordList = new ArrayList<>();
				List<Byte> recordBytes = new ArrayList<>();
				for (int i=0;i<currentRecord.length;i++) {
					recordBytes.add(Byte.valueOf(currentRecord[i]));
				}
				recordList.add(recordBytes);

				for (List<Byte> record : recordList) {
					// NOTE: outLrecl equals oldRecordLength here if we're not adjusting contents
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
					int copyLength = Math.min(outLrecl, record.size());
					System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);				
					tempOutputStream.write(adjustedRecord);
					bytesStreamed += adjustedRecord.length;
				}

			}
		} catch (Exception e) {
			SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " +e.getMessage());
		}
		finally {
			// Runs even after a failure, so recordsOutput reflects only the bytes streamed before
			// it.
			recordLength = outLrecl;
			if (outLrecl > 0) { 
				recordsOutput = bytesStreamed / outLrecl;
			} else {
				recordsOutput = 0;
			}
			
			SortMessagingService.printToSystemOut("Total of " + formatter.format(recordsOutput) + 
					" records streamed");
		}

		try {
			inputStream.close();
			tempOutputStream.flush();
			tempOutputStream.close();
			
			// The original is replaced by the scratch copy only after both streams are closed.
			outputFile.delete();
			
			FileUtils.copyFile(tempOutputFile, outputFile);
			tempOutputFile.delete();

		}catch(Exception e) {
			SortMessagingService.printToSystemErr("Exception Error creating file "+outputFile.getName()+"\n"
					+e.getMessage());
		}

		SortMessagingService.printOutrecLength(outLrecl);

	}

	private void adjustOutputFileToRange(int outIdx, File outputFile, int recordLength, int[] recRange) throws IOException {

		SortMessagingService.printToSystemOut("Perform Output Rec Range Adjustment");
		List<byte[]> outRecResult = new ArrayList<>();

		boolean isRanged = true;

		// if recRange not set or it defaults to unranged, set flag appropriately
		if (recRange == null || (recRange[0] == -1 && recRange[1] == -1 && recRange[2] == -1) || (recRange[0] == 1 && recRange[1] == -1 && recRange[2] == -1)) {
			isRanged = false;
		}

		// if rec range not applicable, return
		if(!isRanged) { 
			return;
		}

		try (InputStream inputStream = new FileInputStream(outputFile)) {
			byte[] currentRecord = new byte[recordLength];

			//Default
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
				recCntr++;
				// Record numbers are 1-based and the end is inclusive; -1 means no end.
				if (recCntr >= start && (end == -1 || recCntr <= end )) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}

		copyToOutputFile(outRecResult, outputFile);

		SortMessagingService.printOutrecLength(recordLength);

	}

	private void copyToOutputFile(List<byte[]> result, File output) throws IOException {

		try (OutputStream outputStream = new FileOutputStream(output)) {
			long recordsWritten = 0;
			for (byte[] record : result) {
				outputStream.write(record);
				recordsWritten++;
				if (loggingOn) {
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
				}
			}
			outputStream.flush();

			// Counts only this write; earlier totals are replaced.
			recordsOutput = recordsWritten;

			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}

		}
	}

	private void appendToOutputFile(List<byte[]> result, File output) throws IOException {
		try (OutputStream outputStream = new FileOutputStream(output, true)) {
			long recordsWritten = 0;
			for (byte[] record : result) {
				outputStream.write(record);
				recordsWritten++;
				if (loggingOn) {
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
				}
			}
			outputStream.flush();
			// Counts only the records appended by this call, not the whole file.
			recordsOutput = recordsWritten;

			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}
		}
	}

	/**
	 * Copies RDW records, with a 2-byte big-endian length before each body, from every input into
	 * one output, applying SKIPREC, NRECS and the output's INCLUDE conditions. Conditions fall
	 * back to the entry under the empty key.
	 */
	private void copyToOutputInRDWFormatWithOperations(List<File> inputs, File output) throws IOException {

		String outFileName = SortUtils.removeFileProtocolPartIfExists(output, "SYNC:");
		List<IncludeCondition> includeConditions = outfilIncludes.getOrDefault(output.getPath(), outfilIncludes.get(""));

		try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(new File(outFileName)))) {
			for (File input : inputs) {
				String inFileName = SortUtils.removeFileProtocolPartIfExists(input, "SYNC:");
				
				// Skipping restarts for each input, but the NRECS limit also counts per input.
				int numSkipped = options.getSkippedCount();
				int numWritten = 0;
				
				try (InputStream reader = new BufferedInputStream(new FileInputStream(new File(inFileName)))) {
					byte[] inOffset = new byte[2];
					while (reader.read(inOffset) != -1 && (options.getNrecs() == 0 || numWritten < options.getNrecs()) ) {
						// Big-endian length: bytes 0x01 0x2C give 300.
						int recLen=(inOffset[0] & 0xFF) << 8 | (inOffset[1] & 0xFF);
						byte[] record = new byte[recLen];
						reader.read(record);
						
						if (numSkipped >= options.getSkiprec() && SortUtils.isConditionApplied(record, includeConditions, true, charset)) {
							byte[] outOffset = new byte[2];
							// The length is written back in the same big-endian order it was read.
							outOffset[1] = (byte) (recLen & 0xFF);
							outOffset[0] = (byte)((recLen >> 8) & 0xFF);
				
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

	private long getFileSize(File file) {
		File f = new File(SortUtils.getFilePathWithRemovedProtocols(file));
		return f.length();
	}

	private long getFilesSummedSize(List<File> files) {
		// Total of the sizes after protocol prefixes are removed from the paths; an empty list
		// gives 0.
		return files.stream().map(file -> getFileSize(file)).reduce(0l, Long::sum);
	}
}
