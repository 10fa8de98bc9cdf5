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
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class HSORT {

	private int recordLength;

    private int outputRecordLength;
    private int joinRecordLength;

	private Charset charset;

    private boolean updateJoinRecordLength = false;

    private List<File> inputFiles;

	private List<SortField> sortFields;
	private List<FieldComparator> comparators;

	private static List<DCB> inDCBList;

	private List<Map<String, CollationKey>> collationKeys = null;

	private List<SortField> dupKeysFields;
	
	private JOIN joinStatement;

	private List<File> applyJoin(List<File> inputFiles, int[] inRecLength) throws IOException {
		// JOIN
		if (joinStatement == null) {
			return inputFiles;
		}
		
		outputRecordLength = getOutLrecl(0);

		int recordLengthF1 = recordLength;
		int recordLengthF2 = recordLength;

		// The caller reads the new length back through this one-element array; the reformat cases
		// below may overwrite it again.
		inRecLength[0] = outputRecordLength;

		for (DCB inDCB: inDCBList) {

			// Only the first dataset of each JOINKEYS file is matched to set its length; a DCB
			// matching neither keeps the default recordLength.
			if (
				inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile1().get(0).getName())
				) {
				recordLengthF1 = inDCB.getLrecl();
				continue;
			} 
			
			if (
				inDCB.getDatasetName().equalsIgnoreCase(joinStatement.getJoinkeys().getFile2().get(0).getName())
					
				) {
				recordLengthF2 = inDCB.getLrecl();
				continue;
			}
		}
		
		Path tempPath = Paths.get(getSorterTempDir());
		File joinedFile;

		List<SortField> joinKeysF1Fields = joinStatement.getJoinkeys().getF1Fields();
		List<SortField> joinKeysF2Fields = joinStatement.getJoinkeys().getF2Fields();

		List<SortField> allFields = Stream.concat(joinKeysF1Fields.stream(), joinKeysF2Fields.stream())
			.collect(Collectors.toList());

		List<FieldComparator> joinComparator = new ArrayList<FieldComparator>();
		
		// One binary comparator per key field, covering both F1 and F2 keys so the list lines up
		// index by index with allFields.
		for (int i = 0; i < allFields.size(); i++) {
			joinComparator.add(FieldComparator.BI);
		}

		List<Map<String, CollationKey>> joinCollationKeys = SortUtils.getDefaultColletionKeyList(allFields.size(),0);

		File joinKeysF1;
		// Several F1 datasets are joined into one temp file so the sorter and join see a single
		// input.
		if (joinStatement.getJoinkeys().getFile1().size()==1) {
			joinKeysF1 = joinStatement.getJoinkeys().getFile1().get(0);
		} else { // java concatenate needed
			joinKeysF1 = Files.createTempFile(tempPath,"JOINKEYS.F1CONCATENATED.", "").toFile();
			
			SortUtils.concatenateFiles(joinKeysF1,joinStatement.getJoinkeys().getFile1());
		}

		File sortedJoinKeysF1 = joinKeysF1;
		// Presorted input is used as is; otherwise the sorted copy goes to a temp file and the
		// original is left untouched.
		if (!joinStatement.getJoinkeys().isSortedF1()) {
			sortedJoinKeysF1 = Files.createTempFile(tempPath,"JOINKEYS.SORTED.F1.", "").toFile();
			invokeBigSorter(joinKeysF1, joinKeysF1Fields, joinComparator, joinCollationKeys, recordLengthF1, sortedJoinKeysF1);
		}

		File joinKeysF2;
		if (joinStatement.getJoinkeys().getFile2().size()==1) {
			joinKeysF2 = joinStatement.getJoinkeys().getFile2().get(0);
		} else { // java concatenate needed
			joinKeysF2 = Files.createTempFile(tempPath,"JOINKEYS.F2CONCATENATED.", "").toFile();
			SortUtils.concatenateFiles(joinKeysF2,joinStatement.getJoinkeys().getFile2());
		}
		
		File sortedJoinKeysF2 = joinKeysF2;
		if (!joinStatement.getJoinkeys().isSortedF2()) {
	    	sortedJoinKeysF2 = Files.createTempFile(tempPath,"JOINKEYS.SORTED.F2.", "").toFile();
			invokeBigSorter(joinKeysF2, joinKeysF2Fields, joinComparator, joinCollationKeys, recordLengthF2, sortedJoinKeysF2);
		}

		joinedFile = Files.createTempFile(tempPath,"JOINKEYS.JOINED.", "").toFile();

		switch (joinStatement.getJoinType()) {
	    	case F1:
				applyJoinReformatLeftOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, ReformatField.FieldType.F1);
				// With REFORMAT fields the joined record takes the reformat layout, so the record
				// length used from here on changes with it.
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
	        	}
				break;
	        case F2:

				applyJoinReformatRightOuter(sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							joinedFile, ReformatField.FieldType.F2);
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
				}
	        	break;

	        case F1F2:

				applyJoinReformatFullOuter(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, ReformatField.FieldType.F1);
				if (!joinStatement.getReformatFields().isEmpty()) {
					recordLength = getReformatLength();
					inRecLength[0] = recordLength;
				}

	        	break;

	        case REFORMAT:
				applyJoinReformat(sortedJoinKeysF1, recordLengthF1, joinKeysF1Fields, 
							sortedJoinKeysF2, recordLengthF2, joinKeysF2Fields, 
							joinedFile, null);

	        	break;
	        
	        case F1ONLY:

				// F1 records whose key does not occur in F2
				try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1)) {
					try (Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2)) {
						try (Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF1).createWriter(joinedFile)) {
							
							// F2 keys are held in a hash set, so this mode does not rely on either
							// input being sorted, but all distinct F2 keys must fit in memory.
							Set<String> f2KeySet = new HashSet<>();
        					byte[] recordF2;
							
							// The F2 reader is drained before the F1 loop so every F2 key is known
							// before any F1 record is tested.
							while ((recordF2 = (byte[]) readerF2.read()) != null) {
								String key = extractJoinKeyAsString(recordF2, joinKeysF2Fields, charset);
								f2KeySet.add(key);
							}

							byte[] recordF1;
							String key;
							
							while ((recordF1 = (byte[]) readerF1.read()) != null) {
								key = extractJoinKeyAsString(recordF1, joinKeysF1Fields, charset);

								// Keys are compared as decoded strings in the job charset, not by
								// the BI comparator used for sorting, so two byte sequences that
								// decode to the same text count as a match.
								if (!f2KeySet.contains(key)) {
									writer.write(recordF1);
								}
							}
						}
					}
				}
				
				// The output keeps the F1 layout, so later sorting must use F1's length rather
				// than recordLength; invokeBigSorter reads this flag.
				joinRecordLength = recordLengthF1;
				updateJoinRecordLength = true;

	        	break;

	        case F2ONLY:
	        	
				// F2 records whose key does not occur in F1
			     try (Reader<byte[]> readerF1 = Serializer.fixedSizeRecord(recordLengthF1).createReader(sortedJoinKeysF1)) {
					try (Reader<byte[]> readerF2 = Serializer.fixedSizeRecord(recordLengthF2).createReader(sortedJoinKeysF2)) {
						try (Writer<byte[]> writer = Serializer.fixedSizeRecord(recordLengthF2).createWriter(joinedFile)) {
							
							Set<String> f1KeySet = new HashSet<>();
        					byte[] recordF1;
							
							while ((recordF1 = (byte[]) readerF1.read()) != null) {
								String key = extractJoinKeyAsString(recordF1, joinKeysF1Fields, charset);
								f1KeySet.add(key);
							}

							byte[] recordF2;
							String key;
							
							while ((recordF2 = (byte[]) readerF2.read()) != null) {
								key = extractJoinKeyAsString(recordF2, joinKeysF2Fields, charset);

								if (!f1KeySet.contains(key)) {
									writer.write(recordF2);
								}
							}
						}
					}
				}

				// The output keeps the F2 layout, so later sorting must use F2's length.
				joinRecordLength = recordLengthF2; 
				updateJoinRecordLength = true;
				break;

	        case NONE: // create matchbased output, matching only, just two input types

				// findSame compares with allFields, the F1 keys followed by the F2 keys, against
				// records of recordLength, so both files are read as if they had that length.
				Util.findSame(sortedJoinKeysF1, sortedJoinKeysF2, 
						Serializer.fixedSizeRecord(recordLength), new HSortComparator(allFields,joinComparator,charset,joinCollationKeys), 
						joinedFile);
	            break;

			default:
				break;
		}

		// Every join type ends in one temp file, which replaces the original input list.
		return Arrays.asList(joinedFile);
	}

	private String extractJoinKeyAsString(byte[] record, List<SortField> joinFields, Charset charset) {
		StringBuilder keyBuilder = new StringBuilder();
		for (SortField field : joinFields) {
			int fieldStart = field.start - 1;
			// Field start is 1-based; a field at start 5 with length 3 takes bytes 4..6 of the
			// record. A field ending past the record end throws rather than padding.
			byte[] fieldBytes = Arrays.copyOfRange(record, fieldStart, fieldStart + field.length);
			keyBuilder.append(new String(fieldBytes, charset));
		}
		return keyBuilder.toString();
	}

	private void invokeBigSorter (List<File> inputFiles, File outputFile) throws IOException {
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

		SortMessagingService.printToSystemOut("Sorting with the following parameters:\n\t Max Files Per Merge: " + maxFilesPerMerge +  ", Max Items Per File: " + maxItemsPerFile + ", Initial Sort In Parallel: " + (initialSortInParallel ? "Yes" : "No") + ", Buffer Size: " + bufferSize + ", Temp. Directory: " + tempDir);
		
		// After an F1ONLY or F2ONLY join the records keep that file's length, which can differ
		// from recordLength.
		int sortRecordLength = recordLength;

		if (updateJoinRecordLength) {
			sortRecordLength = joinRecordLength;
		}

				Sorter
						.serializer(Serializer.fixedSizeRecord(sortRecordLength))
						.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
						.input(inputFiles)
						.output(outputFile)
                        .maxFilesPerMerge(maxFilesPerMerge)
						.maxItemsPerFile(maxItemsPerFile)
						.initialSortInParallel(initialSortInParallel)
						.bufferSize(bufferSize)
						.tempDirectory(new File(tempDir))
						.unique(dupKeysFields != null && !dupKeysFields.isEmpty())
						.sort();

	}

	/**
	 * Used for the JOINKEYS inputs: it takes the caller's keys, comparators and record length
	 * instead of the main sort settings.
	 */
	private void invokeBigSorter (File inputFile, List<SortField> sortFields,  List<FieldComparator> comparators, List<Map<String, CollationKey>> collationKeys, int recordLength, File outputFile) throws IOException {

		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

				Sorter
						.serializer(Serializer.fixedSizeRecord(recordLength))
						.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
						.input(inputFile)
						.output(outputFile)
                        .maxFilesPerMerge(maxFilesPerMerge)
						.maxItemsPerFile(maxItemsPerFile)
						.initialSortInParallel(initialSortInParallel)
						.bufferSize(bufferSize)
						.tempDirectory(new File(tempDir))
						.unique(dupKeysFields != null && !dupKeysFields.isEmpty())
						.sort();

	}
	
	/**
	 * Does nothing and returns the input unchanged when no dup-key fields are set.
	 */
	private List<File> applyDupKeys(List<File> inputFiles, boolean collationKeysUsed) throws IOException {

		if ((dupKeysFields != null) && (!dupKeysFields.isEmpty())) {

			int maxFilesPerMerge = getMaxFilesPerMerge();
			// Unlike the other sorts, this one uses the plain item count, not the count adjusted
			// for duplicates.
			int maxItemsPerFile = getmaxItemsPerFile();
			boolean initialSortInParallel = getInitialSortInParallel();
			int bufferSize = getBufferSize();
			String tempDir = getSorterTempDir();

			List<FieldComparator> comparatorsList = SortUtils.getSortFieldComparators(dupKeysFields, charset, collationKeysUsed);

			File outputFile = Files.createTempFile(Paths.get(getSorterTempDir()),"DUPKEYS.", "").toFile();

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

                        // The sorted temp file replaces the input list for the following steps.
                        inputFiles = Arrays.asList(outputFile);
		}

        return inputFiles;
	}
}
