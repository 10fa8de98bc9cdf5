/*
 * Keeps a DCB's data-set attributes in a JDBC table instead of a file; the table name is DCBDB
 * plus the suffix from DCBFactory.getDcbTableNameExt(), and rows are keyed by DSNAME. Loading
 * works out the data-set name from the path, selects the row, and puts each non-empty column into
 * properties under "<dsname>-<attr>" keys before the inherited merge and defaulting steps run.
 * Saving rebuilds those keys from the current fields. It then groups the keys by name prefix into
 * strings of "key=value" pairs separated by U+001C, splits each group back into a column map, and
 * updates or inserts the row. Instance methods share one cached static Connection opened from the
 * dcb.db.* system properties, while the static import methods insert rows read from a properties
 * file.
 */
package com.welbenex.jcl;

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

public class DCBDB extends DCB {

	/**
	 * Clears the inherited attribute fields, the lock reference and the flags, so a fresh instance
	 * starts with no name, path, properties or error state.
	 */
	private void init() {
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
	
	/**
	 * init runs after super(), so the nulls and false values it sets replace anything the
	 * superclass constructor assigned.
	 */
	public DCBDB() {
		super();
		init();
	}
	
	/**
	 * Skips init, so every value copied from cpy by the superclass is kept as it is.
	 */
	public DCBDB(DCB cpy) {
		super(cpy);
	}
	
	/**
	 * This constructor and the next one only pass their arguments to the superclass and do not
	 * call init; any effect of forUpdate belongs to the superclass.
	 */
	public DCBDB(String dsn, String dsnPath) {
		super(dsn, dsnPath);
	}
	
	public DCBDB(String dsn, String dsnPath, boolean forUpdate) {
		super(dsn, dsnPath, forUpdate);
	}
	
	/**
	 * Deletes by an exact DSNAME match on dsn, with no parent-directory qualification as in
	 * loadDCB. No matching row is not treated as an error, because the count from executeUpdate is
	 * ignored. SQL failures are printed rather than thrown. Only the statement is closed, because
	 * the connection is the shared cached one.
	 */
	@Override
	public void removeDCB(String dsn) {
		
		PreparedStatement ps = null;
		
		try {
			Connection connection = getConnection();
		
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return;
			}
		
			final String sql = "DELETE FROM DCBDB" + DCBFactory.getDcbTableNameExt() + " WHERE DSNAME = ?";
		
			ps = connection.prepareStatement(sql);
			ps.setString(1, dsn);
			
			ps.executeUpdate();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if ( ps != null ) {
				try {
					ps.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	/**
	 * The database form opens no file, so this overload loads with forUpdate false and returns the
	 * local raf, which is never assigned and stays null.
	 */
	@Override
	public synchronized RandomAccessFile loadDCB() {
		boolean forUpdate = false; RandomAccessFile raf = null;
		loadDCB(forUpdate);
		return raf;
	}
	
	@Override
	public synchronized void loadDCB(boolean forupdate) {

		if ( isDamaged ) return;
		if ( datasetNamePath == null ) return;
		
		// properties is replaced before the device check, so a /dev path or NUL: leaves an empty
		// Properties object and no database read.
		properties = new Properties();

		if ( datasetNamePath.startsWith("/dev")
				|| datasetNamePath.equalsIgnoreCase("NUL:") ) return; // not a real data set
		File dsnFile = new File(datasetNamePath);
		// With no name set, the last path element becomes the name. If that element has no dot,
		// the file is not a directory, and its existing parent directory's name contains a dot,
		// the two names are joined. For example, /x/PROD.DATA/MEMBER resolves to PROD.DATA.MEMBER.
		// This must match the DSNAME used when the row was saved.
		if (datasetName == null) datasetName = dsnFile.getName();
		if ( !dsnFile.isDirectory() && !datasetName.contains(".") ) {
			// Test to see if it is a parent dir with a fully qualified name like MAST8.SKT9143
			File dsnParentDir = dsnFile.getParentFile();
			if ( dsnParentDir != null && dsnParentDir.isDirectory() ) {
				String baseName = dsnParentDir.getName(); // find the parent dir
				if ( baseName.contains(".") ) {
					datasetName = baseName + "." + datasetName;
				}
			}
		}
		
		PreparedStatement ps = null;
		
		try {
			Connection connection = getConnection();
		
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return;
			}
		
			final String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS  FROM DCBDB" + DCBFactory.getDcbTableNameExt() + " WHERE DSNAME = ?";
		
			ps = connection.prepareStatement(sql);
			ps.setString(1, datasetName);
			
			// execute() returns true when the statement produced a result set; the false branch
			// treats the data set as having no stored row.
			boolean hasResultSet = ps.execute();
			
			if ( hasResultSet ) {
				ResultSet rs = ps.getResultSet();
				
				// Only the first matching row is read. Columns 2 to 23 are copied only when
				// non-null and non-empty, so blank columns add no key. PROTOTYPE maps to "-proto"
				// and GDG_LIMIT maps to "-limit". DSNAME, UPDATE_USER and UPDATE_TS are not
				// copied. For example, LRECL 80 for A.B becomes "A.B-lrecl"="80", the same key
				// layout saveDCB(Connection) writes and parses.
				if ( rs.next() ) {
					if ( rs.getString(2)  != null && rs.getString(2).length() > 0 ) properties.put(datasetName + "-lrecl", rs.getString(2) );
					if ( rs.getString(3)  != null && rs.getString(3).length() > 0 ) properties.put(datasetName + "-dsorg", rs.getString(3) );
					if ( rs.getString(4)  != null && rs.getString(4).length() > 0 ) properties.put(datasetName + "-orient", rs.getString(4) );	
					if ( rs.getString(5)  != null && rs.getString(5).length() > 0 ) properties.put(datasetName + "-proto", rs.getString(5) );
					if ( rs.getString(6)  != null && rs.getString(6).length() > 0 ) properties.put(datasetName + "-recfm", rs.getString(6) );
					if ( rs.getString(7)  != null && rs.getString(7).length() > 0 ) properties.put(datasetName + "-recmin", rs.getString(7) );
					if ( rs.getString(8)  != null && rs.getString(8).length() > 0 ) properties.put(datasetName + "-recavg", rs.getString(8) );
					if ( rs.getString(9)  != null && rs.getString(9).length() > 0 ) properties.put(datasetName + "-charset", rs.getString(9) );
					if ( rs.getString(10) != null && rs.getString(10).length() > 0 ) properties.put(datasetName + "-blksize", rs.getString(10) );
					if ( rs.getString(11) != null && rs.getString(11).length() > 0 ) properties.put(datasetName + "-limit", rs.getString(11) );
					if ( rs.getString(12) != null && rs.getString(12).length() > 0 ) properties.put(datasetName + "-keylen", rs.getString(12) );
					if ( rs.getString(13) != null && rs.getString(13).length() > 0 ) properties.put(datasetName + "-keyoff", rs.getString(13) );
					if ( rs.getString(14) != null && rs.getString(14).length() > 0 ) properties.put(datasetName + "-altkeyoffs", rs.getString(14) );
					if ( rs.getString(15) != null && rs.getString(15).length() > 0 ) properties.put(datasetName + "-altkeylens", rs.getString(15) );
					if ( rs.getString(16) != null && rs.getString(16).length() > 0 ) properties.put(datasetName + "-altkeydups", rs.getString(16) );
					if ( rs.getString(17) != null && rs.getString(17).length() > 0 ) properties.put(datasetName + "-altkeygroups", rs.getString(17) );
					if ( rs.getString(18) != null && rs.getString(18).length() > 0 ) properties.put(datasetName + "-label", rs.getString(18) );
					if ( rs.getString(19) != null && rs.getString(19).length() > 0 ) properties.put(datasetName + "-expdt", rs.getString(19) );
					if ( rs.getString(20) != null && rs.getString(20).length() > 0 ) properties.put(datasetName + "-reuse", rs.getString(20) );
					if ( rs.getString(21) != null && rs.getString(21).length() > 0 ) properties.put(datasetName + "-relate", rs.getString(21) );
					if ( rs.getString(22) != null && rs.getString(22).length() > 0 ) properties.put(datasetName + "-associates", rs.getString(22) );
					if ( rs.getString(23) != null && rs.getString(23).length() > 0 ) properties.put(datasetName + "-path", rs.getString(23) );
	
					
					// The gathered keys go through merge and then setDefaultAttributes. If the
					// changed flag is set afterwards, the row is written back on the same
					// connection before onDisk is set, so the stored row reflects the defaults
					// applied.
					if ( datasetName != null ) 
						merge(properties);
					setDefaultAttributes();
					
					if ( changed ) {
						saveDCB(connection);
					}
					onDisk = true;
					// LastError is cleared only when a row was actually loaded.
					LastError = "";
				}
				else {
					setDefaultAttributes();
					onDisk = false;
				}
			}
			else {
				setDefaultAttributes();
				onDisk = false;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			// Closing the statement also closes its result set under JDBC rules. The connection
			// stays open for the next caller.
			if ( ps != null ) {
				try {
					ps.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes the current fields to the table. A PS data set whose listed attributes are all null
	 * gets no row at all. reuse, relate, associates, path and charset are not part of that test,
	 * so a PS data set with only those set is also skipped.
	 */
	@Override
	public synchronized void saveDCB() {

		if ( isDamaged ) return;
		if ( organization == DCB.Organization.PS
				&& orientation == null
				&& recordFormat == null
				&& protocols == null
				&& recordMinimum == null
				&& recordAverage == null
				&& lrecl == null
				&& blksize == null
				&& limit == null
				&& keyOffset == null
				&& keyLength == null
				&& altKeyOffsets == null
				&& altKeyLengths == null
				&& altKeyDuplicates == null
				&& altKeyGroups == null
				&& expdt == null
				&& label == null
				) return;		   
		// The stored row is re-read into a fresh Properties object. saveDCB(Connection) then sets
		// or removes each of these keys from the current fields, so field values take precedence
		// over what was stored.
		properties = new Properties();

		// Requires datasetNamePath to be set; unlike loadDCB there is no null guard before new
		// File. The name is resolved the same way as in loadDCB so that the same row is found.
		File dsnFile = new File(datasetNamePath);
		if (datasetName == null) datasetName = dsnFile.getName();
		if ( !dsnFile.isDirectory() && !datasetName.contains(".") ) {
			// Test to see if it is a parent dir with a fully qualified name like MAST8.SKT9143
			File dsnParentDir = dsnFile.getParentFile();
			if ( dsnParentDir != null && dsnParentDir.isDirectory() ) {
				String baseName = dsnParentDir.getName(); // find the parent dir
				if ( baseName.contains(".") ) {
					datasetName = baseName + "." + datasetName;
				}
			}
		}
		
		PreparedStatement ps = null;
		
		try {
			Connection connection = getConnection();
		
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return;
			}
		
			final String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS  FROM DCBDB" + DCBFactory.getDcbTableNameExt() + " WHERE DSNAME = ?";
		
			ps = connection.prepareStatement(sql);
			ps.setString(1, datasetName);
			
			boolean hasResultSet = ps.execute();
			
			if ( hasResultSet ) {
				ResultSet rs = ps.getResultSet();
				
				if ( rs.next() ) {
					if ( rs.getString(2)  != null && rs.getString(2).length() > 0 ) properties.put(datasetName + "-lrecl", rs.getString(2) );
					if ( rs.getString(3)  != null && rs.getString(3).length() > 0 ) properties.put(datasetName + "-dsorg", rs.getString(3) );
					if ( rs.getString(4)  != null && rs.getString(4).length() > 0 ) properties.put(datasetName + "-orient", rs.getString(4) );	
					if ( rs.getString(5)  != null && rs.getString(5).length() > 0 ) properties.put(datasetName + "-proto", rs.getString(5) );
					if ( rs.getString(6)  != null && rs.getString(6).length() > 0 ) properties.put(datasetName + "-recfm", rs.getString(6) );
					if ( rs.getString(7)  != null && rs.getString(7).length() > 0 ) properties.put(datasetName + "-recmin", rs.getString(7) );
					if ( rs.getString(8)  != null && rs.getString(8).length() > 0 ) properties.put(datasetName + "-recavg", rs.getString(8) );
					if ( rs.getString(9)  != null && rs.getString(9).length() > 0 ) properties.put(datasetName + "-charset", rs.getString(9) );
					if ( rs.getString(10) != null && rs.getString(10).length() > 0 ) properties.put(datasetName + "-blksize", rs.getString(10) );
					if ( rs.getString(11) != null && rs.getString(11).length() > 0 ) properties.put(datasetName + "-limit", rs.getString(11) );
					if ( rs.getString(12) != null && rs.getString(12).length() > 0 ) properties.put(datasetName + "-keylen", rs.getString(12) );
					if ( rs.getString(13) != null && rs.getString(13).length() > 0 ) properties.put(datasetName + "-keyoff", rs.getString(13) );
					if ( rs.getString(14) != null && rs.getString(14).length() > 0 ) properties.put(datasetName + "-altkeyoffs", rs.getString(14) );
					if ( rs.getString(15) != null && rs.getString(15).length() > 0 ) properties.put(datasetName + "-altkeylens", rs.getString(15) );
					if ( rs.getString(16) != null && rs.getString(16).length() > 0 ) properties.put(datasetName + "-altkeydups", rs.getString(16) );
					if ( rs.getString(17) != null && rs.getString(17).length() > 0 ) properties.put(datasetName + "-altkeygroups", rs.getString(17) );
					if ( rs.getString(18) != null && rs.getString(18).length() > 0 ) properties.put(datasetName + "-label", rs.getString(18) );
					if ( rs.getString(19) != null && rs.getString(19).length() > 0 ) properties.put(datasetName + "-expdt", rs.getString(19) );
					if ( rs.getString(20) != null && rs.getString(20).length() > 0 ) properties.put(datasetName + "-reuse", rs.getString(20) );
					if ( rs.getString(21) != null && rs.getString(21).length() > 0 ) properties.put(datasetName + "-relate", rs.getString(21) );
					if ( rs.getString(22) != null && rs.getString(22).length() > 0 ) properties.put(datasetName + "-associates", rs.getString(22) );
					if ( rs.getString(23) != null && rs.getString(23).length() > 0 ) properties.put(datasetName + "-path", rs.getString(23) );
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if ( ps != null ) {
				try {
					ps.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
		
		// Runs even when the select above failed. getConnection hands back the cached connection,
		// which it may have reopened since the select.
		saveDCB(getConnection());
		
	}

	/**
	 * Returns the number of rows written, or -1 when connection is null. Fields are copied into
	 * properties only when datasetName is set; otherwise properties is written as it stands. Each
	 * non-null field sets its "<dsname>-<attr>" key and each null field removes it, so clearing a
	 * field clears the stored column. The alternate-key arrays and associates also count as absent
	 * when they are empty.
	 */
	public synchronized int saveDCB(Connection connection) {
		
		if ( properties == null ) properties = new Properties();
		if ( datasetName != null ) {
			String sw = datasetName + "-";
			if ( organization != null ) {
				// This reassigns the organization field itself, so the change to PS stays after
				// the call. For example, A.B.G0001V00 with GDG organization is saved and kept as
				// PS.
				if ( organization.equals(Organization.GDG) && datasetName.matches("^.*G[0-9]{4}V00.*") )
						organization = Organization.PS; // a generation of a GDG is stored as a sequential data set
				properties.setProperty(sw+"dsorg", toString(organization));
			}
			else properties.remove(sw+"dsorg");
			if ( orientation != null )
				properties.setProperty(sw+"orient", toString(orientation));
			else properties.remove(sw+"orient");
			if ( recordFormat != null )
				properties.setProperty(sw+"recfm", toString(recordFormat));
			else properties.remove(sw+"recfm");
			if ( protocols != null )
				properties.setProperty(sw+"proto", toString(protocols));
			else properties.remove(sw+"proto");
			if ( recordMinimum != null )
				properties.setProperty(sw+"recmin", toString(recordMinimum));
			else properties.remove(sw+"recmin");
			if ( recordAverage != null )
				properties.setProperty(sw+"recavg", toString(recordAverage));
			else properties.remove(sw+"recavg");
			if ( lrecl != null ) 
				properties.setProperty(sw+"lrecl", toString(lrecl));
			else properties.remove(sw+"lrecl");
			if ( blksize != null ) 
				properties.setProperty(sw+"blksize", toString(blksize));
			else properties.remove(sw+"blksize");
			if ( limit != null ) 
				properties.setProperty(sw+"limit", toString(limit));
			else properties.remove(sw+"limit");
			if ( keyLength != null ) 
				properties.setProperty(sw+"keylen", toString(keyLength));
			else properties.remove(sw+"keylen");
			if ( keyOffset != null ) 
				properties.setProperty(sw+"keyoff", toString(keyOffset));
			else properties.remove(sw+"keyoff");
			if ( altKeyLengths != null && altKeyLengths.length > 0 ) 
				properties.setProperty(sw+"altkeylens", toString(altKeyLengths));
			else properties.remove(sw+"altkeylens");
			if ( altKeyOffsets != null && altKeyOffsets.length > 0 ) 
				properties.setProperty(sw+"altkeyoffs", toString(altKeyOffsets));
			else properties.remove(sw+"altkeyoffs");
			if ( altKeyDuplicates != null && altKeyDuplicates.length > 0 )
				properties.setProperty(sw+"altkeydups", toString(altKeyDuplicates));
			else properties.remove(sw+"altkeydups");
			if ( altKeyGroups != null && altKeyGroups.length > 0 )
				properties.setProperty(sw+"altkeygroups", toString(altKeyGroups));
			else properties.remove(sw+"altkeygroups");
			if ( label != null )
				properties.setProperty(sw+"label", toString(label));
			else properties.remove(sw+"label");
			if ( expdt != null )
				properties.setProperty(sw+"expdt", expdt);
			else properties.remove(sw+"expdt");
			if ( reuse != null )
				properties.setProperty(sw+"reuse", toString(reuse));
			else properties.remove(sw+"reuse");
			if ( relate != null )
				properties.setProperty(sw+"relate", relate);
			else properties.remove(sw+"relate");
			if ( path != null )
				properties.setProperty(sw+"path", path);
			else properties.remove(sw+"path");
			if ( associates != null && associates.length != 0 )
				properties.setProperty(sw+"associates", toString(associates));
			else properties.remove(sw+"associates");
			if ( charset != null )
				properties.setProperty(sw+"charset", charset);
			else properties.remove(sw+"charset");
		}
		
		// Every property key must contain '-'. A key without one makes indexOf return -1, and
		// substring then throws StringIndexOutOfBoundsException, which this method does not catch.
		int rowsImported = 0, idx = -1;
		List<String> importList = new ArrayList<String>(); 
		StringBuilder sb = new StringBuilder();
		
		PreparedStatement ps = null;
		
		try {
			
			// Sort based on the property key
			Map<String, String> sortedMap = new TreeMap<String, String>(properties);

			String keyStack = null;
			// Sorting puts all keys that share a prefix next to each other, and a new group starts
			// whenever the prefix changes. For example, {A.B-lrecl=80, A.B-recfm=FB} becomes
			// "dsname=A.B", "lrecl=80" and "recfm=FB", each followed by U+001C.
			for (String propKey : sortedMap.keySet()) {
				idx = propKey.indexOf('-');
				String keyPrefix = propKey.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyPrefix;
					sb.append("dsname=");
					sb.append(keyStack);
					sb.append('\u001C');
					sb.append(propKey.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(propKey));
					sb.append('\u001C');
				} else {
					if (keyStack.equals(keyPrefix)) {
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					} else {
						// handle previous sb
						importList.add(sb.toString());
						// Every completed group except the last is also echoed to standard output.
						System.out.println(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname=");
						sb.append(keyStack);
						sb.append('\u001C');
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					}
				}
			}
			// last one
			if (sb.length() > 0)
				importList.add(sb.toString());
			
			// The connection is checked only after grouping, so properties has already been
			// rebuilt from the fields when -1 is returned.
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			// exists is called with a null path, so no directory-based qualification happens here
			// and datasetName must already be fully resolved.
			if ( exists(connection, datasetName, null) ) {
				
				String sql2 = "UPDATE DCBDB" + DCBFactory.getDcbTableNameExt() 
					+ " SET DSNAME=?, LRECL=?, DSORG=?, ORIENTATION=?, PROTOTYPE=?, RECFM=?, RECMIN=?"
					+ ", RECAVG=?, CHARSET=?, BLKSIZE=?, GDG_LIMIT=?, KEYLEN=?, KEYOFF=?, ALTKEYOFFS=?"
					+ ", ALTKEYLENS=?, ALTKEYDUPS=?, ALTKEYGROUPS=?, LABEL=?, EXPDT=?, REUSE=?, RELATE=?"
					+ ", ASSOCIATES=?, PATH=?, UPDATE_USER=?, UPDATE_TS=?"
					+ "  WHERE DSNAME = ?";

				ps = connection.prepareStatement(sql2);
								
				for (String valStr : importList) {
					
					// Each pair is split at '='. Only the text between the first and second '=' is
					// kept as the value, and a pair with an empty value is dropped. A column with
					// no key is bound as null through setString.
					String [] parts = valStr.split("\u001C");
					Map <String, String>  colvalMap = new HashMap<String, String> ();
					for ( String s : parts ) {
						String [] sparts = s.split("=");
						if (sparts.length > 1) colvalMap.put(sparts[0], sparts[1]);
					}
				
					ps.setString(1, colvalMap.get("dsname"));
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
					// UPDATE_USER is always the fixed text "DcbUtils", and UPDATE_TS is the JVM's
					// local date-time at the moment of binding.
					ps.setString(24, "DcbUtils");
					ps.setTimestamp(25,Timestamp.valueOf(LocalDateTime.now()));
					// Every group binds datasetName here, so all groups in importList target that
					// one row, while SET DSNAME takes each group's own name.
					ps.setString(26, datasetName); // WHERE clause
					
					rowsImported += ps.executeUpdate(); // update one at a time
					
				}
			}
			else {
				// With no existing row, each group is inserted as its own row. An SQLException
				// stops the loop and is printed, and the count written so far is returned.
				final String sql = "INSERT INTO DCBDB" + DCBFactory.getDcbTableNameExt() + " (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = connection.prepareStatement(sql);
				
				
				for (String valStr : importList) {
					
					String [] parts = valStr.split("\u001C");
					Map <String, String>  colvalMap = new HashMap<String, String> ();
					for ( String s : parts ) {
						String [] sparts = s.split("=");
						if (sparts.length > 1) colvalMap.put(sparts[0], sparts[1]);
					}
				
					ps.setString(1, colvalMap.get("dsname"));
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
					ps.setTimestamp(25,Timestamp.valueOf(LocalDateTime.now()));
					
					rowsImported += ps.executeUpdate(); // update one at a time
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if ( ps != null ) {
				try {
					ps.close();
				} catch (SQLException se) {
					se.printStackTrace();
				}
			}
		}
		
		return rowsImported;
	}

	@Override
	public synchronized void unlockDCB() {
		// Only drops the reference; no method is called on the lock object.
		fileLock = null;
	}

	@Override
	public synchronized void deleteDCB() {
		// Relies on datasetName having been resolved by an earlier load or save, because removeDCB
		// does no qualification.
		removeDCB(datasetName);
	}

	
	/**
	 * The path must exist on disk before the table is queried; a missing path returns false
	 * without touching the database. The query itself runs on the cached connection.
	 */
	public static synchronized boolean exists(String dsn, String dsnPath) {
		boolean exists = false;
		File dsnFile = new File(dsnPath);
		if ( !dsnFile.exists() ) return false;
		
		Connection connection = getConnection();
	
		if ( connection != null ) {
			return exists(connection, dsn, dsnPath);
		}
		else {
			System.err.println("Failed to make connection!");
			return exists;
		}
	}

	/**
	 * When dsn has no dot and a path is given, the name is qualified by the path's own name if the
	 * path is a directory, otherwise by its parent directory's name, in both cases only when that
	 * name contains a dot. For example, dsn MEMBER with directory /x/PROD.DATA is looked up as
	 * PROD.DATA.MEMBER. SQL errors are printed and give false.
	 */
	public static synchronized boolean exists(Connection connection, String dsn, String dsnPath) {
		boolean exists = false;
		try {
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return exists;
			}
			PreparedStatement ps = null;
			if ( !dsn.contains(".") && dsnPath != null ) {
				File dsnFile = new File(dsnPath);
				if ( dsnFile.isDirectory() ) {
					String baseName = dsnFile.getName();
					if ( baseName.contains(".") ) {
						dsn = baseName + "." + dsn;
					}
				}
				else {
					File dsnFileParent = dsnFile.getParentFile(); // find the parent dir
					if ( dsnFileParent != null && dsnFileParent.isDirectory() ) {
						String baseName = dsnFileParent.getName();
						if ( baseName.contains(".") ) {
							dsn = baseName + "." + dsn;
						}
					}
				}
			}
			String sql = "SELECT DSNAME FROM DCBDB" + DCBFactory.getDcbTableNameExt() + " WHERE DSNAME = ?";
			ps = connection.prepareStatement(sql);
			ps.setString(1, dsn );
			
			boolean found = ps.execute();
			// Any returned row counts as existing; only DSNAME is selected, so no attribute is
			// read here.
			if ( found ) {
				ResultSet rs = ps.getResultSet();
				if (rs.next()) {
					exists = true;
				}
			}
			ps.close(); // close the prepared statement
		
		} catch (SQLException e) {
			e.printStackTrace();
		}
	    
		return exists;
	}
	
	/**
	 * Opens the shared connection on first use from dcb.db.url, dcb.db.user, dcb.db.pass and the
	 * optional dcb.db.driver class. If opening fails, conn stays null and the next call tries
	 * again. Later calls test the cached connection with a 10-second isValid check and reconnect
	 * when it fails. The method returns whatever conn holds after these steps.
	 */
	private static Connection getConnection(){

		Connection connection = null;
		if ( conn == null ) {
			String url = System.getProperty("dcb.db.url");
			String user = System.getProperty("dcb.db.user");
			String pass = System.getProperty("dcb.db.pass");
			String driver = System.getProperty("dcb.db.driver");

			try {
	
				// The driver class is loaded only when named; otherwise DriverManager has to find
				// a matching driver on its own from the URL.
				if ( driver != null ) Class.forName(driver);
	
				connection = DriverManager.getConnection(url, user, pass);
				if (connection != null) {
					setConnection(connection);
				} 
	
		 	} catch (SQLException | ClassNotFoundException e) {
	
				System.err.println("Connection Failed! Check output console");
				e.printStackTrace();
		 		
		 	}
		}
		else {
			try {
				if ( !conn.isValid(10) ) {
					// check if valid and if not, retry connection
					String url = System.getProperty("dcb.db.url");
					String user = System.getProperty("dcb.db.user");
					String pass = System.getProperty("dcb.db.pass");
					String driver = System.getProperty("dcb.db.driver");
		
					try {
			
						if ( driver != null ) Class.forName(driver);
			
						connection = DriverManager.getConnection(url, user, pass);
						if (connection != null) {
							setConnection(connection);
						} 
			
				 	} catch (SQLException | ClassNotFoundException e) {
			
						System.err.println("Connection retry failed! Check output console");
						e.printStackTrace();
				 		
				 	}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return conn;
	}
	
	private static void setConnection(Connection connection) {
		conn = connection;
	}
	
	/**
	 * One connection shared by every instance and by exists(String, String); it is replaced only
	 * through setConnection.
	 */
	private static Connection conn;
	
    /**
     * Opens a new connection of its own rather than the cached one. Returns -1 if connecting
     * fails, otherwise the number of rows inserted.
     */
    public static int importDCBFile( String dcbfile, String url, String user, String pass) {
   	 
    	   Connection connection = null;
           
           try {
               connection = DriverManager.getConnection(url, user, pass);
           } catch (SQLException e) {
               System.err.println("Connection Failed! Check output console");
               e.printStackTrace();
               return -1;
           }
   
           if (connection != null) {
        	   return importDCBFile( dcbfile, connection );
           } else {
               System.err.println("Failed to make connection!");
               return -1;
           }
    }

    /**
     * Inserts the DCB entries of a properties file into DCBDB, one row per data set.
     * @param dcbfile
     * @param connection
     */
    public static int importDCBFile( String dcbfile, Connection connection) {
    	
    	// The file must use "<dsname>-<attr>" keys, and each prefix becomes one inserted row. A
    	// missing or unreadable file is printed as an IOException and 0 is returned. A null
    	// connection gives -1. An insert error, such as a name that already has a row, stops the
    	// loop and returns the count inserted so far.
    	int rowsImported = 0, idx = -1;
		List<String> importList = new ArrayList<String>(); 
		StringBuilder sb = new StringBuilder();
		Properties props =  new Properties();
		
		// The table name carries the DCBFactory suffix, like the other statements in this class.
		final String sql = "INSERT INTO DCBDB" + DCBFactory.getDcbTableNameExt() + " (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		    	
    	try {
    		
    		props.load(new FileInputStream(dcbfile));
    		
			String keyStack = null;

			// Sort based on the property key
			Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);

			for (String propKey : sortedMap.keySet()) {
				idx = propKey.indexOf('-');
				String keyPrefix = propKey.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyPrefix;
					sb.append("dsname=");
					sb.append(keyStack);
					sb.append('\u001C');
					sb.append(propKey.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(propKey));
					sb.append('\u001C');
				} else {
					if (keyStack.equals(keyPrefix)) {
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					} else {
						// handle previous sb
						importList.add(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname=");
						sb.append(keyStack);
						sb.append('\u001C');
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					}
				}
			}
			// last one
			if (sb.length() > 0)
				importList.add(sb.toString());
			
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			PreparedStatement ps = null;
			
			try {
				ps = connection.prepareStatement(sql);
				
		        for (String valStr : importList) {
					String [] parts = valStr.split("\u001C");
					Map <String, String>  colvalMap = new HashMap<String, String> ();
					for ( String s : parts ) {
						String [] sparts = s.split("=");
						if (sparts.length > 1) colvalMap.put(sparts[0], sparts[1]);
					}
				
					ps.setString(1, colvalMap.get("dsname"));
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
					ps.setTimestamp(25,Timestamp.valueOf(LocalDateTime.now()));
					
					rowsImported += ps.executeUpdate();
		        }
		        ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
				return rowsImported;
			}
    	}
    	catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return rowsImported;
    }
    
    /**
     * Same connection handling as the plain import, but the file is read by the GDG import.
     */
    public static int importGDGDCBFile( String dcbfile, String url, String user, String pass) {
   	 
    	   Connection connection = null;
           
           try {
               connection = DriverManager.getConnection(url, user, pass);
           } catch (SQLException e) {
               System.err.println("Connection Failed! Check output console");
               e.printStackTrace();
               return -1;
           }
   
           if (connection != null) {
        	   return importGDGDCBFile( dcbfile, connection );
           } else {
               System.err.println("Failed to make connection!");
               return -1;
           }
    }
	

    public static int importGDGDCBFile( String dcbfile, Connection connection ) {
    	// dcbfile must include a parent directory, because that directory's name is taken as the
    	// default GDG base name.
    	int rowsImported = 0, idx = -1;
    	File gdgDCB = new File(dcbfile);
    	String gdgBase = gdgDCB.getParentFile().getName();
		List<String> importList = new ArrayList<String>(); 
		StringBuilder sb = new StringBuilder();
		Properties props =  new Properties();
		
		final String sql = "INSERT INTO DCBDB" + DCBFactory.getDcbTableNameExt() + " (DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		    	
    	try {
    		
    		props.load(new FileInputStream(dcbfile));
    		
			String keyStack = null;

			// Sort based on the property key
			Map<String, String> sortedMap = new TreeMap<String, String>((Map) props);

        	// When the "<base>_dsorg" value under the parent directory name is not GDG, ignoring
        	// case, the first key in sorted order that ends in "_dsorg" and has value GDG supplies
        	// the base instead. For example, PROD.GDG_dsorg=GDG gives base PROD.GDG. If no key
        	// matches, the directory name stays.
        	if ( !"GDG".equalsIgnoreCase(sortedMap.get(gdgBase+"_dsorg"))) {
        		// the parent dir does not name the GDG base, so find the key that does
        		Iterator<String> iterator = sortedMap.keySet().iterator();
        		while ( iterator.hasNext() ) {
        			String propKey = iterator.next();
        			if ( propKey.endsWith("_dsorg") && "GDG".equalsIgnoreCase(sortedMap.get(propKey))) {
        				gdgBase = propKey.replaceAll("_dsorg", "");
        				break; // break out of the loop
        			}
        		}
        	}
        	
			for (String propKey : sortedMap.keySet()) {
				idx = propKey.indexOf('-');
				String keyPrefix = propKey.substring(0, idx);
				if (keyStack == null) {
					keyStack = keyPrefix;
					sb.append("dsname=");
					// A prefix equal to the base keeps its name, and every other prefix is
					// qualified by the base. For example, base PROD.GDG with prefix G0001V00
					// becomes PROD.GDG.G0001V00.
					if ( keyStack.equals(gdgBase) ) {
						sb.append(keyStack);
					}
					else {
						sb.append(gdgBase + "." + keyStack);
					}
					sb.append('\u001C');
					sb.append(propKey.substring(idx + 1));
					sb.append("=");
					sb.append(sortedMap.get(propKey));
					sb.append('\u001C');
				} else {
					if ( keyStack.equals(keyPrefix) ) {
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					} else {
						// handle previous sb
						importList.add(sb.toString());
						sb = new StringBuilder();
						keyStack = keyPrefix;
						sb.append("dsname=");
						if ( keyStack.equals(gdgBase)) {
							sb.append(keyStack);
						}
						else {
							sb.append(gdgBase + "." + keyStack);
						}
						sb.append('\u001C');
						sb.append(propKey.substring(idx + 1));
						sb.append("=");
						sb.append(sortedMap.get(propKey));
						sb.append('\u001C');
					}
				}
			}
			// last one
			if (sb.length() > 0)
				importList.add(sb.toString());
			
			if ( connection == null ) {
				System.err.println("Failed to make connection!");
				return -1;
			}
			
			PreparedStatement ps = null;
			
			try {
				ps = connection.prepareStatement(sql);
				
		        // Rows are inserted one group at a time with the same fixed user and a local
		        // timestamp. An SQLException stops the loop, and the count inserted so far is
		        // returned.
		        for (String valStr : importList) {
					String [] parts = valStr.split("\u001C");
					Map <String, String>  colvalMap = new HashMap<String, String> ();
					for ( String s : parts ) {
						String [] sparts = s.split("=");
						if (sparts.length > 1) colvalMap.put(sparts[0], sparts[1]);
					}
				
					ps.setString(1, colvalMap.get("dsname"));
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
					ps.setTimestamp(25,Timestamp.valueOf(LocalDateTime.now()));
					
					rowsImported += ps.executeUpdate();
		        }
		        ps.close();
			} catch (SQLException e) {
				e.printStackTrace();
				return rowsImported;
			}
    	}
    	catch (IOException e) {
			e.printStackTrace();
		}

    	return rowsImported;
    }
}
