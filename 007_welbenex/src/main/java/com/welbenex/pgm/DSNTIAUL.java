package com.welbenex.pgm;

import com.welbenex.ecs.exec.CobolBase;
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
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Convert JCL / SYSIN schema file to a specialised SELECT statement and write the result to a sequential file specified by the SYSREC00 DD name
 * 
 */
public class DSNTIAUL implements ICobolProgram {

	private static final long serialVersionUID = 1L;
	private static final byte SPACEBYTE = (byte) 0x20;
	private static final byte FF_BYTE = (byte) 0xFF;
	public static final String _programId = "dsntiaul";
	private boolean debugOn = false;

	public static Connection conn = null;

	public transient Context _context;

	
	/**
	 * 
	 * After the JVM is started the table/statement schema file is read and sent to the SQL service
	 * @param args Parameter string;
	 * Optional TOLWARN(QUIET) to suppress SQL warning messages
	 */
	public static void main(String[] args) {
		boolean sqlWarnQuiet = false;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("TOLWARN(QUIET)")) {
					sqlWarnQuiet = true;
				}
			}
		}
		DSNTIAUL programInstance = null;
		try {
			programInstance = new DSNTIAUL();
			Context.initializeApplication(programInstance, args);
			programInstance.setup(null);
			System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
			System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");
			List<String> sysinList = null;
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
				String sysinLine = (String) itr.next();
				// Scan SYSIN, skip lines starting with comment delimiters and
				// unsupported DSNTIAUL keywords
				if (programInstance.isDebugOn()) {
					System.out.println("0 DSNT411I: " + sysinLine);
				}
				// Currently unsupported keywords
				if (!(sysinLine.startsWith("--") // SQL comment
						|| sysinLine.startsWith("*")
						|| sysinLine.startsWith("FASTUNLOAD")
						|| sysinLine.startsWith("IO-BUF")
						|| sysinLine.startsWith("LOAD-")
						|| sysinLine.startsWith("INPUT-FO")
						|| sysinLine.startsWith("OUTPUT-F")
						|| sysinLine.startsWith("SQL-A")
				)) {
					// Lines are joined with single spaces so one statement may span lines;
					// statements are then split on ';'.
					sb.append(sysinLine.trim()).append(" ");
				}
			}
			if (programInstance.isDebugOn()) {
				System.out.println("0----------------------------------------------------------------------");
				System.out.println("0 DSNT411I SQL CONTROL STMTS END");
			}
			// Iterate over SQL statement(s)
			int idx = 0;
			String sysrec00 = System.getProperty("sysrec00");
			// The protocol of the first statement, or IBM when its new DCB forces it, holds for all.
			int rdwSize = 4;
			String proto = null;
			String stmt = null;
			int fileCnt = 0;
			int i = 0;
			// Each statement ends at ';'; the text after the last ';' is taken as the final
			// statement.
			while (i < sb.length()) {
				// Break statement
				idx = sb.indexOf(";", i);
				String fileCntStr = null;
				String paddedFileCnt = null;
				if (idx > -1) {
					stmt = sb.substring(i, idx).trim();
					// An empty statement, such as ";;" or a trailing ';' followed by blanks, ends
					// all processing, even if more statements follow.
					if (stmt.isEmpty()) {
						// We are done
						break;
					}
					// Process any update, insert, delete or commit statements
					if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
							|| stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
						PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt));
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
							// Perform auto-commit at the end of each
							// update/insert/delete
							conn.commit();
							System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
						}
						i = idx + 1;
						// Continue for loop with next SQL statement
						continue;
					}				
					// If not a select statement, treat it as a table name
					if (!(stmt.toLowerCase().startsWith("select") || stmt.toLowerCase().startsWith("with"))) {
						stmt = "SELECT * FROM " + stmt;
					}
					// Move pointer
					i = idx + 1;
				} else {
					// Assume last statement
					stmt = sb.substring(i).trim();
					if (stmt.isEmpty()) {
						// We are done
						break;
					}
					// Process any update, insert, delete or commit statements
					if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert")
							|| stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
						PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt));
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
							// Perform auto-commit at the end of each
							// update/insert/delete
							conn.commit();
							System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
						}
						// Nothing more to do
						i = sb.length();
						continue;
					}				
					// If not a select statement, treat it as a table name
					if (!(stmt.toLowerCase().startsWith("select") || stmt.toLowerCase().startsWith("with"))) {
						stmt = "SELECT * FROM " + stmt;
					}
					// Last statement, end the loop after it
					i = sb.length();
				}
				int rowsUnloaded = 0;
				String currentTable = "";
				// Zero-padded two-digit file counter
				fileCntStr = String.valueOf(fileCnt);
				// Pads to two digits: fileCnt 3 gives "003" minus its first char, "03"; 12 gives
				// "12".
				paddedFileCnt = ("00" + fileCntStr).substring(fileCntStr.length());
				int idxColon = sysrec00.indexOf(":"); 
				// An index of 1 means a one-letter prefix such as a Windows drive letter ("C:"),
				// so the colon is part of the path, not a protocol.
				if (proto == null && (idxColon == 1 || idxColon == -1)) {
					// Default protocol is IBM
					proto = "IBM";
				}
				// The prefix is stripped from sysrec00 itself; proto is kept for later statements.
				if (sysrec00.startsWith("IBM:")) {
					proto = "IBM";
					sysrec00 = sysrec00.replaceFirst("IBM:", "");
				} else if (sysrec00.startsWith("SYNC:")) {
					rdwSize = 2;  //SYNC has a RDW size of 2 bytes
					proto = "SYNC";
					sysrec00 = sysrec00.replaceFirst("SYNC:", "");
				} else if (sysrec00.startsWith("IBMV:")) {
					proto = "IBMV";
					sysrec00 = sysrec00.replaceFirst("IBMV:", "");
				} else if (sysrec00.startsWith("IBMVB:")) {
					proto = "IBMVB";
					sysrec00 = sysrec00.replaceFirst("IBMVB:", "");
				}
				// Opened in append mode, so each statement's rows are added after those already in
				// the file.
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sysrec00,true))) {
					PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt));
					ResultSetMetaData rsmd = ps.getMetaData();
					// Column 1 supplies the table name reported in the summary; a statement with
					// no columns fails here.
					currentTable = rsmd.getTableName(1);
					int col = 0;
					int colCnt = rsmd.getColumnCount();
					int recLen = 0;
					for (col = 1; col <= colCnt; col++) {
						// The record length is summed from column display sizes: e.g. a
						// VARCHAR(10) that allows nulls adds 10 + 2 for the length prefix + 1 for
						// the null flag = 13 bytes.
						recLen += rsmd.getColumnDisplaySize(col);
						if (rsmd.getColumnType(col) == Types.VARCHAR) {
							recLen += 2; // VARCHARs have a leading length field of 2 bytes
						}
						if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
							recLen += 1; // NULLs have a byte flag
						}
					}
					// The cast keeps only the low 16 bits, so computed lengths over 32767 wrap.
					short shortRecLen = (short)recLen;
					byte[] rdw2 = null;
					if ("SYNC".equalsIgnoreCase(proto)) {
						rdw2 = new byte[2];  //RDWs are two bytes for SYNC
					} else {
						rdw2 = new byte[4];  // RDWs are four bytes for all others
					}
					// Check DCB vs what is calculated from the SQL statement
					Path path = Paths.get(sysrec00);
					Path fileName = path.getFileName();
					Path parentDir = path.toAbsolutePath().getParent();
					DCB dcb = DCBFactory.getInstance(fileName.toString(), parentDir.toString(), true);
					Integer dcbLrecl = dcb.getLrecl();
					int dcbRecordLength = (dcbLrecl != null) ? dcbLrecl.intValue() : 0;
					// When the DCB has no LRECL, this run fixes it as an FB file of recLen, and
					// the protocol is forced to IBM so no RDW is written.
					if (dcbLrecl == null) {
						// No record length in the DCB yet, define a fixed-length file
						proto = "IBM";
						dcb.setLrecl(recLen);
						dcb.setRecordFormat(DCB.RecordFormat.FB);
						dcb.setOrganization(DCB.Organization.PS);
						dcb.setProtocol(proto);
					}
					dcb.saveDCB();
					// A DCB length larger than the computed one raises the record length; a smaller
					// one is not enforced and rows keep their full size.
					if (dcbRecordLength > recLen) {
						recLen = dcbRecordLength;
					}
					System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC00 RECORD LENGTH SET TO " + recLen);
					rowsUnloaded = 0;
					ResultSet rs = ps.executeQuery();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					while (rs.next()) {
						for (col = 1; col <= colCnt; col++) {
							switch (rsmd.getColumnType(col)) {
							case Types.BIGINT:
								long longVal = rs.getLong(col);
								baos.write(longToBytes(longVal));
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							// Sits ahead of the DATE, INTEGER, SMALLINT, TIME, TIMESTAMP and
							// VARCHAR cases, but a switch matches by label, so it still handles
							// only the types not listed; a null value becomes display-size zero
							// bytes.
							default:
								// Do not trim as it might remove hex binary zeros
								String result = rightPadding(rs.getString(col), rsmd.getColumnDisplaySize(col));
								if (!rs.wasNull()) {
									baos.write(result.getBytes());
								} else {
									baos.write(new byte[rsmd.getColumnDisplaySize(col)]);
								}
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.DATE:
								Date dateVal = rs.getDate(col);
								baos.write(dateVal != null ? dateVal.toString().getBytes() : new byte[rsmd.getColumnDisplaySize(col)]);
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(dateVal == null ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.INTEGER:
								int intVal = rs.getInt(col);
								baos.write(intToBytes(intVal));
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.SMALLINT:
								short shortVal = rs.getShort(col);
								baos.write(shortToBytes(shortVal));
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(rs.wasNull() ? FF_BYTE : (byte) 0x20); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.TIME:
								Time timeVal = rs.getTime(col);
								baos.write(timeVal != null ? timeVal.toString().getBytes() : new byte[rsmd.getColumnDisplaySize(col)]);
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(timeVal == null ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.TIMESTAMP:
								Timestamp tsVal = rs.getTimestamp(col);
								baos.write(tsVal != null ? tsVal.toString().getBytes() : new byte[rsmd.getColumnDisplaySize(col)]);
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(tsVal == null ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							case Types.VARCHAR:
								String vcharVal = rs.getString(col);  
								if (vcharVal != null) {
									// The length counts the bytes that getBytes() gives in the
									// platform charset, so multibyte text keeps the written bytes
									// equal to the prefix.
									byte[] vcharBytes = vcharVal.getBytes();
									Short len = (short)vcharBytes.length;  // number of bytes in the VARCHAR
									baos.write(shortToBytes(len));
									baos.write(vcharBytes);
									// The pad uses display size minus length; this keeps every
									// VARCHAR field the same width in the record.
									if (DCBFactory.DBMS.POSTGRESQL != DCBFactory.getDbms()) {
										// Pad the VARCHAR to its display size, except on PostgreSQL
										baos.write(new byte[rsmd.getColumnDisplaySize(col) - len]);
									}
								} else {
									// A null VARCHAR writes the zero length prefix, padded to its
									// display size except on PostgreSQL.
									Short len = (short)0;
									baos.write(shortToBytes(len));
									if (DCBFactory.DBMS.POSTGRESQL != DCBFactory.getDbms()) {
										baos.write(new byte[rsmd.getColumnDisplaySize(col)]);
									}
								}
								if (rsmd.isNullable(col) == ResultSetMetaData.columnNullable) {
									baos.write(vcharVal == null ? FF_BYTE : SPACEBYTE); // Null indicator byte (0xFF if NULL, else space)
								}
								break;
							}
						}
						// Variable-length protocols get an RDW, fixed records are padded
						if ("IBMV".equalsIgnoreCase(proto) || "IBMVB".equalsIgnoreCase(proto) || "SYNC".equalsIgnoreCase(proto)) {
							// Record length includes the RDW itself
							shortRecLen = (short)(baos.size() + rdwSize);
							//Store the big-endian record size into the RDW buffer
							rdw2[0] = (byte)((shortRecLen & 0xFF00) >> 8);
							// For IBMV the last two bytes of the 4 byte RDW stay zero; only the
							// first two hold the length.
							rdw2[1] = (byte)(shortRecLen & 0xFF);
							bos.write(rdw2);
						} else if (recLen > baos.size()) {
							// Pad with zero bytes to the record length
							baos.write(new byte[recLen - baos.size()]);
						}
						// Binary values are written big-endian, as on the mainframe
						baos.writeTo(bos); // Write record to file
						baos.reset(); // Reset buffer for the next record
						rowsUnloaded++;
					}
				}// end try
				System.out.println("0 DSNT495I SUCCESSFUL UNLOAD " + rowsUnloaded + " ROWS OF TABLE " + currentTable);
				fileCnt++;
			}	
			// Standard exit
			programInstance._context.exit();
		} // end try
		catch (Throwable e) { // Capture control throws
			// Any failure, including the exit throw from _context.exit(), lands here; return code
			// 1 is set only when none was set before.
			if (programInstance != null && programInstance._context != null // retcode
																			// treated
																			// as
																			// defaulted
					&& programInstance._context.getReturnInt() == 0) {
				programInstance._context.setReturnCode(1); // if none already
															// then U1
				Context.appReturnCode = programInstance._context.getReturnInt();
			}
			CobolException.dumpError(programInstance, e, false); // Dump
																	// error
		}
		// Cleanup
		Context.applicationExit();
	}

	/**
	 * Left-justifies str in a field num wide, e.g. ("AB", 4) gives "AB  "; a null str gives "null"
	 * padded to the same width.
	 */
	private static String rightPadding(String str, int num) {
		return String.format("%1$-" + num + "s", str);
	}

	private List<String> inputStreamToList(InputStream iStream) throws IOException {
		InputStreamReader iStreamReader = new InputStreamReader(iStream);
		BufferedReader reader = new BufferedReader(iStreamReader);
		String line = null;
		List<String> sysinList = new ArrayList<String>();
		while ((line = reader.readLine()) != null) {
			if (!(line.startsWith("*") || line.startsWith("--"))) {
				// Columns beyond 71 are cut off, keeping only the statement area of a card image.
				sysinList.add(line.substring(0, (line.length() > 71) ? 71 : line.length()));
			}
		}
		reader.close();
		iStreamReader.close();
		iStream.close();
		return sysinList;
	}

	public Context setup(Context _passContext) {
		_context = _passContext;
		if (_context == null) {
			_context = new Context(_passContext, _programId, (ICobolProgram) this);
		} else {
			_context.setupContext(_passContext, _programId, (ICobolProgram) this);
		}
		return _context;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean debugOn) {
		this.debugOn = debugOn;
	}

	public Object call(Context ctx) throws Throwable {
		return null;
	}

	public Object call(Context ctx, parameterList parms) throws Throwable {
		return null;
	}

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}

	public void perform(int axrOffset, int endAxrOffset) throws Throwable {
	}

	public void run(int axrOffset, int endAxrOffset) throws Throwable {
	}

	public void call() throws Throwable {
	}

	public void call(parameterList parms) throws Throwable {
	}

	public void run() {
	}

	public Object callGiving() throws Throwable {
		return null;
	}

	public Object callGiving(parameterList parms) throws Throwable {
		return null;
	}

	/**
	 * setSQLConnection
	 * <p>
	 * Sets up a connection to the database and stores it in the context for the
	 * run unit.
	 * 
	 * @param ctx Run unit context. (normally _context)
	 * @param user User name.
	 * @param pass Password.
	 * @param url JDBC connection URL.
	 * @param driver JDBC driver class name.
	 */
	public void setSQLConnection(Context ctx, String user, String pass, String url, String driver) {
		try {
			// Load failures and connection errors are only printed, so ctx keeps no connection
			// afterwards.
			Class.forName(driver);
			Connection con = null;
			con = DriverManager.getConnection(url, user, pass);
			ctx.setSqlConnection("default", con);
		} catch (java.lang.ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Big-endian, high byte first: 258 gives bytes 01 02.
	 */
	public static byte[] shortToBytes(short value) {
	    return new byte[] {(byte)((value & 0xFF00) >> 8), (byte)(value & 0xFF)};
	}

	/**
	 * Big-endian four bytes, as used for INTEGER columns.
	 */
	public static byte[] intToBytes(int value) {
	    return new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)(value & 0xFF)};
	}
	
	/**
	 * Big-endian eight bytes, as used for BIGINT columns.
	 */
	public static byte[] longToBytes(long value) {
	    return new byte[] {(byte)(value >> 56), (byte)(value >> 48), (byte)(value >> 40), (byte)(value >> 32),
	    				   (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)(value & 0xFF)};
	}
}
