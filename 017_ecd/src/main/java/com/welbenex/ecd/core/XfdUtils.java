/*
 * Turns an XML record layout, whose column elements carry name, sqltype, length, piclen, place and
 * offset attributes, into SQL text: CREATE TABLE DDL, views for five dialects that slice each
 * column out of one data byte column of a source table, and the helper-function scripts those
 * views call. Every generator reads the layout with a StAX pull parser and writes with
 * System.out.println, pointing System.out at an output file when one is named and restoring it in
 * finally. View WHERE clauses depend on shared static state. generateField2ColumnMapping clears
 * field2ColumnMap and refills it with per-column SQL expressions. generateView then stores the
 * conditions and dialect in viewWhereConds and _dbtype, and each dialect's view writer calls
 * generateViewWhere to swap condition field names for those expressions, so the mapping has to be
 * built before generateView runs.
 */
package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Holds only static members, so every generator shares the three static fields below and each call
 * sees the state the previous one left. Only generateField2ColumnMapping resets field2ColumnMap,
 * and only the seven-argument generateView resets viewWhereConds and _dbtype.
 */
public class XfdUtils {

	/**
	 * Maps each column's name attribute, upper-cased, to the SQL expression that extracts that
	 * column for one dialect, for example CUSTNO to cast(substring(T.data,5,4) as char(4)). The
	 * field-to-column builders put entries, generateField2ColumnMapping clears it before
	 * rebuilding, and generateViewWhere reads it to turn field names in WHERE conditions into
	 * expressions. A later column whose upper-cased name matches an earlier one replaces that
	 * entry.
	 */
	private static HashMap<String, String> field2ColumnMap;
	/**
	 * Conditions for the next view's WHERE clause, each written as a field name, a space, then the
	 * rest of the condition, such as CUSTNO = 42. The seven-argument generateView overwrites it on
	 * every call, null included. The dialect view writers read it through generateViewWhere
	 * without resetting it, so calling them directly reuses whatever was last stored; being
	 * public, callers can also assign it.
	 */
	public static ArrayList<String> viewWhereConds;

	/**
	 * Dialect recorded by the seven-argument generateView for generateViewWhere, which treats
	 * POSTGRES specially by rewriting hex literals; the dialect writers never set it themselves.
	 */
	static Database _dbtype = null;
	
	static {
		// The map object is created once at class load and afterwards is only cleared and
		// refilled, never replaced, so every method keeps working on the same instance.
		field2ColumnMap = new HashMap<String, String>();
	}
	
	/**
	 * Builds the SQL suffix that moves the decimal point of an integer-valued number left by place
	 * digits. For example place 2 gives " *.01", so a stored 12345 reads as 123.45, and place 3
	 * gives " *.001".
	 */
	private static String impliedScale(String place) {
		// A column with no place attribute has no implied decimals, so nothing is appended and the
		// surrounding expression stays a whole number.
		if (place == null) {
			return "";
		}
		int pcnt = 1;
		// A place that is not a whole number falls back to one decimal place rather than failing
		// the view; place "x" yields " *.1".
		try {
			pcnt = Integer.parseInt(place);
		} catch (NumberFormatException nfe) {
			pcnt = 1;
		}
		// Zero or negative places add no scaling: place "0" and place "-1" both return an empty
		// suffix.
		if (pcnt < 1) {
			return "";
		}
		// The %0Nd format pads the digit 1 with leading zeros to width pcnt, so pcnt 1 gives "1"
		// and pcnt 3 gives "001". Prefixing " *." turns that into a multiplier of ten to the minus
		// pcnt, such as " *.001".
		return " *." + String.format("%0" + pcnt + "d", 1);
	}
	
	/**
	 * Command-line entry: the first argument is the XML layout to read, and the optional second
	 * names the file that receives the DDL. Without a second argument the statement goes to
	 * standard output.
	 */
	public static void main(String[] args) {

		// Fails at once with the usage text as the exception message when no input path is given;
		// arguments past the second are ignored.
		if (args.length < 1) {
			throw new IllegalArgumentException("Arguments required ==> Input:xfd_xml_file, [Output:outputDDL_file]");
		}
		String xfdFileName = args[0];
		String outFileName = null;
		if (args.length > 1) {
			outFileName = args[1];
		}
		// Goes through the two-argument generateDDL, so the command line always yields CHAR
		// columns, no primary key and the dataset element's own name as the table name.
		generateDDL(xfdFileName,outFileName);

	}
	
