/*
 * Stores and reloads the job engine's state in a relational database over JDBC: job classes,
 * initiators, job inputs and outputs with their step assigns, condition checks and queue cards,
 * the unique-id pool, dataset locks, plex nodes and actions, GDG properties, catalog rows, console
 * and operator messages, and key/value settings. Nearly every method opens its own connection,
 * runs one statement, commits when auto-commit is off and closes everything. Most failures are
 * logged rather than rethrown, so callers see 0, null or an empty collection. Most writers call
 * checkAndUpdateDatabase first, and subclasses can override isOracle and the boolean helpers at
 * the end to suit a database.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.DCBDBPersistenceDTO;
import com.welbenex.persistence.dto.EBPNodeDTO;
import com.welbenex.persistence.dto.GDGPropsDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobPropertyDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.RetentionType;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.persistence.dto.TapeDatasetDTO;
import com.welbenex.security.SqlAllowlist;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Abstract, so a database-specific subclass is what gets instantiated. The SQL string fields below
 * are built from the inherited table-name getters, and the subclass can change key retrieval
 * through isOracle and boolean handling through setBoolean and getBoolean.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {



	/**
	 * The SQL string fields of this class are instance initializers, so they are evaluated while
	 * this constructor runs, before any subclass constructor body, and each table-name getter is
	 * called at that moment.
	 */
	protected JobPersistenceDBGeneric() {
	}

	//Begin of the Jobclass Methods
	protected String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable() + "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize,jobmaxfilesize,jobmaxwalltime,partitionname,created,nodeid) VALUES(?,?,?,?,?,?,?,?,?,?)";

	//insert new jobclass into the job class table
	@Override
	public synchronized long insertJobClass(JobClassPersistenceDTO dto) throws SQLException {
		// Runs before the connection is opened, as in most writers here. The ten placeholders of
		// INSERT_JOB_CLASS_SQL are bound in column order, and the id column is left out so the
		// database generates it.
		checkAndUpdateDatabase();
		// Stays 0 when no row is inserted, when no key comes back, or when any exception is
		// caught, so 0 is the failure value the caller receives.
		long generatedKey = 0;
		// RETURN_GENERATED_KEYS asks the driver to hand back the new row's key, and the
		// try-with-resources closes both statement and connection on every path.
		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL, Statement.RETURN_GENERATED_KEYS)) {

			pstmt.setString(1, dto.jobClass);
			pstmt.setString(2, dto.jobType);
			// A null CPU time becomes 10, while a null memory, network or file size or wall time becomes 0.
			pstmt.setInt(3, Optional.ofNullable(dto.jobMaxCPUTime).orElse(10));
			pstmt.setInt(4, Optional.ofNullable(dto.jobMaxMemorySize).orElse(0));
			pstmt.setInt(5, Optional.ofNullable(dto.jobMaxNetworkSize).orElse(0));
			pstmt.setInt(6, Optional.ofNullable(dto.jobMaxFileSize).orElse(0));
			pstmt.setInt(7, Optional.ofNullable(dto.jobMaxWallTime).orElse(0));
			pstmt.setString(8, dto.partitionname);
			pstmt.setTimestamp(9, getTimeStamp(dto.jobCreate));
			pstmt.setString(10, dto.nodeID);

			int affectedRows = pstmt.executeUpdate();

			if (affectedRows > 0) {
				// On Oracle the returned key is a row id, which getTableNameAndRowIDFromOracle
				// resolves to the numeric id with a second query. Other databases return the id
				// column directly through getGeneratedKeys.
				if (isOracle()) {
					generatedKey = getTableNameAndRowIDFromOracle(pstmt);
					// An explicit commit is needed only when the connection is not in auto-commit
					// mode; with auto-commit on, the insert is already persisted.
					if (!conn.getAutoCommit()) {
						conn.commit();
					}

				} else {
					ResultSet rs = pstmt.getGeneratedKeys();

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
			// Every exception inside the try is logged here and swallowed, so the method returns 0
			// instead of propagating it, even though it declares SQLException.
			EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted "});
		}

		return generatedKey;
	}

	//get all TapeDatasetDTOs from the tape datasets table, except catalogued and permanent ones
	@Override
	public List<TapeDatasetDTO> getAllDatasets() {
		// Rows whose retention type is CATLG or PERM are excluded in SQL, so only datasets with
		// other retention types reach the list.
		String selectQuery = "SELECT * FROM " + getTapeDatasetsTable() + " WHERE retention_type NOT IN ('CATLG', 'PERM')";
		List<TapeDatasetDTO> list = new ArrayList<>();

		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {

			// The result set is not in its own try block; it is closed with the statement when the
			// try-with-resources ends.
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				// Retention days are read with getObject instead of getInt so that a SQL NULL
				// stays null in the DTO rather than turning into 0.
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
		// Only the first matching row is mapped. The method returns null both when no row matches
		// and when an exception is caught.
		String selectQuery = "SELECT * FROM " + getTapeDatasetsTable() + " WHERE dataset_name = ?";

		try (Connection conn = getConnection();
			 PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {
			pstmt.setString(1, datasetName);
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				return new TapeDatasetDTO(
						rs.getString("dataset_name"),
						RetentionType.fromString(rs.getString("retention_type")),
						(Integer) rs.getObject("retention_days"),
						rs.getDate("expiration_date")
				);
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching tape dataset " + e.getMessage()});
		}
		return null;
	}

	//Insert a TapeDatasetDTO into the tape datasets table
	@Override
	public void insertDataset(TapeDatasetDTO dataset) {
		// The retention type is written as its enum name, the same text RetentionType.fromString
		// reads back in getAllDatasets and getDatasetByName.
		String insertQuery = "INSERT INTO " + getTapeDatasetsTable() + " (dataset_name, retention_type, retention_days, expiration_date) VALUES (?, ?, ?, ?)";

		try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(insertQuery)) {
			pstmt.setString(1, dataset.getDatasetName());
			pstmt.setString(2, dataset.getRetentionType().name());

			// Nullable numeric and date fields need an explicit typed setNull, because setInt and
			// setDate with a primitive or missing value cannot express NULL.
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
		// Removes every row carrying that name, so duplicates under one name all go at once.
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
		// Ordering by refjobinputid and then id means each group's list is built in ascending id
		// order as rows are appended.
		String sql = "SELECT id, refjobinputid, propname, propvalue FROM " + getJobPropertiesTable() + " ORDER BY refjobinputid, id";
		Map<Long, List<JobPropertyDTO>> resultMap = new HashMap<>();

		try (Connection connection = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql);
			 ResultSet rs = stmt.executeQuery()) {

			while (rs.next()) {
				// getLong yields 0 for a SQL NULL, so rows without a job input reference are
				// grouped under key 0.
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
			EBP.log(true, "HCI001E", new Object[]{"Issue with fetching job properties"});
		}
		// On an exception the map still holds every row read before the failure, so a partial map
		// can come back.
		return resultMap;
	}

	//Insert new job properties into the job properties table, one row at a time
	@Override
	public void insertJobProperties(List<JobPropertyDTO> jobProperties) {
		// The RETURNING clause makes each insert produce a one-row result set with the new id,
		// which is why the loop runs executeQuery rather than executeUpdate.
		String sql = "INSERT INTO " + getJobPropertiesTable() + " (refjobinputid, propname, propvalue) VALUES (?, ?, ?) RETURNING id";
		List<Long> generatedIds = new ArrayList<>();

		try (Connection connection = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql)) {

			// Every property reuses the same statement and connection. An exception ends the loop,
			// so properties after the failing one are not inserted.
			for (JobPropertyDTO jobProperty : jobProperties) {
				stmt.setLong(1, jobProperty.getRefJobInputId());
				stmt.setString(2, jobProperty.getPropName());
				stmt.setString(3, jobProperty.getPropValue());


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
		// Rows come back in ascending id order. An empty list means either no properties or an
		// error that was logged.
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
		return jobProperties;
	}

	//Start of EBP data lock Methods
	//Insert a new EBP resource lock into the EBP data locking table
	@Override
	public void insertResourceLock(ResourceLockDTO resource) {
		// The six placeholders map one to one onto the ResourceLockDTO fields that
		// getAllResourcesByJob and getAllResources read back by column name.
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
		// Both job and dataset must match, so another job's lock on the same dataset is left in
		// place.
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
		// Drops every lock the job holds, whatever the dataset.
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
		// Drops every lock recorded for the node, whatever the job or dataset.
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
		// Drops every lock on the dataset, whatever job or node holds it.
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
	protected String INSERT_GDG_PROPS_SQL = "INSERT INTO " + getGDGPropsTable() + "(filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date) VALUES(?,?,?,?,?,?,?)";
	/**
	 * Reads one GDG entry by name. Every method below upper-cases the name before binding it, so
	 * stored names and lookups agree regardless of the caller's case.
	 */
	protected String SELECT_GDG_PROPS_SQL = "SELECT filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date FROM " + getGDGPropsTable() + " WHERE filename = ?";
	/**
	 * Lists every GDG entry, sorted by name.
	 */
	protected String SELECT_ALL_GDG_PROPS_SQL = "SELECT filename,gdg_limit,empty_flag,scratch_flag,created_date,last_modified,expiration_date FROM " + getGDGPropsTable() + " ORDER BY filename";
	/**
	 * last_modified is taken from the database clock by CURRENT_TIMESTAMP rather than from the
	 * DTO, and created_date is not in the SET list, so an update never changes it.
	 */
	protected String UPDATE_GDG_PROPS_SQL = "UPDATE " + getGDGPropsTable() + " SET gdg_limit=?,empty_flag=?,scratch_flag=?,last_modified=CURRENT_TIMESTAMP,expiration_date=? WHERE filename=?";
	protected String DELETE_GDG_PROPS_SQL = "DELETE FROM " + getGDGPropsTable() + " WHERE filename = ?";

	// Returns 1 when the record was inserted, 0 otherwise
	@Override
	public synchronized long insertGDGProps(GDGPropsDTO dto) throws SQLException {
		// INSERT_GDG_PROPS_SQL is prepared without RETURN_GENERATED_KEYS, because the filename
		// itself identifies the row.
		checkAndUpdateDatabase();
		long generatedKey = 0;
		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(INSERT_GDG_PROPS_SQL)) {
				// A null filename throws NullPointerException at toUpperCase. The catch below logs
				// it and the method returns 0.
				pstmt.setString(1, dto.filename.toUpperCase());
				// Missing values default to a limit of 255, an empty flag of false and a scratch
				// flag of true, the same defaults updateGDGProps applies.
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
	 * Returns the one row for the upper-cased name, or null when none exists or an exception is
	 * caught. A NULL limit is read as 0 and NULL flags as false, because getInt and getBoolean
	 * return those for SQL NULL.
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
	 * Returns all entries in filename order. On an exception the list holds whatever rows were
	 * read before it.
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
	 * Rewrites limit, flags and expiration for the upper-cased name. A name with no row is logged
	 * and nothing else happens; created_date is never touched.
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
	 * Logs under the informational code when a row was removed, and under the error code when no
	 * row had that name.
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
		// Maps every lock row for the job by column name. The list is empty when the job holds
		// none or an error occurred.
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



	/**
	 * Fetches all EBP data locks.
	 * @return the list of resource locks, empty on error
	 */
	@Override
	public List<ResourceLockDTO> getAllResources() {
		
		// Same mapping as getAllResourcesByJob, but over the whole locking table with no filter
		// and no ordering.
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
		
		// Several jobs can hold locks on one dataset, since releaseResources takes both a job and
		// a name. Only the first row returned is mapped, and which one that is depends on the
		// database's row order.
		String selectQuery = "SELECT * FROM " + getEBPDataLockingTable() 
				+ " WHERE resourcedsn = ?";
		
		try(
				Connection conn = getConnection();
			    PreparedStatement pstmt = conn.prepareStatement(selectQuery);
			) {
			pstmt.setString(1, ddsn);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                return new ResourceLockDTO(
                        rs.getString("resourcedsn"),
                        rs.getInt("resourcejobid"),
                        rs.getString("nodeid"),
                        rs.getString("resourceintent"),
                        rs.getInt("resourceusecount"),
                        rs.getString("resourceterm"));
            }

		} catch (Exception e) {
			EBP.log(true, "HCI001E", 
					new Object[]{"Issue with fetching EBP data lock " + e.getMessage()});
		}
		return null;
		
	}
	
	/**
	 * The heartbeat comes from the caller, while last_updated is stamped with this process's
	 * current time.
	 */
	@Override
	public void createEbpNode(String nodeId, String ebpVersion, Date lastHeartbeat, String status) {
	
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

	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	    } catch (Exception e) {
	    	EBP.log(true, "HCI001E", new Object[]{"Issue with creating EBP node. It could not be inserted "});
	    }
	}
	
	/**
	 * Nodes are returned sorted by node_id. A NULL heartbeat or last_updated makes getTime throw,
	 * which is caught, and the rows read so far are returned.
	 */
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
	
	/**
	 * True only when the count is positive. Because errors also return false, a caller cannot tell
	 * a missing node from a failed query.
	 */
	@Override
	public boolean doesNodeExist(String nodeId) {
		
	    checkAndUpdateDatabase();
	    String query = "SELECT COUNT(*) FROM " + getEBPNodeTable() + " WHERE node_id = ?";
	    try(Connection conn = getConnection(); 
		    PreparedStatement preparedStatement = conn.prepareStatement(query);) {
	        preparedStatement.setString(1, nodeId);

	        ResultSet resultSet = preparedStatement.executeQuery();
	        if (resultSet.next()) {
	            return resultSet.getInt(1) > 0;
	        }
	    } catch (  Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not search for node with this ID. An error occured " + e.getMessage()});
	    }
	    return false;
	}
	
	/**
	 * Returns null when no row matches or on error. The timestamps are copied into new Date
	 * objects taken from the SQL timestamps.
	 */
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
	
	/**
	 * Removes only the node row. Its dataset locks are removed separately through
	 * releaseEBPNodeResources.
	 */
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

	    // When the inherited isDatabaseReadOnly flag is set, the update is skipped silently;
	    // checkAndUpdateDatabase has already run by then.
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

	/**
	 * refjobinputId is unboxed when bound, so a null value throws NullPointerException, which the
	 * catch below logs.
	 */
	@Override
	public void deleteJobDDHistory(Integer refjobinputId) {
		
		checkAndUpdateDatabase();
		
		String sql = "DELETE FROM " + getJobDDHistoryTable() + " WHERE refjobinputid = ?";
	    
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
		// Runs before the empty check, so even an empty or null list triggers the database check.
		checkAndUpdateDatabase();
		
	    if (historyEntries == null || historyEntries.isEmpty()) {
	        return; // Nothing to store
	    }

	    String insertSQL = "INSERT INTO " + getJobDDHistoryTable() + " (refjobinputid, stepname, ddname, dddsn,filepath, catalogtype, disposition, filetype) " +
	                       " VALUES (?, ?, ?, ?, ?,?,?, ?) RETURNING id";

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(insertSQL); ) {

	        // The setString calls sit outside the inner try, so a null enum on one entry fails
	        // toString and is caught by the outer catch, ending the whole loop.
	        for (JobDDHistoryDTO entry : historyEntries) {
				pstmt.setInt(1, entry.jobId);
	        	pstmt.setString(2, entry.stepName);
	            pstmt.setString(3, entry.ddName);
	            pstmt.setString(4, entry.ddDSN );
	            pstmt.setString(5, entry.filePath );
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
	
	/**
	 * Entries come back in database order, and each DTO gets its generated id from the id column.
	 */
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

	/**
	 * Renames the node only in the node table. Job inputs are moved to the new id separately by
	 * updateJobInputNodeIds(oldNodeId, newNodeId).
	 */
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
	 * Reads the first generated key as a string row id and takes the table name from the
	 * result-set metadata. getIdFromOracle then turns the pair into the numeric key; 0 is returned
	 * when no key comes back.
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
	
	/**
	 * Opens a second connection and selects the whole row by rowid. It returns column 1, the
	 * position where the readers in this class, such as getAllClasses, expect the id.
	 */
	private long getIdFromOracle(String tableName, String rowId) throws SQLException {
		
		try(Connection conn = getConnection();
		    PreparedStatement long_stmt = conn.prepareStatement("select * from " + tableName +  " where rowid=?");) {
			long_stmt.setString(1, rowId);
		    try(ResultSet rsl = long_stmt.executeQuery()){
		        if (rsl.next())
		        {
		        	return rsl.getLong(1);
		        }
		    }
		}
    	return 0;
	}

	/**
	 * Defaults to false, which sends every insert through the plain getGeneratedKeys path;
	 * overriding it to return true switches them to the row-id lookup.
	 */
	protected boolean isOracle() {
		return false;
	}

	/**
	 * The id column is omitted so it is generated, and getEbpPlexActions later reads it back as
	 * column 1.
	 */
	protected final String INSERT_EBP_NODE_ACTION_SQL = "INSERT INTO " + getEBPPlexActionTable()
			+ " (jobId, action, ebpNodeId, newNodeId)"
			+ "VALUES( ?, ?, ?, ?)";

	@Override
	public synchronized void insertEbpPlexAction(EBPPlexActionDTO dto) {
			
		checkAndUpdateDatabase();
		
		try (Connection conn = getConnection();
			PreparedStatement pstmt = conn.prepareStatement(this.INSERT_EBP_NODE_ACTION_SQL)) {

		      // A null job id is stored as a typed SQL NULL, because setLong needs a primitive.
		      if(dto.jobId != null) {
		    	  pstmt.setLong(1, dto.jobId);	
		      }
		      else {
			      pstmt.setNull(1, Types.INTEGER);
		      }
	          // The action is stored as its enum name, the same text doesEBPPlexActionExist
	          // compares against and getEbpPlexActions parses with valueOf.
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

	/**
	 * Both node id and action must match. The action argument must be an enum name such as
	 * insertEbpPlexAction stores, and false is also returned on error.
	 */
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
	
	/**
	 * Ascending id returns the actions in the order their rows were generated.
	 */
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
					// getLong gives 0 for a NULL jobId, so an action inserted without a job comes
					// back with job id 0 rather than null.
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
	        // The commit follows this class's pattern of ending each transaction when auto-commit
	        // is off, even after a read.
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
	          // Anything other than exactly one removed row is logged, but the commit below still
	          // runs.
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

	/**
	 * Each row is one entry of the unique-id pool: the number, who uses it, an availability flag,
	 * a state string, the current job, and when it was last changed.
	 */
	protected final String INSERT_JOB_UNIQUE_ID_SQL = "INSERT INTO " + getJobUniqueIdTable()
			+ " (uniqueid, usedby, isavailable, updateat, state, currentjobid)"
			+ "VALUES( ?, ?, ?, ?, ?, ?)";

	/**
	 * Fills the pool with every number from 10000 to 99999 that is not in ignoredUniqueIds, each
	 * marked available. It always returns 0 and does not call checkAndUpdateDatabase.
	 */
	@Override
	public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {

	    try (Connection conn = getConnection();
	         PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS)) {

	        // Auto-commit is turned off so the rows can be committed in chunks rather than one
	        // statement at a time.
	        conn.setAutoCommit(false);

	        // The inclusive bounds give 99999 - 10000 + 1 = 90000 numbers, the total
	        // executeMetadataScripts checks against.
	        for (int i = 10000; i <= 99999; i++) {
	            // Numbers already in the table, which executeMetadataScripts passes in from
	            // restoreJobUniqueIds, are skipped so they are not inserted twice.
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

	            // The batch flushes at 10000, 10100, 10200 and so on, so the first flush holds one
	            // row. A skipped multiple of 100 reaches continue before this test, so its batch
	            // simply grows until the next multiple.
	            if (i % 100 == 0) {  // Execute the batch whenever the uniqueId is a multiple of 100
	                pstmt.executeBatch();
	                conn.commit();
	            }
	        }

	        // Execute remaining batch if any
	        pstmt.executeBatch();
	        conn.commit();

	    } catch (SQLException ex) {
	    	// Only SQLException is caught, and chunks committed before the failure stay in the
	    	// table.
	    	EBP.log(true, "HCI001E", new Object[]{"Could not insert job unique id entry " + ex.getMessage()});
	    }

	    return 0;
	}

	/**
	 * Every mutable column of one pool entry is rewritten, and the row is found by its uniqueid
	 * number, not by its generated id.
	 */
	protected final String UPDATE_JOB_UNIQUE_ID_SQL = "UPDATE " + getJobUniqueIdTable() + 
			" SET usedby= ?,  " + 
			" isavailable= ?, " + 
			" updateat= ?, " + 
			" state= ?, " +
			" currentjobid= ? " +
			"WHERE uniqueid=? ;";
	
	/**
	 * Returns the affected row count, normally 1, or 0 when a SQLException is caught.
	 */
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
			// isAvailable is unboxed into setBoolean's primitive parameter, so null throws
			// NullPointerException. The catch handles only SQLException, so that exception reaches
			// the caller.
			setBoolean(pstmt, 2, isAvailable);
			// updateat is always stamped with the current time, whatever the caller passes.
			java.sql.Timestamp updateAtDate = getTimeStamp(Calendar.getInstance().getTime());
	        pstmt.setTimestamp(3, updateAtDate);
			
	        pstmt.setString(4, state);
			
			// The job id column is cleared when usedBy or currentJobId is null.
			if(usedBy == null || currentJobId == null) {
				pstmt.setNull(5, Types.NULL);
			}
			else {
				pstmt.setLong(5, currentJobId);
			}
			
			// uniqueId is unboxed here as well, so a null number throws NullPointerException out
			// of the method.
			pstmt.setInt(6, uniqueId);

	        int rowsAffected = pstmt.executeUpdate();
	        if (rowsAffected != 1) {
	        	EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry"});
			}
	        if(!conn.getAutoCommit()) {
	        	conn.commit();
	        }
	        return rowsAffected;
	     } catch (  SQLException ex) {
	    	 	EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry "+ ex.getMessage()});
	    } 
		return 0;
	}
	
	/**
	 * Returns a stateful filter that lets through only the first element for each extracted key.
	 * The ConcurrentHashMap makes it usable in parallel streams, and each call builds a fresh map,
	 * so one predicate serves one stream. putIfAbsent rejects null keys.
	 */
	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
	    Map<Object, Boolean> seen = new ConcurrentHashMap<>();
	    return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}



	private final String DELETE_STEPASSIGN_QUERY_WITH_ID = "delete from " + getJobStepAssignTable() + " WHERE id=?";
	private final String DELETE_STEPASSIGN_QUERY = "delete from " + getJobStepAssignTable()
			+ " WHERE refjoboutputid = ? and stepdatasetname=?";

	// It's either delete by generatedID or by refjoboutputid+stepdatasetname
	@Override
	public void deleteStepAssigns(List<StepAssignDTO> stepAssignDTOs) {
		// DTOs with a positive generated id are deleted by id, and duplicate ids are collapsed
		// first. A negative id matches neither this filter nor the zero filter below, so such a
		// DTO is never deleted.
		List<StepAssignDTO> stepAssignsWithIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID > 0)
				.collect(Collectors.toList());
		if (!stepAssignsWithIdValues.isEmpty()) {
			List<Long> ids = stepAssignsWithIdValues.stream().map(a -> a.generatedID).distinct()
					.collect(Collectors.toList());
			EBP.log(true, "HCI001E", ids.size() + " of StepAssign records will be deleted according to ID value.");
			try (Connection conn = getConnection();
					PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY_WITH_ID);) {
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
		// The remaining DTOs are deduplicated on the concatenated key; for example, output id 12
		// and dataset SYSUT1 give the key "12SYSUT1". One batched delete per distinct pair
		// follows.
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

	/**
	 * The count is aliased total so countJobUniqueIds can read it by name.
	 */
	private final String COUNT_JOB_UNIQUE_IDS_QUERY = "select count(*) total from " + getJobUniqueIdTable();

	/**
	 * Returns 0 on error, which executeMetadataScripts treats like an incomplete pool.
	 */
	@Override
	public synchronized long countJobUniqueIds() {
		// COUNT yields a single row, so the loop reads exactly one value.
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(COUNT_JOB_UNIQUE_IDS_QUERY)) {
			int count = 0;
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					count = rs.getInt("total");
				}
			}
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

	/**
	 * Loads every pool entry. A NULL currentjobid is read as 0 by getLong.
	 */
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
					Boolean isAvailable = getBoolean(rs, "isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state = rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
					JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
					dto.generatedID = generatedID;
					uniqueIds.add(dto);
				}
			}catch(SQLException ex) {
				// A query failure is printed to standard output instead of the log, and the rows
				// read before it are still returned.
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
	 * TOP 1 caps the result at one row for the given number.
	 */
	private final String SELECT_BY_JOB_UNIQUE_ID_QUERY = "select top 1 * from " + getJobUniqueIdTable()
			+ " where uniqueid = ? ";

	/**
	 * Returns null when no entry has that number, or when the inner query fails, since dto stays
	 * null.
	 */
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
			return dto;
		} catch (Exception e) {
			EBP.log(true, "HCI001E", "Could not acquire job id " + e.getMessage());
			return null;
		}
	}

	/**
	 * currentjobid is not set on insert; updateJobInitiator fills it later.
	 */
	private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable()
	+ "(initiatorid,initiatorclass,initstartat,initstopat,state,nodeid)VALUES(?,?,?,?,?,?)";

	/**
	 * Returns the generated id, or 0 when nothing was inserted, no key came back, or an exception
	 * was caught.
	 */
	@Override
	public synchronized long insertJobInitiator(JobInitiatorDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS);){
			pstmt.setInt(1, dto.initiatorId);
			pstmt.setString(2, dto.initiatorClassName);
			pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
			pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
			pstmt.setString(5, dto.state);
			pstmt.setString(6, dto.nodeID);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows <= 0) {
				EBP.log(true, "HCI001E", "Issue with inserting job class. It could not be inserted");
				return 0L;
			}
			if (isOracle()) {
				long generated = getTableNameAndRowIDFromOracle(pstmt);
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
				return generated;
			}else {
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
		return 0L;
	}

	/**
	 * Rewrites every initiator column except nodeid, so a node assignment is only ever written at
	 * insert.
	 */
	protected final String UPDATE_JOB_INITIATOR_SQL = "UPDATE " + getJobInitTable()
	+ " SET initiatorid = ?, "
	+ " initiatorclass = ?, "
	+ " initstartat = ?, "
	+ " initstopat = ?, "
	+ " state = ?, "
	+ " currentjobid = ?"
	+ " WHERE id = ?";

	/**
	 * Leaves created and nodeid untouched and finds the row by its generated id.
	 */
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

	/**
	 * Writes the DTO's limits as given; the null defaults used by insertJobClass are not applied
	 * here.
	 */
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
			pstmt.setInt(7, dto.jobMaxWallTime);
			pstmt.setString(8, dto.partitionname);
			pstmt.setLong(9, dto.generatedID);
			int rowsAffected = pstmt.executeUpdate();	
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
		// On a read-only database the update is skipped without logging.
		if(isDatabaseReadOnly) {
			return;
		}
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL);){
			pstmt.setInt(1, dto.initiatorId);
			pstmt.setString(2, dto.initiatorClassName);
			// Null start and stop times are stored as NULL explicitly rather than passed to
			// getTimeStamp.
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

	/**
	 * Rows are read by position, so the code depends on the table's column order: id, class, type,
	 * the five limits, partition, created, node.
	 */
	private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

	/**
	 * Loads every job class across all nodes. The list holds the rows read before any error.
	 */
	@Override
	public List<JobClassPersistenceDTO> getAllClasses() throws SQLException {
		checkAndUpdateDatabase();
		List<JobClassPersistenceDTO> classes = new ArrayList<>();
		try (Connection conn = getConnection(); Statement stmt = conn.createStatement();) {
			ResultSet rs = stmt.executeQuery(SELECT_CLASSES_QUERY);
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

	/**
	 * Same column positions as SELECT_CLASSES_QUERY, filtered by node.
	 */
	private final String SELECT_CLASSES_BY_NODE_QUERY = "select * from " + getJobClassTable() + " WHERE nodeid = ?";

	/**
	 * Returns only the classes recorded for the node; the rows read before an error are kept.
	 */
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
	
	/**
	 * Column positions are id, initiator id, class, start, stop, state, current job and node.
	 */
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
				Integer currentJobId = rs.getInt(7);
				String nodeIDFromDB = rs.getString(8);
				// getInt returns 0 for NULL, so 0 is mapped back to null. A real current job id of
				// 0 would come back as null too.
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

	/**
	 * Loads initiators of all nodes with the same column mapping and null rule as
	 * getInitiatorsByNodeId.
	 */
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
	 * Twenty-one placeholders. The jobqname and jobqtype columns are written only here, since
	 * UPDATE_JOB_INPUT_SQL does not include them.
	 */
	protected final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable()
	+ "(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass,jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser,jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources,jobpriority,nodeid)"
	+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";



    /**
     * Returns the generated row id, the value mapJobInputResultSet later stores as persistID, or 0
     * on any failure.
     */
    @Override
    public synchronized long insertJobInput(final JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.jobQId);
                pstmt.setString(2, dto.jobQName);
                pstmt.setString(3, dto.jobQClass);
                pstmt.setString(4, dto.jobQType);
                pstmt.setString(5, dto.jobQMsgClass);

                // A null queue time or debug port is bound as SQL NULL. mapJobInputResultSet turns
                // a NULL, and also a 0, back into null.
                if (dto.jobQTime == null) {
                    pstmt.setNull(6, Types.NULL);
                } else {
                    pstmt.setInt(6, dto.jobQTime);
                }

                pstmt.setString(7, dto.jobQDataset);
                pstmt.setString(8, dto.status);
                pstmt.setString(9, dto.jobFileName);
                setBoolean(pstmt, 10, dto.isSpoolFileJob);
                pstmt.setString(11, dto.jobDisposition);

                if (dto.jobDebugPort == null) {
                    pstmt.setNull(12, Types.NULL);
                } else {
                    pstmt.setInt(12, dto.jobDebugPort);
                }

                pstmt.setString(13, dto.jobOwnerUser);
                pstmt.setString(14, dto.jobOwnerGroups);
                pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
                pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
                pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));

                // Messages of 250 characters or more are cut to their first 250: a 300-character
                // message is stored as 250, while a 249-character one is stored unchanged.
                if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
                    pstmt.setString(18, dto.jobQLastMessage.substring(0, 250));
                } else {
                    pstmt.setString(18, dto.jobQLastMessage);
                }

                // Placeholder 19 is the resources column, so currentJobStep is what that column
                // receives, truncated the same way, and mapJobInputResultSet reads it back as
                // resources.
                if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                    pstmt.setString(19, dto.currentJobStep.substring(0, 250));
                } else {
                    pstmt.setString(19, dto.currentJobStep);
                }

                pstmt.setInt(20, dto.jobPriority);
                pstmt.setString(21, dto.nodeID);

                final int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        final long generated = getTableNameAndRowIDFromOracle(pstmt);

                        if ((!conn.getAutoCommit())) {
                            conn.commit();
                        }

                        return generated;
                    } else {
                        final ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            final long generated = rs.getLong(1);

                            if ((!conn.getAutoCommit())) {
                                conn.commit();
                            }

                            return generated;
                        }
                    }
                }
                // Reached when no row was inserted or no key came back, before returning 0.
                EBP.log(true, "HCI001E", new Object[] { "Could not insert job input " });

            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert job input " + e.getMessage() });
        }

        return 0;
    }

    private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable()
            + "(jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Any path that does not return an id falls through to the final log and returns 0, so a
     * caught exception is logged twice.
     */
    @Override
    public synchronized long insertJobOutput(final JobOutputDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS);) {
            pstmt.setInt(1, dto.outQId);
            // jobInputGeneratedID links the output to its input row; filter and restore methods
            // read it back as column 3.
            pstmt.setLong(2, dto.jobInputGeneratedID);
            pstmt.setString(3, dto.outQName);
            pstmt.setInt(4, dto.outQReturnCode);
            pstmt.setString(5, dto.outQMessageClass);
            pstmt.setString(6, dto.outQLastMessage);
            pstmt.setString(7, dto.status);
            setBoolean(pstmt, 8, dto.isSpoolFile);
            pstmt.setString(9, dto.outQlastCompletedStep);
            pstmt.setTimestamp(10, getTimeStamp(dto.outQCreateTimestamp));

            final int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                if (isOracle()) {
                    final long generated = getTableNameAndRowIDFromOracle(pstmt);
                    if ((!conn.getAutoCommit())) {
                        conn.commit();
                    }
                    return generated;
                } else {
                    final ResultSet rs = pstmt.getGeneratedKeys();
                    if (rs.next()) {
                        final long generated = rs.getLong(1);
                        if ((!conn.getAutoCommit())) {
                            conn.commit();
                        }
                        return generated;
                    }
                }
            }
            // When no key was returned, the insert is still committed before returning 0.
            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert job output " + e.getMessage() });
        }

        EBP.log(true, "HCI001E", new Object[] { "Could not insert job output " });
        return 0;
    }

    private final String INSERT_STEPSCC_SQL = "INSERT INTO " + getJobSCCTable() + "(refjoboutputid,stepname,stepconditioncheck)VALUES(?,?,?)";

    /**
     * All condition checks go in one batch and one commit. An empty list runs an empty batch.
     */
    @Override
    public synchronized void insertStepConditionChecks(final List<StepConditionCheckDTO> dtos) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPSCC_SQL);) {
            for (final StepConditionCheckDTO dto : dtos) {
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                pstmt.setString(2, dto.stepName);
                pstmt.setString(3, dto.stepConditionCheck);
                pstmt.addBatch();
            }

            pstmt.executeBatch();
            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert the step assign values " + e.getMessage() });
        }
    }

    private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable()
            + "(refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,"
            + "stepstartdate,stependdate)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Each DTO becomes one batched row. jobOutputGeneratedID must already hold the id returned by
     * insertJobOutput.
     */
    @Override
    public synchronized void insertStepAssigns(final List<StepAssignDTO> dtos) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL);) {
            for (final StepAssignDTO dto : dtos) {
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                setBoolean(pstmt, 2, dto.failure);
                setBoolean(pstmt, 3, dto.stepInput);
                setBoolean(pstmt, 4, dto.stepAppend);
                setBoolean(pstmt, 5, dto.stepClean);
                pstmt.setString(6, dto.stepName);
                pstmt.setString(7, dto.stepDDName);
                pstmt.setString(8, dto.stepMsgClass);
                pstmt.setString(9, dto.stepWriter);
                pstmt.setInt(10, dto.stepRC);
                pstmt.setString(11, dto.stepDatasetName);
                pstmt.setString(12, dto.stepForm);
                pstmt.setString(13, dto.stepCommentName);
                pstmt.setTimestamp(14, getTimeStamp(dto.getStepStartDate()));
                pstmt.setTimestamp(15, getTimeStamp(dto.getStepEndDate()));
                pstmt.addBatch();
            }

            pstmt.executeBatch();
            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert the step assign values " + e.getMessage() });
        }
    }

    /**
     * Thirteen placeholders. jobqid repeats the job number next to the job output reference.
     */
    private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()
            + "(refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname,isDefaultCard,isInheritedCard)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * An empty list returns before checkAndUpdateDatabase runs or a connection is opened.
     */
    @Override
    public void insertQueueCards(final List<QueueCardDTO> dtos) throws SQLException {
        if (dtos.isEmpty()) {
            return;
        }

        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL);) {
            for (final QueueCardDTO dto : dtos) {
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                pstmt.setInt(2, dto.jobId);

                pstmt.setString(3, dto.type);
                pstmt.setString(4, dto.msgClass);
                pstmt.setString(5, dto.disposition);
                pstmt.setString(6, dto.destination);

                pstmt.setString(7, dto.jnm);
                pstmt.setString(8, dto.fno);
                pstmt.setString(9, dto.lst);
                pstmt.setInt(10, dto.priority);

                pstmt.setString(11, dto.stepName);
                setBoolean(pstmt, 12, dto.isDefaultCard);
                setBoolean(pstmt, 13, dto.isInheritedCard);
                pstmt.addBatch();
            }

            pstmt.executeBatch();
            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert the queue card values " + e.getMessage() });
        }
    }

    /**
     * jobqid, jobqname and jobqtype are not in the SET list, and the row is chosen by its
     * generated id.
     */
    protected final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable()
            + " SET jobqclass = ?,  jobqmsgclass = ?,  jobqtime = ?,  jobqdataset = ?,  status = ?,  jobfilename = ?,  isspoolfilejob = ?,  jobdisposition = ?,  jobdebugport = ?,  jobowneruser = ?,  "
            + "jobownergroups = ?,  jobqsubmittimestamp = ?,  jobqinitiatedtimestamp = ?,  jobqcompletedtimestamp = ?,  jobqlastmessage = ?,  resources = ? , jobpriority = ? , nodeid = ? WHERE id = ?";

    @Override
    public synchronized void updateJobInput(final JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        // On a read-only database the update is skipped without logging.
        if (isDatabaseReadOnly) {
            return;
        }

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL);) {
            pstmt.setString(1, dto.jobQClass);
            pstmt.setString(2, dto.jobQMsgClass);

            if (dto.jobQTime == null) {
                pstmt.setNull(3, Types.NULL);
            } else {
                pstmt.setInt(3, dto.jobQTime);
            }

            pstmt.setString(4, dto.jobQDataset);
            pstmt.setString(5, dto.status);
            pstmt.setString(6, dto.jobFileName);
            setBoolean(pstmt, 7, dto.isSpoolFileJob);
            pstmt.setString(8, dto.jobDisposition);

            if (dto.jobDebugPort == null) {
                pstmt.setNull(9, Types.NULL);
            } else {
                pstmt.setInt(9, dto.jobDebugPort);
            }

            pstmt.setString(10, dto.jobOwnerUser);
            pstmt.setString(11, dto.jobOwnerGroups);
            pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));
            pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));
            pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));

            if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
                pstmt.setString(15, dto.jobQLastMessage.substring(0, 250));
            } else {
                pstmt.setString(15, dto.jobQLastMessage);
            }

            // As in insertJobInput, currentJobStep fills the resources placeholder, truncated at
            // 250 characters.
            if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                pstmt.setString(16, dto.currentJobStep.substring(0, 250));
            } else {
                pstmt.setString(16, dto.currentJobStep);
            }

            pstmt.setInt(17, dto.jobPriority);
            pstmt.setString(18, dto.nodeID);

            // persistID is the generated id that insertJobInput returned and mapJobInputResultSet
            // restores.
            pstmt.setLong(19, dto.persistID);

            final int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[] { "Could not update job input entry" });
            }

            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not update the job input values " + e.getMessage() });
        }
    }

    private final String INSERT_PROPERTY_CHANGE_LOG_SQL = "INSERT INTO " + getPropertyChangeLogTable()
            + "(userName,userGroups,propertyName,oldValue,newValue,updateTimestamp)VALUES(?,?,?,?,?,?)";

    /**
     * Returns the generated id. On the non-Oracle path with no key it returns 0 without logging.
     */
    @Override
    public synchronized long insertPropertyChangeLog(final PropertyChangeLogDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_PROPERTY_CHANGE_LOG_SQL, Statement.RETURN_GENERATED_KEYS);) {
            pstmt.setString(1, dto.userName);
            pstmt.setString(2, dto.userGroups);

            pstmt.setString(3, dto.propertyName);
            pstmt.setString(4, dto.oldValue);
            pstmt.setString(5, dto.newValue);

            // A null timestamp is bound as NULL explicitly.
            if (dto.updateTimestamp == null) {
                pstmt.setNull(6, Types.NULL);
            } else {
                pstmt.setTimestamp(6, getTimeStamp(dto.updateTimestamp));
            }

            final int affectedRows = pstmt.executeUpdate();
            if (affectedRows > 0) {
                if (isOracle()) {
                    final long generated = getTableNameAndRowIDFromOracle(pstmt);
                    if ((!conn.getAutoCommit())) {
                        conn.commit();
                    }
                    return generated;
                } else {
                    final ResultSet rs = pstmt.getGeneratedKeys();
                    if (rs.next()) {
                        final long generated = rs.getLong(1);
                        if ((!conn.getAutoCommit())) {
                            conn.commit();
                        }
                        return generated;
                    }
                    return 0;
                }
            }
            EBP.log(true, "HCI001E", new Object[] { "Issue with inserting property change log. It could not be inserted" });
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert the property change log values " + e.getMessage() });
        }

        return 0;
    }

    protected final String UPDATE_PROPERTY_CHANGE_LOG_SQL = "UPDATE " + getPropertyChangeLogTable()
            + " SET userName = ?,  userGroups = ?,  propertyName = ?,  oldValue = ?,  newValue = ?,  updateTimestamp = ? "
            + "WHERE id = ?";

    /**
     * Rewrites every column of the entry chosen by generatedID and logs when not exactly one row
     * changed.
     */
    @Override
    public synchronized void updatePropertyChangeLog(final PropertyChangeLogDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_PROPERTY_CHANGE_LOG_SQL);) {
            pstmt.setString(1, dto.userName);
            pstmt.setString(2, dto.userGroups);

            pstmt.setString(3, dto.propertyName);
            pstmt.setString(4, dto.oldValue);
            pstmt.setString(5, dto.newValue);

            if (dto.updateTimestamp == null) {
                pstmt.setNull(6, Types.NULL);
            } else {
                pstmt.setTimestamp(6, getTimeStamp(dto.updateTimestamp));
            }

            pstmt.setLong(7, dto.generatedID);

            final int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[] { "Could not update property change log entry" });
            }

            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert the property change log values " + e.getMessage() });
        }
    }

    /**
     * The range is half-open: created_at must be at or after begin and before end. Passing the
     * same day twice returns nothing, so one day needs the following day as end; the newest
     * messages come first.
     */
    @Override
    public List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(final LocalDate begin, final LocalDate end) {
        final String selectSQL = "SELECT id, nodeid, text_column, created_at FROM " + getConsoleLogMessagesTable()
                + " WHERE created_at >= ? AND created_at < ? ORDER BY created_at DESC";
        final List<ConsoleMessageDTO> consoleMessages = new ArrayList<>();

        try(final Connection conn = getConnection(); final PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            // A null LocalDate makes valueOf throw; the catch logs it and returns an empty list.
            pstmt.setDate(1, java.sql.Date.valueOf(begin));
            pstmt.setDate(2, java.sql.Date.valueOf(end));

            final ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                final ConsoleMessageDTO messageDTO = new ConsoleMessageDTO(
                        rs.getLong("id"), rs.getString("text_column"), rs.getString("nodeid"), new java.util.Date(rs.getTimestamp("created_at").getTime())
                );
                consoleMessages.add(messageDTO);
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not get the console message values " + e.getMessage() });
        }

        return consoleMessages;
    }

    /**
     * Optional filters are appended in the same order they are bound below. start is a row offset,
     * not a page number: start 40 and size 20 return rows 41 to 60 of the newest-first list.
     */
    @Override
    public List<ConsoleMessageDTO> searchConsoleMessages(final LocalDate startDate, final LocalDate endDate, final String message, final String nodeId, final Integer start, final Integer size) {
        String selectSQL = "SELECT id, nodeid, text_column, created_at FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ?";

        if (message != null && !message.isEmpty()) {
            selectSQL += " AND text_column LIKE ?";
        }
        
        if (nodeId != null && !nodeId.isEmpty()) {
            selectSQL += " AND nodeid LIKE ?";
        }

        selectSQL += " ORDER BY created_at DESC LIMIT ? OFFSET ?";
        final List<ConsoleMessageDTO> consoleMessages = new ArrayList<>();

        try(final Connection conn = getConnection(); final PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            int index = 1;

            pstmt.setDate(index++, java.sql.Date.valueOf(startDate));
            pstmt.setDate(index++, java.sql.Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                pstmt.setString(index++, "%" + message + "%"); // Using LIKE for partial match
            }
            
            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%"); // Using LIKE for partial match
            }

            // LIMIT is bound before OFFSET, matching the clause order. Null size or start fails on
            // unboxing and ends in the catch.
            pstmt.setInt(index++, size);
            pstmt.setInt(index++, start);

            final ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                final ConsoleMessageDTO messageDTO = new ConsoleMessageDTO(
                        rs.getLong("id"), rs.getString("text_column"), rs.getString("nodeid"), new java.util.Date(rs.getTimestamp("created_at").getTime())
                );
                consoleMessages.add(messageDTO);
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not get the console message values " + e.getMessage() });
        }

        return consoleMessages;
    }

    /**
     * Uses the same filters as searchConsoleMessages without paging, so its total matches what the
     * pages add up to; it returns 0 on error.
     */
    @Override
    public Long countConsoleMessages(final LocalDate startDate, final LocalDate endDate, final String message, final String nodeId) {
        Long count = 0L;
        String countSQL = "SELECT COUNT(*) FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ?";

        if (message != null && !message.isEmpty()) {
            countSQL += " AND text_column LIKE ?";
        }

        if (nodeId != null && !nodeId.isEmpty()) {
            countSQL += " AND nodeid LIKE ?";
        }

        try(final Connection conn = getConnection(); final PreparedStatement pstmt = conn.prepareStatement(countSQL)) {
            int index = 1;

            pstmt.setDate(index++, java.sql.Date.valueOf(startDate));
            pstmt.setDate(index++, java.sql.Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                pstmt.setString(index++, "%" + message + "%"); // Using LIKE for partial match
            }

            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%"); // Using LIKE for partial match
            }

            final ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not count the console message values " + e.getMessage() });
        }

        return count;
    }



	/**
	 * created_at is not supplied, so its value comes from whatever the table assigns on insert.
	 */
	private final String INSERT_CONSOLE_MESSAGE_SQL = "INSERT INTO " + this.getConsoleLogMessagesTable() + " ("
			+ "text_column" + ", " + "nodeid" + ") VALUES (?, ?)";

	/**
	 * Cap for stored console text, enforced by insertMessage.
	 */
	static final int CONSOLE_MESSAGE_MAX_LEN = 1000;

	@Override
	public void insertMessage(String message) {
		checkAndUpdateDatabase();
		if (isDatabaseReadOnly) {
			return;
		}
		// Longer text keeps its first 996 characters plus "...": a 1500-character message is
		// stored as 999 characters, while one of exactly 1000 is stored unchanged.
		if (message != null && message.length() > CONSOLE_MESSAGE_MAX_LEN) {
			message = message.substring(0, CONSOLE_MESSAGE_MAX_LEN - 4) + "...";
		}
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_CONSOLE_MESSAGE_SQL);) {
			pstmt.setString(1, message);
			// The node id always comes from EBPConfig for this process, never from the caller.
			pstmt.setString(2, EBPConfig.getNodeID());
			pstmt.executeUpdate();

			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the console message values " + e.getMessage() });
		}
	}

	private final String INSERT_OPERATOR_MESSAGE_SQL = "INSERT INTO " + this.getOperatorMessageTable()
			+ "(jobId,messageContent,operatorResponse,messageTimestamp,responseTimestamp,descriptorCode,routingCode,shouldReply)" + "VALUES" + "(?,?,?,?,?,?,?,?)";

	/**
	 * Unlike most writers, it rethrows after logging. A catch-all that rethrows lets Java pass on
	 * only the checked SQLException the try can raise, plus unchecked exceptions.
	 */
	@Override
	public synchronized long insertOperatorMessage(OperatorMessageDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_OPERATOR_MESSAGE_SQL, Statement.RETURN_GENERATED_KEYS);) {
			pstmt.setLong(1, dto.jobId);
			pstmt.setString(2, dto.messageContent);
			pstmt.setString(3, dto.operatorResponse);
			pstmt.setTimestamp(4, this.getTimeStamp(dto.messageTimestamp));
			pstmt.setTimestamp(5, this.getTimeStamp(dto.responseTimestamp));
			pstmt.setString(6, dto.descriptorCode);
			pstmt.setString(7, dto.routingCode);
			this.setBoolean(pstmt, 8, dto.shouldReply);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows <= 0) {
				EBP.log(true, "HCI001E", new Object[] { "Issue with inserting operator message. It could not be inserted" });
				return 0;
			} else {
				// extract the first generated ID and return; there should only be one in this
				// case
				if (this.isOracle()) {
					long generatedID = this.getTableNameAndRowIDFromOracle(pstmt);
					if (conn.getAutoCommit() == false) {
						conn.commit();
					}
					return generatedID;
				} else {
					ResultSet rs = pstmt.getGeneratedKeys();
					if (rs.next()) {
						long generatedID = rs.getLong(1);
						if (conn.getAutoCommit() == false) {
							conn.commit();
						}
						return generatedID;
					}
					return 0;
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the operator message values " + e.getMessage() });
			throw e;
		}

	}

	/**
	 * Every column of the message is rewritten, and the row is chosen by generated id.
	 */
	protected final String UPDATE_OPERATOR_MESSAGE_SQL = "UPDATE " + this.getOperatorMessageTable()
			+ " SET jobId = ?, " + " messageContent = ?, " + " operatorResponse = ?, " + " messageTimestamp = ?, " + " responseTimestamp = ?, "
			+ " descriptorCode = ?, " + " routingCode = ?, " + " shouldReply = ?" + " WHERE id = ?";

	@Override
	public synchronized void updateOperatorMessage(OperatorMessageDTO dto) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_OPERATOR_MESSAGE_SQL);) {
			pstmt.setLong(1, dto.jobId);
			pstmt.setString(2, dto.messageContent);
			pstmt.setString(3, dto.operatorResponse);
			// Null timestamps are stored as NULL explicitly. Failures are logged and then rethrown
			// to the caller.
			if (dto.messageTimestamp == null) {
				pstmt.setNull(4, java.sql.Types.NULL);
			} else {
				pstmt.setTimestamp(4, this.getTimeStamp(dto.messageTimestamp));
			}
			if (dto.responseTimestamp == null) {
				pstmt.setNull(5, java.sql.Types.NULL);
			} else {
				pstmt.setTimestamp(5, this.getTimeStamp(dto.responseTimestamp));
			}
			pstmt.setString(6, dto.descriptorCode);
			pstmt.setString(7, dto.routingCode);
			this.setBoolean(pstmt, 8, dto.shouldReply);
			pstmt.setLong(9, dto.generatedID);
			int rowsAffected = pstmt.executeUpdate();
			if (rowsAffected != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not update operator message entry" });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not insert the operator message values " + e.getMessage() });
			throw e;
		}
	}

	private final String SELECT_OPERATOR_MESSAGE_BY_ID_QUERY = "select * from " + this.getOperatorMessageTable() + " where id = ?";

	/**
	 * The Integer id is bound with setLong, so null fails on unboxing. The first mapped row, or
	 * null when none exists, is returned, and errors are rethrown.
	 */
	@Override
	public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) throws SQLException {
		checkAndUpdateDatabase();
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGE_BY_ID_QUERY);) {
			stmt.setLong(1, operatorMessageId);
			operatorMessages = this.mapOperatorMessageResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[] { "Could not restore the operator message values " + e.getMessage() });
			throw e;
		}
		return operatorMessages.size() > 0 ? operatorMessages.get(0) : null;
	}

	/**
	 * Ascending id returns messages in the order their rows were generated.
	 */
	private final String SELECT_OPERATOR_MESSAGES_QUERY = "select * from " + this.getOperatorMessageTable()
			+ " order by id asc";

	/**
	 * Loads every operator message. Errors are logged and rethrown, so the caller never gets a
	 * partial list.
	 */
	@Override
	public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
		checkAndUpdateDatabase();
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGES_QUERY);) {
			operatorMessages = this.mapOperatorMessageResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E",
					new Object[] { "Could not restore the operator message values " + e.getMessage() });
			throw e;
		}
		return operatorMessages;
	}

	/**
	 * Executes the already-bound statement itself. Columns are read by position: id, job, content,
	 * response, message time, response time, descriptor, routing, reply flag.
	 */
	private List<OperatorMessageDTO> mapOperatorMessageResultSet(PreparedStatement pstmt) throws SQLException {
		List<OperatorMessageDTO> operatorMessages = new ArrayList<OperatorMessageDTO>();
		ResultSet rs = pstmt.executeQuery();
		while (rs.next()) {
			long generatedID = rs.getLong(1);
			// jobId is read with getInt although insert and update bind it with setLong.
			int jobId = rs.getInt(2);
			String messageContent = rs.getString(3);
			String operatorResponse = rs.getString(4);
			Date messageTimestamp = rs.getTimestamp(5);
			Date responseTimestamp = rs.getTimestamp(6);
			String descriptorCode = rs.getString(7);
			String routingCode = rs.getString(8);
			Boolean shouldReply = this.getBoolean(rs, 9);
			OperatorMessageDTO dto = new OperatorMessageDTO(jobId, messageContent, operatorResponse,
					messageTimestamp, responseTimestamp, descriptorCode, routingCode, shouldReply);
			dto.generatedID = generatedID;
			operatorMessages.add(dto);
		}
		return operatorMessages;
	}

	/**
	 * Matches the generated id, the persistID of JobInputDTO, not the job number.
	 */
	private final String DELETE_JOBINPUT_QUERY = "delete from " + this.getJobInputTable() + " WHERE id = ?";

	/**
	 * Skips checkAndUpdateDatabase. It logs when not exactly one row was removed and commits
	 * either way.
	 */
	@Override
	public synchronized void deleteJobInput(long jobId) throws SQLException {
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY);) {
			pstmt.setLong(1, jobId);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not delete job input entry with id " + jobId });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete job input values " + e.getMessage() });
		}
	}

	/**
	 * Matches the job output's generated id.
	 */
	private final String DELETE_JOBOUTPUT_QUERY = "delete from " + this.getJobOutputTable() + " WHERE id = ?";

	@Override
	public synchronized void deleteJobOutput(long jobId) throws SQLException {
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY);) {
			pstmt.setLong(1, jobId);
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows != 1) {
				EBP.log(true, "HCI001E", new Object[] { "Could not delete job output" });
			}
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete job output values " + e.getMessage() });
		}
	}

	/**
	 * Selects finished jobs only, those in one of the four end states with a completion time at or
	 * before the cutoff.
	 */
	private final String SELECT_JOBINPUTS_FOR_COMPLETED_QUERY = "select * from " + this.getJobInputTable()
			+ " WHERE jobQCompletedTimestamp <= ? " + " and status in('TERMINATED','ABORTED','CANCELED','ERROR')";

	/**
	 * completedTimestamp is epoch milliseconds. An error yields an immutable empty list.
	 */
	@Override
	public List<JobInputDTO> findJobInputsForCompletedTimestamp(long completedTimestamp) throws SQLException {
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(SELECT_JOBINPUTS_FOR_COMPLETED_QUERY);) {
			pstmt.setTimestamp(1, new Timestamp(completedTimestamp));
			List<JobInputDTO> result = this.mapJobInputResultSet(pstmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
			return result;
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job input values " + e.getMessage() });
		}
		return Collections.emptyList();
	}

	/**
	 * Restricts the restore to one node's rows, oldest id first.
	 */
	private final String SELECT_JOBINPUTS_QUERY = "select * from " + this.getJobInputTable()
			+ "  where " + "nodeid" + " = ?" + " order by id asc";

	@Override
	public List<JobInputDTO> restoreJobInputs() throws SQLException {
		// The node id is read from EBPConfig at call time, so each node restores only its own job
		// inputs.
		String nodeID = EBPConfig.getNodeID();
		checkAndUpdateDatabase();
		List<JobInputDTO> jobInputs = new ArrayList<JobInputDTO>();
		try (Connection conn = this.getConnection(); PreparedStatement stmt = conn.prepareStatement(SELECT_JOBINPUTS_QUERY);) {
			stmt.setString(1, nodeID);
			jobInputs = this.mapJobInputResultSet(stmt);
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could not restore the job input values " + e.getMessage() });
		}
		return jobInputs;
	}

	/**
	 * Claims every job input that has no node for this node and leaves rows that already name a
	 * node alone.
	 */
	protected final String SET_JOB_INPUT_NODEID_SQL = "UPDATE " + this.getJobInputTable() + " SET "
			+ "nodeid" + " = ?" + " WHERE " + "nodeid" + " is null";

	@Override
	public synchronized void updateJobInputNodeIds() throws SQLException {
		this.checkAndUpdateDatabase();
		// On a read-only database the update is skipped. Other failures are logged and rethrown.
		if (this.isDatabaseReadOnly) {
			return;
		}
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(SET_JOB_INPUT_NODEID_SQL);) {
			String nodeId = EBPConfig.getNodeID();
			pstmt.setString(1, nodeId);
			pstmt.executeUpdate();
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update the job node ids values " + e.getMessage() });
			throw e;
		}
	}

	protected final String UPDATE_JOB_INPUT_NODEID_SQL = "UPDATE " + this.getJobInputTable() + " SET "
			+ "nodeid" + " = ?" + " WHERE " + "nodeid" + " = ?";

	/**
	 * Moves job inputs from the old node id to the new one; it is the job-input counterpart of
	 * changeEbpNodeId. Errors are rethrown.
	 */
	@Override
	public synchronized void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException {
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_NODEID_SQL);) {
			pstmt.setString(1, newNodeId);
			pstmt.setString(2, oldNodeId);
			pstmt.executeUpdate();
			if (conn.getAutoCommit() == false) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not update the job input values " + e.getMessage() });
			throw e;
		}
	}

	// fetches job outputs matching a job queue filter, excluding the SYSIN, SYSERR and SYSOUT steps

	private final String SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY = "select DISTINCT joboutput.* from "
			+ this.getJobOutputTable() + " joboutput left join "
			+ this.getJobQueueTable()
			+ " jobqueue on joboutput.id  = jobqueue.refjoboutputid left join "
			+ this.getJobStepAssignTable()
			+ " jobstepassign on joboutput.id = jobstepassign.refjoboutputid "
			+ " where jobqueue.jnm = ? "
			+ " and jobqueue.msgclass = ? "
			+ " and jobqueue.[type] = ? "
			+ " and jobqueue.isInheritedCard = ?"
			+ " and jobqueue.isDefaultCard  = ? "
			+ " and jobstepassign.stepname not in ('SYSIN','SYSERR','SYSOUT')"
			+ " order by joboutput.outqcreatetimestamp desc ";

	/**
	 * The WHERE clause tests columns of both left-joined tables. Only outputs with a matching
	 * queue card and at least one step assign not named SYSIN, SYSERR or SYSOUT survive, and
	 * DISTINCT collapses duplicates from several matching rows.
	 */
	@Override
	public List<JobOutputDTO> filterJobOutputByJobQueueFilter(String jobName, String messageClass, String type, boolean isInheritedCard,
		boolean isDefaultCard) throws SQLException {
		String filterQuery = SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY;
		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				preparedStatement.setString(1, jobName);
				preparedStatement.setString(2, messageClass);
				preparedStatement.setString(3, type);
				this.setBoolean(preparedStatement, 4, isInheritedCard);
				this.setBoolean(preparedStatement, 5, isDefaultCard);
				ResultSet rs = preparedStatement.executeQuery();
				while (rs.next()) {
					// Columns are read by position in the same order restoreJobOutputs uses: id,
					// job number, input reference, name, return code, message class, last message,
					// status, spool flag, last step, creation time.
					long generatedID = rs.getLong(1);
					int outQId = rs.getInt(2);
					long refId = rs.getLong(3);
					String outQName = rs.getString(4);
					int outQReturnCode = rs.getInt(5);
					String outQMessageClass = rs.getString(6);
					String outQLastMessage = rs.getString(7);
					String status = rs.getString(8);
					boolean isSpoolFile = this.getBoolean(rs, 9);
					String outQlastCompletedStep = rs.getString(10);
					Date outQCreateTimestamp = rs.getTimestamp(11);
					JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
							outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
					dto.generatedID = generatedID;
					dto.jobInputGeneratedID = refId;
					jobOutputs.add(dto);
				}
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job outputs values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// fetches job outputs by job ids

	private final String SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT joboutput.* from "
			+ this.getJobOutputTable() + " joboutput"
			+ " where joboutput.jobqid in (%s)";

	/**
	 * Job numbers are matched against jobqid, and any output rows are returned; an error yields an
	 * empty list.
	 */
	@Override
	public List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIdList) {
		// One placeholder is made per id: [5, 9, 12] becomes "in (?, ?, ?)". Because the ids are
		// never spliced into the text, the statement stays parameterized.
		String filterQuery = String.format(SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				int index = 1;
				for (Integer jobId: jobIdList) {
					preparedStatement.setObject(index++, jobId);
				}

				ResultSet rs = preparedStatement.executeQuery();
				while (rs.next()) {
					long generatedID = rs.getLong(1);
					int outQId = rs.getInt(2);
					long refId = rs.getLong(3);
					String outQName = rs.getString(4);
					int outQReturnCode = rs.getInt(5);
					String outQMessageClass = rs.getString(6);
					String outQLastMessage = rs.getString(7);
					String status = rs.getString(8);
					boolean isSpoolFile = this.getBoolean(rs, 9);
					String outQlastCompletedStep = rs.getString(10);
					Date outQCreateTimestamp = rs.getTimestamp(11);
					JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass,
							outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
					dto.generatedID = generatedID;
					dto.jobInputGeneratedID = refId;
					jobOutputs.add(dto);
				}
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job outputs values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// fetches job inputs by job ids

	private final String SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT jobinput.* from "
			+ this.getJobInputTable() + " jobinput"
			+ " where jobinput.jobqid in (%s)";

	/**
	 * Same expansion as filterJobOutputByJobIdList. Rows are mapped by mapJobInputResultSet,
	 * matching on job number rather than generated id.
	 */
	@Override
	public List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIdList) {
		String filterQuery = String.format(SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
		List<JobInputDTO> jobInputs = new ArrayList<>();
		try (Connection conn = this.getConnection();) {
			try (PreparedStatement preparedStatement = conn.prepareStatement(filterQuery);) {
				int index = 1;
				for (Integer jobId: jobIdList) {
					preparedStatement.setObject(index++, jobId);
				}

				jobInputs = this.mapJobInputResultSet(preparedStatement);
				if (conn.getAutoCommit() == false) {
					conn.commit();
				}
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter job inputs values " + e.getMessage() });
		}
		return jobInputs;
	}

	// query fragments for filtered job input searches

	private final String ORDER_JOBINPUTS_SUBMIT = " order by jobQSubmitTimestamp desc";



	// ------------------------------------------------------------------------
	// Filter requests

	private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + getJobInputTable() + " ji ";
	/**
	 * Counts with the same base alias ji, so the conditions from getJobInputFilterCondition fit
	 * both queries.
	 */
	private final String COUNT_JOBINPUTS_FILTER_QUERY = "select count (ji.id) from " + getJobInputTable() + " ji ";
	
	/** Method filterJobInputs
	 * 
	 * Use the JobListFilter to select the JobInputs
	 * 
	 * @return list of JobInputs selected
	 * @throws SQLException Unable to select JobInputs
	 */
	@Override
	public List<JobInputDTO> filterJobInputs(JobListFilter filter) throws SQLException {
		// The job output join is added when statuscode is filtered or when sorting by queue or
		// statuscode, which need columns of the jo alias.
		String joinClause = "";

		if (filter.statuscode != null || (filter.sortBy != null && ("queue".equals(filter.sortBy) || "statuscode".equals(filter.sortBy)))) { 
			joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
		}
		
		String filterQuery = SELECT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition();
		
		if (filter.sortBy != null && filter.sortDirection != null) {
			// The direction passes through SqlAllowlist.direction, and the column comes from
			// getJobInputFilterSortBy.
			filterQuery += " order by " + filter.getJobInputFilterSortBy() + " " + SqlAllowlist.direction(filter.sortDirection);
		} else {
			filterQuery += " order by jobQSubmitTimestamp desc";
		}

		// The pagination text comes from the singleton instance's getPaginationFilter, not from
		// this object. Below, start is bound before size, so that clause must take the offset
		// first and the count second.
		JobPersistenceDB instance = JobPersistenceDB.getInstance();
		if (filter.start != null && filter.size != null) {
			filterQuery += instance.getPaginationFilter();
		}
		
		List<JobInputDTO> list = new ArrayList<>();
		
		try (Connection conn = getConnection();
				PreparedStatement stmt = conn.prepareStatement(filterQuery);) {
			// Parameters must be bound in the exact order getJobInputFilterCondition emits its
			// placeholders. Reordering one block here shifts every later value onto the wrong
			// column.
			int indexOfFilter = 1;

			if (filter.hasId()) {
				stmt.setInt(indexOfFilter++, filter.id);
			}

			if (filter.name != null) {
				// name, user and statusMessage are wrapped in % for substring matching, while
				// initiator, disposition and status must match exactly.
				stmt.setString(indexOfFilter++, '%' + filter.name + '%');
			}
            if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
                // One value is bound per comma-separated piece without trimming: "A,B" binds "A"
                // and "B", while "A, B" binds "A" and " B".
                String[] propertyClasses = filter.propertyClass.split(",");
                for (String propertyClass : propertyClasses) {
                    stmt.setString(indexOfFilter++, propertyClass);
                }
            }

			if (filter.initiator != null) {
				stmt.setString(indexOfFilter++, filter.initiator);
			}
			
			if (filter.disposition != null) {
				stmt.setString(indexOfFilter++, filter.disposition);
			}
			
			if (filter.user != null) {
				stmt.setString(indexOfFilter++, '%' + filter.user + '%');
			}
			
			if (filter.status != null) {
				stmt.setString(indexOfFilter++, filter.status);
			}
			
			if (filter.statusMessage != null) {
				stmt.setString(indexOfFilter++, '%' + filter.statusMessage + '%');
			}
			
			if (filter.hasAdded()) {
				// The added, started and finished filters are turned into Timestamps from the
				// dates the filter supplies.
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getAddedAsDate().getTime()));
			}

			if (filter.hasStarted()) {
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getStartedAsDate().getTime()));
			}
			
			if (filter.hasFinished()) {
				stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getFinishedAsDate().getTime()));
			}

			if (filter.priority != null) {
				stmt.setInt(indexOfFilter++, filter.priority);
			}
			
            if (filter.nodeID != null) {
                stmt.setString(indexOfFilter++, filter.nodeID);
            }
            
            if (filter.start != null && filter.size != null) {
                stmt.setInt(indexOfFilter++, filter.start);
                stmt.setInt(indexOfFilter++, filter.size);
            }

            list = mapJobInputResultSet(stmt);
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not filter jobinputs values " + e.getMessage() });
		}
		
		return list;
	}
	
    /** Method countJobInputs
     * 
     * Use the JobListFilter to select the count of JobInputs
     * 
     * @return count of JobInputs selected
     * @throws SQLException Unable to select JobInputs
     */
    @Override
    public Long countJobInputs(JobListFilter filter) throws SQLException {
        // The join is added only for a statuscode filter, since sorting plays no part in a count.
        // The bindings below must follow the same order as in filterJobInputs, minus the paging.
        Long count = 0L;

        String joinClause = "";
        if (filter.statuscode != null) {
            joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
        }

        String filterQuery = COUNT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition();
        try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(filterQuery);) {
            int indexOfFilter = 1;

            if (filter.hasId())
                stmt.setInt(indexOfFilter++, filter.id);
            if (filter.name != null) {
                stmt.setString(indexOfFilter++, '%' + filter.name + '%');
            }
            if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
                String[] propertyClasses = filter.propertyClass.split(",");
                for (String propertyClass : propertyClasses) {
                    stmt.setString(indexOfFilter++, propertyClass);
                }
            }
            if (filter.initiator != null) {
                stmt.setString(indexOfFilter++, filter.initiator);
            }
            if (filter.disposition != null) {
                stmt.setString(indexOfFilter++, filter.disposition);
            }
            if (filter.user != null) {
                stmt.setString(indexOfFilter++, '%' + filter.user + '%');
            }
            if (filter.status != null) {
                stmt.setString(indexOfFilter++, filter.status);
            }
            if (filter.statusMessage != null) {
                stmt.setString(indexOfFilter++, '%' + filter.statusMessage + '%');
            }
            if (filter.hasAdded()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getAddedAsDate().getTime()));
            }
            if (filter.hasStarted()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getStartedAsDate().getTime()));
            }
            if (filter.hasFinished()) {
                stmt.setTimestamp(indexOfFilter++, new Timestamp(filter.getFinishedAsDate().getTime()));
            }
            if (filter.priority != null) {
                stmt.setInt(indexOfFilter++, filter.priority);
            }
            if (filter.nodeID != null) {
                stmt.setString(indexOfFilter++, filter.nodeID);
            }
            // the count query has no pagination, so start and size are not bound here

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    count = rs.getLong(1);
                }
            } catch (SQLException ex) {
                // A failing count query is printed to standard output, and 0 is returned.
                System.out.println(ex.getMessage());
            }

            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not filter jobinputs values " + e.getMessage() });
        }
        return count;
    }

	/** Method mapJobInputResultSet
	 * 
	 * Execute the prepared statement and map each row to a JobInput
	 *
	 * @return List of JobInputs
	 * @throws SQLException Unable to read the JobInputs
	 */
	private List<JobInputDTO> mapJobInputResultSet(PreparedStatement pstmt) throws SQLException {
		// Executes the caller's bound statement and maps 22 columns by position, so any query
		// passed in must select every job input column in table order.
		List<JobInputDTO> jobInputs = new ArrayList<>();

		ResultSet rs = pstmt.executeQuery();

		while (rs.next()) {
			long generatedID = rs.getLong(1);
			int jobQId = rs.getInt(2);
			String jobQName = rs.getString(3);
			String jobQClass = rs.getString(4);
			String jobQType = rs.getString(5);
			String jobQMsgClass = rs.getString(6);
			Integer jobQTime = rs.getInt(7);
			// A NULL or 0 queue time becomes null, so 0 cannot round-trip; the debug port below
			// follows the same rule.
			if (jobQTime.intValue() == 0) {
				jobQTime = null;
			}
			String jobQDataset = rs.getString(8);
			String status = rs.getString(9);
			String jobfileName = rs.getString(10);
			boolean isSpoolFileJob = getBoolean(rs,11);
			String jobDisposition = rs.getString(12);
			Integer jobDebugPort = rs.getInt(13);
			if (jobDebugPort.intValue() == 0) {
				jobDebugPort = null;
			}
			String jobOwnerUser = rs.getString(14);
			String jobOwnerGroups = rs.getString(15);
			Date jobQSubmitTimestamp = rs.getTimestamp(16);
			Date jobQInitiatedTimestamp = rs.getTimestamp(17);
			Date jobQCompletedTimestamp = rs.getTimestamp(18);
			String jobQLastMessage = rs.getString(19);
			String resources = rs.getString(20);
			// jobPriority is read with getInt, so a NULL priority comes back as 0.
			Integer jobPriority = rs.getInt(21);
			String nodeID = rs.getString(22);

			JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime,
					jobQDataset, status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups,
					jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage, resources,
					jobfileName, jobPriority, nodeID);
			// persistID carries the row id that updateJobInput and deleteJobInput use to find the
			// row.
			dto.persistID = generatedID;

			jobInputs.add(dto);
		}
		return jobInputs;
	}

	// ------------------------------------------------------------------------
	// Restore JobOutput

	private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

	/** Method restoreJobOutputs
	 * 
	 * Restore the JobOutputs from the DB into the ArrayList
	 *
	 * @return List of JobOutputs
	 * @throws SQLException Unable to restore the JobOutputs
	 */
	@Override
	public List<JobOutputDTO> restoreJobOutputs() throws SQLException {

		// Restores outputs for every node, oldest first. Errors are logged and the rows read so
		// far are returned.
		checkAndUpdateDatabase();

		List<JobOutputDTO> jobOutputs = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			ResultSet rs = stmt.executeQuery(SELECT_JOBOUTPUT_QUERY);

			while (rs.next()) {
				long generatedID = rs.getLong(1);
				int outQId = rs.getInt(2);
				long refId = rs.getLong(3);
				String outQName = rs.getString(4);
				int outQReturnCode = rs.getInt(5);
				String outQMessageClass = rs.getString(6);
				String outQLastMessage = rs.getString(7);
				String status = rs.getString(8);
				boolean isSpoolFile = getBoolean(rs,9);
				String outQlastCompletedStep = rs.getString(10);
	            Date outQCreateTimestamp = rs.getTimestamp(11);
				
				JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode,
						outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
				dto.generatedID = generatedID;
				dto.jobInputGeneratedID = refId;

				jobOutputs.add(dto);
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(false, "HCI001E", new Object[] { "Could not restore the job output values " + e.getMessage() });
		}
		return jobOutputs;
	}

	// ------------------------------------------------------------------------
	// Restore StepConditionChecks


	private final String SELECT_STEPASCC_QUERY = "select * from " + getJobSCCTable() + " order by id asc";

	/** Method restoreStepConditionChecks
	 * 
	 * Restore the StepConditionChecks from the DB into the ArrayList
	 *
	 * @return List of StepConditionChecks
	 * @throws SQLException Unable to restore the StepConditionChecks
	 */
	@Override
	public List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException {

		// Columns are read by position: id, output reference, step name and condition text, in
		// ascending id order.
		checkAndUpdateDatabase();

		List<StepConditionCheckDTO> stepConditionChecks = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			try (ResultSet rs = stmt.executeQuery(SELECT_STEPASCC_QUERY);) {

				while (rs.next()) {
					long generatedID = rs.getLong(1);
					long refId = rs.getLong(2);
					String stepName = rs.getString(3);
					String stepConditionCheck = rs.getString(4);

					StepConditionCheckDTO dto = new StepConditionCheckDTO(refId, stepName, stepConditionCheck);
					dto.generatedID = generatedID;
					stepConditionChecks.add(dto);
				}
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the step assign values " + e.getMessage() });
		}

		return stepConditionChecks;
	}

	private final String SELECT_STEPASCC_BY_REFJOBOUTPUTID_QUERY =
            "SELECT * FROM " + getJobSCCTable() + " WHERE refjoboutputid = ? ORDER BY id ASC";

    /**
     * Method restoreStepConditionCheckByRefJobOutputId
     * 
     * Restore the StepConditionChecks from the DB into an ArrayList by RefJobOutputId
     * 
     * @param refJobOutputId The RefJobOutputId to search for
     * @return List of StepConditionChecks for the given RefJobOutputId
     */
    @Override
    public List<StepConditionCheckDTO> restoreStepConditionCheckByRefJobOutputId(long refJobOutputId) {
        // Same mapping as restoreStepConditionChecks, limited to one output's generated id.
        checkAndUpdateDatabase();

        List<StepConditionCheckDTO> stepConditionChecks = new ArrayList<>();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(SELECT_STEPASCC_BY_REFJOBOUTPUTID_QUERY);) {

            pstmt.setLong(1, refJobOutputId);

            try (ResultSet rs = pstmt.executeQuery();) {
                while (rs.next()) {
                    long generatedID = rs.getLong(1);
                    long refId = rs.getLong(2);
                    String stepName = rs.getString(3);
                    String stepConditionCheck = rs.getString(4);

                    StepConditionCheckDTO dto = new StepConditionCheckDTO(refId, stepName, stepConditionCheck);
                    dto.generatedID = generatedID;
                    stepConditionChecks.add(dto);
                }
            }

            if (!conn.getAutoCommit()) {
                conn.commit();
            }

		} catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not restore the step condition checks by refJobOutputId: " + e.getMessage() });
        }

        return stepConditionChecks;
    }

	private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

	/** Method restoreStepAssigns
	 * 
	 * Restore the StepAssigns from the DB into the ArrayList
	 *
	 * @return List of StepAssigns
	 * @throws SQLException Unable to restore the StepAssigns
	 */
	@Override
	public List<StepAssignDTO> restoreStepAssigns() throws SQLException {

		// Sixteen columns are read by position. The four flags go through getBoolean so a subclass
		// can adapt how booleans are read.
		checkAndUpdateDatabase();

		List<StepAssignDTO> stepAssigns = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			try (ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY);) {

				while (rs.next()) {
					long generatedID = rs.getLong(1);
					long refId = rs.getLong(2);
					boolean failure = getBoolean(rs,3);
					boolean stepinput = getBoolean(rs,4);
					boolean stepappend = getBoolean(rs,5);
				    boolean stepclean = getBoolean(rs,6);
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


				    StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName,
				    		stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
				        dto.setStepStartDate(stepstartdate);
				        dto.setStepEndDate(stependdate);
						dto.generatedID = generatedID;
						dto.jobOutputGeneratedID = refId;
						stepAssigns.add(dto);
				}
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the step assign values " + e.getMessage() });
		}
		return stepAssigns;
	}

	// ------------------------------------------------------------------------
	// Restore QueueCards

	private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

	/** Method restoreQueueCards
	 * 
	 * Restore the Queue Cards from the DB into the ArrayList
	 *
	 * @return List of JobQueueCards
	 * @throws SQLException Unable to restore the QueueCards
	 */
	@Override
	public List<QueueCardDTO> restoreQueueCards() throws SQLException {

		// Fourteen columns are read by position. The job number at column 3 becomes dto.jobId,
		// separate from the output reference at column 2.
		checkAndUpdateDatabase();

		List<QueueCardDTO> queueCards = new ArrayList<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			ResultSet rs = stmt.executeQuery(SELECT_QUEUECARD_QUERY);

			while (rs.next()) {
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
			    boolean isDefaultCard = getBoolean(rs,13);
			    boolean isInheritedCard = getBoolean(rs,14);

				QueueCardDTO dto = new QueueCardDTO(stepName, type, msgclass,
						disposition, destination, jnm, fno, lst, priority, isDefaultCard, isInheritedCard);
				dto.generatedID = generatedID;
				dto.jobOutputGeneratedID = refId;
				dto.jobId = jobQId;
				
				queueCards.add(dto);
			}

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the queue cards values " + e.getMessage() });
		}
		return queueCards;
	}

	// ------------------------------------------------------------------------
	// Restore DTRSETP

	private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

	/** Method restoreDTSETP
	 * 
	 * Restore the DTR SYSVAL/SETP values from the DB into the Map
	 *
	 * @return Map of the DTRSETP keys and values
	 * @throws SQLException Unable to restore the DTRSETP values
	 */
	@Override
	public Map<String, String> restoreDTSETP() throws SQLException {
		
		// Column 1 is the key and column 2 the value. If a key appears twice, the later row
		// overwrites the earlier one in the map.
		checkAndUpdateDatabase();

		Map<String, String> dtrsetp = new HashMap<>();
		
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			ResultSet rs = stmt.executeQuery(SELECT_ALL_DTRSETP_QUERY);

			while (rs.next()) {
				String key = rs.getString(1);
				String value = rs.getString(2);

				dtrsetp.put(key, value);
			}
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not restore the DTRSETP values " + e.getMessage() });
		}
		return dtrsetp;
	}


    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value) VALUES(?,?)";

	/**
	 * Method storeDTRSETP
	 * 
	 * Store the DTR SYSVAL/SETP values in the DB
	 * 
	 * @param dtrsetpValues keys and values to insert
	 */
	@Override
	public synchronized void storeDTRSETP(Map<String,String> dtrsetpValues) {

	    // Only inserts, in one batch, and skips checkAndUpdateDatabase. Replacing values already
	    // stored goes through deleteDTRSETP or updateDTRSETP.
	    try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL);) {

	        for (Map.Entry<String, String> entry : dtrsetpValues.entrySet()) {
	            pstmt.setString(1, entry.getKey());
	            pstmt.setString(2, entry.getValue());
	            pstmt.addBatch();
	        }

	        pstmt.executeBatch();

	        if (!conn.getAutoCommit()) {
	            conn.commit();
	        }
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not store the DTRSETP values " + e.getMessage() });
		}
	}

	private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

	/** Method deleteDTRSETP
	 * 
	 * Delete the DTR SYSVAL/SETP values from the DB
	 */
	@Override
	public synchronized void deleteDTRSETP() {

		// Empties the whole settings table.
		try (Connection conn = getConnection();
				Statement stmt = conn.createStatement();) {

			stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);

			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the DTRSETP values " + e.getMessage() });
		}
	}
	
	private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";
	
	/** Method deleteJobClass
	 * 
	 * Delete the JobClass from the database
	 *
	 * @param classID ID of the JobClass entry to delete
	 */
	@Override
	public synchronized void deleteJobClass(long classID) {

		// Deletes by generated id and logs when not exactly one row was removed.
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY);) {

			pstmt.setLong(1, classID);

            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1)
            	EBP.log(true, "HCI001E", new Object[] { "Could not delete job class" });
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the job class values " + e.getMessage() });
		}
	}

	private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";
	
	/** Method deleteJobInit
	 * 
	 * Delete the JobInitiator from the database
	 *
	 * @param initID ID of the JobInitiator entry to delete
	 */
	@Override
	public synchronized void deleteJobInit(long initID) {
		
		// Deletes one initiator by generated id, with the same count check as deleteJobClass.
		try (Connection conn = getConnection();
				PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY);) {

			pstmt.setLong(1, initID);

            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1)
            	EBP.log(true, "HCI001E", new Object[] { "Could not delete job input" });
			
			if (!conn.getAutoCommit()) {
				conn.commit();
			}

		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[] { "Could not delete the job initiator values " + e.getMessage() });
		}
	}




    // =========================================================================
	//
	// JOBINIT TABLE
	//
	// =========================================================================


	@Override
	public void deleteJobInitsBatch(List<Long> initIDs) {
	    // A null or empty list returns before a connection is opened.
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

	        int[] affectedRows = pstmt.executeBatch();

	        int totalDeleted = 0;
	        // Only positive counts are added, because executeBatch can report
	        // Statement.SUCCESS_NO_INFO (-2) for a row. The mismatch log can then fire even though
	        // the rows were deleted.
	        for (int rows : affectedRows) {
	            if (rows > 0) totalDeleted += rows;
	        }
	
	        // The commit happens before the counts are compared, so a mismatch is logged but the
	        // deletions stay.
	        if (!conn.getAutoCommit()) {
	            conn.commit();
	        }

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
	
	/**
	 * Rewrites the return code, message class, last message, status, spool flag and last step.
	 * Name, job number, input reference and creation time stay as inserted.
	 */
	@Override
	public void updateJobOutput(JobOutputDTO dto) throws SQLException {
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
		// Inserts one key and value. An existing key is not replaced; updateDTRSETP changes
		// values.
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

	/**
	 * A key with no row changes nothing, and nothing is logged.
	 */
	@Override
	public void updateDTRSETP(String key, String value) {
		checkAndUpdateDatabase();
		try (
		        Connection conn = getConnection();
		        PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL);
		    ) {
			pstmt.setString(1, value);
			pstmt.setString(2, key);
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
	/**
	 * Returns the first row's value straight from the loop, so the commit branch runs only when
	 * the key is absent. A missing key, a NULL value and an error all return null.
	 */
	@Override
	public String findDTRSETP(String keyval) {
		try (
		        Connection conn = getConnection();
		        PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY);
		    ) {
			stmt.setString(1, keyval);
			try (ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
	            return rs.getString(1);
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
	
	/**
	 * The only columns prepareRootGdgDcbQuery will hand to SqlAllowlist.column for its ORDER BY.
	 */
	private static final Set<String> GDG_SORT_COLUMNS = new HashSet<>(Arrays.asList(
		    "dsname", "gdg_limit", "lrecl", "update_user", "update_ts"
		));
	
	/**
	 * Builds the root listing of GDG base entries, where DSORG is GDG, with an optional name
	 * prefix. It appends no offset or limit placeholders, although executeSelectRootGDGdcbQuery
	 * binds both after the name, offset first.
	 */
	protected StringBuilder prepareRootGdgDcbQuery(String gdgName, String sortBy, String sortDirection) {
		StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
		sb.append(" where DSORG='GDG' ");
		if (gdgName != null && !gdgName.trim().isEmpty()) {
			sb.append(" and DSNAME like ? ");
		}
		sb.append(" order by ")
		  .append(SqlAllowlist.column(sortBy, GDG_SORT_COLUMNS))
		  .append(" ")
		  .append(SqlAllowlist.direction(sortDirection));
		return sb;
	}

	/**
	 * The offset is pageSize times a zero-based pageIndex: size 25 and index 2 skip 50 rows and
	 * return rows 51 to 75. It returns null rather than an empty list on error.
	 */
	protected List<GDGDataDTO> executeSelectRootGDGdcbQuery(String gdgName, int pageSize, int pageIndex, String selectQuery) {
		int parameterIndex = 1;
		try (
		        Connection conn = getConnection();
		        PreparedStatement stmt = conn.prepareStatement(selectQuery);
		) {
			if (gdgName != null && !gdgName.trim().isEmpty()) {
				// The name is upper-cased and gets a trailing %, so "abc" matches every DSNAME
				// starting with "ABC".
				stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
			}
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

    /**
     * Generations are rows that are not GDG base entries but carry a GDG limit. They are ordered
     * by update time, oldest first, and null is returned on error.
     */
    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String	gdgName) {
    	StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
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
	 * NULL text columns become the string "null". Columns 12 to 17 and 20 to 23 are selected but
	 * not mapped. A NULL update time fails at getTime, and any error is rethrown as a plain
	 * Exception with only the message.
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
					gdg.setUpdate_ts(new Date(ts.getTime()));
					dtoList.add(gdg);
				}
			}
			return dtoList;
		} catch (Exception ex) {
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Counts only GDG base entries; the optional name condition is appended after the DSORG
	 * filter.
	 */
	protected final String COUNT_ROOT_GDG_DCB_DATA = "SELECT count(*) total from \""+getDCBDBTable()+"\" where DSORG='GDG' ";
	/**
	 * Returns the count straight from the loop, so the commit is reached only if the count query
	 * yields no row; it returns 0 on error.
	 */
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
     * Runs the caller's SQL text unchanged through a plain Statement and maps only the first row.
     * The query must select id, uniqueid, usedby, isavailable, updateat, state and currentjobid.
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
     * The caller's query must return a column labelled nextval. Null comes back when no row is
     * produced or an error occurs.
     */
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
    	checkAndUpdateDatabase();
    	try (
    	        Connection conn = getConnection();
    	        Statement stmt = conn.createStatement();
    	) {
    		try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
			while (rs.next()) {				
				return rs.getInt("nextval");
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

    /**
     * The argument is matched against refjoboutputid, so it must be the job output's generated id,
     * not a job number.
     */
    @Override
    public List<StepAssignDTO> restoreStepAssigns(long jobId) throws SQLException {
        checkAndUpdateDatabase();
        List<StepAssignDTO> stepAssigns = new ArrayList<StepAssignDTO>();

        try (
                Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(SELECT_STEPASSIGN_SELECT_QUERY);
        ) {
            stmt.setLong(1, jobId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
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

    /**
     * As with restoreStepAssigns(long), the argument is a job output's generated id, and cards
     * come back oldest first.
     */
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
		// The action is stored by enum name. This insert skips checkAndUpdateDatabase, and errors
		// are logged under the false flag.
		String insertSQL = "INSERT INTO " + getEBPPlexConfigActionTable() + " (ACTION, ACTIONID, NODEID, KEYCONFIG, VALUECONFIG) VALUES (?, ?, ?, ?, ?)";
		try (Connection conn = getConnection(); PreparedStatement stmt = conn.prepareStatement(insertSQL)) {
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
			EBP.log(false, "HCI001E", new Object[] { "Could not store the ebp plex config action " + e.getMessage() });
		}
	}
	
	@Override
	public void deleteEBPPlexConfigAction(long id) {
		// Removes one config action by its generated ID.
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
		// No ORDER BY is applied, so rows come back in the database's own order, with the action
		// passed to the DTO as raw text.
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

	/**
	 * The table name is built from "DCBDB" plus the inherited tableExt. Each DSNAME maps to a pair
	 * of DSORG and LRECL; null names are skipped, and a repeated name keeps its last row.
	 */
	@Override
	public Map<String, String[]> getDcbMetaMap() {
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


	
	/**
	 * Catalog rows come from the tape table when the filter asks for tape, otherwise from the
	 * regular one. Connection and statement are closed by hand in the finally block, and an empty
	 * list comes back when no connection is available.
	 */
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
			
			// WHERE TRUE lets every optional condition be appended with AND. ILIKE makes the
			// matches case-insensitive, and the bound values get % wrappers for substring
			// matching.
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
			
			// OFFSET and FETCH give one page: page size 50 and index 2 skip 100 rows and return at
			// most 50.
			sql += " OFFSET ? ROWS";
			sql += " FETCH NEXT ? ROWS ONLY";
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

			// The offset is bound before the page size, matching the OFFSET then FETCH order of
			// the clause.
			ps.setInt(indexOfFilter++, catalogListFilter.getPageSize()*catalogListFilter.getPageIndex());
			ps.setInt(indexOfFilter++, catalogListFilter.getPageSize());
			
			boolean isResultSet = ps.execute();
			if (isResultSet) {
				ResultSet rs = ps.getResultSet();
				while (rs.next()) {
					DCBDBPersistenceDTO dto = new DCBDBPersistenceDTO();
					// NULL and empty strings both leave the DTO field unset, so a caller cannot
					// tell them apart.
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
	
	/**
	 * The WHERE clause already requires DSNAME to equal the old name, so REPLACE turns the whole
	 * value into the new name. A null isTape fails on unboxing, and that NullPointerException
	 * escapes after the finally block.
	 */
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
			// Only the row with exactly the old name is rewritten.
			String updateQuery = "UPDATE \"DCBDB" + tableExt + (isTape ? "_TAPE" : "") + "\"SET DSNAME = REPLACE(DSNAME, ?, ?) WHERE DSNAME = ?;";	
			ps = connection.prepareStatement(updateQuery);
			// String.valueOf turns a null name into the text "null", so a null argument only
			// matches a row literally named that.
			ps.setString(1, String.valueOf(oldDSName));
			ps.setString(2, String.valueOf(newDSName));
			ps.setString(3, String.valueOf(oldDSName));
			ps.executeUpdate();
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
	
	/**
	 * Always works on the non-tape table. A null exactMatch fails on unboxing and escapes the
	 * SQLException catch.
	 */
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
			// For a non-exact delete, "A.B" becomes "A.B.%", which keeps the A.B entry itself.
			// Even an exact match still uses LIKE, so % or _ in the name act as wildcards.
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
	
	/**
	 * Uses the same filters and bindings as loadAllDCB without paging, so the total agrees with
	 * the pages.
	 */
	@Override
	public int getAllDCBUnpaginatedCount(CatalogListFilter catalogListFilter) {
		int count = 0;
		PreparedStatement ps = null;
		Connection connection = null;		
		try {
			connection = getConnection();
			if (connection == null) {
				System.err.println("Failed to make connection!");
				return count;
			}
			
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
				// COUNT always yields one row, so the cursor is advanced without checking the
				// result.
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

	/**
	 * Creates each missing table and then its constraint script, and refills the unique-id pool
	 * when incomplete, before creating missing sequences. isUpperCase switches the existence
	 * checks to upper-case names.
	 */
	protected void executeMetadataScripts(boolean isUpperCase, Map<String, String> tableCreateScripts,
			Map<String, String> tableConstraintScripts,
			Map<String, String> sequenceCreateScripts) throws ClassNotFoundException, SQLException {
		try (Connection con = getConnection()) {

			// Loads the configured driver class by name when one is set.
			if (this.driver!=null) Class.forName(this.driver);

			for (Map.Entry<String,String> tablesAndScripts : tableCreateScripts.entrySet()) {
				String tableKey = tablesAndScripts.getKey();
				String searchKey = isUpperCase ? tableKey.toUpperCase() : tableKey;

				// Errors for one table are swallowed here, so the loop goes on with the remaining
				// tables and their pool checks.
				try {	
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
						// 90000 is the size of the 10000 to 99999 range. When the count differs,
						// including the 0 returned on error, the missing numbers are inserted and
						// existing ones are skipped.
						if (totalUniqueIds != 90000) {
							List<JobUniqueIdDTO> restoreJobUniqueIds = restoreJobUniqueIds();
							List<Integer> uniqueIds = restoreJobUniqueIds.stream().map(juid -> juid.uniqueId).collect(Collectors.toList());
							insertJobUniqueId(uniqueIds);
						}
					}
				} catch (Exception e) {

				}	
			}	
			if (!con.getAutoCommit()) con.commit();
			// Sequences are created only after the tables are committed. An error here ends the
			// method through the outer catch, which logs it.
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
	 * Most boolean writes in this class go through this hook, so a subclass can store booleans in
	 * another form by overriding it.
	 */
	protected void setBoolean(PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
		ps.setBoolean(parameterIndex, value);
	}
	
	/**
	 * Read-side counterpart of setBoolean, used by most boolean reads that address a column by
	 * name.
	 */
	protected boolean getBoolean(ResultSet set, String column) throws SQLException {
		return set.getBoolean(column);
	}
	
	/**
	 * Positional variant used by the mappers that read columns by index.
	 */
	protected boolean getBoolean(ResultSet set, int index) throws SQLException {
		return set.getBoolean(index);
	}
}
