/*
 * Provides the IBM DB2 form of the job persistence layer: it builds DB2 DDL strings for every job
 * table, constraint and sequence, and binds job DTO fields to prepared statements. The constructor
 * fills three ordered maps. checkAndUpdateDatabase hands those maps to executeMetadataScripts
 * once, and most data methods call it before touching the database, so the schema is in place
 * before the first read or write. Job numbers come from two sources: a pool table of reusable
 * five-digit ids (filled by insertJobUniqueId, read by acquireJobUniqueId), or a DB2 sequence read
 * through SYSIBM.SYSDUMMY1. Most public data methods are synchronized on the instance.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobInitiatorDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBIBMDB2 extends JobPersistenceDBGeneric {
    protected JobPersistenceDBIBMDB2() {
        // The field initializers, including the scripts below and the map at its declaration, run
        // before this constructor body, so each script string is already built here. LinkedHashMap
        // keeps insertion order, so any walk over this map sees the job input table before the
        // output table, and the output table before the step-assign, queue and step-condition
        // tables whose foreign keys point at it.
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
        tablesAndTheirCreateScripts.put(getEBPNodeTable(), CREATE_EBP_NODE_SCRIPT);
        tablesAndTheirCreateScripts.put(getEBPPlexConfigActionTable(), CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT);

        // Constraints are kept apart from the create scripts because they alter tables that must
        // already exist.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);

        sequencesAndTheirCreateScripts = new LinkedHashMap<>();
        sequencesAndTheirCreateScripts.put(getJobIDSequence(), CREATE_JOB_ID_SEQUENCE_SCRIPT);

        // Picks the available pool row with the oldest updateat, breaking ties by the lowest id.
        // FETCH FIRST 1 ROWS ONLY is DB2's row limit, so at most one candidate row comes back.
        SELECT_JOB_UNIQUE_ID_QUERY = "select * from " + getJobUniqueIdTable() + " where isavailable = true  order by updateat asc, id asc  FETCH FIRST 1 ROWS ONLY";
        // SYSIBM.SYSDUMMY1 is DB2's one-row catalog table, so this query yields exactly one fresh
        // sequence value per execution.
        SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "select next value for " + getJobIDSequence() + " from SYSIBM.SYSDUMMY1";
    }

    /**
     * GENERATED ALWAYS AS IDENTITY means DB2 assigns id itself and rejects an insert that supplies
     * one. The same holds for every identity column below.
     */
    private final String CREATE_JOB_CLASS_SCRIPT =
            "CREATE TABLE " + getJobClassTable() + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  jobclass VARCHAR(2) NOT NULL, " +
                    "  jobtype VARCHAR(10) NOT NULL, " +
                    "  jobmaxcputime INTEGER,  " +
                    "  jobmaxmemorysize INTEGER,  " +
                    "  jobmaxnetworksize INTEGER,  " +
                    "  jobmaxfilesize INTEGER,  " +
                    "  jobmaxwalltime INTEGER,  " +
                    "  partitionname VARCHAR(10),  " +
                    "  created TIMESTAMP , " +
                    "  nodeid VARCHAR(50), "+
                    "  PRIMARY KEY (id) " +
                    ");";

    /**
     * Each row holds one key/value configuration entry tied to an action, an action id and a node
     * id.
     */
    private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT =
            "CREATE TABLE " + getEBPPlexConfigActionTable() + " ( "
                + "ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, "
                + "ACTION VARCHAR(255), "
                + "ACTIONID VARCHAR(255), "
                + "NODEID VARCHAR(255), "
                + "KEYCONFIG VARCHAR(255), "
                + "VALUECONFIG VARCHAR(255));";

    /**
     * created_at defaults to CURRENT TIMESTAMP, so an insert that leaves out the column still gets
     * a time.
     */
    private final String CREATE_LOG_MESSAGE_SCRIPT =
            "CREATE TABLE " + getConsoleLogMessagesTable() + "(" +
                    "id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY," +
                    "nodeid VARCHAR(50)," +
                    "text_column VARCHAR(1000)," +
                    "created_at TIMESTAMP DEFAULT CURRENT TIMESTAMP," +
                    "PRIMARY KEY (id))";

    /**
     * Layout of the unique-id pool that SELECT_JOB_UNIQUE_ID_QUERY reads from and
     * insertJobUniqueId writes to: the id value, its current user, an availability flag, a
     * last-update time, a state text and the job currently holding it.
     */
    private final String CREATE_JOB_UNIQUE_ID_SCRIPT =
            "CREATE TABLE " + getJobUniqueIdTable() + "( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  uniqueid INTEGER NOT NULL, " +
                    "  usedby VARCHAR(50), " +
                    "  isavailable SMALLINT NOT NULL,  " +
                    "  updateat TIMESTAMP,  " +
                    "  state VARCHAR(25),  " +
                    "  currentjobid BIGINT " +
                    ");";

    /**
     * Each initiator row records its class, start and stop times, state, the job it is running and
     * the node it belongs to.
     */
    private final String CREATE_JOB_INIT_SCRIPT =
            "CREATE TABLE " + getJobInitTable() + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  initiatorid INTEGER NOT NULL, " +
                    "  initiatorclass VARCHAR(2) NOT NULL, " +
                    "  initstartat TIMESTAMP,  " +
                    "  initstopat TIMESTAMP,  " +
                    "  state VARCHAR(25),  " +
                    "  currentjobid INTEGER , " +
                    "  nodeid VARCHAR(50), " +
                    "  PRIMARY KEY (id) " +
                    ");";

    /**
     * Nodes are keyed by their string node_id rather than by an identity column, so inserting the
     * same node twice fails on the primary key.
     */
    private final String CREATE_EBP_NODE_SCRIPT =
            "CREATE TABLE " + getEBPNodeTable() + " ("
                    + "node_id VARCHAR(255) PRIMARY KEY, "
                    + "ebp_version VARCHAR(255), "
                    + "last_heartbeat TIMESTAMP, "
                    + "status VARCHAR(50), "
                    + "last_updated TIMESTAMP DEFAULT CURRENT TIMESTAMP);";

    /**
     * jobqid becomes unique only after CREATE_JOBINPUT_CONSTRAINT is applied. Columns left without
     * NOT NULL accept null from the insert and update binds below.
     */
    private final String CREATE_JOB_INPUT_SCRIPT =
            "CREATE TABLE " + getJobInputTable() + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  jobqid INTEGER NOT NULL, " +
                    "  jobqname VARCHAR(100), " +
                    "  jobqclass VARCHAR(2),  " +
                    "  jobqtype VARCHAR(25),  " +
                    "  jobqmsgclass VARCHAR(2),  " +
                    "  jobqtime INTEGER,  " +
                    "  jobqdataset VARCHAR(250),  " +
                    "  status VARCHAR(25),  " +
                    "  jobfileName VARCHAR(250),  " +
                    "  isspoolfilejob BOOLEAN,  " +
                    "  jobdisposition VARCHAR(2),  " +
                    "  jobdebugport INTEGER,  " +
                    "  jobowneruser VARCHAR(100),  " +
                    "  jobownergroups VARCHAR(100),  " +
                    "  jobqsubmittimestamp TIMESTAMP,  " +
                    "  jobqinitiatedtimestamp TIMESTAMP,  " +
                    "  jobqcompletedtimestamp TIMESTAMP,  " +
                    "  jobqlastmessage VARCHAR(250),  " +
                    "  resources VARCHAR(250) , " +
                    "  jobpriority INTEGER, "+
                    "  nodeid VARCHAR(100), "+
                    "  PRIMARY KEY (id) " +
                    ");";

    /**
     * refjobinputid cascades on delete, so removing a job input row removes its output rows.
     * Through the cascades in the three step tables below, that also removes their step,
     * queue-card and condition-check rows.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT =
            "CREATE TABLE " + getJobOutputTable() + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  jobqid INTEGER NOT NULL, " +
                    "  refjobinputid BIGINT, " +
                    "  outqname VARCHAR(100), " +
                    "  outqreturncode INTEGER, " +
                    "  outqmessageclass VARCHAR(2), " +
                    "  outqlastmessage VARCHAR(250), " +
                    "  status VARCHAR(25), " +
                    "  isspoolfile BOOLEAN, " +
                    "  outqlastcompletedstep VARCHAR(100), " +
                    "  outqcreatetimestamp TIMESTAMP, " +
                    "  PRIMARY KEY (id) , " +
                    "  FOREIGN KEY (refjobinputid) " +
                    "           REFERENCES " + getJobInputTable() + " (id) ON DELETE CASCADE" +
                    ");";

    /**
     * Condition-check rows for a step hang off a job output row and disappear with it through the
     * cascade.
     */
    private final String CREATE_STEPCC_SCRIPT =
            "CREATE TABLE " + getJobSCCTable()   + "( " +
                    " id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    " " +
                    "  refjoboutputid BIGINT, " +
                    "  stepname VARCHAR(100), " +
                    "  stepconditioncheck VARCHAR(100), " +
                    "  PRIMARY KEY (id) , " +
                    "  FOREIGN KEY (refjoboutputid) " +
                    "           REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE" +
                    ");";

    /**
     * One row per step result of a job output: flags, return code, dataset and the step's start
     * and end times.
     */
    private final String CREATE_STEP_ASSIGN_SCRIPT =
            "CREATE TABLE " + getJobStepAssignTable()   + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  refjoboutputid BIGINT, " +
                    "  failure BOOLEAN, " +
                    "  stepinput BOOLEAN, " +
                    "  stepappend BOOLEAN, " +
                    "  stepclean BOOLEAN, " +
                    "  stepname VARCHAR(100), " +
                    "  stepdname VARCHAR(100), " +
                    "  stepmsgclass VARCHAR(2), " +
                    "  stepwriter VARCHAR(100), " +
                    "  steprc INTEGER, " +
                    "  stepdatasetname VARCHAR(100), " +
                    "  stepform VARCHAR(100), " +
                    "  stepcommentname VARCHAR(100), " +
                    "  stepstartdate TIMESTAMP, " +
                    "  stependdate TIMESTAMP, " +
                    "  PRIMARY KEY (id) , " +
                    "  FOREIGN KEY (refjoboutputid) " +
                    "           REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE" +
                    ");";

    /**
     * Queue-card rows belong to a job output row by refjoboutputid. The two flags record whether
     * the card was a default card or an inherited one.
     */
    private final String CREATE_QUECARD_SCRIPT =
            "CREATE TABLE " + getJobQueueTable()   + " ( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  refjoboutputid BIGINT, " +
                    "  jobqid INTEGER, " +
                    "  type VARCHAR(25), " +
                    "  msgclass VARCHAR(2), " +
                    "  disposition VARCHAR(2), " +
                    "  destination VARCHAR(100), " +
                    "  jnm VARCHAR(100), " +
                    "  fno VARCHAR(100), " +
                    "  lst VARCHAR(100), " +
                    "  priority INTEGER, " +
                    "  stepname VARCHAR(100), " +
                    "  isDefaultCard BOOLEAN, " +
                    "  isInheritedCard BOOLEAN, " +
                    "  PRIMARY KEY (id),  " +
                    "  FOREIGN KEY (refjoboutputid) " +
                    "           REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE" +
                    ");";

    /**
     * keyval is the primary key, so each key holds one value and a duplicate insert is rejected.
     */
    private final String CREATE_DTRSETP_TABLE =
            "CREATE TABLE " + getDTRSETPTable()   + "( " +
                    "keyval VARCHAR(100) NOT NULL, " +
                    "value VARCHAR(100), " +
                    "PRIMARY KEY (keyval) " +
                    ");";

    /**
     * Audit trail of property edits: who changed which property, the old and new values, and when.
     */
    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT =
            "CREATE TABLE " + getPropertyChangeLogTable() + "( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  username VARCHAR(100), " +
                    "  usergroups VARCHAR(100), " +
                    "  propertyname VARCHAR(250), " +
                    "  oldvalue VARCHAR(250), " +
                    "  newvalue VARCHAR(250), " +
                    "  updatetimestamp TIMESTAMP, " +
                    "  PRIMARY KEY (id)" +
                    ");";

    /**
     * Message and reply texts allow up to 4000 characters each. shouldReply marks messages that
     * expect an operator response.
     */
    private final String CREATE_OPERATOR_MESSAGE_SCRIPT =
            "CREATE TABLE " + getOperatorMessageTable() + "( " +
                    "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, " +
                    "  jobId INTEGER, " +
                    "  messageContent VARCHAR(4000), " +
                    "  operatorResponse VARCHAR(4000), " +
                    "  messageTimestamp TIMESTAMP, " +
                    "  responseTimestamp TIMESTAMP, " +
                    "  descriptorCode VARCHAR(250), " +
                    "  routingCode VARCHAR(250), " +
                    "  shouldReply BOOLEAN, " +
                    "  PRIMARY KEY (id)" +
                    ");";

    /**
     * The sequence yields INT values from 100000 up to 2147483647, the largest Java int, so
     * rs.getInt can read it without overflow. Because of CYCLE, after 2147483647 the next value is
     * 100000 again, which means numbers repeat after 2147383648 values.
     */
    private final String CREATE_JOB_ID_SEQUENCE_SCRIPT =
            "CREATE SEQUENCE " + getJobIDSequence() + "  " +
                    " AS INT  " +
                    "  INCREMENT BY 1 " +
                    "  START WITH 100000 " +
                    "  MINVALUE 100000 " +
                    "  MAXVALUE 2147483647 " +
                    "  CYCLE;";

    /**
     * With this constraint, a second insertJobInput with an existing jobqid fails with an
     * SQLException that reaches the caller.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT =
            "ALTER TABLE " + getJobInputTable() + " ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBOUTPUT_CONSTRAINT =
            "ALTER TABLE " + getJobOutputTable() + " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBUNIQUE_CONSTRAINT =
            "ALTER TABLE " + getJobUniqueIdTable() + " ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";


    /**
     * Created at its declaration, unlike the two maps below, because the constructor fills it with
     * put calls without assigning it first.
     */
    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;
    Map<String, String> sequencesAndTheirCreateScripts;

    /**
     * A blank final: the constructor assigns it, because it depends on the table-name getter.
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;

    private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

    @Override
    public void checkAndUpdateDatabase() {
        // The flag is set only after the scripts succeed, so a failed attempt is retried on the
        // next call. Both exception types are printed and swallowed, so callers go on to their own
        // SQL even when schema setup failed.
        if (hasCheckedForTables) return;

        try {
            this.executeMetadataScripts(true, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts, sequencesAndTheirCreateScripts);
            hasCheckedForTables = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void updateJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {
            // Bind parameters to the prepared statement
            pstmt.setInt(1, dto.initiatorId);
            pstmt.setString(2, dto.initiatorClassName);
            // Null start and stop times are written as SQL NULL instead of being passed to
            // getTimeStamp.
            if (dto.initStartAt == null) {
                pstmt.setNull(3, Types.VARCHAR);
            } else {
                pstmt.setTimestamp(3, getTimeStamp(dto.initStartAt));
            }
            if (dto.initStopAt == null) {
                pstmt.setNull(4, Types.VARCHAR);
            } else {
                pstmt.setTimestamp(4, getTimeStamp(dto.initStopAt));
            }
            pstmt.setString(5, dto.state);
            // currentJobId can hold null, so it is checked first: unboxing a null into setLong
            // would throw a NullPointerException.
            if (dto.currentJobId == null) {
                pstmt.setNull(6, Types.VARCHAR);
            } else {
                pstmt.setLong(6, dto.currentJobId);
            }
            pstmt.setLong(7, dto.generatedID);
            int rowsAffected = pstmt.executeUpdate();
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry"});
            }

        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job initiator entry " + ex.getMessage()});
        }
    }

    @Override
    public synchronized long insertJobInput(JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
        pstmt.setInt(1, dto.jobQId);
        pstmt.setString(2, dto.jobQName);
        pstmt.setString(3, dto.jobQClass);
        pstmt.setString(4, dto.jobQType);
        pstmt.setString(5, dto.jobQMsgClass);
        // jobQTime and jobDebugPort below can be null. Without this check, unboxing for setInt
        // would throw instead of storing NULL.
        if (dto.jobQTime == null) {
            pstmt.setNull(6, Types.VARCHAR);
        } else {
            pstmt.setInt(6, dto.jobQTime);
        }
        pstmt.setString(7, dto.jobQDataset);
        pstmt.setString(8, dto.status);
        pstmt.setString(9, dto.jobFileName);
        pstmt.setBoolean(10, dto.isSpoolFileJob);
        pstmt.setString(11, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
            pstmt.setNull(12, Types.VARCHAR);
        } else {
            pstmt.setInt(12, dto.jobDebugPort);
        }
        pstmt.setString(13, dto.jobOwnerUser);
        pstmt.setString(14, dto.jobOwnerGroups);
        pstmt.setTimestamp(15, getTimeStamp(dto.jobQSubmitTimestamp));
        pstmt.setTimestamp(16, getTimeStamp(dto.jobQInitiatedTimestamp));
        pstmt.setTimestamp(17, getTimeStamp(dto.jobQCompletedTimestamp));
        pstmt.setString(18, dto.jobQLastMessage);
        pstmt.setString(19, dto.currentJobStep);
        pstmt.setInt(20, dto.jobPriority);
        pstmt.setString(21, dto.nodeID);
        int affectedRows = pstmt.executeUpdate();

        // RETURN_GENERATED_KEYS makes the identity column readable here. For example, if the
        // insert creates row 42, this method returns 42.
        if (affectedRows > 0) {
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        // Reached when no row was inserted or no key came back. The caller then receives 0, which
        // no identity row uses since DB2 identities start at 1 by default.
        EBP.log(true, "HCI001E", new Object[]{"Could not insert job input "});
        return 0;
        }
    }

    @Override
    public synchronized void updateJobInput(JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        try (Connection conn = JobPersistenceDB.getConnection();
             PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {

        pstmt.setString(1, dto.jobQClass);
        pstmt.setString(2, dto.jobQMsgClass);
        if (dto.jobQTime == null) {
            pstmt.setNull(3, Types.VARCHAR);
        } else {
            pstmt.setInt(3, dto.jobQTime);
        }
        pstmt.setString(4, dto.jobQDataset);
        pstmt.setString(5, dto.status);
        pstmt.setString(6, dto.jobFileName);
        pstmt.setBoolean(7, dto.isSpoolFileJob);
        pstmt.setString(8, dto.jobDisposition);
        if (dto.jobDebugPort == null) {
            pstmt.setNull(9, Types.VARCHAR);
        } else {
            pstmt.setInt(9, dto.jobDebugPort);
        }
        pstmt.setString(10, dto.jobOwnerUser);
        pstmt.setString(11, dto.jobOwnerGroups);
        pstmt.setTimestamp(12, getTimeStamp(dto.jobQSubmitTimestamp));
        pstmt.setTimestamp(13, getTimeStamp(dto.jobQInitiatedTimestamp));
        pstmt.setTimestamp(14, getTimeStamp(dto.jobQCompletedTimestamp));
        pstmt.setString(15, dto.jobQLastMessage);
        pstmt.setString(16, dto.currentJobStep);
        pstmt.setInt(17, dto.jobPriority);
        // nodeID follows jobPriority, and the row id in the WHERE clause comes last.
        pstmt.setString(18, dto.nodeID);
        pstmt.setLong(19, dto.persistID);

        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
            EBP.log(true, "HCI001E", new Object[]{"Could not update job input entry"});
        }
        }
    }

    @Override
    public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {
        try {
            Connection conn = JobPersistenceDB.getConnection();
            // Autocommit is off so that rows become visible only in the per-batch commits below,
            // not one statement at a time.
            conn.setAutoCommit(false);
            PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS);
            for (int i = 10000; i<=99999; i++){
                if(!ignoredUniqueIds.contains(i)) {
                    pstmt.setInt(1, i);
                    // Each new id starts free: no user, the availability flag set to true, the
                    // current time, state AVAILABLE and no current job.
                    pstmt.setNull(2, Types.VARCHAR);
                    pstmt.setBoolean(3, true);
                    pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
                    pstmt.setString(5,"AVAILABLE");
                    pstmt.setNull(6, Types.VARCHAR);
                    pstmt.addBatch();
                    // The batch is flushed when i is a multiple of 100. With an empty ignore list,
                    // the flushes are 10000 alone, then 10001 to 10100, and so on. If a multiple
                    // of 100 is ignored, that flush is skipped and the batch runs on to the next
                    // multiple.
                    if (i % 100 == 0) {
                        pstmt.executeBatch();
                        conn.commit();
                    }
                }
            }
            // Flushes the rows left after the last multiple of 100, for example 99901 to 99999,
            // which is 99 rows.
            pstmt.executeBatch();
            conn.commit();

        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", new Object[]{"Could not insert job unique id entry " + ex.getMessage()});
        }
        return 0;
    }

    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
        //Apply pagination
        sb.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY;");
        String selectQuery = sb.toString();
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    @Override
    public void setNodesToInactive(){};

    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    @Override
    public synchronized Integer acquireJobUniqueIdFromSequence() {
        return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
    }

    @Override
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
        checkAndUpdateDatabase();

        try (Connection conn = JobPersistenceDB.getConnection();
             Statement stmt = conn.createStatement()) {

            try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
                if (rs.next()) {
                    Integer id = rs.getInt(1);
                    return id;
                }
            } catch (SQLException ex) {
                System.out.println(ex.getMessage());
            }
            // Commits only when the connection is not in autocommit mode. On the path that gets
            // here, no value was returned.
            if(!conn.getAutoCommit()) {
                conn.commit();
            }

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
        }
        return null;
    }
}
