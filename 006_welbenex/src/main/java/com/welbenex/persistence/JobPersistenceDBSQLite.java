/*
 * Supplies the SQLite dialect of the job persistence layer. It holds SQLite DDL for ten job
 * tables, including the unique-id table, plus unique indexes on jobqid and uniqueid and LIMIT
 * forms of the paging and free-id queries. The constructor fills insertion-ordered maps that
 * checkAndUpdateDatabase passes to the inherited executeMetadataScripts, with a null sequence map
 * since no sequence exists here. Query execution is shared with the generic parent; sequence-based
 * ids are not available, so that method returns null.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.JobUniqueIdDTO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class JobPersistenceDBSQLite extends JobPersistenceDBGeneric {

    /**
     * Field initializers have already run, so each script is set when it is put. Input is
     * registered before output and output before its dependants, so every table named by an ON
     * DELETE CASCADE key comes earlier in iteration order.
     */
    protected JobPersistenceDBSQLite() {
        super();

        tablesAndTheirCreateScripts.put(getJobClassTable(), CREATE_JOB_CLASS_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobUniqueIdTable(), CREATE_JOB_UNIQUE_ID_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInitTable(), CREATE_JOB_INIT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobInputTable(), CREATE_JOB_INPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobOutputTable(), CREATE_JOB_OUTPUT_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobStepAssignTable(), CREATE_STEP_ASSIGN_SCRIPT);
        tablesAndTheirCreateScripts.put(getJobQueueTable(), CREATE_QUECARD_SCRIPT);
        tablesAndTheirCreateScripts.put(getDTRSETPTable(), CREATE_DTRSETP_TABLE);
        tablesAndTheirCreateScripts.put(getPropertyChangeLogTable(), CREATE_PROPERTY_CHANGE_LOG_SCRIPT);
        tablesAndTheirCreateScripts.put(getOperatorMessageTable(), CREATE_OPERATOR_MESSAGE_SCRIPT);

        // All three unique rules are created as indexes because SQLite's ALTER TABLE cannot add a
        // constraint to an existing table.
        tablesAndTheirConstraintScripts = new LinkedHashMap<>();

        tablesAndTheirConstraintScripts.put(getJobInputTable(), CREATE_JOBINPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobOutputTable(), CREATE_JOBOUTPUT_CONSTRAINT);
        tablesAndTheirConstraintScripts.put(getJobUniqueIdTable(), CREATE_JOBUNIQUE_CONSTRAINT);

        // Same choice as the SQL Server form, written with the true literal and LIMIT 1: oldest
        // updateat wins, then lowest id.
        SELECT_JOB_UNIQUE_ID_QUERY = "select *  from " + getJobUniqueIdTable() +
                " where isavailable = true " +
                " order by updateat asc, id asc " +
                " LIMIT 1 ";

    }


    /**
     * INTEGER PRIMARY KEY AUTOINCREMENT makes id the rowid and never reuses a value, even after
     * the highest row is deleted; each numeric id column in this file is declared this way.
     */
    private final String CREATE_JOB_CLASS_SCRIPT =
            "CREATE TABLE " + getJobClassTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   jobclass VARCHAR NOT NULL," +
            "   jobtype VARCHAR NOT NULL," +
            "   jobmaxcputime INTEGER, " +
            "   jobmaxmemorysize INTEGER, " +
            "   jobmaxnetworksize INTEGER, " +
            "   jobmaxfilesize INTEGER, " +
            "   jobmaxwalltime INTEGER, " +
            "   partitionname VARCHAR, " +
            "   created TIMESTAMP " +
            ");";

    /**
     * SELECT_JOB_UNIQUE_ID_QUERY filters these rows on isavailable and orders them by updateat;
     * uniqueid is kept unique by the index registered in the constructor.
     */
    private final String CREATE_JOB_UNIQUE_ID_SCRIPT =
            "CREATE TABLE " + getJobUniqueIdTable() + "(" +
                    "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "   uniqueid INTEGER NOT NULL," +
                    "   usedby VARCHAR," +
                    "   isavailable BOOLEAN NOT NULL, " +
                    "   updateat TIMESTAMP, " +
                    "   state VARCHAR, " +
                    "   currentjobid BIGINT " +
                    ");";

    private final String CREATE_JOB_INIT_SCRIPT =
            "CREATE TABLE " + getJobInitTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   initiatorid INTEGER NOT NULL," +
            "   initiatorclass VARCHAR NOT NULL," +
            "   initstartat TIMESTAMP, " +
            "   initstopat TIMESTAMP, " +
            "   state VARCHAR, " +
            "   currentjobid INTEGER " +
            ");";

    /**
     * SQLite ignores declared lengths, so these VARCHAR columns take strings of any size.
     */
    private final String CREATE_JOB_INPUT_SCRIPT =
            "CREATE TABLE " + getJobInputTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   jobqid INTEGER," +
            "   jobqname VARCHAR," +
            "   jobqclass VARCHAR, " +
            "   jobqtype VARCHAR, " +
            "   jobqmsgclass VARCHAR, " +
            "   jobqtime INTEGER, " +
            "   jobqdataset VARCHAR, " +
            "   status VARCHAR, " +
            "   jobfileName VARCHAR, " +
            "   isspoolfilejob BOOLEAN, " +
            "   jobdisposition VARCHAR, " +
            "   jobdebugport INTEGER, " +
            "   jobowneruser VARCHAR, " +
            "   jobownergroups VARCHAR, " +
            "   jobqsubmittimestamp TIMESTAMP, " +
            "   jobqinitiatedtimestamp TIMESTAMP, " +
            "   jobqcompletedtimestamp TIMESTAMP, " +
            "   jobqlastmessage VARCHAR, " +
            "   resources VARCHAR, " +
            "   jobpriority INTEGER, " +
            "   nodeid VARCHAR " +
            ");";

    private final String CREATE_JOB_OUTPUT_SCRIPT =
            "CREATE TABLE " + getJobOutputTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   jobqid INTEGER," +
            "   refjobinputid INTEGER REFERENCES " + getJobInputTable() + " ON DELETE CASCADE," +
            "   outqname VARCHAR," +
            "   outqreturncode INTEGER," +
            "   outqmessageclass VARCHAR," +
            "   outqlastmessage VARCHAR," +
            "   status VARCHAR," +
            "   isspoolfile BOOLEAN," +
            "   outqlastcompletedstep VARCHAR," +
            "   outqcreatetimestamp TIMESTAMP" +
            ");";

    private final String CREATE_STEP_ASSIGN_SCRIPT =
            "CREATE TABLE " + getJobStepAssignTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   refjoboutputid INTEGER REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
            "   failure BOOLEAN," +
            "   stepinput BOOLEAN," +
            "   stepappend BOOLEAN," +
            "   stepclean BOOLEAN," +
            "   stepname VARCHAR," +
            "   stepdname VARCHAR," +
            "   stepmsgclass VARCHAR," +
            "   stepwriter VARCHAR," +
            "   steprc INTEGER," +
            "   stepdatasetname VARCHAR," +
            "   stepform VARCHAR," +
            "   stepcommentname VARCHAR," +
            "   stepstartdate TIMESTAMP," +
            "   stependdate TIMESTAMP" +
            ");";

    private final String CREATE_QUECARD_SCRIPT =
            "CREATE TABLE " + getJobQueueTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   refjoboutputid INTEGER REFERENCES " + getJobOutputTable() + " ON DELETE CASCADE," +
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
            "   isInheritedCard BOOLEAN" +
            ");";

    private final String CREATE_DTRSETP_TABLE =
            "CREATE TABLE " + getDTRSETPTable() + "(" +
                    "keyval VARCHAR PRIMARY KEY," +
                    "value VARCHAR);";

    private final String CREATE_PROPERTY_CHANGE_LOG_SCRIPT =
            "CREATE TABLE " + getPropertyChangeLogTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   username VARCHAR," +
            "   usergroups VARCHAR," +
            "   propertyname VARCHAR," +
            "   oldvalue VARCHAR," +
            "   newvalue VARCHAR," +
            "   updatetimestamp TIMESTAMP" +
            ");";

    private final String CREATE_OPERATOR_MESSAGE_SCRIPT =
            "CREATE TABLE " + getOperatorMessageTable() + "(" +
            "   id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "   jobId INTEGER," +
            "   messageContent VARCHAR," +
            "   operatorResponse VARCHAR," +
            "   messageTimestamp TIMESTAMP," +
            "   responseTimestamp TIMESTAMP," +
            "   descriptorCode VARCHAR," +
            "   routingCode VARCHAR," +
            "   shouldReply BOOLEAN" +
            ");";

    /**
     * SQLite treats NULLs as distinct in a unique index, so several rows may have a null jobqid
     * while any repeated non-null value is rejected.
     */
    private final String CREATE_JOBINPUT_CONSTRAINT =
            "CREATE UNIQUE INDEX ji_unique_id_constraint ON " + getJobInputTable() +
            "(jobqid);";

    private final String CREATE_JOBOUTPUT_CONSTRAINT =
            "CREATE UNIQUE INDEX jo_unique_id_constraint ON " + getJobOutputTable() +
            "(jobqid);";

    private final String CREATE_JOBUNIQUE_CONSTRAINT =
            "CREATE UNIQUE INDEX unique_constraint ON " + getJobUniqueIdTable() +
                    "(uniqueid);";

    Map<String, String> tablesAndTheirCreateScripts = new LinkedHashMap<>();
    Map<String, String> tablesAndTheirConstraintScripts;

    private final String SELECT_JOB_UNIQUE_ID_QUERY;

    /**
     * The flag is set only after executeMetadataScripts returns, so a failed attempt is retried on
     * the next call. An SQLException is logged under HCI001E, with a null message logged as empty
     * text.
     */
    @Override
    public void checkAndUpdateDatabase() {
        if(hasCheckedForTables)
            return;
        try (Connection con = getConnection()) {

            executeMetadataScripts(false, tablesAndTheirCreateScripts, tablesAndTheirConstraintScripts, null);
            hasCheckedForTables = true;
        } catch (SQLException e) {

            EBP.log(true, "HCI001E", new Object[]{"Failed to create SQLite tables " + Objects.toString(e.getMessage(), "")});

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the same LIMIT string that getPaginationFilter returns, so both paging paths bind
     * skip count and row count in one order.
     */
    @Override
    public synchronized List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int pageSize, int pageIndex, String sortBy, String sortDirection) {

        // Prepare the SQL query with filtering
        StringBuilder sb = prepareRootGdgDcbQuery(gdgName, sortBy, sortDirection);

        sb.append(" LIMIT ?,? "); // SQLite pagination
        String selectQuery = sb.toString();

        // Execute the query and return the result
        return executeSelectRootGDGdcbQuery(gdgName, pageSize, pageIndex, selectQuery);
    }

    /**
     * Synchronized, so only one caller on this instance at a time runs the free-row selection.
     */
    @Override
    public synchronized JobUniqueIdDTO acquireJobUniqueId() {
        return executeSelectAcquireJobUniqueIdQuery(SELECT_JOB_UNIQUE_ID_QUERY);
    }

    /**
     * Always null: no sequence is created for SQLite, so callers must handle a missing id.
     */
    @Override
    public Integer acquireJobUniqueIdFromSequence() {
        return null;
    }

    // SQLite pages with "LIMIT offset,count": the same bind order as the shared filters
    @Override
    public String getPaginationFilter() {
        return " LIMIT ?,? ";
    }

    @Override
    public void setNodesToInactive() {
        // No-op for SQLite
    }

}
