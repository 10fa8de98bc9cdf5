/*
 * Supports a sort utility run. It keeps read and write counters and logs them as statistics, and
 * strips control-statement options that it drops from sort input lines. It also maps
 * protocol-prefixed output paths to local files, reads tuning values from EBPConfig with defaults,
 * and opens a JDBC connection from utility properties, giving back a return code. Static state is
 * shared across instances: jobId names the per-JVM temporary directories, which are created lazily
 * and cached. The sorter directory is created inside the main temp directory, and exit runs
 * cleanup on both before the JVM stops.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HSORT {

    /**
     * Used in the temporary directory name prefixes; when null, "00000" is used in its place.
     */
    public static Integer jobId;

    /**
     * Reported through getUtilRC.
     */
    private int utilRC = 0;

    /**
     * Printed by logStatistics only when the matching variable-length flag is false.
     */
    private int initialRecordLength;
    private int outputRecordLength;

    /**
     * Counters reported by logStatistics and the public getters.
     */
    private long recordsRead;
    private long recordsOutput;
    private long recordsSkipped;

    private long totalReadBytes;
    private long totalWrittenBytes;

    /**
     * When true, logStatistics leaves out the record length line for that side.
     */
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;

    // input and output files
    private List<java.io.File> inputFiles;
    private List<java.io.File> outputFiles;
    private List<Boolean> writeToVSAM;
    /**
     * Static and shared by all instances; with more than one entry, logStatistics works out the
     * read count from input file sizes instead of using recordsRead.
     */
    private static List<DCB> inDCBList;
    /**
     * A size above one makes logStatistics report each output file separately instead of the
     * combined totals.
     */
    private List<List<String>> dividedByOutFilSysIn;
    
    /**
     * Cached absolute paths, filled once by the synchronized getters and reused for the rest of
     * the JVM's life.
     */
    private static String sorterTempDirPath = null; 
    private static String tempDirPath = null; 
    public static enum SignFlag {EBCDIC_SIGN_FLAG, ASCII_SIGN_FLAG};
    /**
     * Global setting shared by all instances, ASCII until one of the setters changes it.
     */
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;
 
    public void logStatistics() {
        Utils.log(true, "HCI001I", new Object[]{"\n\t\tHSORT statistics: \n"});

        // For multiple inputs, each input file whose name matches a DCB dataset name
        // (case-insensitive) and whose DCB has a positive lrecl adds the rounded-up quotient of
        // file size over lrecl.
        if (inDCBList != null && inDCBList.size() > 1) {
            try {
                long totalRecordCount = 0;
                for (DCB inDCB : inDCBList) {
                    if (inDCB != null && inDCB.getLrecl() != null && inDCB.getLrecl() > 0) { 
                        for(File inputFile : inputFiles) {
                            File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));  
                            if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                                long inputLength = getFileSize(inputFile);
                                // Example: a 1000-byte file with lrecl 80 gives 1000/80 = 12.5,
                                // rounded up to 13 records, so a short last record still counts.
                                totalRecordCount += (long) Math.ceil((double)inputLength/inDCB.getLrecl());
                            } 
                        }
                    }
                }
                // No match or no positive lrecl leaves the sum at zero, so the counter value is
                // reported instead; any exception in the loop also falls back to it.
                if (totalRecordCount <= 0) {
                    totalRecordCount = recordsRead;                    
                }
                Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + 
                        SortUtils.formatNumber(totalRecordCount) +
                        "\t\tData read (bytes):\t" +
                        SortUtils.formatNumber(totalReadBytes)});                
            } catch (Exception exc) {
                Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + 
                        SortUtils.formatNumber(recordsRead) +
                        "\t\tData read (bytes):\t" +
                        SortUtils.formatNumber(totalReadBytes)});
            }
        } else {

            Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + 
                    SortUtils.formatNumber(recordsRead) +
                    "\t\tData read (bytes):\t" +
                    SortUtils.formatNumber(totalReadBytes)});
        }
        if (recordsSkipped > 0) {
            Utils.log(true, "HCI001I", new Object[]{"Records skipped:\t" + SortUtils.formatNumber(recordsSkipped)});
        }
        if (!isInputWithVariableLength) {
            Utils.log(true, "HCI001I", new Object[]{"Input record length:\t" + initialRecordLength});
        }
        if (!isOutputWithVariableLength) {
            // Split output: each file's record count is worked out as its size divided by its
            // lrecl; files whose lrecl is not positive are skipped, which also avoids dividing by
            // zero.
            if (dividedByOutFilSysIn.size() > 1) {
                Utils.log(true, "HCI001I", new Object[]{"Split Output Info:"});

                for (int i = 0; i < outputFiles.size(); i++) {
                    int outLrecl = getOutLrecl(i);
                    if (outLrecl > 0) {
                        // Integer division: an 850-byte file with lrecl 80 reports 10 records, and
                        // the remainder bytes are ignored.
                        Utils.log(true, "HCI001I", new Object[]{outputFiles.get(i).getName() + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + getFileSize(outputFiles.get(i)) / outLrecl});
                    }
                }
            } else {
                Utils.log(true, "HCI001I", new Object[]{"Records output:\t\t" + 
                        SortUtils.formatNumber(recordsOutput) +
                        "\t\tData output (bytes):\t" +
                        SortUtils.formatNumber(totalWrittenBytes)});
                Utils.log(true, "HCI001I", new Object[]{"Output record length:\t" + outputRecordLength + "\n"});
            }
        }
    }
    
    /**
     * Prefixes are tested in order, and the five-letter one is tested before the four-letter one
     * it begins with, since otherwise the shorter test would catch it and strip the wrong protocol
     * part. A path with no known prefix is returned unchanged.
     */
    private File getCreatedOutputFile(File file) throws IOException {    
        // resolve the protocol prefix of the output path to a local file
        String filePath = file.getPath();
        if(filePath.startsWith("VDB")) {
            // For VDB paths the local file comes from SortUtils, and deleteOnExit removes it when
            // the JVM ends.
            File output = SortUtils.getOrCreateTempVDBFile(file);
            // Make sure this temporary output file is deleted upon finish.
            output.deleteOnExit(); 
            return output;
        }
        if (filePath.startsWith("SYNC")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "SYNC:");
            return new File(newFilePath);
        }
        if (filePath.startsWith("IBMVB")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMVB:");
            return new File(newFilePath);
        }
        if (filePath.startsWith("IBMV")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMV:");
            return new File(newFilePath);
        }
        if (filePath.startsWith("IBM:")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBM:");
            return new File(newFilePath);
        }        
        return file;
    }


    /**
     * Keeps the line order. Lines starting with "//" pass through unfiltered, and lines that
     * filtering empties come back as null and are dropped.
     */
    public static List<String> filterUnsupportedSortOptions(List<String> lines){
        List<String> result = new ArrayList<String>(lines.size());
        for(String line:lines) {
            if(! line.startsWith("//")) {
                line = filterUnsupportedSortOptions(line);
            }
            if(line != null) {
                result.add(line);
            }
        }
        return result;
    }
    
    /**
     * A match either removes the whole matched text, or only the named group "remove" when the
     * pattern defines one. Example: " OUTFIL FNAMES=OUT,LRECL=80,REMOVECC" loses "LRECL=80," and
     * becomes " OUTFIL FNAMES=OUT,REMOVECC".
     */
    private static final Pattern[] inputPatternsToIgnore = {
            Pattern.compile(",?\\s*WORK=\\d+"),
            Pattern.compile("^\\s*INPFIL .*?$"),
            Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>\\b(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL)\\b,?)")
    };
    
    protected static String filterUnsupportedSortOptions(String line) {                
        // Only the first 72 columns are kept, so any option past column 72 is dropped before any
        // pattern is tried.
        if(line.length() > 72) line = line.substring(0,72);
        Pattern[] ignoredPatterns;
        String currentJobType = System.getProperty("currentjobtype");
        // For JCS jobs two patterns are added after the base ones: one deletes a comma left
        // trailing on an OUTFIL line, and one removes a bare OUTFIL. Running them last lets them
        // clear what the earlier removals left behind.
        if(currentJobType != null && currentJobType.equals("JCS")) {
            Pattern[] jcsPatterns = {
                    Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
                    Pattern.compile("^\\s*OUTFIL\\s*$")
            };
            ignoredPatterns = Arrays.copyOf(inputPatternsToIgnore, inputPatternsToIgnore.length + jcsPatterns.length);
            System.arraycopy(jcsPatterns, 0, ignoredPatterns, inputPatternsToIgnore.length, jcsPatterns.length);
        } else {
            ignoredPatterns = inputPatternsToIgnore;
        }        

        for (Pattern p : ignoredPatterns) {
            // The matcher is rebuilt on the shortened line after each removal, so every repeated
            // option the pattern matches is removed, not just the first one.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // An INPFIL line naming SYSIPT is returned at once, so none of the later patterns
                // are applied to it.
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
                    return line;
                }
                String removeGroup = null;
                try {
                    // Patterns with no "remove" group throw IllegalArgumentException here, and the
                    // whole match is cut. Example: "SORT FIELDS=(1,5,CH,A),WORK=3" loses
                    // ",WORK=3".
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException ie) {
                }
                if(removeGroup == null || "".equals(removeGroup)) {                
                    line = line.substring(0,m.start()) + line.substring(m.end(), line.length());                
                } else {
                    line = line.substring(0,m.start("remove")) + line.substring(m.end("remove"), line.length());
                }
                // A line left with only whitespace becomes null so the list version drops it.
                if(line.trim().isEmpty()) return null;
            }
        }

        return line;
    }
    
    public static boolean isSignFlagASCII() {
        return signFlag == SignFlag.ASCII_SIGN_FLAG;
    }

    public static void setEBCDICSignFlag() {
        signFlag = SignFlag.EBCDIC_SIGN_FLAG;        
    }

    public static void setASCIISignFlag() {
        signFlag = SignFlag.ASCII_SIGN_FLAG;        
    }

    public static void defineSignFlag() {
    }

    /**
     * True when at least one output is marked for writeToVSAM.
     */
    private boolean isAnyVSAM() {
               
        return writeToVSAM.contains(true);
    }

    public long getRecordsRead() {
        return recordsRead;
    }

    public long getRecordsOutput() {
        return recordsOutput;
    }

    public int getUtilRC() {
        return utilRC;
    }
    
    public long getTotalReadBytes() {
        return totalReadBytes;
    }

    public long getTotalWrittenBytes() {
        return totalWrittenBytes;
    }

    private int getMaxFilesPerMerge() {
        String maxFilesPerMergeStr = EBPConfig.getPropertyString("hsort.maxFilesPerMerge");
        // Default 100 when the property is missing or blank; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return ((maxFilesPerMergeStr != null) && !(maxFilesPerMergeStr.trim().isEmpty())) ? Integer.parseInt(maxFilesPerMergeStr) : 100;
    }

    public static  int getmaxItemsPerFile() {
        String maxItemsPerFileStr = EBPConfig.getPropertyString("hsort.maxItemsPerFile");
        // Default 100000 when the property is missing or blank.
        return ((maxItemsPerFileStr != null) && !(maxItemsPerFileStr.trim().isEmpty())) ? Integer.parseInt(maxItemsPerFileStr) : 100000;
    }

    private boolean getInitialSortInParallel() {
        String initialSortInParallelStr = EBPConfig.getPropertyString("hsort.initialSortInParallel");
        // Only "yes" or "true", after trimming and in any case, give true; anything else, or no
        // property, gives false.
        return ((initialSortInParallelStr != null) && (initialSortInParallelStr.trim().toLowerCase().equals("yes") || initialSortInParallelStr.trim().toLowerCase().equals("true"))) ? true : false;
    }

    private int getBufferSize() {
        String bufferSizeStr = EBPConfig.getPropertyString("hsort.bufferSize");

        // Default 8192 bytes when the property is missing or blank.
        return ((bufferSizeStr != null) && !(bufferSizeStr.trim().isEmpty())) ? Integer.parseInt(EBPConfig.getPropertyString("hsort.bufferSize")) : 8192;
    }

    /**
     * Synchronized so concurrent first callers share one directory. The base is hsort.tempdir, or
     * java.io.tmpdir when that is blank. createTempDirectory adds a unique suffix to "JOB<id>.",
     * and deleteOnExit removes it at JVM exit only if it is empty by then.
     */
    private synchronized static String getTempDir() throws IOException {
        if (tempDirPath != null) {
            return tempDirPath;
        }
        String tempDirStr = EBPConfig.getPropertyString("hsort.tempdir");
        if (tempDirStr == null || tempDirStr.trim().isEmpty()) {
            tempDirStr = System.getProperty("java.io.tmpdir");                
        }
        File mainTempDir = new File(tempDirStr.trim());
        mainTempDir.mkdirs();
        String jobIdStr = (jobId != null) ? jobId.toString() : "00000";
        java.nio.file.Path tempDir = java.nio.file.Files.createTempDirectory(mainTempDir.toPath(), "JOB" + jobIdStr + ".");
        tempDir.toFile().deleteOnExit();
        tempDirPath = tempDir.toFile().getAbsolutePath();
        return tempDirPath;
    }

    private static synchronized String  getSorterTempDir() throws IOException {
        if (sorterTempDirPath != null) {
            return sorterTempDirPath;
        }
        // Calling getTempDir first makes sure the parent exists, so the sorter directory always
        // sits inside the job temp directory.
        java.nio.file.Path tempDirPath = new java.io.File(getTempDir()).toPath();
        String jobIdStr = (jobId != null) ? jobId.toString() : "00000";
        java.nio.file.Path jobTempDir = java.nio.file.Files.createTempDirectory(tempDirPath, "SORTER.JOB" + jobIdStr + ".");
        jobTempDir.toFile().deleteOnExit();
        sorterTempDirPath = jobTempDir.toFile().getAbsolutePath();

        return sorterTempDirPath;
    }
    
    public static boolean keepHexValues() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");
        if (jobName == null || stepName == null) {
            return true;
        }
        // The key uses the lowercased job and step names from system properties, e.g.
        // converthex.payroll.step1.
        String prop = "converthex." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        // Missing job or step properties give true; with them set, only a value of "no" or "false"
        // gives true, and an absent key or any other value gives false.
        String value = HSORTConfig.getPropertyString(prop);
        if (value == null) {
            return false;
        }
        if (value.trim().equalsIgnoreCase("no") || value.trim().equalsIgnoreCase("false")) {
            return true;
        }
        return false;
    }

    public static boolean disableInputFileSizeCheck() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");
        if (jobName == null || stepName == null) {
            return true;
        }
        // Missing job or step properties give true; otherwise only "yes" or "true" under
        // disablesizecheck.<job>.<step> gives true.
        String prop = "disablesizecheck." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);
        if (value == null) {
            return false;
        }
        if (value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }
    
    private static int setDbConnection(List<Connection> connList) { 
    	int RC = 0; 
        // Returns 16 when loadUtilProperties reports true, 8 when no url is configured or the
        // connection throws SQLException, 16 when the driver is not loaded, and otherwise 0 with
        // the connection added to connList.
        if(Utils.loadUtilProperties("ikjeft")){
            Utils.log(false, "HCI263E", new Object[0]);
            RC = 16; 
        }else{                         
            //did user provide DB2 schema name?            
        	String schemaName = null;
            if(Utils.UtilArgs != null){
                // The first argument with that prefix wins; its text after the prefix is the
                // schema put into the url.
                for(String utilArg : Utils.UtilArgs){
                    if(utilArg.startsWith("DB2=")){
                        schemaName = utilArg.split("DB2=")[1];
                        break;
                    }
                }
            }           
            String[] propPrefixes = Utils.getUtilPropertyPrefixes();
            // Only the first property prefix is used, both for the url key and for the property
            // group handed to the driver.
            String connDSN = propPrefixes[0];
            String url = Utils.getUtilPropertyString(connDSN + ".url");
            if(schemaName != null){
                url = SortUtils.replaceSchemaName(url, schemaName);
            }
            if(url == null){
                Utils.log(false, "HCI264E", new Object[]{connDSN + ".url"});                               
                RC = 8;
            } else{                                             
                try {   
                    Properties props = Utils.getUtilProperties("" + connDSN);                    
                    String urlProp = props.getProperty("url");
                    // The url inside the property set is rewritten too, so it carries the same
                    // schema as the url passed to getConnection.
                    if(schemaName != null && urlProp != null){
                        urlProp = SortUtils.replaceSchemaName(urlProp, schemaName);
                        props.setProperty("url", urlProp);
                    }
                    boolean driverClassLoadedOrNotRequired = false;
                    String driverClassName = props.getProperty("driver");
                    // support JDBC 3.
                    if(driverClassName!=null){         
                        Utils.log(false, "HCI284I", new Object[]{driverClassName + " driver found in properties"});
                        
                        try {
                            Class.forName(driverClassName).getDeclaredConstructor().newInstance();
                            driverClassLoadedOrNotRequired = true;
                            Utils.log(false, "HCI284I", new Object[]{driverClassName + " loaded successfully"});                            
                        } catch (Exception e) {
                            Utils.log(false, "HCI275E", new Object[]{connDSN, driverClassName});                            
                            RC = 8;
                        }
                    } else{
                        driverClassLoadedOrNotRequired = true;
                        Utils.log(false, "HCI284I", new Object[]{"JDBC driver class name not provided but not required as of JDBC4"});                         
                    }
                    if(driverClassLoadedOrNotRequired) {
                        Utils.log(false, "HCI284I", new Object[]{"Attempting new DB connection"});
                        // The whole property group goes to DriverManager with the url, so
                        // credentials and other driver settings come from the same prefix.
                        Connection tryconn = DriverManager.getConnection(url, props);  
                        if(tryconn != null)
                            Utils.log(false, "HCI284I", new Object[]{"Successfully attained DB connection, adding to connection list"});
                        connList.add(tryconn);
                    }
                    else {
                        RC = 16;                        
                        Utils.log(false, "HCI284I", new Object[]{"JDBC driver class not loaded"});
                    }
                } catch (SQLException e) {
                    Utils.log(false, "HCI265E", new Object[]{connDSN, url});
                    Utils.log(false, "HCI265E", new Object[]{connDSN, e.getMessage()});
                    RC = 8;                    
                }
            }		
        }
        return RC;
    }

    private static void exit(int returnCode) {
        // Cleanup exceptions are swallowed so that System.exit is always reached with the given
        // code.
        try {
            cleanup(returnCode);            
        } catch(Exception ex) {
            // already exiting, so cleanup failures are ignored
        }
        System.exit(returnCode);
    }

    private static void cleanup(int returnCode) throws IOException {        
        String tempDummyPath = System.getProperty("sort.temppath");                
        if(tempDummyPath != null && ! tempDummyPath.trim().isEmpty()) {
            File tempDir = new File(tempDummyPath);
            // The sort.temppath directory is deleted only when its name contains "tempdummy";
            // File.delete does not remove a directory that still has entries.
            if(tempDir != null && tempDir.getName().toLowerCase().contains("tempdummy")) {
                tempDir.delete();
            }
        }

        String sorterTempDirPath = HSORT.getSorterTempDir();
        if(sorterTempDirPath != null && ! sorterTempDirPath.trim().isEmpty()) {
            File sorterTempDir = new File(sorterTempDirPath);
            if(sorterTempDir != null && sorterTempDir.isDirectory()) {
                // Only a zero return code deletes the sorter work files (names containing
                // big-sorter, joinkeys. or dupkeys.). Otherwise they stay, and the delete of the
                // still non-empty directory below has no effect.
                if(returnCode == 0) {
                    for(File tempFile: sorterTempDir.listFiles()) {
                        if(tempFile.getName().toLowerCase().contains("big-sorter") 
                                || tempFile.getName().toLowerCase().contains("joinkeys.") 
                                || tempFile.getName().toLowerCase().contains("dupkeys."))  {
                            tempFile.delete();
                        }
                    }
                }
                sorterTempDir.delete();
            } 
        }

        String tempDirPath = HSORT.getTempDir();
        File tempDir = new File(tempDirPath);
        if(tempDir != null && tempDir.isDirectory()) {
            // On success every direct entry of the job temp directory is deleted; File.delete is
            // not recursive, so a subdirectory that still has files survives.
            if(returnCode == 0) {
                for(File tempFile:tempDir.listFiles()) {
                    tempFile.delete();
                }
            }
        }
        tempDir.delete();
    }    
}
