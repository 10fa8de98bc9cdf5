package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one sort step: post-processes every output file (SUM, OUTREC, OUTFIL include/omit, range,
 * DCB length) in its temp copy, copies it to the real output and records counts; any IOException,
 * IllegalArgumentException or SumOverflowException ends the run with return code 16.
 */
public class HSORT {

    private int utilRC = 0;

    private int recordLength;
    private boolean useInRecLength = false;
    private int initialRecordLength;
    private int outputRecordLength;
    
    private Map<DCB, Integer> outputRecordLengths; // record length per output DCB
    private int joinRecordLength;
    private Charset charset;
    private long recordsRead;
    private long recordsOutput = 0;
    private long recordsSkipped;
    private long totalReadBytes;
    private long totalWrittenBytes;
    private boolean hasOutFil = false;
    private boolean isCommonSum;
    private boolean loggingOn;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private boolean updateOutputRecordLength = false;
    private boolean updateJoinRecordLength = false;
    private Map<String, String> dds;
    private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
    private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
    private Map<String, List<String>> outfilOutrec;
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
    private Map<String, File> copyOutputFileMap = new HashMap<>();

    private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
    private Map<String, Integer> outfilNULLOFL = new HashMap<>();
    private Map<String, Integer> outfilNOTMTOFL = new HashMap<>();
    private Map<String, Long> recordCount = new HashMap<>();
    private Map<String, int[]> outfilRecRange = new HashMap<>();

    private List<File> inputFiles;
    private static List<File> outputFiles;
    private static Map<File, File> tempOutputFiles = new HashMap<>();
    private Map<String, File> copiedOriginalOutputFilesMap;

    private List<SortField> sortFields;
    private List<String> commonParsedSumFields;
    private List<String> commonParsedOutRecFields;
    private List<String> commonParsedOutRecParseFields;
    private List<String> commonParsedOutRecFindRepFields;
    private boolean commonParsedOutrecConvert = false;

    private static List<DCB> inDCBList;
    private static List<DCB> outDCBs;
    private List<List<String>> dividedByOutFilSysIn;

    private Utils.Disp disposition;
    
