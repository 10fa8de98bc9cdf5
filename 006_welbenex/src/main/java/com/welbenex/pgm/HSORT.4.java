/*
 * Rewrites a sorted output file as a paged report. The per-file OUTFIL settings are held in maps
 * keyed by the output file path. The method first reads the records back, either from the file
 * itself or from a saved copy. SortUtils then builds the header and trailer lines. The file is
 * written again with HEADER1 first, then detail lines with TRAILER2 and HEADER2 at each page
 * boundary and HEADER3/TRAILER3 at section-key changes, and TRAILER1 last. lineIndex counts the
 * lines on the current page, pageNumber counts pages, and writtenBytes totals the output length
 * for each path.
 */
package com.welbenex.pgm;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.statements.Section;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HSORT {
	/**
	 * Return code handed to exit; it is set to 16 when the file cannot take a report.
	 */
	private int utilRC = 0;
	/**
	 * Length every detail line is padded or cut to, and the length passed to SortUtils when header
	 * and trailer lines are built.
	 */
	private int recordLength;

	private Charset charset;
	/**
	 * Record count passed to the HEADER1, HEADER2, HEADER3, TRAILER1 and TRAILER2 builders; it is
	 * filled from the detail list only while it is still 0.
	 */
	private long recordsOutput;

	/**
	 * INCLUDE and OMIT conditions per output path; here they are only checked for presence, which
	 * decides whether detail lines are suppressed.
	 */
	private Map<String, List<IncludeCondition>> outfilIncludes = new HashMap<>();
	private Map<String, List<IncludeCondition>> outfilOmits = new HashMap<>();

	/**
	 * Raw header and trailer specifications per output path, turned into byte lines by
	 * SortUtils.getOutfilHeaderTrailer.
	 */
	private Map<String, List<String>> outfilHeader1 = new HashMap<>();
	private Map<String, List<String>> outfilHeader2 = new HashMap<>();
	private Map<String, List<String>> outfilTrailer1 = new HashMap<>();
	private Map<String, List<String>> outfilTrailer2 = new HashMap<>();
    /**
     * Section-break definitions per path, walked forward for key checks and backward (innermost
     * first) when sections are closed.
     */
    private Map<String, Deque<Section>> outfilSections = new HashMap<>();
    /**
     * Page length in lines per path; every page boundary test is a modulo against this value.
     */
    private Map<String, Integer> outfilLines = new HashMap<>();
    /**
     * When true for a path, detail records are never written, and only headers, section lines and
     * trailers appear.
     */
    private Map<String, Boolean> outfilNoDetail = new HashMap<>();;
    /**
     * True means no ASA carriage-control byte is written in front of each line; false means the
     * first byte is '1' (new page) or a space (next line).
     */
    private Map<String, Boolean> outfilRemoveCC = new HashMap<>();;
    /**
     * Only paths mapped to true are rewritten by applyOutfilHeaderTrailer.
     */
    private Map<String, Boolean> applyHeaderTrailer = new HashMap<>();

	/**
	 * Output path mapped to a copy of the unedited records, used for section keys and
	 * header/trailer fields while the edited output supplies the printed lines.
	 */
	private Map<String, File> copyOutputFileMap = new HashMap<>();
	/**
	 * Bytes counted for each rewritten report path, created on the first call.
	 */
	private Map<String, Long> outputReportFileWrittenBytes = null;
    /**
     * OUTFIL groups; more than one group with no INCLUDE or OMIT on a file turns off that file's
     * detail lines.
     */
    private List<List<String>> dividedByOutFilSysIn;

	// Rewrites the output file as a report with its OUTFIL headers, trailers, page breaks and section breaks.
	public void applyOutfilHeaderTrailer(File outputFile, Integer inputRecordLength) throws IOException {
		String outputFilePath = outputFile.getPath();;
		// A missing or false flag leaves the file untouched.
		if (applyHeaderTrailer.get(outputFilePath) != null && applyHeaderTrailer.get(outputFilePath)) {
			boolean isReportWriter = isReportWriter(outputFile, inputRecordLength);
			// The job ends with code 16 when the file is neither FBA nor FB, is not a report
			// writer file, and still expects carriage control.
			if (!(reportFormatMatches(outputFile, DCB.RecordFormat.FBA) || reportFormatMatches(outputFile, DCB.RecordFormat.FB)) && !isReportWriter && !outfilRemoveCC.get(outputFilePath)) {
				utilRC = 16;
				Utils.log(true,
						"HCI001E", new Object[] { outputFile.getName()+" CANNOT BE USED FOR A REPORT - RECFM WITHOUT 'A' SPECIFIED, OR VSAM DATA SET" });
				exit(utilRC);
			}
			// FB and report writer output carry no control byte, so the flag is forced to true
			// before any line is written.
			if (isReportWriter || (reportFormatMatches(outputFile, DCB.RecordFormat.FB))) {
				outfilRemoveCC.put(outputFile.getPath(), true);
			}
			// The count is held in a one-element array because the helpers such as addPageHead
			// receive it and add to it in place.
			long[] writtenBytes = new long[] {0};
			if (outputReportFileWrittenBytes == null) {
				outputReportFileWrittenBytes = new HashMap<>();
			}
			List<byte[]> recordList;
			List<byte[]> manipulatedRecordList;
			// With a copy, recordList and manipulatedRecordList are paired by index. The loop
			// below reads both at the same recIdx, so the edited list must be at least as long as
			// the copy.
			if (copyOutputFileMap != null && copyOutputFileMap.containsKey(outputFile.getPath())) {
				recordList = getReportRecordsList(copyOutputFileMap.get(outputFile.getPath()), false, inputRecordLength);
				manipulatedRecordList = getReportRecordsList(outputFile, isReportWriter, recordLength);

			}else {
				// Several OUTFIL groups with no INCLUDE or OMIT on this file mark it as
				// header/trailer only.
				if(dividedByOutFilSysIn != null && dividedByOutFilSysIn.size() > 1 && outfilIncludes.getOrDefault(outputFile.getPath(), null) == null 
						&& outfilOmits.getOrDefault(outputFile.getPath(), null) == null) {
					outfilNoDetail.put(outputFilePath, true);
				}
				recordList = getReportRecordsList(outputFile, isReportWriter, inputRecordLength);
				manipulatedRecordList = recordList;
			}
			// Opening the stream truncates the file, so every record has already been read into
			// memory.
			try (OutputStream outputStream = new FileOutputStream(outputFilePath)) {
				int lineIndex = 0;
				int pageNumber = 1;

				if (recordsOutput == 0) {
					recordsOutput = manipulatedRecordList.size();
				}
				// Header lines receive the unedited recordList, so any field they take from
				// records comes from the input form.
				List<byte[]> header1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader1.get(outputFilePath), recordLength,
						recordsOutput, charset, true);
				List<byte[]> header2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilHeader2.get(outputFilePath), recordLength,
						recordsOutput, charset, true);
				List<byte[]> trailer1 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer1.get(outputFilePath), recordLength,
						recordsOutput, charset, false);
				List<byte[]> trailer2 = SortUtils.getOutfilHeaderTrailer(recordList, outfilTrailer2.get(outputFilePath), recordLength,
						recordsOutput, charset, false);

				// HEADER1 fills its own page. Each line gets control byte '1' (ASCII 49), and its
				// last byte is dropped so the line keeps the record length. For example, 100 bytes
				// become '1' plus 99 bytes.
				if (header1 != null && header1.size() > 0) {
					for (byte[] header : header1) {
						if (!outfilRemoveCC.get(outputFilePath)) {
							outputStream.write(49);
							header = Arrays.copyOf(header, header.length - 1);
						}
						outputStream.write(header);
						if (isReportWriter) {
							outputStream.write(System.lineSeparator().getBytes(charset));
						}
						lineIndex++;
						// The control byte, when present, counts toward the written length.
						writtenBytes[0] += header.length + (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
					}
					// Pads HEADER1 out to a whole page. With 60 lines and 2 header lines,
					// lineIndex steps from 2 to 60. Only report writer output gets real blank
					// lines, while carriage-control output just advances the counter.
					while (lineIndex % outfilLines.get(outputFilePath) != 0) {
						if (isReportWriter) {
							outputStream.write(System.lineSeparator().getBytes(charset));
						}
						lineIndex++;
					}

				}
				// Previous record, handed to addPageHead when a page starts; it is null before the
				// first record.
				byte[] lastRecord = null;
				for (int recIdx = 0; recIdx < recordList.size(); recIdx++) {
					byte[] record = recordList.get(recIdx);
					byte[] manipulatedRecord = manipulatedRecordList.get(recIdx);
					// When the next line would be the last on the page (lineIndex 59 of 60),
					// TRAILER2 closes the page first.
					if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
						lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
						writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
					}
					// At the top of a page, HEADER2 is written with the current page number, then
					// the page head is built from the previous record.
					if (lineIndex % outfilLines.get(outputFilePath) == 0) {
						lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath),
								outputFilePath, isReportWriter);
						pageNumber++;
						writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
						lineIndex = addPageHead(outputFile, outputStream, lastRecord, lineIndex, writtenBytes, outputFilePath, isReportWriter);
					}

					lastRecord = record;

					// Ensures that only the first section found changed for this record writes the
					// closing trailers and spacing. It is cleared again once a detail line is
					// written.
					boolean sectionAlreadySeparated = false;
					// Each section compares its key bytes with the current record. HEADER3 is
					// built from the records the section has gathered so far.
					for (Section outfilSection : outfilSections.get(outputFilePath)) {
						List<byte[]> header3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(), outfilSection.getHeader3(),
								recordLength, recordsOutput, charset, true);
						// The key is getOffset() bytes taken from getStart(); for example, start
						// 10 and offset 5 copies bytes 10 to 14.
						byte[] recordSection = new byte[outfilSection.getOffset()];
						System.arraycopy(record, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
						// The first record opens the section, which stores the key, collects the
						// record and prints HEADER3. Page-break checks follow because HEADER3 may
						// have filled the page.
						if (outfilSection.getSection() == null) {
							outfilSection.section(recordSection).addRecord(record);
							lineIndex = addHeader3(outputStream, header3, record, lineIndex, outfilRemoveCC.get(outputFilePath),
									outputFilePath, isReportWriter);
							writtenBytes[0] += header3.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
							
							if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
								lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
										outputFilePath, isReportWriter);
								writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
							}
							if (lineIndex % outfilLines.get(outputFilePath) == 0) {
								lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
										outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
								pageNumber++;
								writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
								lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter);
							}
						} else {
							// Equal keys only add the record to the section. A changed key closes
							// sections and opens a new one.
							if (!Arrays.equals(outfilSection.getSection(), recordSection)) {
								if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
									lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
											outputFilePath, isReportWriter);
									writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
								}
								if (lineIndex % outfilLines.get(outputFilePath) == 0) {

									lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
											outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
									pageNumber++;
									writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
									lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter);
								}
								if(!sectionAlreadySeparated) {
									// A skip-lines value of -1 starts a new page after the section
									// closes; otherwise that many blank lines are written.
									if(outfilSection.getSkipLines() == -1) {
										// Closes sections from the innermost outward, writing each
										// TRAILER3 with its own record count and resetting it. It
										// stops after the section whose key changed, so outer
										// sections stay open.
										Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
										while (it.hasNext()) {
											Section endingSection = it.next();
											List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(),
													endingSection.getTrailer3(), recordLength, endingSection.getRecords().size(), charset, false);
											lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex, isReportWriter);
											writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(n -> n.length).sum();
											endingSection.reset();
											// A trailer that exactly fills the page gets TRAILER2,
											// then the next page's HEADER2 and page head.
											if(lineIndex % outfilLines.get(outputFilePath) == 0) {
												lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
														outputFilePath, isReportWriter);
												writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();

												lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
														outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
												pageNumber++;
												writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
												lineIndex = addPageHead(outputFile, outputStream, record, lineIndex,
														writtenBytes, outputFilePath, isReportWriter);
											}
											if (Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
												break;
											}
										}
										// Pads to the end of the page so the new section starts on
										// a fresh page.
										while (lineIndex % outfilLines.get(outputFilePath) != 0) {
											if (isReportWriter) {
												outputStream.write(System.lineSeparator().getBytes(charset));
											}
											lineIndex++;
										}
										// Once the padding has run, this check is always true, so
										// TRAILER2 and the next page's headings are always written
										// here.
										if (lineIndex % outfilLines.get(outputFilePath) == 0) {
											lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
													outputFilePath, isReportWriter);
											writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();

											lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
													outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
											pageNumber++;
											writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
											lineIndex = addPageHead(outputFile, outputStream, record, lineIndex,
													writtenBytes, outputFilePath, isReportWriter);

										}
									}else {
										// Same closing walk as above, but it ends with a fixed
										// number of blank lines instead of a page break.
										Iterator<Section> it = outfilSections.get(outputFilePath).descendingIterator();
										while (it.hasNext()) {
											Section endingSection = it.next();
											List<byte[]> endingSectionTrailer3 = SortUtils.getOutfilHeaderTrailer(endingSection.getRecords(),
													endingSection.getTrailer3(), recordLength, endingSection.getRecords().size(), charset, false);
											lineIndex = addTrailer3(outputStream, endingSectionTrailer3, lineIndex, isReportWriter);
											writtenBytes[0] += endingSectionTrailer3.stream().mapToInt(n -> n.length).sum();
											endingSection.reset();
											if(lineIndex % outfilLines.get(outputFilePath) == 0) {
												lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
														outputFilePath, isReportWriter);
												writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();

												lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
														outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
												pageNumber++;
												writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
												lineIndex = addPageHead(outputFile, outputStream, record, lineIndex,
														writtenBytes, outputFilePath, isReportWriter);
											}
											if (Arrays.equals(endingSection.getSection(), outfilSection.getSection())) {
												break;
											}
										}
										for(int i = 0; i < outfilSection.getSkipLines(); i++) {
											if (isReportWriter) {
												outputStream.write(System.lineSeparator().getBytes(charset));
											}
											lineIndex++;
										}
									}
									// Page checks after the spacing, so that neither HEADER3 nor
									// the detail line lands on the trailer line.
									if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
										lineIndex = addTrailer2(outputStream, trailer2, lineIndex, outfilRemoveCC.get(outputFilePath),
												outputFilePath, isReportWriter);
										writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();

									}
									if (lineIndex % outfilLines.get(outputFilePath) == 0) {

										lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
												outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
										pageNumber++;
										writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
										lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter);
									}
									sectionAlreadySeparated = true;
								}
								// Starts the new section with this record's key and writes its
								// HEADER3.
								outfilSection.section(recordSection).addRecord(record);
								lineIndex = addHeader3(outputStream, header3, record, lineIndex, outfilRemoveCC.get(outputFilePath),
										outputFilePath, isReportWriter);
								writtenBytes[0] += header3.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
								if ((lineIndex + 1) % outfilLines.get(outputFilePath) == 0) {
									lineIndex = addTrailer2(outputStream, trailer2, lineIndex,
											outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
									writtenBytes[0] += trailer2.stream().mapToInt(n -> n.length).sum();

								}
								if (lineIndex % outfilLines.get(outputFilePath) == 0) {
									lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
											outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
									pageNumber++;
									writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
									lineIndex = addPageHead(outputFile, outputStream, record, lineIndex, writtenBytes, outputFilePath, isReportWriter);
								}
								// Moves on to the next section only; the detail line for this
								// record is still written below.
								continue;
							} else {
								outfilSection.addRecord(record);
							}
						}
					}
					// Detail lines are skipped entirely when the path is marked no-detail.
					if (!outfilNoDetail.get(outputFilePath)) {
						// Lengths are compared as numbers because recordLength is an int. With
						// input 80 and record length 100, the line is the 80 bytes plus 20 spaces;
						// with input 120, it is cut to 100.
						if(inputRecordLength != recordLength) {
							byte[] adjustedRecord = new byte[recordLength];
							Arrays.fill(adjustedRecord, (byte) 32);
							System.arraycopy(manipulatedRecord, 0, adjustedRecord, 0, Math.min(inputRecordLength, recordLength));
							manipulatedRecord = adjustedRecord;
						}
						if (!outfilRemoveCC.get(outputFilePath)) {
							// A detail line at the top of a page gets control '1', and any other
							// line gets a space (ASCII 32).
							if(lineIndex % outfilLines.get(outputFilePath) == 0) {
								outputStream.write(49);
							}else {
								outputStream.write(32);
							}
							// The last byte is dropped so that the control byte plus the record
							// still equals the record length.
							manipulatedRecord = Arrays.copyOf(manipulatedRecord, manipulatedRecord.length - 1);
						}
						outputStream.write(manipulatedRecord);
						lineIndex++;
						writtenBytes[0] += manipulatedRecord.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
						sectionAlreadySeparated = false;
						// No separator follows the last record; the trailer code writes one before
						// the first TRAILER1 line when needed.
						if(isReportWriter && recIdx < recordList.size() - 1) {
							outputStream.write(System.lineSeparator().getBytes(charset));
						}
					}
				}

				// When the details ended exactly on a page boundary, HEADER2 opens the page that
				// will hold the trailers.
				if (lineIndex % outfilLines.get(outputFilePath) == 0) {
					lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex, outfilRemoveCC.get(outputFilePath),
							outputFilePath, isReportWriter);
					pageNumber++;
					writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
				}
				// At end of input, closes innermost first every open section whose key matches the
				// last record. Each TRAILER3 uses that section's gathered records and count.
				Iterator<Section> it =outfilSections.get(outputFilePath).descendingIterator();
				while (it.hasNext()) {
					Section outfilSection = it.next();
					if (outfilSection.getSection() != null) {
						byte[] recordSection = new byte[outfilSection.getOffset()];
						System.arraycopy(lastRecord, outfilSection.getStart(), recordSection, 0, outfilSection.getOffset());
						if (Arrays.equals(outfilSection.getSection(), recordSection)) {
							List<byte[]> trailer3 = SortUtils.getOutfilHeaderTrailer(outfilSection.getRecords(),
									outfilSection.getTrailer3(), recordLength, outfilSection.getRecords().size(),
									charset, false);
							lineIndex = addTrailer3(outputStream, trailer3, lineIndex, isReportWriter);
							writtenBytes[0] += trailer3.stream().mapToInt(n -> n.length).sum();
							if (lineIndex % outfilLines.get(outputFilePath) == 0) {
								lineIndex = addHeader2(outputStream, header2, pageNumber, lineIndex,
										outfilRemoveCC.get(outputFilePath), outputFilePath, isReportWriter);
								pageNumber++;
								writtenBytes[0] += header2.stream().mapToInt(n -> n.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0)).sum();
								lineIndex = addPageHead(outputFile, outputStream, null, lineIndex, writtenBytes, outputFilePath, isReportWriter);
							}
						}
					}
				}

				// TRAILER2 is placed on the last line of the final page. With 60 lines and
				// lineIndex 45, padding runs to 59 before the trailer lines.
				if (trailer2 != null && trailer2.size() > 0) {
					while ((lineIndex + 1) % outfilLines.get(outputFilePath) != 0) {
						if (isReportWriter) {
							outputStream.write(System.lineSeparator().getBytes(charset));
						}
						lineIndex++;
					}
					for (byte[] trailer2Arr : trailer2) {
						if (!outfilRemoveCC.get(outputFilePath)) {
							outputStream.write(32);
							trailer2Arr = Arrays.copyOf(trailer2Arr, trailer2Arr.length - 1);
						}
						outputStream.write(trailer2Arr);
						lineIndex++;
						writtenBytes[0] += trailer2Arr.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
					}
				}
				// TRAILER1 starts on a fresh page after padding to the next multiple of the page
				// length.
				if (trailer1 != null && trailer1.size() > 0) {
					while (lineIndex % outfilLines.get(outputFilePath) != 0) {
						if (isReportWriter) {
							outputStream.write(System.lineSeparator().getBytes(charset));
						}
						lineIndex++;
					}

					// The first TRAILER1 line gets '1' to force the new page, and later lines get
					// a space; each drops its last byte to keep the length.
					for (int i = 0; i < trailer1.size(); i++) {
						byte[] trailer = trailer1.get(i);
						if (!outfilRemoveCC.get(outputFilePath)) {
							if (i == 0) {
								outputStream.write(49);
							}else {
								outputStream.write(32);
							}
							trailer = Arrays.copyOf(trailer, trailer.length - 1);
						}else {
							// Report writer output needs a separator before the first TRAILER1
							// line, because the last detail line was written without one.
							if (isReportWriter && i == 0) {
								outputStream.write(System.lineSeparator().getBytes(charset));
							}
						}
						outputStream.write(trailer);
						if (isReportWriter && (i + 1) < trailer1.size()) {
							outputStream.write(System.lineSeparator().getBytes(charset));

						}
						lineIndex++;
						writtenBytes[0] += trailer.length+ (!outfilRemoveCC.get(outputFilePath) ? 1 : 0);
					}
				}
				// Stores the byte total for this path, replacing any earlier value.
				outputReportFileWrittenBytes.put(outputFile.getPath(), writtenBytes[0]);
			}
		}
	}
			
}
