package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/*
 * HSORT implementation: translates the IBM mainframe's JCL SORT/MERGE/COPY utility.
 */
public class HSORT {
  private static final DateTimeFormatter POSTGRES_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
  private static final DateTimeFormatter DB2_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");
  private static final DateTimeFormatter POSTGRES_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
  private static final DateTimeFormatter DB2_DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy");

  private int utilRC = 0;

  private int recordLength;
  private int initialRecordLength;


  private int outputRecordLength;

  private Charset charset;
  private long recordsRead;
  private long recordsOutput = 0;
  private long totalReadBytes;
  private long totalWrittenBytes;
  private boolean hasOutFil = false;

  private boolean isOutputPUNCH;
  private boolean isInputWithVariableLength;
  private boolean isOutputWithVariableLength;
  private boolean updateOutputRecordLength = false;
  private Map<String, String> dds;
  private Map<String, Long> outputReportFileWrittenBytes = null;
  private List<File> inputFiles;
  private static List<File> outputFiles;
  private List<File> symnoutFiles;
  private static List<DCB> inDCBList;
  private static List<DCB> outDCBs;

  private List<List<String>> dividedByOutFilSysIn;
  private static boolean isPDS = false;



  /**
   * Splits the inputs into files holding an SQL query, which are run and replaced by temp files of
   * fixed records, and plain data files, which pass through unchanged. Returns the plain files
   * followed by one temp file per query file, in input order. inRecLength[0] receives the record
   * length that was derived.
   */
  private List<File> getInputFromDB(List<File> files, int[] inRecLength) throws IOException {
    List<File> allInputFiles = new ArrayList<>();
    List<File> inputFilesWithDBData = new ArrayList<>();

    for (File inputFile : files) {
      if (SortUtils.isSORTDBIN(inputFile, dds)) {
        inputFilesWithDBData.add(inputFile);
      } else {
        allInputFiles.add(inputFile);
      }
    }

    if (!inputFilesWithDBData.isEmpty()) {
      String query = "";
      List<Connection> connList = new ArrayList<>(1);
      utilRC = setDbConnection(connList);
      if (utilRC > 0) {
        SortMessagingService.printToSystemErr("Unable to retrieve database connection");
        exit(16);
      }

      Connection conn = connList.get(0);
      if (conn == null) {
        SortMessagingService.printToSystemErr("Connection is null");
        exit(16);
      }
      try {
        String dbDriverName = conn.getMetaData().getDriverName();
        boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");

        for (File inputFileWithDBData : inputFilesWithDBData) {
          // A query spread over several lines is treated as card images, so only the first 72
          // columns of each line are kept. A single-line query is never cut, however long it is.
          boolean isMultiLine = Files.lines(inputFileWithDBData.toPath()).count() > 1;
          query = "";

          try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileWithDBData), charset))) {
            String queryLine = reader.readLine();
            while (queryLine != null) {
              if (queryLine.length() > 72 && isMultiLine) {
                queryLine = queryLine.substring(0, 72);
              }
              query += queryLine + "\n";
              queryLine = reader.readLine();
            }
          } catch (Exception exc) {
            String message = new StringBuilder().append("Cannot process the input file ").append(inputFileWithDBData.getName()).append(System.lineSeparator()).append(" Reason: ").append(exc.getMessage()).toString();
            SortMessagingService.printToSystemErr(message);
            exit(16);
          }
          if (isPostgres) {
            query = SortUtils.preparePostgresSqlStatement(query);
          }
          List<byte[]> recordList = new ArrayList<>();
          Path tempPath = Paths.get(getSorterTempDir());
          File tempInputFile = Files.createTempFile(tempPath, "SORT.DB.INPUT.", "").toFile();
          PreparedStatement ps = conn.prepareStatement(query);
          ResultSet rs = ps.executeQuery();
          ResultSetMetaData metaData = rs.getMetaData();
          int columnCount = metaData.getColumnCount();
          while (rs.next()) {
            List<Byte> record = new ArrayList<>();
            for (int i = 1; i <= columnCount; i++) {
              InputStream is = rs.getBinaryStream(i);
              if (is != null) {
                byte[] columnData = is.readAllBytes();
                if (isPostgres) {
                  if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                    // A Postgres timestamp can come back with fewer fraction digits than the
                    // 26-character pattern needs. Padding with '0' characters turns "2020-01-02
                    // 03:04:05.1" into "2020-01-02 03:04:05.100000", so the parse does not fail.
                    if (columnData.length < 26) {
                      byte[] paddedColumnData = new byte[26];
                      Arrays.fill(paddedColumnData, (byte) 0x30);
                      System.arraycopy(columnData, 0, paddedColumnData, 0, columnData.length);
                      columnData = paddedColumnData;
                    }
                    String postgresTimestamp = new String(columnData);
                    LocalDateTime dateTime = LocalDateTime.parse(postgresTimestamp, POSTGRES_TIMESTAMP_FORMATTER);
                    // Rewrites the value in the DB2 layout, for example "2020-01-02
                    // 03:04:05.100000" becomes "2020-01-02-03.04.05.100000".
                    columnData = dateTime.format(DB2_TIMESTAMP_FORMATTER).getBytes();
                  } else if (metaData.getColumnType(i) == Types.VARCHAR) {
                    // Puts a two-byte prefix in front of the text. The second byte is always 8,
                    // whatever the real text length is.
                    byte[] varcharField = new byte[columnData.length + 2];
                    varcharField[0] = 0;
                    varcharField[1] = (byte) 8;
                    System.arraycopy(columnData, 0, varcharField, 2, columnData.length);
                    columnData = varcharField;
                  } else if (metaData.getColumnType(i) == Types.SMALLINT) {
                    // Only the low byte of the value is kept, so a value above 255 or below 0
                    // wraps and loses its high bits.
                    int value = Integer.parseInt(new String(columnData, charset));
                    byte[] smallIntField = new byte[2];
                    smallIntField[0] = 0;
                    smallIntField[1] = (byte) value;
                    columnData = smallIntField;
                  } else if (metaData.getColumnType(i) == Types.DATE) {
                    String postgresDate = new String(columnData);
                    LocalDate date = LocalDate.parse(postgresDate, POSTGRES_DATE_FORMATTER);
                    // Turns "2020-01-02" into "01/02/2020".
                    columnData = date.format(DB2_DATE_FORMATTER).getBytes();
                  }
                  // A nullable column that has a value gets one trailing 0x00 indicator byte,
                  // which makes it one byte longer than its data.
                  if (metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
                    byte[] nullableField = new byte[columnData.length + 1];
                    SortUtils.fillArrayWithSpacesOrNull(nullableField);
                    System.arraycopy(columnData, 0, nullableField, 0, columnData.length);
                    nullableField[nullableField.length - 1] = (byte) 0x00;
                    columnData = nullableField;
                  }
                }
                record.addAll(SortUtils.toByteList(columnData));
              } else if (isPostgres && metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
                byte[] nullField;
                if (metaData.getColumnType(i) == Types.TIMESTAMP) {
                  nullField = new byte[27];
                } else if (metaData.getColumnType(i) == Types.DATE) {
                  nullField = new byte[11];
                } else {
                  nullField = new byte[metaData.getColumnDisplaySize(i) + 1];
                }
                Arrays.fill(nullField, (byte) 0x0);
                nullField[nullField.length - 1] = (byte) 0x3F;
                record.addAll(SortUtils.toByteList(nullField));
              }
            }

