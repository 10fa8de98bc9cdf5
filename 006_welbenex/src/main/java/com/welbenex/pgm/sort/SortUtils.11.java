package com.welbenex.pgm.sort;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.HSORTConfig;
import com.welbenex.jcl.DCB;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/*
 * Helpers for sort input and output files, DD card lookups, collation key setup,
 * and SQL text rewriting.
 */
public class SortUtils {

	public static long MAX_MEMORY_SIZE;
	// Maximum number of records for which we can use collationKeys.
	static int MAX_NUM_COLLATION_KEY_RECORDS = 45000000;
	private static Pattern	pLITERAL;
	private static Pattern  cte;
	private static Pattern  pCurrDate;
	private static Pattern  pquote;
	private static Pattern  pINTEGER;
	private static Pattern  pFINALTABLE;
	private final static Pattern pSELECT_INNER_JOIN_PATTERN;
	private final static Pattern pINNER_JOIN_PATTERN;
	private final static Pattern pINNER_ON_AND_PATTERN;

	public static List<DCB> getInOutDCBs(List<String> DSNPaths) {
		return DSNPaths.stream()
				.filter(c -> !c.contentEquals("NUL") && !c.contentEquals("null"))
				.map(SortUtils::getDCB).collect(Collectors.toList());
	}

	public static List<Boolean> shouldWriteToVSAM(List<DCB> outDCBs) {
		// A null list gives null, not an empty list. Each result entry lines up by index with its
		// DCB.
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
		// Keys are sorted in a TreeMap, so input files come back in key order. For example,
		// sortin01 comes before sortin02.
		return getFilesFromPassedDDCards(new TreeMap<>(dds), isInputFile);
	}