    private static Options options;

    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;
    boolean isReportWriterLineSeq = false;
    public HSORT performSort(DCB inDCB) {
        try {
            SortMessagingService.printToSystemOut(
                  "Start sorting...");
            // One-element arrays act as mutable length holders so called methods can hand back a
            // changed record length.
            int[] inRecLength = new int[1];
            int[] outRecLength = new int[1];
            inRecLength[0] = outRecLength[0] = recordLength;

            if (inDCB != null && inDCBList != null && !inDCBList.isEmpty()) {
              for (int i = 0; i < inDCBList.size(); i++) {
                DCB inDCBLocal = inDCBList.get(i);
                  // Reset per DCB, so after the loop the flag reflects only the last DCB in the
                  // list.
                  isInputWithVariableLength = false;
                  if ((inDCBLocal != null && inDCBLocal.isFixed() == false) ||
                          (inputFiles.get(0).getName().equals("sysipt.txt"))) {
                      isInputWithVariableLength = true;
                  }
                if (isInputWithVariableLength || SortUtils.transformInput) {
                    // Input is transformed once, from the first DCB; the same conversion is taken
                    // to fit every input DCB.
                    if (i == 0) {
                        transformInput(inDCBLocal /* if there are multiple DCB's we assume they
                          are all the same */ );
                    }
                }
              }
            }

            totalReadBytes = getFilesSummedSize(inputFiles);
            long fixedLengthInputRecordsSize = totalReadBytes;
            long fixedLengthOutputRecordsSize = 0;
            // Record count is derived from byte size, rounding up so a short last record still
            // counts, e.g. 250 bytes at length 80 gives 4 records. With no known length the raw
            // byte count is used.
            recordsRead =
                initialRecordLength > 0
                    ? (long) Math.ceil((double) fixedLengthInputRecordsSize / initialRecordLength)
                    : fixedLengthInputRecordsSize;
            // SKIPREC is capped at the records read, so the skipped count never exceeds the input.
            if (options.getSkiprec() > recordsRead) {
                recordsSkipped = recordsRead;
            }
            else {
                recordsSkipped = options.getSkiprec();
            }

            // Lengths are re-seeded here because transformInput may have changed recordLength.
            inRecLength[0] = outRecLength[0] = joinRecordLength = this.recordLength;
            useInRecLength = false;

            applyInputStatements(inRecLength, inDCB);
            List<File> resultOutputFiles = new ArrayList<File>();
            // Input record length saved so each output file starts from the same length; later
            // steps overwrite recordLength per output.
            int inrecLen = recordLength;
            int outIdx = 0;
                    // Rebuilt on every call so lengths from an earlier run never leak into this
                    // one.
                    outputRecordLengths = new ConcurrentHashMap<>();

            for(File out : outputFiles){
                // Ignore COMMON SUM output record
                if (isCommonSum) {
                    // With a single XSUM file it is excluded here because getSummedRecords writes
                    // it as a side output.
                    List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
                    if (xsumFiles.size() == 1) {
                        if ((out).compareTo(xsumFiles.get(0)) == 0) continue;
                    }
                }


                // Empty SORTOF outputs that have no OUTFIL statement of their own
                if (hasOutFil && SortUtils.isSORTOF(out,dds)) {
                    String dd = SortUtils.getSORTOFdd(out,dds).toLowerCase();

                    boolean hasOutFilattrb = false;
                    if (!dd.isBlank()) {
                        for (List<String> strlist : dividedByOutFilSysIn) {
                            // The first line of each OUTFIL group holds its FNAMES list; the dd
                            // name may be the whole list or any comma-separated entry.
                            if (strlist.get(0).matches("(.*,)?"+dd.toLowerCase()+"(,.*)?")) {
                                hasOutFilattrb = true;
                                break;
                            }
                        }
                    }

                    // A SORTOF output no OUTFIL claims is truncated together with its temp file,
                    // so it ends up empty rather than holding sorted data.
                    if (!hasOutFilattrb) {

                        File file = new File(out.getPath());
                        File tempFile = tempOutputFiles.get(out);

                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            FileOutputStream tempFos = new FileOutputStream(tempFile);

                            // fos already opened in truncate mode
                            tempFos.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                    // Every output restarts from the input length, since the previous output may
                    // have changed recordLength.
                    recordLength = inrecLen;
                    inRecLength[0] = outRecLength[0] = this.recordLength;

                File outputFile = getCreatedOutputFile(out);
                File tempOutputFile = tempOutputFiles.get(out);
                // NUL and /dev/null outputs are not processed or reported, but outIdx still
                // advances so it stays aligned with outDCBs.
                if (!outputFile.getPath().equalsIgnoreCase("NUL") && !outputFile.getPath().equalsIgnoreCase("/dev/null")) {
                    resultOutputFiles.add(outputFile);
                    // adjusting the output file length in special cases of JCsort
                    String currentJobType = System.getProperty("currentjobtype");
                    if (isJCSJobWithValidPSOrganization(currentJobType, outDCBs, outIdx) && (commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty())) {
                        updateOutputRecordLength = true;
                        outputRecordLength = this.recordLength;
                        outDCBs.get(outIdx).setLrecl(outputRecordLength);
                    }
                    // A fixed PS or GDG output with an explicit LRECL imposes its length on the
                    // records written to it.
                    if (outDCBs != null && outDCBs.size() > outIdx && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getOrganization() != null && (
                            outDCBs.get(outIdx).getOrganization() == DCB.Organization.PS || outDCBs.get(outIdx).getOrganization() == DCB.Organization.GDG) && outDCBs.get(outIdx).isFixed() && outDCBs.get(outIdx).getLrecl() != null && outDCBs.get(outIdx).getLrecl() != outRecLength[0]) {
                        outRecLength[0] = outDCBs.get(outIdx).getLrecl();
                    }

                    // empty input scenario start
                    if(SortUtils.checkIfInputIsEmpty(inputFiles)) {
                        if(copiedOriginalOutputFilesMap != null && copiedOriginalOutputFilesMap.containsKey(outputFile.getPath())) {
                            File originalBackup = copiedOriginalOutputFilesMap.get(outputFile.getPath());
                            if (originalBackup != null && originalBackup.exists()) {
                                boolean isLineSequential = false;
                                if (outDCBs != null && outIdx >= 0 && outIdx < outDCBs.size()) {
                                    DCB outDCB = outDCBs.get(outIdx);
                                    if (outDCB != null) {
                                        isLineSequential = (outDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL);
                                    }
                                }
                                // Restores the saved original content into the output so an empty
                                // run does not wipe it.
                                SortUtils.writeToVariableRecordLengthFile(originalBackup, outputFile, false, isLineSequential);
                                updateOutputRecordLength = true;
                            }
                        }
                        // header trailer logic
                        if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath()) == true) {
                            int lrecl = 0;
                            lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : this.recordLength;
                            // useInRecLength is set false at the start of this method, so this
                            // branch depends on a change made by a method called afterwards.
                            if (useInRecLength) {
                                lrecl = inrecLen;
                            }

                            if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                // OUTFIL OUTREC runs before the header and trailer are added so
                                // they are built around reformatted records.
                                File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, outfilOutrec.get(outputFile.getPath()), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
                                copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                this.recordLength = outRecLength[0] = outputRecordLength;
                            }

                            applyOutfilHeaderTrailer(tempOutputFile, lrecl);
                                isReportWriterLineSeq(outputFile);
                                if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                    // Printer output that keeps carriage control in
                                    // line-sequential form gets one extra byte per record for the
                                    // control character, and its DCB is saved with the longer
                                    // LRECL.
                                    if (isOutputFilePrinter() && !outfilRemoveCC.get(outputFile.getPath()) && isReportWriterLineSeq) {
                                        outputRecordLength = outputRecordLength + 1;
                                        this.recordLength = outputRecordLength;
                                        outDCBs.get(outIdx).setLrecl(outputRecordLength);
                                        outDCBs.get(outIdx).saveDCB();
                                        adjustOutputLSFileToDCB(outIdx, tempOutputFile, outRecLength[0]);
                                    }
                                }
                        }
                        // outrec logic
                            if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                                // With DISP=MOD the existing output is left as is rather than
                                // being reformatted again.
                                if (disposition != Utils.Disp.MOD) {
                                    File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, outputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert, recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
                                    copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                }
                                int outLrecl = getOutLrecl(outIdx);
                                if (outLrecl > 0) {
                                    outputRecordLength = outLrecl;
                                }
                                if (updateOutputRecordLength) {
                                    outRecLength[0] = outputRecordLength;
                                }
                                this.recordLength = outRecLength[0];
                            }


                            // When a step has already fixed the output length, padding or
                            // truncating to the DCB would undo it.
                            if (!updateOutputRecordLength) {
                                adjustOutputFileToDCB(outIdx, tempOutputFile, this.recordLength, false);
                            }

                        Files.copy(tempOutputFiles.get(out).toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        if(copiedOriginalOutputFilesMap != null) {
                            // Record count is the temp file size divided by the current record
                            // length; a zero length would raise ArithmeticException.
                            recordCount.put(outputFile.getPath(), getFileSize(tempOutputFile) / this.recordLength);
                            // The new records are appended after the saved original content, then
                            // the merged result replaces the output.
                            appendNewOutputToOriginalContent(tempOutputFile, outputFile);
                            Files.copy(tempOutputFile.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }

                        continue;
                    }
                    // empty input scenario ends

                    // check whether the report writer output is line sequential
                    if(inDCB!=null) {
                        isReportWriterLineSeq(outputFile);
                    }
                    isOutputWithVariableLength = false;
                    // Line-sequential report output counts as fixed even when the DCB is variable.
                    if ((!isOutputFixed(outputFile, outIdx)) && !isReportWriterLineSeq) {
                        isOutputWithVariableLength = true;
                    }
                    // Applying sum processing
                    if (isCommonSum) {
                        List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
                        // Only one XSUM target can be handled; more ends the run with RC 16.
                        if (xsumFiles.size() > 1) {
                            String error = "Multiple XSUM (" + xsumFiles.size()
                                + ") output records are not currently supported";
                            SortMessagingService.printToSystemOut(error);
                            SortMessagingService.printToSystemErr(error);
                            utilRC = 16;
                            exit(utilRC);
                        }
                        File xsumFilename = xsumFiles.size() > 0 ? xsumFiles.get(0) : null;
                        getSummedRecords(
                            tempOutputFile, xsumFilename, recordLength, commonParsedSumFields,
                            sortFields, signFlag);
                    }

                    // If outrec field is present, manipulate output file
                    if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
                        File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, commonParsedOutRecFields, commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert, recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
                        copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                        if (updateOutputRecordLength) {
                            outRecLength[0] = outputRecordLength;
                        }
                        this.recordLength = outRecLength[0];
                    }

                    // Apply the OUTFIL record range
                    adjustOutputFileToRange(outIdx, tempOutputFile, recordLength, outfilRecRange.get(outputFile.getPath()));

                    if (hasOutFil) {
                          outputRecordLength = recordLength;
                          Integer lrecl = null;
                  // LRECL comes from the positional DCB, else the DCB whose dataset name matches
                  // the file name, else a GDG or default DCB.
                  if (outIdx < outDCBs.size()) {
                lrecl = outDCBs.get(outIdx).getLrecl();
                if (lrecl == null) {
                  lrecl =  outDCBs.stream()
                    .filter(
                        d -> d != null &&
                        d.getDatasetName() != null &&
                        d.getDatasetName().equalsIgnoreCase(outputFile.getName())
                    )
                    .findFirst()
                    .orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
                }
                  } else
                      lrecl = ((DCB) outDCBs.stream()
                        .filter(
                            d -> d != null &&
                            d.getDatasetName() != null &&
                            d.getDatasetName().equalsIgnoreCase(outputFile.getName())
                        )
                        .findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile))).getLrecl();
                          if (lrecl == null) {
                        lrecl = recordLength;
                          }
                          handleDividedSysIn(outIdx, recordLength, new int[] {
                            lrecl }, inDCB);
                          boolean adjustOutputSize = false;
                          // Only non-V formats are resized to the LRECL; V output keeps the
                          // computed length.
                          if (outDCBs.get(outIdx) == null || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V) {
                            adjustOutputSize = true;
                          }

                          if (recordLength != lrecl) {
                            if (adjustOutputSize == true)
                                outRecLength[0] = recordLength = lrecl;
                            else
                                outRecLength[0] = recordLength;
                          }
                          // Integer division; a trailing partial record is not counted.
                          recordCount.put(outputFile.getPath(), tempOutputFile.length() / recordLength);
                    } else {

                      // Per-file OMIT and INCLUDE lists fall back to the "" entry, which holds
                      // conditions shared by all outputs. A result of -1 means that filter did not
                      // apply.
                      long omitCount= SortUtils.applyOutfilIncludeOmit(
                        tempOutputFile, recordLength, outfilOmits.getOrDefault(
                        outputFile.getPath(), outfilOmits.get("")),
                        outfilIfTrail.get(outputFile.getPath()), false, charset, loggingOn
                    );

                long includeCount= SortUtils.applyOutfilIncludeOmit(
                    tempOutputFile,
                    recordLength,
                    outfilIncludes.getOrDefault(
                        outputFile.getPath(),
                        outfilIncludes.get("")
                    ),
                    outfilIfTrail.get(outputFile.getPath()),
                    true,
                    charset,
                    loggingOn
                );
            // The include count takes priority over the omit count; 0 when neither filter applied.
            recordCount.put(outputFile.getPath(), (includeCount > -1) ? includeCount : (omitCount > -1) ? omitCount : 0);
                if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
                                File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, tempOutputFile, outfilOutrec.get(outputFile.getPath()), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
                                copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
                                this.recordLength = outRecLength[0];
                            }
                          // SORTOF files are cleared here after filtering, so the plain SORTOUT
                          // path leaves them empty.
                          if (SortUtils.isSORTOF(outputFile,dds)){
                            File file = new File(tempOutputFile.getPath());
                            try {
                        FileOutputStream fos = new FileOutputStream(file);
                        fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                          }

                    }
                    if (!updateOutputRecordLength) {
                        if (updateJoinRecordLength) {
                            // Join output is padded to the join record length instead of the
                            // current one.
                            adjustOutputFileToDCB(outIdx, tempOutputFile, joinRecordLength, true);
                        } else {
                            adjustOutputFileToDCB(outIdx, tempOutputFile, this.recordLength, true);
                        }
                    }
                    if (getOutLrecl(outIdx) != 0) {
                        if (recordLength != getOutLrecl(outIdx)) {
                            // FBA report output keeps its computed length because the
                            // carriage-control byte already accounts for the LRECL difference.
                            if (!isReportFormatFBA(outIdx)) {
                                if (!updateOutputRecordLength) {
                                    outRecLength[0] = this.recordLength = getOutLrecl(outIdx);
                                }
                            }
                        }
                    }

