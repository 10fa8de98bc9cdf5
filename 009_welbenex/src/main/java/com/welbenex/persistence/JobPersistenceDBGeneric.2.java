package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.EBPNodeDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public abstract class JobPersistenceDBGeneric
    extends JobPersistenceDB
{

	/**
	 * Fetches all EBP data locks.
	 * @return the list of resource locks, empty on error
	 */
	@Override
	public List<ResourceLockDTO> getAllResources() {
		
		// Only the error message is logged on failure, and the locks read so far are returned, so
		// an empty list can mean either no locks or a failed query.
		String selectQuery = "SELECT * FROM " + getEBPDataLockingTable();
		List<ResourceLockDTO> list = new ArrayList<>();
		
		try(
				Connection conn = getConnection();
			    PreparedStatement pstmt = conn.prepareStatement(selectQuery);
			) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                ResourceLockDTO resource = new ResourceLockDTO(
                        rs.getString("resourcedsn"),
                        rs.getInt("resourcejobid"),
                        rs.getString("nodeid"),
                        rs.getString("resourceintent"),
                        rs.getInt("resourceusecount"),
                        rs.getString("resourceterm"));
                
                list.add(resource);
            }
		} catch (Exception e) {
			EBP.log(true, "HCI001E", 
					new Object[]{"Issue with fetching EBP data locks " + e.getMessage()});
		}
		return list;
	}

	/**
	 * Fetches one EBP data lock by its DSN.
	 * @param ddsn
	 * @return the resource lock, or null if none is found or on error
	 */
	@Override
	public ResourceLockDTO getResourceByDDSN(String ddsn) {
		
		String selectQuery = "SELECT * FROM " + getEBPDataLockingTable() 
				+ " WHERE resourcedsn = ?";
		
		try(
				Connection conn = getConnection();
			    PreparedStatement pstmt = conn.prepareStatement(selectQuery);
			) {
			pstmt.setString(1, ddsn);
            ResultSet rs = pstmt.executeQuery();
            // When several rows share the DSN, only the first one the database returns is used.
            if (rs.next()) {
                ResourceLockDTO resource = new ResourceLockDTO(
                        rs.getString("resourcedsn"),
                        rs.getInt("resourcejobid"),
                        rs.getString("nodeid"),
                        rs.getString("resourceintent"),
                        rs.getInt("resourceusecount"),
                        rs.getString("resourceterm"));
                
                return resource;
            }

		} catch (Exception e) {
			EBP.log(true, "HCI001E", 
					new Object[]{"Issue with fetching EBP data lock " + e.getMessage()});
		}
		return null;
		
	}
	
	@Override
	public void createEbpNode(String nodeId, String ebpVersion, Date lastHeartbeat, String status) {
	
	    // Rows carry two times: last_heartbeat as passed in, and last_updated as the time of this
	    // write.
	    checkAndUpdateDatabase();
	    
	    String insertQuery = 
	    		"INSERT INTO " + getEBPNodeTable() 
	    		+ " (node_id, ebp_version, last_heartbeat, status, last_updated) VALUES (?, ?, ?, ?,?)";
	    try(Connection conn = getConnection();
	    	PreparedStatement preparedStatement = conn.prepareStatement(insertQuery);) {
	    	
	        preparedStatement.setString(1, nodeId);
	        preparedStatement.setString(2, ebpVersion);
	        preparedStatement.setTimestamp(3, getTimeStamp(lastHeartbeat));
	        preparedStatement.setString(4, status);
	        preparedStatement.setTimestamp(5, getTimeStamp(new Date()));
	        preparedStatement.executeUpdate();

	        // A commit is needed only when the pooled connection has autocommit off; calling
	        // commit under autocommit on would throw.
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	    } catch (Exception e) {
	    	// The exception message is left out of this log entry, so the cause of a failed insert
	    	// is not recorded.
	    	EBP.log(true, "HCI001E", new Object[]{"Issue with creating EBP node. It could not be inserted "});
	    }
	}
	
	@Override
	public List<EBPNodeDTO> getNodes() {

		checkAndUpdateDatabase();
		
	    String selectSQL = "SELECT node_id, ebp_version, last_heartbeat, status, last_updated FROM " 
	    + getEBPNodeTable() + " ORDER BY node_id";
	    
	    List<EBPNodeDTO> ebpNodes = new ArrayList<EBPNodeDTO>();
	    
	    try(Connection conn = getConnection();
	    	PreparedStatement pstmt = conn.prepareStatement(selectSQL);) {
	    	
	        ResultSet rs = pstmt.executeQuery();

	        while (rs.next()) {
				EBPNodeDTO ebpNode = new EBPNodeDTO(rs.getString("node_id"), rs.getString("ebp_version"),
						new Date(rs.getTimestamp("last_heartbeat").getTime()), rs.getString("status"),
	                new Date(rs.getTimestamp("last_updated").getTime()));
	            ebpNodes.add(ebpNode);
	        }
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not get the ebp node values " + e.getMessage()});
	    }
	    return ebpNodes;
	}
	
	@Override
	public boolean doesNodeExist(String nodeId) {
		
	    checkAndUpdateDatabase();
	    String query = "SELECT COUNT(*) FROM " + getEBPNodeTable() + " WHERE node_id = ?";
	    try(Connection conn = getConnection(); 
		    PreparedStatement preparedStatement = conn.prepareStatement(query);) {
	        preparedStatement.setString(1, nodeId);

	        ResultSet resultSet = preparedStatement.executeQuery();
	        if (resultSet.next()) {
	            // Counts matches instead of reading a row, so duplicate node_id rows still give
	            // true; any error also reads as false, as if the node were absent.
	            return resultSet.getInt(1) > 0;
	        }
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not search for node with this ID. An error occured " + e.getMessage()});
	    }
	    return false;
	}
	
	@Override
	public EBPNodeDTO getNodeByNodeId(String nodeId) {
	    checkAndUpdateDatabase();
	    String query = "SELECT * FROM " + getEBPNodeTable() + " WHERE node_id = ?";
	    EBPNodeDTO ebpNode = null;
	    try(Connection conn = getConnection(); 
	    	PreparedStatement preparedStatement = conn.prepareStatement(query);) {
	        preparedStatement.setString(1, nodeId);

	        ResultSet rs = preparedStatement.executeQuery();
	        if (rs.next()) {
	            ebpNode = new EBPNodeDTO(
	                rs.getString("node_id"),
	                rs.getString("ebp_version"),
	                new Date(rs.getTimestamp("last_heartbeat").getTime()),
	                rs.getString("status"),
	                new Date(rs.getTimestamp("last_updated").getTime())
	            );
	        }
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not search for node with this ID. An error occured " + e.getMessage()});
	    }
	    return ebpNode;
	}
	
	@Override
	public void deleteNodeByNodeId(String nodeId) {
	    checkAndUpdateDatabase();
	    String query = "DELETE FROM " + getEBPNodeTable() + " WHERE node_id = ?";
	    try(Connection conn = getConnection(); 
	    	PreparedStatement preparedStatement = conn.prepareStatement(query);) {
	        preparedStatement.setString(1, nodeId);

	        preparedStatement.executeUpdate();
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not delete node with this ID. An error occurred: " + e.getMessage()});
	    }
	}
	
	@Override
	public void updateEbpNode(String nodeId, String ebpVersion, String status, Date lastHeartbeat) {
		
	    checkAndUpdateDatabase();
	    
	    String updateQuery = 
	    		"UPDATE " + getEBPNodeTable() + " SET status = ?, ebp_version = ?, last_heartbeat = ?,"
	    				+ " last_updated = ? WHERE node_id = ?";

	    // A read-only database skips the write silently, after checkAndUpdateDatabase() has
	    // already run.
	    if (isDatabaseReadOnly) {
	    	return;
	    }
	    
	    try(Connection conn = getConnection(); 
	    	PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);) {
	        preparedStatement.setString(1, status);
	        preparedStatement.setString(2, ebpVersion);
	        preparedStatement.setTimestamp(3, getTimeStamp(lastHeartbeat));
	        preparedStatement.setTimestamp(4, getTimeStamp(new Date()));
	        preparedStatement.setString(5, nodeId);

	        preparedStatement.executeUpdate();
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	    } catch (Exception e) {
	        EBP.log(true, "HCI001E", new Object[]{"Could not update EBP node, an error occured" + e.getMessage()});
	    }
	}

	@Override
	public void deleteJobDDHistory(Integer refjobinputId) {
		
		checkAndUpdateDatabase();
		
		String sql = "DELETE FROM " + getJobDDHistoryTable() + " WHERE refjobinputid = ?";
	    
	    // refjobinputId is unboxed by setInt, so a null id throws and is only logged.
	    try (Connection conn = getConnection(); // Open a connection
		    	PreparedStatement pstmt = conn.prepareStatement(sql);) {
	        // Set the refjobinputid parameter
	        pstmt.setInt(1, refjobinputId);

	        // Execute the delete statement
	        pstmt.executeUpdate();
	    } catch (  Exception e) {
	        EBP.log(true, "HCI001E", 
					new Object[]{"Could not delete job ddcard history " + e.getMessage()});
	    }
	}
	
	@Override
	public void storeJobDDHistoryEntries(List<JobDDHistoryDTO> historyEntries)
	{
		checkAndUpdateDatabase();
		
	    if (historyEntries == null || historyEntries.isEmpty()) {
	        return; // Nothing to store
	    }

	    // RETURNING id makes the insert produce a result set, which is why each row runs through
	    // executeQuery below; this is dialect specific.
	    String insertSQL = "INSERT INTO " + getJobDDHistoryTable() + " (refjobinputid, stepname, ddname, dddsn,filepath, catalogtype, disposition, filetype) " +
	                       " VALUES (?, ?, ?, ?, ?,?,?, ?) RETURNING id";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(insertSQL); ) {

	        // Rows are inserted one by one with no shared transaction, so a failing row is logged
	        // and skipped while the rows before and after it remain stored.
	        for (JobDDHistoryDTO entry : historyEntries) {
				pstmt.setInt(1, entry.jobId);
	        	pstmt.setString(2, entry.stepName);
	            pstmt.setString(3, entry.ddName);
	            pstmt.setString(4, entry.ddDSN );
	            pstmt.setString(5, entry.filePath );
	            // catalogType, disposition and fileType must not be null; toString() on a null
	            // throws, and the outer handler then logs and abandons the remaining entries.
	            pstmt.setString(6, entry.catalogType.toString());
	            pstmt.setString(7, entry.disposition.toString());
	            pstmt.setString(8, entry.fileType.toString());

	            // Execute the insert and fetch the returned id
	            try (ResultSet rs = pstmt.executeQuery()) {
	                if (rs.next()) {
						long generatedId = rs.getLong(1); // Fetch generated ID
		                entry.setGeneratedID(generatedId); // Store the new ID on the DTO
	                }
	            } catch (  Exception e) {
	            	EBP.log(true, "HCI001E",
	    					new Object[]{"Could not store job ddcard history " + e.getMessage()});
	            	
	            }
	        }
        	
	    } catch (  Exception e) {
        	EBP.log(true, "HCI001E",
					new Object[]{"Could not store job ddcard history " + e.getMessage()});

		}
	}
	
	@Override
	public List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId(Integer jobId) {
		
		checkAndUpdateDatabase();
		
	    List<JobDDHistoryDTO> results = new ArrayList<>();
	    
	    String query = "SELECT id, refjobinputid, stepname, ddname,dddsn, filepath, catalogtype, disposition, filetype " +
	                   "FROM " + getJobDDHistoryTable() + " WHERE refjobinputid = ?";

	    try (Connection conn = getConnection();
	    	PreparedStatement pstmt = conn.prepareStatement(query);) {
	        
	        pstmt.setInt(1, jobId);
	        
	        try (ResultSet rs = pstmt.executeQuery()) {
	            while (rs.next()) {
		            JobDDHistoryDTO historyEntry = new JobDDHistoryDTO(
		            		jobId, // The jobId is taken from the parameter, not from the result set
		                rs.getString("stepname"), // Fetching stepname from result set
		                rs.getString("ddname"),
		                rs.getString("dddsn"),
		                rs.getString("filepath"),
		                JobDDHistoryDTO.CatalogType.valueOf(rs.getString("catalogtype")), // Converting string from DB to enum
		                JobDDHistoryDTO.Disposition.valueOf(rs.getString("disposition")), // Converting string from DB to enum
		                JobDDHistoryDTO.FileType.valueOf(rs.getString("filetype")) // Converting string from DB to enum
		            );
		
		            historyEntry.setGeneratedID(rs.getLong("id"));
		            results.add(historyEntry);
	            }
	        }
	    } catch (  Exception e) {
        	EBP.log(true, "HCI001E",
					new Object[]{"Could not load job ddcard history " + e.getMessage()});
	    }
	    return results;
	}

	@Override
	public void changeEbpNodeId(String oldNodeId, String newNodeId) {
	    checkAndUpdateDatabase();
	    String updateQuery = "UPDATE " + getEBPNodeTable() + " SET node_id = ? WHERE node_id = ?";
	    try(Connection conn = getConnection(); 
	        PreparedStatement preparedStatement = conn.prepareStatement(updateQuery);) {
	        preparedStatement.setString(1, newNodeId);
	        preparedStatement.setString(2, oldNodeId);

	        preparedStatement.executeUpdate();
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	    } catch (   Exception e) {
	        EBP.log(true, "HCI001E", new Object[]{"Could not change EBP node id, an error occured" + e.getMessage()});
	    }
	}
	
	/**
	 * Reads the first generated key as a ROWID string and resolves it to the id column through a
	 * second query on a new connection; returns 0 if no key came back.
	 */
	private long getTableNameAndRowIDFromOracle(PreparedStatement preparedStatement) throws SQLException {
		
		ResultSet rs = preparedStatement.getGeneratedKeys();
		if (rs.next()) {
            //rowid returned as a String
            String rowId = rs.getString(1);
            String tableName = rs.getMetaData().getTableName(1);
            return getIdFromOracle(tableName, rowId);
        }
		return 0;
	}
	
	private long getIdFromOracle(String tableName, String rowId) throws SQLException {
		
		try(Connection conn = getConnection();
		    PreparedStatement long_stmt = conn.prepareStatement("select * from " + tableName +  " where rowid=?");) {
			long_stmt.setString(1, rowId);
		    try(ResultSet rsl = long_stmt.executeQuery()){
		        if (rsl.next())
		        {
		        	// The id is taken as the first column of select *, so it relies on the column
		        	// order of that table.
		        	long generatedId = rsl.getLong(1);
			        return generatedId;
		        }
		    }
		}
    	return 0;
	}

	protected boolean isOracle() {
		return false;
	}

	/**
	 * The job id is nullable here; insertEbpPlexAction writes a SQL NULL when the DTO has no job
	 * id.
	 */
	protected final String INSERT_EBP_NODE_ACTION_SQL = "INSERT INTO " + getEBPPlexActionTable()
			+ " (jobId, action, ebpNodeId, newNodeId)"
			+ "VALUES( ?, ?, ?, ?)";

	@Override
	public synchronized void insertEbpPlexAction(EBPPlexActionDTO dto) {
			
		checkAndUpdateDatabase();
		
		try (Connection conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement(this.INSERT_EBP_NODE_ACTION_SQL)) {

		      if(dto.jobId != null) {
		    	  pstmt.setLong(1, dto.jobId);	
		      }
		      else {
			      pstmt.setNull(1, Types.INTEGER);
		      }
	          pstmt.setString(2, dto.action.name());
	          pstmt.setString(3, dto.nodeId);
	          pstmt.setString(4, dto.newNodeId);
	          
	          pstmt.executeUpdate();
	          if(!conn.getAutoCommit()) {
	        	  conn.commit();
	          }
	      } catch (    Exception e) {
		    	EBP.log(true, "HCI001E", new Object[]{"Could not insert job action id entry "+ e.getMessage()});
	      }
	}

	@Override
	public boolean doesEBPPlexActionExist(String nodeId, String action) {
		
	    checkAndUpdateDatabase();
	    String query = "SELECT COUNT(*) FROM " + getEBPPlexActionTable() + 
	    		" WHERE ebpNodeId = ? and action = ?";
	    try(Connection conn = getConnection(); 
		    PreparedStatement preparedStatement = conn.prepareStatement(query);) {
	        preparedStatement.setString(1, nodeId);
	        preparedStatement.setString(2, action);

	        ResultSet resultSet = preparedStatement.executeQuery();
	        if (resultSet.next()) {
	            return resultSet.getInt(1) > 0;
	        }
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not search for ebp plex action with this node ID. An error occured " + e.getMessage()});
	    }
	    return false;
	}
	
	private final String SELECT_EBP_PLEX_ACTION_QUERY = 
			"select * from " + getEBPPlexActionTable() + " order by id asc";

	@Override
	public synchronized List<EBPPlexActionDTO> getEbpPlexActions() {
		checkAndUpdateDatabase();
		List<EBPPlexActionDTO> actions = new ArrayList<EBPPlexActionDTO>();
		
		try (Connection conn = getConnection();
			PreparedStatement stmt = conn.prepareStatement(SELECT_EBP_PLEX_ACTION_QUERY);)
		{
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					// Columns are read by position: id, jobId, action, ebpNodeId, newNodeId
					long generatedID = rs.getLong(1);
					// getLong returns 0 for a SQL NULL, so an action stored without a job id comes
					// back with jobId 0, not null.
					long jobId = rs.getLong(2);
					String action = rs.getString(3);
					String nodeId = rs.getString(4);
			        String newNodeId = rs.getString(5);
			        
					
					EBPPlexActionDTO dto = 
							new EBPPlexActionDTO(
										Long.valueOf(jobId), 
										EBPPlexActionDTO.Action.valueOf(action),
										nodeId,
										newNodeId);
					dto.id = generatedID;
					actions.add(dto);
				}
			}
	        // The commit only ends the read transaction when autocommit is off; nothing was
	        // written here.
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
		} catch (  Exception e) {
			EBP.log(false, "HCI001E", new Object[]{"Could not restore the job action values "
						+ e.getMessage()});
		}

		return actions;
	}

	private final String DELETE_EBP_PLEX_ACTION_QUERY = 
			"delete from " + getEBPPlexActionTable() + " WHERE id = ?";

	@Override
	public synchronized void deleteEBPPlexAction(long id) {
			
		checkAndUpdateDatabase();
		try (Connection conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement(DELETE_EBP_PLEX_ACTION_QUERY)) {
			  
	          pstmt.setLong(1, id);
	          
	          int affectedRows = pstmt.executeUpdate();
	          // Exactly one row is expected for a primary-key delete; a count of zero is logged,
	          // but the delete is still committed.
	          if (affectedRows != 1) {
				EBP.log(true, "HCI001E", new Object[]{"Could not delete job action"});
			}
	          if(!conn.getAutoCommit()) {
	        	  conn.commit();
	          }
	      } catch (  Exception e) {
		    	EBP.log(true, "HCI001E", new Object[]{"Could not delete ebp job action "+ e.getMessage()});
	      }
	}

	protected final String INSERT_JOB_UNIQUE_ID_SQL = "INSERT INTO " + getJobUniqueIdTable()
			+ " (uniqueid, usedby, isavailable, updateat, state, currentjobid)"
			+ "VALUES( ?, ?, ?, ?, ?, ?)";

	@Override
	public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS)) {

	        // Autocommit is switched off so the batches below are committed in chunks; the
	        // connection comes from getConnection() and is closed at the end of the try with
	        // autocommit still off.
	        conn.setAutoCommit(false);

	        // Pre-seeds every five-digit id from 10000 through 99999 as AVAILABLE, minus the
	        // ignored ones; ignoredUniqueIds must not be null, and each contains() call scans the
	        // list, so a long ignore list slows all 90000 iterations.
	        for (int i = 10000; i <= 99999; i++) {
	            if (ignoredUniqueIds.contains(i)) {
	                continue; // Skip processing for this uniqueId
	            }

	            pstmt.setInt(1, i);
	            pstmt.setNull(2, Types.NULL);
	            setBoolean(pstmt, 3, true);
	            pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
	            pstmt.setString(5, "AVAILABLE");
	            pstmt.setNull(6, Types.NULL);

	            pstmt.addBatch();  // Adding to batch instead of executing immediately

	            // Flushing depends on i, not on how many rows were queued: ids 10000, 10100 and so
	            // on trigger a flush, and if such an id is ignored the batch just keeps growing
	            // until the next multiple of 100 that is not skipped.
	            if (i % 100 == 0) {  // Execute the batch whenever the uniqueId is a multiple of 100
	                pstmt.executeBatch();
	                conn.commit();
	            }
	        }

	        // Execute remaining batch if any
	        pstmt.executeBatch();
	        // Commits the tail of the loop, 99901 through 99999, which never reaches a multiple of
	        // 100 inside the loop.
	        conn.commit();

	    } catch (SQLException ex) {
	    	EBP.log(true, "HCI001E", new Object[]{"Could not insert job unique id entry " + ex.getMessage()});
	    }

	    // Always returns 0, whether or not the rows went in; a failure is only logged, and batches
	    // committed before it stay in the table.
	    return 0;
	}

	/**
	 * The trailing semicolon is sent to the driver as part of the statement text.
	 */
	protected final String UPDATE_JOB_UNIQUE_ID_SQL = "UPDATE " + getJobUniqueIdTable() + 
			" SET usedby= ?,  " + 
			" isavailable= ?, " + 
			" updateat= ?, " + 
			" state= ?, " +
			" currentjobid= ? " +
			"WHERE uniqueid=? ;";
	
	@Override
	public synchronized long updateJobUniqueId(Integer uniqueId, String usedBy, Boolean isAvailable, String state,
			Long currentJobId) {
		
		checkAndUpdateDatabase();
		try (Connection conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_UNIQUE_ID_SQL)) {
			  
			if(usedBy == null) {
				pstmt.setNull(1, Types.NULL);
			}
			else {
				pstmt.setString(1, usedBy);
			}
			setBoolean(pstmt, 2, isAvailable);
			java.sql.Timestamp updateAtDate = getTimeStamp(Calendar.getInstance().getTime());
	        pstmt.setTimestamp(3, updateAtDate);
			
	        pstmt.setString(4, state);
			
			// The job id column follows usedBy, not currentJobId: with usedBy set and currentJobId
			// null, unboxing for setLong throws a NullPointerException, which the SQLException
			// handler does not catch.
			if(usedBy == null) {
				pstmt.setNull(5, Types.NULL);
			}
			else {
				pstmt.setLong(5, currentJobId);
			}
			
			pstmt.setInt(6, uniqueId);

	        int rowsAffected = pstmt.executeUpdate();
	        if (rowsAffected != 1) {
	        	EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry"});
			}
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	        // Returns the number of rows the update matched, so 0 means the uniqueId had no row;
	        // any other count than 1 is logged as an error first.
	        return rowsAffected;
	     } catch (  SQLException ex) {
	    	 	EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry "+ ex.getMessage()});
	    } 
		return 0;
	}
	
	/**
	 * Builds a stateful filter for Stream.filter: the first element seen for each key passes,
	 * later ones with an equal key are dropped. The concurrent map lets a parallel stream use it,
	 * but the predicate keeps its state, so each stream needs a fresh one. putIfAbsent rejects a
	 * null key, so the extractor must not return null.
	 */
	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
	    Map<Object, Boolean> seen = new ConcurrentHashMap<>();
	    return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	private final String DELETE_STEPASSIGN_QUERY_WITH_ID = 
			"delete from " + getJobStepAssignTable() + " WHERE id=?";
	
	private final String DELETE_STEPASSIGN_QUERY = 
			"delete from " + getJobStepAssignTable() + 
			" WHERE refjoboutputid = ? and stepdatasetname=?";
}
