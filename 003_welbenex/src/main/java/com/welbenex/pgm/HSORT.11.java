/*
 * Holds the state and helpers of a sort utility run: counters and record lengths that
 * logStatistics reports, a filter that strips unsupported options from sort control statements,
 * configuration getters for tuning values, per-job temporary directories, a JDBC connection setup
 * and an exit path that cleans up before stopping the JVM. Statistics come from instance fields,
 * while output files, input DCBs, the sign flag and the temp-directory paths are static so the
 * static cleanup can reach them. The temp directories are created lazily and cached, and cleanup
 * must remove the nested sorter directory before its parent temp directory.
 */
package com.welbenex.pgm;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.sort.SortUtils;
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
    /**
     * Used only to name the temporary directories; when null the literal "00000" takes its place.
     */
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
    private List<File> inputFiles;
    /**
     * Static so that the static cleanup can truncate these files when the return code is 16.
     */
    private static List<File> outputFiles;
    private List<Boolean> writeToVSAM; // true for VSAM, false for regular file
    private static List<DCB> inDCBList;
    /**
     * Cached path of the sorter directory, which is created inside the directory cached in
     * tempDirPath; both stay null until first requested.
     */
    private static String sorterTempDirPath = null;
    private static String tempDirPath = null;

    public enum SignFlag {
        EBCDIC_SIGN_FLAG,
        ASCII_SIGN_FLAG
    }
    /**
     * Defaults to ASCII until setEBCDICSignFlag is called; the value is shared by every instance
     * in the JVM.
     */
    private static SignFlag signFlag = SignFlag.ASCII_SIGN_FLAG;

    /**
     * Logs read, skipped and output counts, either as one total or per output file when OUTFIL
     * output was produced.
     */
    public void logStatistics() {
        Utils.log(true, "HCI001I", new Object[]{"\n\t\tHSORT statistics: \n"});

        // Display input record statistics
        if (inDCBList != null && inDCBList.size() > 1) {
            try {
                long totalRecordCount = 0;
                for (DCB inDCB : inDCBList) {
                    if (inDCB != null && inDCB.getLrecl() != null && inDCB.getLrecl() > 0) {
                        for (File inputFile : inputFiles) {
                            File file = new File(SortUtils.getFilePathWithRemovedProtocols(inputFile));
                            if (file.getName().equalsIgnoreCase(inDCB.getDatasetName())) {
                                long inputLength = getFileSize(inputFile);
                                totalRecordCount += (long) Math.ceil((double) inputLength / inDCB.getLrecl());
                            }
                        }
                    }
                }
                // Only set if we actually calculated something, else fall back to recordsRead
                if (totalRecordCount <= 0) totalRecordCount = this.recordsRead;
                Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + SortUtils.formatNumber(totalRecordCount) + "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes)});
            } catch (Exception exc) {
                Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + SortUtils.formatNumber(recordsRead) + "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes)});
            }
        } else {
            Utils.log(true, "HCI001I", new Object[]{"Records read:\t\t" + SortUtils.formatNumber(recordsRead) + "\t\tData read (bytes):\t" + SortUtils.formatNumber(totalReadBytes)});
        }

        if (recordsSkipped > 0)
            Utils.log(true, "HCI001I", new Object[]{"Records skipped:\t" + SortUtils.formatNumber(recordsSkipped)});

        if (!isInputWithVariableLength && initialRecordLength > 0)
            Utils.log(true, "HCI001I", new Object[]{"Input record length:\t" + initialRecordLength});

        // Display output record statistics
        if (!isOutputWithVariableLength || recordsOutput > 0) {
            if (hasOutFil) {
                Utils.log(true, "HCI001I", new Object[]{"Split Output Info:"});
                boolean isReversedOrder = HSORTConfig.getPropertyString("statistics.reversedOrder") != null && HSORTConfig.getPropertyString("statistics.reversedOrder").equals("true");
                boolean areSORTOFDDNamesUsed = HSORTConfig.getPropertyString("statistics.useSORTOFddnames") != null && HSORTConfig.getPropertyString("statistics.useSORTOFddnames").equals("true");
                // The bounds let one loop run either way: with 3 files, reversed order visits 2,
                // 1, 0 and forward order visits 0, 1, 2; an empty list gives start equal to end,
                // so nothing is printed.
                int start = (isReversedOrder) ? outputFiles.size() - 1 : 0;
                int end = (isReversedOrder) ? -1 : outputFiles.size();
                int increment = (isReversedOrder) ? -1 : 1;
                for (int i = start; i != end; i += increment) {
                    printFileStatistics(i, areSORTOFDDNamesUsed);
                }
            } else {
                Utils.log(true, "HCI001I", new Object[]{"Records output:\t\t" + SortUtils.formatNumber(recordsOutput) + "\t\tData output (bytes):\t" + SortUtils.formatNumber(totalWrittenBytes)});
                Utils.log(true, "HCI001I", new Object[]{"Output record length:\t" + outputRecordLength + "\n"});
            }
        }
    }

    /**
     * @return true if any output file name ends with ".SORTOUT.txt"
     */
    private boolean isOutputFilePrinter() {
        boolean isEmptyList = outputFiles.size() >= 1 ? outputFiles.stream().filter(f -> f.getName().matches(".*\\.SORTOUT\\.txt$")).toList().isEmpty() : true;
        return !isEmptyList;
    }

    /**
     * Records written is the file size divided by the output lrecl with integer division, so a
     * 250-byte file at lrecl 80 reports 3; nothing is logged when lrecl is not positive, which
     * also avoids dividing by zero.
     */
    private void printFileStatistics(int index, boolean areSORTOFDDNamesUsed) {
        int outLrecl = getOutLrecl(index);
        String fileName = outputFiles.get(index).getName();
        if (areSORTOFDDNamesUsed) {
            // Turns the DD-name-to-path map around so the output file's path can be looked up to
            // print its DD name.
            HashMap<String, String> fileDDNamesMap = reverseMap(dds);
            if (outLrecl > 0) {
                Utils.log(true, "HCI001I", new Object[]{fileDDNamesMap.get(outputFiles.get(index).getPath()) + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + getFileSize(outputFiles.get(index)) / outLrecl});
            }
        } else {
            if (isGDG(index)) {
                // A GDG generation is shown as its parent directory name followed by the file name
                // in parentheses, e.g. "DIR(file)".
                fileName = outputFiles.get(index).getParentFile().getName() + "(" + fileName + ")";
            }
            if (outLrecl > 0) {
                Utils.log(true, "HCI001I", new Object[]{fileName + "\tRecord length:\t" + outLrecl + "\tRecords Written:\t" + getFileSize(outputFiles.get(index)) / outLrecl});
            }
        }
    }

    /**
     * Swaps keys and values; when two DD names point to the same path, the one met first in the
     * source map's iteration order is kept.
     */
    private HashMap<String, String> reverseMap(Map<String, String> dds2) {
        return dds2.entrySet().stream().collect(
        Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey, (existing, replacement) -> existing, HashMap::new));
    }

    /**
     * Maps a protocol-prefixed path to a plain file: VDB paths get a temporary file removed at JVM
     * exit, the other known prefixes are stripped and anything else is returned unchanged.
     */
    private File getCreatedOutputFile(File file) throws IOException {
        String filePath = file.getPath();
        if (filePath.startsWith("VDB")) {
            File output = SortUtils.getOrCreateTempVDBFile(file);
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
        } else 
            return file;
    }

    /**
     * Applies the single-line filter to every control line and drops lines it turns into null, so
     * the result can be shorter than the input.
     */
    public static List<String> filterUnsupportedSortOptions(List<String> lines) {
        List<String> result = new ArrayList<String>(lines.size());
        for (String line : lines) {
            // Skip (do not modify) lines starting with "//"
            if (!line.startsWith("//")) {
                line = filterUnsupportedSortOptions(line);
            }
            if (line != null) {
                result.add(line);
            }
        }
        return result;
    }

    /**
     * Applied in array order; patterns with a "remove" group cut out only that group, and the
     * others cut out their whole match.
     */
    private static final Pattern[] inputPatternsToIgnore = {
        // Remove "WORK=<digits>", with an optional preceding comma
        Pattern.compile(",?\\s*WORK=\\d+"),
        // Fully ignoring INPFIL control statement
        Pattern.compile("^\\s*INPFIL .*?$"), 
        // Removing "ORDER=<value>" from MERGE/SORT statements
        Pattern.compile("^\\s*(MERGE|SORT).*(?<remove>(ORDER=\\w+,)|(,ORDER=\\w+)|(\\sORDER=\\w+)).*$"),
        // Removing OUTFIL sub-options BLKSIZE, BUFLIM, BUFOFF, CARDS, CLOSE, LRECL, OPEN and PAGES with their values
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>(BLKSIZE|BUFLIM|BUFOFF|CARDS|CLOSE|LRECL|OPEN|PAGES)=\\w+,?)"),
        // Removing OUTFIL options: "DISK, ESDS, EXIT, FREEOUT, KSDS, NOTPMK, OUTPUT, PRINT, PUNCH, REUSE, RRDS, SPAN, SYSLST, TAPE, TOL"
        Pattern.compile("^\\s*OUTFIL .*?(?<remove>\\b(DISK|ESDS|EXIT|FREEOUT|KSDS|NOTPMK|OUTPUT|PRINT|PUNCH|REUSE|RRDS|SPAN|SYSLST|TAPE|TOL)\\b,?)")
    };
    
    /**
     * Returns the line with unsupported options removed, or null when nothing but whitespace
     * remains.
     */
    protected static String filterUnsupportedSortOptions(String line) {
        // Only the first 72 characters are kept, so an 80-character line loses its last 8 before
        // any matching.
        if (line.length() > 72) {
            line = line.substring(0, 72);
        }
        Pattern[] ignoredPatterns;
        String currentJobType = System.getProperty("currentjobtype");
        // For JCS jobs two cleanup patterns are appended after the base ones, so they see the line
        // after other OUTFIL options were removed and can drop a comma left behind or a bare
        // OUTFIL.
        if (currentJobType != null && currentJobType.equals("JCS")) {
            Pattern[] jcsPatterns = {
                // Removing a trailing comma from an OUTFIL statement
                Pattern.compile("^\\s*OUTFIL .*?(?<remove>,)\\s*$"),
                // Removing an OUTFIL statement without parameters
                Pattern.compile("^\\s*OUTFIL\\s*$")
            };
            ignoredPatterns = Arrays.copyOf(inputPatternsToIgnore, inputPatternsToIgnore.length + jcsPatterns.length);
            System.arraycopy(jcsPatterns, 0, ignoredPatterns, inputPatternsToIgnore.length, jcsPatterns.length);
        } else {
            ignoredPatterns = inputPatternsToIgnore;
        }
        for (Pattern p : ignoredPatterns) {
            // A fresh matcher is built after each edit, so a pattern is reapplied to the shortened
            // line until it no longer matches. Example: " OUTFIL FNAMES=OUT1,LRECL=80,BLKSIZE=800"
            // first loses "LRECL=80,", then "BLKSIZE=800", leaving a trailing comma that only the
            // JCS pattern removes.
            for (Matcher m = p.matcher(line); m.find(); m = p.matcher(line)) {
                // An INPFIL statement mentioning SYSIPT is returned as it stands (already cut to
                // 72 characters) and no later pattern is applied.
                if (p.pattern().contains("INPFIL") && line.contains("SYSIPT")) {
                    return line;
                }
                String removeGroup = null;
                try {
                    // Patterns without a "remove" group make group() throw
                    // IllegalArgumentException, which leaves removeGroup null so the whole match
                    // is cut.
                    removeGroup = m.group("remove");
                } catch (IllegalArgumentException e) {

                }
                if (removeGroup != null && !"".equals(removeGroup)){
                    line = line.substring(0, m.start("remove")) + line.substring(m.end("remove"), line.length());
                } else {
                    line = line.substring(0, m.start())  + line.substring(m.end(), line.length());
                }
                // A line emptied by removal, such as a full INPFIL statement, ends processing at
                // once.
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

    public static void defineSignFlag() {}

    private boolean isAnyVSAM() {
        return writeToVSAM.contains(true);
    }

    public long getRecordsRead() { return recordsRead; }

    public long getRecordsOutput() { return recordsOutput; }

    public int getUtilRC() { return utilRC; }

    public long getTotalReadBytes() { return totalReadBytes; }

    public long getTotalWrittenBytes() { return totalWrittenBytes; }

    /**
     * Each of these getters returns a built-in default when the property is unset or blank; a
     * value that is not a number makes parseInt throw NumberFormatException.
     */
    private int getMaxFilesPerMerge() {
        String maxFilesPerMergeStr = EBPConfig.getPropertyString("hsort.maxFilesPerMerge");
        return maxFilesPerMergeStr != null && !maxFilesPerMergeStr.trim().isEmpty() ?
                Integer.parseInt(maxFilesPerMergeStr) : 100;
    }

    public static int getmaxItemsPerFile() {
        String maxItemsPerFileStr = EBPConfig.getPropertyString("hsort.maxItemsPerFile");
        return maxItemsPerFileStr != null && !maxItemsPerFileStr.trim().isEmpty() ?
                Integer.parseInt(maxItemsPerFileStr) : 100000;
    }

    /**
     * Accepts "yes" or "true" in any case, surrounding whitespace ignored; anything else,
     * including an unset property, means false.
     */
    private boolean getInitialSortInParallel() {
        String initialSortInParallelStr = EBPConfig.getPropertyString("hsort.initialSortInParallel");
        if (initialSortInParallelStr != null &&
                (initialSortInParallelStr.trim().toLowerCase().equals("yes") || initialSortInParallelStr.trim().toLowerCase().equals("true"))) {
            return true;
        }
        return false;
    }

    private int getBufferSize() {
        String bufferSizeStr = EBPConfig.getPropertyString("hsort.bufferSize");
        return bufferSizeStr != null && !bufferSizeStr.trim().isEmpty() ?
                Integer.parseInt(EBPConfig.getPropertyString("hsort.bufferSize")) : 8192;
    }

    /**
     * Synchronized and cached, so one directory is created per JVM, named "JOB<jobId>." plus a
     * random suffix under hsort.tempdir or, when unset, java.io.tmpdir; mkdirs makes sure that
     * parent exists first.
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
        String jobIdStr = jobId != null ? jobId.toString() : "00000";
        Path tempDir = Files.createTempDirectory(mainTempDir.toPath(),"JOB" + jobIdStr + ".");
        // deleteOnExit removes a directory only if it is empty when the JVM exits.
        tempDir.toFile().deleteOnExit();
        tempDirPath = tempDir.toFile().getAbsolutePath();
        return tempDirPath;
    }

    /**
     * Calls getTempDir first, so asking for the sorter directory also creates the main temp
     * directory, and places "SORTER.JOB<jobId>." inside it.
     */
    private static synchronized String getSorterTempDir() throws IOException {
        if (sorterTempDirPath != null) {
            return sorterTempDirPath;
        }
        Path tempDirPath = new File(getTempDir()).toPath();
        String jobIdStr = jobId != null ? jobId.toString() : "00000";
        Path jobTempDir = Files.createTempDirectory(tempDirPath,"SORTER.JOB" + jobIdStr + ".");
        jobTempDir.toFile().deleteOnExit();
        sorterTempDirPath = jobTempDir.toFile().getAbsolutePath();
        return sorterTempDirPath;
    }

    /**
     * Returns true when either job or step name property is missing, or when
     * converthex.<job>.<step> (lowercased names) is "no" or "false"; an unset property or any
     * other value gives false.
     */
    public static boolean keepHexValues() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");
        if (jobName == null || stepName == null) {
            return true;
        }
        String prop = "converthex." + jobName.toLowerCase() + "." + stepName.toLowerCase();
        String value = HSORTConfig.getPropertyString(prop);
        if (value == null) {
            return false;
        }
        if (value.trim().equalsIgnoreCase("no") || value.trim().equalsIgnoreCase("false")) {
            return true;
        }
        return false;
    }

    /**
     * Same lookup scheme as keepHexValues with the disablesizecheck prefix, but here "yes" or
     * "true" gives true.
     */
    public static boolean disableInputFileSizeCheck() {
        String jobName = System.getProperty("EBP-JOBNAME");
        String stepName = System.getProperty("EBP-STEPNAME");
        if (jobName == null || stepName == null) {
            return true;
        }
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

    /**
     * Appends a new connection to the caller's list and returns 0, or logs and returns 8 or 16; a
     * driver that fails to load first sets 8, but the later not-loaded branch raises it to 16.
     */
    private static int setDbConnection(List<Connection> connList) {
        String connDSN;
        int RC;
        RC = 0;
        // A true result from loading the "ikjeft" properties is handled as an error with return
        // code 16.
        if (Utils.loadUtilProperties("ikjeft")) {
            Utils.log(false, "HCI263E", new Object[]{});
            RC = 16;
        } else {
            String schemaName = null;
            if (Utils.UtilArgs != null) {
                // The first argument starting with "DB2=" supplies the schema, e.g. "DB2=PROD"
                // gives "PROD", which replaces the schema in the URL.
                for (String utilArg: Utils.UtilArgs) {
                    if (utilArg.startsWith("DB2=")) {
                        schemaName = utilArg.split("DB2=")[1];
                        break;
                    }    
                }
            }
            String[] propPrefixes = Utils.getUtilPropertyPrefixes();
            // Only the first property prefix is used to find the connection settings.
            connDSN = propPrefixes[0];
            String url = Utils.getUtilPropertyString(connDSN + ".url");
            if (schemaName != null) {
                url = SortUtils.replaceSchemaName(url, schemaName);
            }
            if (url == null) {
                Utils.log(false, "HCI264E", new Object[]{connDSN + ".url"});
                RC = 8;
            } else {
                try {
                    // The URL inside the property set is patched too, since the whole set is
                    // passed to DriverManager with the URL.
                    Properties props = Utils.getUtilProperties(connDSN + "");
                    String urlProp = props.getProperty("url"); 
                    if (schemaName != null && urlProp != null) {
                        urlProp = SortUtils.replaceSchemaName(urlProp, schemaName);
                        props.setProperty("url", urlProp);
                    }
                    String driverClassName = props.getProperty("driver");
                    boolean driverClassLoadedOrNotRequired;
                    if (driverClassName != null) {
                        Utils.log(false, "HCI284I", new Object[]{driverClassName + " driver found in properties"});
                        try {
                            // Instantiating the driver class triggers its registration with
                            // DriverManager; when no class is named, JDBC 4 driver discovery is
                            // relied upon.
                            Class.forName(driverClassName).getDeclaredConstructor().newInstance();
                            driverClassLoadedOrNotRequired = true;
                            Utils.log(false, "HCI284I", new Object[]{driverClassName + " loaded successfully"});
                        } catch (Exception e) {
                            Utils.log(false, "HCI275E", new Object[]{connDSN, driverClassName});
                            RC = 8;
                            driverClassLoadedOrNotRequired = false;
                        }
                    } else {
                        driverClassLoadedOrNotRequired = true;
                        Utils.log(false, "HCI284I", new Object[]{"JDBC driver class name not provided but not required as of JDBC4"});
                    }  
                    if (driverClassLoadedOrNotRequired) {
                        Utils.log(false, "HCI284I", new Object[]{"Attempting new DB connection"});
                        Connection tryconn = DriverManager.getConnection(url, props); 
                        if (tryconn != null) {
                            Utils.log(false, "HCI284I", new Object[]{"Successfully attained DB connection, adding to connection list"});
                        }
                        connList.add(tryconn);
                    } else {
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

    /**
     * Errors from cleanup are swallowed so that System.exit always runs with the given code.
     */
    public static void exit(int returnCode) {
        try {
            cleanup(returnCode);
        } catch (Exception e) {}
        System.exit(returnCode);
    }

    /**
     * Removes temporary data according to the return code: 0 deletes sorter work files and temp
     * files, 16 empties the output files, and other codes leave files in place before the
     * directories are deleted.
     */
    private static void cleanup(int returnCode) throws IOException {

        // If the sort temp path is a "tempdummy" location, delete it
        String tempDummyPath = System.getProperty("sort.temppath");
        if (tempDummyPath != null && !tempDummyPath.trim().isEmpty()) {
            File tempDir = new File(tempDummyPath);
            // Only a path whose last name contains "tempdummy" is removed, and File.delete fails
            // on a directory that is not empty.
            if (tempDir != null && tempDir.getName().toLowerCase().contains("tempdummy")) {
                tempDir.delete();
            }
        }

        // If no sorter directory exists yet, this call creates one, which is then deleted below.
        String sorterTempDirPath = HSORT.getSorterTempDir();
        if (sorterTempDirPath != null && !sorterTempDirPath.trim().isEmpty()) {
            File sorterTempDir = new File(sorterTempDirPath);
            if (sorterTempDir != null && sorterTempDir.isDirectory()) {
                if (returnCode == 0) {
                    // Only files whose names contain "big-sorter", "joinkeys." or "dupkeys."
                    // (ignoring case) are deleted, so other files keep the directory from being
                    // removed.
                    for (File tempFile : sorterTempDir.listFiles()) {
                        if (tempFile.getName().toLowerCase().contains("big-sorter") ||
                            tempFile.getName().toLowerCase().contains("joinkeys.") ||
                            tempFile.getName().toLowerCase().contains("dupkeys.")) {
                            tempFile.delete();
                        }
                    }
                } else if (returnCode == 16 && outputFiles != null) {
                    // Truncate existing output files
                    for (File outputFile : outputFiles) {
                        if (outputFile != null && outputFile.exists()) {
                            (new FileOutputStream(outputFile.getAbsolutePath())).close();
                        }
                    }
                }
                // Must run before the temp directory is deleted, because the sorter directory
                // lives inside it and a non-empty directory cannot be deleted.
                sorterTempDir.delete();
            }
        }
        String tempDirPath = HSORT.getTempDir();
        File tempDir = new File(tempDirPath);
        // Temp files are deleted only after a successful run; otherwise they remain and the
        // directory delete below does nothing.
        if (tempDir != null && tempDir.isDirectory() && returnCode == 0) {
            for (File tempFile : tempDir.listFiles()) {
                tempFile.delete();
            }
        }
        tempDir.delete();
    }

}
