/*
 * HSORT holds the state for a sort step built on BigSorter: record lengths, charset, sort fields
 * and comparators, DUPKEYS fields and a JOIN statement. invokeBigSorter sorts one fixed-length
 * file. applyDupKeys merges all inputs into one temp file ordered by the DUPKEYS fields. applyJoin
 * concatenates and sorts the two JOINKEYS inputs as needed, then combines them by join type into
 * one temp file; it updates recordLength, joinRecordLength and inRecLength[0] for the caller to
 * read. The key helpers at the end work on hex strings, where each byte takes two characters.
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
import com.welbenex.pgm.sort.comparators.HSortJoinComparator;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.ReformatField.FieldType;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HSORT {

	// Return code to be set by SORT utility
	private int utilRC = 0;

	/**
	 * Fixed record size for the DUPKEYS sort and the default length of both JOIN inputs. Outer
	 * joins with REFORMAT fields overwrite it with the reformatted length.
	 */
	private int recordLength;
	/**
	 * Set from getOutLrecl(0) at the start of applyJoin, and used as the default output length
	 * written to inRecLength[0].
	 */
	private int outputRecordLength;
	/**
	 * Length of the records written by the F1ONLY, F2ONLY and NONE joins: the length of the file
	 * whose records are copied.
	 */
	private int joinRecordLength;
	private Charset charset;
	/**
	 * Set to true together with joinRecordLength, so a reader can tell whether that length was
	 * filled in.
	 */
	private boolean updateJoinRecordLength = false;

	private List<File> inputFiles;						// file list to sort or merge
	private List<SortField> sortFields;					// sort fields list
	private List<FieldComparator> comparators;			// comparators list for the sort fields

	// DCB list
	private static List<DCB> inDCBList;

	// default null collationKeys
	private List<Map<String, CollationKey>> collationKeys = null;

	// DUPKEYS
	private List<SortField> dupKeysFields;

	// JOIN
	private JOIN joinStatement;

	/**
	 * Invokes BigSorter
	 */
	private void invokeBigSorter(File inputFile,
			List<SortField> sortFields,
			List<FieldComparator> comparators,
			List<Map<String, CollationKey>> collationKeys,
			int recordLength,
			File outputFile) throws IOException {

		/*
		 * Set various BigSorter parameters
		 */
		// maxFilesPerMerge
		int maxFilesPerMerge = getMaxFilesPerMerge();

		// maxItemsPerFile
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();

		// initialSortInParallel
		boolean initialSortInParallel = getInitialSortInParallel();

		// buffersize in bytes
		int bufferSize = getBufferSize();

		// BigSorter temporary directory
		String tempDir = getSorterTempDir();

		// Sort the file
		Sorter
				.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
				.input(new File[] { inputFile })
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.unique((dupKeysFields == null || dupKeysFields.isEmpty()) ? false : true)
				.sort();
	}

	/**
	 * Sorts the input by the DUPKEYS fields if DUPKEYS has been requested
	 */
	private List<File> applyDupKeys(List<File> inputFiles, boolean collationKeysUsed) throws IOException {
		// if no DUPKEYS, return original list of files
		if (dupKeysFields == null || dupKeysFields.isEmpty()) {
			// Without DUPKEYS the caller gets its own list back unchanged, so no temp file is
			// created.
			return inputFiles;
		}

		/*
		 * Set various BigSorter parameters
		 */
		// maxFilesPerMerge
		int maxFilesPerMerge = getMaxFilesPerMerge();
		
		// maxItemsPerFile
		int maxItemsPerFile = getmaxItemsPerFile();

		// initialSortInParallel
		boolean initialSortInParallel = getInitialSortInParallel();

		// buffersize in bytes
		int bufferSize = getBufferSize();

		// BigSorter temporary directory
		String tempDir = getSorterTempDir();

		// Comparators come from the DUPKEYS fields, but the collation keys passed below are the
		// instance field, not keys built for these fields.
		List<FieldComparator> comparatorsList = SortUtils.getSortFieldComparators(dupKeysFields, charset, collationKeysUsed);

		// The single output file lives in the sorter temp directory with the prefix DUPKEYS.
		File outputFile = Files.createTempFile(Paths.get(getSorterTempDir()), "DUPKEYS.", "").toFile();

		// All input files are merged into one sorted output. Unlike invokeBigSorter, this sort
		// sets no unique flag and uses getmaxItemsPerFile instead of the duplicate-adjusted item
		// count.
		Sorter
				.serializer(Serializer.fixedSizeRecord(recordLength))
				.comparator(new HSortComparator(dupKeysFields, comparatorsList, charset, collationKeys))
				.input(inputFiles)
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.sort();

		// The one sorted file replaces every original input for the later steps.
		return Arrays.asList(outputFile);
	}
	
	/**
	 * Join input files to get a single file based on input join keys and type of join requested
	 */
	private List<File> applyJoin(List<File> inputFiles, int[] inRecLength) throws IOException {
		// Don't proceed if join statement is null
		if (joinStatement == null) {
			// Without a JOIN statement the inputs pass through, and inRecLength is left as the
			// caller set it.
			return inputFiles;
		}
		
		// This length becomes the default output length; only outer joins with REFORMAT fields
		// replace it below.
		outputRecordLength = getOutLrecl(0);

		// defaults
		// record length of file #1 in join key
		int recordLengthF1 = recordLength;

		// record length of file #2 in join key
		int recordLengthF2 = recordLength;

		// record length of output data set
		inRecLength[0] = outputRecordLength;

		// Find record lengths from DCBs
		for (DCB inDCB: inDCBList) {
			// DCBs are matched case-insensitively against the first file of each join side.
			// Because of the else-if, a DCB whose name matches both sides only sets the F1 length.
			// Sides with no matching DCB keep recordLength.
			if (inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile1().get(0).getName())) {
				recordLengthF1 = inDCB.getLrecl();
			} else if (inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile2().get(0).getName())) {
				recordLengthF2 = inDCB.getLrecl();
			}
		}

		// Every JOINKEYS temp file (concatenated, sorted and joined) is created under this
		// directory.
		Path tempPath = Paths.get(getSorterTempDir());

		// S2: SORT Input
		List<SortField> joinKeysF1Fields = joinStatement.getJoinkeys().getF1Fields();
		List<SortField> joinKeysF2Fields = joinStatement.getJoinkeys().getF2Fields();

		// F1 fields come first, then F2 fields, so the comparator and collation lists below have
		// one entry per field of both sides. For example, 2 F1 keys and 2 F2 keys give 4 entries.
		List<SortField> allFields = Stream.concat(joinKeysF1Fields.stream(), joinKeysF2Fields.stream()).collect(Collectors.toList());

		List<FieldComparator> joinComparator = new ArrayList<>();
		for (int i=0; i<allFields.size(); i++) {
			// Every join key is compared as raw binary, whatever format the field declares.
			joinComparator.add(FieldComparator.BI);
		}

		// The default collation key list is sized to match allFields, so the index of each entry
		// lines up with its field.
		List<Map<String, CollationKey>> joinCollationKeys = SortUtils.getDefaultColletionKeyList(allFields.size(), 0L);

		// S2: SORT Input
		// ==========================================
		// Sort Input #1 for JOIN
		// ==========================================
		// process F1 for sorted input
		File joinKeysF1;

		// A single input is used in place. Several inputs are first copied one after another into
		// one temp file.
		if (joinStatement.getJoinkeys().getFile1().size() == 1) {
			joinKeysF1 = joinStatement.getJoinkeys().getFile1().get(0);
		} else {
			// concatenate all input files for this join key
			joinKeysF1 = Files.createTempFile(tempPath, "JOINKEYS.F1CONCATENATED.", "").toFile();

			SortUtils.concatenateFiles(joinKeysF1, joinStatement.getJoinkeys().getFile1());
		}

		// Start by assuming sorted input for F1, if not already sorted later
		File sortedJoinKeysF1 = joinKeysF1;

		// If the statement marks F1 as already sorted, the file is used as it is, so it must
		// already be in key order for the matching steps below.
		if (!joinStatement.getJoinkeys().isSortedF1()) {
			sortedJoinKeysF1 = Files.createTempFile(tempPath, "JOINKEYS.SORTED.F1.", "").toFile();

			// invokeBigSorter also asks BigSorter for unique records whenever dupKeysFields is
			// non-empty, so that setting affects this sort too.
			invokeBigSorter(joinKeysF1, joinKeysF1Fields, joinComparator, joinCollationKeys, recordLengthF1, sortedJoinKeysF1);
		}

		// S2: SORT Input
		// ==========================================
		// Sort Input #2 for JOIN
		// ==========================================
		// process F2 for sorted input
		File joinKeysF2;

		// Same handling as F1: use a single file directly, otherwise concatenate into a temp file.
		if (joinStatement.getJoinkeys().getFile2().size() == 1) {
			joinKeysF2 = joinStatement.getJoinkeys().getFile2().get(0);
		} else {
			// concatenate all input files for this join key
			joinKeysF2 = Files.createTempFile(tempPath, "JOINKEYS.F2CONCATENATED.", "").toFile();

			SortUtils.concatenateFiles(joinKeysF2, joinStatement.getJoinkeys().getFile2());
		}

		// Start by assuming sorted input for F2, if not already sorted later
		File sortedJoinKeysF2 = joinKeysF2;

		// F2 is sorted with its own key fields and its own record length.
		if (!joinStatement.getJoinkeys().isSortedF2()) {
			sortedJoinKeysF2 = Files.createTempFile(tempPath, "JOINKEYS.SORTED.F2.", "").toFile();

			invokeBigSorter(joinKeysF2, joinKeysF2Fields, joinComparator, joinCollationKeys, recordLengthF2, sortedJoinKeysF2);
		}

		// Every join type writes into this file. It stays empty if the switch reaches the default
		// case.
		File joinedFile = Files.createTempFile(tempPath, "JOINKEYS.JOINED.", "").toFile();

		// Each case below writes its joined records into joinedFile.
		switch (joinStatement.getJoinType()) {
		// Reformat joined records
		case REFORMAT:
			// Passing null as fieldType makes applyJoinReformat emit only matched pairs, and
			// recordLength is not changed here.
			applyJoinReformat(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, joinedFile, null);
			break;
		// Full outer join
		case F1F2:
			// After the outer join, when REFORMAT fields exist, both recordLength and the caller's
			// length become the reformatted length. Otherwise the caller keeps outputRecordLength.
			applyJoinReformatFullOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, joinedFile, FieldType.F1);
			if (!joinStatement.getReformatFields().isEmpty()) {
				int newLength = getReformatLength();
				recordLength = newLength;
				inRecLength[0] = newLength;
			}

			break;
		// Left outer join
		case F1:
			applyJoinReformatLeftOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, joinedFile, FieldType.F1);
			if (!joinStatement.getReformatFields().isEmpty()) {
				int newLength = getReformatLength();
				recordLength = newLength;
				inRecLength[0] = newLength;
			}

			break;
		// Right outer join
		case F2:
			// The arguments are swapped, so F2 is the primary side whose unmatched records are
			// kept.
			applyJoinReformatRightOuter(sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, joinedFile, FieldType.F2);
			if (!joinStatement.getReformatFields().isEmpty()) {
				int newLength = getReformatLength();
				recordLength = newLength;
				inRecLength[0] = newLength;
			}

			break;
		// Only records from file #1 in join key
		case F1ONLY:
			try (Reader<byte[]> readerA = Serializer
					.fixedSizeRecord(recordLengthF1)
					.createReader(sortedJoinKeysF1);
				Reader<byte[]> readerB = Serializer
						.fixedSizeRecord(recordLengthF2)
						.createReader(sortedJoinKeysF2);
				Writer<byte[]> writer = Serializer
						.fixedSizeRecord(recordLengthF1)
						.createWriter(joinedFile)) {
				// findComplement writes each record of A (F1) whose key has no match in B (F2).
				// Both files must be sorted by the same key order, which the comparator reads with
				// F1 fields on A and F2 fields on B.
				Util.findComplement(readerA,
						readerB,
						new HSortJoinComparator(joinKeysF1Fields, joinKeysF2Fields, joinComparator, charset, joinCollationKeys),
						writer);
			}
			// Only F1 records are written, so the output length is F1's length.
			joinRecordLength = recordLengthF1;
			updateJoinRecordLength = true;

			break;
		// Only records from file #2 in join key
		case F2ONLY:
			try (Reader<byte[]> readerA = Serializer
					.fixedSizeRecord(recordLengthF2)
					.createReader(sortedJoinKeysF2);
				Reader<byte[]> readerB = Serializer
						.fixedSizeRecord(recordLengthF1)
						.createReader(sortedJoinKeysF1);
				Writer<byte[]> writer = Serializer
						.fixedSizeRecord(recordLengthF2)
						.createWriter(joinedFile)) {
				// The roles are mirrored: F2 records without an F1 match are written, and the
				// comparator field lists are swapped to match.
				Util.findComplement(readerA,
						readerB,
						new HSortJoinComparator(joinKeysF2Fields, joinKeysF1Fields, joinComparator, charset, joinCollationKeys),
						writer);
			}
			joinRecordLength = recordLengthF2;
			updateJoinRecordLength = true;

			break;
		// Only records present in both files being joined
		case NONE:
			// Records are read with the per-file record lengths, as in the other join types.
			try (Reader<byte[]> readerA = Serializer
					.fixedSizeRecord(recordLengthF1)
					.createReader(sortedJoinKeysF1);
				Reader<byte[]> readerB = Serializer
						.fixedSizeRecord(recordLengthF2)
						.createReader(sortedJoinKeysF2);
				Writer<byte[]> writer = Serializer
						.fixedSizeRecord(recordLengthF1)
						.createWriter(joinedFile)) {
				// findSame writes the F1 records that have a matching key in F2, so the writer
				// uses F1's length.
				Util.findSame(readerA,
						readerB,
						new HSortJoinComparator(joinKeysF1Fields, joinKeysF2Fields, joinComparator, charset, joinCollationKeys),
						writer);
			}
			// The output holds F1 records only, so the record length follows F1.
			joinRecordLength = recordLengthF1;
			updateJoinRecordLength = true;
			break;
		// Any other join type leaves joinedFile empty, and the empty file is still returned.
		default:
			break;
		}

		// The joined file becomes the only input for the rest of the sort.
		return Arrays.asList(joinedFile);
	}

	/**
	 * Apply JOIN REFORMAT
	 */
	private void applyJoinReformat(File sortedJoinKeysF1, int recordLengthF1, List<SortField> fieldsF1, File sortedJoinKeysF2, int recordLengthF2, List<SortField> fieldsF2,
			File outputFile, FieldType fieldType) {
		// Both sorted files are read completely into memory before any matching starts.
		try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
				BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {
			// A fresh buffer is allocated for each record because every list entry keeps a
			// reference to its array. Reusing one buffer would leave all entries holding the last
			// record.
			byte[] record = new byte[recordLengthF1];

			List<Entry<byte[], byte[]>> recordF1List = new ArrayList<>();

			// store F1 record slices in a list
			while (readerF1.read(record) != -1) {
				// Each entry pairs the key bytes taken by getRecordSlice with the full record, so
				// matching compares keys only.
				byte[] recordF1Slice = getRecordSlice(record, fieldsF1);

				recordF1List.add(new SimpleEntry<>(recordF1Slice, record));

				record = new byte[recordLengthF1];
			}

			record = new byte[recordLengthF2];

			List<Entry<byte[], byte[]>> recordF2List = new ArrayList<>();

			// store F2 record slices in a list
			while (readerF2.read(record) != -1) {
				byte[] recordF2Slice = getRecordSlice(record, fieldsF2);

				recordF2List.add(new SimpleEntry<>(recordF2Slice, record));

				record = new byte[recordLengthF2];
			}

			// The direction of the first F1 key decides when the F2 scan can stop early.
			boolean isOrderAscending = fieldsF1.get(0).isAscending;

			List<byte[]> formattedRecordList = new ArrayList<>();
			int index = 0;
			boolean firstMatchFound = false;
			int firstMatchIndex = 0; 
			// This is the target length that matched records are padded up to when a fill byte is
			// set.
			int formattedRecordLength = getReformatLength();

			Byte fill = null;

			// The fill is written as a prefix letter and a quoted value. substring(2, length-1)
			// strips those, so C'*' gives "*", and only the first resulting byte is used. Any
			// other prefix leaves fill null, so no padding is added.
			String fillStr = joinStatement.getReformatFill();

			if (fillStr != null) {
				String fillValue = fillStr.substring(2, fillStr.length() - 1);

				if (fillStr.startsWith("X")) {
					fill = DatatypeConverter.parseHexBinary(fillValue)[0];
				} else if (joinStatement.getReformatFill().startsWith("C")) {
					fill = fillValue.getBytes(charset)[0];
				}
			}

			// Both lists are in key order, so the F2 scan resumes from index instead of restarting
			// at 0.
			for (Entry<byte[],byte[]> recordF1 : recordF1List) {
				// Rewind to where the previous F1 record first matched, so an F1 record with a
				// repeated key matches the same F2 group. For example, with F1 keys A,A and F2
				// keys A,A,B, both F1 records match F2[0] and F2[1].
				if (firstMatchFound) {
					index = firstMatchIndex;
					firstMatchFound = false;
					firstMatchIndex = 0;
				}

				int i = index;

				while (i < recordF2List.size()) {
					Entry<byte[],byte[]> recordF2 = recordF2List.get(i);

					// Keys are compared as raw bytes, with no collation data.
					int compare = FieldComparator.BI.compareFields(recordF1.getKey(), recordF2.getKey(), null, null, null);

					if (compare == 0) {
						if (!joinStatement.getReformatFields().isEmpty()) {
							List<byte[]> formattedRecord = new ArrayList<>();

							for (int reformatFieldIndex=0; reformatFieldIndex<joinStatement.getReformatFields().size(); reformatFieldIndex++) {
								byte[] formattedRecordSlice;
								ReformatField reformatField = joinStatement.getReformatFields().get(reformatFieldIndex);

								// In outer mode, fields tagged with fieldType come from the
								// primary record passed as the first file, and all other fields
								// come from the secondary record.
								if (fieldType != null) {
									formattedRecordSlice = Arrays.copyOfRange((reformatField.fieldType == fieldType) ? recordF1.getValue(): recordF2.getValue(), reformatField.start - 1, reformatField.start - 1 + reformatField.length);
								} else {
									/*
									 * If the previous field starts at 1 with length 4 and the current field has
									 * no type and no length, take the slice from its start until end of record
									 */
									if ((reformatField.fieldType == null) && (reformatFieldIndex > 0)
											&& (joinStatement.getReformatFields().get(reformatFieldIndex - 1).start == 1)
											&& (joinStatement.getReformatFields().get(reformatFieldIndex - 1).length == 4)
											&& (reformatField.length == 0)) {
										// The slice is taken from the same side as the previous
										// field and runs to the end of that record. For example, a
										// previous field of F1 at 1 with length 4, followed by a
										// field starting at 5 with length 0, copies F1 bytes 5 to
										// the end.
										byte[] recordToReformat = (joinStatement.getReformatFields().get(reformatFieldIndex - 1).fieldType == FieldType.F1) ? recordF1.getValue() : recordF2.getValue();
										formattedRecordSlice = Arrays.copyOfRange(recordToReformat, reformatField.start - 1, recordToReformat.length);
									} else {
										// Fields tagged F1 read from the F1 record, and all
										// others, untyped included, read from the F2 record.
										formattedRecordSlice = Arrays.copyOfRange((reformatField.fieldType == FieldType.F1) ? recordF1.getValue(): recordF2.getValue(), reformatField.start - 1, reformatField.start - 1 + reformatField.length);
									}
								}

								formattedRecord.add(formattedRecordSlice);
							}

							// Each piece is added as its own array, in REFORMAT order, so one
							// output record can span several list entries.
							formattedRecordList.addAll(formattedRecord);

							int formattedLength = formattedRecord.stream().mapToInt(r -> r.length).sum();

							// Example: a reformat length of 80 and pieces summing to 70 add 10
							// fill bytes after the pieces.
							if ((fill != null) && (formattedLength < formattedRecordLength)) {
								byte[] fillBytes = new byte[formattedRecordLength - formattedLength];

								Arrays.fill(fillBytes, fill.byteValue());

								formattedRecordList.add(fillBytes);
							}
						} else {
							// Without REFORMAT fields, the matched F2 record is written as it is,
							// once per match.
							formattedRecordList.add(recordF2.getValue());
						}

						if (!firstMatchFound) {
							// This stores index, the start of the current scan, which is where the
							// next F1 record rewinds to.
							firstMatchIndex = index;
							firstMatchFound = true;
						}

						i++;
					} else {
						// In ascending order, an F1 key below the F2 key (or above it, in
						// descending order) means no later F2 record can match. Before any match,
						// later F1 records then start from here and skip the F2 records already
						// passed.
						if ((compare < 0 && isOrderAscending)
								|| (compare > 0 && !isOrderAscending)) {
							if (!firstMatchFound) {
								index = i;
							}

							break;
						} else {
							// The F2 key is still behind the F1 key, so move on to the next F2
							// record.
							i++;
						}
					}
				}

				// In outer mode an unmatched primary record is still emitted. Its fields for the
				// other side are blanked by SortUtils.fillArrayWithSpacesOrNull.
				if ((fieldType != null) && !firstMatchFound) {
					if (joinStatement.getReformatFields().isEmpty()) {
						formattedRecordList.add(recordF1.getValue());
					} else {
						for (ReformatField reformatField: joinStatement.getReformatFields()) {
							byte[] formattedRecord;

							if (reformatField.fieldType == fieldType) {
								formattedRecord = Arrays.copyOfRange(recordF1.getValue(), reformatField.start - 1, reformatField.start - 1 + reformatField.length);
							} else {
								formattedRecord = new byte[reformatField.length];

								SortUtils.fillArrayWithSpacesOrNull(formattedRecord);
							}

							formattedRecordList.add(formattedRecord);
						}
					}
				}
			}

			// All joined output is built in memory and then written out in a single call.
			copyToOutputFile(formattedRecordList, outputFile);
		} catch (Exception exc) {
			// Any failure, such as an I/O error or a field reaching past the end of a record, sets
			// return code 16, logs and prints the error, and exits with that code.
			utilRC = 16;

			Utils.log(true, "HCI001E", "Error: Cannot process REFORMAT statement!");
			SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");

			exit(utilRC);
		}
	}

	/**
	 * Create Key Map list using coordinates of fields defined in JOINKEYS key
	 */
	private static List<List<Integer>> createKeyMapList(List<SortField> sortFieldList) {
		// Each field becomes a [start, end) range in a hex string, at two characters per byte. For
		// example, start 3 and length 4 give fieldStart 2, which maps to [4, 12].
		List<List<Integer>> keyMapList = new ArrayList<>();
		
		for (SortField sf : sortFieldList) {
			List<Integer> keyCoordinates = new ArrayList<>();
			
			int fieldStart = sf.start - 1;
			int fieldLen = sf.length;
			int keyLength = fieldLen;
			
			int keyStartPos = fieldStart * 2;
			int keyEndPos = (fieldStart + keyLength) * 2;

			keyCoordinates.add(keyStartPos);
			keyCoordinates.add(keyEndPos);
			
			keyMapList.add(keyCoordinates);
		}
		
		return keyMapList;
	}
	
	/**
	 * Create a single JOIN key using fields defined in JOINKEYS key
	 */
	private static String createJoinKey(String hexString, List<List<Integer>> keyMapList) {
		StringBuilder sb = new StringBuilder();

		for (List<Integer> keyCoordinates : keyMapList) {
			// The hex slices are joined in field order. With ranges [4,12] and [0,2], the key is
			// characters 4–11 followed by characters 0–1.
			sb.append(hexString.substring(keyCoordinates.get(0), keyCoordinates.get(1)));
		}

		return sb.toString();
	}
	
	/**
	 * Find the join key length based on sort field list for this join
	 */
	private static int getJoinKeyLength(List<SortField> sortFieldList) {
		// Sums the field lengths in bytes, so fields of length 4 and 6 give 10.
		int joinKeyLength = 0;
		
		for (SortField sf : sortFieldList) {
			joinKeyLength += sf.length;
		}
		
		return joinKeyLength;
	}
}
