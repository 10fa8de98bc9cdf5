/*
 * Static helpers that carry out sort control statements on fixed-length byte records. They read
 * and trim SYSIN, evaluate INCLUDE/OMIT conditions, and rebuild records for INREC/OUTREC, OVERLAY,
 * FINDREP and IFTHEN. They also build OUTFIL headers and trailers and sum runs of records with
 * equal keys. Input files pass through stages (SKIPREC, INCLUDE/OMIT, STOPAFT, NRECS, INREC); each
 * stage writes a temporary copy and returns the new file list for the next stage. Records are
 * built on a growing List<Byte> through addToNewRecord and turned back into arrays with
 * toPrimitiveByteArray. Static state is shared between calls: the SEQNUM counter (reset by
 * initSeqNum), the WHEN=GROUP header, id and sequence maps (reset by initGroupData), and the
 * transformInput flag set by getInDCB.
 */
package com.welbenex.pgm.sort;

import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.conditions.IncludeCondition;
import com.welbenex.pgm.sort.enums.ComparissonOperator;
import com.welbenex.pgm.sort.enums.ConditionOperators;
import com.welbenex.pgm.sort.enums.ExpressionFormat;
import com.welbenex.pgm.sort.expressions.ComplexExpression;
import com.welbenex.pgm.sort.expressions.SortExpression;
import com.welbenex.pgm.sort.fields.SortField;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.io.UnsupportedEncodingException;
import javax.xml.bind.DatatypeConverter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.Memory;
import java.util.Stack;
import com.welbenex.pgm.exception.SumOverflowException;
import com.welbenex.pgm.sort.expressions.SumExpression;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import com.welbenex.jcl.DCB;
import com.welbenex.pgm.COBOLFile;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.sort.enums.DSNLabelPrefix;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeMap;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.function.Predicate;

public class SortUtils {

    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    /**
     * Compared with == in the collation-key and comparator selection code, so a charset argument
     * only counts as this one when it is the same object.
     */
    private static final Charset CP_1047 = Charset.forName("Cp1047");

    /**
     * String forms of the item shapes that the record builders recognise: 5:C'AB' matches
     * CHARACTER_PATTERN, 3X'00' matches HEXADECIMAL_PATTERN and 10:DATE1+3 matches DATE_PATTERN.
     * The builders below test the same expressions with String.matches, which must match the whole
     * item, not just a prefix.
     */
    private static final String CHARACTER_PATTERN = "(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)";
    private static final String COL_POS_PATTERN = "\\d+:\\d+";
    private static final String REPEAT_POS_PATTERN = "\\d+:\\d+'.*'";
    private static final String COL_CHAR_PATTERN = "\\d+:C'.*'";
    private static final String HEXADECIMAL_PATTERN = "^(\\d+:)?\\d*X'(.)*";
    /**
     * An optional minus sign followed by digits only: -12 matches, while 1.5 and +3 do not.
     * getResultFromComparison uses this test to route a literal to the numeric comparisons.
     */
    private static final String NUMBER_PATTERN = "^-?\\d+$";
    /**
     * Accepts an optional p: position and an optional &, then DATE alone, DATEn with an optional
     * signed day offset (DATE1+3), DATE=... or DATENS=.... A value such as DATE-5 fails here and
     * is handled by DATE_ARITHMETIC_PATTERN instead.
     */
    private static final String DATE_PATTERN = "^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?";
    private static final String TIME_PATTERN = "^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?";
    private static final String IFTHEN_PATTERN = "(IFTHEN=\\()?WHEN=\\(?(.)*";
    /**
     * Covers COUNT, p:COUNT, COUNT+n, and forms that carry LENGTH= or EDIT=, e.g.
     * 1:COUNT=(M11,LENGTH=8).
     */
    private static final String COUNT_PATTERN = "(\\d+:)?COUNT(\\+\\d+)?(=.*(LENGTH=|EDIT=).*)?";
    private static final String TOTAL_PATTERN = "(\\d+:)?(TOTAL|TOT)+=.*";
    private static final String SEQNUM_PATTERN = "\\d+:SEQNUM";
    private static final String HITNEXT_PATTERN = "HIT=NEXT";
    private static final String GROUP_ID_PATTERN = "\\d+:ID=.*";
    private static final String NEWLINE_PATTERN = "(/)+";
    private static final String NEWLINEWITHCOUNT_PATTERN = "\\d+(/)";
    private static final String PAGE_PATTERN = "(\\d+:)?&PAGE";
    private static final String QUOTE_PATTERN = "^'(.*?)'";
    private static final String SYSTEM_SYMBOL_PATTERN = "^S'(.*?)'";
    private static final String SPACE_PATTERN = "^(\\d+)?X";
    /**
     * Matches generation names made of G, four digits, V and two digits, such as G0003V00.
     * getDSNFileName then prefixes the parent folder name to these names.
     */
    private static final Pattern GENERATION_PATTERN = Pattern.compile("^G([0-9]{4})V([0-9]{2})$");
    /**
     * Captures everything after the INPFIL keyword; checkIfSYSIPTasINPUT compares the trimmed
     * capture with SYSIPT.
     */
    private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
    /**
     * Group 1 is the date token, group 4 a run of minus signs and group 5 a day count, so DATE-5
     * yields DATE, - and 5.
     */
    private static final Pattern DATE_ARITHMETIC_PATTERN = Pattern.compile("^((\\d+:)?&?DATE(\\d+|=\\(.*\\)|NS=.*)?)(-+)?(\\d+)?");
    /**
     * Same grouping as formatNumber uses, so 1234567 prints as 1,234,567.
     */
    private static final String NUMBER_WITH_COMMAS = "###,###,###,###";

    /**
     * Statement-start regexes, each requiring leading blanks. isCommonConditionFound uses them to
     * tell whether a continued line belongs to one of these statements. ALLOWED_OPERATIONS extends
     * them for areAllOperationsAllowed.
     */
    public static final List<String> OPERATIONS = List.of(new String[] {
            "^\\s+SORT\\s+.+",
            "^\\s+INCLUDE(=)?\\s*.*",
            "^\\s+OMIT\\s+.+",
            "^\\s+OUTREC(\\s|=)+.+",
            "^\\s+INREC\\s+.+",
            "^\\s+SUM\\s+.+",
            "^\\s+ALTSEQ\\s+CODE\\=.+",
            "^\\s+OUTFIL\\s+.+",
            "^\\s+JOINKEYS\\s+FILE\\=.+",
            "^\\s+JOINKEYS\\s+F1\\=.+",
            "^\\s+JOINKEYS\\s+F2\\=.+",
            "^\\s+JOIN\\s+UNPAIRED(,F1|,F2|,F1,F2|,F[12],ONLY)?",
            "^\\s+REFORMAT\\s+FIELDS\\=.+",
            "^\\s+RECORD .+"
    });

    /**
     * Upper bound checked by areCollationKeysUsed. It stays 0 until a caller sets it, and at 0 no
     * non-negative memory need passes the check.
     */
    public static long MAX_MEMORY_SIZE = 0;
    /**
     * Set to true by getInDCB when the input's LRECL and record format come from a partitioned
     * dataset's parent, or when an inline SORTIN gets the 80-byte fixed default. Nothing in this
     * class resets it.
     */
    public static boolean transformInput = false;

    static int MAX_POWER_OF_TWO;

    static {
    	// determine max power of two that can be contained in an int
        int p = (int)(Math.log(Integer.MAX_VALUE) / Math.log(2));	
        // log2 of Integer.MAX_VALUE is just under 31, so p truncates to 30 and the field becomes
        // 2^30 = 1073741824. getExactCapacity treats sizes at or above it as too large to scale by
        // the load factor.
        MAX_POWER_OF_TWO = (int) Math.pow(2, p);
    }

    /**
     * Record count above which areCollationKeysUsed refuses collation keys, even when the memory
     * check passes.
     */
    static int MAX_NUM_COLLATION_KEY_RECORDS = 45000000;
    /**
     * Next SEQNUM value, shared by every record built in the process. addSeqNum post-increments
     * it, and initSeqNum sets it back to 1, which getInputFilesAfterInrec does before each input
     * file.
     */
    static Long seqNum = 1L;

    /**
     * Symbol names that validateSymbol rejects when equal to one of them. The comparison is
     * case-sensitive, so lower-case date passes while DATE fails.
     */
    private static final String[] SYMNAMES_RESERVED_KEYWORDS = new String[] {"A", "AC", "ADD", "ADDDAYS", "ADDMONS",
            "ADDYEARS", "ALL", "AND", "AQ", "ASF", "ASL", "AST", "AUF", "BI", "CH", "CLO", "COPY", "COUNT", "COUNT15",
            "CSF", "CSL", "CST", "CTO", "D", "DATE", "DATEDIFF", "DATE4", "DATE5", "DC1", "DC2", "DC3", "DC4", "DE1",
            "DE2", "DE3", "DE4", "DIV", "DT1", "DT2", "DT3", "D1", "D2", "E", "F", "FI", "FL", "FS", "HEX", "LASTDAYM",
            "LASTDAYQ", "LASTDAYW", "LASTDAYY", "LC", "LN", "LS", "MAX", "MC", "MIN", "MN", "MOD", "MUL",
            "NEXTDSUN", "NEXTDMON", "NEXTDTUE", "NEXTDWED", "NEXTDTHU", "NEXTDFRI", "NEXTDSAT", "NONE", "NUM", "OL",
            "OR", "OT", "PAGE", "PAGEHEAD", "PD", "PDC", "PDF", "PD0", "PREVDSUN", "PREVDMON", "PREVDTUE",
            "PREVDWED", "PREVDTHU", "PREVDFRI", "PREVDSAT", "SEQNUM", "SFF", "SS", "SUB", "SUBCOUNT", "SUBCOUNT15",
            "SUBDAYS", "SUBMONS", "SUBYEARS", "TC1", "TC2", "TC3", "TC4", "TE1", "TE2", "TE3", "TE4", "TIME",
            "TIME1", "TIME1P", "TIME2", "TIME2P", "TIME3", "TIME3P", "TM1", "TM2", "TM3", "TM4", "TS", "UC", "UFF",
            "UN", "UTF8", "UTF16", "UTF32", "VALCNT", "VLEN", "X", "Z", "ZD", "ZDC", "ZDF"};
    /**
     * Whole-name regexes: M5 and M12 are rejected, while M123 is not.
     */
    private static final String[] SYMNAMES_RESERVED_PATTERNS = new String[] {"M\\d", "M\\d\\d"};
    /**
     * Prefixes: any name starting with one of these fails, so DATE1X and Y4ABC are both rejected.
     */
    private static final String[] SYMNAMES_RESERVED_LEADING_KEYWORDS = new String[] {"DATE1", "DATE2", "DATE3", "Y2", "Y4"};

    /**
     * A single-quoted literal without embedded quotes. preparePostgresSqlStatement lifts each one
     * out before rewriting and puts it back afterwards.
     */
    private static Pattern pLITERAL = Pattern.compile("'([^']*)'");
    /**
     * A blank or comma, then TABLE, a parenthesised body and AS. The SQL rewrite hoists that body
     * into a WITH clause.
     */
    private static Pattern cte = Pattern.compile("(?i)([\\s,])TABLE\\s*(\\(.*\\))\\s+AS\\s+");
    /**
     * CURRENT DATE between delimiters; groups 1 and 3 keep the delimiters when the middle is
     * replaced.
     */
    private static Pattern pCurrDate = Pattern.compile("(?i)([\\( ,])(CURRENT\\s+DATE)([ ,\\)])");
    private static Pattern pquote = Pattern.compile("'");
    /**
     * INTEGER( after a delimiter; the rewrite turns the call into a CAST.
     */
    private static Pattern pINTEGER = Pattern.compile("(?i)([\\( ,])(INTEGER)\\s*\\(");
    /**
     * FINAL TABLE followed by an opening parenthesis; the rewrite wraps what follows in a WITH
     * ALLROWS expression.
     */
    private static Pattern pFINALTABLE = Pattern.compile("(?i)\\s+(FINAL\\s+TABLE)\\s*\\(");
    /**
     * Splits a query into its select, from, inner join and where parts. A query without a where
     * part after its joins does not match, and processInnerJoinOrdering then returns null.
     */
    private static final Pattern pSELECT_INNER_JOIN_PATTERN = Pattern.compile("(?i)(select.*?)(from.*?)(inner join.*?)(where.*?)$");
    /**
     * One inner join clause, taken lazily up to the next inner join or the end of the text.
     */
    private static final Pattern pINNER_JOIN_PATTERN = Pattern.compile("(?i)(inner join.*?)(?=inner join|$)");
    /**
     * Within one clause: the join text, the ON condition and an optional AND condition.
     */
    private static final Pattern pINNER_ON_AND_PATTERN = Pattern.compile("(?i)(inner join.*?)( on\\s+.*?)( and\\s+.*?)?$");
    /**
     * Used by PARSE positioning: BLANKS finds a run of whitespace, NONBLANK the first character
     * other than a space, and NUM the first digit.
     */
    private static final Pattern BLANKS = Pattern.compile("\\s+");
    private static final Pattern NONBLANK = Pattern.compile("[^ ]");
    private static final Pattern NUM = Pattern.compile("\\d");

    /**
     * For each WHEN=GROUP index, the record that began the current group, or null once an END
     * condition has closed it. pushValues copies PUSH fields from this header.
     */
    private static Map<Integer, byte[]> groupHeader = new HashMap<>();
    /**
     * For each group index, the number of groups begun so far; the ID= push item writes it.
     */
    private static Map<Integer, Long> groupIdNum = new HashMap<>();
    /**
     * Position of the record within the current group, used for SEQ= pushes. It is reset to 0 when
     * a group begins or ends and is shared by all group indexes.
     */
    private static Long groupSeqNum = 0L;

    /**
     * Regexes that areAllOperationsAllowed accepts for a checked line: OPERATIONS plus the extra
     * forms added in the static block below.
     */
    public static List<String> ALLOWED_OPERATIONS = new ArrayList<>();

    static {
        // OPERATIONS comes first, followed by the OPTION, MERGE and INPFIL forms that the checker
        // also lets through.
        ALLOWED_OPERATIONS.addAll(OPERATIONS);
        ALLOWED_OPERATIONS.add("^\\s+OPTION (PRINT|STOPAFT|SKIPREC)=.*");
        ALLOWED_OPERATIONS.add("^\\s+MERGE FIELDS=COPY\\s*(,FILES=\\d+)?");
        ALLOWED_OPERATIONS.add("^\\s+INPFIL SYSIPT\\s*");
        // MERGE FIELDS= and OPTION COPY/EQUALS are read by the statement parser as well
        ALLOWED_OPERATIONS.add("^\\s+MERGE\\s+FIELDS=\\(.+");
        ALLOWED_OPERATIONS.add("^\\s+OPTION\\s+(COPY|EQUALS)\\b.*");
    }

    /**
     * Path values that stand for a discarded dataset. The DD lookup methods skip them, comparing
     * the same literals without regard to case.
     */
    public static final String NUL_FILE = "NUL";
    public static final String DEV_NUL_FILE = "/dev/null";

    /**
     * Restarts SEQNUM numbering at 1 for the next record built.
     */
    public static void initSeqNum() {
        seqNum = 1L;
    }

    /**
     * Compiles each given regex, in order, into a list.
     */
    private static List<Pattern> getPatterns(String ... patterns) {
        return Arrays.asList(patterns).stream()
                .map(pattern -> Pattern.compile(pattern))
                .collect(Collectors.toList());
    }

    /**
     * One SortField per expression, in the same order, so index i of the result matches index i of
     * the input.
     */
    public static List<SortField> getSortFields(List<SortExpression> sortExpressions) {
        return sortExpressions.
                stream().
                map(expr -> new SortField(expr)).collect(Collectors.toList());
    }
    
    /**
     * True when any one of the IFTRAIL condition lists matches the record as an INCLUDE. A null or
     * empty map gives false here, the opposite of isConditionApplied's default for empty input.
     */
    public static boolean isIfTrailConditionApplied(byte[] record, Map<String, List<IncludeCondition>> ifTrailConditions, Charset charset) {    
    	if (ifTrailConditions == null || ifTrailConditions.isEmpty()) {
    		return false;
    	}
    	
    	// Keys are visited in the map's own order and the first match wins; the key text itself is
    	// not used here.
    	for (String trlUpd : ifTrailConditions.keySet()) {
    		List<IncludeCondition> includeConditions = ifTrailConditions.get(trlUpd);
    		if (isConditionApplied(record, includeConditions, true, charset)) {
    			return true;
    		}
    	}
    	
    	return false;
    }

    /**
     * Decides whether a record passes INCLUDE (isInclude true) or survives OMIT (false). The
     * conditions are evaluated left to right with short-circuiting and bracket groups, and the
     * result is inverted for OMIT.
     */
    public static boolean isConditionApplied(byte[] record, List<IncludeCondition> includeConditions, boolean isInclude, Charset charset) {
        // An absent or empty list returns true before the isInclude inversion, so both INCLUDE and
        // OMIT keep every record.
        if (includeConditions == null || includeConditions.isEmpty()) {
        	return true;
        }
        
        boolean includeRecord = true;
        
        // Each condition's conditionOP acts as the link to the condition after it: an OR that
        // holds settles the result as true; an AND that fails sets false and skips ahead;
        // otherwise the next condition decides. For A AND B, A true leaves includeRecord at true
        // and B's result becomes the answer, while A false ends the scan with false.
        for (int pos=0; pos < includeConditions.size(); pos++) {
        	IncludeCondition condition = includeConditions.get(pos);
        	boolean currentConditionResult = false;
        	List<IncludeCondition> currentConditions = null;
        	if (condition.hasNoOpeningBrackets()) { // base case
        		currentConditionResult = SortUtils.evaluateCondition(condition, record, charset);
        	} else { // case when condition is within multiple brackets e.g. (((COND1) OR (COND2)))        		
        		// A bracketed group runs from this condition to the first one that has closing
        		// brackets. pos advances over the group so the outer loop resumes after it, and
        		// getPartialCondition evaluates the group alone.
        		currentConditions = new ArrayList<>();
        		while (includeConditions.get(pos).hasNoClosingBrackets()) { // get all inner logic first
        			currentConditions.add(includeConditions.get(pos));
        			pos++;
        		}
        		// The group's last condition carries the operator that links the whole group to
        		// what follows, so it replaces condition for the checks below.
        		condition = includeConditions.get(pos);
        		currentConditions.add(condition); // add the ')' condition
    			currentConditionResult = getPartialCondition(currentConditions, record, charset);
        	}
        	
        	// A null operator marks the end of a chain, and its result becomes the answer.
        	if (condition.expression.conditionOP == null) {
        		includeRecord = currentConditionResult;
        	} else if (condition.expression.conditionOP == ConditionOperators.OR && currentConditionResult) {
            	includeRecord = true;
            } else if (condition.expression.conditionOP == ConditionOperators.AND && !currentConditionResult) {
            	includeRecord = false;
            }
        	
        	// shouldCheckFurtherConditions either stops the scan with -1 or returns the index to
        	// continue from; the loop's pos++ then steps past that index.
        	pos = shouldCheckFurtherConditions(condition, currentConditionResult, currentConditions, includeConditions, pos);
        	if (pos < 0) {
        		break;
        	}
        }
        
        // OMIT reuses the same evaluation and inverts its result.
        if (isInclude) {
            return includeRecord;
        }

        return !includeRecord;
    }
    
    /**
     * Evaluates a bracketed group left to right with the same short-circuit rule: an OR that holds
     * returns true and an AND that fails returns false. If neither fires, the last condition's
     * result is the group's result. For (A OR B) with A false and B true, A's OR does not fire and
     * B decides, giving true.
     */
    private static boolean getPartialCondition(List<IncludeCondition> currentConditions, byte[] record, Charset charset) {
    	for (int i=0; i < currentConditions.size()-1; i++) {
			IncludeCondition currentCondition = currentConditions.get(i);
			boolean currentConditionResult = SortUtils.evaluateCondition(currentCondition, record, charset);
			
			if (currentCondition.expression.conditionOP == ConditionOperators.OR && currentConditionResult) {
				return true;
			}
			if (currentCondition.expression.conditionOP == ConditionOperators.AND && !currentConditionResult) {
				return false;
			}
    	}
    	
    	return SortUtils.evaluateCondition(currentConditions.get(currentConditions.size()-1), record, charset);
    }
    
    /**
     * Returns pos to continue normally or -1 to stop. When a failed AND belongs to a bracketed
     * group, it returns the index of the first later condition whose closing-bracket count equals
     * the group's opening count and whose operator is OR, so evaluation resumes at the next OR
     * alternative. With no such condition it stops.
     */
    private static int shouldCheckFurtherConditions(IncludeCondition condition, boolean currentConditionResult, List<IncludeCondition> currentConditions, List<IncludeCondition> includeConditions, int pos) {
    	if (condition.expression.conditionOP == null) {
        	return pos;
        }
        if (condition.expression.conditionOP == ConditionOperators.OR && currentConditionResult) {
        	return -1; // if it's an OR, no other condition checks are needed
        }
        if (condition.expression.conditionOP == ConditionOperators.AND && !currentConditionResult) {
        	// if it's an AND, we should move our iterator to the next OR condition
        	if (currentConditions != null && currentConditions.get(0).expression.numOpeningBrackets > 0) {
        		// move iterator to the next condition with same bracket number that is preceded with an OR
        		for (int i=pos; i < includeConditions.size(); i++) {
        			if (currentConditions.get(0).expression.numOpeningBrackets == (includeConditions.get(i).expression.numClosingBrackets) && includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
        				return i;
        			}
        		}
        	}
        	return -1;
        }
        
        return pos;
    }

    /**
     * Reads every line of standard input until end of stream. Lines starting with * are dropped
     * only until an END line has been seen, so lines after END keep them. A line counts as END
     * when its trimmed text is exactly END or contains END followed by a blank, as in END
     * *comment.
     */
    public static List<String> getFullSystemIn() throws IOException {
        List<String> result = new ArrayList<String>();

        boolean endStatementFound = false;
        // Closing this reader also closes System.in, so later reads of standard input in the same
        // process find it closed.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in));) {
            String line = null;
            while ((line = br.readLine()) != null) {
                if (line.startsWith("*") && !endStatementFound) {
                    continue;
                }
                String trimmedLine = line.trim();
                // END may be followed by a comment
                // For example: END *end of sysin
                if (trimmedLine.equals("END") || trimmedLine.contains("END ")) {
                    endStatementFound = true;
                }

                result.add(line);
            }
        }

