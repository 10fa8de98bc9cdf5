/*
 * Converts sort data between variable-length records (a length prefix whose size depends on the
 * protocol), line-sequential text and fixed-size records, and runs an external merge sort over
 * fixed-size records with the bigsorter library. The field recordLength is the fixed size almost
 * every conversion pads to, slices by or checks against. The input conversions yield files of
 * back-to-back fixed records, which is the form invokeBigSorter's fixed-size serializer reads.
 * Output conversion is steered by the OUTFIL maps, keyed by output file path. Converting an input
 * whose path matches a JOINKEYS entry also replaces that entry with the converted file.
 */
package com.welbenex.pgm;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Sorter;
import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.comparators.HSortComparator;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;

import jakarta.xml.bind.DatatypeConverter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the sort settings and per-run state that the conversion methods and the sort call read
 * through instance fields.
 */
public class HSORT {
	/**
	 * Fixed record size in bytes: the padding target for converted input, the slice size for
	 * line-sequential output, the maximum allowed length prefix, and the sort record size unless
	 * the join length applies.
	 */
	private int recordLength;

	private int joinRecordLength;

	//True when the input records have variable length
	private boolean isInputWithVariableLength;

	/**
	 * When true, invokeBigSorter sorts records of joinRecordLength instead of recordLength.
	 */
	private boolean updateJoinRecordLength = false;

	/**
	 * When true, maxItemsPerFile is raised to recordsRead so all records fit in one initial chunk.
	 */
	private boolean isKeepDuplicatesOrder = false;

	/**
	 * Output path to FTOV flag; lookups use getOrDefault, so a path that is absent counts as
	 * false.
	 */
	private Map<String, Boolean> outfilFTOV = new HashMap<String, Boolean>();

	/**
	 * Output path to a VLTRIM spec such as X'..' or C'..'; only the text between the first and
	 * last apostrophe is used as the value.
	 */
	private Map<String, String> outfilVLTRIM = new HashMap<String, String>();

	private Map<String, String> outfilVLTRAIL = new HashMap<String, String>();

	private List<SortField> sortFields;

	private List<FieldComparator> comparators;

	/**
	 * Bytes of the platform line separator in the default charset, placed between line-sequential
	 * output records.
	 */
	private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();

