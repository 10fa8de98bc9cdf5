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

public class SortUtils {

    private static final Logger logger = Logger.getLogger(SortUtils.class.getName());

    /**
     * Cp1047 is an EBCDIC charset. Forcing it at class load fails if the runtime lacks it.
     */
    private static final Charset CP_1047 = Charset.forName("Cp1047");

    private static final String CHARACTER_PATTERN = "(^\\d*[C](.)*)|(^\\d+:\\d*[C](.)*)";
    private static final String COL_POS_PATTERN = "\\d+:\\d+";
    private static final String REPEAT_POS_PATTERN = "\\d+:\\d+'.*'";
    private static final String COL_CHAR_PATTERN = "\\d+:C'.*'";
    private static final String HEXADECIMAL_PATTERN = "^(\\d+:)?\\d*X'(.)*";
    private static final String NUMBER_PATTERN = "^-?\\d+$";
    private static final String DATE_PATTERN = "^(\\d+:)?&?DATE(\\d+((-|\\+)+\\d+)?|=.*|NS=.*)?";
    private static final String TIME_PATTERN = "^(\\d+:)?&?TIME(\\d+|=\\(.*\\)|NS=\\d+)?";
    private static final String IFTHEN_PATTERN = "(IFTHEN=\\()?WHEN=\\(?(.)*";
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
    private static final Pattern GENERATION_PATTERN = Pattern.compile("^G([0-9]{4})V([0-9]{2})$");
    private static final Pattern INPFIL_PATTERN = Pattern.compile("^\\s*INPFIL\\s+(.*?)$");
    private static final Pattern DATE_ARITHMETIC_PATTERN = Pattern.compile("^((\\d+:)?&?DATE(\\d+|=\\(.*\\)|NS=.*)?)(-+)?(\\d+)?");
    private static final String NUMBER_WITH_COMMAS = "###,###,###,###";

    /**
     * Every statement pattern requires leading whitespace, so a statement starting in column 1 is
     * not recognised.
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
            "^\\s+JOIN\\s+UNPAIRED,F[12],ONLY",
            "^\\s+REFORMAT\\s+FIELDS\\=.+",
            "^\\s+RECORD .+"
    });

    public static long MAX_MEMORY_SIZE = 0;
    public static boolean transformInput = false;

    static int MAX_POWER_OF_TWO;

    static {
    	// determine max power of two that can be contained in an int
        int p = (int)(Math.log(Integer.MAX_VALUE) / Math.log(2));	
        // log(Integer.MAX_VALUE)/log(2) is about 30.99, so p is 30 and MAX_POWER_OF_TWO is 2^30 =
        // 1073741824, the largest power of two an int can hold.
        MAX_POWER_OF_TWO = (int) Math.pow(2, p);
    }

    static int MAX_NUM_COLLATION_KEY_RECORDS = 45000000;
    /**
     * The sequence counter is static and shared across runs, so initSeqNum must be called before
     * each new sequence starts at 1.
     */
    static Long seqNum = 1L;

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
    private static final String[] SYMNAMES_RESERVED_PATTERNS = new String[] {"M\\d", "M\\d\\d"};
    private static final String[] SYMNAMES_RESERVED_LEADING_KEYWORDS = new String[] {"DATE1", "DATE2", "DATE3", "Y2", "Y4"};

