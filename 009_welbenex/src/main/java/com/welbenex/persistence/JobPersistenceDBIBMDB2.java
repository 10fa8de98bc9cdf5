/*
 * Defines the IBM Db2 variant of the job persistence layer, supplying Db2-specific DDL, Db2 query
 * syntax and a Db2 catalog lookup to the generic base class. Field initializers build the CREATE
 * TABLE, CREATE SEQUENCE and ALTER TABLE scripts. The constructor then files them into ordered
 * maps and builds the two job-id queries. checkAndUpdateDatabase hands those maps to
 * executeMetadataScripts once and records success in hasCheckedForTables; most data methods call
 * it before opening a connection. The synchronized insert, update and acquire methods share this
 * one object's monitor, so such calls on the same instance run one at a time.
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

/**
 * Implements IBM Db2 specific database operations.
 */
public class JobPersistenceDBIBMDB2 extends JobPersistenceDBGeneric {

    /**
     * Java runs all the field initializers below before this body, so every script string is
     * already built when it is put into a map. LinkedHashMap keeps insertion order, so the job
     * input table is put ahead of the output, properties, step and queue tables whose foreign keys
     * point at it, and the job output table is put ahead of the tables that reference it in turn.
     */
    protected JobPersistenceDBIBMDB2() {
        // Populate tablesAndTheirCreateScripts map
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
        tablesAndTheirCreateScripts.put(getEBPPlexConfigActionTable(), CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobPropertiesTable(), CREATE_JOB_PROPERTIES_SCRIPT);
        tablesAndTheirCreateScripts.put(getGDGPropsTable(), CREATE_GDG_PROPS_SCRIPT_DB2);
        tablesAndTheirCreateScripts.put(getTapeDatasetsTable(), CREATE_TAPE_DATASETS_DB2);
        
        // Populate tablesAndTheirConstraintScripts map
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();
        // Constraints are kept in their own map, apart from the table scripts, so the UNIQUE
        // constraints on jobqid can be applied to the job input and output tables as separate
        // ALTER TABLE statements.
        tablesAndTheirConstraintScripts.put(getJobInputTable(),
                CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(),
                CREATE_JOBOUTPUT_CONSTRAINT);
        
        // Populate sequencesAndTheirCreateScripts map
        sequencesAndTheirCreateScripts = new LinkedHashMap<>();
        sequencesAndTheirCreateScripts.put(getJobIDSequence(),
                CREATE_JOB_ID_SEQUENCE_SCRIPT);
        
        // Queries used to acquire job unique ids
        SELECT_JOB_UNIQUE_ID_QUERY = "select * from " + getJobUniqueIdTable() 
        		+ " where isavailable = true " 
        		+ " order by updateat asc, id asc "
        		+ " FETCH FIRST 1 ROWS ONLY";
        
        // SYSIBM.SYSDUMMY1 is Db2's one-row catalog table, so this select yields exactly one next
        // sequence value per execution.
        SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "select next value for " + getJobIDSequence() 
        		+ " from SYSIBM.SYSDUMMY1";
        
    }

    /**
     * GENERATED ALWAYS AS IDENTITY makes Db2 assign id itself; an INSERT that supplies a value for
     * id is rejected, so insert statements must leave this column out.
     */
    private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE " + getJobClassTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   jobclass VARCHAR(2) NOT NULL,"
            + "   jobtype VARCHAR(10) NOT NULL,"
            + "   jobmaxcputime INTEGER, "
            + "   jobmaxmemorysize INTEGER, "
            + "   jobmaxnetworksize INTEGER, "
            + "   jobmaxfilesize INTEGER, "
            + "   jobmaxwalltime INTEGER, "
            + "   partitionname VARCHAR(10), "
            + "   created TIMESTAMP ,"
            + "   nodeid VARCHAR(50),"
            + "   PRIMARY KEY (id) "
            + ");";
    
    private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexConfigActionTable()
    + " ("
    + " ID BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,"
    + " ACTION VARCHAR(255),"
    + " ACTIONID VARCHAR(255),"
    + " NODEID VARCHAR(255),"
    + " KEYCONFIG VARCHAR(255),"
    + " VALUECONFIG VARCHAR(255)"
    + ");";
    
