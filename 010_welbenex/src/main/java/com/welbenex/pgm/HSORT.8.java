package com.welbenex.pgm;

import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HSORT {

	private int recordLength;
	private Charset charset;

	private long recordsRead;
	private boolean isKeepDuplicatesOrder = false;

	private Map<String, Boolean> outfilFTOV = new HashMap<String, Boolean>();
	private Map<String, String> outfilVLTRIM = new HashMap<String, String>();
	private Map<String, String> outfilVLTRAIL = new HashMap<String, String>();
	private Map<String, Long> recordCount = new HashMap<String, Long>();

	private static List<DCB> inDCBList;

	private boolean isInputWithVariableLength;

	private JOIN joinStatement;

	private static final byte[] LINE_SEPARATOR_AS_BYTES = System.lineSeparator().getBytes();

	private File transformFixedSizeWithRDWToFixedSize(File input, DCB.Protocol protocol, int recordWithRDWLength, int size) throws FileNotFoundException, IOException {
		if (protocol == null) {
			return input;
		}	
		List<byte[]> newRecordList = new ArrayList<>();
		String filePath = SortUtils.getFilePathWithRemovedProtocols(input);
		try (InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)))) {
			// IBM records have no length prefix, so nothing is stripped from them.
			int lengthBytesLength = switch(protocol) {
			case SYNC -> 2;
			case IBMV -> 4;
			case IBMVB -> 4;  
			case IBM -> 0;
			default -> 2;
			};

			byte[] oldRecord = new byte[recordWithRDWLength];
			// Each fixed-size slot carries the length word at its front; only that prefix is
			// dropped, and the input file is rewritten in place.
			while (inputStream.read(oldRecord) != -1) {
				byte[] newRecord = new byte[recordWithRDWLength - lengthBytesLength];
				System.arraycopy(oldRecord, lengthBytesLength, newRecord, 0, recordWithRDWLength - lengthBytesLength);
				newRecordList.add(newRecord);
				oldRecord = new byte[recordWithRDWLength];
			}		
		}
		//Write to file        
		if(newRecordList.size()>0) {
			try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(input))) {
				for(byte[] newRec : newRecordList) {
					outputStream.write(newRec);
				}
			}
		}		
		return input;
	}

	private File transformRecordDescriptorWordToFixedSize(File input, DCB.Protocol protocol) {
		//check if protocol exists in the DCB if not return the original file
		if(inDCBList != null && inDCBList.size() > 0) {
			for(DCB inDCB : inDCBList) {
				// Only the DCB whose dataset name matches the file name, ignoring case, decides
				// whether the file has an RDW.
				if(inDCB==null || inDCB.getDatasetName() == null || !inDCB.getDatasetName().equalsIgnoreCase(input.getName())) {
					continue;
				}
				//No protocol means the file is not in RDW format,
				//so just return the input file without transformation
				if(inDCB.getProtocols() == null) {
					return input;
				}
			}
		}       
		File transformedInput = null;
		try {
			transformedInput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.INPUT.", "").toFile();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut("Cannot convert file in RDW format " + input.getPath() + ". Temp file cannot be created.");
			exit(16);

		}
		String filePath = SortUtils.getFilePathWithRemovedProtocols(input);
		try(InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedInput))) {
			Integer lengthBytesLength = null; //RDW
			Integer currRecLen = null;
			byte[] record = null; 
			switch (protocol) {
			case SYNC:
				lengthBytesLength = 2; break;
			case IBMV:
			case IBMVB:
				lengthBytesLength = 4; break;
			default:
				lengthBytesLength = 2; break;
			}

			byte[] lengthBytes = new byte[lengthBytesLength];
			while (inputStream.read(lengthBytes) != -1) {
				switch (protocol) {
				case SYNC:
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					record = new byte[currRecLen];
					break;
				case IBMV:
				case IBMVB:
					// IBMV and IBMVB take the length from the first two of the four RDW bytes, and
					// that length includes the 4-byte prefix itself.
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					if(currRecLen < 4) { //No data
						record = new byte[currRecLen];
					}
					else {
						record = new byte[currRecLen - 4]; //4 is for prefix length
					}
					break;
				default:
					currRecLen = ((lengthBytes[0] & 0xFF) << 8) | (lengthBytes[1] & 0xFF); //calculate current record length
					record = new byte[currRecLen];
					break;
				}
				// A record whose length word exceeds recordLength could not fit the fixed-size
				// output slot, so the run stops with return code 16.
				if(currRecLen > recordLength) {
					SortMessagingService.printToSystemOut(String.format("A record with length - %d is found which is larger than the maximum record length - %d", currRecLen, recordLength));
					exit(16);
				}
				// The return count of read is not checked, so a short final record leaves zeros at
				// the end of the buffer.
				inputStream.read(record); //read the record based on the current record length
				if(lengthBytesLength != null) { 
					//add the length bytes to the record
					byte[] recordWithRDW = new byte[record.length + lengthBytesLength];
					System.arraycopy(lengthBytes, 0, recordWithRDW, 0, lengthBytesLength);
					System.arraycopy(record, 0, recordWithRDW, lengthBytesLength, record.length);
					record = recordWithRDW;
				}
				// SYNC and other 2-byte formats also keep their length word in the last two bytes
				// of the padded slot, which transformFixedSizeFileToRecordDescriptorWordFormat
				// reads back; IBMV/IBMVB keep it only at the front.
				if(protocol != DCB.Protocol.IBMVB && protocol != DCB.Protocol.IBMV) {
					byte[] paddedRecord = getPaddedRecordWithLengthEncodedAtTheEnd(record, lengthBytes, protocol);
					outputStream.write(paddedRecord);
				}else {
					byte[] paddedRecord = new byte[recordLength];
					System.arraycopy(record, 0, paddedRecord,  0, record.length);
					outputStream.write(paddedRecord);
				}
				// A fresh buffer is needed because the previous one is still referenced by the
				// copied record.
				lengthBytes = new byte[lengthBytesLength];
			}
		}
		catch(IOException ioe) {
			SortMessagingService.printToSystemOut(String.format("Cannot convert file in RDW format %s. File is not found.", input.getName()));
			exit(16);
		}

		//If a JOIN statement exists, replace the matching join file with the transformed file
		if(joinStatement != null && joinStatement.getJoinkeys() != null && 
				joinStatement.getJoinkeys().getFile1() != null && joinStatement.getJoinkeys().getFile2() != null) {
			//Make sure to change file for file1 or file2 in the join key
			File f = joinStatement.getJoinkeys().getFile1().get(0);
			// Only the first file of each JOINKEYS side is compared, and file1 wins when both
			// sides name the same path.
			if(f != null && f.getAbsolutePath().equals(input.getAbsolutePath())) {
				joinStatement.getJoinkeys().getFile1().set(0, transformedInput);
			} else {
				f = joinStatement.getJoinkeys().getFile2().get(0);
				if(f != null && f.getAbsolutePath().equals(input.getAbsolutePath())) {
					joinStatement.getJoinkeys().getFile2().set(0, transformedInput);
				}
			}
		}
		return transformedInput;
	}

	private byte[] getPaddedRecordWithLengthEncodedAtTheEnd(byte[] record, byte[] encodedLength, DCB.Protocol protocol) {
		byte[] paddedRecord = new byte[recordLength];
		switch (protocol) {
		case SYNC:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 2, encodedLength.length);
			break;
		case IBMV:
		case IBMVB:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 4, encodedLength.length);
			break;
		default:
			System.arraycopy(record,  0, paddedRecord, 0, record.length);
			System.arraycopy(encodedLength,  0, paddedRecord, recordLength - 2, encodedLength.length);
			break;
		}
		return paddedRecord;
	}	
	
	private void transformFixedSizeFileToRecordDescriptorWordFormat(File output, DCB.Protocol protocol, boolean isRDWFormatRequired) throws IOException {
		File newOutput = new File(SortUtils.getFilePathWithRemovedProtocols(getActualOutputFile(output)));
		File transformedOutput = null;
		try {
			transformedOutput = Files.createTempFile(Paths.get(getTempDir()), "TRANSFORMED.OUTPUT.", "").toFile();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut("Cannot convert file to RDW format " + newOutput.getPath() + ". Temp file cannot be created.");
			exit(16);
		}

		int shiftByDefault = 4;
		int shiftBy = 0;
		// With FTOV on a fixed-length input that already needs RDW format, the record is read 4
		// bytes shorter so the added RDW keeps the total at recordLength.
		if(isRDWFormatRequired && !isInputWithVariableLength && outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
			shiftBy = 4;
			shiftByDefault = 0;
		}
		
		try(InputStream inputStream = new BufferedInputStream(new FileInputStream(output));
				OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(transformedOutput))) {
			byte[] currRecord = new byte[recordLength - shiftBy];
			long recCount = 0L;
			while(inputStream.read(currRecord) != -1) {
				Integer recLen = null;

				if(outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
					//Add the RDW info
					recLen = isRDWFormatRequired?recordLength: recordLength + 4;
					byte[] record = new byte[isRDWFormatRequired?recordLength:recordLength + 4];
					byte[] rdwVal = new byte[4];
					// The length is formatted as four hex digits and parsed to two big-endian
					// bytes, e.g. 84 becomes "0054" and then 0x00 0x54; bytes 2 and 3 of the RDW
					// stay zero.
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, rdwVal, 0, 2);
					System.arraycopy(rdwVal,  0, record, 0,  rdwVal.length);
					System.arraycopy(currRecord,  0, record, 4, isRDWFormatRequired?currRecord.length - shiftByDefault: currRecord.length);
					// For FTOV with an RDW already required, the read buffer is 4 bytes short and
					// its tail is copied minus shiftByDefault; otherwise the whole buffer lands
					// after a fresh 4-byte RDW.
					currRecord = record;
				}else {
					switch (protocol) {
					case SYNC:
						// For SYNC-style records the length was stored in the last two bytes of
						// each padded slot.
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF); break;	
					case IBMV:
					case IBMVB:
						// Variable-length input keeps its RDW at the front, so the length comes
						// from the first two bytes; fixed input uses the full record length.
						if(isInputWithVariableLength)
							recLen = ((currRecord[0] & 0xFF) << 8) | (currRecord[1] & 0xFF);
						else
							recLen = recordLength;
						break;
					default:
						recLen = ((currRecord[recordLength - 2] & 0xFF) << 8) | (currRecord[recordLength - 1] & 0xFF); break;
					}
				}
				byte[] realRecord = null;
				switch (protocol) {
				case SYNC:
					realRecord = new byte[recLen + 2];
					System.arraycopy(currRecord,  recordLength - 2, realRecord, 0, 2);
					// The record is written as a 2-byte length followed by its data, capped at
					// recordLength.
					System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
					break;
				case IBMV:
				case IBMVB:
					realRecord = new byte[recLen];
					SortUtils.fillArrayWithSpacesOrNull(realRecord);
					if(isInputWithVariableLength) {
						System.arraycopy(currRecord, 0, realRecord, 0, Math.min(currRecord.length, recLen));
					}
					else { 
						//if FTOV continue to output records of fixed size
						if(outfilFTOV != null && outfilFTOV.getOrDefault(newOutput.getPath(), false)) {
							realRecord = currRecord;
						}
						else {
							byte[] rdwVal = new byte[4];
							System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)), 0, rdwVal, 0, 2);
							System.arraycopy(rdwVal,  0, realRecord, 0,  rdwVal.length);
							System.arraycopy(currRecord, 0, realRecord, 4, Math.min(recLen - shiftByDefault, recordLength));
						}
					}
					break;
				default:
					realRecord = new byte[recLen + 2];
					System.arraycopy(currRecord,  recordLength - 2, realRecord, 0, 2);
					System.arraycopy(currRecord, 0, realRecord, 2, Math.min(recLen, recordLength));
					break;
				}

				if(outfilVLTRIM != null && outfilVLTRIM.containsKey(newOutput.getPath())) {
					Byte trimByte = null;
					String trimField = outfilVLTRIM.get(newOutput.getPath()).trim();
					String vltrimVal = trimField.substring(trimField.indexOf("'") + 1, trimField.lastIndexOf("'"));
					if (trimField.toUpperCase().startsWith("X")) {
						// A hex VLTRIM value is read as IBM-273 text and re-encoded in the run
						// charset; only the first resulting byte is used as the trim byte.
						trimByte = new String(DatatypeConverter.parseHexBinary(vltrimVal), "IBM-273").getBytes(charset)[0]; 
					} else if (trimField.toUpperCase().startsWith("C")) {
						trimByte = vltrimVal.getBytes(charset)[0];
					} else {
						SortMessagingService.printToSystemErr("Unknown VLTRIM type: " + trimField);
						exit(16);
					}
					if (trimByte == null) {
						SortMessagingService.printToSystemErr("Unknown VLTRIM value: " + trimField);
						exit(16);
					}

					// Bytes 0 to 3 are the RDW; only the data after them is trimmed, and a new RDW
					// with the shorter length is then written in front.
					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					int trimIndex = record.length;
					// The scan stops above index 0, so the first data byte is never trimmed even
					// when it matches the trim byte.
					for (int i=record.length-1; i > 0; --i){
						if (trimByte.compareTo((byte) record[i]) == 0) {
							trimIndex = i;
						} else {
							break;
						}
					}
					record = Arrays.copyOfRange(record, 0, trimIndex);

					recLen = record.length + 4;
					realRecord = new byte[recLen];
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)),  0, realRecord, 0, 2);
					System.arraycopy(record,  0, realRecord, 4, record.length);
				}

				if(outfilVLTRAIL != null && outfilVLTRAIL.containsKey(newOutput.getPath())) {
					byte[] trailBytes = null;
					String trailField = outfilVLTRAIL.get(newOutput.getPath()).trim();
					String vltrailVal = trailField.substring(trailField.indexOf("'") + 1, trailField.lastIndexOf("'"));
					if (trailField.toUpperCase().startsWith("X")) {
						//when hex values are kept, the hex value is decoded without EBCDIC conversion
						if(keepHexValues())
							trailBytes = new String(DatatypeConverter.parseHexBinary(vltrailVal)).getBytes(charset);
						else
							trailBytes = new String(DatatypeConverter.parseHexBinary(vltrailVal), "IBM-273").getBytes(charset);
					} else if (trailField.toUpperCase().startsWith("C")) {
						trailBytes = vltrailVal.getBytes(charset);
					} else {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL type: " + trailField);
						exit(16);
					}

					if (trailBytes == null) {
						SortMessagingService.printToSystemErr("Unknown VLTRAIL value: " + trailField);
						exit(16);
					}

					byte[] record = Arrays.copyOfRange(realRecord, 4, realRecord.length);
					byte[] recordWithVLTRAIL = new byte[record.length + trailBytes.length];
					System.arraycopy(record,  0, recordWithVLTRAIL, 0, record.length);

					System.arraycopy(trailBytes, 0, recordWithVLTRAIL, record.length, trailBytes.length);
					record = recordWithVLTRAIL;

					// The RDW length counts its own 4 bytes, e.g. 10 data bytes plus a 3-byte
					// trailer give 17.
					recLen = record.length + 4;
					realRecord = new byte[recLen];
					System.arraycopy(HexUtils.parseHexBinary(String.format("%04x", recLen)),  0, realRecord, 0, 2);
					System.arraycopy(record,  0, realRecord, 4, record.length);
				}				
				outputStream.write(realRecord);
				recCount++;
				currRecord = new byte[recordLength - shiftBy];
			}
			// The count is kept per output path after all transformations.
			recordCount.put(newOutput.getPath(), recCount);
			outputStream.flush();
		}catch(IOException ioe) {
			SortMessagingService.printToSystemOut(String.format("Cannot convert fixed size file %s. File is not found.", newOutput.getName()));
			ioe.getMessage();
			exit(16);
		}

		// The transformed temp file replaces the content of the sort output file.
		SortUtils.writeToVariableRecordLengthFile(transformedOutput, output, false, null);
	}

	private File transformLineSequentialFileToFixedSize(File output) {
		File transformedInput = new File("transformed_input_" + System.currentTimeMillis() + ".txt");
		transformedInput.deleteOnExit();

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(output), charset));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(transformedInput), charset))
				){
			String record;
			while ((record = reader.readLine()) != null) {
				// Each line becomes exactly recordLength characters: longer lines are cut and
				// shorter ones padded with spaces, and no separators are written.
				if (record.length() > recordLength) {
					record = record.substring(0, recordLength);
				} else if (record.length() < recordLength) {
					int numSpacesToPad = recordLength - record.length();
					String paddedRecord = String.format("%1$-"+numSpacesToPad+"s", " ");
					record = record.concat(paddedRecord);
				}
				writer.write(record);
			}
		}
		catch(IOException ex) {
			SortMessagingService.printToSystemOut(String.format("Failed to convert line sequential file %s. Exception - %s", output.getName(), Objects.toString(ex.getMessage(), "")));
			exit(16);
		}		
		return transformedInput;
	}

	private void transformFixedSizeFileToLineSequential(File output, DCB inDCB) throws IOException {
		File actualOutput = getActualOutputFile(output);

		String path = SortUtils.getFilePathWithRemovedProtocols(output);
		byte[] content = Files.readAllBytes(Paths.get(path));

		int lineSeparatorSize = LINE_SEPARATOR_AS_BYTES.length;

		// Print-control handling applies only to SORTOUT or SORTOF output files written from an
		// FBA dataset, where byte 0 is an ASA carriage-control character.
		boolean isOutputPrintRecords = actualOutput.getName().matches(".*((.SORTOUT.txt)|(.SORTOF\\w{1,2}.txt))$") 
				&& inDCB != null && inDCB.getRecordFormat() == DCB.RecordFormat.FBA;	
		boolean isLineSequentialOutputWithRecordLength 
		= inDCB != null && inDCB.getRecordFormat() == DCB.RecordFormat.V && inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL);		

		List<byte[]> writeRecList = new ArrayList<>();
		for (int p = 0; p < content.length; p = p + recordLength) {                	
			byte[] record = new byte[recordLength];
			System.arraycopy(content, p, record, 0, recordLength);

			if (isOutputPrintRecords) {
				// A '1' is replaced by a form feed and the record keeps its length, so the control
				// byte is not removed.
				if (record[0] == 0x31) {			//the first byte should be 1
					record[0] = 0x0C; 				//then this is the new page		 
				}
				else if (record[0] == 0x30) {		//the first byte should be 0
					writeRecList.add(LINE_SEPARATOR_AS_BYTES); // add new line
					record = removeControlCharacter(record);
				} 
				else if (record[0] == 0x2D) {		//the first byte should be -
					writeRecList.add(LINE_SEPARATOR_AS_BYTES);
					writeRecList.add(LINE_SEPARATOR_AS_BYTES);// add two new lines
					record = removeControlCharacter(record);
				} 
				else if (record[0] == 0x20 		//the first byte should be space 
						|| record[0] == 0x2B) { //the first byte should be + for overposition	                        		
					record = removeControlCharacter(record);
				}            		    
			} 
			else if (!isLineSequentialOutputWithRecordLength) {
				record = removeRightPadding(record);
			} 

			// Variable-length line-sequential output keeps the full record and appends the
			// separator after it.
			if(isLineSequentialOutputWithRecordLength) {
				byte[] newRecord = new byte[record.length + lineSeparatorSize];
				System.arraycopy(record, 0, newRecord, 0, record.length);
				System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, newRecord, newRecord.length - lineSeparatorSize, lineSeparatorSize);
				record = newRecord;
			} else {
				// The separator overwrites the record's last bytes, so a full-width record loses
				// its final characters unless removeRightPadding left spare room.
				System.arraycopy(LINE_SEPARATOR_AS_BYTES, 0, record, record.length - lineSeparatorSize, lineSeparatorSize);
			}
			writeRecList.add(record);
		}

		// Plain line-sequential output has no separator after the last record.
		if(writeRecList.size()>0 && !isOutputPrintRecords && !isLineSequentialOutputWithRecordLength) {
			//Remove the last line separator

			byte[] lastRecord = writeRecList.get(writeRecList.size() - 1);
			byte[] lastRecordWithoutLineSep = Arrays.copyOfRange(lastRecord, 0, lastRecord.length - lineSeparatorSize);
			writeRecList.remove(writeRecList.size() - 1);			
			writeRecList.add(lastRecordWithoutLineSep);
		}

		//Write to file
		copyToOutputFile(writeRecList, output);
	}

	private byte[] removeRightPadding(byte[] record) {
		int rpSize = record.length - 1;
		// The loop stops at index 0, so a record whose only non-space byte is the first one is
		// also returned unchanged.
		while(rpSize > 0 && record[rpSize--] == 0x20){
			//Decrement rpSize while trailing spaces are found, eventually rpSize may reach 0
			//which signifies that this is the padded record.
		}

		if(rpSize == 0) {
			//If record only contains spaces then keep it as is
			return record;
		}

		// The loop post-decrements once more after the last non-space test, so 2 is added back;
		// e.g. "AB  " leaves rpSize at 0 after testing index 1, giving length 2.
		int lengthOfActualRec = rpSize + 2;// add 2 because one decrement after the last condition, we need to have the right pad counted as well

		// Room for the line separator is reserved at the end because the caller overwrites the
		// last bytes of the returned record with it.
		int newRecLength = lengthOfActualRec + LINE_SEPARATOR_AS_BYTES.length;		
		byte[] newRecord = new byte[newRecLength];
		System.arraycopy(record, 0, newRecord, 0, lengthOfActualRec);
		return newRecord;
	}

	private byte[] removeControlCharacter(byte[] record) {
		byte[] newRec = new byte[record.length];
		SortUtils.fillArrayWithSpacesOrNull(newRec);
		// The record is shifted left one byte and the last position is filled by
		// fillArrayWithSpacesOrNull, so the length does not change.
		System.arraycopy(record, 1, newRec, 0, record.length-1);
		return newRec;
	}

	private int getMaxItemsAdjustForDuplicatesInOrder() {
		int maxItemsAdjusted = getmaxItemsPerFile();
		if(isKeepDuplicatesOrder) {
			// Counts at or above Integer.MAX_VALUE cannot fit in the int item limit, so the order
			// of equal keys is not held in that case.
			if(recordsRead >= Integer.MAX_VALUE) {
				SortMessagingService.printToSystemOut("Too many records for Sort with EQUALS. Duplicates order will not be gauranteed");
			}
			else {
				// Raising the per-file limit to the record count keeps all records in one file, so
				// duplicates keep their input order.
				if(maxItemsAdjusted < recordsRead) {
					//Set maximum items equal to the number of records read
					maxItemsAdjusted = (int)recordsRead;						
					SortMessagingService.printToSystemOut("EQUALS specified to maintain duplicates order, maxItemsPerFile increased");
				}
			}
		}
		return maxItemsAdjusted;
	}	
}
