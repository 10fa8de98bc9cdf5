/*
 * Runs a set of control statements, read from standard input or from a file whose path is in the
 * "bpiipt" system property, in one of two ways. Load statements (FASTLOAD or LOAD DATA) go to
 * LoadPMParser over a JDBC connection built by setDbConnection, and the process then exits with
 * the load's return code. All other input is split into keyword/value pairs and SQL statements.
 * Each SELECT is rewritten for PostgreSQL-style dates, concatenation and casts, and the result is
 * written to a temporary file before IKJEFT01.main is called. Every hand-off to later code goes
 * through system properties such as sysin, systsin, sysrec00 and OUTPUT-FORMAT, so those must be
 * set before IKJEFT01 runs.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PTLDRIVM is used to execute mainframe-style PTLDRIVM control statements.
 */
public class PTLDRIVM {

  /**
   * Fixed text lines of a FASTLOAD control deck; the trailing blanks and the tab in the last line
   * are part of each string.
   */
  public static final String[] FASTLOAD_PREAMBLE = { 
      "FASTLOAD   INDDN SYSULD", 
      " INPUT-FORMAT SEQ      ",
      " OUTPUT-CONTROL BUILD  ",
      " RESUME NO   REPLACE\t"
  };
  
  public static final String FASTLOAD_INTO_TABLE = " INTO TABLE  %s";
  public static final String FASTLOAD_HEADER = " (";
  /**
   * The column name is left-aligned in 20 columns and the start and end positions are
   * right-aligned in 7 and 6 columns. For example, ("ID", 1, 4) gives " ID" padded to 21
   * characters, followed by "POSITION(      1:     4 )".
   */
  public static final String FASTLOAD_COLUMN_POSITION = " %-20s POSITION(%7s:%6s )";
  public static final String FASTLOAD_TYPE_NO_SIZE = "   %s";
  public static final String FASTLOAD_TYPE_WITH_SIZE = "   %-20s(%6s)";
  public static final String FASTLOAD_NULLIF = "        NULLIF(%12s ) = X'FF'";
  public static final String FASTLOAD_NULLIF_FIXED = "        NULLIF(%12s ) = X'FFFF'";
  public static final String FASTLOAD_COMMA = "     ,";
  public static final String FASTLOAD_TRAILER = " )";  

