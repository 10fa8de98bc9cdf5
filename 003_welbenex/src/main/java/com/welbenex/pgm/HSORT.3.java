/*
 * Runs one sort or copy step over a set of input files. Inputs marked as database input are first
 * run as SQL, and their rows become fixed-length temp files. Every input then passes through a
 * chain of record filters and INREC reformatting, and is either sorted once into each selected
 * output or copied record by record. Record length is shared state: recordLength, the one-element
 * inRecLength array and outputRecordLength are rewritten as the stages run. printStatistics reads
 * the byte totals left by those stages to check that input and output sizes are whole multiples of
 * the record length, so it must run after the input statements have been applied.
 */
package com.welbenex.pgm;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;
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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class HSORT {

	/**
	 * Timestamps go from the Postgres text form to the DB2 text form. The space and colons become
	 * dashes and dots, and both patterns keep six fraction digits, so the result is 26 characters.
	 */
	private static final DateTimeFormatter POSTGRES_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
	private static final DateTimeFormatter DB2_TIMESTAMP_FORMATTER = DateTimeFormatter
			.ofPattern("yyyy-MM-dd-HH.mm.ss.SSSSSS");
	private static final DateTimeFormatter POSTGRES_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter DB2_DATE_FORMATTER = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	/**
	 * Static and passed unchanged to the INREC stage.
	 */
	public static Integer jobId;
	
	/**
	 * Holds the database connection result and is set to 16 by the size checks; printStatistics
	 * exits when it equals 16.
	 */
	private int utilRC = 0;
	private int recordLength; //record length as user defined
	private boolean useInRecLength = false; //indicates that INREC record length should be used, if set
	/**
	 * Divisor for recordsRead and for the input size check, which runs only while it is positive.
	 */
	private int initialRecordLength;
	private int outputRecordLength;
	private Charset charset;
	private long recordsRead;
	private long recordsOutput = 0;
	private long totalReadBytes;
	private long totalWrittenBytes;
	private boolean hasOutFil = false;
	private boolean isCommonInclude;
	private boolean loggingOn;
	private boolean isOutputPUNCH;
	private boolean isInputWithVariableLength;
	private boolean isOutputWithVariableLength;
	private boolean updateOutputRecordLength = false;
	private Map<String, String> dds;
	/**
	 * Keyed by output path; when an entry exists, its byte count replaces the file size in the
	 * output length check.
	 */
	private Map<String, Long> outputReportFileWrittenBytes = null;
	private List<File> inputFiles;
	private static List<File> outputFiles;
	private List<File> symnoutFiles;
	private List<SortField> sortFields;
	private List<FieldComparator> comparators;
	private List<String> commonParsedInRecFields;
	private List<String> commonParsedInRecOverlay;
	private List<String> commonParsedInRecParse;
	private List<String> commonParsedInRecFindRep;
	private List<IncludeCondition> commonIncludeConditions;
	private static List<DCB> inDCBList;
	private List<DCB> outDCBs;
	private List<List<String>> dividedByOutFilSysIn;
	private Options options;
	private static boolean isPDS = false;
	/**
	 * Set by the first sort; every later selected output is a byte copy of this file, so all of
	 * them get identical content.
	 */
	private File initialOutputFile = null;

	/**
	 * inRecLength is a one-element array so the stages can hand back a changed record length. With
	 * sort fields the data is sorted into the selected outputs; without them it is copied to every
	 * output.
	 */
	private void applyInputStatements(int[] inRecLength, DCB inDCB) throws IOException {

		// Runs first because it replaces database inputs with temp files and can reset
		// recordLength before the other stages use it.
		List<File> inputFilesWithDBData = getInputFromDB(inputFiles, inRecLength);

		List<File> inputFilesAfterJoinkeys = applyJoin(inputFilesWithDBData, inRecLength);

		List<File> inputFilesAfterSkiprec = SortUtils.getInputFilesAfterSkiprec(inputFilesAfterJoinkeys, recordLength,
				options.getSkiprec(), charset, loggingOn);

		List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFilesAfterSkiprec,
				recordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);

		if (!sortFields.isEmpty()) {

			List<File> inputFilesAfterNrecs = SortUtils.getInputFilesAfterNrecs(inputFilesAfterIncludeOmit, recordLength,
					options.getNrecs(), charset, loggingOn);

			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterNrecs, recordLength,
					options.getStopaft(), charset, loggingOn);

			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep,
					charset, loggingOn, isInputWithVariableLength);

			// A length change made by INREC is recorded here as a flag, while the no-sort branch
			// stores it in outputRecordLength instead.
			if (recordLength != inRecLength[0])
				useInRecLength = true;

			recordLength = inRecLength[0];

			//total decoded size ~ total input size (in memory is more than in file)
			long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + 0.5));
			boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);

			// Keys are filled before the comparators are built, and both take the same flag so
			// they agree.
			populateCollationKeys(collationKeysUsed, inputFilesAfterInrec);

			comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);

			List<File> inputFilesAfterDupKeys = applyDupKeys(inputFilesAfterInrec, collationKeysUsed);

			// Only outputs named here are written: the SORTOUT dd plus the SORTOF dd of each
			// OUTFIL group.
			List<String> outFilFilesList = new ArrayList<>();

			if (dds.containsKey("sortout")) {
				outFilFilesList.add(dds.get("sortout"));
			}

			if (hasOutFil) {
				for (List<String> outfiles : dividedByOutFilSysIn) {
					// The first entry of a group lists file ids in lowercase. For "01,02", the dds
					// "sortof01" and "sortof02" are looked up, and a missing dd is skipped. Only
					// the single-id case is trimmed.
					String filesForSysin = outfiles.get(0).toLowerCase();
					if (filesForSysin.indexOf(",") !=-1) {
						String[] splits = filesForSysin.split(",");
						for (String split : splits) {
							String sortoffile = dds.get("sortof" + split);
							if (sortoffile != null) {
								outFilFilesList.add(sortoffile);
							}
						}
					} else {
						String sortoffile = dds.get("sortof" + filesForSysin.trim());
						if (sortoffile != null) {
							outFilFilesList.add(sortoffile);
						}
					}

				}
			}

			for (File out : outputFiles) {
				if (!outFilFilesList.contains(out.getPath())) {
					continue;
				}
				File outputFile = getCreatedOutputFile(out);

				// Outputs routed to a null device are not written, and no count is logged for
				// them.
				if (!outputFile.getPath().equalsIgnoreCase("NUL")
						&& !outputFile.getPath().equalsIgnoreCase("/dev/null")) {
					
					SortMessagingService.printToSystemOut("Perform actual sort");
					
					if (EBPConfig.getEBCDICCodepage() == Codepage.ASCII) {
						SortMessagingService.printToSystemOut("SORT ORDER ASCII");
					}

					if (initialOutputFile == null) {
						invokeBigSorter(inputFilesAfterDupKeys, outputFile); //merge, final output
						initialOutputFile = outputFile;
					} else {
						FileUtils.copyFile(initialOutputFile, outputFile);
					}
					
										
					// For example, a 8,000-byte output with records of 80 bytes is logged as 100
					// records.
					SortMessagingService.logWrittingRecordsToFile((outputFile.length() / recordLength), outputFile.getName(),
							true);
				}
			}

		} else {
			// Without sort fields there is no NRECS stage; records go through STOPAFT and INREC
			// only.
			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterIncludeOmit,
					recordLength, options.getStopaft(), charset, loggingOn);

			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep,
					charset, loggingOn, isInputWithVariableLength);

			if (recordLength != inRecLength[0]) {
				outputRecordLength = inRecLength[0];
			}

			recordLength = inRecLength[0];

			for (File out : outputFiles) {

				File outputFile = getCreatedOutputFile(out);

				if (!outputFile.getPath().equalsIgnoreCase("NUL")
						&& !outputFile.getPath().equalsIgnoreCase("/dev/null")) {

					// Input whose DCB has the SYNC protocol is copied in RDW format; all other
					// input goes through the fixed-length copy.
					if (inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
						copyToOutputInRDWFormatWithOperations(inputFilesAfterInrec, outputFile);
					} else {
						copyToOutputWithOperations(inputFilesAfterInrec, outputFile, recordLength,
								outputRecordLength, inRecLength, isCommonInclude, null, false);
						
						// The copy receives the array and may change its length, so recordLength
						// is re-read before the next output.
						recordLength=inRecLength[0];
					}

				}

			}

		}

	}

	
	/**
	 * Files marked as database input are read as SQL text and executed, and their rows are written
	 * to temp files. The returned list keeps the other inputs in their original order and appends
	 * one temp file per query. It also replaces inputFiles and sets the read totals.
	 */
	private List<File> getInputFromDB(List<File> files, int[] inRecLength) throws IOException {
		List<File> allInputFiles = new ArrayList<File>();
		List<File> inputFilesWithDBData = new ArrayList<File>();

		for (File inputFile : files) {
			if (SortUtils.isSORTDBIN(inputFile, dds)) {
				inputFilesWithDBData.add(inputFile);
			} else {
				allInputFiles.add(inputFile);
			}
		}

		if (!inputFilesWithDBData.isEmpty()) {
			String query = "";
			List<Connection> connList = new ArrayList<Connection>(1);
			// setDbConnection fills connList; a positive result ends the run with 16.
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
					query = "";
					// A separate pass counts lines, so the 72-column cut applies only to
					// multi-line files; a single-line query is kept whole.
					boolean isMultiLine = Files.lines(inputFileWithDBData.toPath()).count() > 1;
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(new FileInputStream(inputFileWithDBData), charset));) {
						String queryLine = reader.readLine();
						while (queryLine != null) {
							/*
							 * Max length of input statement of sqlbatch file 
							 * is 72 characters, so anything after 72 should
							 * be ignored
							 */
							if (queryLine.length() > 72 && isMultiLine) {
								queryLine = queryLine.substring(0, 72);
							}
							query += queryLine + "\n";
							queryLine = reader.readLine();
						}
					} catch (Exception exc) {
						String message = "Cannot process the input file " + inputFileWithDBData.getName() + System.lineSeparator()
								+ " Reason: " + exc.getMessage();
						SortMessagingService.printToSystemErr(message);
						exit(16);
					}

					// Postgres is detected by the driver name containing "postgres" in any case.
					if (isPostgres) {
						// Adjust query for PostgreSQL:
						query = SortUtils.preparePostgresSqlStatement(query);
					}

					List<byte[]> recordList = new ArrayList<>();

					Path tempPath = Paths.get(getSorterTempDir());

					File tempInputFile = Files.createTempFile(tempPath, "SORT.DB.INPUT.", "").toFile(); // SORTDBIN

					// Do SELECT, for each row fill a List<Byte> with its column data:
					PreparedStatement ps = conn.prepareStatement(query);
					ResultSet rs = ps.executeQuery();
					ResultSetMetaData metaData = rs.getMetaData();
					int columnCount = metaData.getColumnCount();
					// A value of -1 is treated as no output LRECL.
					int outLrecl = isOutLreclSet();
					while (rs.next()) {
						// Column values are concatenated in column order with no separators.
						List<Byte> record = new ArrayList<>(); // one record is list of all bytes from all columns
						for (int i = 1; i <= columnCount; ++i) {

							InputStream is = rs.getBinaryStream(i);
							if (is != null) {
								byte[] columnData = is.readAllBytes();
								// Check if the binary column data must be adjusted:
								if (isPostgres) {
									/*
									 * Convert PostgreSQL column data to the DB2 layout:
									 * - timestamps and dates are reformatted.
									 * - VARCHAR fields get a two byte prefix.
									 * - SMALLINT fields become two bytes.
									 * - nullable columns get a trailing null indicator byte.
									 */

									// timestamp
									if (metaData.getColumnType(i) == 93) {
										// pad short timestamps with ASCII zeros up to 26 characters
										if (columnData.length < 26) {
											// java.sql.Types 93 is TIMESTAMP. A shorter value gets
											// '0' characters appended up to 26, so a value with
											// three fraction digits gains three zeros; without the
											// padding the six-digit pattern would not parse.
											byte[] paddedColumnData = new byte[26];
											Arrays.fill(paddedColumnData, (byte) 0x30); // ASCII zero
											System.arraycopy(columnData, 0, paddedColumnData, 0, columnData.length);
											columnData = paddedColumnData;
										}

										// Parse the padded timestamp string
										String postgresTimestamp = new String(columnData);

										LocalDateTime dateTime = LocalDateTime.parse(postgresTimestamp,
												POSTGRES_TIMESTAMP_FORMATTER);

										// Convert to the DB2 format "yyyy-MM-dd-HH.mm.ss.SSSSSS"
										columnData = dateTime.format(DB2_TIMESTAMP_FORMATTER).getBytes();
									} else
									// varchar
									if (metaData.getColumnType(i) == 12) {
										// VARCHAR data is prefixed with its two byte length,
										// so the field is two bytes longer than the returned
										// value.
										byte[] varcharField = new byte[columnData.length + 2];
										// The prefix is big-endian, so 300 bytes give 01 2C; only
										// the low 16 bits of the length are kept.
										varcharField[0] = (byte) (columnData.length >> 8);
										varcharField[1] = (byte) columnData.length;
										System.arraycopy(columnData, 0, varcharField, 2, columnData.length);
										columnData = varcharField;
									} else 
									// int2
									if (metaData.getColumnType(i) == 5) {
										// SMALLINT text is parsed and stored as two bytes, high
										// byte first, e.g. 42 becomes 00 2A.
										int value = Integer.parseInt(new String(columnData, charset));
										// Type 5 is SMALLINT. Negative values keep their
										// two's-complement low bytes, so -1 becomes FF FF.
										byte[] smallIntField = new byte[2];
										smallIntField[0] = (byte) (value >> 8);
										smallIntField[1] = (byte)value; 
										columnData = smallIntField;
									} else
									// date
									if (metaData.getColumnType(i) == 91) {
										// Type 91 is DATE; ISO text becomes month/day/year with
										// slashes, which is 10 characters.
										String postgresDate = new String(columnData);
										LocalDate date = LocalDate.parse(postgresDate, POSTGRES_DATE_FORMATTER);
										columnData = date.format(DB2_DATE_FORMATTER).getBytes();
									}

									// A nullable column gets a trailing 00 byte after its data.
									// For example, a nullable VARCHAR "AB" becomes 00 02 41 42 00.
									if (metaData.isNullable(i) == ResultSetMetaData.columnNullable) {										
										// append the null indicator byte (not null)
										byte[] nullableField = new byte[columnData.length + 1];
										SortUtils.fillArrayWithSpacesOrNull(nullableField);
										System.arraycopy(columnData, 0, nullableField, 0, columnData.length);
										nullableField[nullableField.length - 1] = (byte) 0x00; // null
										columnData = nullableField;
									}
									
								}
								record.addAll(SortUtils.toByteList(columnData));
							} else {
								// database null - fill with null value. [0x00]
								if (isPostgres && metaData.isNullable(i) == ResultSetMetaData.columnNullable) {
									// A Postgres nullable null becomes zeros of the field width
									// plus one, ending in 0x3F: 27 bytes for a timestamp (26+1)
									// and 11 for a date (10+1). A null in a non-nullable column,
									// or from a non-Postgres driver, adds no bytes.
									byte[] nullField;
									if (metaData.getColumnType(i) == 93) {
										// timestamp
										nullField = new byte[27];
									} else
									if (metaData.getColumnType(i) == 91) {
										// date
										nullField = new byte[11];
									}
									else {
										nullField = new byte[metaData.getColumnDisplaySize(i)+1]; //0x00 + etc	
									}									
									Arrays.fill(nullField, (byte) 0x00);
									nullField[nullField.length - 1] = (byte) 0x3F; // ascii '?'
									record.addAll(SortUtils.toByteList(nullField));
								}
							}
						}

						// Adjust the record to the output LRECL, when one is set:
						outputRecordLength = outLrecl;

						// With an LRECL every row is cut or padded to it; for example, with LRECL
						// 100 a 120-byte row keeps its first 100 bytes.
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
							// With no LRECL set, the record length is the longest row read so far;
							// the shorter rows are padded to it below.
							recordList.add(SortUtils.toPrimitiveByteArray(record));
							// This is a running maximum. Rows of 50, 70 and 60 bytes give lengths
							// 50, 70 and 70; the first row sets the length directly.
							outputRecordLength = recordList.size() == 1 ? record.size() : Math.max(recordLength, record.size());
							initialRecordLength = outputRecordLength;
							inRecLength[0] = outputRecordLength;
							recordLength = outputRecordLength;
							updateOutputRecordLength = true;
							// Output DCBs that have no positive LRECL, or a shorter one taken from
							// an earlier row, are given fixed-blocked format with that length.
							if (outDCBs != null) {
								for (DCB outDCB : outDCBs) {
									if (outDCB != null && outDCB != null
											&& (outDCB.getLrecl() == null || outDCB.getLrecl() < outputRecordLength)) {
										outDCB.setRecordFormat(DCB.RecordFormat.FB);
										outDCB.setOrientation(DCB.Orientation.NONINDEXED);
										outDCB.setLrecl(outputRecordLength);
									}
								}
							}
						}

					}
					// Rows shorter than the final length are padded after all rows are read, so
					// the 50-byte row above becomes 70 bytes.
					for (int r = 0; r < recordList.size(); r++) {
						if (recordList.get(r).length < recordLength) {
							byte[] paddedRecord = new byte[recordLength];
							SortUtils.fillArrayWithSpacesOrNull(paddedRecord);
							System.arraycopy(recordList.get(r), 0, paddedRecord, 0, recordList.get(r).length);
							recordList.set(r, paddedRecord);
						}
					}
					copyToOutputFile(recordList, tempInputFile);
					allInputFiles.add(tempInputFile);
				}
				// Later stages and the size checks see the temp files from here on.
				inputFiles = allInputFiles;
				totalReadBytes = getFilesSummedSize(inputFiles);
				// For example, 7,050 bytes with records of 100 give 71 records; with no length the
				// raw byte count is used.
				recordsRead = initialRecordLength > 0 ? (long) Math.ceil(totalReadBytes / (double) initialRecordLength)
						: totalReadBytes;
				if (inputFilesWithDBData.size() > 0) {
				}
			} catch (SQLException exc) {
				// The message includes the full query text, and the step ends with 16.
				String message = "Failed to execute query: " + query + System.lineSeparator() + " Reason: "
						+ exc.getMessage();
				SortMessagingService.printToSystemErr(message);
				exit(16);
			}
		}
		return allInputFiles;
	}

	/**
	 * Does nothing when any VSAM dataset is involved. Otherwise it checks sizes, exits on a
	 * mismatch, derives the output record count and logs the statistics. It returns this for
	 * chaining.
	 */
	public HSORT printStatistics() {
		if (!isAnyVSAM()) {
			SortMessagingService.printToSystemOut("Printing statistics..");
			String currentJobType = System.getProperty("currentjobtype");
		
			// The input check is skipped for PDS input, variable-length input, a zero record
			// length, job type JCS, or when the check is disabled.
			if (!disableInputFileSizeCheck() && !isPDS && !isInputWithVariableLength && initialRecordLength > 0
					&& !isInputRecordLengthCorrect() && !"JCS".equals(currentJobType)) {
				SortMessagingService.printToSystemErr("Input has a size that doesn't match the record length!");
				utilRC = 16;
			}

			// With OUTFIL the expected length is the sum of the group LRECLs; for example, 80 +
			// 120 = 200.
			int totRecLength = outputRecordLength;
			if (hasOutFil) {
				totRecLength = 0;
				for (int i = 0; i < dividedByOutFilSysIn.size(); i++) {
					totRecLength = totRecLength + getOutLrecl(i);
				}
			}

			if (!isOutputWithVariableLength) {
				// Each fixed output must have a size that is a multiple of its LRECL. Empty files
				// and report writer outputs pass, and a recorded byte count is checked in place of
				// the file size.
				if (outputFiles.size() >= 1) {
					boolean abort = false;
					for (int i = 0; i < outputFiles.size(); i++) {
						int outLrecl = -1;
						Integer lrecl = getOutLrecl(outputFiles.get(i));
						if (lrecl != null) {
							outLrecl = lrecl.intValue();
						}
						boolean isReportWriter = isReportWriter(outputFiles.get(i), outLrecl);

						if (!isReportWriter && !isReportWriterLineSeq) {
							if (getFileSize(outputFiles.get(i)) != 0 && outLrecl > 0 && (getFileSize(outputFiles.get(i))  % outLrecl != 0)) {
								if (outputReportFileWrittenBytes == null || !outputReportFileWrittenBytes.containsKey(outputFiles.get(i).getPath())) {
									SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName()
											+ " has a size that doesn't match the record length!");
									abort = true;
								} else if (outLrecl > 0 && (outputReportFileWrittenBytes.get(outputFiles.get(i).getPath()) % outLrecl != 0)) {
									SortMessagingService.printToSystemErr("Output " + outputFiles.get(i).getName()
											+ " has a size that doesn't match the record length!");
									abort = true;
								}
							}
						}
					}
					if (abort)
						utilRC = 16;
				} else {
					// With no output files, only the total written bytes are checked against the
					// combined length.
					if (totRecLength > 0 && totalWrittenBytes % totRecLength != 0) {
						SortMessagingService.printToSystemErr("Output has a size that doesn't match the record length!");
						utilRC = 16;
					}
				}
			}
			if (utilRC == 16)
				exit(utilRC);

			// Derived only if no count was kept. For example, 16,000 bytes with a combined length
			// of 200 give 80 records.
			if (recordsOutput == 0) {
				recordsOutput = totRecLength > 0 ? totalWrittenBytes / totRecLength : totalWrittenBytes;
			}

			logStatistics();
		}
		return this;
	}

	/**
	 * The checks run in order: a file name ending in SORTOF plus one or two word characters and
	 * txt; the DCB slot at outIdx being empty or fixed while the output is not PUNCH; and a DCB
	 * whose dataset name or last qualifier matches the file name.
	 */
	private boolean isOutputFixed(File outputFile, int outIdx) {
		if (outputFile.getName().matches(".*(.SORTOF\\w{1,2}.txt)$"))
			return true;

		if (outDCBs.size() > outIdx && (outDCBs == null || outDCBs.size() <= outIdx || outDCBs.get(outIdx) == null
				|| outDCBs.get(outIdx).isFixed()) && !isOutputPUNCH) {
			return true;
		}

		if (outDCBs != null) {
			for (DCB outDCB : outDCBs) {
				if ((outDCB != null) && (outDCB.getDatasetName() != null)) {
					if (outDCB.getDatasetName().equalsIgnoreCase(outputFile.getName())) {
						return outDCB.isFixed();
					} else {
						DCB gdgDcb = getGDGDCB(outputFile, outDCB);
						if (gdgDcb != null)
							return gdgDcb.isFixed();
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the first DCB whose last qualifier matches the file name, or else a new DCB with
	 * LRECL 80.
	 */
	private DCB getGDGDCBOrDefault(File file) {
		for (DCB outDCB : outDCBs) {
			if (outDCB.getDatasetName() != null) {
				DCB dcb = getGDGDCB(file, outDCB);
				if (dcb != null)
					return dcb;
			}
		}

		DCB dcb = new DCB();
		dcb.setLrecl(80);
		return dcb;
	}

	/**
	 * Matches case-insensitively on the last qualifier only, so "A.B.C" matches a file named "c".
	 * A name with no dots never matches.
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
	 * initialRecordLength must be nonzero, because the modulo divides by it. If the total size is
	 * not a multiple, each input DCB with an LRECL is matched to a file by dataset name. A
	 * fixed-format file with an uneven size returns false, any other match returns true, and no
	 * match returns false.
	 */
	public boolean isInputRecordLengthCorrect() {
		boolean retVal = false;
		
		if (totalReadBytes % initialRecordLength == 0) {
			return true;
		} else if (inDCBList != null && inDCBList.size()>0) {
			for (DCB inDCB : inDCBList) {
				if (inDCB != null && inDCB.getLrecl() != null) {
					for (File inputFile : inputFiles) {
						File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));
						if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
							long inputLength = getFileSize(inputFile);
							// Variable and other record formats pass whatever their size.
							boolean isFixed = inDCB.getRecordFormat() == DCB.RecordFormat.F
									|| inDCB.getRecordFormat() == DCB.RecordFormat.FA
									|| inDCB.getRecordFormat() == DCB.RecordFormat.FB
									|| inDCB.getRecordFormat() == DCB.RecordFormat.FBA
									|| inDCB.getRecordFormat() == DCB.RecordFormat.FBS
									|| inDCB.getRecordFormat() == DCB.RecordFormat.FS;
							if (isFixed && inputLength % inDCB.getLrecl() != 0) {
								return false;
							}
							retVal = true;
							// Only the first file matching this DCB is checked.
							break;
						}
					}
				}
			}
		}
		return retVal;
	}

	/**
	 * Each SYMNOUT file is overwritten with two sections: every statement as given, then the first
	 * whitespace-separated token of each non-blank line that does not start with '*'. So
	 * "ACCT,1,8,CH" is listed whole. A failure is logged as HCI001E, and the next file is still
	 * written.
	 */
	public HSORT printSymnout(List<String> symbolTable) {
		if (symnoutFiles != null && symnoutFiles.size() > 0) {
			for (File symnoutFile : symnoutFiles) {
				try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(symnoutFile)))) {
					writer.write("------- ORIGINAL STATEMENTS FROM SYMNAMES -------\n");
					for (String symbol : symbolTable) {
						writer.write(symbol + "\n");
					}
					writer.write("\n------------------ SYMBOL TABLE -----------------\n");
					for (String symbol : symbolTable) {
						if (!symbol.trim().isEmpty() && !symbol.trim().startsWith("*")) {
							writer.write(symbol.split("\\s+")[0] + "\n");
						}
					}
					writer.close();
				} catch (Exception e) {
					Utils.log(true, "HCI001E", new Object[] { "Could not get the SYMNOUT file." });
				}
			}
		}
		return this;
	}

	/**
	 * When true, printStatistics skips the length check for every output.
	 */
	boolean isReportWriterLineSeq = false;

}