        return result;
    }

    /**
     * Turns raw input lines into statement text. Each line is cut to its first 72 characters, and
     * a one-character label followed by blanks is removed. Collection stops after the line whose
     * trimmed text is END in any case; that line is kept.
     */
    public static List<String> getSysinData(List<String> fullSystemIn) {
        List<String> result = new ArrayList<String>();

        Pattern labelPattern = Pattern.compile("^[^\\s]\\s+.*");

        // Only columns 1 to 72 hold statement data.
        for (String line : fullSystemIn) {
            // A line of at least 73 characters keeps indexes 0 to 71, so columns 73 and later are
            // dropped.
            if (line.length() >= 73) {
                line = line.substring(0, 72);
            }

            // A record that starts with a one-character label followed by blanks
            // has the label removed up to the first blank.
            Matcher matcher = labelPattern.matcher(line);
            // Example: "X  SORT FIELDS=(1,5,CH,A)" becomes "  SORT FIELDS=..." starting at the
            // first blank. The blanks are kept, so the statement still starts indented as the
            // OPERATIONS regexes require.
            if (matcher.matches()) {
                line = line.substring(line.indexOf(" "));
            }

            result.add(line);

            if ("END".equalsIgnoreCase(line.trim())) {
                break;
            }
        }

        return result;
    }
    
    /**
     * Evaluates one condition. BZ tests bits directly; every other operator maps the sign of
     * getResultFromComparison, and any operator not listed in the switch is treated as
     * less-or-equal.
     */
    private static boolean evaluateCondition(IncludeCondition includeCondition, byte[] record, Charset charset) {
    	String comparisonValue = includeCondition.expression.comparisonValue;
    	// The comparison value is a bit-mask string, and the record passes only if every bit set
    	// to 1 in the mask is 0 in the field. Field byte 0x05 gives 00000101: mask 00000010
    	// passes, while mask 00000100 fails because index 5 of the field's bit string is 1.
    	if(includeCondition.expression.comparrisonOP == ComparissonOperator.BZ) {
			boolean comparisonResult = true;
			// start is 1-based and fieldOffset is the length, so start 3 with length 2 copies
			// bytes at indexes 2 and 3.
			byte[] comparisonRecord = Arrays.copyOfRange(record, includeCondition.expression.start - 1, includeCondition.expression.start + includeCondition.expression.fieldOffset - 1);
			String bitVal = getBitString(comparisonRecord);
			for (int i = 0; i < comparisonValue.length(); i++) {
				if (comparisonValue.charAt(i) == '1') {
					comparisonResult &= bitVal.charAt(i) != '1';
				}
			}
			return comparisonResult;
		}
		int result;
		result = SortUtils.getResultFromComparison(record, comparisonValue, includeCondition, charset);
		switch(includeCondition.expression.comparrisonOP) {
			case EQ :
				return result == 0;
			case NE : 
				return result != 0;
			case GT :
				return result > 0;
			case LT :
				return result < 0;
			case GE : 
				return result >= 0;
			default : 
				return result <= 0;
		}
    }
	
    /**
     * Gives eight characters per byte, most significant bit first. b & 0xFF | 0x100 sets a guard
     * bit above the eight so toBinaryString keeps leading zeros, and substring(1) drops the guard:
     * 0x05 gives 100000101 and then 00000101. Null gives an empty string.
     */
    private static String getBitString(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes)
                ret.append(Integer.toBinaryString(b & 0xFF | 0x100).substring(1));
        }
        return ret.toString();
    }
    
    /**
     * Returns a negative, zero or positive number as the record field compares below, equal to or
     * above the right-hand side. When no literal is given, the right-hand side is a second record
     * field located by comparisonStart and comparisonOffset and decoded with the charset. CH
     * fields compare as text after date substitution, numeric formats use their own comparators,
     * and an unhandled format throws IllegalArgumentException.
     */
    public static int getResultFromComparison(byte[] record, String comparisonValue, IncludeCondition includeCondition, Charset charset) {
        ComplexExpression expression = includeCondition.expression;
        byte[] leftHandSideValue = Arrays.copyOfRange(record, expression.start - 1, expression.start + expression.fieldOffset - 1);
        if (comparisonValue == null) {
        	byte[] rightHandSideValue = Arrays.copyOfRange(record, expression.comparisonStart - 1, expression.comparisonStart + expression.comparisonOffset - 1);
        	comparisonValue = new String(rightHandSideValue, charset);
        }

        if (expression.format == ExpressionFormat.CH) {
            String lhs = new String(leftHandSideValue, charset);
            // Passes the literal through the record charset and back, so characters the charset
            // cannot encode become the decoded replacement, just as in the field text.
            String rhs = new String(comparisonValue.getBytes(charset), charset);

            if (!comparisonValue.isBlank()) {
            	Matcher matcher = DATE_ARITHMETIC_PATTERN.matcher(comparisonValue);

            	// A DATE form in a CH literal is replaced by today's date in that layout, so DATE1
            	// gives yyyyMMdd and DATE1+3 the date three days ahead. This lets records be
            	// selected against the current date.
            	if (comparisonValue.matches(DATE_PATTERN)) {
            		rhs = new String(getFormattedDateTime(LocalDateTime.now(), comparisonValue).getBytes(charset), charset);
            	} else if (matcher.matches() && matcher.groupCount() > 4) { // add/subtract days
            		String dateFormat = matcher.group(1);
            		String operation = matcher.group(4);
            		String value = matcher.group(5);

            		if(dateFormat != null && operation != null && value != null) {
            			LocalDateTime date = LocalDateTime.now();
            			Integer intValue = Integer.valueOf(value);
            			if("-".equals(operation)) {
            				date = date.minusDays(intValue);
            			} else if ("+".equals(operation)) {
            				date = date.plusDays(intValue);
            			}
            			rhs = new String(getFormattedDateTime(date, dateFormat));
            		}
            	}
            }
            
            // A left-hand field that holds the right-hand text followed only by blanks reports
            // equality (0) before any ordering compare is made.
            if (lhs.startsWith(rhs) && lhs.substring(rhs.length()).isBlank()) {
                return 0;
            }

            // With HSORT.keepHexValues() set and a literal whose type is not C, the literal text
            // is read as hex digits and compared as raw bytes: 00FF compares against the bytes 00
            // FF.
            if (HSORT.keepHexValues() && !includeCondition.expression.comparisonValueType.equals("C")) {
                return FieldComparator.BI.compareFields(leftHandSideValue, HexFormat.of().parseHex(rhs), charset, null, expression.format);
            }

            // Otherwise the text is compared through the COLLATING comparator, using the charset's
            // bytes on both sides.
            return FieldComparator.COLLATING.compareFields(leftHandSideValue, rhs.getBytes(charset), charset, null, expression.format);
        } 
        // Numeric literals go to the comparator for the field's format. ZD and PD fields are
        // validated first, and malformed data throws instead of comparing.
        if (comparisonValue.matches(NUMBER_PATTERN)) {
            if (expression.format == ExpressionFormat.BI) {
                return FieldComparator.BI.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.ZD) {
                if (!SortUtils.isValidZonedDecimal(leftHandSideValue)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                return FieldComparator.ZD.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.PD) {
                if (!SortUtils.isValidPackedDecimal(leftHandSideValue)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }

                // The packed value may come back with a scale. Multiplying by 10^scale turns its
                // digits into a whole number, so a value read as 1.23 becomes 123.00 and compares
                // equal to the literal 123.
                BigDecimal rightHandSide = new BigDecimal(comparisonValue);
                BigDecimal leftHandSide = FieldComparator.toBigDecimal(new PackedDecimalI(), leftHandSideValue);
                int scale = leftHandSide.scale();
                BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, scale));
                leftHandSide = leftHandSide.multiply(multiply);
                return leftHandSide.compareTo(rightHandSide);
            }
            if (expression.format == ExpressionFormat.SFF) {
                return FieldComparator.SFF.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.UFF) {
                return FieldComparator.UFF.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
        } else {
            // Non-numeric literals are handled only for BI, SFF and UFF; ZD and PD fall through to
            // the exception below.
            if (expression.format == ExpressionFormat.BI) {
                return FieldComparator.BI.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.SFF) {
                return FieldComparator.SFF.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.UFF) {
                return FieldComparator.UFF.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
        }

        throw new IllegalArgumentException("Condition format " + expression.format + " is invalid!");
    }

    // ---- members moved from SortUtils.2.java ----

    public static byte[] findRepRecord(byte[] oldRecord, List<String> findRepFields, int[] newLength, Charset charset) {
        // Applies FINDREP to one record. Parameters come as IN=/OUT= pairs, INOUT= lists of
        // find/replace pairs, STARTPOS= and ENDPOS=; an unknown item prints a message and exits
        // with code 16. Each find text is replaced inside the STARTPOS..ENDPOS window, and the
        // result is copied into a new array of newLength[0] bytes, blank-padded or cut, so the
        // caller must set newLength[0] first. Null or empty parameters return the record
        // untouched.
        if (findRepFields == null || findRepFields.isEmpty())
            return oldRecord;
        Map<String, String> findRepMap = new HashMap<>();
        int startPos = 0;
        int endPos = 0;
        //parse params
        for (int i = 0; i < findRepFields.size(); i++) {
            String field = findRepFields.get(i).trim();
            String type = field.split("=")[0];
            String value = field.split("=")[1];
            if (type.equals("IN")) {
                //find all fields
                if (value.startsWith("("))
                    value = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                // IN= must be followed directly by OUT=, and every find in the IN list maps to the
                // same OUT text. IN=(C'A',C'B'),OUT=C'X' replaces both A and B with X.
                i++;
                String outField = findRepFields.get(i).trim();
                if (outField.startsWith("OUT=")) {
                    String outfieldVal = outField.split("=")[1];
                    if (outfieldVal.startsWith("(")) {
                        outfieldVal = outfieldVal.substring(outfieldVal.indexOf('(') + 1, outfieldVal.lastIndexOf(')'));
                    }
                    //for field in fields put to map as key value
                    for (String inField : value.split(",(?=(?:[^']*'[^']*')*[^']*$)"))
                        findRepMap.put(inField, outfieldVal);
                } else {
                    SortMessagingService.printToSystemErr("Unknown FINDREP parameter: " + outField);
                    System.exit(16);
                }
            } else if (type.equals("INOUT")) {
                //fields are declared in same parameter
                value = value.substring(value.indexOf('(') + 1, value.lastIndexOf(')'));
                // The regex splits only at commas followed by an even number of quotes, that is,
                // outside quoted text: C'A,B',C'X' splits into C'A,B' and C'X'.
                String[] inOutFields = value.split(",(?=(?:[^']*'[^']*')*[^']*$)");
                try {
                    // Pairs are taken two at a time. An odd count runs past the end of the array
                    // and is reported as too few fields.
                    for (int j = 0; j < inOutFields.length; j++)
                        findRepMap.put(inOutFields[j], inOutFields[++j]);
                } catch (ArrayIndexOutOfBoundsException exception) {
                    SortMessagingService.printToSystemErr("Insufficient number of fields for INOUT: " + Arrays.toString(inOutFields));
                    System.exit(16);
                }
            } else if (type.equals("STARTPOS")) {
                // STARTPOS is 1-based and is made 0-based, while ENDPOS is kept as given, so it
                // acts as an exclusive 0-based end. STARTPOS=3,ENDPOS=5 covers positions 3 to 5.
                startPos = Integer.parseInt(value) - 1;
            } else if (type.equals("ENDPOS")) {
                endPos = Integer.parseInt(value);
            } else {
                SortMessagingService.printToSystemErr("Unknown FINDREP type: " + type);
                System.exit(16);
            }
        }
        String record = new String(oldRecord, charset);
        // An ENDPOS of 0, or none at all, means up to the record's end.
        if (endPos == 0)
            endPos = record.length();
        // Replacements are applied key after key to the already changed text, in HashMap order, so
        // a later pair can match text that an earlier pair produced.
        for (String key : findRepMap.keySet()) {
            String value = findRepMap.get(key);
            String find = getFindRepStr(key, charset);
            String replace = getFindRepStr(value, charset);
            if (find != null && replace != null) {
                String subRecord = record.substring(startPos, Math.min(endPos ,record.length()));
                String subRecordReplaced = subRecord.replace(find, replace);
                // Only the STARTPOS..ENDPOS slice is replaced; the text before and after it is kept.
                record = record.substring(0, startPos) + subRecordReplaced + record.substring(Math.min(endPos ,record.length()));
            }
        }
        // The output length comes from newLength[0], not from the edited text: a longer text is
        // cut and a shorter one leaves trailing blanks.
        byte[] newRecord = new byte[newLength[0]];
        Arrays.fill(newRecord, (byte)' ');
        System.arraycopy(record.getBytes(charset), 0, newRecord,  0, Math.min(newLength[0] ,record.length()));
        newLength[0] = newRecord.length;
        return newRecord;
    }

    /**
     * Turns a FINDREP operand into text. C'..' with an optional repeat count gives the quoted text
     * repeated, so 3C'AB' gives ABABAB. X'..' gives the hex bytes decoded with a fixed charset
     * named in the call. Anything else prints an error and exits with code 16.
     */
    public static String getFindRepStr(String str, Charset charset) {
        if (str.matches("^\\d*[C'](.)*[']")) {
            int repeat = 1;
            // A repeat count exists only when C' is not at the start of the operand.
            if (str.indexOf("C'") > 0)
                repeat = Integer.parseInt(str.split("C'")[0]);
            String val = str.split("C'")[1];
            val = val.substring(0, val.lastIndexOf("'"));
            return val.repeat(repeat);
        } else if (str.matches("^(\\d+:)?\\d*X'(.)*")) {
            String val = str.split("X'")[1];
            val = val.substring(0, val.lastIndexOf("'"));
            try {
                return new String(DatatypeConverter.parseHexBinary(val), "IBM-273");
            } catch (UnsupportedEncodingException e) {
                logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                return str;
            }
        }
        SortMessagingService.printToSystemErr("Unknown FINDREP field: " + str);
        System.exit(16);
        return null;
    }

    /**
     * Modifies oldRecord in place, or a longer copy when an item reaches past its end, and
     * returns it; positions are 1-based.
     */
    public static byte[] overLayRecord(byte[] oldRecord, List<String> overLayFields, Charset charset) {
        // Items are read left to right with a write cursor. 'start,length' copies that input slice
        // to the cursor; 'p:start,length' first moves the cursor to p and may take TRAN=UTOL or
        // TRAN=LTOU; 'p:C'text'' writes a constant at p; a bare C'text' writes at the cursor.
        // After each item the cursor moves past what was written. Null items return the record
        // unchanged, and an unknown item exits with code 16.
        if (overLayFields == null)
            return oldRecord;
        int writePos = 0;

        for (int i = 0; i < overLayFields.size(); i++) {
            String field = overLayFields.get(i).trim();
            if (field.matches("\\d+")) {
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(overLayFields.get(i));
                // Slices are read from the record as it stands after the earlier items, so an item
                // can pick up bytes an earlier item wrote. With 10:1,3 followed by 20:10,3, bytes
                // 1-3 go to 10-12 and those same bytes then go to 20-22.
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition  + length - 1);
                oldRecord = overWriteRecord(writePos, oldRecord, byteField);
                //adjust the write position
                writePos += byteField.length;
            } else if (field.matches("\\d+:\\d+")) {
                // p is 1-based, so 10:1,3 writes starting at index 9.
                writePos = Integer.parseInt(field.split(":")[0]) - 1;
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(overLayFields.get(i));
                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);
                //check if next position contains tran
                if (i + 1 < overLayFields.size() && overLayFields.get(i + 1).startsWith("TRAN=")) {
                    i++;
                    String tran = overLayFields.get(i);
                    // UTOL lowers the case and LTOU raises it, both applied to the text decoded
                    // with the charset and then re-encoded.
                    if (tran.endsWith("UTOL"))
                        byteField = (new String(byteField, charset)).toLowerCase().getBytes(charset);
                    else if (tran.endsWith("LTOU"))
                        byteField = (new String(byteField, charset)).toUpperCase().getBytes(charset);
                }
                oldRecord = overWriteRecord(writePos, oldRecord, byteField);
                //adjust the write position
                writePos += byteField.length;
            } else if (field.matches("\\d+:C'.*'")) {
                writePos = Integer.parseInt(field.split(":")[0]) - 1;
                // Takes the text between the first and second quote of the item as the constant.
                String charseq = field.split(":")[1].split("'")[1];
                byte[] byteField = charseq.getBytes(charset);
                oldRecord = overWriteRecord(writePos, oldRecord, byteField);
                //adjust position
                writePos += byteField.length;
            } else if (field.matches("^C'.*'")) {
                // substring(2, length - 1) strips the leading C' and the closing quote.
                String  charseq = field.substring(2, field.length() - 1);
                byte[] byteField = charseq.getBytes(charset);
                oldRecord = overWriteRecord(writePos, oldRecord, byteField);
                writePos += byteField.length;
            } else {
                SortMessagingService.printToSystemErr("Unknown OVERLAY field :" + field);
                System.exit(16);
            }
        }

        return oldRecord;
    }

    /**
     * Clears the WHEN=GROUP state before a new pass. With addGroupId, group index 0 starts with id
     * 1, so the first BEGIN match raises it to 2.
     */
    public static void  initGroupData(boolean addGroupId) {
        groupHeader = new HashMap<>();
        groupIdNum = new HashMap<>();
        if (addGroupId)
            groupIdNum.put(0, 1L);
        groupSeqNum = 0L;
    }
    // ---- members moved from SortUtils.3.java ----

    /**
     * Applies the specified INREC/OUTREC field specifications to the oldRecord. Result will be a newRecord.
     * This function will parse and save any input fields specified in INREC PARSE fields.
     * @param oldRecord The old record
     * @param inRecOutRecFields The INREC/OUTREC fields to be applied
     * @param InrecparseFields The INREC PARSE fields if any.
     * @param newLength The new length of the record if expanded/narrowed
     * @param charset The character set of the old record
     * @return The new record with all operations applied.
     */
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields, List<String> InrecparseFields, int[] newLength, Charset charset) {

        // Works in two passes. When an item refers to a parsed field (%n or p:%n), the PARSE
        // definitions are first applied to the whole input record to fill parsedFields. Then every
        // item is applied in order, appending bytes to newRecord and adding to newLength[0].
        // IFTHEN items rebuild the whole record and feed it back as oldRecord for the items that
        // follow. Null items return the input array itself.
        if (inRecOutRecFields == null) {
            return oldRecord;
        }

        //These are for IFTHEN WHEN optional hit=next parameter
        boolean hitNext = true;

        //Init length to 0. The various functions below will add to this to determine final record size
        newLength[0] = 0;

        // Bytes are collected in a list because items can insert beyond the current end (padding
        // with blanks) and the final size is not known until all items are applied.
        List<Byte> newRecord = new ArrayList<>();

        // if the fields array has a value at a position, that means that the position
        // has been parsed or processed. If the field array has a null value at a position,
        // that input field wasn't encountered during the PARSE routine.
        // e.g. fields[0] = "HELLO3" tells us that field 1 was parsed to contain "HELLO3"
        List<byte[]> parsedFields = new ArrayList<>();

        if (InrecparseFields != null) {
            if (InrecparseFields.size() != 0) {
                for (int i = 0; i < inRecOutRecFields.size(); i++) {

                    // The PARSE pass runs once. It is triggered by the first item that begins with
                    // % or has % at index 3, as in 10:%1, and the break after the pass stops the
                    // scan.
                    if (inRecOutRecFields.get(i).trim().charAt(0) == '%'||(inRecOutRecFields.get(i).trim().length() > 3 && inRecOutRecFields.get(i).trim().charAt(3) == '%')) {
                        //Figure out all the parse positions of the fields so we can interpret the string correctly later

                        //The index of where to begin reading the old record
                        int startRead = 0;

                        // Positions below are character indexes into the decoded text; each parsed
                        // field is cut from this text and re-encoded with the charset.
                        String oldRecStr = new String(oldRecord, charset);

                        //Iterate through the parsed fields in order and figure their positions.
                        //Once a field can't be located, all following fields default to spaces.
                        boolean defToSpaces = false;
                        for (int j = 0; j < InrecparseFields.size(); j++) {
                            // Each definition has the form %n=(attributes), and n becomes pIdx.
                            // When n is not a number, pIdx is -1 and the field only moves the
                            // cursor without being stored, so %=(ENDBEFR=C',') skips the first
                            // comma-delimited field.
                            String[] fldVals = InrecparseFields.get(j).split("=", 2);

                            int pIdx = -1;
                            try{
                                pIdx = Integer.parseInt(fldVals[0].substring(1));
                            }catch (NumberFormatException err){
                                pIdx = -1;
                            }

                            // Drops the outer parentheses. The loop below splits the attributes at
                            // commas outside quotes, so ENDBEFR=C',' stays one attribute.
                            String pAttrs = fldVals[1].substring(1, fldVals[1].length() - 1);
                            boolean inquote = false;
                            int attrBeg = 0;
                            List<String> attrList = new ArrayList<>();

                            for (int k = 0; k < pAttrs.length(); k++) {
                                if (pAttrs.charAt(k) == '\'') {
                                    inquote = !inquote;
                                }

                                if (!inquote && (pAttrs.charAt(k) == ',')) {
                                    attrList.add(pAttrs.substring(attrBeg, k));
                                    attrBeg = k + 1;
                                }
                            }
                            attrList.add(pAttrs.substring(attrBeg));

                            int endRead = -1;
                            int pFieldLen = -1;
                            byte[] pfield = null;

                            //Search for the phrase or next blanks, non-blanks, or numeric value after start pos
                            int startMatch = -1;
                            int startMatchPos = -1;

                            //Search for the phrase or next blanks, non-blanks, or numeric value after last end pos
                            int endMatch = -1;
                            int endMatchPos = -1;
                            int endIncrPos = -1;
                            int rePosIncr = 0;

                            // Once an earlier field could not be located, later fields are not
                            // searched: each gets FIXLEN blanks, or null when it has no FIXLEN.
                            if (defToSpaces) {
                                for (String attr : attrList) {
                                    if (attr.startsWith("FIXLEN=")) {
                                        pFieldLen = Integer.parseInt(attr.substring(7));
                                        pfield = new byte[pFieldLen];
                                        Arrays.fill(pfield, (byte)' ');
                                    }
                                }

                                if (pIdx != -1) {
                                    while (pIdx >= parsedFields.size()) {
                                        parsedFields.add(null);
                                    }
                                    parsedFields.set(pIdx, pfield);
                                }

                            } else {

                                //Parse all of the attributes for a field and save the result as a byte array at the correct index in the fields array
                                for (String attr : attrList) {
                                    if (attr.startsWith("FIXLEN=")) {
                                        pFieldLen = Integer.parseInt(attr.substring(7));
                                        pfield = new byte[pFieldLen];
                                        Arrays.fill(pfield, (byte)' ');
                                    } else if (attr.startsWith("ADDPOS=")) {
                                        // ADDPOS and SUBPOS move the cursor relative to its
                                        // current place, and ABSPOS sets it to an absolute 1-based
                                        // column, before any search runs.
                                        startRead += Integer.parseInt(attr.substring(7));
                                    } else if (attr.startsWith("SUBPOS=")) {
                                        startRead -= Integer.parseInt(attr.substring(7));
                                    } else if (attr.startsWith("ABSPOS=")) {
                                        startRead = Integer.parseInt(attr.substring(7)) - 1; //-1 for 0-index array
                                    } else if (attr.startsWith("STARTAT=") || attr.startsWith("STARTAFT=")) {
                                        if (startMatch != 1) {
                                            startMatch = 0;
                                        }

                                        if (attr.contains("=BLANKS")) {
                                            Matcher matcher = BLANKS.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }

                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                        //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }

                                        } else if (attr.contains("=NONBLANK")) {
                                            Matcher matcher = NONBLANK.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        } else if (attr.contains("=C'")) {
                                            String srch = attr.substring(attr.indexOf('\'') + 1, attr.lastIndexOf('\''));
                                            int idx = oldRecStr.substring(startRead).indexOf(srch);
                                            if (idx != -1) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += idx;
                                                } else {
                                                    startRead += (idx + srch.length());
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        } else if (attr.contains("=NUM")) {
                                            Matcher matcher = NUM.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the STARTAT or STARTAFT
                                                startMatch = 1;
                                                if (attr.contains("STARTAT=")) {
                                                    startRead += matcher.start();
                                                } else {
                                                    startRead += matcher.end();
                                                }
                                                if(startMatchPos != -1 && startMatchPos < startRead){
                                                    //If the start match already found something, take the earlier one.
                                                    startRead = startMatchPos;
                                                    continue;
                                                }
                                                startMatchPos = startRead;
                                            }
                                        }

                                    } else if (attr.startsWith("ENDBEFR=") || attr.startsWith("ENDAT=")) {
                                        if (endMatch != 1) {
                                            endMatch = 0;
                                        }

                                        if (attr.contains("=C'")) {
                                            String srch = attr.substring(attr.indexOf('\'') + 1, attr.lastIndexOf('\''));
                                            int idx = oldRecStr.substring(startRead).indexOf(srch);
                                            if (idx != -1) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    endRead = startRead + idx;
                                                } else {
                                                    endRead = startRead + idx + 1;
                                                }
                                                rePosIncr = idx + srch.length();
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        } else if (attr.contains("=BLANKS")) {
                                            Matcher matcher = BLANKS.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    endRead = startRead + matcher.start();
                                                } else {
                                                    endRead = startRead + matcher.start() + 1;
                                                }
                                                rePosIncr = matcher.end();
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        } else if (attr.contains("=NUM")) {
                                            Matcher matcher = NUM.matcher(oldRecStr.substring(startRead));
                                            if (matcher.find()) {
                                                //We found the match for the ENDBEFR or ENDAT
                                                endMatch = 1;
                                                if (attr.contains("ENDBEFR=")) {
                                                    endRead = startRead + matcher.start();
                                                } else {
                                                    endRead = startRead + matcher.start() + 1;
                                                }
                                                // For NUM the next field starts right after the
                                                // first digit found.
                                                rePosIncr = matcher.start() + 1;
                                                if(endMatchPos != -1 && endMatchPos < endRead){
                                                    //If we already found something that was better use that.
                                                    endRead = endMatchPos;
                                                    rePosIncr = endIncrPos;
                                                    continue;
                                                }
                                                endMatchPos = endRead;
                                                endIncrPos = rePosIncr;
                                            }
                                        }
                                    }
                                }

                                // A start attribute that found nothing leaves this field unset and
                                // makes every following field blank.
                                if (startMatch == 0) { //We didn't find the starting point of the parse field so we have to leave it blank
                                    defToSpaces = true;
                                } else {
                                    // An end attribute that found nothing takes FIXLEN characters
                                    // from the cursor, cut at the record end, and again makes the
                                    // following fields blank.
                                    if (endMatch == 0) { //We didn't find the end point of the parse field so the following fields are left blank
                                        defToSpaces = true;
                                        //Assume the FIXLEN length was set
                                        endRead = startRead + pFieldLen;
                                        if (endRead > oldRecStr.length()) {
                                            endRead = oldRecStr.length();
                                        }
                                        if (pIdx != -1) {
                                            byte[] srcBytes = oldRecStr.substring(startRead, endRead).getBytes(charset);
                                            if (pfield == null) {
                                                pfield = new byte[srcBytes.length];
                                            } else {
                                                System.arraycopy(srcBytes, 0, pfield, 0, pfield.length<srcBytes.length?pfield.length:srcBytes.length);
                                            }
                                        }
                                    } else {
                                        // With no end attribute, the field is FIXLEN characters
                                        // from the cursor, cut at the end of the record. Example:
                                        // continuing in AB,CD with the cursor at 3 and FIXLEN=4
                                        // takes CD, a 2-byte field.
                                        if (endRead == -1) {
                                            endRead = startRead + pFieldLen;
                                        }
                                        if (endRead > oldRecStr.length()) {
                                            endRead = oldRecStr.length();
                                        }

                                        if (pIdx != -1) {
                                            byte[] srcBytes = oldRecStr.substring(startRead, endRead).getBytes(charset);
                                            if (pfield == null || srcBytes.length <pfield.length) {
                                                //If fewer bytes were read than pfield holds, shrink the field to the bytes read
                                                pfield = new byte[srcBytes.length];
                                            }
                                            System.arraycopy(srcBytes, 0, pfield, 0, pfield.length<srcBytes.length?pfield.length:srcBytes.length);
                                        }
                                    }
                                }

                                if (pIdx != -1) {
                                    String thefield = new String(pfield, charset);
                                    System.out.println(thefield);
                                }

                                // The next field's search starts past the delimiter when one was
                                // found, and otherwise at this field's end.
                                if (rePosIncr != 0) {
                                    startRead += rePosIncr;
                                } else {
                                    startRead = endRead;
                                }

                                // parsedFields grows with nulls so that index n holds %n; an index
                                // that was never defined stays null.
                                if (pIdx != -1) {
                                    while (pIdx >= parsedFields.size()) {
                                        parsedFields.add(null);
                                    }
                                    parsedFields.set(pIdx, pfield);
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        //For the IFTHEN OUTREC fields
        int groupIndex = -1;
        // Remembers whether any WHEN clause has matched so far, so that WHEN=NONE applies only
        // when none did. groupIndex restarts at -1 for every record and counts the GROUP clauses
        // met.
        boolean matchedBefore = false;

        for (int i = 0; i < inRecOutRecFields.size(); i++) {
            String field = inRecOutRecFields.get(i).trim();

            // %n appends parsed field n at the current end and adds its length.
            if (InrecparseFields != null && field.matches("%\\d+")) {
                //We are using a parsed input field from the INREC PARSE in OUTREC

                int idx = Integer.parseInt(field.substring(1)); //Remove % sign and get idx

                byte[] byteField = parsedFields.get(idx);
                newLength[0] += byteField.length;

                addToNewRecord(null, newRecord, byteField);
            } else if (InrecparseFields != null && field.matches("^\\d+:%\\d+")) {
                //We are using a parsed input field from the INREC PARSE in OUTREC only with setting the position

                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
                int idx = Integer.parseInt(field.split(":")[1].substring(1)); //Remove % sign and get idx

                byte[] byteField = parsedFields.get(idx);

                try {
                    //Handle JFY= mentions here
                    if (i + 1 < inRecOutRecFields.size() && inRecOutRecFields.get(i + 1).matches("^JFY=\\(.*\\)")) {
                        String params = inRecOutRecFields.get(i + 1);
                        i++; //Advance to skip the parameters here

                        params = params.substring(params.indexOf('(') + 1, params.lastIndexOf(')'));

                        boolean shiftRight = params.split("SHIFT=")[1].split(",")[0].trim().equalsIgnoreCase("RIGHT");
                        int length = params.contains("LENGTH=") ? Integer.valueOf(params.split("LENGTH=")[1].split(",")[0].trim()) : byteField.length;
                        String lead = params.contains("LEAD=") ? params.split("LEAD=")[1].split(",")[0].trim() : " ".repeat(length);

                        if (lead.startsWith("C\'")) {
                            lead = lead.substring(lead.indexOf("\'") + 1, lead.lastIndexOf("\'"));
                        } else if (lead.startsWith("X\'")) {
                            lead = new String(DatatypeConverter.parseHexBinary(lead.substring(lead.indexOf("\'") + 1, lead.lastIndexOf("\'"))), "IBM-273");
                        }

                        byte[] leadBytes = lead.getBytes(charset);

                        byte[] newField = new byte[length];
                        Arrays.fill(newField, (byte) 32);

                        // LEAD fills the start of the field before the data is copied. With
                        // SHIFT=RIGHT, LENGTH=8, LEAD=C'$' and data 42 the result is '$     42';
                        // with a left shift the data overwrites the lead from the first byte.
                        System.arraycopy(leadBytes, 0, newField, 0, Math.min(length, leadBytes.length));

                        if (shiftRight) {
                            // Right shift aligns the data's end with the field's end. For LENGTH 8
                            // and 3 data bytes the offset is 5; longer data starts at offset 0 and
                            // is cut on the right.
                            System.arraycopy(byteField, 0, newField, Math.max(0, newField.length - byteField.length), Math.min(newField.length, byteField.length));
                        } else {
                            System.arraycopy(byteField, 0, newField, 0, Math.min(newField.length, byteField.length));
                        }
                        byteField = newField;
                    }
                } catch (Exception exc) {
                    logger.warning("Error encountered parsing field: " + field);
                    logger.warning(exc.getMessage());
                }

                newLength[0] += (insertPosition + byteField.length);

                addToNewRecord(insertPosition, newRecord, byteField);
            } else if (field.matches("\\d+")) {
                //Handle if user enters a static position like 1,5 meaning start position 1 and length 5
                //if theres no PD or BI after the end of the length here
                int startPosition = Integer.parseInt(field);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));

                // The copied length counts toward newLength[0]. The edits below add the difference
                // whenever they change the size.
                newLength[0] += length;

                //SORT is 1 indexed, so subtracting 1 from index
                byte[] byteField = Arrays.copyOfRange(oldRecord, (startPosition - 1), ((startPosition + length) - 1));

                // A following PD or BI names the field's numeric format. The item after it may be
                // EDIT= with an optional SIGNS=, or one of the predefined masks M0 to M26. Each
                // mask is a fixed edit pattern and SIGNS string passed to applyEdit with isMask
                // true, which caps the width at 2 (PD) or 3 (BI) characters per input byte.
                if (inRecOutRecFields.size() > (i + 1) && (inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PD") || inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("BI"))) {
                    i++;
                    ExpressionFormat exprFormat = inRecOutRecFields.get(i).trim().equals("BI") ? ExpressionFormat.BI : ExpressionFormat.PD;
                    if (inRecOutRecFields.size() > (i + 1)) {
                        if (inRecOutRecFields.get(i + 1).trim().startsWith("EDIT")) {
                            i++;
                            String edit = inRecOutRecFields.get(i);
                            String signs = "";
                            if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().startsWith("SIGNS=")) {
                                i++;
                                signs = inRecOutRecFields.get(i);
                            }
                            // A user EDIT is not a mask, so its result keeps its natural length,
                            // and newLength[0] is corrected by the change in size.
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, false);
                            newLength[0] += (byteField.length - length);
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M0")) {
                            String edit = "(IIIIIIIIIIIIIITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M1")) {
                            // M1 fills every T position with a digit or 0, so 42 becomes
                            // 000000000000042 followed by the sign position, blank or -.
                            String edit = "(TTTTTTTTTTTTTTTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M2")) {
                            String edit = "(I,III,III,III,IIT.TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M3")) {
                            String edit = "(I,III,III,III,IIT.TTCR)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M4")) {
                            // M4 has a leading sign position, and SIGNS +,- makes it + for values
                            // of zero or more and - for negatives.
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M5")) {
                            // With SIGNS ' ,(, ,)', M5 puts a negative value between parentheses
                            // and a non-negative one between blanks.
                            String edit = "(SI,III,III,III,IIT.TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M6")) {
                            String edit = "(III-TTT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M7")) {
                            String edit = "(TTT-TT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M8")) {
                            String edit = "(IT:TT:TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M9")) {
                            String edit = "(IT/TT/TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M10")) {
                            String edit = "(IIIIIIIIIIIIIIT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M11")) {
                            // M11 is all T positions: for a 4-byte PD holding 42 the 15 digits
                            // 000000000000042 are kept to the last 8, giving 00000042.
                            String edit = "(TTTTTTTTTTTTTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M12")) {
                            String edit = "(SIII,III,III,III,IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M13")) {
                            String edit = "(SIII.III.III.III.IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M14")) {
                            String edit = "(SIII III III III IITS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M15")) {
                            String edit = "(III III III III IITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M16")) {
                            String edit = "(SIII III III III IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M17")) {
                            String edit = "(SIII'III'III'III'IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M18")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M19")) {
                            String edit = "(SI.III.III.III.IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M20")) {
                            String edit = "(SI III III III IIT,TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M21")) {
                            String edit = "(I III III III IIT,TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M22")) {
                            String edit = "(SI III III III IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M23")) {
                            String edit = "(SI'III'III'III'IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M24")) {
                            String edit = "(SI'III'III'III'IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M25")) {
                            String edit = "(SIIIIIIIIIIIIIIT)";
                            String signs = " ,-,,";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M26")) {
                            String edit = "(STTTTTTTTTTTTTTT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        }
                    }
                } else if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("Y4T")) {
                    i++; //advance past y4t
                    DateTimeFormatter formatter = null;

                    if (length == 7) {
                        formatter = DateTimeFormatter.ofPattern("yyyyddd");
                    } else if (length == 8) {
                        formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    } else {
                        SortMessagingService.printToSystemErr("Unsupported Y4T length: " + length);
                        System.exit(16);
                    }

                    // LocalDate.parse throws DateTimeParseException for text that is not a valid
                    // date in the chosen layout.
                    LocalDate date = LocalDate.parse(new String(byteField, charset), formatter);

                    //Support ADDDAYS or ADDMONS here
                    if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDDAYS")) {
                        i++;
                        i++;

                        long addDays = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusDays(addDays);
                    } else if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDMONS")) {
                        i++;
                        i++;

                        long addMons = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusMonths(addMons);
                    }

                    //Support TOGREG=
                    if (inRecOutRecFields.size() > (i + 1) && inRecOutRecFields.get(i + 1).trim().startsWith("TOGREG")) {
                        i++;
                        //TOGREG=Y4W(-) or TOGREG=Y4T etc
                        String toGreg = inRecOutRecFields.get(i);
                        String gregFormat = toGreg.split("=")[1].split("\\(")[0];
                        String separator = "";

                        if (toGreg.contains("(")) {
                            separator = toGreg.split("\\(")[1].split("\\)")[0];
                        }

                        if (gregFormat.equals("Y4W")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("ddd" + separator + "yyyy");
                                // Each separator adds to the output length: one for the two-part
                                // day-of-year layout, two for the three-part layout. TOGREG=Y4W(-)
                                // on an 8-byte date writes MM-dd-yyyy, 10 bytes.
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("MM" + separator + "dd" + separator + "yyyy");
                                newLength[0] += (separator.length() * 2);
                            }
                        } else if (gregFormat.equals("Y4T")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "ddd");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "MM" + separator + "dd");
                                newLength[0] += (separator.length() * 2);
                            }
                        } else {
                            SortMessagingService.printToSystemErr("Unsupported TOGREG format: " + gregFormat);
                            System.exit(16);
                        }
                    }
                    byteField = date.format(formatter).getBytes(charset);
                }

                addToNewRecord(null, newRecord, byteField);
            }
            // Add support for position constant (i.e 1:Charaaaaa) and for X on the beginning
            else if (field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
                char constant = 'C';

                if (i + 1 < inRecOutRecFields.size() && (inRecOutRecFields.get(i + 1).equalsIgnoreCase("X"))) {
                    constant = 'X';
                    i++;
                }

                // Adds the constant's byte count, plus any blank padding before its position, to
                // the length.
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, constant, false, charset, null, false);
            } else if (field.matches("^(\\d+:)?\\d*X'(.)*")) {
                // An X'hex' constant is decoded with the fixed charset named in
                // addCharactersConstantToNewRecord and re-encoded in the record charset, because
                // keepHexValues is false here.
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false, charset, null, false);
            } else if (field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
                // Appends the current date in the layout the item names, or places it at the
                // item's position.
                newLength[0] += addDateToNewRecord(newRecord, field, charset, null);
            } else if (field.matches("\\d+:\\d+")) {

                // Copies input bytes s to s+l-1 to output position p. newLength[0] is set, not
                // added to, giving p-1+l, the end of this field; the bytes are appended after
                // blank padding up to p.
                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1; //Sort is 1 indexed
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));

                newLength[0] = insertPosition + length;

                //SORT is 1 indexed, so subtracting 1 from index
                byte[] byteField = Arrays.copyOfRange(oldRecord, (startPosition - 1), ((startPosition + length) - 1));

                // In this form only an exact BI or PD selects a format, and only the predefined
                // masks are applied; there is no EDIT= branch.
                if (i + 1 < inRecOutRecFields.size() && (inRecOutRecFields.get(i + 1).trim().equals("BI") || inRecOutRecFields.get(i + 1).trim().equals("PD"))) {
                    i++;
                    ExpressionFormat exprFormat = inRecOutRecFields.get(i).trim().equals("BI") ? ExpressionFormat.BI : ExpressionFormat.PD;
                    if (i + 1 < inRecOutRecFields.size()) {
                        if (inRecOutRecFields.get(i + 1).trim().equals("M0")) {
                            String edit = "(IIIIIIIIIIIIIITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M1")) {
                            String edit = "(TTTTTTTTTTTTTTTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M2")) {
                            String edit = "(I,III,III,III,IIT.TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M3")) {
                            String edit = "(I,III,III,III,IIT.TTCR)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M4")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M5")) {
                            String edit = "(SI,III,III,III,IIT.TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M6")) {
                            String edit = "(III-TTT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M7")) {
                            String edit = "(TTT-TT-TTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M8")) {
                            String edit = "(IT:TT:TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M9")) {
                            String edit = "(IT/TT/TT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M10")) {
                            String edit = "(IIIIIIIIIIIIIIT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M11")) {
                            String edit = "(TTTTTTTTTTTTTTT)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M12")) {
                            String edit = "(SIII,III,III,III,IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M13")) {
                            String edit = "(SIII.III.III.III.IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M14")) {
                            String edit = "(SIII III III III IITS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M15")) {
                            String edit = "(III III III III IITS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M16")) {
                            String edit = "(SIII III III III IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M17")) {
                            String edit = "(SIII'III'III'III'IIT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M18")) {
                            String edit = "(SI,III,III,III,IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M19")) {
                            String edit = "(SI.III.III.III.IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M20")) {
                            String edit = "(SI III III III IIT,TTS)";
                            String signs = " ,(, ,)";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M21")) {
                            String edit = "(I III III III IIT,TTS)";
                            String signs = ",, ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M22")) {
                            String edit = "(SI III III III IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M23")) {
                            String edit = "(SI'III'III'III'IIT.TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M24")) {
                            String edit = "(SI'III'III'III'IIT,TT)";
                            String signs = " ,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M25")) {
                            String edit = "(SIIIIIIIIIIIIIIT)";
                            String signs = " ,-,,";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        } else if (inRecOutRecFields.get(i + 1).trim().equals("M26")) {
                            String edit = "(STTTTTTTTTTTTTTT)";
                            String signs = "+,-";
                            byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                            newLength[0] += (byteField.length - length);
                            i++;
                        }
                    }
                }

                addToNewRecord(insertPosition, newRecord, byteField);
            } else if (field.matches("(IFTHEN=\\()?WHEN=\\(?(.)*")) {
                //We check for WHEN in case the user didn't put the IFTHEN=( because it's optional

                newLength[0] = oldRecord.length;

                // IFTHEN starts from the whole current record: newLength[0] was just set to its
                // length, and that value is passed as the blank-padding target.
                // handleIfThenPattern consumes the operation item, and a following HIT=NEXT, by
                // advancing i. The rebuilt record then replaces oldRecord, so later WHEN clauses
                // test and build on it.
                Map<String, Object> response = handleIfThenPattern(oldRecord, inRecOutRecFields, InrecparseFields, newLength, charset, field, newRecord, groupIndex, hitNext, i, newLength[0], matchedBefore);

                hitNext = (boolean)response.get("hitNext");
                groupIndex = (int)response.get("groupIndex");
                newRecord = (List<Byte>)response.get("newRecord");
                i = (int)response.get("i");
                // The flag is sticky: once any clause has matched, WHEN=NONE is skipped for this
                // record.
                matchedBefore = (boolean)response.get("matched") || matchedBefore;

                oldRecord = toPrimitiveByteArray(newRecord);
            } else if(field.matches("\\d+:SEQNUM")){
                int startPosition = Integer.parseInt(field.split(":")[0]) - 1; //Sort is 1 indexed
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                i++;
                String format = inRecOutRecFields.get(i);

                newLength[0] += length;
                newRecord = addSeqNum(newRecord, startPosition, length, format, charset);
            } else if(field.matches("HIT=NEXT")){
                //Ignore if it's not connected to any WHEN statements
            } else {
                // Any other item is treated as blanks: the digits before X give the count, so 5X
                // adds five blanks, while a lone X or an item without X adds one blank.
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true, charset, null, false);
            }
        }

        return toPrimitiveByteArray(newRecord);
    }
    // ---- members moved from SortUtils.4.java ----

    public enum OutRecType {
        /**
         * Item kinds that the 8-argument manipulateRecord records by item index, so that later
         * records can skip the regex tests; Other means the blank-constant fallback.
         */
        Numeric, Character, Hexadecimal, Date, Time, ColPos, IfThen, SeqNum, NewLine, Other
    }
    
    /**
     * Applies one IFTHEN clause, whose item is field at index i. INIT always applies the next
     * item. GROUP tracks groups through BEGIN and END conditions and PUSHes header fields, ids and
     * sequence numbers. NONE applies the next item only when no earlier WHEN matched. A
     * parenthesised condition applies the next item when it holds and HIT=NEXT chaining is still
     * open. The result is blank-padded to lrecl, and the map returns hitNext, groupIndex, the
     * record, the item index and whether this clause matched.
     */
    public static Map<String,Object> handleIfThenPattern(byte[] oldRecord,
			List<String> inRecOutRecFields, List<String> InrecparseFields,
			int[] newLength, Charset charset, String field, List<Byte> newRecord,
			Integer groupIndex, Boolean hitNext, int i, Integer lrecl, boolean matched) {
		Boolean matching = false;
    	// The text after the last '=' selects the kind: IFTHEN=(WHEN=INIT gives INIT, and
    	// WHEN=(1,3,CH,EQ,C'ABC') gives the parenthesised condition.
    	String condition = field.substring(field.lastIndexOf("=") + 1);
    	if ("INIT".equals(condition)) {
    		matching = true;
    		String operation = inRecOutRecFields.get(++i);
    		newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
    	} else if ("GROUP".equals(condition)) {
    		// Each GROUP clause in the item list gets its own index, counted from -1 on every
    		// record, so the first GROUP clause is index 0 on each record and its state lives in
    		// the static maps between records.
    		groupIndex++;
    		String pushString = null;
    		// PUSH, BEGIN and END are each found as the first later item whose text contains the
    		// keyword.
    		pushString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "PUSH");
    		String beginString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "BEGIN");
    		if (beginString != null) {
    			// The BEGIN text between its outer parentheses is split at commas outside quotes
    			// and parsed into conditions.
    			String beginConditions = beginString.substring(beginString.indexOf('(')+1, beginString.lastIndexOf(')'));
    			List<IncludeCondition> beginList = SortSysInParser.getConditions(Arrays.asList(beginConditions.split(",(?=(?:[^\\\']*\\\'[^\\\']*\\\')*[^\\\']*$)")), "" , 0);
    			if (isConditionApplied(oldRecord, beginList, true, charset)) {   			    				 
    				matching = true;
					// save record as the group header
    				groupHeader.put(groupIndex, java.util.Arrays.copyOf(oldRecord,oldRecord.length));
    				groupIdNum.put(groupIndex, null == groupIdNum.get(groupIndex) ? 1 : groupIdNum.get(groupIndex) + 1 );
    				groupSeqNum = 0L;
    				byte[] response = pushValues(pushString, oldRecord,groupIndex);
    				newRecord = toByteList(response);
				}
				else if (groupHeader.size() > groupIndex && groupHeader.get(groupIndex) != null) {
					// Inside an open group (a header is stored), a record meeting END gets its
					// PUSH fields and then closes the group, while other records only get their
					// PUSH fields. Records outside any group are copied unchanged.
					String endString = getFieldByKeyAfterIndex(inRecOutRecFields, i, "END");
					if (endString != null) {
						String endConditions = endString.substring(endString.indexOf('(')+1, endString.lastIndexOf(')'));
						List<IncludeCondition> endList = SortSysInParser.getConditions(Arrays.asList(endConditions.split(",")), "" , 0);
						if (isConditionApplied(oldRecord, endList, true, charset)) {   
							matching = true;
			                //check PUSH and push 
							byte[] response = pushValues(pushString, oldRecord,groupIndex);
							groupHeader.put(groupIndex, null);
							groupSeqNum = 0L;			             
							newRecord = toByteList(response);
						} else {
							byte[] response = pushValues(pushString, oldRecord,groupIndex);
							newRecord = toByteList(response);
						}
					} else {
						byte[] response = pushValues(pushString, oldRecord,groupIndex);
						newRecord = toByteList(response);
					}
				} else {
					newRecord = toByteList(oldRecord);
				}
    		}	    		
		} else if ("NONE".equals(condition)) {
		    // NONE applies its operation only if no clause has matched this record so far;
		    // otherwise the record built so far stays as is.
		    String operation = inRecOutRecFields.get(++i);
			if (!matched) newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
		} else if (condition.contains("(") && condition.contains(")")) {
			String conditions = condition.substring(condition.indexOf('(')+1, condition.lastIndexOf(')'));			
			String operation = inRecOutRecFields.get(++i);
			// HIT=NEXT directly after the operation keeps later WHEN clauses active after this one
			// matches; it is consumed here by advancing i.
			boolean lineHitNext = false;
			//check for next field 
			if (i + 1 < inRecOutRecFields.size() && inRecOutRecFields.get(i + 1).contains("HIT=NEXT")) {
    			lineHitNext = true; 				
				i++;
			}
			List<IncludeCondition> conditionList = SortSysInParser.getConditions(Arrays.asList(conditions.split(",(?=(?:[^\\\']*\\\'[^\\\']*\\\')*[^\\\']*$)")), "" , 0);
			// hitNext false means an earlier clause matched without HIT=NEXT, so this clause is
			// skipped and the record passes through unchanged.
			if (hitNext && isConditionApplied(oldRecord, conditionList, true, charset)) {
				matching = true;
				newRecord = performIfThenOperation(operation, inRecOutRecFields, oldRecord, charset, newLength);
				hitNext = lineHitNext;
			} else {
	    		// no match, so output old record unchanged
    			newRecord = toByteList(oldRecord);
	    	}
		}
		// Shorter results are padded with 0x20 bytes up to lrecl; longer ones are kept as they
		// are.
		if (newRecord.size() < lrecl) {
			byte[] blankSpaces = new byte[lrecl - newRecord.size()];
			Arrays.fill(blankSpaces, (byte) 0x20);  // 0x20 is the space character in ASCII
			addToNewRecord(null, newRecord, blankSpaces);		            			    	    				    	   
	    }
    	// newLength[0] always ends as the record's actual size.
    	newLength[0] = newRecord.size();
    	Map<String,Object> response = new HashMap <String,Object> ();
    	response.put("hitNext", hitNext);
    	response.put("groupIndex", groupIndex);
    	response.put("newRecord", newRecord);
    	response.put("i", i);
    	response.put("matched", matching);
		return response;
	}

	/**
	 * Runs BUILD, OVERLAY or FINDREP on the record. The operands are the text between the first
	 * '(' and the last ')', split at commas outside quotes. BUILD recurses into the 5-argument
	 * manipulateRecord without PARSE fields, and FINDREP uses newLength[0], which the callers set
	 * to the current record's length, as its output length. newLength[0] ends as the resulting
	 * size, and any other operation exits with code 16.
	 */
	private static List<Byte> performIfThenOperation(String operation, List<String> inRecOutRecFields, byte[] oldRecord,
			Charset charset, int[] newLength) {
		if (operation.startsWith("BUILD")) {
		    List<String> buildConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = manipulateRecord(oldRecord, buildConditions, null, newLength, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else if (operation.startsWith("OVERLAY")) {
			List<String> overlayConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = overLayRecord(oldRecord, overlayConditions, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else if (operation.startsWith("FINDREP")) {
			List<String> findRepConditions = Arrays.asList(operation.substring(operation.indexOf('(') + 1, operation.lastIndexOf(')')).split(",(?=(?:[^']*'[^']*')*[^']*$)"));
		    oldRecord = findRepRecord(oldRecord, findRepConditions, newLength, charset);
		    newLength[0] = oldRecord.length;
		    return toByteList(oldRecord);
		} else {
		    // Handle unsupported operation
	        SortMessagingService.printToSystemErr("Unsupported IFTHEN statement format: " + operation);
	        System.exit(16);
		}		
		return null;
	}
	 /**
	  * Returns the first item at or after index i whose text contains key anywhere, or null; the
	  * search runs over the rest of the list.
	  */
	 private static String getFieldByKeyAfterIndex(List<String> inRecOutRecFields, int i, String key) {
		for (int j = i; j < inRecOutRecFields.size(); j++) {
			if (inRecOutRecFields.get(j).contains(key)) {
				return inRecOutRecFields.get(j);
			}
		}
		return null;	
	}
	/**
	 * Overlays PUSH items on the record, in place or on a longer copy. p:s,l copies l bytes from
	 * position s of the group header to position p. p:ID=n writes the group id zero-padded to n
	 * digits, and a following SEQ=m writes the in-group sequence number in m digits right after
	 * it. With id 7, 1:ID=3,SEQ=2 on the fourth record of a group writes 007 then 04. Items are
	 * skipped while the group has no header or id.
	 */
	public static byte[] pushValues(String pushString, byte[] oldRecord, int groupIndex) {
		if (pushString != null) {
			String pushConditions = pushString.substring(pushString.indexOf('(')+1, pushString.lastIndexOf(')'));
			// PUSH operands are split at every comma, quoted or not.
			List<String> pushList = Arrays.asList(pushConditions.split(","));
			int psize = pushList.size();
			for (int pi = 0; pi < psize; pi++) {
				String pushCondition =  pushList.get(pi);
				if (pushCondition.matches("\\d+:\\d+") && null != groupHeader.get(groupIndex)) {
					int insertPosition = Integer.parseInt(pushCondition.split(":")[0]) -1;
					int startPosition = Integer.parseInt(pushCondition.split(":")[1]);
					int length = Integer.parseInt(pushList.get(++pi));
					byte[] byteField = Arrays.copyOfRange(groupHeader.get(groupIndex), startPosition -1, startPosition + length -1);
					oldRecord = overWriteRecord(insertPosition, oldRecord, byteField);
				} 	
				else if (pushCondition.matches("\\d+:ID=.*") && null != groupIdNum.get(groupIndex)) {
					int insertPosition = Integer.parseInt(pushCondition.split(":")[0]) -1;
					int idNumlen = Integer.parseInt(pushCondition.split("ID=")[1]);
					String newvalue = String.format("%0" + idNumlen + "d", groupIdNum.get(groupIndex));
					oldRecord = overWriteRecord(insertPosition, oldRecord, newvalue.getBytes());
					if (psize > pi+1 && pushList.get(pi+1).contains("SEQ")) {
						pushCondition =  pushList.get(++pi);
						int seqNumlen = Integer.parseInt(pushCondition.split("SEQ=")[1]);
						groupSeqNum++;	
						newvalue = new String(String.format("%0" + seqNumlen + "d", groupSeqNum));
						oldRecord = overWriteRecord(insertPosition + idNumlen, oldRecord, newvalue.getBytes());		
					}
				}
			}
		}
		return oldRecord;
	}
    // ---- members moved from SortUtils.5.java ----

    // Builds the new record from the INREC/OUTREC field specifications
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields,
            Map<Integer, OutRecType> outRecTypes, List<String> parseFields, int[] newLength, Charset charset, Integer lrecl, boolean keepHexValues)
            throws UnsupportedEncodingException {

        // Uses the same item grammar as the 5-argument form, adds ZD and SFF conversions, LENGTH=,
        // CHANGE= and '/' line breaks, and has no PARSE. A non-empty outRecTypes supplies each
        // item's kind by index, so the regex tests are skipped. When it is null or empty, a fresh
        // local map is used and filled as items are recognised.
        if (inRecOutRecFields == null)
            return oldRecord;

        boolean useOutRecTypesList = true;
        if (outRecTypes == null || outRecTypes.isEmpty()) {
            outRecTypes = new HashMap<>();
            useOutRecTypesList = false;
        }

        boolean hitNext=true;
        newLength[0] = 0;
        List<Byte> newRecord = new ArrayList<>();

        int groupIndex = -1;

        // Output index where the current line begins after a '/' break. Positioned constants are
        // placed relative to it, so 5:C'X' on the second line lands at column 5 of that line.
        Integer multipleLinesPosition = null;
        boolean matchedBefore = false;

        for (int i = 0; i < inRecOutRecFields.size(); i++) {
            String field = inRecOutRecFields.get(i).trim();
            OutRecType fieldType = null;
            if (useOutRecTypesList) {
                fieldType = outRecTypes.get(i);
            }
            // Found field : XXX or POS : XXX
            if ((fieldType == OutRecType.Numeric) || field.matches("(\\d+)|(\\d+:\\d+)")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Numeric);
                }
                int startPosition = 0;
                Integer writePosition = null;

                if (field.indexOf(":") != -1) {
                    startPosition = Integer.parseInt(field.substring(field.indexOf(":") + 1));
                    writePosition = Integer.parseInt(field.substring(0, field.indexOf(":"))) - 1;
                    // With p:, newLength[0] is set to p-1 and the field length is added below, so
                    // the length marks this field's end.
                    newLength[0] = writePosition;
                } else startPosition = Integer.parseInt(field);
                i++;

                int length = Integer.parseInt(inRecOutRecFields.get(i));
                newLength[0] += length;

                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);

                ExpressionFormat exprFormat = ExpressionFormat.CH;

                // A following ZD, PD or BI only names the input format for the edits below; the
                // bytes themselves are not converted.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ZD")) {
                    exprFormat = ExpressionFormat.ZD;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PD")) {
                    exprFormat = ExpressionFormat.PD;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("BI")) {
                    exprFormat = ExpressionFormat.BI;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("SFF")) {
                    // SFF reads signed free-form text: every non-digit is removed, and the value
                    // is negative when the field holds - or ). For example, (1,234) gives -1234.
                    String byteFieldStr = new String(byteField, charset);

                    boolean isNegative = byteFieldStr.contains("-") || byteFieldStr.contains(")");
                    Long byteFieldVal = isNegative ? -Long.valueOf(byteFieldStr.replaceAll("[^\\d]", ""))
                            : Long.valueOf(byteFieldStr.replaceAll("[^\\d]", ""));

                    byteField = Arrays.copyOfRange(((Math.abs(byteFieldVal) + (isNegative ? "-" : "")).getBytes(charset)), 0, length);
                    i++;

                    // ZDC writes the value as zoned decimal through DisplayP or DisplayH, chosen
                    // by the ASCII sign flag. PDC writes packed decimal with a C/D sign nibble and
                    // PDF with an F/D sign nibble. In every case the rightmost length bytes are
                    // kept.
                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ZDC")) {

                        byteField = (HSORT.isSignFlagASCII()?
                                new DisplayP(byteFieldVal).getBytes() :
                                new DisplayH(byteFieldVal).getBytes());
                        i++;
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PDC")) {

                        byteField = toPackedDecimalByteArray(byteFieldVal.toString(), length);
                        i++;
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("PDF")) {

                        byteField = toPackedDecimalByteArrayPDF(byteFieldVal.toString(), length);
                        i++;
                    }

                    byteField = Arrays.copyOfRange(byteField, byteField.length - length, byteField.length);
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("Y4T")) {
                    i++;
                    DateTimeFormatter formatter = null;
                    if (length == 7) {
                        formatter = DateTimeFormatter.ofPattern("yyyyddd");
                    } else if (length == 8) {
                        formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                    } else {
                        SortMessagingService.printToSystemErr("Unsupported Y4T length: " + length);
                        System.exit(16);
                    }

                    LocalDate date = LocalDate.parse(new String(byteField, charset), formatter);

                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDDAYS")) {
                        i++;
                        i++;
                        long addDays = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusDays(addDays);
                    } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("ADDMONS")) {
                        i++;
                        i++;
                        long addMons = Long.parseLong(inRecOutRecFields.get(i).trim());
                        date = date.plusMonths(addMons);
                    }

                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("TOGREG")) {
                        i++;
                        String toGreg = inRecOutRecFields.get(i);
                        String gregFormat = toGreg.split("=")[1].split("\\(")[0];
                        String separator = "";
                        if (toGreg.contains("("))
                            separator = toGreg.split("\\(")[1].split("\\)")[0];

                        if (gregFormat.equals("Y4W")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("ddd" + separator + "yyyy");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("MM" + separator + "dd" + separator + "yyyy");
                                newLength[0] += 2 * separator.length();
                            }
                        } else if (gregFormat.equals("Y4T")) {
                            if (length == 7) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "ddd");
                                newLength[0] += separator.length();
                            } else if (length == 8) {
                                formatter = DateTimeFormatter.ofPattern("yyyy" + separator + "MM" + separator + "dd");
                                newLength[0] += 2 * separator.length();
                            }
                        } else {
                            SortMessagingService.printToSystemErr("Unsupported TOGREG format: " + gregFormat);
                            System.exit(16);
                        }
                    }

                    byteField = date.format(formatter).getBytes(charset);

                }

                // Only M2 and M7 are recognised in this form, and M2 here uses a wider integer
                // part than in the 5-argument form.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("M2")) {
                    String edit = "(II,III,III,III,III,III,III,III,III,IIT.TTS)";

                    String signs = ",, ,-";
                    byteField = applyEdit(byteField, edit, charset, exprFormat, signs, true);
                    newLength[0] += byteField.length - length;
                    i++;
                } else if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().equalsIgnoreCase("M7")) {

                    String edit = "(TTT-TT-TTTT)";

                    byteField = applyEdit(byteField, edit, charset, exprFormat, null, true);
                    newLength[0] += byteField.length - length;
                    i++;
                }

                // LENGTH=n right-aligns the field in n blanks or keeps its rightmost n bytes:
                // 1,234 with LENGTH=8 becomes '   1,234', and with LENGTH=3 it becomes 234.
                // newLength[0] is then set to n.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("LENGTH")) {
                    i++;
                    int fieldLength = Integer.valueOf(inRecOutRecFields.get(i).trim().split("LENGTH=")[1].split(",")[0]);
                    byte[] totalBytes = new byte[fieldLength];
                    Arrays.fill(totalBytes, (byte) 0x20);
                    if (fieldLength > byteField.length) {
                        System.arraycopy(byteField, 0, totalBytes, fieldLength - byteField.length, byteField.length);
                    } else {
                        System.arraycopy(byteField, byteField.length - fieldLength, totalBytes, 0, fieldLength);
                    }
                    byteField = totalBytes;
                    newLength[0] = byteField.length;
                }

                // EDIT= with an optional SIGNS= formats the field with the format named above,
                // keeping the pattern's natural width.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("EDIT")) {
                    i++;
                    String edit = inRecOutRecFields.get(i);
                    String signs = "";
                    if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("SIGNS=")) {
                        i++;
                        signs = inRecOutRecFields.get(i);
                    }
                    byteField = applyEdit(byteField, edit, charset, exprFormat, signs, false);
                    newLength[0] += byteField.length - length;

                }

                // CHANGE=(len,find1,set1,...) replaces the whole field text when it equals a find
                // value, ignoring case, and left-justifies the result in len characters. Finds are
                // C'..' or X'..'; sets may also be a position,length pair taken from the input
                // record. NOMATCH=(...) supplies the text for no match, and without it the run
                // exits with code 16. For example, CHANGE=(5,C'A',C'YES') turns A into 'YES  '.
                if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("CHANGE=")) {

                    try {
                        String[] changeargs = inRecOutRecFields.get(i + 1).substring(inRecOutRecFields.get(i + 1).indexOf('(') + 1, inRecOutRecFields.get(i + 1).lastIndexOf(')')).split(",");
                        int chglen = Integer.parseInt(changeargs[0]);
                        // chgList holds one row per find/set pair and is sized from the operand
                        // count that follows len.
                        String[][] chgList = new String[(changeargs.length - 1) / 2][2];
                        String str = "";
                        // Each pair is a lookup value followed by its replacement
                        for (int j = 1, k = 0; j < changeargs.length; ) {
                            if (changeargs[j].charAt(0) == 'X') {
                                str = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(changeargs[j].substring(2, changeargs[j].length() - 1)), "IBM-273");
                            } else if (changeargs[j].charAt(0) == 'C') {
                                str = changeargs[j].substring(2, changeargs[j].length() - 1);
                            }
                            chgList[k][0] = str;
                            j++;
                            str = "";
                            if (changeargs[j].charAt(0) == 'X') {
                                str = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(changeargs[j].substring(2, changeargs[j].length() - 1)), "IBM-273");
                            } else if (changeargs[j].charAt(0) == 'C') {
                                str = changeargs[j].substring(2, changeargs[j].length() - 1);
                            } else {
                                str = new String(Arrays.copyOfRange(oldRecord, Integer.parseInt(changeargs[j]) - 1, Integer.parseInt(changeargs[j++]) + Integer.parseInt(changeargs[j]) - 1));
                            }
                            chgList[k][1] = str;
                            j++;
                            k++;
                        }
                        // i moves past the CHANGE item here, and past a NOMATCH item below.
                        i++;
                        String[] nomatchargs = null;
                        String nomatch = null;
                        if (inRecOutRecFields.size() > i + 1 && inRecOutRecFields.get(i + 1).trim().startsWith("NOMATCH=")) {
                            nomatchargs = inRecOutRecFields.get(i + 1).substring(inRecOutRecFields.get(i + 1).indexOf('(') + 1, inRecOutRecFields.get(i + 1).lastIndexOf(')')).split(",");
                            if (nomatchargs.length == 1) {
                                if (nomatchargs[0].charAt(0) == 'X') {
                                    nomatch = new String(javax.xml.bind.DatatypeConverter.parseHexBinary(nomatchargs[0].substring(2, nomatchargs[0].length() - 1)), "IBM-273");
                                } else if (nomatchargs[0].charAt(0) == 'C') {
                                    nomatch = nomatchargs[0].substring(2, nomatchargs[0].length() - 1);
                                }
                            } else if (nomatchargs.length == 2) {
                                nomatch = new String(Arrays.copyOfRange(oldRecord, Integer.parseInt(nomatchargs[0]) - 1, Integer.parseInt(nomatchargs[0]) + Integer.parseInt(nomatchargs[1]) - 1));
                            }
                            i++;
                        }
                        String newstr = new String(byteField, charset);
                        boolean found = false;
                        for (int j = 0; j < chgList.length; j++) {
                            if (newstr.equalsIgnoreCase(chgList[j][0])) {
                                newstr = String.format("%-" + chglen + "s", chgList[j][1]);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            if (nomatch != null)
                                newstr = String.format("%-" + chglen + "s", nomatch);
                            else {
                                SortMessagingService.printToSystemErr("NOMATCH for CHANGE not specified");
                                System.exit(16);
                            }
                        }
                        byteField = newstr.getBytes(charset);
                        newLength[0] += byteField.length - length;

                    } catch (UnsupportedEncodingException e) {
                        logger.warning("Error encountered parsing CHANGE");
                        logger.warning(e.getMessage());
                    }
                }

                addToNewRecord(writePosition, newRecord, byteField);
            } else if ((fieldType == OutRecType.Character) || field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Character);
                }
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'C', false, charset, multipleLinesPosition, keepHexValues);
            } else if ((fieldType == OutRecType.Hexadecimal) || field.matches("^(\\d+:)?\\d*X'(.)*")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Hexadecimal);
                }
                // X'..' constants: with keepHexValues the hex digits become raw bytes; otherwise
                // they are decoded with the fixed charset and re-encoded in the record charset.
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', false, charset, multipleLinesPosition, keepHexValues);
            } else if ((fieldType == OutRecType.Date) || field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Date);
                }
                // Date and time items add the current date or time in the layout the item names.
                newLength[0] += addDateToNewRecord(newRecord, field, charset, multipleLinesPosition);
            } else if ((fieldType == OutRecType.Time) || field.matches("^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Time);
                }
                newLength[0] += addTimeToNewRecord(newRecord, field, charset, multipleLinesPosition);
            } else if ((fieldType == OutRecType.ColPos) || field.matches("\\d+:\\d+")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.ColPos);
                }
                int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
                int startPosition = Integer.parseInt(field.split(":")[1]);
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                newLength[0] += length;

                byte[] byteField = Arrays.copyOfRange(oldRecord, startPosition - 1, startPosition + length - 1);
                addToNewRecord(insertPosition, newRecord, byteField);
            } else if ((fieldType == OutRecType.IfThen) || field.matches("(IFTHEN=\\()?WHEN=\\(?(.)*")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.IfThen);
                }
                // The blank-padding target passed here is lrecl rather than the current record's
                // length.
                newLength[0] = oldRecord.length;
                Map<String, Object> response = handleIfThenPattern(oldRecord, inRecOutRecFields, inRecOutRecFields,
                        newLength, charset, field, newRecord, groupIndex, hitNext, i, lrecl, matchedBefore);

                hitNext = (Boolean) response.get("hitNext");
                groupIndex = (Integer) response.get("groupIndex");
                newRecord = (List<Byte>) response.get("newRecord");
                i = (Integer) response.get("i");
                matchedBefore = (Boolean) response.get("matched") || matchedBefore;
                oldRecord = toPrimitiveByteArray(newRecord);
            } else if ((fieldType == OutRecType.SeqNum) || field.matches("\\d+:SEQNUM")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.SeqNum);
                }
                int startPosition = Integer.parseInt(field.split(":")[0]) - 1;
                i++;
                int length = Integer.parseInt(inRecOutRecFields.get(i));
                i++;
                String format = inRecOutRecFields.get(i);
                newLength[0] += length;
                // SEQNUM works as in the 5-argument form and shares the same static counter.
                newRecord = addSeqNum(newRecord, startPosition, length, format, charset);
            } else if ((fieldType == OutRecType.NewLine) || field.matches("(/)+")) {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.NewLine);
                }
                //Count /s
                Long count = field.chars().filter(ch -> ch == '/').count();
                // Each '/' appends one 0x1E byte as a line separator, and the 9-argument
                // manipulateRecord later splits the record at these bytes. The new line begins at
                // the current size, and newLength[0] restarts from that offset.
                for (int newlineIdx = 0; newlineIdx < count; newlineIdx++) {
                    byte[] recSeparator = {0x1E};
                    addToNewRecord(null, newRecord, recSeparator);
                }
                if (multipleLinesPosition == null)
                    multipleLinesPosition = 0;
                multipleLinesPosition = newRecord.size();
                newLength[0] = multipleLinesPosition;
            } else {
                if (!useOutRecTypesList) {
                    outRecTypes.put(i, OutRecType.Other);
                }
                // Default
                newLength[0] += addCharactersConstantToNewRecord(newRecord, field, 'X', true, charset, multipleLinesPosition, keepHexValues);
            }
        }
        return toPrimitiveByteArray(newRecord);
    }

    private static List<Byte> addSeqNum(List<Byte> newRecord, int startPosition,
                                        int length, String format, Charset charset) {
        if (format.equals("PD")) {
            addToNewRecord(startPosition, newRecord, toPackedDecimalByteArray(String.valueOf(seqNum++), length));
        } else if (format.equals("BI")) {
            BignumType formatType = new Binary();
            formatType.declare(new Memory(new byte[length]), 0, length, null, null, null, null, null, null, 0);
            formatType.move(seqNum++);
            addToNewRecord(startPosition, newRecord, formatType.getBytes());
        } else if (format.equals("ZD")) {
            Object formatType = HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH();
            byte[] longAsBytes = String.valueOf(seqNum++).getBytes(charset);
            String seqNumStr = String.format("%0" + length + "d", FieldComparator.toBigDecimal((BignumType) formatType, longAsBytes).longValue());
            seqNumStr = seqNumStr.substring(seqNumStr.length() - length, seqNumStr.length());
            addToNewRecord(startPosition, newRecord, seqNumStr.getBytes(charset));
        } else {
            SortMessagingService.printToSystemErr("Unsupported SEQNUM format: " + format);
            System.exit(16);
        }
        return newRecord;
    }
    // ---- members moved from SortUtils.6.java ----

	public static List<byte[]> getOutfilHeaderTrailer(List<byte[]> fileRecordList, List<String> fields, int reclen, long recordCount, Charset charset, boolean isHeader) {
		List<byte[]> recordsList = new ArrayList<>();
		if (fields == null || fields.isEmpty())
			return recordsList;
		List<List<Byte>> currentNewRecord = new ArrayList<>();
		currentNewRecord.add(new ArrayList<>());
		int currentNewRecordIndex = 0;
		for (int index = 0; index < fields.size(); index++) {
			String field = fields.get(index);
			if (field.matches("\\d+:'.*'")) {
				int writePos = Integer.parseInt(field.split(":")[0]) - 1;
				String charseq = field.substring(field.indexOf("'") + 1, field.lastIndexOf("'"));
				byte[] byteField = charseq.getBytes(charset);
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), byteField);
			} else if (field.matches("^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?")) {
				addDateToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, charset, null);
			} else if (field.matches("^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?")) {
				addTimeToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, charset, null);
			} else if (field.matches("(\\d+:)?COUNT(\\+\\d+)?(=.*(LENGTH=|EDIT=).*)?")) {
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				String countStr = String.valueOf(recordCount); 
				if (field.contains("COUNT+")) {
					int plusVal = Integer.valueOf(field.split("COUNT+")[1].split("=")[0]);
					countStr = String.valueOf(recordCount + plusVal);
				}
				if (field.contains("LENGTH=")) {
					final String mask = field.split("COUNT=")[1].split(",")[0];
					if (field.contains("EDIT=")) {
						int length = Integer.parseInt(field.split("LENGTH=")[1].split(",")[0]);
						String edit;
						if (field.chars().filter(c -> c == ',').count() > 1) {
							edit = "(" + field.split("EDIT=")[1] + ")";
						} else {
							edit = "(" + field.split("EDIT=")[1].split(",")[0] + ")";
						}
						byte[] editCount = SortUtils.applyEdit(countStr.getBytes(charset), edit, charset, ExpressionFormat.ZD, "", false); 
						addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), editCount); 
					} else {
						int length = Integer.parseInt(field.split("LENGTH=")[1]);
						for (int i = countStr.length(); i < length; i++) {
							countStr = "0" + countStr;
						}
						if (mask.equals("M11")) {
							addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), countStr.getBytes(charset));
						} else {
							SortMessagingService.printToSystemErr("SORT Mask format is not currently implemented: " + field);
							System.exit(16);
						}
					}
				} else if (field.contains("EDIT=")) {
					String edit;
					if (field.chars().filter(c -> c == ',').count() > 1) {
						edit = "(" + field.split("EDIT=")[1] + ")";
					} else {
						edit = "(" + field.split("EDIT=")[1].split(",")[0] + ")";
					}
					byte[] editCount = SortUtils.applyEdit(countStr.getBytes(charset), edit, charset, ExpressionFormat.ZD, "", false);
					addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), editCount); 
				} else {
					countStr = String.format("%1$8s", countStr);
					addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), countStr.getBytes(charset)); 
				}
			} else if (field.matches("(/)+")) {
				Long count = field.chars().filter(ch -> ch == '/').count();
				for (int i = 0; i < count; i++) {
					currentNewRecord.add(new ArrayList<Byte>());
					currentNewRecordIndex++;
				}
			} else if (field.matches("\\d+(/)")) {
				Long count = Long.valueOf(field.split("/")[0]);
				for (int i = 0; i < count; i++) {
					currentNewRecord.add(new ArrayList<Byte>());
					currentNewRecordIndex++;
				}
			} else if (field.matches("(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'C', false, charset, null, false);
			} else if (field.matches("(\\d+:)?(TOTAL|TOT)+=.*")) {
				BigDecimal total = BigDecimal.ZERO;
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				String[] params;
				if (field.contains("TOTAL=")) {
					params = field.split("TOTAL=")[1].split(",");
				} else {
					params = field.split("TOT=")[1].split(",");
				}
				int start = Integer.parseInt(params[0]) - 1;
				int offset = Integer.parseInt(params[1]);
				ExpressionFormat format = params[2].equals("PD") ? ExpressionFormat.PD : ExpressionFormat.ZD;
				boolean isSFF = params[2].equalsIgnoreCase("SFF");
				boolean isNegative = false;
				for (byte[] record : fileRecordList) {
					String totalStr = new String(record, charset).substring(start, start + offset);
					if (isSFF) {
						isNegative = totalStr.contains("-") || totalStr.contains(")");
						totalStr = totalStr.replaceAll("[^\\d]", "");
					}
					BigDecimal value;
					if (format.equals(ExpressionFormat.PD)) {
						BignumType type = new PackedDecimalI();
						value = FieldComparator.toBigDecimal(type, totalStr.getBytes(charset));
						int scale = value.scale();
						BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, scale));
						value = value.multiply(multiply);
					} else {
						value = FieldComparator.toBigDecimal(HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH(), totalStr.getBytes(charset));
					}
					total = isNegative ? total.subtract(value) : total.add(value);
				}
				byte[] totalValue = String.valueOf(total.stripTrailingZeros()).getBytes(charset);
				if (field.contains("EDIT=")) {
					String edit = "(" + field.split("EDIT=")[1].split(",SIGNS=")[0] + ")";
					String signs = "";
					if (field.contains("SIGNS=")) {
						signs = field.split("SIGNS=")[1];
					} else if ((index + 1) < fields.size()) {
						if (fields.get(index + 1).contains("SIGNS=")) {
							signs = fields.get(index + 1).split("SIGNS=")[1];
							index++;
						}
					}
					totalValue = applyEdit(totalValue, edit, charset, ExpressionFormat.ZD, signs, false);
				} else if (params.length > 3) {
					String mask = params[3];
					String edit = "";
					String signs = "";
					if (mask.equalsIgnoreCase("M5")) {
						edit = "(SI,III,III,III,IIT.TTS)";
						signs = " ,(, ,)";
					} else {
						SortMessagingService.printToSystemErr("Unsupported mask format: " + mask);
						System.exit(16);
					}
					totalValue = applyEdit(totalValue, edit, charset, ExpressionFormat.ZD, signs, true);
				}
				if (field.contains("LENGTH=")) {
					int length = Integer.valueOf(field.split("LENGTH=")[1].split(",")[0]);
					byte[] totalBytes = new byte[length];
					Arrays.fill(totalBytes, (byte) ' ');
					if (length > totalValue.length) {
						System.arraycopy(totalValue, 0, totalBytes, length - totalValue.length, totalValue.length);
					} else {
						System.arraycopy(totalValue, totalValue.length - length, totalBytes, 0, length);
					}
					totalValue = totalBytes;
				}
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), totalValue); 
			} else if (field.matches("(\\d+:)?&PAGE")) {
				Integer writePos = null;
				if (field.contains(":")) {
					writePos = Integer.parseInt(field.split(":")[0]) - 1; 
				}
				addToNewRecord(writePos, currentNewRecord.get(currentNewRecordIndex), "&PAGE".getBytes(charset)); 
			} else if (field.matches("\\d+")) {
				Integer integer = Integer.valueOf(field);
				index++;
				String fieldStr = "&RECORD=("+integer+","+Integer.valueOf(fields.get(index))+")";
				addToNewRecord(null, currentNewRecord.get(currentNewRecordIndex), fieldStr.getBytes(charset));
			} else if (field.matches("^'(.*?)'")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, ' ', false, charset, null, false);
			} else if (field.matches("^S'(.*?)'")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'S', false, charset, null, false);
			} else if (field.matches("^(\\d+)?X")) {
				addCharactersConstantToNewRecord(currentNewRecord.get(currentNewRecordIndex), field, 'X', true, charset, null, false);
			} else if (field.matches("\\d+:\\d+")) {
				int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
				int startPosition = Integer.parseInt(field.split(":")[1]);
				index++;
				int length = Integer.parseInt(fields.get(index));
				if (fileRecordList.size() > 0) {				
					byte[] record = isHeader ? fileRecordList.get(0) : fileRecordList.get(fileRecordList.size() - 1);
					
					byte[] recordField = Arrays.copyOfRange(record, startPosition - 1, startPosition + length - 1);
					addToNewRecord(insertPosition, currentNewRecord.get(currentNewRecordIndex), recordField);
				}
			} else if (field.matches("\\d+:\\d+'.*'")) {
				int insertPosition = Integer.parseInt(field.split(":")[0]) - 1;
				int repeatCount = Integer.parseInt(field.split(":")[1].split("'")[0]);
				String character = field.split("'")[1].repeat(repeatCount);
				addToNewRecord(insertPosition, currentNewRecord.get(currentNewRecordIndex), character.getBytes(charset));
			} else {			
				SortMessagingService.printToSystemErr("Unsupported HEADER TRAILER format: " + field);
				System.exit(16);
			}
		}
		currentNewRecord.forEach(line -> recordsList.add(SortUtils.toRecordLengthByteArray(line, reclen)));
		return recordsList;
	}

	public static byte[] getHeaderTrailerWithRecord(byte[] record, byte[] header, Charset charset) {
		// replace the &RECORD=(position,length) token by the record's field value at that position and length.
		String header3Str = new String(header, charset);
		if (header3Str.contains("&RECORD")) {
			int start = Integer.valueOf(header3Str.split("&RECORD=\\(")[1].split("\\)")[0].split(",")[0]) - 1;
			int length = Integer.valueOf(header3Str.split("&RECORD=\\(")[1].split("\\)")[0].split(",")[1]);
			byte[] header3Record = new byte[length];
			System.arraycopy(record, start, header3Record, 0, length);
			header3Str = header3Str.replace("&RECORD=(" + (start + 1) + "," + length+")", new String(header3Record, charset));
		}
		return header3Str.getBytes(charset);
	}
	
    private static int addDateToNewRecord(List<Byte> newRecord, String field, Charset charset, Integer position) {
    	Integer writePos = null;
		if (field.contains(":")) {
			writePos = Integer.parseInt(field.split(":")[0]) - 1;
		}
		byte[] strdate = getFormattedDateTime(LocalDateTime.now(), field).getBytes(charset);
		addToNewRecord(writePos, newRecord, strdate);
		return strdate.length;
	}

	// Formats a numeric field through an EDIT pattern (I = digit, T = significant digit, S = sign).
	private static byte[] applyEdit(byte[] byteField, String edit, Charset charset, ExpressionFormat fldFormat, String signs, boolean isMask) {
		String lp = " ";
		String ln = " ";
		String tp = " ";
		String tn = " ";
		boolean isPos = true;
		int maxLength = 0;
		if (signs == null || signs.isBlank()) {
			tn = tp = ln = lp = " ";
		} else {
			if (signs.startsWith("SIGNS=")) {
				signs = signs.substring(7, signs.lastIndexOf(')'));
			}
			String[] signsList = signs.split(",");
			if (signsList.length > 0 && !signsList[0].isEmpty())
				lp = signsList[0];
			if (signsList.length > 1 && !signsList[1].isEmpty())
				ln = signsList[1];
			if (signsList.length > 2 && !signsList[2].isEmpty())
				tp = signsList[2];
			if (signsList.length > 3 && !signsList[3].isEmpty())
				tn = signsList[3];
		}
		String retVal = "";
		BigDecimal value = null;
		if (fldFormat == ExpressionFormat.PD) {
			BignumType type = new PackedDecimalI();
			value = FieldComparator.toBigDecimal(type, byteField);
			BigDecimal multiply = BigDecimal.valueOf(Math.pow(10, value.scale()));
			value = value.multiply(multiply);
			if (isMask)
				maxLength = byteField.length * 2;
		} else if (fldFormat == ExpressionFormat.ZD) {
			value = FieldComparator.toBigDecimal(HSORT.isSignFlagASCII() ? new DisplayP(): new DisplayH(), byteField);
		} else {
			BignumType type = new Binary();
			value = FieldComparator.toBigDecimal(type, byteField);
			if (isMask)
				maxLength = byteField.length * 3;
		}
		isPos = (value.compareTo(BigDecimal.ZERO) > -1);
		String field = new String(byteField, charset);
		if ((!field.trim().isBlank() && !field.trim().matches(".*\\s.*")) || fldFormat == ExpressionFormat.PD || (field.trim().isBlank() && fldFormat == ExpressionFormat.BI)) {
			field = value.stripTrailingZeros().abs().toPlainString();
		}
		String leadingSign = "";
		Matcher matcher = Pattern.compile("\\(([^)]+)\\)").matcher(edit);
		String editPattern = "";
		if (matcher.find()) {
			editPattern = matcher.group(1);
			Stack<Character> fieldStack = new Stack<>();
			for (char c : field.toCharArray()) {
				fieldStack.push(c);
			}
			Stack<Character> patternStack = new Stack<>();
			for (char c : editPattern.toCharArray()) {
				patternStack.push(c);
			}
			boolean isFirstPatternElement = true;
			while (!patternStack.empty()) {
				char patternElement = patternStack.pop();
				switch (patternElement) {
					case 'I':
						char ch;
						if (!fieldStack.empty()) {
							ch = fieldStack.pop();
							if (!field.isBlank() && ch == ' ') {
								ch = '0';
							} else if (value != null && value.compareTo(BigDecimal.ZERO) == 0) {
								ch = ' ';
							}
						} else
							ch = ' ';
						retVal += ch;
						break;
					case 'S':
						if (isFirstPatternElement) {
							if (isPos)
								retVal = tp + retVal;
							else
								retVal = tn + retVal;
						} else if (patternStack.empty()) {
							if (isPos)
								leadingSign = lp;
							else
								leadingSign = ln;
						} else {
							retVal += patternElement;
						}
						break;
					case 'T':
						if (!fieldStack.empty())
							retVal += fieldStack.pop();
						else 
							retVal += "0";
						break;
					default:
						if (!patternStack.isEmpty() && (patternStack.isEmpty() || patternStack.peek() == 'I') && ((fieldStack.isEmpty() || ((fieldStack.peek() < '0' || fieldStack.peek() > '9') && (field.isBlank() || fieldStack.peek() != ' '))))) {
							retVal += " ";
						} else {
							retVal += patternElement;
						}
						break;
				}
				isFirstPatternElement = false;
			}
		}
		char[] retchars = new StringBuilder(retVal + leadingSign).reverse().toString().toCharArray();
		String shifted = "";
		String blanks = "";
		boolean firstCharFound = false;
		boolean secondCharFound = false;
		for (int i = 0; i < retchars.length; i++) {
			if (retchars[i] == ' ') {
				if (firstCharFound && !secondCharFound) {
					blanks += retchars[i];
				} else {
					shifted += retchars[i];
				}
			} else {
				if (!firstCharFound) {
					firstCharFound = true;
				} else {
					secondCharFound = true;
				}
				shifted += retchars[i];
			}
		}
		shifted = blanks + shifted;
		if (maxLength > 0) {
			if (shifted.length() > maxLength) {
				shifted = shifted.substring(shifted.length() - maxLength, shifted.length());
			} else {
				shifted = String.format("%-"+ maxLength + "s", shifted);
			}
		}
		return shifted.getBytes(charset);
	}
    // ---- members moved from SortUtils.7.java ----

    /**
     * Common method that is called for the date reformatting feature
     */
    private static String getFormattedDateTime(LocalDateTime dateTime, String field) {
        String format = field.substring(field.indexOf("DATE"));
        DateTimeFormatter dtf = null;
        if (format.equalsIgnoreCase("DATE")) {
            dtf = DateTimeFormatter.ofPattern("MM/dd/yy");
            return dtf.format(dateTime);
        } else if (format.equalsIgnoreCase("DATE1")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            return dtf.format(dateTime);
        }
        else if (format.startsWith("DATE1")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
            String sign = format.split("DATE1")[1].substring(0,1);
            long offsetDays = Long.valueOf(format.split("DATE1")[1].substring(1));

            switch (sign) {
                case "-":
                    return dtf.format(dateTime.minusDays(offsetDays));
                case "+":
                    return dtf.format(dateTime.plusDays(offsetDays));
                default:
                    SortMessagingService.printToSystemErr("Unsupported DATE1 operation: "+ sign);
                    System.exit(16);
            }
            // DATE2 is a date of format yyyyMM
        } else if (format.equalsIgnoreCase("DATE2")) {
            dtf = DateTimeFormatter.ofPattern("yyyyMM");
            return dtf.format(dateTime);
            // The DATE3 pattern format is: yyyyddd
        } else if (format.equalsIgnoreCase("DATE3")) {
            dtf = DateTimeFormatter.ofPattern("yyyy");
            DecimalFormat df = new DecimalFormat("000");
            String dayOfYear = df.format(Long.parseLong(DateTimeFormatter.ofPattern("D").format(dateTime)));
            return dtf.format(dateTime)+dayOfYear;
            // The DATE4 pattern format is: yyyy-MM-dd-HH.mm.ss
        } else if (format.equalsIgnoreCase("DATE4")) {
            dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss");
            return dtf.format(dateTime);
        } else if (format.equalsIgnoreCase("DATE5")) {
            // takes 26 characters in the form:yyyy-mm-dd-hh.mm.ss.ssssss
            dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH.mm.ss.nn");
            String str = dtf.format(dateTime);
            // the fraction part has a variable length, so it is normalised to 26 characters
            if (str.length() > 26) {
                str = str.substring(0,26);
            } else if (str.length() < 26) {
                str = String.format("%-26s", str).replace(' ', '0');
            }
            return str;
        } else if (format.equalsIgnoreCase("DATE=MD4/")) {
            dtf = DateTimeFormatter.ofPattern("MM/dd/yyyy");
            return dtf.format(dateTime);
        }
        else if (format.startsWith("DATENS")) {
            if (!format.contains("=")) {
                dtf = DateTimeFormatter.ofPattern("yyMMdd");
                return dtf.format(dateTime);
            }
            String dateFormat = format.split("=")[1];
            if (dateFormat.equalsIgnoreCase("DMY")) {
                dtf = DateTimeFormatter.ofPattern("ddMMyy");
                return dtf.format(dateTime);
            } else if (dateFormat.equalsIgnoreCase("4MD")) {
                dtf = DateTimeFormatter.ofPattern("yyyyMMdd");
                return dtf.format(dateTime);
            } else {
                SortMessagingService.printToSystemErr("Unsupported DATENS format: "+dateFormat);
                System.exit(16);
            }
        } else if (format.startsWith("DATE=(")) {
            // builds the pattern from the ordering letters and the delimiter, e.g. DATE=(MD4/)
            format = format.substring(6, format.indexOf(')'));
            String fmt = "";
            char delim = format.charAt(3);
            for (int i = 0; i < format.length() - 1; i++) {
                char ch = format.charAt(i);
                switch (ch) {
                    case 'D':  // "dd"
                        fmt += "dd"+ (i == 2? "" : delim);
                        break;
                    case 'Y':  // "yy"
                        fmt += "yy"+ (i == 2? "" : delim);
                        break;
                    case 'M': // "MM"
                        fmt += "MM"+ (i == 2? "" : delim);
                        break;
                    case '4': // "yyyy"
                        fmt += "yyyy"+ (i == 2? "" : delim);
                        break;
                }
            }
            dtf = DateTimeFormatter.ofPattern(fmt);
            return dtf.format(dateTime);
        } else {
            SortMessagingService.printToSystemErr("SORT SYSIN Date Format is not currently implemented:"+field);
            System.exit(16);
        }
        return null;
    }

    private static int addTimeToNewRecord(List<Byte> newRecord, String field, Charset charset, Integer position) {
        byte[] strdate = new byte[0];
        String format = field.substring(field.indexOf("TIME"));
        DateTimeFormatter dtf = null;
        LocalDateTime now = LocalDateTime.now();
        if (format.equalsIgnoreCase("TIME")) {
            dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
            strdate = dtf.format(now).getBytes(charset);
        } else if (format.equalsIgnoreCase("TIME1")) {
            dtf = DateTimeFormatter.ofPattern("HHmmss");
            strdate = dtf.format(now).getBytes(charset);
        } else if (format.startsWith("TIMENS=")) {
            String timeFormat = format.split("=")[1];
            if (timeFormat.equals("12"))
                dtf = DateTimeFormatter.ofPattern("hhmmss a");
            else if (timeFormat.equals("24"))
                dtf = DateTimeFormatter.ofPattern("HHmmss");
            else {
                SortMessagingService.printToSystemErr("Incorrect &TIMENS format: "+timeFormat);
                System.exit(16);
            }
            strdate = dtf.format(now).getBytes(charset);
        } else {
            SortMessagingService.printToSystemErr("SORT TIME Format is not currently implemented:"+field);
            System.exit(16);
        }
        addToNewRecord(position, newRecord, strdate);
        return strdate.length;
    }

    private static int addCharactersConstantToNewRecord(List<Byte> newRecord, String field, char constant, boolean isBlankSpaceConstant, Charset charset, Integer position, boolean keepHexValues) {
        int cPosition = 0;
        if (constant != ' ') // keep in mind that here 'X' is valid
            cPosition = field.indexOf(constant); // this is the character position of the field that we need to consider

        int numberOfTimes = 1;
        byte[] constantByteValue = null;
        /*
         * position 1 being the first character of the string, 2 the 2nd,...
         * This convention must be used consistently for start, end, length
         * */
        Integer startPosition = position;
        int padding = 0;
        try {
            /* This allows TO n[:m]CX'0''1' where n the start integer position
                               and m the repetition count
             -------------------------------------------------------------------------------------------------------- */
            if (cPosition > 0) {
                if (field.indexOf(':') != -1) { // check for the specific integer position starting pos field
                    /*
                     * We have 2 cases here
                     * case 1: TO nC'abc' : repeat n times the same character 'abc'
                     * case 2: TO n:mC'abc' : insert in position n  the character 'abc' m times
                     * */
                    if (startPosition == null) // for the first instance make sure to use 0 so it is not null
                        startPosition = 0;
                    // now we absorb the starting value n, but we keep in mind the size of the array so that we insert it in proper positions
                    startPosition += (Integer.valueOf(field.split(":")[0]) - 1);
                    // check whether it is exceeding the latest length
                    if (startPosition > newRecord.size())
                        padding = startPosition - newRecord.size();
                    if (field.indexOf(':') != cPosition - 1)
                        numberOfTimes = Integer.parseInt(field.substring(field.indexOf(':') + 1, cPosition));
                } else // CASE 1 where we repeat the pattern
                    numberOfTimes = Integer.parseInt(field.substring(0, cPosition));
            }
            if (isBlankSpaceConstant) {
                byte[] blankSpaces = new byte[numberOfTimes];
                Arrays.fill(blankSpaces, (byte) 0x20);
                addToNewRecord(null, newRecord, blankSpaces);
                return numberOfTimes;
            }
            String characterValue = field.substring(field.indexOf('\'') + 1, field.lastIndexOf('\''));
            if (constant == 'X') { // the hexadecimal case
                if (keepHexValues)
                    constantByteValue = DatatypeConverter.parseHexBinary(characterValue); // this is the final hex value
                else {
                    try {
                        constantByteValue = new String(DatatypeConverter.parseHexBinary(characterValue),
                                "IBM-273").getBytes(charset);
                    } catch (UnsupportedEncodingException e) {
                        logger.warning("There is a problem with parsing a constant hexadecimal value to ebcidic");
                        constantByteValue = new byte[0];
                    }
                }
            } else // this is simple copy of the source list from the startingPosition index
                constantByteValue = characterValue.getBytes(charset);
            // now we do the proper insertion

            for (int num = numberOfTimes; num > 0; num--) {
                addToNewRecord(startPosition, newRecord, constantByteValue);
                if (startPosition != null)
                    startPosition += constantByteValue.length;

            }
        }catch (NumberFormatException exc) {
            SortMessagingService.printToSystemErr("NUMBER FORMAT ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }catch ( StringIndexOutOfBoundsException exc) {
            SortMessagingService.printToSystemErr("INDEX ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }
        catch (Exception exc) {
            SortMessagingService.printToSystemErr("ERROR DURING SYMBOL SUBSTITUTION FOR THE FIELD: "+field);
            System.exit(16);
        }
        return  (numberOfTimes * constantByteValue.length+padding);
    }

    /** Overwrites a currentLine from its 'position' with another byte array
     *
     * @param writePos the starting position
     * @param oldRecord the byte array that will be overwritten
     * @param byteField the byte array that will be used to overwrite the currentLine
     * @return the overwritten currentLine
     */
    private static byte[] overWriteRecord(Integer writePos, byte[] oldRecord, byte[] byteField) {
        byte[] newRecord;
        if (writePos + byteField.length > oldRecord.length) {
            newRecord = oldRecord;
            newRecord = new byte[writePos + byteField.length];
            Arrays.fill(newRecord, (byte) 0x20);
            System.arraycopy(oldRecord, 0, newRecord, 0, oldRecord.length);
            oldRecord = newRecord;
        }
        // overWrite the data (the record was extended above if byteField reaches beyond its end)
        int i = writePos;
        for (int j = 0; j < byteField.length; j++) {
            oldRecord[i] = byteField[j];
            i++;
        }
        return oldRecord;
    }

    /** Adds an array of byte to an existing newRecord from position
     *
     * @param insertPos the position where the array of bytes will be added
     * @param newRecord the existing array of bytes that will be expanded
     * @param byteField the byte array that should be added
     */
    private static void addToNewRecord(Integer insertPos, List<Byte> newRecord, byte[] byteField) {
        if (insertPos == null) {
            for (byte b : byteField) {
                newRecord.add(b);
            }
            return;
        } else {
            int padding = insertPos - newRecord.size();
            /* pad the remaining of the Old record with 0x20 and place at the end the value*/
            while (padding > 0) {
                newRecord.add((byte) 0x20);
                padding--;
            }
            for (byte b : byteField) {
                newRecord.add(b);
            }
        }
    }

    public static List<Byte> toByteList(byte[] byteField) {
        List<Byte> byteList = new ArrayList<>();
        for (byte b : byteField) {
            byteList.add(b);
        }
        return byteList;
    }

    public static byte[] toPrimitiveByteArray(List<Byte> newRecord) {
        /*
         * The Byte[] is simply taken from the newRecord. There is no length validation
         *
         * */
        byte[] result = new byte[newRecord.size()];
        int i = 0;
        for (Byte b : newRecord) {
            result[i++] = b;
        }
        return result;
    }

    /**
     * Merges all byte arrays from a list of byte arrays into a single contiguous byte array
     *
     * @param byteArrayList A list of byte arrays
     * @return A merged byte array
     */
    public static byte[] listToPrimitiveByteArray(List<byte[]> byteArrayList) {
        // Pre-allocate array based on first array in list
        byte[] first = byteArrayList.get(0);
        int totalLength = first.length;
        for (int i = 1; i < byteArrayList.size(); i++) {
            byte[] array  = byteArrayList.get(i);
            totalLength += array.length;
        }
        byte[] result = Arrays.copyOf(first, totalLength);

        int offset = first.length;
        for (int i = 1; i < byteArrayList.size(); i++) {
            byte[] array  = byteArrayList.get(i);
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] toRecordLengthByteArray(List<Byte> newRecord, int recordLength) {
        byte[] result = new byte[recordLength];
        Arrays.fill(result, (byte) 0x20);
        for(int i=0; i< Math.min(recordLength, newRecord.size()); i++)
            result[i]=newRecord.get(i);
        return result;
    }

    /**
     * Returns the result of summing fields from a sorted file,
     * the result is *NOT SORTED*.
     *
     * @param outputFile Output file of the sort
     * @param recordLength Record length
     * @param parsedSumFields List of sum (field-start, field-length, field-format) arguments
     * @param sortFieldSpecs List of sort fields used in then sort
     * @param signFlag sign flag
     * @return List of summed records
     * @throws IOException - If something goes wrong with reading the input file
     */
    public static List<byte[]> getSummedRecords(File outputFile, int recordLength,
                                                  List<String> parsedSumFields,
                                                  List<SortField> sortFieldSpecs,
                                                HSORT.SignFlag signFlag) throws IOException {
        SortMessagingService.printToSystemOut("Perform SUM");
        List<byte[]> summedResult = new ArrayList<>();
        boolean isSumFieldNone = false;
        if(parsedSumFields ==null || parsedSumFields.size() ==1)
            isSumFieldNone=true;
        List<SumExpression> sumExpressions = SortUtils.getSumExpressions(parsedSumFields);

        try(InputStream inputStream = new FileInputStream(outputFile)) {
            byte[] currentRecord = new byte[recordLength];

            // Read first record and create its summary values
            int read = inputStream.read(currentRecord);
            if(read == -1) return summedResult; //no records to sum
            byte[] firstRecord = Arrays.copyOf(currentRecord, recordLength);
            BigDecimal[] currentSumByFields;
            if(parsedSumFields == null) {
                currentSumByFields = new BigDecimal[0];
            } else if(parsedSumFields.get(parsedSumFields.size()-1).startsWith("FORMAT")){
               currentSumByFields = new BigDecimal[parsedSumFields.size()/2]; // start,length pairs followed by a common FORMAT, e.g. 6,4,8,4,FORMAT=BI
            } else{
                currentSumByFields = new BigDecimal[parsedSumFields.size()/3]; // These fields are always divisible by 3
            }
            setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);

            // Compare current record with all the subsequent records
            while((read = inputStream.read(currentRecord)) != -1) {
                if(areRecordsEqualOnSortFields(firstRecord, currentRecord, sortFieldSpecs)) { // add fields to sum
                    if(!isSumFieldNone && addCurrentRecordNumFieldsToSum(currentRecord, currentSumByFields, sumExpressions, signFlag)) {
                        // The sum would not fit, so the group is closed and this record starts a new one.
                        updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                        summedResult.add(firstRecord);
                        firstRecord = Arrays.copyOf(currentRecord, recordLength);
                        setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    }
                } else { // change first record to current record version to compare with and add sum into previous first record
                    updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                    summedResult.add(firstRecord);
                    // Create new first record
                    firstRecord = Arrays.copyOf(currentRecord, recordLength);
                    setInitialSumFromFirstRecordFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
                }
            }
            updateFirstRecordWithSummedFields(firstRecord, currentSumByFields, sumExpressions, signFlag);
            summedResult.add(firstRecord); //the last first record is always added
        }
        return summedResult;
    }

    public static void setInitialSumFromFirstRecordFields(byte[] firstRecord,
                                                            BigDecimal[] currentSumByFields,
                                                            List<SumExpression> sumExpressions,
                                                           HSORT.SignFlag signFlag) {
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal value = SortUtils.toBigDecimalByPositionAndFormat(
                    firstRecord, sumExpression.start, sumExpression.end, sumExpression.format, signFlag);
            currentSumByFields[i] = value;
        }
    }

    /**
     * Adds the record's SUM fields to the sums. When a total would not fit its field, nothing is
     * added and true is returned: the record is then not summed into the group.
     */
    public static boolean addCurrentRecordNumFieldsToSum(byte[] currentRecord,
                                                        BigDecimal[] currentSumByFields,
                                                        List<SumExpression> sumExpressions,
                                                       HSORT.SignFlag signFlag) {
        BigDecimal[] newSums = new BigDecimal[sumExpressions.size()];
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            BigDecimal oldValue = currentSumByFields[i];
            BigDecimal value = SortUtils.toBigDecimalByPositionAndFormat(
                    currentRecord, sumExpression.start, sumExpression.end, sumExpression.format, signFlag);
            newSums[i] = oldValue.add(value);
            if (!fitsSumField(newSums[i], sumExpression)) {
                return true;
            }
        }
        System.arraycopy(newSums, 0, currentSumByFields, 0, newSums.length);
        return false;
    }

    private static boolean fitsSumField(BigDecimal sum, SumExpression sumExpression) {
        int fieldLength = sumExpression.end - sumExpression.start;
        java.math.BigInteger unscaled = sum.unscaledValue().abs();
        switch (sumExpression.format) {
            case ZD:
                return unscaled.toString().length() <= fieldLength;
            case PD:
                return unscaled.toString().length() <= fieldLength * 2 - 1;
            case FI:
                return sum.unscaledValue().bitLength() < fieldLength * 8;
            default:
                return true;
        }
    }

    public static void updateFirstRecordWithSummedFields(byte[] firstRecord,
                                                    BigDecimal[] currentSumByFields,
                                                    List<SumExpression> sumExpressions,
                                                          HSORT.SignFlag signFlag) {
        for(int i=0; i< sumExpressions.size(); i++) {
            SumExpression sumExpression = sumExpressions.get(i);
            int fieldLength = sumExpression.end - sumExpression.start;
            byte[] currentSum;
            if(sumExpression.format == ExpressionFormat.ZD) {
                if(HSORT.isSignFlagASCII()) {
                    currentSum = new DisplayP(currentSumByFields[i].longValue()).getBytes();
                } else {
                    currentSum = new DisplayH(currentSumByFields[i].longValue()).getBytes();
                }
                currentSum = SortUtils.extractLeadingZeros(currentSum);
            } else if(sumExpression.format == ExpressionFormat.PD) {
                currentSum = toPackedDecimalByteArray(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            } else if(sumExpression.format == ExpressionFormat.FI) {
                currentSum = toSignedFixedPoint(currentSumByFields[i].unscaledValue().toString(), fieldLength);
            } else {
                throw new IllegalArgumentException("Unsupported expression format!");
            }
            if(currentSum.length == fieldLength) {
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start, currentSum);
            } else if(currentSum.length < fieldLength) { //if its smaller, then padd with zeroes
                byte[] leadingZeros = new byte[fieldLength - currentSum.length];
                Arrays.fill(leadingZeros, (byte)'0');
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start, leadingZeros);
                SortUtils.replacePartOfByteArray(firstRecord, sumExpression.start + (fieldLength - currentSum.length), currentSum);
            } else {
                throw new SumOverflowException("OVERFLOW DURING SUMMATION - RC=16");
            }
        }
    }

    private static byte[] extractLeadingZeros(byte[] arr) {
        int len = arr.length;
        int firstNonZero;
        for(firstNonZero = 0; firstNonZero < len && arr[firstNonZero] == (byte)'0';) {
            firstNonZero++;
        }
        return Arrays.copyOfRange(arr, firstNonZero, arr.length);
    }

    private static BigDecimal toBigDecimalByPositionAndFormat(byte[] record, int startIndex, int endIndex, ExpressionFormat format, HSORT.SignFlag signFlag) {
        byte[] value = Arrays.copyOfRange(record, startIndex, endIndex);
        if(format == ExpressionFormat.FI){
            return convertFItoBigDecimal(value);
        }
        BignumType bignum;
        switch (format) {
            case BI:
                bignum = new Binary();
                break;
            case ZD:
                if (!isValidZonedDecimal(value)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                bignum = HSORT.isSignFlagASCII() ? new DisplayP() : new DisplayH();
                break;
            case PD:
                if (!isValidPackedDecimal(value)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                bignum = new PackedDecimalI();
                break;
            default:
                throw new IllegalArgumentException("Sum field format is invalid! Possible formats: BI, ZD, PD, but received: " + format);
        }
        return FieldComparator.toBigDecimal(bignum, value);
    }

    /**
     * Generate a list of SumExpression objects from a list of arguments
     * 1st sample is from the Sum FIELDS=(1,5,ZD,11,5,ZD,16,5,ZD)
     * 2nd is from  SUM FIELDS=(6,4,8,4,FORMAT=BI)
     *
     * @param parsedSumFields List of sum (field-start, field-length, field-format) arguments
     * @return List of sum expressions representing sum arguments
     */
    public static List<SumExpression> getSumExpressions(List<String> parsedSumFields) {
        if(parsedSumFields == null || parsedSumFields.size() ==1) return new ArrayList<>();
        String lastField = parsedSumFields.get(parsedSumFields.size()-1);
        String commonFormat = null;
        if(lastField.startsWith("FORMAT=")) {
            commonFormat = lastField.split("=")[1]; //takes for example BI
            parsedSumFields = parsedSumFields.subList(0, parsedSumFields.size()-1);
        }
        List<SumExpression> sumExpressions = new ArrayList<>();
        if(commonFormat==null) {   // SUM FIELDS=(1,5,ZD)
            if(parsedSumFields.size()%3 != 0)
                throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 3");
            for(int i=0; i<parsedSumFields.size(); i+=3) {
                SumExpression sumExpression = new SumExpression();
                sumExpression.start = Integer.parseInt(parsedSumFields.get(i)) -1;//in java the indexes start from 0
                sumExpression.end = sumExpression.start + Integer.parseInt(parsedSumFields.get(i+1));
                sumExpression.setFormat(parsedSumFields.get(i+2));
                sumExpressions.add(sumExpression);
            }
        }
        else { // SUM FIELDS=(6,4,8,4,FORMAT=BI)
            if (parsedSumFields.size() % 2 != 0)
                throw new IllegalArgumentException("Parsed sum fields doesn't have the right size - must be divisible by 2");
            for (int i=0; i<parsedSumFields.size(); i+=2) {
                SumExpression sumExpression = new SumExpression();
                // keep in mind JAVA indexes start from 0 but sort positions from 1
                sumExpression.start = Integer.parseInt(parsedSumFields.get(i)) - 1;
                sumExpression.end = sumExpression.start + Integer.parseInt(parsedSumFields.get(i + 1));
                sumExpression.setFormat(commonFormat);
                sumExpressions.add(sumExpression);
            }
        }
        return sumExpressions;
    }

    public static boolean areRecordsEqualOnSortFields(byte[] firstRecord, byte[] secondRecord, List<SortField> sortFieldSpecs) {
        for(SortField fieldSpec : sortFieldSpecs) {
            for(int i=fieldSpec.start -1; i< fieldSpec.start +fieldSpec.length -1; i++) {
                if(firstRecord[i] != secondRecord[i])
                    return false;
            }
        }
        return true;
    }
    // ---- members moved from SortUtils.8.java ----
    /*
     * Helpers for applying sort control statements such as SKIPREC, STOPAFT, NRECS, INCLUDE/OMIT,
     * OUTFIL trailers and INREC, plus packed-decimal, fixed-point and byte-array utilities.
     */

	public static void replacePartOfByteArray(byte[] old, int startIndex, byte[] chunk) {
	    ByteBuffer byteBuffer = ByteBuffer.wrap(old);
	    byteBuffer.position(startIndex);
	    byteBuffer.put(chunk);
	}

	public static byte[] toPackedDecimalByteArray(String data, int byteCount) {
		byte[] bytes = new byte[byteCount];
		int length = data.length();
		boolean isNegative = false;
		if (data.charAt(0) == '-') {
			isNegative = true;
			data = data.substring(1);
			length--;
		}
		if (length % 2 == 0) {
			data = "0" + data;
			length++;
		}
		int neededBytes =  (int) (((float) (length + 1) / 2) + 0.5);
		int extraBytes = neededBytes - byteCount;
		if (extraBytes < 0) {
			for (int i = 0; i < -extraBytes; i++) {
				bytes[i] = (byte) 0;
			}
		} else if (extraBytes > 0) {
			// When the value is too wide, whole leading digits are dropped, keeping the rightmost
			// ones. Each unit of extraBytes removes two digits, a whole byte.
			data = data.substring(extraBytes * 2);
			length = length - extraBytes * 2;
			extraBytes = 0;
		}
		for (int pos = 0; pos < length; pos++) {
			String digit = data.substring(pos, pos + 1);
			int now = (pos / 2) - extraBytes;
			if ((pos % 2 == 0)) {
				bytes[now] = (byte) (Byte.parseByte(digit) << 4);
			} else {
				bytes[now] |= (byte) (Byte.parseByte(digit) & 0xF);
			}
		}
		int PlusSign = 12;
		int MinusSign = 13;
		if (isNegative) {
			bytes[byteCount - 1] |= (byte)MinusSign;
		} else {
			bytes[byteCount - 1] |= (byte)PlusSign;
		}
		return bytes;
	}

	public static byte[] toPackedDecimalByteArrayPDF(String data, int byteCount) {
		byte[] bytes = new byte[byteCount];
		int length = data.length();
		boolean isNegative = false;
		if (data.charAt(0) == '-') {
			isNegative = true;
			data = data.substring(1);
			length--;
		}
		if (length % 2 == 0) {
			data = "0" + data;
			length++;
		}
		int neededBytes =  (int) (((float) (length + 1) / 2) + 0.5);
		int extraBytes = neededBytes - byteCount;
		if (extraBytes < 0) {
			for (int i = 0; i < -extraBytes; i++) {
				bytes[i] = (byte) 0;
			}
		} else if (extraBytes > 0) {
			data = data.substring(extraBytes);
			length = length - extraBytes;
			extraBytes = 0;
		}
		for (int pos = 0; pos < length; pos++) {
			String digit = data.substring(pos, pos + 1);
			int now = (pos / 2) - extraBytes;
			if ((pos % 2 == 0)) {
				bytes[now] = (byte) (Byte.parseByte(digit) << 4);
			} else {
				bytes[now] |= (byte) (Byte.parseByte(digit) & 0xF);
			}
		}
		int PlusSign = 15;
		int MinusSign = 13;
		if (isNegative) {
			bytes[byteCount - 1] |= (byte)MinusSign;
		} else {
			bytes[byteCount - 1] |= (byte)PlusSign;
		}
		return bytes;
	}

	/**
	 * Gives the big-endian two's-complement form of an integer, cut or left-padded with sign bytes
	 * to byteCount bytes. Input must parse as an integer, or NumberFormatException is thrown.
	 */
	public static byte[] toSignedFixedPoint(String data, int byteCount) {
		// BigInteger gives the minimal two's-complement bytes, so -1 becomes the single byte FF.
		BigInteger value = new BigInteger(data);
		byte[] bytes = value.toByteArray();
		byte[] response = new byte[byteCount];
		if (bytes.length > byteCount) {
			for (int i = bytes.length - byteCount, j = 0; i < bytes.length; i++, j++) {
				response[j] = bytes[i];
			}
		} else {
			// Padding on the left with the sign byte (00 or FF) keeps the value.
			if (bytes.length < byteCount) {
				for (int i = 0; i < byteCount - bytes.length; i++) {
					response[i] = (byte) (value.signum() < 0 ? 0xFF : 0);
				}
			}
			System.arraycopy(bytes, 0, response, byteCount - bytes.length, bytes.length);
		}
		return response;
	}
	private static BigDecimal convertFItoBigDecimal(byte[] binaryArray) {
		StringBuilder binaryString = new StringBuilder();
		for (byte b : binaryArray) {
			binaryString.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
		}
		// Check if it is a negative number
		// In two's complement, a number is negative if the most significant bit is 1
		boolean isNegative = binaryString.charAt(0) == '1';
	    // If it is negative, invert the bits and add 1
	    if (isNegative) {
	        int length = binaryString.length();
	        int rightmostOneIndex = binaryString.toString().lastIndexOf('1');
	        if (rightmostOneIndex != -1) {
	            // Invert bits from the rightmost '1' to the end
	            for (int i = length - 1; i >= rightmostOneIndex; i--) {
	                binaryString.setCharAt(i, binaryString.charAt(i) == '0' ? '1' : '0');
	            }
	            // Invert all bits
	            for (int i = 0; i < length; i++) {
	                binaryString.setCharAt(i, binaryString.charAt(i) == '0' ? '1' : '0');
	            }
	        }
	    }
	    // Convert the binary string to a decimal number
	    BigDecimal decimalResult = convertBinaryStringtoBigDecimal(binaryString);
	    // Apply the negation to the result if it is a negative number
	    if (isNegative) {
	        decimalResult = decimalResult.negate();
	    }
	    return decimalResult;
	}
	private static BigDecimal convertBinaryStringtoBigDecimal(StringBuilder binaryString) {
	    BigDecimal decimalResult = new BigDecimal(0);
	    BigDecimal powerOfTwo = BigDecimal.ONE;

	    for (int i = binaryString.length() - 1; i >= 0; i--) {
	        char bit = binaryString.charAt(i);
	        if (bit == '1') {
	            decimalResult = decimalResult.add(powerOfTwo);
	        }
	        powerOfTwo = powerOfTwo.multiply(BigDecimal.valueOf(2));
	    }

	    return decimalResult;
	}
	public static boolean isConditionFound(List<String> sysInRead, String condition) {
		return isConditionFound(sysInRead, condition, false);
	}
	/**
	 * Detect a specific special condition anywhere in the SYSIN
	 * @param  sysInRead - SYSIN
	 * @param condition - a string representing a condition to search for
	 * @return true if a condition is found, false otherwise
	 */
	public static boolean isConditionFound(List<String> sysInRead, String condition, boolean skipComments) {
		for (String line: sysInRead) {
			if (skipComments && line.startsWith("*")) {
				continue;
			}
			if (line.contains(condition)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Detect a common condition anywhere in the SYSIN
	 * @param  sysInRead - SYSIN
	 * @param statement - a string representing a condition to search for
	 * @return true if a condition is found, false otherwise
	 */
	public static boolean isCommonConditionFound(List<String> sysInRead, String statement) {
		boolean retVal = false;
		String previousStatement = "";
		boolean endOfStatement = false;
		for (int i = 0; i < sysInRead.size(); i++) {
			String currentLine = sysInRead.get(i).stripTrailing();
			if (currentLine.startsWith("*")) {
				continue;
			}
			if (!currentLine.stripLeading().startsWith(statement)) {
				if (endOfStatement) {
					previousStatement = "";
				}
				String previousLine = "";
				for (String line: sysInRead.get(i).split("\\s{2,}")) {
					if (line == null || line.isBlank()) {
						previousLine += "  ";
					} else {
						previousLine += line;
						break;
					}
				}
				if (!previousLine.split("[^']\\*[^']")[0].stripTrailing().endsWith(",")) {
					endOfStatement = true;
				} else {
					endOfStatement = false;
				}
				previousStatement += previousLine.split("[^']\\*[^']")[0];
				continue;
			}
			retVal = true;
			if (previousStatement.stripTrailing().endsWith(",")) {
				for (String operation: OPERATIONS) {
					if (previousStatement.matches(operation)) {
						retVal = false;
						break;
					}
				}
			}
			if (retVal) {
				return retVal;
			}
		}
		return retVal;
	}
	/**
	 * Build an SQL expression that casts a substring of the record data to the given format.
	 * @return the cast expression, null for unsupported formats
	 */
	public static String castToType(ExpressionFormat format, int fieldStart, int fieldOffSet) {
		if (format == ExpressionFormat.CH) {
			return String.format("CAST(SUBSTRING(data, %d, %d) AS CHAR(%d))", fieldStart, fieldOffSet, fieldOffSet);
		} else if (format == ExpressionFormat.PD) {
            return String.format("CAST(dbo.unpack_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffSet);
        } else if (format == ExpressionFormat.ZD) {
            return String.format("CAST(dbo.zoned_numeric_bytes(SUBSTRING(data, %d, %d)) AS BIGINT)", fieldStart, fieldOffSet);
        }

        return null;
    }
	public static List<File> getInputFilesAfterSkiprec(List<File> inputFiles, int recordLength, int skiprec,
			Charset charset, boolean loggingOn) throws IOException {
		if (skiprec == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform SKIPREC");
		List<File> filesAfterSkiprec = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterSkiprec = getFileAfterSkiprec(file, index++, recordLength, skiprec, charset, loggingOn);
			filesAfterSkiprec.add(fileAfterSkiprec);
		}
		// the records are skipped now: the copy does not skip them again
		HSORT.setSkippedCount(skiprec);
		return filesAfterSkiprec;
	}

	private static File getFileAfterSkiprec(File file, int index, int length, int skiprec, Charset charset,
			boolean loggingOn)
			throws IOException {
		File fileAfterSkiprec = new File("fileSkiprec_" + index);
		fileAfterSkiprec.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterSkiprec));) {
			byte[] record = new byte[length];
			int numSkipped = 0;
			int recordsWritten = 0;
			while (is.read(record) != -1) {
				if (numSkipped < skiprec) {
					// skip this record
				} else {
					String recordWithCharset = new String(record, charset);
					os.write(recordWithCharset.getBytes(charset));
					recordsWritten++;
					if (loggingOn)
						SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterSkiprec.getName(), false);
				}
				numSkipped++;
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterSkiprec.getName(), true);
		}
		return fileAfterSkiprec;
	}

	public static List<File> getInputFilesAfterIncludeOmit(List<File> inputFiles, int recordLength,
			List<IncludeCondition> includeConditions, boolean isInclude, Charset charset, boolean loggingOn)
			throws IOException {
		if (includeConditions == null || includeConditions.isEmpty()) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform INCLUDE/OMIT");
		List<File> filesAfterIncludeOmit = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterIncludeOmit = new File("fileIncludeOmit_" + index++);
			fileAfterIncludeOmit.deleteOnExit();
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					BufferedOutputStream outputStream = new BufferedOutputStream(
							new FileOutputStream(fileAfterIncludeOmit));) {
				byte[] record = new byte[recordLength];
				int recordsWritten = 0;
				while (inputStream.read(record) != -1) {
					if (isConditionApplied(record, includeConditions, isInclude, charset)) {
						outputStream.write(record);
						recordsWritten++;
						if (loggingOn)
							SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), false);
					}
				}
				outputStream.flush();
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterIncludeOmit.getName(), true);
			}
			filesAfterIncludeOmit.add(fileAfterIncludeOmit);
		}
		return filesAfterIncludeOmit;
	}

	public static long applyOutfilIncludeOmit(File outFile, int recordLength,
			List<IncludeCondition> includeConditions,
			Map<String, List<IncludeCondition>> ifTrailConditions,
			boolean isInclude, Charset charset, boolean loggingOn) throws IOException {
		if (includeConditions == null || includeConditions.isEmpty()) {
			return -1;
		}
		SortMessagingService.printToSystemOut("Perform OUTFIL " + (isInclude ? "INCLUDE" : "OMIT"));
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		try (InputStream inputStream = new FileInputStream(outFile)) {
			byte[] currentRecord = new byte[recordLength];
			while (inputStream.read(currentRecord) != -1) {
				if (isConditionApplied(currentRecord, includeConditions, isInclude, charset) ||
						isIfTrailConditionApplied(currentRecord, ifTrailConditions, charset)) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}
		copyToOutputFile(outRecResult, outFile, loggingOn);
		return outRecResult.size();
	}

	/**
	 * Apply OUTFIL IFTRAIL parameters to write trailer records to sort output.
	 * @param outFile File for writing a trailer.
	 * @param recordLength Record length.
	 * @param recordCount The number of records processed.
	 * @param ifTrailConditions Conditions for writing a trailer record.
	 * @param charset Character set to use.
	 * @throws IOException If I/O error occurred.
	 */
	public static void applyOutfilIfTrail(File outFile, int recordLength, long recordCount,
			Map<String, List<IncludeCondition>> ifTrailConditions, Charset charset) throws IOException {
		if (ifTrailConditions == null || ifTrailConditions.isEmpty()) {
			return;
		}
		List<byte[]> outRecResult = new ArrayList<byte[]>();
		try (InputStream inputStream = new FileInputStream(outFile)) {
			byte[] currentRecord = new byte[recordLength];
			while (inputStream.read(currentRecord) != -1) {
				boolean ifTrailFound = false;
				for (String trlUpd : ifTrailConditions.keySet()) {
					if (isConditionApplied(currentRecord, ifTrailConditions.get(trlUpd), true, charset)) {
						ifTrailFound = true;
						if (trlUpd.matches("\\d+:(COUNT+).*")) {
							int position = Integer.valueOf(trlUpd.split(":")[0]) - 1;
							Long count = recordCount + Integer.valueOf(trlUpd.split("COUNT\\+")[1].split("=")[0]) - 1L;
							String edit = "(" + trlUpd.split("EDIT=\\(")[1].split("\\)")[0] + ")";
							byte[] editCount = applyEdit(count.toString().getBytes(charset), edit, charset,
									ExpressionFormat.ZD, "", false);
							System.arraycopy(editCount, 0, currentRecord, position, editCount.length);
							outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
						} else {
							SortMessagingService.printToSystemErr("Unsupported TRLUPD format: " + trlUpd);
							System.exit(16);
						}
						break;
					}
				}
				if (!ifTrailFound) {
					outRecResult.add(Arrays.copyOf(currentRecord, recordLength));
				}
			}
		}
		copyToOutputFile(outRecResult, outFile, false);
		return;
	}

	/**
	 * Rewrite the original output file with the records from the provided list.
	 * @param result List of records to write to a file.
	 * @param output Output file handle.
	 * @param loggingOn true for showing the number of processed records, false otherwise.
	 * @throws IOException If I/O error occurred.
	 */
	public static void copyToOutputFile(List<byte[]> result, File output, boolean loggingOn) throws IOException {
		try (OutputStream outputStream = new FileOutputStream(output)) {
			long recordsWritten = 0;
			for (byte[] record : result) {
				outputStream.write(record);
				recordsWritten++;
				if (loggingOn) {
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), false);
				}
			}
			outputStream.flush();
			if (loggingOn) {
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, output.getName(), true);
			}
		}
	}

	public static List<File> getInputFilesAfterStopaft(List<File> inputFiles, int recordLength, int stopaft,
			Charset charset, boolean loggingOn) throws IOException {
		if (stopaft == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform STOPAFT");
		List<File> filesAfterStopaft = new ArrayList<File>();
		if (inputFiles != null) {
			for (int index = 0; index < inputFiles.size(); index++) {
				filesAfterStopaft.add(getFileAfterStopaft(inputFiles.get(index), index, recordLength, stopaft, charset,
						loggingOn));
			}
		}
		return filesAfterStopaft;
	}

	private static File getFileAfterStopaft(File file, int index, int length, int stopaft, Charset charset,
			boolean loggingOn) throws IOException {
		File fileAfterStopaft = new File("fileStopaft_" + index);
		fileAfterStopaft.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterStopaft));) {
			byte[] record = new byte[length];
			int recordsWritten = 0;
			// copy records until stopaft of them have been written
			while (is.read(record) != -1 && recordsWritten < stopaft) {
				String recordWithCharset = new String(record, charset);
				os.write(recordWithCharset.getBytes(charset));
				recordsWritten++;
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterStopaft.getName(), false);
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterStopaft.getName(), true);
		}
		return fileAfterStopaft;
	}

	public static List<File> getInputFilesAfterNrecs(List<File> inputFiles, int recordLength, int nrecs,
			Charset charset, boolean loggingOn) throws IOException {
		if (nrecs == 0) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform NRECS");
		List<File> filesAfterNrecs = new ArrayList<File>();
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterNrecs = getFileAfterNrecs(file, index++, recordLength, nrecs, charset, loggingOn);
			filesAfterNrecs.add(fileAfterNrecs);
		}
		return filesAfterNrecs;
	}

	private static File getFileAfterNrecs(File file, int index, int length, int nrecs, Charset charset,
			boolean loggingOn) throws IOException {
		File fileAfterNrecs = new File("fileNrecs_" + index);
		fileAfterNrecs.deleteOnExit();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fileAfterNrecs));) {
			byte[] record = new byte[length];
			int recordsWritten = 0;
			while (is.read(record) != -1 && recordsWritten < nrecs) {
				String recordWithCharset = new String(record, charset);
				os.write(recordWithCharset.getBytes(charset));
				recordsWritten++;
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterNrecs.getName(), false);
			}
			os.flush();
			if (loggingOn)
				SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterNrecs.getName(), true);
		}
		return fileAfterNrecs;
	}

	public static List<File> getInputFilesAfterInrec(Integer jobId, String tempDir, List<File> inputFiles,
			int[] inRecLength, List<String> commonParsedInRecFields, List<String> commonParsedInRecParse,
			List<String> commonParsedInRecOverLays, List<String> findRepFields,
			Charset charset, boolean loggingOn) throws IOException {
		if (commonParsedInRecFields == null && commonParsedInRecOverLays == null && findRepFields == null) {
			return inputFiles;
		}
		SortMessagingService.printToSystemOut("Perform INREC" + "\n\tTemp. Directory: " + tempDir.trim());
		int oldLength = inRecLength[0];
		List<File> filesAfterInrec = new ArrayList<File>();
		String jobIdStr = jobId != null ? jobId.toString() : "00000";
		int index = 0;
		for (File file : inputFiles) {
			File fileAfterInrec = new File(tempDir + File.separator + "JOB" + jobIdStr + ".fileInrec_" + index++);
			fileAfterInrec.deleteOnExit();
			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
					BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(fileAfterInrec));) {
				SortUtils.initSeqNum();
				byte[] oldRecord = new byte[oldLength];
				int recordsWritten = 0;
				while (inputStream.read(oldRecord) != -1) {
					byte[] newRecord = manipulateRecord(oldRecord, commonParsedInRecFields, commonParsedInRecParse, inRecLength, charset);
					newRecord = overLayRecord(newRecord, commonParsedInRecOverLays, charset);
					// An OVERLAY item past the record's end lengthens the record.
					inRecLength[0] = Math.max(inRecLength[0], newRecord.length);
					newRecord = findRepRecord(newRecord, findRepFields, inRecLength, charset);
					outputStream.write(newRecord);
					recordsWritten++;
					if (loggingOn)
						SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), false);
				}
				outputStream.flush();
				if (loggingOn)
					SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileAfterInrec.getName(), true);
			}
			filesAfterInrec.add(fileAfterInrec);
		}
		SortMessagingService.printInrecLength(inRecLength[0]);
		return filesAfterInrec;
	}
    // ---- members moved from SortUtils.9.java ----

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
				ExecutorService executorService = Executors.newSingleThreadExecutor();
				List<Callable<List<Map<String,CollationKey>>>> taskList = new ArrayList<>();
				Long remainingBytes = new File(getFilePathWithRemovedProtocols(inputFile)).length();
				Long maxBytesPerThread = (long) recLen * HSORT.getmaxItemsPerFile();
				//If it's overflowing, make sure each thread holds as many whole records as fit in an int
				if (maxBytesPerThread > Integer.MAX_VALUE) {
					long maxItemsPossible = Math.floorDiv(Integer.MAX_VALUE - recLen, recLen); 
					maxBytesPerThread = recLen * maxItemsPossible;
				}
				int bytesPerThread = maxBytesPerThread.intValue();
				int bytesToRead;
				
				while (remainingBytes > 0) {
					bytesToRead = bytesPerThread < remainingBytes ? bytesPerThread : remainingBytes.intValue();
					
					if (bytesToRead % recLen != 0) {
				    	SortMessagingService.printToSystemOut("Incorrect byte length when populating collation keys for " + inputFile.getPath());
				    	SortMessagingService.printToSystemOut("Collation keys will not be used.");
				    	return collationKeysForSortFields;
				    }
					
					byte[] records = new byte[bytesToRead];
					inputStream.read(records);		
			
					taskList.add(() -> getCollationKeys(records, recLen, sortFieldSpecsToApply, charset));
					
					remainingBytes = remainingBytes - bytesToRead;
				}
				
				List<Future<List<Map<String,CollationKey>>>> threadResults = executorService.invokeAll(taskList);
			    executorService.shutdown();
					
				for (Future<List<Map<String,CollationKey>>> result : threadResults) {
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
				byte[] slice = Arrays.copyOfRange(records, recordEnd + spec.start - 1, recordEnd + spec.start + spec.length - 1);
        		String recSlice = new String(slice, charset);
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
			collationKeysForSortFields.add(new ConcurrentHashMap<String, CollationKey>(getExactCapacity((int) capacity)));
		}
		
		return collationKeysForSortFields;
	} 
	
	private static int getExactCapacity(int expectedSize) {
        if (expectedSize < 3) {
        	return expectedSize + 1;
        } else if (expectedSize < MAX_POWER_OF_TWO) {
        	return (int) (expectedSize / 0.75f + 1.0f);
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
		if (writeToVSAM == null || writeToVSAM.size() < outputFiles.size()) {
			return;
		}

		int index = 0;
		for (File outFile : outputFiles) {
			if (writeToVSAM.get(index)) {
				outFile.deleteOnExit();
				SortMessagingService.printToSystemOut("Start writing to VSAM...");

				int dataColumnSize = getDataColumnSize(outFile.getName());
				
				if (recLen > dataColumnSize) {
					handleRecordSizeMisMatchOnVSAMWrite(recLen, dataColumnSize);
				}
				
				DCB currDCB = DCBs.get(index);
				COBOLFile outCF = new COBOLFile(currDCB);
				COBOLFile.Mode writeMode = disposition == Utils.Disp.NEW ? COBOLFile.Mode.WRITE : COBOLFile.Mode.READWRITE;
				    
				if (!outCF.open(writeMode, Boolean.TRUE)) {
					Utils.log(false, "HCI234E", new Object[]{DCBs.get(index).getDatasetNamePath()});
					outFile.delete();
					return;
				}
				
				long numRecordsWritten = 0;
				byte[] record = new byte[recLen]; 
				try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outFile))) {		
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
		Pattern pattern = Pattern.compile("(0x.*)"); 
		Matcher matcher = pattern.matcher(errorMessage); 
		if (matcher.find()) 
		{ 	
			String hexCode = matcher.group();
			hexCode = hexCode.substring(2, hexCode.length() -2);

			byte[] bytes = DatatypeConverter.parseHexBinary(hexCode);
			Charset columnCharset = isKeyColumnEBCDIC(fileName) ? CP_1047 : charset;
			return new String(bytes, columnCharset);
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
		String sqlTableName = fileName.replaceAll("\\.", "_").toLowerCase(); 
		Connection conn = getSQLConnection();
		DatabaseMetaData databaseMetaData = conn.getMetaData();
		return databaseMetaData.getColumns(null, null, sqlTableName, null);
	}
	
	//Transform the key from record
	private static String getDuplicateKey(byte[] record, Charset charset, DCB dcb) {
		byte[] keyInBytes = Arrays.copyOfRange(record, dcb.getKeyOffset()[0], dcb.getKeyOffset()[0] + dcb.getKeyLength()[0]);
		return new String(keyInBytes, charset);
	}
	
	private static void handleDuplicateKeysOnVSAMWrite(String duplicateKey, Charset charset, long numRecordsRead, long numRecordsSkipped, long numRecordsWritten) {
		int utilRC = 16;
		String message = String.format("Error: duplicate record key found! Key : %s", duplicateKey);
		Utils.log(false, "HCI001E", new Object[] {message});
		System.err.print(message);
		logStatistics("HSORT", numRecordsRead, numRecordsSkipped, numRecordsWritten);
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
		
		if (output.exists()) {
			return output;
		}
		
		if (!output.createNewFile()) {
			Utils.log(true, "HCI918E", new Object[]{output.getName()});
			System.exit(16);
		}
		
		return output;
	}
    // ---- members moved from SortUtils.10.java ----
    /*
     * Provides implementations for overall checks of sort statement syntax and
     * semantics.
     */

    /**
     * Ensure that all the operations that the parser allows are supported by our implemented grammar.
     *
     * @param sysInRead Lines read from SYSIN
     * @return false to indicate that an unsupported operation was identified.
     */
    public static boolean areAllOperationsAllowed(List<String> sysInRead) {
        for (String line : sysInRead) {
            if (line.matches("^\\s+[^\\s\\d]+\\s+[^\\s]+")) { // ensure not comment line
                boolean matched = false;
                for (String regstr : ALLOWED_OPERATIONS) {
                    if (line.matches(regstr)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    SortMessagingService.printToSystemErr("Unsupported Operation :" + line);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks if sort statement is correct according to DFSORT rules.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if sort statement is correct.
     */
    public static boolean isSortFieldStatementCorrect(List<String> sysInRead) {
        List<SortExpression> sortExpressions = new ArrayList<>();
        try {
            sortExpressions = SortSysInParser.getSortExpressions(sysInRead);
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
            return false;
        }
        if (sortExpressions.isEmpty() && !SortSysInParser.sortMergeCopyExpressionExists(sysInRead)) {
            SortMessagingService.printToSystemOut("No SORT FIELDS or MERGE FIELDS statement present. Entire record will be used.");
        }
        return true;
    }

    /**
     * Checks if INCLUDE/OMIT statements are correct.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if INCLUDE/OMIT statements are correct.
     */
    public static boolean areIncludeOmitStatementsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.parseIncludeCondition(sysInRead);
            SortSysInParser.parseOmitCondition(sysInRead);
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
            return false;
        }
        if (isConditionFound(sysInRead, "INCLUDE COND=") && isConditionFound(sysInRead, "OMIT COND=")) {
            SortMessagingService.printToSystemErr("Both INCLUDE and OMIT conditions are present.");
            return false;
        }
        return true;
    }

    /**
     * Checks if INREC/OUTREC statements are correct (not missing brackets).
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if INREC/OUTREC statements are correct.
     */
    private static boolean areInrecOutrecStatementsBracketsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.getFieldsFor(sysInRead, "OUTREC");
            SortSysInParser.getFieldsFor(sysInRead, "INREC");
            return true;
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
        }
        return false;
    }

    /**
     * Checks if SUM statement is correct (not missing brackets).
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if SUM statement is correct.
     */
    private static boolean areSumStatementBracketsCorrect(List<String> sysInRead) {
        try {
            SortSysInParser.getFieldsFor(sysInRead, "SUM");
            return true;
        } catch (IllegalArgumentException iae) {
            SortMessagingService.printToSystemErr(iae.getMessage());
        }
        return false;
    }

    /**
     * Checks if SYSIN includes record length statement.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if SYSIN includes record length statement.
     */
    private static boolean isRecordLengthSpecified(List<String> sysInRead) {
        int length = SortSysInParser.getRecordLength(sysInRead);
        if (length == 0) {
            SortMessagingService.printToSystemErr("Record length should be specified.");
            return false;
        }
        return true;
    }

    /**
     * Checks if the record type is fixed.
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true only if the record type is acceptable.
     */
    private static boolean isRecordTypeSpecified(List<String> sysInRead) {
        DCB inputDCB = getInDCB();
        String recordType = SortSysInParser.getRecordType(sysInRead, inputDCB);

        // SYNC, IBMV and IBMVB records skip this check.
        if (inputDCB != null
            && !inputDCB.hasProtocol(DCB.Protocol.SYNC)
            && !inputDCB.hasProtocol(DCB.Protocol.IBMV)
            && !inputDCB.hasProtocol(DCB.Protocol.IBMVB)
            && inputDCB.getOrientation() != DCB.Orientation.LINESEQUENTIAL
            && !recordType.equals("F")
            && !recordType.equals("FB")
            && !recordType.equals("FBA")
            // This check can be omitted when punch dd is present
            && !isConditionFound(sysInRead, "OUTFIL PUNCH", true)) {
            SortMessagingService.printToSystemErr("Record type should be fixed.");
            return false;
        }
        return true;
    }

    /**
     * Checks if the given SysIn has syntax errors w.r.t DFSort language
     *
     * @param sysInRead SYSIN lines.
     * @return Returns true, if there are no syntax errors
     */
    public static boolean noSyntaxErrors(List<String> sysInRead) {
        if (areAllOperationsAllowed(sysInRead)
                && isSortFieldStatementCorrect(sysInRead)
                && areIncludeOmitStatementsCorrect(sysInRead)
                && areInrecOutrecStatementsBracketsCorrect(sysInRead)
                && areSumStatementBracketsCorrect(sysInRead)
                && isRecordLengthSpecified(sysInRead)
                && isRecordTypeSpecified(sysInRead)) {
            return true;
        }
        return false;
    }

    /**
     * Method to get Input DCB object
     *
     * @return instance of DCB Input
     */
    public static DCB getInDCB() {
        DCB inDCB = null;
        boolean isSortdbin = false;
        List<String> DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTIN);
        if (DSNPaths.isEmpty()) {
            DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTDBIN);
            if (!DSNPaths.isEmpty()) {
                isSortdbin = true;
            }
        }
        if (!DSNPaths.isEmpty()) {
            inDCB = SortUtils.getInOutDCBs(DSNPaths).get(0);
            // for partitioned data set
            String datasetName = inDCB.getDatasetName();
            if (isPDS(datasetName) && (!isSortdbin)) {
                String PDSDSNPath = null;
                if (inDCB instanceof DCBDB) {
                    TreeMap<String, String> ddNames = new TreeMap<>(Utils.getDDNames());
                    String memberDSNPath = ddNames.entrySet().stream()
                            .filter(e -> e.getKey().startsWith(DSNLabelPrefix.SORTIN.getPrefix())).findFirst().get().getValue();

                    for (String dataLibPath : Utils.DataLib(true)) {
                        // take out the catalog path to assign the name to datasetNamePath
                        if (memberDSNPath.contains(dataLibPath + File.separator)) {
                            memberDSNPath = memberDSNPath.replace(dataLibPath + File.separator, "");
                            break;
                        }
                    }
                    int memberIndex = memberDSNPath.lastIndexOf(datasetName);
                    if(memberIndex > 0){
                        PDSDSNPath = new StringBuilder(memberDSNPath).replace(memberIndex - 1, memberDSNPath.length(), "").toString().replace(File.separator, ".");
                    }

                } else {
                    String memberDSNPath = inDCB.getDatasetNamePath();
                    int memberIndex = memberDSNPath.lastIndexOf(datasetName);
                    if(memberIndex > 0){
                        PDSDSNPath = new StringBuilder(memberDSNPath).replace(memberIndex, memberDSNPath.length(), "").toString();
                    }
                }
                if (PDSDSNPath != null) {
                    List<DCB> PDSDCB = SortUtils.getInOutDCBs(Arrays.asList(PDSDSNPath));
                    if (PDSDCB != null && PDSDCB.size() > 0) {
                        inDCB.setLrecl(PDSDCB.get(0).getLrecl());
                        inDCB.setRecordFormat(PDSDCB.get(0).getRecordFormat());
                        transformInput = true;
                    }
                }
            }
        } else {
            // No SORTIN or SORTDBIN: take the input definition from the other sort dd names

            // Sort junction dd names
            DSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTJNF);

            // Then SORTOUT
            DSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOUT));

            // Fallback sort ddname
            DSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOF));

            if (!DSNPaths.isEmpty()) {
                inDCB = SortUtils.getInOutDCBs(DSNPaths).get(0);
            }
        }
        // Set the lrecl field if not set for a Dataset for a fixed data set. When specified we honour it
        if (inDCB != null && inDCB.getLrecl() == null) {
            if (isPDS(inDCB.getDatasetName()) && !isSortdbin) {
                inDCB.setLrecl(80);
            } else if (inDCB.getDatasetNamePath().contains("_SORTIN_INLINE")) {
                inDCB.setLrecl(80); // default to 80
                inDCB.setRecordFormat(DCB.RecordFormat.F);
                transformInput = true;
            } else if (isSortdbin) {
                inDCB.setLrecl(80);
                inDCB.setRecordFormat(DCB.RecordFormat.F);
            }
            inDCB.saveDCB();
        }
        return inDCB;
    }

    public static boolean isPDS(String dsName) {
        String ctlcards = System.getProperty("CTLCARDS");
        return ctlcards != null && !ctlcards.isEmpty() && ctlcards.contains(dsName);
    }

    /**
     * Method to get the Dataset Absolute path of InputOutput file
     *
     * @param dds          Map of ddnames
     * @param dsnLabelPrefix DSN label prefix to use for filtering it
     * @return the dataset names or paths of the matching dd names
     */
    public static List<String> getInputOutputDSNs(Map<String, String> dds, DSNLabelPrefix dsnLabelPrefix) {
        Iterator<Map.Entry<String, String>> iter = dds.entrySet().iterator();
        String DSNPath = "";
        List<String> DSNs = new ArrayList<>();
        boolean isFileDCB = true;
        DCB dcb = DCBFactory.getInstance();
        if (dcb instanceof DCBDB) {
            isFileDCB = false;
        }
        while (iter.hasNext()) {
            Map.Entry<String, String> pairs = iter.next();
            String ddName = pairs.getKey();
            String path = pairs.getValue();
            // skip blacklisted dd names and dev null, example SORTOF
            if (!getBlacklistedDDS().contains(ddName)) {
                if (path.equalsIgnoreCase("NUL") || path.equalsIgnoreCase("/dev/null")) {
                    continue;
                }
            } else {
                continue;
            }
            if (ddName.toLowerCase().startsWith(dsnLabelPrefix.getPrefix())) {
                DSNPath = getDSNPath(ddName, path);
                String fileName;
                if (!isFileDCB && (DSNPath == null || DSNPath.trim().isEmpty() || (!(dsnLabelPrefix.equals(DSNLabelPrefix.SYMNAMES)) && !(dsnLabelPrefix.equals(DSNLabelPrefix.SYMNOUT))))) {
                    fileName = getDSNFileName(DSNPath);
                } else {
                    fileName = new File(DSNPath).getAbsolutePath();
                }
                DSNs.add(fileName);
            }
        }
        return DSNs;
    }

    /**
     * Method to get the Dataset FileName from the DSNPath
     *
     * @param DSNPath DSNPath
     * @return Dataset filename
     */
    private static String getDSNFileName(String DSNPath) {
        File file = new File(DSNPath);
        String fileName = file.getName();
        Matcher matcher = GENERATION_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            return file.getParentFile().getName() + "." + fileName;
        }
        return fileName;
    }

    /**
     * A set of DDS that need not be considered as valid input or output dds
     *
     * @return the blacklisted dd names
     */
    private static List<String> getBlacklistedDDS() {
        return Arrays.asList("SORTLIB", "sortlib");
    }

    /**
     * Method to get the Dataset filename from the concatenated path,
     * e.g. <PROTOCOL>:/path/to/dataset
     *
     * @return the path without a known protocol prefix
     */
    private static String getDSNPath(String ddName, String path) {
        int idx = path.indexOf(':');
        // Ignore the non-dsn prefix string
        if (idx != -1) {
            String prot = path.substring(0, idx + 1);
            ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));
            if (protValues.contains(prot)) {
                path = path.substring(idx + 1);
            }
        }

        return path;
    }

    /**
     * Reading a file content into fixed string array list.
     *
     * <p><strong>Note:</strong> Method does not guarantee that each string read bytes will match recordLength.
     *
     * @param file          File from where string will be read.
     * @param recordLength  Fixed length of each line in output.
     * @param charset       Character set to use.
     * @return Fixed string lines read from file.
     * @throws IOException If there is a problem with reading the file.
     */
    public static List<String> readFileIntoFixedStringArray(File file, int recordLength, Charset charset) throws IOException {
        List<String> sortedOutput = new ArrayList<>();
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] currentRecord = new byte[recordLength];
            while (inputStream.read(currentRecord) != -1) {
                String record = new String(currentRecord, charset);
                sortedOutput.add(record);
            }
        }
        return sortedOutput;
    }

    /**
     * Logs input, skipped and output record number.
     *
     * @param progName Name of the program (e.g. 'SORT')
     * @param numInputRecords Number of input records
     * @param numSkippedRecords Number of skipped records
     * @param numOutRecords Number of output records
     */
    public static void logStatistics(String progName, long numInputRecords, long numSkippedRecords, long numOutRecords) {
        Utils.log(true, "HCI001I", "\n\t\t" + progName + " statistics: \n");
        Utils.log(true, "HCI001I", "Records read:\t\t" + formatNumber(numInputRecords));
        if (numSkippedRecords > 0) {
            Utils.log(true, "HCI001I", "Records skipped:\t" + formatNumber(numSkippedRecords));
        }
        Utils.log(true, "HCI001I", "Records output:\t\t" + formatNumber(numOutRecords));
    }

    /**
     * Log DmSort symbols.
     *
     * @param originalStatements     original statements provided in the config SYMNAMES dd
     */
    public static void logSymNames(List<String> originalStatements) {
        Utils.log(true, "HCI001I", "PROCESSING SYMNAMES STATEMENTS");
        Utils.log(true, "HCI001I", "ORIGINAL STATEMENTS FROM SYSIN    FOLLOW");
        for (String originalStatement : originalStatements) {
            Utils.log(true, "HCI001I", "\t" + originalStatement);
        }
        Utils.log(true, "HCI001I", "PERFORMING SYMBOL SUBSTITUTION AS NEEDED");
    }

    /**
     * Utility function to format long numbers, to avoid having to print really long numbers
     * with punctuation
     *
     * @param value long data value
     * @return value with punctuation
     */
    public static String formatNumber(double value) {
        DecimalFormat df = new DecimalFormat("###,###,###,###");
        return df.format(value);
    }

    /**
     * Write provided result lines into given file.
     *
     * @param results          Result lines which will be saved into file.
     * @param fileToWriteResults   File to write into.
     * @param charset          Character set to use.
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToLineSequentialFile(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn) throws IOException {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(fileToWriteResults), charset)) {
            long recordsWritten = 0;
            for (String result : results) {
                out.write(result);
                out.write(System.lineSeparator());
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            out.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }

    /**
     * Writing from variable record file into variable record file without modifying the individual bytes
     *
     * @param srcFile          Source file
     * @param destFile         destination file
     * @param append           append option
     * @param isLineSequential true to write a line separator before appended data
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToVariableRecordLengthFile(File srcFile, File destFile, boolean append, Boolean isLineSequential) throws IOException {
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(srcFile));
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(destFile, append))){
            if (append && isLineSequential) {
                outputStream.write(System.lineSeparator().getBytes());
            }
            byte[] b = new byte[1];
            while (inputStream.read(b) != -1) {
                outputStream.write(b);
            }
            outputStream.flush();
        }
    }

    /**
     * Copy the records of the given file into the given file.
     *
     * @param outFilename          Name of the file the records are read from.
     * @param fileToWriteResults   File to write into.
     * @param recLen           Max record length of all lines .
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToFile(String outFilename, File fileToWriteResults, int recLen, boolean loggingOn) throws IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(outFilename));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                     new FileOutputStream(fileToWriteResults));) {
            byte[] data = new byte[recLen];
            long recordsWritten = 0;
            while (bufferedInputStream.read(data) != -1) {
                bufferedOutputStream.write(data);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            bufferedOutputStream.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }

    /**
     * Write provided result lines into given file, writing bytes directly to the output stream
     * allows writing of invalid characters
     *
     * @param results          Result lines which will be saved into file.
     * @param fileToWriteResults   File to write into.
     * @param charset          Character set to use.
     * @param loggingOn        True if message has to be logged.
     * @throws IOException If there is a problem with writing into file.
     */
    public static void writeToFileByte(List<String> results, File fileToWriteResults, Charset charset, boolean loggingOn) throws IOException {
        try (OutputStream out = new FileOutputStream(fileToWriteResults)) {
            long recordsWritten = 0;
            for (String result : results) {
                byte[] rec = result.getBytes(charset);
                out.write(rec);
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), false);
                }
            }
            out.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, fileToWriteResults.getName(), true);
            }
        }

    }

    /**
     * Write lines into given file in fixed format (right padding).
     *
     * @param lines Lines which will be stored into fixed format file.
     * @param lineLength Length of each line in output.
     * @param outFile File in which lines will be stored.
     * @param loggingOn True if message has to be logged.
     * @throws IOException If there is a problem with writing into a file.
     */
    public static void storeToFixedFile(List<String> lines, int lineLength, File outFile, boolean loggingOn) throws IOException {
        try (PrintWriter pw = new PrintWriter(new FileOutputStream(outFile))) {
            long recordsWritten = 0;
            for (String line : lines) {
                pw.write(rightPadding(line, lineLength));
                pw.write(System.lineSeparator());
                recordsWritten++;
                if (loggingOn) {
                    SortMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), false);
                }
            }
            pw.flush();
            if (loggingOn) {
                SortMessagingService.logWrittingRecordsToFile(recordsWritten, outFile.getName(), true);
            }
        }

    }

    /**
     * Right padding of str.
     *
     * @param str String which will be right padded.
     * @param num numOutput.
     * @return Padded str.
     */
    private static String rightPadding(String str, int num) {
        return String.format("%1$-" + num + "s", str);
    }

    /**
     * Is this slice a valid zoned decimal type?
     *
     * @param slice the slice which is to be parsed.
     * @return true or false
     */
    public static boolean isValidZonedDecimal(byte[] slice) {
        for (int i = 0; i < slice.length - 1; i++) {
            int low = slice[i] & 0x000F; // remove sign
            if (low > 9 || low < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Is this slice a valid packed decimal type?
     *
     * @param slice the slice which is to be parsed.
     * @return true or false
     */
    public static boolean isValidPackedDecimal(byte[] slice) {
        for (int i = 0; i < slice.length - 1; i++) {
            int high = (slice[i] >> 4) & 0x000F;
            int low = slice[i] & 0x000F;
            if (high > 9 || high < 0 || low > 9 || low < 0) {
                return false;
            }
        }
        int high = (slice[slice.length - 1] >> 4) & 0x000F;
        if (high > 9 || high < 0) {
            return false;
        }
        int low = slice[slice.length - 1] & 0x000F;
        if (low != 12 && low != 13 && low != 15) {
            return false;
        }
        return true;
    }

    /**
     * Method to write the record length to the DCB.
     *
     * @param dcb the DCB which is to be updated
     * @param recLen length of the record
     * @param updateDCB update the DCB record length at runtime even though record length is set
     */
    public static void writeRecordLengthToDCB(DCB dcb, int recLen, boolean updateDCB) {
        if ((dcb.getLrecl() == null || (updateDCB && dcb.getOrganization() != null && dcb.getOrganization() == DCB.Organization.PS))
                && dcb.getDatasetName() != null && !dcb.getDatasetName().matches(".*(.SORTOUT.txt)")) {
            SortMessagingService.printToSystemOut(String.format("Writing record length %d to DCB for entry with dataset name: %s", recLen, dcb.getDatasetName()));
            dcb.setLrecl(recLen);
            dcb.saveDCB();
        }
    }

    /**
     * Method to get check if input is SYSIPT
     *
     * @param lines SYSIN lines
     * @return    True, if its sysipt, false otherwise
     */
    public static boolean checkIfSYSIPTasINPUT(List<String> lines) {
        for (String line : lines) {

            // Match the line against the pattern
            Matcher inpfilMatcher = INPFIL_PATTERN.matcher(line);

            if (inpfilMatcher.matches()) {
                String inpfilArgument = inpfilMatcher.group(1).trim();

                if ("SYSIPT".equalsIgnoreCase(inpfilArgument)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Method to get SYSIPT data, i.e. the lines after the END statement
     *
     * @param rawLines raw SYSIN lines
     * @return    The fetched SYSIPT data
     */
    public static List<String> getSYSIPTdata(List<String> rawLines) {
        List<String> result = new ArrayList<>();

        boolean skip = true;

        for (String line : rawLines) {
            if (!skip) result.add(line);

            String trimmedLine = line.trim();

            if (trimmedLine.equals("END") || trimmedLine.contains("END ")) {
                skip = false;
            }
        }

        return result;
    }

    /**
     * Method to get the dcb with dcb properties from the given path
     *
     * @param DSNPath  the path of the dsn
     * @return         an instance of dcb
     */
    public static DCB getDCB(String DSNPath) {
        DCB dcb = DCBFactory.getInstance();
        dcb.setDatasetNamePath(DSNPath);
        // Apply DCB properties given as system properties for an output dd name
        if (!SortSysInParser.isVSE()) {
            List<String> outputDSNPaths = getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOUT);
            outputDSNPaths.addAll(getInputOutputDSNs(Utils.getDDNames(), DSNLabelPrefix.SORTOF));
            if (outputDSNPaths.contains(DSNPath)) {
                // Finding the ddname
                String ddname = "sortout";
                for (Map.Entry<String, String> keyval : Utils.getDDNames().entrySet()) {
                    if (keyval.getValue().endsWith(DSNPath)) {
                        ddname = keyval.getKey();
                        break;
                    }
                }
                // Set the DCB properties
                if (System.getProperty(ddname.toLowerCase() + ".tape") != null) {
                    dcb.setTapeDCB();
                }
                if (System.getProperty(ddname + ".organization") != null) {
                    dcb.setOrganization(DCB.Organization.valueOf(System.getProperty(ddname + ".organization")));
                }
                if (System.getProperty(ddname + ".orientation") != null) {
                    dcb.setOrientation(DCB.Orientation.valueOf(System.getProperty(ddname + ".orientation")));
                }
                if (System.getProperty(ddname + ".recordFormat") != null) {
                    dcb.setRecordFormat(DCB.RecordFormat.valueOf(System.getProperty(ddname + ".recordFormat")));
                }
                if (System.getProperty(ddname + ".charset") != null) {
                    dcb.setCharset(System.getProperty(ddname + ".charset"));
                }
                if (System.getProperty(ddname + ".lrecl") != null) {
                    dcb.setLrecl(Integer.parseInt(System.getProperty(ddname + ".lrecl")));
                }
            }
        }
        dcb.loadDCB(false);
        return dcb;
    }
    // ---- members moved from SortUtils.11.java ----
    /*
     * Helpers for sort input and output files, DD card lookups, collation key setup,
     * and SQL text rewriting.
     */

	public static List<DCB> getInOutDCBs(List<String> DSNPaths) {
		return DSNPaths.stream()
				.filter(c -> !c.contentEquals("NUL") && !c.contentEquals("null"))
				.map(SortUtils::getDCB).collect(Collectors.toList());
	}

	public static List<Boolean> shouldWriteToVSAM(List<DCB> outDCBs) {
		if (outDCBs == null) {
			return null;
		}

		List<Boolean> writeToVSAM = new ArrayList<>();

		for (DCB dcb : outDCBs) {
			boolean organizationVS = dcb.isOrganization(DCB.Organization.VS);
			writeToVSAM.add(organizationVS);
		}

		return writeToVSAM;
	}

	public static Connection getSQLConnection() throws SQLException {
		String dbURL = System.getProperty("sql.file.url");
		String user = System.getProperty("sql.file.user");
		String pass = System.getProperty("sql.file.password");

		Connection conn = DriverManager
				.getConnection(dbURL, user, pass);
		if (conn == null) {
			throw new SQLException("Could not establish connection to the database");
		}

		return conn;
	}

	public static List<File> getInputFilesFromPassedDDCards(Map<String, String> dds) {
		Predicate<String> isInputFile = s -> s.contains("in")
				|| s.contains("file1")
				|| s.contains("file2")
				|| (s.contains("f1") || s.contains("f2")) && !s.contains("sortof");
		return getFilesFromPassedDDCards(new TreeMap<>(dds), isInputFile);
	}

	public static List<File> getOutputFilesFromPassedDDCards(Map<String, String> dds) {
		Predicate<String> isOutputFile = s -> (!s.contains("in") && !s.contains("symnout") && !s.contains("symnames")
				&& !s.contains("file1") && !s.contains("file2") && !s.equals("f1") && !s.equals("f2")
				&&
				!s.contains("sortjnf")
		);
		return new ArrayList<>(getFilesFromPassedDDCards(dds, isOutputFile).stream().filter(f -> !f.getPath().equalsIgnoreCase("NUL") && !f.getPath().equalsIgnoreCase("/dev/null")).toList());
	}

	public static List<File> getSymnoutFilesFromPassedDDCards(Map<String, String> dds) {
		Predicate<String> isSymnoutFile = s -> !s.contains("in") && s.contains("symnout");
		return getFilesFromPassedDDCards(dds, isSymnoutFile);
	}

	private static List<File> getFilesFromPassedDDCards(Map<String, String> dds, Predicate<String> predicate) {
		return dds.entrySet()
				.stream()
				.filter(e -> predicate.test(e.getKey()))
				.map(e -> new File(e.getValue())).collect(Collectors.toList());
	}

	public static boolean isSORTDBIN(File inputFile, Map<String, String> dds) {
		return dds.entrySet().stream().anyMatch(s -> s.getValue().equals(inputFile.getPath()) && s.getKey().toUpperCase().equals("SORTDBIN"));
	}

	/**
	 * Replaces currentSchema URL parameter with the new one
	 *
	 * @return url string with updated currentSchema parameter
	 */
	public static String replaceSchemaName(String url, String newSchemaName) {
		if (url.matches(".*currentSchema=[^&]*&.*")) {
			url = url.replaceAll("currentSchema=[^&]*&", "currentSchema=" + newSchemaName + "&");
		} else if (url.stripTrailing().matches(".*currentSchema=.*$")) {
			url = url.replaceAll("currentSchema=.*", "currentSchema=" + newSchemaName);
		} else {
			url = url + "&currentSchema=" + newSchemaName;
		}

		return url;
	}

	public static String removeFileProtocolPartIfExists(File file, String protocol) {
		String filePath = file.getPath();
		int index = filePath.indexOf(protocol);

		if (index != -1) {
			filePath = filePath.substring(index + protocol.length());
		}

		return filePath;
	}

	public static String getFilePathWithRemovedProtocols(String path) {
		return getFilePathWithRemovedProtocols(new File(path));
	}

	public static String getFilePathWithRemovedProtocols(File file) {
		String removedSyncInPath = removeFileProtocolPartIfExists(file, "SYNC:");
		String removedVDBInPath = removeFileProtocolPartIfExists(new File(removedSyncInPath), "VDB:");
		String removedIBMVInPath = removeFileProtocolPartIfExists(new File(removedVDBInPath), "IBMV:");
		String removedIBMVBInPath = removeFileProtocolPartIfExists(new File(removedIBMVInPath), "IBMVB:");
		return removeFileProtocolPartIfExists(new File(removedIBMVBInPath), "IBM:");
	}

	public static List<Map<String, CollationKey>> initEmptyCollationKeys(int numFields) {
		List<Map<String, CollationKey>> collationKeys = new ArrayList<Map<String, CollationKey>>();
		for (int i = 0; i < numFields; i++) {
			collationKeys.add(new HashMap<String, CollationKey>());
		}
		return collationKeys;
	}

	public static String getTempJobDirectory(Integer jobId) {
		String tempSpool = EBPConfig.getPropertyString("tempspool");
		if (tempSpool == null) {
			tempSpool = "temp_spool";
		}

		if (tempSpool.charAt(0) != '/' && tempSpool.charAt(1) != ':') {
			tempSpool = EBP.getHome() + File.separator + tempSpool;
		}

		tempSpool += File.separator + "JOB" + jobId;
		File tempSpoolDir = new File(tempSpool);
		if (!tempSpoolDir.exists()) {
			tempSpoolDir.mkdir();
		}

		return tempSpool;
	}

	/**
	 * @param memoryNeeded memory that is needed to use collation keys
	 * @param numInputRecords the number of records read from input files
	 * @return true if collation keys can be used, otherwise return false
	 */
	public static boolean areCollationKeysUsed(long memoryNeeded, long numInputRecords) {
		String message;
		if (memoryNeeded < MAX_MEMORY_SIZE) {
			message = String.format("Enough memory to use collation keys: memory that is needed is %d, max memory size is %d", memoryNeeded, MAX_MEMORY_SIZE);
			SortMessagingService.printToSystemOut(message);

			if (numInputRecords > MAX_NUM_COLLATION_KEY_RECORDS) {
				message = String.format("Collation keys can be created for a maximum of %d records " +
						"which is less than the number of records read. Switching to collators for records comparison.", MAX_NUM_COLLATION_KEY_RECORDS);
				SortMessagingService.printToSystemOut(message);
				return false;
			}
			SortMessagingService.printToSystemOut("Collation keys will be used.");
			return true;
		} else {
			SortMessagingService.printToSystemOut("Not enough memory to use collation keys. Switch to using collators for records comparison.");
			return false;
		}
	}

	/**
	 * @param inputFiles    all input files
	 * @param maxSortInNumber highest sortin number to keep
	 * @return filtered input files, with numbers <= maxSortInNumber
	 */
	public static List<File> getFilteredInputFiles(Map<String, String> dds, List<File> inputFiles, int maxSortInNumber) {
		return inputFiles.stream().filter(file -> getSortInNumber(dds, file) <= maxSortInNumber)
				.collect(Collectors.toList());
	}

	private static int getSortInNumber(Map<String, String> dds, File file) {
		Map.Entry<String, String> sortIn = dds.entrySet().stream().filter(entry -> entry.getKey().contains("sortin")
						&& entry.getValue().equals(file.getAbsolutePath()))
				.findFirst()
				.orElse(null);
		if (sortIn != null) {
			String sortInKey = sortIn.getKey();
			String idStr = sortInKey.substring(sortInKey.indexOf("sortin")+6);
			Integer id = SortSysInParser.convertIdToInt(idStr);
			return id != null ? id : 0;
		}
		return 0;
	}

	/**
	 * @return true if sum of length of all files is 0, otherwise return false
	 */
	public static boolean checkIfInputIsEmpty(List<File> input) {
		return input.stream()
				.map(file -> new File(removeFileProtocolPartIfExists(file, "SYNC:")))
				.map(file -> file.length())
				.reduce(0L, (currentSum, length) -> currentSum + length) == 0L;
	}

	public static String preparePostgresSqlStatement(String sql) {
		StringBuffer sb = new StringBuffer();

		// Pull literals out of sql so easier register-based matching can be performed
		// so that literal strings are not processed while the sql is being prepared
		Matcher matcherl = pLITERAL.matcher(sql);
		ArrayList<String> litStack = new ArrayList<>();
		boolean	hasLiterals = false;
		while (matcherl.find()) {
			hasLiterals = true;
			matcherl.appendReplacement(sb, new String(new char[] {'\u0016'}));
			litStack.add(matcherl.group());
		}
		if (hasLiterals) {
			matcherl.appendTail(sb);
			sql = sb.toString();
		}

		// move all common table expressions to just before the select in the subselect to fix syntax
		int tempCntr = 0;
		String tempTblName = "hc_temp_";
		while (true) {
			Matcher cteMatch = cte.matcher(sql);
			String temptbl = "";
			sb = new StringBuffer();
			boolean matched = false;
			while (cteMatch.find()) {
				if (tempCntr > 0) {
					sb.insert(0, ",");
				}
				tempCntr++;
				matched = true;
				temptbl = cteMatch.group(2)+ " ";
				cteMatch.appendReplacement(sb, "$1 " + tempTblName + tempCntr + " AS ");
			}
			if (!matched) {
				break;
			}
			cteMatch.appendTail(sb);
			sb.insert(0, temptbl);
			sb.insert(0, tempTblName + tempCntr + " AS ");
			sql = sb.toString();
		}
		if (tempCntr > 0) {
			sql = "WITH " + sql;
		}

		// Replace current date references outside quoted text with current_date
		Matcher matcher = pCurrDate.matcher(sql);
		sb = new StringBuffer();
		while (matcher.find()) {
			int strIdx = matcher.start();
			int qcount = (int) pquote.matcher(sql.substring(0, strIdx)).results().count();
			if ((qcount % 2) == 1) {
				matcher.appendReplacement(sb, matcher.group());
			} else {
				matcher.appendReplacement(sb, matcher.group(1) + "current_date" + matcher.group(3));
			}
		}
		matcher.appendTail(sb);
		sql = sb.toString();

		// Handle PostgreSQL differences for [YEARS,MONTHS,DAYS,HOURS,MINUTES,SECONDS]  formats
		sql = sql.replaceAll("(?i)([ ,\\(])((?:YEAR|MONTH|DAY|HOUR|MINUTE|SECOND))(?:S)?(?:\\s)*\\(([^\\)]+\\))", "$1TO_CHAR(EXTRACT($2 FROM $3, 'YYYY')");
		sql = sql.replaceAll("(?i)([^( AS)]) ((?:YEAR|MONTH|DAY|HOUR|MINUTE|SECOND)(?!'))(?:S)?(?:\\s)*([;,\\)]?[^\\(])", "$1 * interval '1 $2' $3");

		// Convert CHAR(datetime, USA|EUR|ISO|JIS) to TO_CHAR with the matching format
		sql = sql.replaceAll("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*USA(?:\\s)*\\)", "$1TO_CHAR($2 'MM/DD/YYYY')");
		sql = sql.replaceAll("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*EUR(?:\\s)*\\)", "$1TO_CHAR($2 'DD.MM.YYYY')");
		sql = sql.replaceAll("(?i)([ ,\\(])CHAR(?:\\s)*\\(([^\\)]+?,)(?:\\s)*(?:ISO|JIS)(?:\\s)*\\)", "$1TO_CHAR($2 'YYYY-MM-DD HH24:MM:SS.US')");

		// Handle special decimal and MINUS
		sql = sql.replaceAll("(?i)([ ,\\(])DECIMAL(?:\\s)*?\\(", "$1db2_decimal(");
		sql = sql.replaceAll("(?i)([\\) ])MINUS([//( ])", "$1EXCEPT$2");

		// Convert INTEGER(...) to CAST(... AS INTEGER)
		sb = new StringBuffer();
		matcher = pINTEGER.matcher(sql);
		boolean hasIntegerFunc = false;
		while (matcher.find()) {
			hasIntegerFunc = true;
			matcher.appendReplacement(sb, new String(new char[] {'\33'}));
		}
		if (hasIntegerFunc) {
			matcher.appendTail(sb);
			sql = sb.toString();
			char[] sqlArr = sql.toCharArray();
			int     from   = 0;
			for (int cidx = sql.indexOf(27); cidx != -1; cidx = sql.indexOf(27, from)) {
				int openParen = 0;
				for (int n = cidx; n < sql.length(); ++n) {
					char ch = sql.charAt(n);
					if (ch == '(') {
						++openParen;
					} else if (ch == ')') {
						if (openParen == 0) {
							sqlArr[n] = 28;
							break;
						}
						--openParen;
					}
				}
				from = cidx + 1;
			}
			sql = String.valueOf(sqlArr);
			sql = sql.replace(new String(new char[] {'\33'}), " CAST(");
			sql = sql.replace(new String(new char[] {'\34'}), " AS INTEGER)");
		}

		// handle other oddball hoops
		sql = sql.replaceAll("(?i)([ ,\\(])RAND(?:\\s)*\\((?:\\s)*\\)?", "$1RANDOM()::numeric");
		sql = sql.replaceAll("(?i)([ ,\\(])QUARTER(?:\\s)*(\\(.+?\\))", "$1 EXTRACT(QUARTER FROM $2)");
		sql = sql.replaceAll("(?i)([ ,\\(\\+\\-\\*\\/])VALUE(?:\\s)*(\\([^\\)]+\\))", "$1COALESCE$2");
		sql = sql.replaceAll("(?i)([ ,\\(])NEXT\\s+VALUE\\s+FOR\\s+([^ ,;\\)]+)", "$1NEXTVAL($2)");
		sql = sql.replaceAll("(?i)FOR\\s+FETCH\\s+ONLY", "");
		sql = sql.replaceAll("(?i)\\s+WITH\\s+UR", "");
		sql = sql.replaceAll("(?i)OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS", "");
		sql = sql.replaceAll("(?i)CURRENT\\s+TIMESTAMP", "STATEMENT_TIMESTAMP()::timestamp without time zone");
		sql = sql.replaceAll("(?i) DAYS\\s+\\(", " (");
		sql = sql.replaceAll("(?i)([ ,\\(])CHAR\\(\\s*([^0-9, ]+)\\s*\\)", "$1$2::text ");
		sql = sql.replaceAll("(?i)([^ ,;\\)]+)\\s+CONCAT\\s+(.*)::text", "CONCAT($1, ($2)::text)");

		// Wrap a final table subselect in a WITH ALLROWS common table expression
		sb = new StringBuffer();
		matcher = pFINALTABLE.matcher(sql);
		int startIdx = -1;
		if (matcher.find()) {
			startIdx = matcher.start();
			int qcount = (int) pquote.matcher(sql.substring(0, startIdx)).results().count();
			if ((qcount % 2) == 1) {
				matcher.appendReplacement(sb, matcher.group());
			} else {
				matcher.appendReplacement(sb, " (");
			}
		}
		matcher.appendTail(sb);
		if (startIdx != -1) {
			int pcntr = 0;
			boolean quote = false;
			for (int i = startIdx; i < sb.length(); i++) {
				char ch = sb.charAt(i);
				if (ch == '\'') {
					quote = !quote;
				} else if ((ch == '(') && !quote) {
					pcntr++;
				} else if ((ch == ')') && !quote) {
					pcntr--;
					if (pcntr == 0) {
						String newQuery = "WITH ALLROWS AS ";
						boolean issubSqlSelect = sb.substring(startIdx).matches("(?i)\\s*\\(\\s*SELECT\\s+.*");
						newQuery += sb.substring(startIdx, i) + (issubSqlSelect ? ")" : " returning * ) ");
						newQuery += sb.substring(0, startIdx) + " ALLROWS ";
						sql = newQuery;
					}
				}
			}
		}

		if (hasLiterals) {
			for (String lits : litStack) {
				sql = sql.replaceFirst(new String(new char[] {'\u0016'}), Matcher.quoteReplacement(lits));
			}
		}

		if (isMultiInnerJoin(sql)) {
			String resultSql = processInnerJoinOrdering(sql);
			if (resultSql != null) {
				sql = resultSql;
			}
		}

		return sql;
	}

	/*
	 *   Returns true if the sql contains more than one inner join.
	 */
	protected static boolean isMultiInnerJoin(String sql) {
		Matcher m = pINNER_JOIN_PATTERN.matcher(sql);
		return m.results().count() > 1;
	}

	/*
	 *   Potentially rearranges the inner joins in a query so that each join only
	 *   refers to aliases joined before it, to reduce Cartesian joins.
	 *
	 *   Returns the rebuilt query, or null if the query does not match,
	 *   nothing was reordered, or a join could not be parsed.
	 */
	protected static String processInnerJoinOrdering(String sql) {
		String returnString = null;
		boolean success = true;
		boolean reordered = false;
		String innerJoinGroup = null;
		String fromGroup = null;
		String selectGroup = null;
		String whereGroup = null;
		Matcher m = pSELECT_INNER_JOIN_PATTERN.matcher(sql);
		if (m.find()) {
			selectGroup = m.group(1);
			fromGroup = m.group(2);
			innerJoinGroup = m.group(3);
			whereGroup = m.group(4);

			List<String> aliasList = new ArrayList<>();
			String[] fromToks = fromGroup.split("\\s+");
			if (fromToks.length > 2) {
				aliasList.add(fromToks[2]);
			}

			List<String> innerJoinList = new ArrayList<>();
			Matcher m2 = pINNER_JOIN_PATTERN.matcher(innerJoinGroup);

			while (m2.find()) {
				innerJoinList.add(m2.group().trim());
			}
			if (innerJoinList.size() <= 1) {
				return returnString;
			} else {
				int maxReorderingTries = innerJoinList.size() * 2;
				int tryCnt = 0;
				joinLoop:
				for (int i = 0; ((i < innerJoinList.size()) && (tryCnt < maxReorderingTries)); ) {
					tryCnt ++;
					Matcher m3 = pINNER_ON_AND_PATTERN.matcher(innerJoinList.get(i));
					if (m3.find()) {

						String joinTxt = m3.group(1);
						String onTxt = m3.group(2);
						String andTxt = null;
						if (m3.group(3) != null) {
							andTxt = m3.group(3);
						}

						// extract the alias from the Join text
						String[] joinToks = joinTxt.split("\\s+");
						String joinAlias = null;
						if (joinToks.length > 3) {
							joinAlias = joinToks[3].trim();
						}

						if (joinAlias != null) {
							// extract the aliases used in the ON and AND conditions
							String[] onToks = onTxt.replaceFirst("(?i)on ", "").split("(<>|>=|<=|!=|>|<|=)");
							String[] andToks = null;
							if (andTxt != null) {
								andToks = andTxt.replaceAll("(?i)and ", "").split("(<>|>=|<=|!=|>|<|=)");
							}

							List<String> combinedList = new ArrayList<>(onToks.length + (andToks != null ? andToks.length : 0));
							Collections.addAll(combinedList, onToks);
							if (andToks != null) {
								Collections.addAll(combinedList, andToks);
							}

							for (String t : combinedList) {
								if (t.contains(".")) {
									String tAlias = t.substring(0, t.indexOf(".")).trim();
									if (tAlias != null) {
										// if this table alias is used in the conditions of the current
										// join, is not the join alias and is not used in a previous join,
										// then the join statement must be moved to the end of the list,
										// otherwise it is out of order and will likely cause a Cartesian join.
										if (!tAlias.equalsIgnoreCase(joinAlias) && !aliasList.contains(tAlias)) {
											String newLastItem = innerJoinList.remove(i);
											innerJoinList.add(newLastItem);
											reordered = true;
											// continue on with i since one new element was placed at current "i" index
											continue joinLoop;
										}
									}
								}
							}

							// remember this alias as already joined
							aliasList.add(joinAlias);
							i+=1;
						}
					} else {
						System.out.println("No match for inner join components");
						System.out.println("possibly something wrong");
						System.out.println("list item=" + innerJoinList.get(i));
						success = false;
						break;
					}
				}

				if (success && reordered) {
					returnString = selectGroup + " " + fromGroup + " " + String.join(" ", innerJoinList) + " " + whereGroup;
				}
				return returnString;
			}
		} else {
			return null;
		}
	}

	public static void concatenateFiles(File outputFile, List<File> filePathList) throws FileNotFoundException, IOException {
		try (OutputStream outputStream = new FileOutputStream(outputFile, true)) {
			for (File file: filePathList) {
				Files.copy(file.toPath(), outputStream);
			}
		}
	}

	/**
	 * @return true if ASCII order should be used for comparison
	 *
	   Looks for the HSORT property asciiorder.jobname.stepname;
	   only the values yes and true enable it, and a missing property disables it.
	   Without a job name and step name, ASCII order is used.
	*/
	public static boolean useASCIIOrder() {
		String jobName = System.getProperty("EBP-JOBNAME");
		String stepName = System.getProperty("EBP-STEPNAME");
		if (jobName==null || stepName==null)
			return (true);
		String prop = "asciiorder."+jobName.toLowerCase()+"."+stepName.toLowerCase();
		String value = HSORTConfig.getPropertyString(prop);
		if (value==null)
			return (false);
		if (value.trim().equalsIgnoreCase("yes") || value.trim().equalsIgnoreCase("true"))
			return (true);
		else
			return (false);
	}

    // ---- members the sort program calls beyond the pieces ----

    /** Fills the array with blanks. */
    public static void fillArrayWithSpaces(byte[] array) {
        Arrays.fill(array, (byte) ' ');
    }

    /**
     * Fills the array with blanks, or with binary zeros when the hsort.fillwithnull setting is
     * true.
     */
    public static void fillArrayWithSpacesOrNull(byte[] array) {
        String fillWithNull = HSORTConfig.getPropertyString("hsort.fillwithnull");
        Arrays.fill(array, fillWithNull != null && fillWithNull.trim().equalsIgnoreCase("true") ? (byte) 0 : (byte) ' ');
    }

    /** Whether the statements copy instead of sorting: SORT/MERGE FIELDS=COPY or OPTION COPY. */
    public static boolean isSortCopy(List<String> sysIn) {
        return SortSysInParser.sortMergeCopyExpressionExists(sysIn)
                || sysIn.stream().anyMatch(line -> line.matches("^\\s*OPTION\\s+(.*,)?COPY(,.*|\\s.*)?$"));
    }

    /** The DD names listed in OUTFIL FNAMES= operands, upper case, in order of appearance. */
    public static List<String> extractFnamesFromSysIn(List<String> sysIn) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("FNAMES=(\\(([^)]*)\\)|[A-Z0-9$#@]+)").matcher("");
        for (String line : sysIn) {
            if (line.trim().startsWith("*")) {
                continue;
            }
            m.reset(line.toUpperCase());
            while (m.find()) {
                String list = m.group(2) != null ? m.group(2) : m.group(1);
                for (String name : list.split(",")) {
                    if (!name.isBlank() && !names.contains(name.trim())) {
                        names.add(name.trim());
                    }
                }
            }
        }
        return names;
    }

    /** The dataset paths of the given DDs, as the prefix overload gives them. */
    public static List<String> getInputOutputDSNs(Map<String, String> dds, List<String> ddNames) {
        boolean isFileDCB = !(DCBFactory.getInstance() instanceof DCBDB);
        List<String> DSNs = new ArrayList<>();
        for (Map.Entry<String, String> dd : dds.entrySet()) {
            String path = dd.getValue();
            if (ddNames.stream().anyMatch(name -> name.equalsIgnoreCase(dd.getKey()))
                    && !path.equalsIgnoreCase("NUL") && !path.equalsIgnoreCase("/dev/null")) {
                String DSNPath = getDSNPath(dd.getKey(), path);
                DSNs.add(isFileDCB ? new File(DSNPath).getAbsolutePath() : getDSNFileName(DSNPath));
            }
        }
        return DSNs;
    }

    /**
     * Input files of the step; a DD named by OUTFIL FNAMES= is an output even when its name looks
     * like an input (e.g. PRINT).
     */
    public static List<File> getInputFilesFromPassedDDCards(Map<String, String> dds, List<String> sysIn) {
        List<String> fnames = extractFnamesFromSysIn(sysIn);
        Map<String, String> inputs = new TreeMap<>(dds);
        inputs.keySet().removeIf(dd -> fnames.contains(dd.toUpperCase()));
        return getInputFilesFromPassedDDCards(inputs);
    }

    /** Output files of the step, including every DD named by OUTFIL FNAMES=. */
    public static List<File> getOutputFilesFromPassedDDCards(Map<String, String> dds, List<String> sysIn) {
        List<File> outputs = getOutputFilesFromPassedDDCards(dds);
        for (String fname : extractFnamesFromSysIn(sysIn)) {
            for (Map.Entry<String, String> dd : dds.entrySet()) {
                File file = new File(dd.getValue());
                if (dd.getKey().equalsIgnoreCase(fname) && !outputs.contains(file)
                        && !dd.getValue().equalsIgnoreCase("NUL") && !dd.getValue().equalsIgnoreCase("/dev/null")) {
                    outputs.add(file);
                }
            }
        }
        return outputs;
    }

    /** The SORTXSUM files (records dropped by SUM ... XSUM). */
    public static List<File> getSortXsumFilesFromDDCards(Map<String, String> dds) {
        return getFilesFromPassedDDCards(new TreeMap<>(dds), dd -> dd.toLowerCase().startsWith(DSNLabelPrefix.SORTXSUM.getPrefix()));
    }

    /** Whether SUM ... XSUM has its SORTXSUM DD (true when no XSUM is asked for). */
    public static boolean isXSumOutputDDSPresent(List<String> sysIn, HashMap<String, String> dds) {
        boolean xsum = sysIn.stream().anyMatch(line -> line.matches("^\\s*SUM\\s+.*\\bXSUM\\b.*"));
        return !xsum || !getSortXsumFilesFromDDCards(dds).isEmpty();
    }

    /** The SORTOFxx DD name the file is written through, or "" when it is not a SORTOF file. */
    public static String getSORTOFdd(File file, Map<String, String> dds) {
        for (Map.Entry<String, String> dd : dds.entrySet()) {
            if (dd.getKey().toLowerCase().startsWith(DSNLabelPrefix.SORTOF.getPrefix())
                    && new File(dd.getValue()).getPath().equals(file.getPath())) {
                return dd.getKey();
            }
        }
        return "";
    }

    public static boolean isSORTOF(File file, Map<String, String> dds) {
        return !getSORTOFdd(file, dds).isEmpty();
    }

    /** As the 5-argument form; the flags are those the callers pass for plain records. */
    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields, List<String> InrecparseFields,
            int[] newLength, Charset charset, boolean keepHexValues) {
        return manipulateRecord(oldRecord, inRecOutRecFields, InrecparseFields, newLength, charset);
    }

    public static byte[] manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields, List<String> InrecparseFields,
            int[] newLength, Charset charset, boolean keepHexValues, boolean isVariableLength) {
        return manipulateRecord(oldRecord, inRecOutRecFields, InrecparseFields, newLength, charset);
    }

    /**
     * Builds the output lines of one record: the fields as the 8-argument form builds them, split
     * into one record a line at each '/'; a line left empty by '//' comes back as the separator
     * byte alone.
     */
    public static ArrayList<byte[]> manipulateRecord(byte[] oldRecord, List<String> inRecOutRecFields,
            Map<Integer, OutRecType> outRecTypes, List<String> parseFields, int[] newLength, Charset charset,
            Integer lrecl, boolean keepHexValues, boolean isVariableLength) throws UnsupportedEncodingException {
        byte[] built = manipulateRecord(oldRecord, inRecOutRecFields, outRecTypes, parseFields, newLength, charset, lrecl, keepHexValues);
        ArrayList<byte[]> lines = new ArrayList<>();
        int lineStart = 0;
        for (int i = 0; i < built.length; i++) {
            if (built[i] == 0x1E) {
                lines.add(i > lineStart ? Arrays.copyOfRange(built, lineStart, i) : new byte[] {0x1E});
                lineStart = i + 1;
            }
        }
        if (lineStart < built.length || lines.isEmpty()) {
            lines.add(Arrays.copyOfRange(built, lineStart, built.length));
        }
        return lines;
    }

    /** INREC on the input files; variable-length records keep the length INREC gives each. */
    public static List<File> getInputFilesAfterInrec(Integer jobId, String tempDir, List<File> inputFiles,
            int[] inRecLength, List<String> commonParsedInRecFields, List<String> commonParsedInRecParse,
            List<String> commonParsedInRecOverLays, List<String> findRepFields,
            Charset charset, boolean loggingOn, boolean isVariableLength) throws IOException {
        return getInputFilesAfterInrec(jobId, tempDir, inputFiles, inRecLength, commonParsedInRecFields, commonParsedInRecParse,
                commonParsedInRecOverLays, findRepFields, charset, loggingOn);
    }

    /** HEADER/TRAILER lines; record is the record whose fields the items may show. */
    public static List<byte[]> getOutfilHeaderTrailer(List<byte[]> fileRecordList, List<String> fields, int reclen,
            long recordCount, Charset charset, boolean isHeader, byte[] record) {
        List<byte[]> lines = getOutfilHeaderTrailer(fileRecordList, fields, reclen, recordCount, charset, isHeader);
        if (record == null) {
            return lines;
        }
        List<byte[]> withRecord = new ArrayList<>();
        for (byte[] line : lines) {
            withRecord.add(getHeaderTrailerWithRecord(record, line, charset));
        }
        return withRecord;
    }

    /**
     * Writes the LRECL to the DCB of an output of this step; a dataset no DD of the step names is
     * left alone.
     */
    public static void writeRecordLengthToDCB(DCB dcb, int recLen, boolean updateDCB, Map<String, String> dds) {
        if (dds != null && dcb.getDatasetName() != null) {
            String name = new File(dcb.getDatasetName()).getName();
            boolean ofStep = dds.values().stream()
                    .anyMatch(path -> new File(getFilePathWithRemovedProtocols(path)).getName().equalsIgnoreCase(name)
                            || path.endsWith(dcb.getDatasetName()));
            if (!ofStep) {
                return;
            }
        }
        writeRecordLengthToDCB(dcb, recLen, updateDCB);
    }

    /**
     * OUTFIL IFTHEN: each record is rebuilt by the BUILD of the first WHEN=(condition) it meets,
     * else by WHEN=NONE, else kept. Records come out IFOUTLEN= long when given, else as long as
     * the longest (variable-length records keep their own length).
     */
    public static void applyOutfilIfThen(File outFile, int recordLength, List<String> ifThenFields, int[] outRecLength,
            Charset charset, boolean isVariableLength) throws IOException {
        if (ifThenFields == null || ifThenFields.isEmpty()) {
            return;
        }
        Integer ifOutLen = null;
        List<List<IncludeCondition>> whens = new ArrayList<>();
        List<List<String>> builds = new ArrayList<>();
        List<String> noneBuild = null;
        for (int i = 0; i < ifThenFields.size(); i++) {
            String item = ifThenFields.get(i);
            if (item.startsWith("IFOUTLEN=")) {
                ifOutLen = Integer.valueOf(item.substring("IFOUTLEN=".length()).replaceAll("\\D", ""));
            } else if (item.startsWith("WHEN=(") && i + 1 < ifThenFields.size()) {
                String cond = item.substring("WHEN=(".length(), item.length() - 1);
                List<String> build = SortSysInParser.splitByComma(ifThenFields.get(++i).replaceFirst("^BUILD=\\(", "").replaceFirst("\\)$", ""));
                if (cond.equals("NONE")) {
                    noneBuild = build;
                } else {
                    whens.add(SortSysInParser.getConditions(SortSysInParser.splitByComma(cond), "", 0));
                    builds.add(build);
                }
            }
        }
        List<byte[]> records = new ArrayList<>();
        int maxLength = 0;
        try (InputStream in = new BufferedInputStream(new FileInputStream(outFile))) {
            byte[] record = new byte[recordLength];
            while (in.readNBytes(record, 0, recordLength) == recordLength) {
                List<String> build = noneBuild;
                for (int w = 0; w < whens.size(); w++) {
                    if (isConditionApplied(record, whens.get(w), true, charset)) {
                        build = builds.get(w);
                        break;
                    }
                }
                byte[] newRecord = build != null ? manipulateRecord(record, build, null, new int[1], charset) : record.clone();
                maxLength = Math.max(maxLength, newRecord.length);
                records.add(newRecord);
            }
        }
        int length = ifOutLen != null ? ifOutLen : maxLength;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            for (byte[] newRecord : records) {
                if (!isVariableLength && newRecord.length != length) {
                    byte[] adjusted = new byte[length];
                    fillArrayWithSpaces(adjusted);
                    System.arraycopy(newRecord, 0, adjusted, 0, Math.min(length, newRecord.length));
                    newRecord = adjusted;
                }
                out.write(newRecord);
            }
        }
        if (!records.isEmpty() || ifOutLen != null) {
            outRecLength[0] = length;
        }
    }
}
