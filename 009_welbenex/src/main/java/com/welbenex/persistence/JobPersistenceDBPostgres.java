/*
 * Supplies the PostgreSQL flavour of the job persistence layer: the DDL for the job, node, GDG,
 * tape and log tables, unique constraints on the job input and output tables, the job id sequence,
 * and Postgres-specific queries. The constructor loads these scripts into insertion-ordered maps.
 * checkAndUpdateDatabase hands the maps to the inherited executeMetadataScripts in two passes,
 * tables with their constraints first and the sequence second, and skips both when the database is
 * read-only. getConnection and checkConnectionReadOnlyStatus share the hasCheckedForReadOnly and
 * isDatabaseReadOnly flags, so whichever call runs the check first decides whether later
 * connections are marked read-only.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the generic JDBC persistence class and supplies only the Postgres dialect: DDL, sequence
 * use, pagination syntax and the table-existence probe.
 */
public class JobPersistenceDBPostgres extends JobPersistenceDBGeneric {

    /**
     * Runs after all field initializers, so every script string below is already built when it is
     * stored. Map insertion order is creation order: job input goes in before job output and job
     * properties, and job output goes in before step assign, queue card and step condition check,
     * because those tables declare REFERENCES to the earlier ones.
     */
    protected JobPersistenceDBPostgres() {
        tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        tablesAndTheirCreateScripts.put(getJobSCCTable(), CREATE_STEPCC_SCRIPT);
        tablesAndTheirCreateScripts.put(getPropertyChangeLogTable(), CREATE_PROPERTY_CHANGE_LOG_SCRIPT);
        tablesAndTheirCreateScripts.put(getOperatorMessageTable(), CREATE_OPERATOR_MESSAGE_SCRIPT);
        tablesAndTheirCreateScripts.put(getConsoleLogMessagesTable(), CREATE_LOG_MESSAGE_SCRIPT);
        tablesAndTheirCreateScripts.put(getEBPPlexActionTable(), CREATE_EBP_PLEX_ACTION_SCRIPT);
        tablesAndTheirCreateScripts.put(getEBPNodeTable(), CREATE_EBP_NODE_SCRIPT);
        tablesAndTheirCreateScripts.put(getEBPDataLockingTable(), CREATE_EBP_DATA_LOCKING_SCRIPT);
        tablesAndTheirCreateScripts.put(getEBPPlexConfigActionTable(), CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobDDHistoryTable(), CREATE_JOB_DD_HISTORY_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobPropertiesTable(), CREATE_JOB_PROPERTIES_SCRIPT);
        tablesAndTheirCreateScripts.put(getGDGPropsTable(), CREATE_GDG_PROPS_TABLE);
        tablesAndTheirCreateScripts.put(getTapeDatasetsTable(), CREATE_TAPE_DATASETS_POSTGRES);

        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);

        sequencesAndTheirCreateScripts = new LinkedHashMap<>();
        sequencesAndTheirCreateScripts.put(getJobIDSequence(), CREATE_JOB_ID_SEQUENCE_SCRIPT);

        // Picks the single oldest available row; ties on updateat fall back to the lower id, so
        // two available rows with equal updateat and ids 5 and 9 yield row 5.
        SELECT_JOB_UNIQUE_ID_QUERY = "select *  from " + getJobUniqueIdTable() + " where isavailable = true " +
                " order by updateat asc, id asc  limit 1";

