/*
 * Supplies the SQL Server dialect for the generic job persistence layer: table DDL for job, spool,
 * plex, GDG and tape data, unique constraints on job queue ids, a job-id sequence, and T-SQL forms
 * of the paging and id-acquisition queries. The constructor registers these scripts in
 * insertion-ordered maps keyed by table or sequence name. checkAndUpdateDatabase passes those maps
 * to the inherited executeMetadataScripts, at most once per instance. The public query methods
 * pick or build the T-SQL text and pass it to execute helpers. The sequence helper is overridden
 * here and runs the schema check before reading the sequence.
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

public class JobPersistenceDBSQLServer extends JobPersistenceDBGeneric {

	/**
	 * Field initializers run before this body, so every CREATE script below is already built when
	 * it is put into a map. Insertion order places the job input and job output tables ahead of
	 * each table whose REFERENCES clause points at them.
	 */
	protected JobPersistenceDBSQLServer() {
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
		tablesAndTheirCreateScripts.put(getGDGPropsTable(), CREATE_GDG_PROPS_SCRIPT);
		tablesAndTheirCreateScripts.put(getTapeDatasetsTable(), CREATE_TAPE_DATASETS_MSSQL);

		// Only the job input and job output tables get an extra constraint step, which makes
		// jobqid unique in each.
		tablesAndTheirConstraintScripts = new LinkedHashMap<String, String>();
		tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
		tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);

		sequencesAndTheirCreateScripts = new LinkedHashMap<>();
		sequencesAndTheirCreateScripts.put(getJobIDSequence(), CREATE_JOB_ID_SEQUENCE_SCRIPT);

		// Takes the single available row that was updated longest ago, with the lower id breaking
		// ties; TOP 1 is the T-SQL form of a one-row limit.
		SELECT_JOB_UNIQUE_ID_QUERY = "select top 1 *  " +
				"from " + getJobUniqueIdTable() + " where isavailable = 1  order by updateat asc, id asc  ";

		// Each run draws the next value from the sequence, so two calls never see the same number
		// until the sequence cycles.
		SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY = "SELECT NEXT VALUE FOR " + getJobIDSequence() + ";";

	}

	/**
	 * As in most tables here, id is generated by the server starting at 1 and rising by 1 per
	 * insert, so inserts must not supply it.
	 */
	private final String CREATE_JOB_CLASS_SCRIPT = "CREATE TABLE " + getJobClassTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  jobclass NVARCHAR(255) NOT NULL, " +
			"  jobtype NVARCHAR(255) NOT NULL, " +
			"  jobmaxcputime INTEGER,  " +
			"  jobmaxmemorysize INTEGER,  " +
			"  jobmaxnetworksize INTEGER,  " +
			"  jobmaxfilesize INTEGER,  " +
			"  jobmaxwalltime INTEGER,  " +
			"  partitionname NVARCHAR(255),  " +
			"  created DATETIME,  " +
			"  nodeid VARCHAR(50));";

	/**
	 * dataset_name is the primary key, so each tape dataset has at most one retention record.
	 */
	private final String CREATE_TAPE_DATASETS_MSSQL =
			"CREATE TABLE " + getTapeDatasetsTable() + "( "
					+ "dataset_name VARCHAR(255) PRIMARY KEY, "
					+ "retention_type VARCHAR(50) NOT NULL, "
					+ "retention_days INT, "
					+ "expiration_date DATE"
					+ ");";

	/**
	 * last_updated is filled by the server with the insert time when the insert leaves it out.
	 */
	private final String CREATE_EBP_NODE_SCRIPT = "CREATE TABLE " + getEBPNodeTable() + " (" +
			"node_id VARCHAR(255) PRIMARY KEY, " +
			"ebp_version VARCHAR(255), " +
			"last_heartbeat DATETIME, " +
			"status VARCHAR(50), " +
			"last_updated DATETIME DEFAULT GETDATE()" +
			");";

	private final String CREATE_LOG_MESSAGE_SCRIPT = "CREATE TABLE " + getConsoleLogMessagesTable() + "(" +
			"id BIGINT IDENTITY(1,1) PRIMARY KEY," +
			"nodeid VARCHAR(50)," +
			"text_column VARCHAR(1000)," +
			"created_at DATETIME DEFAULT GETDATE()" +
			")";

	/**
	 * filename is capped at 44 characters and is the key. A row inserted with only a filename gets
	 * gdg_limit 255, empty_flag 0, scratch_flag 1 and the current time as created_date.
	 */
	private final String CREATE_GDG_PROPS_SCRIPT = "CREATE TABLE " + getGDGPropsTable() + "( " +
			"  filename VARCHAR(44) PRIMARY KEY, " +
			"  gdg_limit INTEGER NOT NULL DEFAULT 255, " +
			"  empty_flag BIT NOT NULL DEFAULT 0, " +
			"  scratch_flag BIT NOT NULL DEFAULT 1, " +
			"  created_date DATETIME NOT NULL DEFAULT GETDATE(), " +
			"  last_modified DATETIME DEFAULT GETDATE(), " +
			"  expiration_date DATETIME" +
			");";

	private final String CREATE_JOB_INIT_SCRIPT = "CREATE TABLE " + getJobInitTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  initiatorid INTEGER NOT NULL, " +
			"  initiatorclass NVARCHAR(255) NOT NULL, " +
			"  initstartat DATETIME,  " +
			"  initstopat DATETIME,  " +
			"  state NVARCHAR(255),  " +
			"  currentjobid INTEGER,  " +
			"  nodeid VARCHAR(50)" +
			");";

	private final String CREATE_JOB_INPUT_SCRIPT = "CREATE TABLE " + getJobInputTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  jobqid INTEGER, " +
			"  jobqname NVARCHAR(255), " +
			"  jobqclass NVARCHAR(255),  " +
			"  jobqtype NVARCHAR(255),  " +
			"  jobqmsgclass NVARCHAR(255),  " +
			"  jobqtime INTEGER,  " +
			"  jobqdataset NVARCHAR(255),  " +
			"  status NVARCHAR(255),  " +
			"  jobfileName NVARCHAR(255),  " +
			"  isspoolfilejob bit,  " +
			"  jobdisposition NVARCHAR(255),  " +
			"  jobdebugport INTEGER,  " +
			"  jobowneruser NVARCHAR(255),  " +
			"  jobownergroups NVARCHAR(255),  " +
			"  jobqsubmittimestamp DATETIME,  " +
			"  jobqinitiatedtimestamp DATETIME,  " +
			"  jobqcompletedtimestamp DATETIME,  " +
			"  jobqlastmessage NVARCHAR(255),  " +
			"  resources NVARCHAR(255),  " +
			"  jobpriority INTEGER,  " +
			"  nodeid NVARCHAR(255) " +
			");";

	/**
	 * Deleting a job input row also deletes its property rows through ON DELETE CASCADE.
	 */
	private final String CREATE_JOB_PROPERTIES_SCRIPT = "CREATE TABLE " + getJobPropertiesTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE, " +
			"  propname NVARCHAR(255), " +
			"  propvalue NVARCHAR(255)" +
			")";


	/**
	 * Output rows cascade from their job input row, and step assign, queue card and step condition
	 * rows cascade from output rows. Deleting one input row therefore clears its whole output tree
	 * in one statement.
	 */
	private final String CREATE_JOB_OUTPUT_SCRIPT = "CREATE TABLE " + getJobOutputTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  jobqid INTEGER, " +
			"  refjobinputid BIGINT REFERENCES " + getJobInputTable() + " ON DELETE CASCADE, " +
			"  outqname NVARCHAR(255), " +
			"  outqreturncode INTEGER, " +
			"  outqmessageclass NVARCHAR(255), " +
			"  outqlastmessage NVARCHAR(255), " +
			"  status NVARCHAR(255), " +
			"  isspoolfile bit, " +
			"  outqlastcompletedstep NVARCHAR(255), " +
			"  outqcreatetimestamp DATETIME" +
			");";

	private final String CREATE_STEP_ASSIGN_SCRIPT = "CREATE TABLE " + getJobStepAssignTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
			"  failure bit, " +
			"  stepinput bit, " +
			"  stepappend bit, " +
			"  stepclean bit, " +
			"  stepname NVARCHAR(255), " +
			"  stepdname NVARCHAR(255), " +
			"  stepmsgclass NVARCHAR(255), " +
			"  stepwriter NVARCHAR(255), " +
			"  steprc INTEGER, " +
			"  stepdatasetname NVARCHAR(255), " +
			"  stepform NVARCHAR(255), " +
			"  stepcommentname NVARCHAR(255), " +
			"  stepstartdate DATETIME, " +
			"  stependdate DATETIME" +
			");";

	private final String CREATE_STEPCC_SCRIPT = "CREATE TABLE " + getJobSCCTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
			"  stepname NVARCHAR(255), " +
			"  stepconditioncheck NVARCHAR(255)" +
			");";


	private final String CREATE_EBP_PLEX_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexActionTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  jobId BIGINT, " +
			"  action NVARCHAR(255), " +
			"  ebpNodeId NVARCHAR(255), " +
			"  newNodeId NVARCHAR(255)" +
			");";

	private final String CREATE_EBP_PLEX_CONFIG_ACTION_SCRIPT = "CREATE TABLE " + getEBPPlexConfigActionTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  action NVARCHAR(255), " +
			"  actionid NVARCHAR(255), " +
			"  nodeid NVARCHAR(255), " +
			"  keyconfig NVARCHAR(255), " +
			"  valueconfig NVARCHAR(255)" +
			");";

	private final String CREATE_QUECARD_SCRIPT = "CREATE TABLE " + getJobQueueTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  refjoboutputid BIGINT REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE, " +
			"  jobqid INTEGER, " +
			"  type NVARCHAR(255), " +
			"  msgclass NVARCHAR(255), " +
			"  disposition NVARCHAR(255), " +
			"  destination NVARCHAR(255), " +
			"  jnm NVARCHAR(255), " +
			"  fno NVARCHAR(255), " +
			"  lst NVARCHAR(255), " +
			"  priority INTEGER, " +
			"  stepname NVARCHAR(255), " +
			"  isDefaultCard bit, " +
			"  isInheritedCard bit" +
			");";


	/**
	 * Plain key/value store in which keyval is the primary key, so each key holds one value.
	 */
	private final String CREATE_DTRSETP_TABLE = "CREATE TABLE " + getDTRSETPTable() + "(" +
			"keyval NVARCHAR(255) PRIMARY KEY," +
			"value NVARCHAR(255)" +
			");";

	private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT = "CREATE TABLE " + getPropertyChangeLogTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  username NVARCHAR(255), " +
			"  usergroups NVARCHAR(255), " +
			"  propertyname NVARCHAR(255), " +
			"  oldvalue NVARCHAR(255), " +
			"  newvalue NVARCHAR(255), " +
			"  updatetimestamp DATETIME," +
			");";

	/**
	 * 4000 is the widest NVARCHAR length SQL Server allows short of NVARCHAR(MAX).
	 */
	private final String CREATE_OPERATOR_MESSAGE_SCRIPT = "CREATE TABLE " + getOperatorMessageTable() + "( " +
			"  id BIGINT IDENTITY(1,1) PRIMARY KEY, " +
			"  jobId INTEGER, " +
			"  messageContent NVARCHAR(4000), " +
			"  operatorResponse NVARCHAR(4000), " +
			"  messageTimestamp DATETIME, " +
			"  responseTimestamp DATETIME, " +
			"  descriptorCode NVARCHAR(255), " +
			"  routingCode NVARCHAR(255), " +
			"  shouldReply bit" +
			");";

	/**
	 * Values run 100000, 100001, … up to 2147483647, the largest INT. CYCLE then restarts at the
	 * MINVALUE of 100000 instead of failing. CACHE 1 keeps at most one value preallocated.
	 */
	private final String CREATE_JOB_ID_SEQUENCE_SCRIPT = "CREATE SEQUENCE " + getJobIDSequence() + "   " +
			"AS INT                   " +
			"START WITH 100000        " +
			"INCREMENT BY 1           " +
			"MINVALUE 100000          " +
			"MAXVALUE 2147483647      " +
			"CYCLE                    " +
			"CACHE 1;";

	private final String CREATE_JOBINPUT_CONSTRAINT = "ALTER TABLE " + getJobInputTable() +
			" ADD CONSTRAINT ji_unique_id_constraint UNIQUE (jobqid);";

	private final String CREATE_JOBOUTPUT_CONSTRAINT = "ALTER TABLE " + getJobOutputTable() +
			" ADD CONSTRAINT jo_unique_id_constraint UNIQUE (jobqid);";

	private final String CREATE_JOBUNIQUE_CONSTRAINT = "ALTER TABLE " + getJobUniqueIdTable() +
			" ADD CONSTRAINT unique_constraint UNIQUE (uniqueid);";

	/**
	 * Only the create-script map is built at declaration. The constraint and sequence maps are
	 * first assigned in the constructor.
	 */
	Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
	Map<String, String> tablesAndTheirConstraintScripts;
	Map<String, String> sequencesAndTheirCreateScripts;


	/**
	 * Both queries need the table and sequence names, so they are assigned once in the
	 * constructor.
	 */
	private final String SELECT_JOB_UNIQUE_ID_QUERY;
	private final String SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY;

	@Override
	public void checkAndUpdateDatabase() {
		// The flag is set before the scripts run, so a failed attempt is logged and not retried by
		// later calls on this instance.
		if (hasCheckedForTables) return;
		hasCheckedForTables = true;
		try {
			// The false argument, the table map, the constraint map and the sequence map are
			// passed in that order.
			executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts, sequencesAndTheirCreateScripts);
			hasCheckedForTables = true;
		} catch (SQLException e) {
			EBP.logError("checkAndUpdateDatabase failed", e);
		} catch (ClassNotFoundException e) {
			EBP.logError("checkAndUpdateDatabase failed", e);
		}
	}

	@Override
	public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex
			, String sortBy, String sortDirection) {
		// T-SQL pages with OFFSET … FETCH instead of LIMIT. The first placeholder is the number of
		// rows to skip and the second the number to return, and the clause is valid only after an
		// ORDER BY.
		StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);
		sb.append(" OFFSET ? ROWS FETCH NEXT ? ROWS ONLY");

		String selectQuery =  sb.toString();
		return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
	}

	@Override
	public synchronized JobUniqueIdDTO acquireJobUniqueId() {
		// synchronized keeps two threads on this instance from running the
		// pick-the-oldest-available-row query at the same time.
		return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
	}

	@Override
	public Integer acquireJobUniqueIdFromSequence() {
		return executeSelectAcquireJobUniqueIdFromSequence(SELECT_JOB_UNIQUE_ID_FROM_SEQUENCE_QUERY);
	}

	@Override
	public void setNodesToInactive() {
	}


	@Override
	protected boolean doesSequenceExist(Connection connection, String actualSequenceName) throws SQLException {
		// sys.sequences lists the sequences of the current database, so a count above zero means
		// the name is taken.
		String sql = "SELECT COUNT(*) FROM sys.sequences WHERE name = ?";
		try (Connection con = getConnection();
			 PreparedStatement stmt = connection.prepareStatement(sql)) {
			stmt.setString(1, actualSequenceName);
			try (ResultSet rs = stmt.executeQuery()) {
				// The row check guards against an empty result; the method returns true only for a
				// positive count.
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	@Override
	public Integer executeSelectAcquireJobUniqueIdFromSequence(String jobUniqueIdFromSequenceQuery) {
		// Ensures the sequence has been created before NEXT VALUE FOR is run against it.
		checkAndUpdateDatabase();
		try (Connection conn = this.getConnection(); Statement stmt = conn.createStatement()) {
			try (ResultSet rs = stmt.executeQuery(jobUniqueIdFromSequenceQuery)) {
				if (rs.next()) {
					// Returns the first column of the first row. This exits the try blocks before
					// the commit step below is reached.
					return rs.getInt(1);
				}
			} catch (SQLException ex) {
				// A failed query is only printed here. Control falls through to the commit step
				// and then to the null return.
				System.out.println(ex.getMessage());
			}
			// Commits only when the connection is not in auto-commit mode.
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (Exception e) {
			// Any other failure, such as an error while connecting or committing, is logged under
			// code HCI001E.
			EBP.log(true, "HCI001E", new Object[]{"Could not acquire job id from sequence " + e.getMessage()});
		}
		// null means no id was obtained, because the result had no row or an error occurred.
		return null;
	}

	@Override
	public String getPaginationFilter() {
		// Same T-SQL paging clause that selectRootGDGdcbData appends, with skip count then page
		// size as its two placeholders.
		return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
	}
}
