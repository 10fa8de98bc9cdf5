/*
 * Builds output records for the JOIN and REFORMAT step and post-processes each OUTFIL output file.
 * The three outer-join methods each read two fixed-length files and turn every record into a hex
 * string grouped under its join key. They then walk the keys in sorted order, pairing records from
 * both sides or a fill record for a missing side, and cut the REFORMAT fields out of each pair.
 * handleDividedSysIn applies INCLUDE/OMIT, OUTREC, IFTRAIL, IFTHEN, header/trailer and DCB length
 * changes to one OUTFIL file, in that order. It shares recordLength, the caller's outRecLength
 * array, collationKeys and totalWrittenBytes with the rest of the class. A failure sets utilRC to
 * 16 and calls exit.
 */
package com.welbenex.pgm;

import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HSORT {
    /**
     * Memory ceiling handed to the VSAM result processing in performVSAMSORT.
     */
    private static long MAX_MEMORY_SIZE = 4_000_000_000L;
    /**
     * Return code of the utility; each failure path shown sets it to 16 before calling exit.
     */
    private int utilRC = 0;
    private int recordLength;
    private boolean useInRecLength = false;
    private int outputRecordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput = 0;
    private long totalWrittenBytes;
    private boolean loggingOn;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private boolean updateOutputRecordLength = false;
    private boolean reportRecLenIncreased = false;
    /**
     * INCLUDE conditions keyed by output file path; the empty-string key holds the conditions that
     * apply when a path has no entry of its own.
     */
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    /**
     * OMIT conditions keyed by output file path, consulted only when no INCLUDE conditions were
     * found for that file.
     */
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    private Map<String, List<String>> outfilOutrec;
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    /**
     * Temporary file produced by OUTREC processing, keyed by the path of the output file it was
     * built from.
     */
    private Map<String, File> copyOutputFileMap = new HashMap<>();
    /**
     * IFTRAIL conditions per output file path, passed to SortUtils.applyOutfilIfTrail together
     * with that file's record count.
     */
    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    private Map<String, List<String>> outfilIfThen = new HashMap<>();
    /**
     * Record count per output file path, derived from file size divided by recordLength just
     * before IFTRAIL runs.
     */
    private Map<String, Long> recordCount = new HashMap<>();
    private List<File> inputFiles;
    /**
     * Static, so the list of output files is shared by every instance of this class.
     */
    private static List<File> outputFiles;
    private List<SortField> sortFields;
    private List<FieldComparator> comparators;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecFindRepFields;
    private HashMap<String, Boolean> containsOutRec; //Entry for each OUTFILE. true - contains OUTREC, false - doesn't contain OUTREC
    private List<DCB> outDCBs;
    /**
     * Null until handleDividedSysIn first computes collation keys; after that it is reused for
     * later output files unless OUTREC fields force a recompute.
     */
    private List<Map<String, CollationKey>> collationKeys = null;
    private JOIN joinStatement;
    /**
     * Full outer join: every key found in either file yields output, with a fill record standing
     * in for whichever side lacks the key.
     */
    private void applyJoinReformatFullOuter(File sortedJoinKeysF1, int recordLengthF1, List<SortField> fieldsF1,
                                            File sortedJoinKeysF2, int recordLengthF2, List<SortField> fieldsF2,
                                            File outputFile, ReformatField.FieldType fieldType) {
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        // TreeSet keeps the keys in natural String order of their hex form, so output groups come
        // out ordered by key bytes.
        Set<String> allKeys = new TreeSet<>();
        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            // Key layout for file 1 comes from its own sort fields; it is rebuilt for file 2
            // because the two files may hold their keys at different offsets.
            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            byte[] record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {

                // Records are kept as uppercase hex, two characters per byte, so field offsets
                // below are doubled.
                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                // Records with a duplicate key are appended in read order under that key, giving a
                // many-to-many product later.
                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);

                record = new byte[recordLengthF1];
            }
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];
            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);

                record = new byte[recordLengthF2];
            }


            // Fill byte defaults to 0x00 when no REFORMAT FILL is given or its prefix is neither X
            // nor C.
            Byte fill = 0x00;

            String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                // Strips the leading type letter with its quote and the closing quote, so X'FF'
                // gives "FF"; only the first byte of the result is used.
                String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                } else
                if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            // Fill record is as long as the longer input record so any field offset valid for
            // either file stays inside it.
            int fillLength = 0;
            if (recordLengthF1 > recordLengthF2) {
                fillLength = recordLengthF1;
            } else {
                fillLength = recordLengthF2;
            }

            String recFill = DatatypeConverter.printHexBinary(new byte[]{fill}).repeat(fillLength);

            // "Fill" the list that has no records if one of the lists doesn't have the current key
            List<String> unpairedRecord = Collections.singletonList(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            // For a key present on both sides, the loops emit one record per F1 x F2 combination;
            // e.g. 2 and 3 matches give 6 records.
            for (String key : allKeys) {

                List<String> file1Records = file1Data.getOrDefault(key, unpairedRecord);
                List<String> file2Records = file2Data.getOrDefault(key, unpairedRecord);

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                // Converts a 1-based byte start to hex-string offsets; start 3
                                // length 4 gives characters 4 to 12, which are bytes 3 to 6.
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;

                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                } else
                                if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }

                            } else if (reformatField.isPairedIndicator) {
                               // List equality compares contents, so this is true when file 1 had
                               // no records for the key and the fill list was substituted.
                               if (file1Records.equals(unpairedRecord)) {
                                   formattedRecordList.add(new byte[]{50});
                               }
                               else if (file2Records.equals(unpairedRecord)) {
                                   formattedRecordList.add(new byte[]{49});
                               }
                               else {
                                   formattedRecordList.add(new byte[]{66});
                               }
                            }
                        }
                        // Hex of all selected fields is turned back into bytes and the builder is
                        // reset for the next pair.
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));
                        sb.setLength(0);
                    }
                }
            }

            // All output records are collected in memory first, then written in one call.
            copyToOutputFile(formattedRecordList, outputFile);
        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Left outer join: only keys taken from file 1 drive the output, so file 2 records with
     * unmatched keys never appear.
     */
    private void applyJoinReformatLeftOuter(File sortedJoinKeysF1, int recordLengthF1, List<SortField> fieldsF1,
                                            File sortedJoinKeysF2, int recordLengthF2, List<SortField> fieldsF2,
                                            File outputFile, ReformatField.FieldType fieldType) {
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();
        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            byte[] record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {

                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                allKeys.add(joinKey);

                record = new byte[recordLengthF1];
            }
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];
            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                // File 2 records are stored but their keys are not added to allKeys, which limits
                // output to file 1 keys.
                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);

                record = new byte[recordLengthF2];
            }


            Byte fill = 0x00;

            String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                } else
                if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            int fillLength = 0;
            if (recordLengthF1 > recordLengthF2) {
                fillLength = recordLengthF1;
            } else {
                fillLength = recordLengthF2;
            }

            String recFill = DatatypeConverter.printHexBinary(new byte[] {fill}).repeat(fillLength);

            List<byte[]> formattedRecordList = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {

                // When file 2 lacks a key, a single fill record pairs with each file 1 record, so
                // every file 1 record still yields one output record.
                List<String> file1Records = file1Data.getOrDefault(key, Collections.singletonList(recFill));
                List<String> file2Records = file2Data.getOrDefault(key, Collections.singletonList(recFill));

                for (String file1Line : file1Records) {
                    for (String file2Line : file2Records) {
                        // Unlike the full outer variant, no paired indicator is written here; only
                        // F1 and F2 fields are copied.
                        for (ReformatField reformatField : joinStatement.getReformatFields()) {
                            if (reformatField.fieldType != null) {
                                int strt = (reformatField.start - 1) * 2;
                                int end = (reformatField.start - 1 + reformatField.length) * 2;

                                if (reformatField.fieldType == ReformatField.FieldType.F1) {
                                    sb.append(file1Line.substring(strt, end));
                                } else
                                if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));
                        sb.setLength(0);
                    }
                }
            }

            copyToOutputFile(formattedRecordList, outputFile);
        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }

    /**
     * Right outer join: only keys from file 2 drive the output, with a fill record replacing file
     * 1 records for keys file 1 lacks.
     */
    private void applyJoinReformatRightOuter(File sortedJoinKeysF1, int recordLengthF1, List<SortField> fieldsF1,
                                            File sortedJoinKeysF2, int recordLengthF2, List<SortField> fieldsF2,
                                            File outputFile, ReformatField.FieldType fieldType) {
        Map<String, List<String>> file1Data = new HashMap<>();
        Map<String, List<String>> file2Data = new HashMap<>();
        Set<String> allKeys = new TreeSet<>();
        try (BufferedInputStream readerF1 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF1));
             BufferedInputStream readerF2 = new BufferedInputStream(new FileInputStream(sortedJoinKeysF2))) {

            List<List<Integer>> keyMapList = createKeyMapList(fieldsF1);

            byte[] record = new byte[recordLengthF1];
            while (readerF1.read(record) != -1) {

                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                file1Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);

                record = new byte[recordLengthF1];
            }
            keyMapList = createKeyMapList(fieldsF2);

            record = new byte[recordLengthF2];
            while (readerF2.read(record) != -1) {
                String hexString = DatatypeConverter.printHexBinary(record);
                String joinKey = createJoinKey(hexString, keyMapList);

                file2Data.computeIfAbsent(joinKey, k -> new ArrayList<>()).add(hexString);
                // Only file 2 keys are collected, so file 1 records whose key never occurs in file
                // 2 are dropped.
                allKeys.add(joinKey);

                record = new byte[recordLengthF2];
            }


            Byte fill = 0x00;

            String fillStr = joinStatement.getReformatFill();
            if (fillStr != null) {
                String fillValue = fillStr.substring(2, fillStr.length() - 1);
                if (fillStr.startsWith("X")) {
                    fill = DatatypeConverter.parseHexBinary(fillValue)[0];
                } else
                if (joinStatement.getReformatFill().startsWith("C")) {
                    fill = fillValue.getBytes(charset)[0];
                }
            }

            int fillLength = 0;
            if (recordLengthF1 > recordLengthF2) {
                fillLength = recordLengthF1;
            } else {
                fillLength = recordLengthF2;
            }

            String recFill = DatatypeConverter.printHexBinary(new byte[] {fill}).repeat(fillLength);

            List<String> recFillList = new ArrayList<>();
            recFillList.add(recFill);

            List<byte[]> formattedRecordList = new ArrayList<>();

            StringBuilder sb = new StringBuilder();
            for (String key : allKeys) {

                // Missing file 1 records are replaced by one fill record, giving exactly one
                // output per file 2 record for that key.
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
                                } else
                                if (reformatField.fieldType == ReformatField.FieldType.F2) {
                                    sb.append(file2Line.substring(strt, end));
                                }
                            }
                        }
                        formattedRecordList.add(DatatypeConverter.parseHexBinary(sb.toString()));
                        sb.setLength(0);
                    }
                }
            }

            copyToOutputFile(formattedRecordList, outputFile);
        } catch (Exception exc) {
            utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot process REFORMAT statement!"});
            SortMessagingService.printToSystemOut("Error: Cannot process REFORMAT statement!");
            exit(utilRC);
        }
    }


    /**
     * Concatenates the bytes of each field in list order; fields (start 1, length 3) and (start
     * 10, length 2) yield a 5-byte array of bytes 1-3 then 10-11.
     */
    public byte[] getRecordSlice(byte[] record, List<SortField> fields) {
        List<byte[]> recordByteList = new ArrayList<byte[]>();
        for (SortField field : fields) {
            // Field start is 1-based, hence the minus one on both range ends.
            byte[] slice = Arrays.copyOfRange(record, field.start - 1, field.start + field.length - 1);
            recordByteList.add(slice);
        }
        return SortUtils.listToPrimitiveByteArray(recordByteList);
    }

    /**
     * Sum of the lengths of all REFORMAT fields, whatever their type.
     */
    private int getReformatLength() {
        int newLength = 0;
        for (ReformatField reformatField : joinStatement.getReformatFields()) {
            newLength += reformatField.length;

        }
        return newLength;
    }

    /**
     * Handles one output file of a SORTOUT that is divided into multiple OUTFIL files:
     * applies INCLUDE/OMIT, OUTREC, IFTRAIL, IFTHEN and header/trailer to it.
     */
    private void handleDividedSysIn(int outputFileIndex, int length, int []outRecLength, DCB inDCB) throws IOException {
        // With more than one output file, files whose name matches the SORTOUT pattern are left
        // out so outputFileIndex counts OUTFIL files only; a single file is used as given.
        List<File> sortofOutputFiles = outputFiles.size() > 1 ? outputFiles.stream().filter(f -> !f.getName().matches(".*(.SORTOUT.txt)")).toList() : outputFiles;

        // An index past the OUTFIL list means there is nothing to handle for this call.
        if (outputFileIndex >= sortofOutputFiles.size()) return;
        int outputRecordLength = outRecLength[0];
        // Set when the OUTREC length differs from the input length; later cleared when OUTREC or
        // INREC has already shaped the records.
        boolean enforceAdjust = outRecLength[0] != length;
        // The created file is the one read and rewritten, while the listed file's path is the key
        // for the INCLUDE/OMIT and OUTREC-flag maps.
        File outputFile = getCreatedOutputFile(sortofOutputFiles.get(outputFileIndex));

        File outputFileWithProtocol = sortofOutputFiles.get(outputFileIndex);

        if (!sortFields.isEmpty()) {
            boolean isIncl = outfilIncludes.containsKey(outputFileWithProtocol.getPath());
            // INCLUDE conditions win when both INCLUDE and OMIT exist for the same path.
            List<IncludeCondition> conditions = outfilIncludes.containsKey(outputFileWithProtocol.getPath()) ? outfilIncludes.get(outputFileWithProtocol.getPath()) : outfilOmits.get(outputFileWithProtocol.getPath());

            if (conditions != null) {
                SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT " + outputFile.getName());

                //Compute collation keys for this outfile if they aren't initialized yet or OUTREC fields are present
                if (this.collationKeys == null || (commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) ||
                        (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                    // Memory estimate is file size times the input count plus a half; a 100 MB
                    // file with 2 inputs gives 250 MB.
                    long memoryNeeded = (long) (outputFile.length() * (inputFiles.size() + 0.5));
                    if (SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead)) {
                        this.collationKeys = SortUtils.getCollationKeysForEachSortField(outputFile, length, sortFields, charset, loggingOn, recordsRead);
                    } else {
                        this.collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
                    }
                }

                String tempDir = getSorterTempDir();
                //Sort the outfile in place, keeping only the records that pass the INCLUDE/OMIT conditions
                ((Sorter.Builder4) Sorter.serializer(Serializer.fixedSizeRecord(length))
                        .comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
                        .input(new File[]{outputFile})
                        .filter(record -> SortUtils.isConditionApplied(record, conditions, isIncl, charset))
                        .output(outputFile)
                        .tempDirectory(new File(tempDir)))
                        .sort();
            }
        } else {
            boolean isIncl = true;
            // Without sort fields, a file with no own INCLUDE entry falls back to the shared entry
            // under the empty key, then to its own OMIT entry.
            List<IncludeCondition> conditions = outfilIncludes.getOrDefault(outputFileWithProtocol.getPath(), outfilIncludes.get(""));
            if (conditions == null) {
                conditions = outfilOmits.get(outputFileWithProtocol.getPath());
                isIncl = false;
            }
            if (conditions != null) {
                // INREC is applied during the copy only when this file has no OUTREC flag or its
                // flag is false.
                boolean applyInrec = !containsOutRec.containsKey(outputFileWithProtocol.getPath()) ||
                            (!containsOutRec.get(outputFileWithProtocol.getPath())) ? true : false;
                copyToOutputWithOperations(outputFile, length, outRecLength[0], isIncl, conditions, applyInrec);
                //With INREC applied during the copy, the records already have the output length
                if (applyInrec) {
                    enforceAdjust = false;
                    length = outRecLength[0];
                }
            } else {
                // With no conditions the file is left as is and the output count is derived from
                // its size; a recordLength of zero would throw here.
                recordsOutput = outputFile.length()/recordLength;
            }
        }

        //First, we apply OUTREC, then IF/THEN, OUTFIL comparison operators, then headerOrTrailer
        if (containsOutRec.containsKey(outputFileWithProtocol.getPath()) && containsOutRec.get(outputFileWithProtocol.getPath())) {
            enforceAdjust = false;
            Integer lrecl = null;
            if (outputFileIndex < outDCBs.size()) {
                lrecl = outDCBs.get(outputFileIndex).getLrecl();
            } else {
                // Falls back to matching a DCB by dataset name; no match throws
                // NoSuchElementException from get().
                lrecl = outDCBs.stream().filter(d -> d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().get().getLrecl();
            }
            File tempCopyOutputFile = manipulateOutputFileWithOUTRECFields(outputFileIndex, outputFile, outfilOutrec.get(outputFile.getPath()), null, null, false, length, outRecLength, lrecl, null);
            // When no LRECL is known, the class-wide output length becomes the local, field and
            // caller-visible lengths at once.
            if ((lrecl == null) && updateOutputRecordLength) {
                lrecl = this.outputRecordLength;
                outputRecordLength = recordLength = outRecLength[0] = lrecl;
            }
            this.copyOutputFileMap.put(outputFile.getPath(), tempCopyOutputFile);
        }

        // Size before IFTRAIL, IFTHEN and header/trailer changes, used below to correct
        // totalWrittenBytes.
        long fileSize = getFileSize(outputFile);

        // For a variable-format output DCB, the working length switches to the output record
        // length.
        if (outputFileIndex < outDCBs.size() && outDCBs.get(outputFileIndex) != null && outDCBs.get(outputFileIndex).getRecordFormat() == DCB.RecordFormat.V) {
            length = outputRecordLength;
        }
        // Record lengths are forced to the output length unless both input and output are variable
        // length.
        if (recordLength != outputRecordLength && (!isInputWithVariableLength || !isOutputWithVariableLength)) {
            recordLength = outputRecordLength;
            outRecLength[0] = outputRecordLength;
        }
        // The count must be taken before applyOutfilIfTrail, which receives it as the file's
        // record total.
        recordCount.put(outputFile.getPath(), outputFile.length() / recordLength);
        SortUtils.applyOutfilIfTrail(outputFile, recordLength, recordCount.get(outputFile.getPath()), this.outfilIfTrail.get(outputFile.getPath()), charset);
        SortUtils.applyOutfilIfThen(outputFile, recordLength, this.outfilIfThen.get(outputFile.getPath()), outRecLength, charset);
        if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
            // Header/trailer width comes from the input DCB LRECL, else recordLength, unless
            // useInRecLength selects the working length.
            int lrecl = (inDCB != null && inDCB.getLrecl() != null) ? inDCB.getLrecl(): recordLength;
            if (useInRecLength) {
                lrecl = length;
            }
            length = applyOutfilHeaderTrailer(outputFile, lrecl);
            // Swaps the old file size for the new one in the running total; e.g. total 1000, old
            // 400, new 480 gives 1080, and a total below the old size is replaced by the new size.
            if (getFileSize(outputFile) != fileSize) {
                if (totalWrittenBytes >= fileSize) {
                    totalWrittenBytes -= fileSize;
                    totalWrittenBytes += getFileSize(outputFile);
                } else {
                    totalWrittenBytes = getFileSize(outputFile);
                }
            }
            if (reportRecLenIncreased) {
                totalWrittenBytes -= fileSize;
                totalWrittenBytes += getFileSize(outputFile);
            }
        }
        // Pads or trims records to the DCB only for fixed output; adjustOutputSize is false when
        // the DCB is variable format.
        if (length != outRecLength[0] && enforceAdjust) {
            boolean adjustOutputSize = (outputFileIndex >= outDCBs.size() || outDCBs.get(outputFileIndex) == null || outDCBs.get(outputFileIndex).getRecordFormat() != DCB.RecordFormat.V);
            adjustOutputFileToDCB(outputFileIndex, outputFile, length, adjustOutputSize);
        }
    }

    /**
     * Runs a sort against a database instead of files: the database name comes from SORTIN and
     * results go to the SORTOUT path.
     */
    private static int performVSAMSORT(Charset charset, List<String> sysIN, boolean loggingOn) {
        String databaseName = getDatabaseNameFromSortin();
        String sortout = Utils.getDSNPath("sortout");
        File fileToWriteResults = new File(sortout);
        Connection conn = null;
        try {
            conn = SortUtils.getSQLConnection();
        } catch (SQLException e) {
            int utilRC = 16;
            Utils.log(true, "HCI001E", new Object[]{"Error: Cannot establish connection to DB!"});
            HSORT.exit(utilRC);
        }
        VSAMSORT vsamsort = new VSAMSORT(charset, sysIN, databaseName, fileToWriteResults, conn, loggingOn);

        // The builder steps run in a fixed order (DCB setup, SYSIN parsing, query execution,
        // result processing), and the last one returns the return code.
        int utilRC = vsamsort.setUpDCB().parseSysIn().executePreparedStatement().processResultFromQuery(MAX_MEMORY_SIZE);
        return utilRC;
    }

}
