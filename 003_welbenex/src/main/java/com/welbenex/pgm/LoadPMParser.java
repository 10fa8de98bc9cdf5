/*
 * Loads a fixed-length or variable-length record file into a database table, following load
 * control cards. load joins the cards and pulls out the table name and column specs, with or
 * without a WHEN/NUMRECS clause. getColumnList turns each spec into a LoadColumn through
 * parsePosition and the NULLIF parsers, and parseOffsets builds an INSERT with one placeholder per
 * spec. processLoadData reads each record, decodes every column by its type, executes one insert
 * per record and commits at the end when autocommit is off. The remaining helpers decode
 * big-endian integers and packed decimals.
 */
package com.welbenex.pgm;

import com.welbenex.ecs.util.HexUtils;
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Has no instance state: the patterns are shared static constants, and every method is static.
 */
public class LoadPMParser {
	
	private static final String PAD_STR = new String(new char[80]).replace("\0", " "); // 80 spaces
	/**
	 * Greedy groups: group 2 runs from "TABLE" to the last WHEN that is followed by a NUMRECS
	 * clause, and group 5 runs from the "(" after "NUMRECS n " to the end of the statement.
	 */
	private static final Pattern YES_WHEN = Pattern.compile("(^.*)(TABLE .*)(WHEN.*)(NUMRECS\\s+[0-9]+ )(\\(.*)");
	/**
	 * The table name may hold only letters, digits, underscores and dots, and must be followed by
	 * whitespace and then the "(" that opens the column list.
	 */
	private static final Pattern NO_WHEN = Pattern.compile("(^.*)(TABLE\\s+[A-Za-z0-9_.]+\\s+)(\\(.*)");
	/**
	 * Word boundaries stop REPLACE from matching inside a longer word such as REPLACED.
	 */
	private static final Pattern PATTERN_REPLACE = Pattern.compile("\\bREPLACE\\b");
	
