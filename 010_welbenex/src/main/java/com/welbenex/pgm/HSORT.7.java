package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import com.welbenex.pgm.sort.fields.SortField;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Paths;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HSORT {
	
	private static long MAX_MEMORY_SIZE = 4000000000L;
	public static Integer jobId = null;
	private int utilRC = 0;	
	private int recordLength;
	private int outputRecordLength;
	private Charset charset;
	private long recordsRead;
	private boolean loggingOn;
	private boolean updateOutputRecordLength = false;
	private Map<String, String> dds;
	private Map<String, Boolean> outfilFTOV = new HashMap<>();
	private List<File> inputFiles;
	private static List<File> outputFiles;
	private Map<String, File> copiedOriginalOutputFilesMap;
	private List<String> sysIn;
	private static List<String> initialSysinDataList;
	private List<SortField> sortFields;
	private static List<DCB> inDCBList;
	private static List<DCB> outDCBs;
	private List<Map<String, CollationKey>> collationKeys = null;
	private static boolean isPDS = false;

    private static String systemArgumentsFileName = "SYSTEMENVARGS";
	
	
	public static void main(String[] argv) throws Exception {
	    try {
	    	{
	    		int utilRC = 0;	 
	    		
			    String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
				if (licenseCheckResult.compareTo("") != 0) {
					utilRC = 16;
					Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
					exit(utilRC);
			    }
			    	
		    	//the environment variables can be passed in a file named by the -DSYSTEMENVARGS property
		    	String systemArgumentsFile = System.getProperty(systemArgumentsFileName);
		    	if(systemArgumentsFile != null){
		    		//we need to load and parse the env vars
		    		loadAndParseSystemEnv(systemArgumentsFile);
		    	}

		    	//library logging stays off while the args and properties are parsed
		    	System.setProperty("hsort.lib.logging", "false");
		    	Utils.parseArgs(argv);
		    	if(!Utils.loadUtilProperties("deploy", true)){
		    		// The system properties are merged only when the deploy properties fail to
		    		// load.
		    		Utils.mergeUtilPropertiesWithSystem();
		    	}
		    	System.setProperty("hsort.lib.logging", "true");
		    	try {
	    			// A missing or non-numeric currentjobid ends the run with code 16.
	    			jobId = Integer.parseInt(System.getProperty("currentjobid")); 
	    		}
	    		catch (Exception e) {
	    			utilRC = 16;
					Utils.log(true, "HCI001E", new Object[]{"Could not get the job id property"});
					exit(utilRC);
				}
		    	
		    	boolean loggingOn = EBPConfig.isHSORTLoggingOn();
		    			    	
		        String propFileLocation = HSORTConfig.getPropFileLocation();	
		        
		        if(propFileLocation != null)
		        	SortMessagingService.printToSystemOut("hsort.properties file found in: " + propFileLocation);
		        else
		        	SortMessagingService.printToSystemOut("hsort.properties file is not found");
		        
		        String tempDirLocation = getTempDir();	
		        
		        if(tempDirLocation != null)
		        	SortMessagingService.printToSystemOut("HSORT temporary directory location: " + tempDirLocation);
		        else
		        	SortMessagingService.printToSystemOut("HSORT temporary directory is not found");
		        
		        if(keepHexValues())
		        	SortMessagingService.printToSystemOut("HEX VALUES WILL NOT BE CONVERTED");

		        
				// If xmx and the memory size aren't found, then the default will be used.
				// If no Xmx is set, then we take the memory size property into account.
		        // The technical name for memory size is Heap Memory Usage
				// We print out memory size first and then Xmx, since Xmx is more important,
				// because that is what we really have at our disposal, considering it may be
				// set manually.
				long xmxValue = getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());

				MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
				long memorySize = memoryBean.getHeapMemoryUsage().getMax();

				if (memorySize != -1) {
					MAX_MEMORY_SIZE = memorySize;
					SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
					// Rounded up to whole GB on a decimal scale, e.g. 2,147,483,648 bytes prints
					// as 3 GB.
					SortMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", (int) Math.ceil(memorySize / 1_000_000_000.0)));
				}

				// -Xmx overrides the heap maximum only when it is smaller; when the JVM reports no
				// maximum (-1) this test never passes, so the 4,000,000,000 default stays.
				if (xmxValue != -1 && xmxValue < memorySize) {
					MAX_MEMORY_SIZE = xmxValue;
					SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
				}

				SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", (int) Math.ceil(MAX_MEMORY_SIZE / 1_000_000_000.0)));

				//Set up the print output
		    	Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out); 
		    	Utils.welcome("HSORT");
		    	
		    	HashMap<String, String> dds = Utils.getDDNames();
		    	if (dds == null) {
					Utils.log(false, "HCI259E", new Object[]{"Error: Cannot get DD names!"});
					utilRC = 16;
					exit(utilRC);
				}
		    	
		    	//Get SYSIN
		        List<String> sysinDataList = null;
		        List<String> fullSystemIn = new ArrayList<String>();
		        try {
		        	fullSystemIn = SortUtils.getFullSystemIn();
		        	sysinDataList = SortUtils.getSysinData(fullSystemIn);

		        	sysinDataList = filterUnsupportedSortOptions(sysinDataList);
		        } catch (IOException e) {
		        	Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
					utilRC = 16;
					exit(utilRC);
		        }
		        
		        if (sysinDataList == null) {
		        	Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
					utilRC = 16;
					exit(utilRC);
		        }
		        
		        // A copy is kept before the symbol and JOINKEYS rewrites below change
		        // sysinDataList.
		        initialSysinDataList = new ArrayList<String>(sysinDataList);
		        
			    //remove the files from the dds that are neither a sort in nor a sort out nor a symnout nor a symnames nor a file1 or file2
		        List<String> ddNames = new ArrayList<>(dds.keySet());
		        for (String ddNamesKey : ddNames) {
		        	//make sure to not remove the symnout from dds as later you need it in an output file
		        	if (!ddNamesKey.toUpperCase().startsWith("SORTIN") && !ddNamesKey.toUpperCase().startsWith("SORTOUT") && !ddNamesKey.toUpperCase().startsWith("SORTOF") && !ddNamesKey.toUpperCase().startsWith("SORTXSUM") && !ddNamesKey.toUpperCase().startsWith("SYMNOUT") && !ddNamesKey.toUpperCase().startsWith("SYMNAMES")
		        		&& !ddNamesKey.toUpperCase().startsWith("FILE1") && !ddNamesKey.toUpperCase().startsWith("FILE2") && !(ddNamesKey.toUpperCase().startsWith("SORTJNF1") || ddNamesKey.toUpperCase().startsWith("SORTJNF2")) && !ddNamesKey.toUpperCase().startsWith("SORTDBIN")) {
		        		//if the JOINKEYS file is replaced with file1 or file2 in the sysin, the file in the dds is renamed to the same label
		        		if (sysinDataList.stream().anyMatch(entry -> entry.toUpperCase().contains("JOINKEYS") && entry.toUpperCase().contains(ddNamesKey.toUpperCase()))) {
		        			for (int i = 0; i < sysinDataList.size(); i++) {
		        				if (sysinDataList.get(i).contains("F1=" + ddNamesKey.toUpperCase())) {
		        					// The DD is renamed both in SYSIN and in dds so the two stay
		        					// in step under the FILE1 label.
		        					sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE1"));
		        					dds.put("file1", dds.remove(ddNamesKey));
		        				}
		        				else if (sysinDataList.get(i).contains("F2=" + ddNamesKey.toUpperCase())) {
		        					sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE2"));
		        					dds.put("file2", dds.remove(ddNamesKey));
		        				}
		        			}
		        		}
		        		else if (!sysinDataList.stream().anyMatch(entry -> entry.toUpperCase().contains("FNAMES=" + ddNamesKey))) {
		        				//if find FNAMES in the sysin keep the file as it is the current fnames that it wil read from
		        				dds.remove(ddNamesKey);
		        		}
		        	}
		        }

		        //Get the SORTIN DSN paths from dds
				List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
				//if the paths is empty try to check the sortdbins if not found yet sortjnfs:
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTDBIN);
				}
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTJNF);
				}
				if (inputDSNPaths.isEmpty()) {
					inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.FILE);
				}
				// No input with a SORTIN initdcb property set means the record length or format is
				// unknown, so the run stops with code 16.
				if (inputDSNPaths.isEmpty() && System.getProperty(DSNLabelPrefix.SORTIN.getPrefix() + ".initdcb") != null) {
					Utils.log(true, "HCI001E", new Object[]{"Error: HSORT cannot proceed without knowing the record length or record format of " + DSNLabelPrefix.SORTIN.name() + ". Exiting with RC 16"});
					utilRC = 16;
					exit(utilRC);
				}
				
				//Get and apply SYMNAMES
				List<String> symNamesDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNAMES);
				SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNOUT);
				List<String> symbolTable = SortUtils.getSymbolTable(symNamesDSNPaths);
		        
				//applying in a map
				Map<String, String> symNames = SortUtils.getSymNames(symbolTable);
				if (symNames == null) {
					utilRC = 16;
					exit(utilRC);
				}
				if (!symNames.isEmpty()) {
					SortUtils.logSymNames(sysinDataList);
					// Both the full SYSIN and the filtered statements are rewritten so later steps
					// see the same symbol values.
					fullSystemIn = applySymNames(symNames, fullSystemIn);
					sysinDataList = applySymNames(symNames, sysinDataList);
				}
				
				//check for jcl errors
				boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
				if (!noJCLErrors){
					utilRC = 16;
					exit(utilRC);	
				}	
				
				//warn when XSUM is used without an output file
				if (!SortUtils.isXSumOutputDDSPresent(sysinDataList, dds)) {
					SortMessagingService.printToSystemErr("XSUM with no output file specified, XSUM ignored");
				}
				
				// get the inputECLDCB
		        DCB inDCB = null;
				if (!inputDSNPaths.isEmpty()) {
					//this is for infile dcb filereading
			        inDCB = SortUtils.getInDCB();
			        //this is for in and out dcb table reading
			        inDCBList = SortUtils.getInOutDCBs(inputDSNPaths);
			        // A null input DCB falls back to the first DCB of the input datasets.
			        if (inDCB == null) inDCB = inDCBList.get(0); 
			        //Check if any dcb is PDS:
					for (DCB dcb : SortUtils.getInOutDCBs(inputDSNPaths)) {
						// The assignment keeps the result; the loop stops at the first PDS, so
						// isPDS is true if any input is one.
						if (isPDS = SortUtils.isPDS(dcb.getDatasetName()))
							break;
					}
				}
				
				if (inDCB instanceof DCBDB) {
					SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
				} else {
					SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
				}
				
				// choose the charset from the input DCB
				Charset charset = getCharsetFromDCB(inDCB);
				
				
				//check whether the input is a VSAM dataset
				boolean isInputVSAM = checkIfInputIsVSAM(dds);
				
				//if the input is vsam dataset
				if (isInputVSAM) {
					utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
				}//if the input is not a vsam dataset
				else {
					//Call the hsort constructor.
					HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);
					//Now actually do the dcb and file setups.
					utilRC = hsort
							.setUpParametersForSort(fullSystemIn, null)
							.parseSysIn()
							.performSort(inDCB)
							.printStatistics()
							.printSymnout(symbolTable)
							.writeToVSAMOnCondition()
							.writeRecordLengthToDCB();					
				}		
				
				SortMessagingService.printRC(utilRC);
				//INFO message that rc is the same
				Utils.log(false, "HCI257I", new Object[]{ "HSORT", utilRC });
														
				Utils.goodBye("HSORT", utilRC);
				exit(utilRC);
				return;
	    	}
		}
		catch (Exception e) {
			// Any failure cleans up and writes the abend file with code -2 before rethrowing.
			cleanup(-2);
			writeToAbendFile(-2);
			throw new Exception(e);
		}	
	}
	
	
	// Replace the symbol names in the SYSIN lines with their SYMNAMES values
	public static List<String> applySymNames(Map<String, String> symNames, List<String> sysIn) {
		List<String> symNamesAppliedList = new ArrayList<String>();
		try {
			//join lines that end with a comma with the next line when either contains a symName
			for (int i = 0; i < sysIn.size(); i++) {
				String fullIn = sysIn.get(i);
				String fullInTrimmed = fullIn.trim();
				while (fullInTrimmed.endsWith(",")) {
					String fullInTrimmedFinal = fullInTrimmed;
					int nextIndex = i+1;
					if (nextIndex < sysIn.size()) {
						// A continuation line is pulled in only when this line or the next one
						// contains a symbol name, so a symbol split across lines is still found;
						// lines without symbols stay as written.
						boolean keyFound = symNames.keySet().stream().anyMatch(k -> fullInTrimmedFinal.contains(k) || sysIn.get(nextIndex).trim().contains(k));
						// Lines are joined only while the combined trimmed text fits in 72
						// columns, the SYSIN statement width; longer joins are left split so the
						// statement keeps its original shape.
						boolean isValidLength = fullInTrimmedFinal.length() + sysIn.get(nextIndex).trim().length() <= 72;
						if (keyFound && isValidLength) {
							i += 1;
							String nextSysIn = sysIn.get(i).trim();
							// Trailing blanks are stripped before appending so the joined line
							// reads as one statement, e.g. "SORT FIELDS=(A, " plus "B,CH,A)" gives
							// "SORT FIELDS=(A,B,CH,A)".
							fullIn = fullIn.stripTrailing() + nextSysIn;
							//keep also the trimmed record to track if new fieldnames are added on the next line
							fullInTrimmed += nextSysIn;
						} 
						else {
							break;
						}
					}
					else {
						break;
					}
				}
				symNamesAppliedList.add(fullIn);
			}
			
			
			//replace the symbol names in the joined lines
			for (int i = 0; i < symNamesAppliedList.size(); i++) {
				String fullIn = symNamesAppliedList.get(i);
				String fullInTrimmed = fullIn.trim();
				for (String symName : symNames.keySet()) {
					// Empty keys and keys starting with "*" are never substituted.
					if (!symName.trim().isEmpty() && !symName.startsWith("*") && fullIn.contains(symName)) {
						// Word boundaries stop a symbol from matching inside a longer name; the
						// symbol text is used as a regex as it stands, so regex metacharacters in
						// it change the match.
						String symNamePattern =  "\\b" + symName + "\\b";
						String symNameValue = symNames.get(symName);
						if (fullInTrimmed.startsWith("INREC") || fullInTrimmed.startsWith("OUTREC") || fullInTrimmed.startsWith("JOINKEYS") || fullInTrimmed.startsWith("REFORMAT")) {
							// In these statements only the first two comma parts of the value are
							// kept, e.g. a value "1,10,CH" becomes "1,10".
							if (symNameValue.split(",").length >= 2)
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
							else
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
						}
						else if (fullInTrimmed.startsWith("MERGE") || fullInTrimmed.startsWith("SORT") || fullInTrimmed.startsWith("SUM") || fullInTrimmed.startsWith("INCLUDE") || fullInTrimmed.startsWith("OMIT")) {
							// With FORMAT= the value must hold at least two comma parts; fewer
							// throws, which the catch below turns into exit code 16.
							if (fullIn.contains("FORMAT")) {
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
							}
							else {
								fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
							}
						}
						else {
							fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
						}
						symNamesAppliedList.set(i, fullIn);
					}
				}
			}
		}	
		catch (Exception exc) {
			// Any failure while applying symbols ends the run with code 16 instead of continuing
			// with partly substituted SYSIN.
			SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
			HSORT.exit(16);
		}
		
		return symNamesAppliedList;
	}

	private static long getXmxFromArguments(List<String> args) {
		// Look for the first occurrence of -Xmx and return it as a long.
		// If not found, return -1.
		long xmx = -1;

		for (String arg : args) {
			String currArg = arg.toLowerCase().trim();
			if (!currArg.startsWith("-xmx"))
				continue;

			// All non-digits are dropped, so "-Xmx512m" gives 512, then the suffix scales it: 512
			// * 1024 * 1024 = 536,870,912 bytes.
			String numStr = currArg.replaceAll("[^0-9]", "");
			xmx = Long.parseLong(numStr);

			if (currArg.endsWith("k"))
				xmx *= 1024;
			else if (currArg.endsWith("m"))
				xmx *= 1024 * 1024;
			else if (currArg.endsWith("g"))
				xmx *= 1024 * 1024 * 1024;
			// Only the first -Xmx argument is used.
			break;
		}
		return xmx;
	}
	
	/**
	 * Order: DCB charset, else dcb.DEFAULT-charset when there is no DCB, else ISO-8859-1; an
	 * invalid name also falls back to ISO-8859-1.
	 */
	private static Charset getCharsetFromDCB(DCB dcb) {
		if (dcb == null) {
			SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");
			String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");

			if (propertyCharset == null || propertyCharset.isEmpty() ) {
				SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. Going to use a default charset.");
				return StandardCharsets.ISO_8859_1;
			}
			else {
				return getCharsetFromString(propertyCharset);
			}
		}
		String charset = dcb.getCharset();
		if (charset == null || charset.isEmpty()) {
			SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");
			return StandardCharsets.ISO_8859_1;
		}
		
		return getCharsetFromString(charset);
	}
	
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
	
	// Returns true when any SORTIN DCB has VSAM organization
	private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
		//Get the SORTIN DSN paths from dds
		List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
		List<DCB> inDCBs = new ArrayList<DCB>();
		if (inputDSNPaths.isEmpty()) {
			return false;
		}
		else {
			//Get the sortin DCBs
			inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);
			//check whether any input dcb is VSAM
			for (DCB dcb : inDCBs) {
				// One VSAM input is enough to send the whole job to the VSAM sort path.
				if (dcb.isOrganization(DCB.Organization.VS)) {
					return true;
				}
			}
			
			return false;
		}
	}

	private static String getDatabaseNameFromSortin() {
		String filepath = Utils.getDSNPathStartingWith("sortin");
		// Dots in the file name become underscores, e.g. "MY.DATA" gives "my_data".
		return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
	}
	
	private void populateCollationKeys(boolean collationKeysUsed, List<File> inputFiles) throws IOException {
		if(collationKeysUsed) {
			collationKeys = SortUtils.getCollationKeysForEachSortField(inputFiles, recordLength, sortFields, charset, loggingOn, recordsRead);
		}
		else {
			// Without collation one empty entry per sort field is kept so indices still match
			// sortFields.
			collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
		}
	}
	
	private void transformInput(DCB inputDCB) {
		//get protocol from input dcb
		DCB.Protocol protocol = null;
		if (inputDCB != null) {
			if (inputDCB.hasProtocol(DCB.Protocol.SYNC)) {
				protocol = DCB.Protocol.SYNC;
			}else if (inputDCB.hasProtocol(DCB.Protocol.IBMV)) {
				protocol = DCB.Protocol.IBMV;
			}else if (inputDCB.hasProtocol(DCB.Protocol.IBMVB)) {
				protocol = DCB.Protocol.IBMVB;
			}
		}
		
		// Inputs with no SYNC, IBMV or IBMVB protocol are treated as line sequential; the first
		// protocol found in that order wins.
		if (protocol == null) {
			inputFiles = inputFiles.stream().map(file -> transformLineSequentialFileToFixedSize(file)).collect(Collectors.toList());
		}
		else {
			DCB.Protocol finalProtocol = protocol;
			inputFiles = inputFiles.stream().map(file -> transformRecordDescriptorWordToFixedSize(file, finalProtocol)).collect(Collectors.toList());
		}
	}
	
	private void transformOutput(File tempOutputFile, int outIdx, DCB inDCB) throws IOException {
		// A missing or null output DCB skips the protocol branches and falls to the FTOV or
		// line-sequential handling.
		if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.SYNC)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.SYNC, true);
		}
		else if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMV)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMV, true);
		}
		else if (outIdx < HSORT.outDCBs.size() && HSORT.outDCBs.get(outIdx) != null && HSORT.outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMVB)) {
			transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMVB, true);
		}
		else {
			File outputFile = getActualOutputFile(tempOutputFile);
			if (outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
				// The conversion reads records of recordLength bytes, so it is switched to the
				// output length first; after this call both fields hold the widened length.
				recordLength = outputRecordLength;
				transformFixedSizeFileToRecordDescriptorWordFormat(tempOutputFile, DCB.Protocol.IBMV, false);
				// The RDW conversion ran with the unprefixed length; adding 4 afterwards makes the
				// recorded LRECL include the 4-byte record descriptor word, e.g. an 80-byte record
				// becomes LRECL 84 in the output DCB.
				recordLength = outputRecordLength += 4;
				if (outIdx < HSORT.outDCBs.size()) {
					HSORT.outDCBs.get(outIdx).setRecordFormat(DCB.RecordFormat.V);
					HSORT.outDCBs.get(outIdx).setOrientation(DCB.Orientation.NONINDEXED);
					HSORT.outDCBs.get(outIdx).setLrecl(outputRecordLength);
					// Signals the later writeRecordLengthToDCB step that this output's DCB length
					// was changed here.
					updateOutputRecordLength = true;
				}
			}
			else {
				transformFixedSizeFileToLineSequential(tempOutputFile, inDCB);
			}
		}
	}
	
	private void appendNewOutputToOriginalContent(File targetFile, File outputFile) throws IOException {
		File originalOutputFile = copiedOriginalOutputFilesMap.get(outputFile.getPath());
		// Outputs with no saved original are left as they are.
		if (originalOutputFile == null)
			return;

		File tempFile = new File(originalOutputFile.getAbsolutePath() + ".temp");
		tempFile.deleteOnExit();

		boolean isLineSequential = false;
		int outIdx = HSORT.outputFiles.indexOf(outputFile);
		if (outDCBs != null && outIdx >= 0 && outIdx < outDCBs.size()) {
			DCB outDCB = outDCBs.get(outIdx);
			if (outDCB != null) {
				isLineSequential = outDCB.getOrientation() == DCB.Orientation.LINESEQUENTIAL;
			}
		}

		// Original content is written first, then the new output appended, then the combined file
		// copied back over the target.
		SortUtils.writeToVariableRecordLengthFile(originalOutputFile, tempFile, false, isLineSequential);
		SortUtils.writeToVariableRecordLengthFile(targetFile, tempFile, true, isLineSequential);
		SortUtils.writeToVariableRecordLengthFile(tempFile, targetFile, false, isLineSequential);
	}

}