    /**
     * Only filename is required on insert; the other columns take defaults (limit 255, empty flag
     * false, scratch flag true, creation time now), and expiration_date stays NULL unless it is
     * given.
     */
    private final String CREATE_GDG_PROPS_SCRIPT_DB2 = "CREATE TABLE " + getGDGPropsTable() + "("
            + "   filename VARCHAR(44) NOT NULL PRIMARY KEY,"
            + "   gdg_limit INTEGER NOT NULL DEFAULT 255,"
            + "   empty_flag BOOLEAN NOT NULL DEFAULT FALSE,"
            + "   scratch_flag BOOLEAN NOT NULL DEFAULT TRUE,"
            + "   created_date TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,"
            + "   last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,"
            + "   expiration_date TIMESTAMP"
            + ");";
    
    private final String CREATE_LOG_MESSAGE_SCRIPT = "CREATE TABLE " + getConsoleLogMessagesTable()
            + "("
            + "id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "nodeid VARCHAR(50),"
            + "text_column VARCHAR(1000),"
            + "created_at TIMESTAMP DEFAULT CURRENT TIMESTAMP,"
            + "PRIMARY KEY (id)"
            + ")";
    
    private final String CREATE_TAPE_DATASETS_DB2 = "CREATE TABLE " + getTapeDatasetsTable() + "("
            + " dataset_name VARCHAR(255) NOT NULL PRIMARY KEY,"
            + " retention_type VARCHAR(50) NOT NULL,"
            + " retention_days INTEGER,"
            + " expiration_date DATE"
            + ");";

    /**
     * currentjobid is nullable; updateJobInitiator writes NULL here when the initiator has no
     * current job.
     */
    private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE " + getJobInitTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   initiatorid INTEGER NOT NULL,"
            + "   initiatorclass VARCHAR(2) NOT NULL,"
            + "   initstartat TIMESTAMP, "
            + "   initstopat TIMESTAMP, "
            + "   state VARCHAR(25), "
            + "   currentjobid INTEGER ,"
            + "   nodeid VARCHAR(50),"
            + "   PRIMARY KEY (id) "
            + ");";

    private final String CREATE_EBP_NODE_SCRIPT = "CREATE TABLE " + getEBPNodeTable()
            + " (node_id VARCHAR(255) PRIMARY KEY, "
            + "ebp_version VARCHAR(255), "
            + "last_heartbeat TIMESTAMP, "
            + "status VARCHAR(50), "
            + "last_updated TIMESTAMP DEFAULT CURRENT TIMESTAMP"
            + ");";

    private final String CREATE_EBP_PLEX_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexActionTable()
            + " ( "
            + "id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
            + "jobId INTEGER, "
            + "action VARCHAR(255), "
            + "ebpNodeId VARCHAR(255), "
            + "newNodeId VARCHAR(255), "
            + "PRIMARY KEY (id)"
            + ");";
    /**
     * This table is the parent of the job output and job properties tables through their
     * refjobinputid foreign keys. Its identity id is the key that insertJobInput returns and that
     * updateJobInput receives back as persistID.
     */
    private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE " + getJobInputTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   jobqid INTEGER NOT NULL,"
            + "   jobqname VARCHAR(100),"
            + "   jobqclass VARCHAR(2), "
            + "   jobqtype VARCHAR(25), "
            + "   jobqmsgclass VARCHAR(2), "
            + "   jobqtime INTEGER, "
            + "   jobqdataset VARCHAR(250), "
            + "   status VARCHAR(25), "
            + "   jobfileName VARCHAR(250), "
            + "   isspoolfilejob BOOLEAN, "
            + "   jobdisposition VARCHAR(2), "
            + "   jobdebugport INTEGER, "
            + "   jobowneruser VARCHAR(100), "
            + "   jobownergroups VARCHAR(100), "
            + "   jobqsubmittimestamp TIMESTAMP, "
            + "   jobqinitiatedtimestamp TIMESTAMP, "
            + "   jobqcompletedtimestamp TIMESTAMP, "
            + "   jobqlastmessage VARCHAR(250), "
            + "   resources VARCHAR(250) ,"
            + "   jobpriority INTEGER,"
            + "   nodeid VARCHAR(100),"
            + "   PRIMARY KEY (id) "
            + ");";

