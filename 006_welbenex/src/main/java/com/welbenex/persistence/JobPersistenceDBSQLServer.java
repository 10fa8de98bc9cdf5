/*
 * Supplies the SQL Server dialect of the job persistence layer. It holds T-SQL DDL for the job,
 * step, queue-card, operator-message, log and node tables, two unique jobqid constraints and an
 * INT sequence for job ids. It also builds the SQL Server forms of the paging, free-id and
 * next-sequence-value queries. The constructor registers the scripts in insertion-ordered maps,
 * which checkAndUpdateDatabase hands to the inherited executeMetadataScripts on first use. Query
 * execution is shared with the generic parent, except the sequence read, which runs its own
 * statement after making sure the schema exists.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBSQLServer extends JobPersistenceDBGeneric {

    /**
     * Instance field initializers run after super() and before this body, so every CREATE_* string
     * declared further down is already built when it is put into a map.
     */
    protected JobPersistenceDBSQLServer() {
        super();


        // The LinkedHashMap keeps insertion order: job input comes before job output, and job
        // output before the step-assign, queue-card and step-condition tables whose foreign keys
        // point at it. Scripts run in iteration order therefore always find the referenced table
        // already created.
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getJobSCCTable(), CREATE_STEPCC_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getPropertyChangeLogTable(), CREATE_PROPERTY_CHANGE_LOG_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getOperatorMessageTable(), CREATE_OPERATOR_MESSAGE_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getConsoleLogMessagesTable(), CREATE_LOG_MESSAGE_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getEBPPlexActionTable(), CREATE_EBP_PLEX_ACTION_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getEBPNodeTable(), CREATE_EBP_NODE_SCRIPT);
        tablesAndTheirCreateScripts.put(JobPersistenceDB.getEBPPlexConfigActionTable(), CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT);

        // Only job input and job output get a unique jobqid rule, added by ALTER TABLE once the
        // tables exist.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();

        tablesAndTheirConstraintScripts.put(JobPersistenceDB.getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(JobPersistenceDB.getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);

        sequencesAndTheirCreateScripts = new LinkedHashMap<>();

        sequencesAndTheirCreateScripts.put(JobPersistenceDB.getJobIDSequence(), CREATE_JOB_ID_SEQUENCE_SCRIPT);

        // Picks one available row: oldest updateat first, with the lowest id breaking ties, so
        // equal timestamps still give a stable choice. TOP 1 is the T-SQL one-row limit, and the
        // flag is compared with 1 because T-SQL has no boolean literal.
        SELECT_JOB_UNIQUE_ID_QUERY = "select top 1 *  from " + JobPersistenceDB.getJobUniqueIdTable() +
                " where isavailable = 1 " +
                " order by updateat asc, id asc  ";
        // Each execution consumes one sequence value, even if the caller never uses it.
        SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "SELECT NEXT VALUE FOR " + JobPersistenceDB.getJobIDSequence()+";";
    }

    /**
     * Each BIGINT id column in these scripts uses IDENTITY(1,1), so SQL Server numbers rows from 1
     * upward and inserts must leave id out.
     */
    private final String CREATE_JOB_CLASS_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobClassTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobclass NVARCHAR(255) NOT NULL," +
            "   jobtype NVARCHAR(255) NOT NULL," +
            "   jobmaxcputime INTEGER, " +
            "   jobmaxmemorysize INTEGER, " +
            "   jobmaxnetworksize INTEGER, " +
            "   jobmaxfilesize INTEGER, " +
            "   jobmaxwalltime INTEGER, " +
            "   partitionname NVARCHAR(255), " +
            "   created DATETIME, " +
                    "   nodeid VARCHAR(50)" +
            ");";

    /**
     * Keyed by the node_id text rather than an identity, so there is at most one row per node;
     * last_updated is filled by GETDATE() when an insert omits it.
     */
    private final String CREATE_EBP_NODE_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getEBPNodeTable() + " (" +
                    "node_id VARCHAR(255) PRIMARY KEY, " +
                    "ebp_version VARCHAR(255), " +
                    "last_heartbeat DATETIME, " +
                    "status VARCHAR(50), " +
                    "last_updated DATETIME DEFAULT GETDATE());"; // Last updated timestamp

    private final String CREATE_LOG_MESSAGE_SCRIPT = "CREATE TABLE " + JobPersistenceDB.getConsoleLogMessagesTable() +
            "(id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "nodeid VARCHAR(50)," +
            "text_column VARCHAR(1000)," +
            "created_at DATETIME DEFAULT GETDATE())";


