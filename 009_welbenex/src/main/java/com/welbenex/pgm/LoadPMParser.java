/*
 * Parses a load control statement from SYSIN card images and loads fixed- or variable-length
 * binary records from a data file into a database table through JDBC. load joins the cards and
 * matches one of three statement shapes: WHEN with NUMRECS, a parenthesised column list, or a bare
 * INTO TABLE. From that it builds LoadColumn entries giving each field's byte range, type and
 * null-indicator byte, then calls processLoadData (a prepared INSERT, run row by row or in
 * batches) or processLoadDataWithBulkLoader (a BulkLoader from the factory). Both take record
 * format and length from a DCB, skip records that fail the WHEN tests, and decode character text,
 * big-endian binary integers, packed or ASCII zoned decimals scaled by the table's column scale,
 * and date and time text. A REPLACE word in the cards deletes every table row first, and system
 * properties tune batching, commits and the tape dataset lookups.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ecs.util.HexUtils;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.pgm.bulkload.BulkLoader;
import com.welbenex.pgm.bulkload.BulkLoaderFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * All members are static, so the class keeps no state between calls; each load call works from its
 * own arguments and from JVM system properties.
 */
public class LoadPMParser {

    /**
     * Checks if batch insert mode is enabled.
     * @return true if batch inserts should be used
     */
    private static boolean isBatchInsertMode() {
        // Boolean.parseBoolean accepts only "true" in any letter case, so any other value turns
        // batching off; with the property absent, batching is on.
        String property = System.getProperty("load.useBatchInsert", "true");
        return Boolean.parseBoolean(property);
    }