    /**
     * ON DELETE CASCADE means that deleting a job input row also removes its output rows. Those
     * deletions cascade again to the step condition, step assign and queue card rows that
     * reference the output id.
     */
    private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE " + getJobOutputTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   jobqid INTEGER NOT NULL,"
            + "   refjobinputid BIGINT,"
            + "   outqname VARCHAR(100),"
            + "   outqreturncode INTEGER,"
            + "   outqmessageclass VARCHAR(2),"
            + "   outqlastmessage VARCHAR(250),"
            + "   status VARCHAR(25),"
            + "   isspoolfile BOOLEAN,"
            + "   outqlastcompletedstep VARCHAR(100),"
            + "   outqcreatetimestamp TIMESTAMP,"
            + "   PRIMARY KEY (id) ,"
            + "   FOREIGN KEY (refjobinputid)"
            + "            REFERENCES " + getJobInputTable() + " (id) ON DELETE CASCADE"
            + ");";

    /**
     * Each property row hangs off one job input row and is deleted along with it through the
     * cascading foreign key.
     */
    private final String CREATE_JOB_PROPERTIES_SCRIPT = "CREATE TABLE " + getJobPropertiesTable()
            + "("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   refjobinputid BIGINT,"
            + "   propname VARCHAR(100),"
            + "   propvalue VARCHAR(100),"
            + "   PRIMARY KEY (id) ,"
            + "   FOREIGN KEY (refjobinputid)"
            + "            REFERENCES " + getJobInputTable() + " (id) ON DELETE CASCADE"
            + ")";

    private final String CREATE_STEPCC_SCRIPT = "CREATE TABLE " + getJobSCCTable()
            + "("
            + "  id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
            + "   refjoboutputid BIGINT,"
            + "   stepname VARCHAR(100),"
            + "   stepconditioncheck VARCHAR(100),"
            + "   PRIMARY KEY (id) ,"
            + "   FOREIGN KEY (refjoboutputid)"
            + "            REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE"
            + ");";
    private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE " + getJobStepAssignTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   refjoboutputid BIGINT,"
            + "   failure BOOLEAN,"
            + "   stepinput BOOLEAN,"
            + "   stepappend BOOLEAN,"
            + "   stepclean BOOLEAN,"
            + "   stepname VARCHAR(100),"
            + "   stepdname VARCHAR(100),"
            + "   stepmsgclass VARCHAR(2),"
            + "   stepwriter VARCHAR(100),"
            + "   steprc INTEGER,"
            + "   stepdatasetname VARCHAR(100),"
            + "   stepform VARCHAR(100),"
            + "   stepcommentname VARCHAR(100),"
            + "   stepstartdate TIMESTAMP,"
            + "   stependdate TIMESTAMP,"
            + "   PRIMARY KEY (id) ,"
            + "   FOREIGN KEY (refjoboutputid)"
            + "            REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE"
            + ");";

    private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE " + getJobQueueTable()
            + " ("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   refjoboutputid BIGINT,"
            + "   jobqid INTEGER,"
            + "   type VARCHAR(25),"
            + "   msgclass VARCHAR(2),"
            + "   disposition VARCHAR(2),"
            + "   destination VARCHAR(100),"
            + "   jnm VARCHAR(100),"
            + "   fno VARCHAR(100),"
            + "   lst VARCHAR(100),"
            + "   priority INTEGER,"
            + "   stepname VARCHAR(100),"
            + "   isDefaultCard BOOLEAN,"
            + "   isInheritedCard BOOLEAN,"
            + "   PRIMARY KEY (id),"
            + "    FOREIGN KEY (refjoboutputid)"
            + "            REFERENCES " + getJobOutputTable() + " (id) ON DELETE CASCADE"
            + ");";