	/**
	 * Generates Arraylist Of table columns
	 * @param XFD File
	 * @return List of columns
	 */
	public static List<String> generateColumnList(String xfdFileName){
		// Collects the name attribute of each column element in document order, skipping columns
		// whose sqltype is B. Only element starts matter and nesting is not checked, so column
		// elements anywhere in the layout count. Errors are reported and swallowed, so the caller
		// gets whatever names were gathered before the failure, possibly none.
		List<String> colList = new ArrayList<>();;
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			// The factory above has external-entity support switched off before this reader is
			// built, so the parser does not pull in external entities the layout refers to. A file
			// that cannot be opened raises FileNotFoundException here, which the IOException
			// handler catches, and an empty list is returned.
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));

			int event = 0;
			// Pull-parsing loop: next() moves one event at a time and only element starts are
			// acted on; text, comments and end tags pass through untouched.
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					// These holders are re-declared for every start element, so attributes from
					// one column never leak into the next, and an attribute a column omits stays
					// null.
					String field = null;
					String usage = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					// Only column elements contribute; dataset, group and any other elements fall
					// into the empty else branch.
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						// Attributes are matched by local name, so a namespace prefix does not
						// stop one being recognised, and attributes not tested here are ignored.
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// A non-numeric offset is logged and then ends the JVM with exit
								// status 99, so no exception reaches the caller and no list is
								// returned; this stops any program that hosts the call.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// The layout counts offsets from zero while SQL substring
									// positions count from one, so offset "0" becomes 1 and "12"
									// becomes 13.
									offset += 1;
							}
						}
						// Every column element is expected to carry sqltype, since it is compared
						// here without a null check. A column without it raises an exception that
						// the final catch-all logs, ending the scan early. Type B columns are left
						// out: columns ID, NAME and AMT of types A, A and NZ with a type B column
						// FLAGS between them give [ID, NAME, AMT].
						if(!sqltype.equals("B")) {
							colList.add(field);
						}
					} else {
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			// Parser setup and XML syntax errors are printed to standard output here, unlike the
			// generators, which use standard error; the names gathered so far are still returned.
			System.out.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.out.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.out.println("IOException" + e.getMessage());
		} catch (Exception e) {
			// Any other runtime failure, such as a column without sqltype, is only logged, and the
			// method still returns the partial list.
			CobolCore.log(e);
		} finally {
		}
		// Never null: an empty list means the file held no non-B column elements or could not be
		// read.
		return colList;
	}

	/**
	 * Wrapper method that generates Generic Relational database 
	 * create table statement to System out
	 * @param xfdFileName - input file
	 */
	public static void generateDDL(String xfdFileName) {
		// Passes a null output name, which the generators take to mean standard output.
		generateDDL(xfdFileName,null);
	}

	
	/**
	 * Wrapper method that generates Postgresql 
	 * create table statement to System out
	 * @param xfdFileName - input file
	 * @param outFileName - outputfileName
	 */
	public static void generateDDL(String xfdFileName, String outFileName) {
		// Fixes the dialect to POSTGRES and varchar to false, so every alphanumeric column comes
		// out as CHAR(piclen).
		generateDDL(xfdFileName,outFileName,Database.POSTGRES,false);
	}

	/**
	 * Generates create table statements for various databases
	 * to System out
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName - Output file name null is System out
	 * @param dbtype - Database Type
	 * @param varchar - true generates varchar/char fields for alphanumeric format false generates char fields only
	 */
	public static void generateDDL(String xfdFileName, String outFileName,Database dbtype,boolean varchar) {
		// Adds no primary key and no skip list; with pkColumns null the ALTER TABLE section is
		// left out.
		generateDDL(xfdFileName,outFileName,dbtype,varchar,null,null);
	}
	
	/**
	 * Generates create table statements for various databases
	 * to System out
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName - Output file name null is System out
	 * @param dbtype - Database Type
	 * @param varchar - true generates varchar/char fields for alphanumeric format false generates char fields only
	 * @param pkColumns - Primary key columns
	 * @param skipColumns - not used
	 */
	public static void generateDDL(String xfdFileName, String outFileName,Database dbtype,boolean varchar,List<String> pkColumns,List<String> skipColumns) {
		// A null tablename keeps the name attribute of the dataset element as the table name.
		generateDDL(xfdFileName, outFileName, dbtype, varchar, pkColumns, skipColumns, null);
	}
	/**
	 * Generates create table statements for various databases
	 * to System out
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName - Output file name null is System out
	 * @param dbtype - Database Type
	 * @param varchar - true generates varchar/char fields for alphanumeric format false generates char fields only
	 * @param pkColumns - Primary key columns
	 * @param skipColumns - not used
	 * @param tablename - logical/physical table name with out quotes
	 */
	public static void generateDDL(String xfdFileName, String outFileName,Database dbtype,boolean varchar,List<String> pkColumns,List<String> skipColumns, String tablename) {
		// Writes the DDL with plain System.out.println calls, so output to a file is done by
		// swapping System.out for the duration of the call. The output order is a CREATE TABLE
		// header for each dataset element, one line per column element, the closing parenthesis,
		// then an optional primary key constraint.
		PrintStream ps = null;
		// The console stream is saved before any redirect so the finally block can put it back;
		// otherwise every later System.out write in the process would keep going to the file.
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				// Creating the stream creates the file or truncates an existing one. If it cannot
				// be opened, the FileNotFoundException is caught as an IOException below and
				// nothing is written.
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			// The layout is read through FileReader, which uses the platform default charset;
			// external entities stay off through the factory property set just above.
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
			
			// Each column line starts with this prefix: a space for the first column and a comma
			// for every later one. That gives a leading-comma list whose first column lines up
			// under the rest, such as " ID", ",NAME", ",AMT".
			String seperator = " ";
			// Records that the first column has been written, so the prefix is switched only once.
			boolean tfound = false;
			// Table name used by CREATE TABLE and by the ALTER TABLE after the loop; it holds the
			// last dataset name seen, or tablename when one was given.
			String group = null;
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String values = null;
					String place = null;
					String sqltype=null;
					// A dataset element starts the table: its name attribute becomes the table
					// name unless tablename overrides it, and a CREATE TABLE header plus an
					// opening parenthesis is printed. The DDL takes its name from dataset, whereas
					// the view writers take theirs from the first named group element.
					if ( xmlr.getLocalName().equals("dataset")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
							}
						}
						// An explicit tablename wins over the layout's own name, so one layout can
						// be emitted under another table name; the name is printed exactly as
						// given, with no quoting added.
						if ( tablename != null ) {
							group = tablename;
						}
						System.out.println("CREATE TABLE "+ group);
						System.out.println("(");
					} else if ( xmlr.getLocalName().equals("column")) {
						// Reads the column attributes. Here piclen supplies the SQL length and
						// precision, and the length and offset attributes are not read at all.
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("usage")) {
								 xmlr.getAttributeValue(i);
							}
						}
						// sqltype picks the SQL type family: A for alphanumeric, NZ or NP for
						// numbers with optional decimal places, and anything else for INTEGER.
						// sqltype must be present, since it is dereferenced directly.
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							// With varchar false every dialect gets fixed-width CHAR(piclen). Only
							// with varchar true does the dialect matter: POSTGRES gets CHAR
							// VARYING and the others get VARCHAR.
							if(varchar) {
								switch(dbtype) {
									case POSTGRES: sqldatatyup = "CHAR VARYING";  break;
									case MYSQL: sqldatatyup = "VARCHAR";  break;
									case DB2: sqldatatyup = "VARCHAR"; break;
									case ORACLE: sqldatatyup = "VARCHAR"; break;
									default: sqldatatyup = "VARCHAR";
								}
							} else {
								sqldatatyup = "CHAR";
							}
							// Pads the name to 35 and the type to 15 characters so the column list
							// lines up. Name CUSTNAME with piclen 30 and varchar false prints "
							// CUSTNAME" padded to 35 characters, followed by "CHAR(30)" padded to
							// 15.
							System.out.println(seperator+String.format("%1$-35s%2$-15s", field, sqldatatyup+"("+colLength+")"));
						} else if(sqltype.equals("NZ") || sqltype.equals("NP")) {
							String sqldatatyup = "NUMERIC";
							// Precision comes from piclen and scale from place when present:
							// piclen 7 with place 2 gives NUMERIC(7,2), and piclen 5 with no place
							// gives NUMERIC(5).
							String colLength = values + (place != null ? ","+place : "");
							System.out.println(seperator+String.format("%1$-35s%2$-15s", field, sqldatatyup+"("+colLength+")"));
						} else {
							// Every other sqltype is declared as plain INTEGER; piclen plays no
							// part in the declared type on this branch.
							String sqldatatyup = "INTEGER";
							String colLength = values;
							System.out.println(seperator+String.format("%1$-35s%2$-15s", field, sqldatatyup));					
						}
						// Once the first column has been printed, the prefix becomes a comma for
						// all remaining columns.
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
			// Printed once the whole document has been read, closing the column list opened by the
			// dataset header.
			System.out.println(");");
			// The primary key is added as a separate ALTER TABLE statement after the table, and
			// only when the caller supplied at least one key column.
			if(pkColumns != null && !pkColumns.isEmpty()) {
				System.out.println();
				System.out.println("ALTER TABLE "+group);
				// The constraint is named after the table with a _pk suffix, so table CUST gets
				// constraint CUST_pk.
				System.out.println("  ADD CONSTRAINT "+group+"_pk");
				StringBuffer pkCols = new StringBuffer();
				boolean first = true;
				// Joins the key columns with commas and no spaces, in list order: [ID, SEQ]
				// becomes ID,SEQ. The names are printed as given and are not checked against the
				// layout's columns.
				for(String pkc : pkColumns) {
					if(first) {
						first = false;
					} else {
						pkCols.append(",");
					}
					pkCols.append(pkc);
				}
				System.out.println("    PRIMARY KEY ("+pkCols.toString()+");");
			}

		} catch (FactoryConfigurationError e) {
			// Diagnostics go to System.err, which is never redirected here, so they stay on the
			// console while the DDL itself goes to the output file.
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			// Other exceptions, such as a column without sqltype, are logged; whatever was already
			// written stays in the output, possibly an incomplete statement.
			CobolCore.log(e);
		} finally {
			// Restores the console stream only when a file was opened; the same test guards the
			// redirect above, so a call that writes to the console leaves System.out alone.
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}
	
	
	
	/**
	 * Convenience function to call generateView with old default postgres database
	 * @param xfdFileName - Input Xfd file name
	 */
	public static void generateView(String xfdFileName) {
		// Writes a POSTGRES view of the layout to standard output, through the two-argument
		// overload.
		generateView(xfdFileName,null);
	}

	/**
	 * Convenience function to call generateView with old default postgres database
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName - Output file name null is System out
	 */
	public static void generateView(String xfdFileName, String outFileName) {
		// Fixes the dialect to POSTGRES and varchar to false, so alphanumeric columns are cast to
		// char(piclen).
		generateView(xfdFileName,outFileName,Database.POSTGRES,false);
	}

	
	/**
	 * Generates a view for the given database type
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName  - Output file name null is System out
	 * @param dbtype  - Database Type
	 * @param varchar  - Generate Varchar or Char based on alphanumeric field
	 */
	public static void generateView(String xfdFileName, String outFileName,Database dbtype,boolean varchar) {
		// Builds a non-materialized view with no source table and no WHERE conditions; the null
		// conds passed on clears any conditions stored by an earlier call.
		generateView(xfdFileName,outFileName,dbtype,varchar,false,null,null);
	}
	
	
	/**
	 * Generates a view for the given database type
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName  - Output file name null is System out
	 * @param dbtype  - Database Type
	 * @param varchar  - Generate Varchar or Char based on alphanumeric field
	 * @param materialized - Generate materialized view
	 */
	public static void generateView(String xfdFileName, String outFileName,Database dbtype,boolean varchar,boolean materialized) {
		// Same as the seven-argument form with no source table and no conditions, so
		// viewWhereConds is reset to null for this call too.
		generateView(xfdFileName,outFileName,dbtype,varchar,materialized,null,null);
	}
	
	
	/**
	 * Generates a view for the given database type
	 * @param xfdFileName - Input Xfd file name
	 * @param outFileName  - Output file name null is System out
	 * @param dbtype  - Database Type
	 * @param varchar  - Generate Varchar or Char based on alphanumeric field
	 * @param materialized - Generate materialized view
	 * @param fromTable - Table to use
	 * @param conds - WHERE conditions of the view
	 */
	public static void generateView(String xfdFileName, String outFileName,Database dbtype,boolean varchar,boolean materialized,String fromTable,ArrayList<String> conds) {
		// Stores the conditions and dialect in static fields because the dialect writers take
		// neither as a parameter; generateViewWhere reads both while the view is being written. A
		// null conds leaves the view without a WHERE clause.
		viewWhereConds = conds;
		_dbtype = dbtype;
		// Dispatches on the dialect. The MYSQL and MSSQL_SERVER writers take no materialized flag,
		// so that option only affects POSTGRES, DB2 and ORACLE.
		switch(dbtype) {
    		case POSTGRES: generatePostgresView(xfdFileName,outFileName,varchar, materialized,fromTable); 
							break;
    		case MYSQL: generateMySQLView(xfdFileName,outFileName,varchar,fromTable); 
    					break;
    		case DB2: generateDB2View(xfdFileName, outFileName,varchar, materialized, fromTable); 
    					break;
    		case ORACLE: generateOracleView(xfdFileName, outFileName,varchar,materialized,fromTable); 
    					break;
    		case MSSQL_SERVER: generateSQLServerView(xfdFileName, outFileName,varchar,fromTable); 
    					break;
			default: generatePostgresView(xfdFileName, outFileName,varchar);
		}
	}
	
	
	/**
	 * SQL Server view with fromTable passed as null; see the four-argument overload for the layout
	 * of the output.
	 */
	public static void generateSQLServerView(String xfdFileName, String outFileName,boolean varchar) {
		generateSQLServerView(xfdFileName, outFileName,varchar,null);
	}
	
	
	/**
	 * Writes a SQL Server CREATE VIEW whose select list decodes each layout column from the data
	 * column of fromTable, qualified as [dbo].[fromTable].[data]. Each column expression is
	 * followed directly by the column name as its alias, without AS. The decoding calls
	 * [dbo].[zoned_numeric_bytes] and [dbo].[unpack_numeric_bytes], which printSQLServerFunctions
	 * creates.
	 */
	public static void generateSQLServerView(String xfdFileName, String outFileName,boolean varchar,String fromTable) {
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
			
			// Empty for the first column and a comma for each later one, so the select list reads
			// as leading-comma lines such as "     ,cast(...) AMT".
			String seperator = "";
			boolean tfound = false;
			String group="";
			// True until a group element supplies a name; the view header is printed for group
			// elements only while this is true, so later named groups do not start a second view.
			boolean gfound = true;
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					// The view is named after the first group element that has a name attribute.
					// The attribute loop stops at that name and a CREATE VIEW header with SELECT
					// is printed; group CUST gives CREATE VIEW CUST_view AS.
					if ( gfound && xmlr.getLocalName().equals("group")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
								gfound =false;
								break;
							} 
						}
						System.out.println("CREATE VIEW "+group+"_view AS");
						System.out.println("SELECT");
					} else if ( xmlr.getLocalName().equals("column")) {
						// Column attributes: name is the output column, sqltype the storage kind,
						// length the number of bytes taken from data, piclen the size used in SQL
						// type declarations, place the implied decimal places and offset the
						// zero-based start position.
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// An offset that does not parse is logged and then ends the JVM
								// with status 99, so a view with a wrong start position is never
								// written.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// SQL Server substring counts from one and the layout from
									// zero, hence the increment: offset "0" reads from position 1
									// and offset "10" from position 11. A column without an offset
									// attribute keeps the initial 0, since the increment only runs
									// when the attribute is present.
									offset += 1;
							}
						}
							
						// Alphanumeric columns are cast straight from the byte slice to a
						// character type of piclen characters, varchar when requested and char
						// otherwise.
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							// For table CUST, offset "4", length "10" and piclen "10" without
							// varchar this builds cast(substring([dbo].[CUST].[data],5,10) as
							// char(10)), with a trailing space before the alias.
							String colCast ="cast(substring([dbo].["+fromTable+"].[data],"+offset+","+value+") as "+sqldatatyup+") ";
							System.out.println("     "+seperator+colCast+field);
						} else {
							String sqldatatyup = "decimal";
							// Zoned numbers take four steps: the helper returns the signed digit
							// text, the inner convert makes it a whole decimal of piclen digits,
							// impliedScale moves the decimal point, and the outer convert fixes
							// precision and scale.
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// For piclen "7", place "2", offset "4" and length "7" this builds
								// convert(decimal(7,2),convert(decimal(7),[dbo].[zoned_numeric_bytes](substring([dbo].[T].[data],5,7)))
								// *.01), followed by the alias.
								coldisptype = "convert(" + sqldatatyup+colLength+",convert("+sqldatatyup+"("+values+"),[dbo].[zoned_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+")))"+impliedScale(place)+") ";
								System.out.println("     "+seperator+coldisptype+field);
							} else {
								// Packed numbers pass the raw bytes to
								// [dbo].[unpack_numeric_bytes], which returns sign and digits as
								// text, then convert that to decimal; with decimal places the
								// result is multiplied by a power-of-ten fraction.
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											// A non-numeric place falls back to one decimal place,
											// as in impliedScale, rather than stopping the view.
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										// The same multiplier impliedScale builds, without the
										// leading space and star: place "2" gives ".01" and place
										// "4" gives ".0001".
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										// With place "2", offset "8" and length "4" this prints
										// convert(decimal,[dbo].[unpack_numeric_bytes](substring([dbo].[T].[data],9,4)))
										// *.01 before the alias.
										String coldisptype= "convert(" + sqldatatyup+",[dbo].[unpack_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+"))) "+"*"+divby+" ";
										System.out.println("     "+seperator+coldisptype+field);
									} else {
										String colLength = "("+ values +")";
										// Without decimal places the packed value is converted to
										// decimal and used as it is.
										String coldisptype= "convert(" + sqldatatyup+",[dbo].[unpack_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+"))) ";
										System.out.println("     "+seperator+coldisptype+field);
									}
								} else {
									// Any other sqltype is handled as a binary integer cast
									// directly from its bytes; the SQL integer type is chosen from
									// piclen halved with integer division.
									String colLength = values + ",0";
									sqldatatyup = null;
									// piclen 10 halves to 5, above 4, so bigint; piclen 9 halves
									// to 4, so int; piclen 5 or 4 halve to 2, so smallint. A
									// piclen that is not a number throws NumberFormatException,
									// which the catch-all below logs.
									if((Integer.valueOf(values)/2) > 4) {
										sqldatatyup = "bigint";
									} else if((Integer.valueOf(values)/2) > 2) {
										sqldatatyup = "int";
									} else {
										sqldatatyup = "smallint";
									}
									// For offset "0", length "4" and int this prints
									// cast(substring([dbo].[T].[data],1,4) as int), then the
									// alias.
									String coldisptype="cast(substring([dbo].["+fromTable+"].[data],"+offset+","+value+") as "+sqldatatyup+") ";
									System.out.println("     "+seperator+coldisptype+field);
								}
							}
						} 
						// Switches the prefix to a comma once the first column is out.
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
			// The WHERE clause, if any, comes from the static viewWhereConds, and the statement
			// ends with a semicolon on its own line.
			System.out.println("  FROM "+fromTable);
			// Must run after FROM and before the final semicolon, because it prints its WHERE and
			// AND lines straight to System.out, which still points at the output file here.
			generateViewWhere();
			System.out.println(";");

		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			// Puts back the console stream saved before the redirect.
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}
	
	/**
	 * Oracle view with no materialization and no source table name.
	 */
	public static void generateOracleView(String xfdFileName, String outFileName,boolean varchar) {
		generateOracleView(xfdFileName, outFileName,varchar,false);
	}
	
	/**
	 * Oracle view with no source table name.
	 */
	public static void generateOracleView(String xfdFileName, String outFileName,boolean varchar, boolean materialized) {
		generateOracleView(xfdFileName, outFileName,varchar,materialized,null);
	}
	
	/**
	 * Writes an Oracle view over fromTable.data in the same leading-comma layout as the other
	 * dialects, with AS aliases. It calls zoned_numeric_bytes, unpack_numeric_bytes and
	 * blob_to_int, which come from printDatabaseHelperFunctions, and that method emits the MySQL
	 * script for ORACLE.
	 */
	public static void generateOracleView(String xfdFileName, String outFileName,boolean varchar, boolean materialized,String fromTable) {
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
			
			String seperator = "";
			boolean tfound = false;
			String group="";
			boolean gfound = true;
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					// Only the first group element with a name opens the view; after that gfound
					// is false and group elements are passed over.
					if ( gfound && xmlr.getLocalName().equals("group")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
								gfound =false;
								break;
							} 
						}
						// The materialized form adds BUILD IMMEDIATE, REFRESH FORCE and ON COMMIT
						// clauses before AS; both forms then open the select list with SELECT.
						if (materialized) {
							System.out.println("CREATE MATERIALIZED VIEW "+group+"_view");
							System.out.println("BUILD IMMEDIATE");
							System.out.println("REFRESH FORCE");
							System.out.println("ON COMMIT");
							System.out.println("AS");
						
							System.out.println("SELECT");
						} else {
							System.out.println("CREATE VIEW "+group+"_view AS");
							System.out.println("SELECT");
						}
					} else if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// A non-numeric offset is logged and ends the JVM with status 99;
								// otherwise the zero-based value is raised by one for the
								// one-based substring.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									offset += 1;
							}
						}
							
						// Alphanumeric bytes are cast to varchar(piclen) or char(piclen); offset
						// "4" and length "10" give cast(substring(CUST.data,5,10) as char(10)) AS
						// NAME.
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							String colCast ="cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatyup+")";
							System.out.println("     "+seperator+colCast+" AS "+field);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								// Precision and scale for the final cast: piclen "7" with place
								// "2" gives (7,2), so with offset "4" the column becomes
								// cast((zoned_numeric_bytes(T.data,5,7) *.01) as decimal(7,2)).
								// With no place it is (7) and no multiplier is added.
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// The scale multiplier applies the implied decimal point, and the
								// CAST to decimal(piclen[,place]) fixes the declared type.
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								System.out.println("     "+seperator+coldisptype+" AS "+field);
							} else {
								// Packed numbers: with decimal places the unpacked value is
								// multiplied by the fraction and cast to decimal(piclen,place);
								// without, it is cast to decimal(piclen).
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										// A place that does not parse falls back to one decimal
										// place, matching impliedScale.
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										// For piclen "9", place "2", offset "0" and length "5"
										// this gives cast((unpack_numeric_bytes(T.data,1,5) *.01)
										// as decimal(9,2)).
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									} else {
										String colLength = "("+ values +")";
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									}
								} else {
									// Binary integers are decoded by blob_to_int from the sliced
									// bytes, with the byte length passed as its second argument.
									sqldatatyup = "integer";
									String colLength = values + ",0";
									// For offset "6" and length "2" this gives
									// blob_to_int(substring(T.data,7,2),2). The MySQL-script
									// blob_to_int reads the bytes as one unsigned hex number and
									// maps values above 2147483647 to negatives.
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									System.out.println("     "+seperator+coldisptype+" AS "+field);
								}
							}
						} 
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
			// Ends with FROM fromTable, any WHERE lines from generateViewWhere and a semicolon,
			// whether or not the view is materialized.
			System.out.println("  FROM "+fromTable);
			generateViewWhere();
			System.out.println(";");

		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}
	
	/**
	 *  DB2 view generator
	 */
	public static void generateDB2View(String xfdFileName, String outFileName,boolean varchar) {
		// DB2 view with no materialization and no source table name.
		generateDB2View(xfdFileName, outFileName,varchar,false);
	}
	
	/**
	 *  DB2 view generator
	 */
	public static void generateDB2View(String xfdFileName, String outFileName,boolean varchar, boolean materialized) {
		// DB2 view with no source table name.
		generateDB2View(xfdFileName, outFileName,varchar,materialized,null);
	}
	
	
	
	/**
	 * Writes a DB2 view over fromTable.data; with materialized it instead writes a CREATE TABLE
	 * ... AS (SELECT ...) table that the system maintains, followed by REFRESH TABLE. Column
	 * decoding mirrors the Oracle and MySQL writers, except that alphanumeric columns pass through
	 * unhex, one of the functions printDB2Functions defines.
	 */
	public static void generateDB2View(String xfdFileName, String outFileName,boolean varchar, boolean materialized,String fromTable) {
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			String seperator = "";
			String group="";
			boolean gfound = true;
			boolean tfound = false;
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( gfound && xmlr.getLocalName().equals("group")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
								gfound =false;
								break;
							} 
						}
						// The materialized form is a table defined by a query, so the select list
						// is opened with a parenthesis that the tail after the loop closes.
						if(materialized) {
							System.out.println("CREATE TABLE "+group+"_view AS");
							System.out.println("(SELECT");
						} else {
							System.out.println("CREATE VIEW "+group+"_view AS");
							System.out.println("SELECT");
						}
					} else if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// The offset parse works as in the other writers: a bad value ends
								// the JVM with status 99, and a good one is raised by one for the
								// one-based substring.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									offset += 1;
							}
						}
							
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatype = "";
							if(varchar) {
								sqldatatype = "varchar("+ colLength + ")";
							} else {
								sqldatatype = "char(" + colLength + ")";
							}
							// The slice is cast to char or varchar and handed to unhex, which in
							// the DB2 script takes VARCHAR FOR BIT DATA and returns it unchanged
							// as VARCHAR, re-typing the bytes as character data. Offset "4" and
							// length "10" give unhex(cast(substring(T.data,5,10) as char(10))).
							String colCast ="unhex(cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatype+"))";
							System.out.println("     "+seperator+colCast+" AS "+field);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// Same zoned expression as Oracle and MySQL: piclen "5", place
								// "1", offset "2" and length "5" give
								// cast((zoned_numeric_bytes(T.data,3,5) *.1) as decimal(5,1)).
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								System.out.println("     "+seperator+coldisptype+" AS "+field);
							} else {
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										// Packed with places; for place "3" the multiplier is .001
										// and the cast is decimal(piclen,3).
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									} else {
										String colLength = "("+ values +")";
										// Packed without places becomes
										// cast(unpack_numeric_bytes(T.data,start,length) as
										// decimal(piclen)); the DB2 helper returns at most 18
										// characters of sign and digits.
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									}
								} else {
									sqldatatyup = "integer";
									String colLength = values + ",0";
									// The DB2 blob_to_int hex-encodes the bytes, reverses the hex
									// string and sums each digit times 16 to the power of its
									// position. Bytes 01 02 give 258, the same as reading them
									// most significant byte first.
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									System.out.println("     "+seperator+coldisptype+" AS "+field);
								}
							}
						} 
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
			// The materialized tail closes the parenthesised select and adds the deferred-refresh
			// clauses. This path does not call generateViewWhere, so stored WHERE conditions are
			// not applied to the materialized table.
			if(materialized) {
				System.out.println("  FROM "+fromTable+" )");
				System.out.println("DATA INITIALLY DEFERRED");
				System.out.println("REFRESH DEFERRED");
				System.out.println("MAINTAINED BY SYSTEM");
				System.out.println("ENABLE QUERY OPTIMIZATION");
				// Ends the CREATE TABLE statement so that the REFRESH TABLE after it runs as its
				// own statement and fills the deferred table.
				System.out.println(";");
				System.out.println(" ");
				// The name here is built from the group name plus "_view", the same as the CREATE
				// above.
				System.out.println("REFRESH TABLE "+group+"_view");
				
			} else {
				// The plain view ends with FROM and any WHERE lines; the shared semicolon below
				// then ends either the view or the REFRESH TABLE statement.
				System.out.println("  FROM "+fromTable);
				generateViewWhere();
			}
			System.out.println(";");
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}
		

	/**
	 * PostgreSQL view with no materialization and no source table name.
	 */
	public static void generatePostgresView(String xfdFileName, String outFileName,boolean varchar) {
		generatePostgresView(xfdFileName, outFileName, varchar,false);
	}
	
	/**
	 * PostgreSQL view with no source table name.
	 */
	public static void generatePostgresView(String xfdFileName, String outFileName,boolean varchar, boolean materialized) {
		generatePostgresView(xfdFileName, outFileName, varchar,materialized,null);
	}
	
	/**
	 *  Postgres view generator
	 */
	public static void generatePostgresView(String xfdFileName, String outFileName,boolean varchar, boolean materialized,String fromTable) {
		// Writes a PostgreSQL view or materialized view over fromTable.data. It uses :: casts and
		// a plain multiplication for decimal places, decodes binary integers with bytea_to_int,
		// and relies on the helpers from printPostgresFunctions. It also closes the output file
		// itself before the finally block restores System.out.
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			String seperator = "";
			String group="";
			boolean tfound = false;
			int event = 0;
			boolean gfound = true;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					// Only the first group element with a name opens the view; gfound then turns
					// false.
					if ( gfound && xmlr.getLocalName().equals("group")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
								gfound =false;
								break;
							} 
						}
						// CREATE MATERIALIZED VIEW and CREATE VIEW share the rest of the header; a
						// materialized view also gets WITH DATA after the WHERE clause.
						if(materialized) {
							System.out.println("CREATE MATERIALIZED VIEW "+group+"_view AS");
						} else {
							System.out.println("CREATE VIEW "+group+"_view AS");
						}
						System.out.println("SELECT");
					} else if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// A non-numeric offset logs and ends the JVM with status 99; a
								// valid one is moved from zero-based to one-based.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									offset += 1;
							}
						}
						String coldisptype=null;
						// Alphanumeric bytes are turned into text with encode(...,'escape') and
						// then cast with ::, to unbounded character varying when varchar is set or
						// to char(piclen) otherwise.
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "character varying";
							if(varchar) {
								sqldatatyup = "character varying";
							} else {
								sqldatatyup = "char("+ colLength + ")";
							}
							// For offset "4", length "10", piclen "10" and no varchar this gives
							// encode(substring(T.data,5,10),'escape')::char(10) AS NAME.
							coldisptype ="encode(substring("+fromTable+".data,"+offset+","+value+"),'escape')::"+sqldatatyup;
							System.out.println("     "+seperator+coldisptype+" AS "+field);
						} else {
							String sqldatatyup = "numeric";
							// Zoned numbers: the helper's signed digit text is cast to numeric.
							// With places it is multiplied by the fraction; without, it is cast to
							// numeric(piclen).
							if(sqltype.equals("NZ")) {
							    //zoned decimal
							    String colLength = "("+ values + (place != null ? ","+place : "")+")";
								if (place != null) {
									int pcnt = 1;
									try {
										pcnt = Integer.parseInt(place);
									} catch  (NumberFormatException nfe) {
										pcnt = 1;
									}
									// Built like impliedScale but written with spaces around the
									// star: place "2" gives the suffix " * .01".
									String divby= "."+String.format("%0" + pcnt +"d", 1);
									colLength = "("+ values + "," + place + ")";
									// For offset "0", length "7" and place "2" this gives
									// zoned_numeric_bytes(T.data,1,7)::numeric * .01; no precision
									// or scale is declared on this branch.
									coldisptype = "zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup + " * " + divby;									
									System.out.println("     "+seperator+coldisptype+" AS "+field);
								} else {
									colLength = "("+ values +")";
									// Without places the text is cast to numeric(piclen), for
									// example ::numeric(5) for piclen "5".
									coldisptype = "zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup+colLength;
									System.out.println("     "+seperator+coldisptype+" AS "+field);
								}
							} else {
								if(sqltype.equals("NP")) {
									// packed decimal
								    String colLength = "("+ values + (place != null ? ","+place : "")+")";
									if (place != null) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										colLength = "("+ values + "," + place + ")";
										// Packed with places gives
										// unpack_numeric_bytes(T.data,start,length)::numeric * .01
										// for place "2".
										coldisptype = "unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup + " * " + divby;
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									} else {
										colLength = "("+ values +")";
										// Packed without places is cast to numeric with no
										// precision given.
										coldisptype = "unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+ sqldatatyup;
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									}
								} else {
									// binary int
									 String colLength = values + ",0";
									 // The Postgres bytea_to_int combines one to four bytes, most
									 // significant first, and raises an exception for any other
									 // length, so binary columns need a length of 1 to 4 for the
									 // view to be queried.
									 coldisptype="bytea_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									 System.out.println("     "+seperator+coldisptype+" AS "+field);
								}
							}
						} 
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
						//nothing yet
					}
				}
			}
			System.out.println("  FROM "+fromTable);
			generateViewWhere();
			// WITH DATA comes after the WHERE clause, so the materialized view is filled when it
			// is created.
			if(materialized) {
				System.out.println("WITH DATA");
			}
			System.out.println(";");
			// Closing here flushes the view text to the file; when writing to the console, ps
			// stays null and the console is never closed.
			if (ps != null) {
				ps.close();
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}


	/**
	 * Mysql View
	 * @param xfdFileName
	 * @param outFileName
	 */
	public static void generateMySQLView(String xfdFileName, String outFileName,boolean varchar) {
		// MySQL view with no source table name.
		generateMySQLView(xfdFileName, outFileName, varchar,null);
	}

	/**
	 * Mysql View
	 * @param xfdFileName
	 * @param outFileName
	 * @param varchar
	 * @param fromTable
	 */
	public static void generateMySQLView(String xfdFileName, String outFileName,boolean varchar,String fromTable) {
		// Writes a MySQL CREATE VIEW over fromTable.data. It has no materialized form, and its
		// column expressions are the same as the Oracle writer's, calling the functions
		// printMySQLFunctions defines.
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			String seperator = "";
			boolean tfound = false;
			String group="";
			boolean gfound = true;
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					// The first group element with a name sets the view name; later group elements
					// are passed over once gfound is false.
					if ( gfound && xmlr.getLocalName().equals("group")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								group = xmlr.getAttributeValue(i);
								gfound =false;
								break;
							} 
						}
						System.out.println("CREATE VIEW "+group+"_view AS");
						System.out.println("SELECT");
					} else 
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								field = xmlr.getAttributeValue(i);
							} else 
							if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else 
							if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else 
							if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else 
							if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else 
							if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								// An unparseable offset is logged and ends the JVM with status 99;
								// a valid one is raised by one for SQL's one-based substring.
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									offset += 1;
						}
						}
							
						// Alphanumeric columns are cast from the byte slice to varchar(piclen) or
						// char(piclen), depending on varchar.
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							// For offset "0", length "3", piclen "3" and varchar this gives
							// cast(substring(T.data,1,3) as varchar(3)) AS CODE.
							String colCast ="cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatyup+")";
							System.out.println("     "+seperator+colCast+" AS "+field);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// impliedScale supplies the multiplier, so place "2" puts " *.01"
								// inside the parentheses before the cast to decimal(piclen,2).
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								System.out.println("     "+seperator+coldisptype+" AS "+field);
							} else {
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										// Packed with places: the unpacked value is multiplied by
										// the fraction, e.g. .01, and cast to
										// decimal(piclen,place).
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									} else {
										String colLength = "("+ values +")";
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										System.out.println("     "+seperator+coldisptype+" AS "+field);
									}
								} else {
									sqldatatyup = "integer";
									String colLength = values + ",0";
									// Binary integers go through blob_to_int with the byte length
									// as second argument, e.g.
									// blob_to_int(substring(T.data,9,4),4) for offset "8" and
									// length "4".
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									System.out.println("     "+seperator+coldisptype+" AS "+field);
								}
							}
						} 
						if(!tfound) {
							seperator=",";
							tfound=true;
						}
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
			// Ends with FROM fromTable, any WHERE lines from the stored conditions, and a
			// semicolon.
			System.out.println("  FROM "+fromTable);
			generateViewWhere();
			System.out.println(";");

		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}

	/**
	 * Prints the PostgreSQL helper script that the Postgres view and mapping expressions call. A
	 * DO block first sets the current database's bytea_output to escape. The script then creates
	 * or replaces bytea_to_int, pack_numeric_bytes, unpack_numeric_bytes and zoned_numeric_bytes
	 * in the public schema.
	 */
	private static void printPostgresFunctions() {
		// As the script reads, bytea_to_int combines 1 to 4 bytes most significant first, so bytes
		// 01 02 give (1<<8)+2 = 258. unpack_numeric_bytes hex-encodes the slice, takes a final d
		// as minus and anything else as plus, and returns the sign plus the remaining hex digits,
		// so bytes 12 3d give -123. pack_numeric_bytes goes the other way: "-12.5" with size 3
		// gives 00125d.
		String pgSqlStatements[] = 
					{"-- Set bytea output in case default is set to hex                                             ", 
			    	 "DO $$                                                                                         ",
			    	 "BEGIN                                                                                         ",
			    	 "   execute 'alter database '||current_database()||' set bytea_output = ''escape''';           ",
			    	 "END;                                                                                          ",
			    	 "$$                                                                                            ",
			    	 "   ;                                                                                          ",
			    	 "                                                                                              ",
			    	 "-- Function: public.bytea_to_int(bytea, integer)                                              ",
			    	 "                                                                                              ",
			    	 "-- DROP FUNCTION public.bytea_to_int(bytea, integer);                                         ",
			    	 "                                                                                              ",
			    	 "CREATE OR REPLACE FUNCTION public.bytea_to_int(                                               ",
			    	 "    i_bytes bytea,                                                                            ",
			    	 "    i_bytes_len integer)                                                                      ",
			    	 "  RETURNS integer AS                                                                          ",
			    	 "$BODY$               DECLARE                                                                  ",
			    	 "      v_hex_bytes TEXT;                                                                       ",
			    	 "      v_ret_val INTEGER;                                                                      ",
			    	 "      b1 INTEGER;                                                                             ",
			    	 "      b2 INTEGER;                                                                             ",
			    	 "      b3 INTEGER;                                                                             ",
			    	 "      b4 INTEGER;                                                                             ",
			    	 "                                                                                              ",
			    	 "   BEGIN                                                                                      ",
			    	 "       IF i_bytes_len = 1 THEN                                                                ",
			    	 "             b1 = get_byte(i_bytes, 0);                                                       ",
			    	 "             v_ret_val = b1;                                                                  ",
			    	 "       ELSE                                                                                   ",
			    	 "          IF i_bytes_len = 2 THEN                                                             ",
			    	 "                b1 = get_byte(i_bytes, 0);                                                    ",
			    	 "                b2 = get_byte(i_bytes, 1);                                                    ",
			    	 "                v_ret_val = (b1 << 8) + b2;                                                   ",
			    	 "          ELSE                                                                                ",
			    	 "             IF i_bytes_len = 3 THEN                                                          ",
			    	 "                  b1 = get_byte(i_bytes, 0);                                                  ",
			    	 "                  b2 = get_byte(i_bytes, 1);                                                  ",
			    	 "                  b3 = get_byte(i_bytes, 2);                                                  ",
			    	 "                  v_ret_val = (b1 << 16) + (b2 << 8) + b3;                                    ",
			    	 "             ELSE                                                                             ",
			    	 "                IF i_bytes_len = 4 THEN                                                       ",
			    	 "                     b1 = get_byte(i_bytes, 0);                                               ",
			    	 "                     b2 = get_byte(i_bytes, 1);                                               ",
			    	 "                     b3 = get_byte(i_bytes, 2);                                               ",
			    	 "                     b4 = get_byte(i_bytes, 3);                                               ",
			    	 "                     v_ret_val = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;                    ",
			    	 "                ELSE                                                                          ",
			    	 "                    RAISE EXCEPTION 'Unimplemented integer size --> %', i_bytes_len           ",
			    	 "                         USING HINT = 'Please check with programmer';                         ",
			    	 "                END IF;                                                                       ",
			    	 "             END IF;                                                                          ",
			    	 "          END IF;                                                                             ",
			    	 "       END IF;                                                                                ",
			    	 "                                                                                              ",
			    	 "       return v_ret_val;                                                                      ",
			    	 "                                                                                              ",
			    	 "   END;$BODY$                                                                                 ",
			    	 "  LANGUAGE plpgsql VOLATILE                                                                   ",
			    	 "  COST 100;                                                                                   ",
			    	 "                                                                                              ",
			    	 "                                                                                              ",
			    	 "-- Function: public.pack_numeric_bytes(text, integer)                                         ",
			    	 "                                                                                              ",
			    	 "-- DROP FUNCTION public.pack_numeric_bytes(text, integer);                                    ",
			    	 "                                                                                              ",
			    	 "CREATE OR REPLACE FUNCTION public.pack_numeric_bytes(                                         ",
			    	 "    i_numeric_string text,                                                                    ",
			    	 "    i_pd_size integer)                                                                        ",
			    	 "  RETURNS text AS                                                                             ",
			    	 "$BODY$    DECLARE                                                                             ",
			    	 "                                                                                              ",
			    	 "      v_numeric_string TEXT;                                                                  ",
			    	 "      v_hex_string TEXT := '';                                                                ",
			    	 "      v_ret_pd_string TEXT := '';                                                             ",
			    	 "      v_num_str_len INTEGER := 0;                                                             ",
			    	 "      v_sign_ind INTEGER := 0;                                                                ",
			    	 "      v_remainder INTEGER := 0;                                                               ",
			    	 "      v_hex_size INTEGER := i_pd_size * 2;                                                    ",
			    	 "   BEGIN                                                                                      ",
			    	 "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
			    	 "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
			    	 "         into v_numeric_string;                                                               ",
			    	 "       select encode(v_numeric_string::BYTEA,'hex') into v_hex_string;                        ",
			    	 "       select length(v_hex_string) into v_num_str_len;                                        ",
			    	 "                                                                                              ",
			    	 "        FOR i IN 1 .. v_num_str_len LOOP                                                      ",
			    	 "           v_remainder := i % 2;                                                              ",
			    	 "           IF v_remainder = 0 THEN                                                            ",
			    	 "              v_ret_pd_string := v_ret_pd_string || substring(v_hex_string,i,1);              ",
			    	 "           END IF;                                                                            ",
			    	 "        END LOOP;                                                                             ",
			    	 "                                                                                              ",
			    	 "        IF v_sign_ind = 0 THEN                                                                ",
			    	 "           v_ret_pd_string := v_ret_pd_string || 'c'::TEXT;                                   ",
			    	 "        ELSE                                                                                  ",
			    	 "           v_ret_pd_string := v_ret_pd_string || 'd'::TEXT;                                   ",
			    	 "        END IF;                                                                               ",
			    	 "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
			    	 "           v_ret_pd_string := lpad(v_ret_pd_string, v_hex_size, '0');                         ",
			    	 "        ELSE                                                                                  ",
			    	 "           v_remainder := length(v_ret_pd_string) - v_hex_size;                               ",
			    	 "           v_ret_pd_string := substring(v_ret_pd_string from v_remainder);                    ",
			    	 "        END IF;                                                                               ",
			    	 "                                                                                              ",
			    	 "        RETURN v_ret_pd_string;                                                               ",
			    	 "    END;$BODY$                                                                                ",
			    	 "  LANGUAGE plpgsql VOLATILE                                                                   ",
			    	 "  COST 100;                                                                                   ",
			    	 "                                                                                              ",
			    	 "                                                                                              ",
			    	 "-- Function: public.unpack_numeric_bytes(bytea, integer, integer)                             ",
			    	 "                                                                                              ",
			    	 "-- DROP FUNCTION public.unpack_numeric_bytes(bytea, integer, integer);                        ",
			    	 "                                                                                              ",
			    	 "CREATE OR REPLACE FUNCTION public.unpack_numeric_bytes(                                       ",
			    	 "    i_bytes bytea,                                                                            ",
			    	 "    i_bytes_start integer,                                                                    ",
			    	 "    i_bytes_len integer)                                                                      ",
			    	 "  RETURNS text AS                                                                             ",
			    	 "$BODY$            DECLARE                                                                     ",
			    	 "        v_length INTEGER;                                                                     ",
			    	 "        v_hex_sign TEXT;                                                                      ",
			    	 "        v_hex_string TEXT;                                                                    ",
			    	 "        v_sign TEXT;                                                                          ",
			    	 "        v_num_edited TEXT;                                                                    ",
			    	 "                                                                                              ",
			    	 "    BEGIN                                                                                     ",
			    	 "        select encode(                                                                        ",
			    	 "        \t\tsubstring(i_bytes ::bytea from i_bytes_start for i_bytes_len),'hex')           ",
			    	 "\t      into v_hex_string;                                                                   ",
			    	 "        select length(v_hex_string) into v_length;                                            ",
			    	 "        select substring(v_hex_string from v_length for 1) into v_hex_sign;                   ",
			    	 "        IF v_hex_sign = 'd' THEN                                                              ",
			    	 "           v_sign := '-';                                                                     ",
			    	 "        ELSE                                                                                  ",
			    	 "           v_sign := '+';                                                                     ",
			    	 "        END If;                                                                               ",
			    	 "        select v_sign || substring(v_hex_string from 1 for (v_length - 1)::INTEGER)           ",
			    	 "          into v_num_edited;                                                                  ",
			    	 "                                                                                              ",
			    	 "        RETURN v_num_edited;                                                                  ",
			    	 "    END;$BODY$                                                                                ",
			    	 "  LANGUAGE plpgsql VOLATILE                                                                   ",
			    	 "  COST 100;                                                                                   ",
			    	 "                                                                                              ",
			    	 "                                                                                              ",
			    	 "-- Function: public.zoned_numeric_bytes(bytea, integer, integer)                              ",
			    	 "                                                                                              ",
			    	 "-- DROP FUNCTION public.zoned_numeric_bytes(bytea, integer, integer);                         ",
			    	 "                                                                                              ",
			    	 "CREATE OR REPLACE FUNCTION public.zoned_numeric_bytes(                                        ",
			    	 "    i_bytes bytea,                                                                            ",
			    	 "    i_bytes_start integer,                                                                    ",
			    	 "    i_bytes_len integer)                                                                      ",
			    	 "  RETURNS text AS                                                                             ",
			    	 "$BODY$            DECLARE                                                                     ",
			    	 "        v_edit_str TEXT;                                                                      ",
			    	 "        v_length INTEGER;                                                                     ",
			    	 "        v_x_sign TEXT;                                                                        ",
			    	 "        v_last_digit TEXT;                                                                    ",
			    	 "        v_sign TEXT;                                                                          ",
			    	 "        v_num_edited TEXT;                                                                    ",
			    	 "                                                                                              ",
			    	 "    BEGIN                                                                                     ",
			    	 "      --RAISE INFO 'i_bytes --> %', i_bytes;                                                  ",
			    	 "        select replace(replace(                                                               ",
			    	 "            encode(substring(i_bytes from i_bytes_start for i_bytes_len),'escape'::text),' ','0'),'\\00','0')  ",
			    	 "          into v_edit_str;                                                                    ",
			    	 "        select length(v_edit_str) into v_length;                                              ",
			    	 "        select substring(v_edit_str from v_length for 1) into v_x_sign;                       ",
			    	 "      --RAISE INFO 'v_x_sign --> %', v_x_sign;                                                ",
			    	 "       IF v_x_sign = 'p' or v_x_sign = '}' THEN                                               ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '0';                                                                ",
			    	 "       ELSE IF v_x_sign = 'q' or v_x_sign = 'J' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '1';                                                                ",
			    	 "       ELSE IF v_x_sign = 'r' or v_x_sign = 'K' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '2';                                                                ",
			    	 "       ELSE IF v_x_sign = 's' or v_x_sign = 'L' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '3';                                                                ",
			    	 "       ELSE IF v_x_sign = 't' or v_x_sign = 'M' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '4';                                                                ",
			    	 "       ELSE IF v_x_sign = 'u' or v_x_sign = 'N' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '5';                                                                ",
			    	 "       ELSE IF v_x_sign = 'v' or v_x_sign = 'O' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '6';                                                                ",
			    	 "       ELSE IF v_x_sign = 'w' or v_x_sign = 'P' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '7';                                                                ",
			    	 "       ELSE IF v_x_sign = 'x' or v_x_sign = 'Q' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '8';                                                                ",
			    	 "       ELSE IF v_x_sign = 'y' or v_x_sign = 'R' THEN                                          ",
			    	 "          v_sign := '-';                                                                      ",
			    	 "          v_last_digit := '9';                                                                ",
			    	 "        ELSE                                                                                  ",
			    	 "           v_sign := '+';                                                                     ",
			    	 "           v_last_digit := v_x_sign;                                                          ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "      --RAISE INFO 'v_sign --> %', v_sign;                                                    ",
			    	 "      --RAISE INFO 'v_last_digit --> %', v_last_digit;                                        ",
			    	 "        IF v_last_digit = '+' or v_last_digit = '-' THEN                                      ",
			    	 "           select v_edit_str into v_num_edited;                                               ",
			    	 "           select v_last_digit|| substring(v_edit_str from 1 for (v_length - 1))              ",
			    	 "             into v_num_edited;                                                               ",
			    	 "        ELSE                                                                                  ",
			    	 "           select v_sign || substring(v_edit_str from 1 for (v_length - 1)) || v_last_digit   ",
			    	 "             into v_num_edited;                                                               ",
			    	 "        END If;                                                                               ",
			    	 "                                                                                              ",
			    	 "      --RAISE INFO 'v_num_edited --> %', v_num_edited;                                        ",
			    	 "                                                                                              ",
			    	 "        RETURN v_num_edited;                                                                  ",
			    	 "    END; $BODY$                                                                               ",
			    	 "  LANGUAGE plpgsql VOLATILE                                                                   ",
			    	 "  COST 100;                                                                                   ",
			    	 "                                                                                              ",
			    	 "                                                                                              "					
					};
		// In the script, zoned_numeric_bytes reads the slice as escaped text with spaces and
		// escaped zero bytes turned into 0. A final p to y or }, J to R marks a negative value and
		// stands for digits 0 to 9, so 0012q gives -00121; a trailing + or - is moved to the front
		// instead. Each line is printed as it stands.
		for(String pgsql : pgSqlStatements) {
			System.out.println(pgsql);
		}
	}
	
	/**
	 * Prints the MySQL helper script, which is also used for ORACLE: blob_to_int,
	 * pack_numeric_bytes, unpack_numeric_bytes and zoned_numeric_bytes, each ended by a line
	 * holding only a semicolon. blob_to_int turns the bytes' hex form into an unsigned number and,
	 * above 2147483647, subtracts it from 4294967296 and negates, so bytes FF FF FF FE give -2.
	 */
	private static void printMySQLFunctions() {
		// In this script unpack_numeric_bytes takes an uppercase D as the minus sign, and
		// zoned_numeric_bytes replaces spaces with 0 and maps only the lowercase letters p to y to
		// a minus sign with digits 0 to 9.
		String mySQLStatements[] = 
					{"                                                                                              ",
			    	 "--DROP FUNCTION blob_to_int;                                                                  ",
			    	 "CREATE FUNCTION blob_to_int(                                                                  ",
			    	 "    i_blob blob,                                                                              ",
			    	 "    i_blob_len integer) RETURNS integer                                                       ",
			    	 "BEGIN                                                                                         ",
			    	 "      DECLARE v_ret_unsigned INTEGER UNSIGNED;                                                ",
			    	 "      DECLARE v_hold_unsigned INTEGER UNSIGNED;                                               ",
			    	 "      DECLARE v_ret_int INTEGER;                                                              ",
			    	 "      DECLARE i INTEGER;                                                                      ",
			    	 "                                                                                              ",
			    	 "      select cast(conv(hex(i_blob),16,10) AS UNSIGNED) into v_ret_unsigned;                   ",
			    	 "      IF v_ret_unsigned > 2147483647 THEN                                                     ",
			    	 "           set v_hold_unsigned = cast((4294967296 - v_ret_unsigned) AS UNSIGNED);             ",
			    	 "           set v_ret_int = cast(v_hold_unsigned AS SIGNED) * -1;                              ",
			    	 "      ELSE                                                                                    ",
			    	 "           set v_ret_int = cast(v_ret_unsigned AS SIGNED);                                    ",
			    	 "      END IF;                                                                                 ",
			    	 "                                                                                              ",
			    	 "      RETURN v_ret_int;                                                                       ",
			    	 "END                                                                                           ",
			    	 ";                                                                                             ",
			    	 "                                                                                              ",
			    	 "--DROP FUNCTION pack_numeric_bytes;                                                           ",
			    	 "CREATE FUNCTION pack_numeric_bytes(                                                           ",
			    	 "    i_numeric_string text,                                                                    ",
			    	 "    i_pd_size integer) RETURNS text                                                           ",
			    	 "BEGIN                                                                                         ",
			    	 "      DECLARE v_numeric_string TEXT;                                                          ",
			    	 "      DECLARE v_hex_string TEXT;                                                              ",
			    	 "      DECLARE v_ret_pd_string TEXT;                                                           ",
			    	 "      DECLARE v_num_str_len INTEGER;                                                          ",
			    	 "      DECLARE v_sign_ind INTEGER;                                                             ",
			    	 "      DECLARE v_remainder INTEGER;                                                            ",
			    	 "      DECLARE v_hex_size INTEGER;                                                             ",
			    	 "      DECLARE i INTEGER;                                                                      ",
			    	 "                                                                                              ",
			    	 "                                                                                              ",
			    	 "      SET v_hex_string = '';                                                                  ",
			    	 "      SET v_ret_pd_string = '';                                                               ",
			    	 "      SET v_num_str_len = 0;                                                                  ",
			    	 "      SET v_sign_ind  = 0;                                                                    ",
			    	 "      SET v_remainder = 0;                                                                    ",
			    	 "      SET v_hex_size = i_pd_size * 2;                                                         ",
			    	 "                                                                                              ",
			    	 "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
			    	 "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
			    	 "         into v_numeric_string;                                                               ",
			    	 "       select hex(v_numeric_string) into v_hex_string;                                        ",
			    	 "       select length(v_hex_string) into v_num_str_len;                                        ",
			    	 "                                                                                              ",
			    	 "\t   SET i=0;                                                                                ",
			    	 "\t   myloop:LOOP                                                                             ",
			    	 "           SET i = i + 1;                                                                     ",
			    	 "           IF i > v_num_str_len THEN                                                          ",
			    	 "              LEAVE myloop;                                                                   ",
			    	 "\t\t   END IF;                                                                             ",
			    	 "           SET v_remainder = i % 2;                                                           ",
			    	 "           IF v_remainder = 0 THEN                                                            ",
			    	 "              select concat(v_ret_pd_string, substring(v_hex_string,i,1))                     ",
			    	 "                into v_ret_pd_string;                                                         ",
			    	 "           END IF;                                                                            ",
			    	 "        END LOOP myloop;                                                                      ",
			    	 "                                                                                              ",
			    	 "        IF v_sign_ind = 0 THEN                                                                ",
			    	 "           select concat(v_ret_pd_string, 'C') into v_ret_pd_string;                          ",
			    	 "        ELSE                                                                                  ",
			    	 "           select concat(v_ret_pd_string, 'D') into v_ret_pd_string;                          ",
			    	 "        END IF;                                                                               ",
			    	 "                                                                                              ",
			    	 "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
			    	 "           select lpad(v_ret_pd_string, v_hex_size, '0') into v_ret_pd_string;                ",
			    	 "        ELSE                                                                                  ",
			    	 "           SET v_remainder = length(v_ret_pd_string) - v_hex_size;                            ",
			    	 "           IF v_remainder = 0 THEN                                                            ",
			    	 "              SET v_remainder = 1;                                                            ",
			    	 "\t\t   END IF;                                                                             ",
			    	 "           select substring(v_ret_pd_string, v_remainder) into v_ret_pd_string;               ",
			    	 "        END IF;                                                                               ",
			    	 "                                                                                              ",
			    	 "        RETURN (v_ret_pd_string);                                                             ",
			    	 "END                                                                                           ",
			    	 ";                                                                                             ",
			    	 "                                                                                              ",
			    	 "--DROP FUNCTION unpack_numeric_bytes;                                                         ",
			    	 "CREATE FUNCTION unpack_numeric_bytes(                                                         ",
			    	 "    i_bytes blob,                                                                             ",
			    	 "    i_bytes_start integer,                                                                    ",
			    	 "    i_bytes_len integer) RETURNS text                                                         ",
			    	 "BEGIN                                                                                         ",
			    	 " DECLARE v_length INTEGER;                                                                    ",
			    	 " DECLARE v_hex_sign TEXT;                                                                     ",
			    	 " DECLARE v_hex_string TEXT;                                                                   ",
			    	 " DECLARE v_sign TEXT;                                                                         ",
			    	 " DECLARE v_num_edited TEXT;                                                                   ",
			    	 "                                                                                              ",
			    	 "        select hex(substring(i_bytes,i_bytes_start, i_bytes_len)) into v_hex_string;          ",
			    	 "        select length(v_hex_string) into v_length;                                            ",
			    	 "        select substring(v_hex_string,v_length,1) into v_hex_sign;                            ",
			    	 "        case v_hex_sign                                                                       ",
			    	 "        when 'D' THEN                                                                         ",
			    	 "           SET v_sign = '-';                                                                  ",
			    	 "        ELSE                                                                                  ",
			    	 "           SET v_sign = '+';                                                                  ",
			    	 "        END case;                                                                             ",
			    	 "        set v_length = v_length - 1;                                                          ",
			    	 "        select concat(v_sign, substring(v_hex_string,1,v_length)) into v_num_edited;          ",
			    	 "                                                                                              ",
			    	 "        RETURN (v_num_edited);                                                                ",
			    	 "END                                                                                           ",
			    	 ";                                                                                             ",
			    	 "                                                                                              ",
			    	 "--DROP FUNCTION zoned_numeric_bytes;                                                          ",
			    	 "                                                                                              ",
			    	 "CREATE FUNCTION zoned_numeric_bytes(                                                          ",
			    	 "    i_bytes blob,                                                                             ",
			    	 "    i_bytes_start integer,                                                                    ",
			    	 "    i_bytes_len integer)                                                                      ",
			    	 "  RETURNS text                                                                                ",
			    	 "                                                                                              ",
			    	 "BEGIN                                                                                         ",
			    	 "  DECLARE v_edit_str TEXT;                                                                    ",
			    	 "  DECLARE v_length INTEGER;                                                                   ",
			    	 "  DECLARE v_x_sign TEXT;                                                                      ",
			    	 "  DECLARE v_last_digit TEXT;                                                                  ",
			    	 "  DECLARE v_sign TEXT;                                                                        ",
			    	 "  DECLARE v_num_edited TEXT;                                                                  ",
			    	 "                                                                                              ",
			    	 "        select replace(substring(i_bytes,i_bytes_start,i_bytes_len),' ','0')                  ",
			    	 "          into v_edit_str;                                                                    ",
			    	 "        call log_msg(concat('v_edit_str is: ', v_edit_str));                                  ",
			    	 "        select length(v_edit_str) into v_length;                                              ",
			    	 "        select substring(v_edit_str,v_length,1) into v_x_sign;                                ",
			    	 "        call log_msg(concat('v_x_sign is: ', v_x_sign));                                      ",
			    	 "                                                                                              ",
			    	 "        IF v_x_sign = 'p' THEN                                                                ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '0';                                                            ",
			    	 "        ELSE IF v_x_sign = 'q' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '1';                                                            ",
			    	 "        ELSE IF v_x_sign = 'r' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '2';                                                            ",
			    	 "        ELSE IF v_x_sign = 's' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '3';                                                            ",
			    	 "        ELSE IF v_x_sign = 't' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '4';                                                            ",
			    	 "        ELSE IF v_x_sign = 'u' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '5';                                                            ",
			    	 "        ELSE IF v_x_sign = 'v' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '6';                                                            ",
			    	 "        ELSE IF v_x_sign = 'w' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '7';                                                            ",
			    	 "        ELSE IF v_x_sign = 'x' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '8';                                                            ",
			    	 "        ELSE IF v_x_sign = 'y' THEN                                                           ",
			    	 "           set v_sign = '-';                                                                  ",
			    	 "           set v_last_digit = '9';                                                            ",
			    	 "        ELSE                                                                                  ",
			    	 "           set v_sign = '+';                                                                  ",
			    	 "           set v_last_digit = v_x_sign;                                                       ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        END If;                                                                               ",
			    	 "        select concat(v_sign, substring(v_edit_str,1,(v_length - 1)), v_last_digit)           ",
			    	 "          into v_num_edited;                                                                  ",
			    	 "                                                                                              ",
			    	 "                                                                                              ",
			    	 "        RETURN v_num_edited;                                                                  ",
			    	 "END                                                                                           ",
			    	 ";                                                                                             ",
			    	 "                                                                                              "					
					};
		// The lines are printed verbatim, padding included, so the script keeps its layout.
		for(String mysql : mySQLStatements) {
			System.out.println(mysql);
		}
	}

	/**
	 * Prints the SQL Server helper script. For [dbo].[unpack_numeric_bytes] and
	 * [dbo].[zoned_numeric_bytes] it drops any existing function and then creates it, with GO
	 * lines separating the batches. Both take one VARBINARY(256) argument, matching the view and
	 * mapping expressions, which pass a substring of the data column.
	 */
	private static void printSQLServerFunctions() {
			// unpack converts the bytes to hex text with style 2, treats a final D as minus and
			// returns the sign plus the other hex digits. zoned converts the bytes to varchar,
			// maps a final p to y to a minus sign and digit 0 to 9, and keeps any other final
			// character with a plus sign.
			String sqlServerSQLStmt[] ={
					"                                                                                              ",						
					 "IF OBJECT_ID(N'dbo.unpack_numeric_bytes') IS NOT NULL                                         ",						
					 "    BEGIN                                                                                     ",						
					 "        DROP FUNCTION [dbo].[unpack_numeric_bytes];                                           ",						
					 "    END                                                                                       ",						
					 "GO                                                                                            ",						
					 "                                                                                              ",						
					 "CREATE FUNCTION [dbo].[unpack_numeric_bytes] (@InputBinaryStr VARBINARY(256))                 ",						
					 "RETURNS VARCHAR(256)                                                                          ",						
					 "AS                                                                                            ",						
					 "    BEGIN                                                                                     ",						
					 "                                                                                              ",						
					 "        DECLARE @BinaryStr VARCHAR(256)                                                       ",						
					 "        DECLARE @StrLen INTEGER                                                               ",						
					 "                                                                                              ",						
					 "        SELECT @BinaryStr = convert(varchar,@InputBinaryStr,2)                                ",						
					 "                                                                                              ",						
					 "        SELECT @StrLen = len(@BinaryStr)                                                      ",						
					 "                                                                                              ",						
					 "        DECLARE @BinarySign CHAR                                                              ",						
					 "        SELECT @BinarySign = substring(@BinaryStr,@StrLen,1)                                  ",						
					 "                                                                                              ",						
					 "        DECLARE @Sign CHAR                                                                    ",						
					 "        IF @BinarySign = 'D'                                                                  ",						
					 "           SELECT @Sign = '-'                                                                 ",						
					 "        ELSE                                                                                  ",						
					 "           SELECT @Sign = '+'                                                                 ",						
					 "                                                                                              ",						
					 "        DECLARE @NumLen INTEGER                                                               ",						
					 "        SELECT @NumLen = @StrLen - 1                                                          ",						
					 "                                                                                              ",						
					 "        DECLARE @NumStr VARCHAR(256)                                                          ",						
					 "        SELECT @NumStr = @Sign + substring(@BinaryStr,1,@NumLen)                              ",						
					 "                                                                                              ",						
					 "        RETURN (SELECT @NumStr)                                                               ",						
					 "    END                                                                                       ",						
					 "GO                                                                                            ",						
					 "                                                                                              ",						
					 "IF OBJECT_ID(N'dbo.zoned_numeric_bytes') IS NOT NULL                                          ",						
					 "    BEGIN                                                                                     ",						
					 "        DROP FUNCTION [dbo].[zoned_numeric_bytes];                                            ",						
					 "    END                                                                                       ",						
					 "GO                                                                                            ",						
					 "                                                                                              ",						
					 "CREATE FUNCTION [dbo].[zoned_numeric_bytes] (@InputBinaryStr VARBINARY(256))                  ",						
					 "RETURNS VARCHAR(256)                                                                          ",						
					 "AS                                                                                            ",						
					 "    BEGIN                                                                                     ",						
					 "                                                                                              ",						
					 "        DECLARE @CharStr VARCHAR(256)                                                         ",						
					 "        DECLARE @StrLen INTEGER                                                               ",						
					 "                                                                                              ",						
					 "        SELECT @CharStr = convert(varchar,@InputBinaryStr)                                    ",						
					 "                                                                                              ",						
					 "        SELECT @StrLen = len(@CharStr)                                                        ",						
					 "                                                                                              ",						
					 "        DECLARE @OverPunchSign CHAR                                                           ",						
					 "        SELECT @OverPunchSign = substring(@CharStr,@StrLen,1)                                 ",						
					 "                                                                                              ",						
					 "        DECLARE @Sign CHAR                                                                    ",						
					 "\t\tDECLARE @LastDigit CHAR\t\t                                                           ",						
					 "        IF @OverPunchSign = 'p'                                                               ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '0')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'q'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '1')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'r'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '2')                                                           ",						
					 "        ELSE IF @OverPunchSign = 's'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '3')                                                           ",						
					 "        ELSE IF @OverPunchSign = 't'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '4')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'u'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '5')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'v'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '6')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'w'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '7')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'x'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '8')                                                           ",						
					 "        ELSE IF @OverPunchSign = 'y'                                                          ",						
					 "           (SELECT @Sign = '-'                                                                ",						
					 "\t\t          ,@LastDigit = '9')                                                           ",						
					 "\t\tELSE                                                                                   ",						
					 "\t\t   (SELECT @Sign = '+'                                                                 ",						
					 "\t\t          ,@LastDigit = @OverPunchSign)                                                ",						
					 "                                                                                              ",						
					 "                                                                                              ",						
					 "        DECLARE @NumLen INTEGER                                                               ",						
					 "        SELECT @NumLen = @StrLen - 1                                                          ",						
					 "                                                                                              ",						
					 "        DECLARE @NumStr VARCHAR(256)                                                          ",						
					 "        SELECT @NumStr = @Sign + substring(@CharStr,1,@NumLen) + @LastDigit                   ",						
					 "\t\t                                                                                       ",						
					 "        RETURN (SELECT @NumStr)                                                               ",						
					 "    END                                                                                       ",						
					 "GO                                                                                            ",						
					 "                                                                                              "};						
			// Written line by line in array order, so each GO stays on its own line as the batch
			// separator needs.
			for(String str : sqlServerSQLStmt) {	
				System.out.println(str);
			}
			
			
		}
	
	/**
	 * Prints the DB2 helper script used by the DB2 view and mapping: unhex, blob_to_int,
	 * unpack_numeric_bytes and zoned_numeric_bytes. unhex returns its VARCHAR FOR BIT DATA
	 * argument as VARCHAR. zoned_numeric_bytes casts its slice to char(255), passes it through
	 * unhex, keeps the first i_bytes_len characters and turns spaces into 0 before the same p to y
	 * sign mapping the other scripts use.
	 */
	private static void printDB2Functions() {

			// blob_to_int builds the hex string, reverses it one character at a time, then adds
			// each digit times 16 to the power of its position, with A to F counting 10 to 15 and
			// any other character 0; bytes 01 02 give 258. unpack_numeric_bytes returns the sign
			// and hex digits in at most 18 characters, taking a final D as minus.
			String db2SQLStmt[] ={
				"                                                                                              ",
				 "                                                                                              ",
				 "--<ScriptOptions statementTerminator=\";\"/>                                                  ",
				 "                                                                                              ",
				 "CREATE FUNCTION unhex(in VARCHAR(32000) FOR BIT DATA)                                         ",
				 "RETURNS VARCHAR(32000)                                                                        ",
				 "LANGUAGE SQL                                                                                  ",
				 "CONTAINS SQL                                                                                  ",
				 "DETERMINISTIC NO EXTERNAL ACTION                                                              ",
				 "BEGIN ATOMIC                                                                                  ",
				 "RETURN in;                                                                                    ",
				 "END;                                                                                          ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "CREATE OR REPLACE FUNCTION blob_to_int(                                                       ",
				 "    i_blob varbinary(4096),                                                                   ",
				 "    i_blob_len integer) RETURNS integer                                                       ",
				 "BEGIN                                                                                         ",
				 "      DECLARE v_hex_string varchar(255);                                                      ",
				 "      DECLARE v_ret_int INTEGER;                                                              ",
				 "                                                                                              ",
				 "      DECLARE @Char char(1);                                                                  ",
				 "      DECLARE @Multiply int;                                                                  ",
				 "      DECLARE @Value int;                                                                     ",
				 "      DECLARE @Ans int;                                                                       ",
				 "      DECLARE @Hex varchar(255);                                                              ",
				 "      DECLARE REVSTR, RESTSTR VARCHAR(4000) DEFAULT '';                                       ",
				 "      DECLARE LEN INT;                                                                        ",
				 "                                                                                              ",
				 "      set v_hex_string = hex(i_blob);                                                         ",
				 "                                                                                              ",
				 "      SET (RESTSTR, LEN) = (v_hex_string, LENGTH(v_hex_string));                              ",
				 "      WHILE LEN > 0 DO                                                                        ",
				 "      SET (REVSTR, RESTSTR, LEN)                                                              ",
				 "      = (SUBSTR(RESTSTR, 1, 1) CONCAT REVSTR,                                                 ",
				 "      SUBSTR(RESTSTR, 2, LEN - 1),                                                            ",
				 "      LEN - 1);                                                                               ",
				 "      END WHILE;                                                                              ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "      set @Hex = revstr;                                                                      ",
				 "      set @Ans = 0;                                                                           ",
				 "      set @Multiply = 0;                                                                      ",
				 "      while @Multiply + 1 <= length(@Hex) do                                                  ",
				 "      set @Char = substring(@Hex,@Multiply + 1,1);                                            ",
				 "      if @Char between '0' and '9' then                                                       ",
				 "         set @Value = cast(@Char as int);                                                     ",
				 "      else                                                                                    ",
				 "      case @Char                                                                              ",
				 "      when 'A' then                                                                           ",
				 "           set @Value = 10;                                                                   ",
				 "      when 'B' then                                                                           ",
				 "           set @Value = 11;                                                                   ",
				 "      when 'C' then                                                                           ",
				 "           set @Value = 12;                                                                   ",
				 "      when 'D' then                                                                           ",
				 "           set @Value = 13;                                                                   ",
				 "      when 'E' then                                                                           ",
				 "           set @Value = 14;                                                                   ",
				 "      when 'F' then                                                                           ",
				 "           set @Value = 15;                                                                   ",
				 "      else                                                                                    ",
				 "           set @Value = 0;                                                                    ",
				 "      end case;                                                                               ",
				 "      end if;                                                                                 ",
				 "      set @Ans = @Ans + (@Value * power(16,@Multiply));                                       ",
				 "                                                                                              ",
				 "      set @Multiply = @Multiply + 1;                                                          ",
				 "      end while;                                                                              ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "      set v_ret_int = @Ans;                                                                   ",
				 "      RETURN v_ret_int;                                                                       ",
				 "END;                                                                                          ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "CREATE OR REPLACE FUNCTION unpack_numeric_bytes(                                              ",
				 "    i_bytes varbinary(4096),                                                                  ",
				 "    i_bytes_start integer,                                                                    ",
				 "    i_bytes_len integer)                                                                      ",
				 "  RETURNS varchar(18)                                                                         ",
				 "  DETERMINISTIC NO EXTERNAL ACTION CONTAINS SQL                                               ",
				 "  BEGIN ATOMIC                                                                                ",
				 "   DECLARE v_length integer;                                                                  ",
				 "   DECLARE v_hex_sign VARCHAR(18);                                                            ",
				 "   DECLARE v_hex_string VARCHAR(18);                                                          ",
				 "   DECLARE v_sign VARCHAR(18);                                                                ",
				 "   DECLARE v_num_edited VARCHAR(18);                                                          ",
				 "                                                                                              ",
				 "        set v_hex_string = hex(substring(i_bytes,i_bytes_start, i_bytes_len));                ",
				 "        set v_length = length(v_hex_string);                                                  ",
				 "        set v_hex_sign =  substring(v_hex_string,v_length,1);                                 ",
				 "                                                                                              ",
				 "        if v_hex_sign = 'D' THEN                                                              ",
				 "           SET v_sign = '-';                                                                  ",
				 "        ELSE                                                                                  ",
				 "           SET v_sign = '+';                                                                  ",
				 "        END if;                                                                               ",
				 "                                                                                              ",
				 "        set v_length = v_length - 1;                                                          ",
				 "        set v_num_edited =  concat(v_sign, substring(v_hex_string,1,v_length));               ",
				 "                                                                                              ",
				 "        RETURN (v_num_edited);                                                                ",
				 "                                                                                              ",
				 "                                                                                              ",
				 "END;                                                                                          ",
				 "                                                                                              ",
				 "CREATE FUNCTION zoned_numeric_bytes(                                                          ",
				 "\t    i_bytes varchar(4096) for bit data,                                                    ",
				 "\t    i_bytes_start integer,                                                                 ",
				 "\t    i_bytes_len integer)                                                                   ",
				 "\t  RETURNS varchar(255)                                                                     ",
				 "\t                                                                                           ",
				 "\tBEGIN                                                                                      ",
				 "\t  DECLARE v_edit_str varchar(255);                                                         ",
				 "\t  DECLARE v_length INTEGER;                                                                ",
				 "\t  DECLARE v_x_sign varchar(255);                                                           ",
				 "\t  DECLARE v_last_digit varchar(255);                                                       ",
				 "\t  DECLARE v_sign varchar(255);                                                             ",
				 "\t  DECLARE v_num_edited varchar(255);                                                       ",
				 "\t        set v_edit_str =                                                                   ",
				 "\t        replace(substring(unhex(                                                           ",
				 "\t        \t\tcast(substring(i_bytes,i_bytes_start,i_bytes_len) as char(255))            ",
				 "\t        \t\t),1,i_bytes_len),' ','0');                                                 ",
				 "\t        set v_length = length(v_edit_str);                                                 ",
				 "\t        set v_x_sign = substring(v_edit_str,v_length,1);                                   ",
				 "\t                                                                                           ",
				 "\t        IF v_x_sign = 'p' THEN                                                             ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '0';                                                         ",
				 "\t        ELSE IF v_x_sign = 'q' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '1';                                                         ",
				 "\t        ELSE IF v_x_sign = 'r' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '2';                                                         ",
				 "\t        ELSE IF v_x_sign = 's' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '3';                                                         ",
				 "\t        ELSE IF v_x_sign = 't' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '4';                                                         ",
				 "\t        ELSE IF v_x_sign = 'u' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '5';                                                         ",
				 "\t        ELSE IF v_x_sign = 'v' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '6';                                                         ",
				 "\t        ELSE IF v_x_sign = 'w' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '7';                                                         ",
				 "\t        ELSE IF v_x_sign = 'x' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '8';                                                         ",
				 "\t        ELSE IF v_x_sign = 'y' THEN                                                        ",
				 "\t           set v_sign = '-';                                                               ",
				 "\t           set v_last_digit = '9';                                                         ",
				 "\t        ELSE                                                                               ",
				 "\t           set v_sign = '+';                                                               ",
				 "\t           set v_last_digit = v_x_sign;                                                    ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        END If;                                                                            ",
				 "\t        set v_num_edited =                                                                 ",
				 "\t        concat(concat(v_sign, substring(v_edit_str,1,(v_length - 1))), v_last_digit);      ",
				 "\t                                                                                           ",
				 "\t                                                                                           ",
				 "\t        RETURN v_num_edited;                                                               ",
				 "\tEND;                                                                                       ",
				 "                                                                                              ",
				 "                                                                                              "
					};
			// Printed in array order, so unhex is created before zoned_numeric_bytes, which calls
			// it.
			for(String str : db2SQLStmt) {
				System.out.println(str);
			}
		}
	

	/**
	 * Writes the helper-function script for one dialect to outFileName or to standard output, then
	 * prints endLine. The view and mapping expressions call these functions, so the script has to
	 * run in the target database before the generated views can be used.
	 */
	public static void printDatabaseHelperFunctions(String outFileName,Database dbtype,String endLine) {
		PrintStream ps = null;
		PrintStream bak = System.out;
		try {
			if (outFileName != null) {
				ps = new PrintStream(new File(outFileName));
				System.setOut(ps);
			}
			// ORACLE reuses the MySQL script, which defines the blob_to_int, unpack_numeric_bytes
			// and zoned_numeric_bytes names the Oracle view calls.
			switch(dbtype) {
	    		case POSTGRES: printPostgresFunctions(); 
								break;
	    		case MYSQL: printMySQLFunctions();
	    					break;
	    		case DB2: printDB2Functions();
	    					break;
	    		case ORACLE: printMySQLFunctions();
	    					break;
	    		case MSSQL_SERVER: printSQLServerFunctions();
	    					break;
				default: printPostgresFunctions();
			}
			// endLine is printed after the script exactly as passed, so a caller can add its own
			// terminator or separator line; a null endLine prints the text null.
			System.out.println(endLine);
			// Closes the file so the script is flushed before System.out is restored; when writing
			// to the console, ps is null and nothing is closed.
			if (ps != null) {
				ps.close();
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		} finally {
			// Restores the console stream only when it was swapped for a file above.
			if(outFileName != null) {
				System.setOut(bak);
			}
		}
	}
	
	
	/**
	 * Prints the WHERE clause for the view being written, replacing each condition's leading field
	 * name with the SQL expression stored for it in field2ColumnMap. The first usable condition
	 * goes under a WHERE line and each later one on an AND line; with no conditions nothing is
	 * printed. Output goes to System.out, so the call belongs inside a view writer while its
	 * redirect is active.
	 */
	@SuppressWarnings("deprecation")
	public static void generateViewWhere() {
		// A null list, as stored by the overloads that pass no conditions, means the view has no
		// WHERE clause.
		if( viewWhereConds == null ) {
			return;
		}
		if (viewWhereConds.size() > 0) {
			boolean first=true;
			Iterator<String> i = viewWhereConds.iterator();
			while(i.hasNext()) {
				String criteria = i.next();
				// The field name is everything before the first space: "custno = 42" gives custno.
				// A condition with no space makes indexOf return -1, substring then throws
				// StringIndexOutOfBoundsException, and the calling writer's catch-all ends the
				// output.
				String field = criteria.substring(0,criteria.indexOf(' '));
				// The lookup ignores case only because both sides are upper-cased: the builders
				// store upper-cased names and the condition's field is upper-cased here.
				if( field2ColumnMap.containsKey(field.toUpperCase())) {
					// replaceFirst swaps the field as written, which is the start of the
					// condition, for the mapped expression. With CUSTNO mapped to
					// cast(substring(T.data,1,6) as char(6)), "custno = 'A12345'" becomes
					// "cast(substring(T.data,1,6) as char(6)) = 'A12345'". The field acts as a
					// regular expression and the expression as a replacement string.
					criteria = criteria.replaceFirst(field, field2ColumnMap.get(field.toUpperCase()));
					// For POSTGRES the whole rewritten condition, mapped expression included, is
					// split on whitespace and re-joined with single spaces, so that 0x tokens can
					// be swapped individually. This lets hex values meet the raw bytea slices the
					// Postgres mapping stores for alphanumeric fields.
					if(_dbtype.equals(Database.POSTGRES)) {
						// hex literals become bytea literals
						StringBuffer str_c = new StringBuffer();
						String rcs[] = criteria.split("\\s+");
						for( String prt : rcs ) {
							if( prt.startsWith("0x")) {
								// Token 0x4142 becomes bytea '\x4142', using PostgreSQL's \x hex
								// input form for bytea.
								str_c.append(" bytea '\\x"+prt.substring("0x".length())+"'");
							} else {
								str_c.append(" ").append(prt);
							}
						}
						// The rebuilt text begins with a space, since each token is appended with
						// one in front of it.
						criteria = str_c.toString();
					}
					// first stays true until a condition is actually printed, so if the first
					// condition's field is unknown, the next known one still gets the WHERE line.
					if(first) {
						System.out.println("WHERE ");
						System.out.println(criteria);
						first = false;
					} else {
						// Later conditions are joined with AND; any OR logic has to sit inside the
						// text of a single entry.
						System.out.println("AND "+criteria);						
					}
				} else {
					// An unknown field opens a JFace error dialog with no parent shell and drops
					// that condition; the loop carries on and the view is written without it.
					MessageDialog.openError(null, "View WHERE generation", "unable to locate field:"+field+"\nMake sure field is included");
				}
			}
		}
		new ArrayList<String>();
	}
	
	
	/**
	 * Fills field2ColumnMap with DB2 column expressions over fromTable.data, keyed by upper-cased
	 * column name, for generateViewWhere to substitute. Numeric expressions match the DB2 view's,
	 * while the alphanumeric one is a plain cast without unhex. Entries are added on top of
	 * whatever the map holds; generateField2ColumnMapping clears it first.
	 */
	static void generateDB2Field2ColumnMapping(String xfdFileName, boolean varchar,String fromTable) {
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								// Upper-cased so that lookups from generateViewWhere, which also
								// upper-cases, match however the layout or the condition spells
								// the name.
								field = xmlr.getAttributeValue(i).toUpperCase();
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// Turns the zero-based layout offset into SQL's one-based
									// substring start: "7" becomes 8. A bad offset has already
									// ended the JVM with status 99 above.
									offset += 1;
							}
						}
							
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							// For offset "4", length "10" and piclen "10" without varchar the
							// entry is cast(substring(T.data,5,10) as char(10)).
							String colCast ="cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatyup+")";
							field2ColumnMap.put(field,colCast);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// Same text as the DB2 view's zoned column, so a condition on this
								// field compares the decoded decimal value, for example
								// cast((zoned_numeric_bytes(T.data,5,7) *.01) as decimal(7,2)).
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								field2ColumnMap.put(field,coldisptype);
							} else {
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										// Packed with places is stored as in the view: the
										// unpacked value times the fraction, cast to
										// decimal(piclen,place).
										field2ColumnMap.put(field,coldisptype);
									} else {
										String colLength = "("+ values +")";
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										field2ColumnMap.put(field,coldisptype);
									}
								} else {
									sqldatatyup = "integer";
									String colLength = values + ",0";
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									// Binary integers map to blob_to_int over the sliced bytes, as
									// in the DB2 view.
									field2ColumnMap.put(field,coldisptype);
								}
							}
						} 
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		}
	}
	
	/**
	 * Same steps as the DB2 builder but with the MySQL view's expressions, including a plain cast
	 * for alphanumeric fields. It adds to field2ColumnMap without clearing it, keyed by
	 * upper-cased name.
	 */
	public static void generateMySQLViewField2ColumnMapping(String xfdFileName, boolean varchar,String fromTable) {
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								// Upper-cased to match the upper-cased lookup in
								// generateViewWhere.
								field = xmlr.getAttributeValue(i).toUpperCase();
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// A non-numeric offset ends the JVM with status 99; a valid
									// one is raised by one for the one-based substring.
									offset += 1;
						}
						}
							
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							// Offset "0", length "3" and varchar give cast(substring(T.data,1,3)
							// as varchar(3)) as the stored expression.
							String colCast ="cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatyup+")";
							field2ColumnMap.put(field,colCast);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// The zoned entry includes impliedScale's multiplier, so place "2"
								// stores cast((zoned_numeric_bytes(T.data,start,length) *.01) as
								// decimal(piclen,2)).
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								field2ColumnMap.put(field,coldisptype);
							} else {
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										field2ColumnMap.put(field,coldisptype);
									} else {
										String colLength = "("+ values +")";
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										field2ColumnMap.put(field,coldisptype);
									}
								} else {
									sqldatatyup = "integer";
									String colLength = values + ",0";
									// Binary integers map to blob_to_int over the slice, with the
									// byte length repeated as the second argument.
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									field2ColumnMap.put(field,coldisptype);
								}
							}
						} 
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		}
	}
	
	/**
	 * Builds the Oracle entries for field2ColumnMap; the expressions match the Oracle view's
	 * select list and, like the MySQL builder, use plain casts for alphanumeric fields. Entries
	 * are added to whatever the map holds.
	 */
	public static void generateOracleField2ColumnMapping(String xfdFileName, boolean varchar,String fromTable) {
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								// Upper-cased to line up with generateViewWhere's upper-cased
								// lookup.
								field = xmlr.getAttributeValue(i).toUpperCase();
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// The offset is moved to one-based; an unparseable value has
									// already ended the JVM with status 99.
									offset += 1;
						}
						}
							
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar("+ colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							String colCast ="cast(substring("+fromTable+".data,"+offset+","+value+") as "+sqldatatyup+")";
							field2ColumnMap.put(field,colCast);
						} else {
							String sqldatatyup = "decimal";
							if (sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
								String coldisptype;
								// Zoned entry with the impliedScale multiplier, the same as the
								// Oracle view's column.
								coldisptype = "cast((zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")"+impliedScale(place)+") as " + sqldatatyup+colLength+")";
								field2ColumnMap.put(field,coldisptype);
							} else {
								if (sqltype.equals("NP")) {
									if ( place != null ) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										String colLength = "("+ values + "," + place + ")";
										// Packed with places: the unpacked text times the
										// fraction, cast to decimal(piclen,place).
										String coldisptype= "cast((unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") *"+ divby +") as " + sqldatatyup+colLength+")";
										field2ColumnMap.put(field,coldisptype);
									} else {
										String colLength = "("+ values +")";
										String coldisptype= "cast(unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+") as " + sqldatatyup+colLength+")";
										field2ColumnMap.put(field,coldisptype);
									}
								} else {
									sqldatatyup = "integer";
									String colLength = values + ",0";
									// Binary integers use blob_to_int, which the MySQL script
									// printed for ORACLE defines.
									String coldisptype="blob_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									field2ColumnMap.put(field,coldisptype);
								}
							}
						} 
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		}
	}

	
	/**
	 * Builds the PostgreSQL entries. Alphanumeric fields map to the raw bytea substring, not the
	 * encoded text the view selects, so WHERE conditions compare bytes; generateViewWhere turns 0x
	 * hex tokens into bytea literals to match. Numeric fields map to the same expressions as the
	 * Postgres view, except that a zoned column with places carries no numeric(p) cast.
	 */
	public static void generatePostgresField2ColumnMapping(String xfdFileName, boolean varchar,String fromTable) {
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								// Upper-cased so generateViewWhere finds the entry whatever case
								// the condition uses.
								field = xmlr.getAttributeValue(i).toUpperCase();
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// The zero-based offset becomes the one-based substring start;
									// a bad value has already ended the JVM with status 99.
									offset += 1;
							}
						}
						String coldisptype=null;
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "character varying";
							if(varchar) {
								sqldatatyup = "character varying";
							} else {
								sqldatatyup = "char("+ colLength + ")";
							}
							// The trailing space is kept: offset "0" and length "4" store
							// "substring(T.data,1,4) ", and the whitespace re-join in
							// generateViewWhere drops that space for POSTGRES.
							coldisptype ="substring("+fromTable+".data,"+offset+","+value+") ";
							field2ColumnMap.put(field,coldisptype);
						} else {
							String sqldatatyup = "numeric";
							if(sqltype.equals("NZ")) {
							  if (place != null) {
									int pcnt = 1;
									try {
										pcnt = Integer.parseInt(place);
									} catch  (NumberFormatException nfe) {
										pcnt = 1;
									}
									String divby= "."+String.format("%0" + pcnt +"d", 1);
									// Zoned with places stores
									// zoned_numeric_bytes(T.data,start,length)::numeric * .01 for
									// place "2".
									coldisptype = "zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup + " * " + divby;
									field2ColumnMap.put(field,coldisptype);
								} else {
									String colLength = "("+ values +")";
									// Zoned without places is cast to numeric(piclen), for example
									// ::numeric(5).
									coldisptype = "zoned_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup+colLength;
									field2ColumnMap.put(field,coldisptype);
								}
							} else {
								if(sqltype.equals("NP")) {
								  if (place != null) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
										String divby= "."+String.format("%0" + pcnt +"d", 1);
										// Packed with places: unpack_numeric_bytes(...)::numeric
										// multiplied by the fraction, as in the view.
										coldisptype = "unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+sqldatatyup + " * " + divby;
										field2ColumnMap.put(field,coldisptype);
									} else {
										// Packed without places is cast to numeric with no
										// precision.
										coldisptype = "unpack_numeric_bytes("+fromTable+".data,"+offset+","+value+")::"+ sqldatatyup;
										field2ColumnMap.put(field,coldisptype);
									}
								} else {
									 // Binary integers use bytea_to_int, which accepts 1 to 4
									 // bytes.
									 coldisptype="bytea_to_int(substring("+fromTable+".data,"+offset+","+value+"),"+value+")"; 
									 field2ColumnMap.put(field,coldisptype);
								}
							}
						} 
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		}
	}

	/**
	 * Builds the SQL Server entries with [dbo]-qualified expressions matching the SQL Server
	 * view's select list, keyed by upper-cased name and added on top of the map's current
	 * contents.
	 */
	public static void generateSQLServerField2ColumnMapping(String xfdFileName, boolean varchar,String fromTable) {
		try {
			//First create a new XMLInputFactory
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			
			// Setup a new eventReader
			inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader xmlr = inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFileName)));
	
			int event = 0;
			while ( xmlr.hasNext() ) {
				event = xmlr.next();
				if ( event == XMLStreamReader.START_ELEMENT ) {
					String name = null;
					String field = null;
					String value = null;
					String values = null;
					String place = null;
					String sqltype=null;
					int offset = 0;		//1-based offset of column in table data
					if ( xmlr.getLocalName().equals("column")) {
						int attrCount = xmlr.getAttributeCount();
						for (int i=0; i<attrCount; i++) {
							String attrn = xmlr.getAttributeLocalName(i);
							if ( attrn.equals("name")) {
								// Upper-cased to match generateViewWhere's upper-cased lookup.
								field = xmlr.getAttributeValue(i).toUpperCase();
							} else if ( attrn.equals("sqltype")) {
								sqltype = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("length")) {
								value = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("piclen")) {
								values = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("place")) {
								place = xmlr.getAttributeValue(i);
							} else if ( attrn.equals("offset")) {
								String str = xmlr.getAttributeValue(i);
								try {
									offset = Integer.parseInt(str);
								} catch (NumberFormatException nfe) {
									CobolCore.log(nfe);
									System.exit(99);
								}
									// The zero-based offset becomes one-based; a bad value has
									// already ended the JVM with status 99.
									offset += 1;
							}
						}
							
						if(sqltype.equals("A")) {
							String colLength = values;
							String sqldatatyup = "";
							if(varchar) {
								sqldatatyup = "varchar(" + colLength + ")";
							} else {
								sqldatatyup = "char(" + colLength + ")";
							}
							// Offset "4", length "10" and piclen "10" without varchar store
							// cast(substring([dbo].[T].[data],5,10) as char(10)) with a trailing
							// space.
							String colCast ="cast(substring([dbo].["+fromTable+"].[data]," +offset+","+value+") as "+sqldatatyup+") ";
							field2ColumnMap.put(field,colCast);
						} else {
							String sqldatatyup = "decimal";
							if(sqltype.equals("NZ")) {
								String colLength = "("+ values + (place != null ? ","+place : "")+")";
							    // piclen "7", place "2", offset "4" and length "7" store
							    // convert(decimal(7,2),convert(decimal(7),[dbo].[zoned_numeric_bytes](substring([dbo].[T].[data],5,7)))
							    // *.01), as in the view.
							    String sqlExpr="convert("+sqldatatyup+colLength+",convert("+sqldatatyup+"("+values+"),[dbo].[zoned_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+")))"+impliedScale(place)+") ";
								field2ColumnMap.put(field,sqlExpr);
							} else {
								if(sqltype.equals("NP")) {
									if(place != null) {
										int pcnt = 1;
										try {
											pcnt = Integer.parseInt(place);
										} catch  (NumberFormatException nfe) {
											pcnt = 1;
										}
								    	String divby= "."+String.format("%0" + pcnt +"d", 1);
									    // Packed with places stores
									    // convert(decimal,[dbo].[unpack_numeric_bytes](substring(...)))
									    // *.01 for place "2".
									    String sqlExpr="convert("+sqldatatyup+",[dbo].[unpack_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+"))) *"+divby+" ";
										field2ColumnMap.put(field,sqlExpr);
									} else {
										String sqlExpr="convert("+sqldatatyup+",[dbo].[unpack_numeric_bytes](substring([dbo].["+fromTable+"].[data],"+offset+","+value+"))) ";
										field2ColumnMap.put(field,sqlExpr);
									}
								} else {
									sqldatatyup = null;
									// Same thresholds as the view: piclen halved above 4 gives
									// bigint, above 2 gives int, otherwise smallint; piclen 6
									// halves to 3 and gives int.
									if((Integer.valueOf(values)/2) > 4) {
										sqldatatyup = "bigint";
									} else if((Integer.valueOf(values)/2) > 2) {
										sqldatatyup = "int";
									} else {
										sqldatatyup = "smallint";
									}
									String colLength = values + ",0";
									// The binary slice is cast straight to the chosen integer
									// type, such as cast(substring([dbo].[T].[data],1,4) as int) .
									String sqlEx="cast(substring([dbo].["+fromTable+"].[data]," +offset+","+value+") as "+sqldatatyup+") ";
									field2ColumnMap.put(field,sqlEx);
								}
							}
						} 
					} else {
						//nothing yet
					}
				} else if ( event == XMLStreamReader.END_ELEMENT ) {
				}
			}
		} catch (FactoryConfigurationError e) {
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolCore.log(e);
			System.err.println("IOException" + e.getMessage());
		} catch (Exception e) {
			CobolCore.log(e);
		}
	}
	
	/**
	 * Rebuilds field2ColumnMap for one dialect; it has to run before generateView for the view's
	 * conditions to find their fields. dbtype is a string matched exactly against the Database
	 * constant names, so Database.DB2.name() selects the DB2 builder, and any unmatched string
	 * falls to the Postgres builder.
	 */
	public static void generateField2ColumnMapping(String xfdFileName, boolean varchar,String fromTable,String dbtype) {
		// Clearing first keeps expressions from an earlier layout, table or dialect out of the
		// map, since the builders on their own only add entries.
		field2ColumnMap.clear();
		switch(dbtype) {
    		case "POSTGRES": generatePostgresField2ColumnMapping(xfdFileName,varchar, fromTable); 
							break;
    		case "MYSQL": generateMySQLViewField2ColumnMapping(xfdFileName,varchar,fromTable); 
    					break;
    		case "DB2": generateDB2Field2ColumnMapping(xfdFileName, varchar, fromTable); 
    					break;
    		case "ORACLE": generateOracleField2ColumnMapping(xfdFileName, varchar, fromTable); 
    					break;
    		case "MSSQL_SERVER": generateSQLServerField2ColumnMapping(xfdFileName, varchar, fromTable); 
    					break;
			default: generatePostgresField2ColumnMapping(xfdFileName, varchar, fromTable);
	}

	}
	
	
	/**
	 * The five SQL dialects the generators can target; generateField2ColumnMapping matches its
	 * string argument against these constant names.
	 */
	public enum Database {
		POSTGRES, 
		MYSQL, 
		DB2, 
		ORACLE, 
		MSSQL_SERVER
	}
}
