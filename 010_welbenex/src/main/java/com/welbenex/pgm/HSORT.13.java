package com.welbenex.pgm;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.utils.Options;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class HSORT {
    public static Integer jobId;
    private int utilRC = 0;

    private int initialRecordLength;
    private int outputRecordLength;
    private long recordsRead;
    private long recordsOutput = 0;
    private long recordsSkipped;
    private long totalReadBytes;
    private long totalWrittenBytes;

    private boolean hasOutFil = false;
    private boolean isInputWithVariableLength;
    private boolean isOutputWithVariableLength;
    private Map<String, String> dds;
    private Map<String, Boolean> outfilFTOV = new HashMap<>();
    private Map<String, Long> recordCount = new HashMap<>();
    private List<File> inputFiles;
    private static List<File> outputFiles;
    private static Map<File, File> tempOutputFiles = new HashMap<>(); // key - outputFile, value - tempOutputFile
    private List<Boolean> writeToVSAM;
    private static List<DCB> inDCBList;
    private static List<DCB> outDCBs;
    private static String sorterTempDirPath = null;
    private static String tempDirPath = null;

    private static Options options;
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

    public enum SignFlag {EBCDIC_SIGN_FLAG, ASCII_SIGN_FLAG}


    public void logStatistics() {
        Utils.log(true, "HCI001I", "\n\t\tHSORT statistics: \n");
        long totalRecordCount = 0;
        // Record counts are recomputed from file sizes only when there are several input DCBs; one
        // input uses the counter kept while reading.
        if (inDCBList != null && inDCBList.size() > 1) {
            try {
                for (DCB inDCB : inDCBList) {
                    if (inDCB != null && inDCB.getLrecl() != null && inDCB.getLrecl() > 0) {
                        for (File inputFile : inputFiles) {
                            File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));

                            if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                                long inputLength = getFileSize(inputFile) ;
                                // Size divided by LRECL, rounded up, so a short last record still
                                // counts; e.g. 250 bytes with LRECL 80 gives 4 records.
                                totalRecordCount += (long ) (Math.ceil((double)inputLength/inDCB.getLrecl()));
                            }
                        }
                    }
                }

                // If no input file name matched a DCB dataset name, the counted records are used
                // instead.
                if (totalRecordCount <= 0)
                    totalRecordCount = recordsRead;

                Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(totalRecordCount) +
                        "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));

            } catch (Exception exc) {
                Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(recordsRead) +
                        "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));
            }
        } else {
            Utils.log(true, "HCI001I", "Records read:\t\t" + SortUtils.formatNumber(recordsRead) +
                    "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes));
        }

        if (recordsSkipped > 0)
            Utils.log(true, "HCI001I", "Records skipped:\t" + SortUtils.formatNumber(recordsSkipped));
        if (!isInputWithVariableLength && initialRecordLength > 0)
            Utils.log(true, "HCI001I", "Input record length:\t" + initialRecordLength);
        // Variable-length output is reported only when records were actually written.
        if (!isOutputWithVariableLength || recordsOutput > 0) {
            if (hasOutFil) {
                Utils.log(true, "HCI001I", "Split Output Info:");
                boolean isReversedOrder = HSORTConfig.getPropertyString("statistics.reversedOrder") != null && HSORTConfig.getPropertyString("statistics.reversedOrder").equals("true");
                boolean areSORTOFDDNamesUsed = HSORTConfig.getPropertyString("statistics.useSORTOFddnames") != null && HSORTConfig.getPropertyString("statistics.useSORTOFddnames").equals("true");
                // statistics.reversedOrder lists the output files from last to first
                int start = isReversedOrder ? outputFiles.size() - 1 : 0;
                int end = isReversedOrder ? -1 : outputFiles.size();
                int increment = isReversedOrder ? -1 : 1;
                for (int i = start; i != end; i += increment)
                    printFileStatistics(i, areSORTOFDDNamesUsed);
            } else {
                Utils.log(true, "HCI001I", "Records output:\t\t" + SortUtils.formatNumber(recordsOutput) + "\t\tData output (bytes):\t" + SortUtils.formatNumber(totalWrittenBytes));
                Utils.log(true, "HCI001I", "Output record length:\t" + outputRecordLength + "\n");
            }
        }
    }
    private boolean isOutputFilePrinter(){
        boolean isEmptyList = outputFiles.size() < 1 ? true : outputFiles.stream().filter(f -> f.getName().matches(".*\\.SORTOUT\\.txt$")).toList().isEmpty();
        return !isEmptyList;
    }
    private void printFileStatistics(int index, boolean areSORTOFDDNamesUsed) {
        int outLrecl = getOutLrecl(index);
        String fileName;
        if (areSORTOFDDNamesUsed) {
            // Inverting the DD map gives the DD name for an output path; when two DD names share
            // one path the first one found is kept.
            HashMap<String, String> fileDDNamesMap = reverseMap(dds);
            fileName = fileDDNamesMap.get(outputFiles.get(index).getPath());
        } else {
            fileName = outputFiles.get(index).getName();
            // Generation files are shown as base(generation), taking the base name from the parent
            // directory.
            if (isGDG(index)) {
                fileName = outputFiles.get(index).getParentFile().getName() + "(" + fileName + ")";
            }
        }
        if (outLrecl > 0) {
            // Fixed output, output without FTOV or without a tracked count uses size divided by
            // LRECL; only FTOV output uses the count kept while writing.
            if (  isOutputFixed(outputFiles.get(index), index) || (outfilFTOV == null || !outfilFTOV.getOrDefault(outputFiles.get(index).getPath(), false)) || recordCount.get(outputFiles.get(index).getPath()) == null)
                Utils.log(true, "HCI001I", fileName + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + getFileSize(outputFiles.get(index)) / outLrecl);
            else
                Utils.log(true, "HCI001I", fileName + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + recordCount.get(outputFiles.get(index).getPath()));
        }
    }

    private HashMap<String, String> reverseMap(Map<String, String> ddNames) {
        return ddNames.entrySet().stream().collect(
                Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey,
                        (existing, replacement) -> existing, HashMap::new));
    }

    private File getCreatedOutputFile(File file) throws IOException {
        String filePath = file.getPath();

        // The checks run in order and "IBMVB" must be tested before "IBMV", since every IBMVB path
        // also starts with IBMV.
        if (filePath.startsWith("VDB")) {
            File output = SortUtils.getOrCreateTempVDBFile(file);
            // The temporary VDB file is removed when the JVM exits.
            output.deleteOnExit();
            return output;
        } else if (filePath.startsWith("SYNC")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "SYNC:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBMVB")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMVB:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBMV")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBMV:");
            return new File(newFilePath);
        } else if (filePath.startsWith("IBM:")) {
            String newFilePath = SortUtils.removeFileProtocolPartIfExists(file, "IBM:");
            return new File(newFilePath);
        }

        return file;
    }

    public static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<String>(lines.size());
        for (String line : lines) {
            // Lines starting with "//" are JCL statements and pass through unchanged; only control
            // statements are filtered.
            if (!line.startsWith("//"))
                line = filterUnsupportedSortOptions(line);
            if (line != null)
                result.add(line);
        }
        return result;
    }

    private static final Pattern[] inputPatternsToIgnore = {
            Pattern.compile(",?\\s*WORK=\\d+"), //",WORK=32"
            Pattern.compile("^\\s*INPFIL .*?$"),
            Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
            Pattern.compile("^\\s*OUTFIL .*?(?<remove>(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL),?)")
    };

    protected static String filterUnsupportedSortOptions(String line) {
        // only the first 72 columns of a statement are used
        if (line.length() > 72) {
            line = line.substring(0, 72);
        }

        Pattern[] extPatternsToIgnore;

        String currentJobType = System.getProperty("currentjobtype");
        if (currentJobType != null && currentJobType.equals("JCS")) {
            // For JCS jobs a trailing comma after OUTFIL operands and a bare OUTFIL statement are
            // also removed.
            Pattern[] additionalPatterns = {
                    Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
                    Pattern.compile("^\\s*OUTFIL\\s*$")
            };
            // The base pattern array is copied, not extended, so the shared static array is never
            // modified.
            extPatternsToIgnore = Arrays.copyOf(inputPatternsToIgnore, inputPatternsToIgnore.length + additionalPatterns.length);
            System.arraycopy(additionalPatterns, 0, extPatternsToIgnore, inputPatternsToIgnore.length, additionalPatterns.length);
        } else {
            extPatternsToIgnore = inputPatternsToIgnore;
        }

        for (Pattern p : extPatternsToIgnore) {
            // The matcher is rebuilt from the shortened line after each removal, so a pattern is
            // applied again until it no longer matches; every removal makes the line shorter,
            // which ends the loop.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // special case: an INPFIL statement that refers to SYSIPT is kept as it is
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT"))
                    return line;

                String removeGroup = null;
                try {
                    // Only some patterns declare a "remove" group; for the others group("remove")
                    // throws IllegalArgumentException, which is treated as no group.
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException exc) {
                    removeGroup = null;
                }
                // When the pattern names a "remove" group only that part is cut out and the rest
                // of the statement stays; otherwise the whole match is removed.
                if (removeGroup != null && !"".equals(removeGroup)) {
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                } else {
                    line = line.substring(0, m.start()) + line.substring(m.end(), line.length());
                }

                // A statement left blank after removals is dropped entirely; the list overload
                // skips null results.
                if (line.trim().isEmpty()) {
                    return null;
                }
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


    /**
     * Default is 100 files per merge pass when the property is missing or blank; a non-numeric
     * value throws NumberFormatException.
     */
    private int getMaxFilesPerMerge() {
        String maxFilesPerMergeStr = EBPConfig.getPropertyString("hsort.maxFilesPerMerge");
        return (maxFilesPerMergeStr != null && !maxFilesPerMergeStr.trim().isEmpty() ? Integer.parseInt(maxFilesPerMergeStr) : 100);
    }

    /**
     * Default is 100000 items per file when the property is missing or blank.
     */
    public static int getmaxItemsPerFile() {
        String maxItemsPerFileStr = EBPConfig.getPropertyString("hsort.maxItemsPerFile");
        return (maxItemsPerFileStr != null && !maxItemsPerFileStr.trim().isEmpty() ? Integer.parseInt(maxItemsPerFileStr) : 100000);
    }

    private boolean getInitialSortInParallel() {
        String initialSortInParallelStr = EBPConfig.getPropertyString("hsort.initialSortInParallel");
        if (initialSortInParallelStr != null && (initialSortInParallelStr.trim().toLowerCase().equals("yes") ||
                (initialSortInParallelStr.trim().toLowerCase().equals("true")))) {
            return true;
        } else
            return false;

    }

    /**
     * Default buffer is 8192 bytes; the property is read a second time for parsing.
     */
    private int getBufferSize() {
        String bufferSizeStr = EBPConfig.getPropertyString("hsort.bufferSize");
        return (bufferSizeStr != null && !bufferSizeStr.trim().isEmpty() ? Integer.parseInt(EBPConfig.getPropertyString("hsort.bufferSize")) : 8192);
    }

    /**
     * Created once per JVM and cached; synchronized so concurrent callers share one directory.
     */
    private static synchronized String getTempDir() throws IOException {
        if (tempDirPath != null) {
            return tempDirPath;
        }

        String tempDirStr = EBPConfig.getPropertyString("hsort.tempdir");
        if (tempDirStr == null || tempDirStr.trim().isEmpty()) {
            tempDirStr = System.getProperty("java.io.tmpdir");
        }
        File mainTempDir = new File(tempDirStr.trim());

        mainTempDir.mkdirs();

        String jobIdStr = (jobId != null ? jobId.toString() : "00000");
        // The JOB<id>. prefix ties the directory to the job; "00000" is used when no job id is
        // set.
        Path tempDir = Files.createTempDirectory(mainTempDir.toPath(), "JOB" + jobIdStr + ".");
        tempDir.toFile().deleteOnExit();
        tempDirPath = tempDir.toFile().getAbsolutePath();

        return tempDirPath;
    }

    /**
     * The sorter directory is nested inside the job temp directory, so both are created on the
     * first call.
     */
    private static synchronized String getSorterTempDir() throws IOException {
        if (sorterTempDirPath != null) {
            return sorterTempDirPath;
        }

        Path tempDirPath = new File(getTempDir()).toPath();
        String jobIdStr = (jobId != null ? jobId.toString() : "00000");
        Path jobTempDir = Files.createTempDirectory(tempDirPath, "SORTER." + "JOB" + jobIdStr + ".");
        jobTempDir.toFile().deleteOnExit();

        sorterTempDirPath = jobTempDir.toFile().getAbsolutePath();

        return sorterTempDirPath;
    }

    public static boolean keepHexValues() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");

        // Without a job or step name hex values are kept; with them, only an explicit "no" or
        // "false" for the step keeps them.
        if (jobName == null || stepName == null) {
            return true;
        }
        boolean keepHex = false;

        String prop = "converthex." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);

        if (value == null)
            return false;


        // hex values are kept only when hex conversion is switched off for the step
        if(value.trim().equalsIgnoreCase("no") || value.trim().equalsIgnoreCase("false")) {
            keepHex = true;
        }
        

        return keepHex;
    }

    public static boolean disableInputFileSizeCheck() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");

        // Without a job or step name the check is disabled; with them, only "yes" or "true" for
        // the step disables it.
        if (jobName == null || stepName == null) {
            return true;
        }
        boolean disable = false;

        String prop = "disablesizecheck." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);

        if (value == null)
            return false;


        if(!value.trim().equalsIgnoreCase("yes") && !value.trim().equalsIgnoreCase("true")) {
            disable = false;
        }
        else {
            disable = true;
        }
        

        return disable;
    }


    private static int setDbConnection(List<Connection> connList) {
        int RC = 0;
        // A true result from loading the ikjeft properties is treated as failure and returns 16.
        if (Utils.loadUtilProperties("ikjeft")) {
            Utils.log(false, "HCI263E");
            RC = 16;
        } else {
            String schemaName = null;
            if (Utils.UtilArgs != null){
                for (String utilArg : Utils.UtilArgs){
                    if(utilArg.startsWith("DB2=")){
                        // Takes the text after "DB2=" as the schema name; an argument of just
                        // "DB2=" has no element 1 and throws.
                        schemaName = utilArg.split("DB2=")[1];
                        break;
                    }
                }
            }

            String[] propPrefixes = Utils.getUtilPropertyPrefixes();
            // Only the first property prefix is used as the connection name.
            String connDSN = propPrefixes[0];

            String url = Utils.getUtilPropertyString(connDSN + ".url");
            if (schemaName != null) {
                url = SortUtils.replaceSchemaName(url, schemaName);
            }

            // The null check comes after the schema replacement, so replaceSchemaName may receive
            // a null url.
            if (url == null) {
                Utils.log(false, "HCI264E", connDSN + ".url");
                RC = 8;
            } else {

                try {
                    Properties props = Utils.getUtilProperties("" + connDSN);

                    // adjust the schema name in the url
                    String urlProp = props.getProperty("url");
                    if (schemaName != null && urlProp != null) {
                        urlProp = SortUtils.replaceSchemaName(urlProp, schemaName);
                        props.setProperty("url", urlProp);
                    }

                    String driverClassName = props.getProperty("driver");
                    boolean driverClassLoadedOrNotRequired;
                    if (driverClassName != null) {
                        Utils.log(false, "HCI284I", driverClassName + " driver found in properties");
                        try {
                            Class.forName(driverClassName).getDeclaredConstructor().newInstance();
                            driverClassLoadedOrNotRequired = true;
                            Utils.log(false, "HCI284I", driverClassName + " loaded successfully");
                        } catch (Exception e) {
                            Utils.log(false, "HCI275E", connDSN, driverClassName);
                            RC=8;
                            driverClassLoadedOrNotRequired = false;
                        }
                    } else {
                        // JDBC 4 drivers register themselves, so a missing driver name is not an
                        // error.
                        driverClassLoadedOrNotRequired = true;
                        Utils.log(false, "HCI284I", "JDBC driver class name not provided but not required as of JDBC4");
                    }

                    if(driverClassLoadedOrNotRequired) {
                        Utils.log(false, "HCI284I", "Attempting new DB connection");
                        Connection tryconn = DriverManager.getConnection(url, props);
                        if (tryconn != null) {
                            Utils.log(false, "HCI284I", "Successfully attained DB connection, adding to connection list");
                        }
                        // The connection is added even when it is null; callers must check
                        // entries.
                        connList.add(tryconn);
                    } else {
                        RC = 16;
                        Utils.log(false, "HCI284I", "JDBC driver class not loaded");
                    }
                } catch (SQLException e) {
                    Utils.log(false, "HCI265E", connDSN, url);
                    Utils.log(false, "HCI265E", connDSN, e.getMessage());
                    RC = 8;
                }
            }
        }
        return RC;
    }

    /**
     * Cleanup runs before the abend file is written and the JVM exits; its failures are ignored so
     * the return code is still delivered.
     */
    public static void exit(int returnCode) {
        try {
            cleanup(returnCode); // removes the temporary files and folders of the sort
        } catch (Exception e) {
            // cleanup failures must not prevent the exit
        }

        writeToAbendFile(returnCode);
        System.exit(returnCode);
    }

    public static void writeToAbendFile(int returnCode) {
        String abendIndicator = System.getProperty("ABEND-INDICATOR");
        String abendRC = EBPConfig.getPropertyString("hsort.abendrc");
        // The abend file is written only for return codes of 16 or more, with hsort.abendrc true
        // and an indicator path given.
        if (returnCode >= 16 && abendRC != null && abendRC.trim().equalsIgnoreCase("true") && abendIndicator != null) {
            try {
                Files.write(new File(abendIndicator).toPath(), String.valueOf(returnCode).getBytes());
            } catch (Exception e) {
                Utils.log(true, "HCI001E", "Failed to write to abend file " + e.getMessage());
            }
        }
    }


    /**
     * Matches a path ending in a GnnnnVnn generation suffix after '.', '/' or '\'.
     */
    private static final Pattern GDG_PATTERN = Pattern.compile(".*[./\\\\]G[0-9]{4}V[0-9]{2}");

    public static boolean hasDispMod(String filePath) {
        // return false if we don't have a GDG ending
        try {
            // check for a GnnnnVnn generation suffix
            if (!GDG_PATTERN.matcher(filePath).matches())
                return false;

            String paramName = null;
            // The DD is found by searching system properties without a dot whose value equals the
            // path; its "<name>.disp" property then holds the disposition.
            for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
                String key = entry.getKey().toString();
                String value = entry.getValue().toString();
                if (!key.contains(".") && value.equalsIgnoreCase(filePath)) {
                    paramName = key;
                    break;
                }
            }

            if (paramName == null)
                return false;

            return "mod".equalsIgnoreCase(System.getProperty(paramName + ".disp"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * On return code 0 the sorter and job temp files are deleted; on 16 the outputs are emptied
     * instead, so a failed step leaves no partial results.
     */
    private static void cleanup(int returnCode) throws IOException {
        String tempDummyPath = System.getProperty("sort.temppath");
        if (tempDummyPath != null && !tempDummyPath.trim().isEmpty()) {
            File tempDir = new File(tempDummyPath);
            if (tempDir != null && tempDir.getName().toLowerCase().contains("tempdummy")) {
                tempDir.delete();
            }
        }

        // Calling the getter here creates the directories if they do not exist yet.
        String sorterTempDirPath = getSorterTempDir();
        if (sorterTempDirPath != null && !sorterTempDirPath.trim().isEmpty()) {
            File sorterTempDir = new File(sorterTempDirPath);
            if (sorterTempDir != null && sorterTempDir.isDirectory()) {
                if (returnCode == 0) {
                    for (File tempFile : sorterTempDir.listFiles()) {
                        if (tempFile.getName().toLowerCase().contains("big-sorter") ||
                                tempFile.getName().toLowerCase().contains("joinkeys.") ||
                                tempFile.getName().toLowerCase().contains("dupkeys.")) {
                            tempFile.delete();
                        }
                    }
                } else if (returnCode == 16 && outputFiles != null) {
                    for (File outputFile : outputFiles) {
                        if (outputFile != null && outputFile.exists()) {
                            // truncate the output unless it is a generation opened with DISP=MOD
                            if (!hasDispMod(outputFile.getAbsolutePath()))
                                new FileOutputStream(outputFile.getAbsolutePath()).close();

                            File tempOutputFile = tempOutputFiles.get(outputFile);
                            if (tempOutputFile != null && tempOutputFile.exists()) {
                                new FileOutputStream(tempOutputFile.getAbsolutePath()).close();
                            }
                        }
                    }
                }
                // File.delete only removes empty directories, so after a non-zero return code any
                // remaining files keep the directory.
                sorterTempDir.delete();
            }
        }

        String tempDirPath = getTempDir();
        File tempDir = new File(tempDirPath);
        if (tempDir != null && tempDir.isDirectory() && returnCode == 0) {
            for (File tempFile : tempDir.listFiles()) {
                tempFile.delete();
            }
        }
        tempDir.delete();

        if (outDCBs != null) {
            for (DCB outDCB : outDCBs) {
                if (outDCB != null) {
                    if (outDCB.getOrganization() != null && outDCB.isOrganization(DCB.Organization.GDG)) {
                        // GDG output DCBs whose dataset name starts with "P00" are deleted at the
                        // end of every run.
                        if (outDCB.getDatasetName() != null && outDCB.getDatasetName().toUpperCase().startsWith("P00")) {
                            outDCB.deleteDCB();
                        }
                    }
                }
            }
        }
    }
    public static void setSkippedCount(int skippedCount)
    {
        options.setSkippedCount(skippedCount);
    }
}
