/*
 * Decides whether DCB records are kept in a database table, and hands out a DCBDB or a plain DCB
 * through the getInstance overloads. The first isModeDcbDB call reads the mode from the
 * dcb.mode.db system property and caches it in a static field that every caller shares, unless
 * setModeDcbDB overrides it. In database mode each isModeDcbDB call connects with the dcb.db.*
 * properties and creates the DCBDB table, plus an optional name suffix, when it is absent. getDbms
 * reports the database kind from the JDBC URL prefix.
 */
package com.welbenex.jcl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/*
 * DCB Factory
 */
public class DCBFactory {
	
	
	/**
	 * Null means not decided yet. setModeDcbDB(null) makes the next isModeDcbDB call read
	 * dcb.mode.db again.
	 */
	private static Boolean modeDcbDB = null;
	
	/**
	 * The opening quote is closed after the suffix in setupDCBDB, so the table name is a quoted
	 * identifier. For example, the suffix "_T1" gives "DCBDB_T1".
	 */
	private static final String dcbCreateTableHeader = "CREATE TABLE \"DCBDB";
	/**
	 * Empty by default. It is replaced by dcb.db.table only once a connection has opened, and
	 * otherwise keeps the setter's or an earlier call's value.
	 */
	private static String dcbTableNameExt = "";
	/**
	 * DSNAME is the primary key, so the table holds one row per data set name. Every attribute
	 * except UPDATE_TS is stored as text.
	 */
	private static final String dcbCreateCols = 
			"( " + 
			"DSNAME VARCHAR(50 ) NOT NULL PRIMARY KEY, " +
			"LRECL VARCHAR(6 ), " +
			"DSORG VARCHAR(5 ), " + 
			"ORIENTATION VARCHAR(50 ), " + 
			"PROTOTYPE VARCHAR(6 ), " + 
			"RECFM VARCHAR(5 ), " +
			"RECMIN VARCHAR(6 ), " +
			"RECAVG VARCHAR(6 ), " +
			"CHARSET VARCHAR(50 ), " +
			"BLKSIZE VARCHAR(7 ), " +
			"GDG_LIMIT VARCHAR(7 ), " +
			
			"KEYLEN VARCHAR(7 ), " +
			"KEYOFF VARCHAR(7 ), " +
			"ALTKEYOFFS VARCHAR(7 ), " +
			"ALTKEYLENS VARCHAR(7 ), " +
			"ALTKEYDUPS VARCHAR(7 ), " +
			"ALTKEYGROUPS VARCHAR(20 ), " +
			
			"LABEL VARCHAR(20 ), " +
			"EXPDT VARCHAR(26 ), " +
			"REUSE VARCHAR(20 ), " +
			
			"RELATE VARCHAR(50 ), " +
			"ASSOCIATES VARCHAR(50 ), " +
			"PATH VARCHAR(50 ), " +
			
			"UPDATE_USER VARCHAR(50 ), " +
			"UPDATE_TS TIMESTAMP " + 
	         ")";
	
	/**
	 * Each overload passes its arguments unchanged to DCBDB in database mode or to DCB otherwise.
	 * Because it calls isModeDcbDB, it also runs the table check described there.
	 */
	public static DCB getInstance() {
		if(isModeDcbDB()) {
			return new DCBDB();
		} else {
			return new DCB();			
		}
	}
	
	public static DCB getInstance(DCB cpy) {
		if(isModeDcbDB()) {
			return new DCBDB(cpy);
		} else {
			return new DCB(cpy);			
		}
	}

	public static DCB getInstance(String dsn, String dsnPath) {
		if(isModeDcbDB()) {
			return new DCBDB(dsn, dsnPath);
		} else {
			return new DCB(dsn, dsnPath);			
		}
	}
	
	public static DCB getInstance(String dsn, String dsnPath, boolean forUpdate) {
		if(isModeDcbDB()) {
			return new DCBDB(dsn, dsnPath, forUpdate);
		} else {
			return new DCB(dsn, dsnPath, forUpdate);			
		}
	}
	
	public static DCB getInstance(String dsn, String dsnPath, boolean forUpdate, boolean isTapeCatalog) {
		if(isModeDcbDB()) {
			return new DCBDB(dsn, dsnPath, forUpdate, isTapeCatalog);
		} else {
			return new DCB(dsn, dsnPath, forUpdate, isTapeCatalog);
		}
	}

	/** The kinds of database the DCB table can be kept in. */
	public enum DBMS { POSTGRESQL, DB2, ORACLE, SQLSERVER, SQLITE, H2, OTHER, NONE }

