/*
 * Turns the lines of a sort SYSIN control stream into the structures the sort engine runs on: key
 * expressions, INCLUDE/OMIT conditions, field lists, JOIN settings, record length and type, and
 * per-file OUTFIL options keyed by DD path. Statement-level parsers first call sanitiseLines,
 * which finds the first line matching a start pattern and returns that statement with its
 * continuation lines, column limits applied and remarks removed; the pieces are then joined and
 * split on commas outside quotes and brackets. OUTFIL parsers work on operand sets from
 * getoperationOperandsSets, which caches its result per operation name in the static OpSets map,
 * so later calls reuse the first result until junitreset clears it. FILES= ids are resolved to DD
 * paths through getFileID, getFileById and keyMatchesId. Several methods log a message and end the
 * JVM with System.exit(16) when required record data, DDs or statement parts are missing.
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

import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class is responsible for parsing provided SYSIN file::
 * extracting SORT/MERGE expressions
 */
public class SortSysInParser {

	/**
	 * Chooses how a FILES= id is read and matched: OUTFIL keeps the id as written and compares it
	 * with sortof DD keys by name, while any other value drops one leading zero in getFileID and
	 * compares the id with the digits found in a DD key.
	 */
	public static enum ControlFlag {MERGE, OUTFIL, JOINKEY}

	//Patterns:
	public static final Pattern sortConditionStart = Pattern.compile("\\s+SORT\\s+FIELDS(=)?(\\()?"); //SORT\\s+FIELDS(=)? ; check for control statement
	/**
	 * This and the neighbouring SORT, MERGE, SUM and OMIT start patterns require whitespace before
	 * the keyword and are applied with find(), so they may match anywhere in a line but a keyword
	 * in column 1 with nothing before it does not open a statement.
	 */
	public static final Pattern sortFormatConditionStart = Pattern.compile("\\s+SORT\\s+FORMAT="); // check for control statement
	public static final Pattern mergeConditionStart = Pattern.compile("\\s+MERGE\\s+FIELDS=(\\()?"); //MERGE\\s+FIELDS= ; check for control statement
	/**
	 * Unlike sortConditionStart, the COPY patterns accept no leading whitespace; they are the ones
	 * sortMergeCopyExpressionExists, sortCopyExpressionExists and findParamValue try, and the
	 * variants with parentheses also accept FIELDS(COPY) without '='.
	 */
	private static final Pattern sortCopyStart = Pattern.compile("\\s*SORT\\s+FIELDS=COPY");
	private static final Pattern sortCopyWithParenthesisStart = Pattern.compile("\\s*SORT\\s+FIELDS(=)?\\(COPY\\)");
	private static final Pattern mergeCopyStart = Pattern.compile("\\s*MERGE\\s+FIELDS=COPY");
	private static final Pattern mergeCopyWithParenthesisStart = Pattern.compile("\\s*MERGE\\s+FIELDS(=)?\\(COPY\\)");
	/**
	 * A comma may stand before OUTREC, so an OUTREC operand inside an OUTFIL line such as ' OUTFIL
	 * FILES=1,OUTREC=(1,10)' also opens the statement; CONVERT after OUTREC is matched without a
	 * bracket and is what getCommonOutrecConvert looks for.
	 */
	public static final Pattern outRecConditionStart = Pattern.compile("(\\s|,)+OUTREC(\\s+FIELDS|\\s+BUILD|\\s+PARSE|\\s+IFTHEN|\\s+FINDREP)?(\\(|=\\(|\\s+CONVERT)+"); // check for control statement
	/**
	 * BUILD=( may follow whitespace or a comma, so a BUILD operand continuing an OUTFIL line
	 * matches too.
	 */
	public static final Pattern buildConditionStart = Pattern.compile("(\\s+|,)(BUILD=\\()+.*"); // BUILD=( ; check for control statement
	/**
	 * The lookahead needs a digit right after the bracket, so SUM FIELDS=(NONE) and SUM
	 * FIELDS=NONE are left to sumFieldsNone.
	 */
	private static final Pattern sumConditionStart = Pattern.compile("\\s+SUM\\s+FIELDS(=)?\\((?=\\d)"); // SUM\\s+FIELDS(=)? ; check for control statement
	private static final Pattern sumFieldsNone = Pattern.compile("\\s+SUM\\s+FIELDS=\\(?(NONE)"); // SUM FIELDS=NONE ; check for control statement

	/**
	 * Covers INCLUDE COND=(, INCLUDE=(, INCLUDE( and INCLUDE COND=ALL; the optional leading comma
	 * lets an INCLUDE operand of an OUTFIL line match, and the leading blank lets the '
	 * INCLUDE=(...)' text built by getOutfilIfTrailStmtForEachFile match.
	 */
	public static final Pattern includeConditionStart = Pattern.compile("(\\s|,)INCLUDE(\\sCOND)?=?(\\(|ALL)"); //INCLUDE(\\s+)(COND=)?\\( ; check for control statement'
	/**
	 * OMIT needs COND=( here; getOutfilIncludeOmitStmtForEachFile rewrites OMIT operands into that
	 * form before parsing.
	 */
	private static final Pattern omitConditionStart = Pattern.compile("\\sOMIT\\s+COND=\\("); //OMIT\\s+COND=\\( ; check for control statement

	/**
	 * Captures from the first '(' up to the first ')' after it, so with nested brackets the group
	 * stops early; parseIncludeOmitCondition uses it directly only when isExpressionSimple finds a
	 * single '('.
	 */
	private static final Pattern bracesValue = Pattern.compile("\\(([^)]+)\\)");//get all fields inside FIELDS=(...)
	/**
	 * Matches, from just after an opening bracket, a run of text without brackets or with one
	 * level of nested brackets; getFieldsFor uses it for EDIT masks.
	 */
	private static final Pattern editBracesValue = Pattern.compile("(?<=\\()(?:[^()]+|\\([^)]+\\))+");
	//check if input line is 1-3 symbols long format
	private static final Pattern sumFieldsFormatValue = Pattern.compile(".*\\((.*)\\),(FORMAT=(?<![A-Z])[A-Z]{1,3}(?![A-Z]))");
	//get all fields inside REFORMAT FIELDS=(.*,?.*) until end of control statement
	private static final Pattern reformatFieldsValue = Pattern.compile("\\s*REFORMAT\\s+FIELDS=[(]([^)]*)");
	/**
	 * INREC, OUTREC and DUPKEYS starts need whitespace on both sides of the keyword, so 'OUTREC=('
	 * does not match outRecStart.
	 */
	private static final Pattern inRecStart = Pattern.compile("\\sINREC\\s+"); //check for control statement
	private static final Pattern outRecStart = Pattern.compile("\\sOUTREC\\s+"); //check for control statement
	private static final Pattern dupKeysStart = Pattern.compile("\\sDUPKEYS\\s+"); //check for control statement
	/**
	 * Matches EQUALS anywhere in a line, also inside other statements or constants; isEqualsOrder
	 * relies on this.
	 */
	private static final Pattern equals = Pattern.compile("\\s*(EQUALS)");
	/**
	 * Applied with String.matches, so the whole line is tested; getInputOutputFiles takes the text
	 * after the first '=' as the path.
	 */
	private static final String SORT_IN_PATTERN = "(.*)SORTIN(.*)DSN(.*)";
	private static final String SORT_OUT_PATTERN = "(.*)SORTOUT(.*)DSN(.*)";
	private static final String SORT_OF_PATTERN = "(.*)SORTOF(.*)DSN(.*)";

	/**
	 * A line counts as a RECORD length line only when RECORD appears before LENGTH in it; the '='
	 * after LENGTH is optional.
	 */
	private static final String RECORD_LENGTH_PATTERN = "(.*)RECORD(.*)LENGTH(=)?(.*)";
	/**
	 * Matches any line containing TYPE; getRecordTypeFromJCL then reads the type only from the
	 * TYPE=(, TYPE= or TYPE( forms.
	 */
	private static final String RECORD_TYPE_PATTERN = "(.*)TYPE(=)?(.*)";
	/**
	 * EDIT_PATTERN and IFTHEN_PATTERN are tested with String.matches on the joined statement, and
	 * getFieldsFor picks its extraction branch from them, IFTHEN taking precedence over EDIT.
	 */
	private static final String EDIT_PATTERN = "(.*)EDIT=(.*)";
	private static final String IFTHEN_PATTERN = "(.*)IFTHEN=(.*)";

	private static final String FILES_PARAM = "FILES=";

	//note that 1E char is unprintable char used to mask commas inside quoted values
	private static final char REPLACER_SYMB = (char) 0x1E;

	/**
	 * Cache of operand sets keyed only by operation name; the lines passed to
	 * getoperationOperandsSets are not part of the key, so after the first call for a name every
	 * later call gets the same sets until junitreset empties the map.
	 */
	private static HashMap<String, ArrayList<ArrayList<String>>> OpSets = new HashMap<>();

	/**
	 * Statement keywords. getoperationOperandsSets ends a set when a new line's first word is one
	 * of them, and getFieldsFor and parseIncludeOmitCondition cut joined text at any of them other
	 * than the statement being parsed; the list order is the order those cuts are tried.
	 */
	private static final ArrayList<String> operationsList = new ArrayList<>(List.of("ALTSEQ", "CONVERT", "DEBUG", "END", "INREC", "JOINKEYS", "JOIN",
			"MERGE", "MODS", "INCLUDE", "OMIT", "OPTION", "OUTFIL", "OUTREC", "RECORD", "REFORMAT", "SORT", "SUM", "BUILD",
			"HEADER2", "TRAILER1", "TRAILER2", "SECTIONS", "HEADER3", "HEADER1", "VLTRIM", "FTOV"));

	/**
	 * Empties the operand-set cache so a following parse of different SYSIN lines builds fresh
	 * sets.
	 */
	public static void junitreset() {
		OpSets.clear();
	}

	/**
	 * Every line yields a File built from the text after its first '=' (the whole line when there
	 * is none), but only lines with SORTIN, or SORTOUT/SORTOF, followed later by DSN are added;
	 * SORTIN is tested first, so a line naming both goes to inputFiles only.
	 */
	public static void getInputOutputFiles(List<String> lines, List<File> inputFiles, List<File> outputFiles) {
		for (String line : lines) {
			File file = new File(line.substring(line.indexOf('=') + 1));
			if (line.matches(SORT_IN_PATTERN)) {
				inputFiles.add(file);
			} else if (line.matches(SORT_OUT_PATTERN) || line.matches(SORT_OF_PATTERN)) {
				outputFiles.add(file);
			}
		}
	}

	/**
	 * Resolves the input record length. In VSE mode a RECORD length is required; otherwise, when
	 * the input DCB has a non-zero LRECL, the RECORD length wins and a differing pair is logged as
	 * a warning, e.g. LENGTH=80 against LRECL 100 returns 80. With a DCB but no LRECL outside VSE
	 * mode the run ends, and without a DCB the RECORD length is returned as found.
	 */
	public static int getRecordLength(List<String> lines) {
		int recordStatementLength = getLengthFromRECORDStatement(lines);
		DCB dcb = SortUtils.getInDCB();
		// 0 stands both for no DCB and for a DCB without LRECL.
		int dcbLength = dcb != null && dcb.getLrecl() != null ? dcb.getLrecl().intValue() : 0;
		boolean vse = isVSE();
		if (vse && recordStatementLength == 0) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified for z/VSE."});
			System.exit(16);
		} else if (dcbLength != 0) {
			if (recordStatementLength != 0 && recordStatementLength != dcbLength) {
				Utils.log(true, "HCI919W", new Object[]{Integer.valueOf(recordStatementLength), Integer.valueOf(dcbLength)});
			}
			return recordStatementLength != 0 ? recordStatementLength : dcbLength;
		}

