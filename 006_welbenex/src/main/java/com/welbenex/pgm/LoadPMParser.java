/*
 * Loads a data file into a database table as a load control statement describes. load joins the
 * control lines into one string and pulls out the table name and the parenthesised column list,
 * with or without a WHEN ... NUMRECS clause. getColumnList turns each column's name,
 * POSITION(start:end), type and optional NULLIF into a LoadColumn, and parseOffsets builds the
 * INSERT statement from the same list. processLoadData reads the file one record at a time, as
 * fixed-length records or as records prefixed by a 4-byte descriptor depending on the DCB, slices
 * out each column's bytes, converts them by type and runs the insert once per record. The byte
 * helpers at the end convert between big-endian byte arrays and short, int and long values.
 */
package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LoadPMParser {
    /**
     * Eighty spaces are appended to every control line before it is cut to 72 characters, so
     * substring(0,72) cannot run past the end of a short line.
     */
    private static final String PAD_STR = " ".repeat(80);
    /**
     * Matches a statement with a WHEN condition: group 2 runs from TABLE up to WHEN and holds the
     * table name, and group 5 is the parenthesised column list after NUMRECS, a count and one
     * space.
     */
    private static final Pattern YES_WHEN = Pattern.compile("(^.*)(TABLE .*)(WHEN.*)(NUMRECS\\s+[0-9]+ )(\\(.*)");
    /**
     * Used when there is no WHEN clause: group 2 is TABLE plus a name made of letters, digits,
     * underscores and dots with its trailing whitespace, and group 3 runs from the next opening
     * parenthesis to the end.
     */
    private static final Pattern NO_WHEN = Pattern.compile("(^.*)(TABLE\\s+[A-Za-z0-9_.]+\\s+)(\\(.*)");
    /*
     *
     * @param conn           Database connection
     * @param sysinList      The lines of the load control statements
     * @param dataFile       The file containing the data to load into the DB
     * @return exit code
     */
    public static int load(Connection conn, List<String> sysinList, String dataFile) {
        int exitRC = 0; // default exit code is 0

        // Only columns 1 to 72 of each line count. Blank lines are dropped and the rest are joined
        // with single spaces, so a column list that wraps over several lines becomes one string
        // the patterns can match.
        String content = sysinList.stream()
                .map(s -> (s + PAD_STR).substring(0,72).trim()) // truncate lines > 72 characters
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" "));

        Pattern pattern = YES_WHEN;
        Matcher matcher = pattern.matcher(content);
        String tableName = null;
        String offset = null;
        List<LoadColumn> cols = null;

        if (matcher.find()) {
            // Example: for 'TABLE SCH.EMP WHEN ...' group 2 trims to 'TABLE SCH.EMP' and the
            // replace leaves 'SCH.EMP'.
            tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
            // Only the one opening and one closing parenthesis that wrap the list are removed, so
            // '(A POSITION(1:5) CHAR(5))' becomes 'A POSITION(1:5) CHAR(5)'.
            offset = matcher.group(5).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");

            cols = getColumnList(offset);

            // An empty column list skips the load entirely and leaves the exit code at 0.
            if (cols.size() > 0) {
                List<String> cmds = parseOffsets(offset, tableName, cols);

                try {
                    processLoadData(conn, dataFile, cmds, cols);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing data file or any SQLException thrown out of processLoadData sets
                    // return code 8.
                    exitRC = 8;
                } catch (SQLException e) {
                    e.printStackTrace();
                    exitRC = 8;
                }
            }

        }
        else {
            pattern = NO_WHEN;
            matcher = pattern.matcher(content);

            if (matcher.find()) {
                tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
                offset = matcher.group(3).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");

                cols = getColumnList(offset);

                if (cols.size() > 0) {
                    List<String> cmds = parseOffsets(offset, tableName, cols);

                    try {
                        processLoadData(conn, dataFile, cmds, cols);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        exitRC = 8;
                    } catch (SQLException e) {
                        e.printStackTrace();
                        exitRC = 8;
                    }
                }
            }
            else {
                // When neither pattern matches, only diagnostics are printed and the method still
                // returns 0.
                System.err.println("Error parsing load card");
                System.err.println("pattern" + pattern.toString());
                System.err.println("matcher" + matcher.toString());
            }
        }

        // The result is the value set at the start unless the data file or database load failed.
        return exitRC;
    }

    /**
     * Returns the parameterised INSERT as the first list entry, wrapped as Java source text String
     * sqlQuery = "...";, followed by one pstmt setter line per column token that names the token's
     * 1-based parameter and a variable chosen by type.
     */
    public static List<String> parseOffsets(String offsetString, String tableName, List<LoadColumn> cols) {
        String[] toks = null;
        List<String> cmdList = new ArrayList<String>();
        int i = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ");
        sb.append(tableName);
        sb.append(" (");

        for (LoadColumn lc : cols) {
            sb.append(lc.getName());
            sb.append(",");
        }

        // Removes the comma after the last column name; load only calls this with a non-empty cols
        // list, so a comma is present there.
        sb.deleteCharAt(sb.lastIndexOf(","));
        sb.append(")");

        sb.append(" values (");

        // Commas with a non-digit on both sides become a control-character marker, so only those
        // split the list, while commas between digits, as in DECIMAL(7,2), stay inside their
        // token. Example: 'A POSITION(1:5) CHAR(5), B POSITION(6:9) DECIMAL(7,2)' splits into two
        // tokens.
        String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001C$2");
        toks = offsetStringMod.split("\u001C");

        // One ? per token with the trailing comma removed; three tokens give '?,?,?'.
        sb.append(String.join("", Collections.nCopies(toks.length, "?,")).replaceAll(",$", ""));
        sb.append(")");

        cmdList.add("String sqlQuery = \"" + sb.toString() + "\";");

        // Group 1 is the column name, group 2 the POSITION(...) spec, and group 3, after a single
        // space, the type and any NULLIF clause.
        Pattern pattern = Pattern.compile("(^.*)(POSITION\\(.*:[0-9]+\\)) ([A-Za-z]+.*)");
        Matcher matcher = null;
        String colName = null;
        String position = null;
        String type = null;

        for (String s : toks) {
            // i counts every token, matched or not, so it is the 1-based parameter index of that
            // token's placeholder.
            i++;

            matcher = pattern.matcher(s);

            if (matcher.find()) {
                colName = matcher.group(1).trim().replaceAll("\"", "");
                position = matcher.group(2).trim().replaceAll("\\(\\s+", "(");
                type = matcher.group(3);

                // The checks use contains, so VARCHAR also takes the setString branch; TIMESTAMP
                // is tested before TIME because 'TIMESTAMP' contains 'TIME'.
                if (type.contains("CHAR")) {
                    cmdList.add("pstmt.setString(" + i + ",strValue);");
                }
                else if (type.contains("DECIMAL")) {
                    cmdList.add("pstmt.setBigDecimal(" + i + ",decValue);");
                }
                else if (type.contains("SMALLINT")) {
                    cmdList.add("pstmt.setShort(" + i + ",shortValue);");
                }
                else if (type.contains("INTEGER")) {
                    cmdList.add("pstmt.setInt(" + i + ",intValue);");
                }
                else if (type.contains("DATE")) {
                    cmdList.add("pstmt.setDate(" + i + ",dateValue);");
                }
                else if (type.contains("TIMESTAMP")) {
                    cmdList.add("pstmt.setTimestamp(" + i + ",timestampValue);");
                }
                else if (type.contains("TIME")) {
                    cmdList.add("pstmt.setTime(" + i + ",timeValue);");
                }
                else {
                    // Types that match none of the names above get a setBytes line.
                    cmdList.add("pstmt.setBytes(" + i + ",bytesValue);");
                }
            }
            else {
                System.err.println("Error parsing offsets");
            }
        }

        return cmdList;
    }

    /**
     * Parses the same comma-split tokens into LoadColumn objects in list order. Tokens that do not
     * match the pattern are reported on stderr and left out, so the list can be shorter than the
     * token count.
     */
    public static List<LoadColumn> getColumnList(String offsetString) {
        List<LoadColumn> colList = new ArrayList<LoadColumn>();

        String[] toks = null;
        String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001C$2");
        toks = offsetStringMod.split("\u001C");

        Pattern pattern = Pattern.compile("(^.*)(POSITION\\(.*:[0-9]+\\)) ([A-Za-z]+.*)");
        Matcher matcher = null;
        String colName = null;
        String position = null;
        String colType = null;
        String type = null;

        for (String s : toks) {
            matcher = pattern.matcher(s);

            if (matcher.find()) {
                colName = matcher.group(1).trim().replaceAll("\"", "");
                position = matcher.group(2).trim().replaceAll("\\(\\s+", "(");
                type = matcher.group(3);
                colType = null;

                // VARCHAR must be tested before CHAR, since contains("CHAR") is also true for it.
                if (type.contains("VARCHAR")) {
                    colType = "VARCHAR";
                }
                else if (type.contains("CHAR")) {
                    colType = "CHAR";
                }
                else if (type.contains("DECIMAL")) {
                    colType = "DECIMAL";
                }
                else if (type.contains("SMALLINT")) {
                    colType = "SMALLINT";
                }
                else if (type.contains("INTEGER")) {
                    colType = "INTEGER";
                }
                else if (type.contains("DATE")) {
                    colType = "DATE";
                }
                else if (type.contains("TIMESTAMP")) {
                    // TIMESTAMP is checked before TIME for the same substring reason.
                    colType = "TIMESTAMP";
                }
                else if (type.contains("TIME")) {
                    colType = "TIME";
                }
                else {
                    colType = "UNKNOWN";
                }

                // Example: POSITION(6:9) gives start 6, end 9 and length 4; a spec parsePosition
                // cannot read gives -1 for all three.
                int retVals[] = parsePosition(position);
                int startPos = retVals[0];
                int endPos = retVals[1];
                int len = retVals[2];
                // The null-indicator text is only looked up when a NULLIF position exists.
                // Otherwise the column carries position -1 and a null string, and processLoadData
                // never binds NULL for it.
                int nullIndPos = parseNullInd(type);
                String nullIndChar = (nullIndPos == -1 ? null : parseNullIndChar(type));
                colList.add(new LoadColumn(colName, startPos, endPos, colType, nullIndPos, nullIndChar));
                retVals = null;

            }
            else {
                System.err.println("Error parsing " + s);
            }
        }

        return colList;
    }

    /**
     * Returns {start, end, length} from 'POSITION(s:e)', where length is e - s + 1. The pattern
     * allows no spaces between the numbers, the colon and the parentheses; on no match all three
     * values stay -1.
     */
    public static int[] parsePosition(String posStr) {
        int[] retVals = { -1, -1, -1 };
        Pattern posPattern = Pattern.compile("POSITION\\(([0-9]+):([0-9]+)\\)");
        Matcher matcher = null;

        matcher = posPattern.matcher(posStr);

        if (matcher.find()) {
            String startStr = matcher.group(1).trim();
            String endStr = matcher.group(2).trim();

            retVals[0] = Integer.parseInt(startStr);
            retVals[1] = Integer.parseInt(endStr);
            retVals[2] = (retVals[1] - retVals[0]) + 1;
        }
        else {
            System.err.println("Error parsing " + posStr);
        }

        return retVals;
    }

    /**
     * Returns the record position n from NULLIF(n)=..., or -1 when the type text has no such
     * clause; for example "CHAR(10) NULLIF(11)='?'" gives 11. No spaces are allowed inside the
     * parentheses or before '='.
     */
    public static int parseNullInd(String typeStr) {
        int nullIndPos = -1;
        Pattern posPattern = Pattern.compile("NULLIF\\(([0-9]+)\\)=(.*)");
        Matcher matcher = null;

        matcher = posPattern.matcher(typeStr);

        if (matcher.find()) {
            String nullIndPosStr = matcher.group(1).trim();
            nullIndPos = Integer.parseInt(nullIndPosStr);
        }

        return nullIndPos;
    }

    /**
     * Returns everything after '=' in NULLIF(n)=..., trimmed and with its quotes kept, such as '?'
     * or X'hh', or null without a clause. processLoadData reads either the character after the
     * first quote or the two hex digits from this text.
     */
    public static String parseNullIndChar(String typeStr) {
        String nullIndChar = null;
        Pattern posPattern = Pattern.compile("NULLIF\\([0-9]+\\)=(.*)");
        Matcher matcher = null;

        matcher = posPattern.matcher(typeStr);

        if (matcher.find()) {
            nullIndChar = matcher.group(1).trim();
        }

        return nullIndChar;
    }

    /**
     * Runs the INSERT from cmds once per record of inputFile, binding each column from its byte
     * range, and commits at the end when auto-commit is off. A failed insert for one row is
     * printed and skipped; an I/O error stops reading, but the commit and the counts still follow.
     */
    public static void processLoadData(Connection conn, String inputFile, List<String> cmds, List<LoadColumn> cols)
            throws FileNotFoundException, SQLException {
        File f = new File(inputFile);
        if(f.exists() && !f.isDirectory()) {
            boolean isFixedFormat = true;
            Path path = Paths.get(inputFile);
            Path fileName = path.getFileName();
            Path parentDir = path.getParent();
            // The DCB decides the layout: record format FB means fixed records of lrecl bytes, and
            // any other format means variable records with a 4-byte descriptor. With no DCB the
            // format stays fixed and lrecl stays 0, so the first read fills an empty array,
            // returns 0 and ends the loop before any record.
            DCB dcb = DCBFactory.getInstance(fileName.toString(), parentDir.toString(), false);
            int lrecl = 0;

            if (dcb != null) {
                if (!dcb.getRecordFormat().equals(DCB.RecordFormat.FB)) {
                    isFixedFormat = false;
                }
                lrecl = dcb.getLrecl();
            }

            if (conn == null) {
                throw new SQLException("Connection is null");
            }

            if (conn != null) {
                String cmdStr = cmds.get(0);
                // Only the first entry of cmds is used; the Java-source wrapper that parseOffsets
                // put around the SQL is stripped off again here.
                String sqlstmt = cmdStr.replaceAll("String sqlQuery = \"", "").replaceAll("\";", "");

                PreparedStatement ps = conn.prepareStatement(sqlstmt);
                String dbDriverName = conn.getMetaData().getDriverName();
                // A driver name containing 'postgres' turns on replacing zero bytes with spaces in
                // character fields, since PostgreSQL text values cannot hold a zero byte.
                boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");
                int rowsInserted = 0;
                int recordsRead = 0;
                try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
                    int bytesRead = 0;
                    boolean hasBytesToRead = true;
                    byte[] rdwBytes = new byte[4];
                    short rdw = 0;
                    byte[] recBytes = null;

                    while (hasBytesToRead) {
                        if (isFixedFormat) {
                            // Fixed records get a fresh buffer of exactly lrecl bytes each time.
                            recBytes = new byte[lrecl];
                        }
                        else {
                            // A variable record starts with a 4-byte descriptor whose first two
                            // bytes give the big-endian record length, including the descriptor
                            // itself.
                            bytesRead = inputStream.read(rdwBytes);

                            if (bytesRead <= 0) {
                                break; // got to the end of the file
                            }

                            // get the rdw data
                            rdw = getShort(rdwBytes, 0);

                            // Example: a descriptor starting 0x00 0x54 gives rdw 84 and an 80-byte
                            // record body. A length of exactly 4 gives an empty buffer, whose read
                            // returns 0 and ends the loop.
                            if ((rdw - 4) <= 0) {
                                System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
                            }

                            // set up the byte array to hold the record data. don't include the rdw
                            recBytes = new byte[rdw - 4];
                        }

                        // Reads up to the buffer length; the record is processed as long as at
                        // least one byte arrives.
                        bytesRead = inputStream.read(recBytes);

                        if (bytesRead <= 0) {
                            break; // got to the end of the file
                        }

                        recordsRead++;
                        // valueIdx runs 1, 2, ... in cols order, which matches the column order of
                        // the INSERT list that parseOffsets built from the same cols.
                        int valueIdx = 0;

                        for (LoadColumn lc : cols) {
                            valueIdx++;
                            Byte nullIndByte = null;
                            int nullIndPos = lc.getNullIndPos();
                            if (nullIndPos != -1) {
                                // The NULLIF position is 1-based, like the POSITION values.
                                nullIndByte = recBytes[nullIndPos - 1];
                            }
                            // The NULLIF value is X'hh' in hex or a quoted character such as '?';
                            // an indicator byte that equals it binds SQL NULL instead of the field.
                            String nullIf = lc.getNullIndChar();
                            // Example: with NULLIF(11)='?' the byte at recBytes[10] is compared
                            // with '?'. With X'hh', the two hex digits after X' are parsed into a
                            // byte. The comparison unboxes nullIndByte.
                            if (nullIndByte != null && nullIndByte == (nullIf.toUpperCase().startsWith("X'")
                                    ? (byte) Integer.parseInt(nullIf.substring(2, 4), 16) : (byte) nullIf.charAt(1))) {
                                ps.setNull(valueIdx, Types.NULL);
                                continue;
                            }

                            // POSITION is 1-based and inclusive, so POSITION(6:9) copies indices 5
                            // to 8. Arrays.copyOfRange pads with zero bytes when endPos runs past
                            // a short record.
                            byte[] bytesValue = Arrays.copyOfRange(recBytes, lc.getStartPos() - 1, lc.getEndPos());
                            switch (lc.getType()) {
                                case "CHAR":
                                case "VARCHAR":
                                    if (isPostgres) {
                                        // new String decodes the bytes with the platform default
                                        // charset.
                                        ps.setString(valueIdx, new String(bytesValue).replaceAll("\\x00", " "));
                                    }
                                    else {
                                        ps.setString(valueIdx, new String(bytesValue));
                                    }
                                    break;
                                case "DATE":
                                    // Dates are character text that java.sql.Date.valueOf must
                                    // read in yyyy-mm-dd form.
                                    String dateString = new String(bytesValue);
                                    java.sql.Date sqlDate = java.sql.Date.valueOf(dateString);
                                    ps.setDate(valueIdx, sqlDate);
                                    break;
                                case "DECIMAL":
                                    // Decimals are character text such as '00012.50', which
                                    // BigDecimal reads as 12.50.
                                    String decimalString = new String(bytesValue);
                                    ps.setBigDecimal(valueIdx, new BigDecimal(decimalString));
                                    break;
                                case "SMALLINT":
                                    // SMALLINT and INTEGER fields are binary big-endian values
                                    // read from the first 2 or 4 bytes of the range.
                                    short smallInt = getShort(bytesValue, 0);
                                    ps.setShort(valueIdx, smallInt);
                                    break;
                                case "INTEGER":
                                    int sqlInt = getInt(bytesValue, 0);
                                    ps.setInt(valueIdx, sqlInt);
                                    break;
                                case "TIMESTAMP":
                                    String str = new String(bytesValue);
                                    Timestamp sqlTimestamp = null;
                                    // the special max and min timestamps are mapped to fixed values
                                    if (str.startsWith("9999-12-31")) {
                                        sqlTimestamp = java.sql.Timestamp.valueOf("9999-12-31 23:59:59.999999");
                                    }
                                    else if (str.startsWith("0001-01-01")) {
                                        sqlTimestamp = java.sql.Timestamp.valueOf("0001-01-01 00:00:00.000000");
                                    }
                                    else {
                                        // Other values are expected as yyyy-mm-dd-hh.mm.ss.nnnnnn.
                                        // Rewriting the separators at indices 10, 13 and 16 gives
                                        // yyyy-mm-dd hh:mm:ss.nnnnnn, which Timestamp.valueOf
                                        // accepts; the dot before the fraction stays.
                                        char[] tsChars = str.toCharArray();
                                        tsChars[10] = ' ';
                                        tsChars[13] = ':';
                                        tsChars[16] = ':';
                                        str = String.valueOf(tsChars);
                                        sqlTimestamp = java.sql.Timestamp.valueOf(str);
                                    }
                                    ps.setTimestamp(valueIdx, sqlTimestamp);
                                    break;
                                case "TIME":
                                    String timeStr = new String(bytesValue);
                                    java.sql.Time sqlTime = null;

                                    // Every dot becomes a colon, so hh.mm.ss becomes hh:mm:ss for
                                    // Time.valueOf.
                                    sqlTime = java.sql.Time.valueOf(timeStr.replaceAll("\\.", ":"));
                                    ps.setTime(valueIdx, sqlTime);
                                    break;
                                default:
                                    // Columns typed UNKNOWN are bound as text.
                                    ps.setString(valueIdx, new String(bytesValue));
                            } // switch (lc.getType())
                        } // for(LoadColumn lc: cols)

                        try {
                            // Parameters are not cleared between records, but every column sets
                            // its parameter on each pass, either to a value or to NULL.
                            int affectedRowCnt = ps.executeUpdate();
                            rowsInserted += affectedRowCnt;
                        }
                        catch (SQLException se) {
                            // A failed insert is printed and the loop moves on to the next record,
                            // so rowsInserted counts only the rows that went in.
                            se.printStackTrace();
                        }

                    } // end while
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }




                // Reached after end of file or an I/O error. With auto-commit off, every
                // successful insert is committed here in one step.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                // The counts go both through Utils.log with message id HCI285I and to standard
                // output.
                Utils.log(true, "HCI285I", new Object[] { "RECORDS READ: " + recordsRead });
                System.out.println("RECORDS READ: " + recordsRead);
                Utils.log(true, "HCI285I", new Object[] { "ROWS LOADED : " + rowsInserted });
                System.out.println("ROWS LOADED : " + rowsInserted);

            }

        }
        else {
            // load turns this exception into return code 8.
            throw new FileNotFoundException(inputFile + "not found or is a directory");
        }

    } // end processLoadData()


    // build an short from 2 bytes (big endian!)
    private static short getShort(byte[] arr, int off) {
        // The mask after the shift drops sign extension from the high byte; for example 0x01 0x02
        // gives 258, and 0xFF 0xFE gives 0xFFFE, which the cast turns into -2.
        return (short) (((arr[off] << 8) & 0xFF00) | (arr[off + 1] & 0xFF));
    }

    private static int getInt(byte[] arr, int off) {
        // Reads arr[off] through arr[off+3] as a signed big-endian 32-bit value. For example, 0xFF
        // 0xFF 0xFF 0xFF gives -1.
        return ((arr[off] & 0xFF) << 24) | ((arr[off + 1] & 0xFF) << 16)
                | ((arr[off + 2] & 0xFF) << 8) | (arr[off + 3] & 0xFF);
    }

    /**
     * Inverse of getShort: 258 becomes {0x01, 0x02}.
     */
    private static byte[] shortToBytes(short s) {
        return new byte[] { (byte) ((s & 0xFF00) >> 8), (byte) (s & 0xFF) };
    }

    /**
     * Writes value as 8 big-endian bytes from array[startFrom] to array[startFrom+7]. Because i *
     * 8 binds before >>, the first byte written is bits 56 to 63. Example: 1L gives seven zero
     * bytes, then 0x01.
     */
    private static void longToByteArray(long value, byte[] array, int startFrom) {
        for (int i = 7; i >= 0; --i) {
            array[startFrom + 7 - i] = (byte) (value >> i * 8);
        }
    }

    /**
     * Same layout, written into a new 8-byte array.
     */
    public static byte[] longToByteArray(long value) {
        byte[] array = new byte[8];
        longToByteArray(value, array, 0);
        return array;
    }

    /**
     * Produces the same big-endian layout as longToByteArray, filling from array[offset+7] back to
     * array[offset] while shifting l right one byte per step.
     */
    public static void longToBytes(long l, byte[] array, int offset) {
        for (int i = 7; i >= 0; i--) {
            array[offset + i] = (byte) (l & 0xFF);
            l >>= 8;
        }
    }

    /**
     * Inverse of the long writers: reads bytes[offset] to bytes[offset+7] as a big-endian long, so
     * the first byte ends up in the top bits.
     */
    private static long bytesToLong(final byte[] bytes, int offset) {
        long result = 0;
        for (int i = offset; i < 8 + offset; i++) {
            result <<= 8;
            result |= (bytes[i] & 0xFF);
        }
        return result;
    }


    /**
     * Writes the high byte at startFrom and the low byte at startFrom+1, the same order getShort
     * reads.
     */
    private static void shortToByteArray(short value, byte[] array, int startFrom) {
        for (int i = 1; i >= 0; --i) {
            array[startFrom + 1 - i] = (byte) (value >> i * 8);
        }
    }

    private static byte[] shortToByteArray(short value) {
        byte[] array = new byte[2];
        shortToByteArray(value, array, 0);
        return array;
    }
}
