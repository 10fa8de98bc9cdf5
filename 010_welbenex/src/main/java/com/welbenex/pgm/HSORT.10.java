package com.welbenex.pgm;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Performs the REFORMAT step of a JOIN over two key-sorted work files, writing joined records to
 * an output file; on any failure it sets return code 16, logs and exits.
 */
public class HSORT {

    private int utilRC = 0;
    private int recordLength;
    private Charset charset;
    private boolean isInputWithVariableLength;

    private JOIN joinStatement;

    /**
     * Merge join over two files read fully into memory as (key slice, record) pairs; fieldType,
     * when not null, names the file whose unpaired records are also written.
     */
    private void applyJoinReformat(final File sortedJoinKeysF1, final int recordLengthF1,
                                   final List<SortField> fieldsF1,
                                   final File sortedJoinKeysF2, final int recordLengthF2,
                                   final List<SortField> fieldsF2,
                                   final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            record = new byte[recordLengthF1];
            List<Map.Entry<byte[], byte[]>> recordF1List = new ArrayList<>();
            // A short read at end of file still counts as a record, so a trailing partial record
            // keeps stale or zero bytes in the rest of the buffer.
            while (readerF1.read(record) != -1) {
                final byte[] recordF1Slice = getRecordSlice(record, fieldsF1);
                // With variable-length input the first two bytes hold the record length
                // big-endian, e.g. 0x00 0x50 trims the record to 80 bytes; the key slice is taken
                // before trimming.
                if (isInputWithVariableLength) { //Trim to actual length (RDW)
                    final int rdwRecLen = ((record[0] & 0xFF) << 8) |
                            (record[1] & 0xFF);
                    record = Arrays.copyOf(record, rdwRecLen);
                }
                recordF1List.add(new AbstractMap.SimpleEntry<byte[], byte[]>(recordF1Slice, record));
                // A fresh buffer per record is required because the previous array is kept in the
                // list.
                record = new byte[recordLengthF1];
            }

            record = new byte[recordLengthF2];
            List<Map.Entry<byte[], byte[]>> recordF2List = new ArrayList<>();
            while (readerF2.read(record) != -1) {
                final byte[] recordF2Slice = getRecordSlice(record, fieldsF2);
                if (isInputWithVariableLength) { //Trim to actual length (RDW)
                    final int rdwRecLen = ((record[0] & 0xFF) << 8) |
                            (record[1] & 0xFF);
                    record = Arrays.copyOf(record, rdwRecLen);
                }
                recordF2List.add(new AbstractMap.SimpleEntry<byte[], byte[]>(recordF2Slice, record));
                record = new byte[recordLengthF2];
            }

            // The direction of the first F1 key field decides which comparison result means F2 has
            // moved past F1; mixed directions across key fields are not considered.
            final boolean isOrderAscending = fieldsF1.get(0).isAscending;

            List<byte[]> formattedRecordList = new ArrayList<>();
            final int batchSize = 10000;
            boolean firstBatchWritten = false;

            int index = 0;
            boolean firstMatchFound = false;
            int firstMatchIndex = 0;
            final int formattedRecordLength = getReformatLength();

            Byte fill = null;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                // The fill value is expected as X'..' or C'..': the two leading characters and the
                // closing quote are stripped, and only the first resulting byte is used.
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            // F1 records are visited in key order; index marks where the F2 scan starts, so F2 is
            // not rescanned from the beginning for each F1 record.
            for (Map.Entry<byte[], byte[]> recordF1 : recordF1List) {

                // After a run of matches the scan restarts at the first matching F2 record, so the
                // next F1 record with the same key pairs with the same F2 duplicates.
                if (firstMatchFound) {
                    index = firstMatchIndex;
                    firstMatchIndex = 0;
                    firstMatchFound = false;
                }

                int i = index;
                recordF2: for (; i < recordF2List.size(); i++) {
                    final Map.Entry<byte[], byte[]> recordF2 = recordF2List.get(i);
                    final int compare = FieldComparator.BI.compareFields(recordF1.getKey(), recordF2.getKey(),
                            null, null, null);
                    if (compare == 0) {
                        if (!joinStatement.getReformatFields().isEmpty()) {

                            List<byte[]> formattedRecord = new ArrayList<>();
                            for (int reformatFieldIndex = 0; reformatFieldIndex < joinStatement.getReformatFields().size();
                                 reformatFieldIndex++) {
                                final ReformatField reformatField = joinStatement.getReformatFields().get(reformatFieldIndex);
                                byte[] formattedRecordSlice;
                                if (fieldType != null) {
                                    final byte[] recordToReformat = reformatField.fieldType == fieldType
                                            ? recordF1.getValue() : recordF2.getValue();
                                    formattedRecordSlice = Arrays.copyOfRange(recordToReformat, reformatField.start - 1,
                                            reformatField.start - 1 + reformatField.length);
                                } else if (reformatField.fieldType == null && reformatFieldIndex > 0
                                        && joinStatement.getReformatFields().get(reformatFieldIndex - 1).start == 1
                                        && joinStatement.getReformatFields().get(reformatFieldIndex - 1).length == 4
                                        && reformatField.length == 0) {

                                    final byte[] recordToReformat =
                                            joinStatement.getReformatFields().get(reformatFieldIndex - 1).fieldType ==
                                                    ReformatField.FieldType.F1
                                                    ? recordF1.getValue() : recordF2.getValue();
                                    formattedRecordSlice = Arrays.copyOfRange(recordToReformat,
                                            reformatField.start - 1, recordToReformat.length);
                                }
                                else {
                                    formattedRecordSlice = Arrays.copyOfRange(reformatField.fieldType ==
                                                    ReformatField.FieldType.F1 ? recordF1.getValue() : recordF2.getValue(),
                                            reformatField.start - 1,
                                            reformatField.start - 1 + reformatField.length);
                                }

                                formattedRecord.add(formattedRecordSlice);
                            }
                            formattedRecordList.addAll(formattedRecord);

                            // Variable-length output is padded with spaces or nulls up to
                            // recordLength so every written record reaches at least that length.
                            if (isInputWithVariableLength) { //Pad to record length
                                final int totalFormattedRecordLength = formattedRecord.stream()
                                        .mapToInt(r -> r.length).sum();
                                if (totalFormattedRecordLength < recordLength) {
                                    final byte[] pad = new byte[recordLength - totalFormattedRecordLength];
                                    SortUtils.fillArrayWithSpacesOrNull(pad);
                                    formattedRecordList.add(pad);
                                }
                            }

                            // When a fill byte is set, each joined record is padded up to the
                            // total REFORMAT length, e.g. 70 bytes of fields with a length of 80
                            // adds 10 fill bytes.
                            if (fill != null) {
                                final int totalFormattedRecordLength = formattedRecord.stream()
                                        .mapToInt(r -> r.length).sum();
                                if (totalFormattedRecordLength < formattedRecordLength) {
                                    final byte[] fillBytes =
                                            new byte[formattedRecordLength - totalFormattedRecordLength];
                                    Arrays.fill(fillBytes, fill);
                                    formattedRecordList.add(fillBytes);
                                }
                            }

                            // The list holds slices rather than whole records, so a batch of 10000
                            // entries can end partway through a record; the first batch creates
                            // the file and later ones append.
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }
                        else {
                            // With no REFORMAT fields a match writes the F2 record unchanged.
                            formattedRecordList.add(recordF2.getValue());
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }

                        if (!firstMatchFound) {
                            // index, not i, is stored here, which is only the first matching
                            // position when the match starts where the scan began.
                            firstMatchIndex = index;
                            firstMatchFound = true;
                        }
                    }
                    else if (compare < 0 && isOrderAscending || compare > 0 && !isOrderAscending) {
                        // F2 is already past the F1 key: no further match for this F1 record
                        if (!firstMatchFound) {
                            // The next F1 record resumes at this F2 position only if no match was
                            // seen; after a match the restart point above is used instead.
                            index = i;
                        }
                        break recordF2;
                    }
                }

                // An unpaired F1 record is written only when fieldType is set; firstMatchFound is
                // still true here after a match and is reset at the top of the next iteration.
                if (fieldType != null && !firstMatchFound) {// unpaired F1 record: no match in F2
                    if (joinStatement.getReformatFields().isEmpty()) {// no reformat fields
                        formattedRecordList.add(recordF1.getValue());//add F1
                        if (formattedRecordList.size() >= batchSize) {
                            if (!firstBatchWritten) {
                                copyToOutputFile(formattedRecordList, outputFile);
                                firstBatchWritten = true;
                            }
                            else {
                                appendToOutputFile(formattedRecordList, outputFile);
                            }
                            formattedRecordList.clear();
                        }
                    } else {// F1 data, and blank fields for the other file's reformat fields
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            byte[] formattedRecord;
                            if (reformatField.fieldType == fieldType) {
                                formattedRecord = Arrays.copyOfRange(recordF1.getValue(), reformatField.start - 1,
                                        reformatField.start - 1 + reformatField.length);
                            } else {
                                // Fields taken from the other file are filled with spaces or nulls
                                // of the same length, so unpaired output keeps the layout of
                                // paired output.
                                formattedRecord = new byte[reformatField.length];
                                SortUtils.fillArrayWithSpacesOrNull(formattedRecord);
                            }
                            formattedRecordList.add(formattedRecord);
                            if (formattedRecordList.size() >= batchSize) {
                                if (!firstBatchWritten) {
                                    copyToOutputFile(formattedRecordList, outputFile);
                                    firstBatchWritten = true;
                                }
                                else {
                                    appendToOutputFile(formattedRecordList, outputFile);
                                }
                                formattedRecordList.clear();
                            }
                        }
                    }
                }

            }
            // Flushes the remainder; when no batch was written yet this also creates the output
            // file.
            if (formattedRecordList.size() > 0) {
                if (!firstBatchWritten) {
                    copyToOutputFile(formattedRecordList, outputFile);
                    firstBatchWritten = true;
                }
                else {
                    appendToOutputFile(formattedRecordList, outputFile);
                }
                formattedRecordList.clear();
            }
        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    // Function to create a map for key fields coordinates
    private static List<List<Integer>> createKeyMapList(List<SortField> sortFieldList) {
        List<List<Integer>> keyMapList = new ArrayList<>();
        for (SortField sf : sortFieldList) {
            List<Integer> keyCoordinates = new ArrayList<>();
            int fieldStart = sf.start - 1;
            int fieldLen = sf.length;
            int keyLength = fieldLen;
            int keyStartPos = fieldStart * 2; // Each byte is 2 hex characters
            int keyEndPos = (fieldStart + keyLength) * 2;

            keyCoordinates.add(keyStartPos);
            keyCoordinates.add(keyEndPos);

            keyMapList.add(keyCoordinates);
        }

        return keyMapList;
    }

