/*
 * Post-processes sorted data into each output file and keeps the record, byte and length counters
 * for the run. performSort first prepares the input (any variable-length conversion, then
 * applyInputStatements). It then walks the output files one by one, applying SUM, OUTREC, OUTFIL
 * include/omit, record ranges and DCB record-length sizing to each. The shared field recordLength
 * is rewritten for every output and reset from a snapshot taken after the input statements.
 * Single-element int arrays let helper methods pass updated lengths back to the caller.
 * adjustOutputLSFileToDCB pads or truncates line-sequential records to the output LRECL through a
 * temporary file. I/O, argument and sum-overflow errors set return code 16 and call exit.
 */
package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class HSORT {

  /**
   * Must be set before adjustOutputLSFileToDCB runs, because that method builds its temporary file
   * name from jobId.toString().
   */
  public static Integer jobId;

  /**
   * Return code of the utility; the error paths in performSort set it to 16 before calling exit.
   */
  private int utilRC = 0;
  /**
   * Working record length for the current output. performSort resets it from inrecLen at the start
   * of each output loop pass, so one output's resizing does not carry into the next.
   */
  private int recordLength;
  /**
   * Cleared before applyInputStatements. When true, the empty-input header/trailer path takes its
   * lrecl from inrecLen instead of the input DCB.
   */
  private boolean useInRecLength = false;
  private int initialRecordLength;
  private int outputRecordLength;
  /**
   * Snapshot of recordLength taken before the input statements run. Used for the final DCB sizing
   * whenever updateJoinRecordLength is true.
   */
  private int joinRecordLength;
  private Charset charset;
  /**
   * Derived from the input byte total divided by initialRecordLength and rounded up. For example,
   * 250 bytes at length 80 gives ceil(3.125) = 4.
   */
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
  /**
   * performSort sets this for JCS outputs with PS organization and no common OUTREC. While it is
   * true, the adjustOutputFileToDCB calls are skipped and OUTREC lengths come from
   * outputRecordLength.
   */
  private boolean updateOutputRecordLength = false;
  private boolean updateJoinRecordLength = false;

  private Map<String, String> dds;
  /**
   * Keyed by output file path. The entry under the empty-string key serves as the default for
   * outputs that have no entry of their own.
   */
  private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
  private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();
  private Map<String, List<String>> outfilOutrec;
  private Map<String, Boolean> outfilRemoveCC = new HashMap<>();
  private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();
  /**
   * Maps an output path to the rewritten copy returned by manipulateOutputFileWithOUTRECFields.
   */
  private Map<String, File> copyOutputFileMap = new HashMap<>();
  private Map<String, Map<String, List<IncludeCondition>>> outfilIfTrail = new HashMap<>();
  private Map<String, Long> recordCount = new HashMap<>();
  private Map<String, int[]> outfilRecRange = new HashMap<>();
  private List<File> inputFiles;
  /**
   * Replaced at the end of performSort by the list of outputs actually produced. That list leaves
   * out null-device outputs and a skipped XSUM file.
   */
  private static List<File> outputFiles;
  private List<File> copiedOriginalOutputFiles;
  private List<SortField> sortFields;
  private List<String> commonParsedSumFields;
  private List<String> commonParsedOutRecFields;
  private List<String> commonParsedOutRecParseFields;
  private List<String> commonParsedOutRecFindRepFields;
  private boolean commonParsedOutrecConvert = false;
  /**
   * Only the entry at index 0 can trigger transformInput. The later entries still update
   * isInputWithVariableLength.
   */
  private static List<DCB> inDCBList;
  private List<DCB> outDCBs;
  /**
   * The first string of each inner list holds a comma-separated list of DD names. performSort
   * matches an output's DD name against it.
   */
  private List<List<String>> dividedByOutFilSysIn;

  private Options options;
  private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

  /**
   * Set as a side effect of calling isReportWriterLineSeq(File), and read after those calls.
   */
  boolean isReportWriterLineSeq = false;

  /**
   * Main data processing of the program.
   * It processes the input data applying the control cards and produces the output data.
   *
   * @param inDCB input DCB
   * @return this instance
   */
  public HSORT performSort(DCB inDCB) {
    try {
      SortMessagingService.printToSystemOut("Start sorting...");
      // Single-element arrays so that helper methods can hand an updated length back to this
      // method.
      int[] inRecLength = new int[1];
      int[] outRecLength = new int[1];
      inRecLength[0] = outRecLength[0] = recordLength;
      if (inDCB != null && inDCBList != null && !inDCBList.isEmpty()) {
        for (int i = 0; i < inDCBList.size(); i++) {
          DCB inDCBLocal = inDCBList.get(i);
          isInputWithVariableLength = false;
          // A first input file named sysipt.txt forces variable-length handling, whatever its DCB
          // says.
          if ((inDCBLocal != null && !inDCBLocal.isFixed()) || inputFiles.get(0).getName().equals("sysipt.txt")) {
            isInputWithVariableLength = true;
          }
          if ((isInputWithVariableLength || SortUtils.transformInput) && i == 0) {
            transformInput(inDCBLocal);
          }
        }
      }
      totalReadBytes = getFilesSummedSize(inputFiles);
      long fixedLengthInputRecordsSize = totalReadBytes;
      long fixedLengthOutputRecordsSize = 0;
      recordsRead = initialRecordLength > 0 ? (long) Math.ceil((double) fixedLengthInputRecordsSize / initialRecordLength) : fixedLengthInputRecordsSize;
      // The skip count is clamped to the records read; SKIPREC 10 with only 4 records read leaves
      // recordsSkipped at 4.
      if (options.getSkiprec() > recordsRead) {
        recordsSkipped = recordsRead;
      } else {
        recordsSkipped = options.getSkiprec();
      }
      // All lengths are reset to recordLength before applyInputStatements, which may change
      // recordLength and the inRecLength holder.
      joinRecordLength = recordLength;
      outRecLength[0] = recordLength;
      inRecLength[0] = recordLength;
      useInRecLength = false;
      applyInputStatements(inRecLength, inDCB);
      List<File> resultOutputFiles = new ArrayList<>();
      // Length after the input statements; every output starts again from this value.
      int inrecLen = recordLength;
      int outIdx = 0;
      for (File out : outputFiles) {
        // With exactly one XSUM file among the DD cards, that file is not processed as an output.
        // getSummedRecords later receives it as the XSUM target instead.
        if (isCommonSum) {
          List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
          if (xsumFiles.size() == 1 && out.compareTo(xsumFiles.get(0)) == 0) {
            continue;
          }
        }
        // A SORTOF output whose DD name appears in no OUTFIL section is truncated to empty. The
        // quoted pattern matches the name only as a whole comma-separated item, so "out1,out2"
        // matches "out2" but not "out".
        if (hasOutFil && SortUtils.isSORTOF(out, dds)) {
          String dd = SortUtils.getSORTOFdd(out, dds).toLowerCase();
          boolean hasOutFilattrb = false;
          if (!dd.isBlank()) {
            for (List<String> strlist : dividedByOutFilSysIn) {
              if (strlist.get(0).matches("(.*,)?" + Pattern.quote(dd.toLowerCase()) + "(,.*)?")) {
                hasOutFilattrb = true;
                break;
              }
            }
          }
          if (hasOutFilattrb == false) {
            File file = new File(out.getPath());
            try (FileOutputStream fos = new FileOutputStream(file)) {
              fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        recordLength = inrecLen;
        inRecLength[0] = outRecLength[0] = recordLength;
        File outputFile = getCreatedOutputFile(out);
        // Null-device outputs are left out of resultOutputFiles, but outIdx still advances so
        // later outputs stay aligned with their DCBs.
        if (outputFile.getPath().equalsIgnoreCase("NUL") || outputFile.getPath().equalsIgnoreCase("/dev/null")) {
          outIdx++;
          continue;
        }
        resultOutputFiles.add(outputFile);

        String currentJobType = System.getProperty("currentjobtype");
        // For JCS PS outputs without common OUTREC, the DCB LRECL is overwritten with the current
        // record length.
        if (isJCSJobWithValidPSOrganization(currentJobType, outDCBs, outIdx) && (commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty())) {
          updateOutputRecordLength = true;
          outputRecordLength = recordLength;
          outDCBs.get(outIdx).setLrecl(outputRecordLength);
        }

        // A fixed PS or GDG DCB whose LRECL differs from the working length overrides the output
        // length passed to later steps.
        if (outDCBs != null && outDCBs.size() > outIdx && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).getOrganization() != null &&
          (outDCBs.get(outIdx).getOrganization() == DCB.Organization.PS || outDCBs.get(outIdx).getOrganization() == DCB.Organization.GDG)
          && outDCBs.get(outIdx).isFixed() && outDCBs.get(outIdx).getLrecl() != null && outDCBs.get(outIdx).getLrecl() != outRecLength[0]) {
          outRecLength[0] = outDCBs.get(outIdx).getLrecl();
        }
        // Empty input skips SUM, OUTREC and include/omit processing; only the header/trailer and
        // DCB sizing steps run.
        if (SortUtils.checkIfInputIsEmpty(inputFiles)) {
          if (applyHeaderTrailer.get(outputFile.getPath()) != null && applyHeaderTrailer.get(outputFile.getPath())) {
            int lrecl = inDCB != null && inDCB.getLrecl() != null ? inDCB.getLrecl() : recordLength;
            if (useInRecLength) {
              lrecl = inrecLen;
            }
            if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
              File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, outputFile,
                outfilOutrec.get(outputFile.getPath()), null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
              copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
              // The single-element length holder receives the OUTFIL OUTREC output length.
              recordLength = outRecLength[0] = outputRecordLength;
            }
            applyOutfilHeaderTrailer(outputFile, lrecl);
            isReportWriterLineSeq(outputFile);
            // For a printer report that keeps carriage control and is line sequential, the length
            // grows by one. The DCB is saved with the new length before the file is resized.
            if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty() && isOutputFilePrinter() && !outfilRemoveCC.get(outputFile.getPath()) && isReportWriterLineSeq) {
              outputRecordLength++;
              recordLength = outputRecordLength;
              outDCBs.get(outIdx).setLrecl(outputRecordLength);
              outDCBs.get(outIdx).saveDCB();
              adjustOutputLSFileToDCB(outIdx, outputFile, outRecLength[0]);
            }
          }
          if (!updateOutputRecordLength) {
            adjustOutputFileToDCB(outIdx, outputFile, recordLength, false);
          }
          outIdx++;
          continue;
        }

        if (inDCB != null) {
          isReportWriterLineSeq(outputFile);
        }

        isOutputWithVariableLength = false;
        // The variable-length flag decided here later selects transformOutput for this output.
        if ((!isOutputFixed(outputFile, outIdx) && !isReportWriterLineSeq)) {
          isOutputWithVariableLength = true;
        }

        /* Call method to apply SUM FIELDS card processing */
        if (isCommonSum) {
          // More than one XSUM DD stops the run with return code 16 before any summing takes
          // place.
          List<File> xsumFiles = SortUtils.getSortXsumFilesFromDDCards(dds);
          if (xsumFiles.size() > 1) {
            String error = "Multiple XSUM (" + xsumFiles.size() + ") output records are not currently supported";
            SortMessagingService.printToSystemOut(error);
            SortMessagingService.printToSystemErr(error);
            utilRC = 16;
            exit(utilRC);
          }
          File xsumFilename = xsumFiles.size() > 0 ? xsumFiles.get(0) : null;
          // The summed records replace the output file's content.
          List<byte[]> summedRecords = SortUtils.getSummedRecords(outputFile, xsumFilename, recordLength, commonParsedSumFields, sortFields, signFlag);
          copyToOutputFile(summedRecords, outputFile);
        }

        // Common OUTREC or FINDREP produces a rewritten copy. The new length then comes from
        // outRecLength, or from outputRecordLength in the JCS PS case.
        if ((commonParsedOutRecFields != null && !commonParsedOutRecFields.isEmpty()) || (commonParsedOutRecFindRepFields != null && !commonParsedOutRecFindRepFields.isEmpty())) {
          File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, outputFile, commonParsedOutRecFields,
            commonParsedOutRecParseFields, commonParsedOutRecFindRepFields, commonParsedOutrecConvert,
            recordLength, outRecLength, getOutLrecl(outIdx), inDCB);
          copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
          if (updateOutputRecordLength) {
            outRecLength[0] = outputRecordLength;
          }
          recordLength = outRecLength[0];
        }

        adjustOutputFileToRange(outIdx, outputFile, recordLength, outfilRecRange.get(outputFile.getPath()));
        if (hasOutFil) {
          outputRecordLength = recordLength;

          Integer lrecl = null;

          // The LRECL is looked up first by output index, then by a DCB whose dataset name equals
          // the file name ignoring case, then from the GDG/default DCB. If all of these give null,
          // recordLength is used.
          if (outIdx < outDCBs.size()) {
            lrecl = outDCBs.get(outIdx).getLrecl();
            // LRECL not set in DCB, look up a DCB by dataset name or fall back to the GDG/default DCB
            if (lrecl == null) {
              lrecl = outDCBs.stream()
                .filter(d -> d != null && d.getDatasetName() != null && d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
            }
          } else {
            lrecl = outDCBs.stream()
              .filter(d -> d != null && d.getDatasetName() != null && d.getDatasetName().equalsIgnoreCase(outputFile.getName())).findFirst().orElseGet(() -> getGDGDCBOrDefault(outputFile)).getLrecl();
          }

          // Fall back to the current record length
          if (lrecl == null) {
            lrecl = recordLength;
          }

          handleDividedSysIn(outIdx, recordLength, new int[]{lrecl}, inDCB);

          /*
           * Do not resize records of variable length format
           */
          boolean adjustOutputSize = outIdx >= outDCBs.size() || outDCBs.get(outIdx) == null
            || outDCBs.get(outIdx).getRecordFormat() != DCB.RecordFormat.V;

          if (recordLength != lrecl) {
            if (adjustOutputSize) {
              recordLength = lrecl;
              outRecLength[0] = recordLength;
            } else {
              outRecLength[0] = recordLength;
            }
          }
          // Integer division: an 800-byte file at length 80 counts 10 records.
          recordCount.put(outputFile.getPath(), outputFile.length() / recordLength);

        } else {
          // Omit is applied before include. The recorded count is the include result if it is
          // above -1, otherwise the omit result if it is above -1, otherwise 0.
          long omitCount = SortUtils.applyOutfilIncludeOmit(outputFile, recordLength, outfilOmits.getOrDefault(outputFile.getPath(), outfilOmits.get("")),
            outfilIfTrail.get(outputFile.getPath()), false, charset, loggingOn);
          long includeCount = SortUtils.applyOutfilIncludeOmit(outputFile, recordLength, outfilIncludes.getOrDefault(outputFile.getPath(), outfilIncludes.get("")),
            outfilIfTrail.get(outputFile.getPath()), true, charset, loggingOn);
          recordCount.put(outputFile.getPath(), includeCount > -1 ? includeCount : omitCount > -1 ? omitCount : 0);

          if ((commonParsedOutRecFields == null || commonParsedOutRecFields.isEmpty()) && outfilOutrec != null && !outfilOutrec.isEmpty()) {
            File copyOutputFile = manipulateOutputFileWithOUTRECFields(outIdx, outputFile, outfilOutrec.get(outputFile.getPath()),
              null, null, false, recordLength, outRecLength, getOutLrecl(outIdx), null);
            copyOutputFileMap.put(outputFile.getPath(), copyOutputFile);
            recordLength = outRecLength[0];
          }
          // In this branch a SORTOF output is truncated after processing.
          if (SortUtils.isSORTOF(outputFile, dds)) {
            File file = new File(outputFile.getPath());
            try (FileOutputStream fos = new FileOutputStream(file)) {
              fos.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        // The join snapshot is used instead of the working length whenever updateJoinRecordLength
        // is set.
        if (!updateOutputRecordLength) {
          if (updateJoinRecordLength) {
            adjustOutputFileToDCB(outIdx, outputFile, joinRecordLength, true);
          } else {
            adjustOutputFileToDCB(outIdx, outputFile, recordLength, true);
          }
        }
        // A nonzero output LRECL replaces the working length, except for FBA reports and the JCS
        // PS case.
        if (getOutLrecl(outIdx) != 0 && recordLength != getOutLrecl(outIdx) && !isReportFormatFBA(outIdx) && !updateOutputRecordLength) {
          outRecLength[0] = recordLength = getOutLrecl(outIdx);
        }
        // The size is measured before transformOutput, so recordsOutput counts fixed-length bytes.
        // totalWrittenBytes uses the size after transformation.
        fixedLengthOutputRecordsSize += getFileSize(outputFile);
        if (isOutputWithVariableLength || (isReportWriterLineSeq && !isLineSeqReport(outputFile))) {
          transformOutput(outputFile, outIdx);
        }
        long fileSize = getFileSize(outputFile);
        totalWrittenBytes += fileSize;
        // When copies of the original outputs exist, the new output is appended to the original
        // content.
        if (copiedOriginalOutputFiles != null) {
          appendNewOutputToOriginalContent(outputFile, outIdx);
        }
        outIdx++;
      }
      outputFiles = resultOutputFiles;
      // Total fixed bytes over all outputs divided by the final record length; 1600 bytes at
      // length 80 gives 20.
      recordsOutput = recordLength > 0 ? fixedLengthOutputRecordsSize / recordLength : fixedLengthOutputRecordsSize;
      outputRecordLength = recordLength;
    } catch (IOException | IllegalArgumentException | SumOverflowException e) {
      SortMessagingService.printToSystemOut(e.getMessage());
      SortMessagingService.printToSystemErr(e.getMessage());
      utilRC = 16;
      exit(utilRC);
    }
    SortMessagingService.printToSystemOut("Finish sorting");
    return this;
  }

  /**
   * Apply DCB sizing based on outrec length for line sequential files
   *
   * @param outIdx output index
   * @throws IOException on I/O error
   */
  private void adjustOutputLSFileToDCB(int outIdx, File outputFile, int oldRecordLength)
    throws IOException {
    int outLrecl = getOutLrecl(outIdx);

    // Nothing to do when the record length already equals the LRECL, or when the LRECL is 0.
    if (oldRecordLength == outLrecl || outLrecl == 0) {
      return;
    }

    SortMessagingService.printToSystemOut("Perform Output DCB sizing for Line Sequential File");
    DecimalFormat formatter = new DecimalFormat("#,###");
    File tempOutputFile = new File(getTempDir() + File.separator + "JOB" + jobId.toString() + "ToDCBfile");
    long bytesStreamed = 0L;
    try (
      BufferedReader reader = new BufferedReader(new FileReader(outputFile));
      OutputStream tempOutputStream = new FileOutputStream(tempOutputFile, false)) {

      String line;
      while ((line = reader.readLine()) != null) {
        // The line is converted with the platform default charset. It is filled by
        // fillArrayWithSpacesOrNull, then cut or padded to outLrecl; with LRECL 10, "ABC" becomes
        // ABC plus 7 fill bytes, followed by the line separator.
        byte[] currentRecord = line.getBytes();
        byte[] adjustedRecord = new byte[outLrecl];
        SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
        int copyLength = Math.min(outLrecl, currentRecord.length);
        System.arraycopy(currentRecord, 0, adjustedRecord, 0, copyLength);
        tempOutputStream.write(adjustedRecord);
        tempOutputStream.write(System.lineSeparator().getBytes());
        // The count includes the separator bytes. Three 10-byte records with a one-byte separator
        // give 33 bytes, and 33 / 10 = 3 records.
        bytesStreamed += adjustedRecord.length + System.lineSeparator().length();
        tempOutputStream.flush();
      }
    } catch (Exception e) {
      SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " + e.getMessage());
      throw e;
    } finally {
      // Runs even when streaming fails, so recordLength and recordsOutput are updated before the
      // exception propagates.
      recordLength = outLrecl;
      /*
       * Since we are streaming DCB sized record, records_read = records output
       */
      recordsOutput = bytesStreamed / outLrecl;
    }

    // The output is replaced by the temporary copy. Failures here are only logged and not
    // rethrown.
    try {
      outputFile.delete();
      FileUtils.copyFile(tempOutputFile, outputFile);
      tempOutputFile.delete();
    } catch (Exception e) {
      SortMessagingService.printToSystemErr("Exception Error creating file " + outputFile.getName() + "\n" + e.getMessage());
    }
    SortMessagingService.printToSystemOut("Total of "
      + formatter.format(recordsOutput) + " records streamed");
    SortMessagingService.printOutrecLength(outLrecl);
  }

  /**
   * Check if job is JCS with valid PS organization
   *
   * @param jobType job type
   * @param dcbs    dcb list
   * @param index   index
   * @return true if job is jcs and valid organization
   */
  private boolean isJCSJobWithValidPSOrganization(String jobType, List<DCB> dcbs, int index) {
    // True only for job type JCS when the DCB at the index exists and has PS organization. A null
    // list or an index out of range gives false.
    return ("JCS".equals(jobType)
      && dcbs != null && index < dcbs.size() && dcbs.get(index) != null && DCB.Organization.PS == dcbs.get(index).getOrganization());
  }
}
