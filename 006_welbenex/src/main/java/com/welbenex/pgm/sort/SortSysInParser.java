/*
 * Parses sort-step control statements from SYSIN lines into sort keys, include/omit conditions,
 * field lists, per-file OUTFIL settings and a JOIN description: SORT/MERGE, INCLUDE/OMIT,
 * INREC/OUTREC/BUILD/SUM, OUTFIL, JOINKEYS/JOIN/REFORMAT and RECORD. Most statement parsers start
 * with sanitiseLines, which finds the first line matching a start pattern and gathers it and its
 * continuation lines with remarks and columns beyond 72 removed. They then join the pieces and
 * split the text inside the outer parentheses at commas that are outside quotes and nested
 * brackets. OUTFIL, DUPKEYS and INREC helpers go through getoperationOperandsSets, which splits
 * every statement of one operation into operand lists and caches them per operation name in a
 * static map until junitreset clears it. FILES ids are matched to DD paths by the digits in the DD
 * names, and the record length and type checks end the JVM with code 16 when a required value is
 * missing.
 */
package com.welbenex.pgm.sort;

import com.welbenex.jcl.DCB;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.SortExpression;
import com.welbenex.pgm.sort.fields.ReformatField;
import com.welbenex.pgm.sort.fields.SortField;
import com.welbenex.pgm.sort.statements.JOIN;
import com.welbenex.pgm.sort.statements.Section;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

/**
 * Example from JCL:
 * //SORTCARD  DD *
 * SORT FIELDS=(1,10,CH,A,11,2,CH,A)
 * //SORTCARD  DD *
 * MERGE FIELDS=(1,10,CH,A,11,2,CH,A)
 */
public class SortSysInParser {
  /**
   * Start patterns handed to sanitiseLines, which uses find(), so they may match anywhere in a
   * line; they require at least one blank before SORT or MERGE, unlike the copy patterns below,
   * which accept none.
   */
  public static final Pattern sortConditionStart = Pattern.compile("\\s+SORT\\s+FIELDS(=)?(\\()?");
  public static final Pattern sortFormatConditionStart = Pattern.compile("\\s+SORT\\s+FORMAT=");
  public static final Pattern mergeConditionStart = Pattern.compile("\\s+MERGE\\s+FIELDS=(\\()?");

  /**
   * Copy forms are checked both bare (FIELDS=COPY) and in parentheses, where the '=' is optional,
   * e.g. SORT FIELDS(COPY).
   */
  private static final Pattern sortCopyStart = Pattern.compile("\\s*SORT\\s+FIELDS=COPY");
  private static final Pattern sortCopyWithParenthesisStart = Pattern.compile("\\s*SORT\\s+FIELDS(=)?\\(COPY\\)");

  private static final Pattern mergeCopyStart = Pattern.compile("\\s*MERGE\\s+FIELDS=COPY");
  private static final Pattern mergeCopyWithParenthesisStart = Pattern.compile("\\s*MERGE\\s+FIELDS(=)?\\(COPY\\)");


  /**
   * Accepts OUTREC with an optional FIELDS, BUILD, PARSE, IFTHEN or FINDREP keyword, followed by
   * '(', '=(' or CONVERT; the leading comma alternative also lets it hit OUTREC=( written as an
   * operand on an OUTFIL line.
   */
  public static final Pattern outRecConditionStart = Pattern.compile("(\\s|,)+OUTREC(\\s+FIELDS|\\s+BUILD|\\s+PARSE|\\s+IFTHEN|\\s+FINDREP)?(\\(|=\\(|\\s+CONVERT)+");
  public static final Pattern buildConditionStart = Pattern.compile("\\s+(BUILD=\\()+.*");
  private static final Pattern sumConditionStart = Pattern.compile("\\s+SUM\\s+FIELDS(=)?\\(");

  /**
   * Matches ' INCLUDE COND=(', ',INCLUDE=(' and the ALL forms such as ' INCLUDE COND=ALL'; OMIT is
   * only recognised in the ' OMIT COND=(' form.
   */
  public static final Pattern includeConditionStart = Pattern.compile("(\\s|,)INCLUDE(\\sCOND)?=(\\(|ALL)");
  private static final Pattern omitConditionStart = Pattern.compile("\\sOMIT\\sCOND=\\(");

  /**
   * Group 1 is the text of the first parenthesised run that contains no ')', so for
   * FIELDS=(1,10,CH,A) it is 1,10,CH,A, and a nested group ends the capture at its first closing
   * bracket.
   */
  private static final Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");
  /**
   * The match starts right after a '(' and may contain one level of nested groups, so for
   * A(B,(C),D) the match is B,(C),D; getFieldsFor uses it for EDIT masks whose parentheses would
   * stop bracesValue.
   */
  private static final Pattern editBracesValue = Pattern.compile("(?<=\\()(?:[^()]+|\\([^)]+\\))+");
  /**
   * For SUM FIELDS=(25,6),FORMAT=BI group 1 is 25,6 and group 2 is FORMAT=BI, letting a trailing
   * FORMAT operand join the field list.
   */
  private static final Pattern sumFieldsFormatValue = Pattern.compile(".*\\((.*)\\),(FORMAT=.*)");

  /**
   * These need whitespace after the keyword, so INREC= or OUTREC= written without a blank does not
   * start a statement for the getOverLayFor, getParseFor, getFindRepFor and DUPKEYS lookups.
   */
  private static final Pattern inRecStart = Pattern.compile("\\sINREC\\s+"); 
  private static final Pattern outRecStart = Pattern.compile("\\sOUTREC\\s+");
  private static final Pattern dupKeysStart = Pattern.compile("\\sDUPKEYS\\s+");

  /**
   * Used with String.matches, so the whole line must contain the DD name followed later by DSN.
   */
  private static final String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
  private static final String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
  private static final String SORT_OF_PATTERN = "(.*)SORTOF(.*)DSN(.*)";

  /**
   * The TYPE pattern matches any line containing TYPE; getRecordTypeFromJCL then decides which of
   * its three spellings is present.
   */
  private static final String RECORD_LENGTH_PATTERN = "(.*)RECORD(.*)LENGTH(=)?(.*)";
  private static final String RECORD_TYPE_PATTERN = "(.*)TYPE(=)?(.*)";

  private static final String EDIT_PATTERN = "(.*)EDIT=(.*)";
  private static final String IFTHEN_PATTERN = "(.*)IFTHEN=(.*)";

  private static final String FILES_PARAM = "FILES=";
  /**
   * Stands in for commas inside quoted constants while INCLUDE/OMIT values are split, and is
   * turned back into a comma by getBackTheOriginalValues.
   */
  private static final char REPLACER_SYMB = '$';

  /**
   * Cache of getoperationOperandsSets results keyed only by operation name, shared by every caller
   * in the JVM: once an operation is cached, later calls return the first result whatever lines
   * they pass, until junitreset clears the map.
   */
  private static HashMap<String, ArrayList<ArrayList<String>>> OpSets = new HashMap<>();

  /**
   * Statement keywords used to find where one statement ends and the next begins in
   * getoperationOperandsSets, and to cut other statements out of joined text in
   * parseIncludeOmitCondition and getFieldsFor, whose cutting loops walk this list in order.
   */
  private static final ArrayList<String> operationsList =
          new ArrayList<>(List.of("ALTSEQ",
                  "DEBUG",
                  "END",
                  "INREC",
                  "JOINKEYS",
                  "JOIN",
                  "MERGE",
                  "MODS",
                  "INCLUDE",
                  "OMIT",
                  "OPTION",
                  "OUTFIL",
                  "OUTREC",
                  "RECORD",
                  "REFORMAT",
                  "SORT",
                  "SUM",
                  "BUILD",
                  "HEADER2",
                  "TRAILER1",
                  "SECTIONS",
                  "HEADER3",
                  "HEADER1"));

  /**
   * Tests call this so each case rescans its own lines instead of getting operand sets cached by
   * an earlier case.
   */
  public static void junitreset() {
    OpSets.clear();
  }

  /**
   * Sorts DD lines into input and output lists; lines naming neither SORTIN nor SORTOUT/SORTOF are
   * ignored.
   */
  public static void getInputOutputFiles(List<String> lines, List<File> inputFiles, List<File> outputFiles) {
    for (String line : lines) {
      // The path is everything after the first '=', so for a line ending DSN=A.B the file is A.B;
      // a line with no '=' would give the whole line, since indexOf returns -1 and -1 + 1 = 0.
      File file = new File(line.substring(line.indexOf('=') + 1));
      if (line.matches(SORT_IN_PATTERN)) {
        inputFiles.add(file);
      } else if (line.matches(SORT_OUT_PATTERN) || line.matches(SORT_OF_PATTERN)) {
        outputFiles.add(file);
      }
    }
  }

  /**
   * Reconciles the RECORD statement length with the input DCB LRECL: a length missing where it is
   * required logs HCI001E and exits with 16, agreeing or single values are returned directly, and
   * a mismatch logs HCI919W with both numbers and returns the RECORD value.
   */
  public static int getRecordLength(List<String> lines) {
    int recordStatementLength = getLengthFromRECORDStatement(lines);
    DCB dcb = SortUtils.getInDCB();
    int dcbLength = (dcb != null && dcb.getLrecl() != null) ? dcb.getLrecl() : 0;
    boolean vse = isVSE();
    // Validate record length from RECORD
    if (vse && recordStatementLength == 0) {
      Utils.log(true, "HCI001E", "Error: Record length should be specified for z/VSE.");
      System.exit(16);
    } else if (dcbLength == 0) {
      if (!vse) {
        Utils.log(true, "HCI001E", "Error: Record length should be present in the DCB for DSN ("
                + ((dcb != null && dcb.getDatasetName() != null) ? dcb.getDatasetName() : "") + ") when executing from z/OS.");
        System.exit(16);
      }
      if (recordStatementLength == 0) {
        Utils.log(true, "HCI001E", "Error: Record length should be specified.");
        System.exit(16);
      }
    } else if (recordStatementLength == 0 || recordStatementLength == dcbLength) {
      return (recordStatementLength != 0) ? recordStatementLength : dcbLength;
    } else {
      // Example: RECORD 80 and LRECL 100 log a warning carrying 80 and 100, and the method falls
      // through to return 80.
      Utils.log(true, "HCI919W", recordStatementLength, dcbLength);
    }
    return recordStatementLength;
  }

  /**
   * Returns 0 when no line has RECORD ... LENGTH, and the value from the last such line otherwise.
   */
  public static int getLengthFromRECORDStatement(List<String> lines) {
    int length = 0;
    for (String line : lines) {
      if (line.matches(RECORD_LENGTH_PATTERN)) {
        int numberStartIndex;
        // LENGTH= is tested first so its '=' is skipped; the bare LENGTH form is for spellings
        // such as LENGTH(80).
        if (line.contains("LENGTH=")) {
          numberStartIndex = line.indexOf("LENGTH=") + 7;
        } else {
          numberStartIndex = line.indexOf("LENGTH") + 6;
        }

        // The number runs to the end of the line, so it must be the last operand; anything else
        // after it makes Integer.parseInt throw NumberFormatException.
        String numberStr = line.substring(numberStartIndex).trim();
        // Drops the first and last characters, so LENGTH=(80) gives 80.
        if (numberStr.startsWith("(")) {
          numberStr = numberStr.substring(1, numberStr.length() - 1);
        }
        length = Integer.parseInt(numberStr);
      }
    }

    return length;
  }