    /**
     * keyval is the primary key, so each key holds at most one value and inserting a duplicate key
     * fails.
     */
    private final String CREATE_DTRSETP_TABLE = "CREATE TABLE " + getDTRSETPTable()
            + "( keyval VARCHAR(100) NOT NULL, value VARCHAR(100), PRIMARY KEY (keyval) );";

    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT = "CREATE TABLE " + getPropertyChangeLogTable()
            + "("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   username VARCHAR(100),"
            + "   usergroups VARCHAR(100),"
            + "   propertyname VARCHAR(250),"
            + "   oldvalue VARCHAR(250),"
            + "   newvalue VARCHAR(250),"
            + "   updatetimestamp TIMESTAMP,"
            + "   PRIMARY KEY (id)"
            + ");";

    private final String CREATE_OPERATOR_MESSAGE_SCRIPT = "CREATE TABLE " + getOperatorMessageTable()
            + "("
            + "   id BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY,"
            + "   jobId INTEGER,"
            + "   messageContent VARCHAR(4000),"
            + "   operatorResponse VARCHAR(4000),"
            + "   messageTimestamp TIMESTAMP,"
            + "   responseTimestamp TIMESTAMP,"
            + "   descriptorCode VARCHAR(250),"
            + "   routingCode VARCHAR(250),"
            + "   shouldReply BOOLEAN,"
            + "   PRIMARY KEY (id)"
            + ");";

    /**
     * The sequence counts up by one from 100000 to 2147483647, the largest INT. CYCLE makes it
     * restart at MINVALUE 100000 once the maximum is reached, so values can repeat after
     * wraparound. AS INT keeps every value within what executeSelectAcquireJobUniqueIdFromSequence
     * reads with getInt.
     */
    private final String CREATE_JOB_ID_SEQUENCE_SCRIPT = "CREATE SEQUENCE " + getJobIDSequence() + "  " 
                                                + " AS INT  "
                                                + "  INCREMENT BY 1 "
                                                + "  START WITH 100000 "
                                                + "  MINVALUE 100000 "
                                                + "  MAXVALUE 2147483647 "
                                                + "  CYCLE;";

    /**
     * Two job input rows can never share a jobqid once this constraint is in place; a second
     * insert with the same jobqid raises an SQLException.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable()
            + " ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";

    private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable()
            + " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";
    
    private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE " + getJobUniqueIdTable()
            + " ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";

    /**
     * Table name to CREATE TABLE script, in the order the constructor fills it. This field is
     * initialized at its declaration, while the constraint and sequence maps are created in the
     * constructor.
     */
    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;
    Map<String, String> sequencesAndTheirCreateScripts;
    
    /**
     * Blank final fields: Java requires every constructor to assign them, which the constructor
     * does after the table names are available.
     */
    private final String SELECT_JOB_UNIQUE_ID_QUERY;
    
    private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

    @Override
    public void checkAndUpdateDatabase() {

        // Skips all metadata work once one full pass has succeeded in this object.
        if (hasCheckedForTables) {
            return;
        }

        try {
            executeMetadataScripts(true, tablesAndTheirCreateScripts,
                    tablesAndTheirConstraintScripts, sequencesAndTheirCreateScripts);
            // The flag is set only after executeMetadataScripts returns normally. If it throws,
            // the exception is logged and the flag stays false, so the next call to any data
            // method tries the whole pass again.
            hasCheckedForTables = true;
        } catch (SQLException e) {
            EBP.logError("checkAndUpdateDatabase failed", e);
        } catch (ClassNotFoundException e) {
            EBP.logError("checkAndUpdateDatabase failed", e);
        }
    }