  /**
   * Reads the PTLDRIVM control statements (SYSIN, or BPIIPT when run as the
   * batch processor) and either performs a LOAD request directly or rewrites
   * the SQL statements and runs them through IKJEFT01 / DSNTIAUL2.
   * 
   * @param args General command-line parameters; "EP=UTLGLCTL/ssid" or "EP=BPLBCTL"
   */
  public static void main(String[] args) {
    // Group 1 is the count with its trailing blanks, group 2 is the unit word, and group 3 is the
    // delimiter after it: a blank, comma, ')' or an empty match at end of line. For example, "3
    // YEARS)" gives "3 ", "YEARS" and ")".
    Pattern YEAR_PATTERN = Pattern.compile("(\\d+\\s+)(YEARS?)([ ,\\)]|$)");

    Pattern DAY_PATTERN = Pattern.compile("(\\d+\\s+)(DAYS?)([ ,\\)]|$)");
    // The subsystem name must have at least four letters or digits, so a shorter word after
    // CONNECT does not match.
    Pattern CONNECT_PATTERN = Pattern.compile("CONNECT\\s+([A-Za-z0-9]{4,})"); 
    Pattern LIST_PATTERN = Pattern.compile("LIST\\s+DDNAME\\s*\\(([A-Za-z0-9]{1,8})"); 
    Pattern INDDN_PATTERN = Pattern.compile("\\s+INDDN\\s+([A-Za-z0-9]{1,8})"); 

    boolean isBatchProcessor = false;
    String allocDD = null;
    String listDD = null;
    String ssid = null;
    String inddnDD = null;
    // Arguments are handled in order, so a later EP= argument overwrites the ssid set by an
    // earlier one.
    for (String arg : args) {
      // Everything after the first '/' becomes the subsystem ID. For "EP=UTLGLCTL/ABCD,DEBUG" the
      // debug property is set and ssid becomes "ABCD".
      if (arg.startsWith("EP=UTLGLCTL/")) {
        ssid = arg.substring(arg.indexOf('/') + 1);
        if (ssid.contains(",DEBUG")) {
          System.setProperty("debug", "true");
          ssid = ssid.substring(0, ssid.indexOf(",DEBUG"));
        }  
        ssid = ssid.trim();
      } else if (arg.startsWith("EP=BPLBCTL")) {
        isBatchProcessor = true;
        // The options file comes from the "bpiopt" property. The first line matching CONNECT sets
        // the ssid and the first LIST DDNAME(...) line sets listDD. If the file cannot be opened,
        // getFileAsInputStream logs the error and returns null, and both scans are skipped.
        String dd_bpiopt = System.getProperty("bpiopt");
        InputStream bpioptInputStream = getFileAsInputStream(dd_bpiopt);
        if (bpioptInputStream != null) {
          try {
            List<String> optionsList = inputStreamToList(bpioptInputStream);
            for (String str : optionsList) {
              Matcher matcher = CONNECT_PATTERN.matcher(str);
              if (matcher.find()) {
                ssid = matcher.group(1);
                break;
              }
            }
            for (String str : optionsList) {
              Matcher matcher = LIST_PATTERN.matcher(str);
              if (matcher.find()) {
                listDD = matcher.group(1);
                break;
              }
            }
          } catch (IOException e) {
            EBP.logError("main bpiopt read failed", e);
          }
        }
      }
    }

    // Both the load path and the SQL path need a subsystem, so the program stops here with code 16
    // when none was given.
    if (ssid == null) {
      System.err.println("DB subsystem ID must be specified");
      System.exit(16);
    }

	boolean isLoadRequest = false;
	List<String> sysinList = null;
	boolean isBpiiptRequest = false;
    
    try {
      // Batch input is cut to 80 columns; standard input goes through the single-argument
      // overload, which cuts it to 72.
      if (isBatchProcessor) {
        String dd_bpiipt = System.getProperty("bpiipt");
        InputStream bpioptInputStream = getFileAsInputStream(dd_bpiipt);
        sysinList = inputStreamToList(bpioptInputStream, 80);
        isBpiiptRequest = true;
      } else {
        sysinList = inputStreamToList(System.in);
      }

    } catch (IOException e) {
      EBP.logError("main sysin read failed", e);
    }
    
    // sysinList stays null only when reading threw an IOException, which was logged above.
    if (sysinList == null) {
      System.err.println("Unable to retrieve SYSIN data");
      System.exit(16);
    }
    
    if (isBpiiptRequest) {
      // These patterns pick the DD name, data set name, record length and record format out of
      // ALLOC FI(...) DA(...) LRECL(...) RECFM(...) operands, which may be spread over several
      // lines.
      Pattern ALLOC_PATTERN = Pattern.compile("ALLOC\\s+FI\\(\\s*([A-Za-z0-9]{1,8})\\)"); 
      Pattern DA_PATTERN = Pattern.compile("\\s+DA\\(\\s*([A-Za-z0-9'.]{1,32})\\)"); 
      Pattern LRECL_PATTERN = Pattern.compile("\\s+LRECL\\(\\s*([0-9]{1,5})\\)"); 
      Pattern RECFM_PATTERN = Pattern.compile("\\s+RECFM\\(\\s*([A-Z,]{1,13})\\)"); 

      String daStr = null;
      String lreclStr = null;
      String recfmStr = null;
    
      // A later matching line replaces an earlier value, and the scan stops once all four values
      // have been found.
      for (String str : sysinList) {
        Matcher matcher = ALLOC_PATTERN.matcher(str);
        if (matcher.find()) {
          allocDD = matcher.group(1); 
        }
        matcher = DA_PATTERN.matcher(str);
        if (matcher.find()) {
          daStr = matcher.group(1);
        }
        matcher = LRECL_PATTERN.matcher(str);
        if (matcher.find()) {
          lreclStr = matcher.group(1);
        }
        matcher = RECFM_PATTERN.matcher(str);
        if (matcher.find()) {
          recfmStr = matcher.group(1);
        }
        if (allocDD != null & daStr != null & lreclStr != null & recfmStr != null) {
          break;
        }
      }
      // The data set is only described when all four operands were found. The quotes are removed
      // from DA, so DA('A.B') becomes file "A.B" under the ebp.datalib directory.
      if (allocDD != null & daStr != null & lreclStr != null & recfmStr != null) {
        String ebp_data = System.getProperty("ebp.datalib");
        Path ebp_data_path = Paths.get(ebp_data);
        DCB dcb = DCBFactory.getInstance(daStr.replaceAll("'", ""), ebp_data_path.toString(), true);
        int recLen = Integer.parseInt(lreclStr);
        dcb.setLrecl(recLen);
        // Variable formats get maximum record length LRECL, minimum 4 and a protocol prefix, and
        // an InvalidDCBException from setProtocol is ignored. Any other RECFM is saved as FB.
        if (recfmStr.startsWith("V")) {
          dcb.setRecordMaximum(recLen);
          dcb.setRecordMinimum(4);
          dcb.setRecordFormat(DCB.RecordFormat.V);
          dcb.setOrganization(DCB.Organization.PS);
          try {
            dcb.setProtocol("IBMV:");
          } catch (DCB.InvalidDCBException e) {
          }
        } else {
          dcb.setRecordFormat(DCB.RecordFormat.FB);
          dcb.setOrganization(DCB.Organization.PS);
        }
        dcb.saveDCB();
        // The DD name itself becomes a property that holds the full file path. The batch branch
        // further down reads this property to set sysrec00.
        System.setProperty(allocDD, ebp_data_path.toString() + "/" + daStr.replaceAll("'", ""));
      }
    }

    // A FASTLOAD request is turned into LOAD DATA text in place, and the INDDN name on the first
    // line that has one chooses the input file. A request that already starts with LOAD DATA keeps
    // inddnDD null.
    if (sysinList.get(0).trim().startsWith("FASTLOAD")) {
      String fastLoadStr = sysinList.get(0).trim();
      sysinList.set(0, fastLoadStr.replace("FASTLOAD", "LOAD DATA"));
      isLoadRequest = true;
      for (String str : sysinList) {
        Matcher matcher = INDDN_PATTERN.matcher(str);
        if (matcher.find()) {
          inddnDD = matcher.group(1);
          break;
        }
      }
    } else if (sysinList.get(0).trim().startsWith("LOAD DATA")) {
      isLoadRequest = true;
    }
    
    if (isLoadRequest) {
      int utilRC = 0;
      String sysrec_redirect = null;
      // The INDDN name is lowercased to find its property. For INDDN SYSULD, the value of property
      // "sysuld", if set, replaces "sysrec".
      if (inddnDD != null) {
        sysrec_redirect = System.getProperty(inddnDD.trim().toLowerCase());
        if (sysrec_redirect != null) {
          System.setProperty("sysrec", sysrec_redirect);
        }
      }
      // When neither the redirect nor "sysrec" is set, "sysrec01" is used, and without it the
      // program exits with code 16.
      String sysrec = System.getProperty("sysrec");
      if (sysrec == null) {
        sysrec = System.getProperty("sysrec01");
        if (sysrec == null) {
          System.err.println("Unable to retrieve SYSREC data");
          System.exit(16);
        }
      }
      // A line that holds only "usePostgresCopy", in any case, turns on both loader flags before
      // the load starts.
      for (String str : sysinList) {
        if (str.trim().equalsIgnoreCase("usePostgresCopy")) {
          System.setProperty("load.usePostgresCopy", "true");
          System.setProperty("load.useBulkLoader", "true");
          break;
        }
      }
      // setDbConnection adds the connection to this list and returns 0 on success, or 8 or 16 on
      // failure.
      List<Connection> connList = new ArrayList<Connection>(1);
      utilRC = setDbConnection(connList, ssid);
      if (utilRC > 0) {
        System.err.println("Unable to retrieve database connection");
        System.exit(16);
      }
      // If the load throws SQLException, utilRC keeps setDbConnection's 0, so the process still
      // ends with code 0 after logging.
      try (Connection conn = connList.get(0)) {
        utilRC = LoadPMParser.load(conn, sysinList, sysrec);
      } catch (SQLException e) {
        EBP.logError("main LoadPMParser load failed", e);
      }
      Connection conn = connList.get(0);
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          EBP.logError("main conn close failed", e);
        }
        connList.clear();
      }
      // The load path always ends the process here, so all code below handles only SQL requests.
      System.exit(utilRC);
    }
    
    // This runs before the statements are classified, so a literal that spans input lines is seen
    // as a single line.
    sysinList = joinMultiLineStringLiterals(sysinList);

    String pgmToExec = "DSNTIAUL2";

    HashMap<String, String> sysinPairs = new HashMap<String, String>();

    List<String> sqlList = new ArrayList<String>();
    String cmd;
    boolean isSqlPart = false;
    for (String s : sysinList) {
      // check if SQL statement...
      cmd = s.trim().toUpperCase() + "XXXXXX";
      // The upper-cased line is padded with X's before taking six characters, so short lines such
      // as "END" compare safely ("ENDXXX"). "ALTER TABLE" gives "ALTER ", which matches the case
      // with the trailing blank.
      cmd = cmd.substring(0, 6);
      switch (cmd) {
        case "SELECT":
        case "UPDATE":
        case "INSERT":
        case "DELETE":
        case "ALTER ":
          isSqlPart = true;
          break;
        default:
          break;
      }
      // Once a statement keyword is seen, every line up to and including the first line ending in
      // ';' is SQL, whatever it starts with.
      if (isSqlPart) {
        sqlList.add(s.trim());
        if (s.trim().endsWith(";")) {
          isSqlPart = false;
        }
      } else {
        // otherwise, grab SYSIN key/value pairs...
        String[] toks = s.trim().split(" ");
        // Lines are split on single blanks, so the value is the second token only when exactly one
        // blank follows the keyword. With two blanks the stored value is empty, and a one-word
        // line is stored as its own value.
        if (toks.length > 1) {
          sysinPairs.put(toks[0], toks[1]);
        } else {
          sysinPairs.put(s.trim(), s.trim());
        }
      }
    }

    // Short and long spellings are mapped to one name, and DB2LOAD counts as FIXED. Any other
    // value, or no value, leaves OUTPUT-FORMAT unset.
    if ("D".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))
        || "DSNTIAUL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))) {
      System.setProperty("OUTPUT-FORMAT", "DSNTIAUL");
    } else if ("E".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))
        || "EXTERNAL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))) {
      System.setProperty("OUTPUT-FORMAT", "EXTERNAL");
    } else if ("F".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))
        || "FIXED".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))
        || "DB2LOAD".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT"))) {
      System.setProperty("OUTPUT-FORMAT", "FIXED");
    }

    // SQL lines are grouped into statements that end at a line ending in ';'. Trailing lines with
    // no ';' form a final statement of their own.
    List<List<String>> listOfSqlLists = new ArrayList<List<String>>();
    List<String> tmpList = new ArrayList<String>();
    for (String s : sqlList) {
      tmpList.add(s);
      if (s.endsWith(";")) {
        listOfSqlLists.add(tmpList);
        tmpList = new ArrayList<String>();
      }
    }
    if (!tmpList.isEmpty()) {
      listOfSqlLists.add(tmpList);
    }

    // NULL-FILL is used first and NULLFILL only when it is missing.
    String nullFill = sysinPairs.get("NULL-FILL");
    if (nullFill == null) {
      nullFill = sysinPairs.get("NULLFILL");
    }

    if (nullFill != null) {
      // For X'40' the two characters after X' are taken, giving "40".
      if (nullFill.toUpperCase().startsWith("X'")) {
        String hexDigit = nullFill.substring(2, 4);
        System.setProperty("NULL-FILL", hexDigit);
      } else { // digit or letter specified
        // Otherwise the character after the first one is taken, which is 'A' in "'A'". Its bytes
        // in the platform default charset are passed through HexUtils.printHexBinary.
        String charVal = nullFill.substring(1, 2);
        String hexDigit = HexUtils.printHexBinary(charVal.getBytes());
        System.setProperty("NULL-FILL", hexDigit);
      }
    }

    List<String> updatedSqlList = new ArrayList<String>();

    // Each statement is rewritten on its own, and all results are added in order to one list.
    for (List<String> listSql : listOfSqlLists) {

      processFinalSqlList(YEAR_PATTERN, DAY_PATTERN, listSql, updatedSqlList);

    }

    // create temp file for SQL db statements, set "sysin" property ...
    String prefix = "PTLDRIVM_SYSIN";
    String suffix = ".tmp";

    String sysinTempFileName = null;

    try {
      // The rewritten SQL goes to a temporary file that is deleted when the JVM exits, and its
      // path is given to later code through the "sysin" property.
      File sysinTempFile = File.createTempFile(prefix, suffix);
      sysinTempFile.deleteOnExit();
      BufferedWriter bw = new BufferedWriter(new FileWriter(sysinTempFile));
      for (String s : updatedSqlList) {
        bw.write(s);
        bw.newLine();
      }
      bw.close();
      sysinTempFileName = sysinTempFile.getAbsolutePath();
    } catch (IOException e) {
      EBP.logError("main sysin temp file creation failed", e);
      System.exit(16);
    }
    
    System.setProperty("sysin", sysinTempFileName);
    // create temp file used for SYSTSIN statements, set "systsin" property ...
    prefix = "SYSTSIN";

    String tempFileName = null;
    try {
      // The command file has two lines, naming the subsystem and running DSNTIAUL2 with a plan of
      // the same name.
      File tempFile = File.createTempFile(prefix, suffix);
      tempFile.deleteOnExit();
      FileWriter fw = new FileWriter(tempFile);
      fw.write("DSN SYSTEM(" + ssid + ")");
      fw.write(System.lineSeparator());
      fw.write("RUN  PROGRAM(" + pgmToExec + ") PLAN(" + pgmToExec + ")");
      fw.write(System.lineSeparator());
      fw.close();
      tempFileName = tempFile.getAbsolutePath();
    } catch (IOException e) {
      EBP.logError("main SYSTSIN file creation failed", e);
      System.exit(16);
    }
    
    if (tempFileName == null) {
      System.err.println("Unable to create SYSTSIN file"); 
      System.exit(16);
    }
    
    System.setProperty("systsin", tempFileName);

    // On Windows the dummy data set name is "NULL" and elsewhere it is /dev/null, but the dummy is
    // only used in the batch branch.
    String dd_dummy = "/dev/null";
    if (isBatchProcessor) {
      System.setProperty("batchp", "true");
      if (listDD != null) {
        String listDDPath = System.getProperty(listDD.toLowerCase());
        System.setProperty("listdd", listDDPath);
      }
      String os = System.getProperty("os.name");
      if (os.contains("Windows") || os.contains("windows")) {
        dd_dummy = "NULL";
      }
      String ptiseldd = null;
      // In batch mode sysrec00 is chosen in this order: the allocated data set from the ALLOC
      // statement, then the "ptiseldd" property, then the dummy.
      if (allocDD != null && System.getProperty(allocDD) != null) {
        String allocDDPath =  System.getProperty(allocDD);
        System.setProperty("sysrec00", allocDDPath);
      } else if ((ptiseldd = System.getProperty("ptiseldd")) != null) {
        System.setProperty("sysrec00", ptiseldd);
      } else {
        System.setProperty("sysrec00", dd_dummy);
      }
    } else {
      // Outside batch mode, sysrec01 takes the place of a missing sysrec00, and if both are
      // missing the program exits with code 16.
      String sysrec00 = System.getProperty("sysrec00");
      if (sysrec00 == null) {
        String sysrec01 = System.getProperty("sysrec01");
        if (sysrec01 != null) {
          System.setProperty("sysrec00", sysrec01);
        } else {
          System.err.println("SYSRECnn DD required");
          System.exit(16);
        }
      }
    }

    // The name field is set before IKJEFT01.main runs. The call gets an empty argument array, so
    // the system properties set above are its input.
    IKJEFT01.name = "IKJEFT01";
    String[] argv = new String[0];
    IKJEFT01.main(argv);
  }

  /**
   * Rewrites one SQL statement, given as a list of lines, and adds the output lines to
   * updatedSqlList. First, any line holding INTO is split so that INTO starts its own line. Next,
   * date, CONCAT and current-date forms are replaced outside string literals, and long lines are
   * split once. A SELECT with INTO is then regrouped into select, into, from and where parts, and
   * each select item is cast to the type named by the matching INTO line.
   */
  private static void processFinalSqlList(Pattern YEAR_PATTERN, Pattern DAY_PATTERN, 
      List<String> sqlList, List<String> updatedSqlList) {
    List<String> selectList = new ArrayList<String>();
    List<String> intoList = new ArrayList<String>();
    List<String> fromList = new ArrayList<String>();
    List<String> whereList = new ArrayList<String>();

    Boolean nocast = Boolean.valueOf(System.getProperty("disable.proxy.functions"));

    String db2charSchema = System.getProperty("db2.functions.schema");
    if (db2charSchema == null) {
      db2charSchema = "";
    }
    if (db2charSchema != "" && !db2charSchema.endsWith(".")) {
      db2charSchema = db2charSchema + ".";
    }

    int idx = 0;

    List<String> newsqlList = new ArrayList<String>();
    List<String> intoFixList = new ArrayList<String>();
    // This is a zero-width lookahead, so splitting keeps INTO at the start of the second part. For
    // example, "SELECT A INTO :H" becomes "SELECT A " and "INTO :H".
    String intoRegex = "(?=\\b(INTO|into)\\b)";

    // Only the first two pieces of a split are kept.
    for (String str : sqlList) {
      String[] parts = str.split(intoRegex);

      if (parts.length > 1) {
        intoFixList.add(parts[0]);
        intoFixList.add(parts[1]);
      } else {
        intoFixList.add(str);
      }
    }

    sqlList = intoFixList;
    
    for (String str : sqlList) {

      // The quick test runs on the text with literals removed, so "'3 DAYS'" inside quotes does
      // not trigger the rewrite.
      String sqlOutside = extractOutsideQuotes(str);
      // DAY runs before YEAR. The inserted '1 DAY' is itself quoted, so later replacements on this
      // line skip it. For example, "- 3 DAYS)" becomes "- 3  * interval '1 DAY' )".
      if (DAY_PATTERN.matcher(sqlOutside).find()) {
        str = replaceOutsideQuotes(str, DAY_PATTERN,
            m -> m.group(1) + " * interval '1 DAY' " + m.group(3));
      }
      if (YEAR_PATTERN.matcher(sqlOutside).find()) {
        str = replaceOutsideQuotes(str, YEAR_PATTERN,
                m -> m.group(1) + " * interval '1 YEAR' " + m.group(3));
      }
      str = replaceOutsideQuotes(str, "(?i)CURRENT DATE", "CURRENT_DATE");
      str = replaceOutsideQuotes(str, "(?i)CURRENT TIMESTAMP", "CURRENT_TIMESTAMP");

      // Only the infix form is rewritten, where CONCAT is followed by something other than '('.
      // For example, "A CONCAT B" becomes "A || B", while "CONCAT(A,B)" is left as it is.
      str = replaceOutsideQuotes(str, Pattern.compile("(?i)\\s+CONCAT\\s+([^\\(])"),
          m -> " || " + m.group(1));

      // A line of 72 characters or more, with all literals closed, is split at most once. The
      // split point is the last "||", then the last ')', then the last blank, at or before index
      // 70. The delimiter starts the second piece, which may still be 72 characters or longer.
      if (str.length() >= 72 && isQuoteClosed(str)) {
        // Try to split at last '||' before 70 chars
        int ix = str.lastIndexOf("||", 70);
        if (ix < 0) {
          ix = str.lastIndexOf(")", 70);
        }
        if (ix < 0) {
          ix = str.lastIndexOf(' ', 70);
        }
        // The split only happens when it falls after position 0 and leaves the first piece with no
        // open literal. Otherwise the line is kept whole.
        if (ix > 0 && isQuoteClosed(str.substring(0, ix))) {
          String str1 = str.substring(0, ix);
          newsqlList.add(idx, str1);
          idx++;
          String str2 = str.substring(ix);
          newsqlList.add(idx, str2);
          idx++;
        } else {
          // fallback: don't split if quotes aren't closed
          newsqlList.add(idx, str);
          idx++;
        }
      } else {
        newsqlList.add(idx, str);
        idx++;

      }

    }

    sqlList = newsqlList;

    String listType = "";
    
    // Lines are sorted into sections by their leading keyword, and a line with no keyword stays in
    // the current section. Once WHERE is reached, later SELECT or FROM lines, such as those of a
    // subquery, stay in the where section, but an INTO line still switches to the into section.
    if (sqlList.size() > 0 && sqlList.get(0).trim().toUpperCase().startsWith("SELECT")) {
    	listType = "select"; // original sql statement starts with 'select'
    	for (String s : sqlList) {

    		if (s.trim().toUpperCase().startsWith("SELECT") && !"where".equalsIgnoreCase(listType)) {
         listType = "select";
    		} else if (s.trim().toUpperCase().startsWith("INTO")) {
         listType = "into";
    		} else if (s.trim().toUpperCase().startsWith("FROM") && !"where".equalsIgnoreCase(listType)) {
         listType = "from";
    		} else if (s.trim().toUpperCase().startsWith("WHERE")) {
         listType = "where";
    		}

    		switch (listType) {
    		case "select":
    		    selectList.add(s);
    			break;
    		case "into":
    			// NOTNULL is removed from INTO lines, and read-only and uncommitted-read clauses
    			// are removed from FROM and WHERE lines. These are plain case-sensitive text
    			// replacements.
    			intoList.add(s.replaceAll("NOTNULL", ""));
    			break;
    		case "from":
    			fromList.add(s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
    			break;
    		case "where":
    			whereList.add(s.replaceAll("FOR FETCH ONLY", "").replaceAll("FOR READ ONLY", "").replaceAll("WITH UR", ""));
    			break;
    		}
    	}

    	// Without INTO, the sections are written back in order with no casts added.
    	if (intoList.isEmpty()) {
    		// no "INTO" clause, so just replace the selectList...
    		updatedSqlList.addAll(selectList);
    		updatedSqlList.addAll(fromList);
    		updatedSqlList.addAll(whereList);
    	} else {
    		// ok, there's an intoList, so can mangle the selectList...
    		// first, remove any lead in "SELECT" + "INTO" tokens
    		boolean removedSelect = false;
    		// A line that is only "SELECT" or only "INTO" is dropped so that the first item lines
    		// up with the first INTO line. The bare SELECT is written back on its own below.
    		if (selectList.get(0).trim().equalsIgnoreCase("select")) {
    			selectList.remove(0);
    			removedSelect = true;
    		}
    		if (intoList.get(0).trim().equalsIgnoreCase("into")) {
    			intoList.remove(0);
    		}

    		StringBuilder selectBuilder = new StringBuilder();

    		// now join the select list together, delimiting elements that start
    		// with a comma by '\u001C'; the first element is not delimited
    		int i = 0;
    		for (String s : selectList) {
    			if (i == 0) {
    				selectBuilder.append(s);
    			} else if (s.trim().startsWith(",")) {
    				selectBuilder.append('\u001C');
    				selectBuilder.append(s);
    			} else {
    				selectBuilder.append(System.lineSeparator()).append(s);
    			}
    			i++;
    		}

    		if (removedSelect) {
    			updatedSqlList.add("SELECT");
    		}

    		// now, re-split the select list into its individual elements...
    		String delimiter = Character.toString('\u001C');
    		String selectString = selectBuilder.toString();

    		String[] selectArray = selectString.split(delimiter);

    		selectList = Arrays.asList(selectArray);
    		// When there is one INTO line but several items, the markers are removed and all items
    		// become one string, so a single cast is applied to the whole list.
    		if (intoList.size() == 1 && selectList.size() > 1) {
    			// compound into list: combine into single line; flatten out
    			selectList = new ArrayList<String>(
    					Arrays.asList(selectString.replaceAll("\u001C", "")));
    		}
    		// now iterate over select list and intoList and apply
    		// the appropriate type to the select string (based on the INTO
    		// clause)...
    		i = 0;
    		// For each item, the text of INTO line i up to and including CHAR(n) is replaced by
    		// CHAR(n), and any text after it stays. For example, ":H1 CHAR(10)," gives the type
    		// "CHAR(10),". An INTO line without CHAR(n) is used whole as the type.
    		for (String s : selectList) {
    			// type portion of INTO; applied to the select portion of the SQL
    			String type = intoList.get(i).replaceAll("(.*)(CHAR[ ]*\\([0-9]+\\))", "$2");
    			// first, check if there's an 'AS' clause, in which case we inject
    			// it between the select string and the "AS" (e.g. for AS fullname,
    			// etc)
    			String line = s.trim();
    			// The cast goes just before the first " AS ". For example, "A || B AS NAME"
    			// becomes "A || B::CHAR(10) AS NAME", and with no AS it goes at the end.
    			int asIdx = line.indexOf(" AS ");
    			String str = "";
    			if (asIdx < 0) {
    				// no AS clause
    				str = line + "::" + type;
    			} else {
    				str = line.substring(0, asIdx) + "::" + type + line.substring(asIdx);
    			}
    			// Unlike the earlier single split, this loop keeps splitting with the same
    			// delimiter order until the rest is under 72 characters or no split point after
    			// position 0 is left.
    			if (str.length() < 72) {
    				updatedSqlList.add(str);
    			} else {
    				// Split at last '||' before 70 chars
    				int ix;
    				// Here a line with no "||", ")" or blank after position 0 and before position 71
    				// is left unsplit.
    				while (str.length() >= 72) {
    					ix = str.lastIndexOf("||", 70);
    					if (ix < 0) {
    						ix = str.lastIndexOf(")", 70);
    					}
    					if (ix < 0) {
    						ix = str.lastIndexOf(' ', 70);
    					}
    					if (ix <= 0) {
    						break;
    					}
    					String str1 = str.substring(0, ix);
    					updatedSqlList.add(str1);
    					idx++;
    					str = str.substring(ix);

    				}
    				// now add str.
    				if (!str.trim().isBlank()) {
    					// The remainder is only written when it has visible text, so a split at
    					// the very end leaves no blank line behind.
    					updatedSqlList.add(str);
    					idx++;
    				}
    			}
    			i++;
    		}

    		// FROM and WHERE lines follow the cast select items unchanged.
    		for (String s : fromList) {
    			updatedSqlList.add(s);
    		}
    		for (String s : whereList) {
    			updatedSqlList.add(s);

    		}
    	}
    } else {
    	// not a 'select' statement; write as-is
    	for (String s : sqlList) {
    		// Non-SELECT statements keep the quote-aware rewrites and line splits made above, but
    		// are not regrouped or cast.
    		updatedSqlList.add(s);
    	}
    }

  }
  
  /**
   * Logs a missing file and returns null, so callers must check for null before reading.
   */
  private static InputStream getFileAsInputStream(String dd_bpiopt) {
    InputStream is = null;
    File f = new File(dd_bpiopt);
    try {
      is = new FileInputStream(f);
    } catch (FileNotFoundException e) {
      EBP.logError("getFileAsInputStream failed", e);
    }
    return is;
  }
  
  /**
   * The default limit of 72 columns applies to standard input.
   */
  private static List<String> inputStreamToList(InputStream iStream) throws IOException {
    return inputStreamToList(iStream, 72);
  }
  
  /**
   * Lines starting with '*' or "--" are skipped, and each remaining line is cut to maxColumns
   * characters. The reader and the stream are both closed before the list is returned.
   */
  private static List<String> inputStreamToList(InputStream iStream, int maxColumns) throws IOException {
    InputStreamReader iStreamReader = new InputStreamReader(iStream);
    BufferedReader bReader = new BufferedReader(iStreamReader);
    String line = null;
    List<String> sysinList = new ArrayList<String>();
    
    while ((line = bReader.readLine()) != null) {
      if (line.startsWith("*") || line.startsWith("--")) continue;
      sysinList.add(line.substring(0, Math.min(line.length(), maxColumns)));
    }
    
    bReader.close();
    iStreamReader.close();
    iStream.close();
    return sysinList;
  }

  
  /**
   * Adds one connection to connList and returns 0, or returns 16 when the "ikjeft" properties fail
   * to load or the named driver class cannot be instantiated. It returns 8 when the subsystem has
   * no ".url" entry or when connecting throws SQLException. The subsystem's own property group,
   * including any "driver" entry, is passed to DriverManager.getConnection.
   */
  private static int setDbConnection(List<Connection> connList, String ssid) {
    int RC = 0;
    if (Utils.loadUtilProperties("ikjeft") ) {
      // Error - missing properties for connections
      Utils.log(false, "HCI263E", new Object[0]);
      RC = 16;
    } else {
      String[] propPrefixes = Utils.getUtilPropertyPrefixes();
      
      // If we don't have an SSID, use the first one we find:
      String connDSN = ((ssid != null) ? ssid : propPrefixes[0]);

      String url = Utils.getUtilPropertyString(connDSN + ".url");
      if (url == null) {
        Utils.log(false, "HCI264E", new Object[]{connDSN + ".url"});
        RC = 8;
      } else {
        try {
          Properties props = Utils.getUtilProperties("" + connDSN);
          String driverClassName = props.getProperty("driver");
          boolean driverClassLoadedOrNotRequired = false;
          if (driverClassName != null) {
            Utils.log(false, "HCI284I", new Object[]{driverClassName + " driver found in properties"});
            try {
              Class.forName(driverClassName).getDeclaredConstructor().newInstance();
              driverClassLoadedOrNotRequired = true;
              Utils.log(false, "HCI284I", new Object[]{driverClassName + " loaded successfully"});
            } catch (Exception e) {
              // RC is set to 8 here but is raised to 16 below, because the driver flag stays
              // false.
              Utils.log(false, "HCI275E", new Object[]{connDSN, driverClassName});
              RC = 8;
            }
          } else {
            driverClassLoadedOrNotRequired = true;
            Utils.log(false, "HCI284I",
                new Object[]{"JDBC driver class name not provided but not required as of JDBC4"});
          }
          if (driverClassLoadedOrNotRequired) {
            Utils.log(false, "HCI284I", new Object[]{"Attempting new DB connection"});
            Connection tryconn = DriverManager.getConnection(url, props);
            if (tryconn != null) {
              Utils.log(false, "HCI284I",
                  new Object[]{"Successfully attained DB connection, adding to connection list"});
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
        } //try
      } // if(url==null) else ...
    } // if(Utils.loadUtilProps ) else ...
    
    return RC;
  }
  
  /**
   * Lets a replacement be built from each match's groups, as the DAY, YEAR and CONCAT rewrites
   * need.
   */
  @FunctionalInterface
  private interface MatchReplacer {
    String replace(Matcher m);
  }

  /**
   * Returns the text with every quoted literal removed, quotes included. A doubled quote inside a
   * literal counts as an escaped quote. For example, "A = 'X''Y' AND B" becomes "A =  AND B".
   */
  private static String extractOutsideQuotes(String sql) {
    StringBuilder sb = new StringBuilder(sql.length());
    boolean inQuote = false;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        if (inQuote) {
          if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
            i++;
          } else {
            inQuote = false;
          }
        } else {
          inQuote = true;
        }
      } else if (!inQuote) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Wraps a fixed replacement string as a MatchReplacer, so the regex text is compiled again on
   * every call.
   */
  private static String replaceOutsideQuotes(String sql, String regex, String replacement) {
    return replaceOutsideQuotes(sql, Pattern.compile(regex), m -> replacement);
  }

  /**
   * Copies the text one segment at a time. At each opening quote, the pattern is applied to the
   * unquoted segment before it, and a quoted literal is copied as it is, closing quote included. A
   * match therefore cannot span a literal. Each replacement passes through quoteReplacement, so
   * '$' and '\' in it are copied literally.
   */
  private static String replaceOutsideQuotes(String sql, Pattern pattern, MatchReplacer replacer) {
    StringBuilder result = new StringBuilder(sql.length());
    boolean inQuote = false;
    int segStart = 0;
    for (int i = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      if (c == '\'') {
        if (inQuote) {
          if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
            // escaped quote, skip next
            i++;
          } else {
            // end of quote
            result.append(sql, segStart, i + 1);
            segStart = i + 1;
            inQuote = false;
          }
        } else {
          // start of quote
          String outside = sql.substring(segStart, i);
          Matcher m = pattern.matcher(outside);
          StringBuffer sb = new StringBuffer();
          while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(m)));
          }
          m.appendTail(sb);
          result.append(sb);
          segStart = i;
          inQuote = true;
        }
      }
    }
    // Append any remaining outside-quote segment
    if (segStart < sql.length()) {
      // If a literal is still open at the end, the rest of the text is copied without any
      // replacement.
      String tail = sql.substring(segStart);
      if (inQuote) {
        result.append(tail);
      } else {
        Matcher m = pattern.matcher(tail);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
          m.appendReplacement(sb, Matcher.quoteReplacement(replacer.replace(m)));
        }
        m.appendTail(sb);
        result.append(sb);
      }
    }
    return result.toString();
  }

  /**
   * A line that leaves a literal open is joined directly, with no separator, to the following
   * lines until the quotes balance. For example, "X = 'AB" followed by "CD'" gives "X = 'ABCD'".
   * Lines outside such a span pass through unchanged.
   */
  private static List<String> joinMultiLineStringLiterals(List<String> sqlList) {
    List<String> result = new ArrayList<>();
    StringBuilder pending = null;

    for (String line : sqlList) {
      if (pending != null) {
        pending.append(line);
        if (isQuoteClosed(pending.toString())) {
          result.add(pending.toString());
          pending = null;
        }
      } else if (!isQuoteClosed(line)) {
        pending = new StringBuilder(line);
      } else {
        result.add(line);
      }
    }
    // If a pending (unclosed) quote remains at the end,
    // add it as the last element
    if (pending != null) {
      result.add(pending.toString());
    }
    return result;
  }

  // Helper to check if a string ends inside an open string literal
  private static boolean isQuoteClosed(String s) {
    // Returns true when every literal is closed. A doubled quote inside a literal is skipped as an
    // escaped quote, so "'A''B'" is closed and "'A''B" is not.
    boolean inQuote = false;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\'') {
        if (inQuote) {
          if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
            // skip escaped quote
            i++;
          } else {
            inQuote = false;
          }
        } else {
          inQuote = true;
        }
      }
    }
    return !inQuote;
  }

  // Helper: split by top-level commas only
  public static List<String> splitByCommasOutsideParentheses(String input) {
    // Splits only on commas at parenthesis depth zero. Each piece keeps its trailing comma and is
    // trimmed. For example, "A, F(B,C), D" gives "A,", "F(B,C)," and "D".
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    int parenLevel = 0;

    for (int i = 0; i < input.length(); i++) {
      char c = input.charAt(i);

      if (c == '(') {
        parenLevel++;
        current.append(c);
      } else if (c == ')') {
        parenLevel--;
        current.append(c);
      } else if (c == ',' && parenLevel == 0) {
        current.append(c);
        result.add(current.toString().trim());
        current = new StringBuilder();
      } else {
        current.append(c);
      }
    }

    if (current.length() > 0) {
      result.add(current.toString().trim());
    }

    return result;
  }


}
