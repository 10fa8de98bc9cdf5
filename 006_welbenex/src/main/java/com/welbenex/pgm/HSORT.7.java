/*
 * Sorts and joins files of fixed-length records by handing them to the bigsorter library, with
 * HSortComparator ordering records by the configured key fields. Line-sequential text can be
 * padded or cut into fixed records and turned back into trimmed lines. applyDupKeys and applyJoin
 * each return either their input list unchanged or a one-element list holding a new temporary
 * file, and invokeBigSorter sorts a file list into an output file. The stages share recordLength,
 * charset, the key fields, comparators, collation keys and the JOIN statement held in fields;
 * applyJoin also sets outputRecordLength and hands it back through its array argument.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Reader;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.github.davidmoten.bigsorter.Util;
import com.github.davidmoten.bigsorter.Writer;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HSORT {

	/**
	 * Return code for failures; the REFORMAT error path sets it to 16 and passes it to exit.
	 */
	private int utilRC = 0;

/*== INPUT values  ======================================*/
	private int recordLength;
	/**
	 * Set by applyJoin from getOutLrecl(0) and also copied into the caller's inRecLength[0].
	 */
	private int outputRecordLength;
	private Charset charset;
	private List<File> inputFiles;
	private List<SortField> sortFields;
	private List<FieldComparator> comparators;
	/**
	 * Static, so the list is shared by every instance; applyJoin looks up each JOINKEYS side's
	 * record length here by dataset name.
	 */
	private static List<DCB> inDCBList;
	private List<Map<String, CollationKey>> collationKeys = null;

	/**
	 * When non-empty, applyDupKeys runs an extra sort on these fields and both invokeBigSorter
	 * overloads turn on unique output.
	 */
	private List<SortField> dupKeysFields;
	private JOIN joinStatement;

	/**
	 * Encoded with the platform default charset, so its length is the number of bytes a separator
	 * takes, for example 1 for "\n" or 2 for "\r\n".
	 */
	private static final byte[] LINE_SEPARATOR_AS_BYTES =
			System.lineSeparator().getBytes();

	/**
	 * Makes every text line exactly recordLength characters and writes the lines with no
	 * separators between them, so the result can be read as fixed-size records. Example with
	 * recordLength 5: "AB" becomes "AB   " and "ABCDEFG" becomes "ABCDE".
	 */
	private File transformLineSequentialFileToFixedSize(File file) {
		File transformedInput =
				new File("transformed_input_" + System.currentTimeMillis() + ".txt");
		// The file is named from the current time in the working directory and is removed when the
		// JVM exits.
		transformedInput.deleteOnExit();
		try (BufferedReader reader =
					 new BufferedReader(
							 new InputStreamReader(
									 new FileInputStream(file), charset));
			 BufferedWriter writer =
					 new BufferedWriter(
							 new OutputStreamWriter(
									 new FileOutputStream(transformedInput), charset))) {

			String record;
			while ((record = reader.readLine()) != null) {
				if (record.length() > recordLength) {
					record = record.substring(0, recordLength);
				} else if (record.length() < recordLength) {
					int remaining = recordLength - record.length();
					// Left-justifying one space in a field of width remaining gives exactly
					// remaining spaces; for instance "%1$-3s" yields three. remaining is at least
					// 1 in this branch.
					String padding = String.format("%1$-" + remaining + "s", " ");
					record = record.concat(padding);
				}
				writer.write(record);
			}

		} catch (IOException e) {
			SortMessagingService.printToSystemOut(
					String.format("Failed to convert line sequential file %s. Exception - %s",
							file.getName(), Objects.toString(e
									.getMessage(), "")));
			// A read or write failure ends the run with code 16 instead of returning a partial
			// file.
			exit(16);
		}
		return transformedInput;
	}

	/**
	 * Reads the whole sorted output into memory, cuts it every recordLength bytes, strips trailing
	 * spaces and puts a line separator after each record except the last. The content length must
	 * be a multiple of recordLength, or the copy overruns. Example with recordLength 6 and "\n":
	 * "AB    CD    " becomes "AB\nCD".
	 */
	private void transformFixedSizeFileToLineSequential(File outputFile) throws IOException {
		String path = SortUtils.getFilePathWithRemovedProtocols(outputFile);
		byte[] content = Files.readAllBytes(Paths.get(path));
		int lineSeparatorSize = LINE_SEPARATOR_AS_BYTES.length;

		List<byte[]> records = new ArrayList<>();
		byte[] record;
		for (int pos = 0; pos < content.length; ) {
			record = new byte[recordLength];
			System.arraycopy(content, pos, record, 0, recordLength);
			record = removeRightPadding(record);
			// Writes the separator into the spare bytes that removeRightPadding left at the end of
			// the array.
			System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, record,
					record.length - lineSeparatorSize, lineSeparatorSize);
			records.add(record);
			pos += recordLength;
		}

		// Remove EOL from the end of last record
		if (records.size() > 0) {
			byte[] lastRecord = records.get(records.size() - 1);
			byte[] lastRecordWithoutLineSep =
					Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
			records.remove(records.size() - 1);
			records.add(lastRecordWithoutLineSep);
		}
		copyToOutputFile(records, outputFile);
	}

	/**
	 * Scans backwards past 0x20 bytes and returns the kept bytes plus zero-filled room for one
	 * line separator. A record of only spaces keeps no data bytes, only that room.
	 */
	private byte[] removeRightPadding(byte[] record) {
		int pos = record.length - 1;
		while (pos >= 0 && record[pos] == ' ') {
			// skip trailing spaces
			pos--;
		}
		int length = pos + 1;
		byte[] newRecord = new byte[length + LINE_SEPARATOR_AS_BYTES.length];
		System.arraycopy(record, 0, newRecord, 0, length);
		return newRecord;
	}

	/**
	 * Sorts the given files into outputFile with the main sort fields. The merge and buffer
	 * settings come from getters and are printed first.
	 */
	private void invokeBigSorter(List<File> inputFiles, File outputFile) throws IOException {
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getmaxItemsPerFile();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();
		SortMessagingService.printToSystemOut(
				"Sorting with the following parameters:\n"
						+ "\t Max Files Per Merge: " +
						maxFilesPerMerge +
						", Max Items Per File: " + maxItemsPerFile +
						", Initial Sort In Parallel: " + (initialSortInParallel ? "Yes" : "No") +
						", Buffer Size: " + bufferSize +
						", Temp. Directory: " + tempDir);

		// A fixed-size serializer reads and writes records of exactly recordLength bytes with no
		// delimiters, which is why line-sequential input must be padded first.
		Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
				.input(inputFiles)
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.unique(dupKeysFields == null || dupKeysFields.isEmpty() ? false : true)
				.sort();
	}

	/**
	 * Single-file sort with its own fields, comparators, collation keys and record length, so
	 * applyJoin can sort each JOINKEYS side at that side's lrecl; it prints no parameters.
	 */
	private void invokeBigSorter(File inputFile, List<SortField> sortFields,
								 List<FieldComparator> comparators, List<Map<String, CollationKey>> collationKeys,
								 int recordLength, File outputFile) throws IOException {
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getmaxItemsPerFile();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();
		Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
				.input(new File[]{inputFile})
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.unique(dupKeysFields == null || dupKeysFields.isEmpty() ? false : true)
				.sort();
	}

	/**
	 * When no DUPKEYS fields are set, the inputs pass through untouched. Otherwise all inputs are
	 * sorted by those fields into one DUPKEYS temporary file, without the unique option used by
	 * invokeBigSorter.
	 */
	private List<File> applyDupKeys(List<File> inputFiles, boolean collationKeysUsed)
			throws IOException {
		if (dupKeysFields == null || dupKeysFields.isEmpty()) {
			return inputFiles;
		}
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getmaxItemsPerFile();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

		List<FieldComparator> comparatorsList = SortUtils.getSortFieldComparators(dupKeysFields,
				charset, collationKeysUsed);
		File outputFile =
				Files.createTempFile(Paths.get(getSorterTempDir()), "DUPKEYS.", "").toFile();

		Sorter.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(dupKeysFields, comparatorsList, charset,
						collationKeys))
				.input(inputFiles)
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.sort();
		return Arrays.asList(outputFile);
	}

	/**
	 * Builds one joined file from the two JOINKEYS sides. Each side is concatenated if it has
	 * several files and sorted unless it is marked as sorted, then matched by key according to the
	 * join type.
	 */
	private List<File> applyJoin(List<File> inputFiles, int[] inRecLength) throws IOException {
		if (joinStatement == null) {
			return inputFiles;
		}
		outputRecordLength = getOutLrecl(0);
		int recordLengthF1 = recordLength;
		int recordLengthF2 = recordLength;
		inRecLength[0] = outputRecordLength;  // send output lrecl to caller.

		// Only the first file of each side is compared, case-insensitively, with the DCB dataset
		// names; a side with no matching DCB keeps recordLength.
		for (DCB inDCB : inDCBList) {
			if (inDCB.getDatasetName()
					.equalsIgnoreCase(((File) joinStatement.getJoinkeys().getFile1().get(0)).getName())) {
				recordLengthF1 = inDCB.getLrecl();
			} else if (inDCB.getDatasetName()
					.equalsIgnoreCase(((File) joinStatement.getJoinkeys().getFile2().get(0)).getName())) {
				recordLengthF2 = inDCB.getLrecl();
			}
		}
		Path tempPath = Paths.get(getSorterTempDir());
		List<SortField> joinKeysF1Fields = joinStatement.getJoinkeys().getF1Fields();
		List<SortField> joinKeysF2Fields = joinStatement.getJoinkeys().getF2Fields();
		// F1 fields come first, then F2 fields, with one BI comparator for each field in the
		// combined list.
		List<SortField> allFields = Stream.concat(joinKeysF1Fields.stream(),
				joinKeysF2Fields.stream()).collect(Collectors.toList());
		List<FieldComparator> joinComparator = new ArrayList<>();
		for (int i = 0; i < allFields.size(); i++) {
			joinComparator.add(FieldComparator.BI);
		}
		List<Map<String, CollationKey>> joinCollationKeys =
				SortUtils.getDefaultColletionKeyList(allFields.size(), 0);

		File joinKeysF1;
		// Several files on a side are joined into one temporary file, so later steps always read a
		// single file per side.
		if (joinStatement.getJoinkeys().getFile1().size()
				== 1) {
			joinKeysF1 = (File) joinStatement.getJoinkeys().getFile1().get(0);
		} else {
			joinKeysF1 =
					Files.createTempFile(tempPath, "JOINKEYS.F1CONCATENATED.", "")
							.toFile();
			SortUtils.concatenateFiles(joinKeysF1,
					joinStatement.getJoinkeys().getFile1());
		}

		File sortedJoinKeysF1 = joinKeysF1;
		// A side flagged as sorted is used as it is, so its order must already agree with the join
		// keys.
		if (!joinStatement.getJoinkeys().isSortedF1()) {
			sortedJoinKeysF1 =
					Files.createTempFile(tempPath, "JOINKEYS.SORTED.F1.", "").toFile();
			invokeBigSorter(joinKeysF1, joinKeysF1Fields, joinComparator,
					joinCollationKeys, recordLengthF1, sortedJoinKeysF1);
		}

		File joinKeysF2;
		if (joinStatement.getJoinkeys().getFile2().size()
				== 1) {
			joinKeysF2 = (File) joinStatement.getJoinkeys().getFile2().get(0);
		} else {
			joinKeysF2 =
					Files.createTempFile(tempPath, "JOINKEYS.F2CONCATENATED.", "")
							.toFile();
			SortUtils.concatenateFiles(joinKeysF2,
					joinStatement.getJoinkeys().getFile2());
		}

		File sortedJoinKeysF2 = joinKeysF2;
		if (!joinStatement.getJoinkeys().isSortedF2()) {
			sortedJoinKeysF2 = Files.createTempFile(tempPath, "JOINKEYS.SORTED.F2.", "")
					.toFile();
			invokeBigSorter(joinKeysF2, joinKeysF2Fields, joinComparator,
					joinCollationKeys, recordLengthF2, sortedJoinKeysF2);
		}

		File joinedFile = Files.createTempFile(tempPath, "JOINKEYS.JOINED.", "")
				.toFile();

		// NONE and the ONLY variants use bigsorter's merge utilities on the sorted files. F1, F2
		// and REFORMAT build records in applyJoinReformat, and F2 passes the F2 file as the first,
		// primary side.
		switch (joinStatement.getJoinType()) {
			case NONE:
				// The inner join reads each side with its own length and keeps the F1 records.
				try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1);
					 Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2);
					 Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF1).createWriter(joinedFile)) {
					Util.findSame(readerF1, readerF2,
							new HSortComparator(allFields, joinComparator, charset,
									joinCollationKeys), writer);
				}
				break;
			case F1:
				applyJoinReformat(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields,
						sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, joinedFile,
						ReformatField.FieldType.F1);
				break;
			case F1ONLY:
				// F1ONLY keeps F1 records that have no key match in F2, each file read at its own
				// length.
				try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1);
					 Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2);
					 Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF1).createWriter(joinedFile)) {
					Util.findComplement(readerF1, readerF2,
							new HSortComparator(allFields, joinComparator, charset,
									joinCollationKeys), writer);
				}
				break;
			case F2:
				applyJoinReformat(sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields,
						sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, joinedFile,
						ReformatField.FieldType.F2);
				break;
			case F2ONLY:
				try (Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2);
					 Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1);
					 Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF2).createWriter(joinedFile)) {
					// The readers are swapped relative to F1ONLY, so unmatched F2 records are
					// written at the F2 length.
					Util.findComplement(readerF2, readerF1,
							new HSortComparator(allFields, joinComparator, charset,
									joinCollationKeys), writer);
				}
				break;
			case REFORMAT:
				applyJoinReformat(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields,
						sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, joinedFile,
						null);
				break;
		}
		return Arrays.asList(joinedFile);
	}

	/**
	 * Loads both sorted files fully into lists of key slices and records, then matches each
	 * first-side record against the second list. With a null fieldType only matches are written,
	 * with fields picked per REFORMAT entry. With F1 or F2, fields of that type come from the
	 * first-side record, and unmatched first-side records are still written, with the other side's
	 * fields filled with spaces.
	 */
	private void applyJoinReformat(
			File sortedJoinKeysF1, int recordLengthF1,
			List<SortField> fieldsF1,
			File sortedJoinKeysF2, int recordLengthF2,
			List<SortField> fieldsF2,
			File outputFile,
			ReformatField.FieldType fieldType) {

		try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(
				sortedJoinKeysF1));
			 BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(
					 sortedJoinKeysF2))) {

			byte[] record = new byte[recordLengthF1];
			List<AbstractMap.Entry<byte[], byte[]>> recordF1List = new ArrayList<>();
			byte[] recordF1Slice;
			while (readerF1.read(record) != -1) {
				recordF1Slice = getRecordSlice(record, fieldsF1);
				recordF1List.add(
						new AbstractMap.SimpleEntry<byte[], byte[]>(recordF1Slice, record));
				// A new array is needed for each record because the list keeps the reference;
				// reusing one buffer would make every entry share the last record read.
				record = new byte[recordLengthF1];
			}
			// reset byte array
			record = new byte[recordLengthF2];
			List<AbstractMap.Entry<byte[], byte[]>> recordF2List = new ArrayList<>();
			byte[] recordF2Slice;

			while (readerF2.read(record) != -1) {
				recordF2Slice = getRecordSlice(record, fieldsF2);
				recordF2List.add(
						new AbstractMap.SimpleEntry<byte[], byte[]>(recordF2Slice, record));
				record = new byte[recordLengthF2];
			}

			// The scan direction comes only from the first F1 key field.
			boolean isOrderAscending = fieldsF1.get(0).isAscending;
			List<byte[]> formattedRecordList = new ArrayList<>();
			AbstractMap.Entry<byte[], byte[]> recordF2;

			int compare;
			int index = 0;
			int firstMatchIndex = 0;
			boolean firstMatchFound = false;
			// After a match, the next record restarts at the same F2 index, so duplicate
			// first-side keys meet the same F2 group again.
			for (Map.Entry<byte[], byte[]> recordF1 : recordF1List) {
				if (firstMatchFound) {
					index = firstMatchIndex;
					firstMatchIndex = 0;
					firstMatchFound = false;
				}
				for (int i = index; i < recordF2List.size(); i++) {
					recordF2 = recordF2List.get(i);
					// Keys are the concatenated field slices, compared as one byte sequence by the
					// BI comparator.
					compare = FieldComparator.BI.compareFields(recordF1.getKey(),
							recordF2.getKey(), null, null, null);
					if (compare == 0) {
						if (!joinStatement.getReformatFields().isEmpty()) {
							for (ReformatField reformatField : joinStatement.getReformatFields()) {
								byte[] formattedRecord;
								if (fieldType != null) {
									// start is 1-based; start 5 with length 3 copies bytes at
									// indexes 4 to 6.
									formattedRecord = Arrays.copyOfRange((reformatField.fieldType == fieldType ? recordF1
											.getValue() :
											recordF2.getValue()),
											reformatField.start - 1, reformatField.start - 1
													+ reformatField.length);
								} else {
									formattedRecord = Arrays.copyOfRange((reformatField.fieldType == ReformatField.FieldType.F1 ? recordF1
											.getValue() :
											recordF2.getValue()),
											reformatField.start - 1, reformatField.start - 1
													+ reformatField.length);
								}
								formattedRecordList.add(formattedRecord);
							}
						} else {
							// With no REFORMAT fields, the second-list record is written for each
							// match.
							formattedRecordList.add(recordF2.getValue());
						}
						if (!firstMatchFound) {
							firstMatchIndex = index;
							firstMatchFound = true;
						}
						// The scan keeps going to collect every F2 record with the same key.
						continue;
					}
					// F2 is already past the F1 key: no further match for this F1 record
					if ((compare < 0 && isOrderAscending) || (compare > 0 && !isOrderAscending)) {
						if (!firstMatchFound) {
							// The start index only moves when nothing has matched, so later
							// first-side records skip F2 records already passed.
							index = i;
						}
						break;
					}
				}
				// It's applicable to JOINF1 and JOINF2
				if (fieldType != null && !firstMatchFound) {
					if (joinStatement.getReformatFields().isEmpty()) {
						formattedRecordList.add(recordF1.getValue());
					} else {
						for (ReformatField reformatField : joinStatement.getReformatFields()) {
							byte[] formattedRecord;
							if (reformatField.fieldType == fieldType) {
								formattedRecord = Arrays.copyOfRange(recordF1.getValue(),
										reformatField.start - 1, reformatField.start - 1 +
												reformatField.length);
							} else {
								// The other side has no matching record, so its field is filled
								// with 0x20 spaces of the same length.
								formattedRecord = new byte[reformatField.length];
								Arrays.fill(formattedRecord, (byte) 0x20);
							}
							formattedRecordList.add(formattedRecord);
						}
					}
				}
			}
			copyToOutputFile(formattedRecordList, outputFile);
		} catch (Exception exc) {
			// Any failure while reading, matching or writing sets return code 16, logs HCI001E and
			// exits.
			utilRC = 16;
			Utils.log(true, "HCI001E", new Object[]{"Error: Cannot process REFORMAT statement!"});
			SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
			exit(utilRC);
		}
	}

	/**
	 * Concatenates the 1-based key fields of a record into one array. Example: fields (1,3) and
	 * (7,2) on "ABCDEFGHI" give "ABC" plus "GH", which is "ABCGH".
	 */
	public byte[] getRecordSlice(byte[] record, List<SortField> fields) {
		List<byte[]> recordByteList = new ArrayList<>();
		for (SortField field : fields) {
			byte[] slice =
					Arrays.copyOfRange(record, field.start - 1, field.start + field.length - 1);
			recordByteList.add(slice);
		}
		return SortUtils.listToPrimitiveByteArray(recordByteList);
	}
}
