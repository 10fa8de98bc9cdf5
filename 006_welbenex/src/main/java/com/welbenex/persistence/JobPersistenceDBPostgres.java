/*
 * Supplies the PostgreSQL-specific SQL for job persistence, on top of the behaviour inherited from
 * JobPersistenceDBGeneric. The constructor fills ordered maps that link table and sequence names
 * to their DDL scripts, and it builds two id queries. checkAndUpdateDatabase passes the table map
 * and the sequence map, each in a separate call, to the inherited executeMetadataScripts, and it
 * does this once per instance. The remaining methods either build Postgres dialect queries
 * (OFFSET/LIMIT, nextval, to_regclass) and hand them to inherited executors, or run the
 * node-status update directly on a pooled connection.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobPersistenceDBPostgres extends JobPersistenceDBGeneric {
	
	// Tables and their Fillers
	protected JobPersistenceDBPostgres() {
		// Field initializers run before this body, so every CREATE_* string is already built when
		// it is read here. LinkedHashMap keeps insertion order: the job input table is added
		// before job output, and job output before the step assign, queue and SCC tables that
		// reference it.
		tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
		tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
		tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
		tablesAndTheirCreateScripts.put(getJobSCCTable(), CREATE_STEPCC_SCRIPT);
		tablesAndTheirCreateScripts.put(getPropertyChangeLogTable(), CREATE_PROPERTY_CHANGE_LOG_SCRIPT);
		tablesAndTheirCreateScripts.put(getOperatorMessageTable(),CREATE_OPERATOR_MESSAGE_SCRIPT);
		tablesAndTheirCreateScripts.put(getConsoleLogMessagesTable(),CREATE_LOG_MESSAGE_SCRIPT);
		tablesAndTheirCreateScripts.put(getEBPPlexActionTable(),CREATE_EBP_PLEX_ACTION_SCRIPT);
		tablesAndTheirCreateScripts.put(getEBPNodeTable(),CREATE_EBP_NODE_SCRIPT);
		tablesAndTheirCreateScripts.put(getEBPDataLockingTable(),CREATE_EBP_DATA_LOCKING_SCRIPT);
		tablesAndTheirCreateScripts.put(getEBPPlexConfigActionTable(),CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT);
		
		// Keyed by the same table names as the create map, so each constraint can be tied to the
		// table it alters.
		tablesAndTheirConstraintScripts = new LinkedHashMap<>();
		tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
		tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
		
		sequencesAndTheirCreateScripts = new LinkedHashMap<>();
		sequencesAndTheirCreateScripts.put(getJobIDSequence(), CREATE_JOB_ID_SEQUENCE_SCRIPT);
		
		// Takes the single available row with the oldest updateat, and uses the lowest id to break
		// ties between rows with the same timestamp.
		SELECT_JOB_UNIQUE_ID_QUERY = "select *  from " + 
				getJobUniqueIdTable() + " where isavailable = true  order by updateat asc, id asc  limit 1";
		// Each nextval call advances the sequence, so two calls never return the same value until
		// the sequence cycles.
		SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "select nextval('" + getJobIDSequence() + "')";
	}
	
	/**
	 *
	 * Table Scripts
	 *
	 */
	private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE " + getJobClassTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  jobclass VARCHAR NOT NULL, " +
	  "  jobtype VARCHAR NOT NULL, " +
	  "  jobmaxcputime INTEGER, " +
	  " " +
	  "  jobmaxmemorysize INTEGER, " +
	  " " +
	  "  jobmaxnetworksize INTEGER, " +
	  " " +
	  "  jobmaxfilesize INTEGER, " +
	  " " +
	  "  jobmaxwalltime INTEGER, " +
	  " " +
	  "  partitionname VARCHAR, " +
	  " " +
	  "  created TIMESTAMP, " +
	  " " +
	  "  nodeid VARCHAR);";

	  /**
	   * created_at is filled by the database when an insert leaves it out.
	   */
	  private final String CREATE_LOG_MESSAGE_SCRIPT = "CREATE TABLE "+getConsoleLogMessagesTable() + "("
              + "id BIGSERIAL PRIMARY KEY,"
              + "nodeid VARCHAR(50),"
              + "text_column VARCHAR(1000),"
              + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" // Default value for created_at column
              + ")";
      
	/**
	 * One row per resource claim, recording the dataset name, the owning job id, the node, the
	 * intent and a use count.
	 */
	private final String CREATE_EBP_DATA_LOCKING_SCRIPT = "CREATE TABLE " + getEBPDataLockingTable() + " (" 
	    + "id BIGSERIAL PRIMARY KEY, "
	    + "resourcedsn VARCHAR(255), "
	    + "resourcejobid INT, "
	    + "nodeid VARCHAR(255), "
	    + "resourceintent VARCHAR(255), "
		+ "resourceusecount INT, "
		+ "resourceterm VARCHAR(255), "
	    + "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP "
	    + ");";

	/**
	 * node_id is the primary key, so each node has at most one row. last_updated defaults to NOW()
	 * on insert, and setNodesToInactive compares against it.
	 */
	private final String CREATE_EBP_NODE_SCRIPT = "CREATE TABLE " + getEBPNodeTable() + " ("
        + "node_id VARCHAR(255) PRIMARY KEY, "
        + "ebp_version VARCHAR(255), "
        + "last_heartbeat TIMESTAMP, "
		+ "status VARCHAR(50), "
		+ "last_updated TIMESTAMP DEFAULT NOW()"
        + ")";
    
	private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE " + getJobInitTable() +  "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  initiatorid INTEGER NOT NULL, " +
	  "  initiatorclass VARCHAR NOT NULL, " +
	  "  initstartat TIMESTAMP, " +
	  " " +
	  "  initstopat TIMESTAMP, " +
	  " " +
	  "  state VARCHAR, " +
	  " " +
	  "  currentjobid INTEGER," +
	  "    nodeid VARCHAR(50))";

        /**
         * jobqid is left nullable here and is made unique later by CREATE_JOBINPUT_CONSTRAINT.
         */
        private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE " + getJobInputTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  jobqid INTEGER, " +
	  "  jobqname VARCHAR, " +
	  "  jobqclass VARCHAR, " +
	  " " +
	  "  jobqtype VARCHAR, " +
	  " " +
	  "  jobqmsgclass VARCHAR, " +
	  " " +
	  "  jobqtime INTEGER, " +
	  " " +
	  "  jobqdataset VARCHAR, " +
	  " " +
	  "  status VARCHAR, " +
	  " " +
	  "  jobfileName VARCHAR, " +
	  " " +
	  "  isspoolfilejob BOOLEAN, " +
	  " " +
	  "  jobdisposition VARCHAR, " +
	  " " +
	  "  jobdebugport INTEGER, " +
	  " " +
	  "  jobowneruser VARCHAR, " +
	  " " +
	  "  jobownergroups VARCHAR, " +
	  " " +
	  "  jobqsubmittimestamp TIMESTAMP, " +
	  " " +
	  "  jobqinitiatedtimestamp TIMESTAMP, " +
	  " " +
	  "  jobqcompletedtimestamp TIMESTAMP, " +
	  " " +
	  "  jobqlastmessage VARCHAR, " +
	  " " +
	  "  resources VARCHAR, " +
	  " " +
	  "  jobpriority INTEGER,  " +
	  "  nodeid VARCHAR " +
	  ")";
	
       /**
        * refjobinputid cascades on delete. Deleting an input row therefore removes its output
        * rows, and through their own cascades it also removes the linked step assign, queue card
        * and SCC rows.
        */
       private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE " + getJobOutputTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  jobqid INTEGER, " +
	  "  refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE, " +
	  "  outqname VARCHAR, " +
	  "  outqreturncode INTEGER, " +
	  "  outqmessageclass VARCHAR, " +
	  "  outqlastmessage VARCHAR, " +
	  "  status VARCHAR, " +
	  "  isspoolfile BOOLEAN, " +
	  "  outqlastcompletedstep VARCHAR, " +
	  "  outqcreatetimestamp TIMESTAMP" +
	  ")";

	  /**
	   * Each row describes one step's output assignment for a single job output row, with start
	   * and end timestamps.
	   */
	  private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE " + getJobStepAssignTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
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
	  "  stepstartdate TIMESTAMP," +
	  " " +
	  "  stependdate TIMESTAMP)";
	  
	private final String CREATE_STEPCC_SCRIPT = "CREATE TABLE " + getJobSCCTable()  + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
	  "  stepname VARCHAR, " +
	  "  stepconditioncheck VARCHAR);";
	  
	/**
	 * Queue card rows belong to one job output row and are deleted along with it.
	 */
	private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE " + getJobQueueTable() +  "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
	  "  jobqid INTEGER, " +
	  "  type VARCHAR, " +
	  "" +
	  "  msgclass VARCHAR, " +
	  "" +
	  "  disposition VARCHAR, " +
	  "" +
	  "  destination VARCHAR, " +
	  "" +
	  "  jnm VARCHAR, " +
	  "" +
	  "  fno VARCHAR, " +
	  "" +
	  "  lst VARCHAR, " +
	  "" +
	  "  priority INTEGER, " +
	  "" +
	  "  stepname VARCHAR, " +
	  "" +
	  "  isDefaultCard BOOLEAN, " +
	  "" +
	  "  isInheritedCard BOOLEAN" +
	  ")";

	  private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT = "CREATE TABLE " + getPropertyChangeLogTable() +  "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  username VARCHAR, " +
	  "" +
	  "  usergroups VARCHAR, " +
	  "" +
	  "  propertyname VARCHAR, " +
	  "" +
	  "  oldvalue VARCHAR, " +
	  "  newvalue VARCHAR, " +
	  "" +
	  "  updatetimestamp TIMESTAMP" +
	  ");";

	  private final String CREATE_OPERATOR_MESSAGE_SCRIPT = "CREATE TABLE " + getOperatorMessageTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  jobId INTEGER, " +
	  "  messageContent VARCHAR, " +
	  "  operatorResponse VARCHAR, " +
	  "  messageTimestamp TIMESTAMP, " +
	  "  responseTimestamp TIMESTAMP, " +
	  "  descriptorCode VARCHAR, " +
	  "  routingCode VARCHAR, " +
	  "  shouldReply BOOLEAN" +
	  ");";
	private final String CREATE_EBP_PLEX_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexActionTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  jobId INTEGER, " +
	  "  action VARCHAR, " +
	  "  ebpNodeId VARCHAR);";
	private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexConfigActionTable() + "( " +
	  "  id BIGSERIAL PRIMARY KEY, " +
	  "  action VARCHAR, " +
	  "  actionid VARCHAR, " +
	  "  nodeid VARCHAR,"+
	  " " +
	  "  keyconfig VARCHAR," +
	  " " +
	  "  valueconfig VARCHAR);";
	
	/**
	 * A plain key/value store in which keyval is the primary key, so each key can be inserted only
	 * once.
	 */
	private final String CREATE_DTRSETP_TABLE = "CREATE TABLE " + getDTRSETPTable()  + "(" +
	  "keyval VARCHAR PRIMARY KEY," +
	  "value VARCHAR);";
	 
	/**
	 *
	 * Sequences Scripts
	 *
	 */
	private final String CREATE_JOB_ID_SEQUENCE_SCRIPT = "CREATE SEQUENCE " + getJobIDSequence() + " " +
	  "  INCREMENT 1 " +
	  "  START 100000 " +
	  "  MINVALUE 100000 " +
	  "  MAXVALUE 2147483647 " +
	  "  CACHE 1 " +
	  "  CYCLE;";

	/**
	 *
	 * Constraints Scripts
	 *
	 */
	private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable() 
	+" ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";
	 
	private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable() 
	+ " ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

	private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE " + getJobUniqueIdTable() 
	+  " ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";

	 
	/**
	 * Initialized at its declaration, unlike the two maps below, which are created in the
	 * constructor.
	 */
	Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
	Map<String, String> tablesAndTheirConstraintScripts;
	Map<String, String> sequencesAndTheirCreateScripts;
	/**
	 * Both queries depend on table and sequence names, so they are assigned in the constructor
	 * rather than at declaration.
	 */
	private final String SELECT_JOB_UNIQUE_ID_QUERY;
	private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

	@Override
	public void checkAndUpdateDatabase() {
		
		// Running the scripts once per instance is enough; repeated calls, such as the one from
		// setNodesToInactive, return here.
		if (hasCheckedForTables) {
			return;
		}

		// The flag is set before the scripts run, so if they throw, later calls still return at
		// the guard without retrying.
		hasCheckedForTables = true;
		
		try {
			
			// The tables go first and the sequence comes in a second call. In each call the unused
			// positions receive fresh empty maps, so only one kind of script runs at a time.
			this.executeMetadataScripts(false, tablesAndTheirCreateScripts, new LinkedHashMap<>(), new LinkedHashMap<>());
			this.executeMetadataScripts(false, new LinkedHashMap<>(), new LinkedHashMap<>(), sequencesAndTheirCreateScripts);
			hasCheckedForTables = true;

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {
		// OFFSET comes before LIMIT, so the inherited executor must bind the offset placeholder
		// first and the page size second.
		StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
		sb.append(" OFFSET ? LIMIT ? ");

		String selectQuery = sb.toString();

		return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
	}

	@Override
	public synchronized JobUniqueIdDTO acquireJobUniqueId() {
		
		// Synchronized on this instance, so two threads in this object cannot read the same
		// available row at the same moment.
		return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
	}

	@Override
	public synchronized Integer acquireJobUniqueIdFromSequence() {
		return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
	}

	@Override
	public void setNodesToInactive() {
		// Ensures the node table exists before it is updated.
		this.checkAndUpdateDatabase();
		// Example: a node with last_updated at 12:00 is marked INACTIVE by a run at 12:11, but not
		// by a run at 12:09.
		String updateQuery = "UPDATE " + getEBPNodeTable() + 
                         " SET status = 'INACTIVE' " +
                         "WHERE last_updated < NOW() - INTERVAL '10 minutes'";
		try (Connection conn = JobPersistenceDB.getConnection(); PreparedStatement preparedStatement = conn.prepareStatement(updateQuery)) {
        preparedStatement.executeUpdate();
        // The commit runs only when the pool hands out a connection with auto-commit off;
        // otherwise the update is already committed.
        if(!conn.getAutoCommit()) {
            conn.commit();
        }
    } catch (Exception e) {
        // ignore
    }
	}


	@Override
    protected boolean doesTableExist(Connection connection, String actualTableName) throws SQLException {
        // to_regclass returns NULL instead of raising an error when the name does not resolve to a
        // relation. Passing the name as a bind parameter keeps it out of the SQL text.
        String query = "SELECT to_regclass(?)";
		boolean exists = false;
		try{
			try (PreparedStatement pstmt = connection.prepareStatement(query)) {
				pstmt.setString(1, actualTableName);
				try (ResultSet rs = pstmt.executeQuery()) {
					// A non-null result means a relation with that name is visible on the
					// connection's search path.
					if (rs.next() && rs.getObject(1) != null) {
						exists = true;
					}
				}
			}
		} catch (Exception e) {
			// Any error is treated as "table absent", so the caller goes on to run that table's
			// create script.
			return false;
		}
        return exists;
    }

}
