package com.welbenex.persistence;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.StepAssignDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

	/**
	 * These SQL strings are built when the instance is initialised, so getJobStepAssignTable() and
	 * the other table-name getters run before any subclass constructor body has run.
	 */
	private final String DELETE_STEPASSIGN_QUERY_WITH_ID = "delete from " + getJobStepAssignTable() + " WHERE id=?";
	private final String DELETE_STEPASSIGN_QUERY = "delete from " + getJobStepAssignTable()
			+ " WHERE refjoboutputid = ? and stepdatasetname=?";

	// It's either delete by generatedID or by refjoboutputid+stepdatasetname
	@Override
	public void deleteStepAssigns(List<StepAssignDTO> stepAssignDTOs) {
		// Rows with a positive generatedID are deleted by primary key. Rows whose generatedID is
		// exactly 0 are handled by the second pass. A negative generatedID matches neither filter,
		// so that row is never deleted.
		List<StepAssignDTO> stepAssignsWithIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID > 0)
				.collect(Collectors.toList());
		if (!stepAssignsWithIdValues.isEmpty()) {
			// The same id can appear more than once in the input. distinct() keeps the batch to
			// one delete per id.
			List<Long> ids = stepAssignsWithIdValues.stream().map(a -> a.generatedID).distinct()
					.collect(Collectors.toList());
			EBP.log(true, "HCI001E", ids.size() + " of StepAssign records will be deleted according to ID value.");
			try (Connection conn = getConnection();
					PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY_WITH_ID);) {
				// The first pass deletes by id and commits in its own connection before the second
				// pass starts. If the second pass fails, the first pass's deletes remain
				// committed.
				for (Long generatedID : ids) {
					stmt.setLong(1, generatedID);
					stmt.addBatch();
				}
				stmt.executeBatch();
				conn.commit();
			} catch (Exception e) {
				EBP.log(true, "HCI001E", "Could not delete step assigns with generatedId values " + e.getMessage());
			}
		}
		// Duplicates are removed by joining the output id and the dataset name into one key. For
		// example, id 12 with "AB" and id 1 with "2AB" both give "12AB". The second of these is
		// dropped and never deleted.
		List<StepAssignDTO> stepAssignsWithoutIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID == 0)
				.filter(distinctByKey(p -> p.jobOutputGeneratedID + p.stepDatasetName)) // distinct by
																						// JobOutputID+stepDatasetName
				.collect(Collectors.toList());
		if (!stepAssignsWithoutIdValues.isEmpty()) {
			EBP.log(true, "HCI001E", stepAssignsWithoutIdValues.size()
					+ " of StepAssign records will be deleted according to refjoboutputid and stepdatasetname values.");
			try (Connection conn = getConnection();
					PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY);) {
				for (StepAssignDTO dto : stepAssignsWithoutIdValues) {
					stmt.setLong(1, dto.jobOutputGeneratedID);
					stmt.setString(2, dto.stepDatasetName);
					stmt.addBatch();
				}
				stmt.executeBatch();
				conn.commit();
			} catch (Exception e) {
				EBP.log(true, "HCI001E", "Could not delete step assigns with JobOutputId and stepDatasetName "
						+ e.getMessage());
			}
		}
	}

	private final String COUNT_JOB_UNIQUE_IDS_QUERY = "select count(*) total from " + getJobUniqueIdTable();

	@Override
	public synchronized long countJobUniqueIds() {
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(COUNT_JOB_UNIQUE_IDS_QUERY)) {
			// A failure, or an empty table, returns 0, so a caller cannot tell an error apart from
			// an empty table.
			int count = 0;
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					count = rs.getInt("total");
				}
			}
			// Commit only when auto-commit is off, which ends the read transaction on pooled
			// connections. The same check follows every statement in this class.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			return count;
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not select the DCBDB values " + e.getMessage());
			return 0;
		}
	}

	private final String SELECT_JOB_UNIQUE_IDS_QUERY = "select * from " + getJobUniqueIdTable();

	@Override
	public synchronized List<JobUniqueIdDTO> restoreJobUniqueIds() {
		List<JobUniqueIdDTO> uniqueIds = new ArrayList<>();
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {
			try (ResultSet rs = stmt.executeQuery(SELECT_JOB_UNIQUE_IDS_QUERY);){
				while (rs.next()) {
					long generatedID = rs.getLong("id");
					int uniqueId = rs.getInt("uniqueid");
					String usedBy = rs.getString("usedby");
					// getBoolean is used here instead of rs.getBoolean, so the column is read
					// through the inherited helper.
					Boolean isAvailable = getBoolean(rs, "isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state = rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
					JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
					dto.generatedID = generatedID;
					uniqueIds.add(dto);
				}
			}catch(SQLException ex) {
				System.out.println(ex.getMessage());
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not restore " + e.getMessage());
		}
		return uniqueIds;
	}

	/**
	 * "select top 1" is SQL Server syntax. The loop below keeps the last row read, so with top 1
	 * that is the only row.
	 */
	private final String SELECT_BY_JOB_UNIQUE_ID_QUERY = "select top 1 * from " + getJobUniqueIdTable()
			+ " where uniqueid = ? ";

	@Override
	public synchronized JobUniqueIdDTO getJobUniqueId(int byUniqueId) {
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_JOB_UNIQUE_ID_QUERY);) {
			pstmt.setInt(1, byUniqueId);
			JobUniqueIdDTO dto = null;
			try (ResultSet rs = pstmt.executeQuery();){
				while (rs.next()) {
					long generatedID = rs.getLong("id");
					int uniqueId = rs.getInt("uniqueid");
					String usedBy = rs.getString("usedby");
					Boolean isAvailable = getBoolean(rs, "isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state = rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
					dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
					dto.generatedID = generatedID;
				}
			}catch(SQLException ex){
				System.out.println(ex.getMessage());								
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			// Returns null when no row matches byUniqueId, and also when any exception occurs.
			return dto;
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not acquire job id " + e.getMessage());
			return null;
		}
	}

	private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable()
	+ "(initiatorid,initiatorclass,initstartat,initstopat,state,nodeid)VALUES(?,?,?,?,?,?)";

	@Override
	public synchronized long insertJobInitiator(JobInitiatorDTO dto) throws SQLException {
		// The schema check runs before any connection is opened, so the tables named in the SQL
		// exist first.
		checkAndUpdateDatabase();
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS);){
			pstmt.setInt(1, dto.initiatorId);
			pstmt.setString(2, dto.initiatorClassName);
			pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
			pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
			pstmt.setString(5, dto.state);
			pstmt.setString(6, dto.nodeID);
			// If the insert affects no rows, the method returns 0, which callers treat as "no
			// key".
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows <= 0) {
				EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted");
				return 0L;
			}
			// Oracle does not return the identity through getGeneratedKeys in the same way, so the
			// key is looked up through the row id instead.
			if (isOracle()) {
				long generated = getTableNameAndRowIDFromOracle(pstmt);
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				return generated;
			}else {
				// This ResultSet is not in the try-with-resources. It closes when the statement
				// closes.
				ResultSet rs = pstmt.getGeneratedKeys();
				if (rs.next()) {
					long generated = rs.getLong(1);
					if (!conn.getAutoCommit()) {
						conn.commit();
					}
					return generated;
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not insert the job initiator values " + e.getMessage());
		}
		// Reached when getGeneratedKeys yields no row or an exception was logged. In both cases
		// the result is 0 and nothing is committed.
		return 0L;
	}

	protected final String UPDATE_JOB_INITIATOR_SQL = "UPDATE " + getJobInitTable()
	+ " SET initiatorid = ?, "
	+ " initiatorclass = ?, "
	+ " initstartat = ?, "
	+ " initstopat = ?, "
	+ " state = ?, "
	+ " currentjobid = ?"
	+ " WHERE id = ?";

	protected final String UPDATE_JOB_CLASS_SQL = "UPDATE " + getJobClassTable()
	+ " SET jobclass = ?, "
	+ " jobtype = ?, "
	+ " jobmaxcputime = ?, "
	+ " jobmaxmemorysize = ?, "
	+ " jobmaxnetworksize = ?, "
	+ " jobmaxfilesize = ?, "
	+ " jobmaxwalltime = ?, "
	+ " partitionname = ?"
	+ " WHERE id = ?";

	@Override
	public synchronized void updateJobClass(JobClassPersistenceDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_CLASS_SQL);){
			pstmt.setString(1, dto.jobClass);
			pstmt.setString(2, dto.jobType);
			pstmt.setInt(3, dto.jobMaxCPUTime);
			pstmt.setInt(4, dto.jobMaxMemorySize);
			pstmt.setInt(5, dto.jobMaxNetworkSize);
			pstmt.setInt(6, dto.jobMaxFileSize);
			// Column order follows the SET clause of UPDATE_JOB_CLASS_SQL. The id goes last
			// because it binds the WHERE placeholder.
			pstmt.setInt(7, dto.jobMaxWallTime);
			pstmt.setString(8, dto.partitionname);
			pstmt.setLong(9, dto.generatedID);
			int rowsAffected = pstmt.executeUpdate();	
			// Zero rows means no class row has that id. An update is never retried or reported to
			// the caller.
			if(rowsAffected!=1) {
				EBP.log(true, "HCI001E", "Could not update job initiator entry");
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not insert the queue card values " + e.getMessage());
		}
	}

	@Override
	public synchronized void updateJobInitiator(JobInitiatorDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		// In read-only mode the update is skipped without any log entry, after the schema check
		// has run.
		if(isDatabaseReadOnly) {
			return;
		}
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL);){
			pstmt.setInt(1, dto.initiatorId);
			pstmt.setString(2, dto.initiatorClassName);
			// Nulls are bound with Types.NULL so the column is cleared. A null currentJobId clears
			// the current job.
			if (dto.initStartAt == null) {
				pstmt.setNull(3, Types.NULL);
			} else {
				pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
			}

			if (dto.initStopAt == null) {
				pstmt.setNull(4, Types.NULL);
			} else {
				pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
			}
			pstmt.setString(5, dto.state);
			if(dto.currentJobId == null) {
				pstmt.setNull(6, Types.NULL);
			}else {
				pstmt.setLong(6, dto.currentJobId);
			}			
			pstmt.setLong(7, dto.generatedID);
			int rowsAffected = pstmt.executeUpdate();	
			if(rowsAffected!=1) {
				EBP.log(true, "HCI001E", "Could not update job initiator entry");
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not update job initiator values " + e.getMessage());
		}
	}

	private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

	@Override
	public List<JobClassPersistenceDTO> getAllClasses() throws SQLException {
		checkAndUpdateDatabase();
		List<JobClassPersistenceDTO> classes = new ArrayList<>();
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement();) {
			// The ResultSet is closed by Statement closure at the end of the try.
			ResultSet rs = stmt.executeQuery(SELECT_CLASSES_QUERY);
			while (rs.next()) {
				// Columns are read by position, so this relies on the table's column order: id,
				// class, type, the five limits, partition, create time, nodeid.
				long generatedID = rs.getLong(1);
				String jobClass = rs.getString(2);
				String jobType = rs.getString(3);
				int jobMaxCPUTime = rs.getInt(4);
				int jobMaxMemorySize = rs.getInt(5);
				int jobMaxNetworkSize = rs.getInt(6);
				int jobMaxFileSize = rs.getInt(7);
				int jobMaxWallTime = rs.getInt(8);
				String partitionname = rs.getString(9);
				Date jobCreate = rs.getTimestamp(10);
				String nodeID = rs.getString(11);
				JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime,
						jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname,
						jobCreate);
				dto.generatedID = generatedID;
				dto.nodeID = nodeID;
				classes.add(dto);
			}	
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not restore classes " + e.getMessage());
		}
		return classes;
	}

	private final String SELECT_CLASSES_BY_NODE_QUERY = "select * from " + getJobClassTable() + " WHERE nodeid = ?";

	@Override
	public List<JobClassPersistenceDTO> getClassesByNodeId(String nodeID) {
		checkAndUpdateDatabase();
		List<JobClassPersistenceDTO> classes = new ArrayList<>();
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(SELECT_CLASSES_BY_NODE_QUERY);) {
			pstmt.setString(1, nodeID);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				long generatedID = rs.getLong(1);
				String jobClass = rs.getString(2);
				String jobType = rs.getString(3);
				int jobMaxCPUTime = rs.getInt(4);
				int jobMaxMemorySize = rs.getInt(5);
				int jobMaxNetworkSize = rs.getInt(6);
				int jobMaxFileSize = rs.getInt(7);
				int jobMaxWallTime = rs.getInt(8);
				String partitionname = rs.getString(9);
				Date jobCreate = rs.getTimestamp(10);
				String nodeIDFromDB = rs.getString(11);
				JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime,
						jobMaxMemorySize, jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname,
						jobCreate);
				dto.generatedID = generatedID;
				dto.nodeID = nodeIDFromDB;
				classes.add(dto);
			}	
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not restore classes for nodeID " + nodeID + ": " + e.getMessage());
		}
		return classes;
	}
	
	private final String SELECT_INITIATORS_BY_NODE_QUERY = "select * from " + getJobInitTable() + " WHERE nodeid = ?";

	@Override
	public List<JobInitiatorDTO> getInitiatorsByNodeId(String nodeID) {
		checkAndUpdateDatabase();
		List<JobInitiatorDTO> initiators = new ArrayList<>();
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(SELECT_INITIATORS_BY_NODE_QUERY);) {
			pstmt.setString(1, nodeID);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				long generatedID = rs.getLong(1);
				int initiatorId = rs.getInt(2);
				String initiatorClassName = rs.getString(3);
				Date initStartAt = rs.getTimestamp(4);
				Date initStopAt = rs.getTimestamp(5);
				String state = rs.getString(6);
				// getInt returns 0 for SQL NULL. Here 0 is treated as "no current job", so a
				// stored job id of 0 also becomes null.
				Integer currentJobId = rs.getInt(7);
				String nodeIDFromDB = rs.getString(8);
				// Comparing the Integer with 0 unboxes it. This is safe only because getInt never
				// returns null.
				if(currentJobId == 0) {
					currentJobId = null;
				}
				JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt, state, currentJobId, generatedID);
				dto.nodeID = nodeIDFromDB;
				initiators.add(dto);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not restore initiators for nodeID " + nodeID + ": " + e.getMessage());
		}
		return initiators;
	}

	private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

	@Override
	public List<JobInitiatorDTO> getAllInitiators() throws SQLException {
		checkAndUpdateDatabase();
		List<JobInitiatorDTO> initiators = new ArrayList<>();
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement();) {
			ResultSet rs = stmt.executeQuery(SELECT_INITIATORS_QUERY);
			while (rs.next()) {
				long generatedID = rs.getLong(1);
				int initiatorId = rs.getInt(2);
				String initiatorClassName = rs.getString(3);
				Date initStartAt = rs.getTimestamp(4);
				Date initStopAt = rs.getTimestamp(5);
				String state = rs.getString(6);
				Integer currentJobId = rs.getInt(7);
				String nodeID = rs.getString(8);
				if(currentJobId == 0) {
					currentJobId = null;
				}
				
				JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt, state, currentJobId, generatedID);
				dto.nodeID = nodeID;
				initiators.add(dto);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not restore the initiators values " + e.getMessage());
		}
		
		return initiators;
	}

	/**
	 * There are 21 columns and 21 placeholders. Keep the two lists the same length and in the same
	 * order when editing either one.
	 */
	protected final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable()
	+ "(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources,jobpriority,nodeid)"
	+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

}
