/*
 * After a sort run, checks that input and output byte totals divide evenly by their record
 * lengths, sets return code 16 and exits on a mismatch, then derives the output record count and
 * logs statistics. printStatistics relies on fields such as totalReadBytes, totalWrittenBytes,
 * outputFiles, dividedByOutFilSysIn and outDCBs already holding the run's values.
 * isInputRecordLengthCorrect backs the input check with per-DCB file sizes. printSymnout
 * separately writes the SYMNAMES statements and their symbol names to every SYMNOUT file.
 */
package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

public class HSORT {
    /**
     * Return code of the utility; printStatistics sets 16 on any record-length mismatch and then
     * calls exit with it.
     */
    private int utilRC = 0;

    private int initialRecordLength;

    private int outputRecordLength;

    private long recordsOutput;

    private long totalReadBytes;

    private long totalWrittenBytes;

    private boolean isOutputPUNCH;

    private boolean isInputWithVariableLength;

    private boolean isOutputWithVariableLength;

    private Map<String, Long> outputReportFileWrittenBytes = null;

    private List<File> inputFiles;

    private List<File> outputFiles;

    private List<File> symnoutFiles;

    /**
     * Static, so the input DCB list is shared by every HSORT instance.
     */
    private static List<DCB> inDCBList;

    private List<DCB> outDCBs;

    private List<List<String>> dividedByOutFilSysIn;

    /**
     * Static flag; when true the input size check in printStatistics is skipped.
     */
    private static boolean isPDS = false;