    private static Pattern pLITERAL = Pattern.compile("'([^']*)'");
    private static Pattern cte = Pattern.compile("(?i)([\\s,])TABLE\\s*(\\(.*\\))\\s+AS\\s+");
    private static Pattern pCurrDate = Pattern.compile("(?i)([\\( ,])(CURRENT\\s+DATE)([ ,\\)])");
    private static Pattern pquote = Pattern.compile("'");
    private static Pattern pINTEGER = Pattern.compile("(?i)([\\( ,])(INTEGER)\\s*\\(");
    private static Pattern pFINALTABLE = Pattern.compile("(?i)\\s+(FINAL\\s+TABLE)\\s*\\(");
    private static final Pattern pSELECT_INNER_JOIN_PATTERN = Pattern.compile("(?i)(select.*?)(from.*?)(inner join.*?)(where.*?)$");
    private static final Pattern pINNER_JOIN_PATTERN = Pattern.compile("(?i)(inner join.*?)(?=inner join|$)");
    private static final Pattern pINNER_ON_AND_PATTERN = Pattern.compile("(?i)(inner join.*?)( on\\s+.*?)( and\\s+.*?)?$");
    private static final Pattern BLANKS = Pattern.compile("\\s+");
    private static final Pattern NONBLANK = Pattern.compile("[^ ]");
    private static final Pattern NUM = Pattern.compile("\\d");

    private static Map<Integer, byte[]> groupHeader = new HashMap<>();
    private static Map<Integer, Long> groupIdNum = new HashMap<>();
    private static Long groupSeqNum = 0L;

    public static List<String> ALLOWED_OPERATIONS = new ArrayList<>();

    static {
        // The allowed list starts from OPERATIONS and adds OPTION, MERGE copy and INPFIL SYSIPT
        // statements.
        ALLOWED_OPERATIONS.addAll(OPERATIONS);
        ALLOWED_OPERATIONS.add("^\\s+OPTION (PRINT|STOPAFT|SKIPREC)=.*");
        ALLOWED_OPERATIONS.add("^\\s+MERGE FIELDS=COPY\\s*(,FILES=\\d+)?");
        ALLOWED_OPERATIONS.add("^\\s+INPFIL SYSIPT\\s*");
    }

    public static final String NUL_FILE = "NUL";
    public static final String DEV_NUL_FILE = "/dev/null";

    public static void initSeqNum() {
        seqNum = 1L;
    }

    /**
     * Each string is compiled in turn, and an invalid regex throws PatternSyntaxException.
     */
    private static List<Pattern> getPatterns(String ... patterns) {
        return Arrays.asList(patterns).stream()
                .map(pattern -> Pattern.compile(pattern))
                .collect(Collectors.toList());
    }

    public static List<SortField> getSortFields(List<SortExpression> sortExpressions) {
        return sortExpressions.
                stream().
                map(expr -> new SortField(expr)).collect(Collectors.toList());
    }
    
    public static boolean isIfTrailConditionApplied(byte[] record, Map<String, List<IncludeCondition>> ifTrailConditions, Charset charset) {    
    	// Without trailer conditions nothing matches. Otherwise the first group that evaluates
    	// true wins, in key-set order.
    	if (ifTrailConditions == null || ifTrailConditions.isEmpty()) {
    		return false;
    	}
    	
    	for (String trlUpd : ifTrailConditions.keySet()) {
    		List<IncludeCondition> includeConditions = ifTrailConditions.get(trlUpd);
    		if (isConditionApplied(record, includeConditions, true, charset)) {
    			return true;
    		}
    	}
    	
    	return false;
    }