    @Override
    public synchronized void updateJobInitiator(JobInitiatorDTO dto) {
        checkAndUpdateDatabase();

        // try-with-resources closes both the statement and the connection whether the update
        // succeeds or throws.
        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INITIATOR_SQL)) {

            pstmt.setInt(1, dto.initiatorId);
            pstmt.setString(2, dto.initiatorClassName);

            // A null start or stop time is bound as SQL NULL rather than passed to getTimeStamp,
            // so the column is cleared instead of holding a converted value.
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

            if (dto.currentJobId == null) {
                pstmt.setNull(6, Types.VARCHAR);
            } else {
                pstmt.setLong(6, dto.currentJobId);
            }
            
            // generatedID goes into the last placeholder; the parameter order must match
            // UPDATE_JOB_INITIATOR_SQL exactly.
            pstmt.setLong(7, dto.generatedID);

            int rowsAffected = pstmt.executeUpdate();
            // Any count other than one, whether zero or several rows, is only logged with HCI001E.
            // Neither this case nor an SQLException reaches the caller, because both are caught
            // here.
            if (rowsAffected != 1) {
                EBP.log(true, "HCI001E", "Could not update job initiator entry");
            }
        } catch (SQLException ex) {
            EBP.log(true, "HCI001E", "Could not update job initiator entry " + ex.getMessage());
        }
    }

    @Override
    public synchronized long insertJobInput(JobInputDTO dto) throws SQLException {

        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {

        pstmt.setInt(1, dto.jobQId);
        pstmt.setString(2, dto.jobQName);
        pstmt.setString(3, dto.jobQClass);
        pstmt.setString(4, dto.jobQType);
        pstmt.setString(5, dto.jobQMsgClass);
        // The nullable Integer fields jobQTime and jobDebugPort become SQL NULL when absent;
        // unboxing them into setInt would otherwise throw a NullPointerException.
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
        // resources
        pstmt.setString(19, dto.currentJobStep);
        pstmt.setInt(20, dto.jobPriority);
        pstmt.setString(21, dto.nodeID);

        int affectedRows = pstmt.executeUpdate();
        // Returns the first generated key as soon as one row is inserted. Connection or statement
        // errors propagate to the caller as SQLException.
        if (affectedRows > 0) {
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        }

        // Reached only when no row was inserted or no key came back; the caller then gets 0, which
        // never matches an identity value from this table because those start at 1.
        EBP.log(true, "HCI001E", "Could not insert job input ");
        return 0;

    }

    @Override
    public synchronized void updateJobInput(JobInputDTO dto) throws SQLException {

        checkAndUpdateDatabase();

        try (Connection conn = getConnection();
                PreparedStatement pstmt = conn.prepareStatement(UPDATE_JOB_INPUT_SQL)) {

        // Unlike insertJobInput, this update binds no jobQId or jobQName, so those columns keep
        // the values they were inserted with.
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
        // resources
        pstmt.setString(16, dto.currentJobStep);
        pstmt.setInt(17, dto.jobPriority);
        pstmt.setString(18, dto.nodeID);

        // persistID, the identity value returned by insertJobInput, is bound last to select which
        // row changes. Unlike updateJobInitiator, SQLExceptions here are passed up to the caller.
        pstmt.setLong(19, dto.persistID);

        int rowsAffected = pstmt.executeUpdate();
        if (rowsAffected != 1) {
            EBP.log(true, "HCI001E", "Could not update job input entry");
        }
        }
    }

    @Override
    public synchronized long insertJobUniqueId(List<Integer> ignoredUniqueIds) {
    	try {
    		int batchSize = 100;
            Connection conn = getConnection();
            // With auto-commit off, rows only become permanent at the explicit commits below, so
            // each flushed batch is committed as its own transaction.
            conn.setAutoCommit(false); // Disable auto-commit for batch processing

            PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_UNIQUE_ID_SQL, Statement.RETURN_GENERATED_KEYS);

            // Tries each candidate id from 10000 to 99999, 90,000 in all, and skips any that
            // appear in ignoredUniqueIds. Each inserted row is marked available with status
            // AVAILABLE and the current time, and placeholders 2 and 6 are left NULL.
            for(int i = 10000; i <= 99999; i++) {
            	if(!ignoredUniqueIds.contains(i)) {
            		pstmt.setInt(1, i);
            		pstmt.setNull(2, Types.VARCHAR);
            		pstmt.setBoolean(3, true);
            		pstmt.setTimestamp(4, getTimeStamp(Calendar.getInstance().getTime()));
            		pstmt.setString(5, "AVAILABLE");
            		pstmt.setNull(6, Types.VARCHAR);
            		pstmt.addBatch();
            		
            		// Execute the batch every batchSize records
		            if (i % batchSize == 0) {
		                // The flush happens whenever the loop value is a multiple of 100, not
		                // after every 100 added rows. For example, i = 10000 flushes a batch of
		                // one row, and i = 10100 flushes the next 100. If an ignored id is a
		                // multiple of 100, its flush is skipped and the next batch grows to as
		                // many as 200 rows.
		                pstmt.executeBatch(); // Insert the batch
		                conn.commit(); // Commit the transaction
		            }
            	}
            }
            
            // Execute any remaining records in the batch
            pstmt.executeBatch();
            // Sends and commits whatever was batched after the last multiple of 100, for example
            // the rows for 99901 through 99999.
            conn.commit();
    	} catch (SQLException ex) {
	        EBP.log(true, "HCI001E","Could not insert job unique id entry " + ex.getMessage());
    	}
    	// The result is 0 whether the inserts succeed or fail. Errors are reported only through
    	// the HCI001E log entry.
    	return 0;
    }

    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {

        StringBuilder sb = this.prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        // Adds Db2's paging clause to the shared root GDG query. Its two placeholders, offset
        // first and row count second, are left for executeSelectRootGDGdcbQuery, which receives
        // pageSize and pageIndex.
        sb.append(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY;");

        String selectQuery = sb.toString();

        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);

    }
    
    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
    	// Being synchronized, this method lets only one caller on this instance run the select at
    	// a time, so two threads of the same process cannot interleave their reads of the oldest
    	// available row.
    	return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }
    
    @Override
    public synchronized Integer acquireJobUniqueIdFromSequence() {
    	// Delegates with the Db2 form of the next-value query built in the constructor.
    	return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
    }
    
    @Override
    public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
        checkAndUpdateDatabase();
        try {
			try (Connection conn = getConnection();
			     Statement stmt = conn.createStatement())	{
			    try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
			        // The first row's value is returned at once; since SYSDUMMY1 has one row, the
			        // loop runs its body at most once.
			        while (rs.next()) {
			            return rs.getInt(1);
			        }
			    } catch (SQLException ex) {
			        // A failed query is only printed to standard output. Control then falls
			        // through to the commit and to the null return below.
			        System.out.println(ex.getMessage());
			    }
			    // Commits only when the connection is not in auto-commit mode, because a commit on
			    // an auto-commit connection is not allowed by JDBC.
			    if(conn.getAutoCommit() != true) {
			    	conn.commit();
			    }
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001E","Could not acquire job id from sequence " + e.getMessage());
		}
        // Null signals that no sequence value was obtained, either because the query failed or
        // because any other exception was caught and logged above.
        return null;
	}
    
    @Override
    protected boolean doesTableExist(Connection connection, String actualTableName) {
    	// Looks the name up in Db2's catalog, where TYPE = 'T' keeps only real tables and excludes
    	// views and aliases. No schema is filtered, so a table of that name in any schema counts
    	// as existing.
    	String query = "SELECT 1 FROM SYSIBM.SYSTABLES WHERE NAME = ? AND TYPE = 'T'";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // Db2 stores unquoted identifiers in upper case in the catalog, so a lower-case name
            // such as jobinput is searched for as JOBINPUT.
            statement.setString(1, actualTableName.toUpperCase());
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (Exception e) {
            // Any failure, including a missing catalog permission, is reported as the table not
            // existing instead of being thrown.
            return false; 
        }
    }

    @Override
    public void setNodesToInactive() {
        // For Db2 this override does nothing, so no node status is changed.
        return;
    }
    
    @Override
    public String getPaginationFilter() {
    	// Offset comes first, then the page length. For example, binding 40 and 20 skips 40 rows
    	// and returns rows 41 through 60.
    	return " OFFSET ? ROWS FETCH FIRST ? ROWS ONLY";
    }
}
