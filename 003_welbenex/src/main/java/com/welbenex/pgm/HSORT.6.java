/*
 * Runs a batch sort utility from the command line. main checks the license, loads arguments and
 * properties, reads the job id, and sets a memory ceiling from the JVM heap and -Xmx. It then
 * keeps only the sort-related DD names, finds the input datasets, applies SYMNAMES substitution to
 * the SYSIN control statements and validates them. Finally it picks a charset from the input DCB
 * and either runs the VSAM path or builds an instance and chains its sort steps. Static fields
 * hold state that lives across the run: job id, input DCBs, a PDS flag, the original SYSIN and the
 * memory limit. Instance helpers convert input and output files between record formats.
 */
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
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

  /**
   * Default ceiling of 4,000,000,000 bytes. main replaces it with the JVM's maximum heap, then
   * with a smaller -Xmx value, and copies the result into SortUtils.MAX_MEMORY_SIZE so both
   * classes use one limit.
   */
  private static long MAX_MEMORY_SIZE = 4_000_000_000L;
  /**
   * Parsed in main from the currentjobid system property; a missing or non-numeric value leads to
   * return code 16.
   */
  public static Integer jobId;
  private int recordLength;
  private int outputRecordLength;
  private Charset charset;
  private long recordsRead;
  private boolean loggingOn;
  /**
   * Set true only in transformOutput, after an FTOV output's DCB has been switched to variable
   * format with the enlarged LRECL.
   */
  private boolean updateOutputRecordLength = false;
  private Map<String, String> dds;
  /**
   * Keyed by output file path; a true entry makes transformOutput convert that file to IBMV
   * variable records, and getOrDefault treats absent paths as false.
   */
  private Map<String, Boolean> outfilFTOV = new HashMap<>();
  private List<File> inputFiles;
  /**
   * Indexed in step with outDCBs; appendNewOutputToOriginalContent reads entry outIdx as the prior
   * content, so it needs an entry for every output index it is called with.
   */
  private List<File> copiedOriginalOutputFiles;
  private List<String> sysIn;
  /**
   * Snapshot of the control statements taken in main before JOINKEYS renaming and symbol
   * substitution alter the working list.
   */
  private static List<String> initialSysinDataList;
  private List<SortField> sortFields;
  /**
   * Filled in main only when at least one input path was found; otherwise it keeps its default
   * value.
   */
  private static List<DCB> inDCBList;
  private List<DCB> outDCBs;
  /**
   * One map per sort field, filled by populateCollationKeys either with real keys or with empty
   * maps.
   */
  private List<Map<String, CollationKey>> collationKeys = null;
  /**
   * Set in main when any input dataset name is recognised as a PDS.
   */
  private static boolean isPDS = false;

  private static String systemArgumentsFileName = "SYSTEMENVARGS";


  public static void main(String[] argv) throws FileNotFoundException, IOException {
    int utilRC;
    utilRC = 0;

    // A non-empty result is an error message; it is logged and exit is called with 16.
    String licenseCheckResult = HCILicensing.LicenseCheck("hpaas-srt-rts", 1, false);
    if (licenseCheckResult.compareTo("") != 0) {
      utilRC = 16;
      Utils.log(true, "HCI001E", new Object[]{licenseCheckResult});
      exit(utilRC);
    }

    // Optional system property naming a file of extra environment arguments, loaded before the
    // command-line arguments are parsed.
    String systemArgumentsFile = System.getProperty(systemArgumentsFileName);
    if (systemArgumentsFile != null){
       loadAndParseSystemEnv(systemArgumentsFile);
    }

    System.setProperty("hsort.lib.logging", "false");

    Utils.parseArgs(argv);

    // If the deploy properties cannot be loaded, the utility properties are merged with system
    // properties instead.
    if (!Utils.loadUtilProperties("deploy", true)) {
      Utils.mergeUtilPropertiesWithSystem();
    }
    System.setProperty("hsort.lib.logging", "true");
    //Get job ID
    try {
      // parseInt throws on a null or non-numeric property, and the catch turns that into RC 16.
      jobId = Integer.parseInt(System.getProperty("currentjobid"));
    } catch (Exception e) {
      utilRC = 16;
      Utils.log(true,"HCI001E",new Object[]{"Could not get the job id property"});
      exit(utilRC);
    }
    // This local shadows the field of the same name; it is what gets passed to the constructor or
    // to the VSAM path.
    boolean loggingOn = EBPConfig.isHSORTLoggingOn();
    String propFileLocation = HSORTConfig.getPropFileLocation();
    if (propFileLocation != null) {
      SortMessagingService.printToSystemOut("hsort.properties file found in: " + propFileLocation);
    } else {
      SortMessagingService.printToSystemOut("hsort.properties file is not found");
    }
    if (HSORT.keepHexValues()) {
      SortMessagingService.printToSystemOut("HEX VALUES WILL NOT BE CONVERTED");
    }

    // Example: with -Xmx2g and a reported heap max of 4 GB, the limit is first set to the heap
    // max, then lowered to 2147483648 because it is smaller. The message then prints ceil(2.147) =
    // 3 GB, since it divides by 10^9 while -Xmx suffixes are binary.
    long xmxValue = HSORT.getXmxFromArguments(ManagementFactory.getRuntimeMXBean().getInputArguments());
    long memorySize = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();

    // getMax returns -1 when no maximum is defined; in that case the 4,000,000,000 default stays.
    if (memorySize != -1) {
      MAX_MEMORY_SIZE = memorySize;
      SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
      SortMessagingService.printToSystemOut(String.format("The maximum size of the memory allocation pool is %d GB", (int)Math.ceil(memorySize/(double)1000000000)));
    }
    // -Xmx can only lower the limit. If the heap max was -1, no positive -Xmx is smaller, so the
    // default is kept.
    if (xmxValue != -1) {
      if (xmxValue < memorySize) {
        MAX_MEMORY_SIZE = xmxValue;
        SortUtils.MAX_MEMORY_SIZE = MAX_MEMORY_SIZE;
      }
    }

    SortMessagingService.printToSystemOut(String.format("HSORT is using a maximum of %d GB of memory", (int)Math.ceil(MAX_MEMORY_SIZE/(double)1000000000)));

    // Set up DD statements for system output and reports
    Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);

    Utils.welcome("HSORT");

    HashMap<String, String> dds = Utils.getDDNames();
    if (dds == null) {
      Utils.log(false, "HCI259E", new Object[]{"Error: Cannot get DD names!"});
      utilRC = 16;

      // Exit on error
      HSORT.exit(utilRC);
    }

    //get SYSIN data
    List<String> sysinDataList = null;
    List<String> fullSystemIn = new ArrayList<>();
    try {
      // The full SYSIN is kept for setUpParametersForSort, while sysinDataList holds only the
      // extracted control statements, with unsupported options filtered out.
      fullSystemIn = SortUtils.getFullSystemIn();
      sysinDataList = SortUtils.getSysinData(fullSystemIn);
      SortMessagingService.printToSystemOut("HSORT SortUtils.getSysinData(" + sysinDataList + ")");
      // Filter unsupported SORT options
      sysinDataList = filterUnsupportedSortOptions(sysinDataList);
      SortMessagingService.printToSystemOut("HSORT filterUnsupportedSortOptions(" + sysinDataList + ")");
    } catch (IOException e) {
      Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
      utilRC = 16;

      // Exit on error
      HSORT.exit(utilRC);
    }

    // Catches the case where reading returned null without throwing.
    if (sysinDataList == null) {
      Utils.log(false, "HCI258E", new Object[]{"Error: Cannot read system input!"});
      utilRC = 16;

      // Exit on error
      HSORT.exit(utilRC);
    }
    // Preserve sysinDataList before modifying it
    initialSysinDataList = new ArrayList<>(sysinDataList);

    //only work with DDCards that start with sortin, sortout, sortof, symnames, symnout
    List<String> ddNames = new ArrayList<>(dds.keySet());
    SortMessagingService.printToSystemOut("HSORT "
            + "Only work with DDCards that start with sortin, sortout, sortof, symnames, symnout,file1 and file2 (for JOINKEYS statements) sysinDataList("+sysinDataList+")");
    // Iterates over a copy of the keys because dds is modified inside the loop; iterating
    // dds.keySet directly would fail on removal.
    for (String ddNamesKey : ddNames) {
      // Keep the supported DD names as they are
      if (ddNamesKey.toUpperCase().startsWith("SORTIN")
              || ddNamesKey.toUpperCase().startsWith("SORTOUT")
              || ddNamesKey.toUpperCase().startsWith("SORTOF")
              || ddNamesKey.toUpperCase().startsWith("SORTXSUM")
              || ddNamesKey.toUpperCase().startsWith("SYMNOUT")
              || ddNamesKey.toUpperCase().startsWith("SYMNAMES")
              || ddNamesKey.toUpperCase().startsWith("FILE1")
              || ddNamesKey.toUpperCase().startsWith("FILE2")
              || ddNamesKey.toUpperCase().startsWith("SORTJNF1")
              || ddNamesKey.toUpperCase().startsWith("SORTJNF2")
              || ddNamesKey.toUpperCase().startsWith("SORTDBIN")) {
        continue;
      }

      SortMessagingService.printToSystemOut("HSORT "
              + " file1 and file2 ddNamesKey("+ddNamesKey+")");
      // For a DD outside the supported prefixes, a JOINKEYS line naming it is rewritten to the
      // standard name and its map entry moves with it. Example: "JOINKEYS F1=MASTER" with DD
      // master becomes "JOINKEYS F1=FILE1", and dds maps file1 to master's path.
      if (sysinDataList.stream().anyMatch(line -> line.toUpperCase().contains("JOINKEYS") && line.toUpperCase().contains(ddNamesKey.toUpperCase()))) {
        // If sysinDataList contains JOINKEYS and the line containing ddNamesKey is in JOINKEYS,
        // rename the ddNamesKey to FILE1 or FILE2 based on the F1 or F2 in order to keep it in the DDs map
        for (int i = 0; i < sysinDataList.size(); i++) {
          if (sysinDataList.get(i).contains("F1=" + ddNamesKey.toUpperCase())) {
            sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE1"));
            dds.put("file1", dds.remove(ddNamesKey));
          } else if (sysinDataList.get(i).contains("F2=" + ddNamesKey.toUpperCase())) {
            sysinDataList.set(i, sysinDataList.get(i).replaceFirst(ddNamesKey.toUpperCase(), "FILE2"));
            dds.put("file2", dds.remove(ddNamesKey));
          }
        }
        continue;
      }

      // DDs that are neither supported nor named in JOINKEYS are dropped, so later DSN lookups see
      // only sort-related entries.
      dds.remove(ddNamesKey);
    }

    SortMessagingService.printToSystemOut("HSORT "
            + "filterUnsupportedSortOptions("+sysinDataList+")");

    // Input sources are tried in order SORTIN, SORTDBIN, SORTJNF, FILE, and the first non-empty
    // result wins.
    List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
    if (inputDSNPaths.isEmpty()) {
      inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTDBIN);
    }
    if (inputDSNPaths.isEmpty()) {
      inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTJNF);
    }
    // Add logic to consider all the files that start with FILE to be SORTIN
    if (inputDSNPaths.isEmpty()) {
      inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.FILE);
    }


    // Check case when SORTIN doesn't exist
    if (inputDSNPaths.isEmpty() &&
            // Check if the SORTIN .initdcb property exists
            System.getProperty(DSNLabelPrefix.SORTIN.getPrefix() + ".initdcb") != null) {
      // Reached only when no input path was found and the SORTIN initdcb property is set. With no
      // paths and no such property the run continues, and inDCB stays null.
      Utils.log(true, "HCI001E", new Object[]{"Error: HSORT cannot proceed without knowing the record length or record format of SORTIN. Exiting with RC 16"});
      utilRC = 16;

      HSORT.exit(utilRC);
    }

    List<String> symNamesDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNAMES);
    SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SYMNOUT);
    // The symbol table built from the SYMNAMES datasets is also handed to printSymnout at the end
    // of the chain.
    List<String> symbolTable = SortUtils.getSymbolTable(symNamesDSNPaths);

    Map<String, String> symNames = SortUtils.getSymNames(symbolTable);
    // A null map means the symbols could not be parsed and gives RC 16; an empty map only skips
    // substitution.
    if (symNames == null) {
      utilRC = 16;

      HSORT.exit(utilRC);
    }


    if (!symNames.isEmpty()) {
      // Log SYSIN before symbol substitution
      SortUtils.logSymNames(sysinDataList);

      // Replace symbol names from sysin with the actual values
      fullSystemIn = applySymNames(symNames, fullSystemIn);
      // Substitution is applied to both lists so the parameter setup and the syntax checks below
      // see the same resolved values.
      sysinDataList = applySymNames(symNames, sysinDataList);
      SortMessagingService.printToSystemOut("HSORT "
              + " applySymNames("+symNames+","+sysinDataList+")");
    }
    // Check is JCL operators are syntactically correct
    boolean noJCLErrors = SortUtils.noSyntaxErrors(sysinDataList);
    if (!noJCLErrors) {
      utilRC = 16;

      // Exit on error
      HSORT.exit(utilRC);
    }

    // Check if the file is XSUM. If yes, check if there is any output file specified for xsumou
    boolean xSumOutputFile = SortUtils.isXSumOutputDDSPresent(sysinDataList, dds);
    // A missing XSUM output only produces a warning; the run continues.
    if (!xSumOutputFile) {
      SortMessagingService.printToSystemErr("XSUM with no output file specified, XSUM ignored");
    }

    DCB inDCB = null;
    if (!inputDSNPaths.isEmpty()) {
      // The DCB from SortUtils.getInDCB is preferred; the first input dataset's DCB is the
      // fallback.
      inDCB = SortUtils.getInDCB();

      // Get the input DCBs
      inDCBList = SortUtils.getInOutDCBs(inputDSNPaths);
      if (inDCB == null) {
        inDCB = inDCBList.get(0);
      }

      // Flag whether any input dataset is a PDS
      for (DCB dcb : SortUtils.getInOutDCBs(inputDSNPaths)) {
        // isPDS ends true if any input dataset name is a PDS, and the loop stops at the first one
        // found.
        if (isPDS = SortUtils.isPDS(dcb.getDatasetName())) {
          isPDS = true;
          break;
        }
      }
    }


    // A DCBDB input DCB selects table mode; any other DCB, or none, is reported as file mode.
    if (inDCB instanceof DCBDB) {
      SortMessagingService.printToSystemOut("The job is running in Table DCB mode.");
    } else {
      SortMessagingService.printToSystemOut("The job is running in File DCB mode.");
    }


    Charset charset = HSORT.getCharsetFromDCB(inDCB);

    // Only SORTIN datasets are checked for VSAM organization, so SORTDBIN, SORTJNF and FILE inputs
    // always take the regular path.
    boolean isInputVSAM = checkIfInputIsVSAM(dds);

    // Check if it is VSAMSORT
    if (isInputVSAM) {
      utilRC = performVSAMSORT(charset, sysinDataList, loggingOn);
    } else {
      // Create HSORT instance with necessary parameters
      HSORT hsort = new HSORT(charset, dds, sysinDataList, loggingOn);

      // method chaining
      utilRC = hsort
          .setUpParametersForSort(fullSystemIn, null)
          .parseSysIn()
          .performSort(inDCB)
          .printStatistics()
          .printSymnout(symbolTable)
          .writeToVSAMOnCondition()
          .writeRecordLengthToDCB();
    }

    // The return code is printed and logged before exit is called with it.
    SortMessagingService.printRC(utilRC);

    // Print goodbye message
    Utils.log(false, "HCI257I", new Object[]{"HSORT", utilRC});
    Utils.goodBye("HSORT", utilRC);

    // Exit normally
    HSORT.exit(utilRC);
  }

  /**
   * Works in two passes over a new list, leaving the input unmodified. The first pass joins
   * continuation lines; the second replaces each symbol as a whole word. Example: "SORT
   * FIELDS=(KEY1," followed by "A)" with KEY1=1,5,CH is joined to "SORT FIELDS=(KEY1,A)", then
   * becomes "SORT FIELDS=(1,5,CH,A)". Any exception prints a syntax message and calls exit with
   * 16.
   */
  public static List<String> applySymNames(Map<String, String> symNames, List<String> sysIn) {

    List<String> symNamesAppliedList = new ArrayList<>();
    try {
      for (int i = 0; i < sysIn.size(); i++) {
        String fullIn = sysIn.get(i);
        String fullInTrimmed = fullIn.trim();
          // Join continuation lines while a symbol name appears in the statement or the next line
          // and the joined length stays within 72 columns
          while (fullInTrimmed.endsWith(",")) {
            String fullInTrimmedFinal =fullInTrimmed;
            int nextIndex = i + 1;
            if (nextIndex < sysIn.size()) {
              boolean keyFound = symNames.keySet().stream()
                      .anyMatch(k -> fullInTrimmedFinal.contains(k) || sysIn.get(nextIndex).trim().contains(k));
              // The joined trimmed text must fit in 72 characters, and a symbol must appear in one
              // of the two lines; otherwise the lines stay separate.
              boolean isValidLength = fullInTrimmedFinal.length() + sysIn.get(nextIndex).trim().length() <= 72;

              if (keyFound && isValidLength) {
                i++;
                String nextSysIn = sysIn.get(i).trim();
                // stripTrailing keeps the first line's indentation but drops its trailing spaces
                // before the trimmed continuation is appended.
                fullIn = fullIn.stripTrailing() + nextSysIn;
                fullInTrimmed = fullInTrimmed + nextSysIn;
              } else {
                break;
              }
            } else {
              break;
            }
          }
          symNamesAppliedList.add(fullIn);
      }


      for (int i = 0; i < symNamesAppliedList.size(); i++) {

        String fullIn = symNamesAppliedList.get(i);
        String fullInTrimmed = fullIn.trim();

        for (String symName: symNames.keySet()) {
          // Skip empty symbols.
          if (symName.trim().isEmpty()) {
            continue;
          }
          // Skip commented symbols
          if (symName.startsWith("*")) {
            continue;
          }

          if (fullIn.contains(symName)) {
            // The word boundaries stop KEY1 from matching inside KEY10.
            String symNamePattern = "\\b" + symName + "\\b";
            String symNameValue = symNames.get(symName);

            // INREC / OUTREC / JOINKEYS / REFORMAT use the first two parts of a multi-part value;
            // MERGE / SORT / SUM / INCLUDE / OMIT do so only when FORMAT is present
            if (fullInTrimmed.startsWith("INREC") || fullInTrimmed.startsWith("OUTREC") ||
                    fullInTrimmed.startsWith("JOINKEYS") || fullInTrimmed.startsWith("REFORMAT")) {
              // Example: value "1,5,CH" inside INREC becomes "1,5", dropping the format part; a
              // single-part value is inserted whole.
              if ((symNameValue.split(",").length >= 2)) {
                fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
              } else {
                fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
              }
            } else if (fullInTrimmed.startsWith("MERGE") || fullInTrimmed.startsWith("SORT") ||
                    fullInTrimmed.startsWith("SUM") || fullInTrimmed.startsWith("INCLUDE") ||
                    fullInTrimmed.startsWith("OMIT")) {
              // FORMAT may appear anywhere in the statement. A value with fewer than two comma
              // parts makes index [1] throw here, which reaches the catch and gives RC 16.
              if (fullIn.contains("FORMAT")) {
                fullIn = fullIn.replaceAll(symNamePattern, symNameValue.split(",")[0].trim() + "," + symNameValue.split(",")[1].trim());
              } else {
                fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
              }
            } else {
              // Any other statement type gets the full value unchanged.
              fullIn = fullIn.replaceAll(symNamePattern, symNameValue);
            }
            symNamesAppliedList.set(i, fullIn);
          }
        }
      }
    } catch (Exception exc) {
      SortMessagingService.printToSystemErr("SYMBOL, VALUE OR SYNTAX IS INVALID");
      HSORT.exit(16);
    }
    return symNamesAppliedList;
  }

  /**
   * Returns the first -Xmx argument in bytes, or -1 if there is none. Example: "-Xmx512m" keeps
   * the digits 512 and multiplies by 1048576, giving 536870912; a value with no suffix is taken as
   * bytes. An -Xmx argument with no digits makes parseLong throw.
   */
  private static long getXmxFromArguments(List<String> args) {
    long xmx = -1;
    for (String arg : args) {
      String currArg = arg.toLowerCase().trim();

      if (!currArg.startsWith("-xmx")) {
        continue;
      }

      // Normalize to integer
      // Remove all non-digit characters
      String numStr = currArg.replaceAll("[^0-9]", "");

      // Parse as integer
      xmx = Long.parseLong(numStr);

      if (currArg.endsWith("k")) {
        xmx *= 1024;
      } else if (currArg.endsWith("m")) {
        xmx *= 1048576;
      } else if (currArg.endsWith("g")) {
        xmx *= 1073741824;
      }
      break;
    }
    return xmx;
  }

  /**
   * The charset is chosen in this order: the DCB's charset, or, when there is no DCB, the
   * dcb.DEFAULT-charset property. ISO-8859-1 is the fallback when neither is set. Invalid names
   * also fall back to it through getCharsetFromString.
   */
  private static Charset getCharsetFromDCB(DCB dcb) {
    if (dcb == null) {
      SortMessagingService.printToSystemOut("Charset isn't specified in the DCB. Searching in ebp.properties...");

      // Try to get charset from the ebp.properties
      String propertyCharset = EBPConfig.getPropertyString("dcb.DEFAULT-charset");
      if (propertyCharset != null && !propertyCharset.isEmpty()) {
        return HSORT.getCharsetFromString(propertyCharset);
      } else {
        SortMessagingService.printToSystemOut("Charset isn't specified in ebp.properties. " +
                "Going to use a default charset.");

        // Default charset isn't specified. Return ISO-8859-1 as a default charset
        return StandardCharsets.ISO_8859_1;
      }
    }

    String charset = (dcb.getCharset());
    if (charset != null && !charset.isEmpty()) {
      return HSORT.getCharsetFromString(charset);
    } else {
      SortMessagingService.printToSystemOut("Charset isn't specified. Going to use a default charset.");

      // Default charset isn't specified. Return ISO-8859-1 as a default charset
      return StandardCharsets.ISO_8859_1;
    }
  }

  /**
   * Only illegal or unsupported names are caught; callers pass non-null, non-empty strings.
   */
  private static Charset getCharsetFromString(String charsetStr) {
    try {
      Charset charset = Charset.forName(charsetStr);
      return charset;
    } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
      SortMessagingService.printToSystemOut(String.format("Charset '%s' is not valid. %s",
              charsetStr,
              "Going to use a default charset."));
      return StandardCharsets.ISO_8859_1;
    }
  }

  /**
   * Builds fresh DCBs for the SORTIN paths and returns true at the first one with VS organization.
   */
  private static boolean checkIfInputIsVSAM(HashMap<String, String> dds) {
    List<String> inputDSNPaths = SortUtils.getInputOutputDSNs(dds, DSNLabelPrefix.SORTIN);
    List<DCB> inDCBs = new ArrayList<>();
    if (inputDSNPaths.isEmpty()) {
      return false;
    }

    inDCBs = SortUtils.getInOutDCBs(inputDSNPaths);

    for (DCB dcb : inDCBs) {
      if (dcb.isOrganization(DCB.Organization.VS)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Example: a sortin path ending in PAY.MASTER.DAT yields "pay_master_dat".
   */
  private static String getDatabaseNameFromSortin() {
    String filepath = Utils.getDSNPathStartingWith("sortin");
    return Paths.get(filepath).getFileName().toString().toLowerCase().replace(".", "_");
  }


  /**
   * Relies on recordLength, sortFields, charset and recordsRead being set beforehand. When keys
   * are unused, one empty map per sort field keeps per-field indexes valid.
   */
  private void populateCollationKeys(boolean collationKeysUsed, List<File> inputFiles) throws IOException {
    if (collationKeysUsed) {
      this.collationKeys = SortUtils.getCollationKeysForEachSortField(inputFiles, recordLength, sortFields, charset, loggingOn, recordsRead);
    } else {
      this.collationKeys = SortUtils.initEmptyCollationKeys(sortFields.size());
    }
  }

  // Convert the input files to fixed-size records, from RDW or line sequential format
  private void transformInput(DCB inputDCB) {
    // Protocol priority is SYNC, then IBMV, then IBMVB. A null DCB or no matching protocol means
    // the input is treated as line sequential.
    DCB.Protocol protocol = null;
    if (inputDCB != null && inputDCB.hasProtocol(DCB.Protocol.SYNC)) {
      protocol = DCB.Protocol.SYNC;
    } else if (inputDCB != null && inputDCB.hasProtocol(DCB.Protocol.IBMV)) {
      protocol = DCB.Protocol.IBMV;
    } else if (inputDCB != null && inputDCB.hasProtocol(DCB.Protocol.IBMVB)) {
      protocol = DCB.Protocol.IBMVB;
    }

    if (protocol == null) {
      // The inputFiles list is replaced by the converted files, so later steps read fixed-size
      // records.
      this.inputFiles = this.inputFiles.stream()
              .map(file -> transformLineSequentialFileToFixedSize(file))
              .collect(Collectors.toList());
    } else {
      final DCB.Protocol finalProtocol = protocol;
      this.inputFiles = this.inputFiles.stream()
              .map(file -> transformRecordDescriptorWordToFixedSize(file, finalProtocol))
              .collect(Collectors.toList());
    }
  }

  private void transformOutput(File outputFile, int outIdx) throws IOException {

    // Each check first guards outIdx against the DCB list size, so outputs without a DCB fall
    // through to the FTOV or line-sequential branches.
    if (outIdx < outDCBs.size() && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.SYNC)) {
      transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.SYNC, true);
    } else if (outIdx < outDCBs.size() && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMV)) {
      transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.IBMV, true);
    } else if (outIdx < outDCBs.size() && outDCBs.get(outIdx) != null && outDCBs.get(outIdx).hasProtocol(DCB.Protocol.IBMVB)) {
      transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.IBMVB, true);
    } else if (this.outfilFTOV != null && outfilFTOV.getOrDefault(outputFile.getPath(), false)) {
      // Both lengths change for good here. Example: an 80-byte output is converted with
      // recordLength 80, then recordLength and outputRecordLength become 84 to count the 4-byte
      // descriptor word. The DCB is updated to V, NONINDEXED, LRECL 84 only when it exists.
      recordLength = outputRecordLength;
      transformFixedSizeFileToRecordDescriptorWordFormat(outputFile, DCB.Protocol.IBMV, false);
      recordLength = outputRecordLength += 4;
      if (outIdx < outDCBs.size()) {
        outDCBs.get(outIdx).setRecordFormat(DCB.RecordFormat.V);
        outDCBs.get(outIdx).setOrientation(DCB.Orientation.NONINDEXED);
        outDCBs.get(outIdx).setLrecl(outputRecordLength);
        updateOutputRecordLength = true;
      }
    } else {
      transformFixedSizeFileToLineSequential(outputFile);
    }

  }

  private void appendNewOutputToOriginalContent(File outputFile, int outIdx) throws IOException {
    File originalOutputFile = copiedOriginalOutputFiles.get(outIdx);
    // The temp file sits beside the copied original and is marked for deletion when the JVM exits.
    File tempFile = new File(originalOutputFile.getAbsolutePath() + ".temp");
    tempFile.deleteOnExit();
    boolean isLineSequential = false;
    // Line-sequential handling applies only when a DCB exists at outIdx and has that orientation.
    if (this.outDCBs != null && this.outDCBs.size() > outIdx) {
      isLineSequential = this.outDCBs.get(outIdx).getOrientation() == DCB.Orientation.LINESEQUENTIAL;
    }

    // Order matters. The original content is written to the temp file first, the second call (flag
    // true) adds the new output after it, and the combined temp file is then written back over
    // outputFile.
    SortUtils.writeToVariableRecordLengthFile(originalOutputFile, tempFile, false, isLineSequential);
    SortUtils.writeToVariableRecordLengthFile(outputFile, tempFile, true, isLineSequential);
    SortUtils.writeToVariableRecordLengthFile(tempFile, outputFile, false, isLineSequential);
  }

}