        // Each call to nextval advances the job id sequence by one and returns the new value.
        SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "select nextval('" + getJobIDSequence() + "')";

    }

    /**
     * Holds the per-class resource limits, stored as plain integers, along with the partition and
     * node each class belongs to.
     */
    private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE " + getJobClassTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY," +
            "   jobclass VARCHAR NOT NULL," +
            "   jobtype VARCHAR NOT NULL," +
            "   jobmaxcputime INTEGER,  " +
            "  jobmaxmemorysize INTEGER,  " +
            "  jobmaxnetworksize INTEGER,  " +
            "  jobmaxfilesize INTEGER,  " +
            "  jobmaxwalltime INTEGER,  " +
            "  partitionname VARCHAR,  " +
            "  created TIMESTAMP,  " +
            "  nodeid VARCHAR);";

    // CREATE JOB DD HISTORY TABLE
    private final String CREATE_JOB_DD_HISTORY_SCRIPT = "CREATE TABLE " + getJobDDHistoryTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY,  " +
            "  refjobinputid INTEGER,  " +
            "  stepname VARCHAR(255) NOT NULL,  " +
            "  ddname VARCHAR(255) NOT NULL,  " +
            "  dddsn VARCHAR(255) NOT NULL,  " +
            "  filepath VARCHAR(1024) NOT NULL,  " +
            "  catalogtype VARCHAR(50) NOT NULL,   " +
            "  disposition VARCHAR(50) NOT NULL,    " +
            "  filetype VARCHAR(50) NOT NULL  " +
            "  );";

    /**
     * Keyed by dataset_name, so a second insert for the same dataset name fails instead of adding
     * a row.
     */
    private final String CREATE_TAPE_DATASETS_POSTGRES = "CREATE TABLE " + getTapeDatasetsTable() + "( " +
            "dataset_name VARCHAR(255) PRIMARY KEY, " +
            "retention_type VARCHAR(50) NOT NULL, " +
            "retention_days INTEGER, " +
            "expiration_date DATE);";

    /**
     * created_at is filled by the server when an insert omits it.
     */
    private final String CREATE_LOG_MESSAGE_SCRIPT = "CREATE TABLE " + getConsoleLogMessagesTable() +
            "(id BIGSERIAL PRIMARY KEY," +
            "nodeid VARCHAR(50)," +
            "text_column VARCHAR(1000)," +
            "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";


    /**
     * Each row records one lock on a dataset for a job on a node, with its intent, use count and
     * term.
     */
    private final String CREATE_EBP_DATA_LOCKING_SCRIPT = "CREATE TABLE " + getEBPDataLockingTable() +
            " (" +
            "id BIGSERIAL PRIMARY KEY, " +
            "resourcedsn VARCHAR(255), " +
            "resourcejobid INT, " +
            "nodeid VARCHAR(255), " +
            "resourceintent VARCHAR(255), " +
            "resourceusecount INT, " +
            "resourceterm VARCHAR(255), " +
            "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP " +
            ");";

    /**
     * The NOW() default applies only on insert, so any later update must set last_updated itself
     * or setNodesToInactive will mark the node inactive ten minutes after its first row was
     * written.
     */
    private final String CREATE_EBP_NODE_SCRIPT = "CREATE TABLE " + getEBPNodeTable() +
            " (" +
            "node_id VARCHAR(255) PRIMARY KEY, " +
            "ebp_version VARCHAR(255), " +
            "last_heartbeat TIMESTAMP, " +
            "status VARCHAR(50), " +
            "last_updated TIMESTAMP DEFAULT NOW()" +
            ")";

    // CREATE JOB S INIT TABLE
    private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE " + getJobInitTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY," +
            "   initiatorid INTEGER NOT NULL," +
            "   initiatorclass VARCHAR NOT NULL," +
            "   initstartat TIMESTAMP,  " +
            "  initstopat TIMESTAMP,  " +
            "  state VARCHAR,  " +
            "  currentjobid INTEGER,  " +
            "  nodeid VARCHAR(50))";

    // CREATE JOB INPUT TABLE
    private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE " + getJobInputTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  jobqid INTEGER, " +
            "  jobqname VARCHAR, " +
            "  jobqclass VARCHAR,  " +
            "  jobqtype VARCHAR,  " +
            "  jobqmsgclass VARCHAR,  " +
            "  jobqtime INTEGER,  " +
            "  jobqdataset VARCHAR,  " +
            "  status VARCHAR,  " +
            "  jobfileName VARCHAR,  " +
            "  isspoolfilejob BOOLEAN,  " +
            "  jobdisposition VARCHAR,  " +
            "  jobdebugport INTEGER,  " +
            "  jobowneruser VARCHAR,  " +
            "  jobownergroups VARCHAR,  " +
            "  jobqsubmittimestamp TIMESTAMP,  " +
            "  jobqinitiatedtimestamp TIMESTAMP,  " +
            "  jobqcompletedtimestamp TIMESTAMP,  " +
            "  jobqlastmessage VARCHAR,  " +
            "  resources VARCHAR,  " +
            "  jobpriority INTEGER,  " +
            "  nodeid VARCHAR )";


    /**
     * Property rows are deleted automatically when their job input row is deleted.
     */
    private final String CREATE_JOB_PROPERTIES_SCRIPT = "CREATE TABLE " + getJobPropertiesTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY," +
            "   refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE, " +
            "  propname VARCHAR, " +
            "  propvalue VARCHAR)";

    // CREATE JOB OUTPUT TABLE
    private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE " + getJobOutputTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  jobqid INTEGER, " +
            "  refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE, " +
            "  outqname VARCHAR, " +
            "  outqreturncode INTEGER, " +
            "  outqmessageclass VARCHAR, " +
            "  outqlastmessage VARCHAR, " +
            "  status VARCHAR, " +
            "  isspoolfile BOOLEAN, " +
            "  outqlastcompletedstep VARCHAR, " +
            "  outqcreatetimestamp TIMESTAMP)";

    // CREATE STEP ASSIGN TABLE
    private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE " + getJobStepAssignTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
            "  failure BOOLEAN, " +
            "  stepinput BOOLEAN, " +
            "  stepappend BOOLEAN, " +
            "  stepclean BOOLEAN, " +
            "  stepname VARCHAR, " +
            "  stepdname VARCHAR, " +
            "  stepmsgclass VARCHAR, " +
            "  stepwriter VARCHAR, " +
            "  steprc INTEGER, " +
            "  stepdatasetname VARCHAR, " +
            "  stepform VARCHAR, " +
            "  stepcommentname VARCHAR, " +
            "  stepstartdate TIMESTAMP, " +
            "  stependdate TIMESTAMP)";

    /**
     * One row per GDG base file name. If an insert omits them, gdg_limit defaults to 255,
     * empty_flag to false and scratch_flag to true.
     */
    private final String CREATE_GDG_PROPS_TABLE = "CREATE TABLE " + getGDGPropsTable() + "(" +
            "   filename VARCHAR(255) PRIMARY KEY," +
            "   gdg_limit INTEGER NOT NULL DEFAULT 255," +
            "   empty_flag BOOLEAN NOT NULL DEFAULT FALSE," +
            "   scratch_flag BOOLEAN NOT NULL DEFAULT TRUE," +
            "   created_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
            "   last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
            "   expiration_date TIMESTAMP" +
            ");";

    // CREATE STEP CONDITION CHECK TABLE
    private final String CREATE_STEPCC_SCRIPT = "CREATE TABLE " + getJobSCCTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
            "   stepname VARCHAR," +
            "   stepconditioncheck VARCHAR);";

    // CREATE QUEUE CARD TABLE
    private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE " + getJobQueueTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
            "   jobqid INTEGER," +
            "   type VARCHAR," +
            "   msgclass VARCHAR," +
            "   disposition VARCHAR," +
            "   destination VARCHAR," +
            "   jnm VARCHAR," +
            "   fno VARCHAR," +
            "   lst VARCHAR," +
            "   priority INTEGER," +
            "   stepname VARCHAR," +
            "   isDefaultCard BOOLEAN," +
            "   isInheritedCard BOOLEAN)";

    // CREATE PROPERTY CHANGE LOG TABLE
    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT = "CREATE TABLE " + getPropertyChangeLogTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  username VARCHAR, " +
            "  usergroups VARCHAR, " +
            "  propertyname VARCHAR, " +
            "  oldvalue VARCHAR, " +
            "  newvalue VARCHAR, " +
            "  updatetimestamp TIMESTAMP);";

    /**
     * shouldReply marks messages that wait for an operatorResponse, which is stored together with
     * its own timestamp.
     */
    private final String CREATE_OPERATOR_MESSAGE_SCRIPT = "CREATE TABLE " + getOperatorMessageTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  jobId INTEGER, " +
            "  messageContent VARCHAR, " +
            "  operatorResponse VARCHAR, " +
            "  messageTimestamp TIMESTAMP, " +
            "  responseTimestamp TIMESTAMP, " +
            "  descriptorCode VARCHAR, " +
            "  routingCode VARCHAR, " +
            "  shouldReply BOOLEAN);";


    private final String CREATE_EBP_PLEX_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexActionTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  jobId INTEGER, " +
            "  action VARCHAR, " +
            "  ebpNodeId VARCHAR, " +
            "  newNodeId VARCHAR);";

    private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexConfigActionTable() + "(" +
            "   id BIGSERIAL PRIMARY KEY, " +
            "  action VARCHAR, " +
            "  actionid VARCHAR, " +
            "  nodeid VARCHAR, " +
            "  keyconfig VARCHAR, " +
            "  valueconfig VARCHAR);";


    // CREATE DTRSETP TABLE
    private final String CREATE_DTRSETP_TABLE = "CREATE TABLE " + getDTRSETPTable() + "(" +
            "keyval VARCHAR PRIMARY KEY," +
            "value VARCHAR);";

    // CREATE JOB ID SEQUENCE
    private final String CREATE_JOB_ID_SEQUENCE_SCRIPT = "CREATE SEQUENCE " +
            getJobIDSequence() + "   INCREMENT 1   START 100000   MINVALUE 100000   MAXVALUE 2147483647   CACHE 1   CYCLE;";

    // CONSTRAINTS
    private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable() + " ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
    /**
     * Together with the job input constraint above, this allows at most one input row and one
     * output row per jobqid, so a duplicate insert fails.
     */
    private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable() + " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

    /**
     * Initialised at declaration, unlike the two maps below, which the constructor creates.
     */
    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<String, String>();
    Map<String, String> tablesAndTheirConstraintScripts;
    Map<String, String> sequencesAndTheirCreateScripts;

    /**
     * Both queries are final and assigned once in the constructor, because they embed table and
     * sequence names from inherited getters.
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;
    private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

    @Override
    public void checkAndUpdateDatabase() {
        // Once the tables have been checked, later calls return at once, including the calls that
        // setNodesToInactive makes each time it runs.
        if (hasCheckedForTables) {
            return;
        }
        try {
            // Uses the base class connection directly, bypassing this class's getConnection
            // override.
            if (!hasCheckedForReadOnly) {
                checkConnectionReadOnlyStatus(super.getConnection());
            }
            // The flag is set before the read-only return, so a read-only database is never probed
            // for missing tables again.
            hasCheckedForTables = true;
            if (isDatabaseReadOnly) return;
            // Tables and their constraints are created in a separate pass before sequences; the
            // unused sequence map goes in empty.
            executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts, new LinkedHashMap<>());

            // This second pass carries only the sequence map.
            executeMetadataScripts(false,
                    new LinkedHashMap<>(),
                    new LinkedHashMap<>(),
                    sequencesAndTheirCreateScripts);
            hasCheckedForTables = true;
        } catch (Exception e) {
            // The error is logged and not rethrown. hasCheckedForTables is already true at this
            // point, so a failed creation is not retried on later calls.
            EBP.logError("checkAndUpdateDatabase failed", e);
        }
    }

    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(
            String gdgName,
            int pageSize,
            int pageIndex,
            String sortBy,
            String sortDirection
    ) {
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
        // The two placeholders come in offset-then-limit order, the same text that
        // getPaginationFilter returns.
        sb.append(" OFFSET ? LIMIT ? ");

        String selectQuery = sb.toString();
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        // Synchronized on this instance, so two threads using the same object never run the select
        // at the same time.
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    @Override
    public synchronized Integer acquireJobUniqueIdFromSequence() {
        // The sequence is declared with CYCLE, so after 2147483647 the next value wraps to the
        // minimum of 100000 and an old job id can come back.
        return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
    }

    @Override
    public void setNodesToInactive() {
        // Ensures the schema exists before the update, though after the first call this is only a
        // flag check.
        checkAndUpdateDatabase();
        // Marks stale nodes: a node last updated at 12:00 is set to INACTIVE by a run at 12:11,
        // but not by a run at 12:09.
        String updateQuery = "UPDATE " + getEBPNodeTable() +
                " SET status = 'INACTIVE' WHERE last_updated < NOW() - INTERVAL '10 minutes'";

        try (Connection conn = getConnection();
             PreparedStatement preparedStatement = conn.prepareStatement(updateQuery)) {

            preparedStatement.executeUpdate();
            // Commits explicitly only when the pool hands out connections with auto-commit off;
            // otherwise the update is already committed.
            if (!conn.getAutoCommit()) {
                conn.commit();
            }
        } catch (Exception e) {
            // failures are ignored
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Every connection from this class passes through the read-only logic, and only the first
        // call pays for the SHOW query.
        Connection connection = super.getConnection();

        if (!hasCheckedForReadOnly) {
            checkConnectionReadOnlyStatus(connection);
        }

        // Marks the connection read-only only when the check found the database read-only. A
        // connection that is already read-only stays that way, because this never sets the flag to
        // false.
        if (isDatabaseReadOnly) {
            connection.setReadOnly(isDatabaseReadOnly);
        }
        return connection;
    }

    // Postgres SPECIFIC METADATA CHECKS
    public synchronized void checkConnectionReadOnlyStatus(Connection conn) {
        // Reads the server's default_transaction_read_only setting over the given connection
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SHOW default_transaction_read_only")) {

            // 1. Get the JDBC flag (did someone explicitly set this connection to RO?)
            boolean jdbcReadOnly = conn.isReadOnly();

            // 2. Get the Postgres Server Env flag
            String serverSetting = "";
            // If the SHOW returns no row, serverSetting stays empty and only the JDBC flag
            // decides.
            if (rs.next()) {
                serverSetting = rs.getString(1);
            }

            // 3. Combine them
            isDatabaseReadOnly = jdbcReadOnly || "on".equalsIgnoreCase(serverSetting);
            // Example: a connection that is not read-only on a server reporting "on" gives true;
            // with "off" the result is false.
            hasCheckedForReadOnly = true;

        } catch (Exception e) {
            // If the check fails, the read-only flag is left unchanged
            hasCheckedForReadOnly = true;
        }
    }


    @Override
    protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
        // to_regclass yields NULL instead of raising an error when no relation of that name
        // exists, so a missing table needs no exception handling.
        String query = "SELECT to_regclass(?)";
        boolean exists = false;
        try {
            try (PreparedStatement pstmt = connection.prepareStatement(query)) {
                pstmt.setString(1, actualTableName);

                try (ResultSet rs = pstmt.executeQuery()) {
                    // A non-null result means Postgres resolved the name to an existing relation,
                    // using its usual name and search_path rules.
                    if (rs.next() && rs.getObject(1) != null) {
                        exists = true;
                    }
                }
            }
            return exists;
        } catch (Exception e) {
            // Any failure, including a bad name or a lost connection, counts as the table not
            // existing.
            return false;
        }
    }

    @Override
    public String getPaginationFilter() {
        // Postgres accepts OFFSET before LIMIT, so callers bind the offset to the first
        // placeholder and the page size to the second.
        return " OFFSET ? LIMIT ? ";
    }

}
