package com.welbenex.pgm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PTLDRIVM {

	public static void main(String[] args) {
		// args is command line parameters PARM='???,???,???,...,???'

		Pattern YEAR_PATTERN = Pattern.compile("(\\d+\\s+)(YEARS?)([ ,\\)]|$)");
		Pattern DAY_PATTERN = Pattern.compile("(\\d+\\s+)(DAYS?)([ ,\\)]|$)");
		Pattern CONNECT_PATTERN = Pattern.compile("CONNECT\\s+([A-Za-z0-9]{4,})");
		Pattern LIST_PATTERN = Pattern.compile("LIST\\s+DDNAME\\s*\\(([A-Za-z0-9]{1,8})");

		// stuff to determine if we are "BPLBCTL" or "UTLGLCTL".
		boolean isBatchProcessor = false;
		String listDD = null;
		String ssid = null;

		outer: for (String arg : args) {

			if (arg.startsWith("EP=UTLGLCTL/")) {
				// 12 is the length of "EP=UTLGLCTL/", so the rest is the subsystem ID, optionally
				// followed by ",DEBUG".
				ssid = arg.substring(12);

				if (ssid.endsWith(",DEBUG")) {
					// enable debug output
					System.setProperty("debug", "true");
					ssid = ssid.substring(0, ssid.indexOf(",DEBUG"));
				}
			} else if (arg.startsWith("EP=BPLBCTL")) {
				isBatchProcessor = true;

				// read parms from SYSOPT
				String dd_bpiopt = System.getProperty("bpiopt");
				InputStream bpioptInputStream = getFileAsInputStream(dd_bpiopt);
				if (bpioptInputStream == null)
					continue; // no SYSOPT.
				try {
					List<String> optionsList = inputStreamToList(bpioptInputStream);

					for (String str : optionsList) {
						Matcher matcher = CONNECT_PATTERN.matcher(str);
						// The first CONNECT match wins.
						if (matcher.find()) {
							// found it.
							ssid = matcher.group(1);
							break; // found it now - get out.
						}
					}

					for (String str : optionsList) {
						Matcher matcher = LIST_PATTERN.matcher(str);
						if (matcher.find()) {
							// found it.
							listDD = matcher.group(1);
							// After a LIST DDNAME is found, the rest of this argument is skipped
							// and the next argument is processed.
							continue outer; // found it now - get out.
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		// Without a subsystem ID the SYSTSIN DSN SYSTEM card cannot be built, so the run stops
		// with return code 16.
		if (ssid == null) {
			System.err.println("DB subsystem ID must be specified");
			System.exit(16);
		}

		// populate SYSIN of PGM
		// read input stream of SYSIN
		List<String> sysinList = null;
		try {
			if (isBatchProcessor) {
				String dd_bpiipt = System.getProperty("bpiipt");
				InputStream bpioptInputStream = getFileAsInputStream(dd_bpiipt);

				sysinList = inputStreamToList(bpioptInputStream);
			} else {
				// if not a batch processor get SYSIN from standard in
				sysinList = inputStreamToList(System.in);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (sysinList == null) {
			System.err.println("Unable to retrieve SYSIN data");
			System.exit(16);
		}

		// process records for special control commands and generate name/value pairs
		String pgmToExec = "DSNTIAUL2";
		HashMap<String, String> sysinPairs = new HashMap<String, String>();
		List<String> sqlList = new ArrayList<String>();

		// Once the first SQL verb is seen, every later card is treated as SQL, even if it does not
		// start with a verb.
		boolean isSqlPart = false;
		for (String s : sysinList) {
			// Padding with X guarantees at least six characters, so substring(0, 6) cannot throw
			// on short or blank cards. "ALTER " keeps its trailing space to fill the six-character
			// key.
			String cmd = (s.trim().toUpperCase() + "XXXXXX").substring(0, 6);

			switch (cmd) {
			case "SELECT":
			case "UPDATE":
			case "INSERT":
			case "DELETE":
			case "ALTER ":
				// At this point forward we are just adding SQL commands.
				// These will be processed differently
				isSqlPart = true;
				break;
			default:
			}

			if (isSqlPart) {
				// keep SQL statements as they are
				sqlList.add(s);
			} else {
				// Put non-sql commands into a map as name/value pairs
				String[] toks = s.split(" ");
				// Only the first two space-separated tokens are kept, so "OUTPUT-FORMAT D" maps
				// OUTPUT-FORMAT to D. A repeated name keeps the value from its last card.
				if (toks.length > 1)
					sysinPairs.put(toks[0], toks[1]);
				else
					sysinPairs.put(s, s); // SYSIN card will be the same as the pair
			}
		}

		// The comparison ignores case, so "d", "D" or "dsntiaul" all select DSNTIAUL.
		if ("D".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")) || "DSNTIAUL".equalsIgnoreCase(sysinPairs.get("OUTPUT-FORMAT")))
			pgmToExec = "DSNTIAUL"; // otherwise DSNTIAUL2 is used

		List<String> updatedSqlList = new ArrayList<String>();
		List<String> selectList = new ArrayList<String>();
		List<String> intoList = new ArrayList<String>();
		List<String> fromList = new ArrayList<String>();
		List<String> whereList = new ArrayList<String>();

		// check to see if something set disable.proxy.functions
		Boolean.valueOf(System.getProperty("disable.proxy.functions")).booleanValue();

		String db2charSchema = System.getProperty("db2.functions.schema");
		if (db2charSchema == null) {
			db2charSchema = "";
		}
		if (db2charSchema != "" && db2charSchema.endsWith(".") == false)
			db2charSchema += ".";

		// Have to perform actual replacements on sqlList before we can process and
		// break things up
		int idx = 0;
		List<String> newsqlList = new ArrayList<String>();
		for (String str : sqlList) {

			// "30 DAYS" becomes "30  * interval '1 DAY' ". The character after DAY(S) is put back
			// so following text is preserved.
			Matcher matcher = DAY_PATTERN.matcher(str);
			StringBuffer out = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(out, matcher.group(1) + " * interval '1 DAY' " + matcher.group(3));
			}
			matcher.appendTail(out);

			str = out.toString(); // update str with replaced 'days' into 'day' * interval '1 day'

			// replace XXXX YEAR or YEARS with "XXXX * interval '1 YEAR'"
			matcher = YEAR_PATTERN.matcher(str);
			out = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(out, matcher.group(1) + " * interval '1 YEAR' " + matcher.group(3));
			}
			matcher.appendTail(out);

			// Not sure it is a good idea to do substitutions at this level before a lot of
			// the parsing is done - but it is what it is for expediency
			str = out.toString();
			str = str.replaceAll("(?i)CURRENT DATE", "CURRENT_DATE");
			str = str.replaceAll("(?i)CURRENT TIMESTAMP", "CURRENT_TIMESTAMP");

			// replace the CONCAT operator with ||
			str = str.replaceAll("(?i)\\s+CONCAT\\s+([^\\(])", " || $1");

			// We have to chunk the text here to fit into SYSIN
			// This is going to break things - we need to keep SQL as-is if possible
			if (str.length() < 72) { // yes, 72 is correct here -- not zero-indexed!!!!
				newsqlList.add(idx++, str);
			} else {
				// The line is split at the last space at or before index 70, so each piece fits
				// under 72 characters. The second piece starts with that space. Example: a
				// 100-character line whose last such space is at 65 becomes characters 0-64 and
				// 65-99.
				int ix = str.lastIndexOf(' ', 70);

				String str1 = str.substring(0, ix);
				newsqlList.add(idx++, str1);
				String str2 = str.substring(ix);
				newsqlList.add(idx++, str2);
			}
		}
		sqlList = newsqlList;

		String listType = "";

		if (sqlList.size() > 0 && sqlList.get(0).trim().toUpperCase().startsWith("SELECT")) {
			// parse the SQL and split into SELECT and INTO sections
			// we will have an SQL statement like this:
			// select k,v into :k,:v from... -or- select kc,vc into :k,:v from...
			listType = "select";

			for (String s : sqlList) {

				// Once WHERE is reached, later SELECT or FROM lines, such as subqueries, stay in
				// the where section.
				if (s.trim().toUpperCase().startsWith("SELECT") && !("where".equalsIgnoreCase(listType)))
					listType = "select";
				else if (s.trim().toUpperCase().startsWith("INTO"))
					listType = "into";
				else if (s.trim().toUpperCase().startsWith("FROM") && !("where".equalsIgnoreCase(listType)))
					listType = "from";
				// do not handle delete or update - yet.
				else if (s.trim().toUpperCase().startsWith("WHERE"))
					listType = "where";

				// Each line goes to the section whose keyword was seen most recently.
				switch (listType) {
				case "select":
					selectList.add(s);
					break;
				case "into":
					// We are the INTO part of SELECT x,y,z INTO :host1,:host2,:host3 FROM table
					// these are the corresponding host variables for our select data
					s = s.replaceAll("NOTNULL", "");
					intoList.add(s);
					break;
				case "from":
					// strip the cursor and isolation clauses
					s = s.replaceAll("FOR FETCH ONLY", "");
					s = s.replaceAll("FOR READ ONLY", "");
					s = s.replaceAll("WITH UR", "");
					fromList.add(s);
					break;
				case "where":
					// where clause is kept apart from the from section
					s = s.replaceAll("FOR FETCH ONLY", "");
					s = s.replaceAll("FOR READ ONLY", "");
					s = s.replaceAll("WITH UR", "");
					whereList.add(s);
					break;
				}

			}

			// Without an INTO section, no casts are added and the sections are copied in order.
			if (intoList.isEmpty()) {
				updatedSqlList.addAll(selectList);
				updatedSqlList.addAll(fromList);
				updatedSqlList.addAll(whereList);
			} else {

				boolean removedSelect = false;
				// A bare "SELECT" line is dropped here and written back separately. The first
				// remaining line then starts the first column.
				if (selectList.get(0).trim().equalsIgnoreCase("select")) {
					selectList.remove(0);
					removedSelect = true;
				}

				if (intoList.get(0).trim().equalsIgnoreCase("into")) {
					intoList.remove(0);
				}

				// join the select lines, marking each new column with a separator char
				StringBuilder selectBuilder = new StringBuilder();
				int i = 0;
				for (String s : selectList) {
					if (i == 0)
						selectBuilder.append(s);
					else {
						// A line starting with a comma begins a new column and is marked with char
						// 28. Any other line continues the current column on a new line.
						if (s.trim().startsWith(",")) {
							selectBuilder.append((char) 28);
							selectBuilder.append(s);
						} else {
							selectBuilder.append(System.lineSeparator()).append(s);
						}
					}
					i++;
				}

				if (removedSelect)
					updatedSqlList.add("SELECT");

				String delimiter = Character.toString((char) 28);
				String selectString = selectBuilder.toString();
				// Each element is one column, so the n-th element pairs with the n-th INTO line
				// below.
				String[] selectArray = selectString.split(delimiter);
				selectList = Arrays.asList(selectArray);

				// cast each column to the CHAR type of its host variable
				i = 0;
				for (String s : selectList) {
					// This keeps the CHAR(n) text of the matching host variable line. Example: ":K
					// CHAR(10)" gives "CHAR(10)", and the cast becomes "::CHAR VARYING(10)".
					String type = intoList.get(i).replaceAll("(.*)(CHAR[ ]*\\([0-9]+\\))", "$2");

					String line = s.trim();

					// max length of line is 72
					String str = line + "::" + type.replaceAll("CHAR", "CHAR VARYING");
					if (str.length() < 72)
						updatedSqlList.add(str);
					else {
						// Long cast lines are cut at spaces until the remainder is under 72
						// characters or has no space left to cut at. A blank remainder is not written.
						while (str.length() >= 72) {
							int ix = str.lastIndexOf(' ', 70);
							if (ix <= 0)
								break;

							String str1 = str.substring(0, ix);
							updatedSqlList.add(str1);
							str = str.substring(ix);
							idx++;
						}
						if (!str.trim().isBlank()) {
							updatedSqlList.add(str);
							idx++;
						}
					}
					i++;
				}

				updatedSqlList.addAll(fromList);
				updatedSqlList.addAll(whereList);
			}
		} else { // not processed, just copy over to new list

			for (String s : sqlList) {
				updatedSqlList.add(s);
			}
		}

		// write this to an actual file - DELETE ON EXIT
		// send that file to PGM as SYSIN
		String prefix = "PTLDRIVM_SYSIN";
		String suffix = ".tmp";

		String sysinTempFileName = null;
		try {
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
			e.printStackTrace();
			System.exit(16);
		}

		// The later program reads its SYSIN from the path in this property.
		System.setProperty("sysin", sysinTempFileName);

		// create SYSTSIN
		// this is needed to pass the SSID selected to the program
		prefix = "SYSTSIN";
		String tempFileName = null;
		try {
			File tempFile = File.createTempFile(prefix, suffix);
			tempFile.deleteOnExit();

			FileWriter fw = new FileWriter(tempFile);
			// SYSTSIN tells the DSN command which subsystem to attach to and which program and
			// plan to run.
			fw.write("DSN SYSTEM(" + ssid + ")");
			fw.write(System.lineSeparator());
			fw.write("RUN  PROGRAM(" + pgmToExec + ") PLAN(" + pgmToExec + ")");
			fw.write(System.lineSeparator());
			fw.close();

			tempFileName = tempFile.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(16);
		}

		if (tempFileName == null) {
			System.err.println("Unable to create SYSTSIN file");
			System.exit(16);
		}
		System.setProperty("systsin", tempFileName);

		String dd_dummy = "/dev/null";
		if (isBatchProcessor) {

			System.setProperty("batchp", "true");
			if (listDD != null) {
				String listDDPath = System.getProperty(listDD.toLowerCase());
				System.setProperty("listdd", listDDPath);
			}

			String os = System.getProperty("os.name");
			// On Windows the null device is NULL rather than /dev/null.
			if (os.contains("Windows") || os.contains("windows"))
				dd_dummy = "NULL";
			System.setProperty("sysrec00", dd_dummy);

		} else {

			// SYSREC00 falls back to SYSREC01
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

		// execute the IKJEFT01 main immediately from within Java itself - e.g. do not
		// make two JVMs
		IKJEFT01.name = "IKJEFT01";
		String[] argv = new String[0];

		// IKJEFT01 runs in this JVM, so the system properties set above are visible to it.
		IKJEFT01.main(argv);
	}

	/**
	 * This returns null when the file cannot be opened. The caller decides whether that is fatal.
	 */
	private static InputStream getFileAsInputStream(String dd_bpiopt) {
		InputStream is = null;
		File f = new File(dd_bpiopt);
		try {
			is = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return is;
	}

	private static List<String> inputStreamToList(InputStream iStream) throws IOException {

		InputStreamReader iStreamReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(iStreamReader);

		String line = null;
		List<String> sysinList = new ArrayList<String>();

		// Every stream is closed at the end, including System.in when that is the source.
		while ((line = bReader.readLine()) != null) {

			// ignore comments in SYSIN
			if (line.startsWith("*") || line.startsWith("--")) {
				// comment, do not put into list.
			} else {
				// Cards are truncated to 71 characters. Lines starting with * or -- never reach
				// the list.
				sysinList.add( line.substring(0, line.length() > 71 ? 71 : line.length()));
			}
		}

		bReader.close();
		iStreamReader.close();
		iStream.close();

		return sysinList;
	}

}