  /**
   * Chooses the record format from the RECORD TYPE value and the input DCB RECFM: a missing value
   * where required exits with 16, a disagreeing non-VSAM input takes the DCB value, and otherwise
   * the JCL value wins when present. inputDCB must not be null because isOrganization is called on
   * it.
   */
  public static String getRecordType(List<String> lines, DCB inputDCB) {
    String jclRecordType = getRecordTypeFromJCL(lines);
    String dcbRecfm =  getRecordFormatFromDCB(inputDCB);
    boolean vse = isVSE();
    // VSAM input keeps the JCL type even when the DCB says otherwise; e.g. JCL V with DCB FB
    // returns V for VSAM input and FB for other input.
    boolean isVSAM = inputDCB.isOrganization(DCB.Organization.VS);
    if (vse && jclRecordType.isEmpty()) {
      Utils.log(true, "HCI001E", "Error: Record type should be specified for z/VSE.");
      System.exit(16);
    } else if (dcbRecfm == null) {
      if (!vse) {
        Utils.log(true, "HCI001E", "Error: Record type should be present in the DCB when executing from z/OS.");
        System.exit(16);
      }
      if (jclRecordType.isEmpty()) {
        Utils.log(true, "HCI001E", "Error: Record type should be specified.");
        System.exit(16);
      }
    } else if (!jclRecordType.isEmpty() && !jclRecordType.equals(dcbRecfm) && !isVSAM) {
      return dcbRecfm;
    } else {
      return (!jclRecordType.isEmpty()) ? jclRecordType : dcbRecfm;
    }
    return jclRecordType;
  }

  /**
   * Returns the single character after the TYPE keyword from the last line that has one, or ""
   * when none does; e.g. RECORD TYPE=V,LENGTH=80 gives V.
   */
  public static String getRecordTypeFromJCL(List<String> lines) {
    String type = "";
    for (String line : lines) {
      // Text from the first '*' on is treated as a remark and dropped before matching.
      line = line.split("\\*")[0];
      if (line.matches(RECORD_TYPE_PATTERN)) {
        // TYPE=( must be tested before TYPE=, which also matches it and would return the '('
        // instead of the letter.
        if (line.contains("TYPE=(")) {
          int startIdx = line.indexOf("TYPE=(") + 6;
          type = line.substring(startIdx, startIdx + 1);
        } else if (line.contains("TYPE=")) {
          int startIdx = line.indexOf("TYPE=") + 5;
          type = line.substring(startIdx, startIdx + 1);
        } else if (line.contains("TYPE(")) {
          int startIdx = line.indexOf("TYPE(") + 5;
          type = line.substring(startIdx, startIdx + 1);
        }
      }
    }
    return type;
  }

  /**
   * VSE mode is on only when the system property currentjobtype equals JCS exactly; an unset
   * property counts as off.
   */
  public static boolean isVSE() {
    String currentJobType = System.getProperty("currentjobtype");
    if ((currentJobType != null) && currentJobType.equals("JCS"))
      return true;
    return false;
  }

  /**
   * A null result means the DCB or its format is absent, which getRecordType treats as "no DCB
   * value".
   */
  private static String getRecordFormatFromDCB(DCB dcb) {
    if (dcb != null) {
      DCB.RecordFormat recfm = dcb.getRecordFormat();
      return (recfm != null) ? recfm.toString() : null;
    }
    return null;
  }

  /**
   * SORT FIELDS is tried first, then MERGE FIELDS, then SORT FORMAT=; the first pattern that
   * collects lines is parsed, and an empty list means no such statement.
   */
  public static List<SortExpression> getSortExpressions(List<String> lines) {
    List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart, sortFormatConditionStart);

