/*
 * Runs SQL control statements read from a sysin file or standard input and unloads query results
 * into record files. Control lines are joined and split at semicolons. UPDATE, INSERT, ALTER,
 * DELETE and COMMIT statements run directly. Any other text is prepared as a query, or as SELECT *
 * FROM that text. Each query's metadata yields a column layout, from which a load-control listing
 * is written to the syspunch path. Each row is then written as a fixed-length or RDW-prefixed
 * record to the sysrecNN file in turn. The static connection and the lazily built date formatter
 * are shared by every statement in one run, and progress messages go to System.out or the listdd
 * file.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interface methods are empty or return null; all unloading is done in the static main.
 */
public class DSNTIAUL2 implements com.welbenex.ecs.exec.ICobolProgram {
	private static final long serialVersionUID = 1L;
	/**
	 * Pads binary column values that are shorter than their column width.
	 */
	private static final byte SPACEBYTE = 0x20;
	private static final byte FF_BYTE = (byte) 0xff;
	private static final byte LV_BYTE = (byte) 0x00;

	public static final String _programId = "dsntiaul";
	   private boolean debugOn = false;

	/**
	 * Matches date-time text, optionally wrapped in double quotes. The date and time may be split
	 * by a space or dash, time parts by a colon or dot, and an optional fraction of one to six
	 * digits or spaces may follow; outPadding widens such text to 26 characters.
	 */
	private static final Pattern TIMESTAMP_PATTERN = Pattern.compile("^\"*\\d{4}-\\d{2}-\\d{2}[ -]\\d{2}[:.]\\d{2}[:.]\\d{2}(?:\\.[0-9 ]{1,6})?\"*$");
	/**
	 * Unsigned digits, a dot, then digits; a sign or exponent does not match.
	 */
	private static final Pattern DECIMAL_PATTERN = Pattern.compile("^\\d+[.]\\d+$");
	/**
	 * The greedy leading group makes the capture start at the last uppercase FROM that follows
	 * whitespace, so the capture also covers any WHERE or ORDER BY text after it; lowercase from
	 * never matches.
	 */
	private static final Pattern FROM_PATTERN = Pattern.compile("^.*\\s+(FROM\\s+.*)$");
	/**
	 * Read once at class load; when null, dates are written with Date.toString, giving yyyy-mm-dd.
	 */
	private static final String sqlDateFormat = System.getProperty("sql.date.format");
	/**
	 * Built on the first non-null date written and then reused for all later rows and statements.
	 */
	private static SimpleDateFormat sqlDateFormatter = null;

	/**
	 * Shared by main, the shutdown hook and the finally block; each of them closes it only if it
	 * is still open.
	 */
	public static java.sql.Connection conn = null;
	/**
	 * Assigned by setup; main sets its return code to 4 for an empty unload and to 8 on failure.
	 */
	public transient Context _context;