            // When an output LRECL is configured, every row is padded or cut to that length. The
            // input, record and initial lengths are all set to match it.
            outputRecordLength = isOutLreclSet();
            if (outputRecordLength != -1) {
              initialRecordLength = outputRecordLength;
              inRecLength[0] = outputRecordLength;
              recordLength = outputRecordLength;
              byte[] adjustedRecord = new byte[outputRecordLength];
              SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);
              int copyLength = Math.min(outputRecordLength, record.size());
              System.arraycopy(SortUtils.toPrimitiveByteArray(record), 0, adjustedRecord, 0, copyLength);
              recordList.add(adjustedRecord);
            } else {
              // With no configured LRECL, each row sets the lengths to its own size, so the last
              // row wins. Output DCBs that have no LRECL yet become fixed blocked at that length.
              recordList.add(SortUtils.toPrimitiveByteArray(record));
              outputRecordLength = record.size();
              recordLength = inRecLength[0] = outputRecordLength;
              updateOutputRecordLength = true;
              if (outDCBs != null) {
                for (DCB outDCB : outDCBs) {
                  if (outDCB != null) {
                    if (outDCB != null && (outDCB.getLrecl() == null || outDCB.getLrecl() <= 0)) {
                      outDCB.setRecordFormat(DCB.RecordFormat.FB);
                      outDCB.setOrientation(DCB.Orientation.NONINDEXED);
                      outDCB.setLrecl(outputRecordLength);
                    }
                  }
                }
              }
            }
          }

          copyToOutputFile(recordList, tempInputFile);
          allInputFiles.add(tempInputFile);
        }
        inputFiles = allInputFiles;
        totalReadBytes = getFilesSummedSize(inputFiles);
        // Counts records by rounding the byte total up over the record length. For example, 250
        // bytes at length 80 gives 4 records. With no record length, the byte count is used as the
        // record count.
        recordsRead = initialRecordLength > 0 ? (long) Math.ceil((double) totalReadBytes / (double) initialRecordLength) : totalReadBytes;
        if (inputFilesWithDBData.size() > 0) {
        }
      } catch (SQLException exc) {
        String message = new StringBuilder().append("Failed to execute query: ").append(query).append(System.lineSeparator()).append(" Reason: ").append(exc.getMessage()).toString();
        SortMessagingService.printToSystemErr(message);
        exit(16);
      }
    }
    return allInputFiles;
  }

  /**
   * Checks that the input and output sizes are whole multiples of their record lengths, exits with
   * 16 on a mismatch, and then logs the counts. VSAM data skips all of this.
   */
  public HSORT printStatistics() {

    if (!isAnyVSAM()) {
      SortMessagingService.printToSystemOut("Printing statistics..");
      String currentJobType = System.getProperty("currentjobtype");
      if (!disableInputFileSizeCheck() && !isPDS && !isInputWithVariableLength && initialRecordLength > 0 && !isInputRecordLengthCorrect() && !"JCS".equals(currentJobType)) {
        SortMessagingService.printToSystemErr("Input has a size that doesn't match the record length!");
        utilRC = 16;
      }


      // With OUTFIL, the expected record size is the sum of the output LRECLs of all OUTFIL
      // groups.
      int totRecLength = outputRecordLength;
      if (hasOutFil) {
        totRecLength = 0;
        for (int i = 0; i < dividedByOutFilSysIn.size(); i++) {
          totRecLength += getOutLrecl(i);
        }
      }
      if (!isOutputWithVariableLength) {
        if (outputFiles.size() >= 1) {
          boolean abort = false;
          for (int i = 0; i < outputFiles.size(); i++) {
            int outLrecl = -1;
            Integer lrecl = getOutLrecl(outputFiles.get(i));
            if (lrecl != null) {
              outLrecl = lrecl;
            }

            boolean isReportWriter = isReportWriter(outputFiles.get(i), outLrecl);

            // An output file is flagged only when it is non-empty, has a known LRECL, is not
            // report-writer output, and its size is not a multiple of that LRECL. If written
            // report bytes were recorded for the file, that recorded count is tested in place of
            // the file size.
            if (!isReportWriter && !isReportWriterLineSeq && getFileSize(outputFiles.get(i)) != 0 && outLrecl > 0 && getFileSize(outputFiles.get(i)) % outLrecl != 0) {
              if ((outputReportFileWrittenBytes != null) && (outputReportFileWrittenBytes.containsKey(outputFiles.get(i).getPath()))) {
                if (outLrecl > 0 && outputReportFileWrittenBytes.get(outputFiles.get(i).getPath()) % outLrecl != 0) {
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
        } else {
          if (totRecLength > 0 && totalWrittenBytes % totRecLength != 0) {
            SortMessagingService.printToSystemErr("Output has a size that doesn't match the record length!");
            utilRC = 16;
          }
        }
      }
      if (utilRC == 16) {
        exit(utilRC);
      }
      if (recordsOutput == 0) {
        // Only derived when nothing was counted during writing. For example, 800 written bytes
        // with a record length of 80 gives 10 records.
        recordsOutput = (totRecLength > 0) ? totalWrittenBytes / totRecLength : totalWrittenBytes;
      }
      logStatistics();
    }
    return this;
  }


  /**
   * Files whose names match the .SORTOFxx.txt pattern are always fixed. Otherwise the DCB at the
   * same index decides, and a null DCB counts as fixed unless the output is PUNCH. After that, the
   * first DCB whose dataset name, or last qualifier of a GDG name, matches the file name decides.
   */
  private boolean isOutputFixed(File outputFile, int outIdx) {
    if (outputFile.getName().matches(".*(.SORTOF\\w{1,2}.txt)$")) {
      return true;
    }
    if (outDCBs.size() > outIdx && (outDCBs == null || outDCBs.size() <= outIdx || outDCBs.get(outIdx) == null || outDCBs.get(outIdx).isFixed()) && !isOutputPUNCH) {
      return true;
    }
    if (outDCBs != null) {
      for (DCB outDCB : outDCBs) {
        if (outDCB != null && outDCB.getDatasetName() != null) {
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
    return false;
  }

  /**
   * Falls back to a DCB with LRECL 80 when no GDG name matches the file.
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

  /**
   * Matches only when the dataset name has at least two qualifiers and its last qualifier equals
   * the file name, ignoring case. For example, "A.B.FILE1" matches a file named "file1".
   */
  private DCB getGDGDCB(File file, DCB dcb) {
    String[] gdgNames = dcb.getDatasetName().split("\\.");
    if (gdgNames.length > 1) {
      String gdgName = gdgNames[gdgNames.length - 1];
      if (gdgName.equalsIgnoreCase(file.getName())) {
        return dcb;
      }
    }
    return null;
  }

  /**
   * The caller must make sure initialRecordLength is non-zero. True when the total is a multiple
   * of it. Otherwise the answer is true only if some input file has a DCB with an LRECL, and every
   * such fixed-format file found is a multiple of its own LRECL.
   */
  public boolean isInputRecordLengthCorrect() {
    boolean retVal = false;
    if ((totalReadBytes % (initialRecordLength)) == 0) {
      return true;
    } else if (inDCBList != null) {
      if (inDCBList.size() > 0) {
        for (DCB inDCB : inDCBList) {
          if (inDCB != null && inDCB.getLrecl() != null) {
            for (File inputFile : inputFiles) {
              File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));
              if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                long inputLength = getFileSize(inputFile);

                boolean isFixed = inDCB.getRecordFormat() == DCB.RecordFormat.F
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FA
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FB
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FBA
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FBS
                    || inDCB.getRecordFormat() == DCB.RecordFormat.FS;
                if (isFixed) {
                  if (inputLength % inDCB.getLrecl() != 0) {
                    return false;
                  }
                }
                retVal = true;
                break;
              }
            }
          }
        }
      }
    }
    return retVal;
  }

  public HSORT printSymnout(final List<String> symbolTable) {
    if (symnoutFiles != null && symnoutFiles.size() > 0) {
      for (File symnoutFile : symnoutFiles) {
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(symnoutFile)))) {
          writer.write("------- ORIGINAL STATEMENTS FROM SYMNAMES -------\n");
          for (String symbol : symbolTable) {
            writer.write(symbol + "\n");
          }
          writer.write("\n------------------ SYMBOL TABLE -----------------\n");
          for (String symbol : symbolTable) {
            // The table lists only the first word of each line, and skips blank lines and lines
            // that start with '*'.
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
  boolean isReportWriterLineSeq = false;



}