    if (sanitizedLines.isEmpty()) {
      return new ArrayList<>();
    }
    return getExpressions(sanitizedLines);
  }

  /**
   * Example:
   * //SORTCARD DD *
   * SORT FIELDS=COPY (this expression is being searched for)
   * or
   * MERGE FIELDS=COPY (this expression is being searched for)
   */
  public static boolean sortMergeCopyExpressionExists(List<String> lines) {
    // sanitiseLines only returns lines after a match, so a non-empty result from any of the four
    // copy patterns means a copy statement is present.
    return !(sanitiseLinesTryingMultiplePatterns(lines, sortCopyStart, sortCopyWithParenthesisStart, mergeCopyStart, mergeCopyWithParenthesisStart).isEmpty());
  }

  /**
   * Builds sort keys from the first parenthesised group of the joined statement; e.g. SORT
   * FIELDS=(1,10,CH,A,11,2,CH,A) gives two ascending CH keys (1,10) and (11,2). A value count that
   * is not a multiple of the group size yields an empty list, and unbalanced brackets throw
   * IllegalArgumentException with message HCI921E.
   */
  public static List<SortExpression> getExpressions(List<String> sanitizedLines) {
    List<SortExpression> sortFieldSpecs = new ArrayList<>();

    String sortFieldLine = String.join("", sanitizedLines);
    if (!isStatementWithBracketsValid(sortFieldLine)) {
      throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), sortFieldLine));
    }

    Matcher matcher = bracesValue.matcher(sortFieldLine);
    int sortFieldLen = 4;
    String format = "";

    // The two characters after FORMAT= are the shared format; if that code does not occur before
    // FORMAT=, each key has three values. E.g. SORT FIELDS=(1,10,A),FORMAT=CH gives one key
    // (1,10,CH,A).
    if (sortFieldLine.contains("FORMAT=")) {
      int idx = sortFieldLine.indexOf("FORMAT=");
      format = sortFieldLine.substring(idx + 7, idx + 9);
      if (!sortFieldLine.split("FORMAT=")[0].contains(format)) {
        sortFieldLen = 3;
      }
    }
    // JOINKEYS keys always use three values with format BI, overriding any FORMAT= handling above.
    if (sortFieldLine.contains("JOINKEYS")) {
      sortFieldLen = 3;
      format = "BI";
    }
    if (matcher.find()) {
      String valueInsideBraces = matcher.group(1);
      List<String> values = Arrays.asList(valueInsideBraces.split(","));

      // With four-value groups, (1,10,CH,A,11,2,CH) has 7 values, 7 % 4 != 0, and nothing is
      // produced.
      if (values.size() % sortFieldLen == 0) {
        for (int i = 0; i < values.size(); i = i + sortFieldLen) {
          // Four values are always taken; in three-value groups the fourth is the next key's start
          // and is not read.
          List<String> limits = getValues(values, i, 4);
          SortExpression sortField = new SortExpression();
          sortField.start = Integer.parseInt(limits.get(0));
          sortField.fieldOffset = Integer.parseInt(limits.get(1));
          if (sortFieldLen == 3) {
            sortField.setFormat(format);
            String order = limits.get(2);
            // Any order code other than A, including D, makes the key descending.
            sortField.isAscending = order.equals("A");
          } else {
            sortField.setFormat(limits.get(2));
            String order = limits.get(3);
            sortField.isAscending = order.equals("A");
          }
          sortFieldSpecs.add(sortField);
        }
      }
    }
    return sortFieldSpecs;
  }

  /**
   * Some product may not have all types of conditions. We need to be able to try different patterns. For example, search
   * first for SORT FIELDS, and if this does not exist, try to search for MERGE FIELDS condition
   * @return A list of lines after sanitizing, in case that sanitizing is successful. If not it will return an empty list
   */
  public static List<String> sanitiseLinesTryingMultiplePatterns(List<String> lines, Pattern... patterns) {
    List<String> sanitizedLine = new ArrayList<>();
    // Patterns are tried in argument order and the first non-empty result wins, so earlier
    // patterns take precedence; with no patterns the empty list is returned.
    for (Pattern pattern : patterns) {
      sanitizedLine = sanitiseLines(lines, pattern);
      if (!sanitizedLine.isEmpty()) {
        return sanitizedLine;
      }
    }
    return sanitizedLine;
  }

  /*
     Convert from String into comparison operator type:
     EQ	Equal to
     NE	Not equal to
     GT	Greater than
     LT	Less than
     GE	Greater than or equal to
     LE	Less than or equal to
     BZ
   */
  private static ComparissonOperator getComparisonFromString(String value) {
    // Matching ignores case; any other text throws, which stops the whole INCLUDE or OMIT parse.
    if (value.equalsIgnoreCase("EQ"))
      return ComparissonOperator.EQ;
    if (value.equalsIgnoreCase("NE"))
      return ComparissonOperator.NE;
    if (value.equalsIgnoreCase("GT"))
      return ComparissonOperator.GT;
    if (value.equalsIgnoreCase("LT"))
      return ComparissonOperator.LT;
    if (value.equalsIgnoreCase("GE"))
      return ComparissonOperator.GE;
    if (value.equalsIgnoreCase("LE"))
      return ComparissonOperator.LE;
    if (value.equalsIgnoreCase("BZ"))
      return ComparissonOperator.BZ;
    else
      throw new IllegalArgumentException("Cannot determine comparison from String value: " + value);
  }

  private static ConditionOperators getConditionOperatorFromString(String value) {
    // OR may be written as OR, | or !, and AND as AND or &; any other connector throws
    // IllegalArgumentException.
    if (value.equalsIgnoreCase("OR") || value.equalsIgnoreCase("|") || value.equalsIgnoreCase("!")) {
      return ConditionOperators.OR;
    } else if (value.equalsIgnoreCase("AND") || value.equals("&")) {
      return ConditionOperators.AND;
    } else {
      throw new IllegalArgumentException("Cannot determine condition operator from String value: " + value);
    }
  }

  /**
   * Captures the text between the first pair of apostrophes, so C'ABC' gives ABC.
   */
  private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");

  /**
   * Removes trailing remarks from OUTFIL FILES= and OUTREC= lines and copies every other line
   * unchanged.
   */
  public static List<String> getCommonSysInRead(List<String> sysInRead) {
    List<String> lines = new ArrayList<>();
    int commentIndex;

    for (String line : sysInRead) {
      if (OutFilFilesLineHasComment(line)) {
        // The remark '*' is searched for after the last comma of the stripped line and, failing
        // that, after the last ')'; e.g. OUTFIL FILES=01,STARTREC=5   * FIRST becomes OUTFIL
        // FILES=01,STARTREC=5 followed by its blanks.
        if ((commentIndex = line.stripTrailing().indexOf("*", line.stripTrailing().lastIndexOf(","))) == -1) {
          commentIndex = line.stripTrailing().indexOf("*", line.lastIndexOf(")"));
        }
        if (commentIndex > -1) {
          line = line.substring(0, commentIndex);
        }
      }
      lines.add(line);
    }
    return lines;
  }

  /**
   * Lines holding INCLUDE or OMIT, and lines starting with '*', are never cut, even when they
   * contain '*'.
   */
  private static boolean OutFilFilesLineHasComment(String line) {
    return (line.contains("OUTFIL FILES=") || line.contains("OUTREC="))
            && !line.contains("INCLUDE")
            && !line.contains("OMIT")
            && line.contains("*")
            && !line.startsWith("*");
  }

  /**
   * @param sysInRead - List of Strings with all lines for the OUTFIL statement
   * @return List of divisions for OUTFIL
   */
  public static List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
    // Splits SYSIN into one list per OUTFIL FILES= statement, each starting with the operands that
    // follow the FILES value on its own line and then every later line up to the next OUTFIL
    // FILES=. Lines before the first such statement and lines starting with '*' are dropped; no
    // statement gives an empty result.
    List<List<String>> outFilDivision = new ArrayList<>();
    if (sysInRead.stream().anyMatch(s -> s.trim().startsWith("OUTFIL FILES="))) {
      List<String> foundDivisions = new ArrayList<>();
      boolean divisonFound = false;
      for (String line : sysInRead) {
        if (line.startsWith("*")) {
          continue;
        }
        if (line.contains("OUTFIL FILES=")) {
          if (!foundDivisions.isEmpty()) {
            outFilDivision.add(new ArrayList<>(foundDivisions));
          }
          foundDivisions = new ArrayList<>();
          divisonFound = true;

          // Check if further operands follow the FILES value after a comma
          if (line.split("OUTFIL FILES=")[1].split("\\*")[0].contains(",")) {
            // Remarks after '*' are removed before the operands are taken.
            String outfilParam = line.split("OUTFIL FILES=")[1].split("\\*")[0];
            // For FILES=1,STARTREC=5 the parameter is 1,STARTREC=5, and the substring from the
            // comma gives ,STARTREC=5.
            outfilParam = outfilParam.substring(outfilParam.indexOf(","), outfilParam.trim().length()); // Strip characters before comma
            // A lone comma means the operands continue on the next lines, so it is not kept and
            // the division begins with those lines.
            if (outfilParam != null && !outfilParam.isBlank() && !outfilParam.trim().equals(",")) {
              foundDivisions.add(outfilParam); // Keep the operands that follow on the same line
            }
          } else {
            foundDivisions.add(""); // Mark the start of the division when no operands follow on this line
          }
        } else if (divisonFound) {
          foundDivisions.add(line);
        }
      }

      if (!foundDivisions.isEmpty()) { // Add the last division found
        outFilDivision.add(new ArrayList<>(foundDivisions));
      }
    }
    return outFilDivision;
  }

  public static List<IncludeCondition> parseIncludeCondition(List<String> lines) {
    return parseIncludeOmitCondition(lines, true);
  }

  public static List<IncludeCondition> parseOmitCondition(List<String> lines) {
    return parseIncludeOmitCondition(lines, false);
  }

  /**
   * Parses INCLUDE or OMIT into a list of conditions: collect the statement lines, join them, bail
   * out for INCLUDE COND=ALL, check brackets, pick the condition text, protect quoted commas,
   * split on commas and hand the values to getConditions. A null result means no parenthesised
   * condition was found, which getOutfilIncludeOmitStmtForEachFile uses to fall back to OMIT.
   */
  private static List<IncludeCondition> parseIncludeOmitCondition(List<String> lines, boolean isInclude) {
    List<String> includeLines;
    if (isInclude) {
      includeLines = sanitiseLines(lines, includeConditionStart);
    } else {
      includeLines = sanitiseLines(lines, omitConditionStart);
    }

    List<String> groupedIncludeOmitLines = handleMultipleLinesIncludeOmit(includeLines);
    String result = String.join("", groupedIncludeOmitLines);
    // INCLUDE COND=ALL keeps every record, so an empty list is returned and no bracket check is
    // made.
    if (result.contains("INCLUDE COND=ALL")) {
      return new ArrayList<>();
    }

    // A quoted bracket such as C')' does not count, because isStatementWithBracketsValid ignores
    // text inside apostrophes.
    if (!isStatementWithBracketsValid(result)) {
      throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), result));
    }

    Matcher m = bracesValue.matcher(result);
    String format = "";
    int formatOutside = 0;
    // A FORMAT= operand gives one format to all conditions, which then carry no format value, so
    // formatOutside 1 shrinks every group by one; e.g. INCLUDE COND=(1,2,EQ,C'AB'),FORMAT=CH uses
    // CH.
    if (result.contains("FORMAT=")) {
      int idx = result.indexOf("FORMAT=");
      format = result.substring(idx + 7, idx + 9);
      formatOutside = 1;
    }

    // An empty joined text (no INCLUDE or OMIT line) passes the bracket check but has no group, so
    // null is returned.
    if (m.find()) {
      String valueInsideBraces;
      // With a single '(' the first group is the whole condition; nested forms such as
      // ((1,2,CH,EQ,C'AB'),OR,(5,1,CH,EQ,C'X')) take the slower path below.
      if (isExpressionSimple(result)) {
        valueInsideBraces = m.group(1);
      } else {
        // Other statement keywords in the joined text, such as a trailing END, are cut off: text
        // before ",KEYWORD" is kept, or text from INCLUDE on when ",INCLUDE" appears, or else
        // whichever side of the keyword holds INCLUDE.
        for (String operation : operationsList) {
          if (!operation.equals("INCLUDE") && !operation.equals("OMIT") && result.contains(operation)) {
            if (result.trim().contains(("," + operation))) {
              result = result.split("," + operation)[0];
            } else if (result.trim().contains(",INCLUDE")) {
              result = "INCLUDE" + result.split(",INCLUDE")[1];
            } else {
              result = (result.split(operation)[0].contains("INCLUDE")) ? result.split(operation)[0] : result.split(operation)[1];
            }
          }
        }
        if (isInclude) {
          // The offsets skip 'INCLUDE COND=(' (14 characters) and 'OMIT COND=(' (11), and the
          // value ends before the last ')', so the nested example keeps
          // (1,2,CH,EQ,C'AB'),OR,(5,1,CH,EQ,C'X').
          valueInsideBraces = result.substring(result.indexOf("INCLUDE COND=(") + 14, result.lastIndexOf(")"));
        } else {
          valueInsideBraces = result.substring(result.indexOf("OMIT COND=") + 11, result.lastIndexOf(")"));
        }
      }
      // Quoted commas become '$' before the split and are restored afterwards, so C'A,B' stays one
      // value.
      String transformedValue = transformFieldSeparatorInsideValues(valueInsideBraces);
      List<String> values = Arrays.asList(transformedValue.split(","));
      List<String> originalValues = getBackTheOriginalValues(values);
      return getConditions(originalValues, format, formatOutside);
    }

    return null;
  }

  /**
   * Walks the flat value list and groups it into conditions, choosing each group size by
   * lookahead. When the fifth and sixth values from i are both digits, 8 values are taken if more
   * than 7 remain, or 7 if more than 6 remain; otherwise 6 are taken. Groups of 8 or 6 store their
   * last value as the AND/OR connector, while groups of 7 or 5 get none, and all sizes drop by one
   * when formatOutside is 1.
   */
  public static List<IncludeCondition> getConditions(List<String> values, String format, int formatOutside) {
    List<IncludeCondition> includeConditions = new ArrayList<>();
    List<String> limits;

    for (int i = 0; i < values.size(); ) {
      int remainingParams = values.size() - i;
      // Example: (1,2,CH,EQ,C'AB',OR,5,1,CH,EQ,C'X') has 11 values; the fifth is C'AB', so 6 are
      // taken ending in OR, then only 5 remain and getValues returns 5, which become the last
      // condition with no connector.
      if (remainingParams > 7 && values.get(i + 4).matches("\\d+") && values.get(i + 5).matches("\\d+")) {
        limits = getValues(values, i, 8 - formatOutside);
      } else if (remainingParams > 6 && values.get(i + 4).matches("\\d+") && values.get(i + 5).matches("\\d+")) {
        limits = getValues(values, i, 7 - formatOutside);
      } else {
        limits = getValues(values, i, 6 - formatOutside);
      }

      if (limits.size() == 8 - formatOutside) {
        IncludeCondition includeCondition = new IncludeCondition();
        fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
        includeCondition.expression.conditionOP = (getConditionOperatorFromString(limits.get(7 - formatOutside)));
        includeConditions.add(includeCondition);
        i = i + 8 - formatOutside;
      } else if (limits.size() == 7 - formatOutside) {
        IncludeCondition includeCondition = new IncludeCondition();
        fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
        includeConditions.add(includeCondition);
        i = i + 7 - formatOutside;
      } else if (limits.size() == 6 - formatOutside) {
        IncludeCondition includeCondition = new IncludeCondition();
        fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
        includeCondition.expression.conditionOP = (getConditionOperatorFromString(limits.get(5 - formatOutside)));
        includeConditions.add(includeCondition);
        i = i + 6 - formatOutside;
      } else if (limits.size() == 5 - formatOutside) {
        IncludeCondition includeCondition = new IncludeCondition();
        fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
        includeConditions.add(includeCondition);
        i = i + 5 - formatOutside;
      }
    }

    return includeConditions;
  }

  /**
   * Counts every '(' in the joined statement, quoted ones included; exactly one means the
   * condition has no nested groups.
   */
  private static boolean isExpressionSimple(String result) {
    long numOpeningBraces = result.chars().filter(ch -> ch == '(').count();
    return (numOpeningBraces == 1);
  }

  /**
   * Joins an INCLUDE or OMIT line with the following lines up to the next line containing '=', so
   * a condition spread over several lines becomes one string; other lines pass through unchanged.
   */
  private static List<String> handleMultipleLinesIncludeOmit(List<String> lines) {
    List<String> groupedIncludeOmit = new ArrayList<>();

    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (line.contains("INCLUDE") || line.contains("OMIT")) {
        StringBuilder includeOmit = new StringBuilder(getInsertedCondStatement(line));

        // Continuation lines are trimmed before joining, so their indentation does not end up
        // inside the condition.
        for (i++; i < lines.size() && !(lines.get(i).contains("=")); i++) {
          String lineTrimmed = lines.get(i).trim();
          // A line ending in C' opens a character constant that goes on over the next line, so
          // both lines are appended untrimmed to keep the blanks inside the constant.
          if (!lineTrimmed.endsWith("C'")) {
            includeOmit.append(lineTrimmed);
          } else {
            includeOmit.append(lines.get(i));
            i++;
            includeOmit.append(lines.get(i));
          }
        }
        // Steps back so the outer loop's i++ revisits the line that ended the join instead of
        // skipping it.
        i--;
        groupedIncludeOmit.add(includeOmit.toString());
      } else {
        groupedIncludeOmit.add(line);
      }
    }

    return groupedIncludeOmit;
  }

  /**
   * Toggles on each apostrophe and swaps commas inside quotes for '$'; e.g. EQ,C'A,B' becomes
   * EQ,C'A$B', so a later split on ',' keeps the constant as one value.
   */
  private static String transformFieldSeparatorInsideValues(String value) {
    char[] symbols = value.toCharArray();
    boolean startOfValueField = false;
    for (int idx = 0; idx < symbols.length; idx++) {
      if (symbols[idx] == '\'') {
        startOfValueField = !startOfValueField;
      }

      if (symbols[idx] == ',' && startOfValueField) {
        symbols[idx] = REPLACER_SYMB;
      }
    }
    return new String(symbols);
  }

  private static List<String> getBackTheOriginalValues(List<String> values) {
    return values.stream().map(value -> value.replace(REPLACER_SYMB, ',')).collect(Collectors.toList());
  }

  /**
   * INCLUDE=(1,1,BI,EQ) becomes INCLUDE COND=(1,1,BI,EQ), so the later search for 'INCLUDE COND=('
   * finds both spellings; lines already containing COND are left as they are.
   */
  private static String getInsertedCondStatement(String line) {
    if (line.contains("COND")) {
      return line;
    }
    return line.replace("INCLUDE", "INCLUDE COND");
  }

  /**
   * Fills one condition from its values. For the group (1,2,CH,EQ,C'AB') of the nested example,
   * start (1 sets one opening bracket and start 1, length 2, format CH, operator EQ, and C'AB')
   * sets one closing bracket and value AB.
   */
  public static void fillIncludeOmitConditionExpression(IncludeCondition includeCondition, List<String> limits, int formatOutside, String format) {
    String start = limits.get(0);
    // Counting uses the index of the last '(', so ((1 gives numOpeningBrackets 2 and start 1.
    if (start.startsWith("(")) {
      int lastOpeningBracketIdx = start.lastIndexOf('(');
      includeCondition.expression.numOpeningBrackets = lastOpeningBracketIdx + 1;
      start = start.substring(lastOpeningBracketIdx + 1);
    }
    includeCondition.expression.start = Integer.parseInt(start);
    includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));

    if (formatOutside != 0) {
      includeCondition.expression.setFormat(format);
    } else {
      includeCondition.expression.setFormat(limits.get(2));
    }

    // With a shared format every later index moves down by one: the operator sits at index 2 and
    // the constant at index 3.
    includeCondition.expression.comparrisonOP = (getComparisonFromString(limits.get(3 - formatOutside)));
    // Seven values whose fifth and sixth are digits compare the field against another field at
    // (start, length), so there is no constant value.
    if (limits.size() == 7 && limits.get(4).matches("\\d+") && limits.get(5).matches("\\d+")) {
      includeCondition.expression.comparisonStart = Integer.parseInt(limits.get(4));
      includeCondition.expression.comparisonOffset = Integer.parseInt(limits.get(5));
      includeCondition.expression.comparisonValue = null;
    } else {
      String comparisonValue = limits.get(4 - formatOutside);
      // Trailing brackets are counted from the first ')', so C'X')) gives 6 - 4 = 2 closing
      // brackets and the value C'X'.
      if (comparisonValue.endsWith(")")) {
        int firstClosingBracketIdx = comparisonValue.indexOf(')');
        includeCondition.expression.numClosingBrackets = comparisonValue.length() - firstClosingBracketIdx;
        comparisonValue = comparisonValue.substring(0, firstClosingBracketIdx);
      }

      Matcher valueApostrophe = apostropheValue.matcher(comparisonValue);
      if (valueApostrophe.find()) {
        String realValue = valueApostrophe.group(1);
        // A hex constant is either decoded or kept in hex format
        if (limits.get(4 - formatOutside).charAt(0) == 'X') {
          // A hex constant such as X'...' is decoded through convertHexToString unless
          // HSORT.keepHexValues() is set, in which case the hex digits are kept and the type is
          // marked X.
          if (!HSORT.keepHexValues()) {
            realValue = convertHexToString(realValue);
          } else {
            includeCondition.expression.comparisonValueType = "X";
          }
        }

        includeCondition.expression.comparisonValue = realValue;
      } else {
        includeCondition.expression.comparisonValue = comparisonValue;
      }
    }
  }

  /**
   * @param lines
   * @param field Some printables for field:
   * INREC
   * <p>
   * Example from JCL:
   * OVERLAY=(45:50,16,15:CYCLE1)
   * OVERLAY=(::&TODAY,0)
   */

  public static List<String> getOverLayFor(List<String> lines, String field) {
    // Returns the OVERLAY items of the first INREC statement that has one, split at commas outside
    // quotes and brackets; e.g. OVERLAY=(45:50,16,15:C'A,B') gives 45:50, 16 and 15:C'A,B'.
    // Returns null when no OVERLAY operand exists.
    List<String> sortLines = new ArrayList<>();
    String valueInsideBraces = null;

    // Only INREC is handled; any other field leaves the line list empty.
    switch (field) {
      case "INREC" -> sortLines = sanitiseLines(lines, inRecStart);
      default -> {
      }
    }
    // Operand sets are cached per field name in OpSets, so these lines are only read on the first
    // lookup for that name.
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
    for (ArrayList<String> set : operandSets) {
      String file = "";
      for (String operandval : set) {
        if (operandval.matches("^OVERLAY.*")) {
          valueInsideBraces = operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
          break;
        }
      }
      if (valueInsideBraces != null) {
        break;
      }
    }
    if (valueInsideBraces != null) {
      // we have fields.  They may contain nested operations so we must now determine when
      // we encounter a comma that we are inside or outside an operation
      StringBuilder tmpval = new StringBuilder();
      boolean openQuote = false;
      int openParen = 0;
      for (int i = 0; i < valueInsideBraces.length(); i++) {
        if (valueInsideBraces.charAt(i) == '\'') {
          openQuote = !openQuote;
        } else if (valueInsideBraces.charAt(i) == '(') {
          openParen++;
        } else if (valueInsideBraces.charAt(i) == ')') {
          openParen--;
        }
        // Commas inside quotes become char 29 and commas inside brackets become char 30, so the
        // split below breaks only at top-level commas, and both markers turn back into commas
        // afterwards.
        if (valueInsideBraces.charAt(i) == ',') {

          if (openQuote) {
            tmpval.append((char) 29);
          } else {
            if (openParen > 0) {
              tmpval.append((char) 30);
            } else {
              tmpval.append(valueInsideBraces.charAt(i));
            }
          }
        } else {
          tmpval.append(valueInsideBraces.charAt(i));
        }
      }
      String[] fldlist = tmpval.toString().split(",");
      for (int i = 0; i < fldlist.length; i++) {
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 29), ",");
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 30), ",");
      }
      return Arrays.asList(fldlist);
    }
    return null;
  }

  /**
   * @param lines
   * @param field Some printables for field:
   * INREC
   * OUTREC
   * <p>
   * Example from JCL:
   * PARSE=(FIELD1=(FORMAT=CH,MASK=X'xx',WSTART=652,WLEN=x),FIELD2=(FORMAT=CH,WSTART=x,WLEN=x))
   */

  public static List<String> getParseFor(List<String> lines, String field) {
    // Works like getOverLayFor for the PARSE operand of INREC or OUTREC; e.g.
    // PARSE=(%01=(ENDBEFR=C','),%02=(FIXLEN=5)) gives the two field definitions as separate items,
    // and null means no PARSE operand.
    List<String> sortLines = new ArrayList<>();
    String valueInsideBraces = null;
    switch (field) {
      case "INREC" -> sortLines = sanitiseLines(lines, inRecStart);
      case "OUTREC" -> sortLines = sanitiseLines(lines, outRecStart);
      default -> {
      }
    }
    // The same OpSets cache applies, keyed by INREC or OUTREC, so a later call with other lines
    // gets the first result.
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
    for (ArrayList<String> set : operandSets) {
      String file = "";
      for (String operandval : set) {
        if (operandval.matches("^PARSE.*")) {
          valueInsideBraces = operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
          break;
        }
      }
      if (valueInsideBraces != null) {
        break;
      }
    }
    if (valueInsideBraces != null) {
      // we have fields.  They may contain nested operations so we must now determine when
      // we encounter a comma that we are inside or outside an operation
      StringBuilder tmpval = new StringBuilder();
      boolean openQuote = false;
      int openParen = 0;
      for (int i = 0; i < valueInsideBraces.length(); i++) {
        if (valueInsideBraces.charAt(i) == '\'') {
          openQuote = !openQuote;
        } else if (valueInsideBraces.charAt(i) == '(') {
          openParen++;
        } else if (valueInsideBraces.charAt(i) == ')') {
          openParen--;
        }
        if (valueInsideBraces.charAt(i) == ',') {

          if (openQuote) {
            tmpval.append((char) 29);
          } else {
            if (openParen > 0) {
              tmpval.append((char) 30);
            } else {
              tmpval.append(valueInsideBraces.charAt(i));
            }
          }
        } else {
          tmpval.append(valueInsideBraces.charAt(i));
        }
      }
      String[] fldlist = tmpval.toString().split(",");
      for (int i = 0; i < fldlist.length; i++) {
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 29), ",");
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 30), ",");
      }
      return Arrays.asList(fldlist);
    }
    return null;
  }

  /**
   * @param lines
   * @param field Some printables for field:
   * INREC
   * OUTREC
   * <p>
   * Example from JCL:
   * FINDREP=(IN=C'xx',OUT=C'xx',STARTPOS=x,ENDPOS=x,NOTFOUND=xx,ALLOWDUP=xx)
   * FINDREP=(IN=C'xx',OUT=C'xx',STARTPOS=x)
   */

  public static List<String> getFindRepFor(List<String> lines, String field) {
    // Same extraction for FINDREP of INREC or OUTREC; e.g. FINDREP=(IN=C'A',OUT=C'B') gives
    // IN=C'A' and OUT=C'B', and null means no FINDREP operand.
    List<String> sortLines = new ArrayList<>();
    String valueInsideBraces = null;

    switch (field) {
      case "INREC" -> sortLines = sanitiseLines(lines, inRecStart);
      case "OUTREC" -> sortLines = sanitiseLines(lines, outRecStart);
      default -> {
      }
    }
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
    for (ArrayList<String> set : operandSets) {
      for (String operandval : set) {
        if (operandval.matches("^FINDREP.*")) {
          valueInsideBraces = operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
          break;
        }
      }
      if (valueInsideBraces != null) {
        break;
      }
    }
    if (valueInsideBraces != null) {
      // we have fields.  They may contain nested operations so we must now determine when
      // we encounter a comma that we are inside or outside an operation
      StringBuilder tmpval = new StringBuilder();
      boolean openQuote = false;
      int openParen = 0;
      for (int i = 0; i < valueInsideBraces.length(); i++) {
        if (valueInsideBraces.charAt(i) == '\'') {
          openQuote = !openQuote;
        } else if (valueInsideBraces.charAt(i) == '(') {
          openParen++;
        } else if (valueInsideBraces.charAt(i) == ')') {
          openParen--;
        }
        if (valueInsideBraces.charAt(i) == ',') {

          if (openQuote) {
            tmpval.append((char) 29);
          } else {
            if (openParen > 0) {
              tmpval.append((char) 30);
            } else {
              tmpval.append(valueInsideBraces.charAt(i));
            }
          }
        } else {
          tmpval.append(valueInsideBraces.charAt(i));
        }
      }
      String[] fldlist = tmpval.toString().split(",");
      for (int i = 0; i < fldlist.length; i++) {
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 29), ",");
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 30), ",");
      }
      return Arrays.asList(fldlist);
    }
    return null;
  }

  /**
   * @param lines
   * Example from JCL:
   * DUPKEYS=(MAX,23,5,BI)
   *
   * @return dupkeys List containing the list of DUPKEYS parameters
   *
   */

  public static List<SortExpression> getDupKeysFor(List<String> lines) {
    // Builds one key per DUPKEYS operand. The operand keyword before '=' becomes the first value,
    // so MAX=(23,5,BI) gives MAX,23,5,BI: descending, start 23, length 5, format BI, while MIN
    // gives an ascending key.
    List<SortExpression> dupKeys = new ArrayList<>();
    List<String> sortLines = sanitiseLines(lines, dupKeysStart);
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("DUPKEYS", sortLines);
    for (ArrayList<String> set : operandSets) {
      for (String operandval : set) {
        // The format must be an ExpressionFormat constant name, or valueOf throws
        // IllegalArgumentException; non-numeric start or length values throw
        // NumberFormatException.
        String valueInsideBraces = operandval.split("=")[0] + "," + operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
        String[] values = valueInsideBraces.split(",");
        SortExpression expr = new SortExpression();
        expr.isAscending = values[0].equalsIgnoreCase("MIN");
        expr.start = Integer.valueOf(values[1]);
        expr.fieldOffset = Integer.valueOf(values[2]);
        expr.format = ExpressionFormat.valueOf(values[3]);
        dupKeys.add(expr);
      }
    }
    return dupKeys;
  }

  /**
   * @param lines
   * @param field Some printables for field:
   * INREC
   * OUTREC
   * SUM
   * <p>
   * Example from JCL:
   *
   * OUTREC=(6:6,12,13:C'X')
   * INREC=(6:6,12,13:C'X')
   *
   * SUM=(25,6,BI,FL,15)
   *
   *
   */

  public static List<String> getFieldsFor(List<String> lines, String field) {
    // Returns the top-level items of an OUTREC, BUILD, SUM or INREC field list, e.g. OUTREC
    // FIELDS=(6:6,12,13:C'X') gives 6:6, 12 and 13:C'X'. Lines are chosen per field, other
    // statements joined onto the text are cut away, brackets are checked (HCI921E), and the EDIT,
    // IFTHEN or plain parenthesis form selects the text to split. Null means nothing in
    // parentheses was found.
    List<String> sortLines = new ArrayList<>();
    String valueInsideBraces;
    switch (field) {
      case "OUTREC" -> {
        sortLines = sanitiseLines(lines, outRecConditionStart);
        List<String> fields = new ArrayList<String>();
        boolean fieldsFound = false;
        // keep the lines from the first OUTREC fields statement on, dropping a leading OUTFIL FILES=(n)
        for (String line : sortLines) {
          // The statement may start the line or follow a comma or blank, so OUTREC written as an
          // OUTFIL operand is found too.
          if (fieldsFound || line.matches("(^|.*,|.*\\s+)(OUTREC(=|\\()|(OUTREC.*)?FIELDS|(OUTREC.*)?BUILD|(OUTREC.*)?IFTHEN).*")) {
            // OUTFIL FILES=(2),OUTREC=(1,80) becomes ,OUTREC=(1,80); the leading comma is removed
            // later when text is cut at other keywords.
            if (line.matches("OUTFIL\\s+FILES=\\(\\d+\\).*")) {
              line = line.substring(line.indexOf(")") + 1);
            }
            fields.add(line);
            fieldsFound = true;
          }
        }
        sortLines = fields;
      }
      case "BUILD" -> sortLines = sanitiseLines(lines, buildConditionStart);
      case "SUM" -> sortLines = sanitiseLines(lines, sumConditionStart);
      case "INREC" -> {
        sortLines = sanitiseLines(lines, inRecStart);
        // a FIELDS or BUILD operand replaces any IFTHEN operands collected before it

        ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
        // The sanitised lines were only needed to fill the operand cache; from here on the list
        // holds the chosen operands.
        sortLines.clear();
        for (ArrayList<String> set : operandSets) {
          boolean breakout = false;
          for (String operandval : set) {
            // Only the first operand set holding FIELDS, BUILD or IFTHEN is used: IFTHEN operands
            // collect in order until a FIELDS or BUILD operand replaces them.
            if (operandval.matches("^(FIELDS|BUILD).*")) {
              sortLines.clear();
              sortLines.add(operandval);
              breakout = true;
              break;
            } else if (operandval.matches("^(IFTHEN).*")) {
              sortLines.add(operandval);
              breakout = true;
            }
          }
          if (breakout) {
            break;
          }
        }
      }
      default -> {
      }
    }
    String result = String.join("", sortLines);

    // Each other keyword found in the text cuts it: the side before the keyword is kept when it
    // holds the field name, otherwise the side after, and a trailing comma is dropped. E.g. OUTREC
    // FIELDS=(1,10),END becomes OUTREC FIELDS=(1,10).
    for (String operation : operationsList) {
      if (!operation.equals(field) && result.contains(operation)) {
        // IFTHEN text is not cut at END or BUILD, which occur inside its clauses, and text
        // containing OUTREC BUILD is never cut.
        if ((!result.contains("IFTHEN") || (!operation.equals("END") && !operation.equals("BUILD"))) && !result.contains("OUTREC BUILD")) {
          boolean outsideQuotes = true;
          // A keyword is treated as inside a constant when any piece between its occurrences has
          // an odd number of apostrophes; the text is then left uncut.
          String[] resultQuotes = result.split(operation);
          for (String resultQuote : resultQuotes) {
            if (resultQuote.chars().filter(ch -> ch == '\'').count() % 2 != 0) {
              outsideQuotes = false;
              break;
            }
          }
          if (outsideQuotes) {
            result = (result.split(operation)[0].contains(field)) ? result.split(operation)[0] : result.split(operation)[1];
            if (result.endsWith(",")) {
              result = result.substring(0, result.lastIndexOf(","));
            }
          }
        }
      }
    }

    if (!isStatementWithBracketsValid(result)) {
      throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), result));
    }

    valueInsideBraces = null;
    // EDIT masks bring their own parentheses, so editBracesValue takes the first bracketed run
    // with one level of nesting: FIELDS=(1:5,4,ZD,EDIT=(TTT.TT)) gives 1:5,4,ZD,EDIT=(TTT.TT).
    if (result.matches(EDIT_PATTERN)) {
      Matcher m = editBracesValue.matcher(result);
      int groupNumber = 0;
      if (m.find()) {
        valueInsideBraces = m.group(groupNumber);
      }
    } else if (result.matches(IFTHEN_PATTERN)) {
      valueInsideBraces = "";
      String[] ifThenArr = result.split("IFTHEN=");
      // Index i runs one past the pieces and reads piece i - 1, so the comma is left off only
      // after the last piece.
      for (int i = 1; i <= ifThenArr.length; i++) {
        if (!ifThenArr[i - 1].isEmpty() && ifThenArr[i - 1].contains("(")) {
          String ifThenOpts = ifThenArr[i - 1];
          ifThenOpts = ifThenOpts.substring(ifThenOpts.indexOf('(') + 1, ifThenOpts.lastIndexOf(')'));
          valueInsideBraces += ifThenOpts + (i != ifThenArr.length ? "," : "");
        }

      }
    } else {
      // we must consider the case where we have provided suplemantal parameters in SUM FIELDS
      Matcher matcher = sumFieldsFormatValue.matcher(result);
      // SUM FIELDS=(25,6),FORMAT=BI gives 25,6,FORMAT=BI; when the text ends in ')', the
      // outer-parenthesis contents below replace this.
      if (matcher.find()) {
        valueInsideBraces = matcher.group(1);
        valueInsideBraces += "," + matcher.group(2);
      }
      // take everything between the outer parentheses when present
      if (result.matches(".*\\(.*\\)")) {
        valueInsideBraces = result.substring(result.indexOf('(') + 1, result.lastIndexOf(')'));
      }
    }
    // Same top-level comma split as getOverLayFor.
    if (valueInsideBraces != null) {
      // we have fields.  They may contain nested operations so we must now determine when
      // we encounter a comma that we are inside or outside an operation

      StringBuilder tmpval = new StringBuilder();
      boolean openQuote = false;
      int openParen = 0;
      for (int i = 0; i < valueInsideBraces.length(); i++) {
        if (valueInsideBraces.charAt(i) == '\'') {
          openQuote = !openQuote;
        } else if (valueInsideBraces.charAt(i) == '(') {
          openParen++;
        } else if (valueInsideBraces.charAt(i) == ')') {
          openParen--;
        }

        if (valueInsideBraces.charAt(i) == ',') {
          if (openQuote) {
            tmpval.append((char) 29);
          } else {
            if (openParen > 0) {
              tmpval.append((char) 30);
            } else {
              tmpval.append(valueInsideBraces.charAt(i));
            }
          }
        } else {
          tmpval.append(valueInsideBraces.charAt(i));
        }
      }
      String[] fldlist = tmpval.toString().split(",");
      for (int i = 0; i < fldlist.length; i++) {
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 29), ",");
        fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) 30), ",");
      }
      return Arrays.asList(fldlist);
    }
    return null;

  }

  /**
   * True when a collected OUTREC line starts with OUTREC followed by blanks and CONVERT.
   */
  public static boolean getCommonOutrecConvert(List<String> lines) {
    List<String> sortLines = sanitiseLines(lines, outRecConditionStart);
    for (String line : sortLines) {
      if (line.matches("OUTREC\\s+CONVERT.*")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns up to limit trimmed values from offset, and fewer near the end of the list;
   * getConditions relies on this shorter size to pick the group type.
   */
  private static List<String> getValues(List<String> lines, int offset, int limit) {
    return lines.stream().skip(offset).limit(limit).map(String::trim).collect(Collectors.toList());
  }

  /**
   * Collects the statement that starts at the first line where searchPattern is found, plus its
   * continuation lines, each reduced to the statement text. Per line: keep columns 1 to 72, skip
   * blank and '*' lines, cut a remark that follows the operands, cut after a separator that
   * signals continuation, handle a value running through column 72, and strip the leading columns
   * of continuation lines. Returns an empty list when no line matches or when the matching line
   * itself is a '*' comment.
   */
  public static List<String> sanitiseLines(List<String> lines, Pattern searchPattern) {
    List<String> sanitised = new ArrayList<>();
    int index = 0;
    String currentLine = "";
    boolean matchFound = false;
    boolean continueToNextLine = false;

    // 1. Find a sort related line:
    for (; index < lines.size(); index++) {
      currentLine = lines.get(index);
      // find() is used, so the pattern may match anywhere in the line, such as after a label.
      if (matchFound = searchPattern.matcher(currentLine).find()) {
        break;
      }
    }
    if (matchFound) {
      // Start from index and go through all lines once again
      boolean skipOne = true; // In the 1st line we can have a label or space, so we have to skip 1 field. Then we will consider first non-space value as a beginning of the statement. Due to this specifics, we skip this logic for continuation lines
      boolean continueAt16 = false;
      boolean charContinuation = false;
      /*
      stmtbreaks -- we allow comma, semicolon and colon as sort field specification separators.
      We allow mixing these as long as they are followed by a space or end the line.
       */
      Pattern stmtbreaks = Pattern.compile(", |; |: |,$|;$|:$");
      Pattern spacebreaks = Pattern.compile("\\s+(?=([^']*'[^']*')*[^']*$)");
      do {
        // leftPos -1 means the line is taken whole and trimmed; any other value is the column
        // where a continuation line's text begins.
        int leftPos = -1;

        if (continueAt16) {        // a value cut at column 72 resumes on the next line at column 16 or at its first non-blank
          leftPos = 15;
          continueAt16 = false;
          // The first non-blank before column 16 marks the start of the text; during a
          // character-constant continuation the search also goes beyond column 16.
          for (int j = 1; j < currentLine.length() && (j < 16 || charContinuation); j++) {
            if (currentLine.charAt(j) != ' ') {
              // When the first non-blank is an apostrophe, text is kept from index 1.
              if (currentLine.charAt(j) == '\'') {
                leftPos = 1;
              } else {
                leftPos = j;
              }
              break;
            }
          }
        }

        // Only columns 1-72 are significant
        currentLine = currentLine.substring(0, Math.min(currentLine.length(), 72));
        // A blank or '*' line inside a continued statement is skipped without ending it, because
        // continueToNextLine keeps its value in the else branch.
        if (!currentLine.isBlank() && currentLine.charAt(0) != '*') {
          continueToNextLine = false; // reset the logic

          // 1. Find a remark outside quotes and cut it off:
          boolean hasRemarks = false;  // set when a remark was cut off; suppresses the column 72 continuation
          Matcher matcher = spacebreaks.matcher(currentLine);
          boolean skipTwo = true; // Skip first non-space char group in each line
          // Whitespace runs outside quotes are found; the first is skipped (label or leading
          // blank) and the second (after the operation name), so on ' SORT FIELDS=(1,10,CH,A)
          // KEY1' the third run starts the remark KEY1, which is cut.
          while (matcher.find()) {
            if (skipOne) {
              skipOne = false;
              continue;
            } else if (skipTwo) {
              skipTwo = false;
              continue;
            }
            int idx = matcher.start();
            boolean openQ = false;
            // Blanks starting at index 70 or later (columns 71 and 72) are not taken as a remark
            // start.
            if (idx > 69) {
              continue;
            }
            for (int i = 1; i < idx; i++) {
              if (currentLine.charAt(i) == '\'') {
                openQ = !openQ;
              }
            }
            if (!openQ) {
              hasRemarks = true;
              currentLine = currentLine.substring(0, idx);
              break;
            }
          }


          // Loop through the line again and search for stmtbreaks - comma, colon or semicolon

          matcher = stmtbreaks.matcher(currentLine);
          // The first separator outside quotes that is followed by a blank or ends the line ends
          // the useful text and marks continuation: ' SORT FIELDS=(1,10,CH,A,' ends with ',' and
          // the next line is read.
          while (matcher.find()) {
            int idx = matcher.start();
            boolean openQ = false;
            for (int i = 1; i < idx; i++) {
              if (currentLine.charAt(i) == '\'') {
                openQ = !openQ;
              }
            }
            if (!openQ) {
              currentLine = currentLine.substring(0, idx + 1);
              continueToNextLine = true;
              break;
            }
          }
          // A non-blank, non-')' character in column 72 means the value goes on to the next line:
          // 71 columns are kept and the next line is read from column 16 or its first earlier
          // non-blank.
          if (!hasRemarks && currentLine.length() >= 72 && currentLine.charAt(71) != ' ' && currentLine.charAt(71) != ')') {
            continueToNextLine = true;
            currentLine = currentLine.substring(0, 71);
            continueAt16 = true;
          }

          if (leftPos != -1) {
            currentLine = currentLine.substring(leftPos);
            String currentLineStripped = currentLine.stripTrailing();

            // A line ending in C' keeps its trailing blanks, since they belong to the constant,
            // and forces the next line to be read as its continuation.
            if (!currentLineStripped.endsWith("C'")) {
              sanitised.add(currentLineStripped); // remove trailing blanks
              charContinuation = false;
            } else {
              sanitised.add(currentLine);
              continueToNextLine = true;
              charContinuation = true;
            }
          } else {
            sanitised.add(currentLine.trim());
            charContinuation = false;
          }

          if (index + 1 < lines.size()) {
            //if there are more lines in the JCL get the next one.
            index++;
            currentLine = lines.get(index);
          }
        } else if (index + 1 < lines.size()) {
          // Advances past a skipped blank or comment line; the do-while condition decides whether
          // to process it.
          index++;
          currentLine = lines.get(index);
        }
      }
      while (continueToNextLine && (index + 1) <= lines.size()); //No continuation anymore or no more lines to read.
      return sanitised;
    }
    return sanitised;
  }

  /**
   * Decodes hex digits with code page IBM-273; if the JVM lacks that charset, a warning is logged
   * and the hex text is returned unchanged.
   */
  private static String convertHexToString(String hex) {

    String str = hex;
    try {
      // EBCDIC code page 273
      str = new String(DatatypeConverter.parseHexBinary(hex), "IBM-273");
    } catch (UnsupportedEncodingException e) {
      // log a warning and return the hex string as is
      Logger.getLogger(SortSysInParser.class.getName()).warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
    }
    return str;
  }

  /**
   * Example: OUTFIL FILES=5,STARTREC=73 maps the file of DD 5 to [73,-1,-1]
   * (STARTREC, ENDREC, SAMPLE; -1 when not given).
   *
   * @param lines
   * @return
   */
  public static Map<String, int[]> getOutfilRecRangeForEachFile(List<String> lines, Map<String, String> dds) {
    // Each file named in a set gets its own array, sets without FILES (empty name) are skipped,
    // and a later set for the same file replaces the earlier array; a non-numeric value makes
    // parseInt throw NumberFormatException.
    Map<String, int[]> filesRecRange = new HashMap<>();
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : operandSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        int[] recRange = {-1, -1, -1};
        for (String operandval : set) {
          if (operandval.matches("^STARTREC\\=.*")) {
            recRange[0] = Integer.parseInt(operandval.substring(operandval.indexOf('=') + 1));
          } else if (operandval.matches("^ENDREC\\=.*")) {
            recRange[1] = Integer.parseInt(operandval.substring(operandval.indexOf('=') + 1));
          } else if (operandval.matches("^SAMPLE\\=.*")) {
            recRange[2] = Integer.parseInt(operandval.substring(operandval.indexOf('=') + 1));
          }
        }
        // Without a FILES operand getFileForOutfilSet returns a single "", which is not stored
        // here.
        if (!file.isEmpty()) {
          filesRecRange.put(file, recRange);
        }
      }
    }

    return filesRecRange;
  }

  /*
    Method that gets list of files from list of JCL statements. In case that OUTFIL FILES=.., is not used, it
    will search for DD statement named SORTOUT and return it as single value in a list.
   */
  public static List<String> getOutfilFileNames(List<String> lines, Map<String, String> dds) {
    // Adds one name per file per OUTFIL set in statement order; a set without FILES contributes ""
    // unless it is the only set and a sortout DD exists.
    List<String> fileNames = new ArrayList<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        // If a single OUTFIL statement has no FILES= param, we will use SORTOUT as the output file
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }

        fileNames.add(file);
      }
    }
    return fileNames;
  }

  /**
   * @param lines     - JCL
   * @param statement Values: HEADER1, HEADER2, HEADID etc..
   * @return a Map containing the output file, and the list of all fields specified for the statement.
   * For example: If FILES=2 and HEADER1=(1:C'FRST HEADER LINE',2:PAGE,(3:C'T',0)), the file of DD 2 is mapped to the list (1:C'FRST HEADER LINE',2:PAGE,(3:C'T',0))
   * If there is no FILES param, the key is an empty String, or the SORTOUT file for a single OUTFIL statement
   */
  public static Map<String, List<String>> getOutfilHeaderTrailer(List<String> lines, String statement, Map<String, String> dds) {
    Map<String, List<String>> outfilHeaderTrailer = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }
        for (String operandVal : set) {
          if (operandVal.startsWith(statement)) {
            // The substring skips 'HEADER1=(' (name length plus 2) and the final ')', and the
            // split only breaks at commas outside parentheses, so (3:C'T',0) stays one item; items
            // containing '=' then lose all their parentheses.
            String[] conditions = operandVal.substring(statement.length() + 2, operandVal.length() - 1).replaceAll("EDIT=\\(", "EDIT=").split(",(?![^(]*\\))");
            outfilHeaderTrailer.put(file, Arrays.asList(conditions)
                    .stream()
                    .map(c -> (c.contains("=")) ? c.replaceAll("\\)", "").replaceAll("\\(", "") : c)
                    .toList()
            );
          }
        }
      }
    }
    return outfilHeaderTrailer;
  }

  /**
   * Returns {""} when the set has no FILES operand, and otherwise one DD path per id: FILES=(1,2)
   * with DDs sortof1 and sortof2 gives both paths. DDs whose names contain sortin are ignored, id
   * OUT maps to the sortout DD, and an id with no matching DD leaves a null entry.
   */
  public static String[] getFileForOutfilSet(ArrayList<String> operandVals, Map<String, String> dds) {
    String[] fileArr = {""};
    Optional<String> fileVal = operandVals.stream().filter(operandVal -> operandVal.matches("^FILES(\\=)?(\\()?.*")).findFirst();
    if (fileVal.isPresent()) {
      String fileId = getFileID(fileVal.get());
      String[] fileIdArr = {fileId};
      // A list such as FILES=(1,2,4,3) reaches here as 1,2,4,3 after getFileID removes the
      // parentheses.
      if (fileId.contains(",")) { // a list of file ids such as FILES=(1,2,4,3)
        fileIdArr = fileId.split(",");
      }
      fileArr = new String[fileIdArr.length];
      for (int i = 0; i < fileIdArr.length; i++) {
        String fileIdStr = fileIdArr[i];
        String file = getFileById(dds.entrySet().stream()
                .filter(e -> !e.getKey().toLowerCase().contains("sortin"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)), fileIdStr);
        if (file == null && fileIdStr.equalsIgnoreCase("OUT")) {
          file = dds.get("sortout");
        }
        fileArr[i] = file;
      }
    }
    return fileArr;
  }

  /**
   * Builds the SECTIONS definitions per output file. Items are split at commas outside
   * parentheses, and each leading number starts a new Section whose next item is its length; SKIP,
   * PAGEHEAD, HEADER3 and TRAILER3 items then apply to the current section. All files of one
   * OUTFIL set are given the same Deque instance.
   */
  public static Map<String, Deque<Section>> getOutfilSections(List<String> lines, Map<String, String> dds) {
    Map<String, Deque<Section>> outfilSections = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      Deque<Section> sectionsList = new ArrayDeque<>();
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }
        for (String operandVal : set) {
          if (operandVal.startsWith("SECTIONS")) {
            Section section = null;
            // substring(10) skips 'SECTIONS=(' and the final ')' is dropped:
            // SECTIONS=(1,5,SKIP=2L,HEADER3=(1:C'X')) gives items 1, 5, SKIP=2L and
            // HEADER3=(1:C'X').
            String[] conditions = operandVal.substring(10, operandVal.length() - 1).replaceAll("EDIT=\\(", "EDIT=").split(",(?![^(]*\\))");
            for (int idx = 0; idx < conditions.length; idx++) {
              if (conditions[idx].matches("^\\d+")) {
                if (section != null) {
                  sectionsList.add(section);
                }
                // The start is made zero-based and idx++ consumes the length item, so 1,5 gives
                // start 0 and length 5.
                section = new Section().start(Integer.valueOf(conditions[idx++]) - 1).offset(Integer.valueOf(conditions[idx]));
              } else if (conditions[idx].startsWith("SKIP=")) {
                String lineNumber = conditions[idx].split("SKIP=")[1];
                // SKIP=P is stored as -1, SKIP=L as 1 and SKIP=nL as n, so SKIP=2L gives 2.
                if (lineNumber.equals("P")) {
                  section.skipLines(-1);
                } else {
                  section.skipLines(lineNumber.equals("L") ? 1 : Integer.valueOf(lineNumber.replace("L", "")));
                }
              } else if (conditions[idx].startsWith("PAGEHEAD")) {
                section.pageHead();
              } else if (conditions[idx].startsWith("HEADER3=")) {
                section.header3(Arrays.asList(conditions[idx].split("HEADER3=")[1].split(","))
                        .stream()
                        .map(c -> c.replaceAll("\\)", "").replaceAll("\\(", ""))
                        .toList());
              } else if (conditions[idx].startsWith("TRAILER3=")) {
                String condStr = conditions[idx];
                // join the following conditions until the parentheses are balanced
                while (condStr.chars().filter(ch -> ch == '(').count() != condStr.chars().filter(ch -> ch == ')').count() && idx + 1 < conditions.length) {
                  condStr += "," + conditions[++idx];
                }
                // TRAILER3 items are joined back until the parentheses balance, because the split
                // above may have broken them apart; more than one '(' then keeps bracketed items
                // whole when re-split.
                condStr =  condStr.split("TRAILER3=")[1];
                List<String> trailer3List;
                if (condStr.chars().filter(ch -> ch == '(').count() > 1) {
                  trailer3List = Arrays.asList(condStr.split(",(?![^(]*\\))"));
                } else  {
                  trailer3List = Arrays.asList(condStr.split(","));
                }
                section.trailer3(trailer3List
                        .stream()
                        .map(c -> c.replaceAll("\\)", "").replaceAll("\\(", ""))
                        .toList());

              }
            }
            sectionsList.add(section);
          }
        }
        outfilSections.put(file, sectionsList);
      }
    }
    return outfilSections;
  }

  /**
   * A set is marked true when any operand starts with NODETAIL; every file of the set gets the
   * same flag.
   */
  public static Map<String, Boolean> getOutfilNoDetail(List<String> lines, Map<String, String> dds) {
    Map<String, Boolean> outfilNoDetail = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }
        boolean noDetail = false;
        for (String operandVal : set) {
          if (operandVal.startsWith("NODETAIL")) {
            noDetail = true;
          }
        }
        outfilNoDetail.put(file, noDetail);
      }
    }
    return outfilNoDetail;
  }

  public static Map<String, Boolean> getOutfilRemoveCC(List<String> lines, Map<String, String> dds) {
    Map<String, Boolean> outfilRemoveCC = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }
        boolean removeCC = false;
        for (String operandVal : set) {
          // Unlike NODETAIL, REMOVECC and FTOV below are found anywhere inside an operand, not
          // only at its start.
          if (operandVal.contains("REMOVECC")) {
            removeCC = true;
          }
        }
        outfilRemoveCC.put(file, removeCC);
      }
    }
    return outfilRemoveCC;
  }

  public static Map<String, Boolean> getOutfilFTOV(List<String> lines, Map<String, String> dds) {
    Map<String, Boolean> outfilFTOV = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
          // Only the sortout fallback path has its protocol prefix removed by SortUtils; paths
          // found through FILES ids are stored as given in the DD map.
          if (file != null) file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
        }
        boolean ftov = false;
        for (String operandVal : set) {
          if (operandVal.contains("FTOV")) {
            ftov = true;
          }
        }
        outfilFTOV.put(file, ftov);
      }
    }
    return outfilFTOV;
  }

  /**
   * Only files whose set has a VLTRIM operand get an entry; the value is the text up to the next
   * comma, e.g. VLTRIM=C' ' gives C' '.
   */
  public static Map<String, String> getOutfilVLTRIM(List<String> lines, Map<String, String> dds) {
    Map<String, String> outfilVLTRIM = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
          if (file != null) file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
        }
        String vlTrim = null;
        for (String operandVal : set) {
          if (operandVal.contains("VLTRIM=")) {
            vlTrim = operandVal.split("VLTRIM=")[1].split(",")[0];
            outfilVLTRIM.put(file, vlTrim);
          }
        }
      }
    }
    return outfilVLTRIM;
  }

  /**
   * Each set defaults to 60 lines per page; LINES=55 or LINES(55) gives 55, and the last matching
   * operand in the set wins.
   */
  public static Map<String, Integer> getOutfilLines(List<String> lines, Map<String, String> dds) {
    Map<String, Integer> outfilLines = new HashMap<>();
    ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : outfilSets) {
      int retVal = 60; // Assign the default value in case no LINES statement is found
      String[] fileArr = getFileForOutfilSet(set, dds);
      for (String file : fileArr) {
        if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
          file = dds.get("sortout");
        }
        for (String operandVal : set) {
          if (operandVal.contains("LINES=")) {
            retVal = Integer.valueOf(operandVal.split("LINES=")[1].split(",")[0]);
          } else if (operandVal.contains("LINES(")) {
            retVal = Integer.valueOf(operandVal.split("LINES\\(")[1].split("\\)")[0]);
          }
        }
        outfilLines.put(file, retVal);
      }
    }
    return outfilLines;
  }

  /**
   * Example: OUTFIL FILES=3,INCLUDE=(5,3,CH,EQ,C'AZR') maps the file of DD 3 to its
   * list of {@link IncludeCondition}
   *
   * @param lines - List of JCL lines that contain the OUTFIL statement
   * @param dds   - Children dds of the application
   * @param isInclude - Boolean value representing whether the method should look up for INCLUDE or OMIT OUTFIL statements
   * @return - Map of file to list of IncludeCondition objects
   */
  public static Map<String, List<IncludeCondition>> getOutfilIncludeOmitStmtForEachFile(List<String> lines, Map<String, String> dds, boolean isInclude) {
    // For each OUTFIL set, rebuilds the INCLUDE or OMIT operand as a statement and parses it with
    // the SYSIN condition parser, keyed by the DD path of the FILES id. The FILES value is looked
    // up as a single id, and the last INCLUDE or OMIT operand of a set is the one used.
    Map<String, List<IncludeCondition>> conditions = new HashMap<>();
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : operandSets) {
      String file = "";
      String condStr = "";
      for (String operandval : set) {
        if (operandval.matches("^FILES(\\=)?(\\()?.*")) {
          String fileId = getFileID(operandval);
          file = getFileById(dds.entrySet().stream()
                  .filter(e -> !e.getKey().toLowerCase().contains("sortin"))
                  .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)), fileId);
          if (file == null && fileId.equalsIgnoreCase("OUT")) {
            file = dds.get("sortout");
          }
        }
        if (isInclude && operandval.matches("^INCLUDE(\\=)?(\\()?.*") || // There are two formats:
                !isInclude && operandval.matches("^OMIT(\\=)?(\\()?.*")) {
          // INCLUDE=(1,1,BI,EQ) becomes ' INCLUDE COND=(1,1,BI,EQ)', so includeConditionStart and
          // the COND-based offsets in parseIncludeOmitCondition apply.
          if (operandval.indexOf('=') != -1 && operandval.indexOf('=') <= operandval.indexOf('(')) { // INCLUDE=(1,1,BI,EQ)
            condStr = " " + operandval.replaceFirst("\\=\\(", " COND=(");
          } else { // INCLUDE (1,1,BI,EQ)
            condStr = " " + operandval.replaceFirst("\\(", " COND=(");
          }
        }
      }
      if (!condStr.isEmpty()) { // If OUTFIL INCLUDE exists in the set of values
        List<String> arrList = new ArrayList<>();
        int limit = 0;
        // The statement is cut into a 71-character first line and then 70-character pieces
        // preceded by a blank, and a '*' in column 72 of every piece but the last makes
        // sanitiseLines join them as one statement.
        for (int i = 0; i < condStr.length(); i += limit) {
          String str;
          if (arrList.size() >= 1) {
            limit = 70;
            str = " " + condStr.substring(i, Math.min(condStr.length(), i + limit));
          } else {
            limit = 71;
            str = condStr.substring(i, Math.min(condStr.length(), i + limit));
          }
          if (i + limit < condStr.length()) {
            str = str.concat("*");
          }
          arrList.add(str);
        }
        // The closing END line ends the statement for the line collector, and the keyword cutting
        // drops it from the joined text.
        arrList.add(" END");
        List<IncludeCondition> conditionList = parseIncludeCondition(arrList);
        // parseIncludeCondition returns null when no INCLUDE condition was parsed, so the same
        // lines are then tried as OMIT.
        if (conditionList == null) { // If include is null, try parsing omit statement
          conditionList = parseOmitCondition(arrList);
        }
        conditions.put(file, conditionList);
      }
    }
    return conditions;
  }

  /**
   * Example: OUTFIL FILES=3,IFTRAIL=(TRLID=(5,1,ZD,EQ,9),TRLUPD=...) maps the file of DD 3
   * to a map from the TRLUPD value to the TRLID conditions
   *
   * @param lines
   * @return
   */
  public static Map<String, Map<String, List<IncludeCondition>>> getOutfilIfTrailStmtForEachFile(List<String> lines, Map<String, String> dds) {
    // For OUTFIL sets with FILES and an IFTRAIL operand, maps each file to its TRLUPD value and
    // the TRLID conditions, parsed as an INCLUDE. Sets without FILES give a blank file and are
    // skipped.
    Map<String, Map<String, List<IncludeCondition>>> conditions = new HashMap<>();
    ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines);
    for (ArrayList<String> set : operandSets) {
      String[] fileArr = {""};
      for (String operandval : set) {
        if (operandval.matches("^FILES(\\=)?(\\()?.*")) {
          String fileId = getFileID(operandval);
          String[] fileIdArr = {fileId};
          if (fileId.contains(",")) {
            fileIdArr = fileId.split(",");
          }
          fileArr = new String[fileIdArr.length];
          for (int i = 0; i < fileIdArr.length; i++) {
            String fileIdStr = fileIdArr[i];
            String file = getFileById(dds.entrySet().stream()
                    .filter(e -> !e.getKey().toLowerCase().contains("sortin"))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)), fileIdStr);
            if (file == null && fileIdStr.equalsIgnoreCase("OUT")) {
              file = dds.get("sortout");
            }
            fileArr[i] = file;
          }
        }
      }
      for (String file : fileArr) {
        if (!file.isBlank()) {
          for (String operandval : set) {
            if (operandval.matches("^IFTRAIL(\\=)?(\\()?.*")) {
              // For IFTRAIL=(TRLID=(5,1,ZD,EQ,9),TRLUPD=(10:5,4)), TRLID gives 5,1,ZD,EQ,9 (up to
              // its first ')') and TRLUPD gives 10:5,4 once its parentheses are removed.
              String ifTrail = operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
              String trlId = ifTrail.split("TRLID=\\(")[1].split("\\)")[0];
              String trlUpd = ifTrail.split("TRLUPD=")[1];

              if (trlUpd.startsWith("(")) {
                trlUpd = trlUpd.substring(trlUpd.indexOf('(') + 1, trlUpd.lastIndexOf(')'));
              }
              // Wrapping TRLID as ' INCLUDE=(...)' lets the leading blank match
              // includeConditionStart and getInsertedCondStatement add COND.
              List<IncludeCondition> conditionList = parseIncludeCondition(Arrays.asList(" INCLUDE=(" + trlId + ")"));
              conditions.putIfAbsent(file, new HashMap<>());
              conditions.get(file).put(trlUpd, conditionList);
              // only the first IFTRAIL operand of the set is used
              break;
            }
          }
        }
      }
    }
    return conditions;
  }

  /**
   * Builds one JOIN from JOINKEYS, JOIN and REFORMAT lines in order, creating it on the first such
   * line; null is returned when the currentjobtype property is set to something other than JCS, or
   * when no such line exists. A JOIN line without UNPAIRED or a bad REFORMAT line prints an error
   * and exits with 16.
   */
  public static JOIN parseJoin(List<String> sysInList, Map<String, String> ddMap) {
    String currentJobType = System.getProperty("currentjobtype");
    if ((currentJobType != null) && (!currentJobType.equals("JCS"))) {
      return null;
    }

    JOIN statement = null;
    for (int i = 0; i < sysInList.size(); i++) {
      String sysIn = sysInList.get(i);
      // JOINKEYS must be tested before JOIN, because the JOIN test would also match JOINKEYS
      // lines.
      if (sysIn.contains("JOINKEYS")) {
        if (statement == null) {
          statement = new JOIN();
        }
        String f1DDName = null;
        String f2DDName = null;
        boolean isSortedF1 = false;
        boolean isSortedF2 = false;
        // An explicit F1=name takes precedence; FILE=F1 uses the SORTJNF1 DD, and SORTED on that
        // line marks the file as already sorted.
        if (sysIn.contains("F1=")) {
          f1DDName = sysIn.split("F1=")[1].split(",")[0];
        } else if (sysIn.contains("FILE=F1")) {
          f1DDName = "SORTJNF1";
          if (sysIn.contains("SORTED")) {
            isSortedF1 = true;
          }
        } else if (sysIn.contains("F2=")) {
          f2DDName = sysIn.split("F2=")[1].split(",")[0];
        } else if (sysIn.contains("FILE=F2")) {
          f2DDName = "SORTJNF2";
          if (sysIn.contains("SORTED")) {
            isSortedF2 = true;
          }
        }

        if (f1DDName != null) {
          List<File> sortJNF1DDList = new ArrayList<>();
          // DD names are looked up lower-case; when the named DD is missing, every DD whose name
          // starts with sortjnf1 is used in sorted name order.
          String f1FilePath = ddMap.get(f1DDName.toLowerCase());
          if (f1FilePath != null) {
            sortJNF1DDList.add(new File(f1FilePath));
          } else {
            for (String dd : ddMap.keySet().stream().sorted().toList()) {
              if (dd.startsWith("sortjnf1")) {
                sortJNF1DDList.add(new File(ddMap.get(dd)));
              }
            }
          }
          // getExpressions sees JOINKEYS in the line and reads three-value keys with format BI,
          // e.g. FIELDS=(1,10,A).
          List<SortField> joinKeysF1Fields = SortUtils.getSortFields(getExpressions(Arrays.asList(sysIn)));
          statement.getJoinkeys().setFile1(sortJNF1DDList);
          statement.getJoinkeys().setF1Fields(joinKeysF1Fields);
          statement.getJoinkeys().setSortedF1(isSortedF1);
        } else if (f2DDName != null) {
          List<File> sortJNF2DDList = new ArrayList<>();
          String f2FilePath = ddMap.get(f2DDName.toLowerCase());
          if (f2FilePath != null) {
            sortJNF2DDList.add(new File(f2FilePath));
          } else {
            for (String dd : ddMap.keySet().stream().sorted().toList()) {
              if (dd.startsWith("sortjnf2")) {
                sortJNF2DDList.add(new File(ddMap.get(dd)));
              }
            }
          }
          List<SortField> joinKeysF2Fields = SortUtils.getSortFields(getExpressions(Arrays.asList(sysIn)));
          statement.getJoinkeys().setFile2(sortJNF2DDList);
          statement.getJoinkeys().setF2Fields(joinKeysF2Fields);
          statement.getJoinkeys().setSortedF2(isSortedF2);
        }
      } else if (sysIn.contains("JOIN")) {
          if (statement == null) {
            statement = new JOIN();
          }
          // JOIN UNPAIRED,F1,ONLY splits into JOIN UNPAIRED, F1 and ONLY, giving F1ONLY; without
          // ONLY the type is F1.
          String joinStatementStr = sysIn.trim();
          if (joinStatementStr.contains("UNPAIRED")) {
            String[] joinOperands = joinStatementStr.split(",");
            boolean isOnly = joinOperands.length > 2 && joinOperands[2].trim().equalsIgnoreCase("ONLY");
            if (joinOperands[1].trim().equalsIgnoreCase("F1")) {
              statement.setJoinType(isOnly ? JOIN.JoinType.F1ONLY : JOIN.JoinType.F1);
            } else if (joinOperands[1].trim().equalsIgnoreCase("F2")) {
              statement.setJoinType(isOnly ? JOIN.JoinType.F2ONLY : JOIN.JoinType.F2);
            }
          } else {
            SortMessagingService.printToSystemErr("The UNPAIRED operand must always be present in JOIN statements.");
            System.exit(16);
          }
        } else if (sysIn.contains("REFORMAT") && !sysIn.contains("'")) {
          if (statement == null) {
            statement = new JOIN();
          }
          // One continuation line is joined when the REFORMAT line ends with a comma.
          if (sysIn.trim().endsWith(",") && (i + 1 < sysInList.size())) {
            sysIn = sysIn.trim() + sysInList.get(++i).trim();
          }
          // Removing the keywords and brackets turns REFORMAT FIELDS=(F1:1,10,F2:5,3) into
          // F1:1,10,F2:5,3.
          String joinStatementStr = sysIn.trim().replace("REFORMAT", "").trim()
                  .replace("FIELDS", "").trim()
                  .replace("=(", "").trim()
                  .replace(")", "").trim();
          try {
            if (joinStatementStr.contains("F1:") || joinStatementStr.contains("F2:")) {
              String fields[] = joinStatementStr.split(",");
              ReformatField newField = new ReformatField();
              for (String field : fields) {
                if (field.startsWith("F1:")) {
                  newField = new ReformatField(ReformatField.FieldType.F1);
                  newField.start = Integer.valueOf(field.split("F1:")[1].trim());
                } else if (field.startsWith("F2:")) {
                  newField = new ReformatField(ReformatField.FieldType.F2);
                  newField.start = Integer.valueOf(field.split("F2:")[1].trim());
                } else {
                  // A plain number is the length of the field started by the last F1: or F2: item,
                  // so the example adds F1 (1,10) and F2 (5,3); any parse error lands in the catch
                  // below and exits.
                  newField.length = Integer.valueOf(field);
                  statement.addReformatField(newField);
                }
              }
              // REFORMAT sets the join type only when no JOIN UNPAIRED line set one before it.
              if (statement.getJoinType() == JOIN.JoinType.NONE) {
                statement.setJoinType(JOIN.JoinType.REFORMAT);
              }
            } else {
              SortMessagingService.printToSystemErr("Incorrect REFORMAT statement.");
              System.exit(16);
            }
          } catch (Exception exc) {
            SortMessagingService.printToSystemErr("Incorrect REFORMAT statement.");
            System.exit(16);
          }
        }
      }
      return statement;
    }

    /**
     * Splits every statement of the given operation into its operands, e.g. lines 'OUTFIL
     * FILES=1,STARTREC=5' and 'OUTFIL FILES=2,NODETAIL' give [[FILES=1, STARTREC=5], [FILES=2,
     * NODETAIL]]. Operands may span lines; a statement ends when a line starts with another
     * operationsList keyword, and the result is cached in OpSets by operation name.
     */
    static public ArrayList<ArrayList<String>> getoperationOperandsSets (String Operation, List<String> inLines) {

      if (OpSets.containsKey(Operation)) {
        return OpSets.get(Operation);
      }

      boolean scan4Operation = true;
      boolean scan4Operands = false;
      boolean inQuotes = false;

      ArrayList<ArrayList<String>> Operations = new ArrayList<>();
      ArrayList<String> OperandList = new ArrayList<>();
      int Openparen = 0;
      StringBuilder currOperand = new StringBuilder();
      for (String line : inLines) {
        line = line.trim();
        // A new statement keyword closes the current statement only while an operand is pending,
        // so a statement whose last line ended in a comma is continued, not closed.
        if (scan4Operands) {
          String op = line.split(" ", 2)[0];
          if (operationsList.contains(op) && !currOperand.isEmpty()) {
            OperandList.add(currOperand.toString());
            currOperand.delete(0, currOperand.length());
            Operations.add(OperandList);
            OperandList = new ArrayList<String>();
            scan4Operation = true;
            scan4Operands = false;
          }
        }
        if (scan4Operation) {
          // Also accepts a label before the keyword, by looking again after the first blank; in
          // that form only 'KEYWORD ' followed by a blank is recognised.
          if (line.startsWith(Operation + " ") || line.startsWith(Operation + "=")) {
            scan4Operation = false;
            scan4Operands = true;
            line = line.substring(line.indexOf(' ') + 1).trim();
          } else {
            String lineWithoutLabel = line.substring(line.indexOf(' ') + 1);
            if (lineWithoutLabel.startsWith(Operation + " ")) {
              scan4Operation = false;
              scan4Operands = true;
              line = lineWithoutLabel.substring(lineWithoutLabel.indexOf(' ') + 1).trim();
            }
          }
        }

        if (scan4Operands) {
          // Openparen and inQuotes persist across lines, so a parenthesised or quoted operand
          // split over lines stays one operand; its pieces are joined with no separator.
          for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (inQuotes) {
              currOperand.append(ch);
              if (ch == '\'') {
                inQuotes = false;
              }
            } else {
              if (ch == '\'') {
                inQuotes = true;
              }
              if (ch == '(') {
                Openparen++;
              }
              if (ch == ')') {
                Openparen--;
              }
              // The first blank outside quotes ends the line's operands; the rest of the line is
              // treated as a remark.
              if (!inQuotes && ch == ' ') {
                break;
              } else if (ch == ',' && Openparen == 0) {
                OperandList.add(currOperand.toString());
                currOperand.delete(0, currOperand.length());
              } else {
                currOperand.append(ch);
              }
            }
          }
        }
      }
      // The last statement is only added when an operand is pending, so a keyword with no operands
      // adds no set.
      if (!currOperand.isEmpty()) {
        OperandList.add(currOperand.toString());
        Operations.add(OperandList);
      }
      OpSets.put(Operation, Operations);
      return Operations;
    }

    private
    static String getFileID(String line) {
      // Returns the text after FILES= to the end of the line, or null when FILES= is absent.
      final int numberBeginIdx = line.indexOf(FILES_PARAM);
      if (numberBeginIdx == -1) {
        return null;
      }
      String numberId = line.substring(numberBeginIdx + FILES_PARAM.length()).trim();
      // A leading '(' drops the first and last characters, so FILES=(1,2) gives 1,2.
      if (numberId.charAt(0) == '(') {
        numberId = numberId.substring(1, numberId.length() - 1);
      }
      // One leading zero is removed, so 05 gives 5 and matches keyMatchesId, which removes one
      // leading zero from DD numbers too.
      if (numberId.startsWith("0")) {
        return numberId.substring(1);
      }
      return numberId;
    }

    /**
     * @param dds
     * @param id
     * @return returns null if file for id does not exist.
     */
    public static String getFileById (Map < String, String > dds, String id){
      // Returns the value of the first entry whose key, reduced to its digits, equals id; e.g.
      // sortof01 matches 1, while sortout has no digits and matches no number.
      if (id == null) {
        return id;
      }
      return dds.entrySet()
              .stream()
              .filter(entry -> keyMatchesId(entry.getKey(), id))
              .findFirst()
              .map(Map.Entry::getValue)
              .orElse(null); // Return null in case that no Entry for ID found
    }

    private static boolean keyMatchesId (String key, String id){
      // Non-digits are removed and one leading zero is dropped, so out10 gives 10 and sortof01
      // gives 1.
      String keyNumber = key.replaceAll("[^0-9]", "");
      if (keyNumber.startsWith("0")) {
        keyNumber = keyNumber.substring(1);
      }
      return keyNumber.equals(id);
    }

    /**
     * Reads the FILES id from the first SORT or MERGE statement, key or copy form; null when there
     * is no FILES operand or the text after FILES= is not all digits.
     */
    public static Integer findParamValue (List < String > lines) {
      List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart, sortCopyStart, sortCopyWithParenthesisStart,
              mergeCopyStart, mergeCopyWithParenthesisStart);
      String sortMergeStmt = String.join("", sanitizedLines);
      String id = getFileID(sortMergeStmt);
      return convertIdToInt(id);
    }

    public static Integer convertIdToInt (String id){
      // Only all-digit ids convert; digits beyond the int range make parseInt throw
      // NumberFormatException.
      if (id != null && id.matches("[0-9]+")) {
        return Integer.parseInt(id);
      }
      return null;
    }

    /**
     * Checks that brackets outside apostrophes balance and never close before they open; e.g.
     * (1,2,CH,EQ,C')') is valid, )( is not, and an empty statement counts as valid.
     */
    public static boolean isStatementWithBracketsValid (String statement){
      int numOpeningBrackets = 0;
      boolean isInsideValueField = false;

      char[] symbols = statement.toCharArray();

      for (char symbol : symbols) {
        if (symbol == '\'') {
          isInsideValueField = !isInsideValueField;
        }

        // Brackets inside a quoted constant are not counted, so C'(' does not leave a bracket
        // open.
        if (!isInsideValueField) {
          if (symbol == '(') {
            numOpeningBrackets++;
          }

          if (symbol == ')') {
            numOpeningBrackets--;
          }

          if (numOpeningBrackets < 0) {
            return false;
          }
        }
      }
      return numOpeningBrackets == 0;
    }
  }
