package com.welbenex.pgm.sort;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.fields.SortField;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class SortUtils {
	private static final Charset CP_1047 = Charset.forName("Cp1047");
    static int MAX_POWER_OF_TWO;
    
    private static final String[] SYMNAMES_RESERVED_KEYWORDS;

	private static final String[] SYMNAMES_RESERVED_PATTERNS;
	
	private static final String[] SYMNAMES_RESERVED_LEADING_KEYWORDS;

	//parses the contents of symnames, containing each line as elements in symbol table
	public static Map<String, String> getSymNames(List<String> symbolTable) {
		Map<String, String> symNamesMap = new LinkedHashMap<>();
		
		for (String symNameLine : symbolTable) {
			String symbol = "";
			String value = "";
				
			if (symNameLine.trim().isEmpty()) {
				symbol = symNameLine;
			}
			else {			
				// Text after the first whitespace is treated as a remark and dropped. A semicolon
				// separator takes priority over a comma, and only the first separator splits, so
				// the value may itself contain commas.
				String[] symbolValueAndRemark = symNameLine.split("\\s+", 2);
				String symbolValue = symbolValueAndRemark[0].trim();
				String[] symbolAndValue = null;
						
				if (symbolValue.contains(";")) {
					symbolAndValue = symbolValue.split(";", 2);
				}
				else if (symbolValue.contains(",")) {
					symbolAndValue = symbolValue.split(",", 2);
				}
				else {
					SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
					SortMessagingService.printToSystemErr(symbolValue);
					return null;
				}
			
				if (symbolAndValue == null || symbolAndValue.length < 2) {
					SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
					SortMessagingService.printToSystemErr(symbolValue);
					return null;
				}
				symbol = symbolAndValue[0].trim(); 
				if (!validateSymbol(symbol)) {
					SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
					SortMessagingService.printToSystemErr(symbolValue);
					return null;
				}
				value = symbolAndValue[1].trim();
			}
			
			symNamesMap.put(symbol, value);
		}
		
		return symNamesMap;
	}
	
	//joins symbol tables from file paths
	public static List<String> getSymbolTable(List<String> symNamesDSNPaths) {
		List<String> symbolTable = new ArrayList<>();
		for (String symNamesDSNPath : symNamesDSNPaths) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(symNamesDSNPath));  

				String symNameLine;
				while((symNameLine = br.readLine()) != null) {					
					symbolTable.add(symNameLine);
				}
				
				br.close();
			} catch (IOException e) {
				Utils.log(false, "HCI258E", new Object[] {"Error: Cannot read system input!"});
				
			}
		}
		
		return symbolTable;
	}
	
	private static boolean validateSymbol(String symbol) {
		if (symbol.startsWith("-")) {
			return false;
		}
		
		if (symbol.length() > 0 && Character.isDigit((symbol.charAt(0)))) {
			return false;
		}
		
		// Valid symbols are 1 to 50 characters long, do not start with "-" or a digit, and match
		// no reserved word, leading word or pattern.
		if (symbol.isEmpty() || symbol.length() > 50) {
			return false;
		}
		
		if (SYMNAMES_RESERVED_KEYWORDS != null) {
			for (String keyword : SYMNAMES_RESERVED_KEYWORDS) {
				if (symbol.equals(keyword)) {
					return false;
				}
			}
		}
		
		if (SYMNAMES_RESERVED_LEADING_KEYWORDS != null) {
			for (String keyword : SYMNAMES_RESERVED_LEADING_KEYWORDS) {
				if (symbol.startsWith(keyword)) {
					return false;
				}
			}
		}
		
		if (SYMNAMES_RESERVED_PATTERNS != null) {
			for (String keyword : SYMNAMES_RESERVED_PATTERNS) {
				if (symbol.matches(keyword)) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static List<Map<String,CollationKey>> getCollationKeysForEachSortField(String fileName, int recLen, List<SortField> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity) throws IOException {
	    return getCollationKeysForEachSortField(Arrays.asList(new File(fileName)), recLen, sortFieldSpecs, charset, loggingOn, capacity);
	}
	
	public static List<Map<String,CollationKey>> getCollationKeysForEachSortField(File file, int recLen, List<SortField> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity) throws IOException {
		return getCollationKeysForEachSortField(Arrays.asList(file), recLen, sortFieldSpecs, charset, loggingOn, capacity);
	}
	
	public static List<Map<String,CollationKey>> getCollationKeysForEachSortField(List<File> inputFiles, int recLen, List<SortField> sortFieldSpecs, Charset charset, boolean loggingOn, long capacity) throws IOException {
		//Find out if collation keys are needed
		List<Map<String,CollationKey>> collationKeysForSortFields = new ArrayList<>();
		Map<Integer, Boolean> sortFieldSpecsToApplyMap = new HashMap<>(sortFieldSpecs.size());
		List<SortField> sortFieldSpecsToApply = new ArrayList<>();
		for (int i = 0; i < sortFieldSpecs.size(); i++) {
			SortField spec = sortFieldSpecs.get(i);
			collationKeysForSortFields.add(new HashMap<>());
			
		    // Collation keys are built only for CH and AQ fields read through ISO-8859-1 or
		    // Cp1047. This matches the condition that selects the COLLATING comparators in
		    // getSortFieldComparators. The charsets are compared by reference, so another Charset
		    // instance with the same name does not match.
		    if ((spec.format == ExpressionFormat.CH || spec.format == ExpressionFormat.AQ) && (charset == StandardCharsets.ISO_8859_1 || charset == CP_1047)) {
		        sortFieldSpecsToApply.add(spec);
		        sortFieldSpecsToApplyMap.put(i, true);
		    } else {
		    	sortFieldSpecsToApplyMap.put(i, false);
		    }
		}
		
		if (sortFieldSpecsToApply.isEmpty()) {
			return getDefaultColletionKeyList(sortFieldSpecs.size(), capacity);
		}
		
		for (File inputFile : inputFiles) {
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {			
				// The executor has one thread, so all chunks of a file run one after another in
				// submission order. The invokeAll results come back in that same order.
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				List<Callable<List<Map<String,CollationKey>>>> taskList = new ArrayList<>();
				Long remainingBytes = new File(getFilePathWithRemovedProtocols(inputFile)).length();
				Long maxBytesPerThread = (long) recLen * HSORT.getmaxItemsPerFile();
				//If it's overflowing, make sure each thread holds as many whole records as fit in an int
				if (maxBytesPerThread > Integer.MAX_VALUE) {
					// Keeps the chunk a whole number of records and at most Integer.MAX_VALUE
					// minus one record, so intValue() below cannot overflow. Example: recLen 100
					// gives floorDiv(2147483547, 100) = 21474835 records, or 2147483500 bytes per
					// chunk.
					long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE - recLen, recLen); 
					maxBytesPerThread = recLen * maxItemsPossible;
				}
				int bytesPerThread = maxBytesPerThread.intValue();
				int bytesToRead;
				
				while (remainingBytes > 0) {
					bytesToRead = bytesPerThread < remainingBytes ? bytesPerThread : remainingBytes.intValue();
					
					// Only the final, shorter chunk can fail this check. A file whose length is
					// not a multiple of recLen returns the maps collected so far and leaves later
					// files unread.
					if (bytesToRead % recLen != 0) {
				    	SortMessagingService.printToSystemOut("Incorrect byte length when populating collation keys for " + inputFile.getPath());
				    	SortMessagingService.printToSystemOut("Collation keys will not be used.");
				    	return collationKeysForSortFields;
				    }
					
					byte[] records = new byte[bytesToRead];
					// The return value of read is not checked, so a short read leaves trailing
					// zero bytes in the chunk and those bytes are keyed like any other record.
					inputStream.read(records);		
			
					taskList.add(() -> getCollationKeys(records, recLen, sortFieldSpecsToApply, charset));
					
					remainingBytes = remainingBytes - bytesToRead;
				}
				
				List<Future<List<Map<String,CollationKey>>>> threadResults = executorService.invokeAll(taskList);
			    executorService.shutdown();
					
				for (Future<List<Map<String,CollationKey>>> result : threadResults) {
					// Each task returns maps only for the specs that need keys, in spec order.
					// This counter maps those results back onto the full spec list by using the
					// flags stored above.
					int specsToApplyIndex = 0;
					for (int i = 0; i < sortFieldSpecs.size(); i++) {
						if (sortFieldSpecsToApplyMap.get(i)) {
							collationKeysForSortFields.get(i).putAll(result.get().get(specsToApplyIndex++));
						}		
					}
			    }
			} catch (Exception e) {
				SortMessagingService.printToSystemOut("Failed to populate collation keys for " + inputFile.getPath());
		    	SortMessagingService.printToSystemOut("Collation keys will not be used.");
		    	// Any failure on any file drops every key gathered so far, including keys from
		    	// earlier files, and stops processing the remaining files.
		    	collationKeysForSortFields = getDefaultColletionKeyList(sortFieldSpecs.size(), capacity);
				break;
			}
		}
		
		return collationKeysForSortFields;
	}
	
	private static List<Map<String,CollationKey>> getCollationKeys(byte[] records, int recLen, List<SortField> sortFieldSpecs, Charset charset) throws InterruptedException {
		long recordCount = records.length / recLen;
		List<Map<String,CollationKey>> collationKeys = getDefaultColletionKeyList(sortFieldSpecs.size(), recordCount);
		
		//specs and collationKeys have the same size. Using the same index for both collection retrieval
		for (int recordStart = 0, recordEnd = 0; recordStart + recLen <= records.length; recordStart+=recLen) {
			for (int i = 0; i < sortFieldSpecs.size(); i++) {
				SortField spec = sortFieldSpecs.get(i);
				// spec.start is 1-based. Example: start 5 and length 3 in the record at offset 200
				// copy bytes 204 through 206.
				byte[] slice = Arrays.copyOfRange(records, recordEnd + spec.start - 1, recordEnd + spec.start + spec.length - 1);
        		String recSlice = new String(slice, charset);
        		// A slice that is already a key is not collated again, so each distinct field
        		// value costs only one collation per chunk.
        		if (!collationKeys.get(i).containsKey(recSlice)) {
    				CollationKey key = EBCDICCollator.getInstance(spec.format).getCollationKey(recSlice);
        			collationKeys.get(i).put(recSlice, key);
        		}
			}
			recordEnd = recordStart + recLen;
		}
		
	    return collationKeys;
	}
	
	public static List<Map<String,CollationKey>> getCollationKeysForSortField(List<String> records, int recLen, List<SortField> sortFieldSpecs, Charset charset, long capacity) throws IOException {
		List<Map<String,CollationKey>> collationKeysForSortFields = getDefaultColletionKeyList(sortFieldSpecs.size(), capacity);

		for (String record : records) {
			int index = 0;
			for (SortField spec: sortFieldSpecs) {
				if ((spec.format == ExpressionFormat.CH || spec.format == ExpressionFormat.AQ) && (charset == StandardCharsets.ISO_8859_1 || charset == CP_1047)) {
        		    // The slice is taken from the record as a String, so start and length count
        		    // chars rather than bytes.
        		    String recSlice = record.substring(spec.start - 1, spec.start + spec.length - 1);
    				CollationKey key = EBCDICCollator.getInstance(spec.format).getCollationKey(recSlice);
    				collationKeysForSortFields.get(index).put(recSlice, key);
        		}
				index++;
			}
	    }
		
	    return collationKeysForSortFields;
	}
	
	public static List<Map<String,CollationKey>> getDefaultColletionKeyList(int specsNum, long capacity) {
		List<Map<String,CollationKey>> collationKeysForSortFields = new CopyOnWriteArrayList<>();
		for (int i = 0; i < specsNum; i++ ) {
			// Casting capacity to int truncates values above Integer.MAX_VALUE. The result is used
			// only as the initial size of each map.
			collationKeysForSortFields.add(new ConcurrentHashMap<String, CollationKey>(getExactCapacity((int) capacity)));
		}
		
		return collationKeysForSortFields;
	} 
	
	private static int getExactCapacity(int expectedSize) {
        // The result is the table size at which expectedSize entries stay under the default 0.75
        // load factor. Example: 12 entries give 12/0.75 + 1 = 17. Sizes of at least
        // MAX_POWER_OF_TWO are capped at Integer.MAX_VALUE.
        if (expectedSize < 3) {
        	return expectedSize + 1;
        } else if (expectedSize < MAX_POWER_OF_TWO) {
        	return (int) ((float)expectedSize / 0.75f + 1.0f);
        } else {
        	return Integer.MAX_VALUE;
        }
	}
	
	public static List<FieldComparator> getSortFieldComparators(List<SortField> sortFields, Charset charset, boolean collationKeysUsed) {
		List<FieldComparator> comparators = new ArrayList<>();

		for (SortField sortField : sortFields) {
			FieldComparator comparator;
			
			switch (sortField.format) {
			 case BI:
				 comparator = FieldComparator.BI;
				 break;
			 case ZD:
				 comparator = FieldComparator.ZD;
				 break;
			 case PD:
				 comparator = FieldComparator.PD;
				 break;
			 case CH:
			 case AQ:
				 if (charset == StandardCharsets.ISO_8859_1 || charset == CP_1047) {
					 if (collationKeysUsed) {
						 comparator = FieldComparator.COLLATING_WITH_KEYS;
					 } else {
						 comparator = FieldComparator.COLLATING;
					 }
				 } else {
					 comparator = FieldComparator.CH;
				 }
				 break;
			 case Y2C:
				 comparator = FieldComparator.Y2C;
				 break;
			 case FI:
				 comparator = FieldComparator.FI;
				 break;
			 case SFF:
				 comparator = FieldComparator.SFF;
				 break;
			 case UFF:
				 comparator = FieldComparator.UFF;
				 break;
			 default:
			     // A format with no comparator case makes the whole list fail.
			     throw new IllegalArgumentException("Error: Sort field format " + sortField.format + " is invalid!");
			}
			
			comparators.add(comparator);
		}
		
		return comparators;
	}
	
	public static void writeOutputToVSAMFileOnCondition(File outputFile, int recLen, DCB dcb, boolean isVSAM, Utils.Disp disposition, long numRecordsRead, long numRecordsSkipped, Charset charset, int batchSize, boolean loggingOn)  throws IOException, SQLException {
		List<File> outputFiles = Arrays.asList(outputFile);
		List<DCB> outDCBs = Arrays.asList(dcb);
		List<Boolean> writeToVSAM = Arrays.asList(isVSAM);
		writeOutputToVSAMFileOnCondition(outputFiles, recLen, outDCBs, writeToVSAM, disposition, numRecordsRead, numRecordsSkipped, charset, batchSize, loggingOn);
	}

	public static void writeOutputToVSAMFileOnCondition(List<File> outputFiles, int recLen, List<DCB> DCBs, List<Boolean> writeToVSAM, Utils.Disp disposition, long numRecordsRead, long numRecordsSkipped, Charset charset, int batchSize, boolean loggingOn)  throws IOException, SQLException {
		// Every output file needs a flag. If the list is null or shorter than the file list,
		// nothing is written.
		if (writeToVSAM == null || writeToVSAM.size() < outputFiles.size()) {
			return;
		}

		int index = 0;
		for (File outFile : outputFiles) {
			if (writeToVSAM.get(index)) {
				// The sorted file is only staging for the table and is removed when the JVM exits.
				outFile.deleteOnExit();
				SortMessagingService.printToSystemOut("Start writing to VSAM...");

				int dataColumnSize = getDataColumnSize(outFile.getName());
				
				// This exits the process with return code 16 when records would not fit the
				// table's "data" column.
				if (recLen > dataColumnSize) {
					handleRecordSizeMisMatchOnVSAMWrite(recLen, dataColumnSize);
				}
				
				DCB currDCB = DCBs.get(index);
				COBOLFile outCF = new COBOLFile(currDCB);
				// A NEW disposition opens for WRITE. Every other disposition opens for READWRITE.
				COBOLFile.Mode writeMode = disposition == Utils.Disp.NEW ? COBOLFile.Mode.WRITE : COBOLFile.Mode.READWRITE;
				    
				if (!outCF.open(writeMode, Boolean.TRUE)) {
					Utils.log(false, "HCI234E", new Object[]{DCBs.get(index).getDatasetNamePath()});
					outFile.delete();
					return;
				}
				
				long numRecordsWritten = 0;
				byte[] record = new byte[recLen]; 
				try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outFile))) {		
					// Each read fills the reused buffer, so on a failed write the buffer still
					// holds the record that caused it. A short final read leaves bytes from the
					// previous record in the tail of the buffer.
					while (inputStream.read(record) != -1) {
						outCF.write(record);
						
						numRecordsWritten++;
						if (loggingOn && numRecordsWritten % 1000000 == 0) {
							SortMessagingService.printToSystemOut(String.format("%d records in total are written to table %s.", numRecordsWritten, currDCB.getDatasetName()));
						}
					}
					
					if (loggingOn) {
						SortMessagingService.printToSystemOut(String.format("%d records in total are written to table %s.", numRecordsWritten, currDCB.getDatasetName()));
					}
				} catch (RuntimeException re) {
					String duplicateKey = getDuplicateKey(record, charset, currDCB);
					
					// round down to the nearest batch length
					long batchesWritten = numRecordsWritten / batchSize;
					numRecordsWritten = batchesWritten * batchSize;
					
					handleDuplicateKeysOnVSAMWrite(duplicateKey, charset, numRecordsRead, numRecordsSkipped, numRecordsWritten);
				} catch (FileNotFoundException fnfe) {
					SortMessagingService.printToSystemOut(fnfe.getMessage());
				}
			
				 // Statistics are logged here only when close succeeds, because the failure
				 // handler logs them and then exits.
				 if (outCF != null) {
					try {
				    	 outCF.close();
					} catch (Exception e) {
						String duplicateKey = getDuplicateKey(e.getMessage(), charset, outFile.getName());
						
				    	//round down to the nearest batch length
						numRecordsWritten = numRecordsWritten - batchSize;
						if (numRecordsWritten < 0) {
							numRecordsWritten = 0;
						}
				    	long batchesWritten = numRecordsWritten / batchSize;
				    	numRecordsWritten = batchesWritten * batchSize;
						
						handleDuplicateKeysOnVSAMWrite(duplicateKey, charset, numRecordsRead, numRecordsSkipped, numRecordsWritten);
				    }
				    
				     //Finally, write the stats to the log
					 logStatistics("HSORT", numRecordsRead, numRecordsSkipped, numRecordsWritten);
				 }
				 
				 SortMessagingService.printToSystemOut("Finish writing to VSAM");
			}				 
			index++;
		}
	}

	private static int getDataColumnSize(String fileName) throws SQLException {
		ResultSet columns = getColumnsMetaDataFromFileName(fileName);
		int columnSize = 0;
		// The loop stops at the first column named "data". It returns 0 when there is no such
		// column, and then any positive recLen fails the size check.
		while ((columns.next()) && columnSize == 0){
			String columnName = columns.getString("COLUMN_NAME");
			if ("data".equals(columnName)) {
				columnSize = Integer.parseInt(columns.getString("COLUMN_SIZE"));
			}
		}
		
		return columnSize;
	}
	
	//Get the duplicate key from the error message
	private static String getDuplicateKey(String errorMessage, Charset charset, String fileName) throws SQLException {
		// The match runs from "0x" to the end of the message. The substring then drops the "0x"
		// prefix and the last two characters of the message before the hex is decoded.
		Pattern pattern = Pattern.compile("(0x.*)"); 
		Matcher matcher = pattern.matcher(errorMessage); 
		if (matcher.find()) 
		{ 	
			String hexCode = matcher.group();
			hexCode = hexCode.substring(2, hexCode.length() -2);

			byte[] bytes = DatatypeConverter.parseHexBinary(hexCode);
			// If any column name starts with CI_, the key bytes are decoded as Cp1047 rather than
			// the job charset.
			Charset columnCharset = isKeyColumnEBCDIC(fileName) ? CP_1047 : charset;
			String key = new String(bytes, columnCharset);
			return key;
		}
		
		return "";
	}
	
	private static boolean isKeyColumnEBCDIC(String fileName) throws SQLException{
		ResultSet columns = getColumnsMetaDataFromFileName(fileName);
		while ((columns.next())){
			String columnName = columns.getString("COLUMN_NAME");
			if (columnName.toUpperCase().startsWith("CI_")) {
				return true;
			}
		}
		
		return false;
	}
	
	private static ResultSet getColumnsMetaDataFromFileName(String fileName) throws SQLException {
		// The table name is the file name with dots turned into underscores and the whole name
		// lowercased. Example: A.B.C becomes a_b_c.
		String sqlTableName = fileName.replaceAll("\\.", "_").toLowerCase(); 
		Connection conn = getSQLConnection();
		DatabaseMetaData databaseMetaData = conn.getMetaData();
		return databaseMetaData.getColumns(null, null, sqlTableName, null);
	}
	
	//Transform the key from record
	private static String getDuplicateKey(byte[] record, Charset charset, DCB dcb) {
		// Only the first key offset and length from the DCB are used.
		byte[] keyInBytes = Arrays.copyOfRange(record, dcb.getKeyOffset()[0], dcb.getKeyOffset()[0] + dcb.getKeyLength()[0]);
		String key = new String(keyInBytes, charset);
		return key;
	}
	
	private static void handleDuplicateKeysOnVSAMWrite(String duplicateKey, Charset charset, long numRecordsRead, long numRecordsSkipped, long numRecordsWritten) {
		int utilRC = 16;
		String message = String.format("Error: duplicate record key found! Key : %s", duplicateKey);
		Utils.log(false, "HCI001E", new Object[] {message});
		System.err.print(message);
		logStatistics("HSORT", numRecordsRead, numRecordsSkipped, numRecordsWritten);
		// This always ends the process with return code 16 after logging the key and the
		// statistics.
		System.exit(utilRC);
	}
	
	private static void handleRecordSizeMisMatchOnVSAMWrite(int recordLength, int columnSize) {
		int utilRC = 16;
		String message = String.format("Record length: %d is larger than the column size %d", recordLength, columnSize);
		Utils.log(false, "HCI001E", new Object[] {message});
		System.err.print(message);
		System.exit(utilRC);
	}
	
	public static File getOrCreateTempVDBFile(File file) throws IOException {
		String outputFileName = new File(removeFileProtocolPartIfExists(file, "VDB:")).getName();
		String tempSpool = getTempJobDirectory(HSORT.jobId);
		File output = new File(tempSpool + File.separator + outputFileName);
		
		// If the file already exists it is reused as it is. A failed create exits with return code
		// 16.
		if (output.exists()) {
			return output;
		}
		
		if (!output.createNewFile()) {
			Utils.log(true, "HCI918E", new Object[]{output.getName()});
			System.exit(16);
		}
		
		return output;
	}
}
