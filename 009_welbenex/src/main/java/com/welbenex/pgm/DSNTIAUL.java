/*
 * Runs as a command-line data unload. It reads SQL control statements from a sysin file or from
 * standard input, runs data-changing statements directly, and appends every query result as binary
 * records to the file named by the sysrec00 property. main does all the work in one pass over the
 * joined statement text, using the static JDBC connection conn, which a shutdown hook and the
 * finally block also close. Each row is built column by column in a byte buffer by SQL type, using
 * the big-endian converters at the end. The DCB for the output file and the protocol prefix of
 * sysrec00 decide the record length and whether rows are padded or preceded by a record
 * descriptor.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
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
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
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
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only main, setup and the static byte helpers do work; the instance carries the Context and the
 * debug flag that main reads.
 */
public class DSNTIAUL implements ICobolProgram {

  private static final long serialVersionUID = 1L;

  /**
   * Indicator byte written for a nullable column whose value is present.
   */
  private static final byte SPACEBYTE = (byte) ' ';
  /**
   * Indicator byte written for a nullable column whose value is SQL NULL.
   */
  private static final byte FF_BYTE = (byte) 0xFF;   //255 in decimal

  /**
   * Identifier passed to the Context that setup creates or sets up for this program.
   */
  public static final String _programId = "dsntiaul";  // program Id as in source
  /**
   * Set in main from the debug system property; when true, every sysin line is echoed between
   * DSNT411I markers.
   */
  private boolean debugOn = false;
  /**
   * Shared by main, the shutdown hook and the finally block, and every statement is prepared on
   * it; nothing in this class assigns it, so it must be open before the statement loop starts.
   */
  public static java.sql.Connection conn = null;
  /**
   * Set by setup; main calls exit on it after a clean run and reads its return code on failure.
   */
  public transient Context _context;
 
