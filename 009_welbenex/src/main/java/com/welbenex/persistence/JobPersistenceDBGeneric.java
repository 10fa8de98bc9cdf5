package com.welbenex.persistence;

import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.GDGPropsDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobPropertyDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.RetentionType;
import com.welbenex.persistence.dto.TapeDatasetDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {


	protected JobPersistenceDBGeneric() {
	}

	//Begin of the Jobclass Methods
	protected String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable() + "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created,nodeid) VALUES(?,?,?,?,?,?,?,?,?,?)";

	//insert new jobclass into the job class table
	@Override
	public synchronized long insertJobClass(JobClassPersistenceDTO dto) throws SQLException {
		// Runs before any connection is taken, as in the other lock and GDG methods, so the tables
		// are expected to be in place first.
		checkAndUpdateDatabase();
		long generatedKey = 0;
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS)) {

			pstmt.setString(1, dto.jobClass);
			pstmt.setString(2, dto.jobType);
			// A null CPU time becomes 10, while a null memory or network size becomes 0. File size
			// and wall time are passed through as they are.
			pstmt.setInt(3, Optional.ofNullable(dto.jobMaxCPUTime).orElse(10));
			pstmt.setInt(4, Optional.ofNullable(dto.jobMaxMemorySize).orElse(0));
			pstmt.setInt(5, Optional.ofNullable(dto.jobMaxNetworkSize).orElse(0));
			pstmt.setInt(6, dto.jobMaxFileSize);
			pstmt.setInt(7, dto.jobMaxWallTime);
			pstmt.setString(8, dto.partitionname);
			pstmt.setTimestamp(9, getTimeStamp(dto.jobCreate));
			pstmt.setString(10, dto.nodeID);

			int affectedRows = pstmt.executeUpdate();

			if (affectedRows > 0) {
				// Oracle does not hand back the key through getGeneratedKeys here, so the key
				// comes from getTableNameAndRowIDFromOracle instead.
				if (isOracle()) {
					generatedKey = getTableNameAndRowIDFromOracle(pstmt);
					if (!conn.getAutoCommit()) {
						conn.commit();
					}

				} else {
					ResultSet rs = pstmt.getGeneratedKeys();

					// The commit only runs when a key row comes back; with auto-commit off and no
					// key row, the insert is not committed here.
					if (rs.next()) {
						generatedKey = rs.getLong(1);
						if (!conn.getAutoCommit()) {
							conn.commit(); //If the auto commit mode is false we do an explicit commit to persist
						}
					}
				}
			} else {
				EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted "});
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted "});
		}

		// Returns 0 when no row was inserted or any step failed. Errors are logged rather than
		// rethrown, so callers must treat 0 as failure.
		return generatedKey;
	}

	//get all TapeDatasetDTOs from the tape datasets table, except catalogued and permanent ones
	@Override
	public List<TapeDatasetDTO> getAllDatasets() {
		// Catalogued and permanent datasets are left out, so callers only see datasets with a
		// retention rule still to apply.
		String selectQuery = "SELECT * FROM " + getTapeDatasetsTable() + " WHERE retention_type NOT IN ('CATLG', 'PERM')";
		List<TapeDatasetDTO> list = new ArrayList<>();

		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {

			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				TapeDatasetDTO dataset = new TapeDatasetDTO(
						rs.getString("dataset_name"),
						RetentionType.fromString(rs.getString("retention_type")),  //converting string to RetentionType enum
						(Integer) rs.getObject("retention_days"),
						rs.getDate("expiration_date")
				);
				list.add(dataset);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching tape datasets " + e.getMessage()});
		}
		return list;
	}

	//get a specific TapeDatasetDTO based on datasetname from the tape datasets table
	@Override
	public TapeDatasetDTO getDatasetByName(String datasetName) {
		String selectQuery = "SELECT * FROM " + getTapeDatasetsTable() + " WHERE dataset_name = ?";

		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {
			pstmt.setString(1, datasetName);
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				TapeDatasetDTO dataset = new TapeDatasetDTO(
						rs.getString("dataset_name"),
						RetentionType.fromString(rs.getString("retention_type")),
						(Integer) rs.getObject("retention_days"),
						rs.getDate("expiration_date")
				);
				return dataset;
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching tape dataset " + e.getMessage()});
		}
		// Null means either no row for that name or a failed query; the two cannot be told apart
		// here.
		return null;
	}

	//Insert a TapeDatasetDTO into the tape datasets table
	@Override
	public void insertDataset(TapeDatasetDTO dataset) {
		String insertQuery = "INSERT INTO " + getTapeDatasetsTable() + " (dataset_name, retention_type, retention_days, expiration_date) VALUES (?, ?, ?, ?)";

		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(insertQuery)) {
			pstmt.setString(1, dataset.getDatasetName());
			pstmt.setString(2, dataset.getRetentionType().name());

			// A null retention value is stored as SQL NULL, which getObject reads back as null.
			if (dataset.getRetentionDays() != null) {
				pstmt.setInt(3, dataset.getRetentionDays());
			} else {
				pstmt.setNull(3, java.sql.Types.INTEGER);
			}

			if (dataset.getExpirationDate() != null) {
				pstmt.setDate(4, dataset.getExpirationDate());
			} else {
				pstmt.setNull(4, java.sql.Types.DATE);
			}
			pstmt.executeUpdate();
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with inserting tape dataset " + e.getMessage()});
		}
	}


	//Delete a TapeDatasetDTO from the tape datasets table
	@Override
	public void deleteDataset(String datasetName) {
		String deleteQuery = "DELETE FROM " + getTapeDatasetsTable() + " WHERE dataset_name = ?";
		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(deleteQuery)) {
			pstmt.setString(1, datasetName);
			pstmt.executeUpdate();
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting tape dataset " + e.getMessage()});
		}
	}

	// Retrieve all JobProperty records from the job properties table and map them by refJobInputId
	@Override
	public Map<Long, List<JobPropertyDTO>> getAllJobProperties() {
		// Sorting by refjobinputid and then id keeps each grouped list in id order. The HashMap
		// itself does not keep the order of its keys.
		String sql = "SELECT id, refjobinputid, propname, propvalue FROM " + getJobPropertiesTable() + " ORDER BY refjobinputid, id";
		Map<Long, List<JobPropertyDTO>> resultMap = new HashMap<>();

		try (Connection connection = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql);
			 ResultSet rs = stmt.executeQuery()) {

			while (rs.next()) {
				// getLong returns 0 for a NULL refjobinputid, so such rows are grouped under key
				// 0.
				Long refJobInputId = rs.getLong("refjobinputid");
				JobPropertyDTO jobProperty = new JobPropertyDTO(
						rs.getLong("id"),
						refJobInputId,
						rs.getString("propname"),
						rs.getString("propvalue")
				);
				//Group job properties by refJobInputId
				resultMap.computeIfAbsent(refJobInputId, k -> new ArrayList<>()).add(jobProperty);
			}
		} catch (Exception e) {
			// On failure the map holds whatever rows were read before the error, possibly none.
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching job properties"});
		}
		return resultMap;
	}

	//Insert new job properties into the job properties table, one row at a time
	@Override
	public void insertJobProperties(List<JobPropertyDTO> jobProperties) {
		// RETURNING id makes the insert return a row, which is why executeQuery is used below
		// rather than executeUpdate.
		String sql = "INSERT INTO " + getJobPropertiesTable() + " (refjobinputid, propname, propvalue) VALUES (?, ?, ?) RETURNING id";
		List<Long> generatedIds = new ArrayList<>();

		try (Connection connection = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql)) {

			// Each property is run as its own statement. An exception stops the loop, and rows
			// executed before it are not undone here.
			for (JobPropertyDTO jobProperty : jobProperties) {
				stmt.setLong(1, jobProperty.getRefJobInputId());
				stmt.setString(2, jobProperty.getPropName());
				stmt.setString(3, jobProperty.getPropValue());


				// The ResultSet is closed on each pass, so the same statement can be reused for
				// the next property.
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						generatedIds.add(rs.getLong("id"));
					}
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job properties"});
		}
	}


	// Retrieve all job properties for a given job input ID from the job properties table
	@Override
	public List<JobPropertyDTO> getJobPropertiesByJobInputId(long jobInputId) {
		String sql = "SELECT id, refjobinputid, propname, propvalue FROM " + getJobPropertiesTable() + " WHERE refjobinputid = ? ORDER BY id";
		List<JobPropertyDTO> jobProperties = new ArrayList<>();

		try (Connection connection = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql)) {

			stmt.setLong(1, jobInputId);

			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					JobPropertyDTO jobProperty = new JobPropertyDTO(
							rs.getLong("id"),
							rs.getLong("refjobinputid"),
							rs.getString("propname"),
							rs.getString("propvalue")
					);
					jobProperties.add(jobProperty);
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with getting job properties for job id  " + jobInputId });
		}
		// Returns an empty list when the job has no properties or the query fails.
		return jobProperties;
	}

	//Start of EBP data lock Methods
	//Insert a new EBP resource lock into the EBP data locking table
	@Override
	public void insertResourceLock(ResourceLockDTO resource) {
		checkAndUpdateDatabase();
		String insertQuery = "INSERT INTO " + getEBPDataLockingTable() + " (resourcedsn, resourcejobid, nodeid, resourceintent, resourceusecount, resourceterm) VALUES (?, ?, ?, ?, ?, ?)";

		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(insertQuery)) {
			pstmt.setString(1, resource.resourceDSN);
			pstmt.setInt(2, resource.resourceJobID);
			pstmt.setString(3, resource.nodeID);
			pstmt.setString(4, resource.resourceIntent);
			pstmt.setInt(5, resource.resourceUseCount);
			pstmt.setString(6, resource.resourceTerm);
			pstmt.executeUpdate();
			// With auto-commit off, the change is committed at once so that other nodes see the
			// lock. The same pattern is used in each release method below.
			if (!conn.getAutoCommit()) {
				conn.commit();
				// If the auto commit mode is false we do an explicit commit to persist
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with creating EBP resource lock. It could not be inserted " + e.getMessage()});
		}
	}

	// Method to release resources based on jobId and dataset name
	@Override
	public void releaseResources(int jobId, String ddsn) {
		checkAndUpdateDatabase();
		String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE resourcejobid = ? and resourcedsn = ?";
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, jobId); // Set the jobId parameter
			pstmt.setString(2,ddsn);
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
				// If the auto commit mode is false we do an explicit commit to persist
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
		}
	}

	//Release all the datasets for the associated jobid
	@Override
	public void releaseResources(int jobId) {
		checkAndUpdateDatabase();
		String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE resourcejobid = ?";
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, jobId); // Set the jobId parameter
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
				// If the auto commit mode is false we do an explicit commit to persist
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
		}
	}
	//Release all resources for ebp node
	@Override
	public void releaseEBPNodeResources(String nodeID) {
		checkAndUpdateDatabase();
		String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE nodeid = ?";
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, nodeID); // Set the nodeId parameter
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
		}
	}
	//Release all locks held on the given dataset
	@Override
	public void releaseResources(String resourceDSN) {
		checkAndUpdateDatabase();
		String sql = "DELETE FROM " +getEBPDataLockingTable() +  " WHERE resourcedsn = ?";
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setString(1, resourceDSN); // Set the resourcedsn parameter
			pstmt.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
				// If the auto commit mode is false we do an explicit commit to persist
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
		}
	}

	// BEGIN GDGPROPS SQL statements
	protected String INSERT_GDG_PROPS_SQL = "INSERT INTO gdgprops(filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date) VALUES(?,?,?,?,?,?,?)";
	protected String SELECT_GDG_PROPS_SQL = "SELECT filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date FROM gdgprops WHERE filename = ?";
	protected String SELECT_ALL_GDG_PROPS_SQL = "SELECT filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date FROM gdgprops ORDER BY filename";
	/**
	 * last_modified is set by the database clock, and created_date is never changed by an update.
	 */
	protected String UPDATE_GDG_PROPS_SQL = "UPDATE gdgprops SET gdg_limit=?,empty_flag=?,scratch_flag=?,last_modified=CURRENT_TIMESTAMP,expiration_date=? WHERE filename=?";
	protected String DELETE_GDG_PROPS_SQL = "DELETE FROM gdgprops WHERE filename = ?";

	// Returns 1 when the record was inserted, 0 otherwise
	@Override
	public synchronized long insertGDGProps(GDGPropsDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		long generatedKey = 0;
		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(INSERT_GDG_PROPS_SQL)) {
				// Filenames are stored upper-cased, and every lookup, update and delete
				// upper-cases its argument too, so names match regardless of case.
				pstmt.setString(1, dto.filename.toUpperCase());
				// Null fields take the same defaults as in the update: limit 255, empty false,
				// scratch true. Keep both methods in step.
				pstmt.setInt(2, Optional.ofNullable(dto.gdgLimit).orElse(255));
				pstmt.setBoolean(3, Optional.ofNullable(dto.emptyFlag).orElse(false));
				pstmt.setBoolean(4, Optional.ofNullable(dto.scratchFlag).orElse(true));
				pstmt.setTimestamp(5, getTimeStamp(dto.createdDate));
				pstmt.setTimestamp(6, getTimeStamp(dto.lastModified));
				pstmt.setTimestamp(7, getTimeStamp(dto.expirationDate));
				int affectedRows = pstmt.executeUpdate();
				if (affectedRows > 0) {
					if (!conn.getAutoCommit()) {
						conn.commit();
					}
					// Returns 1 rather than a database key, because this table is keyed by
					// filename.
					generatedKey = 1;
				} else {
					EBP.log(true, "HCI001E", new Object[]{"Issue with inserting GDG properties. Record could not be inserted for " + dto.filename});
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with inserting GDG properties: " + e.getMessage()});
		}
		return generatedKey;
	}

	/**
	 * Returns null when there is no row, when the query fails, or when filename is null (the
	 * toUpperCase call throws and is caught).
	 */
	@Override
	public synchronized GDGPropsDTO getGDGProps(String filename) {
		checkAndUpdateDatabase();
		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(SELECT_GDG_PROPS_SQL)) {
				pstmt.setString(1, filename.toUpperCase());
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						GDGPropsDTO dto = new GDGPropsDTO();
						dto.filename = rs.getString("filename");
						// getInt and getBoolean turn SQL NULLs into 0 and false, so the DTO never
						// carries nulls for these fields.
						dto.gdgLimit = rs.getInt("gdg_limit");
						dto.emptyFlag = rs.getBoolean("empty_flag");
						dto.scratchFlag = rs.getBoolean("scratch_flag");
						dto.createdDate = rs.getTimestamp("created_date");
						dto.lastModified = rs.getTimestamp("last_modified");
						dto.expirationDate = rs.getTimestamp("expiration_date");
						return dto;
					}
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with reading GDG properties for " + filename + ": " + e.getMessage()});
		}
		return null;
	}

	/**
	 * Rows come back sorted by filename. If the read fails, the rows collected before the error
	 * are returned.
	 */
	@Override
	public synchronized List<GDGPropsDTO> getAllGDGProps() throws SQLException {
		checkAndUpdateDatabase();
		List<GDGPropsDTO> gdgPropsList = new ArrayList<>();
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(SELECT_ALL_GDG_PROPS_SQL); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				GDGPropsDTO dto = new GDGPropsDTO();
				dto.filename = rs.getString("filename");
				dto.gdgLimit = rs.getInt("gdg_limit");
				dto.emptyFlag = rs.getBoolean("empty_flag");
				dto.scratchFlag = rs.getBoolean("scratch_flag");
				dto.createdDate = rs.getTimestamp("created_date");
				dto.lastModified = rs.getTimestamp("last_modified");
				dto.expirationDate = rs.getTimestamp("expiration_date");
				gdgPropsList.add(dto);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with reading all GDG properties: " + e.getMessage()});
		}
		return gdgPropsList;
	}

	/**
	 * Only the limit, the two flags and the expiration date are written. Matching zero rows is
	 * logged, not raised.
	 */
	@Override
	public synchronized void updateGDGProps(GDGPropsDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_GDG_PROPS_SQL)) {
			pstmt.setInt(1, Optional.ofNullable(dto.gdgLimit).orElse(255));
			pstmt.setBoolean(2, Optional.ofNullable(dto.emptyFlag).orElse(false));
			pstmt.setBoolean(3, Optional.ofNullable(dto.scratchFlag).orElse(true));
			pstmt.setTimestamp(4, getTimeStamp(dto.expirationDate));
			pstmt.setString(5, dto.filename.toUpperCase());
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows > 0) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			} else {
				EBP.log(true, "HCI001E", new Object[]{"Issue with updating GDG properties. No rows affected for " + dto.filename});
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with updating GDG properties for " + dto.filename + ": " + e.getMessage()});
		}
	}

	/**
	 * Finding no row to delete is logged as an error; a real delete is logged as information.
	 */
	@Override
	public synchronized void deleteGDGProps(String filename) {
		checkAndUpdateDatabase();
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(DELETE_GDG_PROPS_SQL)) {
			pstmt.setString(1, filename.toUpperCase());
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows > 0) {
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				EBP.log(false, "HCI001I", new Object[]{"GDG properties deleted for " + filename});
			} else {
				EBP.log(true, "HCI001E", new Object[]{"No GDG properties found to delete for " + filename});
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with deleting GDG properties for " + filename + ": " + e.getMessage()});
		}
	}

	// Fetch all resource locks held by the given job
	@Override
	public List<ResourceLockDTO> getAllResourcesByJob(int jobId) {
		// Returns every lock row for the job across all datasets and nodes. The list is empty when
		// there are none or the query fails.
		String selectQuery = "SELECT * FROM " + getEBPDataLockingTable() + " WHERE resourcejobid = ?";
		List<ResourceLockDTO> list = new ArrayList<>();

		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {
			pstmt.setInt(1, jobId);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				ResourceLockDTO resource = new ResourceLockDTO(
						rs.getString("resourcedsn"),
						rs.getInt("resourcejobid"),
						rs.getString("nodeid"),
						rs.getString("resourceintent"),
						rs.getInt("resourceusecount"),
						rs.getString("resourceterm")
				);
				list.add(resource);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching EBP data locks " + e.getMessage()});
		}
		return list;
	}
}