    /**
     * Matches the start:end form, so POSITION(5:14) gives groups 5 and 14.
     */
    static Pattern posPatt = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*:\\s*([0-9]+)\\s*\\)");
    /**
     * Matches the start-only form; the field length then comes from the type text.
     */
    static Pattern posPatt2 = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*\\)");
    /**
     * Captures a single-number size, so CHAR(10) gives 10; a size with a comma, as in
     * DECIMAL(7,2), does not match.
     */
    static Pattern typePatt = Pattern.compile("[A-Z ]+\\s*\\(\\s*([0-9]+)\\s*\\)");
	// group1 = column name group2 = position group3 = type
	static Pattern tokPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");
	/**
	 * Same expression as tokPattern; getColumnList uses this one and parseOffsets uses the other.
	 */
	static Pattern colPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");

	/**
	 *  Parses the load control statements and loads the data file into the table
	 *
	 * @param  conn       database connection
	 * @param  sysinList  load control statements
	 * @param  dataFile   path of the data file to load
	 * @return exit return code
	 */
	public static int load(Connection conn, List<String> sysinList, String dataFile) {
		
		// Only a missing or unreadable data file or an SQLException sets 16; a card set that
		// neither pattern matches still returns 0.
		int exitRC = 0;
		// use columns 1-72 of each card and join them into one statement
		String content = sysinList.stream()
			.map(s -> ((s + PAD_STR).substring(0, 72)).trim())
			.filter(s -> ! s.isEmpty())
			.collect(Collectors.joining(" "));
		
		String tableName;
		String offset;
		Pattern pattern = YES_WHEN;
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			// Group 2 keeps everything between TABLE and WHEN, so only the keyword and the
			// whitespace after it are removed.
			tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
			// Drops one leading "(" and one trailing ")", leaving the comma-separated column
			// specs.
			offset = matcher.group(5).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");
			List<LoadColumn> cols = getColumnList(offset);
			// An empty column list skips the load, and the method returns 0.
			if (cols.size() > 0) {
				// The first element of cmds carries the INSERT text, which processLoadData
				// recovers.
				List<String> cmds = parseOffsets(offset, tableName, cols);
				try {
					processLoadData(conn, dataFile, cmds, cols, sysinList, tableName);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					exitRC = 16;
				} catch (SQLException e) {
					e.printStackTrace();
					exitRC = 16;
				}
			}
		} else {
			pattern = NO_WHEN;
			matcher = pattern.matcher(content);
			if (matcher.find()) {
				tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
				offset = matcher.group(3).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");
				List<LoadColumn> cols = getColumnList(offset);
				if (cols.size() > 0) {
					List<String> cmds = parseOffsets(offset, tableName, cols);
					try {
						processLoadData(conn, dataFile, cmds, cols, sysinList, tableName);
					} catch (FileNotFoundException e) {
						System.err.println(e.getMessage());
						e.printStackTrace();
						exitRC = 16;
					} catch (SQLException e) {
						System.err.println(e.getMessage());
						e.printStackTrace();
						exitRC = 16;
					}
				}
			} else {
				System.err.println("Error parsing load card");
				System.err.println("pattern" + pattern.toString() );
				System.err.println("matcher" + matcher.toString() );
				
			}
		}
		
		return exitRC;
	}
	
	/**
	 * Returns source-style lines: first a "String sqlQuery = ..." line holding the INSERT, then
	 * one pstmt setter line per spec that matches. processLoadData reads only the first line.
	 */
	public static List<String> parseOffsets(String offsetString, String tableName, List<LoadColumn> cols) {
		
		List<String> cmdList = new ArrayList<>();
		
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(tableName);
		sb.append(" (");
		for(LoadColumn lc : cols) {
			sb.append(lc.getName());
			sb.append(",");
		}
		// Removes the trailing comma; this needs cols to be non-empty, which load checks before
		// calling.
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")");
		sb.append(" values (");
		
		String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001C$2");
		
		String [] toks = offsetStringMod.split("\u001C");
		
		// One "?" per token, e.g. 3 tokens give "?,?,?".
		sb.append(String.join("", Collections.nCopies(toks.length, "?,")).replaceAll(",$", ""));
		
		sb.append(")");
		
		cmdList.add("String sqlQuery = \"" + sb.toString() + "\";");
		
		Matcher matcher = null;
		
		int i = 0;
		for (String s : toks) {
			i++;
			matcher = tokPattern.matcher(s);
			if (matcher.find()) {
				String colName = matcher.group(1).trim().replaceAll("\"", "");
				String position = matcher.group(2).trim().replaceAll("\\(\\s+","(");
				String type = matcher.group(3);
				// The order of checks matters: SMALLINT comes before INTEGER, and TIMESTAMP before
				// TIME because "TIMESTAMP" contains "TIME".
				if (type.contains("CHAR")) {
					cmdList.add("pstmt.setString(" + i + ",strValue);");
				} else if (type.contains("DECIMAL")) {
					cmdList.add("pstmt.setBigDecimal(" + i + ",decValue);");
				} else if (type.contains("SMALLINT")) {
					cmdList.add("pstmt.setShort(" + i + ",shortValue);");
				} else if (type.contains("INTEGER")) {
					cmdList.add("pstmt.setInt(" + i + ",intValue);");
				} else if (type.contains("DATE")) {
					cmdList.add("pstmt.setDate(" + i + ",dateValue);");
				} else if (type.contains("TIMESTAMP")) {
					cmdList.add("pstmt.setTimestamp(" + i + ",timestampValue);");
				} else if (type.contains("TIME")) {
					cmdList.add("pstmt.setTime(" + i + ",timeValue);");
				} else {
					cmdList.add("pstmt.setBytes(" + i + ",bytesValue);");
				}
			} else {
				System.err.println("Error parsing offsets" + s);
			}
		}
		return cmdList;
	}
	
	/**
	 * Splits the specs the same way as parseOffsets and builds one LoadColumn per token that
	 * matches. A token that does not match is reported and skipped, so the list can be shorter
	 * than the token count.
	 */
	public static List<LoadColumn> getColumnList(String offsetString) {
		List<LoadColumn> colList = new ArrayList<>();
		
		// split only on commas that are not between digits, using an unprintable char as separator
		String offsetStringMod = offsetString.replaceAll("([^\\d]),([^\\d])", "$1\u001C$2");
		
		String [] toks = offsetStringMod.split("\u001C");
		Matcher matcher = null;
		
		int i = 0;
		for (String s : toks) {
			i++;
			matcher = colPattern.matcher(s);
			if (matcher.find()) {
				String colName = matcher.group(1).trim().replaceAll("\"", "");
				String position = matcher.group(2).trim().replaceAll("\\(\\s+","(");
				String type = matcher.group(3);
				String colType = null;
				// VARCHAR must be tested before CHAR and TIMESTAMP before TIME, because the later
				// name is contained in the earlier one.
				if (type.contains("VARCHAR")) {
					colType = "VARCHAR";
				} else if (type.contains("CHAR")) {
					colType = "CHAR";
				} else if (type.contains("DECIMAL")) {
					colType = "DECIMAL";
				} else if (type.contains("SMALLINT")) {
					colType = "SMALLINT";
				} else if (type.contains("INTEGER")) {
					colType = "INTEGER";
				} else if (type.contains("DATE")) {
					colType = "DATE";
				} else if (type.contains("TIMESTAMP")) {
					colType = "TIMESTAMP";
				} else if (type.contains("TIME")) {
					colType = "TIME";
				} else {
					colType = "UNKNOWN";
				}
				// Returns start, end and length, each -1 when the position cannot be parsed.
				int[] retVals = parsePosition(position,type);
				int startPos = retVals[0];
				int endPos = retVals[1];
				int len = retVals[2];
				int nullIndPos = parseNullInd(type);
				// The null indicator byte is parsed only when a NULLIF position exists; otherwise
				// it stays null.
				Byte nullIndChar = nullIndPos==-1?null:Byte.valueOf(parseNullIndChar(type));
				colList.add(new LoadColumn(colName, startPos, endPos, colType, nullIndPos, nullIndChar));
			} else {
				System.err.println("Error parsing " + s);
			}
		}
		return colList;
	}

	/**
	 * With no type only the start:end form can succeed; the start-only form reports an error and
	 * returns all -1.
	 */
	public static int[] parsePosition(String posStr) {
		return parsePosition(posStr,null);
	}

	/**
	 * Gives 1-based inclusive positions: POSITION(5:14) gives {5,14,10}, POSITION(21) with CHAR(8)
	 * gives {21,28,8}, and POSITION(3) with SMALLINT gives {3,4,2}.
	 */
	public static int[] parsePosition(String posStr, String type) {
		int[] retVals = new int[] {-1,-1,-1};	
		String startStr;
		String endStr;
		String typeSize;
		int nullIndPos = -1;
		Matcher matcher = null;
		Matcher m2 = null;
		
		matcher = posPatt.matcher(posStr);
		if (matcher.find()) {
			startStr = matcher.group(1).trim();
			endStr = matcher.group(2).trim();
			if (type!=null&&type.contains("NULLIF")) {
				nullIndPos = parseNullInd(type);
			}
			retVals[0] = Integer.parseInt(startStr);
			retVals[1] = Integer.parseInt(endStr);
			retVals[2] = retVals[1] - retVals[0] + 1;
		} else {
			matcher = posPatt2.matcher(posStr);
			if (matcher.find()&&type!=null) {
				typeSize = null;
				startStr = matcher.group(1).trim();
				// The NULLIF clause is removed first so its "(n)" is not read as a size: "SMALLINT
				// NULLIF(30)='?'" becomes "SMALLINT", not size 30.
				String baseType = type.replaceAll("\\s*NULLIF.*", "").trim();
				m2 = typePatt.matcher(baseType);
				if ( m2.find()) {
					typeSize = m2.group(1).trim();
				} 
				retVals[0] = Integer.parseInt(startStr);
				if (typeSize == null) {
					// Only a bare "smallint" or "integer" (case-insensitive) gets a default size,
					// 2 or 4. Any other type with no size leaves typeSize null, so
					// Integer.parseInt throws NumberFormatException.
					if ("smallint".equalsIgnoreCase(baseType)) {
						typeSize = "2";
					} else if ("integer".equalsIgnoreCase(baseType)) {
						typeSize = "4";
					} 
				}
				int typeSizeLen = Integer.parseInt(typeSize);
				retVals[1] = retVals[0] + typeSizeLen - 1;
				retVals[2] = retVals[1] - retVals[0] + 1;
			} else {
				System.err.println("Error parsing " + posStr);
			}
		}
		return retVals;
	}

	/**
	 * Returns the 1-based byte position from "NULLIF(n)=...", e.g. "NULLIF(30)='?'" gives 30, or
	 * -1 when there is no clause. The pattern is compiled on each call and needs "(" right after
	 * NULLIF.
	 */
	public static int parseNullInd(String typeStr) {
		int nullIndPos = -1;
        String posStr;
        Pattern posPattern = Pattern.compile("NULLIF\\(\\s*([0-9]+)\\s*\\)\\s*=\\s*(.*)");  // 1=pos 2=nullchar
        Matcher matcher = null;
        matcher = posPattern.matcher(typeStr);
        if (matcher.find()) {
        	posStr = matcher.group(1).trim();
        	nullIndPos = Integer.parseInt(posStr);
        }
        return nullIndPos;
	}
	
	/**
	 * Reads the text after "=": the X'hh' form decodes the two hex digits to one byte, and the
	 * quoted form takes the character at index 1 and its first byte in the platform charset.
	 * getColumnList calls it only after parseNullInd found a clause; with no match the null Byte
	 * would be unboxed and throw NullPointerException.
	 */
	public static byte parseNullIndChar(String typeStr) {
		String nullIndChar = null;
		Byte nullIndByte = null;
        Pattern posPattern = Pattern.compile("NULLIF\\(\\s*[0-9]+\\s*\\)\\s*=\\s*(.*)");  // 1=nullchar
        Matcher matcher = null;
        matcher = posPattern.matcher(typeStr);
        if (matcher.find()) {
        	nullIndChar = matcher.group(1).trim();
        	if (nullIndChar.toUpperCase().startsWith("X'")) {
        		String hexDigit = nullIndChar.substring(2,4);
        		byte[] hexbytes = HexUtils.parseHexBinary(hexDigit);
        		nullIndChar = new String(hexbytes);
        		nullIndByte = hexbytes[0];
        	} else {
        		String charVal = nullIndChar.substring(1,2);
        		nullIndChar = charVal;
        		nullIndByte = charVal.getBytes()[0];
        	}
        }
        return nullIndByte;
	}
	
	/**
	 * Treats the input as tape when a system property whose key contains "tapevolser" has a value
	 * ending with the dataset name. Any exception gives false.
	 */
	private static boolean checkVolSer(String dsname) {
		try {
			for (Map.Entry<Object, Object> entrySet : System.getProperties().entrySet()) {
				if (entrySet.getKey().toString().contains("tapevolser")) {
					if (entrySet.getValue().toString().endsWith(dsname)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Returns the value of the first "tapedcbname" property that ends with the dataset name, to be
	 * used as the DCB lookup name; otherwise returns dsname unchanged.
	 */
	private static String getTapeDSName(String dsname) {
		try {
			for (Map.Entry<Object, Object> entrySet :  System.getProperties().entrySet()) {
				if (entrySet.getKey().toString().contains("tapedcbname")) {
					if (entrySet.getValue().toString().endsWith(dsname)) {
						return entrySet.getValue().toString();
					}
				}
			}
			return dsname;
		} catch (Exception e) {
			return dsname;
		}
	}
	
	/**
	 * Steps run in this order: check the file, derive the dataset name, look up the DCB for record
	 * format and LRECL, check the connection, recover the SQL, delete on REPLACE, then insert each
	 * record.
	 */
	public static void processLoadData(Connection conn,
			String inputFile,
			List<String> cmds,
			List<LoadColumn> cols, List<String>sysinList,String tableName) 
			throws FileNotFoundException, SQLException {

		File f = new File(inputFile);
		
		if (!f.exists() || (f.isDirectory())) {		
			throw new FileNotFoundException(inputFile + "not found or is a directory");
		}
		
		// A null DCB leaves the format fixed with lrecl 0. The first read then fills a zero-length
		// buffer, returns 0 and ends the loop with no rows.
		boolean isFixedFormat = true;
		
		Path path = Paths.get(inputFile);
        Path fileName = path.getFileName();
        String dsname = fileName.toString();
        Path parentDir = path.getParent();
        // a generation file name (GnnnnVnn) is prefixed with its parent directory name
        if (dsname.matches("G([0-9]{4})V([0-9]{2})")) {
			// For example, ".../MY.GDG/G0001V00" becomes "MY.GDG.G0001V00".
			dsname = parentDir.getFileName() + "." + dsname;
		}
        String dcbDsname = dsname;
        boolean isTape = false;
		if (checkVolSer(dsname)) {
			isTape = true;
			dcbDsname = getTapeDSName(dsname);
		} 
        
		DCB dcb = DCBFactory.getInstance(dcbDsname, parentDir.toString(),false, isTape);
		int lrecl = 0;
		if (dcb != null) {
			// Any format other than FB is read as variable, with a 4-byte RDW before each record.
			if (!dcb.getRecordFormat().equals(DCB.RecordFormat.FB)) {
				isFixedFormat = false;
			}
			lrecl = dcb.getLrecl();
		} 

		if (conn == null) {
			throw new SQLException("Connection is null");
		}
		
		String cmdStr = cmds.get(0);
		// Removes the wrapper text added by parseOffsets, leaving only the INSERT statement.
		String sqlstmt = cmdStr.replaceAll("String sqlQuery = \"", "").replaceAll("\";", "");
		
		Pattern replacePattern = PATTERN_REPLACE;
		boolean isReplace = false;
		
		// Scans the raw cards, columns 73-80 included, so REPLACE anywhere turns on the delete.
		for (String s : sysinList) {
			Matcher matcher = replacePattern.matcher(s);
			if (matcher.find()) {
				isReplace = true;
				break;
			}
		}

		if (isReplace) {
			// delete all from table
			Utils.log(true, "HCI285I", new Object[] {"PROCESSING REPLACE"});
			// With autocommit off, the delete is committed only together with the inserts at the
			// end.
			String deleteSql = "DELETE FROM " + tableName;
			PreparedStatement delStmt = conn.prepareStatement(deleteSql);
			int rowsDeleted = delStmt.executeUpdate();
			Utils.log(true, "HCI285I", new Object[] {"REPLACED ROWS " + rowsDeleted});
		}
		
		PreparedStatement ps = conn.prepareStatement(sqlstmt);
		// The metadata of this query supplies each DECIMAL column's scale; colIdxMap caches
		// lower-cased name-to-index lookups.
		PreparedStatement mdps = conn.prepareStatement("SELECT * FROM " + tableName);
		ResultSetMetaData rsmd = mdps.getMetaData();
		Map<String, Integer> colIdxMap = new HashMap<>();
		
        String dbDriverName = conn.getMetaData().getDriverName();
		// On PostgreSQL, NUL bytes in CHAR and VARCHAR text are replaced by spaces, since its text
		// values cannot hold NUL characters.
		boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");
		
		int rowsInserted = 0;
		int recordsRead = 0;
		boolean abendOccurred = false;
		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
			int bytesRead = 0;
			boolean hasBytesToRead = true;
			byte[] rdwBytes = new byte[4];
			byte[] recBytes = null;
			while (hasBytesToRead && !abendOccurred) {
				// For variable records the RDW's first two bytes give a big-endian length that
				// includes the RDW itself, so 84 means 80 data bytes follow.
				if (isFixedFormat) {
					recBytes = new byte[lrecl];
				} else {
					bytesRead = inputStream.read(rdwBytes);
					if (bytesRead > 0) {
						short rdw = getShort(rdwBytes, 0);
						if ((rdw - 4) <= 0) System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
						recBytes = new byte[rdw - 4];
					} else {
						break;
					}
				}
				
				// A short read is reported only for fixed records; the record is still loaded.
				bytesRead = inputStream.read(recBytes);
				if (bytesRead > 0) {
					if (isFixedFormat && (bytesRead != lrecl)) System.err.println("bytes read does NOT match LRECL of " + lrecl);
				} else {
					break;
				}
				
				recordsRead++;
				
				inner:
				{
					int valueIdx = 0;
					for (LoadColumn lc : cols) {
						valueIdx++;
						boolean isNullValue = false;
						Byte nullIndByte = null;
						int nullIndPos = lc.getNullIndPos();
						if (nullIndPos != -1) {
							// The NULLIF position is 1-based within the record.
							nullIndByte = recBytes[nullIndPos-1];
						}
						if (nullIndByte != null && lc.getNullIndChar() == nullIndByte) {
							isNullValue = true;
						}
						// Turns 1-based inclusive positions into a half-open range: 5..14 gives
						// indices 4..13, 10 bytes. Past the record end, copyOfRange pads with
						// zeros.
						byte[] bytesValue = Arrays.copyOfRange(recBytes, lc.getStartPos()-1, lc.getEndPos());
						switch(lc.getType()) {
						case "CHAR":
							if (isNullValue) {
								ps.setNull(valueIdx, Types.CHAR);
							} else {
								if (isPostgres) {
									ps.setString(valueIdx, (new String(bytesValue)).replaceAll("\\x00", " "));
								} else {
									// Bytes are decoded with the platform default charset.
									String strValue = new String(bytesValue);
									ps.setString(valueIdx, strValue);
								}
							}
							break;
						case "VARCHAR":
							if (isNullValue) {
								ps.setNull(valueIdx, Types.VARCHAR);
							} else {
								// skip the 2-byte length prefix
								byte [] bytesToLoad = null;
								if (isPostgres) {
									bytesToLoad = Arrays.copyOfRange(bytesValue, 2, bytesValue.length);
									ps.setString(valueIdx, (new String(bytesToLoad)).replaceAll("\\x00", " "));
								} else {
									bytesToLoad = Arrays.copyOfRange(bytesValue, 2, bytesValue.length);
									ps.setString(valueIdx, new String(bytesToLoad));
								}
							}
							break;
						case "DATE":
							String dateString = new String(bytesValue);
							// A blank field is loaded as NULL, just as a matched indicator is.
							if (isNullValue || dateString.isBlank()) {
								ps.setNull(valueIdx, Types.DATE);
							} else {
								ps.setDate(valueIdx, parseDateString(dateString));
							}
							break;
						case "DECIMAL":
							if (isNullValue) {
								ps.setNull(valueIdx,Types.DECIMAL);
							} else {
								// Finds the column's metadata index once per name and caches it
								// for later records.
								String colName = lc.getName().toLowerCase();
								if (! colIdxMap.containsKey(colName)) {
									for(int i = 1; i<= rsmd.getColumnCount(); i++) {
										if (colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
											colIdxMap.put(colName, i);
											break;
										}
									}
								}
								try {
									// A name missing from the metadata gives a null index, and the
									// NullPointerException from unboxing it ends up as the
									// SQLException below.
									int scale = rsmd.getScale(colIdxMap.get(colName));
									// Packed bytes 0x12 0x34 0x5C with scale 2 unpack to "+12345",
									// and the point goes at length-2, giving "+123.45". Text
									// values have spaces turned into zeros, so " 12.50" becomes
									// "012.50".
									if (isPackedDecimal(bytesValue)) {
										String unpacked = unpackPackedDecimal(bytesValue);
										StringBuilder sb = new StringBuilder(unpacked);
										sb.insert(sb.length() - scale, ".");
										String decimalString = sb.toString();
										ps.setBigDecimal(valueIdx, new BigDecimal(decimalString));
									} else {
										String decimalString = new String(bytesValue).replaceAll(" ", "0");
										ps.setBigDecimal(valueIdx, new BigDecimal(decimalString));
									}
								} catch(Exception e) {
									throw new SQLException("Invalid decimal value for column " + lc.getName(), e);
								} 
							}
							break;
						case "SMALLINT":
							if (isNullValue) {
								ps.setNull(valueIdx,Types.SMALLINT);
							} else {
								short value = 0;
								// A 2-byte field is read as a big-endian binary value; any other
								// length is parsed as digit text, so "00042" gives 42.
								if (bytesValue.length != 2) {
									value = new BigDecimal(new String(bytesValue)).shortValue();
								} else {
									value = getShort(bytesValue,0);
								}
								ps.setShort(valueIdx, value);
							}
							break;					
						case "INTEGER":
							if (isNullValue) {
								ps.setNull(valueIdx,Types.INTEGER);
							} else {
								int value = 0;
								if (bytesValue.length != 4) {
									value = new BigDecimal(new String(bytesValue)).intValue();
								} else {
									value = getInt(bytesValue,0);
								}
								ps.setInt(valueIdx, value);
							}
							break;
						case "TIMESTAMP":
							String str = new String(bytesValue);
							Timestamp sqlTimestamp;
							if (isNullValue || str.isBlank()) {
								ps.setNull(valueIdx, Types.TIMESTAMP);
							} else {
								// Strings starting with these two days map to fixed timestamps at
								// the end and start of that day.
								if (str.startsWith("9999-12-31")) {
									sqlTimestamp = Timestamp.valueOf("9999-12-31 23:59:59.999999");	
								} else if (str.startsWith("0001-01-01")) {
									sqlTimestamp = Timestamp.valueOf("0001-01-01 00:00:00.000000");
								} else { 
									char[] tsChars = str.toCharArray();
									// yyyy-mm-dd-hh.mm.ss.nnnnnn becomes yyyy-mm-dd hh:mm:ss.nnnnnn
									tsChars[10] = ' ';
									tsChars[13] = ':';
									tsChars[16] = ':';
									str = String.valueOf(tsChars);
									sqlTimestamp = Timestamp.valueOf(str);
								}
								ps.setTimestamp(valueIdx,sqlTimestamp);
							}
							break;
						case "TIME":
							String timeStr = new String(bytesValue);
							Time sqlTime;
							if (isNullValue || timeStr.isBlank()) {
								ps.setNull(valueIdx, Types.TIME);
							} else {
								// "13.45.00" becomes "13:45:00" before Time.valueOf parses it.
								sqlTime = Time.valueOf(timeStr.replaceAll("\\.", ":"));
								ps.setTime(valueIdx,sqlTime);
							}
							break;
						default:
							// UNKNOWN types are bound as the raw bytes decoded to a string.
							ps.setString(valueIdx, new String(bytesValue));
						}
					} // column for loop				
					try {
						// Executes one insert per record, with no batching.
						int affectedRowCnt = ps.executeUpdate();
						rowsInserted+=affectedRowCnt;
					} catch(SQLException se) {
						se.printStackTrace();
						abendOccurred = true;
						// Rethrowing ends the loop and the method, so no commit and no count
						// logging happen.
						throw se;
					}
				} // inner
			} // record loop
		} catch (IOException ex) {
			// A read error is only printed; the rows inserted so far still go through the commit
			// step below.
			ex.printStackTrace();
		}

		if (! conn.getAutoCommit() && (! abendOccurred) ) {
			conn.commit();
		}
		Utils.log(true, "HCI285I", new Object[] {"RECORDS READ: " + recordsRead});
		System.out.println("RECORDS READ: " + recordsRead);
		
		Utils.log(true, "HCI285I", new Object[] {"ROWS LOADED : " + rowsInserted});
		System.out.println("ROWS LOADED : " + rowsInserted);
	}

	/**
	 * Tries MM/dd/yyyy first and falls back to Date.valueOf's yyyy-mm-dd form, which throws
	 * IllegalArgumentException for other text.
	 */
	private static Date parseDateString(String dateString) {
		Date sqlDate = null;
		try {
			LocalDate ld = LocalDate.parse(dateString, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
			sqlDate = Date.valueOf(ld);
		} catch(Exception e) {
			sqlDate = Date.valueOf(dateString);
		}
		return sqlDate;
	}
	
	/**
	 * Big-endian signed 16-bit value: 0x01 0x2C gives 300.
	 */
	private static short getShort(byte[] arr, int off) {
		short val = (short)(((arr[off] << 8 ) & 0xff00) | (arr[off+1] & 0xff));
		return val;
	}

	/**
	 * Big-endian signed 32-bit value; the first byte is left unmasked so its sign carries into the
	 * result. 0x00 0x00 0x01 0x00 gives 256.
	 */
	private static int getInt(byte[] arr, int off) {		
		return (arr[off] << 24) | ((arr[off+1] & 0xff) << 16) | ((arr[off+2] & 0xff) << 8) | (arr[off+3] & 0xff);	 
    }
	
	/**
	 * High byte first.
	 */
	private static byte[] shortToBytes(short s) {
	    return new byte[]{(byte)((s & 0xFF00)>>8),(byte)(s & 0xFF)};
	}
	
	/**
	 * Writes 8 bytes big-endian starting at startFrom.
	 */
	private static void longToByteArray(long value, byte[] array, int startFrom) {
	    for(int i = 7; i >= 0; i--) {
	        array[startFrom + 7 - i] = (byte) (value >> (i * 8));
	    }
	}
	

	public static byte[] longToByteArray(long value) {
	    byte[] array = new byte[8];
	    longToByteArray(value, array, 0);
	    return array;
	}
	
	/**
	 * Gives the same big-endian layout by filling from the last index backwards with the low byte.
	 */
	public static void longToBytes(long l, byte[] array, int offset) {
	    for (int i = 7; i >= 0; i--) {
	    	array[(offset + i)] = (byte)(l & 0xFF);
	        l >>= 8;
	    }
	}
	
	/**
	 * Reads 8 bytes from offset as a big-endian long.
	 */
	private static long bytesToLong(byte[] bytes, int offset) {
	    long result = 0;
	    for (int i = offset; i < offset + 8; i++) {
	        result <<= Byte.SIZE;
	        result |= (bytes[i] & 0xFF);
	    }
	    return result;
	}
	
	private static void shortToByteArray(short value, byte[] array, int startFrom) {
	    for(int i = 1; i >= 0; i--) {
	        array[startFrom + 1 - i] = (byte) (value >> (i * 8));
	    }
	}
	
	private static byte[] shortToByteArray(short value) {
	    byte[] array = new byte[2];
	    shortToByteArray(value, array, 0);
	    return array;
	}
	
	/**
	 * Only the low nibble of the last byte is checked (C, D or F); the digit nibbles are not
	 * checked.
	 */
	private static boolean isPackedDecimal(byte[] ba) {
		switch (ba[(ba.length - 1)] & 0x0F) {
		case 0x0C: 
			return true;
		case 0x0D: 
			return true;
		case 0x0F: 
			return true;
		}
		return false;
	}
	
	/**
	 * C gives "+", D gives "-", and any other sign nibble gives an empty string.
	 */
	private static String getSignString(byte[] ba) {
		switch (ba[(ba.length - 1)] & 0x0F) {
		case 0x0C: 
			return "+";
		case 0x0D: 
			return "-";
		}
		return "";
	}
	
	private static byte getSignByte(byte[] ba) {
		switch (ba[(ba.length - 1)] & 0x0F) {
		case 0x0C: 
			return (byte)"+".codePointAt(0);
		case 0x0D: 
			return (byte)"-".codePointAt(0);
		}
		return 0;
	}
	
	
	/**
	 * Every byte gives two digits except the last, which gives one digit and a sign: C or F prefix
	 * "+", D prefixes "-", and other nibbles add no sign. {0x12,0x34,0x5D} gives "-12345".
	 */
	public static String unpackPackedDecimal(byte[] packed) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < packed.length; i++) {
	        byte b = packed[i];
	        int high = (b >> 4) & 0x0F;
	        sb.append(high);
	        if (i == packed.length - 1) {
	            int low = b & 0x0F;
	            if (low == 0x0C || low == 0x0F) {
	                sb.insert(0, '+');
	            } else if (low == 0x0D) {
	                sb.insert(0, '-');
	            }
	        } else {
	            int low = b & 0x0F;
	            sb.append(low);
	        }
	    }
	    return sb.toString();
	}
	

}
