package com.welbenex.pgm.sort;

import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helpers for applying sort control statements such as SKIPREC, STOPAFT, NRECS, INCLUDE/OMIT,
 * OUTFIL trailers and INREC, plus packed-decimal, fixed-point and byte-array utilities.
 */
public class SortUtils {

	/**
	 * Overwrites old in place from startIndex onward; no new array is made. Throws
	 * BufferOverflowException if chunk does not fit past startIndex.
	 */
	public static void replacePartOfByteArray(byte[] old, int startIndex, byte[] chunk) {
	    ByteBuffer byteBuffer = ByteBuffer.wrap(old);
	    byteBuffer.position(startIndex);
	    byteBuffer.put(chunk);
	}

	/**
	 * Packs a decimal digit string into byteCount bytes, two digits per byte, with the low nibble
	 * of the last byte holding the sign (C for plus, D for minus). Example: "-123" with byteCount
	 * 2 gives 0x12 0x3D.
	 */
	public static byte[] toPackedDecimalByteArray(String data, int byteCount) {
		byte[] bytes = new byte[byteCount];
		int length = data.length();
		boolean isNegative = false;
		if (data.charAt(0) == '-') {
			isNegative = true;
			data = data.substring(1);
			length--;
		}
		// An odd digit count is needed so that the digits plus the sign nibble fill whole bytes;
		// "12" becomes "012" so that 0,1,2 and the sign take two bytes.
		if (length % 2 == 0) {
			data = "0" + data;
			length++;
		}
		// With length odd, (length + 1) / 2 is already whole, so adding 0.5 and truncating leaves
		// it unchanged; 3 digits give 2 bytes.
		int neededBytes =  (int) (((float) (length + 1) / 2) + 0.5);
		int extraBytes = neededBytes - byteCount;
		// A negative difference means the field is wider than the value, so the leading bytes stay
		// zero and the digits are shifted right by -extraBytes bytes.
		if (extraBytes < 0) {
			for (int i = 0; i < -extraBytes; i++) {
				bytes[i] = (byte) 0;
			}
		} else if (extraBytes > 0) {
			// When the value is too wide, whole leading digits are dropped, keeping the rightmost
			// ones. One unit of extraBytes removes a single digit here, not a whole byte.
			data = data.substring(extraBytes);
			length = length - extraBytes;
			extraBytes = 0;
		}
		for (int pos = 0; pos < length; pos++) {
			String digit = data.substring(pos, pos + 1);
			// Subtracting a negative extraBytes moves the digits toward the end of the array, so
			// the sign nibble always lands in the last byte.
			int now = (pos / 2) - extraBytes;
			if ((pos % 2 == 0)) {
				// An even position starts a byte: the digit goes in the high nibble and overwrites
				// whatever the byte held before.
				bytes[now] = (byte) (Byte.parseByte(digit) << 4);
			} else {
				bytes[now] |= (byte) (Byte.parseByte(digit) & 0xF);
			}
		}
		int PlusSign = 12;
		int MinusSign = 13;
		if (isNegative) {
			// The last digit sits in the high nibble of the last byte, so OR-ing the sign fills
			// the low nibble left free by the odd digit count.
			bytes[byteCount - 1] |= (byte)MinusSign;
		} else {
			bytes[byteCount - 1] |= (byte)PlusSign;
		}
		return bytes;
	}