	/**
	 * Strips the leading length bytes from every fixed record and rewrites the file at its
	 * protocol-free path in place. It removes 2 bytes for SYNC, 4 for IBMV/IBMVB, 0 for IBM and 2
	 * otherwise. For example, 84-byte IBMV records become 80-byte records. A null protocol returns
	 * the file untouched.
	 */
	private File transformFixedSizeWithRDWToFixedSize(File file, DCB.Protocol protocol, int oldRecordLength, int newRecordLength)
    		throws FileNotFoundException, IOException {
    	if (protocol == null) {
    		return file;
    	} else {
    		// All records are held in memory because the same path is read fully and then
    		// overwritten.
    		List<byte[]> newRecordList = new ArrayList<byte[]>();
    		String filePath = SortUtils.getFilePathWithRemovedProtocols(file);
    		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)))) {
    			int lengthBytesLength;
    			//Calculate the length of encoded length bytes
    			switch (protocol) {
    				case SYNC :
    					lengthBytesLength = 2;
    					break;
    				case IBMV :
    				case IBMVB :
    					lengthBytesLength = 4;
    					break;
    				case IBM :
    					lengthBytesLength = 0;
    					break;
    				default :
    					lengthBytesLength = 2;
    					break;
    			}
    			byte[] oldRecord = new byte[oldRecordLength];
    			while (inputStream.read(oldRecord) != -1) {
    				byte[] newRecord = new byte[oldRecordLength - lengthBytesLength];
        			System.arraycopy(oldRecord, lengthBytesLength, newRecord, 0, oldRecordLength - lengthBytesLength);
        			newRecordList.add(newRecord);
        			// A fresh buffer each time means a short final read leaves zeros rather than
        			// bytes from the previous record.
        			oldRecord = new byte[oldRecordLength];
    			}
    		}
    		// Empty input leaves the file as it was.
    		if (newRecordList.size() > 0) {
    			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(new File(filePath)))) {
    				for (byte[] newRecord : newRecordList) {
    					outputStream.write(newRecord);
    				}
    			}
    		}
    	}
    	return file;
    }

	/**
	 * Turns length-prefixed records into fixed recordLength records in a temp file and returns
	 * that file. The length is read big-endian from the first two prefix bytes. For IBMV/IBMVB
	 * that length includes the 4-byte RDW, so the body is length minus 4. The prefix is then put
	 * back in front of the body. If a matching DCB has no protocols, the input is returned
	 * unconverted.
	 */
	private File transformRecordDescriptorWordToFixedSize(File inputFile, DCB.Protocol protocol) {
		if (inDCBList != null && inDCBList.size() > 0) {
			for (DCB inDCB : inDCBList) {
				if (inDCB != null && inDCB.getDatasetName() != null &&
						inDCB.getDatasetName().equalsIgnoreCase(inputFile.getName())) {
					//If there are no protocols specified, no need to transform RDW to fixed
					if (inDCB.getProtocols() == null) {
						return inputFile;
					}
				}
			}
		}
		//Temporary file that receives the transformed input
		File transformedInput = null;
		try {
			transformedInput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.INPUT.", "").toFile();
		} catch (IOException e1) {
			SortMessagingService.printToSystemOut("Cannot convert file in RDW format " + inputFile.getPath() + ". Temp file cannot be created.");
			exit(16);
		}
		String filePath = SortUtils.getFilePathWithRemovedProtocols(inputFile);
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedInput))) {
				Integer lengthBytesLength = null;
				//Calculate the length of encoded length bytes
				switch (protocol) {
					case SYNC :
						lengthBytesLength = 2;
						break;
					case IBMV :
					case IBMVB :
						lengthBytesLength = 4;
						break;
					default :
						lengthBytesLength = 2;
						break;
				}
				// Prefix size follows the protocol: 4 bytes for IBMV/IBMVB, 2 for SYNC and every
				// other protocol.
				byte[] lengthBytes = new byte[lengthBytesLength.intValue()];
				while (inputStream.read(lengthBytes) != -1) {
					Integer currRecLen = null;
					byte[] record = null;
					switch (protocol) {
						case SYNC :
							currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF);
							record = new byte[currRecLen.intValue()];
							break;
						case IBMV :
						case IBMVB :
							currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF);
							// A length below 4 cannot cover the RDW itself, so the raw length is
							// used as the body size to avoid a negative array size.
							if (currRecLen.intValue() < 4) {
								record = new byte[currRecLen.intValue()];
                            } else {
                            	record = new byte[currRecLen.intValue() - 4];
                            }
							break;
						default :
							currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF);
							record = new byte[currRecLen.intValue()];
							break;
					}
					// The check compares the prefix value, which includes the RDW for IBMV/IBMVB,
					// against recordLength. Any larger record stops the run with exit(16).
					if (currRecLen.intValue() > recordLength) {
						SortMessagingService.printToSystemOut(String
							.format("A record with length - %d is found which is larger than the maximum record length - %d",
								currRecLen, recordLength));
						exit(16);
					}
					inputStream.read(record);
					if (lengthBytesLength != null) {
						byte[] recordWithRDW = new byte[record.length + lengthBytesLength.intValue()];
						System.arraycopy(lengthBytes, 0, recordWithRDW, 0, lengthBytesLength);
						System.arraycopy(record, 0, recordWithRDW, lengthBytesLength, record.length);
						record = recordWithRDW;
					}
					//decide on what protocol to insert the length
					if (protocol == DCB.Protocol.IBMVB || protocol == DCB.Protocol.IBMV) {
						//IBMV/IBMVB: keep the RDW in front and pad to the record length
						byte[] paddedRecord = new byte[recordLength];
						System.arraycopy(record, 0, paddedRecord, 0, record.length);
						outputStream.write(paddedRecord);
					} else {
						// Other protocols also keep their length bytes at the end of the fixed
						// record, where the output conversion reads them back.
						byte[] paddedRecord = getPaddedRecordWithLengthEncodedAtTheEnd(record,lengthBytes,protocol);
						outputStream.write(paddedRecord);
					}
					lengthBytes = new byte[lengthBytesLength.intValue()];
				}
		} catch (IOException e) {
			SortMessagingService.printToSystemOut(String
					.format("Cannot convert file in RDW format %s. File is not found.", inputFile.getName()));
			exit(16);
		}

		// The JOINKEYS entry naming this input is switched to the converted file so the join reads
		// fixed records; file2 is checked only when file1 does not match.
		if (joinStatement != null && joinStatement.getJoinkeys() != null
				&& joinStatement.getJoinkeys().getFile1() != null
				&& joinStatement.getJoinkeys().getFile2() != null) {
			File f1 = (File) joinStatement.getJoinkeys().getFile1().get(0);
			if (f1 != null && f1.getAbsolutePath().equals(inputFile.getAbsolutePath())) {
				joinStatement.getJoinkeys().getFile1().set(0, transformedInput);
			} else {
				File f2 = (File) joinStatement.getJoinkeys().getFile2().get(0);
				if (f2 != null && f2.getAbsolutePath().equals(inputFile.getAbsolutePath())) {
					joinStatement.getJoinkeys().getFile2().set(0, transformedInput);
				}
			}
		}
		return transformedInput;
	}

	/**
	 * Copies the record, which already starts with its prefix, to the front of a recordLength
	 * buffer and writes the length bytes into the last 2 slots, or the last 4 for IBMV/IBMVB. The
	 * record must not exceed recordLength or arraycopy throws.
	 */
	private byte[] getPaddedRecordWithLengthEncodedAtTheEnd(byte[] record, byte[] encodedLength, DCB.Protocol protocol) {
		byte[] paddedRecord = new byte[recordLength];
		switch (protocol) {
			case SYNC :
				System.arraycopy(record, 0, paddedRecord, 0, record.length);
				System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 2, encodedLength.length);
				break;
			case IBMV :
			case IBMVB :
				System.arraycopy(record, 0, paddedRecord, 0, record.length);
				System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 4, encodedLength.length);
				break;
			default :
				System.arraycopy(record, 0, paddedRecord, 0, record.length);
				System.arraycopy(encodedLength, 0, paddedRecord, recordLength - 2, encodedLength.length);
		}

		return paddedRecord;
	}

	/**
	 * Rebuilds variable-length records from the fixed records in outputFile. Each record gets a
	 * 2-byte big-endian length, then optional VLTRIM and VLTRAIL, and is written to a temp file.
	 * The temp file goes to SortUtils.writeToVariableRecordLengthFile once the streams are closed.
	 */
	private void transformFixedSizeFileToRecordDescriptorWordFormat(File outputFile, DCB.Protocol protocol, boolean rdwExists)
			throws IOException {
		File tempOutput = null;
		try {
			tempOutput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.OUTPUT.", "").toFile();
		} catch (IOException e1) {
			SortMessagingService
					.printToSystemOut("Cannot convert file to RDW format " + outputFile.getPath() + ". Temp file cannot be created.");
			exit(16);
		}
		// By default each read takes a full recordLength and data is copied after a 4-byte RDW
		// slot.
		int rdwLength = 0;
		int rdwField = 4;

		//OUTFIL FTOV on fixed input that already has an RDW: read records without the RDW length
		if (rdwExists && !isInputWithVariableLength && outfilFTOV != null &&
				outfilFTOV.getOrDefault(outputFile.getPath(), false)){
			rdwLength = 4;
			rdwField = 0;
		}
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(outputFile));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(tempOutput))) {
			byte[] currRecord = new byte[recordLength - rdwLength];
			while (inputStream.read(currRecord) != -1) {
				Integer recLen = null;

				//If OUTFIL FTOV is applied
				if (outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
					// Example FTOV with no RDW, recordLength 80: recLen 84, "%04x" gives "0054",
					// so the RDW is 00 54 00 00 followed by the 80 data bytes.
					recLen = (!rdwExists)?recordLength+4: recordLength;
					byte[] record = new byte[(!rdwExists)?recordLength+4: recordLength];
					byte[] rdwVal = new byte[4];
					System.arraycopy(
						HexUtils.parseHexBinary(String.format("%04x", recLen)), 0,
						rdwVal, 0, 2);
					System.arraycopy(rdwVal, 0, record, 0, rdwVal.length);
					System.arraycopy(currRecord, 0, record, 4,
							((rdwExists)?(currRecord.length - rdwField):currRecord.length));
					currRecord = record;
				} else {
					// The length comes from the last two bytes for SYNC and the default case,
					// which is where the input conversion stored it. Variable IBMV/IBMVB input
					// takes it from the RDW at the front, and fixed input uses recordLength.
					switch (protocol) {
					case SYNC:
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF);
						break;
					case IBMV:
					case IBMVB:
						if (isInputWithVariableLength) {
							recLen = ((currRecord[0] & 0xFF) << 8) | (currRecord[1] & 0xFF);
						} else {
							recLen = recordLength;
						}
						break;
					default:
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF);
					}
				}

				byte[] realRecord = null;
				//decide on what protocol to inject the length
				switch (protocol) {
					// SYNC/default: the trailing length bytes are moved to the front and recLen
					// data bytes follow, so the zero padding is dropped.
					case SYNC :
						realRecord = new byte[recLen.intValue() + 2];
						System.arraycopy(currRecord, recordLength - 2, realRecord, 0, 2);
						System.arraycopy(currRecord, 2, realRecord, 2,
								Math.min(recLen.intValue(), recordLength - 2));
						break;
					case IBMV :
					case IBMVB :
						// The stored RDW is already at the front, so keeping the first recLen
						// bytes drops the padding; for example, RDW value 24 keeps bytes 0..23.
						if (isInputWithVariableLength) {
							realRecord = new byte[recLen.intValue()];
							SortUtils.fillArrayWithSpacesOrNull(realRecord);
							System.arraycopy(currRecord, 0, realRecord, 0, Math.min(currRecord.length, recLen));
                        } else if(outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
                        	realRecord = currRecord;
                        } else {
							// Fixed input gets a fresh RDW holding recordLength, followed by the
							// first recordLength minus 4 data bytes.
							realRecord = new byte[recLen.intValue()];
							byte[] rdwVal = new byte[4];
							SortUtils.fillArrayWithSpacesOrNull(realRecord);
							System.arraycopy(
									HexUtils.parseHexBinary(String.format("%04x", recLen)), 0,
									rdwVal, 0, 2);
							System.arraycopy(rdwVal, 0, realRecord, 0, rdwVal.length);
							System.arraycopy(currRecord, 0, realRecord, 4,
								Math.min(recLen.intValue() - rdwField, recordLength));
						}
						break;
					default :
						realRecord = new byte[recLen.intValue() + 2];
						System.arraycopy(currRecord, recordLength - 2, realRecord, 0, 2);
						System.arraycopy(currRecord, 0, realRecord, 2,
								Math.min(recLen.intValue(), recordLength));
				}

				// For X specs the hex value is decoded as IBM-273 text and re-encoded in charset,
				// while C specs take the text's first byte in charset. Any other prefix stops the
				// run with System.exit(16).
				if (outfilVLTRIM != null && outfilVLTRIM.containsKey(outputFile.getPath())) {
					Byte trimByte = null;
					String trimField = outfilVLTRIM.get(outputFile.getPath()).trim();
					String trimStr = trimField.substring(trimField.indexOf("'") + 1, trimField.lastIndexOf("'"));
					if (trimField.toUpperCase().startsWith("X")) {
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
					//Strip trailing trim bytes after the RDW and rebuild the RDW
					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					int trimIndex = record.length;
					// The loop stops above index 0, so the first data byte is never trimmed.
					for (int i = record.length - 1; i > 0 && trimByte.compareTo(Byte.valueOf(record[i])) == 0; i--) {
						trimIndex = i;
					}
					record = Arrays.copyOfRange(record, 0, trimIndex);
					recLen = record.length + 4;
					realRecord = new byte[recLen.intValue()];
					// Only the two length bytes of the RDW are written; bytes 2 and 3 stay zero.
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, realRecord, 0, 2);
					System.arraycopy(record, 0, realRecord, 4, record.length);
				}

				// VLTRAIL runs after VLTRIM, so trailing bytes it appends are never trimmed. For X
				// specs keepHexValues decides whether the decoded bytes are read in the default
				// charset or in IBM-273.
				if (outfilVLTRAIL != null && outfilVLTRAIL.containsKey(outputFile.getPath())) {
					byte[] trailBytes = null;
					String trailField = outfilVLTRAIL.get(outputFile.getPath()).trim();
					String trailStr = trailField.substring(trailField.indexOf("'") + 1, trailField.lastIndexOf("'"));
					if (trailField.toUpperCase().startsWith("X")) {
						if (keepHexValues()) {
							trailBytes = new String(DatatypeConverter.parseHexBinary(trailStr)).getBytes(charset);
						} else {
							trailBytes = new String(DatatypeConverter.parseHexBinary(trailStr), "IBM-273")
									.getBytes(charset);
						}
					} else if (trailField.toUpperCase().startsWith("C")) {
						trailBytes = trailStr.getBytes(charset);
					} else {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL type: " + trailField);
						System.exit(16);
					}
					if (trailBytes == null) {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL value: " + trailField);
						System.exit(16);
					}
					//Append the trailing bytes after the data and rebuild the RDW
					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					byte[] recordWithVLTRAIL = new byte[record.length + trailBytes.length];
					System.arraycopy(record, 0, recordWithVLTRAIL, 0, record.length);
					System.arraycopy(trailBytes, 0, recordWithVLTRAIL, record.length, trailBytes.length);
					record = recordWithVLTRAIL;
					// Example: 3 data bytes plus a 1-byte trail give recLen 8 and RDW 00 08.
					recLen = record.length + 4;
					realRecord = new byte[recLen.intValue()];
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, realRecord, 0, 2);
					System.arraycopy(record, 0, realRecord, 4, record.length);
				}

				outputStream.write(realRecord);
				// A fresh buffer per record means a short final read leaves zeros instead of
				// earlier bytes.
				currRecord = new byte[recordLength - rdwLength];
			}
			outputStream.flush();
		} catch (IOException e) {
			SortMessagingService.printToSystemOut(String
					.format("Cannot convert fixed size file %s. File is not found.", outputFile.getName()));
			e.getMessage();
			exit(16);
		}
		SortUtils.writeToVariableRecordLengthFile(tempOutput, outputFile, false, null);
	}

	// Converting Line Sequential File to Fixed File Format
	private File transformLineSequentialFileToFixedSize(File file) {
		File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + ".txt");
		transformedInput.deleteOnExit();
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), charset));
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(new FileOutputStream(transformedInput), charset))) {
			String record;
			while ((record = reader.readLine()) != null) {
				if (record.length() > recordLength) {
					record = record.substring(0, recordLength);
				} else if (record.length() < recordLength) {
					int remaining = recordLength - record.length();
					// "%1$-Ns" left-justifies the single space in a width of N, which yields
					// exactly N spaces.
					String padding = String.format("%1$-" + remaining + "s", " ");
					record = record.concat(padding);
				}
				writer.write(record);
			}
		} catch (IOException e) {
			SortMessagingService.printToSystemOut(
					String.format("Failed to convert line sequential file %s. Exception - %s", file.getName(),
							Objects.toString(e.getMessage(), "")));
			exit(16);
		}
		return transformedInput;
	}

	// Converting Fixed File Format to Line Sequential
	private void transformFixedSizeFileToLineSequential(File outputFile) throws IOException {
		String path = SortUtils.getFilePathWithRemovedProtocols(outputFile);
		byte[] content = Files.readAllBytes(Paths.get(path));

		int lineSeparatorSize = LINE_SEPARATOR_AS_BYTES.length;
		List<byte[]> records = new ArrayList<>();
		for (int pos = 0; pos < content.length; pos += recordLength) {
			byte[] newRecord = new byte[recordLength];
			System.arraycopy(content, pos, newRecord, 0, recordLength);
			newRecord = removeRightPadding(newRecord);
			// The separator goes into the slack that removeRightPadding reserves at the end of the
			// trimmed record.
			System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, newRecord, newRecord.length - lineSeparatorSize,
					lineSeparatorSize);
			records.add(newRecord);
		}

		if (records.size() > 0) {
			byte[] lastRecord = records.get(records.size() - 1);
			// Dropping the last separator keeps the output from ending with an empty line.
			byte[] modifiedLastRecord = Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
			records.remove(records.size() - 1);
			records.add(modifiedLastRecord);
		}

		copyToOutputFile(records, outputFile);
	}

	/**
	 * Scans back over trailing spaces using a post-decrement, so pos ends one below the last kept
	 * byte, which is why length is pos plus 2. Example "ABC ": pos stops at 1, length 3, and the
	 * result holds "ABC" plus room for the separator. When the scan reaches 0, the record is
	 * returned unchanged with no extra room.
	 */
	private byte[] removeRightPadding(byte[] record) {
		int pos = record.length - 1;
		while (pos > 0 && ((record[pos--] == ' '))) {
		}
		if (pos == 0) {
			return record;
		} else {
			int length = pos + 2;
			byte[] newRecord = new byte[length + LINE_SEPARATOR_AS_BYTES.length];
			System.arraycopy(record, 0, newRecord, 0, length);
			return newRecord;
		}
	}

	/**
	 * Charset used to decode and encode line-sequential text and VLTRIM/VLTRAIL values, and given
	 * to the comparator.
	 */
	private Charset charset;

	private long recordsRead;

	private List<File> inputFiles;

	/**
	 * With EQUALS, a configured value below recordsRead is raised to it. For example, 100000 with
	 * 250000 records read becomes 250000. Counts of Integer.MAX_VALUE or more cannot fit in an
	 * int, so the value is kept and a warning is printed.
	 */
	private int getMaxItemsAdjustForDuplicatesInOrder() {
		int maxItemsPerFile = getmaxItemsPerFile();
		if (isKeepDuplicatesOrder) {
			if (recordsRead >= Integer.MAX_VALUE) {
				SortMessagingService
						.printToSystemOut("Too many records for Sort with EQUALS. Duplicates order will not be gauranteed");
			} else if (maxItemsPerFile < recordsRead) {
				maxItemsPerFile = (int) recordsRead;
				SortMessagingService
						.printToSystemOut("EQUALS specified to maintain duplicates order, maxItemsPerFile increased");
			}
		}

		return maxItemsPerFile;
	}

	/**
	 * The fixed-size serializer means every input must consist of back-to-back records of exactly
	 * sortRecordLength bytes. Duplicate removal is switched on only when dupKeysFields is
	 * non-empty.
	 */
	private void invokeBigSorter(List<File> inputFiles, File outputFile) throws IOException {
		int maxFilesPerMerge = getMaxFilesPerMerge();
		int maxItemsPerFile = getMaxItemsAdjustForDuplicatesInOrder();
		boolean initialSortInParallel = getInitialSortInParallel();
		int bufferSize = getBufferSize();
		String tempDir = getSorterTempDir();

		SortMessagingService
				.printToSystemOut("Sorting with the following parameters:\n" + "\t " + "Max Files Per Merge: "
						+ maxFilesPerMerge + ", " + "Max Items Per File: " + maxItemsPerFile + ", "
						+ "Initial Sort In Parallel: " + (initialSortInParallel ? "Yes" : "No") + ", " + "Buffer Size: "
						+ bufferSize + ", " + "Temp. Directory: " + tempDir);
		int sortRecordLength = recordLength;
		if (updateJoinRecordLength) {
			sortRecordLength = joinRecordLength;
		}
		Sorter.serializer(Serializer.fixedSizeRecord(sortRecordLength))
				.comparator(new HSortComparator(sortFields, comparators, charset, collationKeys))
				.input(inputFiles)
				.output(outputFile)
				.maxFilesPerMerge(maxFilesPerMerge)
				.maxItemsPerFile(maxItemsPerFile)
				.initialSortInParallel(initialSortInParallel)
				.bufferSize(bufferSize)
				.tempDirectory(new File(tempDir))
				.unique(dupKeysFields != null && !dupKeysFields.isEmpty() ? true : false)
				.sort();
	}

	/**
	 * Static, so it is shared by all instances; it is searched by dataset name to decide whether
	 * an RDW input needs converting.
	 */
	private static List<DCB> inDCBList;

	/**
	 * Passed unchanged to the comparator; null until set.
	 */
	private List<Map<String, CollationKey>> collationKeys = null;

	private List<SortField> dupKeysFields;

    /**
     * Its JOINKEYS file lists are updated in place when a matching input is converted.
     */
    private JOIN joinStatement;

}
