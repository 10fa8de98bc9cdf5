package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.EBPNodeDTO;
import com.welbenex.persistence.dto.JobClassPersistenceDTO;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;
import com.welbenex.persistence.dto.OperatorMessageDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.ResourceLockDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Every SQL field below is built in its initializer by calling a table-name getter, so those
 * getters run while the object is being constructed, before a subclass constructor body runs. An
 * override must therefore return its name without relying on state that the subclass sets later in
 * construction. The strings are fixed for the life of the instance.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

    /**
     * Protected and empty, so instances come only from concrete subclasses, and all setup happens
     * in the field initializers.
     */
    protected JobPersistenceDBGeneric() {
    }

    /**
     * Ten placeholders in column order. insertJobClass binds them 1 to 10. Unlike most SQL fields
     * here it is not final, so a subclass may assign different text to it.
     */
    protected String INSERT_JOB_CLASS_SQL = "INSERT INTO " + getJobClassTable()
            + "(jobclass,jobtype,jobmaxcputime,jobmaxmemorysize,jobmaxnetworksize"
            + ",jobmaxfilesize,jobmaxwalltime,partitionname,created,nodeid)"
            + " VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Returns the id the database generated for the new job class row, or 0 when nothing was
     * inserted, no key came back, or an error was logged. The method is synchronized on this
     * instance, so concurrent inserts through the same object run one at a time.
     */
    @Override
    public synchronized long insertJobClass(JobClassPersistenceDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_CLASS_SQL,
                            Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setString(1, dto.jobClass);
                pstmt.setString(2, dto.jobType);
                // Missing limits get defaults before binding: a null CPU time is stored as 10, and
                // a null memory or network size as 0. For example, a DTO with jobMaxCPUTime null
                // and jobMaxMemorySize 512 stores 10 and 512.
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
                    // On Oracle the generated key comes back as a ROWID rather than a number, so
                    // the helper reads the row by that ROWID and returns its first column. The
                    // commit happens only after that lookup.
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        // Other databases return the numeric key directly in the first column of
                        // the generated-keys result. If that result is empty, the code drops out
                        // of both branches and returns 0 without committing.
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit(); // not used if autoCommit = true
                            }
                            return generated;
                        }
                    }
                } else {
                    EBP.log(true, "HCI001E",
                            new Object[]{"Issue with inserting job class. It could not be inserted "});
                }
            }

        } catch (Exception e) {
            // Anything thrown inside the try, SQL or otherwise, is logged here and the method
            // returns 0, so a caller sees the same value for a failed insert as for one that
            // produced no key.
            EBP.log(true, "HCI001E",
                    new Object[]{"Issue with inserting job class. It could not be inserted "});
        }
        return 0;
    }

    @Override
    public void insertResourceLock(ResourceLockDTO resource) {
        checkAndUpdateDatabase();
        String insertQuery = "INSERT INTO " + getEBPDataLockingTable()
                + " (resourcedsn, resourcejobid, nodeid, resourceintent, resourceusecount, resourceterm)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(insertQuery)) {
            pstmt.setString(1, resource.resourceDSN);
            pstmt.setInt(2, resource.resourceJobID);
            pstmt.setString(3, resource.nodeID);
            pstmt.setString(4, resource.resourceIntent);
            pstmt.setInt(5, resource.resourceUseCount);
            pstmt.setString(6, resource.resourceTerm);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with creating EBP resource lock. It could not be inserted " + e.getMessage()});
        }
    }

    @Override
    public void releaseResources(int jobId, String ddsn) {
        checkAndUpdateDatabase();
        String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE resourcejobid = ? and resourcedsn = ?";
        try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, jobId);
            pstmt.setString(2, ddsn);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
        }
    }

    @Override
    public void releaseResources(int jobId) {
        checkAndUpdateDatabase();
        String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE resourcejobid = ?";
        try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setInt(1, jobId);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
        }
    }

    @Override
    public void releaseEBPNodeResources(String nodeID) {
        checkAndUpdateDatabase();
        String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE nodeid = ?";
        try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, nodeID);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
        }
    }

    @Override
    public void releaseResources(String resourceDSN) {
        checkAndUpdateDatabase();
        String sql = "DELETE FROM " + getEBPDataLockingTable() + " WHERE resourcedsn = ?";
        try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, resourceDSN);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with deleting EBP resource lock. " + e.getMessage()});
        }
    }

    @Override
    public List<ResourceLockDTO> getAllResourcesByJob(int jobId) {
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

    @Override
    public List<ResourceLockDTO> getAllResources() {
        String selectQuery = "SELECT * FROM " + getEBPDataLockingTable();
        List<ResourceLockDTO> list = new ArrayList<>();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {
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

    @Override
    public ResourceLockDTO getResourceByDDSN(String ddsn) {
        String selectQuery = "SELECT * FROM " + getEBPDataLockingTable() + " WHERE resourcedsn = ?";
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(selectQuery)) {
            pstmt.setString(1, ddsn);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ResourceLockDTO resource = new ResourceLockDTO(
                        rs.getString("resourcedsn"),
                        rs.getInt("resourcejobid"),
                        rs.getString("nodeid"),
                        rs.getString("resourceintent"),
                        rs.getInt("resourceusecount"),
                        rs.getString("resourceterm")
                );
                return resource;
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with fetching EBP data lock " + e.getMessage()});
        }
        return null;
    }

    @Override
    public void createEbpNode(String nodeId, String ebpVersion, Date lastHeartbeat, String status) {
        checkAndUpdateDatabase();
        String insertQuery = "INSERT INTO " + getEBPNodeTable() + " (node_id, ebp_version, last_heartbeat, status, last_updated)"
                + " VALUES (?, ?, ?, ?,?)";

        try (Connection conn = getConnection();
                PreparedStatement preparedStatement = conn.prepareStatement(insertQuery)) {
            preparedStatement.setString(1, nodeId);
            preparedStatement.setString(2, ebpVersion);
            preparedStatement.setTimestamp(3, getTimeStamp(lastHeartbeat));
            preparedStatement.setString(4, status);
            preparedStatement.setTimestamp(5, getTimeStamp(new Date()));

            preparedStatement.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Issue with creating EBP node. It could not be inserted "});
        }
    }

    @Override
    public List<EBPNodeDTO> getNodes() {
        checkAndUpdateDatabase();
        String selectSQL = "SELECT node_id, ebp_version, last_heartbeat, status, last_updated FROM " + getEBPNodeTable() + " ORDER BY node_id";

        List<EBPNodeDTO> ebpNodes = new ArrayList<>();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                EBPNodeDTO ebpNode = new EBPNodeDTO(
                        rs.getString("node_id"),
                        rs.getString("ebp_version"),
                        new Date(rs.getTimestamp("last_heartbeat").getTime()),
                        rs.getString("status"),
                        new Date(rs.getTimestamp("last_updated").getTime())
                );
                ebpNodes.add(ebpNode);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not get the ebp node values " + e.getMessage()});
        }

        return ebpNodes;
    }

    @Override
    public boolean doesNodeExist(String nodeId) {
        checkAndUpdateDatabase();
        String query = "SELECT COUNT(*) FROM " + getEBPNodeTable() + " WHERE node_id = ?";
        try ( Connection conn = getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, nodeId);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not search for node with this ID. An error occured " + e.getMessage()});
        }
        return false;
    }

    @Override
    public EBPNodeDTO getNodeByNodeId(String nodeId) {
        checkAndUpdateDatabase();
        String query = "SELECT * FROM " + getEBPNodeTable() + " WHERE node_id = ?";
        EBPNodeDTO ebpNode = null;
        try ( Connection conn = getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(query)) {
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
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not search for node with this ID. An error occured " + e.getMessage()});
        }
        return ebpNode;
    }

    @Override
    public void updateEbpNode(String nodeId, String ebpVersion, String status, Date lastHeartbeat) {
        checkAndUpdateDatabase();
        String updateQuery = "UPDATE " + getEBPNodeTable() + " SET status = ?, ebp_version = ?, last_heartbeat = ?, last_updated = ? WHERE node_id = ?";
        try ( Connection conn = getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(updateQuery)) {
            preparedStatement.setString(1, status);
            preparedStatement.setString(2, ebpVersion);
            preparedStatement.setTimestamp(3, getTimeStamp(lastHeartbeat));
            preparedStatement.setTimestamp(4, getTimeStamp(new Date()));
            preparedStatement.setString(5, nodeId);
            preparedStatement.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update EBP node, an error occured" + e.getMessage()});
        }
    }

    @Override
    public void changeEbpNodeId(String oldNodeId, String newNodeId) {
        checkAndUpdateDatabase();
        String updateQuery = "UPDATE " + getEBPNodeTable() + " SET node_id = ? WHERE node_id = ?";
        try ( Connection conn = getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(updateQuery)) {
            preparedStatement.setString(1, newNodeId);
            preparedStatement.setString(2, oldNodeId);
            preparedStatement.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not change EBP node id, an error occured" + e.getMessage()});
        }
    }

    /**
     * Reads the ROWID from the first generated-key column and the table name from that result's
     * metadata, then resolves them to the numeric id. It returns 0 when the driver gives back no
     * key row.
     */
    private long getTableNameAndRowIDFromOracle(PreparedStatement preparedStatement) throws SQLException {
        ResultSet rs = preparedStatement.getGeneratedKeys();
        if (rs.next()) {
            String rowId = rs.getString(1);
            String tableName = rs.getMetaData().getTableName(1);
            return getIdFromOracle(tableName, rowId);
        }
        return 0L;
    }

    /**
     * Runs on a second connection taken from getConnection, not on the one that did the insert.
     * The id is taken as the first column of the row, so every table inserted through the Oracle
     * path must have its id as column 1.
     */
    private long getIdFromOracle(String tableName, String rowId) throws SQLException {
        try (Connection conn = getConnection()) {
            try (PreparedStatement long_stmt = conn.prepareStatement("select * from " + tableName + " where rowid=?")) {
                long_stmt.setString(1, rowId);
                try (ResultSet rsl = long_stmt.executeQuery()) {
                    if (rsl.next()) {
                        long generatedId = rsl.getLong(1);
                        return generatedId;
                    }
                }
            }
            return 0L;
        }
    }

    /**
     * The base answer is false, which sends every insert down the generic generated-keys path. A
     * subclass can override it to switch to the ROWID lookup.
     */
    protected boolean isOracle() {
        return false;
    }
    /**
     * The four columns are bound in order as job id, action name, node id and new node id.
     */
    protected final String INSERT_EBP_NODE_ACTION_SQL = "INSERT INTO " + getEBPPlexActionTable()
            + " (jobId, action, ebpNodeId, newNodeId)"
            + "VALUES( ?, ?, ?, ?)";

    @Override
    public synchronized void insertEbpPlexAction(EBPPlexActionDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_EBP_NODE_ACTION_SQL)) {
            if (dto.jobId != null) {
                pstmt.setLong(1, dto.jobId);
            } else {
                pstmt.setNull(1, java.sql.Types.INTEGER);
            }
            pstmt.setString(2, dto.action.name());
            pstmt.setString(3, dto.nodeId);
            pstmt.setString(4, dto.newNodeId);

            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job action id entry " + e.getMessage()});
        }
    }

    @Override
    public boolean doesEBPPlexActionExist(String nodeId, String action) {
        checkAndUpdateDatabase();
        String query = "SELECT COUNT(*) FROM " + getEBPPlexActionTable() + " WHERE ebpNodeId = ? and action = ?";
        try ( Connection conn = getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(query)) {
            preparedStatement.setString(1, nodeId);
            preparedStatement.setString(2, action);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1) > 0;
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not search for ebp plex action with this node ID. An error occured " + e.getMessage()});
        }
        return false;
    }
    /**
     * Sorted by id ascending, so actions come back in insertion order as far as the id sequence
     * follows insertion.
     */
    private final String SELECT_EBP_PLEX_ACTION_QUERY = "select * from " + getEBPPlexActionTable() + " order by id asc";

    @Override
    public synchronized List<EBPPlexActionDTO> getEbpPlexActions() {
        checkAndUpdateDatabase();
        List<EBPPlexActionDTO> actions = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_EBP_PLEX_ACTION_QUERY)) {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                long generatedID = rs.getLong(1);
                long jobId = rs.getLong(2);
                String action = rs.getString(3);
                String nodeId = rs.getString(4);
                String newNodeId = rs.getString(5);
                EBPPlexActionDTO dto = new EBPPlexActionDTO(jobId, EBPPlexActionDTO.Action.valueOf(action), nodeId, newNodeId);
                dto.id = generatedID;
                actions.add(dto);
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could not restore the job action values " + e.getMessage()});
        }
        return actions;
    }

    private final String DELETE_EBP_PLEX_ACTION_QUERY = "delete from " + getEBPPlexActionTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteEBPPlexAction(long id) {
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(DELETE_EBP_PLEX_ACTION_QUERY)) {
            pstmt.setLong(1, id);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete job action"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete ebp job action " + e.getMessage()});
        }
    }
    /**
     * The six values are the number, the holder, the availability flag, the time of the change,
     * the state and the current job id.
     */
    protected final String INSERT_JOB_UNIQUE_ID_SQL = "INSERT INTO " + getJobUniqueIdTable()
            + " (uniqueid, usedby, isavailable, updateat, state, currentjobid)"
            + "VALUES( ?, ?, ?, ?, ?, ?)";

    @Override
    public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS)) {
            // Auto-commit is turned off so the rows can be committed in groups of batches instead
            // of one statement at a time.
            conn.setAutoCommit(false);
            for (int i = 10000; i <= 99999; i++) {
                if (!ignoredUniqueIds.contains(i)) {
                    pstmt.setInt(1, i);
                    pstmt.setNull(2, java.sql.Types.NULL);
                    setBoolean(pstmt, 3, true);
                    pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
                    pstmt.setString(5, "AVAILABLE");
                    pstmt.setNull(6, java.sql.Types.NULL);
                    pstmt.addBatch();

                    // A flush and commit happen whenever the number itself is a multiple of 100,
                    // so the first one comes at 10000 with a single row and each later one covers
                    // up to 100 numbers. If a multiple of 100 is in the ignored list, its group is
                    // carried into the next flush.
                    if (i % 100 == 0) {
                        pstmt.executeBatch();
                        conn.commit();
                    }
                }
            }
            // Flushes the remainder after the last multiple of 100. With nothing ignored, that is
            // the single row 99999... no rows remain after 99900 beyond 99901 to 99999, so this
            // last batch holds 99 rows.
            pstmt.executeBatch();
            conn.commit();
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job unique id entry " + ex.getMessage()});

        }
        return 0;
    }
    protected final String UPDATE_JOB_UNIQUE_ID_SQL = "UPDATE " + getJobUniqueIdTable() + " SET usedby= ?,   isavailable= ?,  updateat= ?,  state= ?,  currentjobid= ? WHERE uniqueid=? ;";

    /**
     * Returns the number of rows updated, expected to be 1, or 0 after a logged failure.
     * isAvailable must not be null because setBoolean takes a primitive.
     */
    @Override
    public synchronized long updateJobUniqueId(Integer uniqueId, String usedBy,
    		Boolean isAvailable, String state, Long currentJobId) {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_UNIQUE_ID_SQL)) {
                // A null usedBy clears the holder column.
                if (usedBy == null) {
                    pstmt.setNull(1, java.sql.Types.NULL);
                } else {
                    pstmt.setString(1, usedBy);
                }
                setBoolean(pstmt, 2, isAvailable);
                pstmt.setTimestamp(3, getTimeStamp(Calendar.getInstance().getTime()));
                pstmt.setString(4, state);
                // The current job id follows usedBy rather than its own value: with no holder,
                // currentjobid is stored as NULL whatever was passed. With a holder, currentJobId
                // must be non-null because it is unboxed for setLong.
                if (usedBy == null) {
                    pstmt.setNull(5, java.sql.Types.NULL);
                } else {
                    pstmt.setLong(5, currentJobId);
                }
                pstmt.setInt(6, uniqueId);
                int rowsAffected = pstmt.executeUpdate();
                if (rowsAffected != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry"});
                }
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                return rowsAffected;
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job unique id entry " + ex.getMessage()});
        }
        return 0;
    }

    /**
     * Builds a stateful filter that keeps only the first element for each key the extractor
     * returns. The map is created per call, so each returned predicate has its own memory, and
     * ConcurrentHashMap keeps putIfAbsent correct even in a parallel stream.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    private final String DELETE_STEPASSIGN_QUERY_WITH_ID = "delete from " + getJobStepAssignTable() + " WHERE id=?";
    private final String DELETE_STEPASSIGN_QUERY = "delete from " + getJobStepAssignTable() + " WHERE refjoboutputid = ? and stepdatasetname=?";

    @Override
    public void deleteStepAssigns(List<StepAssignDTO> stepAssignDTOs) {
        List<StepAssignDTO> stepAssignsWithIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID > 0).collect(Collectors.toList());
        if (!stepAssignsWithIdValues.isEmpty()) {
            // Several DTOs may share one row id, so the ids are made distinct before batching. The
            // log line reports how many ids will be deleted.
            List<Long> ids = stepAssignsWithIdValues.stream().map(a -> a.generatedID).distinct().collect(Collectors.toList());
            EBP.log(true, "HCI001E", new Object[]{ids.size() + " of StepAssign records will be deleted according to ID value."});
            try (Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY_WITH_ID)) {
                for (Long generatedID : ids) {
                    stmt.setLong(1, generatedID);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                // The commit here is made without checking auto-commit, unlike the other writers.
                conn.commit();
            } catch (Exception e) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete step assigns with generatedId values " + e.getMessage()});
            }
        }
        // The key is the output id concatenated with the dataset name as text, so id 42 and
        // dataset "A.B" give "42A.B". Only the first DTO for each pair is kept, because one delete
        // removes every matching row.
        List<StepAssignDTO> stepAssignsWithoutIdValues = stepAssignDTOs.stream().filter(dto -> dto.generatedID == 0).filter(distinctByKey(p -> p.jobOutputGeneratedID + p.stepDatasetName)).collect(Collectors.toList());
        if (!stepAssignsWithoutIdValues.isEmpty()) {
            EBP.log(true, "HCI001E", new Object[]{stepAssignsWithoutIdValues.size() + " of StepAssign records will be deleted according to refjoboutputid and stepdatasetname values."});
            try (Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(DELETE_STEPASSIGN_QUERY)) {
                for (StepAssignDTO dto : stepAssignsWithoutIdValues) {
                    stmt.setLong(1, dto.jobOutputGeneratedID);
                    stmt.setString(2, dto.stepDatasetName);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
            } catch (Exception e) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete step assigns with JobOutputId and stepDatasetName " + e.getMessage()});
            }
        }
    }

    /**
     * The count is given the alias total, which countJobUniqueIds reads by name.
     */
    private final String COUNT_JOB_UNIQUE_IDS_QUERY = "select count(*) total from " + getJobUniqueIdTable();

    @Override
    public synchronized long countJobUniqueIds() {
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(COUNT_JOB_UNIQUE_IDS_QUERY)) {
        	int count=0;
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
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
        }

        return 0;
    }

    private final String SELECT_JOB_UNIQUE_IDS_QUERY = "select * from " + getJobUniqueIdTable();
    @Override
	public synchronized List<JobUniqueIdDTO> restoreJobUniqueIds() {
		List<JobUniqueIdDTO> uniqueIds = new ArrayList<>();
		try ( Connection conn = getConnection();
				Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(SELECT_JOB_UNIQUE_IDS_QUERY)) {
				while (rs.next()) {
					long generatedID = rs.getLong("id");
					int uniqueId = rs.getInt("uniqueid");
					String usedBy = rs.getString("usedby");
					Boolean isAvailable = getBoolean(rs, "isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state=rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
					JobUniqueIdDTO dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
					dto.generatedID = generatedID;
					uniqueIds.add(dto);
				}
			} catch (SQLException ex) {
				System.out.println(ex.getMessage());
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not restore " + e.getMessage()});
		}
		return uniqueIds;
	}

	/**
	 * Asks for at most one row with the given number. getJobUniqueId maps whatever row comes back.
	 */
	private final String SELECT_BY_JOB_UNIQUE_ID_QUERY = "select top 1 * from " + getJobUniqueIdTable() + " where uniqueid = ? ";

    @Override
    public synchronized JobUniqueIdDTO getJobUniqueId(int byUniqueId) {
        try ( Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_JOB_UNIQUE_ID_QUERY)) {
        	pstmt.setInt(1, byUniqueId);
        	JobUniqueIdDTO dto = null;
        	try ( ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    long generatedID = rs.getLong("id");
					int uniqueId = rs.getInt("uniqueid");
					String usedBy = rs.getString("usedby");
					Boolean isAvailable = getBoolean(rs, "isavailable");
					Date updateat = rs.getTimestamp("updateat");
					String state=rs.getString("state");
					long currentjobid = rs.getLong("currentjobid");
                    dto = new JobUniqueIdDTO(usedBy, state, uniqueId, currentjobid, isAvailable, updateat);
                    dto.generatedID = generatedID;
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

            return dto;

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id " + e.getMessage()});
            return null;
        }

    }

    /**
     * The insert has no currentjobid column, so a newly inserted initiator reads back with a null
     * current job until updateJobInitiator sets one.
     */
    private final String INSERT_JOB_INITIATOR_SQL = "INSERT INTO " + getJobInitTable()
            + "(initiatorid,initiatorclass,initstartat,initstopat,state,nodeid)"
            + "VALUES(?,?,?,?,?,?)";

    @Override
    public synchronized long insertJobInitiator(JobInitiatorDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INITIATOR_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.initiatorId);
                pstmt.setString(2, dto.initiatorClassName);
                pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
                pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
                pstmt.setString(5, dto.state);
                pstmt.setString(6, dto.nodeID);
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit(); // not used if autoCommit = true
                            }
                            return generated;
                        }
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Issue with inserting job class. It could not be inserted"});
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the job initiator values " + e.getMessage()});
        }
        return 0;
    }
    /**
     * Updates an initiator by its generated id. nodeid is not in the SET list, so the node that
     * inserted the row stays recorded.
     */
    protected final String UPDATE_JOB_INITIATOR_SQL = "UPDATE " + getJobInitTable() + " SET initiatorid = ?,  initiatorclass = ?,  initstartat = ?,  initstopat = ?,  state = ?,  currentjobid = ? WHERE id = ?";
    /**
     * Updates a job class by its generated id. created and nodeid are left as they were inserted.
     */
    protected final String UPDATE_JOB_CLASS_SQL = "UPDATE " + getJobClassTable() + " SET jobclass = ?,  jobtype = ?,  jobmaxcputime = ?,  jobmaxmemorysize = ?,  jobmaxnetworksize = ?,  jobmaxfilesize = ?,  jobmaxwalltime = ?,  partitionname = ? WHERE id = ?";

    @Override
    public synchronized void updateJobClass(JobClassPersistenceDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_CLASS_SQL)) {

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
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the queue card values " + e.getMessage()});
        }
    }
    @Override
    public synchronized void updateJobInitiator(JobInitiatorDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {

            pstmt.setInt(1, dto.initiatorId);
            pstmt.setString(2, dto.initiatorClassName);
            // Null start or stop times are stored as SQL NULL, and a null currentJobId clears the
            // column. This is how an initiator is marked as idle.
            if (dto.initStartAt == null) {
                pstmt.setNull(3, java.sql.Types.NULL);
            } else {
                pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
            }
            if (dto.initStopAt == null) {
                pstmt.setNull(4, java.sql.Types.NULL);
            } else {
                pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
            }
            pstmt.setString(5, dto.state);
            if (dto.currentJobId == null) {
                pstmt.setNull(6, java.sql.Types.NULL);
            } else {
                pstmt.setLong(6, dto.currentJobId);
            }
            pstmt.setLong(7, dto.generatedID);

            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the queue card values " + e.getMessage()});
        }
    }
    private final String SELECT_CLASSES_QUERY = "select * from " + getJobClassTable();

    @Override
    public List<JobClassPersistenceDTO> getAllClasses() throws SQLException {
        checkAndUpdateDatabase();
        List<JobClassPersistenceDTO> classes = new ArrayList<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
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
                JobClassPersistenceDTO dto = new JobClassPersistenceDTO(jobClass, jobType, jobMaxCPUTime, jobMaxMemorySize,
                        jobMaxNetworkSize, jobMaxFileSize, jobMaxWallTime, partitionname, jobCreate);
                dto.generatedID = generatedID;
                dto.nodeID = nodeID;
                classes.add(dto);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore classes " + e.getMessage()});
        }
        return classes;
    }
    private final String SELECT_INITIATORS_QUERY = "select * from " + getJobInitTable();

    @Override
    public List<JobInitiatorDTO> getAllInitiators() throws SQLException {
        checkAndUpdateDatabase();
        List<JobInitiatorDTO> initiators = new ArrayList<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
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
                // getInt returns 0 for SQL NULL, so 0 is turned back into "no current job". A real
                // job id of 0 would read as null as well.
                if (currentJobId == 0) {
                    currentJobId = null;
                }
                JobInitiatorDTO dto = new JobInitiatorDTO(initiatorId, initiatorClassName, initStartAt, initStopAt, state, currentJobId, generatedID);
                dto.nodeID = nodeID;
                initiators.add(dto);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the initiators values " + e.getMessage()});
        }
        return initiators;
    }
    /**
     * Twenty-one placeholders. The resources column is filled from the DTO's currentJobStep, and
     * mapJobInputResultSet reads it back as the resources argument.
     */
    protected final String INSERT_JOB_INPUT_SQL = "INSERT INTO " + getJobInputTable()
            + "(jobqid,jobqname,jobqclass,jobqtype,jobqmsgclass"
            + ",jobqtime,jobqdataset,status,jobfileName,isspoolfilejob,jobdisposition,jobdebugport,jobowneruser"
            + ",jobownergroups,jobqsubmittimestamp,jobqinitiatedtimestamp,jobqcompletedtimestamp,jobqlastmessage,resources,jobpriority,nodeid)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public synchronized long insertJobInput(JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.jobQId);
                pstmt.setString(2, dto.jobQName);
                pstmt.setString(3, dto.jobQClass);
                pstmt.setString(4, dto.jobQType);
                pstmt.setString(5, dto.jobQMsgClass);
                // Optional integers are stored as SQL NULL when absent. mapJobInputResultSet turns
                // a read-back 0 into null for the same two fields.
                if (dto.jobQTime == null) {
                    pstmt.setNull(6, java.sql.Types.NULL);
                } else {
                    pstmt.setInt(6, dto.jobQTime);
                }
                pstmt.setString(7, dto.jobQDataset);
                pstmt.setString(8, dto.status);
                pstmt.setString(9, dto.jobFileName);
                setBoolean(pstmt, 10, dto.isSpoolFileJob);
                pstmt.setString(11, dto.jobDisposition);
                if (dto.jobDebugPort == null) {
                    pstmt.setNull(12, java.sql.Types.NULL);
                } else {
                    pstmt.setInt(12, dto.jobDebugPort);
                }
                pstmt.setString(13, dto.jobOwnerUser);
                pstmt.setString(14, dto.jobOwnerGroups);
                pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
                pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
                pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));
                // Texts of 250 characters or more are cut to their first 250. A 300-character
                // message stores 250 characters, and one of exactly 250 is stored unchanged.
                if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
                    pstmt.setString(18, dto.jobQLastMessage.substring(0, 250));
                } else {
                    pstmt.setString(18, dto.jobQLastMessage);
                }
                // The same 250-character limit applies to the step text written into resources.
                if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                    pstmt.setString(19, dto.currentJobStep.substring(0, 250));
                } else {
                    pstmt.setString(19, dto.currentJobStep);
                }
                pstmt.setInt(20, dto.jobPriority);
                pstmt.setString(21, dto.nodeID);
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit(); // not used if autoCommit = true
                            }
                            return generated;
                        }
                    }
                }
                // Reached only when nothing was inserted or the driver returned no key, because
                // both successful branches return earlier.
                EBP.log(true, "HCI001E", new Object[]{"Could not insert job input "});
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job input " + e.getMessage()});
        }
        return 0;
    }
    /**
     * refjobinputid ties each output to the job input row whose generated id insertJobInput
     * returned.
     */
    private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable()
            + "(jobqid,refjobinputid,outqname,outqreturncode,"
            + "outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?)";

    @Override
    public synchronized long insertJobOutput(JobOutputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.outQId);
                pstmt.setLong(2, dto.jobInputGeneratedID);
                pstmt.setString(3, dto.outQName);
                pstmt.setInt(4, dto.outQReturnCode);
                pstmt.setString(5, dto.outQMessageClass);
                pstmt.setString(6, dto.outQLastMessage);
                pstmt.setString(7, dto.status);
                setBoolean(pstmt, 8, dto.isSpoolFile);
                pstmt.setString(9, dto.outQlastCompletedStep);
                pstmt.setTimestamp(10, getTimeStamp(dto.outQCreateTimestamp));
                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit();  // not used if autoCommit = true
                            }
                            return generated;
                        }
                    }
                }

                // On the path with no key, the insert is still committed, so the row exists even
                // though 0 is returned.
                if (!conn.getAutoCommit()) {
                    conn.commit();  // not used if autoCommit = true
                }
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job output " + e.getMessage()});
        }
        // Runs on every path that did not return an id, so a failed insert whose exception was
        // already logged gets a second log line.
        EBP.log(true, "HCI001E", new Object[]{"Could not insert job output "});
        return 0;
    }
    /**
     * Each condition check is stored against one output id and step name.
     */
    private final String INSERT_STEPSCC_SQL = "INSERT INTO " + getJobSCCTable()
            + "(refjoboutputid,stepname,stepconditioncheck)"
            + "VALUES(?,?,?)";

    @Override
    public synchronized void insertStepConditionChecks(List<StepConditionCheckDTO> dtos) throws SQLException {
        checkAndUpdateDatabase();
        try ( Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPSCC_SQL)) {
            for (StepConditionCheckDTO dto : dtos) {
                pstmt.setLong(1, dto.jobOutputGeneratedID);
                pstmt.setString(2, dto.stepName);
                pstmt.setString(3, dto.stepConditionCheck);
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the step assign values " + e.getMessage()});
        }
    }
    /**
     * Fifteen columns. The four boolean flags go through setBoolean, and the two step dates come
     * from the DTO's getters.
     */
    private final String INSERT_STEPASSIGN_SQL = "INSERT INTO " + getJobStepAssignTable()
            + "(refjoboutputid,failure,stepinput,stepappend,stepclean,stepname,stepdname,stepmsgclass,stepwriter,steprc,stepdatasetname,stepform,stepcommentname,stepstartdate,stependdate)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public synchronized void insertStepAssigns(List<StepAssignDTO> dtos) throws SQLException {
        checkAndUpdateDatabase();
        try ( Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPASSIGN_SQL)) {
            for (StepAssignDTO dto : dtos) {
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
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the step assign values " + e.getMessage()});
        }
    }
    /**
     * Thirteen columns, including both the output row id and the job's number, so a queue card can
     * be found by either.
     */
    private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()
            + "(refjoboutputid,jobqid,type,msgclass,disposition"
            + ",destination,jnm,fno,lst,priority,stepname,isDefaultCard,isInheritedCard)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void insertQueueCards(List<QueueCardDTO> dtos) throws SQLException {
        if (dtos.isEmpty()) {
            return;
        }
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_JOBQUEUE_SQL)) {
            for (QueueCardDTO dto : dtos) {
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
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the queue card values " + e.getMessage()});
        }
    }

    /**
     * jobqid, jobqname and jobqtype are missing from the SET list, so these keep their inserted
     * values, and the row is chosen by id.
     */
    protected final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable()
            + " SET jobqclass = ?,  jobqmsgclass = ?,  jobqtime = ?,  jobqdataset = ?,  status = ?,  jobfilename = ?,  isspoolfilejob = ?,"
            + "  jobdisposition = ?,  jobdebugport = ?,"
            + "  jobowneruser = ?,  jobownergroups = ?, "
            + " jobqsubmittimestamp = ?,  jobqinitiatedtimestamp = ?,  jobqcompletedtimestamp = ?,  jobqlastmessage = ?,  resources = ? , jobpriority = ? , nodeid = ? WHERE id = ?";

    @Override
    public synchronized void updateJobInput(JobInputDTO dto) throws SQLException {

        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {

            pstmt.setString(1, dto.jobQClass);
            pstmt.setString(2, dto.jobQMsgClass);
            if (dto.jobQTime == null) {
                pstmt.setNull(3, java.sql.Types.NULL);
            } else {
                pstmt.setInt(3, dto.jobQTime);
            }
            pstmt.setString(4, dto.jobQDataset);
            pstmt.setString(5, dto.status);
            pstmt.setString(6, dto.jobFileName);
            setBoolean(pstmt, 7, dto.isSpoolFileJob);
            pstmt.setString(8, dto.jobDisposition);
            if (dto.jobDebugPort == null) {
                pstmt.setNull(9, java.sql.Types.NULL);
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
            if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                pstmt.setString(16, dto.currentJobStep.substring(0, 250));
            } else {
                pstmt.setString(16, dto.currentJobStep);
            }
            pstmt.setInt(17, dto.jobPriority);
            pstmt.setString(18, dto.nodeID);
            pstmt.setLong(19, dto.persistID);

            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update the job input values " + e.getMessage()});
        }
    }
    /**
     * Six values: who changed the property, their groups, the property name, the old and new
     * values, and when.
     */
    private final String INSERT_PROPERTY_CHANGE_LOG_SQL = "INSERT INTO " + getPropertyChangeLogTable()
            + "(userName,userGroups,propertyName,oldValue,newValue,updateTimestamp)"
            + "VALUES(?,?,?,?,?,?)";

    @Override
    public synchronized long insertPropertyChangeLog(PropertyChangeLogDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_PROPERTY_CHANGE_LOG_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setString(1, dto.userName);
                pstmt.setString(2, dto.userGroups);
                pstmt.setString(3, dto.propertyName);
                pstmt.setString(4, dto.oldValue);
                pstmt.setString(5, dto.newValue);
                if (dto.updateTimestamp == null) {
                    pstmt.setNull(6, java.sql.Types.NULL);
                } else {
                    pstmt.setTimestamp(6, getTimeStamp(dto.updateTimestamp));
                }

                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit(); // not used if autoCommit = true
                            }
                            return generated;
                        }
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Issue with inserting property change log. It could not be inserted"});
                }
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the property change log values " + e.getMessage()});
        }
        return 0;
    }
    protected final String UPDATE_PROPERTY_CHANGE_LOG_SQL = "UPDATE " + getPropertyChangeLogTable()
            + " SET userName = ?,  userGroups = ?,  propertyName = ?,  oldValue = ?,  newValue = ?,  updateTimestamp = ? WHERE id = ?";

    @Override
    public synchronized void updatePropertyChangeLog(PropertyChangeLogDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_PROPERTY_CHANGE_LOG_SQL)) {

            pstmt.setString(1, dto.userName);
            pstmt.setString(2, dto.userGroups);
            pstmt.setString(3, dto.propertyName);
            pstmt.setString(4, dto.oldValue);
            pstmt.setString(5, dto.newValue);
            if (dto.updateTimestamp == null) {
                pstmt.setNull(6, java.sql.Types.NULL);
            } else {
                pstmt.setTimestamp(6, getTimeStamp(dto.updateTimestamp));
            }
            pstmt.setLong(7, dto.generatedID);

            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update property change log entry"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the property change log values " + e.getMessage()});
        }
    }

    @Override
    public List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(LocalDate begin, LocalDate end) {
        String selectSQL = "SELECT id, nodeid, text_column, created_at FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ? ORDER BY created_at DESC";
        List<ConsoleMessageDTO> consoleMessages = new ArrayList<>();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            pstmt.setDate(1, java.sql.Date.valueOf(begin));
            pstmt.setDate(2, java.sql.Date.valueOf(end));
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                // The DTO takes id, text, node and time in that order. A NULL created_at fails
                // here, and the messages read before it are returned.
                ConsoleMessageDTO messageDTO = new ConsoleMessageDTO(rs.getLong("id"), rs.getString("text_column"), rs.getString("nodeid"), new Date(rs.getTimestamp("created_at").getTime()));
                consoleMessages.add(messageDTO);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not get the console message values " + e.getMessage()});
        }
        return consoleMessages;
    }

    @Override
    public List<ConsoleMessageDTO> searchConsoleMessages(LocalDate startDate, LocalDate endDate, String message, String nodeId, Integer start, Integer size) {
        String selectSQL = "SELECT id, nodeid, text_column, created_at FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ?";

        if (message != null && !message.isEmpty()) {
            selectSQL += " AND text_column LIKE ?";
        }

        if (nodeId != null && !nodeId.isEmpty()) {
            selectSQL += " AND nodeid LIKE ?";
        }

        // The limit comes before the offset. With start 40 and size 20, rows 41 to 60 of the
        // newest-first list are returned. Both start and size must be non-null because they are
        // unboxed.
        selectSQL += " ORDER BY created_at DESC LIMIT ? OFFSET ?";

        List<ConsoleMessageDTO> consoleMessages = new ArrayList<>();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {

            int index = 1;
            pstmt.setDate(index++, java.sql.Date.valueOf(startDate));
            pstmt.setDate(index++, java.sql.Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                pstmt.setString(index++, "%" + message + "%");
            }

            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%");
            }

            pstmt.setInt(index++, size);
            pstmt.setInt(index++, start);

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                ConsoleMessageDTO messageDTO = new ConsoleMessageDTO(rs.getLong("id"), rs.getString("text_column"), rs.getString("nodeid"), new Date(rs.getTimestamp("created_at").getTime()));
                consoleMessages.add(messageDTO);
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not get the console message values " + e.getMessage()});
        }

        return consoleMessages;
    }

    @Override
    public Long countConsoleMessages(LocalDate startDate, LocalDate endDate, String message, String nodeId) {
        Long count = 0L;
        String countSQL = "SELECT COUNT(*) FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ?";

        if (message != null && !message.isEmpty()) {
            countSQL += " AND text_column LIKE ?";
        }

        if (nodeId != null && !nodeId.isEmpty()) {
            countSQL += " AND nodeid LIKE ?";
        }

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(countSQL)) {

            int index = 1;
            pstmt.setDate(index++, java.sql.Date.valueOf(startDate));
            pstmt.setDate(index++, java.sql.Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                pstmt.setString(index++, "%" + message + "%");
            }

            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%");
            }

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not count the console message values " + e.getMessage()});
        }
        return count;
    }

    /**
     * Only the text and node are supplied. The id and created_at must be filled by the table
     * itself.
     */
    private final String INSERT_CONSOLE_MESSAGE_SQL = "INSERT INTO " + getConsoleLogMessagesTable() + " (text_column, nodeid) VALUES (?, ?)";

    @Override
    public void insertMessage(String message) {
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(INSERT_CONSOLE_MESSAGE_SQL)) {
            pstmt.setString(1, message);
            pstmt.setString(2, EBPConfig.getNodeID());
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the console message values " + e.getMessage()});
        }
    }
    private final String INSERT_OPERATOR_MESSAGE_SQL = "INSERT INTO " + getOperatorMessageTable()
            + "(jobId,messageContent,operatorResponse,messageTimestamp,responseTimestamp,descriptorCode,routingCode,shouldReply)"
            + "VALUES(?,?,?,?,?,?,?,?)";

    @Override
    public synchronized long insertOperatorMessage(OperatorMessageDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(INSERT_OPERATOR_MESSAGE_SQL, Statement.RETURN_GENERATED_KEYS)) {

                pstmt.setLong(1, dto.jobId);
                pstmt.setString(2, dto.messageContent);
                pstmt.setString(3, dto.operatorResponse);
                pstmt.setTimestamp(4, getTimeStamp(dto.messageTimestamp));
                pstmt.setTimestamp(5, getTimeStamp(dto.responseTimestamp));
                pstmt.setString(6, dto.descriptorCode);
                pstmt.setString(7, dto.routingCode);
                setBoolean(pstmt, 8, dto.shouldReply);

                int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    if (isOracle()) {
                        long generated = getTableNameAndRowIDFromOracle(pstmt);
                        if (!conn.getAutoCommit()) {
                            conn.commit();
                        }
                        return generated;
                    } else {
                        ResultSet rs = pstmt.getGeneratedKeys();
                        if (rs.next()) {
                            long generated = rs.getLong(1);
                            if (!conn.getAutoCommit()) {
                                conn.commit();
                            }
                            return generated;
                        }
                    }
                } else {
                    EBP.log(true, "HCI001E", new Object[]{"Issue with inserting operator message. It could not be inserted"});
                }
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the operator message values " + e.getMessage()});
            // Java's precise rethrow lets this catch-all rethrow compile under a SQLException-only
            // throws clause, because the try can only throw SQLException or unchecked exceptions.
            throw e;
        }
        return 0;
    }
    protected final String UPDATE_OPERATOR_MESSAGE_SQL = "UPDATE " + getOperatorMessageTable()
            + " SET jobId = ?,  messageContent = ?,  operatorResponse = ?,  messageTimestamp = ?,  responseTimestamp = ?,  descriptorCode = ?,  routingCode = ?,  shouldReply = ? WHERE id = ?";

    @Override
    public synchronized void updateOperatorMessage(OperatorMessageDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(UPDATE_OPERATOR_MESSAGE_SQL)) {

                pstmt.setLong(1, dto.jobId);
                pstmt.setString(2, dto.messageContent);
                pstmt.setString(3, dto.operatorResponse);
                if (dto.messageTimestamp == null) {
                    pstmt.setNull(4, java.sql.Types.NULL);
                } else {
                    pstmt.setTimestamp(4, getTimeStamp(dto.messageTimestamp));
                }
                if (dto.responseTimestamp == null) {
                    pstmt.setNull(5, java.sql.Types.NULL);
                } else {
                    pstmt.setTimestamp(5, getTimeStamp(dto.responseTimestamp));
                }
                pstmt.setString(6, dto.descriptorCode);
                pstmt.setString(7, dto.routingCode);
                setBoolean(pstmt, 8, dto.shouldReply);
                pstmt.setLong(9, dto.generatedID);

                int rowsAffected = pstmt.executeUpdate();
                if (rowsAffected != 1) {
                    EBP.log(true, "HCI001E", new Object[]{"Could not update operator message entry"});
                }
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert the operator message values " + e.getMessage()});
            throw e;
        }
    }
    private final String SELECT_OPERATOR_MESSAGE_BY_ID_QUERY = "select * from " + getOperatorMessageTable()
            + " where id = ?";

    @Override
    public OperatorMessageDTO getOperatorMessage(Integer operatorMessageId) throws SQLException {
        checkAndUpdateDatabase();
        List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGE_BY_ID_QUERY)) {
            stmt.setLong(1, operatorMessageId);
            operatorMessages = mapOperatorMessageResultSet(stmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the operator message values " + e.getMessage()});
            throw e;
        }
        return operatorMessages.size() > 0 ? operatorMessages.get(0) : null;
    }
    private final String SELECT_OPERATOR_MESSAGES_QUERY = "select * from " + getOperatorMessageTable() + " order by id asc";

    @Override
    public List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException {
        checkAndUpdateDatabase();
        List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_OPERATOR_MESSAGES_QUERY)) {
            operatorMessages = mapOperatorMessageResultSet(stmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the operator message values " + e.getMessage()});
            throw e;
        }
        return operatorMessages;
    }

    /**
     * Executes the statement and maps nine columns by position. The ResultSet is not closed here,
     * but closing the caller's statement closes it. A NULL jobId comes back as 0, and the boolean
     * is read through the getBoolean hook.
     */
    private List<OperatorMessageDTO> mapOperatorMessageResultSet(PreparedStatement pstmt) throws SQLException {
        List<OperatorMessageDTO> operatorMessages = new ArrayList<>();
        ResultSet rs = pstmt.executeQuery();
        while (rs.next()) {
            long generatedID = rs.getLong(1);
            int jobId = rs.getInt(2);
            String messageContent = rs.getString(3);
            String operatorResponse = rs.getString(4);
            Date messageTimestamp = rs.getTimestamp(5);
            Date responseTimestamp = rs.getTimestamp(6);
            String descriptorCode = rs.getString(7);
            String routingCode = rs.getString(8);
            Boolean shouldReply = getBoolean(rs, 9);
            OperatorMessageDTO dto = new OperatorMessageDTO(jobId, messageContent, operatorResponse, messageTimestamp, responseTimestamp, descriptorCode, routingCode, shouldReply);
            dto.generatedID = generatedID;
            operatorMessages.add(dto);
        }

        return operatorMessages;

    }

    private final String DELETE_JOBINPUT_QUERY = "delete from " + getJobInputTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobInput(long jobId) throws SQLException {

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINPUT_QUERY)) {
            pstmt.setLong(1, jobId);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete job input entry with id " + jobId});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete job input values " + e.getMessage()});
        }
    }
    private final String DELETE_JOBOUTPUT_QUERY = "delete from " + getJobOutputTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobOutput(long jobId) throws SQLException {

        try ( Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBOUTPUT_QUERY)) {
            pstmt.setLong(1, jobId);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete job output"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete job output values " + e.getMessage()});
        }
    }
    /**
     * Selects inputs that finished at or before the cutoff and ended in one of four terminal
     * statuses.
     */
    private final String SELECT_JOBINPUTS_FOR_COMPLETED_QUERY = "select * from " + getJobInputTable() + " WHERE jobQCompletedTimestamp <= ?  and status in('TERMINATED','ABORTED','CANCELED','ERROR')";

    @Override
    public List<JobInputDTO> findJobInputsForCompletedTimestamp(long completedTimestamp) throws SQLException {
        try ( Connection conn = getConnection();  PreparedStatement pstmt = conn.prepareStatement(SELECT_JOBINPUTS_FOR_COMPLETED_QUERY)) {
            pstmt.setTimestamp(1, new Timestamp(completedTimestamp));
            List<JobInputDTO> result = mapJobInputResultSet(pstmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return result;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter job input values " + e.getMessage()});
        }
        return Collections.emptyList();
    }
    private final String SELECT_JOBINPUTS_QUERY = "select * from " + getJobInputTable() + "  where nodeid = ? order by id asc";

    @Override
    public List<JobInputDTO> restoreJobInputs() throws SQLException {
        String nodeID = EBPConfig.getNodeID();
        checkAndUpdateDatabase();
        List<JobInputDTO> jobInputs = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_JOBINPUTS_QUERY)) {
            stmt.setString(1, nodeID);
            jobInputs = mapJobInputResultSet(stmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could not restore the job input values " + e.getMessage()});
        }
        return jobInputs;
    }
    protected final String SET_JOB_INPUT_NODEID_SQL = "UPDATE " + getJobInputTable() + " SET nodeid = ? WHERE nodeid is null";

    @Override
    public synchronized void updateJobInputNodeIds() throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(SET_JOB_INPUT_NODEID_SQL)) {

                String nodeId = EBPConfig.getNodeID();
                pstmt.setString(1, nodeId);
                pstmt.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update the job input values " + e.getMessage()});
            throw e;
        }
    }
    protected final String UPDATE_JOB_INPUT_NODEID_SQL = "UPDATE " + getJobInputTable() + " SET nodeid = ? WHERE nodeid = ?";

    @Override
    public synchronized void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException {
        checkAndUpdateDatabase();
        try {
            try (Connection conn = getConnection();
                    PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_NODEID_SQL)) {

                pstmt.setString(1, newNodeId);
                pstmt.setString(2, oldNodeId);
                pstmt.executeUpdate();
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update the job input values " + e.getMessage()});
            throw e;
        }
    }
    /**
     * Although both joins are LEFT, the WHERE clause tests columns of both joined tables. So only
     * outputs with a matching queue card and at least one step assign outside SYSIN, SYSERR and
     * SYSOUT are returned. DISTINCT removes repeats when several such rows match one output. The
     * newest outputs come first.
     */
    private final String SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY = "select DISTINCT joboutput.* from " + getJobOutputTable() + " joboutput "
            + "left join " + getJobQueueTable() + " jobqueue on joboutput.id  = jobqueue.refjoboutputid "
            + "left join " + getJobStepAssignTable() + " jobstepassign on joboutput.id = jobstepassign.refjoboutputid "
            + " where jobqueue.jnm = ? "
            + " and jobqueue.msgclass = ? "
            + " and jobqueue.[type] = ? "
            + " and jobqueue.isInheritedCard = ?"
            + " and jobqueue.isDefaultCard  = ? "
            + " and jobstepassign.stepname not in ('SYSIN','SYSERR','SYSOUT')"
            + " order by joboutput.outqcreatetimestamp desc ";

    @Override
    public List<JobOutputDTO> filterJobOutputByJobQueueFilter(String jobName, String messageClass, String type, boolean isInheritedCard, boolean isDefaultCard) throws SQLException {
        String filterQuery = SELECT_JOBOUTPUT_BY_JOBQUEUE_FILTER_QUERY;
        List<JobOutputDTO> jobOutputs = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement preparedStatement = conn.prepareStatement(filterQuery)) {
            preparedStatement.setString(1, jobName);
            preparedStatement.setString(2, messageClass);
            preparedStatement.setString(3, type);
            setBoolean(preparedStatement, 4, isInheritedCard);
            setBoolean(preparedStatement, 5, isDefaultCard);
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
                boolean isSpoolFile = getBoolean(rs, 9);
                String outQlastCompletedStep = rs.getString(10);
                Date outQCreateTimestamp = rs.getTimestamp(11);
                JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
                dto.generatedID = generatedID;
                dto.jobInputGeneratedID = refId;
                jobOutputs.add(dto);
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter job outputs values " + e.getMessage()});
        }
        return jobOutputs;
    }
    private final String SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT joboutput.* from " + getJobOutputTable() + " joboutput where joboutput.jobqid in (%s)";

    @Override
    public List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIdList) throws SQLException {
        // One placeholder is made per job number: [5, 7, 9] gives "in (?, ?, ?)". An empty list
        // gives "in ()", which standard SQL does not accept, so the error is logged and an empty
        // list is returned.
        String filterQuery = String.format(SELECT_JOBOUTPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
        List<JobOutputDTO> jobOutputs = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement preparedStatement = conn.prepareStatement(filterQuery)) {
            int index = 1;
            for (Integer jobId : jobIdList) {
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
                boolean isSpoolFile = getBoolean(rs, 9);
                String outQlastCompletedStep = rs.getString(10);
                Date outQCreateTimestamp = rs.getTimestamp(11);
                JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
                dto.generatedID = generatedID;
                dto.jobInputGeneratedID = refId;
                jobOutputs.add(dto);
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter job outputs values " + e.getMessage()});
        }
        return jobOutputs;
    }
    private final String SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY = "select DISTINCT jobinput.* from " + getJobInputTable() + " jobinput where jobinput.jobqid in (%s)";

    @Override
    public List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIdList) throws SQLException {
        String filterQuery = String.format(SELECT_JOBINPUT_BY_JOB_ID_LIST_QUERY, jobIdList.stream().map(v -> "?").collect(Collectors.joining(", ")));
        List<JobInputDTO> jobInputs = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement preparedStatement = conn.prepareStatement(filterQuery)) {
            int index = 1;
            for (Integer jobId : jobIdList) {
                preparedStatement.setObject(index++, jobId);
            }
            jobInputs = mapJobInputResultSet(preparedStatement);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter job inputs values " + e.getMessage()});
        }
        return jobInputs;
    }
    /**
     * The alias ji is required, because the condition text from JobListFilter and the optional
     * join both refer to it.
     */
    private final String SELECT_JOBINPUTS_FILTER_QUERY = "select ji.* from " + getJobInputTable() + " ji ";
    private final String COUNT_JOBINPUTS_FILTER_QUERY = "select count (ji.*) from " + getJobInputTable() + " ji ";
    private final String ORDER_JOBINPUTS_SUBMIT = " order by jobQSubmitTimestamp desc";

    @Override
    public List<JobInputDTO> filterJobInputs(JobListFilter filter) throws SQLException {
        String joinClause = "";
        // The output table is joined only when a status code is being filtered on. No value is
        // bound for it here.
        if (filter.statuscode != null) {
            joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
        }
        String filterQuery = SELECT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition() + " order by jobQSubmitTimestamp desc";
        // Paging is applied only when both start and size are set. A filter with only one of them
        // returns every match.
        if (filter.start != null && filter.size != null) {
            filterQuery += " LIMIT ? OFFSET ?";
        }
        List<JobInputDTO> list = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(filterQuery)) {
            int indexOfFilter = 1;
            if (filter.hasId()) {
                stmt.setInt(indexOfFilter++, filter.id);
            }
            if (filter.name != null) {
                // Name and user are matched as substrings here, the same way countJobInputs binds
                // them, so the count agrees with the list for the same filter.
                stmt.setString(indexOfFilter++, "%" + filter.name + "%");
            }
            if (filter.propertyClass != null && !filter.propertyClass.isEmpty()) {
                // A comma-separated class list binds one value per piece: "A,B" binds "A" then
                // "B". The condition must therefore contain as many placeholders as the split
                // yields.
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
                stmt.setString(indexOfFilter++, "%" + filter.user + "%");
            }
            if (filter.status != null) {
                stmt.setString(indexOfFilter++, filter.status);
            }
            if (filter.statusMessage != null) {
                stmt.setString(indexOfFilter++, "%" + filter.statusMessage + "%");
            }
            // Date filters are converted to timestamps taken from the filter's own Date getters.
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
            if (filter.start != null && filter.size != null) {
                stmt.setInt(indexOfFilter++, filter.size);
                stmt.setInt(indexOfFilter++, filter.start);
            }
            list = mapJobInputResultSet(stmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter jobinputs values " + e.getMessage()});
        }
        return list;
    }

    @Override
    public Long countJobInputs(JobListFilter filter) throws SQLException {
        Long count = 0l;
        String joinClause = "";
        if (filter.statuscode != null) {
            joinClause += " left join " + getJobOutputTable() + " jo on ji.id = jo.refjobinputid ";
        }
        // the count query has no LIMIT/OFFSET, so no paging parameters are bound
        String filterQuery = COUNT_JOBINPUTS_FILTER_QUERY + joinClause + filter.getJobInputFilterCondition();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(filterQuery)) {
            int indexOfFilter = 1;
            if (filter.hasId()) {
                stmt.setInt(indexOfFilter++, filter.id);
            }
            if (filter.name != null) {
                stmt.setString(indexOfFilter++, "%" + filter.name + "%");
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
                stmt.setString(indexOfFilter++, "%" + filter.user + "%");
            }
            if (filter.status != null) {
                stmt.setString(indexOfFilter++, filter.status);
            }
            if (filter.statusMessage != null) {
                stmt.setString(indexOfFilter++, "%" + filter.statusMessage + "%");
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

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    count = rs.getLong(1);
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not filter jobinputs values " + e.getMessage()});
        }
        return count;
    }

    private List<JobInputDTO> mapJobInputResultSet(PreparedStatement pstmt) throws SQLException {
        // Maps 22 columns by position: the id, then the insert columns in their insert order,
        // ending with resources, priority and nodeid. It works for "select *" and for the "ji.*"
        // and "jobinput.*" forms, because those return only input columns.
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
            // A stored 0 or NULL time becomes null, matching how insertJobInput stores an absent
            // value as NULL.
            if (jobQTime == 0) {
                jobQTime = null;
            }
            String jobQDataset = rs.getString(8);
            String status = rs.getString(9);
            String jobfileName = rs.getString(10);
            boolean isSpoolFileJob = getBoolean(rs, 11);
            String jobDisposition = rs.getString(12);
            Integer jobDebugPort = rs.getInt(13);
            if (jobDebugPort == 0) {
                jobDebugPort = null;
            }
            String jobOwnerUser = rs.getString(14);
            String jobOwnerGroups = rs.getString(15);
            Date jobQSubmitTimestamp = rs.getTimestamp(16);
            Date jobQInitiatedTimestamp = rs.getTimestamp(17);
            Date jobQCompletedTimestamp = rs.getTimestamp(18);
            String jobQLastMessage = rs.getString(19);
            String resources = rs.getString(20);
            // Priority keeps 0 when the column is NULL, unlike the time and debug port above.
            Integer jobPriority = rs.getInt(21);
            String nodeID = rs.getString(22);

            // The constructor takes jobfileName after resources, not in column order, so new
            // fields must be placed to match the constructor's parameter list.
            JobInputDTO dto = new JobInputDTO(jobQId, jobQName, jobQClass, jobQType, jobQMsgClass, jobQTime, jobQDataset,
                    status, isSpoolFileJob, jobDisposition, jobDebugPort, jobOwnerUser, jobOwnerGroups,
                    jobQSubmitTimestamp, jobQInitiatedTimestamp, jobQCompletedTimestamp, jobQLastMessage, resources, jobfileName, jobPriority, nodeID);
            dto.persistID = generatedID;
            jobInputs.add(dto);
        }
        return jobInputs;
    }
    private final String SELECT_JOBOUTPUT_QUERY = "select * from " + getJobOutputTable() + " order by id asc";

    @Override
    public List<JobOutputDTO> restoreJobOutputs() throws SQLException {
        checkAndUpdateDatabase();
        List<JobOutputDTO> jobOutputs = new ArrayList<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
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
                boolean isSpoolFile = getBoolean(rs, 9);
                String outQlastCompletedStep = rs.getString(10);
                Date outQCreateTimestamp = rs.getTimestamp(11);
                JobOutputDTO dto = new JobOutputDTO(outQId, outQName, outQReturnCode, outQMessageClass, outQLastMessage, status, isSpoolFile, outQlastCompletedStep, outQCreateTimestamp);
                dto.generatedID = generatedID;
                dto.jobInputGeneratedID = refId;
                jobOutputs.add(dto);
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could not restore the job output values " + e.getMessage()});
        }
        return jobOutputs;
    }
    private final String SELECT_STEPASCC_QUERY = "select * from " + getJobSCCTable() + " order by id asc";

    @Override
    public List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException {
        checkAndUpdateDatabase();
        List<StepConditionCheckDTO> stepConditionChecks = new ArrayList<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
            try ( ResultSet rs = stmt.executeQuery(SELECT_STEPASCC_QUERY)) {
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
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the step assign values " + e.getMessage()});
        }
        return stepConditionChecks;
    }
    private final String SELECT_STEPASSIGN_QUERY = "select * from " + getJobStepAssignTable() + " order by id asc";

    @Override
    public List<StepAssignDTO> restoreStepAssigns() throws SQLException {
        checkAndUpdateDatabase();
        List<StepAssignDTO> stepAssigns = new ArrayList<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
            try ( ResultSet rs = stmt.executeQuery(SELECT_STEPASSIGN_QUERY)) {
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
                    StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName, stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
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
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the step assign values " + e.getMessage()});
        }
        return stepAssigns;
    }
    private final String SELECT_QUEUECARD_QUERY = "select * from " + getJobQueueTable() + " order by id asc";

    @Override
    public List<QueueCardDTO> restoreQueueCards() throws SQLException {
        checkAndUpdateDatabase();
        List<QueueCardDTO> queueCards = new ArrayList<>();
        try ( Connection conn = getConnection();
                Statement stmt = conn.createStatement()) {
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
                boolean isDefaultCard = getBoolean(rs, 13);
                boolean isInheritedCard = getBoolean(rs, 14);
                QueueCardDTO dto = new QueueCardDTO(stepName, type, msgclass, disposition, destination, jnm, fno, lst, priority, isDefaultCard, isInheritedCard);
                dto.generatedID = generatedID;
                dto.jobOutputGeneratedID = refId;
                dto.jobId = jobQId;
                queueCards.add(dto);
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the queue cards values " + e.getMessage()});
        }
        return queueCards;
    }
    private final String SELECT_ALL_DTRSETP_QUERY = "select * from " + getDTRSETPTable();

    @Override
    public Map<String, String> restoreDTSETP() throws SQLException {
        checkAndUpdateDatabase();
        Map<String, String> dtrsetp = new HashMap<>();
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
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
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the DTRSETP values " + e.getMessage()});
        }
        return dtrsetp;
    }
    private final String INSERT_DTRSETP_SQL = "INSERT INTO " + getDTRSETPTable() + "(keyval,value)"
            + " VALUES(?,?)";

    @Override
    public synchronized void storeDTRSETP(Map<String, String> dtrsetpValues) {
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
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
            EBP.log(true, "HCI001E", new Object[]{"Could not store the DTRSETP values " + e.getMessage()});
        }
    }
    private final String DELETE_ALL_DTRSETP_QUERY = "delete from " + getDTRSETPTable();

    @Override
    public synchronized void deleteDTRSETP() {
        try ( Connection conn = getConnection();  Statement stmt = conn.createStatement()) {
            stmt.executeUpdate(DELETE_ALL_DTRSETP_QUERY);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete the DTRSETP values " + e.getMessage()});
        }
    }
    private final String DELETE_JOBCLASS_QUERY = "delete from " + getJobClassTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobClass(long classID) throws SQLException {

        try ( Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBCLASS_QUERY)) {
            pstmt.setLong(1, classID);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete job class"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete the job class values " + e.getMessage()});
        }
    }
    private final String DELETE_JOBINIT_QUERY = "delete from " + getJobInitTable() + " WHERE id = ?";

    @Override
    public synchronized void deleteJobInit(long initID) throws SQLException {

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(DELETE_JOBINIT_QUERY)) {
            pstmt.setLong(1, initID);
            int affectedRows = pstmt.executeUpdate();
            if (affectedRows != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not delete job input"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not delete the job initiator values " + e.getMessage()});
        }

    }
    /**
     * Only the fields that change while a job runs are rewritten. The job number, name, parent
     * input and creation time stay as inserted.
     */
    private final String UPDATE_JOB_OUTPUT_SQL = "UPDATE " + getJobOutputTable() + " SET outqreturncode = ?,  outqmessageclass = ?,  outqlastmessage = ?,  status = ?,  isspoolfile = ?,  outqlastcompletedstep = ? WHERE id = ?";

    @Override
    public void updateJobOutput(JobOutputDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_OUTPUT_SQL)) {
            pstmt.setInt(1, dto.outQReturnCode);
            pstmt.setString(2, dto.outQMessageClass);
            pstmt.setString(3, dto.outQLastMessage);
            pstmt.setString(4, dto.status);
            setBoolean(pstmt, 5, dto.isSpoolFile);
            pstmt.setString(6, dto.outQlastCompletedStep);
            pstmt.setLong(7, dto.generatedID);
            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job output"});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job output " + e.getMessage()});
        }
    }

    @Override
    public synchronized void storeDTRSETP(String key, String value) {
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_DTRSETP_SQL)) {
            pstmt.setString(1, key);
            pstmt.setString(2, value);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not store single DTRSETP value " + e.getMessage()});
        }
    }

    private final String UPDATE_DTRSETP_SQL = "UPDATE " + getDTRSETPTable() + " SET value = ?  WHERE keyval = ? ";

    @Override
    public void updateDTRSETP(String key, String value) {
        checkAndUpdateDatabase();
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_DTRSETP_SQL)) {
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            pstmt.executeUpdate();
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update single DTRSETP value " + e.getMessage()});
        }
    }
    private final String SELECT_KEY_DTRSETP_QUERY = "select value from " + getDTRSETPTable() + " WHERE keyval = ? ";

    @Override
    public String findDTRSETP(String keyval) {
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_KEY_DTRSETP_QUERY)) {
            stmt.setString(1, keyval);
            try ( ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                }
            } catch (SQLException ex) {
                EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + ex.getMessage()});
            }
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return null;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
        }
        return null;
    }

    /**
     * The 25 columns are listed in a fixed order that getGDGFiles reads by position. The table
     * name is wrapped in double quotes, so standard SQL treats it as a case-exact identifier.
     */
    protected final String SELECT_ROOT_GDG_DCB_DATA = "SELECT DSNAME, LRECL, DSORG, ORIENTATION, PROTOTYPE, RECFM, RECMIN, "
            + "RECAVG, CHARSET, BLKSIZE, GDG_LIMIT, KEYLEN, KEYOFF, "
            + "ALTKEYOFFS, ALTKEYLENS, ALTKEYDUPS, ALTKEYGROUPS, "
            + "LABEL, EXPDT, REUSE, RELATE, ASSOCIATES, PATH, UPDATE_USER, UPDATE_TS "
            + "from \"" + getDCBDBTable() + "\" ";

    /**
     * Returns a builder rather than a string so a caller can append its paging clause. The result
     * feeds executeSelectRootGDGdcbQuery, which binds the optional name and then the two paging
     * values.
     */
    protected StringBuilder prepareRootGdgDcbQuery(String gdgName, String sortBy, String sort) {
        StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
        sb.append(" where DSORG='GDG' ");
        if (gdgName != null && !gdgName.trim().isEmpty()) {
            sb.append(" and DSNAME like ? ");
        }
        // sort column and direction go into the SQL text, so only plain column names and asc/desc are allowed
        if (sortBy != null && sortBy.matches("[A-Za-z0-9_.]+")) {
            // Any direction other than "desc" (case-insensitive, ignoring spaces) becomes
            // ascending: " DESC " gives desc, and "descending" or null gives asc.
            String direction = sort != null && "desc".equalsIgnoreCase(sort.trim()) ? "desc" : "asc";
            sb.append(" order by " + sortBy + " " + direction);
        }
        return sb;
    }

    /**
     * The query must contain, after the optional name placeholder, two paging placeholders that
     * take the row offset and then the page size. pageSize 20 and pageIndex 3 bind 60 then 20. The
     * method returns null, not an empty list, when anything fails.
     */
    protected List<GDGDataDTO> executeSelectRootGDGdcbQuery(String gdgName, int pageSize, int pageIndex, String selectQuery) {
        int parameterIndex = 1;
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(selectQuery)) {
            if (gdgName != null && !gdgName.trim().isEmpty()) {
                // The name is upper-cased and used as a prefix pattern: "my.gdg" becomes
                // "MY.GDG%".
                stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
            }
            stmt.setInt(parameterIndex++, (pageSize * pageIndex));
            stmt.setInt(parameterIndex++, pageSize);

            List<GDGDataDTO> list = this.getGDGFiles(stmt);

            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return list;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
        }
        return null;
    }

    @Override
    public List<GDGDataDTO> getGenerationGDGdcbData(String gdgName) {
        StringBuilder sb = new StringBuilder(SELECT_ROOT_GDG_DCB_DATA);
        sb.append(" where DSORG!='GDG' and GDG_LIMIT is not null");
        if (gdgName != null && !gdgName.trim().isEmpty()) {
            sb.append(" and DSNAME like ? ");
        }
        sb.append(" order by update_ts ");

        String selectQuery = sb.toString();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(selectQuery)) {
            if (gdgName != null && !gdgName.trim().isEmpty()) {
                stmt.setString(1, gdgName.toUpperCase() + "%");
            }
            List<GDGDataDTO> list = this.getGDGFiles(stmt);
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
            return list;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DTRSETP values " + e.getMessage()});
        }
        return null;
    }

    /**
     * Maps each row using columns 1 to 11, 18, 19, 24 and 25. Columns 12 to 17 and 20 to 23 are
     * not copied. A NULL text value becomes the literal string "null".
     */
    protected List<GDGDataDTO> getGDGFiles(PreparedStatement preparedStatement) throws Exception {
        try {
            List<GDGDataDTO> dtoList = new ArrayList<>();
            try ( ResultSet rs = preparedStatement.executeQuery();) {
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
                    // A NULL UPDATE_TS fails here. The failure is rethrown below as a plain
                    // Exception that keeps only the message.
                    Timestamp ts = rs.getTimestamp(25);
                    gdg.setUpdate_ts(new java.util.Date(ts.getTime()));
                    dtoList.add(gdg);
                }
            }
            return dtoList;
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }
    protected final String COUNT_ROOT_GDG_DCB_DATA = "SELECT count(*) total from \"" + getDCBDBTable() + "\" where DSORG='GDG' ";

    @Override
    public int countRootGDGdcbData(String gdgName) {
        StringBuilder sb = new StringBuilder(COUNT_ROOT_GDG_DCB_DATA);
        if (gdgName != null && !gdgName.trim().isEmpty()) {
            sb.append(" and DSNAME like ? ");
        }
        String selectQuery = sb.toString();
        int parameterIndex = 1;
        try ( Connection conn = getConnection()) {
            try ( PreparedStatement stmt = conn.prepareStatement(selectQuery)) {
                if (gdgName != null && !gdgName.trim().isEmpty()) {
                    stmt.setString(parameterIndex++, gdgName.toUpperCase() + "%");
                }
                try ( ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt("total");
                    }
                }
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
            }
            return 0;
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not select the DCBDB values " + e.getMessage()});
        }
        return 0;
    }

    /**
     * Runs caller-supplied SQL text as is and maps the first row by column label. It returns null
     * when there is no row or after a printed or logged failure.
     */
    public JobUniqueIdDTO executeSelectAcquireJobUniqueIdQuery(String jobUniqueIdQuery) {
        try ( Connection conn = getConnection();
				Statement stmt = conn.createStatement()) {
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
			} catch (SQLException ex) {
				System.out.println(ex.getMessage());
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id " + e.getMessage()});
		}
		return null;
    }

    /**
     * The caller's query must label its value nextval. A NULL comes back as 0 through getInt, and
     * failures lead to null.
     */
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
    	checkAndUpdateDatabase();
        try ( Connection conn = getConnection();
				Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
				while (rs.next()) {
					Integer id = rs.getInt("nextval");
					return id;
				}
			} catch (SQLException ex) {
				System.out.println(ex.getMessage());
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
		}
		return null;
    }
    private final String SELECT_STEPASSIGN_SELECT_QUERY = "select * from " + getJobStepAssignTable() + " where refjoboutputid=? order by id asc";

    @Override
    public List<StepAssignDTO> restoreStepAssigns(long jobId) throws SQLException {
        checkAndUpdateDatabase();
        List<StepAssignDTO> stepAssigns = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_STEPASSIGN_SELECT_QUERY)) {
            stmt.setLong(1, jobId);
            try ( ResultSet rs = stmt.executeQuery()) {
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
                    StepAssignDTO dto = new StepAssignDTO(failure, stepinput, stepappend, stepclean, stepName, stepddName, stepmsgclass, stepWriter, steprc, stepdatasetname, stepForm, stepCommentName);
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
            EBP.log(true, "HCI001E", new Object[]{"Could not restore the step assign values " + e.getMessage()});
        }
        return stepAssigns;
    }

    private final String SELECT_QUEUECARD_SELECT_QUERY = "select * from " + getJobQueueTable() + " where refjoboutputid=? order by id asc";

    @Override
    public List<QueueCardDTO> restoreQueueCards(long jobId) throws SQLException {
        checkAndUpdateDatabase();
        List<QueueCardDTO> queueCards = new ArrayList<>();
        try ( Connection conn = getConnection();  PreparedStatement stmt = conn.prepareStatement(SELECT_QUEUECARD_SELECT_QUERY)) {
            stmt.setLong(1, jobId);
            try ( ResultSet rs = stmt.executeQuery()) {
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
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not store the queue card values " + e.getMessage()});
        }
        return queueCards;
    }

    @Override
    public void insertEBPPlexConfigAction(EBPPlexConfigActionDTO dto) {
        String insertSQL = "INSERT INTO " + getEBPPlexConfigActionTable() + " (ACTION, ACTIONID, NODEID, KEYCONFIG, VALUECONFIG) VALUES (?, ?, ?, ?, ?)";
        try ( Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(insertSQL)) {

            stmt.setString(1, dto.action.name());
            stmt.setString(2, dto.actionID);
            stmt.setString(3, dto.nodeId);
            stmt.setString(4, dto.keyconfig);
            stmt.setString(5, dto.valueconfig);

            stmt.executeUpdate();

            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could not store the ebp plex config action " + e.getMessage()});
        }
    }

    @Override
    public void deleteEBPPlexConfigAction(long id) {
        String deleteSQL = "DELETE FROM " + getEBPPlexConfigActionTable() + " WHERE ID = ?";

        try ( Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(deleteSQL)) {

            stmt.setLong(1, id);
            stmt.executeUpdate();

            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could not delete the ebp plex config action " + e.getMessage()});
        }
    }

    @Override
    public List<EBPPlexConfigActionDTO> getAllEBPPlexConfigActions() {
        String selectSQL = "SELECT * FROM " + getEBPPlexConfigActionTable();
        List<EBPPlexConfigActionDTO> results = new ArrayList<>();

        try ( Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement(selectSQL);  ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                EBPPlexConfigActionDTO dto = new EBPPlexConfigActionDTO(
                        rs.getLong("ID"),
                        rs.getString("ACTION"),
                        rs.getString("ACTIONID"),
                        rs.getString("NODEID"),
                        rs.getString("KEYCONFIG"),
                        rs.getString("VALUECONFIG")
                );
                results.add(dto);
            }
        } catch (Exception e) {
            EBP.log(false, "HCI001E", new Object[]{"Could fetch the ebp plex config actions " + e.getMessage()});
        }

        return results;
    }

    /**
     * Creates each missing table and, right after it, that table's constraint script, then creates
     * missing sequences. For the unique-id table it also tops the number pool up to its full 90000
     * entries. The commit is issued only when auto-commit is off.
     */
    protected void executeMetadataScripts(boolean isUpperCase, Map<String, String> tableCreateScripts, Map<String, String> tableConstraintScripts, Map<String, String> sequenceCreateScripts) throws ClassNotFoundException, SQLException {
        try (  Connection con = getConnection();) {
            // Loads the JDBC driver class named by the inherited driver field when one is set.
            // This happens after the connection above has already been opened.
            if (driver != null) {
                Class.forName(driver);
            }
            for (Map.Entry<String, String> tablesAndScripts : tableCreateScripts.entrySet()) {
                String tableKey = tablesAndScripts.getKey();
                // Some databases report table names in upper case, so the lookup key may be
                // upper-cased. The original key is still used to find the constraint script and to
                // compare against the unique-id table name.
                String searchKey = isUpperCase ? tableKey.toUpperCase() : tableKey;
                // Any failure for one table, whether creating it, adding constraints or seeding,
                // is swallowed by an empty catch, so the remaining tables are still processed.
                try {
                    if (!doesTableExist(con, searchKey)) {
                        Statement stmt = con.createStatement();
                        stmt.executeUpdate(tablesAndScripts.getValue());
                        stmt.close();
                        if (tableConstraintScripts.containsKey(tableKey)) {
                            Statement constraintStatement = con.createStatement();
                            constraintStatement.executeUpdate(tableConstraintScripts.get(tableKey));
                            constraintStatement.close();
                        }
                    }
                    if (tableKey.equals(getJobUniqueIdTable())) {
                    	long totalUniqueIds = countJobUniqueIds();
                    	// A full pool holds 10000 to 99999, which is 90000 rows. With 89950 rows
                    	// present, the existing numbers are passed as the ignore list and only the
                    	// 50 missing ones are inserted.
                    	if (totalUniqueIds != 90000) {
                    		List<JobUniqueIdDTO> restoreJobUniqueIds = restoreJobUniqueIds();
                    		List<Integer> uniqueIds = restoreJobUniqueIds.stream().map(juid -> juid.uniqueId).collect(Collectors.toList());
                    		insertJobUniqueId(uniqueIds);
                    	}
                    }
                } catch (Exception e) {
                }
            }
            if (!con.getAutoCommit()) {
                con.commit();
            }
            // The sequence loop has no per-item catch, so the first failure stops it, and the
            // outer catch logs the failure.
            for (Map.Entry<String, String> sequencesAndScripts : sequenceCreateScripts.entrySet()) {
                String sequenceKey = sequencesAndScripts.getKey();
                String searchKey = isUpperCase ? sequenceKey.toUpperCase() : sequenceKey;
                if (!doesSequenceExist(con, searchKey)) {
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate(sequencesAndScripts.getValue());
                    stmt.close();
                }
            }
            if (!con.getAutoCommit()) {
                con.commit();
            }
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not create tables " + e.getMessage()});
        }
    }

    /**
     * Hook for how booleans are bound. The base version uses the driver's native boolean. Inserts,
     * updates and filters in this class all bind flags through it.
     */
    protected void setBoolean(PreparedStatement ps, int parameterIndex, boolean value) throws SQLException {
        ps.setBoolean(parameterIndex, value);
    }

    /**
     * Hook for reading booleans by label. JDBC getBoolean returns false for SQL NULL, so NULL and
     * false read the same.
     */
    protected boolean getBoolean(ResultSet set, String column) throws SQLException {
        return set.getBoolean(column);
    }

    /**
     * Positional form of the boolean hook, used by the mappers that read columns by index.
     */
    protected boolean getBoolean(ResultSet set, int index) throws SQLException {
        return set.getBoolean(index);
    }
}
