package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortMessagingService;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.expressions.SumExpression;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.utils.Options;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class HSORT
{
    public static enum SignFlag { EBCDIC_SIGN_FLAG, ASCII_SIGN_FLAG; }
	public static Integer jobId;
	private int recordLength;
	private boolean useInRecLength = false; //set when INREC changed the record length
	private int outputRecordLength;
	private Charset charset;
	private long recordsRead;
	private long recordsOutput = 0L;
	private boolean hasOutFil = false;
	private boolean isCommonInclude; //use to know if include or omit must be used
	private boolean loggingOn;
	private boolean isInputWithVariableLength;
	private Map<String, String> dds;
	private List<File> inputFiles;
	private static List<File> outputFiles;
	private static Map<File, File> tempOutputFiles = new HashMap<>();
    
    private List<SortField> sortFields;
	private List<FieldComparator> comparators;
	
	//Inrec fields for all input
	private List<String> commonParsedInRecFields;
	private List<String> commonParsedInRecOverlay;
	private List<String> commonParsedInRecParse;
	private List<String> commonParsedInRecFindRep;
	
	//common include conditions for all inputs
	private List<IncludeCondition> commonIncludeConditions;
	
	//Store OUTFIL parsed into arrays
	private List<List<String>> dividedByOutFilSysIn;
	
	private static Options options;
	
	private File initialOutputFile = null;

    /**
     * Sums the records that are equal on the sort fields into one record.
     * With XSUM the records dropped by the summing are written to the xsum file.
     */
	public List<byte[]> getSummedRecords(File outputFile, File xsumOutputFile, int recordLength, List<String> parsedSumFields, 
			                             List<SortField> sortFieldSpecs, SignFlag signFlag) throws IOException 
    {
        // Lines 90-106 reduce parsedSumFields to the field list only. A single entry means no
        // summing. A trailing "XSUM" is dropped and turns on writing of the dropped duplicates. A
        // lone "FIELDS=NONE" is dropped and keeps one record per key without summing.
        SortMessagingService.printToSystemOut("Perform SUM");
        List<byte[]> summedResult = new ArrayList<>();
        boolean firstBatchWritten = false;
        // Summed records are flushed to the output file every 10000 groups so that memory stays
        // bounded on large inputs.
        int batchSize = 10000;
        
        boolean isSumFieldNone = false;

        boolean isSumXsum = false;
        if (parsedSumFields == null || parsedSumFields.size() == 1)
        {
            isSumFieldNone = true;
        }

        String lastField = parsedSumFields.get(parsedSumFields.size() -1);
        if (parsedSumFields.size() > 1 && lastField.equals("XSUM"))
        {
            isSumXsum = true;
            parsedSumFields = parsedSumFields.subList(0,parsedSumFields.size() -1);
        }

        lastField = parsedSumFields.get(parsedSumFields.size() -1);
        if ((parsedSumFields.size() == 1) && lastField.equals("FIELDS=NONE"))
        {
        	isSumFieldNone = true;
            parsedSumFields = parsedSumFields.subList(0,parsedSumFields.size() -1);
        }

        List<SumExpression> sumExpressions = SortUtils.getSumExpressions(parsedSumFields);

        // read from a copy, the output file is rewritten with the summed records
        Path tempPath = Paths.get(HSORT.getSorterTempDir());
    	// The output is read from this copy because the same output file is rewritten with the
    	// summed records while they are read.
    	File tempOutputFile = Files.createTempFile(tempPath,"SORT.SUM.", "").toFile();
        Files.copy(outputFile.toPath(), tempOutputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        
        OutputStream xsumStream = null;
        
        try(InputStream inputStream = new FileInputStream(tempOutputFile))
        {
        	xsumStream = ((xsumOutputFile != null) ? new FileOutputStream(xsumOutputFile) : null);
        	

            byte[] currentRecord = new byte[recordLength];

            int read = inputStream.read(currentRecord);

            // With an empty input the method returns before any write, so the output file is left
            // as it was.
            if (read == -1)
            {
                return summedResult;
            }
            
            // This is a copy, not a reference, because currentRecord is reused as the read buffer
            // for every following record.
            byte[] firstRecord    = Arrays.copyOf(currentRecord, recordLength);
            BigDecimal[] currentSumByFields = null;
            // With a trailing FORMAT entry each field takes two entries, otherwise three. For
            // example, 6 entries give 3 sums with FORMAT last and 2 sums without it.
            if ((parsedSumFields == null) || (parsedSumFields.size() == 0))
            {
            	currentSumByFields = new BigDecimal[0];
            }
            else if (parsedSumFields.get(parsedSumFields.size() - 1).startsWith("FORMAT")) 
            {
				currentSumByFields = new BigDecimal[parsedSumFields.size() / 2];
			} 
            else
            {
				currentSumByFields = new BigDecimal[parsedSumFields.size() / 3];
			}
            
            // This stays true until the first duplicate of the current key has been added. The
            // first record's own values are then loaded into the sums only once per group.
            boolean doInitialSum = true;

            while (inputStream.read(currentRecord) != -1)
            {
            	// Records are expected to arrive sorted on the sort fields, so equal keys are
            	// adjacent and a key change closes the group.
            	boolean breakDetected = !SortUtils.areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs);
                if (!breakDetected)
                {
                	if (!isSumFieldNone)
                	{
                		if(doInitialSum) { SortUtils.setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag); }
                		// A true result closes the group even though the keys are equal, and the
                		// current record then starts a new group.
                		breakDetected = SortUtils.addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions, signFlag);
                	}
                	
                	// Under XSUM every record merged into the group is written to the xsum file
                	// instead of the output.
                	if(isSumXsum && xsumStream != null) { xsumStream.write(currentRecord); }

                    doInitialSum = false;
                }

                //on a break, update the first record with the sums and keep it
                if (breakDetected)
                {
                	// A group with no duplicates is kept unchanged, because its sums were never
                	// loaded.
                	if (!doInitialSum) SortUtils.updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    summedResult.add(firstRecord);
                    // The first full batch replaces the output file's contents and later batches
                    // are appended, so the old contents never mix with summed records.
                    if (summedResult.size() % batchSize == 0) {
                        if (firstBatchWritten) {
                            appendToOutputFile(summedResult, outputFile);
                        } else {
                            copyToOutputFile(summedResult, outputFile);
                            firstBatchWritten = true;
                        }
                        summedResult.clear(); // Clear the list for the next batch
                    }

                    // Reset First record and sum fields breaks for next round.
                    firstRecord = Arrays.copyOf(currentRecord, recordLength);
                    doInitialSum = true;
                }
            }

            // Add the record of the last group
            if (!doInitialSum) SortUtils.updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
            // The last group is never closed inside the loop, because no following record triggers
            // a break.
            summedResult.add(firstRecord);
            if (summedResult.size() % batchSize == 0) {
                if (firstBatchWritten) {
                    appendToOutputFile(summedResult, outputFile);
                } else {
                    copyToOutputFile(summedResult, outputFile);
                    firstBatchWritten = true;
                }
                summedResult.clear(); // Clear the list for the next batch
            }


        } catch (IOException e)
        {
            SortMessagingService.printToSystemErr("IO Exception XSUM file : " + e.getMessage());
            // A read or write failure ends the job with return code 16.
            exit(16);
        }
        finally 
        {
            if (xsumStream != null) {
                xsumStream.flush();
                xsumStream.close();
            }
        }

        // Write any remaining summed results
        if (firstBatchWritten) {
            appendToOutputFile(summedResult, outputFile);
        } else {
            copyToOutputFile(summedResult, outputFile);
            firstBatchWritten = true;
        }

        return summedResult;
    }

    /**
     * Pads or truncates each line of a line sequential output file to the LRECL of the output's DCB.
     * 
     * @param outIdx index of the output
     * @param outputFile the line sequential output file
     * @param oldRecordLength record length before the adjustment
     * @throws IOException
     */
	private void adjustOutputLSFileToDCB(int outIdx, File outputFile, int oldRecordLength) throws IOException 
	{
		int outLrecl = getOutLrecl(outIdx);

		// An LRECL of 0 means the DCB gives no length, so the file is left untouched.
		if (oldRecordLength != outLrecl && outLrecl!=0) 
		{
			SortMessagingService.printToSystemOut("Perform Output DCB sizing for Line Sequential File");
			DecimalFormat formatter = new DecimalFormat("#,###");

			long bytesStreamed = 0;

			File tempOutputFile = new File(getTempDir() + File.separator + "JOB" + jobId.toString() + "ToDCBfile");

			
			try (BufferedReader reader = new BufferedReader(new FileReader(outputFile));
					OutputStream tempOutputStream = new FileOutputStream(tempOutputFile, false))
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					byte[] currentRecord = line.getBytes();
					// Each line becomes exactly outLrecl bytes. Shorter lines are padded by
					// fillArrayWithSpacesOrNull and longer lines are cut. For example, a 90-byte
					// line with LRECL 80 keeps its first 80 bytes.
					byte[] adjustedRecord = new byte[outLrecl];
					SortUtils.fillArrayWithSpacesOrNull(adjustedRecord);

					int copyLength = Math.min(outLrecl, currentRecord.length);
					System.arraycopy(currentRecord, 0, adjustedRecord, 0, copyLength);

					tempOutputStream.write(adjustedRecord);

					// line sequential output needs a line separator after each record
					tempOutputStream.write(System.lineSeparator().getBytes());

					bytesStreamed += adjustedRecord.length + System.lineSeparator().length();

					tempOutputStream.flush();
				}
			} catch (Exception e) 
			{
				SortMessagingService.printToSystemOut("Unable to adjust DCB sizing. Failure is  " + e.getMessage());
			} finally 
			{
				// the output now has the record length of the DCB
				recordLength = outLrecl;
				recordsOutput = (bytesStreamed / outLrecl);
			}

			try 
			{
				// The rewritten records replace the original file only after the temp file is
				// fully written.
				outputFile.delete();
				FileUtils.copyFile(tempOutputFile, outputFile);
				tempOutputFile.delete();
			} catch (Exception e) 
			{
				SortMessagingService.printToSystemErr("Exception Error creating file " + outputFile.getName() + "\n" + e.getMessage());
			}
			
			SortMessagingService.printToSystemOut("Total of " + formatter.format(recordsOutput) + " records streamed");
			SortMessagingService.printOutrecLength(outLrecl);
		}
	}
	
	private boolean isJCSJobWithValidPSOrganization(String jobType, List<DCB> dcbs, int index) {
		return "JCS".equals(jobType) && dcbs != null && index < dcbs.size()
				&& dcbs.get(index) != null && DCB.Organization.PS == dcbs.get(index).getOrganization();
	}
	
	
	/**
	 * inRecLength is a one-element array that getInputFilesAfterInrec and
	 * copyToOutputWithOperations update with the record length they produce. The steps run in a
	 * fixed order: DB input, JOINKEYS, SKIPREC, INCLUDE/OMIT, then NREC, STOPAFT and INREC. Each
	 * step works on the files the previous step produced.
	 */
	private void applyInputStatements(int[] inRecLength, DCB inDCB) throws IOException 
	{
		// Add the records read from the database
		List<File> inputFilesWithDBData = getInputFromDB(inputFiles, inRecLength);

		// Process JOINKEYS if they are specified
		List<File> inputFilesAfterJoinkeys = applyJoin(inputFilesWithDBData, inRecLength);

		// process SKIPREC if necessary
		List<File> inputFilesAfterSkiprec = SortUtils.getInputFilesAfterSkiprec(inputFilesAfterJoinkeys, recordLength, options.getSkiprec(), charset, loggingOn);
		
		// Apply the common INCLUDE/OMIT conditions
		List<File> inputFilesAfterIncludeOmit = SortUtils.getInputFilesAfterIncludeOmit(inputFilesAfterSkiprec, recordLength, commonIncludeConditions, isCommonInclude, charset, loggingOn);

		// NREC only applies when sorting. In copy mode it is skipped.
		if (!sortFields.isEmpty()) {

			// process NREC if necessary
			List<File> inputFilesAfterNrecs = SortUtils.getInputFilesAfterNrecs(inputFilesAfterIncludeOmit, recordLength, options.getNrecs(), charset, loggingOn);

			// process STOPAFT if necessary
			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterNrecs, recordLength, options.getStopaft(), charset, loggingOn);
            
            // apply INREC
			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn, isInputWithVariableLength);
		
	        //take the record length after INREC
	        if (recordLength != inRecLength[0]) useInRecLength = true;
	        // Every later step works with the length after INREC, not the input length.
	        recordLength = inRecLength[0];
	        
	        // Determine if collation keys should be used
	        long memoryNeeded = (long) (getFilesSummedSize(inputFilesAfterInrec) * (inputFiles.size() + 0.5));
	        // The estimate scales the data size by the input count plus one half. For example, 100
	        // MB over 2 inputs gives 250 MB, and this figure decides whether collation keys are
	        // built.
	        boolean collationKeysUsed = SortUtils.areCollationKeysUsed(memoryNeeded, recordsRead);

	        //populate the collation Key Data in memory when needed
	        populateCollationKeys(collationKeysUsed, inputFilesAfterInrec);

			// comparators for the sort fields
			comparators = SortUtils.getSortFieldComparators(sortFields, charset, collationKeysUsed);
			
			// dup specification on sort fields
			List<File> inputFilesAfterDupKeys = applyDupKeys(inputFilesAfterInrec, collationKeysUsed);
			
			List<String> outFilFilesList = new ArrayList<>();
			// Only SORTOUT and the SORTOF ddnames named by OUTFIL statements receive sorted data.
			// Other outputs are skipped in the loop below.
			if (dds.containsKey("sortout")) {
				outFilFilesList.add(dds.get("sortout"));
			}
			
			if (hasOutFil) {
				for(List<String> outfiles : dividedByOutFilSysIn) {
					String filesForSysin = outfiles.get(0).toLowerCase();
					// An OUTFIL file list such as "01,02" maps to the ddnames sortof01 and
					// sortof02.
					if (filesForSysin.indexOf(",") != -1) {
						String[] splits = filesForSysin.split(",");
						for (String split : splits) {
							String sortoffile = dds.get("sortof" + split);
							if (sortoffile != null) outFilFilesList.add(sortoffile);
						}
					} else {
						String sortoffile = dds.get("sortof" + filesForSysin.trim());
						if (sortoffile != null) outFilFilesList.add(sortoffile);
					}
				}
			}
			
			for (File out : outputFiles) {
				
				if (!outFilFilesList.contains(out.getPath())) {
					continue;
				}
				
				File outputFile = getCreatedOutputFile(out);
				File tempOutputFile = tempOutputFiles.get(out);

				//deal with NUL
    			if (outputFile.getPath().equalsIgnoreCase("NUL") ||
    				outputFile.getPath().equalsIgnoreCase("/dev/null")) {
    				continue;
    			}

        		SortMessagingService.printToSystemOut("Perform actual sort");

        		if (EBPConfig.getEBCDICCodepage() == Codepage.ASCII) {
					SortMessagingService.printToSystemOut("SORT ORDER ASCII");
        		}
        		
        		// sort once, later outputs get a copy of the first sorted output
        		if (initialOutputFile == null) {
        			invokeBigSorter(inputFilesAfterDupKeys, tempOutputFile);
        			initialOutputFile = tempOutputFile;
        		} else {
            		FileUtils.copyFile(initialOutputFile, tempOutputFile);
        		}
				
	            // The record count is derived from the file size, for example 8000 bytes / 80 =
	            // 100 records.
	            SortMessagingService.logWrittingRecordsToFile((tempOutputFile.length() / recordLength), tempOutputFile.getName(), true);
			}

		} else { //No sort fields: copy the inputs to the outputs

			// process STOPAFT if necessary
			List<File> inputFilesAfterStopaft = SortUtils.getInputFilesAfterStopaft(inputFilesAfterIncludeOmit, recordLength, options.getStopaft(), charset, loggingOn);

			// apply INREC
			List<File> inputFilesAfterInrec = SortUtils.getInputFilesAfterInrec(jobId, getTempDir(), inputFilesAfterStopaft, inRecLength,
					commonParsedInRecFields, commonParsedInRecParse, commonParsedInRecOverlay, commonParsedInRecFindRep, charset, loggingOn, isInputWithVariableLength);

            // The output record length is only replaced when INREC changed the length.
            if (recordLength != inRecLength[0]) {
                outputRecordLength = inRecLength[0];
            }

            recordLength = inRecLength[0];
            
            for (File out : outputFiles) 
    		{			
				File outputFile = getCreatedOutputFile(out);
				File tempOutputFile = tempOutputFiles.get(out);

				//deal with NUL
    			if (outputFile.getPath().equalsIgnoreCase("NUL") ||
    				outputFile.getPath().equalsIgnoreCase("/dev/null")) {
    				continue;
    			}

    			// SYNC protocol input is copied in RDW format. Otherwise fixed-length records are
    			// copied, with the output length taken from inRecLength afterwards.
    			if (inDCB != null && inDCB.hasProtocol(DCB.Protocol.SYNC)) {
					copyToOutputInRDWFormatWithOperations(inputFilesAfterInrec, tempOutputFile);
				} else {
					copyToOutputWithOperations(inputFilesAfterInrec, tempOutputFile, recordLength, 
							outputRecordLength, inRecLength, isCommonInclude, null, false);
					
					//take the resulting record length of the output
					recordLength = inRecLength[0];
				}
			}
		}
	}
}