                    // Summed before the variable-length conversion, so the final record count
                    // reflects fixed-length records.
                    fixedLengthOutputRecordsSize += getFileSize(tempOutputFile);

                    if (isOutputWithVariableLength || (isReportWriterLineSeq && !isLineSeqReport(outputFile))) {
                      transformOutput(tempOutputFile, outIdx, inDCB);
                     }
                    long fileSize = getFileSize(tempOutputFile);

                    totalWrittenBytes += fileSize;
                    // NULLOFL RC handling
                    if (fileSize == 0 && (outfilNULLOFL != null && !outfilNULLOFL.isEmpty())) {
                        Integer returnCode = outfilNULLOFL.get(outputFile.getPath());
                        if (returnCode != null && returnCode > 0) {
                            if (returnCode == 4) {
                                SortMessagingService.printToSystemErr("SORTOUT/OUTFIL DATA SET CONTAINS NO DATA RECORDS");
                            } else if (returnCode == 16) {
                                SortMessagingService.printToSystemOut("SORTOUT/OUTFIL DATA SET CONTAINS NO DATA RECORDS");
                            }
                            if (returnCode > utilRC)
                            utilRC = returnCode;
                            if (returnCode == 16)
                                exit(utilRC);
                        }
                    }
                    // NOTMTOFL RC handling
                    if (fileSize > 0 && (outfilNOTMTOFL != null && !outfilNOTMTOFL.isEmpty())) {
                        Integer returnCode = outfilNOTMTOFL.get(outputFile.getPath());
                        if (returnCode != null && returnCode > 0) {
                            if (returnCode == 4) {
                                SortMessagingService.printToSystemErr("SORTOUT/OUTFIL DATA SET CONTAINS DATA RECORDS");
                            } else if (returnCode == 16) {
                                SortMessagingService.printToSystemOut("SORTOUT/OUTFIL DATA SET CONTAINS DATA RECORDS");
                            }
                            if (returnCode > utilRC)
                            utilRC = returnCode;
                            if (returnCode == 16)
                                exit(utilRC);
                        }
                    }
                    // End of RC handling
                    if (copiedOriginalOutputFilesMap != null && copiedOriginalOutputFilesMap.containsKey(outputFile.getPath())) {
                        appendNewOutputToOriginalContent(tempOutputFile, outputFile);
                    }
                    // Collect actual output record length (this is known only after processing is finished)
                    // We collect it for all output DCBs once this information is available
                    if (outIdx < outDCBs.size() && this.recordLength > 0) {
                        DCB currentDCB = outDCBs.get(outIdx);
                        if (currentDCB != null) { // Collect record length for all DCBs (keyed by reference)
                            // Keyed by DCB reference, so equal but distinct DCB objects each get
                            // their own entry.
                            outputRecordLengths.put(currentDCB, this.recordLength);
                        }
                    }
                    // The temp file is the working copy; only here does its final content reach
                    // the real output path.
                    Files.copy(tempOutputFiles.get(out).toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    outIdx++;
                } else
                  outIdx++;
            }

            // Replaced by the processed list, which excludes NUL, /dev/null and the skipped XSUM
            // output.
            outputFiles = resultOutputFiles;
      // Uses the last output's record length for the combined size of all outputs.
      recordsOutput =
                recordLength > 0
                    ? fixedLengthOutputRecordsSize / recordLength
                    : fixedLengthOutputRecordsSize;
      outputRecordLength = recordLength;
        } catch (IOException | IllegalArgumentException | SumOverflowException e) {
            SortMessagingService.printToSystemOut(e.getMessage());
            SortMessagingService.printToSystemErr(e.getMessage());
            utilRC = 16;
            exit(utilRC);
        }
        SortMessagingService.printToSystemOut(
              "Finish sorting");

        return this;
    }
}