    /**
     * Gets the batch size for batch inserts.
     * @return the batch size (default: 1000)
     */
    private static int getBatchSize() {
        // A zero, negative or non-numeric value falls back to 1000, which keeps batchCount %
        // batchSize in processLoadData from dividing by zero.
        String property = System.getProperty("load.batchSize", "1000");
        try {
            int size = Integer.parseInt(property);
            return size > 0 ? size : 1000;
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * Gets the commit interval - commit after this many rows.
     * @return the commit interval in rows (default: 10000)
     */
    private static int getCommitInterval() {
        // Uses the same fallback rule as the batch size, so the commit modulo in processLoadData
        // always has a positive divisor.
        String property = System.getProperty("load.commitInterval", "10000");
        try {
            int interval = Integer.parseInt(property);
            return interval > 0 ? interval : 10000;
        } catch (NumberFormatException e) {
            return 10000;
        }
    }

    /**
     * Checks if PostgreSQL COPY protocol should be used for bulk loading.
     * @return true if COPY protocol should be attempted
     */
    private static boolean isPostgresCopyEnabled() {
        // Reads the property with a default of true; any value other than a case-insensitive
        // "true" gives false.
        String property = System.getProperty("load.usePostgresCopy", "true");
        return Boolean.parseBoolean(property);
    }

    /**
     * Counts successful operations from a batch execution result.
     * Handles Statement.SUCCESS_NO_INFO (-2) as success.
     * @param results the batch execution results
     * @return the count of successful operations
     */
    private static int sumBatchResults(int[] results) {
        // A driver returns one entry per batched statement; non-negative entries are row counts,
        // and EXECUTE_FAILED adds nothing, so {1, 1, -2, -3} sums to 3.
        int sum = 0;
        for (int result : results) {
            if (result >= 0) {
                sum += result;
            } else if (result == Statement.SUCCESS_NO_INFO) {
                // Treat SUCCESS_NO_INFO as 1 successful row
                sum += 1;
            }
        }
        return sum;
    }

    /**
     * Counts the number of successful operations (excluding failures) from batch results.
     * @param results the batch execution results
     * @return the count of successful operations
     */
    private static int countSuccessful(int[] results) {
        // Counts entries rather than rows, so {2, -2, -3} gives 2 here while sumBatchResults gives
        // 3.
        int count = 0;
        for (int result : results) {
            if (result >= 0 || result == Statement.SUCCESS_NO_INFO) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Eighty blanks are appended to each card before it is cut to 72 columns, so a card shorter
     * than 72 characters never makes substring run past its end.
     */
    private static final String PAD_STR = " ".repeat(80);
    /**
     * Group 2 holds "TABLE name" up to the WHEN keyword, group 3 the WHEN clause up to NUMRECS,
     * group 4 the NUMRECS count with its trailing blank, and group 5 the column list from its
     * opening parenthesis; load uses groups 2 and 5, and whenTests uses group 3.
     */
    private static final Pattern YES_WHEN = Pattern.compile("(^.*)(TABLE .*)(WHEN.*)(NUMRECS\\s+[0-9]+ )(\\(.*)");
    /**
     * Needs a table name made of letters, digits, underscores and dots, then whitespace, then "(",
     * so a statement with WHEN between the name and the list does not match here.
     */
    private static final Pattern NO_WHEN = Pattern.compile("(^.*)(TABLE\\s+[A-Za-z0-9_.]+\\s+)(\\(.*)");
    /**
     * The word boundaries keep a word such as REPLACEMENT from matching, but any standalone
     * REPLACE anywhere in the text turns replace mode on.
     */
    private static final Pattern PATTERN_REPLACE = Pattern.compile("\\bREPLACE\\b");
    /**
     * posPatt reads POSITION(start:end) and posPatt2 reads POSITION(start); parsePosition tries
     * the two-number form first.
     */
    static Pattern posPatt = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*:\\s*([0-9]+)\\s*\\)");  
    static Pattern posPatt2 = Pattern.compile("POSITION\\s*\\(\\s*([0-9]+)\\s*\\)"); 
    /**
     * Captures a type's size and optional scale; "DECIMAL PACKED(7,2)" gives 7 and 2, and
     * parsePosition uses only the size.
     */
    static Pattern typePatt = Pattern.compile("[A-Z ]+\\s*\\(\\s*([0-9]+)(?:\\s*,\\s*([0-9]+))?\\s*\\)");
    /**
     * tokPattern and colPattern are the same expression: group 1 is the column name, group 2 the
     * POSITION clause, and group 3 the rest, meaning the type and any NULLIF.
     */
    static Pattern tokPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");
    static Pattern colPattern = Pattern.compile("(^.*?)(POSITION\\s*\\(\\s*.*?\\s*\\))\\s+(.+)");
    /**
     * Matches a statement with no column list, such as "LOAD DATA REPLACE INTO TABLE S.T"; the
     * name must be followed by whitespace or the end of the text.
     */
    private static final Pattern NO_COLUMNS = Pattern.compile("LOAD\\s+DATA.*INTO\\s+TABLE\\s+([A-Za-z0-9_.]+)(?:\\s|$)");
    /**
     * Groups are start, optional end, an optional X marking hex, and the constant text;
     * "(1:3)='AB'" gives 1, 3, an empty marker and AB.
     */
    private static final Pattern WHEN_TEST = Pattern.compile("\\(\\s*([0-9]+)\\s*(?::\\s*([0-9]+)\\s*)?\\)\\s*=\\s*(X?)'([^']*)'");
    
    /**
     * load method.
     *
     * @param conn a {@link java.sql.Connection} object
     * @param sysinList a {@link java.util.List} object
     * @param dataFile a {@link java.lang.String} object
     * @return a int
     */
    public static int load(Connection conn, List<String> sysinList, String dataFile) {
    	// exitRC stays 0 unless a step below catches a failure, which sets it to 16; exceptions
    	// other than the ones caught here propagate to the caller.
    	int exitRC = 0;
        // Joins the card images into one line, so a clause may run across several cards.
        String content = statementText(sysinList);
        
        /* Check if this is a DUMMY SYSREC (no data load) */
        boolean isDummy = isDummyFile(dataFile);
        // This flag and isDummy are read only in the bare-table branch; the two column-list
        // branches leave the REPLACE check to the process methods.
        boolean isReplace = PATTERN_REPLACE.matcher(content).find();
        
		Pattern pattern = YES_WHEN;
		Matcher matcher = pattern.matcher(content);	
		// WHEN-and-NUMRECS shape; for "TABLE S.T WHEN (1:1)='A' NUMRECS 10 (A POSITION(1:4)
		// CHAR(4))", group 2 trims and strips to S.T.
		if (matcher.find()) {
			String tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
			// Drops one leading "(" and one trailing ")", leaving the comma-separated field list
			// that getColumnList and parseOffsets split.
			String offset = matcher.group(5).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");
			List<LoadColumn> cols = getColumnList(offset);
			// When no field entry matches colPattern, nothing is loaded and exitRC stays 0.
			if(cols.size()>0) {
				List<String> cmds = parseOffsets(offset, tableName,  cols);
				try {
					// The bulk loader path takes only the column list; cmds goes to
					// processLoadData, which reads its first element.
					if (BulkLoaderFactory.isBulkLoaderEnabled()) {
						processLoadDataWithBulkLoader(conn, dataFile, cols, sysinList, tableName);
					} else {
						processLoadData(conn, dataFile, cmds, cols, sysinList, tableName);
					}
				} catch (java.io.FileNotFoundException e) {
					EBP.logError("load processLoadData failed",e);
					exitRC = 16;
				} catch (SQLException e) {
					EBP.logError("load processLoadData failed",e);
					exitRC = 16;
				}
			}
		} else {
			pattern = NO_WHEN;
			// Column-list statement without WHEN: group 2 gives the table and group 3 the field
			// list.
			matcher = pattern.matcher(content);	
			if (matcher.find()) {
				String tableName = matcher.group(2).trim().replaceAll("TABLE\\s+", "");
				String offset = matcher.group(3).trim().replaceAll("^\\(", "").replaceAll("\\)$", "");
				List<LoadColumn> cols = getColumnList(offset);
				if(cols.size()>0) {
					List<String> cmds = parseOffsets(offset, tableName,  cols);
					try {						
						if (BulkLoaderFactory.isBulkLoaderEnabled()) {
							processLoadDataWithBulkLoader(conn, dataFile, cols, sysinList, tableName);
						} else {
							processLoadData(conn, dataFile, cmds, cols, sysinList, tableName);
						}
					} catch (java.io.FileNotFoundException e) {
						EBP.logError(e.getMessage(), e);
						exitRC = 16;
					} catch (SQLException e) {
						EBP.logError(e.getMessage(), e);
						exitRC = 16;
					}
				}
			} else {
				/* Try schema-only pattern (no column list) */
				Matcher noColMatcher = NO_COLUMNS.matcher(content);
				// Bare INTO TABLE with no field list; fields are laid out from the table's own
				// column metadata.
				if (noColMatcher.find()) {
					String tableName = noColMatcher.group(1).trim();
					System.out.println("Using schema-inferred columns for table: " + tableName);
					
					/* Handle DUMMY SYSREC with REPLACE */
					if (isDummy) {
						// A dummy data file with REPLACE empties the table; without REPLACE
						// nothing is done and exitRC stays 0.
						if (isReplace) {
							exitRC = processReplaceOnly(conn, tableName, sysinList);
						} else {
							Utils.log(true, "HCI285I", new Object[]{"DUMMY SYSREC with no REPLACE - nothing to do"});
						}
					} else {
						/* Get columns from database schema */
						try {
							// The schema lookup throws SQLException for an unknown table, which
							// the catch below turns into 16.
							List<LoadColumn> cols = getColumnListFromSchema(conn, tableName);
							if (cols.size() > 0) {
								/* Build cmds for positional load */
								StringBuilder sb = new StringBuilder();
								// Built in the same wrapped form as parseOffsets produces, because
								// processLoadData strips the "String sqlQuery = \"" prefix and the
								// closing quote and semicolon from cmds.get(0) to recover the SQL.
								sb.append("insert into ").append(tableName).append(" (");
								for (LoadColumn lc : cols) {
									sb.append(lc.getName()).append(",");
								}
								sb.deleteCharAt(sb.lastIndexOf(","));
								sb.append(") values (");
								// nCopies gives "?," once per column and the trailing comma is
								// removed, so three columns give "?,?,?".
								sb.append(String.join("", Collections.nCopies(cols.size(), "?,")).replaceAll(",$", ""));
								sb.append(")");
								List<String> cmds = new ArrayList<String>();
								cmds.add("String sqlQuery = \""+sb.toString()+"\";");
								
								try {
									processLoadData(conn, dataFile, cmds, cols, sysinList, tableName);
								} catch (java.io.FileNotFoundException e) {
									EBP.logError("load processLoadData failed", e);
									exitRC = 16;
								} catch (SQLException e) {
									EBP.logError("load processLoadData failed", e);
									exitRC = 16;
								}
							} else {
								System.err.println("No columns found in table schema: " + tableName);
								exitRC = 16;
							}
						} catch (SQLException e) {
							EBP.logError("Error reading table schema: " + e.getMessage(), e);
							exitRC = 16;
						}
					}
				} else {
					// By this point pattern and matcher hold NO_WHEN and its matcher, so the
					// printout shows the last pattern tried.
					System.err.println("Error parsing load card");
					System.err.println("pattern"+pattern.toString());	
					System.err.println("matcher"+matcher.toString());	
					exitRC = 16;
				}
			}
		} 
		return exitRC;
	}
    
    /** Check if this is a DUMMY file (== NUL or /dev/null) */
    private static boolean isDummyFile(String dataFile) {
        // A null file name counts as dummy; otherwise the name is compared case-blind, so
        // "/dev/null", "nul" and "dir/nul" all count as dummy.
        if (dataFile == null) {
            return true;
        }
        String normalized = dataFile.trim().toUpperCase();
        return normalized.equals("NUL") || normalized.equals("/DEV/NULL") || normalized.endsWith("/NUL");
    }
	/**
	 * Method parseOffsets.
	 * @param offset String
	 * @param tableName String
	 * @param cols List<LoadColumn>
	 * @return List<String>
	 */
    public static List<String> parseOffsets(String offset, String tableName, List<LoadColumn> cols) {
      // Element 0 is the INSERT text wrapped as a Java assignment; the later elements are
      // setter-call texts, one per parsed field, and processLoadData reads only element 0.
      List<String> cmdList = new ArrayList<String>();
      StringBuilder sb = new StringBuilder();
      sb.append("insert into ");
      sb.append(tableName);
      sb.append(" (");
      for (LoadColumn lc : cols) {
          sb.append(lc.getName());
          sb.append(",");
      }
      sb.deleteCharAt(sb.lastIndexOf(","));
      sb.append(")");
      sb.append(" values (");
      // Replaces with the control character \034 only those commas whose two neighbours are both
      // non-digits. In "A POSITION(1:4) CHAR(4),B POSITION(5:8) DECIMAL(7,2)" the comma after ")"
      // splits the list, while the comma in "7,2" stays inside the second token.
      String offsetMod = offset.replaceAll("([^\\d]),([^\\d])","$1\034$2");
      String[] toks=offsetMod.split("\034");
      // The number of placeholders comes from the split tokens, not from cols.
      sb.append(String.join("", Collections.nCopies(toks.length, "?,")).replaceAll(",$", ""));
      sb.append(")");
      cmdList.add("String sqlQuery = \"" + sb.toString() + "\";");
      int i = 0;
      Matcher matcher = null;
      // i is the 1-based parameter index and advances for every token, including one that fails to
      // parse.
      for (String t : toks) {
          i++;
          matcher = tokPattern.matcher(t);
          if (matcher.find()) {
	          String colName   = matcher.group(1).trim().replaceAll("\"", "");
	          String position  = matcher.group(2).trim().replaceAll("\\(\\s+","(");
	          String type      = matcher.group(3); 
	          // Checks use contains, so order decides: VARCHAR also contains CHAR and gets
	          // setString, and TIMESTAMP must be tested before TIME.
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
        	  System.err.println("Error parsing offsets"+t);
          }
      }
      return cmdList;
  }
  /**
   * Method getColumnList.
   * @param offset String
   * @return List<LoadColumn>
   */
  public static List<LoadColumn> getColumnList(String offset) {
	  // Each entry that matches colPattern yields one LoadColumn, in card order, and that order
	  // fixes the parameter order in the INSERT and the value order in both loaders.
	  List<LoadColumn> colList = new ArrayList<LoadColumn>();
      // Uses the same digit-aware comma split as parseOffsets, so the two methods see the same
      // tokens.
      String offsetMod = offset.replaceAll("([^\\d]),([^\\d])","$1\034$2");
      String[] toks=offsetMod.split("\034");
      int i = 0;
      Matcher matcher = null;
      for (String t : toks) {
          i++;
          matcher = colPattern.matcher(t);
          if (matcher.find()) {
	          String colName   = matcher.group(1).trim().replaceAll("\"", "");
	          String position  = matcher.group(2).trim().replaceAll("\\(\\s+","(");
	          String type      = matcher.group(3); 
	          String colType = null;
	          // VARCHAR is tested before CHAR because "VARCHAR" contains "CHAR", and the loaders
	          // strip a two-byte prefix only for VARCHAR.
	          if (type.contains("VARCHAR") ) {
	              colType = "VARCHAR";
	          } else if (type.contains("CHAR")) {
	              colType = "CHAR";
	          } else if (type.contains("DECIMAL")) {
	        	  // The DECIMAL subtype chooses a decoder: DECIMALP tries packed, DECIMALZ tries
	        	  // zoned, DECIMALE always reads display text, and plain DECIMAL tries zoned, then
	        	  // packed, then display.
	        	  if(type.contains("PACKED")) {
	        		  colType = "DECIMALP";
	        	  }else if(type.contains("ZONED")) {
	        		  colType = "DECIMALZ";
	        	  }else if(type.contains("EXTERNAL")) {
	        		  colType = "DECIMALE";
	        	  }else {
		              colType = "DECIMAL";
	        	  }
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
          // The type text is passed so that the one-number POSITION(start) form can take its width
          // from the type; len is read back but not stored in the LoadColumn.
          int[] retVals = parsePosition(position,type);
          int startPos = retVals[0];
          int endPos = retVals[1];
          int len = retVals[2];
          int nullIndPos = parseNullInd(type);
          // -2 marks a field with no NULLIF; "CHAR(1) NULLIF(10)='?'" gives indicator position 10
          // and the byte of '?'.
          Byte nullIndChar = nullIndPos == -2 ? null : parseNullIndChar(type);
          LoadColumn lc = new LoadColumn(colName, startPos, endPos, colType, nullIndPos,  nullIndChar);
          colList.add(lc);
          } else {
        	  System.err.println("Error parsing "+t);
          }
      }
      return colList;
  }
  
  /**
   * Get column information from database table schema.
   * Used when LOAD DATA statement doesn't include column list.
   *
   * @param conn a {@link java.sql.Connection} object
   * @param tableName a {@link java.lang.String} object
   * @return a {@link java.util.List} object
   * @throws java.sql.SQLException if any.
   */
  public static List<LoadColumn> getColumnListFromSchema(Connection conn, String tableName) throws SQLException {
    // Fields are laid end to end from position 1 in table column order, which fits only records
    // built in that same layout.
    List<LoadColumn> colList = new ArrayList<LoadColumn>();
    // WHERE 1=0 returns no rows, so prepareStatement alone supplies the metadata; the table name
    // is placed into the SQL text unchanged.
    String query = "SELECT * FROM " + tableName + " WHERE 1=0";
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      ResultSetMetaData rsmd = ps.getMetaData();
      int currentPos = 1;  // Positions are 1-based
      
      for (int i = 1; i <= rsmd.getColumnCount(); i++) {
        String colName = rsmd.getColumnName(i);
        int colType = rsmd.getColumnType(i);
        int precision = rsmd.getPrecision(i);
        int scale = rsmd.getScale(i);
        
        /* Convert JDBC type to our internal type */
        String colTypeStr;
        // For example CHAR(3), INTEGER and DECIMAL(7,2) get positions 1-3, 4-7 and 8-11, since (7
        // + 2) / 2 = 4.
        int length;
        switch (colType) {
          case java.sql.Types.CHAR:
          case java.sql.Types.NCHAR:
            colTypeStr = "CHAR";
            length = precision;
            break;
          case java.sql.Types.VARCHAR:
          case java.sql.Types.NVARCHAR:
            colTypeStr = "VARCHAR";
            // VARCHAR(20) takes 22 bytes, and the loaders later skip the first two bytes of the
            // field.
            length = precision + 2;  /* VARCHAR has 2-byte length prefix */
            break;
          case java.sql.Types.INTEGER:
            colTypeStr = "INTEGER";
            length = 4;
            break;
          case java.sql.Types.SMALLINT:
            colTypeStr = "SMALLINT";
            length = 2;
            break;
          case java.sql.Types.BIGINT:
            colTypeStr = "BIGINT";
            length = 8;
            break;
          case java.sql.Types.DECIMAL:
          case java.sql.Types.NUMERIC:
            colTypeStr = "DECIMAL";
            // Integer division gives 4 bytes for both precision 6 and precision 7.
            length = (precision + 2) / 2;  /* Approximate packed decimal length */
            break;
          case java.sql.Types.DATE:
            colTypeStr = "DATE";
            length = 10;
            break;
          case java.sql.Types.TIMESTAMP:
            colTypeStr = "TIMESTAMP";
            length = 26;
            break;
          case java.sql.Types.TIME:
            colTypeStr = "TIME";
            length = 8;
            break;
          default:
            colTypeStr = "CHAR";
            // Any other JDBC type is read as CHAR, using the precision as width, or 1 byte when
            // the driver reports 0.
            length = precision > 0 ? precision : 1;
            break;
        }
        
        int startPos = currentPos;
        int endPos = currentPos + length - 1;
        // Schema-derived columns have no null indicator, marked with -2 as the loaders expect.
        LoadColumn lc = new LoadColumn(colName, startPos, endPos, colTypeStr, -2, null);
        colList.add(lc);
        // The next field starts right after this one, so widths add up without gaps.
        currentPos = endPos + 1;
      }
    }
    return colList;
  }

  /**
   * Method parsePosition.
   * @param position String
   * @return int[]
   */
  public static int[] parsePosition(String position) {
	  // With no type text, a one-number POSITION(start) cannot get a width and falls to the error
	  // message, so every field stays -1.
	  return parsePosition(position,null);
  }
  
  /**
   * Method parsePosition.
   * @param position String
   * @param type String
   * @return int[]
   */
  public static int[] parsePosition(String position,String type) {
	  // Returns {start, end, length}, with 1-based inclusive positions; each stays -1 when the
	  // clause matches neither POSITION form.
	  int startPos = -1;
	  int endPos = -1;
	  int len = -1;
	  int nullIndPos = -2;
	  Matcher matcher = null;
	  // POSITION(5:12) gives {5, 12, 8}.
	  matcher = posPatt.matcher(position); 
	  if (matcher.find()) {
		  String startStr = matcher.group(1).trim();
		  String endStr = matcher.group(2).trim();
		  if(type !=null && type.contains("NULLIF") ) {
			  nullIndPos = parseNullInd(type);
		  }
		  startPos = Integer.parseInt(startStr);
		  endPos = Integer.parseInt(endStr);
		  len = endPos-startPos+1;
	  } else {
		  // With POSITION(5) and type "CHAR(8)", the width 8 gives {5, 12, 8}.
		  matcher = posPatt2.matcher(position);
		  if (matcher.find() && type != null) {
			  String typeSize = null;
			  String startStr = matcher.group(1).trim();
			  // The NULLIF part is removed first, because typePatt would otherwise match
			  // "NULLIF(9" and take 9 as the width of an INTEGER.
			  Matcher m2 = typePatt.matcher(type.replaceAll("\\s*NULLIF.*", ""));
			  if (m2.find()) {
				  typeSize = m2.group(1).trim();
			  }
			  startPos = Integer.parseInt(startStr);
			  // SMALLINT, INTEGER, DATE and TIMESTAMP without a size use widths of 2, 4, 10 and 26
			  // bytes; typeSize must be set by this point or parseInt throws.
			  if(typeSize==null) {
				  String baseType = type.trim().toUpperCase();
				  if(baseType.startsWith("SMALLINT")) {
					  typeSize = "2";
				  }else if(baseType.startsWith("INTEGER")) {
					  typeSize = "4";
				  }else if(baseType.startsWith("DATE")) {
					  typeSize = "10";
				  }else if(baseType.startsWith("TIMESTAMP")) {
					  typeSize = "26";
				  }
			  }
			  // A type without a size that is not one of the four listed, such as a bare CHAR,
			  // leaves typeSize null here.
			  int typeSizeLen = Integer.parseInt(typeSize);
			  endPos = startPos+typeSizeLen-1;
			  len = endPos-startPos+1;
		  } else {
		  System.err.println("Error parsing "+position);	
		  }
	  }
	  return new int[] { startPos, endPos, len } ;
  }
  /**
   * Method parseNullInd.
   * @param type String
   * @return int
   */
  public static int parseNullInd(String type) {
	  int nullIndPos = -2;
	  // "NULLIF(12)='?'" and "NULLIF(12:12)='?'" both give 12, the 1-based position of the
	  // indicator byte; no NULLIF gives -2.
	  Pattern posPattern = Pattern.compile("NULLIF\\(\\s*([0-9]+)\\s*(?:\\:[0-9]+)*\\s*\\)\\s*=\\s*(.*)");
	  Matcher matcher = null;
	  matcher = posPattern.matcher(type); 
	  if (matcher.find()) {
		  String nullIndPosStr = matcher.group(1).trim();
		  nullIndPos = Integer.parseInt(nullIndPosStr);
	  }
	  return nullIndPos;
  }
  /**
   * Method parseNullIndChar.
   * @param type String
   * @return byte
   */
  public static byte parseNullIndChar(String type) {
	  String nullIndChar = null;
	  Byte nullIndByte = null;
	  // Group 1 is everything after "=", so only the first character or the first hex byte of the
	  // constant is used.
	  Pattern posPattern = Pattern.compile("NULLIF\\(\\s*(?:[0-9]+)\\s*(?:\\:[0-9]+)*\\s*\\)\\s*=\\s*(.*)");
	  Matcher matcher = null;
	  matcher = posPattern.matcher(type); 
	  if (matcher.find()) {
		  nullIndChar = matcher.group(1).trim();
		  if(nullIndChar.toUpperCase().startsWith("X'") ) {
			  // Takes the two hex digits after X', so X'FF3F' keeps only the byte FF.
			  String hexDigit = nullIndChar.substring(2,4);
			  byte[] hexbytes = HexUtils.parseHexBinary(hexDigit);
			  nullIndChar=new String(hexbytes);
			  nullIndByte = hexbytes[0];
		  } else {
			  // Takes the character right after the opening quote and encodes it with the platform
			  // charset; "'?'" gives the byte of '?'.
			  String charVal = nullIndChar.substring(1,2);
			  nullIndChar=charVal;
			  nullIndByte = charVal.getBytes()[0] ;
		  }
	  }
	  return nullIndByte;  
  }
  
   /**
    * Scans every system property whose key contains "tapevolser". It returns true if the value has
    * the shape G, four digits, V, two digits and the dataset name ends with it, or if the value
    * ends with the dataset name. Any exception gives false.
    */
   private static boolean checkVolSer(String dsname) {
      try {
         Set<Entry<Object, Object>> entrySet = System.getProperties().entrySet();
         for (Entry<Object, Object> entryObj : entrySet) {
            if (entryObj.getKey().toString().contains("tapevolser")) {
                if (entryObj.getValue().toString().matches("G([0-9]{4})V([0-9]{2})")) {
                  if (dsname.endsWith(entryObj.getValue().toString())) {
                    return true;
                  } 
                }
                if (entryObj.getValue().toString().endsWith(dsname)) {
                  return true;
                }
            }
         }
      } catch (Exception e) {
           return false;
      }
      return false;
   }
   
   /**
    * Returns a "tapedcbname" property value that ends with dsname, or dsname itself; the
    * Properties entry set has no fixed order, so if several values match, which one is returned is
    * not defined.
    */
   private static String getTapeDSName(String dsname) {
      try {
         Set<Entry<Object, Object>> entrySet = System.getProperties().entrySet();
         for (Entry<Object, Object> entryObj : entrySet) {
            if (entryObj.getKey().toString().contains("tapedcbname")) {
               if (entryObj.getValue().toString().endsWith(dsname)) {
                  return entryObj.getValue().toString();
               }
            }
         }
      } catch (Exception e) {
           return dsname;
      }
      return dsname;
   }
   
   /**
    * Uses the same match as getTapeDSName but answers only whether one exists.
    */
   private static boolean checkTapeDSName(String dsname) {
      try {
         Set<Entry<Object, Object>> entrySet = System.getProperties().entrySet();
         for (Entry<Object, Object> entryObj : entrySet) {
            if (entryObj.getKey().toString().contains("tapedcbname")) {
               if (entryObj.getValue().toString().endsWith(dsname)) {
                  return true;
               }
            }
         }
      } catch (Exception e) {
           return false;
      }
      return false;
   }

  /**
   * Process REPLACE only (for DUMMY SYSREC).
   */
  private static int processReplaceOnly(Connection conn, String tableName, List<String> sysinList) {
	  // Used only for a dummy data file. It deletes every row, commits when auto-commit is off,
	  // and prints zero read and loaded counts so the output has the same form as a real load.
	  int exitRC = 0;
	  try {
		  Utils.log(true, "HCI285I", new Object[]{"DUMMY SYSREC detected - REPLACE only (no data load)"});
		  Utils.log(true, "HCI285I", new Object[]{"PROCESSING REPLACE FOR TABLE: "+tableName});
		  
		  /* Delete all records from table */
		  String deleteSql = "DELETE FROM " + tableName;
		  PreparedStatement delStmt = conn.prepareStatement(deleteSql);
		  int rowsDeleted = delStmt.executeUpdate();
		  Utils.log(true, "HCI285I", new Object[]{"ROWS DELETED: " + rowsDeleted});
		  System.out.println("ROWS DELETED: " + rowsDeleted);
		  
		  if (!conn.getAutoCommit()) {
			  conn.commit();
		  }
		  
		  Utils.log(true, "HCI285I", new Object[]{"RECORDS READ: 0"});
		  System.out.println("RECORDS READ: 0");
		  Utils.log(true, "HCI285I", new Object[]{"ROWS LOADED : 0"});
		  System.out.println("ROWS LOADED : 0");
		  
	  } catch(SQLException e) {
		  EBP.logError("Error during REPLACE: " + e.getMessage(), e);
		  exitRC = 16;
	  }
	  return exitRC;
  }

  /**
   * Keeps columns 1-72 of each card, drops cards that are blank there, and joins the rest with
   * single spaces; "LOAD DATA" and "REPLACE INTO TABLE T" become "LOAD DATA REPLACE INTO TABLE T".
   */
  private static String statementText(List<String> sysinList) {
	  return sysinList.stream().map( line -> (line+PAD_STR).substring(0,72).trim()).filter( line -> !line.isEmpty()).collect(Collectors.joining(" "));
  }

  /**
   * The (start:end) = 'constant' or X'hex' tests of the WHEN clause of a control card that has WHEN
   * and NUMRECS, as load matches it, each as the 0-based offset and the bytes to find there; none
   * without one. A character constant shorter than its field is padded with blanks. NUMRECS only
   * estimates the record count and selects nothing.
   */
  private static List<Map.Entry<Integer, byte[]>> whenTests(List<String> sysinList) {
	  List<Map.Entry<Integer, byte[]>> tests = new ArrayList<Map.Entry<Integer, byte[]>>();
	  Matcher when = YES_WHEN.matcher(statementText(sysinList));
	  if (when.find()) {
		  Matcher matcher = WHEN_TEST.matcher(when.group(3));
		  while (matcher.find()) {
			  int start = Integer.parseInt(matcher.group(1));
			  // "(1:3)" gives length 3, which pads 'AB' to "AB "; a single "(5)" gives 0, so the
			  // constant is used as written; a hex constant ignores the length.
			  int length = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2)) - start + 1;
			  String text = matcher.group(4);
			  // The stored key is start minus 1, so it can index the record array directly.
			  tests.add(Map.entry(start - 1, matcher.group(3).isEmpty()
					  ? (text + " ".repeat(Math.max(0, length - text.length()))).getBytes() : HexUtils.parseHexBinary(text)));
		  }
	  }
	  return tests;
  }

  /** Answers whether a record holds the bytes of each WHEN test at its offset. */
  private static boolean meetsWhen(List<Map.Entry<Integer, byte[]>> tests, byte[] recBytes) {
	  // Every test must hold, whatever connectors join them in the text; an empty list returns
	  // true, so a statement without WHEN loads every record.
	  for (Map.Entry<Integer, byte[]> test : tests) {
		  int from = test.getKey();
		  byte[] constant = test.getValue();
		  // A record too short to hold the constant at its offset fails the test instead of
		  // raising an index error.
		  if (from + constant.length > recBytes.length
				  || !Arrays.equals(recBytes, from, from + constant.length, constant, 0, constant.length)) {
			  return false;
		  }
	  }
	  return true;
  }

  /**
   * Method processLoadData.
   * @param conn Connection
   * @param inputFile String
   * @param cmds List<String>
   * @param cols List<LoadColumn>
   * @param sysinList List<String>
   * @param tableName String
   * @throws FileNotFoundException
   * @throws SQLException
   */
  public static void processLoadData(Connection conn, String inputFile, 
		  List<String> cmds, List<LoadColumn> cols, List<String> sysinList, String tableName) 
	  throws java.io.FileNotFoundException, SQLException {
	  // Reads records from the file, binds each field to the INSERT parsed from cmds.get(0), and
	  // inserts one at a time or in batches; REPLACE deletes the table's rows first, inside the
	  // same transaction when auto-commit is off.
	  byte[] recBytes = null;
	  File f = new File(inputFile);
	  if(f.exists() && !f.isDirectory()) {
		  boolean isFixedFormat = true;
		  int lrecl  = 0;
		  // With no DCB the reader assumes fixed format and LRECL 0, so the first read into an
		  // empty array returns 0 and the loop ends without reading any record.
		  DCB dcb = extractDCB(inputFile);
		  if(dcb != null) {
			  // Any record format other than FB is read as variable records, each with a four-byte
			  // RDW.
			  if(!dcb.getRecordFormat().equals(DCB.RecordFormat.FB)) {
				  isFixedFormat = false;
			  }
			  lrecl = dcb.getLrecl();
		  }
		  if( conn == null ) {
			  throw new SQLException("Connection is null");
		  }
			  String cmdStr = cmds.get(0);
			  // Strips the wrapper that parseOffsets and load put around the SQL, so cmds must not
			  // be empty.
			  String sqlstmt = cmdStr.replaceAll("String sqlQuery = \"","").replaceAll("\";","");
			  Pattern replacePattern = PATTERN_REPLACE;
			  boolean isReplace = false;
			  Matcher matcher = null;
			  // Unlike statementText, this scan reads whole cards, including columns 73 to 80.
			  for (String s : sysinList) {
				  matcher = replacePattern.matcher(s);
				  if(matcher.find()) {
					  isReplace = true;
					  break;
				  }
			  }
			  if (isReplace) {
				  Utils.log(true, "HCI285I", new Object[]{"PROCESSING REPLACE"});
				  /* Delete all records from table */
				  String deleteSql = "DELETE FROM " + tableName;
				  PreparedStatement delStmt = conn.prepareStatement(deleteSql);
				  int rowsDeleted = delStmt.executeUpdate();
				  Utils.log(true, "HCI285I", new Object[]{"REPLACED ROWS "+rowsDeleted});
			  }
			  
			  PreparedStatement ps = conn.prepareStatement(sqlstmt);
			  // The prepared SELECT is never executed; its metadata supplies each decimal column's
			  // scale.
			  PreparedStatement mdps = conn.prepareStatement("SELECT * FROM " + tableName);
		      ResultSetMetaData rsmd = mdps.getMetaData();
		      Map<String,Integer> colIdxMap = new HashMap<String,Integer>();
		      String dbDriverName = conn.getMetaData().getDriverName();
		      // For a driver whose name contains "postgres", NUL bytes in text become blanks,
		      // because PostgreSQL text values cannot hold a 0x00 byte.
		      boolean isPostgres = dbDriverName==null?false:dbDriverName.toLowerCase().contains("postgres");
		      int rowsInserted = 0;
		      int recordsRead = 0;
		      boolean abendOccurred = false;
		      
		      /* Batch insert tracking */
		      boolean useBatchInsert = isBatchInsertMode();
		      int batchSize = getBatchSize();
		      int commitInterval = getCommitInterval();
		      int batchCount = 0;
		      
		      if (useBatchInsert) {
		    	  Utils.log(true, "HCI285I", new Object[]{"BATCH INSERT ENABLED - batchSize=" + batchSize + ", commitInterval=" + commitInterval});
		      }
		      
		      // The WHEN tests are parsed once and then checked against every record.
		      List<Map.Entry<Integer, byte[]>> when = whenTests(sysinList);
		      try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile) )) {
					int bytesRead = 0;
					boolean hasBytesToRead = true;
					byte[] rdwBytes = new byte[4];
					recBytes = null;
					// The loop ends at end of file through the breaks below; abendOccurred is set
					// only in the insert catch, which then rethrows.
					while( hasBytesToRead && !abendOccurred ) {
						// variable records start with a four byte RDW
						if(isFixedFormat) {
							recBytes = new byte[lrecl];
						} else {
							bytesRead = inputStream.read(rdwBytes);
							if(bytesRead<=0) {
								break;
							}
							// The first two RDW bytes are a big-endian length that includes the
							// RDW itself, so 0x00 0x54 (84) leaves an 80-byte record; the other
							// two bytes are not read.
							short rdw = getShort(rdwBytes,0);
							if(rdw-4 <= 0) {
								System.err.println("rdw minus 4 <= 0. rdw: "+rdw);
							}
							recBytes = new byte[rdw-4];
						}
						// On a short final record the unfilled tail of recBytes stays zero, and
						// only the LRECL message reports it.
						bytesRead = inputStream.read(recBytes);
						if(bytesRead<=0) {
							break;
						}
						if(isFixedFormat && bytesRead != lrecl) {
							System.err.println("bytes read does NOT match LRECL of "+lrecl);
						}
						// Counted before the WHEN check, so RECORDS READ includes records that
						// WHEN skips.
						recordsRead++;
						if (!meetsWhen(when, recBytes)) {
							continue;
						}
						// valueIdx is the 1-based parameter number, which follows cols in the same
						// order as the INSERT column list.
						int valueIdx = 0;
						for(LoadColumn lc : cols) {
							valueIdx++;
							boolean isNullValue = false;
							Byte nullIndByte = null;
							int nullIndPos = lc.getNullIndPos();
							if(nullIndPos != -2) {
								// The NULLIF position is 1-based; the byte there is compared with
								// the column's indicator byte to decide whether to bind NULL.
								nullIndByte = recBytes[nullIndPos-1];
							}
							if (nullIndByte != null) {
								if(lc.getNullIndChar() == nullIndByte) {
									isNullValue = true;
								}
							}
							// Start and end are 1-based and inclusive, so POSITION(5:8) copies
							// indices 4 to 7; an end past the record pads the copy with zeros.
							byte[] bytesValue = Arrays.copyOfRange(recBytes, lc.getStartPos()-1, lc.getEndPos());
							switch(lc.getType()) {
								case "CHAR"   : 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.CHAR);
									}else{
										if (isPostgres) {
											ps.setString(valueIdx,new String(bytesValue).replaceAll("\\x00"," "));
										} else {		
											// new String decodes with the platform default
											// charset.
											ps.setString(valueIdx,new String(bytesValue));
										}
									}
									break;
								case "VARCHAR": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.VARCHAR);
									}else{
										if (isPostgres) {
											// The first two bytes are the VARCHAR length prefix;
											// all the bytes after them are loaded whatever the
											// prefix says.
											byte[] bytesToLoad = Arrays.copyOfRange(bytesValue,2,bytesValue.length);
											ps.setString(valueIdx,new String(bytesToLoad).replaceAll("\\x00"," "));
										}else{
											byte[] bytesToLoad = Arrays.copyOfRange(bytesValue,2,bytesValue.length);
											ps.setString(valueIdx,new String(bytesToLoad));
										}
									}
									break;
								case "DECIMAL": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.DECIMAL);
									}else{
										// Lower-cased names key the cache, so each column's
										// metadata index is looked up only once for the whole
										// load.
										String colName = lc.getName().toLowerCase();
										if(!colIdxMap.containsKey(colName)) {
											for(int i=1; i<=rsmd.getColumnCount(); i++) {
        										if(colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
        											colIdxMap.put(colName, i);
        											break;
        										}
        									}
										}
										try {
											// The scale comes from the table, not from the control
											// card. A column name not found in the table gives a
											// null index, which lands in the catch and fails the load.
											int scale = rsmd.getScale(colIdxMap.get(colName));
											// Packed example: 0x12 0x34 0x5C with scale 2 unpacks
											// to "+12345", and the point goes two places from the
											// end, giving "+123.45"; with scale 0 the point goes
											// last, and "+12345." is still a valid BigDecimal.
											if(isZonedDecimal(bytesValue)) {
												String zoned = convertAsciiZonedDecimal(bytesValue);
												StringBuilder sb = new StringBuilder(zoned);
												sb.insert(sb.length()-scale,".");
												String decimalString = sb.toString();
												ps.setBigDecimal(valueIdx, new BigDecimal(decimalString));
											}else if(isPackedDecimal(bytesValue)) {
												String unpacked = unpackPackedDecimal(bytesValue);
												StringBuilder sb = new StringBuilder(unpacked);
												sb.insert(sb.length()-scale,".");
												String decimalString = sb.toString();
												ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
											} else {
												// Display text has blanks turned into zeros, so "
												// 12345" with scale 2 becomes "0123.45".
												String decimalString = new String(bytesValue).replaceAll(" ","0");
												if (scale > 0) {
													StringBuilder sb = new StringBuilder(decimalString);
													sb.insert(sb.length()-scale,".");
													decimalString = sb.toString();
												}
												ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
											}
										} catch(Exception e) {
											// This throw is outside the insert try, so it leaves
											// processLoadData directly and load returns 16.
											throw new SQLException("Invalid decimal value for column " + lc.getName(), e);
										}
									}
									break;
								case "DECIMALP": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.DECIMAL);
									}else{
										String colName = lc.getName().toLowerCase();
										if(!colIdxMap.containsKey(colName)) {
											for(int i=1; i<=rsmd.getColumnCount(); i++) {
        										if(colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
        											colIdxMap.put(colName, i);
        											break;
        										}
        									}
										}
										try {
											int scale = rsmd.getScale(colIdxMap.get(colName));
											// DECIMALP uses packed decoding only when the last low
											// nibble is C, D or F; otherwise it reads the bytes as
											// display digits.
											if(isPackedDecimal(bytesValue)) {
												String unpacked = unpackPackedDecimal(bytesValue);
												StringBuilder sb = new StringBuilder(unpacked);
												sb.insert(sb.length()-scale,".");
												String decimalString = sb.toString();
												ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
											} else {
												String decimalString = new String(bytesValue).replaceAll(" ","0");
												if (scale > 0) {
													StringBuilder sb = new StringBuilder(decimalString);
													sb.insert(sb.length()-scale,".");
													decimalString = sb.toString();
												}
												ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
											}
										} catch(Exception e) {
											throw new SQLException("Invalid decimal value for column " + lc.getName(), e);
										}
									}
									break;
								case "DECIMALZ": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.DECIMAL);
									}else{
										String colName = lc.getName().toLowerCase();
										if(!colIdxMap.containsKey(colName)) {
											for(int i=1; i<=rsmd.getColumnCount(); i++) {
        										if(colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
        											colIdxMap.put(colName, i);
        											break;
        										}
        									}
										}
										try {
											int scale = rsmd.getScale(colIdxMap.get(colName));
											// DECIMALZ uses zoned decoding only when
											// isZonedDecimal accepts the last byte; otherwise it
											// reads display digits.
											if(isZonedDecimal(bytesValue)) { 
												String zoned = convertAsciiZonedDecimal(bytesValue);
												StringBuilder sb = new StringBuilder(zoned);
												sb.insert(sb.length()-scale,".");
												String decimalString = sb.toString();
												ps.setBigDecimal(valueIdx, new BigDecimal(decimalString));
											} else {
												String decimalString = new String(bytesValue).replaceAll(" ","0");
												if (scale > 0) {
													StringBuilder sb = new StringBuilder(decimalString);
													sb.insert(sb.length()-scale,".");
													decimalString = sb.toString();
												}
												ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
											}
										} catch(Exception e) {
											throw new SQLException("Invalid decimal value for column " + lc.getName(), e);
										}
									}
									break;
								case "DECIMALE": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.DECIMAL);
									}else{
										String colName = lc.getName().toLowerCase();
										if(!colIdxMap.containsKey(colName)) {
											for(int i=1; i<=rsmd.getColumnCount(); i++) {
        										if(colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
        											colIdxMap.put(colName, i);
        											break;
        										}
        									}
										}
										try {
											int scale = rsmd.getScale(colIdxMap.get(colName));
											// DECIMALE is always read as display digits, never as
											// binary.
											String decimalString = new String(bytesValue).replaceAll(" ","0");
											if (scale > 0) {
												StringBuilder sb = new StringBuilder(decimalString);
												sb.insert(sb.length()-scale,".");
												decimalString = sb.toString();
											}
											ps.setBigDecimal(valueIdx,new BigDecimal(decimalString));
										} catch(Exception e) {
											throw new SQLException("Invalid decimal value for column " + lc.getName(), e);
										}
									}
									break;
								case "SMALLINT": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.SMALLINT);
									}else{
										short smallInt = 0;
										// Width alone picks the encoding: a 2-byte field is binary
										// big-endian, and any other width is parsed as digit text,
										// so "00042" gives 42 and shortValue keeps the low 16 bits
										// of a larger number.
										if(bytesValue.length != 2 ) {
											smallInt = new BigDecimal(new String(bytesValue)).shortValue();
										} else {
											smallInt = getShort(bytesValue,0);
										}
										ps.setShort(valueIdx,smallInt);
									}
									break;
								case "INTEGER": 
									if(isNullValue) {
										ps.setNull(valueIdx,Types.INTEGER);
									}else{
										int sqlInt = 0;
										// Any 4-byte field is read as binary big-endian, whatever
										// the type text says; other widths are parsed as digit
										// text.
										if(bytesValue.length != 4 ) {
											sqlInt = new BigDecimal(new String(bytesValue)).intValue();
										} else {
											sqlInt = getInt(bytesValue,0);
										}
										ps.setInt(valueIdx,sqlInt);
									}
									break;
								case "BIGINT":
									if(isNullValue) {
										ps.setNull(valueIdx,Types.BIGINT);
									}else{
										// Reads eight bytes from the start of the field.
										ps.setLong(valueIdx,bytesToLong(bytesValue,0));
									}
									break;
								case "DATE": 
									String dateString = new String(bytesValue);
									// A blank field binds NULL just as a NULLIF match does.
									if(isNullValue || dateString.isBlank()) {
										ps.setNull(valueIdx,java.sql.Types.DATE);
									}else{
										ps.setDate(valueIdx,parseDateString(dateString));
									}
									break;
								case "TIMESTAMP": 
									String str = new String(bytesValue);
									if(isNullValue || str.isBlank()) {
										ps.setNull(valueIdx,java.sql.Types.TIMESTAMP);
									}else{
										Timestamp sqlTimestamp = null;
										// The highest and lowest values the code recognises by
										// their first ten characters get fixed Timestamp values.
										// Other text has characters 10, 13 and 16 rewritten, so
										// "yyyy-mm-dd-hh.mm.ss.ffffff" becomes "yyyy-mm-dd
										// hh:mm:ss.ffffff" for Timestamp.valueOf.
										if(str.startsWith("9999-12-31")) {
											sqlTimestamp = Timestamp.valueOf("9999-12-31 23:59:59.999999");
										} else if(str.startsWith("0001-01-01")) {
											sqlTimestamp = Timestamp.valueOf("0001-01-01 00:00:00.000000");
										}else{	
											char[] tsChars = str.toCharArray();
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
									if(isNullValue || timeStr.isBlank()) {
										ps.setNull(valueIdx,java.sql.Types.TIME);
									}else{
										Time sqlTime = null;
										// Periods become colons, so "hh.mm.ss" becomes "hh:mm:ss"
										// for Time.valueOf.
										sqlTime = Time.valueOf(timeStr.replaceAll("\\.",":"));
										ps.setTime(valueIdx,sqlTime);
									}
									break;
								default:    
									// Used for UNKNOWN types; the raw bytes are bound as text.
									ps.setString(valueIdx, new String(bytesValue)); 
									break;
							}
						}
						try {
							if (useBatchInsert) {
								/* Use batch insert mode */
								ps.addBatch();
								// batchCount counts rows added to batches, so it excludes records
								// skipped by WHEN.
								batchCount++;
								
								/* Execute batch when batch size is reached */
								if (batchCount % batchSize == 0) {
									// Runs the batch each time batchSize more rows have been
									// added.
									int[] batchResults = ps.executeBatch();
									rowsInserted += sumBatchResults(batchResults);
									ps.clearBatch();
									
									/* Commit at configured intervals for long-running jobs */
									if (batchCount % commitInterval == 0 && !conn.getAutoCommit()) {
										// Commits are checked only when a batch runs, so with
										// batch size 1000 and interval 2500, the first commit
										// comes at row 5000, the first multiple of both.
										conn.commit();
										Utils.log(false, "HCI285I", new Object[]{"COMMITTED AT RECORD " + batchCount});
									}
								}
							} else {
								/* Use single-row insert mode */
								int affectedRowCnt = ps.executeUpdate();
								// In single-row mode there are no commits inside the loop;
								// everything commits at the end.
								rowsInserted += affectedRowCnt;
							}
						} catch(SQLException se) {
							EBP.logError("processLoadData insert failed", se);
							abendOccurred = true;
							
							/* On batch failure, try to get detailed error info */
							if (useBatchInsert && se instanceof BatchUpdateException) {
								// Logs how many entries of the failed batch succeeded, then the
								// rethrow leaves the method and load returns 16.
								BatchUpdateException bue = (BatchUpdateException) se;
								int[] updateCounts = bue.getUpdateCounts();
								Utils.log(true, "HCI286E", new Object[]{"BATCH FAILED - successful inserts before failure: " + countSuccessful(updateCounts)});
							}
							throw se;
						}
					}
				} catch(IOException ex) {
					// An I/O error is logged but not rethrown, so the rows read so far are flushed
					// and committed below.
					EBP.logError("processLoadData IO failed", ex);
				}
			  
			  /* Execute any remaining batched records */
			  if (useBatchInsert && !abendOccurred && batchCount % batchSize != 0) {
				  // Runs the leftover rows, such as 500 after 2500 rows with size 1000; when
				  // batchCount is an exact multiple of batchSize, the last batch has already run.
				  try {
					  int[] batchResults = ps.executeBatch();
					  rowsInserted += sumBatchResults(batchResults);
					  ps.clearBatch();
				  } catch(SQLException se) {
					  EBP.logError("processLoadData final batch failed", se);
					  abendOccurred = true;
					  
					  if (se instanceof BatchUpdateException) {
						  BatchUpdateException bue = (BatchUpdateException) se;
						  Utils.log(true, "HCI286E", new Object[]{"FINAL BATCH FAILED - " + bue.getMessage()});
					  }
					  throw se;
				  }
			  }
			  
			  // The final commit covers the REPLACE delete and all rows not yet committed.
			  if(!conn.getAutoCommit() && !abendOccurred) {
				  conn.commit();
			  }
			  
			  Utils.log(true, "HCI285I", new Object[]{"RECORDS READ: " + recordsRead});
		      System.out.println("RECORDS READ: " +recordsRead);
			  Utils.log(true, "HCI285I", new Object[]{"ROWS LOADED : " + rowsInserted});
		      System.out.println("ROWS LOADED : "+rowsInserted);
	  }else {
		  // The name and the message text are joined without a space.
		  throw new java.io.FileNotFoundException(inputFile+"not found or is a directory");
	  }
  }
  private static DCB extractDCB(String inputFile) {
      // A file name of the form G, four digits, V, two digits is prefixed with its directory name,
      // so directory A.B with file G0001V00 is looked up as A.B.G0001V00.
      Path path = Paths.get(inputFile);
	  Path fileName = path.getFileName();
	  String dsname = fileName.toString();
      Path parentDir = path.getParent();
      boolean isgdg=false;
      if (dsname.matches("G([0-9]{4})V([0-9]{2})")) {
    	  dsname = parentDir.getFileName()+"."+dsname;
    	  isgdg=true;
      }
      boolean isTape = false;
      String dcbDsname = dsname;
      // A name ending in .P0001V00 counts as tape when a "tapedcbname" property ends with the
      // directory name, and the DCB is then looked up under that directory name.
      if (dsname.endsWith(".P0001V00")) {
    	  isgdg=true;
    	  isTape = checkTapeDSName(parentDir.getFileName().toString());
    	  if (isTape) {
        	  dcbDsname = parentDir.getFileName().toString();
    	  }
      }else if (checkVolSer(dsname)) {
         isTape = true;
         if (!isgdg) {
            // The tape name lookup is skipped for names built from the generation pattern, which
            // keep their prefixed form.
            dcbDsname = getTapeDSName(dsname);
         }
      }      	  
      return DCBFactory.getInstance(dcbDsname, parentDir.toString(), false, isTape);
  }

  /**
   * Process load data using bulk loader.
   *
   * @param conn a {@link java.sql.Connection} object
   * @param inputFile a {@link java.lang.String} object
   * @param cols a {@link java.util.List} object
   * @param sysinList a {@link java.util.List} object
   * @param tableName a {@link java.lang.String} object
   * @throws java.io.FileNotFoundException if any.
   * @throws java.sql.SQLException if any.
   */
  public static void processLoadDataWithBulkLoader(Connection conn, String inputFile,
      List<LoadColumn> cols, List<String> sysinList, String tableName)
      throws java.io.FileNotFoundException, SQLException {
    // Runs the same checks as processLoadData in the same order: file, DCB, connection and
    // REPLACE. It then hands typed values to a BulkLoader rather than binding a statement.
    File f = new File(inputFile);
    if (!f.exists() || f.isDirectory()) {
      throw new java.io.FileNotFoundException(inputFile + " not found or is a directory");
    }

    /* Get DCB info for fixed/variable format */
    boolean isFixedFormat = true;
    int lrecl = 0;
    DCB dcb = extractDCB(inputFile);
    if (dcb != null) {
      if (!dcb.getRecordFormat().equals(DCB.RecordFormat.FB)) {
        isFixedFormat = false;
      }
      lrecl = dcb.getLrecl();
    }

    if (conn == null) {
      throw new SQLException("Connection is null");
    }

    /* Check for REPLACE mode */
    Pattern replacePattern = PATTERN_REPLACE;
    boolean isReplace = false;
    Matcher matcher = null;
    for (String s : sysinList) {
      matcher = replacePattern.matcher(s);
      if (matcher.find()) {
        isReplace = true;
        break;
      }
    }
    if (isReplace) {
      Utils.log(true, "HCI285I", new Object[] {"PROCESSING REPLACE"});
      String deleteSql = "DELETE FROM " + tableName;
      PreparedStatement delStmt = conn.prepareStatement(deleteSql);
      // The delete runs on the same connection before the loader starts.
      int rowsDeleted = delStmt.executeUpdate();
      Utils.log(true, "HCI285I", new Object[] {"REPLACED ROWS " + rowsDeleted});
    }

    // Only the metadata is used, for decimal scales, and the statement is closed in the finally
    // block below.
    PreparedStatement mdps = conn.prepareStatement("SELECT * FROM " + tableName);
    ResultSetMetaData rsmd = mdps.getMetaData();
    Map<String, Integer> colIdxMap = new HashMap<String, Integer>();
    String dbDriverName = conn.getMetaData().getDriverName();
    // The Postgres flag changes only how convertValue treats NUL bytes in text.
    boolean isPostgres = dbDriverName == null ? false : dbDriverName.toLowerCase().contains("postgres");

    int rowsInserted = 0;
    int recordsRead = 0;
    boolean abendOccurred = false;

    /* Get bulk loader for this connection */
    BulkLoader loader = BulkLoaderFactory.getLoader(conn);

    // The loader receives the same colIdxMap that convertDecimal fills, and the finally block
    // closes the loader and the metadata statement on every exit.
    try {
      /* Initialize loader with column info */
      loader.initialize(conn, tableName, cols, colIdxMap);

      byte[] recBytes = null;
      List<Map.Entry<Integer, byte[]>> when = whenTests(sysinList);
      try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile))) {
        int bytesRead = 0;
        boolean hasBytesToRead = true;
        byte[] rdwBytes = new byte[4];

        while (hasBytesToRead && !abendOccurred) {
          // Records are read the same way as in processLoadData: a fixed LRECL, or a four-byte RDW
          // giving the length of each variable record.
          if (isFixedFormat) {
            recBytes = new byte[lrecl];
          } else {
            bytesRead = inputStream.read(rdwBytes);
            if (bytesRead <= 0) {
              break;
            }
            short rdw = getShort(rdwBytes, 0);
            if (rdw - 4 <= 0) {
              System.err.println("rdw minus 4 <= 0. rdw: " + rdw);
            }
            recBytes = new byte[rdw - 4];
          }

          bytesRead = inputStream.read(recBytes);
          if (bytesRead <= 0) {
            break;
          }
          if (isFixedFormat && bytesRead != lrecl) {
            System.err.println("bytes read does NOT match LRECL of " + lrecl);
          }

          // Counted before the WHEN check, as in processLoadData.
          recordsRead++;
          if (!meetsWhen(when, recBytes)) {
            continue;
          }

          /* Parse record into typed values */
          Object[] values = new Object[cols.size()];
          // values keeps cols order, with null for a NULLIF match.
          int valueIdx = 0;
          for (LoadColumn lc : cols) {
            boolean isNullValue = false;
            Byte nullIndByte = null;
            int nullIndPos = lc.getNullIndPos();
            if (nullIndPos != -2) {
              nullIndByte = recBytes[nullIndPos - 1];
            }
            if (nullIndByte != null && lc.getNullIndChar() == nullIndByte) {
              isNullValue = true;
            }

            byte[] bytesValue = Arrays.copyOfRange(recBytes, lc.getStartPos() - 1, lc.getEndPos());

            /* Parse value to native Java type */
            Object value = null;
            if (!isNullValue) {
              // convertValue returns null on any conversion error, so a bad non-decimal field
              // loads as null, while a bad decimal stops the load here.
              value = convertValue(bytesValue, lc, rsmd, colIdxMap, isPostgres);
              // startsWith covers all four decimal types: DECIMAL, DECIMALP, DECIMALZ and
              // DECIMALE.
              if (value == null && lc.getType().startsWith("DECIMAL")) {
                throw new SQLException("Invalid decimal value for column " + lc.getName());
              }
            }
            values[valueIdx++] = value;
          }

          try {
            loader.addRecord(values);
          } catch (SQLException se) {
            // The rethrow skips finish, so no row count is reported for this load.
            EBP.logError("processLoadDataWithBulkLoader addRecord failed", se);
            abendOccurred = true;
            throw se;
          }
        }
      } catch (IOException ex) {
        // After an I/O error the records already added are still finished and counted.
        EBP.logError("processLoadDataWithBulkLoader IO failed", ex);
      }

      /* Finish loading */
      if (!abendOccurred) {
        // The row count is whatever finish reports, not a count kept in this loop.
        rowsInserted = loader.finish();
      }
    } finally {
      loader.close();
      mdps.close();
    }

    Utils.log(true, "HCI285I", new Object[] {"RECORDS READ: " + recordsRead});
    System.out.println("RECORDS READ: " + recordsRead);
    Utils.log(true, "HCI285I", new Object[] {"ROWS LOADED : " + rowsInserted});
    System.out.println("ROWS LOADED : " + rowsInserted);
  }

  /**
   * Converts raw bytes to a native Java value based on column type.
   */
  private static Object convertValue(byte[] bytesValue, LoadColumn lc, ResultSetMetaData rsmd,
      Map<String, Integer> colIdxMap, boolean isPostgres) {
    // Decodes a field the same way as the processLoadData switch, but blank dates, times and
    // timestamps become null, and any exception is caught and turned into null.
    try {
      switch (lc.getType()) {
        case "CHAR":
          if (isPostgres) {
            return new String(bytesValue).replaceAll("\\x00", " ");
          } else {
            return new String(bytesValue);
          }
        case "VARCHAR":
          byte[] bytesToLoad = Arrays.copyOfRange(bytesValue, 2, bytesValue.length);
          if (isPostgres) {
            return new String(bytesToLoad).replaceAll("\\x00", " ");
          } else {
            return new String(bytesToLoad);
          }
        case "DATE":
          String dateString = new String(bytesValue);
          if (dateString.isBlank()) {
            return null;
          }
          return parseDateString(dateString);
        case "DECIMAL":
        case "DECIMALP":
        case "DECIMALZ":
        case "DECIMALE":
          return convertDecimal(bytesValue, lc, rsmd, colIdxMap);
        case "SMALLINT":
          if (bytesValue.length != 2) {
            return new BigDecimal(new String(bytesValue)).shortValue();
          } else {
            return getShort(bytesValue, 0);
          }
        case "INTEGER":
          if (bytesValue.length != 4) {
            return new BigDecimal(new String(bytesValue)).intValue();
          } else {
            return getInt(bytesValue, 0);
          }
        case "TIMESTAMP":
          String str = new String(bytesValue);
          if (str.isBlank()) {
            return null;
          }
          Timestamp sqlTimestamp = null;
          if (str.startsWith("9999-12-31")) {
            sqlTimestamp = Timestamp.valueOf("9999-12-31 23:59:59.999999");
          } else if (str.startsWith("0001-01-01")) {
            sqlTimestamp = Timestamp.valueOf("0001-01-01 00:00:00.000000");
          } else {
            char[] tsChars = str.toCharArray();
            tsChars[10] = ' ';
            tsChars[13] = ':';
            tsChars[16] = ':';
            str = String.valueOf(tsChars);
            sqlTimestamp = Timestamp.valueOf(str);
          }
          return sqlTimestamp;
        case "TIME":
          String timeStr = new String(bytesValue);
          if (timeStr.isBlank()) {
            return null;
          }
          return Time.valueOf(timeStr.replaceAll("\\.", ":"));
        default:
          return new String(bytesValue);
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Converts decimal bytes to BigDecimal.
   */
  private static BigDecimal convertDecimal(byte[] bytesValue, LoadColumn lc, ResultSetMetaData rsmd,
      Map<String, Integer> colIdxMap) {
    // Looks up the column's scale from the table metadata, then chooses a decoder. An unknown
    // column leaves a null index, whose unboxing fails inside the try, so the method returns null
    // and the caller throws.
    try {
      String colName = lc.getName().toLowerCase();
      if (!colIdxMap.containsKey(colName)) {
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
          if (colName.equalsIgnoreCase(rsmd.getColumnName(i))) {
            colIdxMap.put(colName, i);
            break;
          }
        }
      }
      int scale = rsmd.getScale(colIdxMap.get(colName));
      String colType = lc.getType();

      // DECIMALP tries packed and DECIMALZ tries zoned; plain DECIMAL tries zoned, then packed;
      // everything else, including DECIMALE, falls through to display digits.
      if ("DECIMALP".equals(colType) && isPackedDecimal(bytesValue)) {
        String unpacked = unpackPackedDecimal(bytesValue);
        StringBuilder sb = new StringBuilder(unpacked);
        sb.insert(sb.length() - scale, ".");
        return new BigDecimal(sb.toString());
      } else if ("DECIMALZ".equals(colType) && isZonedDecimal(bytesValue)) {
        String zoned = convertAsciiZonedDecimal(bytesValue);
        StringBuilder sb = new StringBuilder(zoned);
        sb.insert(sb.length() - scale, ".");
        return new BigDecimal(sb.toString());
      } else if ("DECIMAL".equals(colType)) {
        if (isZonedDecimal(bytesValue)) {
          String zoned = convertAsciiZonedDecimal(bytesValue);
          StringBuilder sb = new StringBuilder(zoned);
          sb.insert(sb.length() - scale, ".");
          return new BigDecimal(sb.toString());
        } else if (isPackedDecimal(bytesValue)) {
          String unpacked = unpackPackedDecimal(bytesValue);
          StringBuilder sb = new StringBuilder(unpacked);
          sb.insert(sb.length() - scale, ".");
          return new BigDecimal(sb.toString());
        }
      }
      /* Default/display decimal */
      String decimalString = new String(bytesValue).replaceAll(" ", "0");
      if (scale > 0) {
        StringBuilder sb = new StringBuilder(decimalString);
        sb.insert(sb.length() - scale, ".");
        decimalString = sb.toString();
      }
      return new BigDecimal(decimalString);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Accepts MM/dd/yyyy first, then the yyyy-mm-dd form of Date.valueOf; any other text makes
   * Date.valueOf throw IllegalArgumentException.
   */
  private static Date parseDateString(String dateString) {
    try {
      LocalDate ld = LocalDate.parse(dateString, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
      return Date.valueOf(ld);
    } catch (Exception e) {
      return Date.valueOf(dateString);
    }
  }

  private static short getShort(byte[] arr, int off) {
    // Signed big-endian: 0x01 0x02 gives 258, and 0xFF 0xFE gives -2.
    return (short) ((arr[off] << 8 & 0xFF00) | (arr[off+1] & 0xFF));
  }

  private static int getInt(byte[] arr, int off) {
    // Big-endian: 0x00 0x00 0x01 0x00 gives 256; a top byte of 0x80 or more yields a negative int.
    return ((arr[off] & 0xFF) << 24) + ((arr[off+1] & 0xFF) << 16) + ((arr[off+2] & 0xFF) << 8) + (arr[off+3] & 0xFF);
  }

  private static byte[] shortToBytes(short s) {
    // The reverse of getShort: 258 becomes {0x01, 0x02}.
    return new byte[] {(byte)((s & 0xFF00)>>8), (byte)(s & 0xFF)};
  }
  
  //turn a long into byte array in big endian order  
  // 1023 in big endian --> 0x00000000000003FF  
  private static void longToByteArray(long value, byte[] array, int startFrom) {  
      // i counts down from 7, so the shift by 56 goes to array[startFrom] and the lowest byte goes
      // to array[startFrom+7].
      for (int i = 7; i >= 0; i--) {  
          array[startFrom+7-i] = (byte)(value >> (8 * i));  
      }  
  }  

  public static byte[] longToByteArray(long value) {  
      // Fills a new eight-byte array through the three-argument form, starting at index 0.
      byte[] array = new byte[8];  
      longToByteArray(value, array, 0);  
      return array; 
 
  } 
 
  public static void longToBytes(long l, byte[] array, int offset) {
      // Gives the same big-endian order as longToByteArray, but fills from the last byte back, so
      // 1023 leaves 0x03 0xFF in the last two slots.
      for (int i = 7; i >= 0; i--) {
          array[offset+i] = (byte)(l & 0xFF);
          l >>= 8;
      }
  }

  private static long bytesToLong(byte[] bytes,int offset) {
      // Always reads eight bytes from offset, so the array must hold offset + 8 bytes or the read
      // goes out of bounds.
      long result = 0;
      for (int i=offset; i<8+offset; i++) {
          result <<= 8;
          result |= (bytes[i] & 0xFF);
      }
      return result;
  }

  //turn a short into byte array in big endian order  
  // 1023 in big endian --> 0x03FF  
  private static void shortToByteArray(short value, byte[] array, int startFrom) {  
      for (int i = 1; i >= 0; i--) {  
          array[startFrom+1-i] = (byte)(value >> (8 * i));  
      }  
  }  

  private static byte[] shortToByteArray(short value) {  
      // Fills a new two-byte array, high byte first.
      byte[] array = new byte[2];  
      shortToByteArray(value, array, 0);  
      return array;  
  } 

	private static boolean isPackedDecimal(byte[] ba) {
		// Only the sign nibble is checked, so 0x12 0x3C passes; an ASCII zoned last byte such as
		// 0x4C passes too, which is why plain DECIMAL tries zoned first.
		int nibble = ba[ba.length - 1] & 0x0F;
		switch (nibble) {
		case 0x0C: // decimal positive
		case 0x0D: // decimal negative
		case 0x0F: // decimal un-signed
			return true;
		}
		return false;
	}

	private static boolean isZonedDecimal(byte[] ba) {
        byte b = ba[ba.length - 1];
        boolean itMightBeZoned = false;
        boolean itMightBePacked = false;
        boolean isZonedDecimal = false;
		// The last byte must be in 0x41-0x52 or 0x70-0x79, or be 0x7b or 0x7d, the signed
		// last-digit codes that convertAsciiZonedDecimal accepts. Of the cases below, only 0x7d,
		// 0x4c, 0x4d and 0x4f can occur among them.
		if (b >= 0x41 && b <= 0x52
			|| b >= 0x70 && b <= 0x79 || b == 0x7b || b == 0x7d) {
			// a low nibble of C, D or F could also be a packed sign
			switch (b) {
			// These last bytes also end in a packed sign nibble, so the earlier bytes decide
			// between packed and zoned.
			case 0x7d:
			case 0x4c:
			case 0x4d:
			case 0x4f:
			case 0x6c:
			case 0x6d:
			case 0x6f:
				itMightBePacked = true;
				break;
			}
			itMightBeZoned = true;
		}
		// An ambiguous last byte counts as zoned only if every earlier byte has high nibble 3. So
		// 0x31 0x32 0x4C is zoned and decodes to "-123", while 0x12 0x4C is not, and the packed
		// path gives "+124".
		if( itMightBeZoned && !itMightBePacked) {
			isZonedDecimal = true;
		} else 
        if( itMightBeZoned && itMightBePacked ) {
			// assume zoned decimal
		    // need to check that all bytes i < last one are 0x3X
			boolean assumedZonedDecimal = true;
		    for(int i=0; i<ba.length-1; i++) {
	            if(((ba[i] >> 4) & 0x0F) != 0x03) {
	            	assumedZonedDecimal = false;
	            }
	        }
		    if(assumedZonedDecimal) {
		    	isZonedDecimal = true;
		    }
		}
		return isZonedDecimal;
	}

    /**
     * Low nibble C gives "+", D gives "-", and any other value gives an empty string.
     */
    private static String getSignString(byte[] ba) {
        int nibble = ba[ba.length - 1] & 0x0F;
        switch (nibble) {
        case 0x0C: // decimal signed positive
            return "+";
        case 0x0D: // decimal signed negative
            return "-";
        }
        return "";
    }

    /**
     * Returns the ASCII code of "+" or "-" for a C or D sign nibble, or 0 otherwise.
     */
    @SuppressWarnings("unused")
	private static byte getSignByte(byte[] ba) {
        int nibble = ba[ba.length - 1] & 0x0F;
        switch (nibble) {
        case 0x0C: // decimal signed positive
            return (byte) "+".codePointAt(0);
        case 0x0D: // decimal signed negative
            return (byte) "-".codePointAt(0);
        }
        return 0;
    }
    
    public static String unpackPackedDecimal(byte[] packed) {
        // Each byte before the last gives two digits, and the last byte gives one digit plus the
        // sign, with F read as "+". So 0x12 0x34 0x5D gives "-12345", and any other sign nibble
        // adds no sign character.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < packed.length; i++) {
            int b = packed[i];
            int high = (b >> 4) & 0x0F;
            sb.append(high);

            if (i == packed.length - 1) {
                int low = b & 0x0F;
                if (low == 0x0C || low == 0x0F) sb.insert(0, '+');
                else if (low == 0x0D) sb.insert(0, '-');
            } else {
                int low = b & 0x0F;
                sb.append(low);
            }
        }
        return sb.toString();
    }
    
    public static String convertAsciiZonedDecimal(byte[] zonedDecimal) {
        StringBuilder result = new StringBuilder();
        int length = zonedDecimal.length;

        // Process digits
        for (int i = 0; i < length - 1; i++) {
            // Keeping the low six bits leaves the ASCII digits 0x30 to 0x39 unchanged, so 0x31
            // 0x32 becomes "12".
            result.append((char) (zonedDecimal[i] & 0x3F));
        }

        // Handle last byte (sign and last digit)
        switch (zonedDecimal[length - 1]) {
            // The last byte carries both the sign and the final digit, and a minus sign is placed
            // in front of the digits already collected.
            case 0x31: // 1
            case 0x41: // +1
                result.append("1");
                break;
            case 0x32: // 2
            case 0x42: // +2
                result.append("2");
                break;
            case 0x33: // 3
            case 0x43: // +3
                result.append("3");
                break;
            case 0x34: // 4
            case 0x44: // +4
                result.append("4");
                break;
            case 0x35: // 5
            case 0x45: // +5
                result.append("5");
                break;
            case 0x36: // 6
            case 0x46: // +6
                result.append("6");
                break;
            case 0x37: // 7
            case 0x47: // +7
                result.append("7");
                break;
            case 0x38: // 8
            case 0x48: // +8
                result.append("8");
                break;
            case 0x39: // 9
            case 0x49: // +9
                result.append("9");
                break;
            case 0x4a: // -1
            case 0x71: // -1
                result.insert(0, "-").append("1");
                break;
            case 0x4b: // -2
            case 0x72: // -2
                result.insert(0, "-").append("2");
                break;
            case 0x4c: // -3
            case 0x73: // -3
                result.insert(0, "-").append("3");
                break;
            case 0x4d: // -4
            case 0x74: // -4
                result.insert(0, "-").append("4");
                break;
            case 0x4e: // -5
            case 0x75: // -5
                result.insert(0, "-").append("5");
                break;
            case 0x4f: // -6
            case 0x76: // -6
                result.insert(0, "-").append("6");
                break;
            case 0x50: // -7
            case 0x77: // -7
                result.insert(0, "-").append("7");
                break;
            case 0x51: // -8
            case 0x78: // -8
                result.insert(0, "-").append("8");
                break;
            case 0x52: // -9
            case 0x79: // -9
                result.insert(0, "-").append("9");
                break;
            case 0x70: // -0
            case 0x7d: // -0
                result.insert(0, "-").append("0");
                break;
            case 0x7b: // +0
                result.append("0");
                break;
            default:
                // Both decimal callers catch this exception: processLoadData turns it into an
                // SQLException, and convertDecimal returns null.
                throw new IllegalArgumentException("Invalid ASCII zoned decimal format");
        }

        return result.toString();
    }
}