	public static void main(String[] args) {

		// Every text field written to a record file is encoded with this charset; an unknown
		// encoding name is logged and ISO-8859-1 is kept.
		java.nio.charset.Charset charsetToUse = java.nio.charset.StandardCharsets.ISO_8859_1;
		String platEncoding = System.getProperty("ptldrivm.encoding");

		// Initialize charset early
		if (platEncoding != null) {
			try {
				java.nio.charset.Charset tempCharset = java.nio.charset.Charset.forName(platEncoding);
				charsetToUse = tempCharset;
			} catch (Exception cse) {
				com.welbenex.ebp.EBP.logError("main charset init failed", cse);
			}
		}

		// Only an exact TOLWARN(QUIET) argument counts, in any position; it stops SQL warnings
		// being printed when batchp is not "true".
		boolean sqlWarnQuiet = false;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("TOLWARN(QUIET)")) {
					sqlWarnQuiet = true;
				}
			}
		}
		// Set per statement when the query text contains "::CHAR VARYING"; outPadding then writes
		// plain decimal strings as signed, zero-filled text.
		boolean isPlatinum = false;
		DSNTIAUL2 programInstance = null;
		java.io.PrintStream listStream = null;
		java.io.PrintStream console = null;

		console = System.out;
		try {
			// Add shutdown hook to close the connection on JVM shutdown
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					if (conn != null) {
						if (!conn.isClosed()) {
							conn.close();
						}
					}
				} catch (Exception e) {

				}
			}, "DSNTIAUL2-Connection-Cleanup"));

			programInstance = new DSNTIAUL2();

			// Application initialization must come before setup, which builds the Context that
			// later receives the return codes.
			com.welbenex.ecs.exec.Context.initializeApplication(programInstance, args);

			programInstance.setup(null);

			// When set, all later System.out output is appended to this file until the finally
			// block puts the console stream back.
			String listDDPath = System.getProperty("listdd");

			if (listDDPath != null) {
				listStream = new java.io.PrintStream(new java.io.FileOutputStream(listDDPath, true));
				System.setOut(listStream);
			}

			System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
			System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");

			List<String> sysinList = null;
			// A sysin file is read with no column limit, while standard input is cut to 72 columns
			// by the one-argument overload.
			String sysin = System.getProperty("sysin");

			if (sysin != null) {
				java.io.InputStream sysinInputStream = new java.io.FileInputStream(sysin);
				sysinList = programInstance.inputStreamToList(sysinInputStream, 0);
			} else {
				sysinList = programInstance.inputStreamToList(System.in);
			}

			programInstance.setDebugOn("true".equalsIgnoreCase(System.getProperty("debug")));

			if (programInstance.isDebugOn()) {
				System.out.println("0 DSNT411I SQL CONTROL STMTS START");
				System.out.println("0----------------------------------------------------------------------");
			}

			// sqlStmts keeps the original lines of each statement so that batchp mode can echo
			// them, while sb holds every kept line trimmed and joined with single spaces, and that
			// joined text is what is actually split and run.
			List<List<String>> sqlStmts = new ArrayList<List<String>>();
			List<String> sqlList = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			String sysinLine;

			Iterator<String> itr = sysinList.iterator();
			while (itr.hasNext()) {
				sysinLine = itr.next();
				// temp output sysin lines (if print?)
				if (programInstance.isDebugOn()) {
					System.out.println("0 DSNT411I: " + sysinLine);
				}
				// filter out unloader params
				if (sysinLine.startsWith("--") ||
					sysinLine.startsWith("*") ||
					sysinLine.startsWith("FASTUNLOAD") ||
					sysinLine.startsWith("IO-BUF") ||
					sysinLine.startsWith("LOAD-") ||
					sysinLine.startsWith("INPUT-FO") ||
					sysinLine.startsWith("OUTPUT-F") ||
					sysinLine.startsWith("SQL-A")) {
					continue;
				} else {
					sb.append(sysinLine.trim()).append(" ");
					sqlList.add(sysinLine.trim());
					// Any line containing a semicolon closes the current group, even when the
					// semicolon sits mid-line.
					if (sysinLine.contains(";")) {
						sqlStmts.add(sqlList);
						sqlList = new ArrayList<String>();
					}
				}
			}
			// Lines after the last semicolon form a final group, matching the last piece that the
			// splitter takes without a semicolon.
			if (!sqlList.isEmpty()) {
				sqlStmts.add(sqlList);
			}

			if (programInstance.isDebugOn()) {
				System.out.println("0----------------------------------------------------------------------");
				System.out.println("0 DSNT411I SQL CONTROL STMTS END");
			}

			// sysrec01 up to sysrec19 are collected in order and the scan stops at the first gap;
			// with none of them, sysrec00 alone is used and the data set is reported as SYSREC00.
			boolean isSysrecZero = false;
			String batchp = System.getProperty("batchp");
			String sysrec00 = System.getProperty("sysrec00");
			List<String> sysrecList = new ArrayList<String>();
			for (int i = 1; i < 20; i++) {
				String recNo = String.format("%02d", i);
				String sysrec = System.getProperty("sysrec" + recNo);
				if (sysrec == null) {
					break;
				}
				sysrecList.add(sysrec);
			}
			if (sysrecList.isEmpty()) {
				sysrecList.add(sysrec00);
				isSysrecZero = true;
			}
			// split multiple stmts
			String stmt = null;
			int stmtIdx = 0;
			int fileCnt = 0;
			int idx = 0;
			int i = 0;
			// Each pass takes the text up to the next semicolon, or the rest of the buffer when
			// there is none, runs or unloads it, and moves i past what it consumed.
			while (i < sb.length()) {
				idx = sb.indexOf(";", i);

				if (idx > -1) {
					stmt = sb.substring(i, idx).trim();
					// Empty text before a semicolon ends all processing, so for "SELECT A FROM
					// T;;SELECT B FROM U" only the first query runs.
					if (stmt.isEmpty()) {
						break;
					}

					// set sysrec(xx)
					sysrec00 = sysrecList.get(fileCnt);
					// Data-changing statements and COMMIT never write a record file; they run,
					// report, and the loop continues straight to the next piece.
					if (stmt.toLowerCase().startsWith("update") ||
						stmt.toLowerCase().startsWith("insert") ||
						stmt.toLowerCase().startsWith("alter") ||
						stmt.toLowerCase().startsWith("delete") ||
						stmt.toLowerCase().startsWith("commit")) {

						// The text goes through this preparation call before it is prepared, just
						// as query text does later.
						stmt = com.welbenex.ecs.exec.CobolBase._prepSqlStmt(conn, stmt);
						try (java.sql.PreparedStatement ps = conn.prepareStatement(stmt)) {
							if (stmt.toLowerCase().startsWith("commit")) {
								ps.execute();
								// In batchp mode the group chosen by stmtIdx is echoed before the
								// success line; stmtIdx advances only after these statements, not
								// after queries.
								if ("true".equals(batchp)) {
									List<String> sList = sqlStmts.get(stmtIdx);
									for (String s : sList) {
										System.out.println(s);
									}
									System.out.println("DSNT400I SQLCODE = 000,  SUCCESSFUL EXECUTION");
								} else if (!sqlWarnQuiet) {
									java.sql.SQLWarning sqlWarn = ps.getWarnings();
									if (sqlWarn != null) {
										System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
										System.out.println("DSNTI285I " + sqlWarn.getMessage());
										ps.clearWarnings();
									}
								}
								System.out.println("0 DSNT495I Commit Executed");
								stmtIdx++;
							} else {
								// executeUpdate returns the affected row count. In batchp mode a
								// count of 0 prints any driver warning in place of the success
								// line.
								int rslt = ps.executeUpdate();
								if ("true".equals(batchp)) {
									List<String> sList = sqlStmts.get(stmtIdx);
									for (String s : sList) {
										System.out.println(s);
									}
									if (rslt > 0) {
										System.out.println("DSNT400I SQLCODE = 000,  SUCCESSFUL EXECUTION");
									} else {
										java.sql.SQLWarning sqlWarn = ps.getWarnings();
										if (sqlWarn != null) {
											System.out.println("DSNTI400I SQLCODE = " + sqlWarn.getErrorCode() + "," + sqlWarn.getMessage());
											ps.clearWarnings();
										}
									}
								} else if (!sqlWarnQuiet) {
									java.sql.SQLWarning sqlWarn = ps.getWarnings();
									if (sqlWarn != null) {
										System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
										System.out.println("DSNTI285I " + sqlWarn.getMessage());
										ps.clearWarnings();
									}
								}
								// Each data-changing statement is committed on its own right after
								// it runs.
								conn.commit();
								// Reports the first word and the count; a DELETE that removes 3
								// rows prints "0 DSNT495I DELETE=3".
								System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
								stmtIdx++;
							}
						}
						i = idx + 1;
						continue;
					} else if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with") && !stmt.toLowerCase().startsWith("alter")) {
						stmt = "SELECT * FROM " + stmt;
					}
					i = idx + 1;
				} else {
					// Final piece with no semicolon: handled exactly like the branch above, then i
					// jumps to the end of the buffer to finish the loop.
					stmt = sb.substring(i).trim();
					if (stmt.isEmpty()) {
						break;
					}
					// set sysrec(xx)
					sysrec00 = sysrecList.get(fileCnt);
					if (stmt.toLowerCase().startsWith("update") ||
						stmt.toLowerCase().startsWith("insert") ||
						stmt.toLowerCase().startsWith("alter") ||
						stmt.toLowerCase().startsWith("delete") ||
						stmt.toLowerCase().startsWith("commit")) {

						stmt = com.welbenex.ecs.exec.CobolBase._prepSqlStmt(conn, stmt);
						try (java.sql.PreparedStatement ps = conn.prepareStatement(stmt)) {
							if (stmt.toLowerCase().startsWith("commit")) {
								ps.execute();
								if ("true".equals(batchp)) {
									List<String> sList = sqlStmts.get(stmtIdx);
									for (String s : sList) {
										System.out.println(s);
									}
									System.out.println("DSNT400I SQLCODE = 000,  SUCCESSFUL EXECUTION");
								} else if (!sqlWarnQuiet) {
									java.sql.SQLWarning sqlWarn = ps.getWarnings();
									if (sqlWarn != null) {
										System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
										System.out.println("DSNTI285I " + sqlWarn.getMessage());
										ps.clearWarnings();
									}
								}
								System.out.println("0 DSNT495I Commit Executed");
								stmtIdx++;
							} else {
								int rslt = ps.executeUpdate();
								if ("true".equals(batchp)) {
									List<String> sList = sqlStmts.get(stmtIdx);
									for (String s : sList) {
										System.out.println(s);
									}
									if (rslt > 0) {
										System.out.println("DSNT400I SQLCODE = 000,  SUCCESSFUL EXECUTION");
									} else {
										java.sql.SQLWarning sqlWarn = ps.getWarnings();
										if (sqlWarn != null) {
											System.out.println("DSNTI400I SQLCODE = " + sqlWarn.getErrorCode() + "," + sqlWarn.getMessage());
											ps.clearWarnings();
										}
									}
								} else if (!sqlWarnQuiet) {
									java.sql.SQLWarning sqlWarn = ps.getWarnings();
									if (sqlWarn != null) {
										System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
										System.out.println("DSNTI285I " + sqlWarn.getMessage());
										ps.clearWarnings();
									}
								}
								conn.commit();
								System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
								stmtIdx++;
							}
						}
						i = sb.length();
						continue;
					} else if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with")) {
						stmt = "SELECT * FROM " + stmt;
					}
					i = sb.length();
				}

				isPlatinum = stmt.contains("::CHAR VARYING");
				int rowsUnloaded = 0;
				String currentTable = "";

				// Builds the two-digit data set number for messages. With sysrec00 alone it is
				// "00"; otherwise fileCnt 0 gives ("00" + "1").substring(1) = "01", and 11 gives
				// "0011".substring(2) = "11".
				int fileNum = (isSysrecZero ? 0 : fileCnt + 1);
				String num = String.valueOf(fileNum);
				String recNo = ("00" + num).substring(num.length());

				// A "SYNC:" prefix on the path selects a 2-byte record descriptor, and other
				// prefixes keep 4 bytes. Every recognized prefix is stripped before the path is
				// opened, so "IBMV:/out/rec" opens "/out/rec".
				int rdwSize = 4;
				String proto = null;
				sysrec00.indexOf(":");
				if (sysrec00.startsWith("IBM:")) {
					proto = "IBM";
					sysrec00 = sysrec00.replaceFirst("IBM:", "");
				} else if (sysrec00.startsWith("SYNC:")) {
					rdwSize = 2;
					proto = "SYNC";
					sysrec00 = sysrec00.replaceFirst("SYNC:", "");
				} else if (sysrec00.startsWith("IBMV:")) {
					proto = "IBMV";
					sysrec00 = sysrec00.replaceFirst("IBMV:", "");
				} else if (sysrec00.startsWith("IBMVB:")) {
					proto = "IBMVB";
					sysrec00 = sysrec00.replaceFirst("IBMVB:", "");
				}

				// EXTERNAL writes text fields with no null indicators, while FIXED writes two
				// indicator bytes before each nullable field and any other value writes one.
				boolean isFormatExternal = ("EXTERNAL".equalsIgnoreCase(System.getProperty("OUTPUT-FORMAT")));
				boolean isFormatFixed = ("FIXED".equalsIgnoreCase(System.getProperty("OUTPUT-FORMAT")));
				List<String> syspunchList = null;
				// Opened in append mode, so several unloads to the same file follow one another in
				// it.
				try (java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(new java.io.FileOutputStream(sysrec00, true))) {
					// The -1 placeholder makes the list index equal the 1-based JDBC column
					// number, which the row loop relies on.
					List<Integer> colSizeList = new ArrayList<Integer>();
					colSizeList.add(-1);
					List<byte[]> nullFillList = new ArrayList<byte[]>();
					byte[] nfba = null;
					// Only the first byte of the parsed hex value is used, repeated across each
					// column's width. It is written for null DATE, TIME, TIMESTAMP and other text
					// columns; every column adds one filler, so the index stays aligned.
					String nullFill = System.getProperty("NULL-FILL");
					if (nullFill != null) {
						nfba = com.welbenex.ecs.util.HexUtils.parseHexBinary(nullFill);
						// nullFillList is meant to be indexed by column number too, so a leading
						// null placeholder is added.
						nullFillList.add(null);
					}

					// The query text is rewritten by these two calls before it is prepared, and
					// the rewritten text is what the debug line shows.
					stmt = com.welbenex.ecs.exec.CobolBase.refactorCharFunction(conn, stmt);
					stmt = com.welbenex.ecs.exec.CobolBase._prepSqlStmt(conn, stmt);
					java.sql.PreparedStatement ps = conn.prepareStatement(stmt);
					if (programInstance.isDebugOn()) {
						System.out.println("stmt=" + stmt);
					}
					// Metadata comes from the prepared statement before it is executed. Column 1's
					// table name names the listing's target table and the final message.
					java.sql.ResultSetMetaData rsmd = ps.getMetaData();
					currentTable = rsmd.getTableName(1);
					// The listing starts with the shared preamble lines and an INTO TABLE line,
					// followed by one POSITION entry per column.
					syspunchList = new ArrayList<>(java.util.Arrays.asList(com.welbenex.pgm.PTLDRIVM.FASTLOAD_PREAMBLE));
					syspunchList.add(String.format(" INTO TABLE  %s", currentTable.toUpperCase()));
					syspunchList.add(" (");
					// startPos is the 1-based record position of the next field. Indicator bytes
					// are placed before their field and advance it, so NULLIF names startPos-1. A
					// nullable first INTEGER gives POSITION(2:5) and NULLIF(1), or POSITION(3:6)
					// and NULLIF(2) in FIXED format.
					int startPos = 1;
					int endPos = 1;
					int colCnt = rsmd.getColumnCount();
					int recLen = 0;
					boolean isNullable = false;
					for (int x = 1; x <= colCnt; x++) {
						isNullable = false;
						if (!isFormatExternal) {
							if (rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
								isNullable = true;
								startPos++;
								recLen++;
								if (isFormatFixed) {
									startPos++;
									recLen++;
								}
							}
						}

						String colName = rsmd.getColumnName(x);
						String colNameUpper = colName.toUpperCase();
						// The bytea width is the longest stored value, found by a separate query
						// over the same FROM text, and 255 is used when none is found. Such
						// columns get no listing entry.
						if ("bytea".equalsIgnoreCase(rsmd.getColumnTypeName(x))) {
							int colLen = getBinaryColumnLength(conn, colName, stmt);
							if (colLen == -1) {
								colLen = 255;
							}
							colSizeList.add(colLen);
							recLen += colLen;
							if (nfba != null) {
								byte[] baFiller = new byte[colLen];
								Arrays.fill(baFiller, nfba[0]);
								nullFillList.add(baFiller);
							}
						} else if (isFormatExternal) {
							colSizeList.add(rsmd.getColumnDisplaySize(x));
							recLen += rsmd.getColumnDisplaySize(x);
							if (nfba != null) {
								byte[] baFiller = new byte[rsmd.getColumnDisplaySize(x)];
								Arrays.fill(baFiller, nfba[0]);
								nullFillList.add(baFiller);
							}
						} else {
							switch (rsmd.getColumnType(x)) {
								case java.sql.Types.BIGINT: // long
									colSizeList.add(8);
									recLen += 8;
									if (nfba != null) {
										byte[] baFiller = new byte[8];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 8 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %s", "LONG"));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								case java.sql.Types.INTEGER: // int
									colSizeList.add(4);
									recLen += 4;
									if (nfba != null) {
										byte[] baFiller = new byte[4];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 4 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %s", "INTEGER"));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								case java.sql.Types.SMALLINT: // short
									colSizeList.add(2);
									recLen += 2;
									if (nfba != null) {
										byte[] baFiller = new byte[2];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 2 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %s", "SMALLINT"));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								case java.sql.Types.DECIMAL: // BigDecimal
								case java.sql.Types.NUMERIC: // BigDecimal
									int precision = rsmd.getPrecision(x);
									// Packed decimal holds two digits per byte plus a sign nibble.
									// Precision 7 needs 8 nibbles, so 7/2+1 = 4 bytes; precision 8
									// gives 5 bytes, with one spare leading zero digit.
									int size = (precision / 2) + 1;
									colSizeList.add(size);
									recLen += size;
									if (nfba != null) {
										byte[] baFiller = new byte[size];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + size - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %s", "DECIMAL PACKED"));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								// DATE, TIME and TIMESTAMP are written as text of fixed widths 10,
								// 8 and 26, matching their EXTERNAL listing entries.
								case java.sql.Types.DATE: // Date
									colSizeList.add(10);
									recLen += 10;
									if (nfba != null) {
										byte[] baFiller = new byte[10];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 10 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %-20s(%6s)", "DATE EXTERNAL", 10));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								case java.sql.Types.TIME: // Time
									colSizeList.add(8);
									recLen += 8;
									if (nfba != null) {
										byte[] baFiller = new byte[8];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 8 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %-20s(%6s)", "TIME EXTERNAL", 8));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								case java.sql.Types.TIMESTAMP: // Timestamp
									colSizeList.add(26);
									recLen += 26;
									if (nfba != null) {
										byte[] baFiller = new byte[26];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									endPos = startPos + 26 - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %-20s(%6s)", "TIMESTAMP EXTERNAL", 26));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
								// The list keeps the bare display size because the row writer adds
								// the 2-byte length prefix itself. Record length and position get
								// the +2, so VARCHAR display size 10 stores 10 but spans 12 bytes.
								default: // String
									int colSize = rsmd.getColumnDisplaySize(x);
									colSizeList.add(colSize);
									if (nfba != null) {
										byte[] baFiller = new byte[colSize];
										Arrays.fill(baFiller, nfba[0]);
										nullFillList.add(baFiller);
									}
									if (rsmd.getColumnType(x) ==  java.sql.Types.VARCHAR) {
										colSize+=2;
									}
									recLen += colSize;
									endPos = startPos + colSize - 1;
									syspunchList.add(String.format(" %-20s POSITION(%7s:%6s )", colNameUpper, startPos, endPos));
									syspunchList.add(String.format("   %-20s(%6s)", "CHAR", colSize));
									if (isNullable) {
										int pos = startPos - 1;
										syspunchList.add(String.format("        NULLIF(%12s ) = X'FF'", pos));
									}
									startPos = endPos + 1;
									break;
							}
							syspunchList.add("     ,");
						}
					}

					// Drops the last line added, normally the separator after the last column, so
					// the closing parenthesis follows a field entry.
					syspunchList.remove(syspunchList.size() - 1);
					syspunchList.add(" )");
					// The listing goes to syspunch, or else to sysctl01, and is written in the
					// platform default charset. Files.write replaces any earlier content of the
					// file.
					String dd_syspunch = System.getProperty("syspunch");
					if (dd_syspunch == null) {
						dd_syspunch = System.getProperty("sysctl01");
					}
					if (dd_syspunch != null) {
						Path syspunchPath = Paths.get(dd_syspunch);
						Files.write(syspunchPath, syspunchList, java.nio.charset.Charset.defaultCharset());
					}
					short shortRecLen = (short) recLen;
					byte[] rdw = new byte[rdwSize];

					Path path = Paths.get(sysrec00);
					path.getFileName();
					Path parentDir = path.getParent();
					// Only a path with a parent directory gets a DCB lookup. A DCB with no record
					// length receives the computed length, FB, PS and the protocol, and is saved.
					// Without a path prefix, the stored protocol with colons removed picks the
					// descriptor size. A stored length larger than the computed one widens the
					// padding, while a smaller one never shrinks it.
					if (parentDir != null) {
						DCB dcb = extractDCB(path.toString());
						Integer dcbLrecl = dcb.getLrecl();
						boolean saveDCB = false;
						int dcbRecordLength = (dcbLrecl != null ? dcbLrecl : 0);
						if (dcbLrecl == null) {
							dcb.setLrecl(recLen);
							dcb.setRecordFormat(DCB.RecordFormat.FB);
							dcb.setOrganization(DCB.Organization.PS);
							dcb.setProtocol(proto);
							saveDCB = true;
						}
						if (proto == null) {
							proto = dcb.getProtocol();
							if (proto != null) {
								proto = proto.replaceAll(":", "");
							}
						}
						if ("SYNC".equalsIgnoreCase(proto)) {
							rdwSize = 2;
							rdw = new byte[2];
						} else {
							rdw = new byte[4];
						}

						if (saveDCB) {
							dcb.saveDCB();
						}
						if (dcbRecordLength > recLen) {
							recLen = dcbRecordLength;
						}
					}

					System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC" + recNo + " RECORD LENGTH SET TO " + recLen);

					rowsUnloaded = 0;
					java.sql.ResultSet rs = ps.executeQuery();
					// Holds one row at a time; it is emptied after each row is copied to the file.
					java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

					// output result set
					while (rs.next()) {
						for (int x = 1; x <= colCnt; x++) {
							int colSize;
							switch (rsmd.getColumnType(x)) {
								case java.sql.Types.BIGINT: // long
									// External form right-aligns the value in 20 characters by
									// cutting as many leading spaces as the value has characters;
									// 123 becomes 17 spaces followed by "123". The widest long,
									// with its sign, also has 20.
									long longVal = rs.getLong(x);
									if (isFormatExternal) {
										String intAsString = "                    " + Long.toString(longVal);
										intAsString = intAsString.substring(Long.toString(longVal).length());
										baos.write(intAsString.getBytes(charsetToUse));
										break;
									} else {
										// Nullable integer columns get an FF indicator for SQL NULL
										// and 00 otherwise; rs.getLong returns 0 for SQL NULL, so
										// nulls are written as zero behind the FF indicator.
										if (rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
											// wasNull reflects the last getter called, so the
											// indicator has to be written straight after getLong
											// and before any other column is read.
											baos.write(rs.wasNull() ? 0xff : 0x00);
											if (isFormatFixed) {
												baos.write(rs.wasNull() ? 0xff : 0x00);
											}
										}
										// Written as 8 big-endian bytes.
										baos.write(longToBytes(longVal));
										break;
									}
								case java.sql.Types.LONGVARBINARY: // byte[]
								case java.sql.Types.BINARY: // byte[]
								case java.sql.Types.BLOB: // byte[]
									// A null value becomes colSize zero bytes, a shorter value is
									// padded with spaces, and a longer one is cut at colSize. With
									// colSize 5, three bytes gain two spaces.
									byte[] resultBytes = rs.getBytes(x);
									colSize = colSizeList.get(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (resultBytes == null) {
											baos.write(0xff);
											if (isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if (isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (resultBytes == null) {
										baos.write(new byte[colSize]);
										break;
									}
									if (resultBytes.length < colSize) {
										baos.write(resultBytes);
										// pad short values with spaces
										int fillBytes = colSize - resultBytes.length;
										for (int j = 0; j < fillBytes; j++) {
											baos.write(SPACEBYTE);
										}
										break;
									}
									baos.write(resultBytes, 0, colSize);
									break;
								case java.sql.Types.INTEGER: // int
									// Same scheme as BIGINT with an 11-character external width,
									// enough for the widest int with its sign, and 4 big-endian
									// bytes otherwise.
									int intVal = rs.getInt(x);
									if (isFormatExternal) {
										String intAsString = "           " + Integer.toString(intVal);
										intAsString = intAsString.substring(Integer.toString(intVal).length());
										baos.write(intAsString.getBytes(charsetToUse));
										break;
									} else {
										if (rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
											baos.write(rs.wasNull() ? 0xff : 0x00);
											if (isFormatFixed) {
												baos.write(rs.wasNull() ? 0xff : 0x00);
											}
										}
										baos.write(intToBytes(intVal));
										break;
									}
								case java.sql.Types.SMALLINT: // short
									// External width 6 covers "-32768"; otherwise the value is
									// written as 2 big-endian bytes.
									short shortVal = rs.getShort(x);
									if (isFormatExternal) {
										String intAsString = "      " + Short.toString(shortVal);
										intAsString = intAsString.substring(Short.toString(shortVal).length());
										baos.write(intAsString.getBytes(charsetToUse));
										break;
									} else {
										if (rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
											baos.write(rs.wasNull() ? 0xff : 0x00);
											if(isFormatFixed) {
												baos.write(rs.wasNull() ? 0xff : 0x00);
											}
										}
										baos.write(shortToBytes(shortVal));
										break;
									}
								case java.sql.Types.VARCHAR: // length-prefixed String
									String vcharVal = rs.getString(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (vcharVal == null) {
											baos.write(0xff);
											if (isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if (isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (vcharVal != null) {
										// The length prefix counts the bytes under charsetToUse, and
										// the filler is based on the same count, so multi-byte
										// characters keep the field to the layout.
										byte[] vcharBytes = vcharVal.getBytes(charsetToUse);
										short vcharLen = (short) vcharBytes.length;
										baos.write(shortToBytes(vcharLen));
										baos.write(vcharBytes);
										int fillerBytes = colSizeList.get(x) - vcharLen;
										if (fillerBytes > 0) {
											baos.write(new byte[fillerBytes]);
										}
										break;
									}
									// A null VARCHAR still fills its full width, a zero length
									// prefix plus colSize zero bytes, so every record stays the
									// same length.
									baos.write(shortToBytes((short) 0));
									baos.write(new byte[colSizeList.get(x)]);
									break;
								case java.sql.Types.NUMERIC: // BigDecimal
								case java.sql.Types.DECIMAL: // BigDecimal
									// In EXTERNAL mode colSize is the display size and the value
									// is zero-filled to it. Otherwise colSize bytes hold
									// colSize*2-1 digits, so 4 bytes pack 7 digits.
									BigDecimal bigDec = rs.getBigDecimal(x);
									colSize = colSizeList.get(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (bigDec == null) {
											baos.write(0xff);
											if(isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if(isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (isFormatExternal) {
										if (bigDec == null) {
											baos.write("0".repeat(colSize).getBytes(charsetToUse));
											break;
										}
										String bigDecAsString = formatWithLeadingZeroes(bigDec, colSize);
										baos.write(bigDecAsString.getBytes(charsetToUse));
										break;
									} else {
										if (bigDec == null) {
											byte[] array = new byte[colSize];
											baos.write(array);
											break;
										}
										int unpackedDigits = (colSize * 2) - 1;
										// The decimal point is dropped before packing, so 12.34
										// with 7 digits packs "0001234" into 00 01 23 4C. A value
										// with too many digits throws, which ends the run with
										// return code 8.
										baos.write(toBinaryPackedDecimal(bigDec, unpackedDigits));
										break;
									}
								case java.sql.Types.DATE: // Date
									Date dateVal = rs.getDate(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (dateVal == null) {
											baos.write(0xff);
											if(isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if(isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (dateVal == null) {
										// An empty nullFillList means NULL-FILL was not set, so
										// zero bytes fill the field; otherwise the filler stored
										// for this column index is used.
										if (nullFillList.isEmpty()) {
											byte[] array = new byte[colSizeList.get(x)];
											baos.write(array);
											break;
										} else {
											baos.write(nullFillList.get(x));
											break;
										}
									}
									if (sqlDateFormat != null) {
										if (sqlDateFormatter == null) {
											// These two spellings are mapped because lowercase mm
											// means minutes in SimpleDateFormat. Any other value
											// is used as a SimpleDateFormat pattern as it stands.
											if ("yyyy-mm-dd".equals(sqlDateFormat)) {
												sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
											} else if ("mm/dd/yyyy".equals(sqlDateFormat)) {
												sqlDateFormatter = new SimpleDateFormat("MM/dd/yyyy");
											} else {
												sqlDateFormatter = new SimpleDateFormat(sqlDateFormat);
											}
										}
										baos.write(sqlDateFormatter.format(dateVal).getBytes(charsetToUse));
										break;
									}
									baos.write(dateVal.toString().getBytes(charsetToUse));
									break;
								case java.sql.Types.TIME: // Time
									Time timeVal = rs.getTime(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (timeVal == null) {
											baos.write(0xff);
											if(isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if(isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (timeVal == null) {
										if (nullFillList.isEmpty()) {
											byte[] array = new byte[colSizeList.get(x)];
											baos.write(array);
											break;
										} else {
											baos.write(nullFillList.get(x));
											break;
										}
									}
									// Time.toString gives hh:mm:ss, which is exactly the 8 bytes
									// the layout reserves.
									baos.write(timeVal.toString().getBytes(charsetToUse));
									break;
								case java.sql.Types.TIMESTAMP: // Timestamp
									Timestamp tsVal = rs.getTimestamp(x);
									if (!isFormatExternal && rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
										if (tsVal == null) {
											baos.write(0xff);
											if(isFormatFixed) {
												baos.write(0xff);
											}
										} else {
											baos.write(0x00);
											if(isFormatFixed) {
												baos.write(0x00);
											}
										}
									}
									if (tsVal == null) {
										if (nullFillList.isEmpty()) {
											byte[] array = new byte[colSizeList.get(x)];
											baos.write(array);
											break;
										} else {
											baos.write(nullFillList.get(x));
											break;
										}
									}

									// The pattern always yields 26 characters with six fraction
									// digits, so a timestamp with no fraction gets ".000000".
									java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
									String formattedTimestamp = tsVal.toLocalDateTime().format(formatter);
									baos.write(formattedTimestamp.getBytes(charsetToUse));
									break;
								default:
									// Other types are read as strings and widened by outPadding.
									// The indicator checks the padded result, which is null only
									// when the column value was null.
									String result = outPadding(rs.getString(x), colSizeList.get(x), isPlatinum);
									if (!isFormatExternal) {
										if (rsmd.isNullable(x) == java.sql.ResultSetMetaData.columnNullable) {
											if (result == null) {
												baos.write(0xff);
												if (isFormatFixed) {
													baos.write(0xff);
												}
											} else {
												baos.write(0x00);
												if (isFormatFixed) {
													baos.write(0x00);
												}
											}
										}
									}
									if (result != null) {
										baos.write(result.getBytes(charsetToUse));
										break;
									} else {
										if (nullFillList.isEmpty()) {
											byte[] array = new byte[colSizeList.get(x)];
											baos.write(array);
											break;
										} else {
											baos.write(nullFillList.get(x));
											break;
										}
									}
							}
						}
						// Variable formats prefix each row with a descriptor holding its total
						// length, row bytes plus descriptor, big-endian in the first two bytes.
						// The bytes after those are never written and stay zero. A 30-byte row
						// gives 00 22 00 00 for IBMV and 00 20 for SYNC.
						if ("IBMV".equalsIgnoreCase(proto) ||
							"IBMVB".equalsIgnoreCase(proto) ||
							"SYNC".equalsIgnoreCase(proto)) {
							shortRecLen = (short) (baos.size() + rdwSize);
							rdw[0] = (byte) ((shortRecLen & 0xff00) >> 8);
							rdw[1] = (byte) (shortRecLen & 0xff);
							bos.write(rdw);
						} else {
							// Fixed records are padded with zeros up to recLen; a longer row is
							// written as it is.
							if (recLen > baos.size()) {
								byte[] padBytes = new byte[recLen - baos.size()];
								baos.write(padBytes);
							}
						}
						baos.writeTo(bos);
						baos.reset();
						rowsUnloaded++;
					}
					// These are closed only after the loop finishes normally; on an exception the
					// Throwable handler below takes over.
					if (ps != null) {
						ps.close();
					}
					if (rs != null) {
						rs.close();
					}
					if (baos != null) {
						baos.close();
					}
				}

				System.out.println("0 DSNT495I SUCCESSFUL UNLOAD " + rowsUnloaded + " ROWS OF TABLE " + currentTable);
				// An empty unload raises the return code to 4, and a later successful statement
				// does not lower it.
				if (rowsUnloaded == 0) {
					programInstance._context.setReturnCode(4);
				}
				// Only unloads consume files. With two sysrec files and three queries, the third
				// looks up index 2 and fails, which the handler below reports as return code 8.
				if (sysrecList.size() > 1) {
					fileCnt++;
				}
			}
			conn.close();
			programInstance._context.exit();
		} catch (Throwable failure) {
			if (programInstance != null && programInstance._context != null) {
				// A failure sets return code 8 and is logged, also after an empty unload has set
				// return code 4.
				if (programInstance._context.getReturnInt() < 8) {
					programInstance._context.setReturnCode(8);
					// update the static application return code
					com.welbenex.ecs.exec.Context.appReturnCode = programInstance._context.getReturnInt();
					// log only the failures
					com.welbenex.ebp.EBP.logError("main failed", failure);
				}
			}
		} finally {
			// Always close the connection
			if (conn != null) {
				try {
					if (!conn.isClosed()) {
						conn.close();
					}
				} catch (java.sql.SQLException e) {
					System.err.println("Warning: Error closing connection in finally: " + e.getMessage());
				}
			}

			// Restores the console stream that was swapped for the listdd file.
			if (listStream != null) {
				System.setOut(console);
			}
		}
		// Runs after the finally block, on success and on failure alike.
		com.welbenex.ecs.exec.Context.applicationExit();
	}

	/**
	 * Looks up the DCB for the given data set path, resolving GDG and tape names.
	 * 
	 * @param inputFile the input file
	 */
	private static DCB extractDCB(String inputFile) {
		// The caller passes only paths with a parent directory, which the parent lookups below
		// depend on. A generation-style name such as G0001V00 is prefixed with its directory name,
		// so directory A.B gives A.B.G0001V00.
		Path path = Paths.get(inputFile);
		Path fileName = path.getFileName();
		String dsname = fileName.toString();

		Path parentDir = path.getParent();
		boolean isgdg = false;
		if (dsname.matches("G([0-9]{4})V([0-9]{2})")) {
			dsname = parentDir.getFileName() + "." + dsname;
			isgdg = true;
		}
		boolean isTape = false;
		String dcbDsname = dsname;
		// A name ending in .P0001V00 counts as a generation. The directory name is used for the
		// lookup only when a tapedcbname property ends with it.
		if (dsname.endsWith(".P0001V00")) {
			isgdg = true;
			isTape = checkTapeDSName(parentDir.getFileName().toString());
			if (isTape) {
				dcbDsname = parentDir.getFileName().toString();
			}
		} else if (checkVolSer(dsname)){
			isTape = true;
			if (!isgdg) {
				dcbDsname = getTapeDSName(dsname);
			}
		}
		return DCBFactory.getInstance(dcbDsname, parentDir.toString(), false, isTape);
	}

	private static boolean checkVolSer(String dsname) {
		try {
			// Scans every system property whose key contains "tapevolser". A generation-style
			// value matches when the name ends with it, and any other value matches when it ends
			// with the name. Any exception during the scan yields false.
			for (Map.Entry<Object, Object> entrySet: System.getProperties().entrySet()) {
				if (entrySet.getKey().toString().contains("tapevolser")) {
					if (entrySet.getValue().toString().matches("G([0-9]{4})V([0-9]{2})") &&
							dsname.endsWith(entrySet.getValue().toString())) {
						return true;
					} else {
						if (entrySet.getValue().toString().endsWith(dsname)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// fall through
		}
		return false;
	}

	private static String getTapeDSName(String dsname) {
		try {
			// Returns the first property value, under a key containing "tapedcbname", that ends
			// with the name; otherwise the name comes back unchanged. The iteration order of
			// system properties is not fixed, so when several match the choice is not fixed
			// either.
			for (Map.Entry<Object, Object> entrySet: System.getProperties().entrySet()) {
				if (entrySet.getKey().toString().contains("tapedcbname")) {
					if (entrySet.getValue().toString().endsWith(dsname)) {
						return entrySet.getValue().toString();
					}
				}
			}
		} catch (Exception e) {
			// fall through
		}
		return dsname;
	}

	private static boolean checkTapeDSName(String dsname) {
		try {
			// Uses the same test as getTapeDSName but only reports whether any such property
			// exists.
			for (Map.Entry<Object, Object> entrySet: System.getProperties().entrySet()) {
				if (entrySet.getKey().toString().contains("tapedcbname")) {
					if (entrySet.getValue().toString().endsWith(dsname)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// fall through
		}
		return false;
	}

	/**
	 * Null stays null so the caller can write indicators and filler. Timestamp text is normalized
	 * to 26 characters with quotes kept, and num is ignored for it: a 21-character value ending
	 * ".5" becomes ".500000".
	 */
	private static String outPadding(String str, int num, boolean isPlatinum) {
		if (str == null) {
			return null;
		} else {
			if (TIMESTAMP_PATTERN.matcher(str).matches()) {
				if (str.startsWith("\"")) {
					String tsStr = str.replaceAll("\"", "").trim();
					if (tsStr.length() == 19) {
						return "\"" + tsStr + ".000000\"";
					}
					else {
						return "\"" + (tsStr + "000000").substring(0, 26) + "\"";
					}
				} else {
					String tsStr = str.trim();
					if (tsStr.length() == 19) {
						return tsStr + ".000000";
					}
					else {
						return (tsStr + "000000").substring(0, 26) ;
					}
				}
			} else if (DECIMAL_PATTERN.matcher(str.trim()).matches() && isPlatinum) {
				String trimdStr = str.trim();
				int trimdLen = trimdStr.length();
				int colLen = num;
				String paddedStr = "0".repeat(colLen) + trimdStr;
				return "+" + paddedStr.substring(trimdLen + 1);
			} else {
				// Left-justifies the text and pads it with spaces to num characters; longer text
				// is returned whole, not cut.
				return String.format("%1$-" + num + "s", str);
			}
		}
	}

	/*
	 * read inputstream to sysinList
	 * add to list in line
	*/
	private List<String> inputStreamToList(java.io.InputStream iStream) throws java.io.IOException {
		// Used for standard input, which is cut at column 72 on each line.
		return inputStreamToList(iStream, 72);
	}

	/*
	 * read inputstream to sysinList
	 * add to list in line
	*/
	private List<String> inputStreamToList(java.io.InputStream iStream, int maxColumns) throws java.io.IOException {

		// Reads with the platform default charset. The reader and the given stream are both closed
		// before returning.
		java.io.InputStreamReader iStreamReader = new java.io.InputStreamReader(iStream);

		java.io.BufferedReader bReader = new java.io.BufferedReader(iStreamReader);

		String line = null;
		List<String> sysinList = new ArrayList<>();
		while ((line = bReader.readLine()) != null) {
			if (!line.startsWith("*")&&
			    !line.startsWith("--")) {
				// A maxColumns of zero or less keeps whole lines, which is how the sysin file is
				// read.
				if (maxColumns > 0) {
					sysinList.add(line.substring(0, Math.min(line.length(), maxColumns)));
				} else {
					sysinList.add(line);
				}
			}
		}
		bReader.close();
		iStreamReader.close();
		iStream.close();
		return sysinList;
	}

	private static int getBinaryColumnLength(java.sql.Connection conn, String colName, String stmt) {
		int len = -1; // Assume length not found
		String fromPart = null;
		Matcher fromMatcher = FROM_PATTERN.matcher(stmt);
		// The length query reuses the statement text from the last uppercase FROM, filters
		// included, so it measures only the rows being unloaded.
		if (fromMatcher.find()) {
			fromPart = fromMatcher.group(1);
		}

		if (fromPart != null) {
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select max(length(");
			sqlBuilder.append(colName);
			sqlBuilder.append(")) ");
			sqlBuilder.append(fromPart);
			String sql = sqlBuilder.toString();

			try (java.sql.PreparedStatement ps = conn.prepareStatement(sql);
				 java.sql.ResultSet rs = ps.executeQuery()) {
				// Any failure leaves -1, which the caller turns into 255. A SQL NULL maximum, such
				// as from an empty table, is read by getInt as 0, so the width is 0.
				if (rs.next()) {
					len = rs.getInt(1);
				}
			} catch (Exception e) {
				// fall through
			}
		}

		return len;
	}

	public DSNTIAUL2() {
		super();
	}

	public Context setup(Context passContext) {
		// A null context produces a new Context registered under "dsntiaul"; a given one is set up
		// again for this program instead.
		_context = passContext;
		if (_context == null) {
			_context = new Context(passContext, "dsntiaul", this);
		} else {
			_context.setupContext(passContext, "dsntiaul", this);
		}
		return _context;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	/**
	 * This entry point and the others below do nothing or return null; main handles the whole
	 * unload on its own.
	 */
	@Override
	public Object call(com.welbenex.ecs.exec.Context arg0) throws Throwable {
		return null;
	}

	@Override
	public Object call(com.welbenex.ecs.exec.Context arg0, parameterList arg1) throws Throwable {
		return null;
	}

	@Override
	public void cancel() {
	}

	@Override
	public String redirectCall() {
		return null;
	}

	@Override
	public void perform(int arg0, int arg1) throws Throwable {
	}

	@Override
	public void run(int arg0, int arg1) throws Throwable {
	}

	@Override
	public void call() throws Throwable {
	}

	@Override
	public void call(parameterList arg0) throws Throwable {
	}

	@Override
	public void run() {
	}

	@Override
	public Object callGiving() throws Throwable {
		return null;
	}

	@Override
	public Object callGiving(parameterList arg0) throws Throwable {
		return null;
	}

   /**
	* Sets a sql connection in the context, for this program to use.
	*/
	public void setSQLConnection(Context ctx, String user, String pass, String url, String driver) {
		// Loads the driver class, opens a connection and stores it in the given context under
		// "default". The static connection field is not touched. Failures are logged, not thrown.
		try {
			java.lang.Class.forName(driver);
			java.sql.Connection con = java.sql.DriverManager.getConnection(url, user, pass);
			ctx.setSqlConnection("default", con);
		} catch (ClassNotFoundException e) {

			com.welbenex.ebp.EBP.logError("setSQLConnection failed", e);
		} catch (java.sql.SQLException e) {
			com.welbenex.ebp.EBP.logError("setSQLConnection failed", e);
		}
	}

	/**
	 * Big-endian two bytes: 300 gives 01 2C.
	 */
	public static byte[] shortToBytes(short s) {
		return new byte[] { (byte) ((s&0xff00)>>8), (byte) (s&0xff) };
	}

	/**
	 * Big-endian four bytes: 258 gives 00 00 01 02, and negative values keep their
	 * two's-complement bits.
	 */
	public static byte[] intToBytes(int v) {
		final int BYTE0 = (v >> 24);
		final int BYTE1 = (v >> 16);
		final int BYTE2 = (v >> 8);
		final int BYTE3 = (v & 0xFF);
		return new byte[] { (byte) BYTE0, (byte) BYTE1, (byte) BYTE2, (byte) BYTE3 };
	}

	/**
	 * Big-endian eight bytes, highest byte first, in the same way as intToBytes.
	 */
	public static byte[] longToBytes(long v) {
		final int BYTE0 = (int) (v >> 56);
		final int BYTE1 = (int) (v >> 48);
		final int BYTE2 = (int) (v >> 40);
		final int BYTE3 = (int) (v >> 32);
		final int BYTE4 = (int) (v >> 24);
		final int BYTE5 = (int) (v >> 16);
		final int BYTE6 = (int) (v >> 8);
		final int BYTE7 = (int) (v & 0xFFL);
		return new byte[] { (byte) BYTE0, (byte) BYTE1, (byte) BYTE2, (byte) BYTE3,
				(byte) BYTE4, (byte) BYTE5, (byte) BYTE6, (byte) BYTE7 };
	}

	/**
	* converts a BigDecimal value to Binary-Packed-Decimal (BPD).
	*/
	public static byte[] toBinaryPackedDecimal(BigDecimal bigDecimal, int precision) {
		// main always passes an odd digit count, so the last digit shares the final byte with the
		// sign nibble. The sign nibble is C for zero or positive and D for negative.
		if (precision <= 0) {
			throw new IllegalArgumentException("Precision must be positive");
		}
		String digits = bigDecimal.abs().toPlainString();
		digits = digits.replace(".", "");
		if (digits.length() > precision) {
			throw new IllegalArgumentException("Number has more digits than specified precision: "
					+ digits.length() + " > " + precision);
		}
		// Left-pads with zeros to the digit count; packing 5 at precision 3 gives "005", and that
		// packs to 00 5C.
		digits = "0".repeat(precision - digits.length()) + digits;
		int byteLength = (precision + 1) / 2;
		byte[] result = new byte[byteLength];
		int i = 0, j = 0;
		while (i < digits.length() - 1) {
			byte highNibble = (byte) (Character.digit(digits.charAt(i++), 10) << 4);
			byte lowNibble = (byte) Character.digit(digits.charAt(i++), 10);
			result[j++] = (byte) (highNibble | lowNibble);
		}
		if (i < digits.length()) {
			byte highNibble = (byte) (Character.digit(digits.charAt(i), 10) << 4);
			result[j] = (byte) (highNibble | (bigDecimal.signum() >= 0 ? 0x0C : 0x0D));
		} else {
			result[j - 1] = (byte) ((result[j - 1] & 0xF0) | (bigDecimal.signum() >= 0 ? 0x0C : 0x0D));
		}
		return result;
	}

	/**
	 * Zeros are inserted after any leading sign until the length is reached: -12.5 with length 7
	 * becomes "-0012.5". A longer string is returned unchanged.
	 */
	public static String formatWithLeadingZeroes(BigDecimal bigDecimal, int totalLength) {
		StringBuilder formatted = new StringBuilder(bigDecimal.toPlainString());
		int offset = 0;
		if (formatted.substring(0, 1).equals("-") || formatted.substring(0, 1).equals("+")) {
			offset = 1;
		}
		while (formatted.length() < totalLength) {
			formatted.insert(offset, '0');
		}
		return formatted.toString();
	}

}