	/**
	 * Same packing as toPackedDecimalByteArray, except that a positive value gets sign nibble F
	 * rather than C. Example: "123" with byteCount 2 gives 0x12 0x3F.
	 */
	public static byte[] toPackedDecimalByteArrayPDF(String data, int byteCount) {
		byte[] bytes = new byte[byteCount];
		int length = data.length();
		boolean isNegative = false;
		if (data.charAt(0) == '-') {
			isNegative = true;
			data = data.substring(1);
			length--;
		}
		if (length % 2 == 0) {
			data = "0" + data;
			length++;
		}
		int neededBytes =  (int) (((float) (length + 1) / 2) + 0.5);
		int extraBytes = neededBytes - byteCount;
		if (extraBytes < 0) {
			for (int i = 0; i < -extraBytes; i++) {
				bytes[i] = (byte) 0;
			}
		} else if (extraBytes > 0) {
			data = data.substring(extraBytes);
			length = length - extraBytes;
			extraBytes = 0;
		}
		for (int pos = 0; pos < length; pos++) {
			String digit = data.substring(pos, pos + 1);
			int now = (pos / 2) - extraBytes;
			if ((pos % 2 == 0)) {
				bytes[now] = (byte) (Byte.parseByte(digit) << 4);
			} else {
				bytes[now] |= (byte) (Byte.parseByte(digit) & 0xF);
			}
		}
		int PlusSign = 15;
		int MinusSign = 13;
		if (isNegative) {
			bytes[byteCount - 1] |= (byte)MinusSign;
		} else {
			bytes[byteCount - 1] |= (byte)PlusSign;
		}
		return bytes;
	}

