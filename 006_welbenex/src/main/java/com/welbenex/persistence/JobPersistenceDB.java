/*
 * Abstract base for storing and restoring the job system's state in a relational database, with
 * one concrete subclass per database vendor. Connection settings are read from dcb.db.* properties
 * once, when the class is initialized. getConnection prefers a JNDI DataSource; otherwise it loads
 * the configured driver and opens a DriverManager connection, pointing SQLite drivers at a file
 * under the EBP home. A static map holds one shared instance per vendor, and getInstance picks one
 * by finding a vendor keyword inside the configured driver name. Each instance appends a sanitized
 * suffix to its table and sequence names, which the get...Table helpers return.
 */
package com.welbenex.persistence;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.EBPPlexConfigActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.dto.JobActionDTO;
import com.welbenex.api.dto.JobDDHistoryDTO;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.catalogs.CatalogListFilter;
import com.welbenex.ebp.EBP;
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
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.persistence.dto.TapeDatasetDTO;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

abstract public class JobPersistenceDB {

    /**
     * Static, so these are read once at class initialization and later property changes do not
     * reach getConnection. getConnection and loadDriver treat a null driver or jndi as unset.
     */
    protected static final String url = Utils.getProperty("dcb.db.url");
    protected static final String user = Utils.getProperty("dcb.db.user");
    protected static final String pass = Utils.getProperty("dcb.db.pass");
    protected static final String driver = Utils.getProperty("dcb.db.driver");
    protected static final String jndi = Utils.getProperty("dcb.db.jndi");
    /**
     * Compared against the driver property with contains, so any driver string that includes this
     * class name takes the SQLite path.
     */
    public static final String SQLite_DRIVER_JDBC = "org.sqlite.JDBC";
    public static final String SQLITE_JDBC_NAME = "jdbc:sqlite:";
    /**
     * File name of the SQLite database, opened directly inside the EBP home directory.
     */
    public static final String SQLITE_DB_NAME = "ebp_sqlite.db";

    @SuppressWarnings("squid:InterruptedExceptionRule")
    public Connection getConnection() throws SQLException
    {
        // A non-empty JNDI name takes precedence, and url, user, pass and driver are then not
        // used.
        if (!Objects.isNull(jndi) && !"".equals(jndi)) {
            try {
                Context initContext  = new InitialContext();
                // The configured name is resolved inside the java:/comp/env context, so
                // dcb.db.jndi holds the name relative to that context.
                Context envContext  = (Context)initContext.lookup("java:/comp/env");
                DataSource ds = (DataSource) envContext.lookup(jndi);
                return ds.getConnection();
            } catch (NamingException e) {
                // The NamingException is wrapped so callers only deal with SQLException;
                // getExplanation supplies the message.
                throw new SQLException(e.getExplanation(),e);
            }
        } else {
            // Runs on every call; Class.forName on a class that is already loaded does not
            // initialize it again.
            loadDriver();
            // SQLite ignores url, user and pass and builds its URL from the EBP home.
            // getSqlitePath throws IllegalArgumentException, not SQLException, when that home is
            // missing.
            if (driver != null && driver.contains(SQLite_DRIVER_JDBC)) {
                return DriverManager.getConnection(
                        getSqlitePath());
            } else {
                return DriverManager.getConnection(
                    url, user, pass);
            }

        }
    }

