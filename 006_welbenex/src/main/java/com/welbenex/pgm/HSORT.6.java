/*
 * Runs the file-conversion and control-statement preparation steps of a sort utility that works on
 * fixed-size records of recordLength bytes. Symbolic names are substituted into SYSIN statements,
 * and the charset comes from a DCB or a configuration property. Variable-length (RDW) or
 * line-sequential input is rewritten into fixed-size temporary files so every record fills one
 * recordLength slot. Sorted fixed-size output is converted back to each output DCB's format, with
 * the OUTFIL FTOV and VLTRIM options applied, or appended to a saved copy of the original output.
 * The instance fields recordLength, charset, outDCBs and the OUTFIL maps are shared by these steps
 * and must be set before the conversions run.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.fields.SortField;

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
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

public class HSORT {

    /**
     * Every fixed-size slot written or read by the conversions below is exactly this many bytes;
     * an RDW length larger than it stops input conversion.
     */
    private int recordLength; // SORT RECORD LENGTH
    private Charset charset;
    /**
     * Passed unchanged to the collation-key computation in populateCollationKeys.
     */
    private long recordsRead;
    private boolean loggingOn;

    private Map<String, String> dds;
    /**
     * Keyed by the output file path; a true entry makes the RDW conversion write the full
     * recordLength as each record's length instead of reading it from the slot.
     */
    private Map<String, Boolean> outfilFTOV = new HashMap<>();
    /**
     * Keyed by the output file path; each value is a quoted trim literal such as C'x' or X'..',
     * whose first byte is stripped from the end of each RDW record.
     */
    private Map<String, String> outfilVLTRIM = new HashMap<>();
    private List<File> inputFiles; // SORTIN DD Dataset
    /**
     * Indexed in parallel with outDCBs, so the copy at position outIdx belongs to the output DCB
     * at the same position.
     */
    private List<File> copiedOriginalOutputFiles; // copies of the original SORTOUT DD Dataset
    private List<String> sysIn; // SYSIN control statements
    private List<SortField> sortFields;

    /**
     * Static, so the list is shared by all instances; transformRecordDescriptorWordToFixedSize
     * uses it to skip inputs whose DCB declares no protocols.
     */
    private static List<DCB> inDCBList; // SORTIN DCB
    private List<DCB> outDCBs; // SORTOUT DCB
    /**
     * Holds one map per sort field once populateCollationKeys has run; it stays null until then.
     */
    private List<Map<String, CollationKey>> collationKeys = null;

    /**
     * Replace the symbolic names in the control statements with their values
     *
     * @param symNames symbolic names and their values
     * @param sysIn control statements
     * @return control statements with the symbolic names applied
     */
    public static List<String> applySymNames(Map<String, String> symNames, List<String> sysIn) {
        // Built in two passes: continuation lines are first joined into whole statements, then
        // each statement has its symbols replaced in place.
        List<String> symNamesAppliedList = new ArrayList<>();

        try {
            /*
                combine control statements split by ","

                ex) INREC FIELDS=(1,5,C'D',9,11,C'D',16,LAST,
                                  53)
             */
            for (int i = 0; i < sysIn.size(); i++) {
                String fullIn = sysIn.get(i);
                String fullInTrimmed = fullIn.trim();

                // A line ending in a comma is joined with the following lines, but only while some
                // symbol name occurs in the text so far or in the next line; otherwise the lines
                // stay separate entries.
                while (fullInTrimmed.endsWith(",")) {
                    String fullInTrimmedFinal = fullInTrimmed;

                    int nextIndex = i+1;
                    if (nextIndex >= sysIn.size()) break;

                    boolean keyFound = symNames.keySet().stream().anyMatch(k -> fullInTrimmedFinal.contains(k) ||
                            sysIn.get(nextIndex).trim().contains(k) );
                    if (!keyFound) break;

                    i++;
                    String nextSysIn = sysIn.get(i).trim();
                    // The leading indentation of the first line is kept, and trailing spaces are
                    // dropped so the trimmed next line follows the comma directly, giving for
                    // example INREC FIELDS=(1,5,16,LAST,53).
                    fullIn = fullIn.stripTrailing() /* remove any trailing spaces */ + nextSysIn;
                    fullInTrimmed = fullInTrimmed + nextSysIn;
                }

                symNamesAppliedList.add(fullIn);
            }

            for (int i = 0; i < symNamesAppliedList.size(); i++) {

                String fullIn = symNamesAppliedList.get(i);
                String fullInTrimmed = fullIn.trim();

                // Each symbol is applied to the text left by the previous one, while the statement
                // type is still judged from fullInTrimmed, the trimmed text before any
                // replacement.
                for (String symName : symNames.keySet()) {
                    // Blank names and names starting with an asterisk are never substituted.
                    if (symName.trim().isEmpty() || symName.startsWith("*"))
                        continue;
                    if (fullIn.contains(symName)) {
                        // The word-boundary pattern keeps a symbol from matching inside a longer
                        // word, so a symbol LEN is not replaced inside LENGTH.
                        String symNamePattern = "\\b" + symName + "\\b";
                        String symNameValue = symNames.get(symName);
                        if (fullInTrimmed.startsWith("INREC")
                                || fullInTrimmed.startsWith("OUTREC")
                                || fullInTrimmed.startsWith("JOINKEYS")
                                || fullInTrimmed.startsWith("REFORMAT")
                        ) {
                            // For these statements a value with two or more comma-separated parts
                            // is cut down to its first two, trimmed: a value "1, 5, CH" becomes
                            // "1,5".
                            if (symNameValue.split(",").length >= 2) {
                                fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
                            } else {
                                fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
                            }
                        } else if (
                                fullInTrimmed.startsWith("MERGE")
                                        || fullInTrimmed.startsWith("SORT")
                                        || fullInTrimmed.startsWith("SUM")
                                        || fullInTrimmed.startsWith("INCLUDE")
                                        || fullInTrimmed.startsWith("OMIT")
                        ) {
                            // Here the two-part reduction happens only when the statement contains
                            // FORMAT; a value without a comma then throws on index 1 and is
                            // reported through the catch block below.
                            if (fullIn.contains("FORMAT")) {
                                fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
                            } else {
                                fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
                            }
                        } else {
                            fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
                        }
                        symNamesAppliedList.set(i, fullIn);
                    }
                }
            }


        } catch (Exception exc) {
            // Any exception from either pass, including an invalid regular expression built from a
            // symbol name, ends up here and is reported as one generic symbol error before
            // exit(16).
            SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");

            exit(16);
        }


        return symNamesAppliedList;

    }

    /**
     * Get the maximum memory size specified in the arguments
     *
     * @param args arguments
     * @return the maximum memory size specified in the arguments. -1 means no value was specified in the argument.
     */
    private static long getXmxFromArguments(List<String> args) {
        // Stays -1 when no argument starts with -xmx, which the return value documents as "not
        // specified".
        long xmx = -1;

        for (String arg : args) {
            String currArg = arg.toLowerCase().trim();

            if (!currArg.startsWith("-xmx")) continue;

            // All non-digit characters are removed, so "-Xmx512m" yields 512 and the suffix is
            // checked separately below.
            String numStr = currArg.replaceAll("[^0-9]", "");
            xmx = Long.parseLong(numStr);

            // The suffix scales to bytes: "-xmx512m" gives 512 * 1048576 = 536870912, "-xmx2g"
            // gives 2147483648, and a value with no suffix is taken as bytes.
            if (currArg.endsWith("k")) {
                xmx *= 1024L;
            } else if (currArg.endsWith("m")) {
                xmx *= 1024L * 1024L;
            } else if (currArg.endsWith("g")) {
                xmx *= 1024L * 1024L * 1024L;
            }

            // Only the first -xmx argument counts; later ones are ignored.
            break;
        }

        return xmx;
    }

    /**
     * Resolution order: the DCB's own charset, else for a null DCB the dcb.DEFAULT-charset
     * property, else ISO-8859-1; an unknown name also falls back to ISO-8859-1 through
     * getCharsetFromString.
     */
    private static Charset getCharsetFromDCB(DCB dcb) {
        if (dcb == null) {
            SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
            String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");

            if (propertyCharset == null || propertyCharset.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
                return StandardCharsets.ISO_8859_1;
            } else {
                return getCharsetFromString(propertyCharset);
            }
        } else {
            String charset = dcb.getCharset();

            if (charset == null || charset.isEmpty()) {
                SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
                return StandardCharsets.ISO_8859_1;
            } else {
                return getCharsetFromString(charset);
            }
        }
    }

    /**
     * Callers check for null and empty before calling, so only illegal or unsupported names reach
     * the fallback.
     */
    private static Charset getCharsetFromString(String charsetStr) {
        Charset charset;

        try {
            charset = Charset.forName(charsetStr);
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            SortMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. Going to use a default charset.", charsetStr));
            return StandardCharsets.ISO_8859_1;
        }

        return charset;
    }

    /**
     * Returns true as soon as any SORTIN DCB has VS organization, and false when no SORTIN dataset
     * is listed at all.
     */
    private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
        List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
        List<DCB> inDCBs = new ArrayList<>();
        if (inputDSNPaths.isEmpty()) {
            return false;
        }

        inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);

        for (DCB dcb : inDCBs) {
            if (dcb.isOrganization(DCB.Organization.VS)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The dataset file name is lowercased and its dots become underscores, so a path ending in
     * MY.INPUT.FILE gives my_input_file.
     */
    private static String getDatabaseNameFromSortin() {

        String filepath = Utils.getDSNPathStartingWith("sortin");
        return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
    }

    /**
     * Needs sortFields, recordLength and charset set first; when keys are unused, one empty
     * placeholder per sort field keeps the list's size matched to sortFields.
     */
    private void populateCollationKeys(boolean collationKeysUsed, List<File> inputFiles ) throws IOException {

        if (collationKeysUsed) {
            collationKeys = SortUtils.getCollationKeysForEachSortField(inputFiles, this.recordLength, this.sortFields, this.charset, this.loggingOn, this.recordsRead);
        } else {
            collationKeys = SortUtils.initEmptyCollationKeys(this.sortFields.size());
        }
    }

    /**
     * The protocols are checked in the order SYNC, IBMV, IBMVB and the first match wins; a null
     * DCB or one without these protocols sends every input through line-sequential conversion.
     */
    private void transformInput(DCB inputDCB) {
        DCB.Protocol protocol = null;

        if (inputDCB != null) {
            if (inputDCB.hasProtocol(DCB.Protocol.SYNC)) {
                protocol = DCB.Protocol.SYNC;
            } else if (inputDCB.hasProtocol(DCB.Protocol.IBMV)) {
                protocol = DCB.Protocol.IBMV;
            } else if (inputDCB.hasProtocol(DCB.Protocol.IBMVB)) {
                protocol = DCB.Protocol.IBMVB;
            }
        }
        if (protocol == null) {
            // The inputFiles list is replaced with the converted files, so later steps read the
            // fixed-size copies rather than the originals.
            inputFiles = inputFiles.stream().map(file -> transformLineSequentialFileToFixedSize(file)).collect(Collectors.toList());
        } else {
            DCB.Protocol finalProtocol = protocol;
            inputFiles = inputFiles.stream().map(file -> transformRecordDescriptorWordToFixedSize(file, finalProtocol)).collect(Collectors.toList());
        }
    }

    /**
     * An outIdx past the end of outDCBs, or a DCB without an RDW protocol, gets line-sequential
     * output; the protocols are checked in the same order as for input.
     */
    private void transformOutput(File outputFile, int outIdx) throws IOException {
        if (outIdx < outDCBs.size() && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.SYNC)) {
            transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.SYNC);
        } else if (outIdx < outDCBs.size() && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMV)) {
            transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.IBMV);
        } else if (outIdx < outDCBs.size() && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMVB)) {
            transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.IBMVB);
        } else {
            transformFixedSizeFileToLineSequential(outputFile);
        }
    }

    /**
     * Append the new output to the original content
     *
     * @param outputFile            newly generated file
     * @param outIdx                index of the output in the list of output DCBs
     * @throws IOException
     */
    private void appendNewOutputToOriginalContent(File outputFile, int outIdx) throws IOException {
        // The saved original comes first and the new output second, so the original content ends
        // up ahead of the new records.
        File originalOutputFile =  copiedOriginalOutputFiles.get(outIdx);
        File tempFile = new File(originalOutputFile.getAbsolutePath() + ".temp");
        // The temporary file is only scheduled for deletion when the JVM exits, so it remains on
        // disk for the rest of the run.
        tempFile.deleteOnExit();

        boolean isLineSequential = false;
        if (outDCBs != null && outDCBs.size() > outIdx) {
            isLineSequential = outDCBs.get(outIdx).getOrientation() == DCB.Orientation.LINESEQUENTIAL;
        }

        // Three writes: the original into the temp file, the new output appended to it, then the
        // combined temp file copied back over outputFile.
        SortUtils.writeToVariableRecordLengthFile(originalOutputFile, tempFile, false, isLineSequential);
        SortUtils.writeToVariableRecordLengthFile(outputFile, tempFile, true, isLineSequential);
        SortUtils.writeToVariableRecordLengthFile(tempFile, outputFile, false, isLineSequential);
    }

    /**
     * A null protocol leaves the file untouched; otherwise the file is rewritten in place with
     * each record's length prefix removed.
     */
    private File transformFixedSizeWithRDWToFixedSize(File file, DCB.Protocol protocol, int oldRecordLength, int newRecordLength) throws FileNotFoundException, IOException {
        if (protocol == null) {
            return file;
        }

        List<byte[]> newRecordList = new ArrayList<>();

        String filePath = SortUtils.getFilePathWithRemovedProtocols(file);

        // The source path comes from SortUtils.getFilePathWithRemovedProtocols, while the result
        // is written to the File object given by the caller.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)))) {
            int lengthBytesLength;
            // SYNC uses a 2-byte length prefix and IBMV/IBMVB a 4-byte one; any other protocol is
            // treated as 2 bytes.
            switch (protocol) {
                case SYNC:
                    lengthBytesLength = 2;
                    break;
                case IBMV:
                case IBMVB:
                    lengthBytesLength = 4;
                    break;
                default:
                    lengthBytesLength = 2;
                    break;
            }

            byte[] oldRecord = new byte[oldRecordLength];
            while ((inputStream.read(oldRecord)) != -1) {
                byte[] newRecord = new byte[newRecordLength];
                // The copy skips the length prefix and copies at most the bytes that follow it in
                // the old record, limited to the new record length.
                System.arraycopy(oldRecord, lengthBytesLength, newRecord, 0, Math.min(oldRecordLength - lengthBytesLength, newRecordLength));
                newRecordList.add(newRecord);
                oldRecord = new byte[oldRecordLength];
            }
        }

        // An input with no records leaves the target file as it was instead of truncating it.
        if (newRecordList.size() > 0) {
            try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file))) {
                for (byte[] newRecord : newRecordList) {
                    outputStream.write(newRecord);
                }
            }
        }

        return file;
    }

    /**
     * An input whose DCB, matched by dataset name ignoring case, declares no protocols is returned
     * as it is, without conversion.
     */
    private File transformRecordDescriptorWordToFixedSize(File inputFile, DCB.Protocol protocol) {
        if (inDCBList != null && inDCBList.size() > 0) {
            for (DCB inDCB : inDCBList) {
                if (inDCB != null && inDCB.getDatasetName() != null &&
                        inDCB.getDatasetName().equalsIgnoreCase(inputFile.getName()) && inDCB.getProtocols() == null) {
                    return inputFile;
                }
            }
        }

        File transformedInput = null;

        try {
            transformedInput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.INPUT.", "").toFile();
        } catch (IOException e) {
            SortMessagingService.printToSystemOut("Cannot convert file in RDW format " + inputFile.getPath() + ". Temp file cannot be created.");
            exit(16);
        }

        String filePath = SortUtils.getFilePathWithRemovedProtocols(inputFile);

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedInput))) {
            Integer lengthBytesLength = null;
            switch (protocol) {
                case SYNC:
                    lengthBytesLength = 2;
                    break;
                case IBMV:
                case IBMVB:
                    lengthBytesLength = 4;
                    break;
                default:
                    lengthBytesLength = 2;
                    break;
            }

            byte[] lengthBytes = new byte[lengthBytesLength];

            // Each loop pass reads one length prefix, then that record's bytes, and writes one
            // recordLength slot, until the stream is exhausted.
            while ((inputStream.read(lengthBytes)) != -1) {
                Integer currRecLen = null;
                byte[] record = null;

                switch (protocol) {
                    case SYNC:
                        // Only the first two bytes hold the length, read big-endian: bytes 00 05
                        // give 5.
                        currRecLen = (lengthBytes[0] & 0xFF) << 8 | (lengthBytes[1] & 0xFF);
                        record = new byte[currRecLen];
                        break;
                    case IBMV:
                    case IBMVB:
                        // For IBMV/IBMVB the length counts the 4-byte descriptor itself, so a
                        // prefix 00 0C 00 00 gives 12 and 8 data bytes are read.
                        currRecLen = (lengthBytes[0] & 0xFF) << 8 | (lengthBytes[1] & 0xFF);
                        record = new byte[currRecLen - 4];
                        break;
                    default:
                        currRecLen = (lengthBytes[0] & 0xFF) << 8 | (lengthBytes[1] & 0xFF);
                        record = new byte[currRecLen];
                        break;
                }

                // The length is compared as read, descriptor included for IBMV/IBMVB, so the whole
                // record must fit in one recordLength slot.
                if (currRecLen > recordLength) {
                    SortMessagingService.printToSystemOut(String.format("A record with length - %d is found which is larger than the maximum record length - %d", currRecLen, recordLength));
                    exit(16);
                }

                inputStream.read(record);

                byte[] paddedRecord = getPaddedRecordWithLengthEncodedAtTheEnd(record, lengthBytes, protocol);
                outputStream.write(paddedRecord);

                // A fresh buffer per record leaves no bytes from the previous prefix behind if a
                // later read is short.
                lengthBytes = new byte[lengthBytesLength];
            }
        } catch (IOException e) {
            SortMessagingService.printToSystemOut(String.format("Cannot convert file in RDW format %s. File is not found.", inputFile.getName()));
            exit(16);
        }

        return transformedInput;
    }

    /**
     * Builds the internal fixed-size slot that the output conversion reverses: for SYNC the data
     * sits at offset 0 and the 2-byte length occupies the slot's last two bytes; for IBMV/IBMVB
     * the 4-byte descriptor comes first and the data follows at offset 4.
     */
    private byte[] getPaddedRecordWithLengthEncodedAtTheEnd(byte[] record, byte[] encodedLength, DCB.Protocol protocol) {
        byte[] paddedRecord = new byte[recordLength];

        switch (protocol) {
            case SYNC:
                System.arraycopy(record, 0, paddedRecord, 0, record.length);
                // For example, with a recordLength of 80 a SYNC record of 5 bytes fills offsets 0
                // to 4, and its length bytes land at offsets 78 and 79.
                System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 2, encodedLength.length);
                break;
            case IBMV:
            case IBMVB:
                System.arraycopy(encodedLength, 0, paddedRecord, 0, encodedLength.length);
                System.arraycopy(record, 0, paddedRecord, 4, record.length);
                break;
            default:
                System.arraycopy(record, 0, paddedRecord, 0, record.length);
                System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 2, encodedLength.length);
                break;
        }

        return paddedRecord;
    }

    /**
     * Converts a fixed-size output file to the RDW format of the given protocol, in place.
     *
     * @param outputFile file to convert
     * @param protocol RDW protocol of the output
     */
    private void transformFixedSizeFileToRecordDescriptorWordFormat(File outputFile, DCB.Protocol protocol) throws IOException {
        File tempOutput = null;

        try {
            tempOutput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.OUTPUT.", "").toFile();
        } catch (IOException e) {
            SortMessagingService.printToSystemOut("Cannot convert file to RDW format " + outputFile.getPath() + ". Temp file cannot be created.");
            exit(16);
        }

        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(outputFile));
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempOutput))) {
            // The input is read in recordLength slots, matching the layout written by
            // getPaddedRecordWithLengthEncodedAtTheEnd.
            byte[] currRecord = new byte[recordLength];

            while (inputStream.read(currRecord) != -1) {
                Integer recLen = null;

                // With FTOV, the length is the full recordLength written big-endian into the first
                // two bytes of a new 4-byte word (80 gives 00 50), followed by the first
                // recordLength - 4 bytes of the slot.
                if (outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
                    recLen = recordLength;
                    byte[] record = new byte[recordLength];
                    byte[] rdwVal = new byte[4];
                    System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, rdwVal, 0, 2);
                    System.arraycopy(rdwVal, 0, record, 0, rdwVal.length);
                    System.arraycopy(currRecord, 0, record, 4, currRecord.length - 4);
                    currRecord = record;
                } else {
                    switch (protocol) {
                        case SYNC:
                            // For SYNC the data length is read from the last two bytes of the
                            // slot, where input conversion placed it.
                            recLen = (currRecord[recordLength - 2] & 0xFF) << 8 | (currRecord[recordLength - 1] & 0xFF);
                            break;
                        case IBMV:
                        case IBMVB:
                            // For IBMV/IBMVB the length in the first two bytes already counts the
                            // 4-byte descriptor.
                            recLen = (currRecord[0] & 0xFF) << 8 | (currRecord[1] & 0xFF);
                            break;
                        default:
                            recLen = (currRecord[recordLength - 2] & 0xFF) << 8 | (currRecord[recordLength - 1] & 0xFF);
                            break;
                    }
                }

                byte[] realRecord = null;

                switch (protocol) {
                    case SYNC:
                        // The SYNC record is re-emitted as its 2-byte length followed by recLen
                        // data bytes, with the copy capped at recordLength.
                        realRecord = new byte[recLen + 2];
                        System.arraycopy(currRecord, recordLength - 2, realRecord, 0, 2);
                        System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
                        break;
                    case IBMV:
                    case IBMVB:
                        realRecord = new byte[recLen];
                        // The IBMV/IBMVB record is copied with its descriptor, which is already at
                        // the front of the slot.
                        System.arraycopy(currRecord, 0, realRecord, 0, recLen);
                        break;
                    default:
                        realRecord = new byte[recLen + 2];
                        System.arraycopy(currRecord, recordLength - 2, realRecord, 0, 2);
                        System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
                        break;
                }

                if (outfilVLTRIM != null && outfilVLTRIM.containsKey(outputFile.getPath())) {
                    Byte trimByte = null;
                    String trimField = outfilVLTRIM.get(outputFile.getPath()).trim();
                    // The literal between the first and last quote is the trim text; C'x' gives x.
                    String trimStr = trimField.substring(trimField.indexOf("'") + 1, trimField.lastIndexOf("'"));

                    if (trimField.toUpperCase().startsWith("X")) { // hex byte
                        // A hex literal is parsed to bytes, decoded with the IBM-273 charset and
                        // re-encoded in the sort charset; only the first resulting byte is used.
                        trimByte = new String(DatatypeConverter.parseHexBinary(trimStr), "IBM-273").getBytes(charset)[0];
                    } else if (trimField.toUpperCase().startsWith("C")) {
                        trimByte = trimStr.getBytes(charset)[0];

                    } else {
                        SortMessagingService.printToSystemErr("Unknown VLTRIM type: " + trimField);
                        System.exit(16);
                    }

                    if (trimByte == null) {
                        SortMessagingService.printToSystemErr("Unknown VLTRIM value: " + trimField);
                        System.exit(16);
                    }

                    // Trimming looks only at the bytes after the 4-byte descriptor.
                    byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);

                    int trimIndex = record.length;
                    // Trailing bytes equal to trimByte are dropped: data AB followed by three trim
                    // bytes gives trimIndex 2, and a record made only of trim bytes becomes empty.
                    for (int i = record.length - 1; i >= 0; i--) {
                        if (trimByte.compareTo(  record[i]) != 0)
                            break;
                        trimIndex = i;
                    }

                    record = Arrays.copyOfRange(record, 0, trimIndex);

                    // The new length counts the descriptor again: 2 data bytes give 6, written as
                    // 00 06 in the first two bytes, while bytes 2 and 3 stay zero.
                    recLen = record.length + 4;
                    realRecord = new byte[recLen];
                    System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, realRecord, 0, 2);
                    System.arraycopy(record, 0, realRecord, 4, record.length);
                }

                outputStream.write(realRecord);
            }

            outputStream.flush();
        } catch (IOException e) {
            SortMessagingService.printToSystemOut(String.format("Cannot convert fixed size file %s. File is not found.", outputFile.getName()));
            exit(16);
        }

        // The converted temp file is copied back over outputFile, so the caller keeps the same
        // path.
        SortUtils.writeToVariableRecordLengthFile(tempOutput, outputFile, false, null);
    }



}