	/**
	 * Gives the big-endian two's-complement form of an int, cut or left-padded with zeros to
	 * byteCount bytes. Input must parse as an int, or NumberFormatException is thrown.
	 */
	public static byte[] toSignedFixedPoint(String data, int byteCount) {
		// A negative int gives a 32-character binary string with a leading 1, and BigInteger reads
		// it as positive, so -1 becomes FF FF FF FF plus a leading 00 byte.
		String binaryString = Integer.toBinaryString(Integer.valueOf(data));
		byte[] bytes = new BigInteger(binaryString, 2).toByteArray();
		byte[] response = new byte[byteCount];
		// When there are too many bytes, only the low-order byteCount bytes are kept. Example: 300
		// is 01 2C, which becomes 2C for byteCount 1.
		if (bytes.length > byteCount) {
			for (int i = bytes.length - byteCount, j = 0; i < bytes.length; i++, j++) {
				response[j] = bytes[i];
			}
		} else {
			// Zero-padding on the left keeps the value for positive numbers; a negative value is
			// never shorter than four bytes, so it is only ever cut here, never padded.
			if (bytes.length < byteCount) {
				for (int i = 0; i < byteCount - bytes.length; i++) {
					response[i] = 0;
				}
			}
			System.arraycopy(bytes, 0, response, byteCount - bytes.length, bytes.length);
		}
		return response;
	}
	/**
	 * Reads the bytes as a big-endian two's-complement integer of any width. Example: FF FE gives
	 * -2.
	 */
	private static BigDecimal convertFItoBigDecimal(byte[] binaryArray) {
		StringBuilder binaryString = new StringBuilder();
		for (byte b : binaryArray) {
			// Masking with 0xFF stops sign extension, and the padding keeps each byte at exactly 8
			// bits so that bit positions stay correct.
			binaryString.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
		}
		// Check if it is a negative number
		// In two's complement, a number is negative if the most significant bit is 1
		boolean isNegative = binaryString.charAt(0) == '1';
	    // If it is negative, invert the bits and add 1
	    if (isNegative) {
	        int length = binaryString.length();
	        // Flipping from the rightmost 1 to the end and then flipping everything leaves the
	        // bits below that 1 as they were and inverts the rest, which equals
	        // invert-and-add-one. It yields the magnitude, which is then negated.
	        int rightmostOneIndex = binaryString.toString().lastIndexOf('1');
	        if (rightmostOneIndex != -1) {
	            // Invert bits from the rightmost '1' to the end
	            for (int i = length - 1; i >= rightmostOneIndex; i--) {
	                binaryString.setCharAt(i, binaryString.charAt(i) == '0' ? '1' : '0');
	            }
	            // Invert all bits
	            for (int i = 0; i < length; i++) {
	                binaryString.setCharAt(i, binaryString.charAt(i) == '0' ? '1' : '0');
	            }
	        }
	    }
	    // Convert the binary string to a decimal number
	    BigDecimal decimalResult = convertBinaryStringtoBigDecimal(binaryString);
	    // Apply the negation to the result if it is a negative number
	    if (isNegative) {
	        decimalResult = decimalResult.negate();
	    }
	    return decimalResult;
	}
	/**
	 * Adds 2^k for every '1' bit, reading from the rightmost bit, so any width works without
	 * overflow.
	 */
	private static BigDecimal convertBinaryStringtoBigDecimal(StringBuilder binaryString) {
	    BigDecimal decimalResult = new BigDecimal(0);
	    BigDecimal powerOfTwo = BigDecimal.ONE;

	    for (int i = binaryString.length() - 1; i >= 0; i--) {
	        char bit = binaryString.charAt(i);
	        if (bit == '1') {
	            decimalResult = decimalResult.add(powerOfTwo);
	        }
	        powerOfTwo = powerOfTwo.multiply(BigDecimal.valueOf(2));
	    }

	    return decimalResult;
	}
	public static boolean isConditionFound(List<String> sysInRead, String condition) {
		return isConditionFound(sysInRead, condition, false);
	}
	/**
	 * Detect a specific special condition anywhere in the SYSIN
	 * @param  sysInRead - SYSIN
	 * @param condition - a string representing a condition to search for
	 * @return true if a condition is found, false otherwise
	 */
	public static boolean isConditionFound(List<String> sysInRead, String condition, boolean skipComments) {
		for (String line: sysInRead) {
			// Comment lines start with '*' in column one; without skipComments a match inside a
			// comment also counts.
			if (skipComments && line.startsWith("*")) {
				continue;
			}
			if (line.contains(condition)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Detect a common condition anywhere in the SYSIN
	 * @param  sysInRead - SYSIN
	 * @param statement - a string representing a condition to search for
	 * @return true if a condition is found, false otherwise
	 */
	public static boolean isCommonConditionFound(List<String> sysInRead, String statement) {
		// Gives true only if a line starting with statement is not a continuation of an earlier
		// statement, that is, the text before it does not end with a comma and match one of
		// OPERATIONS.
		boolean retVal = false;
		String previousStatement = "";
		boolean endOfStatement = false;
		for (int i = 0; i < sysInRead.size(); i++) {
			String currentLine = sysInRead.get(i).stripTrailing();
			if (currentLine.startsWith("*")) {
				continue;
			}
			if (!currentLine.stripLeading().startsWith(statement)) {
				// Continuation text builds up in previousStatement until a line without a trailing
				// comma ends the statement; the next line then starts fresh.
				if (endOfStatement) {
					previousStatement = "";
				}
				String previousLine = "";
				// Keeps only the first token of the line after any leading runs of two or more
				// spaces, with each leading empty or blank piece kept as two spaces.
				for (String line: sysInRead.get(i).split("\\s{2,}")) {
					if (line == null || line.isBlank()) {
						previousLine += "  ";
					} else {
						previousLine += line;
						break;
					}
				}
				// Text after a '*' that is not between quotes is cut off as an inline comment. A
				// trailing comma means the statement continues on the next line.
				if (!previousLine.split("[^']\\*[^']")[0].stripTrailing().endsWith(",")) {
					endOfStatement = true;
				} else {
					endOfStatement = false;
				}
				previousStatement += previousLine.split("[^']\\*[^']")[0];
				continue;
			}
			retVal = true;
			if (previousStatement.stripTrailing().endsWith(",")) {
				for (String operation: OPERATIONS) {
					if (previousStatement.matches(operation)) {
						retVal = false;
						break;
					}
				}
			}
			if (retVal) {
				return retVal;
			}
		}
		return retVal;
	}
	/**
	 * Build an SQL expression that casts a substring of the record data to the given format.
	 * @return the cast expression, null for unsupported formats
	 */
	public static String castToType(ExpressionFormat format, int fieldStart, int fieldOffSet) {
		// fieldStart is the 1-based position used by SQL SUBSTRING, and fieldOffSet is the length
		// in bytes.
		if (format == ExpressionFormat.CH) {
			return String.format("CAST(SUBSTRING(data, %d, %d) AS CHAR(%d))", fieldStart, fieldOffSet, fieldOffSet);
		} else if (format == ExpressionFormat.PD) {
            return String.format("CAST(dbo.unpack_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffSet);
        } else if (format == ExpressionFormat.ZD) {
            return String.format("CAST(dbo.zoned_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffSet);
        }

        return null;
    }
	public static List<File> getInputFilesAfterSkiprec(List<File> inputFiles, int recordLength, int skiprec,
			Charset charset, boolean loggingOn) throws IOException {
		// A skiprec of 0 returns the same list and creates no temporary files.
		if (skiprec == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform SKIPREC");
		List<File> filesAfterSkiprec = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterSkiprec = getFileAfterSkiprec(file, index++, recordLength, skiprec, charset, loggingOn);
			filesAfterSkiprec.add(fileAfterSkiprec);
		}
		return filesAfterSkiprec;
	}

	private static File getFileAfterSkiprec(File file, int index, int length, int skiprec, Charset charset,
			boolean loggingOn)
			throws IOException {
		// The file name is relative to the working directory and reused per index, so two sorts in
		// the same directory would overwrite each other's files.
		File fileAfterSkiprec = new File("fileSkiprec_" + index);
		fileAfterSkiprec.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterSkiprec));) {
			byte[] record = new byte[length];
			int numSkipped = 0;
			int recordsWritten = 0;
			// read may fill only part of record; a short last record is still handled, with stale
			// bytes left over from the previous record.
			while (is.read(record) != -1) {
				if (numSkipped < skiprec) {
					// skip this record
				} else {
					// Decoding and re-encoding with charset can change bytes that do not map in
					// that charset.
					String recordWithCharset = new String(record, charset);
					os.write(recordWithCharset.getBytes(charset));
					recordsWritten++;
					if (loggingOn)
						SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterSkiprec.getName(), false);
				}
				numSkipped++;
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterSkiprec.getName(), true);
		}
		return fileAfterSkiprec;
	}

	public static List<File> getInputFilesAfterIncludeOmit(List<File> inputFiles, int recordLength,
			List<IncludeCondition> includeConditions, boolean isInclude, Charset charset, boolean loggingOn)
			throws IOException {
		if (includeConditions == null || includeConditions.isEmpty()) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT");
		List<File> filesAfterIncludeOmit = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterIncludeOmit = new File("fileIncludeOmit_" + index++);
			fileAfterIncludeOmit.deleteOnExit();
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					BufferedOutputStream outputStream = new BufferedOutputStream(
							new FileOutputStream(fileAfterIncludeOmit));) {
				byte[] record = new byte[recordLength];
				int recordsWritten = 0;
				while (inputStream.read(record) != -1) {
					if (isConditionApplied(record, includeConditions, isInclude, charset)) {
						outputStream.write(record);
						recordsWritten++;
						if (loggingOn)
							SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), false);
					}
				}
				outputStream.flush();
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), true);
			}
			filesAfterIncludeOmit.add(fileAfterIncludeOmit);
		}
		return filesAfterIncludeOmit;
	}

	public static long applyOutfilIncludeOmit(File outFile, int recordLength,
			List<IncludeCondition> includeConditions,
			Map<String, List<IncludeCondition>> ifTrailConditions,
			boolean isInclude, Charset charset, boolean loggingOn) throws IOException {
		// Returns -1 to mean no filtering was done, as distinct from a count of 0 kept records.
		if (includeConditions == null || includeConditions.isEmpty()) {
			return -1;
		}
		SortMessagingService.printToSystemOut("Perform OUTFIL " + (isInclude ? "INCLUDE" : "OMIT"));
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		// All kept records are held in memory before the file is rewritten, because the same file
		// is both read and written.
		try (InputStream inputStream = new FileInputStream(outFile)) {
			byte[] currentRecord = new byte[recordLength];
			while (inputStream.read(currentRecord) != -1) {
				// A record that matches an IFTRAIL condition is kept even when INCLUDE/OMIT would
				// drop it, so applyOutfilIfTrail can find it later.
				if (isConditionApplied(currentRecord, includeConditions, isInclude, charset) ||
						isIfTrailConditionApplied(currentRecord, ifTrailConditions, charset)) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}
		copyToOutputFile(outRecResult, outFile, loggingOn);
		return outRecResult.size();
	}

	/**
	 * Apply OUTFIL IFTRAIL parameters to write trailer records to sort output.
	 * @param outFile File for writing a trailer.
	 * @param recordLength Record length.
	 * @param recordCount The number of records processed.
	 * @param ifTrailConditions Conditions for writing a trailer record.
	 * @param charset Character set to use.
	 * @throws IOException If I/O error occurred.
	 */
	public static void applyOutfilIfTrail(File outFile, int recordLength, long recordCount,
			Map<String, List<IncludeCondition>> ifTrailConditions, Charset charset) throws IOException {
		if (ifTrailConditions == null || ifTrailConditions.isEmpty()) {
			return;
		}
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		try (InputStream inputStream = new FileInputStream(outFile)) {
			byte[] currentRecord = new byte[recordLength];
			while (inputStream.read(currentRecord) != -1) {
				boolean ifTrailFound = false;
				for (String trlUpd : ifTrailConditions.keySet()) {
					if (isConditionApplied(currentRecord, ifTrailConditions.get(trlUpd), true, charset)) {
						ifTrailFound = true;
						// The key has the form "pos:COUNT+n=(EDIT=(mask))...". The count written
						// is recordCount + n - 1. Example: recordCount 10 with COUNT+1 writes 10.
						if (trlUpd.matches("\\d+:(COUNT+).*")) {
							int position = Integer.valueOf(trlUpd.split(":")[0]) - 1;
							Long count = recordCount + Integer.valueOf(trlUpd.split("COUNT\\+")[1].split("=")[0]) - 1L;
							String edit = "(" + trlUpd.split("EDIT=\\(")[1].split("\\)")[0] + ")";
							byte[] editCount = applyEdit(count.toString().getBytes(charset), edit, charset,
									ExpressionFormat.ZD, "", false);
							System.arraycopy(editCount, 0, currentRecord, position, editCount.length);
							outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
						} else {
							SortMessagingService.printToSystemErr("Unsupported TRLUPD format: " + trlUpd);
							// Any other TRLUPD form ends the whole JVM with code 16.
							System.exit(16);
						}
						// Only the first matching key in map order is applied to a record.
						break;
					}
				}
				if (!ifTrailFound) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}
		copyToOutputFile(outRecResult, outFile, false);
		return;
	}

	/**
	 * Rewrite the original output file with the records from the provided list.
	 * @param result List of records to write to a file.
	 * @param output Output file handle.
	 * @param loggingOn true for showing the number of processed records, false otherwise.
	 * @throws IOException If I/O error occurred.
	 */
	public static void copyToOutputFile(List<byte[]> result, File output, boolean loggingOn) throws IOException {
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
			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}
		}
	}

	public static List<File> getInputFilesAfterStopaft(List<File> inputFiles, int recordLength, int stopaft,
			Charset charset, boolean loggingOn) throws IOException {
		if (stopaft == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform STOPAFT");
		List<File> filesAfterStopaft = new ArrayList<File>();
		if (inputFiles != null) {
			for (int index = 0; index < inputFiles.size(); index++) {
				filesAfterStopaft.add(getFileAfterStopaft(inputFiles.get(index), index, recordLength, stopaft, charset,
						loggingOn));
			}
		}
		return filesAfterStopaft;
	}

	private static File getFileAfterStopaft(File file, int index, int length, int stopaft, Charset charset,
			boolean loggingOn) throws IOException {
		File fileAfterStopaft = new File("fileStopaft_" + index);
		fileAfterStopaft.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterStopaft));) {
			byte[] record = new byte[length];
			int recordsWritten = 0;
			// copy records until stopaft of them have been written
			while (is.read(record) != -1 && recordsWritten < stopaft) {
				String recordWithCharset = new String(record, charset);
				os.write(recordWithCharset.getBytes(charset));
				recordsWritten++;
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterStopaft.getName(), false);
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterStopaft.getName(), true);
		}
		return fileAfterStopaft;
	}

	public static List<File> getInputFilesAfterNrecs(List<File> inputFiles, int recordLength, int nrecs,
			Charset charset, boolean loggingOn) throws IOException {
		if (nrecs == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform NRECS");
		List<File> filesAfterNrecs = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterNrecs = getFileAfterNrecs(file, index++, recordLength, nrecs, charset, loggingOn);
			filesAfterNrecs.add(fileAfterNrecs);
		}
		return filesAfterNrecs;
	}

	private static File getFileAfterNrecs(File file, int index, int length, int nrecs, Charset charset,
			boolean loggingOn) throws IOException {
		File fileAfterNrecs = new File("fileNrecs_" + index);
		fileAfterNrecs.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterNrecs));) {
			byte[] record = new byte[length];
			int recordsWritten = 0;
			// Same order of checks as STOPAFT: one record is read past nrecs and then discarded.
			while (is.read(record) != -1 && recordsWritten < nrecs) {
				String recordWithCharset = new String(record, charset);
				os.write(recordWithCharset.getBytes(charset));
				recordsWritten++;
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterNrecs.getName(), false);
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterNrecs.getName(), true);
		}
		return fileAfterNrecs;
	}

	public static List<File> getInputFilesAfterInrec(Integer jobId, String tempDir, List<File> inputFiles,
			int[] inRecLength, List<String> commonParsedInRecFields, List<String> commonParsedInRecParse,
			List<String> commonParsedInRecOverLays, List<String> findRepFields,
			Charset charset, boolean loggingOn) throws IOException {
		// INREC runs if any one of the three lists is non-null; an empty list still counts as
		// present.
		if (commonParsedInRecFields == null && commonParsedInRecOverLays == null && findRepFields == null) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform INREC" + "\n\tTemp. Directory: " + tempDir.trim());
		// The input record length is captured before processing, because manipulateRecord may
		// change inRecLength[0] to the new output length.
		int oldLength = inRecLength[0];
		List<File> filesAfterInrec = new ArrayList<File>();
		String jobIdStr = jobId != null ? jobId.toString() : "00000";
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterInrec = new File(tempDir + File.separator + "JOB" + jobIdStr + ".fileInrec_" + index++);
			fileAfterInrec.deleteOnExit();
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileAfterInrec));) {
				// The sequence numbers restart for each input file.
				SortUtils.initSeqNum();
				byte[] oldRecord = new byte[oldLength];
				int recordsWritten = 0;
				while (inputStream.read(oldRecord) != -1) {
					byte[] newRecord = manipulateRecord(oldRecord, commonParsedInRecFields, commonParsedInRecParse, inRecLength, charset);
					// The order is fixed: BUILD/FIELDS reshape first, then OVERLAY, then FINDREP
					// on the result.
					newRecord = overLayRecord(newRecord, commonParsedInRecOverLays, charset);
					newRecord = findRepRecord(newRecord, findRepFields, inRecLength, charset);
					outputStream.write(newRecord);
					recordsWritten++;
					if (loggingOn)
						SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), false);
				}
				outputStream.flush();
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), true);
			}
			filesAfterInrec.add(fileAfterInrec);
		}
		// Reports the length after INREC, as updated through inRecLength.
		SortMessagingService.printInrecLength(inRecLength[0]);
		return filesAfterInrec;
	}

}