    // Function to create the join key using keyMapList
    private static String createJoinKey(String hexString, List<List<Integer>> keyMapList) {
        StringBuilder sb = new StringBuilder();
        for (List<Integer> keyCoordinates : keyMapList) {
            sb.append(hexString.substring(keyCoordinates.get(0), keyCoordinates.get(1)));
        }
        return sb.toString();
    }

    /**
     * Sum of key field lengths in bytes.
     */
    private static int getJoinKeyLength(List<SortField> sortFieldList) {
        int joinKeyLength = 0;
        for (SortField sf : sortFieldList) {
            joinKeyLength += sf.length;
        }
        return joinKeyLength;
    }

    /**
     * Full outer join: every key seen in either file is written, with missing sides replaced by
     * one fill record; records are held as hex strings in memory.
     */
    private void applyJoinReformatFullOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                            final List<SortField> fieldsF1,
                                            final File sortedJoinKeysF2, final int recordLengthF2,
                                            final List<SortField> fieldsF2,
                                            final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        // The TreeSet orders output by the hex text of the key, which is unsigned byte order, not
        // the order of the sorted input.
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                // Records with the same key keep their input order in the list.
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF2];
            }

            // The default fill is a space as encoded by the cast of ' ', not converted through the
            // charset.
            Byte fill = (byte) ' ';
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            // The fill record covers the longer record length, so substrings for any REFORMAT
            // field of either file stay in range.
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);
            // The same list instance is used for both sides, so the indicator checks below can
            // tell that a side had no records for this key.
            List<String> unpairedRecord = Collections.singletonList(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, unpairedRecord);
                List<String> file2Records = file2Data.getOrDefault(key, unpairedRecord);

                // Duplicate keys on both sides produce their cross product.
                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                            else if (reformatField.isPairedIndicator) {
                                if (file1Records.equals(unpairedRecord)) {
                                    formattedRecordList.add(new byte[]{'2'});
                                }
                                else if (file2Records.equals(unpairedRecord)) {
                                    formattedRecordList.add(new byte[]{'1'});
                                }
                                else {
                                    formattedRecordList.add(new byte[]{'B'});
                                }
                            }
                        }
                        // A field naming neither F1 nor F2 adds nothing, and an empty builder
                        // yields an empty entry.
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Left outer join: only keys from F1 enter allKeys, so F2 records with other keys are dropped
     * and missing F2 sides get the fill record.
     */
    private void applyJoinReformatLeftOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                            final List<SortField> fieldsF1,
                                            final File sortedJoinKeysF2, final int recordLengthF2,
                                            final List<SortField> fieldsF2,
                                            final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                record = new byte[recordLengthF2];
            }

            // Default fill is a zero byte here, unlike the full outer join.
            Byte fill = (byte) 0;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            // Key order comes from the hex text of the key, as in the full outer join.
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, Collections.singletonList(recFill));
                List<String> file2Records = file2Data.getOrDefault(key, Collections.singletonList(recFill));

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Right outer join: only keys from F2 enter allKeys, so F1 records with other keys are dropped
     * and missing F1 sides get the fill record.
     */
    private void applyJoinReformatRightOuter(final File sortedJoinKeysF1, final int recordLengthF1,
                                             final List<SortField> fieldsF1,
                                             final File sortedJoinKeysF2, final int recordLengthF2,
                                             final List<SortField> fieldsF2,
                                             final File outputFile, final ReformatField.FieldType fieldType) {
        byte[] record;

        // Create maps to store data from F1 and F2
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();

        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                record = new byte[recordLengthF1];
            }

            // Process each line from F2
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];

            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);

                String joinKey = createJoinKey(hexString, keyMapList);
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);
                record = new byte[recordLengthF2];
            }

            Byte fill = (byte) 0;
            final String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                final String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                }
                else if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            // Sized to the longer of the two record lengths so F1 field offsets on the fill record
            // stay in range.
            final int fillLength = recordLengthF1 > recordLengthF2 ? recordLengthF1 : recordLengthF2;
            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);
            List<String> recFillList = new ArrayList<>();
            recFillList.add(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            // Create lines combining data from F1 and F2
            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {
                List<String> file1Records = file1Data.getOrDefault(key, Collections.singletonList(recFill));
                List<String> file2Records = file2Data.getOrDefault(key, Collections.singletonList(recFill));

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;
                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                }
                                else if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));

                        // Clear StringBuilder for the next combination
                        sb.setLength(0);
                    }
                }
            }

            // Write the results to the output file
            copyToOutputFile(formattedRecordList, outputFile);

        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E",
                    new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }


}
