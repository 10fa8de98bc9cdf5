package com.welbenex.persistence;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {
	
	@Override
	public List<DCBDBPersistenceDTO> loadAllDCB(CatalogListFilter catalogListFilter) {	
		List<DCBDBPersistenceDTO> response = new ArrayList<>();	
		PreparedStatement ps = null;
		Connection connection = null;
		
		try {
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return response;
			}
			
			// Starting with "WHERE TRUE" lets every optional filter be appended as " AND ...",
			// whichever ones are present. The table name is built from tableExt plus "_TAPE" for
			// tape catalogs. It is quoted, so its case must match the created table exactly.
			String sql = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, CHARSET, GDG_LIMIT, KEYLEN, KEYOFF, ALTKEYLENS, ALTKEYOFFS, ALTKEYGROUPS, ALTKEYDUPS, UPDATE_USER, UPDATE_TS"
			+ " FROM \"DCBDB" + tableExt + (catalogListFilter.getIsTape() ? "_TAPE" : "") + "\" WHERE TRUE";
			
			if (catalogListFilter.getDsName() != null) {
				sql += " AND DSNAME ILIKE ?";
			}
			if (catalogListFilter.getRecordLength() != null) {
				sql += " AND LRECL = ?";
			}
			if (catalogListFilter.getDsOrg() != null) {
				sql += " AND DSORG = ?";
			}
			if (catalogListFilter.getOrientation() != null) {
				sql += " AND ORIENTATION = ?";
			}
			if (catalogListFilter.getPrototype() != null) {
				sql += " AND PROTOTYPE ILIKE ?";
			}
			if (catalogListFilter.getRecordFormat() != null) {
				sql += " AND RECFM = ?";
			}
			if (catalogListFilter.getCharset() != null) {
				sql += " AND CHARSET ILIKE ?";
			}
			if (catalogListFilter.getGdgLimit() != null) {
				sql += " AND GDG_LIMIT ILIKE ?";
			}
			if (catalogListFilter.getKeylen() != null) {
				sql += " AND KEYLEN ILIKE ?";
			}
			if (catalogListFilter.getKeyoff() != null) {
				sql += " AND KEYOFF ILIKE ?";
			}
			if (catalogListFilter.getAltkeylens() != null) {
				sql += " AND ALTKEYLENS ILIKE ?";
			}
			if (catalogListFilter.getAltkeyoffs() != null) {
				sql += " AND ALTKEYOFFS ILIKE ?";
			}
			if (catalogListFilter.getAltkeygroups() != null) {
				sql += " AND ALTKEYGROUPS ILIKE ?";
			}
			if (catalogListFilter.getAltkeydups() != null) {
				sql += " AND ALTKEYDUPS ILIKE ?";
			}
			if (catalogListFilter.getUpdateUser() != null) {
				sql += " AND UPDATE_USER ILIKE ?";
			}
			if (catalogListFilter.getMinUpdateTime() != null) {
				sql += " AND UPDATE_TS >= ?";
			}
			
			sql += " ORDER BY DSNAME ASC";
			
			// OFFSET and FETCH come after every optional filter, so their two placeholders always
			// take the last two indexes.
			sql += " OFFSET ? ROWS";
			sql += " FETCH NEXT ? ROWS ONLY";
			ps = connection.prepareStatement(sql);			

			// Parameters are bound in exactly the order their clauses were appended above. Adding,
			// removing or reordering a filter in one list without doing the same in the other
			// shifts every later index.
			int indexOfFilter = 1;
			if (catalogListFilter.getDsName() != null) {
				// Filters written with ILIKE are bound wrapped in "%", making them
				// case-insensitive substring matches. The filters using "=" are bound unchanged
				// and must match exactly.
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getDsName()+"%");
			}
			if (catalogListFilter.getRecordLength() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getRecordLength());
			}
			if (catalogListFilter.getDsOrg() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getDsOrg());
			}
			if (catalogListFilter.getOrientation() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getOrientation());
			}
			if (catalogListFilter.getPrototype() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getPrototype()+"%");
			}
			if (catalogListFilter.getRecordFormat() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getRecordFormat());
			}
			if (catalogListFilter.getCharset() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getCharset()+"%");
			}
			if (catalogListFilter.getGdgLimit() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getGdgLimit()+"%");
			}
			if (catalogListFilter.getKeylen() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getKeylen()+"%");
			}
			if (catalogListFilter.getKeyoff() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getKeyoff()+"%");
			}
			if (catalogListFilter.getAltkeylens() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeylens()+"%");
			}
			if (catalogListFilter.getAltkeyoffs() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeyoffs()+"%");
			}
			if (catalogListFilter.getAltkeygroups() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeygroups()+"%");
			}
			if (catalogListFilter.getAltkeydups() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeydups()+"%");
			}
			if (catalogListFilter.getUpdateUser() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getUpdateUser()+"%");
			}
			if (catalogListFilter.getMinUpdateTime() != null) {
				ps.setTimestamp(indexOfFilter++, catalogListFilter.getMinUpdateTime());
			}

			// The offset is the page size times a zero-based page index. With a page size of 50
			// and page index 2, rows 100 to 149 are returned.
			ps.setInt(indexOfFilter++, catalogListFilter.getPageSize()*catalogListFilter.getPageIndex());
			ps.setInt(indexOfFilter++, catalogListFilter.getPageSize());
			
			// Any SQLException is logged and whatever rows were already collected are returned, so
			// a failure can look like a short or empty page.
			boolean isResultSet = ps.execute();
			if (isResultSet) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					DCBDBPersistenceDTO dto = new DCBDBPersistenceDTO();
					// Null and empty column values both leave the DTO field unset, so the caller
					// cannot tell the two apart.
					if (rs.getString(1) != null && rs.getString(1).length() > 0)
						dto.setDsName(rs.getString(1));
					if (rs.getString(2) != null && rs.getString(2).length() > 0)
						dto.setRecordLength(rs.getString(2));
					if (rs.getString(3) != null && rs.getString(3).length() > 0)
						dto.setDsOrg(rs.getString(3));
					if (rs.getString(4) != null && rs.getString(4).length() > 0)
						dto.setOrientation(rs.getString(4));
					if (rs.getString(5) != null && rs.getString(5).length() > 0)
						dto.setPrototype(rs.getString(5));
					if (rs.getString(6) != null && rs.getString(6).length() > 0)
						dto.setRecordFormat(rs.getString(6));
					if (rs.getString(7) != null && rs.getString(7).length() > 0)
						dto.setCharset(rs.getString(7));
					if (rs.getString(8) != null && rs.getString(8).length() > 0)
						dto.setGdgLimit(rs.getString(8));
					if (rs.getString(9) != null && rs.getString(9).length() > 0)
						dto.setKeylen(rs.getString(9));
					if (rs.getString(10) != null && rs.getString(10).length() > 0)
						dto.setKeyoff(rs.getString(10));
					if (rs.getString(11) != null && rs.getString(11).length() > 0)
						dto.setAltkeylens(rs.getString(11));
					if (rs.getString(12) != null && rs.getString(12).length() > 0)
						dto.setAltkeyoffs(rs.getString(12));
					if (rs.getString(13) != null && rs.getString(13).length() > 0)
						dto.setAltkeygroups(rs.getString(13));
					if (rs.getString(14) != null && rs.getString(14).length() > 0)
						dto.setAltkeydups(rs.getString(14));
					if (rs.getString(15) != null && rs.getString(15).length() > 0)
						dto.setUpdateUser(rs.getString(15));
					if (rs.getString(16) != null && rs.getString(16).length() > 0)
						dto.setUpdateTime(rs.getString(16));
					response.add(dto);
				}
			}
		} catch (SQLException e) {
			EBP.logError("loadAllDCB failed",e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception se){
				EBP.logError("loadAllDCB cleanup failed",se);
			}
		}
		return response;
	}
	
	@Override
	public void renameDCB(String oldDSName, String newDSName, Boolean isTape) {		
		PreparedStatement ps = null;
		Connection connection = null;
		
		try {
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			// REPLACE works on substrings and there is no WHERE clause, so every row whose DSNAME
			// contains the old name anywhere has that part rewritten, not just the row with that
			// exact name.
			String updateQuery = "UPDATE \"DCBDB" + tableExt + (isTape ? "_TAPE" : "") + "\"SET DSNAME = REPLACE(DSNAME, ?, ?);";	
			ps = connection.prepareStatement(updateQuery);
			// String.valueOf turns a null argument into the text "null", which is then bound as an
			// ordinary string rather than as SQL NULL.
			ps.setString(1, String.valueOf(oldDSName));
			ps.setString(2, String.valueOf(newDSName));
			ps.executeUpdate();
			// The commit is only issued when auto-commit is off; with auto-commit on, the update
			// has already been committed.
			if (!connection.getAutoCommit()) connection.commit();			
		} catch (SQLException e) {
			EBP.logError("renameDCB failed", e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception se){
				EBP.logError("renameDCB cleanup failed",se);
			}
		}		
	}
	
	@Override
	public void deleteDCB(String dsName, Boolean exactMatch) {		
		PreparedStatement ps = null;
		Connection connection = null;
		
		try {
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return;
			}
			// Without an exact match, every data set below the given name is removed
			String deleteQuery = "DELETE FROM \"DCBDB" + tableExt + "\" WHERE DSNAME LIKE ?;";	
			ps = connection.prepareStatement(deleteQuery);
			// With exactMatch false, the pattern is the name followed by ".%". For "A.B" that
			// gives "A.B.%", which matches "A.B.C" but not "A.B" itself. Any "%" or "_" inside
			// dsName also acts as a LIKE wildcard.
			ps.setString(1, dsName + (exactMatch ? "" : ".%"));
			ps.executeUpdate();
			if (!connection.getAutoCommit()) connection.commit();			
		} catch (SQLException e) {
			EBP.logError("deleteDCB failed", e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception se){
				EBP.logError("deleteDCB cleanup failed",se);
			}
		}		
	}
	
	@Override
	public int getAllDCBUnpaginatedCount(CatalogListFilter catalogListFilter) {
		// This stays 0 when no connection is available or the query fails, which looks the same as
		// an empty catalog.
		int count = 0;
		PreparedStatement ps = null;
		Connection connection = null;		
		try {
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return count;
			}
			
			// The WHERE clauses and their bindings must stay identical to the ones in loadAllDCB,
			// or the total count will not agree with the pages that are returned.
			String sql = "SELECT COUNT(*) "
			+ " FROM \"DCBDB" + tableExt + (catalogListFilter.getIsTape() ? "_TAPE" : "") + "\" WHERE TRUE";
			
			if (catalogListFilter.getDsName() != null) {
				sql += " AND DSNAME ILIKE ?";
			}
			if (catalogListFilter.getRecordLength() != null) {
				sql += " AND LRECL = ?";
			}
			if (catalogListFilter.getDsOrg() != null) {
				sql += " AND DSORG = ?";
			}
			if (catalogListFilter.getOrientation() != null) {
				sql += " AND ORIENTATION = ?";
			}
			if (catalogListFilter.getPrototype() != null) {
				sql += " AND PROTOTYPE ILIKE ?";
			}
			if (catalogListFilter.getRecordFormat() != null) {
				sql += " AND RECFM = ?";
			}
			if (catalogListFilter.getCharset() != null) {
				sql += " AND CHARSET ILIKE ?";
			}
			if (catalogListFilter.getGdgLimit() != null) {
				sql += " AND GDG_LIMIT ILIKE ?";
			}
			if (catalogListFilter.getKeylen() != null) {
				sql += " AND KEYLEN ILIKE ?";
			}
			if (catalogListFilter.getKeyoff() != null) {
				sql += " AND KEYOFF ILIKE ?";
			}
			if (catalogListFilter.getAltkeylens() != null) {
				sql += " AND ALTKEYLENS ILIKE ?";
			}
			if (catalogListFilter.getAltkeyoffs() != null) {
				sql += " AND ALTKEYOFFS ILIKE ?";
			}
			if (catalogListFilter.getAltkeygroups() != null) {
				sql += " AND ALTKEYGROUPS ILIKE ?";
			}
			if (catalogListFilter.getAltkeydups() != null) {
				sql += " AND ALTKEYDUPS ILIKE ?";
			}
			if (catalogListFilter.getUpdateUser() != null) {
				sql += " AND UPDATE_USER ILIKE ?";
			}
			if (catalogListFilter.getMinUpdateTime() != null) {
				sql += " AND UPDATE_TS >= ?";
			}
			
			ps = connection.prepareStatement(sql);			

			int indexOfFilter = 1;
			if (catalogListFilter.getDsName() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getDsName()+"%");
			}
			if (catalogListFilter.getRecordLength() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getRecordLength());
			}
			if (catalogListFilter.getDsOrg() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getDsOrg());
			}
			if (catalogListFilter.getOrientation() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getOrientation());
			}
			if (catalogListFilter.getPrototype() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getPrototype()+"%");
			}
			if (catalogListFilter.getRecordFormat() != null) {
				ps.setString(indexOfFilter++, catalogListFilter.getRecordFormat());
			}
			if (catalogListFilter.getCharset() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getCharset()+"%");
			}
			if (catalogListFilter.getGdgLimit() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getGdgLimit()+"%");
			}
			if (catalogListFilter.getKeylen() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getKeylen()+"%");
			}
			if (catalogListFilter.getKeyoff() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getKeyoff()+"%");
			}
			if (catalogListFilter.getAltkeylens() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeylens()+"%");
			}
			if (catalogListFilter.getAltkeyoffs() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeyoffs()+"%");
			}
			if (catalogListFilter.getAltkeygroups() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeygroups()+"%");
			}
			if (catalogListFilter.getAltkeydups() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getAltkeydups()+"%");
			}
			if (catalogListFilter.getUpdateUser() != null) {
				ps.setString(indexOfFilter++, "%"+catalogListFilter.getUpdateUser()+"%");
			}
			if (catalogListFilter.getMinUpdateTime() != null) {
				ps.setTimestamp(indexOfFilter++, catalogListFilter.getMinUpdateTime());
			}
			
			boolean isResultSet = ps.execute();
			if (isResultSet) {
				ResultSet rs = ps.getResultSet();
				// A COUNT(*) query always yields exactly one row, so next() is called without
				// checking its result.
				rs.next();
				count = rs.getInt(1);
			}
		} catch (SQLException e) {
			EBP.logError("getAllDCBUnpaginatedCount failed", e);
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception se){
				EBP.logError("getAllDCBUnpaginatedCount cleanup failed", se);
			}
		}
		return count;
	}

	protected void executeMetadataScripts(boolean isUpperCase, Map<String, String> tableCreateScripts,
			Map<String, String> tableConstraintScripts,
			Map<String, String> sequenceCreateScripts) throws ClassNotFoundException, SQLException {
		// The connection is opened by the try-with-resources statement before the driver class is
		// loaded. Any failure anywhere in this method is logged under HCI001E rather than thrown.
		try (Connection con = getConnection()) {

			if (this.driver!=null) Class.forName(this.driver);

			for (Map.Entry<String,String> tablesAndScripts : tableCreateScripts.entrySet()) {
				String tableKey = tablesAndScripts.getKey();
				// Existence is checked under the upper-cased name when isUpperCase is set, but
				// constraint scripts are still looked up by the original key.
				String searchKey = isUpperCase ? tableKey.toUpperCase() : tableKey;

				try {	
					// A constraint script only runs together with the creation of its table, so a
					// table that already exists never has its constraints applied.
					if (!doesTableExist(con,searchKey)) {
						Statement stmt = con.createStatement();
						stmt.executeUpdate(tablesAndScripts.getValue());
						stmt.close();

						if (tableConstraintScripts.containsKey(tableKey)) {
							Statement constraintStatement = con.createStatement();
							constraintStatement.executeUpdate(tableConstraintScripts.get(tableKey));
							constraintStatement.close();
						}
					}

					if (tableKey.equals(this.getJobUniqueIdTable())) {
						long totalUniqueIds = countJobUniqueIds();
						// The ID table is refilled whenever its row count is anything other than
						// 90000, whether that is fewer or more, so changing how many IDs exist
						// means changing this figure too.
						if (totalUniqueIds != 90000) {
							List<JobUniqueIdDTO> restoreJobUniqueIds = restoreJobUniqueIds();
							// Only the numeric uniqueId of each restored entry is carried over to
							// the insert; any other fields on the restored records are dropped
							// here.
							List<Integer> uniqueIds = restoreJobUniqueIds.stream().map(juid -> juid.uniqueId).collect(Collectors.toList());
							insertJobUniqueId(uniqueIds);
						}
					}
				} catch (Exception e) {

				}	
			}	
			// Tables are committed before the sequences are created, so a failure while creating a
			// sequence does not undo the tables.
			if (!con.getAutoCommit()) con.commit();
			for (Map.Entry<String,String> sequencesAndScripts : sequenceCreateScripts.entrySet()) {
				String sequenceKey = sequencesAndScripts.getKey();
				String searchKey = isUpperCase ? sequenceKey.toUpperCase() : sequenceKey;
				if (!doesSequenceExist(con,searchKey)) {
					Statement stmt = con.createStatement();
					stmt.executeUpdate(sequencesAndScripts.getValue());
					stmt.close();
				}
			}
			if (!con.getAutoCommit()) con.commit();
		}
		catch(Exception ex) {
			EBP.log(true, "HCI001E", new Object[] {"Could not create tables " + ex.getMessage()});
		}
		
	}

	/**
	 * These pass-throughs exist so that a subclass can map booleans differently for its database.
	 */
	protected void setBoolean(PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
		ps.setBoolean(parameterIndex, value);
	}
	
	protected boolean getBoolean(ResultSet set, String column) throws SQLException {
		return set.getBoolean(column);
	}
	
	protected boolean getBoolean(ResultSet set, int index) throws SQLException {
		return set.getBoolean(index);
	}
}