    public static boolean isConditionApplied(byte[] record, List<IncludeCondition> includeConditions, boolean isInclude, Charset charset) {
        // With no conditions the method returns true for both include and omit, because this
        // return comes before the inversion.
        if (includeConditions == null || includeConditions.isEmpty()) {
        	return true;
        }
        
        boolean includeRecord = true;
        
        for (int pos=0; pos < includeConditions.size(); pos++) {
        	IncludeCondition condition = includeConditions.get(pos);
        	boolean currentConditionResult = false;
        	List<IncludeCondition> currentConditions = null;
        	if (condition.hasNoOpeningBrackets()) { // base case
        		currentConditionResult = SortUtils.evaluateCondition(condition, record, charset);
        	} else { // case when condition is within multiple brackets e.g. (((COND1) OR (COND2)))        		
        		currentConditions = new ArrayList<>();
        		// This collects the entries from the opening-bracket condition up to the first one
        		// that has a closing bracket, advancing pos past them. It assumes a closing entry
        		// exists before the list ends.
        		while (includeConditions.get(pos).hasNoClosingBrackets()) { // get all inner logic first
        			currentConditions.add(includeConditions.get(pos));
        			pos++;
        		}
        		condition = includeConditions.get(pos);
        		// The closing entry's operator, not the opening one's, links the whole bracketed
        		// group to what follows.
        		currentConditions.add(condition); // add the ')' condition
    			currentConditionResult = getPartialCondition(currentConditions, record, charset);
        	}
        	
        	// A null operator marks the final condition, whose result replaces the running value.
        	if (condition.expression.conditionOP == null) {
        		includeRecord = currentConditionResult;
        	} else if (condition.expression.conditionOP == ConditionOperators.OR && currentConditionResult) {
            	includeRecord = true;
            } else if (condition.expression.conditionOP == ConditionOperators.AND && !currentConditionResult) {
            	includeRecord = false;
            }
        	
        	// A negative result stops evaluation. A non-negative index is followed by the loop's
        	// pos++, so checking resumes at the entry after it.
        	pos = shouldCheckFurtherConditions(condition, currentConditionResult, currentConditions, includeConditions, pos);
        	if (pos < 0) {
        		break;
        	}
        }
        
        // For OMIT the combined result is inverted, so a record that matches is dropped.
        if (isInclude) {
            return includeRecord;
        }

        return !includeRecord;
    }
    