    public HSORT printStatistics() {
        if (!isAnyVSAM()) {
            SortMessagingService.printToSystemOut("Printing statistics..");
            // The input check runs only for fixed-length, non-PDS input with a known positive
            // record length, and only when disableInputFileSizeCheck returns false.
            if (!disableInputFileSizeCheck() && !isPDS && !isInputWithVariableLength && initialRecordLength > 0 &&
                    !isInputRecordLengthCorrect()) {
                SortMessagingService.printToSystemErr("Input has a size that doesn't match the record length!");
                utilRC = 16;
            }
            int totRecLength = outputRecordLength;
            // With several OUTFIL groups, the expected record length is the sum of each group's
            // LRECL, e.g. 80 and 100 give 180.
            if (dividedByOutFilSysIn.size() > 1) {
                totRecLength = 0;
                for (int i = 0; i < dividedByOutFilSysIn.size(); i++) {
                    totRecLength += getOutLrecl(i);
                }
            }

            // Variable-length output is never size-checked.
            if (!isOutputWithVariableLength) {
                if (outputFiles.size() > 1) {
                    boolean abort = false;
                    for (int i = 0; i < outputFiles.size(); i++) {
                        boolean isReportWriter = isReportWriter(outputFiles.get(i), getOutLrecl(i));
                        // Example: a 250-byte file with LRECL 80 leaves 10, so it fails unless it
                        // is a report writer or empty.
                        if (!isReportWriter && getFileSize(outputFiles.get(i)) != 0L && getFileSize(outputFiles.get(i)) % getOutLrecl(i) != 0) {
                            // A byte count recorded for this path overrides the file size, so the
                            // file fails only when that recorded count also leaves a remainder.
                            if (outputReportFileWrittenBytes != null && outputReportFileWrittenBytes.containsKey(outputFiles.get(i).getPath())) {
                                if (outputReportFileWrittenBytes.get(outputFiles.get(i).getPath()) % getOutLrecl(i) != 0) {
                                    SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName() + " has a size that doesn't match the record length!");
                                    abort = true;
                                }
                            } else {
                                SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName() + " has a size that doesn't match the record length!");
                                abort = true;
                            }
                        }
                    }
                    if (abort) {
                        utilRC = 16;
                    }
                } else if (totRecLength > 0 && totalWrittenBytes % totRecLength != 0) {
                    SortMessagingService.printToSystemErr("Output has a size that doesn't match the record length!");
                    utilRC = 16;
                }
            }
            if (utilRC == 16) {
                exit(utilRC);
            }
            if (recordsOutput == 0) {
                // Example: 1800 written bytes with totRecLength 180 gives 10 records; with
                // totRecLength 0 the byte count itself is used.
                recordsOutput = totRecLength > 0 ? totalWrittenBytes / totRecLength : totalWrittenBytes;
            }
            logStatistics();
        }
        return this;
    }

    private boolean isOutputFixed(File outputFile, int outIdx) {
        // Files whose name matches the .SORTOF<n>.txt pattern count as fixed without consulting
        // any DCB.
        if (outputFile.getName().matches(".*(.SORTOF\\d+.txt)$")) {
            return true;
        }
        // When a DCB exists at this output index, is fixed, and the output is not PUNCH, the
        // output counts as fixed.
        if (outDCBs.size() > outIdx && (outDCBs == null || outDCBs.size() <= outIdx || outDCBs.get(outIdx).isFixed())
                && !isOutputPUNCH) {
            return true;
        }
        // Otherwise the first DCB whose full dataset name, or last qualifier, matches the file
        // name decides.
        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB.getDatasetName() != null) {
                    if (outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
                        return outDCB.isFixed();
                    } else {
                        DCB gdgDcb = getGDGDCB(outputFile, outDCB);
                        if (gdgDcb != null) {
                            return gdgDcb.isFixed();
                        }
                    }
                }
            }
        }
        // default
        return false;
    }

    /**
     * Returns the first DCB whose last dataset-name qualifier matches the file name, or a new DCB
     * with LRECL 80.
     */
    private DCB getGDGDCBOrDefault(File file) {
        for (DCB outDCB : outDCBs) {
            if (outDCB.getDatasetName() != null) {
                DCB dcb = getGDGDCB(file, outDCB);
                if (dcb != null) {
                    return dcb;
                }
            }
        }
        DCB dcb = new DCB();
        dcb.setLrecl(80);
        return dcb;
    }

    // Returns the DCB when the last qualifier of its dataset name equals the file name
    private DCB getGDGDCB(File file, DCB dcb) {
        // Example: dataset A.B.OUT1 matches a file named out1; a single-qualifier name never
        // matches.
        String[] gdgNames = dcb.getDatasetName().split("\\.");
        if (gdgNames.length > 1) {
            String gdgName = gdgNames[gdgNames.length - 1];
            if (gdgName.equalsIgnoreCase(file.getName())) {
                return dcb;
            }
        }
        return null;
    }

    public boolean isInputRecordLengthCorrect() {
        boolean retVal = false;

        // If the total read bytes already divide evenly by initialRecordLength, no per-file check
        // is needed.
        if (totalReadBytes % initialRecordLength == 0) {
            return true;
        }

        // Each DCB with an LRECL is paired with the first input file of the same name; any such
        // file whose size leaves a remainder returns false, and true needs at least one pairing.
        if (inDCBList != null && inDCBList.size() > 0) {
            for (DCB inDCB : inDCBList) {
                if (inDCB != null && inDCB.getLrecl() != null) {
                    for (File inputFile : inputFiles) {
                        // Protocol prefixes are removed from the path before its name is compared
                        // with the dataset name.
                        File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));
                        if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                            long inputLength = getFileSize(inputFile);
                            if (inputLength % inDCB.getLrecl() != 0) {
                                return false;
                            }
                            retVal =  true;
                            break;
                        }
                    }
                }
            }
        }
        return retVal;
    }

    public HSORT printSymnout(List<String> symbolTable) {
        if (symnoutFiles != null && symnoutFiles.size() > 0) {
            for (File symnoutFile : symnoutFiles) {
                // FileOutputStream replaces any existing file content.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(symnoutFile)))) {
                    writer.write("------- ORIGINAL STATEMENTS FROM SYMNAMES -------\n");
                    for (String symbol : symbolTable) {
                        writer.write(symbol + "\n");
                    }
                    writer.write("\n------------------ SYMBOL TABLE -----------------\n");
                    for (String symbol : symbolTable) {
                        // Blank lines and lines starting with an asterisk are skipped; the text
                        // before the first whitespace run is written as the symbol name.
                        if (!symbol.trim().isEmpty() && !symbol.trim().startsWith("*")) {
                            writer.write(symbol.split("\\s+")[0] + "\n");
                        }
                    }

                    writer.close();
                } catch (Exception e) {
                    Utils.log(true, "HCI001E", new Object[]{"Could not get the SYMNOUT file."});
                }
            }
        }
        return this;
    }
}