		// Reached only when the DCB length is 0; outside VSE mode a DCB without LRECL ends the run
		// with return code 16.
		if (dcb != null && !vse) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be present in the DCB for DSN (" + (dcb != null && dcb.getDatasetName() != null ? dcb.getDatasetName() : "") + ") when executing from z/OS."});
			System.exit(16);
		}

		if (dcb != null && recordStatementLength == 0) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record length should be specified."});
			System.exit(16);
		}

		// Without any length, a SORTIN DD pointing to /dev/null or NUL takes the length from the
		// sortin.lrecl system property, 0 when unset; a non-numeric value makes parseInt throw.
		if (recordStatementLength == 0 && Utils.getDDNames().containsKey("sortin") && (Utils.getDDNames().get("sortin").equalsIgnoreCase("/dev/null") || Utils.getDDNames().get("sortin").equalsIgnoreCase("NUL"))) {
			recordStatementLength = Integer.parseInt(System.getProperty("sortin.lrecl", "0"));
		}
		return recordStatementLength;
	}

	/**
	 * Reads the number after LENGTH= or LENGTH; in the bracketed form the first item is used, e.g.
	 * ' RECORD TYPE=F,LENGTH=(80,40)' gives 80. The text after LENGTH must be just the number or
	 * the bracketed list, since anything else makes parseInt throw. When several lines match, the
	 * last one wins; with none the result is 0.
	 */
	public static int getLengthFromRECORDStatement(List<String> lines) {
		int length = 0;
		for (String line : lines) {
			if (line.matches(RECORD_LENGTH_PATTERN)) {
				int numberStartIndex;
				if (line.contains("LENGTH=")) {
					numberStartIndex = line.indexOf("LENGTH=") + "LENGTH=".length();
				} else {
					numberStartIndex = line.indexOf("LENGTH") + "LENGTH".length();
				}
				String numberStr = line.substring(numberStartIndex).trim();
				if (numberStr.startsWith("(")) {
					numberStr = numberStr.substring(1, numberStr.length() - 1).split(",")[0].trim();
				}
				length = Integer.parseInt(numberStr);
			}
		}
		return length;
	}

	/*When the record type specified in the JCL differs from the DCB record format,
	the DCB record format is used, except for VSAM datasets where the JCL type is used.
	*/
	public static String getRecordType(List<String> lines, DCB inputDCB) {
		// Besides the rule above: VSE mode demands a JCL type; without a DCB record format the run
		// ends outside VSE mode, while in VSE mode the JCL type is returned. With a DCB format and
		// no JCL type the DCB format is returned.
		String jclRecordType = getRecordTypeFromJCL(lines);
		String dcbRecfm = getRecordFormatFromDCB(inputDCB);
		boolean vse = isVSE();
		boolean isVSAM = inputDCB != null ? inputDCB.isOrganization(DCB.Organization.VS) : false;
		if (vse && jclRecordType.isEmpty()) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified for z/VSE."});
			System.exit(16);
		} else if (dcbRecfm != null) {
			// Example: JCL type F and a differing DCB format string on a non-VSAM input return the
			// DCB string; the same pair on VSAM input returns F.
			if (!jclRecordType.isEmpty() && !jclRecordType.equals(dcbRecfm) && !isVSAM) {
				return dcbRecfm;
			}
			return !jclRecordType.isEmpty() ? jclRecordType : dcbRecfm;
		}

		if (!vse) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be present in the DCB when executing from z/OS."});
			System.exit(16);
		}

		if (jclRecordType.isEmpty()) {
			Utils.log(true, "HCI001E", new Object[]{"Error: Record type should be specified."});
			System.exit(16);
		}
		return jclRecordType;
	}

	/**
	 * Takes the single character after TYPE=(, TYPE= or TYPE( from the part of the line before its
	 * first '*', e.g. ' RECORD TYPE=V,LENGTH=100' gives 'V'. At least one character must follow
	 * the marker, or substring throws. The last matching line wins, and the result is empty when
	 * no line matches.
	 */
	public static String getRecordTypeFromJCL(List<String> lines) {
		String type = "";

		for (String line : lines) {
			String lineWithoutComment = line.split("\\*")[0];
			if (lineWithoutComment.matches(RECORD_TYPE_PATTERN)) {
				int startIdx;
				if (lineWithoutComment.contains("TYPE=(")) {
					startIdx = lineWithoutComment.indexOf("TYPE=(") + "TYPE=(".length();
					type = lineWithoutComment.substring(startIdx, startIdx + 1);
				} else if (lineWithoutComment.contains("TYPE=")) {
					startIdx = lineWithoutComment.indexOf("TYPE=") + "TYPE=".length();
					type = lineWithoutComment.substring(startIdx, startIdx + 1);
				} else if (lineWithoutComment.contains("TYPE(")) {
					startIdx = lineWithoutComment.indexOf("TYPE(") + "TYPE(".length();
					type = lineWithoutComment.substring(startIdx, startIdx + 1);
				}
			}
		}
		return type;
	}

	/**
	 * VSE mode is on only when the system property currentjobtype is exactly JCS, compared
	 * case-sensitively; unset or any other value means off.
	 */
	public static boolean isVSE() {
		String currentJobType = System.getProperty("currentjobtype");
		if (currentJobType != null && currentJobType.equals("JCS")) {
			return true;
		}
		return false;
	}

	private static String getRecordFormatFromDCB(DCB dcb) {
		if (dcb != null) {
			DCB.RecordFormat recfm = dcb.getRecordFormat();
			return recfm != null ? recfm.toString() : null;
		}
		return null;
	}

	/**
	 * Patterns are tried in the order SORT FIELDS, MERGE FIELDS, SORT FORMAT=, and the first one
	 * that yields lines supplies the statement. A plain 'SORT FIELDS=COPY' also matches the first
	 * pattern but holds no bracket, so getExpressions returns an empty list for it.
	 */
	public static List<SortExpression> getSortExpressions(List<String> lines) {
		List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart,
				sortFormatConditionStart);
		if (sanitizedLines.isEmpty()) {
			return new ArrayList<>(); // return empty list is control statement has not been specified
		}
		return getExpressions(sanitizedLines);
	}

	/**
	 * True when a COPY form of SORT or MERGE opens a statement. The search stops at the first
	 * matching line, and if that line starts with '*' sanitiseLines returns nothing, so the COPY
	 * counts as absent even when a real one follows.
	 */
	public static boolean sortMergeCopyExpressionExists(List<String> lines) {
		return !sanitiseLinesTryingMultiplePatterns(lines, sortCopyStart, sortCopyWithParenthesisStart, mergeCopyStart, mergeCopyWithParenthesisStart).isEmpty();
	}

	/**
	 * Same check limited to SORT; a MERGE COPY statement gives false here.
	 */
	public static boolean sortCopyExpressionExists(List<String> lines) {
		return !sanitiseLinesTryingMultiplePatterns(lines, sortCopyStart, sortCopyWithParenthesisStart).isEmpty();
	}

	/*In example: SORT FIELDS=(9,11,CH,A,26,5,CH,D)
	Fields 9-19 sorted in ascending order at first and fields 26-30 in descending order second*/
	public static List<SortExpression> getExpressions(List<String> sanitizedLines) {
		List<SortExpression> sortFieldSpecs = new ArrayList<>();
		// Continuation pieces keep their break character, so joining without a separator rebuilds
		// the original operand list.
		String sortFieldLine = String.join("", sanitizedLines);
		// Brackets are counted outside quotes; an unbalanced statement raises
		// IllegalArgumentException with the HCI921E message text.
		if (!isStatementWithBracketsValid(sortFieldLine)) {
			throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), sortFieldLine));
		}
		Matcher m = bracesValue.matcher(sortFieldLine);
		int sortFieldLen = 4; // by default 4
		String format = "DD"; //by default zoned decimal
		//if not then search for one format ([startPos, offset, desc/asc] times number of fields) for all fields
		if (sortFieldLine.contains("FORMAT=")) { // FORMAT=CH|...
			int idx = sortFieldLine.indexOf("FORMAT=");
			format = sortFieldLine.substring(idx + "FORMAT=".length(), idx + "FORMAT=".length() + 2);
			if (!sortFieldLine.split("FORMAT=")[0].contains(format)) {
				sortFieldLen = 3; //if format specified and not detailed for particular field use 3 field length
			}
		}
		// JOINKEYS keys are triples in the BI format, overriding anything set from FORMAT=.
		if (sortFieldLine.contains("JOINKEYS")) {
			sortFieldLen = 3; //if JOINKEYS specified there is only 3 parameters
			format = "BI";
		}
		if (m.find()) {
			String valueInsideBraces = m.group(1);
			List<String> values = Arrays.asList(valueInsideBraces.split(","));
			// Example: '(1,5,A,10,3,D)' has the number 10 in 4th place, so it is read as two
			// triples with the default or FORMAT= format; '(1,5,CH,A)' keeps groups of four.
			if (sortFieldLen == 4 && ((values.size() > 3 && values.get(3).matches("\\d+")) || values.size() == 3)) {
				sortFieldLen = 3; //if there are numbers(offset) on 4th position and it's not a format
			}
			// When the item count is not a multiple of the group size, no key is produced and the
			// list stays empty without an error.
			if (values.size() % sortFieldLen == 0) { //there should be correct number of parameters
				for (int i = 0; i < values.size(); i += sortFieldLen) {
					//For each param set 4 values after offset and collect them to new list
					List<String> limits = getValues(values, i, 4);
					SortExpression sortField = new SortExpression();
					sortField.start = Integer.parseInt(limits.get(0)); //1st param is start position of the field
					sortField.fieldOffset = Integer.parseInt(limits.get(1)); //2nd is offset from start, together it can be
					// interpreted as end position of the field
					if (sortFieldLen == 3) {
						sortField.setFormat(format);
						String order = limits.get(2);
						// Any order other than 'A', including 'D', gives a descending key.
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
	 * This method trying to retrieve lines specified by list of patterns and returns the first
	 * non empty result found
	 *
	 * @param lines    input sysin list
	 * @param patterns search patterns
	 * @return first non empty list found or empty if no patterns were found
	 */
	public static List<String> sanitiseLinesTryingMultiplePatterns(List<String> lines, Pattern... patterns) {
		List<String> sanitizedLine = new ArrayList<>();
		for (Pattern pattern : patterns) {
			sanitizedLine = sanitiseLines(lines, pattern);
			if (!sanitizedLine.isEmpty()) {
				return sanitizedLine;
			}
		}
		return sanitizedLine;
	}

	/**
	 * Comparison codes match case-insensitively; any other code raises IllegalArgumentException,
	 * which getConditions lets through.
	 */
	private static ComparissonOperator getComparisonFromString(final String value) {
		if (value.equalsIgnoreCase("EQ")) return ComparissonOperator.EQ;
		if (value.equalsIgnoreCase("NE")) return ComparissonOperator.NE;
		if (value.equalsIgnoreCase("GT")) return ComparissonOperator.GT;
		if (value.equalsIgnoreCase("LT")) return ComparissonOperator.LT;
		if (value.equalsIgnoreCase("GE")) return ComparissonOperator.GE;
		if (value.equalsIgnoreCase("LE")) return ComparissonOperator.LE;
		if (value.equalsIgnoreCase("BZ")) return ComparissonOperator.BZ;

		throw new IllegalArgumentException("Cannot determine comparison from String value: " + value);
	}


	/**
	 * Besides the words, '|' and '!' are accepted as OR and '&' as AND.
	 */
	private static ConditionOperators getConditionOperatorFromString(final String value) {
		if (value.equalsIgnoreCase("OR") || value.equalsIgnoreCase("|") || value.equalsIgnoreCase("!")) return ConditionOperators.OR;
		if (value.equalsIgnoreCase("AND") || value.equals("&")) return ConditionOperators.AND;

		throw new IllegalArgumentException("Cannot determine condition operator from String value: " + value);
	}

	/**
	 * Captures the text between the first pair of apostrophes, e.g. C'ABC' gives ABC.
	 */
	private static final Pattern apostropheValue = Pattern.compile("\\'([^\\']*)\\'");//get everything inside '' for constant

	/**
	 * Keeps the lines of all statements except OUTFIL. An ignore flag turns on at a line starting
	 * with 'OUTFIL ' and off at a line starting with one of the listed keywords followed by a
	 * blank; lines in between, such as continuations, follow the current flag. A keyword alone on
	 * its line, like a bare END, leaves the flag unchanged.
	 */
	public static List<String> getCommonSysInRead(List<String> sysInRead) {
		List<String> lines = new ArrayList();
		// The keyword string becomes a regex alternation by replacing each blank with ' |' and
		// wrapping it in '^(' and ' ).*', so every keyword must be followed by a blank.
		String nonOutfilControls = "SORT MERGE OPTION INCLUDE OMIT INREC OUTREC JOINKEYS JOIN REFORMAT ALTSEQ END MODS RECORD SUM";
		boolean ignore = false;
		for (String line : sysInRead) {
			//Cut off comments with * at the end after OUTFIL FILES OUTREC statements
			if (OutFilFilesLineHasComment(line)) {
				int commentIndex = -1;
				if ((commentIndex = line.stripTrailing().indexOf('*', line.stripTrailing().lastIndexOf(','))) == -1) {
					commentIndex = line.stripTrailing().indexOf('*', line.lastIndexOf(')'));
				}
				if (commentIndex > -1) {
					line = line.substring(0, commentIndex);
				}
			}
			if (line.trim().toUpperCase().startsWith("OUTFIL ")) {
				ignore = true;
			} else if (line.trim().toUpperCase().matches("^(" + nonOutfilControls.replaceAll("\\s", " |") + " ).*")) {
				ignore = false;
			}
//			Should exclude all OUTFIL commands for each new designated file
			if (!ignore) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Mirror of getCommonSysInRead: keeps OUTFIL statements with their continuation lines and
	 * drops the rest. The flag starts off, so lines before the first recognised statement keyword
	 * are kept.
	 */
	public static List<String> getOutfilSysInRead(List<String> sysInRead) {
		List<String> lines = new ArrayList();
		String nonOutfilControls = "SORT MERGE OPTION INCLUDE OMIT INREC OUTREC JOINKEYS JOIN REFORMAT ALTSEQ END MODS RECORD SUM";
		boolean ignore = false;
		for (String line : sysInRead) {
			//Cut off comments with * at the end after OUTFIL FILES OUTREC statements
			if (OutFilFilesLineHasComment(line)) {
				int commentIndex = -1;
				if ((commentIndex = line.stripTrailing().indexOf('*', line.stripTrailing().lastIndexOf(','))) == -1) {
					commentIndex = line.stripTrailing().indexOf('*', line.lastIndexOf(')'));
				}
				if (commentIndex > -1) {
					line = line.substring(0, commentIndex);
				}
			}
			if (line.trim().toUpperCase().startsWith("OUTFIL ")) {
				ignore = false;
			} else if (line.trim().toUpperCase().matches("^(" + nonOutfilControls.replaceAll("\\s", " |") + " ).*")) {
				ignore = true;
			}
//			Should exclude all OUTFIL commands for each new designated file
			if (!ignore) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Lines with INCLUDE or OMIT are left alone, so a '*' inside their constants is not read as a
	 * remark start; a line starting with '*' is a whole comment line and is not cut either.
	 */
	private static boolean OutFilFilesLineHasComment(String line) {
		return (line.contains("OUTFIL FILES=") || line.contains("OUTREC="))
				&& !line.contains("INCLUDE") && !line.contains("OMIT")
				&& line.contains("*") && !line.startsWith("*");
	}

	/**
	 * Groups OUTFIL statements into one list each: the file-id text from FILES=, then either the
	 * rest of that line from its first comma or an empty string, then each following line until
	 * the next OUTFIL FILES= line. The input list is changed in place first: an OUTFIL without
	 * FILES= and without an FNAMES other than SORTOUT becomes an OUTFIL FILES=OUT statement.
	 */
	public static List<List<String>> getOutFilDivisionSysIn(List<String> sysInRead) {
		List<List<String>> outFilDivision = new ArrayList<>();

		//OUTFIL BUILD
		// Translate OUTFIL to OUTFIL FILES=OUT
		int idx = 0;
		for (String outfilline : sysInRead) {
			if (outfilline.trim().startsWith("OUTFIL ") && !outfilline.contains("FILES=") && (!outfilline.contains("FNAMES=") || outfilline.contains("FNAMES=SORTOUT"))) {
				// replaceFirst also eats one blank after OUTFIL, e.g. ' OUTFIL BUILD=(1,10)'
				// becomes ' OUTFIL FILES=OUT,BUILD=(1,10)'.
				sysInRead.set(idx, outfilline.replaceFirst("OUTFIL\\s?", "OUTFIL FILES=OUT,"));
			}
			idx++;
		}

		// No OUTFIL statement at all gives an empty list.
		if (!sysInRead.stream().anyMatch(s -> s.trim().startsWith("OUTFIL "))) return outFilDivision;

		List<String> foundDivisions = new ArrayList<>();
		boolean divisonFound = false;
		for (String line : sysInRead) {
			// Comment lines with '*' in column 1 belong to no group.
			if (line.startsWith("*")) continue;
			// It's a begin
			if (line.matches("^\\s*OUTFIL\\s+FILES=.*")) {
				// A new OUTFIL FILES= line closes the group collected so far.
				if (!foundDivisions.isEmpty()) outFilDivision.add(new ArrayList<>(foundDivisions));
				foundDivisions = new ArrayList<>();
				divisonFound = true;

				int start, end = -1;
				start = line.indexOf("FILES=");
				start += "FILES=".length();
				// A bracketed id list ends at ')', an unbracketed one at the first ',' or blank,
				// else at line end; e.g. 'FILES=(01,02),BUILD=(1,10)' gives '01,02' after the
				// bracket is stripped, and 'FILES=OUT,BUILD=(1,10)' gives 'OUT'.
				if (line.charAt(start) == '(') {
					end = line.indexOf(')', start);
				} else {
					end = line.indexOf(',', start); // First and second <files_clause> are allowed without parentheses
					if (end == -1) end = line.indexOf(' ', start);
				}
				String filesList;
				if (end == -1) {
					filesList = line.substring(start);
				} else {
					filesList = line.substring(start, end);
				}
				if (filesList.charAt(0) == '(') filesList = filesList.substring(1);
				if (filesList.charAt(filesList.length() - 1) == ')') filesList = filesList.substring(0, filesList.length() - 1);
				foundDivisions.add(filesList);
				// Check if it doesn't contain multiple <files_clause> at the same time
				// Definition is check if there's any ',' left except ',' from <files_clause>
				// OUTFIL FILES=(2),FNAMES=XXX
				// OUTFIL FILES=XX, 999
				if (line.split("FILES=")[1].split("\\*")[0].contains(",") && (line.charAt(start) != '(' || commaOutsideParentheses(line.split("FILES=")[1].split("\\*")[0]))) {
					String outfilParam = null;
					int fpos = line.indexOf("FILES=");
					fpos += "FILES=".length();

					if (line.charAt(fpos) == '(' && commaOutsideParentheses(line)) { //OUTFILE FILES=(01,05),
						fpos = line.indexOf(')', fpos);
						outfilParam = line.substring(fpos + 1).split("\\*")[0];
					} else { //OUTFIL FILES=88,
						outfilParam = line.split("FILES=")[1].split("\\*")[0];
					}

					// The stored text starts at the first comma, e.g. ',BUILD=(1,10)' for both
					// 'FILES=OUT,BUILD=(1,10)' and 'FILES=(01,02),BUILD=(1,10)'.
					outfilParam = outfilParam.substring(outfilParam.indexOf(","), outfilParam.trim().length());
					if (outfilParam != null && !outfilParam.isBlank() && !outfilParam.trim().equals(",")) {
						foundDivisions.add(outfilParam);
					}
				} else {
					foundDivisions.add(""); // No additional OUTFIL params present
				}
			} else if (divisonFound) { // Otherwise it's just continuation or OUTFIL ??? something else
				foundDivisions.add(line);
			}
		}
		if (!foundDivisions.isEmpty()) outFilDivision.add(new ArrayList<>(foundDivisions));
		return outFilDivision;
	}

	/**
	 * Tracks bracket depth and reports a comma at depth 0, without regard to quotes: '(1,2),X'
	 * gives true at its 6th character, '(1,2)' gives false.
	 */
	private static boolean commaOutsideParentheses(String input) {
		int parenthesesDepth = 0;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);

			if (c == '(') {
				parenthesesDepth++;
			} else if (c == ')') {
				parenthesesDepth--;
			} else if (c == ',' && parenthesesDepth == 0) {
				return true;
			}
		}

		return false;
	}

	public static List<IncludeCondition> parseIncludeCondition(List<String> lines) {
		return parseIncludeOmitCondition(lines, true);
	}

	public static List<IncludeCondition> parseOmitCondition(List<String> lines) {
		return parseIncludeOmitCondition(lines, false);
	}

	/**
	 * Collects the INCLUDE or OMIT statement, merges its continuation lines and extracts the
	 * comma-separated items inside COND=(...), which getConditions turns into conditions. The
	 * result is empty for INCLUDE COND=ALL and null when the text has no bracket, for example when
	 * no statement was found; getOutfilIncludeOmitStmtForEachFile relies on that null to retry as
	 * OMIT.
	 */
	public static List<IncludeCondition> parseIncludeOmitCondition(List<String> lines, boolean isInclude) {
		List<String> includeLines;
		if (isInclude) {
			includeLines = sanitiseLines(lines, includeConditionStart);
		} else {
			includeLines = sanitiseLines(lines, omitConditionStart);
		}

		List<String> groupedIncludeOmitLines = handleMultipleLinesIncludeOmit(includeLines);

		String result = String.join("", groupedIncludeOmitLines);
		// The merge step inserts COND, so ' INCLUDE=ALL' also arrives here as 'INCLUDE COND=ALL'
		// and yields an empty list.
		if (result.contains("INCLUDE COND=ALL")) {
			return new ArrayList<>();
		}

		if (!isStatementWithBracketsValid(result)) {
			throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), result));
		}
		Matcher m = bracesValue.matcher(result);
		String format = "";
		int formatOutside = 0;
		// A FORMAT= outside the brackets supplies one two-character format for all tuples, and
		// formatOutside=1 shifts every tuple index down by one because the format no longer
		// appears inside, as in 'INCLUDE COND=(1,3,EQ,C'ABC'),FORMAT=CH'.
		if (result.contains("FORMAT=")) { // FORMAT=CH|...
			int idx = result.indexOf("FORMAT=");
			format = result.substring(idx + "FORMAT=".length(), idx + "FORMAT=".length() + 2);
			formatOutside = 1;
		}
		if (m.find()) {
			String valueInsideBraces;
			// Exactly one '(' in the whole text means the first bracketed group is the complete
			// item list; '(' characters inside constants are counted too.
			if (isExpressionSimple(result)) {
				valueInsideBraces = m.group(1);
			} else {
				// Text joined from several statements is cut back to the INCLUDE or OMIT part: for
				// each other keyword found outside quotes, everything from ',KEYWORD' is dropped,
				// or the text from INCLUDE is kept when ',INCLUDE' appears, or the side of the
				// keyword containing INCLUDE is kept if its brackets balance.
				for (String operation : operationsList) {
					String regex = "(?<!')\\b" + Pattern.quote(operation) + "\\b(?!')";
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(result);

					if (!operation.equals("INCLUDE") && !operation.equals("OMIT") && matcher.find()) {
						if (result.trim().contains("," + operation)) {
							result = result.split("," + operation)[0];
						} else if (result.trim().contains(",INCLUDE")) {
							result = "INCLUDE" + result.split(",INCLUDE")[1];
						} else {
							String statement = result.split(operation)[0].contains("INCLUDE")
									? result.split(operation)[0] : result.split(operation)[1];
							if (isStatementWithBracketsValid(statement)) {
								result = statement;
							}
						}
					}
				}

				// The list starts after 'INCLUDE COND=(' or 'INCLUDE COND(' and ends before the
				// last ')', which removes only the outermost brackets: 'INCLUDE
				// COND=((1,1,CH,EQ,C'A'),OR,(2,1,CH,EQ,C'B'))' leaves
				// '(1,1,CH,EQ,C'A'),OR,(2,1,CH,EQ,C'B')', whose inner brackets
				// fillIncludeOmitConditionExpression counts.
				if (isInclude) {
					String includeCondWithParen = "INCLUDE COND=(";
					String includeCondWithoutParen = "INCLUDE COND(";
					int startIndex;

					if (result.contains(includeCondWithParen)) {
						startIndex = result.indexOf(includeCondWithParen) + includeCondWithParen.length();
					} else {
						startIndex = result.indexOf(includeCondWithoutParen) + includeCondWithoutParen.length();
					}

					// An IFTRAIL operand after the condition is cut off first, so its last ')' is
					// not taken as the end of the list.
					if (result.contains(",IFTRAIL=") && result.indexOf(",IFTRAIL=") > startIndex) {
						int idx = result.indexOf(",IFTRAIL=");
						result = result.substring(0, idx);
					}
					int endIndex = result.lastIndexOf(")");
					valueInsideBraces = result.substring(startIndex, endIndex);
				} else {
					// For OMIT the start is the index of 'OMIT COND=' plus the length of 'OMIT
					// COND=(', which lands just past the opening bracket.
					valueInsideBraces = result.substring(result.indexOf("OMIT COND=")
							+ "OMIT COND=(".length(), result.lastIndexOf(")"));
				}
			}
			// Commas inside quoted constants are masked before splitting and restored after, so
			// "1,3,CH,EQ,C'A,B'" yields the five items 1, 3, CH, EQ and C'A,B'.
			String transformedValue = transformFieldSeparatorInsideValues(valueInsideBraces);
			List<String> values = Arrays.asList(transformedValue.split(","));
			List<String> originalValues = getBackTheOriginalValues(values);
			return getConditions(originalValues, format, formatOutside);
		}
		return null;
	}

	/**
	 * Consumes the items tuple by tuple. When items 5 and 6 of the tuple are numbers, a second
	 * field is compared and 8 items are taken if more than 7 remain, else 7; otherwise 6 items are
	 * taken, or 5 when fewer remain. Tuples of 8 and 6 end in an AND/OR connector, 7 and 5 have
	 * none, and a format outside the brackets makes each size one smaller. Example:
	 * [1,3,CH,EQ,C'A',OR,5,2,CH,EQ,C'B'] is read as a 6-item tuple linked by OR, then a 5-item
	 * tuple.
	 */
	public static List<IncludeCondition> getConditions(List<String> values, String format, int formatOutside) {
		List<IncludeCondition> includeConditions = new ArrayList<>();

		int i = 0;
		while (i < values.size()) {
			int remainingParams = values.size() - i;
			List<String> limits;
			if (remainingParams > 7 && values.get(i + 4).matches("\\d+") &&
					values.get(i + 5).matches("\\d+")) {//there is no comparison string
				limits = getValues(values, i, 8 - formatOutside);
			} else if (remainingParams > 6 && values.get(i + 4).matches("\\d+") &&
					values.get(i + 5).matches("\\d+")) {
				limits = getValues(values, i, 7 - formatOutside);
			} else {
				limits = getValues(values, i, 6 - formatOutside);
			}
			// The branch follows how many items getValues actually returned, so a short tail falls
			// to the smaller tuple sizes.
			if (limits.size() == 8 - formatOutside) {
				IncludeCondition includeCondition = new IncludeCondition();
				fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
				includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(7 - formatOutside));
				includeConditions.add(includeCondition);
				i += 8 - formatOutside;
			} else if (limits.size() == 7 - formatOutside) {
				IncludeCondition includeCondition = new IncludeCondition();
				fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
				includeConditions.add(includeCondition);
				i += 7 - formatOutside;
			} else if (limits.size() == 6 - formatOutside) {
				IncludeCondition includeCondition = new IncludeCondition();
				fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
				includeCondition.expression.conditionOP = getConditionOperatorFromString(limits.get(5 - formatOutside));
				includeConditions.add(includeCondition);
				i += 6 - formatOutside;
			} else if (limits.size() == 5 - formatOutside) {
				IncludeCondition includeCondition = new IncludeCondition();//for example COND=(8,1,CH,EQ,C'A')
				fillIncludeOmitConditionExpression(includeCondition, limits, formatOutside, format);
				includeConditions.add(includeCondition);
				i += 5 - formatOutside;
			} else {
				// Fewer leftover items than the smallest tuple, for example 3, end parsing with
				// IllegalArgumentException.
				throw new IllegalArgumentException("Cannot determine condition from values: " + limits);
			}
		}
		return includeConditions;
	}

	private static boolean isExpressionSimple(String result) {
		long numOpeningBraces = result.chars().filter(ch -> ch == '(').count();
		return numOpeningBraces == 1;
	}

	/**
	 * Merges each INCLUDE or OMIT line with the lines that follow it until a line containing '='
	 * (the next operand or statement); other lines pass through unchanged. Continuation pieces are
	 * trimmed, except that a piece ending in C' is added untrimmed together with the next line,
	 * keeping the blanks of a constant split across lines.
	 */
	private static List<String> handleMultipleLinesIncludeOmit(List<String> lines) {
		List<String> groupedIncludeOmit = new ArrayList<>();

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);

			if (!line.contains("INCLUDE") && !line.contains("OMIT")) {
				groupedIncludeOmit.add(line);
				continue;
			}

			StringBuilder includeOmit = new StringBuilder(getInsertedCondStatement(line));
			i++;

			while (i < lines.size() && !lines.get(i).contains("=")) {
				String lineTrimmed = lines.get(i).trim();

				if (!lineTrimmed.endsWith("C'")) {
					includeOmit.append(lineTrimmed);
					i++;
				} else {
					includeOmit.append(lines.get(i));
					i++;
					includeOmit.append(lines.get(i));
					i++;
				}
			}

			// Steps back so the outer loop's increment lands on the line that stopped the merge.
			i--;
			groupedIncludeOmit.add(includeOmit.toString());
		}

		return groupedIncludeOmit;
	}

	/**
	 * Toggles at each apostrophe, so every comma after an odd-numbered apostrophe and before the
	 * next one is masked; a doubled '' inside a constant toggles twice and leaves the state as it
	 * was.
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

	/**
	 * Undoes the masking in each item after the split.
	 */
	private static List<String> getBackTheOriginalValues(List<String> values) {
		return values.stream().map(value ->
				value.replace(REPLACER_SYMB, ',')).collect(Collectors.toList());
	}

	/**
	 * Turns INCLUDE=( into INCLUDE COND=( and INCLUDE( into INCLUDE COND(, the two forms
	 * parseIncludeOmitCondition searches for; lines already containing COND and OMIT lines stay as
	 * they are.
	 */
	private static String getInsertedCondStatement(String line) {
		if (line.contains("COND")) {
			return line;
		}
		return line.replace("INCLUDE", "INCLUDE COND");
	}

	/**
	 * Fills one condition from its tuple. Leading brackets on the start item are counted and
	 * removed, e.g. '((1' sets two opening brackets and start 1. A value ending in ')' has its
	 * closing brackets counted and removed, e.g. C'A')) gives two and C'A'.
	 */
	public static void fillIncludeOmitConditionExpression(IncludeCondition includeCondition,
	                                                      List<String> limits,
	                                                      int formatOutside,
	                                                      String format) {
		String start = limits.get(0);

		if (start.startsWith("(")) {
			int lastOpeningBracketIdx = start.lastIndexOf('(');
			includeCondition.expression.numOpeningBrackets = lastOpeningBracketIdx + 1;
			start = start.substring(lastOpeningBracketIdx + 1);
		}

		includeCondition.expression.start = Integer.parseInt(start);
		includeCondition.expression.fieldOffset = Integer.parseInt(limits.get(1));
		if (formatOutside != 0) // outside
		{
			includeCondition.expression.setFormat(format); // take format from before brackets
		} else {
			includeCondition.expression.setFormat(limits.get(2)); // take format from inside brackets
		}
		includeCondition.expression.comparrisonOP = getComparisonFromString(limits.get(3 - formatOutside));

		// A second field is compared when a 7 or 8 item tuple has numbers in 5th and 6th place;
		// the constant is then null.
		if ((limits.size() == 7 || limits.size() == 8) && limits.get(4).matches("\\d+") && limits.get(5).matches("\\d+")) {
			includeCondition.expression.comparisonStart = Integer.parseInt(limits.get(4));
			includeCondition.expression.comparisonOffset = Integer.parseInt(limits.get(5));
			includeCondition.expression.comparisonValue = null;
		} else {
			String comparisonValue = limits.get(4 - formatOutside);
			// When the value has no ')', the closing brackets are counted on the first later item
			// ending in ')', and the value is left as it is.
			if (!comparisonValue.endsWith(")")) {
				for (int n = (4 - formatOutside) + 1; n < limits.size(); n++) {
					if (limits.get(n).endsWith(")")) {
						includeCondition.expression.numClosingBrackets = limits.get(n).length() - limits.get(n).indexOf(')');
						break;
					}
				}
			} else {
				int firstClosingBracketIdx = comparisonValue.indexOf(')');
				includeCondition.expression.numClosingBrackets = comparisonValue.length() - firstClosingBracketIdx;
				comparisonValue = comparisonValue.substring(0, firstClosingBracketIdx);
			}

			// A quoted value keeps only the text between the apostrophes. For an X'...' constant
			// the hex digits are turned into a string by convertHexToString, unless
			// HSORT.keepHexValues() is set or the field format is BI; then the digits are kept and
			// comparisonValueType is set to X. Unquoted values such as numbers are stored as
			// written.
			Matcher valueApostrophe = apostropheValue.matcher(comparisonValue);
			if (valueApostrophe.find()) {
				String realValue = valueApostrophe.group(1);
				if (limits.get(4 - formatOutside).charAt(0) == 'X') { //check first if X is presented as hex value
					if (!HSORT.keepHexValues() && includeCondition.expression.format != ExpressionFormat.BI) {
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
	 * Only INREC is searched; for any other name no lines are collected. The items of the first
	 * OVERLAY operand across the INREC operand sets are returned split at top-level commas, e.g.
	 * 'OVERLAY=(1:5,3)' gives 1:5 and 3, or null when there is none. The sets come from the shared
	 * cache, so once INREC sets exist the passed lines are not used.
	 */
	public static List<String> getOverLayFor(List<String> lines, String field) {
		List<String> sortLines = new ArrayList<>();
		switch (field) {
			case "INREC":
				sortLines = sanitiseLines(lines, inRecStart);
				break;
			default:
				break;
		}

		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
		String valueInsideBraces = null;

		for (ArrayList<String> set : operandSets) {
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
			return splitByComma(valueInsideBraces);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getOverLayFor for the first PARSE operand, searching INREC or OUTREC; the
	 * text between the operand's first '(' and last ')' is split at top-level commas.
	 */
	public static List<String> getParseFor(List<String> lines, String field) {
		List<String> sortLines = new ArrayList<>();
		switch (field) {
			case "INREC":
				sortLines = sanitiseLines(lines, inRecStart);
				break;
			case "OUTREC":
				sortLines = sanitiseLines(lines, outRecStart);
				break;
			default:
				break;
		}

		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
		String valueInsideBraces = null;

		for (ArrayList<String> set : operandSets) {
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
			return splitByComma(valueInsideBraces);
		} else {
			return null;
		}
	}

	/**
	 * Same lookup for the first FINDREP operand of INREC or OUTREC.
	 */
	public static List<String> getFindRepFor(List<String> lines, String field) {
		List<String> sortLines = new ArrayList<>();
		switch (field) {
			case "INREC":
				sortLines = sanitiseLines(lines, inRecStart);
				break;
			case "OUTREC":
				sortLines = sanitiseLines(lines, outRecStart);
				break;
			default:
				break;
		}

		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
		String valueInsideBraces = null;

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
			return splitByComma(valueInsideBraces);
		} else {
			return null;
		}
	}

	/**
	 * Each DUPKEYS operand is read as NAME=(start,length,format): the name becomes the first item,
	 * MIN gives isAscending true and any other name false. E.g. 'MAX=(10,4,PD)' yields a
	 * descending key at 10, length 4, format PD. Every operand needs its brackets, the numbers
	 * must parse and the format must be an ExpressionFormat name, or the call throws.
	 */
	public static List<SortExpression> getDupKeysFor(List<String> lines) {
		List<SortExpression> dupKeys = new ArrayList<>();
		List<String> sortLines = sanitiseLines(lines, dupKeysStart);

		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("DUPKEYS", sortLines);
		for (ArrayList<String> set : operandSets) {
			for (String operandval : set) {
				String valueInsideBraces = operandval.split("=")[0]
						+ ","
						+ operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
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
	 * True when some line contains EQUALS and sanitiseLines returns text for it. A first match on
	 * a line starting with '*' yields no lines, so the result is false even if EQUALS appears
	 * further down, since the search stops at the first match.
	 */
	public static boolean isEqualsOrder(List<String> lines) {

		if (lines == null || lines.isEmpty()){

			return false;
		}
		List<String> equalsLines = sanitiseLines(lines, equals);

		if (equalsLines == null || equalsLines.isEmpty()){

			return false;
		} else {

			return true;
		}
	}

	/**
	 * Only the first line containing SUM is examined, e.g. ' SUM FIELDS=(5,4,ZD),XSUM' gives true
	 * for XSUM, while an XSUM on a continuation line is not seen.
	 */
	private static boolean isPatternInSUM(List<String> lines, String pattern) {
		String currentLine = "";
		boolean matchFound = false;
		for (int index = 0; index < lines.size(); index++) {
			currentLine = lines.get(index);
			matchFound = currentLine.contains("SUM");
			if (matchFound == true) {
				break;
			}
		}

		if (matchFound == true && currentLine.contains(pattern)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * return list of strings - for lines argument return lines containing field name, exculding inner operations, like OUTREC & FIELD
	 *
	 * @param lines sysin lines
	 * @param field control statement name
	 * @return field values of the statement, or null if none were found
	 */

	public static List<String> getFieldsFor(List<String> lines, String field) {
		List<String> sortLines = new ArrayList<>();
		boolean isSumFieldsNone = false;
		boolean isXsum = false;
		switch (field) {
			case "OUTREC":
				// From the OUTREC statement, lines are kept from the first one naming OUTREC= or
				// OUTREC(, FIELDS, BUILD or IFTHEN onward; an 'OUTFIL FILES=(n)' prefix is
				// removed, e.g. 'OUTFIL FILES=(1),OUTREC=(1,10)' becomes ',OUTREC=(1,10)'.
				sortLines = sanitiseLines(lines, outRecConditionStart);// get all sysin lines after OUTREC
				List<String> fields = new ArrayList<>();
				boolean fieldsFound = false;
				for (String line : sortLines) {
					if (fieldsFound || line.matches("(^|.*,|.*\\s+)(OUTREC(=|\\()|(OUTREC.*)?FIELDS|(OUTREC.*)?BUILD|(OUTREC.*)?IFTHEN).*")) {
						if (line.matches("OUTFIL\\s+FILES=\\(\\d+\\).*")) {
							line = line.substring(line.indexOf(")") + 1);
						}
						fields.add(line);
						fieldsFound = true;
					}
				}
				sortLines = fields;
				break;
			case "BUILD":
				sortLines = sanitiseLines(lines, buildConditionStart);// get all sysin lines after OUTFIL BUILD
				break;
			case "SUM":
				// The loop body runs at most once: any SUM FIELDS=NONE or SUM FIELDS=(NONE)
				// statement sets isSumFieldsNone.
				Iterator iterator = sanitiseLines(lines, sumFieldsNone).iterator();
				while (iterator.hasNext()) {
					((String) iterator.next()).contains("NONE");
					isSumFieldsNone = true;
					break;
				}
				isXsum = isPatternInSUM(lines, "XSUM");
				// Only a SUM whose list starts with a digit supplies lines here.
				sortLines = sanitiseLines(lines, sumConditionStart);// get all sysin lines after SUM

				break;
			case "INREC":
				// Within the INREC operand sets, the first set holding a FIELDS or BUILD operand
				// gives that operand alone; IFTHEN operands met before it in the same set are
				// collected but dropped when a FIELDS or BUILD operand follows. The scan stops
				// after the first set with any match.
				sortLines = sanitiseLines(lines, inRecStart);
				ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets(field, sortLines);
				sortLines.clear();
				for (ArrayList<String> set : operandSets) {
					boolean breakout = false;
					for (String operandval : set) {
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
					if (breakout)
						break;
				}


				break;
			default:
				break;
		}

		String result = String.join("", sortLines);

		// Other statement keywords in the joined text are cut away in list order, keeping the
		// piece before the keyword when it contains the field name, otherwise the piece after it,
		// without a trailing comma. For field OUTREC, 'OUTREC=(1,10),SORT FIELDS=COPY' is cut at
		// SORT to 'OUTREC=(1,10)'.
		for (String operation : operationsList) {
			if (!operation.equals(field) && result.contains(operation)) {
				// there are parameters, which can contain the field name anywhere in the string.
				// So we'll look for the field names inside quotes
				if (!((!result.contains("IFTHEN") || (!operation.equals("END") && !operation.equals("BUILD"))) && !result.contains("OUTREC BUILD"))) {
					continue;
				}
				boolean outsideQuotes = true;
				// If any piece around the keyword has an odd number of apostrophes, the keyword
				// sits inside a constant and the text is not cut.
				String[] resultQuotes = result.split(operation);

				for (String resultQuote : resultQuotes) {
					if (resultQuote.chars().filter(ch -> ch == '\'').count() % 2 != 0) {
						outsideQuotes = false;
						break;
					}
				}

				if (outsideQuotes) {
					result = result.split(operation)[0].contains(field) ? result.split(operation)[0]
							: result.split(operation)[1];
					if (result.endsWith(",")) {
						result = result.substring(0, result.lastIndexOf(","));
					}
				}
			}
		}

		if (!isStatementWithBracketsValid(result)) {
			throw new IllegalArgumentException(String.format(Utils.getMessage("HCI921E"), result));
		}
		String valueInsideBraces = null;

		// An EDIT mask outside IFTHEN takes the first bracket group allowing one nested level,
		// e.g. 'OUTREC FIELDS=(1,5,EDIT=(TTT))' gives '1,5,EDIT=(TTT)'.
		if (result.matches(EDIT_PATTERN) && !result.matches(IFTHEN_PATTERN)) {
			Matcher m = editBracesValue.matcher(result);
			int groupNumber;
			groupNumber = 0;
			if (m.find()) {
				valueInsideBraces = m.group(groupNumber);
			}
		} else if (result.matches(IFTHEN_PATTERN)) {
			valueInsideBraces = "";
			String[] ifThenArr = result.split("IFTHEN=");
			for (int i = 1; i <= ifThenArr.length; i++) {
				if (!ifThenArr[i - 1].isEmpty() && ifThenArr[i - 1].contains("(")) {
					String ifThenOpts = ifThenArr[i - 1];
					ifThenOpts = ifThenOpts.substring(ifThenOpts.indexOf('(') + 1, ifThenOpts.lastIndexOf(')'));
					valueInsideBraces += (ifThenOpts + ((i != ifThenArr.length) ? "," : ""));
				}
			}
		} else {
			// A list followed by ',FORMAT=xx' keeps the format as the last item, e.g. 'SUM
			// FIELDS=(5,4),FORMAT=ZD' gives '5,4,FORMAT=ZD'; text ending in ')' instead takes
			// everything between its first '(' and last ')', replacing the first result, e.g. 'SUM
			// FIELDS=(5,4,ZD)' gives '5,4,ZD'.
			if (!isSumFieldsNone) {
				Matcher matcher = sumFieldsFormatValue.matcher(result);
				if (matcher.find()) {
					valueInsideBraces = matcher.group(1);
					valueInsideBraces += ("," + matcher.group(2)); // Also add format to the end of valueInsideBraces that we'll get all parameters
				}
				if (result.matches(".*\\(.*\\)")) {
					valueInsideBraces = result.substring(result.indexOf('(') + 1, result.lastIndexOf(')'));
				}
			} else {
				// SUM FIELDS=NONE is passed on as the single item FIELDS=NONE.
				valueInsideBraces = "FIELDS=NONE";
			}
			// XSUM is appended as an extra last item.
			if (isXsum) {
				valueInsideBraces += ",XSUM";
			}
		}
		if (valueInsideBraces != null) {
			return splitByComma(valueInsideBraces);
		} else {
			return null;
		}
	}

	/**
	 * Splits only at commas outside quotes and brackets: such commas are replaced by control
	 * characters 29 (in quotes) or 30 (in brackets) before the split and turned back into commas
	 * afterwards. "1,5,C'A,B',(3,2)" gives 1, 5, C'A,B' and (3,2). Trailing empty items are
	 * dropped by String.split, and the returned list is fixed-size.
	 */
	public static List<String> splitByComma(String valueInsideBraces) {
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
					tmpval.append((char) (29));
				} else if (openParen > 0) {
					tmpval.append((char) (30));
				} else {
					tmpval.append(valueInsideBraces.charAt(i));
				}
			} else {
				tmpval.append(valueInsideBraces.charAt(i));
			}
		}

		String[] fldlist = tmpval.toString().split(",");
		for (int i = 0; i < fldlist.length; i++) {
			fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) (29)), ",");
			fldlist[i] = fldlist[i].replaceAll(String.valueOf((char) (30)), ",");
		}

		return Arrays.asList(fldlist);
	}

	/**
	 * True when a line of the OUTREC statement, as trimmed by sanitiseLines, begins with OUTREC,
	 * blanks and CONVERT.
	 */
	public static boolean getCommonOutrecConvert(List<String> lines) {
		List<String> sortLines = sanitiseLines(lines, outRecConditionStart);// get all sysin lines after OUTREC
		for (String line : sortLines) {
			if (line.matches("OUTREC\\s+CONVERT.*")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns up to limit trimmed items from offset; near the end fewer come back, and
	 * getConditions uses that size to pick the tuple shape.
	 */
	private static List<String> getValues(List<String> lines, int offset, int limit) {
		return lines.stream().skip(offset).limit(limit).map(String::trim).collect(Collectors.toList());
	}

	/**
	 * Remove comments from a sysin file by searching the searchPattern
	 * Returns all sysin lines after searchPattern
	 *
	 * @param lines        input sysin list
	 * @param searchPattern search pattern for sanitizing
	 * @return sanitized list of lines
	 */

	public static List<String> sanitiseLines(List<String> lines, final Pattern searchPattern) {
		List<String> sanitised = new ArrayList<>();

		int index = 0;
		String currentLine = "";
		boolean matchFound = false;
		boolean continueToNextLine = false;

		for (; index < lines.size(); index++) {
			currentLine = lines.get(index);
			matchFound = searchPattern.matcher(currentLine).find();
			if (matchFound == true) {
				break;
			}
		}
		if (matchFound) {
			// skipOne is set once per statement while skipTwo is reset per line, so on the first
			// line the first two blank runs (before and after the keyword) are kept, and on later
			// lines only the first, the indentation.
			boolean skipOne = true;
			//If 16th character is not blank and not a "'" then the value of col 16 is the left most bound
			//set new left bound
			int leftPos;
			boolean continueAt16 = false;
			boolean charContinuation = false;
			// stmtbreaks finds ', ', '; ', ': ' or one of ',;:' at line end; spacebreaks finds
			// blank runs followed by an even number of apostrophes, which puts them outside
			// constants.
			Pattern stmtbreaks = Pattern.compile(", |; |: |,$|;$|:$");
			Pattern spacebreaks = Pattern.compile("\\s+(?=([^']*'[^']*')*[^']*$)");
			do {
				leftPos = -1;
				// After a column-72 continuation the next line's text starts at column 16 unless a
				// non-blank appears earlier; with charContinuation the scan may go past column 16.
				if (continueAt16) {
					leftPos = 15; //left most bound is set to 16th column by default
					continueAt16 = false;
					for (int j = 1; j < currentLine.length() && (j < 16 || charContinuation); j++)
						if (currentLine.charAt(j) != ' ') {
							if (currentLine.charAt(j) == '\'') {
								leftPos = 1;// start from 2nd index if terminated with a quote and not blank
							} else {
								leftPos = j;
							}
							break;
						}
				}
				currentLine = currentLine.substring(0, Math.min(currentLine.length(), 72)); // only columns 1-72 are significant
				// Blank and '*' lines inside a continued statement are skipped and the statement
				// goes on; when the matching first line is a '*' line the scan ends with nothing
				// collected, as continueToNextLine is still false.
				if (currentLine.isBlank() || currentLine.charAt(0) == '*') {
					if (index + 1 < lines.size()) {
						index++;
						currentLine = lines.get(index);
					} else {
						break;
					}
					continue;
				}
				// In VSE mode a trailing '*' marks continuation: the line without the '*' is
				// added, skipping the remark and column checks.
				if (isVSE() && currentLine.trim().endsWith("*")) {
					String trimmedLine = currentLine.trim();
					sanitised.add(trimmedLine.substring(0, trimmedLine.length() - 1));
					if (index + 1 < lines.size()) {
						index++;
						currentLine = lines.get(index);
					} else {
						break;
					}
					continueToNextLine = true;
					continue;
				}
				continueToNextLine = false;
				boolean hasRemarks = false;

				//Search for the first space sequence between 2 quotes
				//If there is a space before character 70 cut off the stuff after the space
				Matcher matcher = spacebreaks.matcher(currentLine);
				boolean skipTwo = true;
				// Example: on the first line ' SORT FIELDS=(1,5,CH,A) TEXT', the blank runs before
				// and after SORT are skipped and the one before TEXT ends the line; runs starting
				// beyond index 69 are ignored, and one inside quotes is passed over.
				while (matcher.find()) {
					if (skipOne) {
						skipOne = false;
						continue;
					}
					if (skipTwo) {
						skipTwo = false;
						continue;
					}
					int idx = matcher.start();
					boolean openQ = false;
					if (idx > 69) {
						continue;
					}
					for (int i = 1; i < idx; i++)
						if (currentLine.charAt(i) == '\'') {
							openQ = !openQ;
						}
					if (!openQ) {
						hasRemarks = true;
						currentLine = currentLine.substring(0, idx);
						break;
					}
				}
				// continue to search for break sequences
				//In any other case continue to next sysin line
				matcher = stmtbreaks.matcher(currentLine);
				// The cut keeps the break character and marks that the next line belongs to the
				// same statement, e.g. "INCLUDE COND=(1,3,CH,EQ,C'A',OR," continues on the next
				// line.
				while (matcher.find()) {
					int idx = matcher.start();
					boolean openQ = false;
					for (int i = 1; i < idx; i++)
						if (currentLine.charAt(i) == '\'') {
							openQ = !openQ;
						}
					if (!openQ) {
						// Include the actual breaking string
						currentLine = currentLine.substring(0, idx + 1);
						// We're not done yet, return to current line and add next line
						continueToNextLine = true;
						break;
					}
				}

				// A line filled through column 72 with something other than a blank or ')' there
				// continues on the next line; the 72nd character is dropped and the next line is
				// read from column 16.
				if (!hasRemarks && currentLine.length() >= 72 && currentLine.charAt(71) != ' '
						&& currentLine.charAt(71) != ')') {
					continueToNextLine = true;
					//If the breaking character is not a blank or ) then cut off after character number 71
					//if this happenes start on 16th character in the next line
					currentLine = currentLine.substring(0, 71);
					continueAt16 = true;
				}
				if (leftPos != -1) {
					currentLine = currentLine.substring(leftPos);
					String currentLineStripped = currentLine.stripTrailing();
					// A piece ending in C' is a constant broken across lines: its trailing blanks
					// are kept and the statement continues regardless of the break checks.
					if (!currentLineStripped.endsWith("C'")) {
						sanitised.add(currentLineStripped);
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
				// The statement ends at the last input line or at the first line that set no
				// continuation.
				if (index + 1 < lines.size()) {
					index++;
					currentLine = lines.get(index);
				} else {
					break;
				}

			} while (continueToNextLine && index + 1 <= lines.size());
		}

		return sanitised;

	}

	/**
	 * Turns hex digits into bytes and decodes them with the EBCDIC charset named in the call; when
	 * that charset is unavailable a warning is logged and the hex text comes back unchanged.
	 * Odd-length or non-hex input makes parseHexBinary throw IllegalArgumentException.
	 */
	private static String convertHexToString(String hex) {
		String str = hex;
		try {
			str = new String(DatatypeConverter.parseHexBinary(hex), "IBM-273");
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger(SortSysInParser.class.getName())
					.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
		}
		return str;
	}

	/**
	 * Maps each resolved file of every OUTFIL set to {STARTREC, ENDREC, SAMPLE}, -1 marking an
	 * absent operand, e.g. 'STARTREC=5,ENDREC=20' gives {5,20,-1}. The values must be plain
	 * integers for parseInt. Sets without FILES= give an empty name and are left out.
	 */
	public static Map<String, int[]> getOutfilRecRangeForEachFile(List<String> lines, Map<String, String> dds) {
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
				if (!file.isEmpty()) {
					filesRecRange.put(file, recRange);
				}
			}
		}
		return filesRecRange;
	}

	/**
	 * Lists the file paths of all OUTFIL sets in order, one per file id. A set without FILES=
	 * contributes an empty string, except when it is the only set and a sortout DD exists, in
	 * which case the SORTOUT path is used; the per-file getters below apply the same fallback.
	 */
	public static List<String> getOutfilFileNames(List<String> lines, Map<String, String> dds) {
		List<String> fileNames = new ArrayList<>();

		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);

		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
				}
				fileNames.add(file);
			}
		}
		return fileNames;
	}

	/**
	 * For every set with an operand starting with statement (such as HEADER1), the text after
	 * 'NAME=(' up to the last character is split at commas outside brackets and quotes; items
	 * containing '=' lose brackets not preceded by an apostrophe, and 'EDIT=(' is first shortened
	 * to 'EDIT='. "HEADER1=(C'REPORT',20:DATE)" gives C'REPORT' and 20:DATE. A later matching
	 * operand for the same file replaces an earlier one.
	 */
	public static Map<String, List<String>> getOutfilHeaderTrailer(List<String> lines, final String statement, Map<String, String> dds) {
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
						String[] conditions = operandVal.substring(statement.length() + 2, operandVal.length() - 1).replaceAll("EDIT=\\(", "EDIT=").split(",(?![^()']*(?:'[^']*'[^()']*)*\\))");
						outfilHeaderTrailer.put(file, Arrays.asList(conditions).stream()
								.map(c -> c.contains("=") ? c.replaceAll("(?<!')\\)", "").replaceAll("(?<!')\\(", "") : c).toList());
					}
				}
			}
		}
		return outfilHeaderTrailer;
	}

	/**
	 * Returns the DD paths for the set's first FILES operand in id order, e.g. 'FILES=(1,2)' gives
	 * the paths for ids 1 and 2. Ids are matched against DDs whose key does not contain sortin,
	 * and OUT falls back to the sortout DD. An id that still has no DD logs SORTOF<id> NOT DEFINED
	 * and ends the run. Without FILES the result is a single empty string.
	 */
	public static String[] getFileForOutfilSet(ArrayList<String> operandVals, Map<String, String> dds) {
		String[] fileArr = {""};
		Optional<String> fileVal = operandVals.stream().filter(operandVal -> operandVal.matches("^FILES(\\=)?(\\()?.*")).findFirst();
		if (fileVal.isPresent()) {

			String fileId = getFileID(fileVal.get(), ControlFlag.OUTFIL);
			String[] fileIdArr = {fileId};
			if (fileId.contains(",")) {
				fileIdArr = fileId.split(",");
			}
			// need to keep file ids / file names order
			fileArr = new String[fileIdArr.length];
			for (int i = 0; i < fileIdArr.length; i++) {
				String fileIdStr = fileIdArr[i];
				String file = getFileById(dds.entrySet().stream().filter(e -> !e.getKey().toLowerCase().contains("sortin")).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())), fileIdStr, ControlFlag.OUTFIL);
				if (file == null && fileIdStr.equalsIgnoreCase("OUT")) {
					file = dds.get("sortout");
				}
				if (file == null) {
					Utils.log(true, "HCI001E", new Object[]{"Error: SORTOF" + fileIdStr + " NOT DEFINED"});
					System.exit(16);
				}
				fileArr[i] = file;
			}
		}
		return fileArr;
	}

	/**
	 * Builds one Section per number pair in each SECTIONS operand, with the start made zero-based.
	 * "SECTIONS=(1,3,SKIP=2L,HEADER3=(1:C'X'))" splits into 1, 3, SKIP=2L and HEADER3=(1:C'X'),
	 * giving start 0, offset 3, two skipped lines and the header item 1:C'X'. The same deque is
	 * stored for every file of the set.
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
						if (operandVal.indexOf("EDIT=(") < operandVal.indexOf("TRAILER3=")) { // need to get correct trailers
							operandVal.replaceAll("EDIT=\\(", "EDIT=");
						}
						// Drops 'SECTIONS=(' (10 characters) and the final ')'; the split skips
						// commas followed by a ')' before any '(', which keeps commas inside the
						// innermost brackets.
						String[] conditions = operandVal.substring(10, operandVal.length() - 1).split(",(?![^(]*\\))"); // SECTIONS param does not have single or double quotes
						for (int idx = 0; idx < conditions.length; idx++) {
							if (conditions[idx].matches("^\\d+")) {
								if (section != null) {
									sectionsList.add(section);
								}
								// The idx++ consumes the next item as the offset.
								section = new Section().start(Integer.valueOf(conditions[idx++]) - 1).offset(Integer.valueOf(conditions[idx]));
							} else if (conditions[idx].startsWith("SKIP=")) {
								String lineNumber = conditions[idx].split("SKIP=")[1];
								// SKIP=P is stored as -1, SKIP=L as 1 and SKIP=nL as n.
								if (lineNumber.equals("P")) {
									section.skipLines(-1);
								} else {
									section.skipLines(lineNumber.equals("L") ? 1 : Integer.valueOf(lineNumber.replace("L", "")));
								}
							} else if (conditions[idx].startsWith("PAGEHEAD")) {
								section.pageHead();
							} else if (conditions[idx].startsWith("HEADER3=")) {
								section.header3(Arrays.asList(conditions[idx].split("HEADER3=")[1].split(",")).stream().map(c -> c.replaceAll("\\)", "").replaceAll("\\(", "")).toList());
							} else if (conditions[idx].startsWith("TRAILER3=")) {
								// TRAILER3 items split at inner commas are rejoined until brackets
								// balance, then 'TRAILER3=' and the final character are dropped,
								// plus one pair of outer brackets; with more than one '(' left the
								// items are split outside brackets, otherwise at every comma, and
								// all brackets are removed from each item.
								String condStr = conditions[idx]; // need all brackets balanced.
								while (condStr.chars().filter(ch -> ch == '(').count() != condStr.chars().filter(ch -> ch == ')').count()) {
									if (idx + 1 < conditions.length) {
										condStr += "," + conditions[++idx];
									} else {
										break;
									}
								}
								condStr = condStr.substring(9, condStr.length() - 1);
								if (condStr.startsWith("(") && condStr.endsWith(")")) {
									condStr = condStr.substring(1, condStr.length() - 1);
								}
								List<String> trailer3List;
								if (condStr.chars().filter(ch -> ch == '(').count() > 1) {
									trailer3List = Arrays.asList(condStr.split(",(?![^(]*\\))"));
								} else {
									trailer3List = Arrays.asList(condStr.split(","));
								}
								section.trailer3(trailer3List.stream().map(c -> c.replaceAll("\\)", "").replaceAll("\\(", "")).toList());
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
	 * True for a file when any operand of its set starts with NODETAIL, false otherwise.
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
				boolean noDetail = false; // by default print details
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

	/**
	 * REMOVECC is matched anywhere in an operand, also inside the text of other operands.
	 */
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
					if (operandVal.contains("REMOVECC")) {
						removeCC = true;
					}
				}
				outfilRemoveCC.put(file, removeCC);
			}
		}
		return outfilRemoveCC;
	}

	/**
	 * Same check for BLKCCT1, anywhere in an operand.
	 */
	public static Map<String, Boolean> getOutfilBLKCCT1(List<String> lines, Map<String, String> dds) {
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
					if (operandVal.contains("BLKCCT1")) {
						removeCC = true;
					}
				}
				outfilRemoveCC.put(file, removeCC);
			}
		}
		return outfilRemoveCC;
	}

	/** Return code per OUTFIL file for NULLOFL=RCn (the file stays empty). */
	public static Map<String, Integer> getOutfilNULLOF(List<String> lines, Map<String, String> dds) {
		return getOutfilReturnCodes(lines, dds, "NULLOFL=RC");
	}

	/** Return code per OUTFIL file for NOTMTOFL=RCn (the file is not empty). */
	public static Map<String, Integer> getOutfilNOTMTOFL(List<String> lines, Map<String, String> dds) {
		return getOutfilReturnCodes(lines, dds, "NOTMTOFL=RC");
	}

	/**
	 * Reads the digits right after the prefix, e.g. 'NULLOFL=RC4' gives 4; the first non-digit and
	 * the rest are dropped. Files whose set lacks the operand are absent from the map, and a
	 * prefix followed by no digits makes Integer.valueOf throw.
	 */
	private static Map<String, Integer> getOutfilReturnCodes(List<String> lines, Map<String, String> dds, String operand) {
		Map<String, Integer> outfilRC = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
				}
				for (String operandVal : set) {
					if (operandVal.startsWith(operand)) {
						outfilRC.put(file, Integer.valueOf(operandVal.substring(operand.length()).replaceAll("\\D.*", "")));
					}
				}
			}
		}
		return outfilRC;
	}

	/** Whether each OUTFIL file is the SAVE file (gets the records no other OUTFIL kept). */
	public static Map<String, Boolean> getOutfilSAVE(List<String> lines, Map<String, String> dds) {
		Map<String, Boolean> outfilSave = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
				}
				boolean save = false;
				for (String operandVal : set) {
					if (operandVal.equals("SAVE")) {
						save = true;
					}
				}
				outfilSave.put(file, save);
			}
		}
		return outfilSave;
	}

	/**
	 * FTOV anywhere in an operand sets true; the key is the path with its protocol part removed by
	 * SortUtils.
	 */
	public static Map<String, Boolean> getOutfilFTOV(List<String> lines, Map<String, String> dds) {
		Map<String, Boolean> outfilFTOV = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
					if (file != null) {
						file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
					}
				}
				boolean ftov = false;
				for (String operandVal : set) {
					if (operandVal.contains("FTOV")) {
						ftov = true;
					}
				}
				if (file != null) {
					file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
				}
				outfilFTOV.put(file, ftov);
			}
		}
		return outfilFTOV;
	}

	/**
	 * Stores the text after VLTRIM= up to the next comma under both the path and its
	 * protocol-stripped form, so either lookup works; files without VLTRIM get no entry.
	 */
	public static Map<String, String> getOutfilVLTRIM(List<String> lines, Map<String, String> dds) {
		Map<String, String> outfilVLTRIM = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
					if (file != null) {
						file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
					}
				}
				String vlTrim = null;
				for (String operandVal : set) {
					if (operandVal.contains("VLTRIM=")) {
						vlTrim = operandVal.split("VLTRIM=")[1].split(",")[0];
						outfilVLTRIM.put(file, vlTrim);
						outfilVLTRIM.put(SortUtils.getFilePathWithRemovedProtocols(file), vlTrim);
					}
				}
			}
		}
		return outfilVLTRIM;
	}

	/**
	 * Same as getOutfilVLTRIM for VLTRAIL=.
	 */
	public static Map<String, String> getOutfilVLTRAIL(List<String> lines, Map<String, String> dds) {
		Map<String, String> outfilVLTRIM = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
					if (file != null) {
						file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
					}
				}
				String vlTrim = null;
				for (String operandVal : set) {
					if (operandVal.contains("VLTRAIL=")) {
						vlTrim = operandVal.split("VLTRAIL=")[1].split(",")[0];
						outfilVLTRIM.put(file, vlTrim);
						outfilVLTRIM.put(SortUtils.getFilePathWithRemovedProtocols(file), vlTrim);
					}
				}
			}
		}
		return outfilVLTRIM;
	}

	/**
	 * Each file gets a list of IFOUTLEN operands as written and, per IFTHEN operand, a WHEN=(...)
	 * item up to the first ')' after 'WHEN=(' and a BUILD=(...) item with all brackets stripped.
	 * "IFTHEN=(WHEN=(1,1,CH,EQ,C'A'),BUILD=(1:1,10))" gives WHEN=(1,1,CH,EQ,C'A') and
	 * BUILD=(1:1,10). Each IFTHEN operand must contain 'WHEN=(' and 'BUILD=', or the split
	 * indexing throws.
	 */
	public static Map<String, List<String>> getOutfilIfThen(List<String> lines, Map<String, String> dds) {
		Map<String, List<String>> outfilIfThen = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
					if (file != null) {
						file = SortUtils.getFilePathWithRemovedProtocols(new File(file));
					}
				}
				outfilIfThen.put(file, new ArrayList<>());
				for (String operandVal : set) {
					if (operandVal.startsWith("IFOUTLEN=")) {
						outfilIfThen.get(file).add(operandVal);
					} else if (operandVal.startsWith("IFTHEN=")) {
						outfilIfThen.get(file).add("WHEN=(" + operandVal.split("WHEN=\\(")[1].split("\\)")[0] + ")");
						outfilIfThen.get(file).add("BUILD=(" + operandVal.split("BUILD=")[1].replace("(", "").replace(")", "") + ")");
					}
				}
			}
		}
		return outfilIfThen;
	}

	/**
	 * The page length starts at 60 per set and is set by a LINES=(n), LINES=n or LINES(n) operand
	 * after ANSI is removed; e.g. 'LINES=(ANSI,50)' gives 50. All files of a set get the set's
	 * value.
	 */
	public static Map<String, Integer> getOutfilLines(List<String> lines, Map<String, String> dds) {
		Map<String, Integer> outfilLines = new HashMap<>();
		ArrayList<ArrayList<String>> outfilSets = getoperationOperandsSets("OUTFIL", lines);
		for (ArrayList<String> set : outfilSets) {
			int retVal = 60;
			String[] fileArr = getFileForOutfilSet(set, dds);
			for (String file : fileArr) {
				if (file.isEmpty() && outfilSets.size() == 1 && dds.containsKey("sortout")) {
					file = dds.get("sortout");
				}
				for (String operandVal : set) {

					if (operandVal.contains("LINES") && operandVal.contains("ANSI")) {
						if (operandVal.contains(",ANSI")) {
							operandVal = operandVal.replace(",ANSI", "");
						} else if (operandVal.contains("ANSI,")) {
							operandVal = operandVal.replace("ANSI,", "");
						}
					}

					if (operandVal.contains("LINES=(")) {
						retVal = Integer.valueOf(operandVal.split("LINES=\\(")[1].split("\\)")[0]);
					} else if (operandVal.contains("LINES=")) {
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
	 * For every OUTFIL set, the INCLUDE operand (or, with isInclude false, the OMIT operand) is
	 * rebuilt as a statement and parsed with the regular condition parser. A single file id is
	 * resolved here with the OUT fallback; sets without FILES map under an empty name.
	 */
	public static Map<String, List<IncludeCondition>> getOutfilIncludeOmitStmtForEachFile(List<String> lines,
	                                                                                      Map<String, String> dds,
	                                                                                      boolean isInclude) {
		Map<String, List<IncludeCondition>> conditions = new HashMap<>();
		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines); // separate into sets by OUTFIL FILES= statements
		for (ArrayList<String> set : operandSets) {
			String file = "";
			String fileId = null;
			String condStr = "";
			for (String operandval : set) {
				if (operandval.matches("^FILES(\\=)?(\\()?.*")) {
					fileId = getFileID(operandval, ControlFlag.OUTFIL);
					if (fileId.indexOf(',') == -1) {
						file = getFileById(dds.entrySet().stream().filter(e -> !e.getKey().toLowerCase().contains("sortin")).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())), fileId, ControlFlag.OUTFIL);
						if (file == null && fileId.equalsIgnoreCase("OUT")) {
							file = dds.get("sortout");
						}
					}
				}
				if (isInclude && operandval.matches("^INCLUDE(\\=)?(\\()?.*") || !isInclude && operandval.matches("^OMIT(\\=)?(\\()?.*")) {
					// 'INCLUDE=(...)' becomes ' INCLUDE COND=(...)' by replacing '=('; a form
					// without '=' before its first '(' gets ' COND=(' in place of that bracket.
					if (operandval.indexOf('=') != -1 && operandval.indexOf('=') <= operandval.indexOf('(')) {
						condStr = " " + operandval.replaceFirst("\\=\\(", " COND=("); //Just in case we get INCLUDE= (...)
					} else {
						condStr = " " + operandval.replaceFirst("\\(", " COND=(");
					}
				}
			}

			// replace fileName if multiple file IDS delimited by coma
			if (!condStr.isEmpty()) {
				// The text is cut into a first chunk of 71 characters and further chunks of a
				// blank plus 70; each chunk but the last gets '*' as its 72nd character, which
				// sanitiseLines reads as a column-72 continuation, or in VSE mode as a
				// trailing-'*' continuation. ' END' is added after the chunks.
				List<String> arrList = new ArrayList<>();
				int limit = 0;
				for (int i = 0; i < condStr.length(); i += limit) {
					String str;
					if (arrList.size() >= 1) {
						limit = 70;
						str = " " + condStr.substring(i, Math.min(condStr.length(), i + limit));
					} else {
						limit = 71;
						str = condStr.substring(i, Math.min(condStr.length(), i + limit));
					}
					if ((i + limit) < condStr.length()) {
						str = str.concat("*");
					}
					arrList.add(str);
				}
				arrList.add(" END");
				// With no INCLUDE in the text the include parse returns null, and the same lines
				// are parsed again as OMIT.
				List<IncludeCondition> conditionList = parseIncludeCondition(arrList);
				if (conditionList == null) {
					conditionList = parseOmitCondition(arrList);
				}
				// With several ids each one is resolved on its own, without the OUT fallback, and
				// all share one condition list.
				if (fileId != null && fileId.indexOf(',') != -1) {
					String[] splits = fileId.split(",");
					for (String split : splits) {
						file = getFileById(dds.entrySet().stream().filter(e -> !e.getKey().toLowerCase().contains("sortin")).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())), split, ControlFlag.OUTFIL);
						conditions.put(file, conditionList);
					}
				} else {
					conditions.put(file, conditionList);
				}
			}
		}
		return conditions;
	}


	/**
	 * Maps each non-blank file of a set to the items of its first OUTREC or BUILD operand: a
	 * bracketed one yields the text between its first '(' and last ')', e.g. "BUILD=(1,10,C'X')"
	 * gives 1, 10 and C'X'; an unbracketed '=' form yields the text after '='. Both the path and
	 * its protocol-stripped form are keys.
	 */
	public static Map<String, List<String>> getOutfilOutrec(List<String> lines, Map<String, String> dds) {
		Map<String, List<String>> outrecStatements = new HashMap<>();
		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines); // separate into sets by OUTFIL FILES= statements
		for (ArrayList<String> set : operandSets) {
			String[] fileArr = {""};
			for (String operandval : set) {
				if (operandval.matches("^FILES(\\=)?(\\()?.*")) {
					String fileId = getFileID(operandval, ControlFlag.OUTFIL);
					String[] fileIdArr = {fileId};
					if (fileId.contains(",")) {
						fileIdArr = fileId.split(",");
					}
					fileArr = new String[fileIdArr.length];
					for (int i = 0; i < fileIdArr.length; i++) {
						String fileIdStr = fileIdArr[i];
						String file = getFileById(dds.entrySet().stream().filter(e -> !e.getKey().toLowerCase().contains("sortin")).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())), fileIdStr, ControlFlag.OUTFIL);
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
						if (operandval.matches("^(OUTREC|BUILD)(=)?\\(.*")) {
							String valueInsideBraces = operandval.substring(operandval.indexOf("(") + 1, operandval.lastIndexOf(")"));
							List<String> outrecList = splitByComma(valueInsideBraces);
							outrecStatements.put(file, outrecList);
							outrecStatements.put(SortUtils.getFilePathWithRemovedProtocols(file), outrecList);
							break;
						} else if (operandval.matches("^(OUTREC|BUILD)=.*")) {
							String valueInsideBraces = operandval.substring(operandval.indexOf("=") + 1, operandval.length());
							List<String> outrecList = splitByComma(valueInsideBraces);
							outrecStatements.put(file, outrecList);
							outrecStatements.put(SortUtils.getFilePathWithRemovedProtocols(file), outrecList);
							break;
						}
					}
				}
			}
		}
		return outrecStatements;
	}

	/**
	 * Parses IFTRAIL=(TRLID=(cond),TRLUPD=(items)) per file into a map from TRLUPD text to
	 * conditions. "IFTRAIL=(TRLID=(1,1,CH,EQ,C'T'),TRLUPD=(10:COUNT))" gives the key 10:COUNT and
	 * the condition parsed from " INCLUDE=(1,1,CH,EQ,C'T')", which the include pattern accepts
	 * because of the leading blank. Only the first IFTRAIL of a set is used, and the TRLID text
	 * ends at its first ')'.
	 */
	public static Map<String, Map<String, List<IncludeCondition>>> getOutfilIfTrailStmtForEachFile(List<String> lines,
	                                                                                               Map<String, String> dds) {
		Map<String, Map<String, List<IncludeCondition>>> conditions = new HashMap<>();
		ArrayList<ArrayList<String>> operandSets = getoperationOperandsSets("OUTFIL", lines); // separate into sets by OUTFIL FILES= statements
		for (ArrayList<String> set : operandSets) {
			String[] fileArr = {""};
			for (String operandval : set) {
				if (operandval.matches("^FILES(\\=)?(\\()?.*")) {
					String fileId = getFileID(operandval, ControlFlag.OUTFIL);
					String[] fileIdArr = {fileId};
					if (fileId.contains(",")) {
						fileIdArr = fileId.split(",");
					}
					fileArr = new String[fileIdArr.length];
					for (int i = 0; i < fileIdArr.length; i++) {
						String fileIdStr = fileIdArr[i];
						String file = getFileById(dds.entrySet().stream().filter(e -> !e.getKey().toLowerCase().contains("sortin")).collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue())), fileIdStr, ControlFlag.OUTFIL);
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
							String ifTrail = operandval.substring(operandval.indexOf('(') + 1, operandval.lastIndexOf(')'));
							String trlId = ifTrail.split("TRLID=\\(")[1].split("\\)")[0];
							String trlUpd = ifTrail.split("TRLUPD=")[1];
							if (trlUpd.startsWith("(")) {
								trlUpd = trlUpd.substring(trlUpd.indexOf('(') + 1, trlUpd.lastIndexOf(')'));
							}
							//instead of parsing conditions put them into typical command format and put them
							//into parseIncludeCondition for parsing
							List<IncludeCondition> conditionList = parseIncludeCondition(Arrays.asList(" INCLUDE=(" + trlId + ")"));
							conditions.putIfAbsent(file, new HashMap<>());
							conditions.get(file).put(trlUpd, conditionList);
							break;
						}
					}
				}
			}
		}
		return conditions;
	}


	/**
	 * Builds a JOIN from JOINKEYS, JOIN and REFORMAT statements. It returns null when the
	 * currentjobtype property is set to anything but JCS, and also when none of these statements
	 * occurs. Statements spread over several lines are merged by processSysInString, and the loop
	 * index jumps past the consumed lines.
	 */
	public static JOIN parseJoin(List<String> sysInList, Map<String, String> ddMap) {
		String currentJobType = System.getProperty("currentjobtype");
		if (currentJobType != null && !currentJobType.equals("JCS")) {
			return null;
		}
		JOIN statement = null;

		for (int i = 0; i < sysInList.size(); i++) {
			String sysIn = sysInList.get(i);
			if (sysIn.contains("JOINKEYS")) {
				if (statement == null) {
					statement = new JOIN();
				}
				String f1DDName = null;
				String f2DDName = null;
				boolean isSortedF1 = false;
				boolean isSortedF2 = false;

				StringProcessResult result = processSysInString(sysInList, sysIn, i);
				sysIn = result.processedString;
				i = result.updatedIndex;

				// The F1= DD name is checked first, then FILE=F1 or FILES=F1 (DD SORTJNF1, with
				// SORTED noted), then the F2 forms; a JOINKEYS line naming neither sets nothing.
				if (sysIn.contains("F1=")) {
					f1DDName = sysIn.split("F1=")[1].split(",")[0];
				} else if (sysIn.contains("FILE=F1") || sysIn.contains("FILES=F1")) {
					f1DDName = "SORTJNF1";
					if (sysIn.contains("SORTED")) {
						isSortedF1 = true;
					}
				} else if (sysIn.contains("F2=")) {
					f2DDName = sysIn.split("F2=")[1].split(",")[0];
				} else if (sysIn.contains("FILE=F2") || sysIn.contains("FILES=F2")) {
					f2DDName = "SORTJNF2";
					if (sysIn.contains("SORTED")) {
						isSortedF2 = true;
					}
				}
				if (f1DDName != null) {
					List<File> sortJNF1DDList = new ArrayList<>();
					// DD keys are lower case here: an exact DD for the name gives one file,
					// otherwise every DD key starting with sortjnf1 adds a file in sorted key
					// order.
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
					// getExpressions sees JOINKEYS in the text and reads the keys as BI triples,
					// e.g. 'JOINKEYS FILE=F1,FIELDS=(1,5,A)' gives one ascending key at 1 with
					// length 5.
					List<SortField> joinKeysF1Fields = SortUtils.getSortFields(getExpressions(Arrays.asList(new String[]{sysIn})));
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
					List<SortField> joinKeysF2Fields = SortUtils.getSortFields(getExpressions(Arrays.asList(new String[]{sysIn})));
					statement.getJoinkeys().setFile2(sortJNF2DDList);
					statement.getJoinkeys().setF2Fields(joinKeysF2Fields);
					statement.getJoinkeys().setSortedF2(isSortedF2);
				}
			} else if (sysIn.contains("JOIN")) {
				if (statement == null) {
					statement = new JOIN();
				}
				// JOIN UNPAIRED alone or with both F1 and F2 selects F1F2; 'UNPAIRED,ONLY' selects
				// ONLY; 'UNPAIRED,F1' gives F1 and 'UNPAIRED,F1,ONLY' gives F1ONLY, and likewise
				// for F2. Without UNPAIRED the run ends.
				String joinStatementStr = sysIn.trim();
				if (joinStatementStr.contains("UNPAIRED")) {
					String[] joinOperands = joinStatementStr.split(",");
					boolean isOnly = (joinOperands.length > 2 && (joinOperands[2].trim().equalsIgnoreCase("ONLY")));
					if (joinOperands.length == 1 || (joinOperands.length == 3 && joinStatementStr.contains("F1") && joinStatementStr.contains("F2"))) {
						statement.setJoinType(JOIN.JoinType.F1F2);
					} else if (joinOperands.length == 2 && joinOperands[1].trim().equalsIgnoreCase("ONLY")) {
						statement.setJoinType(JOIN.JoinType.ONLY);
					} else {
						if (joinOperands[1].trim().equalsIgnoreCase("F1")) {
							statement.setJoinType(isOnly ? JOIN.JoinType.F1ONLY : JOIN.JoinType.F1);
						} else if (joinOperands[1].trim().equalsIgnoreCase("F2")) {
							statement.setJoinType(isOnly ? JOIN.JoinType.F2ONLY : JOIN.JoinType.F2);
						}
					}
				} else {
					SortMessagingService.printToSystemErr("The UNPAIRED operand must always be present in JOIN statements.");
					System.exit(16);
				}
			} else if (sysIn.trim().startsWith("REFORMAT ")) {
				if (statement == null) {
					statement = new JOIN();
				}
				StringProcessResult result = processSysInString(sysInList, sysIn, i);
				sysIn = result.processedString;
				i = result.updatedIndex;
				String joinStatementStr = "";
				// The field list ends at the first ')' after FIELDS=(, e.g. 'REFORMAT
				// FIELDS=(F1:1,10,F2:5,4)' gives 'F1:1,10,F2:5,4'.
				Matcher matcher = reformatFieldsValue.matcher(sysIn.trim());
				if (matcher.find()) {
					joinStatementStr = matcher.group(1);
				}

				// FILL= takes everything after it, trimmed.
				if (sysIn.trim().contains("FILL=")) {
					String reformatFill = sysIn.split("FILL=")[1].trim();
					statement.setReformatFill(reformatFill);
				}

				try {
					if (joinStatementStr.contains("F1:") || joinStatementStr.contains("F2:")) {
						String[] fields = joinStatementStr.split(",");
						ReformatField newField = new ReformatField();
						ReformatField lastField = null;
						boolean newFieldAdded = false;
						// 'F1:p' or 'F2:p' opens a field at p, and the following number sets its
						// length and adds it, so the example above adds an F1 field at 1 of length
						// 10 and an F2 field at 5 of length 4. A number that is the last item,
						// after a field with start 1 and length 4, is added as a field with only a
						// start, e.g. 'F1:1,4,5'.
						for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
							String field = fields[fieldIndex];
							if (field.startsWith("F1:")) {
								newField = new ReformatField(ReformatField.FieldType.F1);
								newField.start = Integer.valueOf(field.split("F1:")[1].trim());
							} else if (field.startsWith("F2:")) {
								newField = new ReformatField(ReformatField.FieldType.F2);
								newField.start = Integer.valueOf(field.split("F2:")[1].trim());
							} else {
								if (newFieldAdded && newField.start == 1 && newField.length == 4 && fieldIndex + 1 == fields.length) {
									ReformatField varLenNewField = new ReformatField();
									varLenNewField.start = Integer.valueOf(field);
									statement.addReformatField(varLenNewField);
									lastField = varLenNewField;
								} else if (field.equals("?")) {
									newField.isPairedIndicator = true;
									newField.length = 1;
									if (lastField != null) {
										newField.start = lastField.start + lastField.length;
									} else {
										newField.start = 1;
									}
									statement.addReformatField(newField);
									lastField = newField;
								} else {
									newField.length = Integer.valueOf(field);
									statement.addReformatField(newField);
									lastField = newField;
								}
								newFieldAdded = true;
							}
						}
						// REFORMAT sets the REFORMAT type only while no JOIN type has been set; a
						// JOIN statement read later overwrites it.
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
	 * Carries the merged statement text and the index of the last line it used, so parseJoin can
	 * continue after it.
	 */
	public static class StringProcessResult {
		public String processedString;
		public int updatedIndex;

		public StringProcessResult(String processedString, int updatedIndex) {
			this.processedString = processedString;
			this.updatedIndex = updatedIndex;
		}
	}

	/**
	 * A line with ')' is taken as complete. Otherwise the line is cut after its last comma,
	 * dropping remarks after it, and later lines are appended trimmed and cut the same way until
	 * one containing ')' is appended whole. E.g. ' JOINKEYS FILE=F1,' and '  FIELDS=(1,5,A)' give
	 * ' JOINKEYS FILE=F1,FIELDS=(1,5,A)' with index 1; if no ')' follows, the index is that of the
	 * last line.
	 */
	public static StringProcessResult processSysInString(List<String> sysInList, String sysIn, int i) {
		if (sysIn.contains(")")) {
			return new StringProcessResult(sysIn.trim(), i);
		} else {
			sysIn = sysIn.substring(0, sysIn.lastIndexOf(',') + 1);
			StringBuilder processedStringBuilder = new StringBuilder(sysIn);
			int currentIndex = i + 1;
			while (currentIndex < sysInList.size()) {
				String nextString = sysInList.get(currentIndex);
				if (nextString.contains(")")) {
					processedStringBuilder.append(nextString.trim());
					return new StringProcessResult(processedStringBuilder.toString(), currentIndex);
				}
				nextString = nextString.substring(0, nextString.lastIndexOf(',') + 1);
				processedStringBuilder.append(nextString.trim());
				currentIndex++;
			}
			return new StringProcessResult(processedStringBuilder.toString(), currentIndex - 1);
		}
	}

	/**
	 * return all sets of operation operands, starting with operation itself
	 * parts of the set separated into sub-sets by ','. sub-sets trimmed.
	 *
	 * @param Operation operation name
	 * @param inLines   lines from sort.sysin file
	 * @return operand sets of every occurrence of the operation
	 */
	public static ArrayList<ArrayList<String>> getoperationOperandsSets(String Operation, List<String> inLines) {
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
			if (scan4Operands) {
				String op = line.split(" ", 2)[0];
				// A first word such as 'BUILD=(1,10)' is not in the list, so only a bare keyword
				// followed by a blank or the line end closes the set, and only while an operand is
				// pending.
				if (operationsList.contains(op)) { // It's a new operation, stop now.
					if (!currOperand.isEmpty()) {
						OperandList.add(currOperand.toString());
						currOperand.delete(0, currOperand.length());
						Operations.add(OperandList);
						OperandList = new ArrayList<>();
						scan4Operation = true;
						scan4Operands = false;
					}
				}
			}
			if (scan4Operation) {
				if (line.startsWith(Operation + " ") || line.startsWith(Operation + "=")) {
					scan4Operation = false;
					scan4Operands = true;
					line = line.substring(line.indexOf(' ') + 1).trim();
				} else { // scan for labels
					String lineWithoutLabel = line.substring(line.indexOf(' ') + 1);
					if (lineWithoutLabel.startsWith(Operation + " ")) {
						scan4Operation = false;
						scan4Operands = true;
						line = lineWithoutLabel.substring(lineWithoutLabel.indexOf(' ') + 1).trim();
					} else {
						continue;
					}
				}
			}
			if (scan4Operands) {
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

						if (!inQuotes && ch == ' ') {
							break; // anything after space are comments
						}
						if (ch == ',' && Openparen == 0) {
							OperandList.add(currOperand.toString());
							currOperand.delete(0, currOperand.length());
						} else {
							currOperand.append(ch);
						}
					}
				}
			}
		}
		// Only a pending operand closes the last set, so a final set whose last operand was
		// already flushed by a trailing comma is not added.
		if (!currOperand.isEmpty()) {
			OperandList.add(currOperand.toString());
			Operations.add(OperandList);
		}

		// The result is cached under the operation name, also when it is empty.
		OpSets.put(Operation, Operations);
		return Operations;
	}

	/**
	 * Returns the text after the first 'FILES=', trimmed, with one pair of outer brackets removed,
	 * e.g. 'FILES=(01,02)' gives '01,02'. For OUTFIL it is returned as written; otherwise one
	 * leading zero is dropped. No FILES= gives null.
	 */
	private static String getFileID(String line, ControlFlag flag) {
		int numberBeginIdx = line.indexOf(FILES_PARAM);
		if (numberBeginIdx == -1) {
			return null;
		}
		numberBeginIdx = numberBeginIdx + FILES_PARAM.length();
		String numberId = line.substring(numberBeginIdx).trim();
		if (numberId.charAt(0) == '(') {
			numberId = numberId.substring(1, numberId.length() - 1);
		}
		if (flag == ControlFlag.OUTFIL || !numberId.startsWith("0")) {
			return numberId;
		}
		return numberId.substring(1); // merge and sort fields. trim leading 0-s eg merge fields=01 is the same as Merge fields=1.
	}

	/**
	 * Returns the value of the first entry, in the map's iteration order, whose key matches the id
	 * under keyMatchesId; null for a null id or no match.
	 */
	public static String getFileById(Map<String, String> dds, String id, ControlFlag ctrlFlag) {
		if (id == null) {
			return id;
		}
		return dds.entrySet().stream().filter(entry -> keyMatchesId(entry.getKey(), id, ctrlFlag))
				.findFirst().map(Map.Entry::getValue).orElse(null);
	}

	/**
	 * For OUTFIL and a key starting with sortof, the key must equal 'sortof' plus the id ignoring
	 * case, so id 01 matches sortof01 but not sortof1. Other keys compare their digits, with one
	 * leading zero dropped, with the id: sortin01 gives '1' and matches id 1.
	 */
	private static boolean keyMatchesId(final String key, final String id, final ControlFlag ctrlFlag) {
		if (ctrlFlag == ControlFlag.OUTFIL && key.startsWith("sortof")) {
			return key.equalsIgnoreCase("sortof" + id);
		}

		// Extract numeric digits from the key
		String keyNumber = key.replaceAll("[^0-9]", "");
		if (keyNumber.startsWith("0")) {
			keyNumber = keyNumber.substring(1);
		}
		return keyNumber.equals(id);
	}

	/**
	 * Find the value after 'FILES=' in sort/merge statement
	 *
	 * @param lines list with whole sysin read
	 * @return id of merge fields from sysin.
	 */
	public static Integer findParamValue(List<String> lines) {
		List<String> sanitizedLines = sanitiseLinesTryingMultiplePatterns(lines, sortConditionStart, mergeConditionStart,
				sortCopyStart, sortCopyWithParenthesisStart, mergeCopyStart, mergeCopyWithParenthesisStart);
		String sortMergeStmt = String.join("", sanitizedLines); // List of sort/merge parameters started from 'FIELDS|FILES=' to the end of statement
		String id = getFileID(sortMergeStmt, ControlFlag.MERGE);
		return convertIdToInt(id);
	}

	/**
	 * Only an all-digit id converts; a digit string beyond the int range makes parseInt throw
	 * NumberFormatException.
	 */
	public static Integer convertIdToInt(String id) {
		if (id == null || !id.matches("[0-9]+")) {
			return null;
		}
		return Integer.parseInt(id);
	}

	/**
	 * Counts brackets outside apostrophe-enclosed text and fails as soon as more ')' than '(' have
	 * been seen, or when they do not balance at the end; "(1,2,C')')" is valid because its quoted
	 * ')' is skipped.
	 */
	public static boolean isStatementWithBracketsValid(String statement) {
		int numOpeningBrackets = 0;
		boolean isInsideValueField = false;
		char[] symbols = statement.toCharArray();
		for (char symbol : symbols) {
			if (symbol == '\'') {
				isInsideValueField = !isInsideValueField;
			}
			if (isInsideValueField) {
				continue;
			}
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
		return numOpeningBrackets == 0;
	}
}