	public static List<File> getOutputFilesFromPassedDDCards(Map<String, String> dds) {
		// Names that contain "in" are excluded even when they are not input DDs. f1 and f2 are
		// compared exactly here, while the input side checks containment.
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
		// There are three cases. If another parameter follows, only up to the next & is replaced.
		// If the parameter is last, the rest of the string is replaced. If it is absent, it is
		// appended with &, which assumes the URL already has a query part.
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

	public static String getFilePathWithRemovedProtocols(File file) {
		String removedSyncInPath = removeFileProtocolPartIfExists(file, "SYNC:");
		String removedVDBInPath = removeFileProtocolPartIfExists(new File(removedSyncInPath), "VDB:");
		String removedIBMVInPath = removeFileProtocolPartIfExists(new File(removedVDBInPath), "IBMV:");
		// IBMVB: is stripped before IBM: so that the shorter prefix does not cut a longer one
		// apart. Each step removes everything up to and including the first occurrence of its
		// prefix.
		String removedIBMVBInPath = removeFileProtocolPartIfExists(new File(removedIBMVInPath), "IBMVB:");
		String removedIBMInPath = removeFileProtocolPartIfExists(new File(removedIBMVBInPath), "IBM:");
		return removedIBMInPath;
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

		// A path that starts with '/' or has a drive letter such as "C:" counts as absolute. Any
		// other path is resolved under the EBP home directory.
		if (tempSpool.charAt(0) != '/' && tempSpool.charAt(1) != ':') {
			tempSpool = EBP.getHome() + File.separator + tempSpool;
		}

		tempSpool += File.separator + "JOB" + jobId;
		File tempSpoolDir = new File(tempSpool);
		// Only the JOB directory itself is created. The spool parent must already exist.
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
		// Collation keys need both conditions: memory below the limit and a record count no
		// greater than MAX_NUM_COLLATION_KEY_RECORDS. Failing either one falls back to collators.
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
		// The DD value must equal the absolute path exactly. A relative path in the DD map never
		// matches and gives 0.
		Map.Entry<String, String> sortIn = dds.entrySet().stream().filter(entry -> entry.getKey().contains("sortin")
						&& entry.getValue().equals(file.getAbsolutePath()))
				.findFirst()
				.orElse(null);
		if (sortIn != null) {
			String sortInKey = sortIn.getKey();
			// The text after "sortin" is the number. For example, "sortin03" yields "03". A
			// missing or unconvertible number counts as 0, so such files always pass the filter.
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
		// Only the SYNC: prefix is removed here. Files that do not exist report length 0, so they
		// count as empty.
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
			// Each quoted literal becomes one placeholder character, and the literals are kept in
			// order in litStack. The later rewrites must never match inside literal text, and the
			// placeholder must not occur in real SQL, or replaceFirst at the end would put
			// literals back in the wrong places.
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
		// This repeats until the pattern no longer matches, so nested CTEs are lifted one level
		// per pass. Only a single "WITH " is added at the end, and only if something was lifted.
		while (true) {
			Matcher cteMatch = cte.matcher(sql);
			String temptbl = "";
			sb = new StringBuffer();
			boolean matched = false;
			while (cteMatch.find()) {
				// Every CTE after the first needs a comma separator. The counter keeps growing
				// across passes, so temp names stay unique, for example hc_temp_1 and then
				// hc_temp_2.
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
			// An odd count of quotes before the match means it sits inside a quoted string, so the
			// text is left unchanged.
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
		// This runs after the function form above, so YEAR( and similar calls are already
		// converted. Only bare duration words not followed by a quote are turned into intervals.
		sql = sql.replaceAll("(?i)[^( AS)] ((?:YEAR|MONTH|DAY|HOUR|MINUTE|SECOND)(?!'))(?:S)?(?:\\s)*([;,\\)]?[^\\(])", "1 * interval '1 $1' $2");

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
			// The marker written above is the same character as code 27, since '\33' is octal; the
			// scan finds each INTEGER( marker in turn and tracks nesting depth from there.
			for (int cidx = sql.indexOf(27); cidx != -1; cidx = sql.indexOf(27, from)) {
				int openParen = 0;
				for (int n = cidx; n < sql.length(); ++n) {
					char ch = sql.charAt(n);
					if (ch == '(') {
						++openParen;
					} else if (ch == ')') {
						if (openParen == 0) {
							// The first unmatched ')' after a marker closes that INTEGER call, so
							// it is swapped for a second marker (octal 34, code 28) that later
							// becomes " AS INTEGER)". Edits go into sqlArr so the indexes found in
							// sql stay valid.
							sqlArr[n] = 28;
							break;
						}
						--openParen;
					}
				}
				from = cidx + 1;
			}
			sql = String.valueOf(sqlArr);
			// Markers are only expanded after all closing parens are placed, because inserting
			// text earlier would shift the positions the scan relies on.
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
		// The loop walks forward from the match, counting parentheses outside quotes. When the
		// depth returns to zero, the parenthesized part becomes the ALLROWS CTE and the prefix
		// selects from ALLROWS. If the part is not itself a SELECT, " returning * " is added so
		// the data-changing statement yields rows.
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

		// Literals come back in the order they were removed, because each replaceFirst takes the
		// earliest remaining placeholder. This must happen before join reordering, which moves
		// text around.
		if (hasLiterals) {
			for (String lits : litStack) {
				sql = sql.replaceFirst(new String(new char[] {'\u0016'}), lits);
			}
		}

		// Reordering is tried only with two or more inner joins. A null result means the SQL is
		// kept as it is.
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
			// The third token of the FROM text is taken as the first alias already in scope. With
			// no alias, the list starts empty.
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
				// The try limit stops the loop from rotating forever when two joins refer to each
				// other. After 2n tries the loop stops, and whatever order it has reached is used.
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
						// The alias is the fourth token of the join text, as in "INNER JOIN table
						// alias". Without one, i is not advanced, and only the try limit ends the
						// loop.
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
					// The query is rebuilt only if every join parsed and at least one was moved.
					// Otherwise null tells the caller to keep the original text.
					returnString = selectGroup + " " + fromGroup + " " + String.join(" ", innerJoinList) + " " + whereGroup;
				}
				return returnString;
			}
		} else {
			return null;
		}
	}

	public static void concatenateFiles(File outputFile, List<File> filePathList) throws FileNotFoundException, IOException {
		// The file is opened in append mode, so existing content in outputFile is kept and each
		// input follows it in list order.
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
		// If either name is missing, ASCII order is used. If both are present but no property is
		// set, it is not used.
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
}