    //load driver if the driver is defined, otherwise assume that it is part of the connection url
    private static void  loadDriver() {
        // Class.forName loads and initializes the driver class, and a JDBC driver registers itself
        // with DriverManager during that initialization. A missing class becomes an unchecked
        // RuntimeException that escapes getConnection despite its SQLException signature.
        if (Objects.nonNull(driver)) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("No suitable driver found.", e);
            }
        }
    }

    public static String getSqlitePath() {
        String homePathString = EBP.getHome();
        File ebpHomePath = new File(homePathString);
        // A missing path and a plain file both count as no home; the error is logged under HCI001E
        // before the exception is thrown.
        if (!ebpHomePath.exists() || !ebpHomePath.isDirectory()) {
            EBP.log(true, "HCI001E", new Object[] {
                    "Could not find the EBP home directory. Got " + homePathString
            });
            throw new IllegalArgumentException("Could not find the EBP home directory. Got " + homePathString);
        }
        // Example: a home of /opt/ebp on a Unix-like system yields
        // jdbc:sqlite:/opt/ebp/ebp_sqlite.db; getAbsolutePath first turns a relative home into a
        // full path.
        return SQLITE_JDBC_NAME + ebpHomePath.getAbsolutePath() + File.separator + SQLITE_DB_NAME;
    }
    //optional suffix appended to all table names, restricted to word characters
    private String getTableExt()
    {
        String ext = Objects.toString(Utils.getProperty("dcb.db.table"),"");
        // Example: a property value of _prod-2 becomes _prod2. A missing property yields the empty
        // string, which leaves table names unchanged.
        ext = ext.replaceAll("[^\\d\\w_]","");
        return ext;
    }

    public abstract void checkAndUpdateDatabase();

    /**
     * Computed once per instance, at construction. For the vendor instances built in the static
     * block, that happens during class initialization.
     */
    protected final String tableExt = getTableExt();
    protected boolean hasCheckedForTables = false;
    protected boolean isDatabaseReadOnly = false;
    protected boolean hasCheckedForReadOnly = false;

    /**
     * Lowercase keywords that getInstance looks for inside the lowercased driver property; they
     * are substrings, not full class names.
     */
    private static final String MS_SQL_DRIVER = "microsoft";
    private static final String POSTGRES_DRIVER = "postgresql";
    private static final String ORACLE_DRIVER = "oracle";
    private static final String DB2_DRIVER = "db2";
    private static final String SQLite_DRIVER = "sqlite";

    /**
     * Static initializers run in textual order, so this empty map is set first and the static
     * block further down then replaces it. The replacement is unmodifiable, so put or remove on it
     * throws UnsupportedOperationException.
     */
    protected static Map<String, JobPersistenceDB> driverMap = new HashMap<>();

    protected boolean doesTableExist(Connection connection, String actualTableName)
            throws SQLException{

        // Uses the connection's current schema and no catalog. The name is a JDBC pattern, so _
        // and % in it act as wildcards, and case matching follows the driver. Any returned row
        // means the table exists; try-with-resources closes the ResultSet but leaves the
        // connection open.
        try (ResultSet resultSet = connection.getMetaData()
                .getTables(null, connection.getSchema(), actualTableName, null)) {
            return resultSet.next();
        }
    }

    protected boolean doesSequenceExist(Connection connection, String actualSequenceName)
            throws SQLException{

        try (ResultSet resultSet = connection.getMetaData()
                .getTables(null, connection.getSchema(), actualSequenceName, new String[] {"SEQUENCE"})) {
            return resultSet.next();
        }
    }

    /**
     * Base names only; the matching getters below add the configured suffix.
     */
    protected final String JOB_CLASS_TABLE = "jobclass";
    protected final String JOB_UNIQUE_ID_TABLE = "jobuniqueid";
    protected final String JOB_INIT_TABLE = "jobinitiator";
    protected final String JOB_INPUT_TABLE = "jobinput";
    protected final String JOB_OUTPUT_TABLE = "joboutput";
    protected final String JOB_STEPASSIGN_TABLE = "jobstepassign";
    protected final String JOB_SCC_TABLE = "jobstepconditionscheck";
    protected final String JOB_QUEUE_TABLE = "jobqueue";
    protected final String JOB_DTRSETP_TABLE = "dtrsetp";
    protected final String JOB_DCBDB_TABLE = "DCBDB";
    protected final String PROPERTY_CHANGE_LOG_TABLE = "propertychangelog";
    protected final String JOB_ID_SEQUENCE = "jobid_seq";
    protected final String OPERATOR_MESSAGE_TABLE = "operatormessage";
    protected final String CONSOLE_LOG_MESSAGE_TABLE = "consolelogmessage";
    protected final String EBP_PLEX_ACTION_TABLE = "ebpplexaction";
    protected final String EBP_PLEX_CONFIG_TABLE = "ebpplexconf";
    protected final String EBP_NODE_TABLE = "ebpnode";
    protected final String EBP_DATA_LOCKING_TABLE = "ebpdatalocking";
    protected final String GDG_PROPS_TABLE = "gdgprops";
    protected final String JOB_PROPERTIES_TABLE = "jobproperties";
    protected final String TAPE_DATASETS_TABLE = "tapedatasets";
    protected final String JOB_DD_HISTORY_TABLE = "jobddhistory";

    /**
     * Every getter follows this pattern of base name plus suffix. For example, jobclass with
     * suffix _t gives jobclass_t, and with no suffix the base name comes back as is.
     */
    protected String getJobClassTable() {
        return (JOB_CLASS_TABLE + tableExt).trim();
    }

    protected String getEBPNodeTable() {
        return (EBP_NODE_TABLE + tableExt).trim();
    }

    protected String getEBPPlexConfigActionTable() {
        return (EBP_PLEX_CONFIG_TABLE + tableExt).trim();
    }

    protected String getJobSCCTable() {
        return (JOB_SCC_TABLE + tableExt).trim();
    }

    protected String getJobUniqueIdTable() {
        return (JOB_UNIQUE_ID_TABLE + tableExt).trim();
    }

    protected String getJobInitTable() {
        return (JOB_INIT_TABLE + tableExt).trim();
    }

    protected String getJobInputTable() {
        return (JOB_INPUT_TABLE + tableExt).trim();
    }

    protected String getJobOutputTable() {
        return (JOB_OUTPUT_TABLE + tableExt).trim();
    }

    protected String getJobStepAssignTable() {
        return (JOB_STEPASSIGN_TABLE + tableExt).trim();
    }

    protected String getJobQueueTable() {
        return (JOB_QUEUE_TABLE + tableExt).trim();
    }

    protected String getDTRSETPTable() {
        return (JOB_DTRSETP_TABLE + tableExt).trim();
    }

    protected String getDCBDBTable() {
        return (JOB_DCBDB_TABLE + tableExt).trim();
    }

    protected String getEBPDataLockingTable() {
        return (EBP_DATA_LOCKING_TABLE + tableExt).trim();
    }

    protected String getPropertyChangeLogTable() {
        return (PROPERTY_CHANGE_LOG_TABLE + tableExt).trim();
    }

    protected String getOperatorMessageTable() {
        return (OPERATOR_MESSAGE_TABLE + tableExt).trim();
    }

    protected String getEBPPlexActionTable() {
        return (EBP_PLEX_ACTION_TABLE + tableExt).trim();
    }

    /**
     * The sequence name gets the same suffix as the tables.
     */
    protected String getJobIDSequence() {
        return (JOB_ID_SEQUENCE + tableExt).trim();
    }

    protected String getConsoleLogMessagesTable() {
        return (CONSOLE_LOG_MESSAGE_TABLE + tableExt).trim();
    }

    protected String getGDGPropsTable() {
        return (GDG_PROPS_TABLE + tableExt).trim();
    }

    protected String getJobPropertiesTable() {
        return (JOB_PROPERTIES_TABLE + tableExt).trim();
    }

    protected String getTapeDatasetsTable() {
        return (TAPE_DATASETS_TABLE + tableExt).trim();
    }

    protected String getJobDDHistoryTable() {
        return (JOB_DD_HISTORY_TABLE + tableExt).trim();
    }

    // paging clause appended to filtered selects; the offset is bound first, then the page size
    public String getPaginationFilter() {
        // Example: binding 40 and then 20 returns rows 41 to 60 of the ordered result.
        return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }

    protected Timestamp getTimeStamp(Date date){
        // A null date yields null rather than throwing.
        if(date==null) {
            return null;
        }
        // The Calendar round trip keeps the same millisecond instant as the Date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return new Timestamp(calendar.getTimeInMillis());
    }

    static {
        // Each vendor instance is constructed here during class initialization, so an exception in
        // any subclass constructor makes loading this class fail.
        Map<String, JobPersistenceDB> aMap = new HashMap<>();
        aMap.put(POSTGRES_DRIVER, new JobPersistenceDBPostgres());
        aMap.put(ORACLE_DRIVER, new JobPersistenceDBOracle());
        aMap.put(MS_SQL_DRIVER, new JobPersistenceDBSQLServer());
        aMap.put(DB2_DRIVER, new JobPersistenceDBIBMDB2());
        aMap.put(SQLite_DRIVER, new JobPersistenceDBSQLite());
        driverMap = Collections.unmodifiableMap(aMap);
    }

    public static JobPersistenceDB getInstance() {

        // Reads the property again on each call instead of using the static driver field.
        String driver = Utils.getProperty("dcb.db.driver");
        //if no connection used return null and not persist
        if(driver==null) return null;

        // Keys are matched as substrings of the lowercased driver name; for example,
        // org.postgresql.Driver contains postgresql and maps to the Postgres instance. If a name
        // contained two keys, findAny over a HashMap key set leaves the returned instance
        // unspecified. No match yields null, the same as having no driver.
        Optional<JobPersistenceDB> databasePersistence = driverMap.keySet()
                .stream()
                .filter(key -> driver.toLowerCase().contains(key))
                .map(driverMap::get)
                .findAny();

        if (databasePersistence.isPresent()) {
            return databasePersistence.get();
        } else return null;
    }

    /**
     * Operations that declare SQLException pass database errors on to the caller. Those without it
     * cannot throw that checked exception and must handle such failures inside the subclass.
     */
    public abstract long insertJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
    public abstract void updateJobClass(JobClassPersistenceDTO jobClass) throws SQLException;
    public abstract long insertJobInitiator(JobInitiatorDTO jobInitiator) throws SQLException;
    public abstract void updateJobInitiator(JobInitiatorDTO jobInitiator) throws SQLException;
    public abstract List<JobClassPersistenceDTO> getAllClasses() throws SQLException;
    public abstract List<JobInitiatorDTO> getAllInitiators() throws SQLException;
    public abstract List<StepConditionCheckDTO> restoreStepConditionChecks() throws SQLException;

    public abstract long insertJobInput(JobInputDTO jobInput) throws SQLException;
    public abstract long insertJobOutput(JobOutputDTO jobOutput)  throws SQLException;
    public abstract void insertStepAssigns(List<StepAssignDTO> stepAssigns)  throws SQLException;
    public abstract void insertQueueCards(List<QueueCardDTO> queueCards)  throws SQLException;
    public abstract void insertStepConditionChecks(List<StepConditionCheckDTO> stepConditionChecks)  throws SQLException;
    public abstract void updateJobInput(JobInputDTO jobInput) throws SQLException;
    public abstract void updateJobOutput(JobOutputDTO jobOutput) throws SQLException;

    public abstract long insertPropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException;
    public abstract void updatePropertyChangeLog(PropertyChangeLogDTO propertyChangeLog) throws SQLException;

    public abstract long insertOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
    public abstract void updateOperatorMessage(OperatorMessageDTO operatorMessage) throws SQLException;
    public abstract OperatorMessageDTO getOperatorMessage(Integer messageId) throws SQLException;
    public abstract List<OperatorMessageDTO> getAllOperatorMessages() throws SQLException;

    public abstract List<JobInputDTO> restoreJobInputs() throws SQLException;
    public abstract void updateJobInputNodeIds() throws SQLException;
    public abstract void updateJobInputNodeIds(String oldNodeId, String newNodeId) throws SQLException;
    public abstract List<JobOutputDTO> restoreJobOutputs() throws SQLException;
    public abstract List<StepAssignDTO> restoreStepAssigns() throws SQLException;
    public abstract List<QueueCardDTO> restoreQueueCards() throws SQLException;
    /**
     * The restore method is the only one in this key/value group that declares SQLException;
     * storeDTRSETP takes either a whole map or a single pair.
     */
    public abstract Map<String,String> restoreDTSETP() throws SQLException;
    public abstract void storeDTRSETP(Map<String,String> values);
    public abstract void storeDTRSETP(String key, String value);
    public abstract void updateDTRSETP(String key, String value);
    public abstract void deleteDTRSETP();
    public abstract String findDTRSETP(String key);

    public abstract void deleteJobInput(long jobInputId)  throws SQLException;
    public abstract void deleteJobOutput(long jobOutputId)  throws SQLException;
    public abstract void deleteJobClass(long jobClassId) throws SQLException;
    public abstract void deleteJobInit(long jobInitId) throws SQLException;

    /**
     * Unlike insertStepAssigns, this declares no SQLException.
     */
    public abstract void deleteStepAssigns(List<StepAssignDTO> stepAssigns);

    public abstract List<JobInputDTO> findJobInputsForCompletedTimestamp(long completedTimestamp) throws SQLException;
    public abstract List<JobInputDTO> filterJobInputs(JobListFilter filter) throws SQLException;
    public abstract Long countJobInputs(JobListFilter filter) throws SQLException;

    public abstract List<StepAssignDTO> restoreStepAssigns(long jobId)  throws SQLException;
    public abstract List<QueueCardDTO> restoreQueueCards(long jobId)  throws SQLException;
    public abstract List<GDGDataDTO> selectRootGDGdcbData(String gdgName, int firstRow, int rowCount, String sortColumn, String sortOrder);
    public abstract int countRootGDGdcbData(String gdgName);
    public abstract List<GDGDataDTO> getGenerationGDGdcbData(String gdgName);

    public abstract List<JobOutputDTO> filterJobOutputByJobQueueFilter(
            String jobName, String jobClass, String queueName,
            boolean showActiveJobOutputs, boolean showCompletedJobOutputs) throws SQLException;
    public abstract List<JobOutputDTO> filterJobOutputByJobIdList(List<Integer> jobIds)  throws SQLException;
    public abstract List<JobInputDTO> filterJobInputByJobIdList(List<Integer> jobIds)  throws SQLException;

    /**
     * From here on, most operations declare no checked exception, so SQL failures in them do not
     * reach callers as SQLException.
     */
    public abstract long insertJobUniqueId(List<Integer> jobUniqueIds);
    public abstract long updateJobUniqueId(Integer id, String nodeId, Boolean allocationStatus, String user, Long timestamp);

    public abstract List<JobUniqueIdDTO> restoreJobUniqueIds();
    public abstract JobUniqueIdDTO acquireJobUniqueId();
    public abstract JobUniqueIdDTO getJobUniqueId(int jobUniqueId);
    public abstract Integer acquireJobUniqueIdFromSequence();
    public abstract long countJobUniqueIds();

    public abstract List<EBPPlexActionDTO> getEbpPlexActions();
    public abstract void insertEbpPlexAction(EBPPlexActionDTO ebpPlexActionDTO);
    public abstract boolean doesEBPPlexActionExist(String regex, String actionToRun);
    public abstract void deleteEBPPlexAction(long ebpPlexActionId);

    // a job command for a job held by another node is queued as the matching plex job action
    public void insertEbpPlexJobAction(JobActionDTO jobActionDTO) {
        // The action's name gets _JOB appended before valueOf, so an action named X needs a
        // constant X_JOB in EBPPlexActionDTO.Action, or valueOf throws IllegalArgumentException.
        // The job id and node id are carried over unchanged.
        insertEbpPlexAction(new EBPPlexActionDTO(jobActionDTO.jobId,
                EBPPlexActionDTO.Action.valueOf(jobActionDTO.action.name() + "_JOB"), jobActionDTO.nodeId));
    }

    public abstract void insertMessage(String message);
    public abstract List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(LocalDate startDate, LocalDate endDate);
    public abstract List<ConsoleMessageDTO> searchConsoleMessages(LocalDate startDate, LocalDate endDate, String nodeId, String searchString, Integer firstRow, Integer rowCount);
    public abstract Long countConsoleMessages(LocalDate startDate, LocalDate endDate, String nodeId, String searchString);

    public abstract void createEbpNode(String nodeId, String nodeName, Date timestamp, String status);
    public abstract boolean doesNodeExist(String nodeId);
    public abstract EBPNodeDTO getNodeByNodeId(String nodeId);
    public abstract void updateEbpNode(String nodeId, String nodeName, String ebpNodeStatusActive, Date timestamp);
    public abstract void changeEbpNodeId(String currentNodeId, String newNodeId);
    public abstract void setNodesToInactive();
    public abstract List<EBPNodeDTO> getNodes();

    public abstract void insertResourceLock(ResourceLockDTO resourceLock);
    public abstract List<ResourceLockDTO> getAllResourcesByJob(int jobId);
    public abstract List<ResourceLockDTO> getAllResources();
    public abstract ResourceLockDTO getResourceByDDSN(String ddsn);
    public abstract void releaseResources(int jobId, String ddsn);
    public abstract void releaseResources(int jobId);
    public abstract void releaseEBPNodeResources(String nodeId);
    public abstract void releaseResources(String jobName);

    public abstract void insertEBPPlexConfigAction(EBPPlexConfigActionDTO ebpPlexConfigActionDTO);
    public abstract void deleteEBPPlexConfigAction(long ebpPlexConfigActionId);
    public abstract List<EBPPlexConfigActionDTO> getAllEBPPlexConfigActions();

    public abstract List<DCBDBPersistenceDTO> loadAllDCB(CatalogListFilter catalogListFilter);
    public abstract int getAllDCBUnpaginatedCount(CatalogListFilter catalogListFilter);
    public abstract Map<String, String[]> getDcbMetaMap();
    /**
     * exactMatch is a boxed Boolean, so each subclass decides what a null value means.
     */
    public abstract void deleteDCB(String dsName, Boolean exactMatch);
    public abstract void renameDCB(String oldDSName, String newDSName, Boolean isTape);

    public abstract List<JobClassPersistenceDTO> getClassesByNodeId(String nodeID);
    public abstract List<JobInitiatorDTO> getInitiatorsByNodeId(String nodeID);
    public abstract void deleteJobInitsBatch(List<Long> initIDs);
    public abstract void deleteNodeByNodeId(String nodeId);

    public abstract List<JobDDHistoryDTO> getJobDDHistoryEntriesByJobId(Integer jobId);
    public abstract void storeJobDDHistoryEntries(List<JobDDHistoryDTO> historyEntries);
    public abstract void deleteJobDDHistory(Integer refjobinputId);

    public abstract List<JobPropertyDTO> getJobPropertiesByJobInputId(long jobInputId);
    public abstract Map<Long, List<JobPropertyDTO>> getAllJobProperties();
    public abstract void insertJobProperties(List<JobPropertyDTO> jobProperties);
    public abstract List<StepConditionCheckDTO> restoreStepConditionCheckByRefJobOutputId(long refJobOutputId);

    public abstract List<TapeDatasetDTO> getAllDatasets();
    public abstract TapeDatasetDTO getDatasetByName(String datasetName);
    public abstract void insertDataset(TapeDatasetDTO dataset);
    public abstract void deleteDataset(String datasetName);

    /**
     * In this group only getAllGDGProps, insertGDGProps and updateGDGProps declare SQLException;
     * getGDGProps and deleteGDGProps do not.
     */
    public abstract GDGPropsDTO getGDGProps(String filename);
    public abstract List<GDGPropsDTO> getAllGDGProps() throws SQLException;
    public abstract long insertGDGProps(GDGPropsDTO dto) throws SQLException;
    public abstract void updateGDGProps(GDGPropsDTO dto) throws SQLException;
    public abstract void deleteGDGProps(String filename);
}