  /**
   * Any Throwable from setup, parsing, SQL or file I/O ends the run: the catch sets return code 1
   * unless one is already set, dumps the error, and still reaches applicationExit.
   */
  public static void main(String[] args) {
    // ISO-8859-1 maps each char to one byte, unless dsntiaul.encoding overrides it.
    Charset charsetToUse = StandardCharsets.ISO_8859_1;
    // An unknown or illegal charset name only logs an error, leaving ISO-8859-1 in force.
    final String dsntiaulEncoding = System.getProperty("dsntiaul.encoding");
    if (dsntiaulEncoding != null) {
      try {
        final Charset tempCharset = Charset.forName(dsntiaulEncoding);
        charsetToUse = tempCharset;
      } catch(Exception cse) {
        EBP.logError("main charset init failed", cse);
      }
    }
      
    // TOLWARN(QUIET) must match an argument exactly, case included, and it only stops the
    // DSNTI285I lines from being printed.
    boolean sqlWarnQuiet = false;
    if (args != null) {
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("TOLWARN(QUIET)")) {
                sqlWarnQuiet = true;
            }
        }
    }

    DSNTIAUL programInstance = null;
    try {
      // The hook closes conn on JVM shutdown, covering exits that skip the finally block; errors
      // while closing are ignored.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
          try {
            if (conn != null && !conn.isClosed()) {
              conn.close();
            }
          } catch(Exception cse) {
            // nothing to be done
          }
      }, "DSNTIAUL-Connection-Cleanup"));

      programInstance = new DSNTIAUL();

      // Context is initialised with the arguments before setup(null), which then builds a fresh
      // Context for this program.
      Context.initializeApplication(programInstance, args);
      programInstance.setup(null);

      System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
      System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");

      // read sysin DD from file or standard input
      List<String> sysinList = null;

      // The sysin property names a control file; without it the statements come from standard
      // input, and inputStreamToList closes the stream either way.
      String sysin  = System.getProperty ("sysin");
      if (sysin != null) {
    	  InputStream sysinInputStream = new FileInputStream (sysin);
    	  sysinList = programInstance.inputStreamToList(sysinInputStream);
      } else {
    	  sysinList = programInstance.inputStreamToList(System.in);
      }

      // The flag is read only after sysin is loaded, so it affects the echo below but not the
      // reading.
      programInstance.setDebugOn("true".equalsIgnoreCase(System.getProperty("debug")) ? true : false);

      if (programInstance.isDebugOn()) {
        System.out.println("0 DSNT411I SQL CONTROL STMTS START");
        System.out.println("0----------------------------------------------------------------------");
      }

      // All kept lines are joined with single spaces, so a statement may span several lines and is
      // split later only at ';'.
      StringBuilder sb = new StringBuilder();
      Iterator<String> itr = sysinList.iterator();
      while(itr.hasNext()) {
        String sysinLine = itr.next();
        if (programInstance.isDebugOn()) {
          System.out.println("0 DSNT411I: " + sysinLine);
        }
        if (sysinLine.startsWith("--") || sysinLine.startsWith("*")) continue;
        // Option lines are matched by prefix at column one only; an indented option line would be
        // kept as SQL text.
        if (sysinLine.startsWith("FASTUNLOAD") || sysinLine.startsWith("IO-BUF") || sysinLine.startsWith("LOAD-")
            || sysinLine.startsWith("INPUT-FO") || sysinLine.startsWith("OUTPUT-F") || sysinLine.startsWith("SQL-A")) continue; //skip unload option lines
        // build one string of all lines in sysin concatenated together trimmed on both sides
        sb.append(sysinLine.trim()).append(" ");
      }
      if (programInstance.isDebugOn()) {
        System.out.println("0----------------------------------------------------------------------");
        System.out.println("0 DSNT411I SQL CONTROL STMTS END");
      }

      // now process the SQL statements in sysin
      String sysrec00 = System.getProperty("sysrec00");
      // The protocol of the first statement, or IBM when its new DCB forces it, holds for all.
      int rdwSize = 4;
      String proto = null;
      String stmt = null;
      int fileCnt = 0;
      int idx = 0; //index position of the ';' semi-colon ending the current SQL statement
      // i is moved inside the body, to just past each ';' or to the end of the text; an empty
      // statement, such as the gap in ';;', stops the loop and skips everything after it.
      for(int i = 0; i < sb.length(); ) {
        idx = sb.indexOf(";", i);  //each SQL statement has as ';' at the end
        if (idx > -1) {
          stmt = sb.substring(i, idx).trim();  //from last position after ';' to current position of next ';'
          if (stmt.isEmpty()) {
            break;
          } else {
            // The kind of statement is decided by its first word, ignoring case; these statements
            // run at once and are never unloaded, and each one other than COMMIT is committed
            // right after it, so each change is its own unit of work.
            if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert") || stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
              // The text is passed with the connection through CobolBase._prepSqlStmt before
              // preparing; try-with-resources closes the statement even when execution throws.
              try (PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt))) {
                if (stmt.toLowerCase().startsWith("commit")) {
                  ps.execute();
                  if (!sqlWarnQuiet) {
                      // Only the first warning's message is printed; chained warnings are not
                      // walked.
                      SQLWarning sqlWarn = ps.getWarnings();
                      if (sqlWarn != null) {
                          System.out.println("DSNTI285I RESULT OF SQL STATEMENT:");
                          System.out.println("DSNTI285I " + sqlWarn.getMessage());
                          ps.clearWarnings();
                      }
                  }
                  System.out.println("0 DSNT495I Commit Executed");
                } else {
                  // executeUpdate returns the affected row count, which is reported after the
                  // commit.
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
                  // The message uses the first word as typed, e.g. 'delete from t where k=1'
                  // affecting 3 rows prints DSNT495I delete=3.
                  System.out.println("0 DSNT495I " + stmt.split("\\s+")[0] + "=" + rslt);
                }
              }
              // Moving past the ';' and continuing bypasses the unload below.
              i = idx+1;
              continue;
            }

            // Text that is neither a query nor DML is taken as a table name, so 'EMP' becomes
            // SELECT * FROM EMP.
            if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with")) {
              stmt = "SELECT * FROM " + stmt;
            }
          }
          i = idx+1;
        } else {
          // last statement does not end with ';'
          stmt = sb.substring(i).trim();
          // Trailing text is handled the same way as in the ';' branch, but the loop ends by
          // moving i to the end of the text.
          if (stmt.isEmpty()) {
            break;
          } else {
            if (stmt.toLowerCase().startsWith("update") || stmt.toLowerCase().startsWith("insert") || stmt.toLowerCase().startsWith("delete") || stmt.toLowerCase().startsWith("commit")) {
              try (PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt))) {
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
              }
              // Moving i to the end ends the loop after this final DML statement.
              i = sb.length();
              continue;
            }

            // As in the ';' branch, bare text gets the SELECT * FROM prefix.
            if (!stmt.toLowerCase().startsWith("select") && !stmt.toLowerCase().startsWith("with")) {
              stmt = "SELECT * FROM " + stmt;
            }
          }
          i = sb.length();
        }

        int rowsUnloaded = 0;
        String currentTable = "";
        String num = String.valueOf(fileCnt);
        String paddedFileCnt = ("00" + num).substring(num.length());
        int idxColon = sysrec00.indexOf(":");
        // A colon at index 1, as in a drive letter such as C:\out.dat, or no colon at all means no
        // protocol prefix, so IBM is the default; a name like data:x, with no known prefix, keeps
        // proto null and gets fixed-length padding.
        if (proto == null && (idxColon == 1 || idxColon == -1)) {
          proto = "IBM";
        }

        // strip the protocol prefix, if any, from the file name
        if (sysrec00.startsWith("IBM:")) {
          proto = "IBM";
          sysrec00 = sysrec00.replaceFirst("IBM:", "");
        } else if (sysrec00.startsWith("SYNC:")) {
          // SYNC alone changes rdwSize, since its 2-byte descriptor counts itself; because the
          // prefix is stripped from sysrec00 itself, later statements see the bare name and keep
          // this setting.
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

        // Append mode means every query of the run adds its rows after the previous ones, and rows
        // already in the file stay in front of them.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sysrec00, true))) {
          List<Integer> colSizeList = new ArrayList<Integer>();
          // Index 0 holds a -1 placeholder so that colSizeList.get(x) matches the 1-based JDBC
          // column number used below.
          colSizeList.add(-1);

          // Metadata is read from the prepared statement before it runs, so the record length and
          // the DCB are settled before any row is fetched.
          PreparedStatement ps = conn.prepareStatement(CobolBase._prepSqlStmt(conn, stmt));
          ResultSetMetaData rsmd = ps.getMetaData();

          // Only the first column's table is reported, so for a join the message names that one
          // table.
          currentTable = rsmd.getTableName(1);  //get the table name for the row count message

          int colCnt = rsmd.getColumnCount();
          int recLen = 0;
          // recLen is estimated from metadata: the display size of each column, plus 2 length
          // bytes per VARCHAR and 1 indicator byte per nullable column. A nullable VARCHAR of
          // display size 20 and a non-null CHAR of 10 give 20+2+1+10 = 33.
          for (int x = 1; x <= colCnt; x++) {
            colSizeList.add(rsmd.getColumnDisplaySize(x));  // add 1 based on x position for datatype determination
            recLen += rsmd.getColumnDisplaySize(x);

            if (rsmd.getColumnType(x) == Types.VARCHAR) {
              recLen += 2;  //add the size of the length bytes prepended to a VARCHAR field
            }

            if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
              recLen += 1;
            }
          }
          short shortRecLen = (short)recLen;

          byte[] rdw = null;
          // The descriptor buffer is new for each query; for a 4-byte descriptor only its first
          // two bytes are set below, so bytes 2 and 3 stay zero.
          if ("SYNC".equalsIgnoreCase(proto)) {
            rdw = new byte[2];
          } else{
            rdw = new byte[4];
          }


          Path path = Paths.get(sysrec00);
          Path fileName = path.getFileName();
          Path parentDir = path.toAbsolutePath().getParent();

          // The DCB is looked up by file name within its absolute parent directory, so a relative
          // sysrec00 resolves against the working directory.
          DCB dcb = DCBFactory.getInstance(fileName.toString(), parentDir.toString(), true);
          Integer dcbLrecl = dcb.getLrecl();
          int dcbRecordLength = dcbLrecl != null ? dcbLrecl : 0;

          // A DCB with no record length is filled with the computed length, fixed-blocked PS
          // layout and protocol IBM, and proto switches to IBM for the rest of the run, so rows
          // are padded rather than prefixed.
          if (dcbLrecl == null) {
            proto = "IBM";
            dcb.setLrecl(recLen);
            dcb.setRecordFormat(DCB.RecordFormat.FB);
            dcb.setOrganization(DCB.Organization.PS);
            dcb.setProtocol(proto);
          }
          // saveDCB runs whether or not the DCB was changed.
          dcb.saveDCB();

          // A larger stored record length wins, so a stored 80 with a computed 33 pads each fixed
          // row to 80; a smaller stored length does not shrink the computed one.
          if (dcbRecordLength > recLen) {
              recLen = dcbRecordLength;
          }

          System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC00 RECORD LENGTH SET TO " + recLen);
          rowsUnloaded = 0;

          ResultSet rs = ps.executeQuery();

          // One buffer is reused for every row: it is filled column by column, written to the
          // file, then reset.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          while (rs.next()) {
            for (int x = 1; x <= colCnt; x++) {
              switch (rsmd.getColumnType(x)) {
                // Nullable numeric columns get an indicator byte before the value: 0xFF for SQL
                // NULL, which is written as the value 0 because the getters return 0, else a space.
                case Types.BIGINT:
                  // getLong gives 0 for NULL, so wasNull must be asked after the getter to choose
                  // the indicator.
                  long longVal = rs.getLong(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
                  }
                  baos.write(longToBytes(longVal));
                  break;
                case Types.INTEGER:
                  int intVal = rs.getInt(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
                  }
                  baos.write(intToBytes(intVal));
                  break;
                case Types.SMALLINT:
                  short shortVal = rs.getShort(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
                  }
                  baos.write(shortToBytes(shortVal));
                  break;
                // A VARCHAR is written as a 2-byte big-endian byte count, then the encoded bytes,
                // then, except on PostgreSQL, zero fill up to the display size; with ISO-8859-1,
                // 'ABC' in a column of display size 10 gives 00 03, three bytes and seven zero
                // bytes.
                case Types.VARCHAR:
                  String vcharVal = rs.getString(x);
                  if (vcharVal != null) {
                    // This is the byte count, not the character count. The two can differ with a
                    // multi-byte charsetToUse.
                    byte[] vcharBytes = vcharVal.getBytes(charsetToUse);
                    Short s = (short)vcharBytes.length;
                    baos.write(shortToBytes(s));
                    baos.write(vcharBytes);
                    if (DCBFactory.getDbms() != DCBFactory.DBMS.POSTGRESQL) {
                        baos.write(new byte[rsmd.getColumnDisplaySize(x) - s]);
                    }
                  } else {
                    // A NULL is written as length 0, followed by a full display size of zero bytes
                    // unless the DBMS is PostgreSQL.
                    Short s  = 0;
                    baos.write(shortToBytes(s));
                    if (DCBFactory.getDbms() != DCBFactory.DBMS.POSTGRESQL) {
                        baos.write(new byte[rsmd.getColumnDisplaySize(x)]);
                    }
                  }
                  // For VARCHAR the indicator byte comes after the data, whereas the other types
                  // write it first. It is 0xFF when the value is NULL, else a space.
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    baos.write(vcharVal == null ? FF_BYTE : SPACEBYTE);
                  }
                  break;
                // DATE and TIME put the indicator byte first, as the numeric types do, and write
                // the JDBC string form; a NULL is written as display-size zero bytes.
                case Types.DATE:
                  Date dateVal = rs.getDate(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                      if (dateVal == null) {
                          baos.write(FF_BYTE);
                      } else {
                          baos.write(SPACEBYTE);
                      }
                  }
                  if (dateVal == null) {
                      baos.write(new byte[colSizeList.get(x)]);
                  } else {
                      baos.write(dateVal.toString().getBytes(charsetToUse));    //should be date (yyyy-mm-dd)
                  }
                  break;
                case Types.TIME:
                  Time timeVal = rs.getTime(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                      if (timeVal == null) {
                          baos.write(FF_BYTE);
                      } else {
                          baos.write(SPACEBYTE);
                      }
                  }
                  if (timeVal == null)
                      baos.write(new byte[colSizeList.get(x)]);
                  else
                      baos.write(timeVal.toString().getBytes(charsetToUse));
                  break;
                case Types.TIMESTAMP:
                  Timestamp tsVal = rs.getTimestamp(x);
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    if (tsVal == null) {
                      baos.write(FF_BYTE);
                    } else {
                      baos.write(SPACEBYTE);
                    }
                  }

                  if (tsVal == null) {
                    baos.write(new byte[colSizeList.get(x)]);
                  } else {
                    // always write the timestamp with microsecond precision
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    // The pattern always gives 26 characters: shorter fractions are filled with
                    // zeros and digits beyond microseconds are dropped.
                    String formattedTimestamp = tsVal.toLocalDateTime().format(formatter);
                    baos.write(formattedTimestamp.getBytes(charsetToUse));
                  }
                  break;
                default:
                  // String.format pads a null to the width as the text "null", so a SQL NULL is
                  // told by wasNull and written as zero bytes of display size, as for DATE.
                  String result = rightPadding(rs.getString(x), rsmd.getColumnDisplaySize(x));
                  // wasNull refers to the getString call inside rightPadding, the last read of
                  // this column, and it is asked again below for the indicator.
                  if (!rs.wasNull()) {
                    baos.write(result.getBytes(charsetToUse));
                  } else {
                    baos.write(new byte[rsmd.getColumnDisplaySize(x)]);
                  }
                  // The default types follow the numeric layout order: the indicator byte is
                  // written after the padded text, 0xFF when the value is NULL.
                  if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                    baos.write(rs.wasNull() ? FF_BYTE : SPACEBYTE);
                  }
              }
            }

            // IBMV, IBMVB and SYNC records get an RDW (4 bytes for IBMV and IBMVB, 2 bytes for SYNC); all others are padded to the record length
            if (!"IBMV".equalsIgnoreCase(proto) && !"IBMVB".equalsIgnoreCase(proto) && !"SYNC".equalsIgnoreCase(proto)) {

              // Fixed formats pad the row with zero bytes up to recLen, so a 25-byte row with
              // recLen 33 gets 8 zero bytes; a row at or beyond recLen is written unchanged.
              if (recLen > baos.size()) {
                byte[] padBytes = new byte[recLen - baos.size()];
                baos.write(padBytes);
              }
            } else {
              // If 2 byte RDW add 2 to length make short unsigned and write to file
              // If 4 byte RDW add 4 to length

              shortRecLen = (short)(baos.size() + rdwSize);
              // The length covers the row plus the descriptor's own size, big-endian in the first
              // two bytes: a 30-byte row gives 34 for IBMV, bytes 00 22 00 00, and 32 for SYNC,
              // bytes 00 20.
              rdw[0] = (byte) ((shortRecLen & 0xff00) >> 8);
              rdw[1] = (byte) (shortRecLen & 0xff);
              // The descriptor goes straight to the file before the buffered row, so it precedes
              // its data.
              bos.write(rdw);
            }
            // writeTo copies the row into the file stream and reset empties the buffer for the
            // next row.
            baos.writeTo(bos);
            baos.reset();

            rowsUnloaded++;
          }
          if (rs != null) {
            rs.close();
          }
          if (ps != null) {
            ps.close();
          }
          if (baos != null) {
            baos.close();
          }
        }
        // Printed after the file is closed, with the row count and the first column's table name.
        System.out.println("0 DSNT495I SUCCESSFUL UNLOAD " + (rowsUnloaded) + " ROWS OF TABLE " + currentTable);
        fileCnt++;
      }

      // Closing here leaves the finally block and the shutdown hook nothing to do, since both
      // check isClosed first.
      conn.close();

      // exit on the Context is reached only after every statement has succeeded.
      programInstance._context.exit();
    } catch (Throwable _throwableException) {
      // A non-zero return code already set on the Context is kept; otherwise 1 is set and copied
      // to the application-wide return code before the error dump.
      if (programInstance != null && programInstance._context != null && programInstance._context.getReturnInt() == 0) {
          programInstance._context.setReturnCode(1);
          Context.appReturnCode = programInstance._context.getReturnInt();
      }
      CobolException.dumpError(programInstance, _throwableException, false);
    } finally {
        // Close failures here are reported on standard error and not rethrown.
        if (conn != null) {
          try {
            if (!conn.isClosed()) {
              conn.close();
            }
          } catch (SQLException se) {
            System.err.println("Warning: Error closing connection in finally: " + se.getMessage());
          }
        }
    }
    // applicationExit is reached on both the success path and the failure path.
    Context.applicationExit();
  }


  /**
   * Left-justifies str in a field of num characters with the %1$-Ns format, padding with spaces on
   * the right, so ('AB', 5) gives 'AB   '; a longer string comes back whole, and a null becomes
   * the text null, padded the same way.
   */
  private static String rightPadding(String str, int num) {
    return String.format("%1$-" + num + "s", str);
  }

  /**
   * Reads with the platform default charset, unlike the output encoding chosen in main. Comment
   * lines are dropped and each kept line is cut to 71 characters, so an 80-character line loses
   * columns 72 to 80.
   */
  private List<String> inputStreamToList(InputStream iStream) throws IOException {
	  InputStreamReader iStreamReader = new InputStreamReader(iStream);
	  BufferedReader bReader = new BufferedReader(iStreamReader);
  
	  String line = null;
	  List<String> sysinList = new ArrayList<String>();
	  while((line = bReader.readLine()) != null) {
		  if(!(line.startsWith("*") || line.startsWith("--"))) {
		  	sysinList.add(line.substring(0, line.length() > 71 ? 71 : line.length()));		// keep at most the first 71 columns
		  }
	  }
	  bReader.close();
	  iStreamReader.close();
	  iStream.close();
      return sysinList;
  }

  /**
   * With a null argument a new Context is built for this program; otherwise the given one is set
   * up for it. main always passes null, and the result is both stored in _context and returned.
   */
  public Context setup(Context _passContext) {
    _context = _passContext;
    if (_context == null) {
      _context = new Context(_passContext, _programId, this);
    } else {
      _context.setupContext(_passContext, _programId, this);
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
   * The ICobolProgram entry points from here to callGiving are empty or return null; all the work
   * of this program happens in main.
   */
  public Object call(Context arg0) throws Throwable {
    return null;
  }

  public Object call(Context arg0, parameterList arg1) throws Throwable {
    return null;
  }

  public void cancel() {
  }

  public String redirectCall() {
    return null;
  }

  public void perform(int arg0, int arg1) throws Throwable {
  }

  public void run(int arg0, int arg1) throws Throwable {
  }

  public void call() throws Throwable {
  }

  public void call(parameterList arg0) throws Throwable {
  }

  public void run() {
  }

  public Object callGiving() throws Throwable {
    return null;
  }

  public Object callGiving(parameterList arg0) throws Throwable {
    return null;
  }

    /**
     * Loads the driver class, opens a connection and registers it on ctx under the name default;
     * it does not set the static conn used by main, and failures are only logged, so the caller
     * gets no error.
     */
    public void setSQLConnection(Context ctx, String user, String pass, String url, String driver) {
        try {
            Class.forName(driver);
            Connection con = DriverManager.getConnection(url, user, pass);
            ctx.setSqlConnection("default", con);
        } catch(ClassNotFoundException cnfe) {
            EBP.logError("setSQLConnection failed", cnfe);
        } catch(SQLException se) {
            EBP.logError("setSQLConnection failed", se);
        }
    }
  
  /**
   * Big-endian, high byte first: 300 (0x012C) gives 01 2C, and -1 gives FF FF.
   */
  public static byte[] shortToBytes(short s) {
    return new byte[] {
        (byte)((s & 0xFF00) >> 8),
        (byte)(s & 0xFF)
    };    
  }

  /**
   * Big-endian, most significant byte first: 258 gives 00 00 01 02, and negatives come out in
   * two's complement, so -2 gives FF FF FF FE.
   */
  public static byte[] intToBytes(int i) {
    return new byte[] {
        (byte)((i >> 24) & 0xFF),
        (byte)((i >> 16) & 0xFF),
        (byte)((i >> 8) & 0xFF),
        (byte)(i & 0xFF)
    };    
  }

  /**
   * Big-endian eight bytes, as written for BIGINT columns: 1 gives seven zero bytes then 01.
   */
  public static byte[] longToBytes(long l) {
    return new byte[] {
      (byte)((l >> 56) & 0xFF),
      (byte)((l >> 48) & 0xFF),
      (byte)((l >> 40) & 0xFF),
      (byte)((l >> 32) & 0xFF),
      (byte)((l >> 24) & 0xFF),
      (byte)((l >> 16) & 0xFF),
      (byte)((l >> 8) & 0xFF),
      (byte)(l & 0xFF)
    };
  }
}