private final String CREATE_JOB_INIT_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobInitTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   initiatorid INTEGER NOT NULL," +
            "   initiatorclass NVARCHAR(255) NOT NULL," +
            "   initstartat DATETIME, " +
            "   initstopat DATETIME, " +
            "   state NVARCHAR(255), " +
            "   currentjobid INTEGER, " +
                    "   nodeid VARCHAR(50)" +
            ");";

    private final String CREATE_JOB_INPUT_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobInputTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobqid INTEGER," +
            "   jobqname NVARCHAR(255)," +
            "   jobqclass NVARCHAR(255), " +
            "   jobqtype NVARCHAR(255), " +
            "   jobqmsgclass NVARCHAR(255), " +
            "   jobqtime INTEGER, " +
            "   jobqdataset NVARCHAR(255), " +
            "   status NVARCHAR(255), " +
            "   jobfileName NVARCHAR(255), " +
            "   isspoolfilejob bit, " +
            "   jobdisposition NVARCHAR(255), " +
            "   jobdebugport INTEGER, " +
            "   jobowneruser NVARCHAR(255), " +
            "   jobownergroups NVARCHAR(255), " +
            "   jobqsubmittimestamp DATETIME, " +
            "   jobqinitiatedtimestamp DATETIME, " +
            "   jobqcompletedtimestamp DATETIME, " +
            "   jobqlastmessage NVARCHAR(255), " +
            "   resources NVARCHAR(255), " +
            "   jobpriority INTEGER, " +
            "   nodeid NVARCHAR(255) " +
            ");";

    /**
     * Deleting a job input row removes its output rows, and through the output foreign keys below
     * also their step-assign, queue-card and step-condition rows.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobOutputTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobqid INTEGER," +
            "   refjobinputid BIGINT REFERENCES " + JobPersistenceDB.getJobInputTable() + " ON DELETE CASCADE," +
            "   outqname NVARCHAR(255)," +
            "   outqreturncode INTEGER," +
            "   outqmessageclass NVARCHAR(255)," +
            "   outqlastmessage NVARCHAR(255)," +
            "   status NVARCHAR(255)," +
            "   isspoolfile bit," +
            "   outqlastcompletedstep NVARCHAR(255)," +
            "   outqcreatetimestamp DATETIME" +
            ");";

    private final String CREATE_STEP_ASSIGN_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobStepAssignTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + JobPersistenceDB.getJobOutputTable() + " ON DELETE CASCADE," +
            "   failure bit," +
            "   stepinput bit," +
            "   stepappend bit," +
            "   stepclean bit," +
            "   stepname NVARCHAR(255)," +
            "   stepdname NVARCHAR(255)," +
            "   stepmsgclass NVARCHAR(255)," +
            "   stepwriter NVARCHAR(255)," +
            "   steprc INTEGER," +
            "   stepdatasetname NVARCHAR(255)," +
            "   stepform NVARCHAR(255)," +
            "   stepcommentname NVARCHAR(255)," +
            "   stepstartdate DATETIME," +
            "   stependdate DATETIME" +
            ");";

    private final String CREATE_STEPCC_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobSCCTable() + "(" +
                    "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
                    "   refjoboutputid BIGINT REFERENCES " + JobPersistenceDB.getJobOutputTable() + " ON DELETE CASCADE," +
                    "   stepname NVARCHAR(255)," +
                    "   stepconditioncheck NVARCHAR(255)" +
                    ");";

    private final String CREATE_EBP_PLEX_ACTION_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getEBPPlexActionTable() + "(" +
                    "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
                    "   jobId BIGINT," +
                    "   action NVARCHAR(255)," +
                    "   ebpNodeId NVARCHAR(255)" +
                    ");";

    private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getEBPPlexConfigActionTable() + "(" +
                    "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
                    "   action NVARCHAR(255)," +
                    "   actionid NVARCHAR(255)," +
                    "   nodeid NVARCHAR(255)," +
                    "   keyconfig NVARCHAR(255)," +
                    "   valueconfig NVARCHAR(255)" +
                    ");";

    private final String CREATE_QUECARD_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getJobQueueTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   refjoboutputid BIGINT REFERENCES " + JobPersistenceDB.getJobOutputTable() + " ON DELETE CASCADE," +
            "   jobqid INTEGER," +
            "   type NVARCHAR(255)," +
            "   msgclass NVARCHAR(255)," +
            "   disposition NVARCHAR(255)," +
            "   destination NVARCHAR(255)," +
            "   jnm NVARCHAR(255)," +
            "   fno NVARCHAR(255)," +
            "   lst NVARCHAR(255)," +
            "   priority INTEGER," +
            "   stepname NVARCHAR(255)," +
            "   isDefaultCard bit," +
            "   isInheritedCard bit" +
            ");";

    /**
     * keyval is the primary key, so each key holds a single value.
     */
    private final String CREATE_DTRSETP_TABLE =
            "CREATE TABLE " + JobPersistenceDB.getDTRSETPTable() + "(" + 
                "keyval NVARCHAR(255) PRIMARY KEY," +
                "value NVARCHAR(255));";

    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getPropertyChangeLogTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   username NVARCHAR(255)," +
            "   usergroups NVARCHAR(255)," +
            "   propertyname NVARCHAR(255)," +
            "   oldvalue NVARCHAR(255)," +
            "   newvalue NVARCHAR(255)," +
            "   updatetimestamp DATETIME," +
            ");";

    private final String CREATE_OPERATOR_MESSAGE_SCRIPT =
            "CREATE TABLE " + JobPersistenceDB.getOperatorMessageTable() + "(" +
            "   id BIGINT IDENTITY(1,1) PRIMARY KEY," +
            "   jobId INTEGER," +
            "   messageContent NVARCHAR(4000)," +
            "   operatorResponse NVARCHAR(4000)," +
            "   messageTimestamp DATETIME," +
            "   responseTimestamp DATETIME," +
            "   descriptorCode NVARCHAR(255)," +
            "   routingCode NVARCHAR(255)," +
            "   shouldReply bit" +
            ");";

    /**
     * Values run from 100000 up to 2147483647, the INT maximum. Because of CYCLE, the value after
     * 2147483647 is 100000 again, so ids repeat once the range is used up. CACHE 1 keeps SQL
     * Server's pre-allocation of values minimal.
     */
    private final String CREATE_JOB_ID_SEQUENCE_SCRIPT =
            "CREATE SEQUENCE " + JobPersistenceDB.getJobIDSequence() +
            "   AS INT                   " +
            "START WITH 100000        " +
            "INCREMENT BY 1           " +
            "MINVALUE 100000          " +
            "MAXVALUE 2147483647      " +
            "CYCLE                    " +
            "CACHE 1;";

    /**
     * SQL Server treats NULLs as equal under a UNIQUE constraint, so besides rejecting a repeated
     * jobqid it allows at most one row with a null jobqid.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT =
            "ALTER TABLE " + JobPersistenceDB.getJobInputTable() +
                    " ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBOUTPUT_CONSTRAINT =
            "ALTER TABLE " + JobPersistenceDB.getJobOutputTable() +
                    " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBUNIQUE_CONSTRAINT =
            "ALTER TABLE " + JobPersistenceDB.getJobUniqueIdTable() +
                    " ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";

    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;
    Map<String, String> sequencesAndTheirCreateScripts;

    /**
     * Built in the constructor from the configured table and sequence names, hence final but not
     * initialised here.
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;
    private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

    /**
     * Attempts the DDL at most once per instance. The flag is set before the attempt, so after an
     * exception has been printed, later calls return without retrying.
     */
    @Override
    public void checkAndUpdateDatabase() {

        if(hasCheckedForTables) return;

        hasCheckedForTables = true;

        try {

            executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts, sequencesAndTheirCreateScripts);
            hasCheckedForTables = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends T-SQL paging to the shared filtered query. OFFSET/FETCH is only valid after an ORDER
     * BY, so the prepared query must end with one; the first placeholder is the number of rows to
     * skip, the second the number of rows to return.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {

        // Prepare the SQL query with filtering
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY"); // SQL Server pagination
        String selectQuery = sb.toString();

        // Execute the query and return the result
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    /**
     * Synchronized, so only one caller on this instance at a time runs the free-row selection
     * through the shared executor.
     */
    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    /**
     * Not synchronized; the database sequence itself hands distinct values to concurrent callers.
     */
    @Override
    public Integer acquireJobUniqueIdFromSequence() {
        return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
    }

    @Override
    public void setNodesToInactive() {
        // No-op for SQL Server
    }

    /**
     * Ensures the schema, including the sequence, exists, then reads the first column of the first
     * row. Returns null when there is no row, when the query throws, or when the connection cannot
     * be opened. Query errors go to standard output; connection errors go to the EBP log under
     * HCI001E.
     */
    @Override
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {

        checkAndUpdateDatabase();

        try (Connection conn = JobPersistenceDB.getConnection();
             Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {

                // Returning here exits the try-with-resources blocks, closing the result set,
                // statement and connection, so the commit below runs only when no value was
                // returned.
                if(rs.next()){

                    // getInt yields 0 for an SQL NULL, though NEXT VALUE FOR never produces one.
                    Integer id = rs.getInt(1);

                    return id;

                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }

            // Commits only when auto-commit is off; with auto-commit on, each statement was
            // already committed.
            if(!conn.getAutoCommit())
                conn.commit();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
        }

        return null;
    }
}
