/*
 * Stores data set control block attributes as rows in a relational table whose name is "DCBDB"
 * plus a configured extension, or that name plus "_TAPE" for tape catalogs. Instance methods work
 * out a qualified data set name from the file path. loadDCB reads the matching row into a
 * Properties map keyed "<dsname>-<attribute>" and passes it to the inherited merge; saveDCB turns
 * the fields back into that map and writes it with UPDATE or INSERT. Static helpers delete rows,
 * test whether a row exists and bulk-import property files. Every database call goes through
 * getConnection, which returns either a pooled JNDI connection that is closed after each use or
 * one shared static connection that stays open until JVM shutdown.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DCBDB extends DCB{

	/**
	 * The shared direct JDBC connection, reused by every instance and thread. getConnection
	 * creates it on first use and replaces it only after isValid fails; pooled connections are
	 * never stored here.
	 */
	private static Connection conn = null;
	/**
	 * Each getConnection call rewrites this flag, and it is true only when that call returned a
	 * JNDI DataSource connection. Cleanup code closes a connection only when the flag is true, so
	 * the shared connection stays open. Because the flag is static, it reflects the most recent
	 * getConnection call from any caller.
	 */
	private static boolean connectionPoolEnabled = false;
	
	/**
	 * Resets every inherited attribute field to null and the status flags to false or 0. Only the
	 * no-argument constructor calls it, so a new empty DCBDB carries none of the defaults that
	 * DCB's constructor may set.
	 */
	private void init(){
		datasetName = null;
		datasetNamePath = null;
		organization = null;
		orientation = null;
		recordFormat = null;
		protocols = null;
		recordMinimum = null;
		recordAverage = null;
		lrecl = null;
		blksize = null;
		bufno = null;
		bufsize = null;
		limit = null;
		keyOffset = null;
		keyLength = null;
		altKeyOffsets = null;
		altKeyLengths = null;
		altKeyDuplicates = null;
		altKeyGroups = null;
		dcbPath = null;
		properties = null;
		label = null;
		expdt = null;
		reuse = null;
		relate = null;
		associates = null;
		path = null;

		fileLock = null;
		onDisk = false;
		isDamaged = false;
		changed = false;
		charset = null;
		notSticky = 0;
	}
	
	public DCBDB() {
		super();
		this.init();
	}

	/**
	 * Fields are left exactly as the DCB copy constructor sets them; init is not run.
	 */
	public DCBDB(DCB cpy) {
		super(cpy);

	}

	
	public DCBDB(String dsn, String dsnPath){
		super(dsn, dsnPath);
	}

	public DCBDB(String dsn, String dsnPath, boolean forUpdate){
		super(dsn, dsnPath, forUpdate);
	}

	/**
	 * The isTapeCatalog flag is handed to DCB. Later, isTapeDCB() decides whether each statement
	 * uses the "_TAPE" table.
	 */
	public DCBDB(String dsn, String dsnPath, boolean forUpdate, boolean isTapeCatalog){
		super(dsn, dsnPath, forUpdate, isTapeCatalog);
	}

	
    /**
     * The table is chosen by this instance's tape flag, not by the dsn argument, so a tape
     * instance removes the named row from the _TAPE table.
     */
    @Override
    public void removeDCB(String dsn){
        if (isTapeDCB()) {
            DCBDB.removeDcbEntry(dsn, true);
        } else {
            DCBDB.removeDcbEntry(dsn);
        }
    }
	

	/**
	 * Removes the rows for a job's in-stream data sets and its output text files. In LIKE, "!_"
	 * with ESCAPE '!' matches a literal underscore; a bare "_" would match any single character. For example, job
	 * 42 matches names such as JOB42_x_INLINE... and OUT42.x.TXT. The table extension here comes
	 * from EBPConfig directly, not from DCBFactory.
	 */
	public static void removeDcbEntry(int jobid){
		PreparedStatement ps = null;
		Connection connection = null;

		try{
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			// When the property is missing, the extension is empty and the table is just "DCBDB".
			String tableExt = EBPConfig.getPropertyString("dcb.dcb.db.table");
			if (tableExt == null) tableExt = "";
			// jobid is an int, so the text spliced into the SQL can only be digits and an optional
			// minus sign.
			String sql = "DELETE FROM \"DCBDB" + tableExt + "\" WHERE DSNAME LIKE 'JOB"+ jobid + "!_%!_INLINE%' ESCAPE '!' OR DSNAME like 'OUT"+ jobid + ".%.TXT'";
			ps = connection.prepareStatement(sql);
			ps.executeUpdate();
			// With autocommit off, the delete must be committed here or it would stay pending on a
			// shared connection that is never closed.
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
		} catch (SQLException e) {
			EBP.logError("removeDcbEntry failed", e);
		} finally {
			try {
				// Only a pooled connection is closed. The shared direct connection must stay open
				// for later callers.
				if (connectionPoolEnabled && connection != null) connection.close();
				if (ps != null) ps.close();
			} catch (SQLException se) {
				EBP.logError("removeDcbEntry cleanup failed", se);
			}
		}
	}

	/**
	 * Deletes the row whose DSNAME equals the upper-cased name, except rows with DSORG "VS". Under
	 * SQL comparison rules, DSORG != 'VS' is not true when DSORG is NULL, so rows with a null
	 * DSORG are kept as well. A null dsn throws NullPointerException, which is not caught,
	 * although the finally block still runs.
	 */
	public static void removeDcbEntry(String dsn, boolean isTapeCatalog){
		PreparedStatement ps = null;
		Connection connection = null;

		try{
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			String sql = "DELETE FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeCatalog ? "_TAPE" : "")
                    + "\" WHERE DSNAME = ? and DSORG != ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, dsn.toUpperCase());
			ps.setString(2, "VS");
			ps.executeUpdate();
			if (!connection.getAutoCommit()) {
		        connection.commit();
			}
		} catch (SQLException e) {
			EBP.logError("removeDcbEntry failed", e);
		} finally {
			try {
				if (connectionPoolEnabled && connection != null) connection.close();
				if (ps != null) ps.close();
			} catch (Exception se) {
				EBP.logError("removeDcbEntry cleanup failed", se);
			}
		}
	}

	/**
	 * Defaults to the disk table.
	 */
	public static void removeDcbEntry(String dsn) {
		removeDcbEntry(dsn, false);
	}

	/**
	 * Deletes no files on disk. It walks the tree depth-first, children before their directory,
	 * and removes the catalog row named by each entry's simple name only. For example, G0001V00
	 * inside MY.GDG removes the row "G0001V00", not "MY.GDG.G0001V00".
	 */
	public static void rm_rf(File ford) {
		if(ford.isDirectory()) {
			for(File child : ford.listFiles()) {
				rm_rf(child);
			}
		}
		removeDcbEntry(ford.getName());
	}

	/**
	 * The effect of the load is on this object's fields. The returned RandomAccessFile is never
	 * assigned, so the result is null on every call.
	 */
	@Override
	public synchronized RandomAccessFile loadDCB(){
		boolean forUpdate = false;
		RandomAccessFile raf = null;
		this.loadDCB(forUpdate);
		return raf;
	}

	@Override
	public synchronized void loadDCB(boolean forupdate){
		// A damaged entry, or one without a path, leaves properties and every field untouched.
		if (isDamaged || datasetNamePath == null) return;
		// The map is reset before the device check, so device paths end up with an empty map and
		// no database access.
		properties = new Properties();
		
		// Paths under /dev and the NUL: device are not catalogued, so the method returns before
		// opening any connection.
		if (datasetNamePath.startsWith("/dev") 
              || datasetNamePath.equalsIgnoreCase("NUL:") 
         ) return;
		
		File dsnFile;
		dsnFile = new File(datasetNamePath);
		// When no name was given, it is taken from the last path component.
		if (this.datasetName == null) {
			this.datasetName = dsnFile.getName();
		}
		// For a directory path, the directory name itself is the data set name and is not
		// qualified further.
		if (!dsnFile.isDirectory()) {
			// Only an exact generation name such as G0001V00 matches, because String.matches must
			// cover the whole string. With the path /data/MY.GDG/G0001V00 the name becomes
			// MY.GDG.G0001V00. The parent must exist as a directory on disk.
			if(datasetName.matches("^G[0-9]{4}V00")){
				File dsnParentDir = dsnFile.getParentFile();
				if (dsnParentDir != null && dsnParentDir.isDirectory()) {
					String baseName = dsnParentDir.getName();
					if (baseName != null) {
						this.datasetName = baseName + "." + this.datasetName;
					}
				}
			} else if (! this.datasetName.contains(".")){
				File dsnParentDir = dsnFile.getParentFile();
				if (dsnParentDir != null && dsnParentDir.isDirectory()) {
					String baseName = dsnParentDir.getName();
					if (baseName.contains(".")) {
						this.datasetName = baseName + "." + this.datasetName;
					}
				}
			}
		}
		
		PreparedStatement ps = null;
		Connection connection = null;

		try{
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
				
			// The table name is double-quoted, so the database keeps its exact case. Column
			// positions below are 1-based; column 1 (DSNAME) and the update columns are read by
			// the query but not copied.
			String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS " + 
					" FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeDCB() ? "_TAPE" : "") + "\" WHERE DSNAME = ?";
				ps = connection.prepareStatement(sql);
				ps.setString(1,datasetName.toUpperCase());
			boolean hasResultSet = ps.execute();
			if (hasResultSet) {
				ResultSet rs = ps.getResultSet();
				if (rs.next()) {
					// Each non-null, non-empty column becomes the property
					// "<datasetName>-<attribute>". The key uses the resolved name in its original
					// case, while the lookup used the upper-cased name. Null or empty columns add
					// no key at all.
					if (rs.getString(2) != null && rs.getString(2).length() > 0) properties.put(datasetName + "-" + "lrecl", rs.getString(2));
					if (rs.getString(3) != null && rs.getString(3).length() > 0) properties.put(datasetName + "-" + "dsorg", rs.getString(3));
					if (rs.getString(4) != null && rs.getString(4).length() > 0) properties.put(datasetName + "-" + "orient", rs.getString(4));
					if (rs.getString(5) != null && rs.getString(5).length() > 0) properties.put(datasetName + "-" + "proto", rs.getString(5));
					if (rs.getString(6) != null && rs.getString(6).length() > 0) properties.put(datasetName + "-" + "recfm", rs.getString(6));
					if (rs.getString(7) != null && rs.getString(7).length() > 0) properties.put(datasetName + "-" + "recmin", rs.getString(7));
					if (rs.getString(8) != null && rs.getString(8).length() > 0) properties.put(datasetName + "-" + "recavg", rs.getString(8));
					if (rs.getString(9) != null && rs.getString(9).length() > 0) properties.put(datasetName + "-" + "charset", rs.getString(9));
					if (rs.getString(10) != null && rs.getString(10).length() > 0) properties.put(datasetName + "-" + "blksize", rs.getString(10));
					if (rs.getString(11) != null && rs.getString(11).length() > 0) properties.put(datasetName + "-" + "limit", rs.getString(11));
					if (rs.getString(12) != null && rs.getString(12).length() > 0) properties.put(datasetName + "-" + "keylen", rs.getString(12));
					if (rs.getString(13) != null && rs.getString(13).length() > 0) properties.put(datasetName + "-" + "keyoff", rs.getString(13));
					if (rs.getString(14) != null && rs.getString(14).length() > 0) properties.put(datasetName + "-" + "altkeyoffs", rs.getString(14));
					if (rs.getString(15) != null && rs.getString(15).length() > 0) properties.put(datasetName + "-" + "altkeylens", rs.getString(15));
					if (rs.getString(16) != null && rs.getString(16).length() > 0) properties.put(datasetName + "-" + "altkeydups", rs.getString(16));
					if (rs.getString(17) != null && rs.getString(17).length() > 0) properties.put(datasetName + "-" + "altkeygroups", rs.getString(17));
					if (rs.getString(18) != null && rs.getString(18).length() > 0) properties.put(datasetName + "-" + "label", rs.getString(18));
					if (rs.getString(19) != null && rs.getString(19).length() > 0) properties.put(datasetName + "-" + "expdt", rs.getString(19));
					if (rs.getString(20) != null && rs.getString(20).length() > 0) properties.put(datasetName + "-" + "reuse", rs.getString(20));
					if (rs.getString(21) != null && rs.getString(21).length() > 0) properties.put(datasetName + "-" + "relate", rs.getString(21));
					if (rs.getString(22) != null && rs.getString(22).length() > 0) properties.put(datasetName + "-" + "associates", rs.getString(22));
					if (rs.getString(23) != null && rs.getString(23).length() > 0) properties.put(datasetName + "-" + "path", rs.getString(23));

					// datasetName is always non-null by this point, because it was derived from
					// the path above.
					if (datasetName != null) {
						merge(properties);
					}
					setDefaultAttributes();
					// The row is rewritten only when the changed flag is set and the caller asked
					// for update. A plain load never writes an existing row.
					if(changed && forupdate){
						saveDCB(connection);
					}
					onDisk = true;
					LastError = "";
				} else {
					setDefaultAttributes();
					saveDCB(connection);
					onDisk = true;
				}
			} else {
				setDefaultAttributes();
				onDisk = false;
			}
		} catch (SQLException e) {
			EBP.logError("loadDCB failed", e);
			// After an SQL failure, onDisk is still set to true and LastError is left unchanged.
			onDisk = true;
		} finally {
			try {
				if (connectionPoolEnabled && connection != null) connection.close();
				if (ps != null) ps.close();
			} catch (Exception se) {
				EBP.logError("loadDCB cleanup failed", se);
			}
		}

	}

	@Override
	public synchronized void saveDCB(){
		if (isDamaged) return;

		// A plain PS data set with none of these attributes set needs no row, so nothing is
		// written. charset, reuse, relate, associates and path are not part of this test, so a PS
		// entry carrying only those values is not saved either.
		if (organization == Organization.PS && orientation == null && recordFormat == null
				&& protocols == null && recordMinimum == null && recordAverage == null
				&& lrecl == null && blksize == null && limit == null
				&& keyOffset == null && keyLength == null && altKeyOffsets == null
				&& altKeyLengths == null && altKeyDuplicates == null && altKeyGroups == null
				&& expdt == null && label == null) {
			return;
		}

		// A fresh map is filled below with the stored row, and saveDCB(Connection) then sets or
		// removes each attribute key for this name from the fields.
		properties = new Properties();

		File dsnFile;
		dsnFile = new File(datasetNamePath);
		if (this.datasetName == null) {
			this.datasetName = dsnFile.getName();
		}
		if (!dsnFile.isDirectory()) {
			// This pattern has no "^", but matches() requires a full match, so it behaves the same
			// as the pattern in loadDCB.
			if(datasetName.matches("G[0-9]{4}V00")){
				File dsnParentDir = dsnFile.getParentFile();
				if (dsnParentDir != null && dsnParentDir.isDirectory()) {
					String baseName = dsnParentDir.getName();
					if (baseName != null) {
						this.datasetName = baseName + "." + this.datasetName;
					}
				}
			} else if (! this.datasetName.contains(".")){
				File dsnParentDir = dsnFile.getParentFile();
				if (dsnParentDir != null && dsnParentDir.isDirectory()) {
					String baseName = dsnParentDir.getName();
					if (baseName.contains(".")) {
						this.datasetName = baseName + "." + this.datasetName;
					}
				}
			}
		}
		
		PreparedStatement ps = null;
		Connection connection = null;

		try{
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS " + 
					" FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeDCB() ? "_TAPE" : "") + "\" WHERE DSNAME = ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1,datasetName.toUpperCase());
			// The row is read under the same "<name>-<attribute>" keys that saveDCB(Connection)
			// sets or removes.
			boolean hasResultSet = ps.execute();
			if (hasResultSet) {
				ResultSet rs = ps.getResultSet();
				if (rs.next()) {
					if (rs.getString(2) != null && rs.getString(2).length() > 0) properties.put(datasetName + "-" + "lrecl", rs.getString(2));
					if (rs.getString(3) != null && rs.getString(3).length() > 0) properties.put(datasetName + "-" + "dsorg", rs.getString(3));
					if (rs.getString(4) != null && rs.getString(4).length() > 0) properties.put(datasetName + "-" + "orient", rs.getString(4));
					if (rs.getString(5) != null && rs.getString(5).length() > 0) properties.put(datasetName + "-" + "proto", rs.getString(5));
					if (rs.getString(6) != null && rs.getString(6).length() > 0) properties.put(datasetName + "-" + "recfm", rs.getString(6));
					if (rs.getString(7) != null && rs.getString(7).length() > 0) properties.put(datasetName + "-" + "recmin", rs.getString(7));
					if (rs.getString(8) != null && rs.getString(8).length() > 0) properties.put(datasetName + "-" + "recavg", rs.getString(8));
					if (rs.getString(9) != null && rs.getString(9).length() > 0) properties.put(datasetName + "-" + "charset", rs.getString(9));
					if (rs.getString(10) != null && rs.getString(10).length() > 0) properties.put(datasetName + "-" + "blksize", rs.getString(10));
					if (rs.getString(11) != null && rs.getString(11).length() > 0) properties.put(datasetName + "-" + "limit", rs.getString(11));
					if (rs.getString(12) != null && rs.getString(12).length() > 0) properties.put(datasetName + "-" + "keylen", rs.getString(12));
					if (rs.getString(13) != null && rs.getString(13).length() > 0) properties.put(datasetName + "-" + "keyoff", rs.getString(13));
					if (rs.getString(14) != null && rs.getString(14).length() > 0) properties.put(datasetName + "-" + "altkeyoffs", rs.getString(14));
					if (rs.getString(15) != null && rs.getString(15).length() > 0) properties.put(datasetName + "-" + "altkeylens", rs.getString(15));
					if (rs.getString(16) != null && rs.getString(16).length() > 0) properties.put(datasetName + "-" + "altkeydups", rs.getString(16));
					if (rs.getString(17) != null && rs.getString(17).length() > 0) properties.put(datasetName + "-" + "altkeygroups", rs.getString(17));
					if (rs.getString(18) != null && rs.getString(18).length() > 0) properties.put(datasetName + "-" + "label", rs.getString(18));
					if (rs.getString(19) != null && rs.getString(19).length() > 0) properties.put(datasetName + "-" + "expdt", rs.getString(19));
					if (rs.getString(20) != null && rs.getString(20).length() > 0) properties.put(datasetName + "-" + "reuse", rs.getString(20));
					if (rs.getString(21) != null && rs.getString(21).length() > 0) properties.put(datasetName + "-" + "relate", rs.getString(21));
					if (rs.getString(22) != null && rs.getString(22).length() > 0) properties.put(datasetName + "-" + "associates", rs.getString(22));
					if (rs.getString(23) != null && rs.getString(23).length() > 0) properties.put(datasetName + "-" + "path", rs.getString(23));
				}
			}
		} catch (SQLException e) {
			EBP.logError("saveDCB failed", e);
		} finally {
			// Only the statement is closed here; the same connection is passed below and closed,
			// if pooled, by saveDCB(Connection).
			if (ps != null) {
				try{
					ps.close();
				}catch(SQLException se){
					EBP.logError("saveDCB cleanup failed", se);
				}
			}
		}

		// This runs even when the connection is null or the read failed. saveDCB(Connection)
		// returns -1 for a null connection.
		saveDCB(connection);
	}

	/**
	 * Writes this entry through the given connection and returns the rows affected. It returns -1
	 * for a null connection, or the count reached before an SQLException. A pooled connection is
	 * closed on return, so callers must not reuse it.
	 */
	public synchronized int saveDCB(Connection connection) {
		if (properties == null) {
			properties = new Properties();
		}
		// With a null datasetName, no field keys are added, and whatever the map already holds is
		// written as it is.
		String propPrefix = "";
		if (datasetName != null) {
			propPrefix = datasetName + "-";
			if (organization != null) {
				// A GDG organization whose name contains a generation part, such as
				// MY.GDG.G0001V00, is changed to PS on the field itself, not only in the saved
				// copy.
				if (organization.equals(Organization.GDG)){
					if(datasetName.matches("^.*G[0-9]{4}V00.*")) {
						organization = Organization.PS;
					}
				}
				properties.setProperty(propPrefix + "dsorg",
						toString(organization));
			} else {
				properties.remove(propPrefix + "dsorg");
			}
			if (orientation != null) {
				properties.setProperty(propPrefix + "orient",
						toString(orientation));
			} else {
				properties.remove(propPrefix + "orient");
			}
			if (recordFormat != null) {
				properties.setProperty(propPrefix + "recfm",
						toString(recordFormat));
			} else {
				properties.remove(propPrefix + "recfm");
			}
			if (protocols != null) {
				properties.setProperty(propPrefix + "proto",
						toString(protocols));
			} else {
				properties.remove(propPrefix + "proto");
			}
			if (recordMinimum != null) {
				properties.setProperty(propPrefix + "recmin",
						toString(recordMinimum));
			} else {
				properties.remove(propPrefix + "recmin");
			}
			if (recordAverage != null) {
				properties.setProperty(propPrefix + "recavg",
						toString(recordAverage));
			} else {
				properties.remove(propPrefix + "recavg");
			}
			if (lrecl != null) {
				properties.setProperty(propPrefix + "lrecl", toString(lrecl));
			} else {
				properties.remove(propPrefix + "lrecl");
			}
			if (blksize != null) {
				properties.setProperty(propPrefix + "blksize",
						toString(blksize));
			} else {
				properties.remove(propPrefix + "blksize");
			}
			if (limit != null) {
				properties.setProperty(propPrefix + "limit", toString(limit));
			} else {
				properties.remove(propPrefix + "limit");
			}
			if (keyLength != null) {
				properties.setProperty(propPrefix + "keylen",
						toString(keyLength));
			} else {
				properties.remove(propPrefix + "keylen");
			}
			if (keyOffset != null) {
				properties.setProperty(propPrefix + "keyoff",
						toString(keyOffset));
			} else {
				properties.remove(propPrefix + "keyoff");
			}
			// Each of the four alternate-key arrays is written only when it is non-empty. An empty
			// array removes the key, so its column is stored as NULL.
			if (altKeyLengths != null && altKeyLengths.length > 0) {
				properties.setProperty(propPrefix + "altkeylens",
						toString(altKeyLengths));
			} else {
				properties.remove(propPrefix + "altkeylens");
			}
			if (altKeyOffsets != null && altKeyOffsets.length > 0) {
				properties.setProperty(propPrefix + "altkeyoffs",
						toString(altKeyOffsets));
			} else {
				properties.remove(propPrefix + "altkeyoffs");
			}
			if (altKeyDuplicates != null && altKeyDuplicates.length > 0) {
				properties.setProperty(propPrefix + "altkeydups",
						toString(altKeyDuplicates));
			} else {
				properties.remove(propPrefix + "altkeydups");
			}
			if (altKeyGroups != null && altKeyGroups.length > 0) {
				properties.setProperty(propPrefix + "altkeygroups",
						toString(altKeyGroups));
			} else {
				properties.remove(propPrefix + "altkeygroups");
			}
			if (label != null) {
				properties.setProperty(propPrefix + "label", toString(label));
			} else {
				properties.remove(propPrefix + "label");
			}
			if (expdt != null) {
				properties.setProperty(propPrefix + "expdt", expdt);
			} else {
				properties.remove(propPrefix + "expdt");
			}
			if (reuse != null) {
				properties.setProperty(propPrefix + "reuse", toString(reuse));
			} else {
				properties.remove(propPrefix + "reuse");
			}
			if (relate != null) {
				properties.setProperty(propPrefix + "relate", relate);
			} else {
				properties.remove(propPrefix + "relate");
			}
			if (path != null) {
				properties.setProperty(propPrefix + "path", path);
			} else {
				properties.remove(propPrefix + "path");
			}

			// Like the alternate-key arrays, an empty associates array removes the key rather than
			// storing an empty value.
			if (associates != null && associates.length != 0) {
				properties.setProperty(propPrefix + "associates",
						toString(associates));
			} else {
				properties.remove(propPrefix + "associates");
			}

			if (charset != null) {
				properties.setProperty(propPrefix + "charset", charset);
			} else {
				properties.remove(propPrefix + "charset");
			}
		}
        int rowsImported = 0;
        int idx = -1;
        List<String> importList = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        PreparedStatement ps = null;

        try {
            // The TreeMap sorts the keys, so every key of one data set is adjacent. For example,
            // "A.B-lrecl" and "A.B-recfm" are followed by "C.D-dsorg", which lets a single pass
            // build one group per name.
            Map<String, String> sortedMap = new TreeMap<String, String>( (Map) properties );
            String keyStack = null;
            for (String propKey : sortedMap.keySet()) {
                // Splitting at the last '-' lets names contain dashes: "MY-DS-lrecl" gives the
                // prefix "MY-DS" and the attribute "lrecl". A key with no '-' makes substring(0,
                // -1) throw StringIndexOutOfBoundsException, which is not caught here.
                idx = propKey.lastIndexOf('-');
                String keyPrefix = propKey.substring(0, idx);
                if (keyStack == null) {
                    keyStack = keyPrefix;
                    // A group is one string such as "dsname=A.B", "lrecl=80" and "recfm=FB", each
                    // pair followed by the \034 separator character.
                    sb.append("dsname=" + keyStack + "\034");
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else if (keyStack.equals(keyPrefix)) {
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else {
                    // A new prefix closes the previous group. Every completed group except the
                    // last is also printed to standard output.
                    importList.add(sb.toString());
                    System.out.println(sb.toString());
                    sb = new StringBuilder();
                    keyStack = keyPrefix;
                    sb.append("dsname=" + keyStack + "\034");
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                }
            }
            // Adds the last group, which the loop leaves open.
            if (sb.length() > 0) {
                importList.add(sb.toString());
            }

            if (connection == null) {
                System.err.println("Failed to make connection!");
                return -1;
            }

            // exists gets its own connection through getConnection and receives a null path, so
            // the name is checked exactly as resolved in this object.
            if (exists(datasetName, null, isTapeDCB())) {
                // Each group binds its own dsname in the SET list, while the WHERE clause always
                // uses this object's upper-cased datasetName.
                String sql = "UPDATE \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeDCB() ? "_TAPE" : "") + "\" SET DSNAME=?, LRECL=?, DSORG=?, ORIENTATION=?, PROTOTYPE=?, RECFM=?, RECMIN=?, RECAVG=?, CHARSET=?, BLKSIZE=?, GDG_LIMIT=?, KEYLEN=?, KEYOFF=?, ALTKEYOFFS=?, ALTKEYLENS=?, ALTKEYDUPS=?, ALTKEYGROUPS=?, LABEL=?, EXPDT=?, REUSE=?, RELATE=?, ASSOCIATES=?, PATH=?, UPDATE_USER=?, UPDATE_TS=? " +
                        " WHERE DSNAME = ?";
                ps = connection.prepareStatement(sql);
                for (String valStr : importList) {
                    // Pairs are split on \034 and then on '='. A value that itself contains '='
                    // keeps only the text before its next '=': "path=/a=b" stores "/a".
                    String[] parts = valStr.split("\034");
                    Map<String, String> colvalMap = new HashMap<String, String>();
                    for (String s : parts) {
                        String[] sparts = s.split("=");
                        // Pairs without a value are skipped here, as in the INSERT branch below.
                        if (sparts.length > 1) {
                            colvalMap.put(sparts[0], sparts[1]);
                        }
                    }
                    // Keys missing from the group bind as SQL NULL, so every column not present in
                    // the map is cleared. dsname is always present because each group starts with
                    // it.
                    ps.setString(1, colvalMap.get("dsname").toUpperCase());
                    ps.setString(2, colvalMap.get("lrecl"));
                    ps.setString(3, colvalMap.get("dsorg"));
                    ps.setString(4, colvalMap.get("orient"));
                    ps.setString(5, colvalMap.get("proto"));
                    ps.setString(6, colvalMap.get("recfm"));
                    ps.setString(7, colvalMap.get("recmin"));
                    ps.setString(8, colvalMap.get("recavg"));
                    ps.setString(9, colvalMap.get("charset"));
                    ps.setString(10, colvalMap.get("blksize"));
                    ps.setString(11, colvalMap.get("limit"));
                    ps.setString(12, colvalMap.get("keylen"));
                    ps.setString(13, colvalMap.get("keyoff"));
                    ps.setString(14, colvalMap.get("altkeyoffs"));
                    ps.setString(15, colvalMap.get("altkeylens"));
                    ps.setString(16, colvalMap.get("altkeydups"));
                    ps.setString(17, colvalMap.get("altkeygroups"));
                    ps.setString(18, colvalMap.get("label"));
                    ps.setString(19, colvalMap.get("expdt"));
                    ps.setString(20, colvalMap.get("reuse"));
                    ps.setString(21, colvalMap.get("relate"));
                    ps.setString(22, colvalMap.get("associates"));
                    ps.setString(23, colvalMap.get("path"));
                    // UPDATE_USER is a fixed literal. UPDATE_TS is the JVM's local clock at bind
                    // time.
                    ps.setString(24, "DcbUtils");
                    ps.setTimestamp(25, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
                    ps.setString(26, datasetName.toUpperCase());
                    rowsImported += ps.executeUpdate();
                }
            } else {
                // A new entry is inserted as one row per group, with the same column binding as
                // the UPDATE branch apart from the WHERE parameter.
                String sql = "INSERT INTO \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeDCB() ? "_TAPE" : "") + "\" (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                ps = connection.prepareStatement(sql);
                for (String valStr : importList) {
                    String[] parts = valStr.split("\034");
                    Map<String, String> colvalMap = new HashMap<String, String>();
                    for (String s : parts) {
                        String[] sparts = s.split("=");
                        if (sparts.length > 1) {
                            colvalMap.put(sparts[0], sparts[1]);
                        }
                    }
                    ps.setString(1, colvalMap.get("dsname").toUpperCase());
                    ps.setString(2, colvalMap.get("lrecl"));
                    ps.setString(3, colvalMap.get("dsorg"));
                    ps.setString(4, colvalMap.get("orient"));
                    ps.setString(5, colvalMap.get("proto"));
                    ps.setString(6, colvalMap.get("recfm"));
                    ps.setString(7, colvalMap.get("recmin"));
                    ps.setString(8, colvalMap.get("recavg"));
                    ps.setString(9, colvalMap.get("charset"));
                    ps.setString(10, colvalMap.get("blksize"));
                    ps.setString(11, colvalMap.get("limit"));
                    ps.setString(12, colvalMap.get("keylen"));
                    ps.setString(13, colvalMap.get("keyoff"));
                    ps.setString(14, colvalMap.get("altkeyoffs"));
                    ps.setString(15, colvalMap.get("altkeylens"));
                    ps.setString(16, colvalMap.get("altkeydups"));
                    ps.setString(17, colvalMap.get("altkeygroups"));
                    ps.setString(18, colvalMap.get("label"));
                    ps.setString(19, colvalMap.get("expdt"));
                    ps.setString(20, colvalMap.get("reuse"));
                    ps.setString(21, colvalMap.get("relate"));
                    ps.setString(22, colvalMap.get("associates"));
                    ps.setString(23, colvalMap.get("path"));
                    ps.setString(24, "DcbUtils");
                    ps.setTimestamp(25, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
                    rowsImported += ps.executeUpdate();
                }
            }

            // Commits only when autocommit is off. getConnection turns autocommit on for the
            // shared connection only when a JNDI name is configured.
            if (!connection.getAutoCommit()) {
                connection.commit();
            }

        } catch (SQLException e) {
            EBP.logError("saveDCB failed", e);
        } finally {
            try {
                // Only a pooled connection is closed; the shared direct connection stays open.
                if (connectionPoolEnabled && connection != null) connection.close();
                if (ps != null) ps.close();
            } catch (Exception se) {
                EBP.logError("saveDCB cleanup failed", se);
            }
        }

        return(rowsImported);
	}

	@Override
	public synchronized void unlockDCB() {
		fileLock = null;
	}

	@Override
	public synchronized void deleteDCB(){
		removeDCB(datasetName);
	}
	
	/**
	 * Checks the disk table, not the tape table.
	 */
	public static synchronized boolean exists(String dsn, String dsnPath){
	    return exists(dsn, dsnPath, false);
	}

    /**
     * exists(Connection, …) already closes a pooled connection in its finally block. Under JDBC,
     * closing a connection that is already closed has no effect. A null connection returns false,
     * the same result as a missing row.
     */
    public static synchronized boolean exists(String dsn, String dsnPath, boolean isTapeCatalog){
		Connection connection = getConnection();
		if (connection != null) {
	    	boolean exists = exists(connection,dsn, dsnPath, isTapeCatalog);

			try {
				if (connectionPoolEnabled && connection != null) connection.close();
			} catch (Exception se) {
				EBP.logError("exists cleanup failed", se);
			}

    		return(exists);

		}
		System.err.println("Failed to make connection!");
    	return(false);
	}

    /**
     * Qualifies dsn in the same way loadDCB does, except that dsnPath may be the data set's
     * directory or its file. A null dsn returns false without a query. The connection that was
     * passed in is closed before returning whenever the latest getConnection produced a pooled
     * one.
     */
    public static synchronized boolean exists(Connection connection, String dsn, String dsnPath, boolean isTapeCatalog) {
		boolean exists = false;
		PreparedStatement ps = null;
		try {
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return(exists);
			}
			if (dsn != null) {
				// For a generation name, the base is taken with no dot check. If the path is a
				// directory, that directory is the base: /x/MY.GDG plus G0001V00 gives
				// MY.GDG.G0001V00. For a file path, the parent is used only for disk catalogs.
				if (dsn.matches("^G[0-9]{4}V00") && dsnPath != null){
					File dsnFile;
					dsnFile = new File(dsnPath);
					if (dsnFile.isDirectory()) {
						String baseName = dsnFile.getName();
						if (baseName != null) {
							dsn = baseName + "." + dsn;
						}
					} else if(!isTapeCatalog) {
						File dsnFileParent = dsnFile.getParentFile();
						if (dsnFileParent != null && dsnFileParent.isDirectory()) {
							String baseName = dsnFileParent.getName();
							if (baseName != null) {
								dsn = baseName + "." + dsn;
							}
						}
					}
				} else if (! dsn.contains(".") && dsnPath != null) {
					File dsnFile;
					dsnFile = new File(dsnPath);
					if (dsnFile.isDirectory()) {
						String baseName = dsnFile.getName();
						if (baseName.contains(".")) {
							dsn = baseName + "." + dsn;
						}
					} else {
						File dsnFileParent = dsnFile.getParentFile();
						if (dsnFileParent != null && dsnFileParent.isDirectory()) {
							String baseName = dsnFileParent.getName();
							if (baseName.contains(".")) {
								dsn = baseName + "." + dsn;
							}
						}
					}

				}
				String sql = "SELECT DSNAME FROM \"DCBDB" + DCBFactory.getDcbTableNameExt() + (isTapeCatalog ? "_TAPE" : "") + "\" WHERE DSNAME = ?";
				ps = connection.prepareStatement(sql);

				ps.setString(1, dsn.toUpperCase());
				boolean found = ps.execute();
				if (found) {
					ResultSet rs = ps.getResultSet();
					if (rs.next()) {
						exists = true;
					}
				}
				// The finally block closes the statement again. Under JDBC, closing an already
				// closed statement has no effect.
				ps.close();
			}
		} catch (SQLException e) {
			EBP.logError("exists failed", e);
		} finally {
			try {
				if (connectionPoolEnabled && connection != null) connection.close();
				if (ps != null) ps.close();
			} catch (Exception se) {
				EBP.logError("exists cleanup failed", se);
			}
		}

    	return(exists);
	}

	/**
	 * Tries the JNDI DataSource named by dcb.db.jndi first. Failing that, it creates or
	 * revalidates the shared direct connection. A pooled connection is returned immediately; every
	 * other path returns the static conn, which may be null when all attempts fail.
	 */
	private static Connection getConnection() {
		Connection connection = null;
		// The flag is reset first, so it is true only if this call ends up returning a pooled
		// connection.
		connectionPoolEnabled = false;
	 	String datasource = Utils.getProperty("dcb.db.jndi");
	 	if (datasource != null && !datasource.trim().isEmpty()) {
			try {
				Context ctx = new InitialContext();
				DataSource ds;
				// Bare names get the environment prefix, so "jdbc/dcb" is looked up as
				// "java:/comp/env/jdbc/dcb". Names that already carry the prefix are used as
				// given.
				if (datasource.startsWith("java:/comp/env/")) {
					ds = (DataSource) ctx.lookup(datasource);
				} else {
					String dsToLookup = "java:/comp/env/"+datasource;
					ds = (DataSource) ctx.lookup(dsToLookup);
				}
				try {
					connection = ds.getConnection();
					if (connection != null) {
						// A pooled connection is not stored in conn. The true flag tells each
						// caller to close it after use.
						connectionPoolEnabled = true;
						return(connection);
					}
				} catch (SQLException e) {
					EBP.logError("Connection Failed! Check output console - Datasource[ " + datasource + " ]", e);
				}
			} catch (NamingException e) {
				EBP.logError("DataSource lookup failed! Check output console - Datasource[ " + datasource + " ]", e);
			}
		}
 		if (conn == null) {
			// Whether dcb.db.url is present decides the source of all four settings. If it is
			// absent, url, user, password and driver all come from the EBPConfig dcb.dcb.db.*
			// keys.
			String url = Utils.getProperty("dcb.db.url");
			String user;
			String pass;
			String driver;
			if (url == null) {
				url = EBPConfig.getPropertyString("dcb.dcb.db.url");
				user = EBPConfig.getPropertyString("dcb.dcb.db.user");
				pass = EBPConfig.getPropertyString("dcb.dcb.db.pass");
	    		driver = EBPConfig.getPropertyString("dcb.dcb.db.driver");
	    	} else {
				user = Utils.getProperty("dcb.db.user");
				pass = Utils.getProperty("dcb.db.pass");
	    		driver = Utils.getProperty("dcb.db.driver");
	    	}
	
			try {
				// Loads the named driver class when one is given. With no driver name,
				// DriverManager relies on the drivers it finds on its own.
				if (driver != null) Class.forName(driver);
				// SQLite connects without user or password. A blank url falls back to
				// JobPersistenceDB.getSqlitePath(), which is passed straight to DriverManager and
				// so must be a full JDBC URL.
				if (driver != null && driver.contains("org.sqlite.JDBC")) {
					if (url == null || url.trim().isEmpty()) {
						connection = DriverManager.getConnection(JobPersistenceDB.getSqlitePath());
						// Each new direct connection registers its own shutdown hook, because
						// nothing else ever closes the shared connection.
						registerConnectionShutdownHook(connection);
					} else {
						connection = DriverManager.getConnection(url);
						registerConnectionShutdownHook(connection);
					}
				} else {
					connection = DriverManager.getConnection(url, user, pass);
					registerConnectionShutdownHook(connection);
				}
				if (connection != null) {
					setConnection(connection);
				}
			} catch (SQLException | ClassNotFoundException e) {
				EBP.logError("Connection Failed! Url[" + url + "] User["+user+"] driver[" + driver + "]", e);
			}
 		} else {
	 		try {
				// isValid waits at most 10 seconds for the database to answer.
				if (!conn.isValid(10)) {
					// Invalid connection, try to create a new one
					if (datasource != null) {
						try {
							Context ctx = new InitialContext();
							DataSource ds;
							if (datasource.startsWith("java:/comp/env/")) {
								ds = (DataSource) ctx.lookup(datasource);
							} else {
								String dsToLookup = "java:/comp/env/"+datasource;
								ds = (DataSource) ctx.lookup(dsToLookup);
							}
							try {
								connection = ds.getConnection();
								if (connection != null) {
									setConnection(connection);
								}
							} catch (SQLException e) {
								EBP.logError("Connection Failed! Check output console - Datasource[ " + datasource + " ]", e);
							}
						} catch (NamingException e) {
							EBP.logError("DataSource lookup failed! Check output console - Datasource[ " + datasource + " ]", e);
						}
					} else {
						// The retry always connects with url, user and password, with no SQLite
						// branch. If it fails, conn keeps the old connection, and that connection
						// is returned.
						String url = Utils.getProperty("dcb.db.url");
						String user = Utils.getProperty("dcb.db.user");
						String pass = Utils.getProperty("dcb.db.pass");
						String driver = Utils.getProperty("dcb.db.driver");
						if (url == null) {
							url = EBPConfig.getPropertyString("dcb.dcb.db.url");
							user = EBPConfig.getPropertyString("dcb.dcb.db.user");
							pass = EBPConfig.getPropertyString("dcb.dcb.db.pass");
							driver = EBPConfig.getPropertyString("dcb.dcb.db.driver");
						}
			
						try {
							if (driver != null) Class.forName(driver);
							connection = DriverManager.getConnection(url, user, pass);
							registerConnectionShutdownHook(connection);
							if (connection != null) {
								setConnection(connection);
							}
						} catch (SQLException | ClassNotFoundException e) {
							EBP.logError("Connection retry failed! Url[" + url + "] User["+user+"] driver[" + driver + "]", e);
						}
					}
				}
			} catch (SQLException e) {
				EBP.logError("getConnection failed", e);
			}
 		}
 		try {
			// When a JNDI name is configured, autocommit is forced on for the shared connection.
			// Otherwise the connection keeps whatever autocommit mode it has.
			if (datasource != null && conn != null && ! conn.getAutoCommit()) conn.setAutoCommit(true);
 		} catch (Exception e) {
			EBP.logError("getConnection autocommit setup failed", e);
 		}
		return(conn);
	}
	
    private static void setConnection(Connection connection) {
        conn = connection;
    }

	/**
	 * Closes the connection when the JVM exits, and ignores any error at that point. Every call
	 * adds another hook, and the identity hash in the thread name tells the hooks apart.
	 */
	private static void registerConnectionShutdownHook(Connection connection) {
		if (connection != null) {
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					if (!connection.isClosed()) {
						connection.close();
					}
				} catch (Exception e) {
				}
			}, "DCBDB-Connection-Cleanup-" + System.identityHashCode(connection)));
		}
	}

	/**
	 * Opens a dedicated connection through DriverManager, separate from the shared one and without
	 * loading a driver class. It is not closed after the import; its shutdown hook closes it at
	 * exit. Returns -1 when connecting fails.
	 */
	public static int importDCBFile(String dcbfile, String url, String user, String pass) {
	    Connection connection = null;
	    try {
	        connection = DriverManager.getConnection(url, user, pass);
	        registerConnectionShutdownHook(connection);
	    } catch (SQLException e) {
	        EBP.logError("Connection Failed! Check output console", e);
	        return(-1);
	    }
	    if (connection != null) {
	        return(importDCBFile(dcbfile, connection));
	    } else {
	        System.err.println("Failed to make connection!");
	        return(-1);
	    }
	}
	
	/**
	 * Loads "<dsname>-<attribute>" properties and inserts one row per dsname into the DCBDB
	 * table with the DCBFactory extension, with no update. An existing row makes the insert fail with
	 * SQLException. Returns the rows inserted before any failure.
	 */
	public static int importDCBFile(String dcbfile, Connection connection) {
	    int rowsImported = 0;
	    int idx = -1;
	    List<String> importList = new ArrayList<String>();
	    StringBuilder sb = new StringBuilder();
	    Properties props = new Properties();
	    try {
	        // Properties.load from an InputStream reads the file as ISO 8859-1 and applies
	        // properties escapes. A missing or unreadable file ends in the IOException handler,
	        // which returns 0 rather than -1.
	        props.load(new FileInputStream(dcbfile));
            Map<String, String> sortedMap = new TreeMap<String, String>( (Map) props );
            String keyStack = null;
            for (String propKey : sortedMap.keySet()) {
                // Groups keys exactly as saveDCB(Connection) does. Unlike importGDGDCBFile, keys
                // without '-' are not skipped, and substring(0, -1) throws
                // StringIndexOutOfBoundsException for them.
                idx = propKey.lastIndexOf('-');
                String keyPrefix = propKey.substring(0, idx);
                if (keyStack == null) {
                    keyStack = keyPrefix;
                    sb.append("dsname=" + keyStack + "\034");
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else if (keyStack.equals(keyPrefix)) {
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else {
                    importList.add(sb.toString());
                    sb = new StringBuilder();
                    keyStack = keyPrefix;
                    sb.append("dsname=" + keyStack + "\034");
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                }
            }
            if (sb.length() > 0) {
                importList.add(sb.toString());
            }
	        
	        // The connection is checked only after the whole file has been parsed into groups.
	        if (connection == null) {
	            System.err.println("Failed to make connection!");
	            return(-1);
	        }
	        
			PreparedStatement ps = null;
			try {
				// The table name is not quoted here, so the database applies its own identifier
				// case folding, whereas the other statements quote it. There is no _TAPE variant.
				String sql = "INSERT INTO DCBDB" + DCBFactory.getDcbTableNameExt() + " (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = connection.prepareStatement(sql);
				for (String valStr : importList) {
					String[] parts = valStr.split("\034");
					Map<String, String> colvalMap = new HashMap<String, String>();
					for (String s : parts) {
						String[] sparts = s.split("=");
						if (sparts.length > 1) {
							colvalMap.put(sparts[0], sparts[1]);
						}
					}
					ps.setString(1, colvalMap.get("dsname").toUpperCase());
					ps.setString(2, colvalMap.get("lrecl"));
					ps.setString(3, colvalMap.get("dsorg"));
					ps.setString(4, colvalMap.get("orient"));
					ps.setString(5, colvalMap.get("proto"));
					ps.setString(6, colvalMap.get("recfm"));
					ps.setString(7, colvalMap.get("recmin"));
					ps.setString(8, colvalMap.get("recavg"));
					ps.setString(9, colvalMap.get("charset"));
					ps.setString(10, colvalMap.get("blksize"));
					ps.setString(11, colvalMap.get("limit"));
					ps.setString(12, colvalMap.get("keylen"));
					ps.setString(13, colvalMap.get("keyoff"));
					ps.setString(14, colvalMap.get("altkeyoffs"));
					ps.setString(15, colvalMap.get("altkeylens"));
					ps.setString(16, colvalMap.get("altkeydups"));
					ps.setString(17, colvalMap.get("altkeygroups"));
					ps.setString(18, colvalMap.get("label"));
					ps.setString(19, colvalMap.get("expdt"));
					ps.setString(20, colvalMap.get("reuse"));
					ps.setString(21, colvalMap.get("relate"));
					ps.setString(22, colvalMap.get("associates"));
					ps.setString(23, colvalMap.get("path"));
					ps.setString(24, "DcbUtils");
					ps.setTimestamp(25, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
					rowsImported += ps.executeUpdate();
				}
				if (!connection.getAutoCommit()) {
			        connection.commit();
				}
				ps.close();
			} catch (SQLException e) {
				EBP.logError("importDCBFile failed", e);
				// On failure, no commit or rollback is issued. The rows inserted so far are
				// returned.
				return(rowsImported);
			}
	    } catch (IOException e) {
	    	EBP.logError("importDCBFile failed", e);
	    }
	
	    return(rowsImported);
	}

	/**
	 * Same connection handling as the plain importDCBFile: a dedicated, hook-closed connection,
	 * and -1 when connecting fails.
	 */
	public static int importGDGDCBFile(String dcbfile, String url, String user, String pass) {
	    Connection connection = null;
	    try {
	        connection = DriverManager.getConnection(url, user, pass);
	        registerConnectionShutdownHook(connection);
	    } catch (SQLException e) {
	        EBP.logError("Connection Failed! Check output console", e);
	        return(-1);
	    }
	    if (connection != null) {
	        return(importGDGDCBFile(dcbfile, connection));
	    } else {
	        System.err.println("Failed to make connection!");
	        return(-1);
	    }
	}
	
	/**
	 * Imports a property file that describes a GDG base and its generations, qualifying each
	 * generation name with the base name before inserting rows. The base defaults to the name of
	 * the file's parent directory. A bare file name with no parent makes getParentFile() return
	 * null and throws before any parsing.
	 */
	public static int importGDGDCBFile(String dcbfile, Connection connection) {
	    int rowsImported = 0;
	    int idx = -1;
		File gdgDCB = new File(dcbfile);
		String gdgBase = gdgDCB.getParentFile().getName();
	    List<String> importList = new ArrayList<String>();
	    StringBuilder sb = new StringBuilder();
	    Properties props = new Properties();
	    try {
	        props.load(new FileInputStream(dcbfile));
            Map<String, String> sortedMap = new TreeMap<String, String>( (Map) props );
            
            // If "<base>_dsorg" is not GDG, the first key in sorted order that ends with "_dsorg"
            // and has the value GDG supplies the base: "MY.GDG_dsorg=GDG" gives "MY.GDG". When no
            // key qualifies, the directory name stays the base.
            if (!"GDG".equalsIgnoreCase(sortedMap.get(gdgBase + "_dsorg"))){
                for (String propKey : sortedMap.keySet()) {
                	if (propKey.endsWith("_dsorg") && "GDG".equalsIgnoreCase(sortedMap.get(propKey))) {
                		gdgBase = propKey.replaceAll("_dsorg", "");
                		break;
                	}
                }
            }
            
            String keyStack = null;
            for (String propKey : sortedMap.keySet()) {
                idx = propKey.lastIndexOf('-');
                // Keys without '-', such as the "_dsorg" entries, are skipped instead of breaking
                // the substring below.
                if (idx < 0) continue;
                String keyPrefix = propKey.substring(0, idx);
                if (keyStack == null) {

                    keyStack = keyPrefix;
                    sb.append("dsname=");
                    // A prefix equal to the base is stored as it is, while any other prefix is
                    // qualified with the base. With base MY.GDG, "G0001V00-lrecl" groups under
                    // MY.GDG.G0001V00.
                    if (keyStack.equals(gdgBase)) {
                    	sb.append(keyStack);
                    } else {
                    	sb.append(gdgBase+"."+keyStack);
                    }
                    // The "_dsorg" keys contain no '-' and are skipped above, so they never reach
                    // here.
                    sb.append('\034');
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else if (keyStack.equals(keyPrefix)) {
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                } else {
                    importList.add(sb.toString());
                    sb = new StringBuilder();
                    keyStack = keyPrefix;
                    sb.append("dsname=");
                    if (keyStack.equals(gdgBase)) {
                    	sb.append(keyStack);
                    } else {
                    	sb.append(gdgBase+"."+keyStack);
                    }
                    sb.append('\034');
                    sb.append(propKey.substring(idx + 1) + "=" + sortedMap.get(propKey) + "\034");
                }
            }
            if (sb.length() > 0) {
                importList.add(sb.toString());
            }
	        
	        if (connection == null) {
	            System.err.println("Failed to make connection!");
	            return(-1);
	        }
	        
			PreparedStatement ps = null;
			try {
				// Same unquoted disk-table insert as importDCBFile, with one row per group. A row
				// that already exists makes the insert fail.
				String sql = "INSERT INTO DCBDB" + DCBFactory.getDcbTableNameExt() + " (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = connection.prepareStatement(sql);
				for (String valStr : importList) {
					String[] parts = valStr.split("\034");
					Map<String, String> colvalMap = new HashMap<String, String>();
					for (String s : parts) {
						String[] sparts = s.split("=");
						if (sparts.length > 1) {
							colvalMap.put(sparts[0], sparts[1]);
						}
					}
					ps.setString(1, colvalMap.get("dsname").toUpperCase());
					ps.setString(2, colvalMap.get("lrecl"));
					ps.setString(3, colvalMap.get("dsorg"));
					ps.setString(4, colvalMap.get("orient"));
					ps.setString(5, colvalMap.get("proto"));
					ps.setString(6, colvalMap.get("recfm"));
					ps.setString(7, colvalMap.get("recmin"));
					ps.setString(8, colvalMap.get("recavg"));
					ps.setString(9, colvalMap.get("charset"));
					ps.setString(10, colvalMap.get("blksize"));
					ps.setString(11, colvalMap.get("limit"));
					ps.setString(12, colvalMap.get("keylen"));
					ps.setString(13, colvalMap.get("keyoff"));
					ps.setString(14, colvalMap.get("altkeyoffs"));
					ps.setString(15, colvalMap.get("altkeylens"));
					ps.setString(16, colvalMap.get("altkeydups"));
					ps.setString(17, colvalMap.get("altkeygroups"));
					ps.setString(18, colvalMap.get("label"));
					ps.setString(19, colvalMap.get("expdt"));
					ps.setString(20, colvalMap.get("reuse"));
					ps.setString(21, colvalMap.get("relate"));
					ps.setString(22, colvalMap.get("associates"));
					ps.setString(23, colvalMap.get("path"));
					ps.setString(24, "DcbUtils");
					ps.setTimestamp(25, java.sql.Timestamp.valueOf(java.time.LocalDateTime.now()));
					rowsImported += ps.executeUpdate();
				}
				if (!connection.getAutoCommit()) {
			        connection.commit();
				}
				ps.close();
			} catch (SQLException e) {
				EBP.logError("importGDGDCBFile failed", e);
				// Returns the count inserted before the failure, without a commit or rollback on
				// this path.
				return(rowsImported);
			}
	    } catch (IOException e) {
	    	EBP.logError("importGDGDCBFile failed", e);
	    }
	
	    return(rowsImported);
	}
}
