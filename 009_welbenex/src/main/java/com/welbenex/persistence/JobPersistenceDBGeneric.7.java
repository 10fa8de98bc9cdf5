package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.security.SqlAllowlist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

    // =========================================================================
	//
	// JOBINIT TABLE
	//
	// =========================================================================

	private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";

	@Override
	public void deleteJobInitsBatch(List<Long> initIDs) {
	    // A null or empty list returns before a connection is taken, so no empty batch is sent.
	    if (initIDs == null || initIDs.isEmpty()) {
	        return;
	    }

	    try (
	        Connection conn = getConnection();
	        PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)
	    ) {
	        for (Long initID : initIDs) {
	            pstmt.setLong(1, initID);
	            pstmt.addBatch();
	        }

	        // Each batch entry reports its own count; negative values such as
	        // Statement.SUCCESS_NO_INFO are skipped below, so a driver that reports no counts logs
	        // a mismatch even when all rows went.
	        int[] affectedRows = pstmt.executeBatch();

	        int totalDeleted = 0;
	        for (int rows : affectedRows) {
	            if (rows > 0) totalDeleted += rows;
	        }
	
	        // The commit runs only when the pooled connection is not in autocommit mode; the same
	        // pattern follows every write and read in this class.
	        if (!conn.getAutoCommit()) {
	            conn.commit();
	        }

	        // A mismatch is only logged, since IDs already removed elsewhere simply match no row.
	        if (totalDeleted != initIDs.size()) {
	            EBP.log(true, "HCI001E", new Object[] {
	                "Expected to delete " + initIDs.size() + 
	                " initiators but deleted " + totalDeleted
	            });
	        }
	    } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not delete job initiators in batch: " + e.getMessage() });
        }
	}

	// =========================================================================
	//
	// JOBOUTPUT TABLE
	//
	// =========================================================================

	private final String UPDATE_JOB_OUTPUT_SQL = "UPDATE " + getJobOutputTable() + " SET " 
			+ "outqreturncode = ?,  outqmessageclass = ?,  outqlastmessage = ?,  status = ?,  isspoolfile = ?,  outqlastcompletedstep = ? WHERE id = ?";
	
	@Override
	public void updateJobOutput(JobOutputDTO dto) throws SQLException {
		// The schema is checked before the update so the columns named in UPDATE_JOB_OUTPUT_SQL
		// exist.
		checkAndUpdateDatabase();
		try (
		        Connection conn = getConnection();
		        PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL);
		) {
			pstmt.setInt(1, dto.outQReturnCode);
			pstmt.setString(2, dto.outQMessageClass);
			pstmt.setString(3, dto.outQLastMessage);
			pstmt.setString(4, dto.status);
			setBoolean(pstmt, 5, dto.isSpoolFile);
			pstmt.setString(6, dto.outQlastCompletedStep);
			pstmt.setLong(7, dto.generatedID);
			
			int rowsAffected = pstmt.executeUpdate();
			// Zero or several matching rows are logged but not thrown, so callers cannot tell a
			// missed update from a success.
			if(rowsAffected != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not update job output" });
			}
			if ((!conn.getAutoCommit()))
			{
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update job output " + e.getMessage() });
		}
	}
	
	// =========================================================================
	//
	//                             DTRSETP TABLE
	//
	// =========================================================================

	@Override
	public synchronized void storeDTRSETP(String key, String value) {
		checkAndUpdateDatabase();
		try (
	        Connection conn = getConnection();
	        PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL);
	    ) {
	        pstmt.setString(1, key);
	        pstmt.setString(2, value);
	        
	        pstmt.executeUpdate();
	        if ((!conn.getAutoCommit())){
	            conn.commit();
	        }

	    } catch (Exception e) {
	        EBP.log(true, "HCI001E", new Object[] { "Could not store single DTRSETP value " + e.getMessage() });
	    }
	}
	
	private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() + " SET value = ?  WHERE keyval = ? ";

	@Override
	public void updateDTRSETP(String key, String value) {
		checkAndUpdateDatabase();
		try (
		        Connection conn = getConnection();
		        PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL);
		    ) {
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			// An unknown key updates no row and nothing is reported; storeDTRSETP is the way to
			// create a key.
			pstmt.executeUpdate();
			if ((!conn.getAutoCommit()))
			{
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update single DTRSETP value " + e.getMessage() });
		}
	}
	
	private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable() + " WHERE keyval = ? ";
	@Override
	public String findDTRSETP(String keyval) {
		try (
		        Connection conn = getConnection();
		        PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY);
		    ) {
			stmt.setString(1, keyval);
			try (ResultSet rs = stmt.executeQuery()) {
			// Only the first row is returned; if the key occurs more than once the rest are
			// ignored, and a missing key yields null.
			while (rs.next()) {
	            String value = rs.getString(1);
	            return value;
	        }
			}catch(SQLException ex) {
				EBP.log(true, "HCI001E", new Object[] { "Could not select the DTRSETP values " + ex.getMessage() });
			}
			if ((!conn.getAutoCommit()))
			{
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not select the DTRSETP values " + e.getMessage() });
		}
		return null;
	}

	// =========================================================================
	//
	// DCBDB Table
	//
	// =========================================================================
	
	protected final String SELECT_ROOT_GDG_DCB_DATA = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, "
    		+ "KEYOFF, ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS from \""+getDCBDBTable()+"\" ";
	
	private static final Set<String> GDG_SORT_COLUMNS = new HashSet<>(Arrays.asList(
		    "dsname", "gdg_limit", "lrecl", "update_user", "update_ts"
		));
	
	/**
	 * Builds the root GDG listing query with its ORDER BY but without paging, leaving the caller
	 * to append offset and limit placeholders in that order.
	 */
	protected StringBuilder prepareRootGdgDcbQuery(String gdgName, String sortBy, String sortDirection) {
		StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
		sb.append(" where DSORG='GDG' ");
		if (gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
		}
		// The sort column and direction are not bound as parameters; they pass through
		// SqlAllowlist against GDG_SORT_COLUMNS, so only those five names can reach the ORDER BY
		// text.
		sb.append(" order by ")
		  .append(SqlAllowlist.column(sortBy, GDG_SORT_COLUMNS))
		  .append(" ")
		  .append(SqlAllowlist.direction(sortDirection));
		return sb;
	}

	/**
	 * Runs a query built by prepareRootGdgDcbQuery plus a paging clause; returns null, not an
	 * empty list, when anything fails.
	 */
	protected List<GDGDataDTO> executeSelectRootGDGdcbQuery(String gdgName, int pageSize, int pageIndex, String selectQuery) {
		int parameterIndex = 1;
		try (
		        Connection conn = getConnection();
		        PreparedStatement stmt = conn.prepareStatement(selectQuery);
		) {
			// This test must match the one in prepareRootGdgDcbQuery exactly, or the placeholder
			// count and the bound parameters disagree and the statement fails.
			if (gdgName != null && !gdgName.trim().isEmpty()) {
				// The name is upper-cased and given a trailing % so the match is a prefix match.
				// Example: "pay.gdg" binds "PAY.GDG%".
				stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
			}
			// The offset and limit placeholders must come last in the statement, after the
			// optional DSNAME filter, so subclasses append their paging clause after the ORDER BY
			// built by prepareRootGdgDcbQuery. Example: pageSize 20 and pageIndex 3 bind offset 60
			// and limit 20.
			stmt.setInt(parameterIndex++, pageSize * pageIndex); // offset
			stmt.setInt(parameterIndex++, pageSize); // limit

			List<GDGDataDTO> list = getGDGFiles(stmt);
			if ((!conn.getAutoCommit())) {
        		conn.commit();
        	}
			return list;
	    } catch (Exception e) {
        	EBP.log(true, "HCI001E", new Object[] { "Could not select the DCBDB values " + e.getMessage() });
        }
		return null;
	}

    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String	gdgName) {
    	StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
    	// Generation entries are the non-GDG rows that still carry a GDG_LIMIT; there is no paging
    	// here, so every matching row is loaded.
    	sb.append(" where DSORG!='GDG' and GDG_LIMIT is not null");
    	if (gdgName != null && !gdgName.trim().isEmpty()) {
    		sb.append(" and DSNAME like ? ");
    	}
        sb.append(" order by update_ts ");
    	String selectQuery = sb.toString();
    	try (
    	        Connection conn = getConnection();
    	        PreparedStatement stmt = conn.prepareStatement(selectQuery);
    	) {
    		if (gdgName != null && !gdgName.trim().isEmpty()) {
    			stmt.setString(1, gdgName.toUpperCase() + "%");
    		}
    		List<GDGDataDTO> list = getGDGFiles(stmt);
    		if ((!conn.getAutoCommit())) {
        		conn.commit();
        	}
    		return list;
        } catch (Exception e) {
        	EBP.log(true, "HCI001E", new Object[] { "Could not select the DTRSETP values " + e.getMessage() });
        }
    	return null;
    }

	/**
	 * Maps only the columns the DTO carries (1-11, 18, 19, 24, 25); the key, alternate key, reuse,
	 * relate, associates and path columns of SELECT_ROOT_GDG_DCB_DATA are ignored. SQL NULLs
	 * become the text "null", not Java null.
	 */
	protected List<GDGDataDTO> getGDGFiles(PreparedStatement preparedStatement) throws Exception 
	{	
		try {
			List<GDGDataDTO> dtoList = new ArrayList<>();
			try (var rs = preparedStatement.executeQuery()) {
				while (rs.next()) {
					GDGDataDTO gdg = new GDGDataDTO();
					gdg.setDsname(Objects.toString(rs.getString(1), "null"));
					gdg.setLrecl(Objects.toString(rs.getString(2), "null"));
					gdg.setDsorg(Objects.toString(rs.getString(3), "null"));
					gdg.setOrientation(Objects.toString(rs.getString(4), "null"));
					gdg.setPrototype(Objects.toString(rs.getString(5), "null"));
					gdg.setRecfm(Objects.toString(rs.getString(6), "null"));
					gdg.setRecmin(Objects.toString(rs.getString(7), "null"));
					gdg.setRecavg(Objects.toString(rs.getString(8), "null"));
					gdg.setCharset(Objects.toString(rs.getString(9), "null"));
					gdg.setBlksize(Objects.toString(rs.getString(10), "null"));
					gdg.setLimit(Objects.toString(rs.getString(11), "null"));
					gdg.setLabel(Objects.toString(rs.getString(18), "null"));
					gdg.setExpdt(Objects.toString(rs.getString(19), "null"));
					gdg.setUpdate_user(Objects.toString(rs.getString(24), "null"));
					Timestamp ts = rs.getTimestamp(25);
					// UPDATE_TS is read without a null check, so a row with a null UPDATE_TS
					// throws here and getGDGFiles rethrows it as a plain Exception carrying only
					// the message.
					gdg.setUpdate_ts(new Date(ts.getTime()));
					dtoList.add(gdg);
				}
			}
			return dtoList;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

	protected final String COUNT_ROOT_GDG_DCB_DATA = "SELECT count(*) total from \""+getDCBDBTable()+"\" where DSORG='GDG' ";
	@Override
	public int countRootGDGdcbData(String gdgName) {
		StringBuilder sb = new StringBuilder(COUNT_ROOT_GDG_DCB_DATA);		
		if (gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
		}
		String selectQuery = sb.toString();
		int parameterIndex = 1;
		try (
		        Connection conn = getConnection();
		        PreparedStatement stmt = conn.prepareStatement(selectQuery);
		) {
			if (gdgName != null && !gdgName.trim().isEmpty()) {
				stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
			}
			// The count is returned from inside the loop, so the commit below is reached only when
			// the query yields no row; failure also yields 0.
			try (var rs = stmt.executeQuery()) {
			while (rs.next()) {
				return rs.getInt("total");
			}
			}
			if ((!conn.getAutoCommit())) {
        		conn.commit();
        	}
	    } catch (Exception e) {
        	EBP.log(true, "HCI001E", new Object[] { "Could not select the DCBDB values " + e.getMessage() });
        }
		return 0;
	}

    /**
     * The query text is run as given, without parameters, so the caller builds it. Only the first
     * row is read; a query failure prints to standard output and yields null.
     */
    public JobUniqueIdDTO executeSelectAcquireJobUniqueIdQuery(String jobUniqueIdQuery) {
    	try (
    	        Connection conn = getConnection();
    	        Statement stmt = conn.createStatement();
    	) {
    		try (ResultSet rs = stmt.executeQuery(jobUniqueIdQuery)) {
			while (rs.next()) {
				long generatedID = rs.getLong("id");
				int uniqueId = rs.getInt("uniqueid");
				String usedBy = rs.getString("usedby");
				Boolean isAvailable = getBoolean(rs, "isavailable");
				Date updateat = rs.getTimestamp("updateat");
				String state = rs.getString("state");
				long currentjobid = rs.getLong("currentjobid");

				JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
				dto.generatedID = generatedID;
				return dto;
			}
    	    }catch(SQLException ex) {
			System.out.println(ex.getMessage());	
			}
    		if ((!conn.getAutoCommit()))
			{
				conn.commit();
			}
    	} catch (Exception e) {
        	EBP.log(true, "HCI001E", new Object[] { "Could not acquire job id " + e.getMessage() });
        }
		return null;
	}
    
    /**
     * The query must return a column named nextval; with no row or on error the result is null,
     * never 0.
     */
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
    	checkAndUpdateDatabase();
    	try (
    	        Connection conn = getConnection();
    	        Statement stmt = conn.createStatement();
    	) {
    		try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
			while (rs.next()) {				
				// getInt turns a SQL NULL into 0, so a null nextval comes back as 0 rather than
				// null.
				Integer id = rs.getInt("nextval");
				return id;
			}
    	    }catch(SQLException ex) {
			System.out.println(ex.getMessage());	
			}
    		if ((!conn.getAutoCommit()))
			{
				conn.commit();
			}
    	} catch (Exception e) {
        	EBP.log(true, "HCI001E", new Object[] { "Could not acquire job id from sequence " + e.getMessage() });
        }
		return null;
	}
    
    // =========================================================================
  	//
  	// StepAssign
  	//
  	// =========================================================================
    
    private final String SELECT_STEPASSIGN_SELECT_QUERY = "select * from " + getJobStepAssignTable()
            + " where refjoboutputid=? order by id asc";

    @Override
    public List<StepAssignDTO> restoreStepAssigns(long jobId) throws SQLException {
        checkAndUpdateDatabase();
        // On error the rows read so far are still returned, so a partial list and a full list look
        // the same to the caller.
        List<StepAssignDTO> stepAssigns = new ArrayList<StepAssignDTO>();

        try (
                Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(SELECT_STEPASSIGN_SELECT_QUERY);
        ) {
            stmt.setLong(1, jobId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Columns are read by position, so this mapping depends on the physical column
                    // order of the step assign table; select * makes a reordered or added column
                    // shift the values.
                    long generatedID = rs.getLong(1);
                    long refId = rs.getLong(2);
                    boolean failure = getBoolean(rs, 3);
                    boolean stepinput = getBoolean(rs, 4);
                    
                    boolean stepappend = getBoolean(rs, 5);
                    boolean stepclean = getBoolean(rs, 6);
                    
                    String stepName = rs.getString(7);
                    String stepddName = rs.getString(8);
                    
                    String stepmsgclass = rs.getString(9);
                    String stepWriter = rs.getString(10);
                    
                    int steprc = rs.getInt(11);
                    String stepdatasetname = rs.getString(12);
                    
                    String stepForm = rs.getString(13); 
                    String stepCommentName = rs.getString(14);
                    
                    Date stepstartdate = rs.getTimestamp(15);
                    Date stependdate = rs.getTimestamp(16);
                                      

					StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName,
							stepddName, stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
					dto.setStepStartDate(stepstartdate);
			        dto.setStepEndDate(stependdate);
					dto.generatedID = generatedID;
					dto.jobOutputGeneratedID = refId;
					stepAssigns.add(dto);
                }
            }
            if (!conn.getAutoCommit())
                conn.commit();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not restore the step assign values " + e.getMessage() });
        }

        return stepAssigns;
    }
    
    
    // =========================================================================
  	//
  	// QueueCard
  	//
  	// =========================================================================
    
    private final String SELECT_QUEUECARD_SELECT_QUERY = "select * from " + getJobQueueTable()
            + " where refjoboutputid=? order by id asc";

    @Override
    public List<QueueCardDTO> restoreQueueCards(long jobId) throws SQLException {
        checkAndUpdateDatabase();
        List<QueueCardDTO> queueCards = new ArrayList<QueueCardDTO>();

        try (
                Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(SELECT_QUEUECARD_SELECT_QUERY);
        ) {
            stmt.setLong(1, jobId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // As with step assigns, values are read by position from select *, so the
                    // queue table column order must match these indexes.
                    long generatedID = rs.getLong(1);
                    long refId = rs.getLong(2);
                    int jobQId = rs.getInt(3);
                    String type = rs.getString(4);
                    
                    String msgclass = rs.getString(5);
                    String disposition = rs.getString(6);
                    
                    String destination = rs.getString(7);
                    String jnm = rs.getString(8);
                    
                    String fno = rs.getString(9);
                    String lst = rs.getString(10);
                    int priority = rs.getInt(11);
                    
                    String stepName = rs.getString(12);
                    boolean isDefaultCard = getBoolean(rs, 13);
                    boolean isInheritedCard = getBoolean(rs, 14);                                  

					QueueCardDTO dto = new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno, lst, priority, isDefaultCard, isInheritedCard);
					dto.generatedID = generatedID;
					dto.jobOutputGeneratedID = refId;
					dto.jobId = jobQId;
					queueCards.add(dto);
                }
            }
            if (!conn.getAutoCommit())
                conn.commit();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not store the queue card values " + e.getMessage() });
        }

        return queueCards;
    }
    
    
    // =========================================================================
  	//
  	// ebpplexconfigaction
  	//
  	// =========================================================================
    
	@Override
	public void insertEBPPlexConfigAction(EBPPlexConfigActionDTO dto) {
		String insertSQL = "INSERT INTO " + getEBPPlexConfigActionTable() + " (ACTION, ACTIONID, NODEID, KEYCONFIG, VALUECONFIG) VALUES (?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(insertSQL)) {
			// The action is stored by enum name, which the DTO constructor in
			// getAllEBPPlexConfigActions takes back as a string.
			stmt.setString(1, dto.action.name());
			stmt.setString(2, dto.actionID);
			stmt.setString(3, dto.nodeId);
			stmt.setString(4, dto.keyconfig);
			stmt.setString(5, dto.valueconfig);

			stmt.executeUpdate();
			if ((!conn.getAutoCommit())) {
        		conn.commit();
        	}
		} catch (Exception e) {
			// Failures here are logged with false as the first argument, unlike the rest of the
			// class, which passes true.
			EBP.log(false, "HCI001E", new Object[] { "Could not store the ebp plex config action " + e.getMessage() });
		}
	}
	
	@Override
	public void deleteEBPPlexConfigAction(long id) {
		String deleteSQL = "DELETE FROM " + getEBPPlexConfigActionTable() + " WHERE ID = ?";
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(deleteSQL)) {
			stmt.setLong(1, id);
			stmt.executeUpdate();
			if ((!conn.getAutoCommit())) {
        		conn.commit();
        	}
		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could not delete the ebp plex config action " + e.getMessage() });
		}
	}
	
	@Override
	public List<EBPPlexConfigActionDTO> getAllEBPPlexConfigActions() {
		String selectSQL = "SELECT * FROM " + getEBPPlexConfigActionTable();
		List<EBPPlexConfigActionDTO> results = new ArrayList<>();

		try (Connection conn = getConnection();
				PreparedStatement stmt = conn.prepareStatement(selectSQL);
				ResultSet rs = stmt.executeQuery()) {

			while (rs.next()) {
				EBPPlexConfigActionDTO dto = new EBPPlexConfigActionDTO(rs.getLong("ID"), rs.getString("ACTION"),
						rs.getString("ACTIONID"), rs.getString("NODEID"), rs.getString("KEYCONFIG"),
						rs.getString("VALUECONFIG"));
				results.add(dto);
			}

		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could fetch the ebp plex config actions " + e.getMessage() });
		}
		return results;
	}

	@Override
	public Map<String, String[]> getDcbMetaMap() {
		// Keyed by DSNAME; each value is {DSORG, LRECL}. Rows with a null name are skipped, and a
		// repeated name keeps the last row read.
		Map<String, String[]> map = new HashMap<>();
		try (Connection conn = getConnection();
			 PreparedStatement ps = conn.prepareStatement(
					 "SELECT DSNAME, DSORG, LRECL FROM \"DCBDB" + tableExt + "\"");
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String dsName = rs.getString("DSNAME");
				if (dsName != null) {
					map.put(dsName, new String[]{rs.getString("DSORG"), rs.getString("LRECL")});
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "getDcbMetaMap failed: " + e.getMessage() });
		}
		return map;
	}

}