    private static boolean getPartialCondition(List<IncludeCondition> currentConditions, byte[] record, Charset charset) {
    	// Entries inside the group are evaluated left to right and short-circuit on a true OR or a
    	// false AND. Otherwise the last entry alone decides the result.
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
        			// This looks for an entry whose closing bracket count equals the group's
        			// opening count and whose operator is OR. If no such entry exists, evaluation
        			// stops with the AND result.
        			if (currentConditions.get(0).expression.numOpeningBrackets == (includeConditions.get(i).expression.numClosingBrackets) && includeConditions.get(i).expression.conditionOP == ConditionOperators.OR) {
        				return i;
        			}
        		}
        	}
        	return -1;
        }
        
        return pos;
    }

    public static List<String> getFullSystemIn() throws IOException {
        List<String> result = new ArrayList<String>();

        boolean endStatementFound = false;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in));) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Lines starting with '*' are comments only before END. After END they are kept as
                // data.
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

    public static List<String> getSysinData(List<String> fullSystemIn) {
        List<String> result = new ArrayList<String>();

        Pattern labelPattern = Pattern.compile("^[^\\s]\\s+.*");

        // Only columns 1 to 72 hold statement data.
        for (String line : fullSystemIn) {
            // Lines of 73 characters or more are cut to 72. Shorter lines are kept as they are.
            if (line.length() >= 73) {
                line = line.substring(0, 72);
            }

            // A record that starts with a one-character label followed by blanks
            // has the label removed up to the first blank.
            Matcher matcher = labelPattern.matcher(line);
            if (matcher.matches()) {
                // Cutting from the first blank keeps that blank, so the statement still starts
                // with whitespace as the OPERATIONS patterns require.
                line = line.substring(line.indexOf(" "));
            }

            result.add(line);

            // The END line itself is kept in the result, and anything after it is dropped.
            if ("END".equalsIgnoreCase(line.trim())) {
                break;
            }
        }

        return result;
    }
    
    private static boolean evaluateCondition(IncludeCondition includeCondition, byte[] record, Charset charset) {
    	String comparisonValue = includeCondition.expression.comparisonValue;
    	if(includeCondition.expression.comparrisonOP == ComparissonOperator.BZ) {
			boolean comparisonResult = true;
			// BZ tests bits. Each '1' in the comparison mask requires the matching bit of the
			// field to be 0. The mask is read by position into the field's bits, eight per byte.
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
	
    private static String getBitString(byte[] bytes) {
        StringBuilder ret = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes)
                ret.append(Integer.toBinaryString(b & 0xFF | 0x100).substring(1));
        }
        return ret.toString();
    }
    
    public static int getResultFromComparison(byte[] record, String comparisonValue, IncludeCondition includeCondition, Charset charset) {
        ComplexExpression expression = includeCondition.expression;
        // start is 1-based and fieldOffset is the length, so start 5 and offset 3 copy bytes at
        // indices 4 to 6.
        byte[] leftHandSideValue = Arrays.copyOfRange(record, expression.start - 1, expression.start + expression.fieldOffset - 1);
        if (comparisonValue == null) {
        	// A null literal means the right side is another field of the same record, located by
        	// comparisonStart and comparisonOffset in the same 1-based way.
        	byte[] rightHandSideValue = Arrays.copyOfRange(record, expression.comparisonStart - 1, expression.comparisonStart + expression.comparisonOffset - 1);
        	comparisonValue = new String(rightHandSideValue, charset);
        }

        if (expression.format == ExpressionFormat.CH) {
            String lhs = new String(leftHandSideValue, charset);
            String rhs = new String(comparisonValue.getBytes(charset), charset);

            if (!comparisonValue.isBlank()) {
            	Matcher matcher = DATE_ARITHMETIC_PATTERN.matcher(comparisonValue);

            	if (comparisonValue.matches(DATE_PATTERN)) {
            		rhs = new String(getFormattedDateTime(LocalDateTime.now(), comparisonValue).getBytes(charset), charset);
            	} else if (matcher.matches() && matcher.groupCount() > 4) { // add/subtract days
            		String dateFormat = matcher.group(1);
            		String operation = matcher.group(4);
            		String value = matcher.group(5);

            		if(dateFormat != null && operation != null && value != null) {
            			LocalDateTime date = LocalDateTime.now();
            			// The day count is parsed as an Integer, so a count beyond int range
            			// throws NumberFormatException.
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
            
            // Any left-hand field that contains the right-hand text anywhere reports equality (0)
            // before any ordering compare is made.
            if (lhs.contains(rhs)) {
                return 0;
            }

            // With hex values kept, a non-character literal is parsed as hex digits and compared
            // as binary. A string with an odd length or a non-hex character makes parseHex throw.
            if (HSORT.keepHexValues() && !includeCondition.expression.comparisonValueType.equals("C")) {
                return FieldComparator.BI.compareFields(leftHandSideValue, HexFormat.of().parseHex(rhs), charset, null, expression.format);
            }

            return FieldComparator.COLLATING.compareFields(leftHandSideValue, rhs.getBytes(charset), charset, null, expression.format);
        } 
        if (comparisonValue.matches(NUMBER_PATTERN)) {
            if (expression.format == ExpressionFormat.BI) {
                return FieldComparator.BI.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.ZD) {
                // Left-hand data that fails the zoned or packed format check stops the comparison
                // with an exception rather than ordering it.
                if (!SortUtils.isValidZonedDecimal(leftHandSideValue)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }
                return FieldComparator.ZD.compareFields(leftHandSideValue, comparisonValue.getBytes(charset), charset, null, null);
            }
            if (expression.format == ExpressionFormat.PD) {
                if (!SortUtils.isValidPackedDecimal(leftHandSideValue)) {
                    throw new IllegalArgumentException("Error: Data is not in the correct format!");
                }

                // The packed value is scaled up by 10^scale so that it lines up with an unscaled
                // literal. For example, 12.34 (scale 2) becomes 1234.00 and is compared to the
                // literal 1234.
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

        // Every format and literal pair not handled above, such as ZD or PD with a non-numeric
        // literal, ends here.
        throw new IllegalArgumentException("Condition format " + expression.format + " is invalid!");
    }

}
