package com.welbenex.persistence;
import com.welbenex.ebp.EBP;
import com.welbenex.persistence.dto.ConsoleMessageDTO;
import com.welbenex.persistence.dto.JobInputDTO;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared JDBC persistence for job inputs, outputs, step data, queue cards, property change logs
 * and console messages; each public write is synchronized on the instance and opens its own
 * connection per call.
 */
public abstract class JobPersistenceDBGeneric extends JobPersistenceDB {

    @Override
    public synchronized long insertJobInput(final JobInputDTO dto) throws SQLException {
        // Every operation first runs the database check so the tables exist before any statement
        // is prepared.
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_INPUT_SQL, Statement.RETURN_GENERATED_KEYS)) {
                pstmt.setInt(1, dto.jobQId);
                pstmt.setString(2, dto.jobQName);
                pstmt.setString(3, dto.jobQClass);
                pstmt.setString(4, dto.jobQType);
                pstmt.setString(5, dto.jobQMsgClass);

                // A null boxed Integer must be bound with setNull, because unboxing it for setInt
                // would throw a NullPointerException.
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

                // The message is cut to its first 250 characters; a text of 300 characters is
                // stored as characters 0 to 249, and shorter or null text is stored unchanged.
                if (dto.jobQLastMessage != null && dto.jobQLastMessage.length() >= 250) {
                    pstmt.setString(18, dto.jobQLastMessage.substring(0, 250));
                } else {
                    pstmt.setString(18, dto.jobQLastMessage);
                }

                // The same 250 character cut is applied to the current step name.
                if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                    pstmt.setString(19, dto.currentJobStep.substring(0, 250));
                } else {
                    pstmt.setString(19, dto.currentJobStep);
                }

                pstmt.setInt(20, dto.jobPriority);
                pstmt.setString(21, dto.nodeID);

                final int affectedRows = pstmt.executeUpdate();
                if (affectedRows > 0) {
                    // Oracle returns a row identifier rather than a numeric generated key, so the
                    // id is resolved through a separate helper there.
                    if (isOracle()) {
                        final long generated = getTableNameAndRowIDFromOracle(pstmt);

                        // The commit is made only after the id has been read, and only when
                        // auto-commit is off, since calling commit under auto-commit is an error
                        // in JDBC.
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
                // Reaching here means no row was inserted or no key came back; the caller receives
                // 0 as the failure value.
                EBP.log(true, "HCI001E", new Object[] { "Could not insert job input " });

            }
        } catch (final Exception e) {
            // Exceptions are logged and swallowed, so callers never see an SQLException from the
            // insert itself and must check for a 0 return.
            EBP.log(true, "HCI001E", new Object[] { "Could not insert job input " + e.getMessage() });
        }

        return 0;
    }

    private final String INSERT_JOB_OUTPUT_SQL = "INSERT INTO " + getJobOutputTable()
            + "(jobqid,refjobinputid,outqname,outqreturncode,outqmessageclass,outqlastmessage,status,isspoolfile,outqlastcompletedstep,outqcreatetimestamp)VALUES(?,?,?,?,?,?,?,?,?,?)";

    @Override
    public synchronized long insertJobOutput(final JobOutputDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_JOB_OUTPUT_SQL, Statement.RETURN_GENERATED_KEYS);) {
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
            // Reached when no key was returned; the commit still runs before falling through to
            // the failure log and the 0 result.
            if ((!conn.getAutoCommit())) {
                conn.commit();
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not insert job output " + e.getMessage() });
        }

        // This log is also reached after an exception was already logged above, so one failure can
        // produce two messages.
        EBP.log(true, "HCI001E", new Object[] { "Could not insert job output " });
        return 0;
    }

    private final String INSERT_STEPSCC_SQL = "INSERT INTO " + getJobSCCTable() + "(refjoboutputid,stepname,stepconditioncheck)VALUES(?,?,?)";

    @Override
    public synchronized void insertStepConditionChecks(final List<StepConditionCheckDTO> dtos) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_STEPSCC_SQL);) {
            // All rows are sent as one batch and committed together; an empty list executes an
            // empty batch.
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

    private final String INSERT_JOBQUEUE_SQL = "INSERT INTO " + getJobQueueTable()
            + "(refjoboutputid,jobqid,type,msgclass,disposition,destination,jnm,fno,lst,priority,stepname,isDefaultCard,isInheritedCard)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    @Override
    public void insertQueueCards(final List<QueueCardDTO> dtos) throws SQLException {
        // An empty list returns before the database check, so no connection is opened for nothing
        // to insert.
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

    protected final String UPDATE_JOB_INPUT_SQL = "UPDATE " + getJobInputTable()
            + " SET jobqclass = ?,  jobqmsgclass = ?,  jobqtime = ?,  jobqdataset = ?,  status = ?,  jobfilename = ?,  isspoolfilejob = ?,  jobdisposition = ?,  jobdebugport = ?,  jobowneruser = ?,  "
            + "jobownergroups = ?,  jobqsubmittimestamp = ?,  jobqinitiatedtimestamp = ?,  jobqcompletedtimestamp = ?,  jobqlastmessage = ?,  resources = ? , jobpriority = ? , nodeid = ? WHERE id = ?";

    @Override
    public synchronized void updateJobInput(final JobInputDTO dto) throws SQLException {
        checkAndUpdateDatabase();
        // In read-only mode the update is skipped silently after the database check, leaving the
        // stored row unchanged.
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

            if (dto.currentJobStep != null && dto.currentJobStep.length() >= 250) {
                pstmt.setString(16, dto.currentJobStep.substring(0, 250));
            } else {
                pstmt.setString(16, dto.currentJobStep);
            }

            pstmt.setInt(17, dto.jobPriority);
            pstmt.setString(18, dto.nodeID);

            // The row is chosen by persistID, so the DTO must carry the id returned when it was
            // inserted.
            pstmt.setLong(19, dto.persistID);

            final int rowsAffected = pstmt.executeUpdate();
            // Zero or several matching rows are logged but not rolled back; the commit below still
            // runs.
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

    @Override
    public synchronized long insertPropertyChangeLog(final PropertyChangeLogDTO dto) throws SQLException {
        checkAndUpdateDatabase();

        try (final Connection conn = getConnection(); PreparedStatement pstmt = conn.prepareStatement(INSERT_PROPERTY_CHANGE_LOG_SQL, Statement.RETURN_GENERATED_KEYS);) {
            pstmt.setString(1, dto.userName);
            pstmt.setString(2, dto.userGroups);

            pstmt.setString(3, dto.propertyName);
            pstmt.setString(4, dto.oldValue);
            pstmt.setString(5, dto.newValue);

            // A null timestamp is stored as SQL NULL rather than being passed to the conversion
            // helper.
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
                    // A driver that reports an inserted row but returns no key yields 0, which
                    // matches the failure value.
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

            // The row is chosen by generatedID, the value returned from insertPropertyChangeLog.
            pstmt.setLong(7, dto.generatedID);

            final int rowsAffected = pstmt.executeUpdate();
            // A missing row is only logged; the method still commits and returns normally.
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

    @Override
    public List<ConsoleMessageDTO> getConsoleMessagesBetweenDates(final LocalDate begin, final LocalDate end) {
        // Rows are selected on created_at at or after begin and strictly before end, newest first;
        // a null begin or end makes Date.valueOf throw, which is logged and returns an empty list.
        final String selectSQL = "SELECT id, nodeid, text_column, created_at FROM " + getConsoleLogMessagesTable()
                + " WHERE created_at >= ? AND created_at < ? ORDER BY created_at DESC";
        final List<ConsoleMessageDTO> consoleMessages = new ArrayList<>();

        try(final Connection conn = getConnection(); final PreparedStatement pstmt = conn.prepareStatement(selectSQL)) {
            pstmt.setDate(1, Date.valueOf(begin));
            pstmt.setDate(2, Date.valueOf(end));

            final ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                // A null created_at would throw here and end the loop, so the list holds only the
                // rows read before it.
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

    @Override
    public List<ConsoleMessageDTO> searchConsoleMessages(final LocalDate startDate, final LocalDate endDate, final String message, final String nodeId, final Integer start, final Integer size) {
        // The end date is exclusive, so begin and end equal to the same day match nothing, and a
        // single day needs end set to the following day.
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
            // Placeholder positions depend on which optional filters were appended above, so the
            // index counter must follow the same conditions in the same order as the SQL was
            // built.
            int index = 1;

            pstmt.setDate(index++, Date.valueOf(startDate));
            pstmt.setDate(index++, Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                // Wrapping the text in percent signs makes LIKE match it anywhere in the column;
                // percent or underscore characters inside the text are not escaped and still act
                // as wildcards.
                pstmt.setString(index++, "%" + message + "%"); // Using LIKE for partial match
            }
            
            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%"); // Using LIKE for partial match
            }

            // LIMIT is bound before OFFSET because that is their order in the SQL, so size comes
            // first and start second; with start 40 and size 20 this returns rows 41 to 60 of the
            // newest-first ordering.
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

    @Override
    public Long countConsoleMessages(final LocalDate startDate, final LocalDate endDate, final String message, final String nodeId) {
        Long count = 0L;
        // The filters must stay identical to searchConsoleMessages so the count agrees with the
        // pages it returns; no ORDER BY or LIMIT is needed for a count.
        String countSQL = "SELECT COUNT(*) FROM " + getConsoleLogMessagesTable() + " WHERE created_at >= ? AND created_at < ?";

        if (message != null && !message.isEmpty()) {
            countSQL += " AND text_column LIKE ?";
        }

        if (nodeId != null && !nodeId.isEmpty()) {
            countSQL += " AND nodeid LIKE ?";
        }

        try(final Connection conn = getConnection(); final PreparedStatement pstmt = conn.prepareStatement(countSQL)) {
            int index = 1;

            pstmt.setDate(index++, Date.valueOf(startDate));
            pstmt.setDate(index++, Date.valueOf(endDate));

            if (message != null && !message.isEmpty()) {
                pstmt.setString(index++, "%" + message + "%"); // Using LIKE for partial match
            }

            if (nodeId != null && !nodeId.isEmpty()) {
                pstmt.setString(index++, "%" + nodeId + "%"); // Using LIKE for partial match
            }

            final ResultSet rs = pstmt.executeQuery();

            // COUNT(*) yields exactly one row, so the loop assigns once; on any failure the count
            // stays 0.
            while (rs.next()) {
                count = rs.getLong(1);
            }
        } catch (final Exception e) {
            EBP.log(true, "HCI001E", new Object[] { "Could not count the console message values " + e.getMessage() });
        }

        return count;
    }
}
