/*
 * Runs a batch unload utility from the command line: it reads SQL control statements from the file
 * named by the sysin system property or from standard input, joins the lines it keeps, and splits
 * them on semicolons. UPDATE, INSERT, DELETE and COMMIT statements run on the shared static
 * connection; every other statement is run as a query, prefixed with SELECT * FROM when it does
 * not begin with SELECT or WITH. Query rows are written as binary records to the path in the
 * sysrec00 property, whose optional IBM:, SYNC:, IBMV: or IBMVB: prefix chooses fixed records or
 * records led by a length word. A DCB description for that file is created or reused to settle the
 * record length. The ICobolProgram callbacks are empty; main does all the work and reports through
 * console messages and the Context return code.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DSNTIAUL2 implements ICobolProgram{

	private static final long serialVersionUID = 1L;
	/**
	 * Indicator byte written beside a nullable column whose value is present; FF_BYTE marks SQL
	 * NULL.
	 */
	private final static byte SPACEBYTE = 0x20;
	private final static byte FF_BYTE = (byte)0xFF;
	
	/**
	 * Program id handed to Context in setup.
	 */
	public static final String _programId = "dsntiaul";
	private boolean debugOn = false;
	
    /**
     * Matches timestamps optionally wrapped in double quotes, with a space or dash between date
     * and time, colon or dot separators, and up to six fraction characters that may include
     * spaces, e.g. 2020-01-02-03.04.05.12.
     */
    private static final Pattern TIMESTAMP_PATTERN = 
      Pattern.compile("^\"*\\d{4}-\\d{2}-\\d{2}[ -]\\d{2}[:.]\\d{2}[:.]\\d{2}(?:\\.[0-9 ]{1,6})?\"*$"); 
    /**
     * Unsigned decimal with digits on both sides of the point, so a sign or a bare .5 does not
     * match.
     */
    private static final Pattern DECIMAL_PATTERN = 
      Pattern.compile("^\\d+[.]\\d+$");

	transient public Context _context;

	/**
	 * Every statement in main is prepared directly on this field, so it must hold an open
	 * connection before main reaches its first statement.
	 */
	public static Connection conn = null;

	public static void main(String[] args) {

		boolean sqlWarnQuiet = false;
		// Only an exact, case-sensitive TOLWARN(QUIET) argument stops SQL warnings from being
		// printed.
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("TOLWARN(QUIET)")) {
					sqlWarnQuiet = true;
				}
			}
		}
		
		boolean isPlatinum = false;
		DSNTIAUL2 programInstance = null;
		try {
			programInstance = new DSNTIAUL2();

			Context.initializeApplication(programInstance, args);
			programInstance.setup(null);

			System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
			System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");
			List<String> sysinList = null;
			// Lines arrive already stripped of * and -- comment lines and cut to 71 characters by
			// inputStreamToList.
			String sysin = System.getProperty("sysin");
			if (sysin != null) {
				InputStream sysinInputStream = new FileInputStream(sysin);
				sysinList = programInstance.inputStreamToList(sysinInputStream);
			} else {
				sysinList = programInstance.inputStreamToList(System.in);
			}

			programInstance.setDebugOn("true".equalsIgnoreCase(System.getProperty("debug")));
			if (programInstance.isDebugOn()) {
				System.out.println("0 DSNT411I SQL CONTROL STMTS START");
				System.out.println("0----------------------------------------------------------------------");
			}
			StringBuilder sb = new StringBuilder();
			Iterator<String> itr = sysinList.iterator();
			while (itr.hasNext()) {
				String sysinLine = itr.next();
				if (programInstance.isDebugOn()) {
					System.out.println("0 DSNT411I: " + sysinLine);
				}
				// The prefixes are checked on the untrimmed line, so option keywords are skipped
				// only when they start in the first column. Kept lines are trimmed and joined with
				// one space, so a statement may span several lines.
				if (!sysinLine.startsWith("--") && !sysinLine.startsWith("*") && !sysinLine.startsWith("FASTUNLOAD")
						&& !sysinLine.startsWith("IO-BUF") && !sysinLine.startsWith("LOAD-")
						&& !sysinLine.startsWith("INPUT-FO") && !sysinLine.startsWith("OUTPUT-F")
						&& !sysinLine.startsWith("SQL-A")) {
					sb.append(sysinLine.trim()).append(" ");
				}
			}
			if (programInstance.isDebugOn()) {
				System.out.println("0----------------------------------------------------------------------");
				System.out.println("0 DSNT411I SQL CONTROL STMTS END");
			}

			String sysrec00 = System.getProperty("sysrec00");
			
			String stmt = null;
			int fileCnt = 0;
			int idx = 0;
			int i = 0;
			// Walks the joined text one semicolon-terminated statement at a time, with any text
			// after the last semicolon taken as a final statement. An empty statement, as from ;;
			// or a trailing semicolon, ends the loop. For example, EMP; DEPT unloads SELECT * FROM
			// EMP, then SELECT * FROM DEPT.
			while (i < sb.length()) {
				idx = sb.indexOf(";", i);
				if (idx > -1) {
					stmt = sb.substring(i, idx).trim();
					if (stmt.isEmpty()) {
						break;
					}
					
					// DML and COMMIT are executed and never unloaded; the verb test is a
					// case-insensitive prefix match.
					if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
							|| stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
						PreparedStatement ps = conn.prepareStatement(stmt);
						if (stmt.toLowerCase().startsWith("commit")) {
							ps.execute();
							if (!sqlWarnQuiet) {
								// Only the first SQLWarning's message is printed before the
								// warnings are cleared; chained warnings are not walked.
								SQLWarning sqlWarn = ps.getWarnings();
								if (sqlWarn != null) {
									System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
									System.out.println("DSNTI285I " + sqlWarn.getMessage());
									ps.clearWarnings();
								}
							}
							System.out.println("0 DSNT495I Commit Executed");
						} else {
							int rslt = ps.executeUpdate();
							if (!sqlWarnQuiet) {
								SQLWarning sqlWarn = ps.getWarnings();
								if (sqlWarn != null) {
									System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
									System.out.println("DSNTI285I " + sqlWarn.getMessage());
									ps.clearWarnings();
								}
							}
							// Each INSERT, UPDATE or DELETE is committed right after it runs. The
							// console line shows its first word as typed with the update count,
							// e.g. INSERT=3.
							conn.commit();
							System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
						}
						// Step past the semicolon and go on without unloading.
						i = (idx + 1);
						continue;
					} else if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with")) {
						// A bare table name such as EMP becomes SELECT * FROM EMP.
						stmt = "SELECT * FROM " + stmt;
					}
					i = (idx + 1);
				}else {
					// No semicolon is left, so the rest of the text is the last statement. It is
					// handled as above, and i moves to the end so the loop stops after it.
					stmt = sb.substring(i).trim();
					if (stmt.isEmpty()) {
						break;
					}
					
					if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
							|| stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
						PreparedStatement ps = conn.prepareStatement(stmt);
						if (stmt.toLowerCase().startsWith("commit")) {
							ps.execute();
							if (!sqlWarnQuiet) {
								SQLWarning sqlWarn = ps.getWarnings();
								if (sqlWarn != null) {
									System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
									System.out.println("DSNTI285I " + sqlWarn.getMessage());
									ps.clearWarnings();
								}
							}
							
							System.out.println("0 DSNT495I Commit Executed");
						} else {
							int rslt = ps.executeUpdate();
							if (!sqlWarnQuiet) {
								SQLWarning sqlWarn = ps.getWarnings();
								if (sqlWarn != null) {
									System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
									System.out.println("DSNTI285I " + sqlWarn.getMessage());
									ps.clearWarnings();
								}
							}
							conn.commit();
							System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
						}
						i = sb.length();
						continue;
					} else if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with")) {
						stmt = "SELECT * FROM " + stmt;
					}
					i = sb.length();
				}
				
				// A ::CHAR VARYING cast anywhere in the statement turns on the Platinum decimal
				// formatting in outPadding.
				isPlatinum = stmt.contains("::CHAR VARYING");

				int rowsUnloaded = 0;
				String currentTable = "";

				String num = String.valueOf(fileCnt);
				String padded = ("00" + num).substring(num.length());
				

				int rdwSize = 4;
				String proto=null;
				// Re-read for each statement because the previous pass stripped the protocol
				// prefix from this variable.
				sysrec00 = System.getProperty("sysrec00");
				sysrec00.indexOf(":");
				// The prefix picks the record layout. SYNC uses a 2-byte length word, IBMV and
				// IBMVB a 4-byte one, and IBM or no prefix gives fixed records padded to the DCB
				// length.
				if (sysrec00.startsWith("IBM:")) {
					proto="IBM";
					sysrec00 = sysrec00.replaceFirst("IBM:", "");
				}else if (sysrec00.startsWith("SYNC:")) {
					rdwSize = 2;
					proto="SYNC";
					sysrec00 = sysrec00.replaceFirst("SYNC:", "");
				}else if (sysrec00.startsWith("IBMV:")) {
					proto="IBMV";
					sysrec00 = sysrec00.replaceFirst("IBMV:", "");
				}else if (sysrec00.startsWith("IBMVB:")) {
					proto="IBMVB";
					sysrec00 = sysrec00.replaceFirst("IBMVB:", "");
				}			
				// FileOutputStream truncates the file, so each unload replaces whatever an earlier
				// statement wrote to the same path.
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sysrec00))) {
					if (programInstance.isDebugOn())
						System.out.println("stmt=" + stmt);
					PreparedStatement ps = conn.prepareStatement(stmt);
					// Metadata is read from the prepared statement before it runs; the first
					// column's table name labels the final success message.
					ResultSetMetaData rsmd = ps.getMetaData();
					currentTable = rsmd.getTableName(1);
					int colCnt = rsmd.getColumnCount();
					int recLen = 0;
					// Record length is the sum of display sizes, or 2, 4 or 8 bytes for binary
					// numeric columns, plus one indicator byte per nullable column.
					for (int x = 1; x <= colCnt; x++) {
						// For example, an INTEGER NOT NULL column plus a nullable CHAR(10) gives 4
						// + 10 + 1 = 15 bytes.
						int colType = rsmd.getColumnType(x);
						if (colType == java.sql.Types.BIGINT) {
							recLen += 8;
						} else if (colType == java.sql.Types.INTEGER) {
							recLen += 4;
						} else if (colType == java.sql.Types.SMALLINT) {
							recLen += 2;
						} else {
							recLen += rsmd.getColumnDisplaySize(x);
						}
						// Only columnNullable (1) adds an indicator byte; columnNullableUnknown
						// columns get none, here and in the row loop alike.
						if (rsmd.isNullable(x) == 1) {
							recLen++; // 1 byte for FF/20 if null/not null
						}
					}
					short shortRecLen = (short) recLen;
					// Allocated once and reused: each row fills only the first two bytes, so bytes
					// 2 and 3 of a 4-byte RDW stay zero.
					byte[] rdw=null;						
					if ("SYNC".equalsIgnoreCase(proto) ) {
						rdw=new byte[2];
					}else {
						rdw=new byte[4];
					}

					
					//Check if sysrec00 DCB already exists
					Path path = Paths.get(sysrec00);
					Path fileName=path.getFileName();
					// A bare file name has no parent, so the working directory from the absolute
					// path is used.
					Path parentDir = (path.getParent() != null) ? path.getParent() : path.toAbsolutePath().getParent();
					DCB dcb = DCBFactory.getInstance(fileName.toString(), parentDir.toString(), true);

					// An existing DCB keeps its LRECL and format. A new one records the computed
					// length with FB, PS and the protocol, and saveDCB runs in both cases.
					Integer dcbLrecl = dcb.getLrecl();
					int dcbRecordLength = (dcbLrecl!=null) ? dcbLrecl.intValue() : 0;
					if (dcbLrecl==null) {
						dcb.setLrecl(recLen);
						dcb.setRecordFormat(DCB.RecordFormat.FB);
						dcb.setOrganization(DCB.Organization.PS);
						dcb.setProtocol(proto);
					}
					dcb.saveDCB();
					
					byte[] padBytes=null;					
					// A larger DCB LRECL wins. For example, LRECL 80 with 15 computed bytes gives
					// 65 zero pad bytes per fixed record and reports 80. A smaller LRECL does not
					// shorten records.
					if (dcbRecordLength > recLen) {
						padBytes = new byte[dcbRecordLength-recLen];
						recLen = dcbRecordLength;
					}
					
					System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC00 RECORD LENGTH SET TO " + recLen);

					rowsUnloaded = 0;
					ResultSet rs = ps.executeQuery();
					// Each row is built in this buffer, then given an RDW or padding, written to
					// the file and reset.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while (rs.next()) {
						for (int x = 1; x <= colCnt; x++) {
							Date dateVal;
							Time timeVal;
							Timestamp tsVal;
							// Binary and date/time columns write the indicator before their data;
							// the default branch writes it after the data.
							switch (rsmd.getColumnType(x)) {
							case java.sql.Types.BIGINT:
								long longVal = rs.getLong(x);
								// Numeric types write FF when the value was SQL NULL and a space
								// otherwise; getLong then gives 0.
								if (rsmd.isNullable(x) == 1) {
								    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
								}
								// Eight big-endian two's-complement bytes, matching the 8 counted
								// for BIGINT.
								baos.write(longToBytes(longVal));
								break;
							case java.sql.Types.INTEGER:
								int intVal = rs.getInt(x);
								if (rsmd.isNullable(x) == 1) {
								    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
								}
								baos.write(intToBytes(intVal));
								break;
							case java.sql.Types.SMALLINT:
								short shortVal = rs.getShort(x);
								if (rsmd.isNullable(x) == 1) {
								    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
								}
								baos.write(shortToBytes(shortVal));								
								break;
							// Date, time and timestamp values are written as their JDBC toString
							// text in the default charset, e.g. 2020-01-02, 03:04:05 or 2020-01-02
							// 03:04:05.0. Only a null writes exactly the display size.
							case java.sql.Types.DATE:
								dateVal = rs.getDate(x);
								if(rsmd.isNullable(x)==1){
									if(dateVal==null) {// represents null
									  baos.write(FF_BYTE);
									}else {
									  baos.write(SPACEBYTE);
									}
								}
								if (dateVal == null) {
								  baos.write(new byte[rsmd.getColumnDisplaySize(x)]); // writes LOW-VALUES					
								} else {							
								  baos.write(dateVal.toString().getBytes());
								}
								break;
							case java.sql.Types.TIME:
								timeVal = rs.getTime(x);
								if(rsmd.isNullable(x)==1){
									if(timeVal==null) {// represents null
									  baos.write(FF_BYTE);
									}else {
									  baos.write(SPACEBYTE);
									}
								}
								if (timeVal == null) {
								  baos.write(new byte[rsmd.getColumnDisplaySize(x)]); // writes LOW-VALUES
								} else {
 								  baos.write(timeVal.toString().getBytes());								
								}
								break;
							case java.sql.Types.TIMESTAMP:
								tsVal = rs.getTimestamp(x);
								if(rsmd.isNullable(x)==1){
									if(tsVal==null) {// represents null
									  baos.write(FF_BYTE);
									}else {
									  baos.write(SPACEBYTE);
									}
								}
								if (tsVal == null) {
								  baos.write(new byte[rsmd.getColumnDisplaySize(x)]); // writes LOW-VALUES
								} else {
  								  baos.write(tsVal.toString().getBytes());
								}
								break;
							case java.sql.Types.DECIMAL:
							// DECIMAL and every other type go through getString and outPadding. A
							// null writes display-size zero bytes and, for nullable columns, a
							// trailing FF.
							default:
								String result = outPadding(rs.getString(x), rsmd.getColumnDisplaySize(x), isPlatinum);

								if (result != null) {
									baos.write(result.getBytes());
								} else {
									baos.write(new byte[rsmd.getColumnDisplaySize(x)]); // LOW-VALUES will actually be written
								}
								if (rsmd.isNullable(x) == 1) {
									 baos.write(result == null ? FF_BYTE : SPACEBYTE);
								}
								break;
							}
						}
						
						// For variable protocols the length word is row bytes plus RDW size,
						// big-endian in the first two bytes. For example, 30 data bytes give 34
						// (00 22 00 00) under IBMV or 32 (00 20) under SYNC. These records get no
						// padding.
						if ("IBMV".equalsIgnoreCase(proto) ||
							"IBMVB".equalsIgnoreCase(proto) ||
							("SYNC".equalsIgnoreCase(proto))) {
							// record length includes the length of the RDW itself
							shortRecLen = (short) (baos.size() + rdwSize);
							
							rdw[0] = (byte) ((shortRecLen & 0xff00) >> 8);
							rdw[1] = (byte) (shortRecLen & 0xff);
							//The record length returned to system includes the length of the RDW itself. 
							//But the copy book will not include it
							bos.write(rdw);
						}else {
							//There may be padding needed if DCB length is longer than actual data
							if(padBytes!=null)
								baos.write(padBytes);
						}					
						baos.writeTo(bos);
						baos.reset();
						rowsUnloaded++;
					}
				}
				System.out.println(
						"0 DSNT495I SUCCESSFUL UNLOAD " + rowsUnloaded + " ROWS OF TABLE " + currentTable);
				fileCnt += 1;
			}
			programInstance._context.exit();

		} catch (Throwable t) {
			// A failure that left the return code at 0 is reported as 1 and copied to the
			// application-wide code before the error dump. applicationExit runs after both success
			// and failure.
			if ((programInstance != null) && (programInstance._context != null))
				if (programInstance._context.getReturnInt() == 0) {
					programInstance._context.setReturnCode(1);
					Context.appReturnCode = programInstance._context.getReturnInt();
				}
			CobolException.dumpError(programInstance, t, false);

		}
		Context.applicationExit();
	}

	// Pads column text; normalizes timestamps and Platinum decimals
	private static String outPadding(String str, int num, boolean isPlatinum) {

		// Null stays null so the caller can write low-values and the FF indicator.
		if (str == null)
			return null;

		if (TIMESTAMP_PATTERN.matcher(str).matches()) {
			// Quotes anywhere in the text are removed, and the result is quoted again.
			if (str.startsWith("\"")) {
				String tsStr = str.replaceAll("\"", "").trim();
                // A 19-character timestamp gets .000000; a shorter fraction is zero-filled to 26
                // characters, so 2020-01-02 03:04:05.12 becomes 2020-01-02 03:04:05.120000.
                // Timestamps are not padded to num.
                if (tsStr.length() == 19) {				
				   return "\"" + tsStr + ".000000\"";
                }else {
				   return "\"" + (tsStr + "000000").substring(0,26) + "\"";
                }				
			}
			
			String tsStr = str.trim();
			if (tsStr.length() == 19) {				
			   return tsStr + ".000000";
			}
			return (tsStr + "000000").substring(0,26);

        }

		if (DECIMAL_PATTERN.matcher(str.trim()).matches() && isPlatinum) {
			// Deal with Platinum decimal to character weirdness
			String trimdStr = str.trim();
			int trimdLen = trimdStr.length();
			int colLen = num;
			
			// With num 8 and 12.5, eight zeros plus 12.5 is 12 characters, and substring(5) leaves
			// 00012.5. With the sign this gives +00012.5, exactly num characters. Text longer than
			// num - 1 loses its leading characters.
			String paddedStr = "0".repeat(colLen) + trimdStr;
			return "+" + paddedStr.substring(trimdLen + 1);

		}

		// Left-justifies with trailing spaces to num characters; longer text is returned whole,
		// not cut.
		return String.format("%1$-" + num + "s", str);
	}

	private List<String> inputStreamToList(InputStream iStream) throws IOException {
		// Reads in the platform default charset, drops lines starting with * or --, and keeps only
		// the first 71 characters of each remaining line. The stream is closed afterwards,
		// including System.in when that is the source.
		InputStreamReader iStreamReader = new InputStreamReader(iStream);
		BufferedReader bReader = new BufferedReader(iStreamReader);
		String line = null;
		List<String> sysinList = new ArrayList<String>();
		while ((line = bReader.readLine()) != null) {
			if (!line.startsWith("*") && !line.startsWith("--")) {
				sysinList.add(line.substring(0, (line.length() > 71 ? 71 : line.length())));
			}
		}

		bReader.close();
		iStreamReader.close();
		iStream.close();

		return sysinList;
	}

	public Context setup(Context passContext) {
		// With no Context passed in, a new one is built for this program; otherwise the given one
		// is set up for it.
		_context = passContext;
		if (_context == null)
			_context = new Context(passContext, _programId, this);
		else
			_context.setupContext(passContext, _programId, this);

		return _context;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	/**
	 * The ICobolProgram entry points from here on do nothing and return null where they return a
	 * value; all unload work happens in main.
	 */
	public Object call(Context externalContext) throws Throwable {
		return null;
	};

	public Object call(Context externalContext, parameterList inputParameterList) throws Throwable {
		return null;
	};

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}

	@Override
	public void perform(int label, int tostop) throws Throwable {
	}

	@Override
	public void run(int label, int tostop) throws Throwable {
	}

	@Override
	public void call() throws Throwable {
	}

	@Override
	public void call(parameterList parameter) throws Throwable {
	}

	@Override
	public void run() {
	}

	@Override
	public Object callGiving() throws Throwable {
		return null;
	}

	@Override
	public Object callGiving(parameterList inputParameterList) throws Throwable {
		return null;
	}

	@Override
	public void setSQLConnection(Context ctx, String user, String pass, String url, String driver) {
        try {
            // Loads the driver class, opens a connection and registers it on ctx under default;
            // the static conn field is not assigned here. Errors are printed and swallowed,
            // leaving ctx without that connection.
            Class.forName(driver);
            Connection con = DriverManager.getConnection(url, user, pass);       
            ctx.setSqlConnection("default",con);
		} catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
		}
	}

    public static byte[] shortToBytes(short s) {
    	// Big-endian, high byte first, e.g. 258 gives 01 02 and -1 gives FF FF.
    	byte b0=(byte) ((s & 0xff00) >> 8);
    	byte b1=(byte) (s & 0xff);

    	return new byte[] {b0,b1};
   }

    public static byte[] intToBytes(int i) {
    	// Big-endian two's complement, e.g. 258 gives 00 00 01 02.
    	byte b0=(byte) (i >> 24);
    	byte b1=(byte) (i >> 16);
    	byte b2=(byte) (i >> 8);
    	byte b3=(byte) (i&0xff);

    	return new byte[] {b0,b1,b2,b3};
    }

    public static byte[] longToBytes(long l) {
    	// Same big-endian layout over eight bytes, e.g. 1 gives seven zero bytes, then 01.
    	byte b0=(byte) (l >> 56);
    	byte b1=(byte) (l >> 48);
    	byte b2=(byte) (l >> 40);
    	byte b3=(byte) (l >> 32);    	   	

    	byte b4=(byte) (l >> 24);
    	byte b5=(byte) (l >> 16);
    	byte b6=(byte) (l >> 8);
    	byte b7=(byte) (l&0xff);

    	return new byte[] {b0,b1,b2,b3,b4,b5,b6,b7};
    }

}