	/** The database of the DCB table (from dcb.db.url); NONE when the DCBs are kept in files. */
	public static DBMS getDbms() {
		String url = System.getProperty("dcb.db.url");
		if (url == null) return DBMS.NONE;
		// Lowercasing makes the prefix tests case-insensitive, so "JDBC:H2:mem:x" gives H2, and
		// any unknown prefix falls through to OTHER.
		url = url.toLowerCase();
		if (url.startsWith("jdbc:postgresql")) return DBMS.POSTGRESQL;
		if (url.startsWith("jdbc:db2") || url.startsWith("jdbc:as400")) return DBMS.DB2;
		if (url.startsWith("jdbc:oracle")) return DBMS.ORACLE;
		if (url.startsWith("jdbc:sqlserver")) return DBMS.SQLSERVER;
		if (url.startsWith("jdbc:sqlite")) return DBMS.SQLITE;
		if (url.startsWith("jdbc:h2")) return DBMS.H2;
		return DBMS.OTHER;
	}

	public static Boolean isModeDcbDB() {
		// The class lock keeps two threads from deciding the mode or creating the table at the
		// same time.
		synchronized(DCBFactory.class) {
			if(modeDcbDB == null) {
				String dcbModeDB = System.getProperty("dcb.mode.db");
				// Only "true", in any case, enables database mode; a missing property or any other
				// value selects files.
				if("true".equalsIgnoreCase(dcbModeDB)) {
					setModeDcbDB(true);
				} else {
					setModeDcbDB(false);
				}
			}
			// This runs on every call in database mode, not only the first one, so each
			// getInstance opens and closes a new connection.
			if(modeDcbDB == true) {
				setupDCBDB();			
			}
			return modeDcbDB;
		}
	}

	public static void setModeDcbDB(Boolean modeDcbDB) {
		DCBFactory.modeDcbDB = modeDcbDB;
	}
	
	public static String getDcbTableNameExt() {
		return dcbTableNameExt;
	}

	public static void setDcbTableNameExt(String dcbTableNameExt) {
		DCBFactory.dcbTableNameExt = dcbTableNameExt;
	}

	/**
	 * Errors are printed rather than thrown, so callers go on to use DCBDB objects even when no
	 * table could be made.
	 */
	private static void setupDCBDB() {
		String url = System.getProperty("dcb.db.url");
		String user = System.getProperty("dcb.db.user");
		String pass = System.getProperty("dcb.db.pass");
		String driver = System.getProperty("dcb.db.driver");		
		String ext = System.getProperty("dcb.db.table");
	    Connection conn = null;
	    java.sql.Statement stmt = null;
		try {
	         // STEP 2: Register JDBC driver
			if(driver != null) {
				// Loading the class lets the driver register with DriverManager. When
				// dcb.db.driver is unset, the code relies on drivers found automatically.
				Class.forName(driver);
			}
			
	         // STEP 3: Open a connection
	         conn = DriverManager.getConnection(url, user, pass);
	         
	         if (conn != null) {
	        	// The suffix is set before the lookup so that both the table search and the CREATE
	        	// statement use the same name.
	        	if(ext != null ) {
	        		setDcbTableNameExt(ext);
	        	}
	        	
		 		// Searches the connection's current schema for an object of type TABLE named DCBDB
		 		// plus the suffix.
		 		DatabaseMetaData dbmd = conn.getMetaData();
			      //Check tables with table name
			      ResultSet mdrs = dbmd.getTables(null, conn.getSchema(), "DCBDB"+dcbTableNameExt, new String[]{"TABLE"});
				// No matching row means the table is missing. For suffix "_T1" the statement is
				// CREATE TABLE "DCBDB_T1"( DSNAME ... ).
				if(!mdrs.next()) {
					String dcbCreateTableStatement =  dcbCreateTableHeader + dcbTableNameExt + "\"" + dcbCreateCols;
					stmt = conn.createStatement();
					stmt.executeUpdate(dcbCreateTableStatement);	
				}
	        } else {
				System.err.println("Connection Failed! Check output console");
	        } 
		} catch (SQLException ex1) {
			System.err.println("DCBFactory->setupDCBDB()"+ex1.getMessage());
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
	         //finally block used to close resources
	         try{
	            // The statement is closed before the connection, and errors while closing are
	            // ignored.
	            if(stmt != null)
	               stmt.close();
	            if(conn != null)
	               conn.close();
	         } catch(SQLException se){
	         }// nothing we can do
		}
	}

	
}
